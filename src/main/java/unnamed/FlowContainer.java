package unnamed;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

/**
 * A screen that arranges its widgets line by line, starting a new
 * line when the next widget does not fit in the width or when the
 * text contains a line break.
 */
public final class FlowContainer extends Screen
{
  private Vector items;

  /**
   * This is false while items are being rebuilt. paint draws nothing until update sets it again.
   */
  private boolean ready;

  public Rect contentBounds;
  public int scrollY; // Y-value of the scroll offset, in pixels.
  public int layoutFlags = 0; // Layout flags for alignment and sizing.
  public int scrollOffset; // Y-value of the scroll offset, fixed-point.
  /**
   * -1 means each row takes the height of its tallest widget. Any other value is used as the
   * height of every row.
   */
  public int fixedHeight = -1;

  private Vector lineStarts = new Vector();
  /**
   * Set when a word ends in a line break and consumed by the next word. A break at the very end of
   * one setText call therefore marks the first word of the next call.
   */
  private boolean newLine = false;
  
  private Rect focused;
  private Rect tempBounds;
  private int cursor;
  
  
  /**
   * Creates a new flow container.
   */
  public FlowContainer()
  {
    super((byte) 0);
    items = new Vector();
    
    ready = true;
    contentBounds = new Rect(0, 0, 0);
    tempBounds = new Rect(0, 0, 0);
    cursor = 0;
    scrollOffset = 0;
    scrollY = 0;
  } // Constructor
  
  
  /**
   * Checks to see if the specified widget index should belong on 
   * a new line of text.
   * @param index the index of the widget to check.
   * @return true for the widget is required on a new line.
   */
  private boolean isLineStart(int index)
  {
    boolean result = false;
    // Linear scan, called for every widget during update.
    for (int i = 0; i < lineStarts.size(); ++ i)
    {
      if (((Integer)(lineStarts.elementAt(i))).intValue() == index)
      {
        result = true;
        break;
      } // if (((Integer)(lineStarts.elementAt(i))).intValue() == index)
    } // for i
    return result;
  } // isLineStart
  
  
  /**
   * Paints the flow container.
   * 
   * @param g the destination graphics context to paint to.
   */
  @Override
  public final void paint(Graphics g)
  {
  	if (ready)
  	{
      // The break below leaves only the loop, so popClip always balances this push.
      GameScreen.pushClip(bounds);
      
      // Checks to see which items need to be drawn
      for (int i = 0; i < items.size(); ++ i)
      {
      	Widget w = (Widget)(items.elementAt(i));
      	// Skips widgets outside the visible area after scrolling.
      	if (w.bounds.x + w.bounds.width > 0 && w.bounds.x < bounds.width + 0 &&
            w.bounds.y + w.bounds.height + scrollY > 0 && w.bounds.y + scrollY < bounds.height + 0)
      	{
      	  if (!ready)
      	    break;
          
          focused = w.bounds;
          tempBounds.x = (short)(bounds.x + w.bounds.x);
          tempBounds.y = (short)(bounds.y + w.bounds.y + scrollY);
          // Cuts the painted size at the right and bottom edges of the container.
          tempBounds.width = (short)((tempBounds.x + w.bounds.width < bounds.x + bounds.width ? tempBounds.x + w.bounds.width : bounds.x + bounds.width) - tempBounds.x);
          tempBounds.height = (short)((tempBounds.y + w.bounds.height < bounds.y + bounds.height ? tempBounds.y + w.bounds.height : bounds.y + bounds.height) - tempBounds.y);
          // The shared tempBounds is lent to the widget only for this call, and then its layout
          // bounds are restored.
          w.bounds = tempBounds;
          w.paint(g);
          w.bounds = focused;
        } // if
      } // for i
  
      GameScreen.popClip();
  	} // if
  } // paint
  
  
  /**
   * Sets the text for display in the flow container.
   * @param textRenderer the renderer to use.
   * @param textValue the text value to display.
   */
  public final void setText(TextRenderer textRenderer, String textValue)
  {
    // Words are only appended here. They stay unplaced and unpainted until update runs.
    ready = false;

    for (int i = 0; i < textValue.length();)
    {
      if (newLine)
      {
        int lineStart = items.size();
        lineStarts.addElement(new Integer(lineStart));
        newLine = false;
      } // if (newLine)
      
      // Each word keeps its trailing space or line break. "ab cd\nef" becomes "ab ", "cd\n" and
      // "ef", with a line start recorded at index 2.
      int end = textValue.indexOf(' ', i) + 1;
      int endNewLine = textValue.indexOf('\n', i) + 1;
      
      // A line break before the next space ends the word there. With neither left, the rest of the
      // text is one word.
      if (end <= 0 || (end >= endNewLine  && endNewLine != 0))
      {
        if (endNewLine > 0)
        {
          newLine = true;
          end = endNewLine;
        } // if (endNewLine > 0)
        else
        {
          end = textValue.length();
        } // else
      } // if (end <= 0 || (end >= endNewLine  && endNewLine != 0))
      
      String word = textValue.substring(i, end);
      
      TextLabel label = new TextLabel(textRenderer, word);
      
      items.addElement(label);
      
      i = end;
    } // for (int i = 0; i < textValue.length();)
  } // setText
  
  
  /**
   * Scrolls the content vertically by a fixed-point offset, kept
   * within the content bounds.
   * @param y_offset the amount to change the scroll by.
   * @return true if the scroll position changed or the offset was zero
   */
  public final boolean scrollBy(int y_offset)
  {
    boolean result;
    
    int temp = scrollOffset;
    // The scroll range in pixels runs from -(contentHeight - visibleHeight), which is never above
    // 0, up to -contentBounds.y. Content 300 high in a view 100 high allows -200 to 0.
    int scrollLimitY = -contentBounds.y;
    int scrollLimitHeight = 0;
    
    if (contentBounds.height - bounds.height < 0)
      scrollLimitHeight = 0;
    else
      scrollLimitHeight = contentBounds.height - bounds.height;

    scrollLimitHeight = -scrollLimitHeight;

    // Limits are compared in 16.16 fixed point, shifting magnitudes so that negative values
    // convert exactly.
    if (scrollOffset + y_offset < (scrollLimitHeight < 0 ? -(-scrollLimitHeight << 16) : scrollLimitHeight << 16))
      scrollOffset = (scrollLimitHeight < 0 ? -(-scrollLimitHeight << 16) : scrollLimitHeight << 16);
    else if (scrollOffset + y_offset > (scrollLimitY < 0 ? -(-scrollLimitY << 16) : scrollLimitY << 16))
      scrollOffset = (scrollLimitY < 0 ? -(-scrollLimitY << 16) : scrollLimitY << 16);
    else 
      scrollOffset = scrollOffset + y_offset;
    
    // Rounds toward zero, so -0x8000 gives 0 rather than -1.
    scrollY = (scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16);

    // Returns false when a nonzero offset is fully absorbed by a limit.
    result = (temp != scrollOffset) || (y_offset == 0);
    
    return result;
  } // scrollBy
  
  
  /**
   * Lays out the items when the screen is entered.
   */
  @Override
  public final void onEnter()
  {
    update();
  } // onEnter
  
  
  /**
   * Removes the items when the screen is left.
   */
  @Override
  public final void onExit()
  {
    clear();
  } // onExit
  
  
  /**
   * Measures the items and positions them in rows according to
   * the layout flags.
   */
  @Override
  public final void update()
  {
    ready = false;
    short numberOfRows = 0;
    cursor = 0;
    scrollY = 0;
    scrollOffset = 0;
    
    int length = items.size();
    
    for (int i = 0; i < length; ++ i)
    {
      Widget w = (Widget)(items.elementAt(i));

      // All widgets are measured first because the row pass reads their sizes.
      w.measure();
    } // for i
    
    Vector rowWidths = new Vector();
    Vector rowWidgets = new Vector();

    int maxRowWidth = 0;
    
    
    if ((layoutFlags & 0x80) != 0)
    {
      // With flag 0x80, rows first wrap at display width, and the width then shrinks to the widest
      // row.
      bounds.width = (short)GameScreen.displayWidth;
    } // if ((layoutFlags & 0x80) != 0)
    
    int currentRowWidth = 0;
    int currentRowCount = 0;
    int currentRowHeight = 0;
    int totalHeight = 0;

    // Go through each row
    for (int i = 0; i < length; ++ i)
    {
      Widget widget = (Widget)(items.elementAt(i));
      Rect bounds = widget.bounds;
      
      // Start a new row when the widget does not fit into the width
      // of this row or a line break precedes it.
      if ((currentRowCount > 0 && currentRowWidth + bounds.width > this.bounds.width) || isLineStart(i))
      {
      	// The size used is either the specified size or
      	// the measured distance.
      	int height = currentRowHeight;
      	if (fixedHeight != -1)
      	  height = fixedHeight;
      	
      	totalHeight += height;
        numberOfRows ++;

        if (maxRowWidth <= currentRowWidth)
        {
          maxRowWidth = currentRowWidth;
        } // if (maxRowWidth <= currentRowWidth)
        
        // We are starting a new row, so save the current row width
        // and count.
        rowWidths.addElement(new Integer(currentRowWidth));
        // There is one width entry and one count entry per row, including the final row added
        // after the loop. These lists therefore hold numberOfRows entries.
        rowWidgets.addElement(new Integer(currentRowCount));
        
        currentRowWidth = 0;
        currentRowCount = 0;
        currentRowHeight = 0;
      } // if

      // Keep track of the row height
      if (currentRowHeight <= bounds.height)
      {
        currentRowHeight = bounds.height;
      } // if
      
      // bounds.x is the position within the row and bounds.y is the top of the row.
      bounds.x = (short)currentRowWidth;
      bounds.y = (short)(totalHeight);
      
      // Advance past this widget's width.
      currentRowWidth += bounds.width;
      
      ++ currentRowCount;
    } // for i
    int height = 0;
    if (fixedHeight != -1)
      height = fixedHeight;
    else
      height = currentRowHeight;
    totalHeight += height;

    numberOfRows ++;

    int maxWidth = 0;
    if (maxRowWidth > currentRowWidth)
    {
      maxWidth = maxRowWidth;
    }
    else
    {
      maxWidth = currentRowWidth;
    } // else
    
    rowWidths.addElement(new Integer(currentRowWidth));
    rowWidgets.addElement(new Integer(currentRowCount));
    
    if ((layoutFlags & 0x80) != 0)
    {
      bounds.width = (short)maxWidth;
    } // if
    
    if (layoutFlags != 0)
    {
      // Position each label according to the alignment flags
      int rowWidth = ((Integer)(rowWidgets.elementAt(0))).intValue();
      int rowWidthPixels = ((Integer)(rowWidths.elementAt(0))).intValue();

      int row = 0;
      
      // Rows are told apart by their vertical position or by a
      // line break, and subIndex counts the widgets within a row.
      short lastY = 0;
      short currentHeight = 0;
      int subIndex = 0;
      for (int i = 0; i < items.size(); ++ i)
      {
        Rect bounds = ((Widget)(items.elementAt(i))).bounds;
        
        // Check if we are in a new row.
        if ((lastY != bounds.y) || isLineStart(i))
        {
          // lastY takes the unshifted row top before the vertical offsets below are added. The
          // next widget's raw value then still compares equal within the same row.
          lastY = bounds.y;
          subIndex = 0;
          row ++;
          rowWidthPixels = ((Integer)(rowWidths.elementAt(row))).intValue();
          rowWidth = ((Integer)(rowWidgets.elementAt(row))).intValue();
          currentHeight = 0;
        } // if ((lastY != bounds.y) || isLineStart(i))
        
        // Keep track of the row height
        if (currentHeight <= bounds.height)
        {
          currentHeight = bounds.height;
        } // if (currentHeight <= bounds.height)
        
        if ((layoutFlags & 1) != 0)
        {
       	  // Align centered horizontally
          int temp = (this.bounds.width - rowWidthPixels) / 2;
          bounds.x += temp;
        } // if ((layoutFlags & 1) != 0)
        else if ((layoutFlags & 4) != 0)
        {
          if ((layoutFlags & 16) != 0)
          {
            // Spread the widgets over the row width
            if (rowWidth > 1)
            {
              // Spreads the free width so that the last widget ends at the right edge. Width 100,
              // row 70 and four widgets give offsets 0, 10, 20 and 30.
              int temp = ((this.bounds.width - rowWidthPixels) * subIndex) / (rowWidth - 1);
              bounds.x += temp;
            } // if (rowWidth > 1)
            else
            {
              int temp = (this.bounds.width - rowWidthPixels) / 2;
              bounds.x += temp;
            } // else
          } // if ((layoutFlags & 16) != 0)
          else
          {
            int temp = (this.bounds.width - rowWidthPixels) * (subIndex + 1);
            temp = temp / (rowWidth + 2);
            bounds.x += temp;
          } // else
        } // else if ((layoutFlags & 4) != 0)
        else if ((layoutFlags & 512) != 0)
        {
          // Right alignment adds all of the free width.
          bounds.x += (this.bounds.width - rowWidthPixels);
        } // else if ((layoutFlags & 512) != 0)
        
        // Vertically align the records
        if ((layoutFlags & 2) != 0)
        {
          // Align centered vertically
          int temp = (this.bounds.height - totalHeight) / 2;
          // Only content shorter than the container is shifted. Taller content stays at the top.
          if (temp > 0)
            bounds.y += temp;
        } // if ((layoutFlags & 2) != 0)
        else if ((layoutFlags & 8) != 0)
        {
          if ((layoutFlags & 32) != 0)
          {
          	// Spread the rows over the height
            if (numberOfRows > 1)
            {
            	// Spreads the free height over the gaps between rows. row is zero-based, so the
            	// last row ends at the bottom.
            	bounds.y += (this.bounds.height - totalHeight) * row / (numberOfRows - 1);
            } // if (numberOfRows > 1)
          } // if ((layoutFlags & 32) != 0)
          else
          {
          	// Center the rows vertically
            bounds.y += (this.bounds.height - totalHeight) / 2;
          } // else
        } // else if ((layoutFlags & 8) != 0)
        
        // Centers the widget vertically within its row.
        if ((fixedHeight != -1) && (fixedHeight > bounds.height))
        {
          bounds.y += (fixedHeight - bounds.height) >> 1;
        } // if
        
        // currentHeight is the tallest widget seen so far in this row, so a widget is centred only
        // against earlier widgets.
        if ((fixedHeight == -1) && (currentHeight > bounds.height))
        {
          bounds.y += (currentHeight - bounds.height) >> 1;
        } // if
           
        subIndex ++;
      } // for I
    } // if (layoutFlags != 0x0000)

    contentBounds.x = 0; 
    // This is the top offset of vertically centred content and is never negative. scrollBy uses it
    // as its upper limit.
    contentBounds.y = (short)(((layoutFlags & 2) != 0) ? ((this.bounds.height - totalHeight) / 2) : 0);
    contentBounds.y = (contentBounds.y < 0) ? 0 : contentBounds.y;
    contentBounds.width = this.bounds.width;
    contentBounds.height = (short)totalHeight;
           
    // Flag 0x100 fits the height of the container to the content.
    if ((layoutFlags & 0x100) != 0)
    {
      // Fit the height to the content
      bounds.height = contentBounds.height;
    }
    ready = true;
  } // update
  
  
  @Override
  public final void processInput()
  {
  } // processInput

  
  /**
   * Deletes all of the records/items in the flow container.
   */
  public final void clear()
  {
  	// Dropping newLine keeps a trailing break in earlier text from marking the first new word.
  	newLine = false;
    items.removeAllElements();
    lineStarts.removeAllElements();
    contentBounds.height = 0;
    ready = false;
  } // clear
} // class FlowContainer
