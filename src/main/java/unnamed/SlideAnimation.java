package unnamed;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

public final class SlideAnimation
{
  private Widget target;
  
  private int elapsed;
  private int duration;
  private int deltaX;
  private int deltaY;
  private int startX;
  private int startY;
  
  
  
  /**
   * Result passed to the screen manager once the animation has finished,
   * if it is greater than zero.
   */
  private int nextStep;
  
  
  /**
   * Creates a new slide animation
   * 
   * @param startDelay delay before the animation starts moving
   * @param duration the duration of the animation
   * @param target the widget to slide
   * @param slideX horizontal distance to slide by
   * @param slideY vertical distance to slide by
   */
  public SlideAnimation(int startDelay, int duration, Widget target, int slideX, int slideY)
  {
    // Starts negative so the widget stays still until startDelay has passed. update moves it only
    // once elapsed is above zero.
    this.elapsed = -startDelay;
    this.duration = duration;
    this.target = target;
    
    this.nextStep = 0;
    this.startX = this.target.bounds.x;
    this.startY = this.target.bounds.y;
    this.deltaX = slideX;
    this.deltaY = slideY;
  } // Constructor
  
  
  public final void update()
  {
    elapsed += Application.frameTime;
    if (elapsed > duration)
    { 
      if (this.nextStep > 0)
      {
        ScreenManager.instance.handleDialogResult(this.nextStep);
      } // if (this.nextStep > 0)

      ScreenManager.removeAnimation(this);

      // Snaps to the exact end position, so rounding in the eased steps never leaves the widget
      // short.
      elapsed = duration;
      target.bounds.x = (short)(startX + deltaX);
      target.bounds.y = (short)(startY + deltaY);
    } // if (elapsed > duration)
    else if (elapsed > 0)
    {
      
      // Reached only when 0 < elapsed <= duration, so duration is at least 1 here. The long cast
      // keeps elapsed << 22 from overflowing once elapsed reaches 512. At elapsed 250 of 500 the
      // argument is 2^21.
      int eased = FixedMath.sin((int)(((long)elapsed << 22) / duration));
      
      // eased is 16.16 fixed point. Negative products are shifted as positives and then negated, so
      // the result rounds toward zero: -1 gives 0, not -1.
      target.bounds.x = (short)(startX + ((deltaX * eased < 0) ? -(-(deltaX * eased) >> 16) : ((deltaX * eased) >> 16)));
      target.bounds.y = (short)(startY + ((deltaY * eased < 0) ? -(-(eased * deltaY) >> 16) : ((eased * deltaY ) >> 16)));
    } // else if
  } // update
  
  
  
  
} // class SlideAnimation
