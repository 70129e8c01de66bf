package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;
import com.dorbeno.j2me.game.FishingShop;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameLogic;
import com.dorbeno.j2me.game.LakeFishingScreen;
import com.dorbeno.j2me.game.MenuScreen;
import com.dorbeno.j2me.lib.sys.Application;

/**
 * Shared input, clip and scaling state for all screens. Every field is static, so all subclass
 * instances read and write the same values. Subclasses supply drawScene.
 */
public abstract class GameScreen extends Canvas
{
  /**
   * The x-coordinate of the last pointer press.
   */
  public static int pointerX;
  
  /**
   * The y-coordinate of the last pointer press.
   */
  public static int pointerY;
  
  /**
   * The x-coordinate of the last pointer press, drag or release.
   */
  public static int lastPointerX;
  
  /**
   * The y-coordinate of the last pointer press, drag or release.
   */
  public static int lastPointerY;
  
  /**
   * The cached background image used for pause overlays.
   */
  private static Image cachedBackground;
  
  /**
   * The current clipping rectangle.
   */
  public static Rect clipRect;
  
  /**
   * The display width in pixels.
   */
  public static int displayWidth;
  
  /**
   * The display height in pixels.
   */
  public static int displayHeight;
  
  /**
   * The height reserved at the bottom of the display.
   */
  public static int hudHeight;
  
  /**
   * The display height minus {@link #hudHeight}.
   */
  public static int playfieldBottom;
  
  /**
   * The maximum depth of the clipping rectangle stack.
   */
  private static int clipStackLimit;
  
  /**
   * The stack of saved clipping rectangles.
   */
  private static Rect[] clipStack;
  
  /**
   * The current top of the clipping rectangle stack.
   */
  private static int clipStackTop;
  
  /**
   * Whether the pause menu dialog is currently active.
   */
  public static boolean menuActive;
  
  /**
   * Whether key state has been captured for the current frame.
   */
  private static boolean keysCaptured;
  
  /**
   * Whether the application is notified on the next {@link #releaseKeys()}.
   */
  public static boolean flushPending;
  
  /**
   * Whether to keep the flush pending flag set after processing.
   */
  public static boolean keepFlushPending;
  
  /**
   * The horizontal rendering scale in fixed-point.
   */
  private static int scaleX;
  
  /**
   * The vertical rendering scale in fixed-point.
   */
  public static int scaleY;
  
  /**
   * Counter raised by {@link #showNotify()} and lowered by {@link #hideNotify()}.
   */
  public static int shownCount;
  
  /**
   * The count of frames rendered.
   */
  private static int frameCount;
  
  /**
   * The state of the virtual keys.
   * @see #isKeyHeld
   * @see #isKeyPressedThisFrame
   */
  public static int keyState;
  
  /**
   * Keys that were pressed and released before being captured.
   */
  private static int releasedKeys;
  
  /**
   * The key state snapshot from the previous update frame.
   */
  private static int prevKeyState;
  
  /**
   * The snapshot of {@link #releasedKeys} taken at {@link #captureKeys()}.
   */
  private static int clearedKeys;
  
  /**
   * The key state snapshot sampled at {@link #captureKeys()}.
   */
  private static int stableKeyState;
  
  /**
   * Set once the cheat sequence has been entered.
   */
  public static boolean cheatEnabled;
  
  /**
   * The key sequence for cheat codes: '1' (49), '3' (51), '7' (55), '9' (57).
   */
  private static int[] cheatSequence;
  
  /**
   * The current position within the cheat key sequence.
   */
  private static int cheatIndex;
  
  /**
   * The currently active game screen instance.
   */
  private static GameScreen currentScreen;
  
  /**
   * The clipping rectangle used for the canvas size warning text.
   */
  private static Rect textClipRect;
  
  /**
   * Guard flag to prevent re-entrant background rendering.
   */
  private static boolean renderingBackground;
  
  /**
   * Set while the canvas size differs from 360x640; input and normal drawing are then skipped.
   */
  public static boolean sizeWarningShown;
  
