/*
 * Runs a scrolling lake map where the player steers a boat to fishing spots, in a free mode or a
 * timed competition mode. The static touch handlers only record the touch point and flags. Once
 * per frame, processInput consumes them along with key state to turn and move the boat, collide it
 * with land from a depth bitmap and with barrier lines, emit wake ripples and splashes, move the
 * camera, and detect a nearby spot. paint then draws that state. The constructor must set mapWidth
 * and mapHeight before any design coordinate is converted, and onExit drops the map image that
 * onEnter reloads.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;

import unnamed.BitArray;
import unnamed.ChildLayer;
import unnamed.FrameSet;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.ImageArchive;
import unnamed.ImageFilters;
import unnamed.IsaacRandom;
import unnamed.Localization;
import unnamed.MenuPanel;
import unnamed.Region;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.SoundManager;
import unnamed.TextLabel;
import unnamed.TextRenderer;

// Lake map screen: values are 16.16 fixed point, a full turn of an angle is 0x1000000.
public final class LakeFishingScreen extends Screen implements GameState {
  /**
   * Created lazily by randomRange, seeded from the clock on first use, and shared by every
   * instance.
   */
  private static       IsaacRandom random;
  /**
   * Allocated anew by each constructor with one entry per fishing spot, so clearSlots may only run
   * after a screen has been built.
   */
  public  static       boolean[] locationRecorded;
  /**
   * Last touch point in screen pixels, written by the static touch handlers and read by
   * processInput to steer toward it.
   */
  private static       int       touchX;
  private static       int       touchY;
  /**
   * Eight rows, one per spot, of eighteen entries each, allocated by the constructor.
   */
  public  static       int[][]   recordedSpecies;
  public  static       int[]     recordedCounts;
  /**
   * In free mode, true makes a spot selection call startArcade and false makes it call
   * startCampaign; the constructor sets it to true.
   */
  public  static       boolean   useAltNavigation;
  /**
   * Design-width speeds: currentSpeed scales them to the map width, and processInput multiplies
   * the result by frameAdvance to get a per-frame displacement.
   */
  private static final int slowSpeed       = FixedMath.parseFixed("25.0");
  private static final int mediumSpeed     = FixedMath.parseFixed("30.0");
  private static final int fastSpeed       = FixedMath.parseFixed("35.0");
  /**
   * Heading change per unit of frameAdvance while a turn key is held, in the same units as
   * heading.
   */
  private static final int turnRate        = FixedMath.parseFixed("90.0");
  /**
   * Vertical bob of the drawn boat, in fixed map pixels; it offsets only the sprite and the touch
   * origin, never boatY itself.
   */
  private static final int wobbleAmplitude = FixedMath.parseFixed("1.5");
  private static final int wobbleSpeed     = FixedMath.parseFixed("180");
  /**
   * Multiplier applied to the velocity once per frame after moving, so an unpowered boat coasts to
   * a stop.
   */
  private static final int dragFactor      = FixedMath.parseFixed("0.98");
  /**
   * Distance behind the boat, in map pixels along the heading, where splashes and wake ripples
   * spawn.
   */
  private static final int lookAhead       = FixedMath.parseFixed("4");
  /**
   * A wake ripple is emitted each time the frameAdvance summed while moving reaches this value.
   */
  private static final int stepInterval    = FixedMath.parseFixed("0.25");
  /**
   * Ripple age starts here and falls by frameAdvance; paint uses the remaining fraction to grow
   * the ripple from rippleMinRadius to rippleMaxRadius.
   */
  private static final int rippleLifetime  = FixedMath.parseFixed("2");
  private static final int rippleMinRadius = FixedMath.parseFixed("2");
  private static final int rippleMaxRadius = FixedMath.parseFixed("20");
  private static final int spawnJitter     = FixedMath.parseFixed("2");
  private static final int labelOffset     = FixedMath.parseFixed("3");
  private static final int markerWidth     = FixedMath.parseFixed("2");
  private static final int markerOffsetY   = FixedMath.parseFixed("4");
  private static final int highlightSize   = FixedMath.parseFixed("7");
  private static final int wanderSpeed     = FixedMath.parseFixed("100");
  /**
   * With a cellSize of 16, proximitySquared is 16*16*3>>1 = 384, so a spot counts as reached
   * within about 19.6 map pixels of the boat.
   */
  private static final int cellSize        = GameScreen.fixedToScreenX(16);
  private static final int proximitySquared = cellSize * cellSize * 3 >> 1;
  /**
   * Spacing of barrier dots in map pixels; defineLayer also divides the barrier length by its
   * integer part to count the dots.
   */
  private static final int stepLength      = FixedMath.parseFixed("5");
  private static final int trailScale      = FixedMath.parseFixed("1.0");
  private static final int trailSpeed      = FixedMath.parseFixed("90");
  /**
   * Phase advance between neighbouring dots, which makes the dotted barrier trail wavy.
   */
  private static final int trailStep       = FixedMath.parseFixed("22");
  /**
   * 224 in 16.16 is 0xE00000, which is seven eighths of the 0x1000000 turn.
   */
  private static final int startHeading    = FixedMath.parseFixed("224");
  /**
   * One flag per barrier line; a visible barrier both blocks the boat and hides every spot whose
   * targetTypes entry names it.
   */
  private static       boolean[] layerVisible  = new boolean[5];
  /**
   * Per-barrier defaults filled by defineLayer and copied back by restoreLayers.
   */
  private static       boolean[] layerDefaults = new boolean[5];
  /**
   * Barrier type of the spot the boat is at, or -1 when none; paint shows its name and
   * processInput maps it to the mode to start.
   */
  private static       int       hintIndex     = -1;
  /**
   * Index of the first visible spot within reach of the boat, or -1, recomputed on every frame.
   */
  public  static       int       selectedIndex = -1;
  /**
   * Menu panel that input and painting go to while inOverlay is set; changeScreen assigns it.
   */
  private static MenuPanel  activeOverlay = null;
  private static MenuPanel  menuOverlay   = new MenuPanel();
  private static ChildLayer playButton    = new ChildLayer(false);
  private static ChildLayer resumeButton  = new ChildLayer(true);
  private static ChildLayer quitButton    = new ChildLayer(true);
  /**
   * True while the pause menu or the quit confirmation covers the map; the touch handlers and
   * processInput then route input to the menu.
   */
  private static boolean    inOverlay     = false;
  private static int hudMarginX = GameScreen.fixedToScreenX(3);
  private static int hudMarginY = GameScreen.fixedToScreenY(3);
  /**
   * Side of the sonar marker box in pixels, chosen at random between 8 and 20 by the constructor;
   * paint draws it at half that size.
   */
  private static int targetRingSize = 8;
  private static boolean touchActive  = false;
  /**
   * Set by a press so that the first drag after it does not move the steering point.
   */
  private static boolean touchPending = false;
  /**
   * Set when two presses come less than 500 ms apart; processInput treats it like the select key
   * and clears it.
   */
  private static boolean quickTap     = false;
  /**
   * Time of the last press, compared by onPress for double taps and by onDrag to ignore drags in
   * the first 200 ms.
   */
  private static long    lastTouchTime = System.currentTimeMillis();

  /**
   * Boat position in 16.16 map pixels; the integer part indexes the depth map and the barrier
   * test.
   */
  private int   boatX;
  private int   boatY;
  private int   velocityX;
  private int   velocityY;
  /**
   * Top-left of the visible part of the map in 16.16 map pixels, kept between zero and the map
   * size minus the display size.
   */
  private int   cameraX;
  private int   cameraY;
  /**
   * Angle where 0x1000000 is one full turn, always masked back into that range after a change.
   */
  private int   heading;
  private int   trailPhase;
  /**
   * Counts frames while no spot is in sonar range; at 600 the spots move to new random positions.
   */
  private int   randomiseTimer;
  private int   activeTargetCount;
  private int   wobblePhase;
  private int   wobbleOffset;
  /**
   * Derived each frame from heading by rounding to the nearest sixteenth of a turn.
   */
  private int   headingFrame;      // 0..15
  private int   pulseFrame;
  private int   pulseTimer;
  /**
   * Ring-buffer cursor: each new wake ripple takes this slot and the cursor wraps after 15, so the
   * oldest ripple is overwritten.
   */
  private int   rippleIndex;
  private boolean showSonar;
  /**
   * Set by reset whenever the sonar frames loaded; while set, paint keeps showSonar on and draws
   * only the selected spot, as a marker.
   */
  private boolean hasSonar;
  /**
   * Set by paint when the selected spot is drawn under sonar; while it is set, randomiseTimer does
   * not count.
   */
  private boolean targetInRange;
  private int   waveOffset;
  /**
   * Land mask read from a resource: one bit per depthCell-by-depthCell block of map pixels, and a
   * set bit blocks the boat.
   */
  private BitArray depthMap = null;
  private int   depthCell = 1;
  private FrameSet boatSprite = null;
  /**
   * Ten splash particles in integer map pixels; a timer of zero marks a free slot.
   */
  private int[] splashX      = new int[10];
  private int[] splashY      = new int[10];
  private int[] splashTimers = new int[10];
  private int   tickCounter  = 0;
  private int   splashTick   = 0;
  /**
   * Sixteen wake ripples: position in fixed map pixels, travel direction as a fixed unit vector,
   * remaining life, last radius, arc centre in degrees, and whether it has touched land.
   */
  private int[][]   ripplePos;
  private int[][]   rippleVel;
  private int[]     rippleLife;
  private int[]     rippleRadius;
  private int[]     rippleAngle;
  private boolean[] rippleDone;
  private int       distanceAccum;
  /**
   * Per barrier: start and end points in map pixels, unit direction in 16.16, and the number of
   * dots drawn.
   */
  private int[][]   layerPos;
  private int[][]   layerSpan;
  private int[][]   layerSteps;
  private int[]     layerDotCount;
  /**
   * Barrier line the boat touched on the last frame, or -1; paint shows its message.
   */
  private int       collidedIndex;
  private int[][]   targetPoints;    // [x, y, minX, minY, maxX, maxY]
  /**
   * Barrier index that hides each spot while that barrier is visible; it also serves as the spot's
   * hint type.
   */
  private int[]     targetTypes;
  /**
   * True while the quit confirmation is showing; processInput then waits for confirm or cancel.
   */
  private boolean   aboutOpen;
  /**
   * Sonar ring state: the radius grows by pulseStep, which shrinks toward 1, until it reaches
   * pulseMax and restarts at pulseMin.
   */
  private int pulseStep;
  private int pulseMax;
  private int pulseMin;
  private int pulseRadius;
  /**
   * Grey level of the sonar marker, swinging between 50 and 255 in steps of 5 per painted frame.
   */
  private int shadeAlpha;
  private int shadeDirection;

  private Image lakeMap;
  private ImageArchive mapSheetArchive;
  private FrameSet mapBoatSprite;
  private FrameSet midBoatSprite;
  private FrameSet fastBoatSprite;
  private FrameSet sonarSprite;
  private FrameSet pauseMenuSprite;
  private int mapWidth;
  private int mapHeight;
  /**
   * Frames left to show the tutorial text; paint counts it down, and resetTargets sets it back to
   * 300.
   */
  private int hintTimer;

  /**
   * Preset n hides barriers 0 to n and shows the rest, so higher presets open more of the lake;
   * preset 4 hides every barrier, and values outside 0 to 4 leave the flags unchanged.
   */
  public static void setLayerPreset(int preset) {
    switch (preset) {
      case 0 -> { layerVisible[0] = false; layerVisible[1] = true;  layerVisible[2] = true;  layerVisible[3] = true;  layerVisible[4] = true;  }
      case 1 -> { layerVisible[0] = false; layerVisible[1] = false; layerVisible[2] = true;  layerVisible[3] = true;  layerVisible[4] = true;  }
      case 2 -> { layerVisible[0] = false; layerVisible[1] = false; layerVisible[2] = false; layerVisible[3] = true;  layerVisible[4] = true;  }
      case 3 -> { layerVisible[0] = false; layerVisible[1] = false; layerVisible[2] = false; layerVisible[3] = false; layerVisible[4] = true;  }
      case 4 -> { layerVisible[0] = false; layerVisible[1] = false; layerVisible[2] = false; layerVisible[3] = false; layerVisible[4] = false; }
      default -> { }
    }
  }

  /**
   * While a menu is open, only the press height is passed to it. Otherwise the press starts
   * steering, and a second press within 500 ms of the previous one also counts as a select.
   */
  public static void onPress(int pressX, int pressY) {
    if (inOverlay) {
      activeOverlay.triggerAt(pressY);
      return;
    }
    if (System.currentTimeMillis() - lastTouchTime < 500L) {
      quickTap = true;
    }
    touchPending = true;
    touchX = pressX;
    touchY = pressY;
    touchActive = true;
    lastTouchTime = System.currentTimeMillis();
  }

  // maps a barrier line from design coordinates onto the map and precomputes its unit direction and dot count
  private void defineLayer(int index, int startX, int startY, int endX, int endY, boolean enabled) {
    // Endpoints are stored in map pixels, so mapWidth and mapHeight must already be set.
    layerPos[index][0] = toMapX(startX);
    layerPos[index][1] = toMapY(startY);
    layerSpan[index][0] = toMapX(endX);
    layerSpan[index][1] = toMapY(endY);
    layerDefaults[index] = enabled;
    int fx;
    if (layerSpan[index][0] - layerPos[index][0] < 0) {
      fx = -(-(layerSpan[index][0] - layerPos[index][0]) << 16);
    } else {
      fx = layerSpan[index][0] - layerPos[index][0] << 16;
    }
    int fy;
    if (layerSpan[index][1] - layerPos[index][1] < 0) {
      fy = -(-(layerSpan[index][1] - layerPos[index][1]) << 16);
    } else {
      fy = layerSpan[index][1] - layerPos[index][1] << 16;
    }
    // The squared length is summed in 16.16. The extra 2 raw units keep len above zero, so a line
    // with equal endpoints divides safely and gets a zero direction.
    int len = FixedMath.sqrt((int) ((long) fx * fx >> 16) + (int) ((long) fy * fy >> 16)) + 2;
    // Dividing each component by the length gives the unit direction used by paintLayers to step
    // the dots and by processInput to project the boat onto the line.
    layerSteps[index][0] = (int) (((long) fx << 16) / len);
    layerSteps[index][1] = (int) (((long) fy << 16) / len);
    // The dot count is the whole-pixel length over the 5-pixel step, plus two. For a 30-pixel line
    // that is 30/5+2 = 8 dots, and the next line raises any count below 3 to 3.
    layerDotCount[index] = (len < 0 ? -(-len >> 16) : len >> 16) / (stepLength < 0 ? -(-stepLength >> 16) : stepLength >> 16) + 2;
    layerDotCount[index] = 3 > layerDotCount[index] ? 3 : layerDotCount[index];
  }

  /**
   * Loading order matters: the map image gives mapWidth and mapHeight, which reset, defineLayer
   * and defineTarget need for converting design coordinates.
   */
  public LakeFishingScreen() {
    super((byte) 0);
    ripplePos       = new int[16][2];
    rippleVel       = new int[16][2];
    rippleLife      = new int[16];
    rippleRadius    = new int[16];
    rippleAngle     = new int[16];
    rippleDone      = new boolean[16];
    distanceAccum   = 0;
    layerPos        = new int[5][2];
    layerSpan       = new int[5][2];
    layerSteps      = new int[5][2];
    layerDotCount   = new int[5];
    collidedIndex   = -1;
    targetPoints    = new int[8][6];
    targetTypes     = new int[8];
    aboutOpen       = false;
    pulseStep       = 3;
    pulseMax        = 32;
    pulseMin        = 4;
    pulseRadius     = pulseMin;
    shadeAlpha      = 50;
    shadeDirection  = 0;
    useAltNavigation = true;
    lakeMap         = ImageArchive.findImage("/lakemap.png");
    mapSheetArchive = new ImageArchive("/map.is", false);
    mapBoatSprite   = mapSheetArchive.getFrameSet("map-boat");
    midBoatSprite   = mapSheetArchive.getFrameSet("mid-boat");
    fastBoatSprite  = mapSheetArchive.getFrameSet("fast-boat");
    sonarSprite     = mapSheetArchive.getFrameSet("sonar");
    pauseMenuSprite = mapSheetArchive.getFrameSet("pausemenu");
    mapWidth        = lakeMap.getWidth();
    mapHeight       = lakeMap.getHeight();

    // The first byte is the cell size and the rest is the bit array. If the resource fails to
    // load, the exception is swallowed and depthMap may remain null.
    try (DataInputStream depthMapStream = new DataInputStream(getClass().getResourceAsStream("/lakemap-heightmap.bin"))) {
      depthCell = depthMapStream.readByte();
      depthMap = new BitArray();
      depthMap.readFrom(depthMapStream);
    } catch (Exception e) { /* ignored */ }

    reset();

    // barrier lines (startX, startY, endX, endY, enabled by default)
    defineLayer(0, 184, 256, 266, 306, false);
    defineLayer(1, 258, 183, 315, 238, true);
    defineLayer(2, 148, 221, 142, 274, true);
    defineLayer(3, 159, 285, 185, 302, true);
    defineLayer(4, 289, 365, 235, 435, true);

    // 8 fishing spots (x, y, minX, minY, maxX, maxY, barrier that hides the spot)
    defineTarget(0, 195, 35,  179, 14,  255, 61,  1);
    defineTarget(1, 297, 134, 287, 64,  306, 207, 1);
    defineTarget(2, 277, 305, 207, 234, 294, 326, 0);
    defineTarget(3, 184, 172, 157, 152, 211, 184, 0);
    defineTarget(4, 75,  134, 45,  104, 110, 147, 2);
    defineTarget(5, 65,  201, 54,  184, 107, 261, 2);
    defineTarget(6, 125, 380, 78,  368, 143, 384, 3);
    defineTarget(7, 285, 442, 267, 413, 323, 457, 4);

    // Both restoreLayers and loadMenuLabels are static and act on state shared by all instances,
    // so they run after the barrier defaults exist.
    hintTimer = 300;
    restoreLayers();
    loadMenuLabels();

    // The three buttons are added to the shared static menu panel, which is then laid out across
    // the full display width and centred vertically.
    menuOverlay.addItem(playButton);
    menuOverlay.addItem(resumeButton);
    menuOverlay.addItem(quitButton);
    menuOverlay.bounds.width  = (short) GameScreen.displayWidth;
    menuOverlay.bounds.x      = 0;
    menuOverlay.bounds.y      = (short) ((GameScreen.displayHeight - menuOverlay.bounds.height) / 2);
    menuOverlay.owner         = this;
    GameLogic.layoutMenu(menuOverlay);
    menuOverlay.onEnter();

    locationRecorded = new boolean[8];
    recordedSpecies  = new int[8][18];
    recordedCounts   = new int[8];
    // The marker size is chosen once per construction, not per spot.
    targetRingSize = randomRange(8, 20);
  }

  // draws the active barrier lines as wavy dotted trails
  private void paintLayers(Graphics g) {
    // Turns the camera into whole pixels by shifting right 16 with truncation toward zero; the
    // same idiom converts fixed values to pixels throughout.
    int offX = cameraX < 0 ? -(-cameraX >> 16) : cameraX >> 16;
    int offY = cameraY < 0 ? -(-cameraY >> 16) : cameraY >> 16;
    g.setColor(0xFF0000);
    for (int i = 0; i < 5; i++) {
      if (!layerVisible[i]) continue;
      // The start point is moved to screen space and back into 16.16 so that the dots can step in
      // sub-pixel increments.
      int cx = layerPos[i][0] - offX < 0 ? -(-(layerPos[i][0] - offX) << 16) : layerPos[i][0] - offX << 16;
      int cy = layerPos[i][1] - offY < 0 ? -(-(layerPos[i][1] - offY) << 16) : layerPos[i][1] - offY << 16;
      g.setColor(0xFFFFFF);
      // One dot step is the unit direction times stepLength, a 16.16 product.
      int stepX = ((layerSteps[i][0] ^ stepLength) & 0x8000000) != 0 ? -(int) ((long) -layerSteps[i][0] * stepLength >> 16)
          : (int) ((long) layerSteps[i][0] * stepLength >> 16);
      int stepY = ((layerSteps[i][1] ^ stepLength) & 0x8000000) != 0 ? -(int) ((long) -layerSteps[i][1] * stepLength >> 16)
          : (int) ((long) layerSteps[i][1] * stepLength >> 16);
      int dots = layerDotCount[i];
      // Each barrier's wave starts at the shared trailPhase, and each dot adds trailStep, so the
      // wave appears to travel as processInput advances trailPhase.
      int theta = trailPhase;
      for (int j = 0; j < dots; j++) {
        int wy;
        if (((trailScale ^ FixedMath.sin(theta)) & 0x8000000) != 0) {
          wy = -(int) ((long) -trailScale * FixedMath.sin(theta) >> 16);
        } else {
          wy = (int) ((long) trailScale * FixedMath.sin(theta) >> 16);
        }
        // Each dot is a 2x2 square centred on the point, moved vertically by trailScale times the
        // sine of its phase.
        g.fillRect((cx < 0 ? -(-cx >> 16) : cx >> 16) - 1,
            (cy + wy < 0 ? -(-(wy + cy) >> 16) : wy + cy >> 16) - 1, 2, 2);
        cx += stepX;
        cy += stepY;
        theta = theta + trailStep & 0xFFFFFF;
      }
    }
  }

  // design x (360 wide) to map pixels
  private int toMapX(int screenX) {
    // 23592960 is 360 in 16.16, so the result is x*mapWidth/360 truncated. For example, x=180 on a
    // 720-pixel map gives 360.
    int fixedX = screenX < 0 ? -(-screenX << 16) : screenX << 16;
    int ratio = (int) (((long) fixedX << 16) / 23592960L);
    int width = mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16;
    int mapped;
    if (((ratio ^ width) & 0x8000000) != 0) {
      mapped = -(int) ((long) -ratio * width >> 16);
    } else {
      mapped = (int) ((long) ratio * width >> 16);
    }
    return mapped < 0 ? -(-mapped >> 16) : mapped >> 16;
  }

  /**
   * Ends steering on release but stores the release point; touch input is ignored while a menu is
   * open.
   */
  public static void onRelease(int releaseX, int releaseY) {
    if (inOverlay) return;
    touchActive = false;
    touchX = releaseX;
    touchY = releaseY;
  }

  // design y (480 high) to map pixels
  private int toMapY(int screenY) {
    int fixedY = screenY < 0 ? -(-screenY << 16) : screenY << 16;
    // 31457280 is 480 in 16.16, so the result is y*mapHeight/480 truncated.
    int ratio = (int) (((long) fixedY << 16) / 31457280L);
    int height = mapHeight < 0 ? -(-mapHeight << 16) : mapHeight << 16;
    int mapped;
    if (((ratio ^ height) & 0x8000000) != 0) {
      mapped = -(int) ((long) -ratio * height >> 16);
    } else {
      mapped = (int) ((long) ratio * height >> 16);
    }
    return mapped < 0 ? -(-mapped >> 16) : mapped >> 16;
  }

  /**
   * Inclusive at both ends. The first call seeds the generator from the current time.
   */
  private static int randomRange(int min, int max) {
    if (random == null) {
      random = new IsaacRandom();
      random.seed((int) System.currentTimeMillis());
    }
    // The range has max-min+1 values. For example, randomRange(8, 20) yields one of 13 values from
    // 8 to 20.
    return Math.abs(random.next()) % (max - min + 1) + min;
  }

  /**
   * Maps a barrier type 0 to 4 onto localized strings 102 to 106; any other value gives an empty
   * string.
   */
  private static String hintText(int typeId) {
    return switch (typeId) {
      case 0 -> "" + Localization.getString(102) + "";
      case 1 -> "" + Localization.getString(103) + "";
      case 2 -> "" + Localization.getString(104) + "";
      case 3 -> "" + Localization.getString(105) + "";
      case 4 -> "" + Localization.getString(106) + "";
      default -> "";
    };
  }

  private boolean isBlocked(int screenX, int screenY) {
    boolean blocked;
    // Points on or beyond the outer edge pixels count as blocked, so the boat cannot leave the map
    // through a gap in the mask.
    if (screenX > 0 && screenX < mapWidth - 1 && screenY > 0 && screenY < mapHeight - 1) {
      // Each row of cells rounds up to cover a partial cell. With mapWidth 100 and depthCell 3, a
      // row has 34 cells, and pixel (10, 7) maps to cell 3 + 2*34 = 71.
      int idx = screenX / depthCell + screenY / depthCell * (mapWidth / depthCell + (mapWidth % depthCell == 0 ? 0 : 1));
      blocked = depthMap.get(idx);
    } else {
      blocked = true;
    }
    return blocked;
  }

  private void spawnSplash(int originX, int originY) {
    // The first free slot is taken; when all ten are live, the splash is dropped.
    for (int i = 0; i < 10; i++) {
      if (splashTimers[i] <= 0) {
        splashX[i] = FishManager.randomInt(-3, 3) + originX;
        splashY[i] = FishManager.randomInt(-3, 3) + originY;
        // Ten ticks of life, where processInput removes one tick every third frame.
        splashTimers[i] = 10;
        return;
      }
    }
  }

  /**
   * Rebuilds the three button labels from the current localization, so it is called again when the
   * language changes; the play label uses the menu font.
   */
  public static void loadMenuLabels() {
    var fnt = ScreenManager.font;
    playButton.childLayer   = new TextLabel(ScreenManager.menuFont, "" + Localization.getString(119) + "");
    resumeButton.childLayer = new TextLabel(fnt, "" + Localization.getString(123) + "");
    quitButton.childLayer   = new TextLabel(fnt, "" + Localization.getString(122) + "");
    menuOverlay.update();
  }

  public static void restoreLayers() {
    for (int i = 0; i < 5; i++) {
      layerVisible[i] = layerDefaults[i];
    }
  }

  public static void clearLayers() {
    for (int i = 0; i < 5; i++) {
      layerVisible[i] = false;
    }
  }

  /**
   * Needs the array that the constructor allocates.
   */
  public static void clearSlots() {
    for (int i = 0; i < 8; i++) locationRecorded[i] = false;
  }

  /**
   * Places each of the eight spots at a random point inside its bounding box, inclusive, and
   * restarts both the re-roll countdown and the tutorial text.
   */
  private void resetTargets() {
    int rows = 8;
    for (int i = 0; i < rows; i++) {
      int x = randomRange(targetPoints[i][2], targetPoints[i][4]);
      int y = randomRange(targetPoints[i][3], targetPoints[i][5]);
      targetPoints[i][0] = x;
      targetPoints[i][1] = y;
    }
    randomiseTimer = 0;
    hintTimer      = 300;
  }

  /**
   * In a menu, any playing track is stopped. In play with sound on and no game menu active, track
   * 5 starts looping unless it is already playing.
   */
  private static void updateMusic() {
    if (inOverlay) {
      if (SoundManager.currentIndex != -1) SoundManager.stopIfZero(0);
    } else if (MenuScreen.soundOn && !GameScreen.menuActive && SoundManager.currentIndex != 5) {
      SoundManager.play(5, true);
    }
  }

  /**
   * The best owned boat upgrade sets the speed, which is then scaled from the 360-pixel design
   * width to the map.
   */
  private int currentSpeed() {
    if (FishingShop.isSpecialTwoOwned()) return scaleSpeed(fastSpeed);
    if (FishingShop.isSpecialOneOwned()) return scaleSpeed(mediumSpeed);
    return scaleSpeed(slowSpeed);
  }

  @Override
  public final void paint(Graphics g) {
    int cx = cameraX < 0 ? -(-cameraX >> 16) : cameraX >> 16;
    int cy = cameraY < 0 ? -(-cameraY >> 16) : cameraY >> 16;
    // by includes the wobble for drawing the boat, while by2 leaves it out so the sonar ring stays
    // still.
    int bx = boatX - cameraX < 0 ? -(-(boatX - cameraX) >> 16) : boatX - cameraX >> 16;
    int by = boatY - cameraY - wobbleOffset < 0 ? -(-(boatY - cameraY - wobbleOffset) >> 16) : boatY - cameraY - wobbleOffset >> 16;
    int by2 = boatY - cameraY < 0 ? -(-(boatY - cameraY) >> 16) : boatY - cameraY >> 16;
    g.drawImage(lakeMap, -cx, -cy, Graphics.TOP | Graphics.LEFT);

    // Under a menu, only the map, barriers and menu are drawn; the menu items are hidden while the
    // quit confirmation shows.
    if (inOverlay) {
      paintLayers(g);
      if (!aboutOpen) {
        MenuScreen.drawMenuItems(g, activeOverlay);
        activeOverlay.paint(g);
      }
    } else {
      if (FrameSet.clipDirty) {
        g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
        FrameSet.clipDirty = false;
      }
      // ripples along boat wake
      for (int i = 0; i < 16; i++) {
        if (rippleLife[i] <= 0) continue;
        // ratio rises from 0 toward 1.0 as the ripple's life runs down from rippleLifetime.
        int ratio = 0x10000 - (int) (((long) rippleLife[i] << 16) / rippleLifetime);
        int ex = ripplePos[i][0] - cameraX < 0 ? -(-(ripplePos[i][0] - cameraX) >> 16) : ripplePos[i][0] - cameraX >> 16;
        int ey = ripplePos[i][1] - cameraY < 0 ? -(-(ripplePos[i][1] - cameraY) >> 16) : ripplePos[i][1] - cameraY >> 16;
        int radius;
        // A ripple that has touched land keeps its last radius instead of growing.
        if (rippleDone[i]) {
          radius = rippleRadius[i];
        } else {
          // The radius is interpolated from 2 to 20 pixels. At ratio 0.5, it is 18*0.5+2 = 11
          // pixels.
          int range = rippleMaxRadius - rippleMinRadius;
          radius = (((range ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -range * ratio >> 16)
              : (int) ((long) range * ratio >> 16)) + rippleMinRadius;
          rippleRadius[i] = radius;
        }
        int rpx = radius < 0 ? -(-radius >> 16) : radius >> 16;
        // The colour is blended by age between two fixed colours.
        int col = ImageFilters.blendColor(ratio, 8438015, 1847870);
        int angle = rippleAngle[i];
        g.setColor(col);
        // Draws a 120-degree arc centred on the angle chosen when the wake ripple was spawned.
        g.drawArc(ex - rpx, ey - rpx, rpx << 1, rpx << 1, angle - 60, 120);
      }
      if (FrameSet.clipDirty) {
        g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
        FrameSet.clipDirty = false;
      }
      // small splashes thrown up by the boat
      int sx = cameraX < 0 ? -(-cameraX >> 16) : cameraX >> 16;
      int sy = cameraY < 0 ? -(-cameraY >> 16) : cameraY >> 16;
      for (int i = 0; i < 10; i++) {
        if (splashTimers[i] <= 0) continue;
        int life = splashTimers[i] < 0 ? -(-splashTimers[i] << 16) : splashTimers[i] << 16;
        // 655360 is 10 in 16.16, so the blend weight is the remaining timer over its starting
        // value of 10.
        g.setColor(ImageFilters.blendColor((int) (((long) life << 16) / 655360L), 1847870, 11587839));
        g.fillRect(splashX[i] - sx, splashY[i] - sy, 1, 1);
      }
      if (hasSonar) showSonar = true;
      if (showSonar) {
        g.setColor(172546);
        // The ring is drawn before the pulse values below change, so the next frame draws the
        // grown radius.
        g.drawArc(bx - (pulseRadius >> 1), by2 - (pulseRadius >> 1), pulseRadius, pulseRadius, 0, 360);
        if (hasSonar) {
          sonarSprite.draw(g, pulseFrame, bx - (sonarSprite.getWidth(pulseFrame) >> 1), by - (sonarSprite.getHeight(pulseFrame) >> 1));
          // The radius grows only on even pulseTimer values. The step falls from 3 to 1, so the
          // radius runs 4, 7, 9, 10, 11 and so on until it reaches 32, then restarts at 4.
          if (pulseTimer % 2 == 0) {
            if (pulseRadius < pulseMax) {
              pulseRadius += pulseStep;
              if (pulseStep > 1) pulseStep--;
            } else {
              pulseRadius = pulseMin;
              pulseStep = 3;
            }
          }
          // The sonar frame advances after pulseTimer passes 8, cycling through frames 0 to 7.
          if (pulseTimer > 8) {
            if (pulseFrame < 7) pulseFrame++; else pulseFrame = 0;
            pulseTimer = 0;
          } else {
            pulseTimer++;
          }
        }
      }
      // Ping-pongs shadeAlpha: it rises by 5 to 255, flips direction, falls by 5 to 50, and flips
      // again, taking 41 frames each way.
      if (shadeDirection == 0) {
        if (shadeAlpha < 255) {
          shadeAlpha += 5;
        } else {
          shadeDirection = 1;
        }
      } else if (shadeAlpha > 50) {
        shadeAlpha -= 5;
      } else {
        shadeDirection = 0;
      }
      activeTargetCount = 0;
      for (int i = 0; i < 8; i++) {
        // Spots hidden by a visible barrier are neither drawn nor counted.
        if (layerVisible[targetTypes[i]]) continue;
        int radius;
        int col;
        if (i == selectedIndex) {
          // The pulse is (size*sin + size)/2, so with a sine spanning ±1.0 the selected marker's
          // radius swings between 4 and 11 pixels and other markers between 3 and 5.
          int pulse = (((highlightSize ^ FixedMath.sin(waveOffset)) & 0x8000000) != 0
              ? -(int) ((long) -highlightSize * FixedMath.sin(waveOffset) >> 16)
              : (int) ((long) highlightSize * FixedMath.sin(waveOffset) >> 16)) + highlightSize >> 1;
          radius = markerOffsetY + pulse < 0 ? -(-(pulse + markerOffsetY) >> 16) : pulse + markerOffsetY >> 16;
          col = 0xFF00;
        } else {
          int pulse = (((markerWidth ^ FixedMath.sin(waveOffset)) & 0x8000000) != 0
              ? -(int) ((long) -markerWidth * FixedMath.sin(waveOffset) >> 16)
              : (int) ((long) markerWidth * FixedMath.sin(waveOffset) >> 16)) + markerWidth >> 1;
          radius = labelOffset + pulse < 0 ? -(-(pulse + labelOffset) >> 16) : pulse + labelOffset >> 16;
          col = 16734976;
        }
        int px = targetPoints[i][0] - cx;
        int py = targetPoints[i][1] - cy;
        int ringR = targetRingSize / 2;
        // Without sonar, every visible spot shows a red square and a pulsing circle. With sonar,
        // only the selected spot shows, as a shaded box and circle, and drawing it marks a spot as
        // in range.
        if (!hasSonar) {
          g.setColor(0xFF0000);
          g.fillRect(px - 2, py - 2, 5, 5);
          g.setColor(col);
          g.drawArc(px - radius, py - radius, radius << 1, radius << 1, 0, 360);
        } else if (i == selectedIndex) {
          g.setColor(shadeAlpha, 0, 0);
          g.drawRect(px - (ringR >> 1) + 1, py - (ringR >> 1) + 1, ringR, ringR);
          g.setColor(shadeAlpha, shadeAlpha, shadeAlpha);
          g.drawArc(px - (ringR >> 1), py - (ringR >> 1), ringR, ringR, 0, 360);
          targetInRange = true;
          activeTargetCount++;
        }
      }
      // targetInRange is cleared only when no marker was drawn this frame, which lets the re-roll
      // countdown run again.
      if (activeTargetCount == 0) targetInRange = false;
      paintLayers(g);
      boatSprite.draw(g, headingFrame, bx - (boatSprite.getWidth(headingFrame) >> 1), by - (boatSprite.getHeight(headingFrame) >> 1));
      int msgY = GameScreen.fixedToScreenY(220);
      // A nearby spot's name and a press-key prompt take priority over a barrier message;
      // otherwise a touched barrier shows its name and one of strings 107 to 111.
      if (hintIndex != -1) {
        GameLogic.drawCentered(g, ScreenManager.menuFont, hintText(hintIndex), msgY);
        GameApp.gameScene.drawPressKey(g, true);
      } else if (collidedIndex != -1) {
        GameLogic.drawCentered(g, ScreenManager.menuFont, hintText(collidedIndex), msgY);
        TextRenderer fnt = ScreenManager.menuFont;
        String msg = switch (collidedIndex) {
          case 0 -> "" + Localization.getString(107) + "";
          case 1 -> "" + Localization.getString(108) + "";
          case 2 -> "" + Localization.getString(109) + "";
          case 3 -> "" + Localization.getString(110) + "";
          case 4 -> "" + Localization.getString(111) + "";
          default -> "";
        };
        GameLogic.drawCentered(g, fnt, msg, msgY + ScreenManager.menuFont.getLineHeight());
      }
      GameLogic.drawStatusText(g);
    }
    GameLogic.drawTime(g);
    GameLogic.drawCatchInfo(g);
    if (!inOverlay) {
      int softSpriteX = GameScreen.displayWidth - pauseMenuSprite.getWidth(0) - hudMarginX;
      int softSpriteY = GameScreen.displayHeight - pauseMenuSprite.getHeight(0) - hudMarginY;
      pauseMenuSprite.draw(g, 0, softSpriteX, softSpriteY);
      // Stores the pause icon's bounds, padded by the HUD margins, as softKeys[1].
      softKeys[1] = new Region(softSpriteX - hudMarginX, softSpriteY - hudMarginY, pauseMenuSprite.getWidth(0) + (hudMarginX << 1), pauseMenuSprite.getHeight(0) + (hudMarginY << 1));
    } else if (aboutOpen) {
      // The quit confirmation shows a title halfway down the display and two message boxes above
      // the menu root's top edge; the plain pause menu shows a single box.
      int titleY = GameScreen.displayHeight - ScreenManager.menuFont.getLineHeight() >> 1;
      GameLogic.drawCentered(g, ScreenManager.titleFont, "" + Localization.getString(80) + "", titleY);
      short bottomY = MenuScreen.instance.menuRoot.bounds.y;
      ScreenManager.drawMessageBox(g, 0, "" + Localization.getString(96) + "", bottomY, ScreenManager.bottomMargin, 0);
      ScreenManager.drawMessageBox(g, 1, "" + Localization.getString(97) + "", bottomY, ScreenManager.bottomMargin, 1);
    } else {
      short bottomY = MenuScreen.instance.menuRoot.bounds.y;
      ScreenManager.drawMessageBox(g, 0, "" + Localization.getString(95) + "", bottomY, ScreenManager.bottomMargin, 0);
    }
    // tutorial text
    if (hintTimer > 0 && !inOverlay) {
      GameLogic.drawCentered(g, ScreenManager.titleFont, "" + Localization.getString(117) + "", GameScreen.displayHeight >> 2);
      GameLogic.drawCentered(g, ScreenManager.titleFont, "" + Localization.getString(118) + "", (GameScreen.displayHeight >> 2) + ScreenManager.menuFont.getLineHeight());
      hintTimer--;
    }
  }

  @Override
  public final void handleCommand(Screen screen, ChildLayer button) {
    // Resume closes the menu and stops steering. Quit opens the confirmation, which processInput
    // then handles.
    if (screen == menuOverlay) {
      if (button == resumeButton) {
        inOverlay   = false;
        touchActive = false;
      }
      if (button == quitButton) {
        aboutOpen = true;
      }
    }
  }

  @Override
  public final void changeScreen(Screen screen, boolean fromChild) {
    // Makes the given panel the active overlay, lays it out, and selects its first item.
    GameLogic.layoutMenu(activeOverlay = (MenuPanel) screen);
    activeOverlay.selectedIndex = 0;
    activeOverlay.onEnter();
  }

  @Override
  public final void onEnter() {
    Application.halt();
    // onExit drops the map image, so it is loaded again here.
    if (lakeMap == null) lakeMap = ImageArchive.findImage("/lakemap.png");
    mapSheetArchive.loadAllImages();
    // Free mode hides every barrier. In competition mode the stage picks the preset, and the boat
    // is reset only when no game time is set, so a running game keeps its position.
    if (MenuScreen.playMode == 0) {
      setLayerPreset(4);
      velocityX = 0;
      velocityY = 0;
    } else {
      setLayerPreset(CompetitionScreen.stage);
      if (GameLogic.gameTimeMs == 0) {
        reset();
        velocityX = 0;
        velocityY = 0;
      }
    }
    activeTargetCount = 0;
    targetInRange  = false;
    // The spots are re-rolled on every entry, and the key and touch state is cleared so that input
    // from the previous screen does not steer the boat.
    resetTargets();
    GameScreen.clearKeyState();
    touchActive = false;
  }

  @Override
  public final void onExit() {
    // The map image is released and the sprite frames are reset to free memory while the screen is
    // not shown.
    lakeMap = null;
    mapSheetArchive.resetFrames();
  }

  @Override
  public final void update() {}

  @Override
  public final void processInput() {
    GameLogic scene = GameApp.gameScene;
    if (inOverlay) {
      if (aboutOpen) {
        // Confirming quit saves when a mode was selected and returns to the main menu; cancelling
        // resumes play with the music restored.
        if (checkKeyHeld(32768)) {
          if (MenuScreen.selectedMode != -1) GameApp.saveAll();
          GameApp.frontEndMenu.changeScreen(MenuScreen.mainMenu, true);
          inOverlay = false;
          aboutOpen = false;
          softKeys = new Region[2];
        } else if (checkKeyHeld(65536)) {
          GameScreen.clearKeyState();
          inOverlay = false;
          aboutOpen = false;
          updateMusic();
          softKeys = new Region[2];
          touchActive = false;
        }
      } else {
        activeOverlay.processInput();
        GameScreen.clearKeyState();
      }
      return;
    }
    updateMusic();
    // The pause key opens the shared menu and skips the rest of this frame.
    if (checkKeyPressed(65536)) {
      changeScreen(menuOverlay, true);
      inOverlay = true;
      aboutOpen = false;
      updateMusic();
      softKeys = new Region[2];
      return;
    }
    // The spots move after 600 frames without a spot in sonar range.
    if (randomiseTimer < 600) { if (!targetInRange) randomiseTimer++; }
    else { resetTargets(); System.out.println("RANDOMISE !!"); randomiseTimer = 0; }
    // Splash timers count down on every third call only.
    if (++tickCounter > 2) {
      tickCounter = 0;
      for (int i = 0; i < 10; i++) {
        if (splashTimers[i] > 0) splashTimers[i]--;
      }
    }
    int dt = Application.frameAdvance;
    for (int i = 0; i < 16; i++) {
      if (rippleLife[i] <= 0) continue;
      rippleLife[i] -= dt;
      // A ripple whose life runs out is freed at once, without the land test.
      if (rippleLife[i] < 0) { rippleLife[i] = 0; continue; }
      // a ripple stops growing once its front, or either side of it, reaches land
      int t = rippleRadius[i];
      int ox = ripplePos[i][0];
      int oy = ripplePos[i][1];
      int rx = rippleVel[i][0];
      int ry = rippleVel[i][1];
      boolean hit = false;
      // Probes the point at the current radius ahead of the ripple first. Swapping and negating
      // then turns the direction a quarter turn, then a half turn more, so the last two probes
      // test both sides.
      for (int j = 0; j < 3; j++) {
        int px = (((rx ^ t) & 0x8000000) != 0 ? -(int) ((long) -rx * t >> 16) : (int) ((long) rx * t >> 16)) + ox;
        int py = (((ry ^ t) & 0x8000000) != 0 ? -(int) ((long) -ry * t >> 16) : (int) ((long) ry * t >> 16)) + oy;
        if (isBlocked(px < 0 ? -(-px >> 16) : px >> 16, py < 0 ? -(-py >> 16) : py >> 16)) { hit = true; break; }
        if (j == 0) {
          int tmp = ry;
          ry = -rx;
          rx = tmp;
        } else if (j == 1) {
          rx = -rx;
          ry = -ry;
        }
      }
      rippleDone[i] = hit;
    }
    waveOffset += ((wanderSpeed ^ Application.frameAdvance) & 0x8000000) != 0 ? -(int) ((long) -wanderSpeed * Application.frameAdvance >> 16)
        : (int) ((long) wanderSpeed * Application.frameAdvance >> 16);
    // Both phases wrap at one full turn so the sine lookups stay in range.
    waveOffset &= 0xFFFFFF;
    trailPhase += ((trailSpeed ^ Application.frameAdvance) & 0x8000000) != 0 ? -(int) ((long) -trailSpeed * Application.frameAdvance >> 16)
        : (int) ((long) trailSpeed * Application.frameAdvance >> 16);
    trailPhase &= 0xFFFFFF;

    int bx = boatX < 0 ? -(-boatX >> 16) : boatX >> 16;
    int by = boatY < 0 ? -(-boatY >> 16) : boatY >> 16;
    int chosen = -1;
    // The first visible spot in index order within reach is chosen, which is not necessarily the
    // closest one.
    for (int i = 0; i < 8; i++) {
      if (layerVisible[targetTypes[i]]) continue;
      int dx = targetPoints[i][0] - bx;
      int dy = targetPoints[i][1] - by;
      if (dx * dx + dy * dy <= proximitySquared) { chosen = i; break; }
    }
    selectedIndex = chosen;
    if (selectedIndex == -1) hintIndex = -1;
    else hintIndex = targetTypes[selectedIndex];
    // The offset uses the phase from before this frame's advance.
    wobbleOffset = ((wobbleAmplitude ^ FixedMath.sin(wobblePhase)) & 0x8000000) != 0
        ? -(int) ((long) -wobbleAmplitude * FixedMath.sin(wobblePhase) >> 16)
        : (int) ((long) wobbleAmplitude * FixedMath.sin(wobblePhase) >> 16);
    wobblePhase += ((wobbleSpeed ^ Application.frameAdvance) & 0x8000000) != 0 ? -(int) ((long) -wobbleSpeed * Application.frameAdvance >> 16)
        : (int) ((long) wobbleSpeed * Application.frameAdvance >> 16);
    wobblePhase &= 0xFFFFFF;
    int turnStep;
    if (((turnRate ^ Application.frameAdvance) & 0x8000000) != 0) {
      turnStep = -(int) ((long) -turnRate * Application.frameAdvance >> 16);
    } else {
      turnStep = (int) ((long) turnRate * Application.frameAdvance >> 16);
    }
    // Turning with a key hides the sonar ring until the next reset.
    if (checkKeyHeld(2)) { heading += turnStep; heading &= 0xFFFFFF; showSonar = false; }
    if (checkKeyHeld(4)) { heading -= turnStep; heading &= 0xFFFFFF; showSonar = false; }
    if (touchActive) {
      // Vector from the touch point to the boat's drawn position, in screen pixels.
      int dx = boatX - cameraX < 0 ? -(-(boatX - cameraX) >> 16) : boatX - cameraX >> 16;
      int dy = boatY - cameraY - wobbleOffset < 0 ? -(-(boatY - cameraY - wobbleOffset) >> 16) : boatY - cameraY - wobbleOffset >> 16;
      dx -= touchX;
      dy -= touchY;
      int dist = (int) Math.sqrt(dx * dx + dy * dy);
      if (dist != 0) {
        // The base angle comes from |dx|/dist. The quarter turns added below pick the quadrant:
        // dx>0 with dy<0 adds three, dx>0 otherwise adds two, dx<=0 with dy>0 adds one, and dx<=0
        // with dy<=0 adds none. A touch exactly on the boat leaves the heading unchanged.
        heading = FixedMath.lookupSecondary((int) (((long) (Math.abs(dx) < 0 ? -(-Math.abs(dx) << 16)
            : Math.abs(dx) << 16) << 16) / (dist < 0 ? -(-dist << 16) : dist << 16)));
      }
      if (dx > 0 || dy > 0) heading += 0x400000;
      if (dx > 0) heading += 0x400000;
      if (dx > 0 && dy < 0) heading += 0x400000;
    }
    // Adding 0x80000, half of a 1/16 turn, before shifting right 20 rounds to the nearest sector.
    // For example, heading 0xF80000 becomes 0x1000000, which is 16, and the mask wraps it to frame
    // 0.
    headingFrame = heading + 0x80000 >> 4 < 0 ? -(-(heading + 0x80000 >> 4) >> 16) : heading + 0x80000 >> 4 >> 16;
    headingFrame &= 0xF;
    boolean moving = false;
    int fwdX = 0, fwdY = 0;
    // Thrust replaces the velocity rather than adding to it, so the boat's speed under power is
    // capped at the current speed times frameAdvance.
    if (checkKeyHeld(1) || touchActive) {
      int mag;
      if (((currentSpeed() ^ Application.frameAdvance) & 0x8000000) != 0) {
        mag = -(int) ((long) -currentSpeed() * Application.frameAdvance >> 16);
      } else {
        mag = (int) ((long) currentSpeed() * Application.frameAdvance >> 16);
      }
      // The sine and the quarter-turn-shifted sine give the x and y parts of the heading's unit
      // vector.
      fwdX = FixedMath.sin(heading);
      fwdY = FixedMath.sin(heading + 0x400000);
      velocityX = ((fwdX ^ mag) & 0x8000000) != 0 ? -(int) ((long) -fwdX * mag >> 16) : (int) ((long) fwdX * mag >> 16);
      velocityY = ((fwdY ^ mag) & 0x8000000) != 0 ? -(int) ((long) -fwdY * mag >> 16) : (int) ((long) fwdY * mag >> 16);
      splashTick++;
      // On every seventh frame under thrust, three splashes spawn at the point lookAhead pixels
      // behind the boat.
      if (splashTick > 6) {
        splashTick = 0;
        int backX = ((lookAhead ^ fwdX) & 0x8000000) != 0 ? -(int) ((long) -fwdX * lookAhead >> 16) : (int) ((long) fwdX * lookAhead >> 16);
        int backY = ((lookAhead ^ fwdY) & 0x8000000) != 0 ? -(int) ((long) -fwdY * lookAhead >> 16) : (int) ((long) fwdY * lookAhead >> 16);
        int ex = boatX - backX < 0 ? -(-(boatX - backX) >> 16) : boatX - backX >> 16;
        int ey = boatY - backY < 0 ? -(-(boatY - backY) >> 16) : boatY - backY >> 16;
        spawnSplash(ex, ey);
        spawnSplash(ex, ey);
        spawnSplash(ex, ey);
      }
      moving = true;
      showSonar = false;
    }
    // Moves first and tests afterward, so a blocked move is undone below.
    boatX += velocityX;
    boatY += velocityY;
    boolean blocked = isBlocked(boatX < 0 ? -(-boatX >> 16) : boatX >> 16, boatY < 0 ? -(-boatY >> 16) : boatY >> 16);
    // barrier pass: the boat stops when it touches an active barrier line
    int ox = boatX < 0 ? -(-boatX >> 16) : boatX >> 16;
    int oy = boatY < 0 ? -(-boatY >> 16) : boatY >> 16;
    int hitIndex = -1;
    for (int i = 0; i < 5; i++) {
      if (!layerVisible[i]) continue;
      int x0 = layerPos[i][0];
      int x1 = layerSpan[i][0];
      // Barriers whose bounding box excludes the boat are skipped cheaply.
      if (ox < x0 && ox < x1 || ox > x0 && ox > x1) continue;
      int y0 = layerPos[i][1];
      int y1 = layerSpan[i][1];
      if (oy < y0 && oy < y1 || oy > y0 && oy > y1) continue;
      int ux = layerSteps[i][0];
      int uy = layerSteps[i][1];
      int relX = ox - x0 < 0 ? -(-(ox - x0) << 16) : ox - x0 << 16;
      int relY = oy - y0 < 0 ? -(-(oy - y0) << 16) : oy - y0 << 16;
      // t0 is the boat's distance along the line. Subtracting that projection leaves the
      // perpendicular offset, and within 3 pixels, squared at most 9, counts as touching.
      int t0 = (((relX ^ ux) & 0x8000000) != 0 ? -(int) ((long) -relX * ux >> 16) : (int) ((long) relX * ux >> 16))
          + (((relY ^ uy) & 0x8000000) != 0 ? -(int) ((long) -relY * uy >> 16) : (int) ((long) relY * uy >> 16));
      int projX = ((ux ^ t0) & 0x8000000) != 0 ? -(int) ((long) -ux * t0 >> 16) : (int) ((long) ux * t0 >> 16);
      int projY = ((uy ^ t0) & 0x8000000) != 0 ? -(int) ((long) -uy * t0 >> 16) : (int) ((long) uy * t0 >> 16);
      int qx = ox - (x0 + (projX < 0 ? -(-projX >> 16) : projX >> 16));
      int qy = oy - (y0 + (projY < 0 ? -(-projY >> 16) : projY >> 16));
      if (qx * qx + qy * qy <= 9) hitIndex = i;
      // The loop stops at the first visible barrier whose box holds the boat, whether or not the
      // boat touches it, so later barriers are not tested.
      break;
    }
    collidedIndex = hitIndex;
    if (collidedIndex != -1) blocked = true;
    // A blocked move is undone, and the boat bounces back at a quarter of its speed. For example,
    // a velocityX of 0x40000 becomes -0x10000.
    if (blocked) {
      boatX -= velocityX;
      boatY -= velocityY;
      velocityX = -velocityX >> 2;
      velocityY = -velocityY >> 2;
    }
    // wake emitter: spawn a trailing ripple behind the boat whenever distanceAccum reaches stepInterval
    if (moving && !blocked) {
      distanceAccum += Application.frameAdvance;
      if (distanceAccum >= stepInterval) {
        distanceAccum = 0;
        int px = boatX - (((lookAhead ^ fwdX) & 0x8000000) != 0 ? -(int) ((long) -fwdX * lookAhead >> 16) : (int) ((long) fwdX * lookAhead >> 16));
        int py = boatY - (((lookAhead ^ fwdY) & 0x8000000) != 0 ? -(int) ((long) -fwdY * lookAhead >> 16) : (int) ((long) fwdY * lookAhead >> 16));
        int wakeHeading = heading;
        int i = rippleIndex;
        rippleIndex++;
        if (rippleIndex == 16) rippleIndex = 0;
        ripplePos[i][0] = px + FishManager.randomInt(-spawnJitter, spawnJitter);
        ripplePos[i][1] = py + FishManager.randomInt(-spawnJitter, spawnJitter);
        rippleVel[i][0] = fwdX;
        rippleVel[i][1] = fwdY;
        rippleLife[i] = rippleLifetime;
        rippleRadius[i] = rippleMinRadius;
        // Turns heading plus three quarters of a turn into degrees: the top 8 bits of the turn are
        // scaled by 360/256. A heading of 0 gives 192*360>>8 = 270. Up to 90 degrees of random
        // spread is then added.
        rippleAngle[i] = (0xC00000 + wakeHeading < 0 ? -(-(0xC00000 + wakeHeading) >> 16) : 0xC00000 + wakeHeading >> 16) * 360 >> 8;
        rippleAngle[i] += FishManager.randomInt(-90, 90);
        rippleDone[i] = false;
      }
    }
    int hw = boatSprite.getWidth(headingFrame) >> 1 < 0 ? -(-(boatSprite.getWidth(headingFrame) >> 1) << 16) : boatSprite.getWidth(headingFrame) >> 1 << 16;
    int hh = boatSprite.getHeight(headingFrame) >> 1 < 0 ? -(-(boatSprite.getHeight(headingFrame) >> 1) << 16) : boatSprite.getHeight(headingFrame) >> 1 << 16;
    int maxX = (mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16) - hw;
    int maxY = (mapHeight < 0 ? -(-mapHeight << 16) : mapHeight << 16) - hh;
    // Keeps the sprite's half-size inside the map edges.
    if (boatX < hw)        boatX = hw;
    else if (boatX > maxX) boatX = maxX;
    if (boatY < hh)        boatY = hh;
    else if (boatY > maxY) boatY = maxY;
    velocityX = ((velocityX ^ dragFactor) & 0x8000000) != 0 ? -(int) ((long) -velocityX * dragFactor >> 16) : (int) ((long) velocityX * dragFactor >> 16);
    velocityY = ((velocityY ^ dragFactor) & 0x8000000) != 0 ? -(int) ((long) -velocityY * dragFactor >> 16) : (int) ((long) velocityY * dragFactor >> 16);
    int screenW = mapWidth - GameScreen.displayWidth < 0 ? -(-(mapWidth - GameScreen.displayWidth) << 16) : mapWidth - GameScreen.displayWidth << 16;
    int screenH = mapHeight - GameScreen.displayHeight < 0 ? -(-(mapHeight - GameScreen.displayHeight) << 16) : mapHeight - GameScreen.displayHeight << 16;
    // The camera centres on the boat, then is clamped so the view never shows beyond the map.
    cameraX = boatX - (GameScreen.displayWidth >> 1 < 0 ? -(-(GameScreen.displayWidth >> 1) << 16) : GameScreen.displayWidth >> 1 << 16);
    cameraY = boatY - (GameScreen.displayHeight >> 1 < 0 ? -(-(GameScreen.displayHeight >> 1) << 16) : GameScreen.displayHeight >> 1 << 16);
    if (cameraX < 0)            cameraX = 0;
    else if (cameraX > screenW) cameraX = screenW;
    if (cameraY < 0)            cameraY = 0;
    else if (cameraY > screenH) cameraY = screenH;
    scene.tick();
    // Free mode: the clock counts down to zero. Once it is out and no spot is near, hint 0 is
    // forced so that a select still starts a mode.
    if (MenuScreen.playMode == 0) {
      if (GameLogic.gameTimeMs > 0) GameLogic.gameTimeMs = GameLogic.gameTimeMs - Application.frameTime < 0 ? 0 : GameLogic.gameTimeMs - Application.frameTime;
      else if (hintIndex < 0) hintIndex = 0;
      if (!checkKeyPressed(16) && !quickTap) return;
      quickTap = false;
      if (hintIndex == -1) return;
      int choice = 0;
      // Hint types 2 and 3 map to choices 3 and 2; the other types map to themselves.
      switch (hintIndex) {
        case 0 -> choice = 0;
        case 1 -> choice = 1;
        case 2 -> choice = 3;
        case 3 -> choice = 2;
        case 4 -> choice = 4;
        default -> { }
      }
      if (!useAltNavigation) GameApp.frontEndMenu.startCampaign(choice);
      else GameApp.frontEndMenu.startArcade(choice);
      return;
    }
    // Competition mode: when the clock runs out, the stage is marked finished and the menu pops
    // back to the game screen. A select then changes the state, using the same hint-to-choice
    // mapping.
    FishManager.updateSlots();
    if (GameLogic.gameTimeMs > 0) GameLogic.gameTimeMs = GameLogic.gameTimeMs - Application.frameTime < 0 ? 0 : GameLogic.gameTimeMs - Application.frameTime;
    else {
      CompetitionScreen.markFinished();
      GameLogic.onTimeUp();
      MenuScreen.instance.popUntil((Screen) MenuScreen.instance.gameScreen, (Screen) null);
    }
    if (!checkKeyPressed(16) && !quickTap) return;
    quickTap = false;
    if (hintIndex == -1) return;
    int choice = 0;
    switch (hintIndex) {
      case 0 -> choice = 0;
      case 1 -> choice = 1;
      case 2 -> choice = 3;
      case 3 -> choice = 2;
      case 4 -> choice = 4;
      default -> { }
    }
    GameApp.frontEndMenu.changeState(choice);
  }

  public final void reset() {
    // The boat starts at design point (240, 262), converted to map pixels and then to 16.16.
    boatX         = toMapX(240) < 0 ? -(-toMapX(240) << 16) : toMapX(240) << 16;
    boatY         = toMapY(262) < 0 ? -(-toMapY(262) << 16) : toMapY(262) << 16;
    velocityX     = 0;
    velocityY     = 0;
    cameraX       = 0;
    cameraY       = 0;
    heading       = startHeading;
    wobblePhase   = 0;
    wobbleOffset  = 0;
    for (int i = 0; i < 10; i++) splashTimers[i] = 0;
    for (int i = 0; i < 16; i++) rippleLife[i] = 0;
    rippleIndex   = 0;
    distanceAccum = 0;
    // Sonar is enabled only when its frames loaded. The boat sprite follows the best owned upgrade
    // only when the shop exists and the game is not in free mode.
    if (sonarSprite != null) hasSonar = true;
    pulseFrame    = 0;
    pulseTimer    = 0;
    showSonar     = true;
    waveOffset    = 0;
    hintIndex     = -1;
    selectedIndex = -1;
    if (GameApp.frontEndMenu.shopScreen != null) {
      if (FishingShop.isSpecialTwoOwned())      boatSprite = fastBoatSprite;
      else if (FishingShop.isSpecialOneOwned()) boatSprite = midBoatSprite;
      else                                      boatSprite = mapBoatSprite;
    } else {
      boatSprite = mapBoatSprite;
    }
    if (MenuScreen.playMode == 0) boatSprite = mapBoatSprite;
  }

  // a speed given for the 360-pixel design width, scaled to the map width
  private int scaleSpeed(int value) {
    // Converts a design-width value to map pixels: value/360 (23592960 is 360 in 16.16) times
    // mapWidth, as a 16.16 product.
    int ratio = (int) (((long) value << 16) / 23592960L);
    int width = mapWidth < 0 ? -(-mapWidth << 16) : mapWidth << 16;
    return ((ratio ^ width) & 0x8000000) != 0
        ? -(int) ((long) -ratio * width >> 16)
        : (int) ((long) ratio * width >> 16);
  }

  /**
   * Stores the spot's point and bounding box in map pixels along with the barrier that hides it.
   * Each call re-rolls all eight spots, so the last call leaves every spot inside its own box.
   */
  private void defineTarget(int id, int x, int y, int minX, int minY, int maxX, int maxY, int layer) {
    targetPoints[id][0] = toMapX(x);    targetPoints[id][1] = toMapY(y);
    targetPoints[id][2] = toMapX(minX); targetPoints[id][3] = toMapY(minY);
    targetPoints[id][4] = toMapX(maxX); targetPoints[id][5] = toMapY(maxY);
    targetTypes[id] = layer;
    resetTargets();
  }

  /**
   * The first drag after a press, and any drag within 200 ms of it, only clears touchPending;
   * later drags move the steering point. Drags are ignored while a menu is open.
   */
  public static void onDrag(int dragX, int dragY) {
    if (inOverlay) return;
    if (touchPending || System.currentTimeMillis() - lastTouchTime < 200L) {
      touchPending = false;
    } else {
      touchX = dragX;
      touchY = dragY;
    }
  }
}
