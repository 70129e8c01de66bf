package unnamed;

import javax.microedition.lcdui.Graphics;

/** Lays out child widgets in rows of cells. */
public class GridLayout extends Screen
{
	/** Widgets per row and column. */
	public Widget[][] cells;
	private Rect savedBounds;

	/** Per-cell alignment flags: bit 1 centres the widget within its cell's width,
	 * bit 2 centres it within its row's height. */
    private int[][] flags;


    /** Number of rows. */
    private int rowCount;
    
	private Rect scratch = new Rect(0,0,0);

	/** Per-row weight; a negative value gives the row the height of its tallest cell.
	 * Rows with a weight of zero are not painted. */
    public int[] rowSizes;

	/** Per-cell weight; a negative value gives the cell its own width. */
    public int[][] spans;

	public GridLayout(int rows)
	{
		super((byte) 0);
		allocate(rows);
	}

	public GridLayout(int rows, byte paintBars)
	{
		allocate(rows);
	}

	/** Allocates the per-row arrays. */
	private void allocate(int rows)
	{
		rowCount = rows;
		cells = new Widget[rows][];
		spans = new int[rows][];
		flags = new int[rows][];
		rowSizes = new int[rows];
	}

	/**
	 * Resets every cell of the row; height is the row weight, or negative for a fixed row.
	 */
	public final void setRow(int rowIdx, int columns, int height)
	{
		rowSizes[rowIdx] = height;
		spans[rowIdx] = new int[columns];
		for (int i = 0; i < columns; i++)
		{
			spans[rowIdx][i] = 1; // default weight of one
		}
		flags[rowIdx] = new int[columns];
		cells[rowIdx] = new Widget[columns];
	}

	/**
	 * setRow must have been called for this row first, or spans[rowIdx] is null.
	 */
	public final void setCell(int rowIdx, int columnIdx, Widget widget, int span, int fillFlag)
	{
		spans[rowIdx][columnIdx] = span;
		flags[rowIdx][columnIdx] = fillFlag;
		cells[rowIdx][columnIdx] = widget;
	}



	// Paints each cell with its bounds moved into this grid's space and
	// clipped to the grid, then restores the cell's own bounds.
	@Override
	public void paint(Graphics g)
	{
		for (int index = 0; index < this.rowCount; index++)
		{
			if ((this.cells[index] != null) && (this.rowSizes[index] != 0))
			{
				for (int c = 0; c < this.cells[index].length; c++)
				{
					Widget cell = this.cells[index][c];
					try
					{
						if (cell != null)
						{

							// scratch is one shared Rect, and each cell gets its own bounds back
							// after paint, so a cell must not keep the Rect it painted with.
							savedBounds = cell.bounds;
							scratch.x = (short)(this.bounds.x + cell.bounds.x);
							scratch.y = (short)(this.bounds.y + cell.bounds.y);
							scratch.width = (short)((((scratch.x + cell.bounds.width < this.bounds.x + this.bounds.width) ? (scratch.x + cell.bounds.width) : (this.bounds.x + this.bounds.width)) - scratch.x));
							scratch.height = (short)((((scratch.y + cell.bounds.height < this.bounds.y + this.bounds.height) ? (scratch.y + cell.bounds.height) : (this.bounds.y + this.bounds.height)) - scratch.y));
							if ((scratch.width > 0) && (scratch.height > 0))
							{
								cell.bounds = scratch;
                                cell.paint(g);
							}
							cell.bounds = savedBounds;
						}
					}
					catch (Exception ex)
					{
						// A failing cell is logged and the remaining cells still paint.
						cell.bounds = savedBounds;
						ex.printStackTrace();
					}
				}
			}

		}
	}

	@Override
	public void onEnter()
	{
		// The layout is recomputed each time the grid is entered.
		update();
	}

	@Override
	public void onExit()
	{
		// Only cells that are Screens are told of the exit.
		for (int index = 0; index < this.rowCount; index++)
		{
			if (this.cells[index] != null)
			{
				for (int c = 0; c < this.cells[index].length; c++)
				{
					Widget cell = this.cells[index][c];
					if (cell instanceof Screen)
					{
						((Screen)cell).onExit();
					}
				}
			}

		}
	}