  static
  {
    cachedBackground = null;
    clipRect = new Rect(0, 360, 640);
    displayWidth = 360;
    displayHeight = 640;
    hudHeight = 60;
    // 640 - 60 = 580. The bottom band of the cheat taps ends at this edge.
    playfieldBottom = displayHeight - hudHeight;
    clipStackLimit = 5;
    // The size is a literal, not clipStackLimit. At most 5 pushes may be outstanding; a sixth
    // pushClip indexes past the array.
    clipStack = new Rect[5];
    clipStackTop = 0;
    menuActive = false;
    keysCaptured = false;
    flushPending = false;
    keepFlushPending = false;
    // 65536 is 1.0 in Q16, so coordinates pass through unscaled until updateScale runs.
    scaleX = 65536;
    scaleY = 65536;
    shownCount = 0;
    frameCount = 0;
    keyState = 0;
    releasedKeys = 0;
    prevKeyState = 0;
    clearedKeys = 0;
    stableKeyState = 0;
    cheatEnabled = false;
    // Touch corners and keypad keys produce these same character codes, so both kinds of input
    // advance one shared cheatIndex.
    cheatSequence = new int[]{'1', '3', '7', '9'};
    cheatIndex = 0;
    currentScreen = null;
    textClipRect = new Rect(0, displayHeight, displayWidth);
    renderingBackground = false;
    sizeWarningShown = false;
  }
  
  public GameScreen()
  {
    this.setFullScreenMode(true);
    // The clip stack is static, so each new screen re-creates its entries.
    for (int i = 0; i < this.clipStack.length; ++i)
    {
      this.clipStack[i] = new Rect(0, this.displayWidth, this.displayHeight);
    }

    // These are set after the loop, so the stack rectangles took whatever size was current before.
    this.displayWidth = 360;
    this.displayHeight = 640;
    System.out.println("displayWidth " + this.displayWidth + " displayHeight " + this.displayHeight);
  }
  
  /**
   * Halts the application, closes the menu and requests a flush.
   */
  private static void closeMenu()
  {
    Application.halt();
    menuActive = false;
    // This makes the next releaseKeys call Application.instance.onStop().
    flushPending = true;
  }
  
  /**
   * Pushes the current clipping rectangle onto the stack and intersects it with the given rectangle.
   *
   * @param rect the clipping rectangle to intersect with
   */
  public static void pushClip(Rect rect)
  {
    // The current clip is saved first so popClip can restore it exactly.
    clipStack[clipStackTop].x = clipRect.x;
    clipStack[clipStackTop].y = clipRect.y;
    clipStack[clipStackTop].width = clipRect.width;
    clipStack[clipStackTop].height = clipRect.height;
    
    int rectRight = rect.x + rect.width;
    int rectBottom = rect.y + rect.height;
    int myRight = clipRect.x + clipRect.width;
    int myBottom = clipRect.y + clipRect.height;

    // Intersection keeps the larger start edge and the smaller end edge. A clip at x 0, width 360,
    // with a rect at x 300, width 100, gives x 300, width 360 - 300 = 60. With no overlap, width
    // or height comes out zero or negative.
    clipRect.x = (rect.x > clipRect.x) ? rect.x : clipRect.x;
    clipRect.y = (rect.y > clipRect.y) ? rect.y : clipRect.y;
    clipRect.width = (short)((rectRight < myRight ? rectRight : myRight) - clipRect.x);
    clipRect.height = (short)((rectBottom < myBottom ? rectBottom : myBottom) - clipRect.y);
    
    ++clipStackTop;
  }
  
  /**
   * Sets the active screen and makes it the currently displayed canvas.
   *
   * @param screen the screen to make current
   */
  public static void setCurrentScreen(GameScreen screen)
  {
    currentScreen = screen;
    Application.display.setCurrent(screen);
  }
  
  /**
   * Renders the scene into an offscreen image; {@link #paint} does nothing meanwhile.
   *
   * @return the rendered background image, or null if rendering fails
   */
  private Image createBackground()
  {
    try
    {
      // The flag is set before drawScene so that a paint arriving during offscreen rendering
      // returns at once.
      renderingBackground = true;
      Image image = Image.createImage(GameScreen.displayWidth, GameScreen.displayHeight);

      if (image == null)
      {
        renderingBackground = false;
        return null;
      }

      Graphics g = image.getGraphics();

      if (g == null)
      {
        renderingBackground = false;
        return null;
      }

      drawScene(g);

      renderingBackground = false;
      return image;
    }
    catch (Exception ex)
    {
      // Every exit clears the flag; a flag left set would make paint return on every frame.
      renderingBackground = false;
      return null;
    }
  }
  
