package unnamed;

import javax.microedition.lcdui.Graphics;
import com.dorbeno.j2me.lib.sys.Application;

/**
 * Draws one frame of a FrameSet, optionally over a horizontally wrapping tile strip.
 */
public final class ScrollingLayer extends Widget
{
  /**
   * Shared by all instances; paint refills it before every use.
   */
  private static int[] scrollClip;
  
  /** The frame index drawn at the layer's position. */
  public int layerIndex;
  
  /** The frame index of the scrolling tile, or -1 for none. */
  private int tileIndex;
  
  /** Accumulated scroll position in Q16 fixed-point pixels. */
  private int scrollOffset;
  
  /** The underlying frame set containing scrolling layer data. */
  private FrameSet tileLayer;
  
  static
  {
    scrollClip = new int[4];
  }
  
  public ScrollingLayer(FrameSet tileLayer, int initialIndex)
  {
    this.layerIndex = 0;
    this.tileIndex = -1;
    this.scrollOffset = 0;
    this.tileLayer = tileLayer;
    this.layerIndex = initialIndex;
    measure();
  }
  
  @Override
  public final void measure()
  {
    if (tileLayer != null)
    {
      bounds.width = tileLayer.getWidth(layerIndex);
      bounds.height = tileLayer.getHeight(layerIndex);
    }
  }
  
  /**
   * Draws the layer.
   *
   * When a tile index is set, advances the scroll offset by 80 fixed-point
   * units per frame step, wraps it within the tile's width and draws the
   * tile twice, one tile width apart. Always draws the layer frame last.
   *
   * @param graphics the rendering surface
   */
  @Override
  public final void paint(Graphics graphics)
  {
    // Copy the current clip rectangle
    scrollClip[0] = GameScreen.clipRect.x;
    scrollClip[1] = GameScreen.clipRect.y;
    scrollClip[2] = GameScreen.clipRect.width;
    scrollClip[3] = GameScreen.clipRect.height;
    
    if (tileIndex != -1)
    {
      short tileWidth = tileLayer.getWidth(tileIndex);
      
      // Advances 80 per unit of Application.frameAdvance. The offset is Q16, so 65536 is one
      // pixel.
      scrollOffset += Application.frameAdvance * 80;
      
      // Keeps the offset within 0 to tileWidth << 16. The copies at offset and offset - tileWidth
      // then always cover the first tile width without a gap.
      while (scrollOffset < 0)
      {
        scrollOffset += ((tileWidth < 0) ? -(-tileWidth << 16) : (tileWidth << 16)) + 1;
      }
      
      while (scrollOffset > ((tileWidth < 0) ? -(-tileWidth << 16) : (tileWidth << 16)))
      {
        scrollOffset -= ((tileWidth < 0) ? -(-tileWidth << 16) : (tileWidth << 16)) + 1;
      }
      
      // First copy at the scroll offset
      int yIntOffset = (scrollOffset < 0) ? -(-scrollOffset >> 16) : (scrollOffset >> 16);
      tileLayer.drawClipped(graphics, tileIndex, bounds.x + yIntOffset, bounds.y, scrollClip);
      
      // Second copy one tile width before it
      yIntOffset = (scrollOffset < 0) ? -(-scrollOffset >> 16) : (scrollOffset >> 16);
      tileLayer.drawClipped(graphics, tileIndex, (bounds.x + yIntOffset) - tileWidth, bounds.y, scrollClip);
    }
    
    // The layer frame is drawn last, so it sits over the scrolling tile.
    tileLayer.drawClipped(graphics, layerIndex, bounds.x, bounds.y, scrollClip);
  }
}