	@Override
	public void update()
	{
		// Any exception ends the layout silently; cells placed so far keep their new bounds.
		try
		{

			// Sum of the weights of the weighted rows
			int totalWeight = 0;
			for (int i = 0; i < this.rowCount; i++)
			{
				if (this.rowSizes[i] >= 0)
					totalWeight += this.rowSizes[i];
			}
			int[] rowOffsets = new int[this.rowCount];
			int[] rowHeights = new int[this.rowCount];
			int fixedTotal = 0;
			int spare = bounds.height;
			short maxCellHeight;
			int rowLength = rowOffsets.length;
			// Measure the cells; fixed rows take the height of their tallest cell
			for (int i = 0; i < rowLength; i++)
			{
				maxCellHeight = 0;
				if (cells[i] != null)
				{
					for (int c = 0; c < cells[i].length; c++)
					{
						Widget cell = cells[i][c];
						try
						{
							if (cell != null)
							{
								cell.measure();
								if (maxCellHeight <= cell.bounds.height)
									maxCellHeight = cell.bounds.height;
							}
						}
						catch (Exception e)
						{
						}
					}
				}
				if (rowSizes[i] < 0)
					fixedTotal += maxCellHeight;
			}
			// Height left over for the weighted rows
			spare -= fixedTotal;
			// With no height left or no weights, rows shrink to their fixed heights and the grid
			// to their sum; totalWeight of 1 avoids dividing by zero.
			if (spare==0 || totalWeight == 0)
			{
				spare = 0;
				bounds.height = (short)fixedTotal;
				totalWeight = 1;
			}
			int fixedBefore = 0;
			int weightBefore = 0;
			// Row offsets and heights
			for (int i = 0; i < this.rowCount; i++)
			{
				// Offsets are cumulative, so rounding never drifts. Height 100, weights 1, -1 with
				// tallest cell 20, 3: leftover 80, offsets 0, 20, 40 and heights 20, 20, 60.
				rowOffsets[i] = spare * weightBefore/totalWeight + fixedBefore;
				if (this.rowSizes[i] >= 0)
					weightBefore += this.rowSizes[i];
				else
				{
					maxCellHeight = 0;
					if (cells[i] != null)
					{
						for (int c = 0; c < cells[i].length; c++)
						{
							if (cells[i][c] != null)
								if (maxCellHeight <= cells[i][c].bounds.height)
									maxCellHeight = cells[i][c].bounds.height;
						}
					}
					fixedBefore += maxCellHeight;
				}
				rowHeights[i] = spare * weightBefore/totalWeight + fixedBefore - rowOffsets[i];
			}
			int maxW = 0;
			// Lay out the cells of each row
			for (int i = 0; i < rowOffsets.length; i++)
			{
				if (spans[i] == null)
					continue;
				fixedTotal = 0;
				spare = bounds.width;
				totalWeight = 0;
				for (int c = 0; c < spans[i].length; c++)
				{
					if (spans[i][c] >= 0)
						totalWeight += spans[i][c];
					else
						fixedTotal += cells[i][c].bounds.width;
				}
				// Width left over for the weighted cells
				spare-=fixedTotal;
				int rowWidth = bounds.width;
				if (spare==0 || totalWeight==0)
				{
					if (maxW <= fixedTotal)
						maxW = fixedTotal;
					totalWeight = 1;
					spare = 0;
					rowWidth = maxW;
				}
				// Leftover width is shared like row height. Width 100, spans 1, -1 with width 30,
				// 1: x 0, 35, 65 and widths 35, 30, 35.
				weightBefore = fixedBefore = 0;
				try
				{
					for (int c = 0; c < spans[i].length; c++)
					{
						if (cells[i][c] != null)
						{
							int x = weightBefore * spare/totalWeight + fixedBefore;
							int y = rowOffsets[i];
							if (spans[i][c] >= 0)
								weightBefore += spans[i][c];
							else
								fixedBefore += cells[i][c].bounds.width;
							int w = weightBefore * spare/totalWeight + fixedBefore - x;
							int h = rowHeights[i];
							if ((flags[i][c] & 2) != 0)
							{
								int extraHeight = h - cells[i][c].bounds.height;
								if (extraHeight > 0)
								{
									cells[i][c].bounds.y = (short)(y + extraHeight/2);
								}
								else
								{
									cells[i][c].bounds.y = (short)y;
									cells[i][c].bounds.height = 
										(short)h;
								}
							}
							else
							{
								cells[i][c].bounds.y = (short)y;
								cells[i][c].bounds.height = (short)h;
							}
							if ((flags[i][c] & 1) != 0)
							{
								int extraWidth = w - cells[i][c].bounds.width;
								if (extraWidth > 0)
								{
									cells[i][c].bounds.x = (short)(x + extraWidth/2);
								}
								else
								{
									cells[i][c].bounds.x = (short)x;
									cells[i][c].bounds.width = (short)w;
								}
							}
							else
							{
								cells[i][c].bounds.x = (short)x;
								cells[i][c].bounds.width = (short)w;
							}
							// A nested Screen lays out its own children once its bounds are set.
							if (cells[i][c] instanceof Screen)
								((Screen)cells[i][c]).update();
						}
						else
							weightBefore += spans[i][c];
					}
					maxW = rowWidth;
				}
				catch (Exception e)
				{
					maxW = rowWidth;
				}
			}
			// The grid width becomes the width chosen for the last row laid out.
			if (maxW != 0)
				this.bounds.width = (short)maxW;
			return;
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void processInput()
	{
		for (int i = 0; i < this.rowCount; i++)
		{
			if (this.cells[i] != null)
			{
				for (int c = 0; c < this.cells[i].length; c++)
				{
					Widget cell = this.cells[i][c];
					if ((cell != null) && (cell instanceof Screen))
							((Screen)cell).processInput();
				}
			}
		}
	}

}