  /**
   * Scales an X coordinate from the 240-pixel-wide layout to the display width.
   *
   * @param x the X coordinate in layout pixels
   * @return the X coordinate in screen pixels
   */
  public static int fixedToScreenX(int x)
  {
    // x becomes Q16 and scaleX is Q16, so the product >> 16 stays Q16 and the last shift drops the
    // fraction. With scaleX 98304 (1.5), x 100 gives 150.
    int scaled = (x < 0) ? -(-x << 16) : (x << 16);
    int product;

    if (((scaleX ^ scaled) & 0x8000000) != 0)
    {
      product = -(int)(((long)-scaleX * scaled) >> 16);
    }
    else
    {
      product = (int)(((long)scaleX * scaled) >> 16);
    }

    // Negatives are shifted as magnitudes, so results round toward zero: x -3 at scale 1.5 gives
    // -4, not -5.
    return (product < 0) ? -(-product >> 16) : (product >> 16);
  }
  
  /**
   * Scales a Y coordinate from the 320-pixel-high layout to the display height.
   *
   * @param y the Y coordinate in layout pixels
   * @return the Y coordinate in screen pixels
   */
  public static int fixedToScreenY(int y)
  {
    // Same method as fixedToScreenX, using scaleY. With scaleY 131072 (2.0), y 100 gives 200.
    int scaled = (y < 0) ? -(-y << 16) : (y << 16);
    int product;

    if (((scaleY ^ scaled) & 0x8000000) != 0)
    {
      product = -(int)(((long)-scaleY * scaled) >> 16);
    }
    else
    {
      product = (int)(((long)scaleY * scaled) >> 16);
    }

    return (product < 0) ? -(-product >> 16) : (product >> 16);
  }
  
  /**
   * Tests whether the given key is currently held, including press-and-release
   * captured via cleared keys vector.
   *
   * @param keyMask the key bit mask to test
   * @return true if the key is held in the stable or cleared state vector
   */
  public static boolean isKeyHeld(int keyMask)
  {
    // clearedKeys makes a press that was released before the frame captured it count as held for
    // that one frame.
    return ((stableKeyState | clearedKeys) & keyMask) != 0;
  }
  
  /**
   * Tests whether the given key was newly pressed during this update frame.
   *
   * @param keyMask the key bit mask to test
   * @return true if the key was pressed (or press-released) since the prior frame
   */
  public static boolean isKeyPressedThisFrame(int keyMask)
  {
    // Rising edge: bits set now but clear in the previous snapshot. A quick press-and-release also
    // counts as a press.
    return (((stableKeyState ^ prevKeyState) & stableKeyState & keyMask) != 0)
           || ((clearedKeys & keyMask) != 0);
  }
  
  /**
   * Recomputes the fixed-point scaling factors from the current display dimensions.
   */
  public static void updateScale()
  {
    // 15728640 is 240 << 16 and 20971520 is 320 << 16, so each scale is display size over layout
    // size in Q16. Width 360 gives 98304 (1.5); height 640 gives 131072 (2.0).
    scaleX = (int)((((long)(displayWidth < 0 ? -(-displayWidth << 16) : (displayWidth << 16)) << 16) / 15728640L));
    scaleY = (int)((((long)(displayHeight < 0 ? -(-displayHeight << 16) : (displayHeight << 16)) << 16) / 20971520L));
  }
  
  /**
   * Pops the top clipping rectangle from the stack and restores it as the current clip.
   */
  public static void popClip()
  {
    // On an empty stack this does nothing, so extra pops are harmless.
    if (clipStackTop > 0)
    {
      --clipStackTop;
      clipRect.x = clipStack[clipStackTop].x;
      clipRect.y = clipStack[clipStackTop].y;
      clipRect.width = clipStack[clipStackTop].width;
      clipRect.height = clipStack[clipStackTop].height;
    }
  }
  
  /**
   * Calls the hide and show hooks of the current screen.
   */
  public static void updateCurrentScreen()
  {
    if (currentScreen != null)
    {
      // On its event thread MicroEmulator's serviceRepaints paints at once and leaves a queued
      // repaint to paint a second time; a phone paints once for repaint plus serviceRepaints.
      if (!"event-thread".equals(Thread.currentThread().getName()))
      {
        currentScreen.repaint();
      }
      currentScreen.serviceRepaints();
    }
  }
  
  /**
   * Captures the current key state for the frame.
   */
  public static void captureKeys()
  {
    // Input callbacks keep changing keyState and releasedKeys; a frame reads only these copies.
    stableKeyState = keyState;
    clearedKeys = releasedKeys;
    keysCaptured = true;
  }
  
