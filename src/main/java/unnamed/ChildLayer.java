package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps one child widget and draws it offset by, and trimmed to, this layer's bounds.
 */
public final class ChildLayer extends Widget
{
  public Screen scene;
  
  public Widget childLayer;
  
  public boolean hidden;
  
  public boolean active;
  
  public boolean pinned;
  
  /** The screen passed at construction. */
  public Screen owner;
  
  /** Saved bounds of child layer before adjusting. */
  private Rect savedClip;
  
  /** Temporary rectangle for bounds adjustment. */
  private Rect tempClip;
  
  public ChildLayer(Screen sc)
  {
    this.hidden = false;
    this.active = false;
    this.pinned = false;
    this.owner = null;
    // Only this constructor sets owner, and it always marks the layer active.
    this.owner = sc;
    this.active = true;
    this.tempClip = new Rect(0, 0, 0);
  }
  
  public ChildLayer(boolean active)
  {
    this.hidden = false;
    this.active = false;
    this.pinned = false;
    this.owner = null;
    this.active = active;
    this.tempClip = new Rect(0, 0, 0);
  }
  
  @Override
  public final void measure()
  {
    if (childLayer != null)
    {
      childLayer.measure();
      bounds.width = childLayer.bounds.width;
      bounds.height = childLayer.bounds.height;
    }
  }
  
  /**
   * Draws the child layer with adjusted bounds.
   * Saves the child's original bounds, sets a clipped version relative
   * to the parent's position, draws, then restores the original bounds.
   *
   * @param g the graphics context to draw on
   */
  @Override
  public final void paint(Graphics g)
  {
    if (childLayer != null)
    {
      // Keeps a reference to the child's own Rect; swapping references leaves that Rect
      // unmodified.
      savedClip = childLayer.bounds;
      // Child bounds are relative to this layer.
      tempClip.x = (short)(bounds.x + childLayer.bounds.x);
      tempClip.y = (short)(bounds.y + childLayer.bounds.y);
      // Trimmed only at this layer's far edges. Parent x 10, width 100 with child x 80, width 50
      // gives x 90, width 110 - 90 = 20. Start edges are not clamped.
      tempClip.width = (short)(((tempClip.x + childLayer.bounds.width < bounds.x + bounds.width) ? (tempClip.x + childLayer.bounds.width) : (bounds.x + bounds.width)) - tempClip.x);
      tempClip.height = (short)(((tempClip.y + childLayer.bounds.height < bounds.y + bounds.height) ? (tempClip.y + childLayer.bounds.height) : (bounds.y + bounds.height)) - tempClip.y);
      childLayer.bounds = tempClip;
      childLayer.paint(g);
      // Restored so the child's stored bounds stay relative to this layer.
      childLayer.bounds = savedClip;
    }
  }
}
