package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import com.dorbeno.j2me.lib.sys.FixedMath;

/**
 * Pixel and colour helpers for packed 0xRRGGBB values, using Q16 fixed-point.
 */
public final class ImageFilters
{
  private static int lastArgbColor;
  
  /** Luminance factors divided by 3, stored as Q16 fixed-point. */
  private static int lumaRed;
  private static int lumaGreen;
  private static int lumaBlue;
  
  static
  {
    lastArgbColor = 0xFFFFFFFF;
    // The division by 3 keeps gray at about a third of full scale; white maps to roughly 85.
    lumaRed = FixedMath.parseFixed("0.30") / 3;
    lumaGreen = FixedMath.parseFixed("0.59") / 3;
    lumaBlue = FixedMath.parseFixed("0.11") / 3;
  }
  
  /**
   * Linearly blends two RGB colors by a Q16 fixed-point factor.
   *
   * Each channel is computed as: result[c] = ((dst[c] - src[c]) * factor >> 16) + src[c]
   *
   * @param factor the blend amount in Q16 fixed-point
   * @param colorA a packed RGB integer (source channel base)
   * @param colorB a packed RGB integer (destination channel to blend toward)
   * @return the blended color packed as 0xRRGGBB
   */
  public static final int blendColor(int factor, int colorA, int colorB)
  {
    // Channel differences range from -255 to 255. The result is A + (B - A) * factor; factor
    // 0x4000 (0.25) from A 0 to B 200 gives 50.
    int dr = ((colorB >> 16) & 0xFF) - ((colorA >> 16) & 0xFF);
    int dg = ((colorB >> 8) & 0xFF) - ((colorA >> 8) & 0xFF);
    int db = (colorB & 0xFF) - (colorA & 0xFF);
    
    int scaledDr = (dr < 0) ? -(-dr << 16) : (dr << 16);
    int productR;
    if (((scaledDr ^ factor) & 0x8000000) != 0)
    {
      productR = -(int)(((long)-scaledDr * factor) >> 16);
    }
    else
    {
      productR = (int)(((long)scaledDr * factor) >> 16);
    }
    // The fraction is dropped toward zero. A factor within 0..0x10000 keeps each channel within
    // 0..255; outside that range the & 0xFF wraps.
    int resultR = ((productR < 0) ? -(-productR >> 16) : (productR >> 16)) + ((colorA >> 16) & 0xFF);
    
    int scaledDg = (dg < 0) ? -(-dg << 16) : (dg << 16);
    int productG;
    if (((scaledDg ^ factor) & 0x8000000) != 0)
    {
      productG = -(int)(((long)-scaledDg * factor) >> 16);
    }
    else
    {
      productG = (int)(((long)scaledDg * factor) >> 16);
    }
    int resultG = ((productG < 0) ? -(-productG >> 16) : (productG >> 16)) + ((colorA >> 8) & 0xFF);
    
    int scaledDb = (db < 0) ? -(-db << 16) : (db << 16);
    int productB;
    if (((scaledDb ^ factor) & 0x8000000) != 0)
    {
      productB = -(int)(((long)-scaledDb * factor) >> 16);
    }
    else
    {
      productB = (int)(((long)scaledDb * factor) >> 16);
    }
    int resultB = ((productB < 0) ? -(-productB >> 16) : (productB >> 16)) + (colorA & 0xFF);
    
    return ((resultR & 0xFF) << 16) | ((resultG & 0xFF) << 8) | (resultB & 0xFF);
  }
  
  /**
   * Creates a desaturated, darkened copy of the given image.
   *
   * Each pixel's gray value is computed as (R * 0.30 + G * 0.59 + B * 0.11) / 3,
   * then blended a quarter of the way toward the original color. The result
   * retains 75% of the blended value after a final reduction by 1/4.
   *
   * @param src the source image to filter
   * @param width the image width in pixels
   * @param height the image height in pixels
   * @return a new desaturated image, or null on failure
   */
  public static final Image desaturateImage(Image src, int width, int height)
  {
    Image result = null;
    // width * height must match the source image, since the buffer holds one int per pixel.
    int size = width * height;
    
    try
    {
      int[] pixels = new int[size];
      src.getRGB(pixels, 0, src.getWidth(), 0, 0, width, height);
      
      for (int i = 0; i < size; ++i)
      {
        int pixel = pixels[i];
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = pixel & 0xFF;
        
        // Luminance via Q16 fixed-point multiplication and shift
        int luma = (((r * lumaRed) + (g * lumaGreen) + (b * lumaBlue)) >> 16) & 0xFF;
        
        // Build a grayscale pixel and blend it a quarter of the way toward the original
        int gray = luma & 0xFF;
        int grayPixel =  (gray << 16) | (gray << 8) | gray;
        // 0x4000 is 0.25: each pixel moves a quarter of the way from gray back to its original
        // colour.
        int blended = blendColor(0x4000, grayPixel, pixel);
        
        // Darken by a quarter: subtract value>>2 from each channel
        int cr = (blended >> 16) & 0xFF;
        int cg = (blended >> 8) & 0xFF;
        int cb = blended & 0xFF;
        
        // Keeps three quarters of each channel. A white pixel becomes about 85 gray, about 127
        // after blending, and about 96 here.
        int darkR = (cr - (cr >> 2)) & 0xFF;
        int darkG = (cg - (cg >> 2)) & 0xFF;
        int darkB = (cb - (cb >> 2)) & 0xFF;
        
        pixels[i] = (darkR << 16) | (darkG << 8) | darkB;
      }
      
      result = Image.createRGBImage(pixels, width, height, false);
    }
    catch (Exception ex)
    {
      // Swallow and return null
    }
    
    // Returns null on any exception; GameScreen.paint then draws the hatch pattern instead.
    return result;
  }
  
  /**
   * Sets the graphics color from a packed RGB integer, forcing full alpha.
   *
   * @param g the graphics context
   * @param rgb packed RGB value (low 24 bits used, top byte overridden to 0xFF)
   */
  public static void setArgbColor(Graphics g, int rgb)
  {
    // Forces opaque alpha whatever the top byte of rgb holds.
    lastArgbColor = rgb | (0xFF << 24);
    g.setColor(lastArgbColor);
  }
  
  /**
   * Draws a diagonal hatch pattern within a clipped rectangular region.
   *
   * @param g the graphics context to draw on
   * @param color the packed RGB color for the lines
   * @param x the left edge of the draw region
   * @param y the top edge of the draw region
   * @param w the width of the draw region
   * @param h the height of the draw region
   */
  public static final void drawGrid(Graphics g, int color, int x, int y, int w, int h)
  {
    // The clip stays set after return; clipDirty tells GameScreen.paint to reset it before drawing
    // on.
    g.setClip(x, y, w, h);
    FrameSet.clipDirty = true;
    g.setColor(color);
    
    // Diagonals starting along the top edge
    int i = 0;
    while (i < w)
    {
      // 45-degree lines every 2 px. They run past the region and the clip trims them.
      g.drawLine(x + i, y, x + i + w, y + w);
      i += 2;
    }
    
    // Diagonals starting along the left edge
    int j = 0;
    while (j < h)
    {
      g.drawLine(x, y + j, x + h, y + j + h);
      j += 2;
    }
  }
}