  /**
   * Snapshots the key state for next-frame comparison and clears any
   * pending press-and-release entries that were already processed.
   *
   * If a flush was requested, notifies the application.
   */
  public static void releaseKeys()
  {
    keysCaptured = false;
    // This removes only the quick releases this frame captured. Ones queued after captureKeys stay
    // for the next frame.
    releasedKeys &= ~clearedKeys;
    // This must come after the frame's key reads, because the next frame's edge tests compare
    // against this snapshot.
    prevKeyState = stableKeyState;
    
    if (flushPending)
    {
      Application.instance.onStop();
      
      // With keepFlushPending set, onStop runs after every frame until the flag is cleared.
      if (!keepFlushPending)
      {
        flushPending = false;
      }
    }
  }
  
  /**
   * Tests whether key bit 8 was released since the previous frame,
   * or pressed and released between captures.
   *
   * @return true if key bit 8 was released this frame
   */
  public static boolean isDownReleased()
  {
    // Falling edge: set in the previous snapshot, clear now. Mask 8 is the bit that game action 6
    // and key '8' set.
    return (((stableKeyState ^ prevKeyState) & prevKeyState & 8) != 0)
           || ((clearedKeys & 8) != 0);
  }
  
  /**
   * Resets all key state vectors to zero.
   */
  public static void clearKeyState()
  {
    // Queued quick releases are dropped too, so a press in progress is forgotten entirely.
    GameScreen.keyState = 0;
    releasedKeys = 0;
    stableKeyState = 0;
    prevKeyState = 0;
    clearedKeys = 0;
  }
  
  /**
   * Sets the menu-active flag to request the pause dialog on the next frame.
   */
  public static void requestMenu()
  {
    menuActive = true;
  }
  
  /**
   * Handles a pointer press event: sets pointer/key state, closes the pause
   * menu if it is open, sets soft-key bits, tracks the corner-tap cheat
   * sequence and forwards the press to the active screen.
   *
   * @param x the X coordinate of the press
   * @param y the Y coordinate of the press
   */
  @Override
  protected final void pointerPressed(int x, int y)
  {
    // While the size warning shows, touches are ignored, including the pointer coordinates.
    if (sizeWarningShown)
    {
      return;
    }
    
    pointerX = x;
    lastPointerX = x;
    pointerY = y;
    lastPointerY = y;
    // 0x800 marks the pointer as down until pointerReleased clears it.
    keyState |= 0x800;
    
    if (menuActive)
    {
      // The tap that closes the menu is consumed: clearKeyState also wipes the 0x800 just set, and
      // nothing is forwarded.
      closeMenu();
      GameScreen.clearKeyState();
      return;
    }
    
    if (Screen.softKeys != null)
    {
      // Only the first matching soft-key region sets its bit.
      if (Screen.softKeys[0] != null && Screen.softKeys[0].contains(x, y))
      {
        keyState |= 0x8000;
      }
      else if (Screen.softKeys[1] != null && Screen.softKeys[1].contains(x, y))
      {
        keyState |= 0x10000;
      }
    }
    
    // Cheat touch pattern
    if (   ScreenManager.activeScreen != MenuScreen.instance.gameScreen
        && ScreenManager.activeScreen != MenuScreen.instance.lakeScreen
        && ScreenManager.activeScreen != MenuScreen.instance.shopScreen
        && ScreenManager.activeScreen != GameApp.gameScene)
    {
      // This runs only outside the four play screens. At 360x640 with hudHeight 60, the top band
      // is y < 90 and the bottom band is 420 < y < 580. Left is x < 90 and right is x > 270. The
      // top band's height is derived from displayWidth. A tap anywhere else leaves 0, which
      // matches no entry and resets progress.
      int cheatKey = 0;
      if (y < (displayWidth >> 2))
      {
        if (x < (displayWidth >> 2))
        {
          cheatKey = '1'; // 49
          System.out.println("cheat ul");
        }
        else if (x > (displayWidth - (displayWidth >> 2)))
        {
          cheatKey = '3'; // 51
          System.out.println("cheat ur");
        }
      }
      else if (y > (playfieldBottom - (displayHeight >> 2)) && y < playfieldBottom)
      {
        if (x < (displayWidth >> 2))
        {
          cheatKey = '7'; // 55
          System.out.println("cheat dl");
        }
        else if (x > (displayWidth - (displayWidth >> 2)))
        {
          cheatKey = '9'; // 57
          System.out.println("cheat dr");
        }
      }
      
      // Keeps the index inside the sequence before it is used to read cheatSequence.
      if (cheatIndex >= cheatSequence.length)
      {
        cheatIndex = 0;
      }
      
      if (cheatKey == cheatSequence[cheatIndex])
      {
        if (++cheatIndex == cheatSequence.length)
        {
          cheatIndex = 0;
          cheatEnabled = true;
          MenuScreen.cheatsFlashTimer = 90;
          System.out.println("cheat enabled");
        }
      }
      else
      {
        // A wrong entry restarts at zero without counting as a new first entry, so '1' '1' '3'
        // fails and the sequence must begin again from '1'.
        cheatIndex = 0;
      }
    }
    
    // Before the first screen is pushed (splash, title) the press is not forwarded to any screen.
    if (ScreenManager.activeScreen == null)
    {
      return;
    }
    
    if (ScreenManager.activeScreen == GameApp.gameScene)
    {
      GameLogic.onTouch(x, y);
    }
    
    if (ScreenManager.activeScreen == MenuScreen.instance.lakeScreen)
    {
      LakeFishingScreen.onPress(x, y);
    }
    if (ScreenManager.activeScreen == MenuScreen.instance.shopScreen)
    {
      FishingShop.handleClick(x, y);
    }
    
    if (ScreenManager.activeScreen == MenuScreen.instance.weighInScreen)
    {
      // This fire bit is not cleared by pointerReleased. It stays set until a fire key is released
      // or clearKeyState runs.
      keyState |= 0x10; // Fire
    }
  }
  
