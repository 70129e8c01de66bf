/*
 * Holds a rectangle with an edge-inclusive point test, and reads binary tables from application
 * resources into typed arrays. loadTable appends one array per named field to a caller-supplied
 * Vector, in file order. getShortArray fetches one of those arrays back, so its index matches the
 * position of the field's name in the array loadTable returns.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Defines a rectangular region on a canvas, with a hit test.
 * Also loads binary CSV tables.
 */
public final class Region
{
	private int color;

	//=========================================================================
	// Regions have a X,Y and width/height property
	//=========================================================================
	private int x;
	private int y;
	private int width;
	private int height;
	
	
	//=========================================================================
	/**
	 *  Constructor
	 *
	 */
	public Region()
	{
	}
	
	//=========================================================================
	/**
	 *  Constructor
	 *
	 */
	public Region(int mX,int mY,int mWidth,int mHeight)
	{
		color = 0xffff00;
		x = mX;
		y = mY;
		width = mWidth;
		height = mHeight;
	}


	// ******************************************************************************
	// ****************************** LOAD CSV DATA *********************************
	// ******************************************************************************
	public static String[] loadTable(String fileName, Vector data_)
	{
		DataInputStream dis = null;
		try
		{
            // The resource is resolved through the running application's class, so fileName
            // follows Class.getResourceAsStream rules.
            dis = new DataInputStream(Application.instance.getClass().getResourceAsStream
                                                      (fileName));

			// Load root size:
			short rootLength = (short)dis.readShort();
			// This count sizes every field's array; a count of zero gives empty arrays and no
			// values are read.
			short numRows = (short)dis.readShort();


			// Load row names and types:
			String[] rowNames = new String[rootLength];
			byte rowType[] = new byte[rootLength];
			
			for(int row=0;row<rootLength;row++) {
				rowNames[row] = (String)dis.readUTF();
				rowType[row] = (byte)dis.readByte();
				
				// Create appropriate array based on type
				switch(rowType[row]) {
					case 1: // String
						data_.addElement(new String[numRows]);
						break;
					case 2: // Byte
						data_.addElement(new byte[numRows]);
						break;
					case 3: // Short
						data_.addElement(new short[numRows]);
						break;
					default:
						throw new Exception("Error - unknown datatype in binary CSV file: "+rowType[row]);
				}
			}
			
			// Load the rows:
			for(int row=0;row<rootLength;row++) {
				// Values follow the whole header field by field, all entries of one field before
				// the next, so this loop must walk fields in the same order as the header.
				switch(rowType[row]) {
					case 1: // String
						String[] rowData_String = (String[])data_.elementAt(row);
						for(int col=0;col<numRows;col++) 
							rowData_String[col] = (String)dis.readUTF();
						break;
					case 2: // Byte
						byte[] rowData_Byte = (byte[])data_.elementAt(row);
						for(int col=0;col<numRows;col++) 
							rowData_Byte[col] = (byte)dis.readByte();
						break;
					case 3: // Short
						short[] rowData_Short = (short[])data_.elementAt(row);
						for(int col=0;col<numRows;col++) 
							rowData_Short[col] = (short)dis.readShort();
							
						break;
					default:
						throw new Exception("Error - unknown datatype in binary CSV file: "+rowType[row]);
				}
			}
			
			return rowNames;
		} catch(Exception e) {
			// Any read or format error returns null; arrays already added to data_ before the
			// error stay in it.
			return null;
		} finally {
			// The close is attempted on every path, and any failure while closing, including when
			// the resource never opened, is ignored.
			try { dis.close(); } catch(Exception e) {}
		}
	}
	
	//******************************************************************
	//********************* GET ROW - SHORT ****************************
	//******************************************************************
	public static short[] getShortArray(Vector data,int rowIdx) {
		// The entry at rowIdx must have been created as a type 3 field, or the cast fails.
		return (short[])data.elementAt(rowIdx);
	}


	// -----------------------------------------------------------------
	// Checks to see if the x/y coordinate is inside this
	// region
	// -----------------------------------------------------------------
	public final boolean contains(int x, int y)
	{
		// Both edges count as inside: a region at 10,10 of size 5 by 5 accepts 10 through 15 on
		// each axis.
		return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
	}

	

//eof
}