  /**
   * Draws the game scene. Called by the screen manager during normal rendering.
   *
   * @param g the graphics context to draw to
   */
  public abstract void drawScene(Graphics g);
  
  /**
   * Calls SoundManager.stopIfZero(0) while the menu is active, raises
   * the counter, clears key state and defers to the superclass.
   */
  @Override
  protected final void showNotify()
  {
    if (menuActive)
    {
      SoundManager.stopIfZero(0);
    }
    
    // Paired with hideNotify: showNotify raises the count, hideNotify lowers it, and onIdle fires
    // only once it is zero or below.
    ++shownCount;
    // Key state is cleared on both transitions so a key held across them does not stay set.
    GameScreen.clearKeyState();
    super.showNotify();
  }
  
  /**
   * Handles a pointer release event and forwards to scene-specific release handlers.
   *
   * @param x the X coordinate of the release
   * @param y the Y coordinate of the release
   */
  @Override
  protected final void pointerReleased(int x, int y)
  {
    if (sizeWarningShown)
    {
      return;
    }
    
    lastPointerX = x;
    lastPointerY = y;
    // This is cleared before the menu and null checks, so the pointer never stays down while the
    // menu is open.
    keyState &= ~0x800;
    
    if (ScreenManager.activeScreen == null || menuActive)
    {
      return;
    }
    
    if (ScreenManager.activeScreen == GameApp.gameScene)
    {
      // The release goes to GameLogic.onPress; the press itself went to GameLogic.onTouch.
      GameLogic.onPress(x, y);
    }
    
    if (ScreenManager.activeScreen == MenuScreen.instance.lakeScreen)
    {
      LakeFishingScreen.onRelease(x, y);
    }
  }
  
  /**
   * Renders the current frame.
   *
   * When the menu is active, creates and caches a desaturated background
   * and draws the pause prompt. When the frame is reset, draws a prompt
   * bar at the bottom. Otherwise draws the active scene. If the canvas
   * is not 360x640, a warning box is drawn and input is blocked.
   *
   * @param g the graphics context to draw to
   */
  @Override
  public final void paint(Graphics g)
  {
    // Guard against re-entrant background rendering
    if (renderingBackground)
    {
      // createBackground calls drawScene offscreen, and painting to the screen is skipped
      // meanwhile.
      return;
    }
    
    int h;
    int w;
    
    if (!sizeWarningShown)
    {
      // Clips left pushed by the previous frame are dropped, so each frame starts from the full
      // clip.
      while (clipStackTop > 0)
      {
        popClip();
      }
      
      if (menuActive)
      {
        // The background is built once per pause. After a failure it stays null, so creation is
        // retried on every paused frame.
        if (cachedBackground == null)
        {
          cachedBackground = createBackground();
          
          if (cachedBackground != null)
          {
            cachedBackground = ImageFilters.desaturateImage(cachedBackground, displayWidth, displayHeight);
          }
        }
        
        if (cachedBackground != null)
        {
          if (FrameSet.clipDirty)
          {
            // The clip is reset to twice the display size so it covers everything. clipDirty is
            // set by ImageFilters.drawGrid.
            g.setClip(0, 0, displayWidth << 1, displayHeight << 1);
            FrameSet.clipDirty = false;
          }
          g.drawImage(cachedBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          ImageFilters.drawGrid(g, 0, 0, 0, displayWidth, displayHeight);
        }
        
        // Draw pause prompt
        if (FrameSet.clipDirty)
        {
          g.setClip(0, 0, displayWidth << 1, displayHeight << 1);
          FrameSet.clipDirty = false;
        }
        
        if (ScreenManager.menuFont != null)
        {
          TextRenderer font = ScreenManager.titleFont;
          short firstWidth = font.measureText(Localization.getString(2));
          short secondWidth = font.measureText(Localization.getString(3));
          int boxWidth = (firstWidth > secondWidth) ? firstWidth : secondWidth;
          boxWidth += 16;
          boxWidth = (boxWidth < displayWidth) ? boxWidth : displayWidth;
          int boxHeight = font.getLineHeight() << 1;
          w = (displayWidth - boxWidth) / 2;
          // Starting one line above centre makes the two lines straddle the middle.
          h = (displayHeight / 2) - font.getLineHeight();
          
          g.setColor(0xC67000);
          g.fillRect(w, h - 4, boxWidth, boxHeight + 8);
          g.setColor(0xFF0000);
          g.drawRect(w, h - 4, boxWidth - 2, boxHeight + 8);
          g.drawRect(w - 1, h - 5, boxWidth, boxHeight + 10);
          
          font.drawText(g, Localization.getString(2), (displayWidth - firstWidth) / 2, h, clipRect);
          font.drawText(g, Localization.getString(3), (displayWidth - secondWidth) / 2, displayHeight / 2, clipRect);
        }
      }
      else if (!Application.frameReset)
      {
        if (cachedBackground != null)
        {
          // The cached image is dropped once normal drawing resumes, so the next pause captures
          // the current scene.
          cachedBackground = null;
        }
        try
        {
          drawScene(g);
        }
        catch (Exception ex)
        {
          // A scene error is printed and the frame goes on, so the prompts and counters below
          // still run.
          ex.printStackTrace();
        }
      }
      
      // The bar is drawn over what is already there, because drawScene is skipped while frameReset
      // is set.
      if (Application.frameReset)
      {
        // Draw exit prompt
        if (FrameSet.clipDirty)
        {
          g.setClip(0, 0, displayWidth << 1, displayHeight << 1);
          FrameSet.clipDirty = false;
        }
        
        String exitMsg = Localization.getString(0);
        int exitTextW;
        int exitH;
        if (ScreenManager.menuFont != null)
        {
          exitTextW = ScreenManager.titleFont.measureText(exitMsg);
          // 2 px of padding for the text; the bar starts 4 px above hy and is 8 px taller.
          exitH = ScreenManager.titleFont.getLineHeight() + 2;
        }
        else
        {
          exitTextW = Font.getDefaultFont().stringWidth(exitMsg);
          exitH = Font.getDefaultFont().getHeight() + 2;
        }
        
        int hy = displayHeight - exitH;
        g.setColor(0x000000);
        g.fillRect(0, hy - 4, displayWidth, exitH + 8);
        g.setColor(0xFFFFFF);
        g.fillRect(0, hy - 4, displayWidth, 2);
        
        if (ScreenManager.menuFont != null)
        {
          ScreenManager.titleFont.drawText(g, exitMsg, (displayWidth - exitTextW) / 2, hy + ((exitH - ScreenManager.menuFont.getLineHeight()) / 2), clipRect);
        }
        else
        {
          g.setFont(Font.getDefaultFont());
          g.drawString(exitMsg, (displayWidth - exitTextW) / 2, hy + ((exitH - Font.getDefaultFont().getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
        }
        
        // Application.exiting mirrors frameReset on every frame painted here.
        Application.exiting = true;
      }
      else
      {
        Application.exiting = false;
      }
      
      ++frameCount;
    }
    
    // Checked even while the warning shows, so restoring the size clears sizeWarningShown on this
    // paint and normal drawing resumes on the next.
    if (getWidth() == 360 && getHeight() == 640)
    {
      sizeWarningShown = false;
    }
    else
    {
      // Canvas size does not match the layout: show the warning text
      TextRenderer font = ScreenManager.titleFont;
      w = getWidth();
      h = getHeight();
      
      if (font != null)
      {
        short firstWidth = font.measureText(Localization.getString(0x0A));
        short secondWidth = font.measureText(Localization.getString(0x0B));
        short thirdWidth = font.measureText(Localization.getString(0x0C));
        int boxW = (firstWidth > secondWidth) ? firstWidth : secondWidth;
        boxW = (thirdWidth > boxW) ? thirdWidth : boxW;
        boxW += 16;
        short lineH = font.getLineHeight();
        int boxH = lineH * 3;
        int boxX = (w - boxW) / 2;
        // The three lines are centred vertically in the canvas.
        int boxY = (h / 2) - (boxH / 2);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0xC67000);
        g.fillRect(boxX, boxY - 4, boxW, boxH + 8);
        g.setColor(0xFF0000);
        g.drawRect(boxX, boxY - 4, boxW, boxH + 8);
        g.drawRect(boxX - 1, boxY - 5, boxW + 2, boxH + 10);
        font.drawText(g, Localization.getString(0x0A), (w - firstWidth) / 2, boxY, textClipRect);
        font.drawText(g, Localization.getString(0x0B), (w - secondWidth) / 2, boxY + lineH, textClipRect);
        font.drawText(g, Localization.getString(0x0C), (w - thirdWidth) / 2, boxY + (lineH << 1), textClipRect);
      }
      
      sizeWarningShown = true;
      // menuActive stays set after the size is restored, so the pause screen comes first. A tap or
      // a '5' release closes it.
      menuActive = true;
    }
  }
  
  /**
   * Handles a pointer drag event and forwards to active game screen handlers.
   *
   * @param x the X coordinate of the drag
   * @param y the Y coordinate of the drag
   */
  @Override
  protected final void pointerDragged(int x, int y)
  {
    // Same gating as pointerReleased, but no key bits are touched.
    if (sizeWarningShown)
    {
      return;
    }
    
    lastPointerX = x;
    lastPointerY = y;
    
    if (ScreenManager.activeScreen == null || menuActive)
    {
      return;
    }
    
    if (ScreenManager.activeScreen == GameApp.gameScene)
    {
      GameLogic.onDrag(x, y);
    }
    
    if (ScreenManager.activeScreen == MenuScreen.instance.lakeScreen)
    {
      LakeFishingScreen.onDrag(x, y);
    }
    if (ScreenManager.activeScreen == MenuScreen.instance.shopScreen)
    {
      FishingShop.forwardPointerDrag();
    }
  }
  
  /**
   * Empty hook for subclasses.
   */
  public void update()
  {
  }
  
  /**
   * Lowers the counter, notifies the application when it reaches zero,
   * clears key state and defers to the superclass.
   */
  @Override
  protected final void hideNotify()
  {
    --shownCount;
    
    // Using <= 0 means onIdle still fires if extra hideNotify calls drive the count negative.
    if (Application.instance != null && shownCount <= 0)
    {
      Application.instance.onIdle();
    }
    
    GameScreen.clearKeyState();
    super.hideNotify();
  }
  
  /**
   * Processes a key press event into virtual key state.
   *
   * Maps standard keys (0-9, #, *) to virtual key bits, and converts
   * game actions via {@link Canvas#getGameAction(int)}.
   *
   * @param key the platform key code
   */
  @Override
  public final void keyPressed(int key)
  {
    // Key presses are ignored entirely while the application is not running.
    if (Application.running)
    {
      // Any key clears the paused flag, even when the menu then swallows the press.
      Application.paused = false;
      
      if (menuActive)
      {
        // Presses are ignored while the menu is up; only the release of '5' closes it, in
        // keyReleased.
        return;
      }
      
      // Cheat key sequence
      if (ScreenManager.activeScreen != MenuScreen.instance.gameScreen
          && ScreenManager.activeScreen != MenuScreen.instance.lakeScreen
          && ScreenManager.activeScreen != MenuScreen.instance.shopScreen
          && ScreenManager.activeScreen != GameApp.gameScene)
      {
        if (cheatIndex >= cheatSequence.length)
        {
          cheatIndex = 0;
        }
        
        if (key == cheatSequence[cheatIndex])
        {
          if (++cheatIndex == cheatSequence.length)
          {
            cheatIndex = 0;
            cheatEnabled = true;
            MenuScreen.cheatsFlashTimer = 90;
          }
        }
        else
        {
          cheatIndex = 0;
        }
      }
      
      // Any digit also sets 0x20000; the release of any digit clears it.
      if (key >= '0' && key <= '9')
      {
        keyState |= 0x20000;
      }
      
      // -6 and -7 set the same bits as the on-screen soft key regions in pointerPressed.
      if (key == -6)
      {
        keyState |= 0x8000;
      }
      
      if (key == -7)
      {
        keyState |= 0x10000;
      }
      
      try
      {
        int gameAction = getGameAction(key);
        switch (gameAction)
        {
          case 1:
            keyState |= 0x01;
            break;

          case 2:
            keyState |= 0x02;
            break;

          case 5:
            keyState |= 0x04;
            break;

          case 6:
            keyState |= 0x08;
            break;

          case 8:
            // -6, -7 and -11 are excluded, so they never set the fire bit even when the mapper
            // reports action 8.
            if (key != -6 && key != -7 && key != -11)
              keyState |= 0x10;
            break;
        }
        
        // Keypad digits repeat the action bits: '2' 0x01, '4' 0x02, '6' 0x04, '8' 0x08, '5' 0x10.
        // Both switches may set the same bit for one key, which is harmless under OR.
        switch (key)
        {
          case '0':
            keyState |= 0x1000;
            break;

          case '1':
            keyState |= 0x20;
            break;

          case '2':
            keyState |= 0x01;
            break;

          case '3':
            keyState |= 0x40;
            break;

          case '4':
            keyState |= 0x02;
            break;

          case '5':
            keyState |= 0x10;
            break;

          case '6':
            keyState |= 0x04;
            break;

          case '7':
            keyState |= 0x80;
            break;

          case '8':
            keyState |= 0x08;
            break;

          case '9':
            keyState |= 0x100;
            break;

          case '*':
            keyState |= 0x4000;
            break;

          case '#':
            keyState |= 0x2000;
            break;
        }
      }
      catch (Exception ex)
      {
      }
    }
  }
  
  /**
   * Processes a key release event, handling menu closing and key clearing.
   *
   * Bits cleared by this release that were not held in the captured
   * state are queued as a quick press-and-release.
   *
   * @param key the platform key code
   */
  @Override
  public final void keyReleased(int key)
  {
    super.keyReleased(key);
    
    if (!Application.running)
    {
      return;
    }
    
    // The '5' release that closes the menu gets no further processing.
    if (menuActive && key == '5')
    {
      closeMenu();
      return;
    }
    
    // Snapshot taken before clearing; the XOR afterwards yields exactly the bits this release
    // cleared.
    int keyCleared = GameScreen.keyState;
    
    if (key == -6)
    {
      GameScreen.keyState &= ~0x8000;
    }
    
    if (key == -7)
    {
      GameScreen.keyState &= ~0x10000;
    }
    
    if (key >= '0' && key <= '9')
    {
      GameScreen.keyState &= ~0x20000;
    }
    
    try
    {
      int gameAction = getGameAction(key);
      switch (gameAction)
      {
        case 1:
          GameScreen.keyState &= ~0x01;
          break;

        case 2:
          GameScreen.keyState &= ~0x02;
          break;

        case 5:
          GameScreen.keyState &= ~0x04;
          break;

        case 6:
          GameScreen.keyState &= ~0x08;
          break;

        case 8:
          // Unlike keyPressed, this clears the fire bit for every key that reports action 8, soft
          // keys included.
          GameScreen.keyState &= ~0x10;
          break;
      }
      
      switch (key)
      {
        case '0':
          GameScreen.keyState &= ~0x1000;
          break;

        case '1':
          GameScreen.keyState &= ~0x20;
          break;

        case '2':
          GameScreen.keyState &= ~0x01;
          break;

        case '3':
          GameScreen.keyState &= ~0x40;
          break;

        case '4':
          GameScreen.keyState &= ~0x02;
          break;

        case '5':
          GameScreen.keyState &= ~0x10;
          break;

        case '6':
          GameScreen.keyState &= ~0x04;
          break;

        case '7':
          GameScreen.keyState &= ~0x80;
          break;

        case '8':
          GameScreen.keyState &= ~0x08;
          break;

        case '9':
          GameScreen.keyState &= ~0x100;
          break;

        case '*':
          GameScreen.keyState &= ~0x4000;
          break;

        case '#':
          GameScreen.keyState &= ~0x2000;
          break;
      }
    }
    catch (Exception ex)
    {
    }
    
    keyCleared ^= GameScreen.keyState;
    System.out.println("keyCleared = " + keyCleared);
    
    // A cleared bit missing from the captured state means the press came and went between
    // captures. Queuing it lets the next captureKeys report it for one frame. Example: '5' pressed
    // and released within one frame gives keyCleared 0x10, and 0x10 is queued.
    if (keyCleared != 0 && (stableKeyState & keyCleared) == 0)
    {
      releasedKeys = keyCleared | releasedKeys;
      System.out.println("ssliveQuickPressRelease = " + releasedKeys);
    }
  }
}
