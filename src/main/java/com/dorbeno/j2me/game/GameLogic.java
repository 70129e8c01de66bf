/*
 * Runs one fishing session on a J2ME screen. The constructor loads sprites, fonts, camera data and
 * the item and arcade tables, and startArcade, startCampaign and prepareLocation stock a lake and
 * reset the rod, hook and boat. Each frame, processInput handles music and menus, then steps the
 * state machine in gameState.state through aiming, casting, sinking, fighting, landing and
 * results, and updates pan, waves and effects. onStateChanged rebuilds HUD text and touch regions
 * for a newly entered state. paint draws the scene back to front using the pan from processInput,
 * and touch callbacks turn taps and drags into GameScreen.keyState bits.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import java.util.Vector;
import unnamed.Camera;
import unnamed.ChildLayer;
import unnamed.FlowContainer;
import unnamed.FrameSet;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.ImageArchive;
import unnamed.ImageFilters;
import unnamed.Localization;
import unnamed.MenuPanel;
import unnamed.Rect;
import unnamed.Region;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.SoundManager;
import unnamed.TextLabel;
import unnamed.TextRenderer;

/**
 * One instance acts as the game screen and as the GameState listener, but most fields are static
 * and several are public or package-visible. Other classes can therefore read and write score,
 * gameTimeMs, hookPosition, boatPosition, effects and the fonts directly. The instance fields hold
 * per-screen animation state, blink timers and the landing targets.
 */
public final class GameLogic extends Screen implements GameState {
    private static FrameSet energyGauge;
    private static FrameSet tensionGauge;
    private static FrameSet gaugeIcon;
    private static FrameSet leftArrowSprite;
    private static FrameSet rightArrowSprite;
    private static FrameSet reelSprite;
    private static FrameSet lureIcon;
    /**
     * Created once in the constructor. Its state field, with values -1 and 0 to 13 tested here,
     * picks the branch taken in processInput, onTouch, drawOverlay, paint and onStateChanged.
     */
    public static FishManager gameState;
    private static int screenWidth;
    private static int screenHeight;
    private static Rect screenRect;
    /**
     * Set by showHighScores and cleared on entering state 10. In state 10, a confirm press shows
     * the score table while this is false and leaves the results while it is true.
     */
    private static boolean resultsShown;
    public static TextRenderer fontLarge;
    /**
     * Position of the last press or tap. onDrag measures the swipe from here to pick a direction.
     */
    private static int lastTouchX;
    private static int lastTouchY;
    /**
     * keyState as it was just before the current press, saved by onPress and read by
     * heldBeforePress.
     */
    private static int keysBeforePress;
    public static FrameSet downArrowSprite;
    public static EffectSystem effects;
    /**
     * Remaining play time in milliseconds. processInput counts it down in play states and forces
     * state 10 once it reaches 0, and isTimeUp tests for exactly 0.
     */
    public static int gameTimeMs;
    private static ImageArchive gameSprites;
    private static FrameSet gameIconSprite;
    private static FrameSet pauseMenuSprite;
    public static TextRenderer fontSmall = null;
    public static FlowContainer hud = new FlowContainer();
    private static FlowContainer[] panels = new FlowContainer[2];
    private static FlowContainer catchListPanel = new FlowContainer();
    private static FlowContainer lurePanel = new FlowContainer();
    private static MenuPanel activeMenu = null;
    private static MenuPanel mainMenu = new MenuPanel();
    private static ChildLayer titleItem = new ChildLayer(false);
    private static ChildLayer optionsItem = new ChildLayer(true);
    private static ChildLayer quitItem = new ChildLayer(true);
    private static ChildLayer resumeItem = new ChildLayer(true);
    private static ChildLayer cheatItem = new ChildLayer(true);
    private static MenuPanel optionsMenu = new MenuPanel();
    private static ChildLayer optionsTitleItem = new ChildLayer(false);
    private static ChildLayer soundItem;
    private static ChildLayer vibrationItem;
    /**
     * Which overlay owns input: 0 none, 1 the pause menu or its quit prompt, 2 the icon menu, 3
     * the lure list, 4 the catch list. Any nonzero value counts as a menu in isMenuOpen and
     * freezes play.
     */
    private static int uiState;
    /**
     * Open animation of the icon menu in 16.16. It grows by frameAdvance per frame while any menu
     * is open and is capped at 16384 (0.25). Icon taps and keys act only at the cap, and it is
     * reset to 0 when the icon menu opens.
     */
    private static int menuSlide;
    private static int selectedMenuIndex;
    /**
     * selectedLure indexes lureOrder, which lists owned lure ids in ascending order. Only the
     * first lureCount of its 5 slots are valid.
     */
    private static int selectedLure;
    private static int[] lureOrder;
    private static int lureCount;
    private static FlowContainer menuInfoPanel;
    private static FlowContainer quitPanel;
    /**
     * Per-location arcade tables from /arcademode.bin, each indexed by locationIndex.
     * arcadeLocations gives the background index passed to prepareLocation, and the rest feed
     * scoring, timing and result texts.
     */
    private static short[] arcadeLocations;
    /**
     * Loadout per location: slot 0 from RodEquiped, 1 ReelEquiped, 2 LineEquiped, 3 LureEquiped.
     * startArcade and startCampaign copy it into equippedGear.
     */
    private static short[][] equipTables;
    public static short[] arcadeBonusPerPound;
    public static short[] arcadePointsPerPound;
    private static short[] arcadeTimeSecs;
    private static short[] arcadeTargetPounds;
    /**
     * Fish counts per location, one table per fish type from TinyFish (0) to KempyFish (5).
     * prepareLocation uses them to stock the lake.
     */
    private static short[][] fishTables;
    /**
     * Boat tuning in 16.16. updateBoat uses the idle pair of top speed and acceleration outside
     * states 5 and 6, the fight pair in state 6 and the sink pair in state 5.
     */
    private static int idleMaxSpeed;
    private static int fightMaxSpeed;
    private static int sinkMaxSpeed;
    private static int idleAccel;
    private static int fightAccel;
    private static int sinkAccel;
    /**
     * boatRange bounds the boat x to ±16.0. Within boatEdgeZone of either bound, outward speed is
     * damped. fightRange and sinkRange narrow the bounds around the fight anchor and the hook.
     */
    private static int boatRange;
    private static int boatEdgeZone;
    private static int fightRange;
    private static int sinkRange;
    /**
     * Sideways sway during the fight: castTarget x moves by rodSwingSpeed × frameStep per frame
     * and is held within ±rodSwingLimit.
     */
    private static int rodSwingSpeed;
    private static int rodSwingLimit;
    private static int panSpeed;
    /**
     * Rod segment length is interpolated from minRodSegment to maxRodSegment by rod index, so
     * higher rod indices draw longer rods.
     */
    private static int minRodSegment;
    private static int maxRodSegment;
    /**
     * rodAngle limits and rates. lowerRod stops at rodAngleMin and raiseRod at rodAngleMax.
     * rodAngleCast caps the rise in state 3, and rodAngleStrike is set on entering state 6. Each
     * speed is multiplied by frameAdvance before use.
     */
    private static int rodAngleMin;
    private static int rodAngleMax;
    private static int rodAngleCast;
    private static int rodAngleStrike;
    private static int rodAngleSpeed;
    private static int rodWindSpeed;
    private static int rodReleaseSpeed;
    private static int rodRaiseSpeed;
    /**
     * Horizontal scroll of the scene in 16.16, from 0 to 65536, where 32768 is centered. Outside
     * state 6 it jumps to panTarget each frame; in state 6 it eases toward it.
     */
    private static int pan;
    private static int panTarget;
    /**
     * Toggled by the blink timers in processInput and tick. blinkOn drives prompts and warnings,
     * and blinkFast drives the low-time clock.
     */
    private static boolean blinkOn;
    private static boolean blinkFast;
    /**
     * Index into the per-location tables. It is also added into the stored high score.
     */
    public static int locationIndex;
    public static int score;
    public static int totalWeight;
    public static int fishCaught;
    /**
     * Equipped item index per slot (0 rod, 1 reel, 2 line, 3 lure, matching equipTables). It
     * indexes rodColors and the item effect tables.
     */
    private static int[] equippedGear;
    /**
     * Camera state built in the constructor from camera animation 0 and the perspective settings
     * below.
     */
    private static int[][] viewMatrix;
    private static int[][] projMatrix;
    private static int perspectiveNear;
    private static int perspectiveFar;
    private static int perspectiveAspect;
    private static int viewportWidth;
    /**
     * Projected width of the scene in pixels. The amount by which it exceeds displayWidth is the
     * range the pan can scroll.
     */
    private static int virtualWidth;
    /**
     * Starts at -1 so the first constructor sets up the camera. A later instance finds 0 and skips
     * that setup, keeping the static matrices.
     */
    private static int cameraIndex;
    private static int[] cameraTarget;
    private static int[] cameraPosition;
    /**
     * Scratch output of Camera.projectPoint, holding 16.16 coordinates that projectLinePoint turns
     * into pixels.
     */
    private static int[] projected;
    private static boolean inOptionsMenu;
    private static final int castRestY;
    private static final int castRestZ;
    private static final int castPowerMin;
    private static final int castRangeMin;
    private static final int castRangeMax;
    private static final int rodReleaseZone;
    /**
     * Set once the extra weight screen has been opened after time ran out, so the next press in
     * state 10 moves on to the score table. It is cleared when the results are left.
     */
    private static boolean weightBonusShown;
    /**
     * Scrolling ticker text at the top. statusTextX is its current left edge in pixels and moves
     * left by one per drawn frame while no menu is open.
     */
    private static String statusText;
    public static int statusTextWidth;
    public static int statusTextX;
    /**
     * Last strings built by formatWeight and setFormattedStatus. formatWeight overwrites
     * formattedWeight on every call.
     */
    private static String formattedWeight;
    private static String formattedCatch;
    private static String formattedMedian;
    /**
     * Angle of the rod base in the units fed to FixedMath.sin. Each further rod segment adds
     * rodBend to it.
     */
    private static int rodAngle;
    /**
     * Spawn point of boat and hook; resetLine copies it into both.
     */
    private static int[] startPosition;
    /**
     * Boat position in 16.16 world units. Only x changes: updateBoat moves it and the landing
     * animation slides it, while y and z stay at startPosition. In state 5, a hook y below this y
     * ends the cast.
     */
    public static int[] boatPosition;
    private static int boatVelocity;
    /**
     * Hook position in 16.16 world units. The falling cast in state 4 splashes and stops at z 0.
     */
    static int[] hookPosition;
    private static int[] hookVelocity;
    /**
     * Aim point of the cast. x follows the boat in state 1 and sways in state 6. y and z are
     * pushed out in state 2, then eased back toward castRestY and castRestZ in state 3.
     */
    private static int[] castTarget;
    /**
     * Rope model for the slack line: trailLength points in 16.16 screen coordinates, each with a
     * vertical speed. Point 0 follows the rod tip and the last point is the hook, and trailSegment
     * is the rest length of each link.
     */
    private static int trailLength;
    private static int trailSegment;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailVelocity;
    private static int trailFrames;
    private static int trailRefresh;
    /**
     * Reel sprite frame and the milliseconds left before the next one. The frame advances every 30
     * ms while reeling.
     */
    private static int reelFrame;
    private static int reelFrameTimer;
    /**
     * Rod drawing colors, one per rod index 0 to 4.
     */
    private static int[] rodColors;
    /**
     * Item effect columns from /itemeffects.bin, each indexed by an equipped item: rod tension
     * bonus percent, line strength in pounds and reel speed.
     */
    private static short[] rodTensionTable;
    private static short[] lineWeightTable;
    private static short[] reelSpeedTable;
    private static int waveSpeed;
    /**
     * Phase of the boat bob, advanced by 50.0 × frameAdvance per update and masked to 24 bits.
     * paint turns its sine into bobOffset.
     */
    private static int wavePhase;
    private static int[] rodPoint;
    /**
     * Pixel margin and padding for labels, icons and touch regions, scaled by fixedToScreenX.
     */
    private static int labelMargin;
    private static int labelPad;
    /**
     * Set by onTouch. The next onDrag call only clears it, so a tap is not also read as a swipe.
     */
    private static boolean touchHandled;
    private static long lastTouchTime;
    /**
     * True while the pause menu shows the quit prompt instead of its items.
     */
    private boolean showingQuitConfirm;
    /**
     * Landing animation targets set on entering state 7 from the hooked fish type: rod angle, rod
     * bend, boat x, hook x relative to the boat, hook y and hook z. landPhase is 0 while moving
     * into position and 1 while lifting.
     */
    private int landRodAngle;
    private int landRodBend;
    private int landBoatX;
    private int landHookOffset;
    private int landHookY;
    private int landHookZ;
    /**
     * Screen position of the rod tip, computed in paint and again in drawRod. The line starts
     * there.
     */
    private int lineTipX;
    private int lineTipY;
    private int landPhase;
    /**
     * Blink timers in milliseconds. blinkOn toggles every 500 ms and blinkFast every 150 ms, with
     * any overshoot carried into the next period.
     */
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    private int blinkFastTimer = 0;
    private int blinkFastPeriod = 150;
    /**
     * Background index whose image is held in backgroundLayers[2]; -1 before any load.
     */
    private int cachedBgIndex = -1;
    /**
     * Set by the cheat item. State 10 in play mode 1 then shows a fixed text instead of the result
     * string.
     */
    private boolean forcedWin = false;
    /**
     * Heaviest catch of the session in ounces. State 8 raises it, and onFishWeighed overwrites it.
     */
    public int biggestCatch = 0;
    /**
     * True until the first start. startArcade allocates catchHistory only then, and startCampaign
     * begins at state 0 instead of 1 only then.
     */
    private boolean firstRun = true;
    /**
     * Scene images: 0 sky, 1 alternate sky (may stay null), 2 location background, 3 water, 4 boat
     * front. loadBackground fills them and onExit clears them.
     */
    private Image[] backgroundLayers = new Image[5];
    /**
     * Music track for each game state, indexed by gameState.state.
     */
    private int[] musicForState;
    /**
     * While true, the rope stiffness rises from 0.6 to 0.8.
     */
    private boolean lineTaut;
    private boolean reeling;
    private boolean charging;
    /**
     * Cast charge in 16.16 from 0 to 65536. charging is true while the charge key is held in state
     * 1, and it shows the energy gauge.
     */
    private int castPower;
    /**
     * Time of the last small splash, used to space splashes at least 350 ms apart.
     */
    private long lastSplashTime;
    /**
     * Angle added per rod segment to bend the rod; set to 0 when no fish is hooked in the fight.
     */
    private int rodBend;
    /**
     * Vertical pixel offset of the boat bob. paint writes it and it is added to the rod drawing.
     */
    public int bobOffset;
    /**
     * Requests reseeding of the rope points on the next paint.
     */
    private boolean resetTrail;
    private int[] linePoint;
    private int trailCount;
    /**
     * Scratch arrays reused by paint and processInput for projections and fish corners.
     */
    private int[] screenScratch;
    private int[] pointScratch;
    private int[][] cornerPoints;
    private int[] cornerOffset;
    private int skyOffset;
    /**
     * Height of one gauge segment in pixels. gaugeRect spans ten segments plus one.
     */
    private final int gaugeSegment;
    private final Rect gaugeRect;
    private int hudBottomY;

    static {
        new ChildLayer(true);
        soundItem = new ChildLayer(true);
        vibrationItem = new ChildLayer(true);
        uiState = 0;
        menuSlide = 0;
        selectedMenuIndex = 0;
        selectedLure = 0;
        lureOrder = new int[5];
        lureCount = 0;
        menuInfoPanel = new FlowContainer();
        quitPanel = new FlowContainer();
        arcadeLocations = null;
        equipTables = new short[4][];
        arcadeBonusPerPound = null;
        arcadePointsPerPound = null;
        arcadeTimeSecs = null;
        arcadeTargetPounds = null;
        fishTables = new short[6][];
        // Tuning constants are written as decimal text and parsed into 16.16 once.
        idleMaxSpeed = FixedMath.parseFixed("30");
        fightMaxSpeed = FixedMath.parseFixed("60");
        sinkMaxSpeed = FixedMath.parseFixed("5");
        idleAccel = FixedMath.parseFixed("60");
        fightAccel = FixedMath.parseFixed("400");
        sinkAccel = FixedMath.parseFixed("30");
        boatRange = FixedMath.parseFixed("16.0");
        boatEdgeZone = FixedMath.parseFixed("1.5");
        fightRange = FixedMath.parseFixed("7.0");
        sinkRange = FixedMath.parseFixed("20.0");
        rodSwingSpeed = FixedMath.parseFixed("25");
        rodSwingLimit = FixedMath.parseFixed("7.0");
        panSpeed = FixedMath.parseFixed("0.5");
        minRodSegment = FixedMath.parseFixed("4.0");
        maxRodSegment = FixedMath.parseFixed("5.0");
        rodAngleMin = FixedMath.parseFixed("140");
        rodAngleMax = FixedMath.parseFixed("185");
        rodAngleCast = FixedMath.parseFixed("160");
        rodAngleStrike = rodAngleMin;
        rodAngleSpeed = FixedMath.parseFixed("200");
        rodWindSpeed = FixedMath.parseFixed("100");
        rodReleaseSpeed = FixedMath.parseFixed("80");
        rodRaiseSpeed = FixedMath.parseFixed("80");
        // The pan starts centered (0.5).
        pan = 32768;
        panTarget = 32768;
        blinkOn = false;
        blinkFast = false;
        locationIndex = 0;
        score = 0;
        totalWeight = 0;
        fishCaught = 0;
        equippedGear = new int[5];
        viewMatrix = new int[4][4];
        projMatrix = new int[4][4];
        // Perspective parameters passed to Camera.setPerspective when the projection matrix is
        // built.
        perspectiveNear = FixedMath.parseFixed("8.5");
        perspectiveFar = FixedMath.parseFixed("400.0");
        perspectiveAspect = FixedMath.parseFixed("0.75");
        viewportWidth = GameScreen.displayWidth;
        virtualWidth = GameScreen.fixedToScreenX(360);
        cameraIndex = -1;
        cameraTarget = new int[3];
        cameraPosition = new int[3];
        projected = new int[4];
        int[] unusedDelays = {200, 200, 200, 200, 200};
        inOptionsMenu = false;
        castRestY = FixedMath.parseFixed("0.0");
        castRestZ = FixedMath.parseFixed("15.0");
        castPowerMin = FixedMath.parseFixed("0.0");
        castRangeMin = FixedMath.parseFixed("5.5");
        castRangeMax = FixedMath.parseFixed("8.0");
        rodReleaseZone = FixedMath.parseFixed("16");
        weightBonusShown = false;
        statusText = "";
        statusTextWidth = 0;
        statusTextX = 0;
        formattedWeight = "";
        formattedCatch = "";
        formattedMedian = "";
        rodAngle = rodAngleMin;
        // Boat and hook start at y -24.0. Casting moves the hook toward larger y, and reeling
        // brings it back down.
        startPosition = new int[]{FixedMath.parseFixed("0.0"), FixedMath.parseFixed("-24.0"),
                FixedMath.parseFixed("0.0")};
        boatPosition = new int[3];
        boatVelocity = 0;
        hookPosition = new int[3];
        hookVelocity = new int[3];
        // The cast aim starts at its rest point (castRestY, castRestZ).
        castTarget = new int[]{0, castRestY, castRestZ};
        trailLength = 10;
        // Rope link rest length, scaled like other screen sizes and compared against 16.16
        // distances between rope points.
        trailSegment = GameScreen.fixedToScreenY(393216);
        trailX = new int[trailLength];
        trailY = new int[trailLength];
        trailVelocity = new int[trailLength];
        trailFrames = 0;
        trailRefresh = 0;
        reelFrame = 0;
        reelFrameTimer = 30;
        rodColors = new int[]{3098, 2115693, 3758651, 11442530, 13193738};
        rodTensionTable = null;
        lineWeightTable = null;
        reelSpeedTable = null;
        waveSpeed = FixedMath.parseFixed("0.71");
        wavePhase = FixedMath.parseFixed("0.71");
        rodPoint = new int[3];
        labelMargin = GameScreen.fixedToScreenX(3);
        labelPad = GameScreen.fixedToScreenX(3);
        touchHandled = false;
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Builds the screen once. It loads sprite and font archives, lays out panels relative to the
     * screen size, sets up the camera, builds both in-game menus and reads the item and arcade
     * tables by column name. GameScreen sizes, ScreenManager fonts and Localization strings must
     * already be available.
     */
    public GameLogic() {
        super((byte) 0);
        int[] unusedOffsets = {-91, -98, -100, -89, -80, -80};
        musicForState = new int[]{6, 6, 6, 6, 6, 6, 3, 3, 4, 6, 6, 6, 6, 6};
        lineTaut = false;
        reeling = false;
        charging = false;
        castPower = 0;
        lastSplashTime = 0L;
        rodBend = 0;
        bobOffset = 0;
        resetTrail = true;
        linePoint = new int[4];
        trailCount = 0;
        screenScratch = new int[4];
        pointScratch = new int[3];
        cornerPoints = new int[4][2];
        cornerOffset = new int[3];
        skyOffset = 0;
        // A gauge segment is 4 scaled pixels but never under 2, so all ten segments stay visible
        // on small screens.
        gaugeSegment = GameScreen.fixedToScreenY(4) > 2 ? GameScreen.fixedToScreenY(4) : 2;
        gaugeRect = new Rect(GameScreen.fixedToScreenY(140), 0, gaugeSegment * 10 + 1);
        screenWidth = GameScreen.displayWidth;
        screenHeight = GameScreen.displayHeight;
        screenRect = GameScreen.clipRect;
        System.out.println("Creating GameLogic");
        Application.logMemoryStatus();
        gameState = new FishManager();
        Application.logMemoryStatus();
        System.out.println("Created GameLogic");
        gameSprites = new ImageArchive("/game.is", false);
        // The large font falls back to the menu font when the archive has no gamefont frame set.
        ImageArchive fontArchive = new ImageArchive("/gamefont.is", true);
        fontLarge = new TextRenderer(fontArchive, "gamefont");
        if (fontArchive.getFrameSet("gamefont") == null) {
            fontLarge = ScreenManager.menuFont;
        }
        fontSmall = ScreenManager.titleFont;
        leftArrowSprite = gameSprites.getFrameSet("left-arrow");
        rightArrowSprite = gameSprites.getFrameSet("right-arrow");
        downArrowSprite = gameSprites.getFrameSet("down-arrow");
        reelSprite = gameSprites.getFrameSet("reel");
        pauseMenuSprite = gameSprites.getFrameSet("pausemenu");
        energyGauge = gameSprites.getFrameSet("gauge-energy");
        tensionGauge = gameSprites.getFrameSet("gauge-tension");
        gaugeIcon = gameSprites.getFrameSet("gauge-icon");
        gameIconSprite = gameSprites.getFrameSet("gameicon");
        lureIcon = gameSprites.getFrameSet("lure-icon");
        // hudBottomY leaves room at the bottom for the game icon and two text lines. The HUD and
        // info panels end there.
        short iconHeight = gameIconSprite.getHeight(0);
        hudBottomY = screenHeight - iconHeight - (fontSmall.getLineHeight() << 1);
        hud.layoutFlags = 3;
        hud.bounds.y = (short) (fontSmall.getLineHeight() << 1);
        // The HUD starts below two status lines, the pause icon and padding.
        hud.bounds.y = (short) ((labelPad << 2) + (fontSmall.getLineHeight() << 1) + pauseMenuSprite.getHeight(0)
                + labelPad);
        hud.bounds.height = (short) (hudBottomY - hud.bounds.y);
        hud.bounds.x = (short) (screenWidth / 16);
        hud.bounds.width = (short) (screenWidth * 7 / 8);
        catchListPanel.layoutFlags = hud.layoutFlags;
        // The catch list sits 8 px inside the HUD on every side.
        catchListPanel.bounds.y = (short) (hud.bounds.y + 8);
        catchListPanel.bounds.x = (short) (hud.bounds.x + 8);
        catchListPanel.bounds.width = (short) (hud.bounds.width - 16);
        catchListPanel.bounds.height = (short) (hud.bounds.height - 16);
        lurePanel.layoutFlags = 1;
        // The lure panel starts to the right of the lure icon column, which is one icon plus two
        // margins wide.
        short iconColumn = (short) (lureIcon.getWidth(0) + (labelMargin << 1));
        lurePanel.bounds.x = (short) (iconColumn + 8);
        lurePanel.bounds.y = (short) ((fontSmall.getLineHeight() << 1) + 8);
        lurePanel.bounds.width = (short) (hud.bounds.width - iconColumn - 16);
        lurePanel.bounds.height = (short) (hudBottomY - lurePanel.bounds.y - 16);
        // Two score columns meet at the screen center. Panel 0 holds names and starts one panel
        // width left of the center; panel 1 holds scores and starts at the center. Both begin
        // halfway down the screen.
        for (int i = 0; i < 2; i++) {
            panels[i] = new FlowContainer();
            panels[i].bounds.width = (short) GameScreen.fixedToScreenX(100);
            panels[i].bounds.height = (short) GameScreen.fixedToScreenY(120);
            if (i == 0) {
                panels[0].layoutFlags = 0;
                panels[0].bounds.x = (short) ((screenWidth >> 1) - panels[0].bounds.width);
                panels[0].bounds.width = (short) screenWidth;
            } else {
                panels[1].layoutFlags = 512;
                panels[1].bounds.x = (short) (screenWidth >> 1);
            }
            panels[i].bounds.y = (short) (GameScreen.displayHeight >> 1);
        }
        menuInfoPanel.layoutFlags = 3;
        menuInfoPanel.bounds.y = (short) (fontSmall.getLineHeight() << 1);
        menuInfoPanel.bounds.height = (short) (hudBottomY - menuInfoPanel.bounds.y);
        menuInfoPanel.bounds.x = (short) (screenWidth / 16);
        menuInfoPanel.bounds.width = (short) (screenWidth * 7 / 8);
        quitPanel.layoutFlags = 3;
        quitPanel.bounds.y = (short) (fontSmall.getLineHeight() << 1);
        quitPanel.bounds.height = (short) (hudBottomY - menuInfoPanel.bounds.y);
        quitPanel.bounds.x = (short) (screenWidth / 16);
        quitPanel.bounds.width = (short) (screenWidth * 7 / 8);
        // Camera durations are scaled by 1.32. Camera animation 0 then builds the view and
        // projection matrices, which are combined, and the screen size is handed to Camera for
        // projection.
        int cameraCount = Camera.loadAnimations("/cameras.bin");
        int fovScale = FixedMath.parseFixed("1.32");
        for (int i = 0; i < cameraCount; i++) {
            Camera.durations[i] = fixedMul(Camera.durations[i], fovScale);
        }
        if (cameraIndex != 0) {
            cameraIndex = 0;
            Camera.setPerspective(viewMatrix, Camera.animations[0][3], Camera.animations[0][0],
                    Camera.animations[0][1], Camera.animations[0][2]);
            Camera.setPerspective(projMatrix, perspectiveNear, perspectiveFar, Camera.durations[0], perspectiveAspect);
            Camera.multiplyMatrix(viewMatrix, projMatrix, Camera.animations[0][3]);
            Rect.normalize(cameraTarget, Camera.animations[0][2]);
            Camera.setScreenSize(viewportWidth, screenHeight);
            Rect.normalize(cameraPosition, Camera.animations[0][0]);
        }
        // buildMenus supplies the menu labels. The cheat item is added here, and openPauseMenu
        // shows it only when cheats are enabled.
        buildMenus();
        cheatItem.childLayer = new TextLabel(ScreenManager.titleFont, "CHEAT: FORCE WIN");
        mainMenu.addItem(titleItem);
        mainMenu.addItem(resumeItem);
        mainMenu.addItem(cheatItem);
        mainMenu.addItem(optionsItem);
        mainMenu.addItem(quitItem);
        mainMenu.bounds.width = (short) screenWidth;
        mainMenu.bounds.x = 0;
        mainMenu.bounds.y = (short) ((screenHeight - mainMenu.bounds.height) / 2);
        mainMenu.owner = this;
        layoutMenu(mainMenu);
        mainMenu.onEnter();
        optionsMenu.addItem(optionsTitleItem);
        optionsMenu.addItem(soundItem);
        optionsMenu.addItem(vibrationItem);
        optionsMenu.owner = this;
        layoutMenu(optionsMenu);
        optionsMenu.onEnter();
        // Item effects are matched by column name, so column order in the file does not matter. A
        // column that is absent leaves its table null.
        effects = new EffectSystem();
        Vector vector = new Vector();
        String[] table = Region.loadTable("/itemeffects.bin", vector);
        for (int i = 0; i < table.length; i++) {
            if (table[i].compareTo("RodTensionBonusPercent") == 0) {
                rodTensionTable = Region.getShortArray(vector, i);
            } else if (table[i].compareTo("LineWeightLbs") == 0) {
                lineWeightTable = Region.getShortArray(vector, i);
            } else if (table[i].compareTo("ReelSpeed") == 0) {
                reelSpeedTable = Region.getShortArray(vector, i);
            }
        }
        vector.removeAllElements();
        // Arcade data uses the same name lookup, with the equip columns mapped to slots 0 rod, 1
        // reel, 2 line and 3 lure.
        Vector arcadeVector = new Vector();
        String[] arcadeTable = Region.loadTable("/arcademode.bin", arcadeVector);
        for (int i = 0; i < arcadeTable.length; i++) {
            if (arcadeTable[i].compareTo("Location") == 0) {
                arcadeLocations = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("TimeSecs") == 0) {
                arcadeTimeSecs = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("BonusPerPound") == 0) {
                arcadeBonusPerPound = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("PointsPerPound") == 0) {
                arcadePointsPerPound = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("TargetPounds") == 0) {
                arcadeTargetPounds = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("ReelEquiped") == 0) {
                equipTables[1] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("RodEquiped") == 0) {
                equipTables[0] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("LureEquiped") == 0) {
                equipTables[3] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("LineEquiped") == 0) {
                equipTables[2] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("TinyFish") == 0) {
                fishTables[0] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("SmallFish") == 0) {
                fishTables[1] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("MediumFish") == 0) {
                fishTables[2] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("LargeFish") == 0) {
                fishTables[3] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("HugeFish") == 0) {
                fishTables[4] = Region.getShortArray(arcadeVector, i);
            } else if (arcadeTable[i].compareTo("KempyFish") == 0) {
                fishTables[5] = Region.getShortArray(arcadeVector, i);
            }
        }
        arcadeVector.removeAllElements();
        firstRun = true;
    }

    // 16.16 fixed-point multiply with the game's sign test
    private static int fixedMul(int a, int b) {
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    /**
     * Converts an integer to 16.16 by shifting its magnitude, so negatives keep their sign: 3
     * becomes 196608 and -3 becomes -196608.
     */
    private static int toFixed(int value) {
        return value < 0 ? -(-value << 16) : value << 16;
    }

    // Integer part of a 16.16 value, rounded toward zero
    private static int toInt(int value) {
        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    /**
     * Divides in 16.16 through a long so the shift cannot overflow: fixedDiv(65536, 262144) is
     * 16384, that is 1.0 / 4.0 = 0.25. A b of 0 throws ArithmeticException.
     */
    private static int fixedDiv(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /**
     * Moves value toward target by a fixed step without passing it. From 10 toward 12 with step 5
     * it returns 12; when value equals target, nothing changes.
     */
    private static int clampStep(int value, int target, int step) {
        if (value < target) {
            value += step;
            if (value >= target) {
                value = target;
            }
        } else if (value > target) {
            value -= step;
            if (value <= target) {
                value = target;
            }
        }
        return value;
    }

    // Moves toward the target, slowing down inside slowZone
    private static int approachStep(int value, int target, int step, int slowZone) {
        // Inside slowZone the step is scaled by distance / slowZone, held between 0.125 and 1.0,
        // so the value slows but still arrives. At 2.5 away with a 5.0 zone the step is halved; at
        // 0.1 away an eighth of it is used.
        if (value < target) {
            if (target - value < slowZone) {
                int scale = fixedDiv(target - value, slowZone);
                if (scale < 8192) {
                    scale = 8192;
                } else if (scale > 65536) {
                    scale = 65536;
                }
                step = fixedMul(step, scale);
            }
            value = step + value;
            if (value >= target) {
                value = target;
            }
        } else if (value > target) {
            if (value - target < slowZone) {
                int scale = fixedDiv(value - target, slowZone);
                if (scale < 8192) {
                    scale = 8192;
                } else if (scale > 65536) {
                    scale = 65536;
                }
                step = fixedMul(step, scale);
            }
            value -= step;
            if (value <= target) {
                value = target;
            }
        }
        return value;
    }

    /**
     * Turns a tap into key bits on GameScreen.keyState for the next processInput. A tap that the
     * open menu accepts through triggerAt stops there. Otherwise the last Screen.sprites region
     * containing the point picks the action by game state. In play, drawRod and drawGauges fill
     * regions 0 reel, 1 rod, 2 and 3 left and right, 4 down arrow; in the icon and lure lists the
     * regions are list entries.
     */
    public static void onTouch(int x, int y) {
        if (activeMenu == null || !isMenuOpen() || !activeMenu.triggerAt(y)) {
            int touched;
            if (Screen.sprites != null) {
                touched = -1;
                // Later regions win when regions overlap, because each hit overwrites touched.
                for (int i = 0; i < Screen.sprites.length; i++) {
                    System.out.println("2-" + i);
                    if (Screen.sprites[i] != null && Screen.sprites[i].contains(x, y)) {
                        System.out.println("3-" + i);
                        touched = i;
                    }
                }
            } else {
                touched = -1;
            }
            switch (gameState.state) {
                // Prompt and result states take any tap as the confirm key (bit 0x10, the 16 that
                // processInput checks).
                case 0:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    GameScreen.keyState |= 0x10;
                    break;
                case 1:
                    if (touched != -1) {
                        // In the icon and lure lists, a tap on the selected entry confirms it, and
                        // a tap on another entry only selects it and refreshes its text. The early
                        // returns skip the touch bookkeeping below.
                        if (uiState == 2) {
                            if (selectedMenuIndex == touched) {
                                GameScreen.keyState |= 0x10;
                                return;
                            }
                            selectedMenuIndex = touched;
                            showMenuHelp();
                            break;
                        }
                        if (uiState == 3) {
                            if (selectedLure == touched) {
                                GameScreen.keyState |= 0x10;
                                return;
                            }
                            selectedLure = touched;
                            showLureMenu();
                            break;
                        }
                        // With no overlay, taps on the left or right half regions steer like keys
                        // 2 and 4.
                        if (uiState == 0) {
                            if (touched == 2) {
                                GameScreen.keyState |= 2;
                                break;
                            }
                            if (touched == 3) {
                                GameScreen.keyState |= 4;
                            }
                        }
                    }
                    break;
                case 5:
                case 6:
                    // While sinking or fighting, the rod and down-arrow regions send key 8, the
                    // reel sends confirm, and the side regions steer.
                    if (touched != 1 && touched != 4) {
                        if (touched == 0) {
                            GameScreen.keyState |= 0x10;
                            break;
                        }
                        if (touched == 2) {
                            GameScreen.keyState |= 2;
                            break;
                        }
                        if (touched == 3) {
                            GameScreen.keyState |= 4;
                        }
                        break;
                    }
                    GameScreen.keyState |= 8;
                    break;
                default:
                    break;
            }
            // Recorded so that onDrag measures the swipe from here and ignores drags for 200 ms.
            touchHandled = true;
            lastTouchX = x;
            lastTouchY = y;
            lastTouchTime = System.currentTimeMillis();
        }
    }

    /**
     * Draws a vertical 10-segment gauge. Its x slides between hiddenX and shownX by
     * FishManager.modeBlend, it has dark side rails and end caps from gauge frames 0 and 1, and
     * segments stack from the bottom. level is 16.16 from 0 to 1.0, and hot picks the second color
     * set, used for tension.
     */
    private void drawGauge(Graphics graphics, FrameSet gauge, int hiddenX, int shownX, int level, boolean hot) {
        gaugeRect.x = (short) FixedMath.lerp(FishManager.modeBlend, hiddenX, shownX);
        gaugeRect.width = (short) (gauge.getWidth(0) - 6);
        Rect rect = gaugeRect;
        // When FrameSet.clipDirty is set, the clip is widened to twice the display size and the
        // flag cleared before drawing. The same reset recurs before later direct drawing.
        if (FrameSet.clipDirty) {
            graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
            FrameSet.clipDirty = false;
        }
        ImageFilters.setArgbColor(graphics, 0);
        graphics.fillRect(rect.x - 3, rect.y, 3, rect.height);
        graphics.fillRect(rect.x + rect.width, rect.y, 3, rect.height);
        ImageFilters.setArgbColor(graphics, 8618883);
        graphics.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height);
        graphics.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height);
        gauge.draw(graphics, 0, rect.x - 3, rect.y - gauge.getHeight(0));
        gauge.draw(graphics, 1, rect.x - 3, rect.height + rect.y);
        if (FrameSet.clipDirty) {
            graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
            FrameSet.clipDirty = false;
        }
        // Rounds level × 10 to a whole number of lit segments, held to 0..10: 0.56 lights 6
        // segments and 0.55 lights 5.
        int rounded = level * 10;
        if (rounded < 32768) {
            rounded -= 32768;
        } else {
            rounded += 32768;
        }
        int whole = (rounded < 0 ? -(-rounded & ~0xffff) : rounded & ~0xffff) / 10 * 10 + 64;
        int filled = toInt(whole);
        if (filled < 0) {
            filled = 0;
        } else if (filled > 10) {
            filled = 10;
        }
        // Segment i gets ratio i / 9.0, so lit colors blend from the bottom segment to the top.
        // Unlit segments use one fixed pair of colors. Row y is top + (9 - i) × segment, so i 0 is
        // the bottom.
        for (int i = 0; i < 10; i++) {
            int ratio = fixedDiv(toFixed(i), 589824);
            int fillColor;
            int frameColor;
            if (i < filled) {
                if (hot) {
                    frameColor = ImageFilters.blendColor(ratio, 1052688, 4210752);
                } else {
                    frameColor = ImageFilters.blendColor(ratio, 707, 49980);
                }
                if (hot) {
                    if (ratio < 32768) {
                        fillColor = ImageFilters.blendColor(ratio << 1, 16776960, 16744448);
                    } else {
                        fillColor = ImageFilters.blendColor((ratio << 1) - 65536, 16744448, 16711680);
                    }
                } else if (ratio < 32768) {
                    fillColor = ImageFilters.blendColor(ratio << 1, 4337151, 3014653);
                } else {
                    fillColor = ImageFilters.blendColor((ratio << 1) - 65536, 3014504, 3014653);
                }
            } else {
                fillColor = 4144959;
                frameColor = 2039583;
            }
            ImageFilters.setArgbColor(graphics, frameColor);
            graphics.drawRect(gaugeRect.x, gaugeRect.y + (10 - i - 1) * gaugeSegment, gaugeRect.width - 1,
                    gaugeSegment);
            ImageFilters.setArgbColor(graphics, fillColor);
            graphics.fillRect(gaugeRect.x + 1, gaugeRect.y + (10 - i - 1) * gaugeSegment + 1, gaugeRect.width - 2,
                    gaugeSegment - 1);
        }
    }

    /**
     * Centers text horizontally on the screen at y, clipped to screenRect.
     */
    public static void drawCentered(Graphics graphics, TextRenderer font, String text, int y) {
        short width = font.measureText(text);
        font.drawText(graphics, text, screenWidth - width >> 1, y, screenRect);
    }

    /**
     * Draws a backdrop behind a panel's laid-out content. The content box grows by 8 scaled pixels
     * per side, its corner is held at 0 or more and its size within the screen, then it is filled
     * by drawGrid and outlined.
     */
    private static void drawPanel(Graphics graphics, FlowContainer panel) {
        int left = panel.contentBounds.x + panel.bounds.x;
        int top = panel.bounds.y + panel.contentBounds.y;
        short contentWidth = panel.contentBounds.width;
        short contentHeight = panel.contentBounds.height;
        int x = left - GameScreen.fixedToScreenX(8);
        if (x < 0) {
            x = 0;
        }
        int y = top - GameScreen.fixedToScreenY(8);
        if (y < 0) {
            y = 0;
        }
        int width = GameScreen.fixedToScreenX(16) + contentWidth;
        if (width > screenWidth) {
            width = screenWidth;
        }
        int height = GameScreen.fixedToScreenY(16) + contentHeight;
        if (height > screenHeight) {
            height = screenHeight;
        }
        ImageFilters.drawGrid(graphics, 0, x, y, width, height);
        if (FrameSet.clipDirty) {
            graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
            FrameSet.clipDirty = false;
        }
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Sets the menu height from visible items only, so hiding the cheat item shrinks the menu,
     * then centers it vertically. With the bar sprite each item adds its height plus 12: three
     * items with a 20 px bar give 96, placed at y 112 on a 320 px screen.
     */
    public static void layoutMenu(MenuPanel menu) {
        menu.bounds.height = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            ChildLayer item = (ChildLayer) menu.items.elementAt(i);
            if (!item.hidden) {
                if (MenuScreen.barSprite != null) {
                    menu.bounds.height += MenuScreen.barSprite.getHeight(0) + 2;
                    menu.bounds.height += 10;
                } else {
                    menu.bounds.height = (short) (item.bounds.height + 5 + menu.bounds.height);
                }
            }
        }
        menu.bounds.y = (short) ((screenHeight - menu.bounds.height) / 2);
    }

    /**
     * Starts new ticker text just beyond the right edge; drawStatusText then scrolls it.
     */
    public static void setStatusText(String text) {
        statusText = text;
        statusTextWidth = fontSmall.measureText(statusText);
        statusTextX = GameScreen.displayWidth;
    }

    /**
     * Projects a 16.16 world point to whole pixels in out[0..2] and applies the pan scroll. With
     * 120 px of overflow, pan 0 shifts x by +60, pan 0.5 by 0 and pan 1 by -60.
     */
    public static void projectLinePoint(int[] out, int[] point) {
        Camera.projectPoint(projected, point);
        int overflow = virtualWidth - GameScreen.displayWidth;
        int scrolled = projected[0] - fixedMul(pan, toFixed(overflow));
        out[0] = (overflow >> 1) + toInt(scrolled);
        out[1] = toInt(projected[1]);
        out[2] = toInt(projected[2]);
    }

    /**
     * Turns a drag into one held direction key once 200 ms have passed since the last press or
     * tap. The larger axis wins and the keys of the other axis are cleared: a leftward drag sets
     * key 2, rightward 4, upward 1 and downward 8.
     */
    public static void onDrag(int x, int y) {
        if (activeMenu == null || !isMenuOpen()) {
            if (!touchHandled && System.currentTimeMillis() - lastTouchTime >= 200L) {
                if (Math.abs(lastTouchX - x) > Math.abs(lastTouchY - y)) {
                    GameScreen.keyState &= ~8;
                    GameScreen.keyState &= ~1;
                    if (lastTouchX - x > 0) {
                        GameScreen.keyState |= 2;
                    } else {
                        GameScreen.keyState |= 4;
                    }
                } else {
                    GameScreen.keyState &= ~2;
                    GameScreen.keyState &= ~4;
                    if (lastTouchY - y > 0) {
                        GameScreen.keyState |= 1;
                    } else {
                        GameScreen.keyState |= 8;
                    }
                }
            } else {
                // A drag right after a tap, or within 200 ms of the touch, only clears
                // touchHandled.
                touchHandled = false;
            }
        }
    }

    /**
     * Moves the ticker one pixel left per call while no menu is open. It is restarted only by
     * setStatusText, or by setFormattedStatus once its x is negative.
     */
    public static void drawStatusText(Graphics graphics) {
        if (!isMenuOpen()) {
            statusTextX--;
        }
        fontSmall.drawText(graphics, statusText, statusTextX, labelPad, screenRect);
    }

    /**
     * Saves the keys that were held before this press into keysBeforePress, then clears keyState.
     * heldBeforePress later reads that saved set, which lets a release act on what was held.
     */
    public static void onPress(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
        // The saved keys and the cleared key state apply only with no overlay open; the press
        // position is stored either way.
        if (activeMenu == null || !isMenuOpen()) {
            keysBeforePress = GameScreen.keyState;
            GameScreen.clearKeyState();
        }
    }

    /**
     * In play mode 1, with catch history present and no menu open, shows the player's rank against
     * CompetitionScreen.fishPerDay for the current day, right-aligned one line below the top.
     */
    public static void drawCatchInfo(Graphics graphics) {
        int y = fontSmall.getLineHeight() + labelPad;
        if (MenuScreen.playMode != 0 && MenuScreen.playMode == 1 && FishManager.catchHistory != null && !isMenuOpen()) {
            String text = Localization.getString(152) + ": " + FishManager.playerRank + "/"
                    + CompetitionScreen.fishPerDay[CompetitionScreen.day];
            // The rank is drawn steadily on day 2, or while the player's rank is within
            // maxRankPerDay for the day. Above that it blinks with blinkOn.
            if (CompetitionScreen.day == 2 || blinkOn
                    || FishManager.playerRank <= CompetitionScreen.maxRankPerDay[CompetitionScreen.day]) {
                fontSmall.drawText(graphics, text, GameScreen.displayWidth - fontSmall.measureText(text) - labelMargin,
                        y, screenRect);
            }
        }
    }

    /**
     * Draws the remaining time as minutes:seconds at the top left, except in play mode 2: 65000 ms
     * gives 1:05. In play mode 1 with under 30 s left, and above 0, it appends a warning string
     * and blinks with blinkFast.
     */
    public static void drawTime(Graphics graphics) {
        if (MenuScreen.playMode != 2) {
            StringBuffer buffer = new StringBuffer("");
            int seconds = gameTimeMs / 1000;
            int secondsPart = seconds % 60;
            int minutes = seconds / 60;
            buffer.append(minutes + ":");
            if (secondsPart < 10) {
                buffer.append("0" + secondsPart);
            } else {
                buffer.append(secondsPart);
            }
            boolean visible;
            if (MenuScreen.playMode == 1 && gameTimeMs < 30000 && gameTimeMs > 0) {
                buffer.append(" - " + Localization.getString(159));
                visible = blinkFast;
            } else {
                visible = true;
            }
            int x = labelMargin;
            short lineHeight = ScreenManager.titleFont.getLineHeight();
            int y = labelPad + lineHeight;
            if (visible) {
                ScreenManager.titleFont.drawText(graphics, buffer.toString(), x, y, screenRect);
            }
        }
    }

    /**
     * Draws the rod as five segments from the boat position, each turned by rodBend more than the
     * last, plus a line path with ring guides slightly below it. Segment 0 is five lines wide in
     * the rod color, segments 1 to 3 are three lines wide, and the last narrows to the tip. It
     * then registers touch regions for the rod, the screen halves and the reel, and draws the
     * reel.
     */
    private void drawRod(Graphics graphics) {
        int tipDrop = FixedMath.parseFixed("0.7");
        int handleLength = FixedMath.parseFixed("1.0");
        int maxGuide = GameScreen.fixedToScreenX(5);
        if (FrameSet.clipDirty) {
            graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
            FrameSet.clipDirty = false;
        }
        // point walks up the rod in world units. Each projection adds bobOffset so the rod rides
        // the boat bob.
        int[] point = {boatPosition[0], boatPosition[1], boatPosition[2]};
        projectLinePoint(linePoint, point);
        int baseX = linePoint[0];
        int baseY = linePoint[1] + bobOffset;
        int firstX = linePoint[0];
        int lastX = linePoint[0];
        int firstY = linePoint[1] + bobOffset;
        int lastY = linePoint[1] + bobOffset;
        // The line path starts handleLength along x from the rod base.
        point[0] += handleLength;
        projectLinePoint(linePoint, point);
        point[0] -= handleLength;
        int lineX = linePoint[0];
        int lineY = linePoint[1] + bobOffset;
        int angle = rodAngle;
        // lengthRatio is (rod index + 1) / 5.0, so rod 0 gives 0.2 and segments of 4.2, while rod
        // 4 gives 1.0 and segments of 5.0.
        int lengthRatio = fixedDiv(toFixed(equippedGear[0] + 1), 327680);
        int segmentLength = (((maxRodSegment - minRodSegment ^ lengthRatio) & 0x8000000) != 0
                ? -(int) ((long) (-maxRodSegment - minRodSegment) * lengthRatio >> 16)
                : (int) ((long) (maxRodSegment - minRodSegment) * lengthRatio >> 16)) + minRodSegment;
        int segment = 0;
        while (segment < 5) {
            // Each segment moves the point back by sin(angle) in y and by the sine of the shifted
            // angle in z, both times segmentLength. A copy tipDrop lower in z gives the guide
            // point on the line path.
            int dy = fixedMul(FixedMath.sin(angle), segmentLength);
            int dz = fixedMul(FixedMath.sin(4194304 + angle), segmentLength);
            point[1] -= dy;
            point[2] -= dz;
            projectLinePoint(linePoint, point);
            graphics.setColor(3880972);
            int tipX = linePoint[0];
            int tipY = linePoint[1] + bobOffset;
            point[2] -= tipDrop;
            projectLinePoint(linePoint, point);
            point[2] += tipDrop;
            int guideX = linePoint[0];
            int guideY = linePoint[1] + bobOffset;
            if (segment < 4) {
                if (segment == 0) {
                    graphics.setColor(9613474);
                    graphics.drawLine(lineX, lineY, guideX, guideY);
                    int midX = guideX + tipX >> 1;
                    int midY = guideY + tipY >> 1;
                    int size;
                    // The guide ring's diameter is the larger screen span of the segment, capped
                    // at maxGuide pixels.
                    if (Math.abs(guideX - tipX) > Math.abs(guideY - tipY)) {
                        size = Math.abs(guideX - tipX);
                    } else {
                        size = Math.abs(guideY - tipY);
                    }
                    if (size >= maxGuide) {
                        size = maxGuide;
                    }
                    graphics.drawArc(midX - (size >> 1), midY - (size >> 1), size, size, 0, 360);
                    graphics.setColor(rodColors[equippedGear[0]]);
                    graphics.drawLine(baseX - 2, baseY, tipX - 2, tipY);
                    graphics.setColor(rodColors[equippedGear[0]]);
                    graphics.drawLine(baseX - 1, baseY, tipX - 1, tipY);
                    graphics.setColor(4210752);
                    graphics.drawLine(baseX, baseY, tipX, tipY);
                    graphics.setColor(rodColors[equippedGear[0]]);
                    graphics.drawLine(baseX + 1, baseY, tipX + 1, tipY);
                    graphics.setColor(rodColors[equippedGear[0]]);
                    graphics.drawLine(baseX + 2, baseY, tipX + 2, tipY);
                    firstY = tipY;
                    firstX = tipX;
                } else {
                    graphics.setColor(9613474);
                    graphics.drawLine(lineX, lineY, guideX, guideY);
                    int midX = guideX + tipX >> 1;
                    int midY = guideY + tipY >> 1;
                    int size;
                    if (Math.abs(guideX - tipX) > Math.abs(guideY - tipY)) {
                        size = Math.abs(guideX - tipX);
                    } else {
                        size = Math.abs(guideY - tipY);
                    }
                    if (size >= maxGuide) {
                        size = maxGuide;
                    }
                    graphics.drawArc(midX - (size >> 1), midY - (size >> 1), size, size, 0, 360);
                    graphics.setColor(7020043);
                    graphics.drawLine(baseX - 1, baseY, tipX - 1, tipY);
                    graphics.setColor(7818820);
                    graphics.drawLine(baseX, baseY, tipX, tipY);
                    graphics.setColor(7020043);
                    graphics.drawLine(baseX + 1, baseY, tipX + 1, tipY);
                }
            } else {
                graphics.setColor(9613474);
                graphics.drawLine(lineX, lineY, tipX, tipY);
                graphics.setColor(7020043);
                graphics.drawLine(baseX - 1, baseY, tipX, tipY);
                graphics.setColor(7818820);
                graphics.drawLine(baseX, baseY, tipX, tipY);
                graphics.setColor(7020043);
                graphics.drawLine(baseX + 1, baseY, tipX, tipY);
                lastY = tipY;
                lastX = tipX;
            }
            angle = rodBend + angle;
            segment++;
            baseY = tipY;
            baseX = tipX;
            lineY = guideY;
            lineX = guideX;
        }
        lineTipX = baseX;
        lineTipY = baseY;
        int reelY = GameScreen.displayHeight - (reelSprite.getHeight(0) + labelPad);
        // Touch regions are built only in states 1 and 5, and the half regions only into empty
        // slots. updateBoat and processInput clear those slots, so they are rebuilt at the rod's
        // current x.
        if (Screen.sprites != null && (gameState.state == 5 || gameState.state == 1)) {
            int span = Math.abs(firstX - lastX);
            int left = Math.min(firstX, lastX);
            // While a fish is hooked, region 1 spans the rod from its first joint to the tip and
            // is widened to at least 60 px: a 40 px span gets 10 px added on each side.
            if (gameState.hookedIndex != -1) {
                int regionHeight = firstY - lastY;
                int pad = 0;
                if (span < 60) {
                    pad = 60 - span >> 1;
                }
                Screen.sprites[1] = new Region(left - pad, lastY, (pad << 1) + span, regionHeight);
            }
            int middle = (span >> 1) + left;
            reelY = GameScreen.displayHeight - (reelSprite.getHeight(0) + labelPad);
            // Without a fish, the screen above the reel splits at the rod's middle x into a left
            // steering region (2) and a right one (3).
            if (gameState.hookedIndex == -1) {
                if (Screen.sprites[2] == null) {
                    Screen.sprites[2] = new Region(0, 0, middle, reelY);
                }
                if (Screen.sprites[3] == null) {
                    Screen.sprites[3] = new Region(middle, 0, screenWidth - middle, reelY);
                }
            }
        }
        int reelX = GameScreen.displayWidth - (reelSprite.getWidth(0) + labelMargin);
        // The reel region (0) is added in states 5 and 6.
        if (Screen.sprites != null && (gameState.state == 5 || gameState.state == 6) && Screen.sprites[0] == null) {
            System.out.println("reel");
            Screen.sprites[0] = new Region(reelX, reelY, reelSprite.getWidth(0), reelSprite.getHeight(0));
        }
        reelSprite.draw(graphics, reelFrame, reelX, reelY);
    }

    // Weight in ounces as "pounds lb ounces oz"
    public static String formatWeight(int ounces) {
        // For 37 ounces the result is "2", then "5" with the unit strings. For 32 it is only "2"
        // with the pound unit, because the ounce part is added only when positive.
        formattedWeight = "" + ounces / 16 + " " + Localization.getString(194);
        if (ounces % 16 > 0) {
            formattedWeight = formattedWeight + " " + ounces % 16 + " " + Localization.getString(195);
        }
        return formattedWeight;
    }

    public static void resetState() {
        gameState.start();
    }

    /**
     * Draws the energy gauge on the left from gameState.getStrength and the tension gauge on the
     * right from getTension, both sliding in from 20 scaled pixels beyond their screen edges.
     * While strength is above 0, it also draws the arrow for gameState.struggleSide with its touch
     * region.
     */
    private void drawGauges(Graphics graphics) {
        int iconX = labelMargin;
        int iconY = gaugeRect.y - gaugeIcon.getHeight(0) - 6 - GameScreen.fixedToScreenY(10);
        gaugeIcon.draw(graphics, 0, iconX, iconY);
        int energyX = iconX + (gaugeIcon.getWidth(0) - energyGauge.getWidth(0)) / 2;
        drawGauge(graphics, energyGauge, -GameScreen.fixedToScreenX(20), energyX + 3, gameState.getStrength(), false);
        int tensionIconX = screenWidth - labelMargin - gaugeIcon.getWidth(1);
        gaugeIcon.draw(graphics, 1, tensionIconX, iconY);
        int tensionX = tensionIconX + (gaugeIcon.getWidth(1) - tensionGauge.getWidth(0)) / 2;
        int tension = gameState.getTension();
        drawGauge(graphics, tensionGauge, GameScreen.fixedToScreenX(20) + screenWidth, tensionX + 3, tension, true);
        int boatHeight = 0;
        if (backgroundLayers[4] != null) {
            boatHeight = backgroundLayers[4].getHeight();
        }
        if (gameState.getStrength() > 0) {
            // reelAngle is 16.16; its whole part is clamped to a valid frame of the arrow sprite.
            int frame = toInt(gameState.reelAngle);
            if (frame < 0) {
                frame = 0;
            } else if (frame > downArrowSprite.frameCount - 1) {
                frame = downArrowSprite.frameCount - 1;
            }
            // Arrow regions are twice the sprite size: down is slot 4, right slot 3 and left slot
            // 2. In state 6, onTouch maps them to keys 8, 4 and 2, and processInput clears these
            // slots each frame so the regions follow the arrow.
            if (gameState.struggleSide == 0) {
                downArrowSprite.draw(graphics, frame, (screenWidth >> 1) - (downArrowSprite.getWidth(0) >> 1),
                        screenHeight - (downArrowSprite.getHeight(0) + boatHeight));
                if (Screen.sprites[4] == null) {
                    Screen.sprites[4] = new Region((screenWidth >> 1) - downArrowSprite.getWidth(0),
                            screenHeight - (boatHeight + downArrowSprite.getHeight(0)
                                    + (downArrowSprite.getHeight(0) >> 1)),
                            downArrowSprite.getWidth(0) << 1, downArrowSprite.getHeight(0) << 1);
                }
            } else if (gameState.struggleSide == 1) {
                rightArrowSprite.draw(graphics, frame,
                        (screenWidth >> 1) - (rightArrowSprite.getWidth(0) >> 1) + rightArrowSprite.getWidth(0),
                        screenHeight - ((rightArrowSprite.getHeight(0) << 1) + boatHeight));
                if (Screen.sprites[3] == null) {
                    Screen.sprites[3] = new Region(screenWidth >> 1,
                            screenHeight - (boatHeight + (rightArrowSprite.getHeight(0) << 1)
                                    + (rightArrowSprite.getHeight(0) >> 1)),
                            rightArrowSprite.getWidth(0) << 1, rightArrowSprite.getHeight(0) << 1);
                }
            } else if (gameState.struggleSide == 2) {
                leftArrowSprite.draw(graphics, frame,
                        (screenWidth >> 1) - (leftArrowSprite.getWidth(0) >> 1) - leftArrowSprite.getWidth(0),
                        screenHeight - ((leftArrowSprite.getHeight(0) << 1) + boatHeight));
                if (Screen.sprites[2] == null) {
                    Screen.sprites[2] = new Region((screenWidth >> 1) - (leftArrowSprite.getWidth(0) << 1),
                            screenHeight - (boatHeight + (leftArrowSprite.getHeight(0) << 1)
                                    + (leftArrowSprite.getHeight(0) >> 1)),
                            rightArrowSprite.getWidth(0) << 1, rightArrowSprite.getHeight(0) << 1);
                }
            }
        }
    }

    /**
     * Writes state 10 straight into the field rather than through setState or forceState.
     */
    public static void onTimeUp() {
        gameState.state = 10;
    }

    /**
     * Builds the ticker text from a catch weight in ounces. Day 2 shows only the catch; other days
     * also show the median total.
     */
    public static void setFormattedStatus(int weight) {
        formattedCatch = formatWeight(weight);
        formattedMedian = formatWeight(FishManager.lastMedian);
        if (CompetitionScreen.day == 2) {
            statusText = CompetitionScreen.getDayLabel() + " " + Localization.getString(296) + "...  "
                    + Localization.getString(297) + ": " + formattedCatch + "   ";
        } else {
            statusText = CompetitionScreen.getDayLabel() + " " + Localization.getString(296) + "...  "
                    + Localization.getString(298) + ": " + formattedCatch + "   " + Localization.getString(299)
                    + ": " + formattedMedian + " ";
        }
        statusTextWidth = fontSmall.measureText(statusText);
        // A running ticker keeps its position; it restarts at the right edge only if its x has
        // gone negative.
        if (statusTextX < 0) {
            statusTextX = GameScreen.displayWidth;
        }
    }

    /**
     * Draws everything above the scene except the pause menu. That covers the charge gauge,
     * per-state HUD text and gauges, the ticker, clock and rank, then either the pause and menu
     * icons or the open overlay (icon menu, lure list or catch list). paint calls it only when
     * uiState is not 1.
     */
    private void drawOverlay(Graphics graphics) {
        if (charging) {
            // While charging, the energy gauge shows castPower at a fixed x, because both slide
            // ends are equal.
            int x = labelMargin + (gaugeIcon.getWidth(0) - energyGauge.getWidth(0)) / 2;
            drawGauge(graphics, energyGauge, x + 3, x + 3, castPower, false);
        }
        boolean panelsHidden;
        // HUD panels are hidden whenever any overlay or menu is open.
        if (uiState != 3 && uiState != 4) {
            panelsHidden = false;
        } else {
            panelsHidden = true;
        }
        if (isMenuOpen()) {
            panelsHidden = true;
        }
        switch (gameState.state) {
            case 0:
            case 9:
            case 11:
            case 12:
                if (!panelsHidden) {
                    hud.paint(graphics);
                    drawPressKey(graphics, blinkOn);
                }
                break;
            case 1:
            case 2:
                if (!panelsHidden) {
                    hud.paint(graphics);
                }
                break;
            case 5:
                // In state 5, the hook-set text appears once gameState reports the hook set.
                if (gameState.isHookSet() && !panelsHidden) {
                    drawCentered(graphics, fontLarge, Localization.getString(150),
                            GameScreen.fixedToScreenY(60));
                }
                break;
            case 6: {
                int textY = GameScreen.fixedToScreenY(60);
                boolean showHint = !panelsHidden;
                if (!panelsHidden) {
                    // Above 0.75 tension, a warning replaces the hint and two extra lines blink.
                    // Otherwise, during the first 4.0 of elapsed time, a start text blinks, and
                    // the hint shows below.
                    if (gameState.getTension() > FixedMath.parseFixed("0.75")) {
                        drawCentered(graphics, fontLarge, Localization.getString(149), textY);
                        drawCentered(graphics, fontLarge, Localization.getString(149), textY);
                        if (blinkOn) {
                            drawCentered(graphics, fontSmall, Localization.getString(157),
                                    GameScreen.fixedToScreenY(32) + textY);
                            drawCentered(graphics, fontSmall, Localization.getString(158),
                                    GameScreen.fixedToScreenY(32) + textY + fontSmall.getLineHeight());
                        }
                        showHint = false;
                    } else if (gameState.elapsed < 262144 && blinkOn) {
                        drawCentered(graphics, fontLarge, Localization.getString(200), textY);
                    }
                    if (showHint) {
                        drawCentered(graphics, fontSmall, Localization.getString(203),
                                GameScreen.fixedToScreenY(32) + textY);
                        drawCentered(graphics, fontSmall, Localization.getString(204),
                                textY + GameScreen.fixedToScreenY(32) + fontSmall.getLineHeight());
                    }
                }
                // The gauges are drawn in state 6 even while panels are hidden.
                drawGauges(graphics);
                break;
            }
            case 8:
            case 13:
                if (!panelsHidden) {
                    hud.paint(graphics);
                    drawPressKey(graphics, blinkOn);
                }
                break;
            case 10:
                if (!panelsHidden) {
                    hud.paint(graphics);
                    // Arcade results show the score columns once showHighScores has filled them.
                    if (MenuScreen.playMode == 0 && resultsShown) {
                        panels[0].paint(graphics);
                        panels[1].paint(graphics);
                    }
                    drawPressKey(graphics, blinkOn);
                }
                break;
            default:
                break;
        }
        drawStatusText(graphics);
        drawTime(graphics);
        drawCatchInfo(graphics);
        // With no overlay, active states show the pause icon (soft key 1) at the top right. In
        // non-arcade modes it sits lower to clear the rank line. State 1 also shows the menu icon
        // (soft key 0) at the bottom left.
        if (!isMenuOpen()) {
            if (isActiveState()) {
                int pauseX = screenWidth - pauseMenuSprite.getWidth(0) - (labelMargin << 1);
                int pauseY;
                if (MenuScreen.playMode == 0) {
                    pauseY = (labelPad << 1) + fontSmall.getLineHeight();
                } else {
                    pauseY = (labelPad << 2) + (fontSmall.getLineHeight() << 1);
                }
                if (Screen.softKeys[1] == null) {
                    Screen.softKeys[1] = new Region(pauseX - labelMargin, pauseY - labelPad,
                            pauseMenuSprite.getWidth(0) + (labelMargin << 1),
                            pauseMenuSprite.getHeight(0) + (labelPad << 1));
                }
                pauseMenuSprite.draw(graphics, 0, pauseX, pauseY);
                if (gameState.state == 1) {
                    int iconX = labelMargin;
                    int iconY = screenHeight - gameIconSprite.getHeight(0) - labelPad;
                    gameIconSprite.draw(graphics, 0, iconX, iconY);
                    if (Screen.softKeys[0] == null) {
                        Screen.softKeys[0] = new Region(iconX - labelMargin, iconY - labelPad,
                                gameIconSprite.getWidth(0) + (labelMargin << 1),
                                gameIconSprite.getHeight(0) + (labelPad << 1));
                    }
                }
            }
        } else if (uiState == 2) {
            // In the icon menu, icons slide up from the bottom left together. fixedDiv(menuSlide,
            // 0.25) turns the slide into 0..1, so at menuSlide 8192 each icon is halfway from the
            // closed row to its stacked slot. Icon touch regions are made only once the menu is
            // fully open.
            if (Screen.sprites == null) {
                Screen.sprites = new Region[gameIconSprite.frameCount];
            }
            for (int i = gameIconSprite.frameCount - 1; i >= 0; i--) {
                int iconX = labelMargin;
                int closedY = screenHeight - gameIconSprite.getHeight(0) - labelPad;
                int openY = screenHeight - (gameIconSprite.getHeight(0) + labelPad) * (i + 1);
                int iconY = FixedMath.lerp(fixedDiv(menuSlide, 16384), closedY, openY);
                gameIconSprite.draw(graphics, i, iconX, iconY);
                if (Screen.sprites[i] == null && menuSlide >= 16384) {
                    Screen.sprites[i] = new Region(iconX, iconY, gameIconSprite.getWidth(0),
                            gameIconSprite.getHeight(0));
                }
            }
            // The selected icon gets a frame. Index i sits i+1 icon heights above the bottom, so
            // moving to a higher index moves up.
            if (selectedMenuIndex >= 0 && menuSlide >= 16384) {
                int iconX = labelMargin;
                int iconY = screenHeight - (gameIconSprite.getHeight(0) + labelPad) * (selectedMenuIndex + 1);
                ImageFilters.setArgbColor(graphics, 268435455);
                graphics.drawRect(iconX - 1, iconY - 1, gameIconSprite.getWidth(selectedMenuIndex) + 2,
                        gameIconSprite.getHeight(selectedMenuIndex) + 2);
            }
            menuInfoPanel.paint(graphics);
        } else if (uiState == 3) {
            // The lure list stacks owned lure icons upward from the bottom, beside the lure panel,
            // with the selected one on a filled background and framed. Its touch regions are the
            // list indices that onTouch compares with selectedLure.
            drawPanel(graphics, lurePanel);
            lurePanel.paint(graphics);
            int bottomGap = GameScreen.fixedToScreenY(12);
            short iconWidth = lureIcon.getWidth(0);
            short iconHeight = lureIcon.getHeight(0);
            int listHeight = (iconHeight + 2) * lureCount;
            int listX = labelMargin;
            ImageFilters.drawGrid(graphics, 0, listX, screenHeight - (listHeight + bottomGap), iconWidth, listHeight);
            if (FrameSet.clipDirty) {
                graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                FrameSet.clipDirty = false;
            }
            if (Screen.sprites == null) {
                Screen.sprites = new Region[lureCount];
            }
            for (int i = 0; i < lureCount; i++) {
                int iconY = screenHeight - bottomGap - (iconHeight + 2) * (i + 1);
                if (i == selectedLure) {
                    graphics.setColor(0);
                    graphics.fillRect(listX, iconY, iconWidth, iconHeight);
                }
                lureIcon.draw(graphics, lureOrder[i], listX, iconY);
                if (Screen.sprites[i] == null) {
                    Screen.sprites[i] = new Region(listX, iconY, lureIcon.getWidth(0), lureIcon.getHeight(0));
                }
                if (i == selectedLure) {
                    graphics.setColor(16777215);
                    graphics.drawRect(listX - 1, iconY - 1, iconWidth + 2, iconHeight + 1);
                }
            }
            short softKeyY = MenuScreen.instance.menuRoot.bounds.y;
            ScreenManager.drawMessageBox(graphics, 1, Localization.getString(94), softKeyY,
                    ScreenManager.bottomMargin, 2);
        } else if (uiState == 4) {
            drawPanel(graphics, catchListPanel);
            catchListPanel.paint(graphics);
            short softKeyY = MenuScreen.instance.menuRoot.bounds.y;
            ScreenManager.drawMessageBox(graphics, 1, Localization.getString(94), softKeyY,
                    ScreenManager.bottomMargin, 2);
        }
    }

    /**
     * Fills every gear slot with FishingShop.lastOwnedIndex for that slot.
     */
    public static void equipBestGear() {
        for (int i = 0; i < equippedGear.length; i++) {
            equippedGear[i] = FishingShop.lastOwnedIndex(i);
        }
    }

    /**
     * Sets all in-game menu texts from Localization and reuses the front-end sound and vibration
     * toggle labels. It refreshes the quit prompt, and in states 1 and 12 it rebuilds the HUD with
     * the same text onStateChanged builds.
     */
    public static void buildMenus() {
        TextRenderer font = ScreenManager.titleFont;
        titleItem.childLayer = new TextLabel(ScreenManager.menuFont, Localization.getString(119));
        optionsItem.childLayer = new TextLabel(font, Localization.getString(16));
        quitItem.childLayer = new TextLabel(font, Localization.getString(122));
        resumeItem.childLayer = new TextLabel(font, Localization.getString(123));
        mainMenu.update();
        optionsTitleItem.childLayer = new TextLabel(ScreenManager.menuFont, Localization.getString(16));
        soundItem.childLayer = MenuScreen.soundToggle.childLayer;
        vibrationItem.childLayer = MenuScreen.vibrationToggle.childLayer;
        optionsMenu.update();
        quitPanel.clear();
        quitPanel.setText(font, Localization.getString(80));
        quitPanel.update();
        switch (gameState.state) {
            case 1:
                hud.clear();
                // The hint is laid out with layoutFlags 1, then layoutFlags goes back to 3 for the
                // texts added later.
                hud.layoutFlags = 1;
                hud.setText(fontSmall, "\n\n" + Localization.getString(161));
                hud.update();
                hud.layoutFlags = 3;
                break;
            case 12:
                hud.clear();
                hud.setText(fontLarge, Localization.getString(148) + "\n");
                if (gameState.getLineStrain() >= 65536) {
                    hud.setText(fontSmall, Localization.getString(163));
                } else {
                    hud.setText(fontSmall, Localization.getString(164));
                }
                hud.update();
                break;
            default:
                break;
        }
    }

    public static void stopMusic() {
        SoundManager.stopIfZero(0);
    }

    /**
     * Loads only the layers that are still null, except slot 2, which is reloaded whenever the
     * index differs from cachedBgIndex. A failure loading the second sky is ignored, leaving slot
     * 1 null, which paint checks before using it.
     */
    private void loadBackground(int background) {
        if (backgroundLayers[0] == null) {
            backgroundLayers[0] = ImageArchive.findImage("/bg-scrolling-sky.png");
        }
        try {
            if (backgroundLayers[1] == null) {
                backgroundLayers[1] = ImageArchive.findImage("/bg-scrolling-sky2.png");
            }
        } catch (Exception ex) {}
        if (backgroundLayers[3] == null) {
            backgroundLayers[3] = ImageArchive.findImage("/bg-generic-water.png");
        }
        if (backgroundLayers[4] == null) {
            backgroundLayers[4] = ImageArchive.findImage("/boat_front.png");
        }
        if (backgroundLayers[2] == null || cachedBgIndex != background) {
            // The old location image is unreferenced before the next one loads.
            backgroundLayers[2] = null;
            backgroundLayers[2] = ImageArchive.findImage("/bg_" + background + ".png");
            cachedBgIndex = background;
        }
    }

    /**
     * Lowers rodAngle by amount but not below rodAngleMin: 150.0 lowered by 20.0 gives 140.0.
     */
    private static void lowerRod(int amount) {
        rodAngle = rodAngle - amount > rodAngleMin ? rodAngle - amount : rodAngleMin;
    }

    /**
     * False only in state 10.
     */
    public static boolean isGameInProgress() {
        return gameState.state != 10;
    }

    /**
     * Fills the HUD and both score columns from table 2 of GameApp.hiscores. A qualifying session
     * score is inserted under a fixed name string, found again by score and name so the player's
     * row can be marked, and all data is saved. The HUD moves up two lines, which state 10 undoes
     * when leaving.
     */
    public static void showHighScores() {
        hud.clear();
        panels[0].clear();
        panels[1].clear();
        ScoreTable scores = GameApp.hiscores;
        if (scores != null) {
            // The last digit of the stored score carries the location
            int entryScore = score + locationIndex + 1;
            // A rank of -1 skips insertion, and the table is shown unmarked.
            int rank = scores.findRank(2, entryScore);
            int count = scores.count(2);
            if (rank != -1) {
                scores.insertScore(2, entryScore, Localization.getString(321));
                rank = 0;
                // Searches the first count rows for the inserted entry. rank ends at its row, or
                // -1 if no row matches both score and name.
                while (true) {
                    if (rank < count) {
                        if (entryScore != scores.getScore(2, rank)
                                || scores.getName(2, rank).compareTo(Localization.getString(321)) != 0) {
                            rank++;
                            continue;
                        }
                    } else {
                        rank = -1;
                    }
                    GameApp.saveAll();
                    break;
                }
            }
            hud.setText(fontSmall, " " + Localization.getString(322) + "\n\n");
            hud.bounds.y -= fontSmall.getLineHeight() << 1;
            for (int i = 0; i < count; i++) {
                // The player's row gets a marker before the name and a suffix after it.
                if (i == rank) {
                    panels[0].setText(fontSmall, "> ");
                }
                panels[0].setText(fontSmall, scores.getName(2, i));
                int entry = scores.getScore(2, i);
                // The location digit is dropped for display, so a stored 1233 shows as 1230.
                int shown = entry - entry % 10;
                panels[1].setText(fontSmall, "" + shown + "\n");
                if (i == rank) {
                    panels[0].setText(fontSmall, " < - " + Localization.getString(323) + "\n");
                } else {
                    panels[0].setText(fontSmall, "\n");
                }
            }
        }
        hud.update();
        panels[0].update();
        panels[1].update();
        resultsShown = true;
    }

    /**
     * Raises rodAngle by amount but not above rodAngleMax: 180.0 raised by 20.0 gives 185.0.
     */
    private static void raiseRod(int amount) {
        rodAngle = rodAngle + amount < rodAngleMax ? rodAngle + amount : rodAngleMax;
    }

    private static boolean heldBeforePress(int mask) {
        return (keysBeforePress & mask) != 0;
    }

    public static int getLureIndex() {
        return equippedGear[3];
    }

    /**
     * Compares the hooked fish's weight with the line's break strength. The rod bonus percent
     * raises the line's pound rating, and × 16 turns it into ounces. A 10 lb line on a 20% rod
     * gives 1.2 × 10 = 12 lb = 192, so a weight of 96 gives 0.5. The result is held to 0..1.0, and
     * is 0 when nothing is hooked.
     */
    public static int getLineStrain() {
        int strain;
        if (gameState.isHooked()) {
            int rodBonus = fixedDiv(toFixed(rodTensionTable[equippedGear[0]]), 6553600) + 65536;
            int breakWeight = fixedMul(toFixed(lineWeightTable[equippedGear[2]]), rodBonus) << 4;
            strain = fixedDiv(toFixed(gameState.getWeight()), breakWeight);
            if (strain < 0) {
                strain = 0;
            } else if (strain > 65536) {
                strain = 65536;
            }
        } else {
            strain = 0;
        }
        return strain;
    }

    private static boolean isMenuOpen() {
        return uiState != 0;
    }

    /**
     * Shows the selected lure's name and description with one status line: one string when it is
     * equipped, one in state 1, and another otherwise. This matches processInput, which equips a
     * lure only in state 1.
     */
    private static void showLureMenu() {
        lurePanel.clear();
        lurePanel.setText(fontLarge, Localization.getString(126) + "\n\n");
        int lure = lureOrder[selectedLure];
        lurePanel.setText(fontSmall, FishingShop.itemName(3, lure) + "\n\n");
        lurePanel.setText(fontSmall, FishingShop.itemDescription(3, lure) + "\n\n");
        if (equippedGear[3] == lure) {
            lurePanel.setText(fontSmall, Localization.getString(129));
        } else if (gameState.state == 1) {
            lurePanel.setText(fontSmall, Localization.getString(128));
        } else {
            lurePanel.setText(fontSmall, Localization.getString(130));
        }
        lurePanel.update();
    }

    private static boolean isTimeUp() {
        return gameTimeMs == 0;
    }

    /**
     * False in the intro, result and prompt states (0 and 8 to 12), where the pause key is ignored
     * and the pause icon is hidden; state 13 counts as active.
     */
    private static boolean isActiveState() {
        boolean active;
        switch (gameState.state) {
            case 0:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                active = false;
                break;
            default:
                active = true;
                break;
        }
        return active;
    }

    /**
     * Shows mainMenu as the pause menu. The cheat item's visibility follows
     * GameScreen.cheatEnabled, the menu is laid out again for its new height, and changeScreen
     * makes it active.
     */
    private void openPauseMenu() {
        SoundManager.stopIfZero(1);
        cheatItem.hidden = !GameScreen.cheatEnabled;
        layoutMenu(mainMenu);
        changeScreen(mainMenu, true);
        showingQuitConfirm = false;
        uiState = 1;
    }

    /**
     * Steers the boat's x with keys 2 and 4 using the speed, acceleration and bounds of the
     * current state, then applies edge damping, movement, friction and clamping, in that order.
     */
    private static void updateBoat() {
        int maxSpeed = idleMaxSpeed;
        int accel = idleAccel;
        int minX = -boatRange;
        int maxX = boatRange;
        // In state 6 the boat stays within fightRange of gameState.savedX. In state 5 it stays
        // within sinkRange of the hook and also inside ±boatRange.
        if (gameState.state == 6) {
            maxSpeed = fightMaxSpeed;
            accel = fightAccel;
            minX = gameState.savedX - fightRange;
            maxX = gameState.savedX + fightRange;
        } else if (gameState.state == 5) {
            maxSpeed = sinkMaxSpeed;
            accel = sinkAccel;
            if (minX <= hookPosition[0] - sinkRange) {
                minX = hookPosition[0] - sinkRange;
            }
            if (maxX >= hookPosition[0] + sinkRange) {
                maxX = hookPosition[0] + sinkRange;
            }
        }
        int frameStep = Application.frameAdvance;
        boolean steering = false;
        // No steering while the cast flies (state 4); the boat still coasts and slows.
        if (gameState.state != 4) {
            if (Screen.checkKeyHeld(2)) {
                if ((boatVelocity -= fixedMul(accel, frameStep)) < -maxSpeed) {
                    boatVelocity = -maxSpeed;
                }
                // Steering clears the half-screen regions so drawRod rebuilds them at the rod's
                // new x.
                Screen.sprites[2] = null;
                Screen.sprites[3] = null;
                // A key that was already down before the current press clears the key state after
                // one step.
                if (heldBeforePress(2)) {
                    GameScreen.clearKeyState();
                }
                steering = true;
            }
            if (Screen.checkKeyHeld(4)) {
                if ((boatVelocity += fixedMul(accel, frameStep)) > maxSpeed) {
                    boatVelocity = maxSpeed;
                }
                steering = true;
                Screen.sprites[2] = null;
                Screen.sprites[3] = null;
                if (heldBeforePress(4)) {
                    GameScreen.clearKeyState();
                }
            }
        }
        int velocity = boatVelocity;
        // Moving outward inside the last boatEdgeZone scales the speed by the part of the zone
        // still ahead, at least 0.125. With edge 14.5, an x of 15.25 is halfway into the zone and
        // moves at half speed. boatVelocity itself is not changed.
        int edge = boatRange - boatEdgeZone;
        if (boatPosition[0] > edge && boatVelocity > 0) {
            int scale = 65536 - fixedDiv(boatPosition[0] - edge, boatEdgeZone);
            if (scale < 8192) {
                scale = 8192;
            } else if (scale > 65536) {
                scale = 65536;
            }
            velocity = fixedMul(scale, velocity);
        } else if (boatPosition[0] < -edge && boatVelocity < 0) {
            int scale = 65536 - fixedDiv(-boatPosition[0] - edge, boatEdgeZone);
            if (scale < 8192) {
                scale = 8192;
            } else if (scale > 65536) {
                scale = 65536;
            }
            velocity = fixedMul(scale, velocity);
        }
        boatPosition[0] = fixedMul(velocity, frameStep) + boatPosition[0];
        // Without input, friction of accel per step pulls the speed to 0 without reversing it.
        if (!steering) {
            if (boatVelocity > 0) {
                if ((boatVelocity -= fixedMul(accel, frameStep)) < 0) {
                    boatVelocity = 0;
                }
            } else if (boatVelocity < 0 && (boatVelocity = fixedMul(accel, frameStep) + boatVelocity) > 0) {
                boatVelocity = 0;
            }
        }
        // Hitting a bound stops the boat.
        if (boatPosition[0] < minX) {
            boatPosition[0] = minX;
            boatVelocity = 0;
        } else if (boatPosition[0] > maxX) {
            boatPosition[0] = maxX;
            boatVelocity = 0;
        }
    }

    /**
     * Speed of the equipped reel as 16.16.
     */
    private static int getReelSpeed() {
        return toFixed(reelSpeedTable[equippedGear[1]]);
    }

    /**
     * Puts boat and hook back at startPosition with no speed, raises the rod fully, straightens
     * it, asks for a rope reseed and clears effects and keys. It runs on entering states 1 and 12
     * and from prepareLocation.
     */
    private void resetLine() {
        effects.clearAll();
        rodAngle = rodAngleMax;
        rodBend = 0;
        hookVelocity[2] = 0;
        hookVelocity[1] = 0;
        hookVelocity[0] = 0;
        hookPosition[0] = startPosition[0];
        hookPosition[1] = startPosition[1];
        hookPosition[2] = startPosition[2];
        boatPosition[0] = startPosition[0];
        boatPosition[1] = startPosition[1];
        boatPosition[2] = startPosition[2];
        boatVelocity = 0;
        trailSegment = GameScreen.fixedToScreenY(393216);
        resetTrail = true;
        lineTaut = false;
        GameScreen.clearKeyState();
    }

    /**
     * Help text for the icon under selectedMenuIndex, 0 to 3; other indices show only the heading.
     */
    private static void showMenuHelp() {
        menuInfoPanel.clear();
        menuInfoPanel.setText(fontSmall, Localization.getString(5) + ":\n");
        switch (selectedMenuIndex) {
            case 0:
                menuInfoPanel.setText(fontSmall, Localization.getString(6));
                break;
            case 1:
                menuInfoPanel.setText(fontSmall, Localization.getString(7));
                break;
            case 2:
                menuInfoPanel.setText(fontSmall, Localization.getString(8));
                break;
            case 3:
                menuInfoPanel.setText(fontSmall, Localization.getString(9));
                break;
            default:
                break;
        }
        menuInfoPanel.update();
    }

    /**
     * Saves unless no mode is selected (-1), closes all overlays and returns the front-end menu to
     * its main menu.
     */
    private static void quitToMenu() {
        if (MenuScreen.selectedMode != -1) {
            GameApp.saveAll();
        }
        uiState = 0;
        GameApp.frontEndMenu.changeScreen(MenuScreen.mainMenu, true);
    }

    /**
     * Starts an arcade round at a location. catchHistory is allocated with one 50-slot row on the
     * first run only, the lake is prepared, totals reset and gear taken from equipTables. The
     * round then opens in state 0, replacing the state 1 set by prepareLocation.
     */
    public final void startArcade(int location) {
        locationIndex = location;
        score = 0;
        biggestCatch = 0;
        if (firstRun) {
            FishManager.catchHistory = new int[1][50];
        }
        prepareLocation(arcadeLocations[locationIndex]);
        totalWeight = 0;
        fishCaught = 0;
        biggestCatch = 0;
        for (int i = 0; i < equipTables.length; i++) {
            equippedGear[i] = equipTables[i][locationIndex];
        }
        setStatusText("");
        gameState.setState(0);
        firstRun = false;
    }

    /**
     * Draws back to front: scrolling sky, water through effects, the location background, fish,
     * the line, effects layer 0, the boat front, then the rod and effects layer 1 when no overlay
     * is open, and finally the pause menu or drawOverlay. Scene layers scroll with pan, and the
     * boat and rod add the bob offset computed here.
     */
    @Override
    public final void paint(Graphics graphics) {
        if (!isMenuOpen()) {
            // The sky drifts 0.2 per frame in doubled units, since the draw x is halved, and wraps
            // after about one image width. It stands still while a menu is open.
            skyOffset += FixedMath.parseFixed("0.2");
            if (skyOffset > toFixed((backgroundLayers[0].getWidth() << 1) - 1)) {
                skyOffset = 0;
            }
        }
        int skyX = toInt(-skyOffset);
        // When the starting x is odd and the second sky is loaded, that image is drawn in its
        // place.
        boolean alternate = (skyX & 1) != 0 && backgroundLayers[1] != null;
        for (; skyX < GameScreen.displayWidth << 1; skyX += (backgroundLayers[0].getWidth() << 1) - 1) {
            if (alternate) {
                graphics.drawImage(backgroundLayers[1], skyX / 2, -5, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(backgroundLayers[0], skyX / 2, -5, Graphics.TOP | Graphics.LEFT);
            }
        }
        int horizon = backgroundLayers[2].getHeight() + 0;
        // Each scene layer scrolls by pan × (its width - display width). A 400 px layer on a 240
        // px display sits at x -80 at pan 0.5, so wider layers move further.
        int waterX = -toInt(fixedMul(pan, toFixed(backgroundLayers[3].getWidth() - GameScreen.displayWidth)));
        int waterOffset = GameScreen.fixedToScreenY(32);
        Image water = backgroundLayers[3];
        int waterScale = FixedMath.parseFixed("1.0");
        effects.drawTiled(graphics, water, waterX, horizon - waterOffset, 0, waterScale, isMenuOpen());
        int landX = -toInt(fixedMul(pan, toFixed(backgroundLayers[2].getWidth() - GameScreen.displayWidth)));
        graphics.drawImage(backgroundLayers[2], landX, 0, Graphics.TOP | Graphics.LEFT);
        // Fish are drawn as projected shapes. Fish whose state is 3 are skipped, as is the hooked
        // fish while its splash is visible.
        for (int i = 0; i < gameState.fishCount; i++) {
            if (gameState.states[i] != 3
                    && (!effects.splashActive || !effects.splashVisible || gameState.hookedIndex != i)) {
                int shade = gameState.bobShade[i];
                int nearColor = ImageFilters.blendColor(shade, 2372412, 1911088);
                int farColor = ImageFilters.blendColor(shade, 4482163, 2965835);
                // Depth from FishManager.minY to maxY, held to 0..1.0, blends between two shades
                // set by bobShade, so the color changes with the fish's y.
                int depth = fixedDiv(gameState.positions[i][1] - FishManager.minY,
                        FishManager.maxY - FishManager.minY);
                if (depth < 0) {
                    depth = 0;
                } else if (depth > 65536) {
                    depth = 65536;
                }
                graphics.setColor(ImageFilters.blendColor(depth, nearColor, farColor));
                int heading = gameState.headings[i];
                int length = gameState.fishSizes[i][1];
                int width = gameState.fishSizes[i][0];
                int sin = FixedMath.sin(heading);
                int cos = FixedMath.sin(heading + 4194304);
                // tailSwing is half of width × sin(wiggle), bending the tail corners sideways as
                // the fish wiggles.
                int tailSwing = fixedMul(width, FixedMath.sin(gameState.wiggle[i])) >> 1;
                // Corners 0 and 1 are the head, ±width across the heading at +length. Corners 2
                // and 3 are the tail at -length, half as wide and shifted by tailSwing. Only
                // corner 0 writes z, which is 0.
                for (int corner = 0; corner < 4; corner++) {
                    switch (corner) {
                        case 0:
                            cornerOffset[0] = fixedMul(cos, length) + fixedMul(sin, width);
                            cornerOffset[1] = fixedMul(sin, length) - fixedMul(cos, width);
                            cornerOffset[2] = 0;
                            break;
                        case 1:
                            cornerOffset[0] = fixedMul(cos, length) + fixedMul(sin, -width);
                            cornerOffset[1] = fixedMul(sin, length) - fixedMul(cos, -width);
                            break;
                        case 2:
                            cornerOffset[0] = fixedMul(cos, -length) + fixedMul(sin, tailSwing - (width >> 1));
                            cornerOffset[1] = fixedMul(sin, -length) - fixedMul(cos, tailSwing - (width >> 1));
                            break;
                        case 3:
                            cornerOffset[0] = fixedMul(cos, -length) + fixedMul(sin, (width >> 1) + tailSwing);
                            cornerOffset[1] = fixedMul(sin, -length) - fixedMul(cos, (width >> 1) + tailSwing);
                            break;
                        default:
                            break;
                    }
                    pointScratch[0] = cornerOffset[0] + gameState.positions[i][0];
                    pointScratch[1] = cornerOffset[1] + gameState.positions[i][1];
                    pointScratch[2] = cornerOffset[2] + gameState.positions[i][2];
                    projectLinePoint(screenScratch, pointScratch);
                    cornerPoints[corner][0] = screenScratch[0];
                    cornerPoints[corner][1] = screenScratch[1];
                }
                // The body quad is two triangles, capped with circles whose diameters are the head
                // and tail edge lengths, then a fin of two triangles behind the tail.
                graphics.fillTriangle(cornerPoints[0][0], cornerPoints[0][1], cornerPoints[1][0], cornerPoints[1][1],
                        cornerPoints[2][0], cornerPoints[2][1]);
                graphics.fillTriangle(cornerPoints[0][0], cornerPoints[0][1], cornerPoints[2][0], cornerPoints[2][1],
                        cornerPoints[3][0], cornerPoints[3][1]);
                int headX = cornerPoints[0][0] + cornerPoints[1][0] >> 1;
                int headY = cornerPoints[0][1] + cornerPoints[1][1] >> 1;
                int tailX = cornerPoints[2][0] + cornerPoints[3][0] >> 1;
                int tailY = cornerPoints[2][1] + cornerPoints[3][1] >> 1;
                int headDx = cornerPoints[0][0] - cornerPoints[1][0];
                int headDy = cornerPoints[0][1] - cornerPoints[1][1];
                int headSize = toInt(FixedMath.sqrt(toFixed(headDx * headDx) + toFixed(headDy * headDy)));
                graphics.fillArc(headX - (headSize >> 1), headY - (headSize >> 1), headSize, headSize, 0, 360);
                int tailDx = cornerPoints[2][0] - cornerPoints[3][0];
                int tailDy = cornerPoints[2][1] - cornerPoints[3][1];
                int tailSize = toInt(FixedMath.sqrt(toFixed(tailDx * tailDx) + toFixed(tailDy * tailDy)));
                graphics.fillArc(tailX - (tailSize >> 1), tailY - (tailSize >> 1), tailSize, tailSize, 0, 360);
                int sideX = cornerPoints[2][0] - cornerPoints[0][0];
                int sideY = cornerPoints[2][1] - cornerPoints[0][1];
                int otherSideX = cornerPoints[3][0] - cornerPoints[1][0];
                int otherSideY = cornerPoints[3][1] - cornerPoints[1][1];
                int finX = fixedMul(sideX + otherSideX, FixedMath.parseFixed("0.2"));
                int finY = fixedMul(sideY + otherSideY, FixedMath.parseFixed("0.2"));
                int otherFinX = (otherSideX >> 1) + tailX;
                int otherFinY = (otherSideY >> 1) + tailY;
                int finTipX = finX + tailX;
                int finTipY = finY + tailY;
                graphics.fillTriangle((sideX >> 1) + tailX, (sideY >> 1) + tailY, finTipX, finTipY, tailX, tailY);
                graphics.fillTriangle(finTipX, finTipY, otherFinX, otherFinY, tailX, tailY);
            }
        }
        // bob swings up to 10 scaled pixels with the wave phase, and bobOffset passes it to the
        // rod drawing.
        int bobRange = GameScreen.fixedToScreenY(10);
        int bob = toInt(fixedMul(FixedMath.sin(wavePhase), toFixed(bobRange)));
        bobOffset = bob;
        if (FrameSet.clipDirty) {
            graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
            FrameSet.clipDirty = false;
        }
        // The rod walk is repeated here without drawing, to find the rod tip before the line is
        // drawn. drawRod later draws the same geometry above the boat front.
        if (!isMenuOpen()) {
            rodPoint[0] = boatPosition[0];
            rodPoint[1] = boatPosition[1];
            rodPoint[2] = boatPosition[2];
            projectLinePoint(linePoint, rodPoint);
            int tipX = linePoint[0];
            int tipY = linePoint[1] + bobOffset;
            int angle = rodAngle;
            int lengthRatio = fixedDiv(toFixed(equippedGear[0] + 1), 327680);
            int segmentLength = (((maxRodSegment - minRodSegment ^ lengthRatio) & 0x8000000) != 0
                    ? -(int) ((long) (-maxRodSegment - minRodSegment) * lengthRatio >> 16)
                    : (int) ((long) (maxRodSegment - minRodSegment) * lengthRatio >> 16)) + minRodSegment;
            for (int segment = 0; segment < 5; segment++) {
                int dy = fixedMul(FixedMath.sin(angle), segmentLength);
                int dz = fixedMul(FixedMath.sin(4194304 + angle), segmentLength);
                rodPoint[1] -= dy;
                rodPoint[2] -= dz;
                projectLinePoint(linePoint, rodPoint);
                tipX = linePoint[0];
                tipY = linePoint[1] + bobOffset;
                angle += rodBend;
            }
            lineTipX = tipX;
            lineTipY = tipY;
            if (FrameSet.clipDirty) {
                graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                FrameSet.clipDirty = false;
            }
            // The line is hidden in states 0, 1, 2, 10 and 11. In states 7 and 8 the hook end bobs
            // with the boat.
            if (gameState.state != 0 && gameState.state != 1 && gameState.state != 2 && gameState.state != 10
                    && gameState.state != 11) {
                projectLinePoint(linePoint, hookPosition);
                if (gameState.state == 8 || gameState.state == 7) {
                    linePoint[1] += bobOffset;
                }
                int frameStep = Application.frameAdvance;
                int hookX = linePoint[0];
                int hookY = linePoint[1];
                // A hooked fish gets a straight line; otherwise the slack line is simulated as a
                // rope.
                if (gameState.isHooked()) {
                    graphics.setColor(9613474);
                    graphics.drawLine(lineTipX, lineTipY, hookX, hookY);
                } else {
                    int gravity = fixedMul(0xa0000, frameStep);
                    // Reseeding puts every point at the rod tip x, with y 50, 40, 31, 23, 16, 10,
                    // 5, 1, -2 and -4 pixels, and no speed.
                    if (resetTrail) {
                        resetTrail = false;
                        int drop = -10;
                        hookY = 50;
                        for (int i = 0; i < trailLength; i++) {
                            trailX[i] = toFixed(lineTipX);
                            trailY[i] = toFixed(hookY);
                            trailVelocity[i] = 0;
                            hookY += drop;
                            drop++;
                        }
                    }
                    // The first point is pinned to the rod tip each frame, and unless fighting the
                    // last point is pinned to the hook.
                    trailX[0] = toFixed(lineTipX);
                    trailY[0] = toFixed(lineTipY);
                    if (!isMenuOpen()) {
                        if (!gameState.isFighting()) {
                            trailX[trailLength - 1] = toFixed(hookX);
                            trailY[trailLength - 1] = toFixed(hookY);
                        }
                        if (gameState.isHooked() && trailSegment > 65536) {
                            trailSegment -= 65536;
                        }
                        // Rope simulation: each point falls and is pulled back toward its neighbour
                        for (int i = 1; i < trailLength; i++) {
                            // Speeds grow by gravity 10.0 × frameStep. The pinned last point does
                            // not fall unless fighting.
                            int fall = fixedMul(trailVelocity[i], frameStep);
                            if (gameState.isFighting() || i != trailLength - 1) {
                                trailY[i] = fall + trailY[i];
                            }
                            trailVelocity[i] += gravity;
                            int dx = trailX[i] - trailX[i - 1];
                            int dy = trailY[i] - trailY[i - 1];
                            int distance = FixedMath.sqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
                            // A link longer than trailSegment is pulled back by the stiffness
                            // share of its excess. Unless fighting, both ends move, except point 0
                            // and the last point. While fighting, only the lower point moves, by
                            // half. A 10 px link against a 6 px rest length has excess 0.4, so
                            // with stiffness 0.6 each end moves 0.24 of the gap.
                            if (distance > trailSegment) {
                                int excess = fixedDiv(distance - trailSegment, distance);
                                int stiffness = FixedMath.parseFixed("0.6");
                                if (gameState.isHooked() || lineTaut) {
                                    stiffness = FixedMath.parseFixed("0.8");
                                }
                                if (!gameState.isFighting()) {
                                    if (i != trailLength - 1) {
                                        trailX[i] -= fixedMul(fixedMul(dx, stiffness), excess);
                                        trailY[i] -= fixedMul(fixedMul(dy, stiffness), excess);
                                    }
                                    if (i > 1) {
                                        trailX[i - 1] = fixedMul(fixedMul(dx, stiffness), excess) + trailX[i - 1];
                                        trailY[i - 1] = fixedMul(fixedMul(dy, stiffness), excess) + trailY[i - 1];
                                    }
                                } else {
                                    int half = FixedMath.parseFixed("0.5");
                                    trailX[i] -= fixedMul(fixedMul(dx, half), excess);
                                    trailY[i] -= fixedMul(fixedMul(dy, half), excess);
                                }
                            }
                        }
                    }
                    // Links are shaded from the rod end to the hook end, except in state 3. The
                    // hook is a 2 × 1 mark at the last point.
                    if (gameState.state != 3) {
                        for (int i = 0; i < trailLength - 1; i++) {
                            graphics.setColor(ImageFilters.blendColor(fixedDiv(toFixed(i), toFixed(trailLength)),
                                    9613474, 3953483));
                            graphics.drawLine(toInt(trailX[i]), toInt(trailY[i]), toInt(trailX[i + 1]),
                                    toInt(trailY[i + 1]));
                        }
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(toInt(trailX[trailX.length - 1]), toInt(trailY[trailX.length - 1]), 2, 1);
                }
            }
        }
        effects.drawLayer(graphics, 0);
        // The boat front sits at the bottom, lowered by bobRange, moved by bob and scrolled with
        // pan. Without that image, two filled bands are drawn at the same place.
        if (backgroundLayers[4] != null) {
            int boatX = -toInt(fixedMul(pan, toFixed(backgroundLayers[4].getWidth() - GameScreen.displayWidth)));
            graphics.drawImage(backgroundLayers[4], boatX,
                    bobRange + (GameScreen.displayHeight - backgroundLayers[4].getHeight()) + bob, Graphics.TOP | Graphics.LEFT);
        } else {
            if (FrameSet.clipDirty) {
                graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                FrameSet.clipDirty = false;
            }
            graphics.setColor(11842997);
            int deckHeight = GameScreen.fixedToScreenY(48);
            int deckY = bobRange + (GameScreen.displayHeight - deckHeight) + bob;
            graphics.fillRect(0, deckY, GameScreen.displayWidth, GameScreen.displayHeight - deckY);
            graphics.setColor(15132647);
            graphics.fillRect(0, deckY + 4, GameScreen.displayWidth, GameScreen.displayHeight - deckY);
        }
        if (!isMenuOpen()) {
            // The rod is hidden in states 0, 10 and 11.
            if (gameState.state != 0 && gameState.state != 11 && gameState.state != 10) {
                drawRod(graphics);
            }
            effects.drawLayer(graphics, 1);
        }
        // The pause menu draws either its quit prompt, with two soft key labels, or its items. The
        // options submenu adds a second soft key label.
        if (uiState == 1) {
            if (FrameSet.clipDirty) {
                graphics.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                FrameSet.clipDirty = false;
            }
            short barHeight = MenuScreen.barSprite.getHeight(0);
            int softKeyY = screenHeight - barHeight;
            if (showingQuitConfirm) {
                drawPanel(graphics, quitPanel);
                quitPanel.paint(graphics);
                ScreenManager.drawMessageBox(graphics, 0, Localization.getString(96), softKeyY,
                        ScreenManager.bottomMargin, 0);
                ScreenManager.drawMessageBox(graphics, 1, Localization.getString(97), softKeyY,
                        ScreenManager.bottomMargin, 1);
            } else {
                MenuScreen.drawMenuItems(graphics, activeMenu);
                activeMenu.paint(graphics);
                ScreenManager.drawMessageBox(graphics, 0, Localization.getString(95), softKeyY,
                        ScreenManager.bottomMargin, 0);
                if (inOptionsMenu) {
                    ScreenManager.drawMessageBox(graphics, 1, Localization.getString(94), softKeyY,
                            ScreenManager.bottomMargin, 2);
                }
            }
        } else {
            drawOverlay(graphics);
        }
    }

    /**
     * Draws the continue prompt centered at hudBottomY, using a different string when the lake
     * screen is the active screen.
     */
    public final void drawPressKey(Graphics graphics, boolean visible) {
        TextRenderer font = ScreenManager.titleFont;
        if (!isMenuOpen() && visible) {
            if (ScreenManager.activeScreen == MenuScreen.instance.lakeScreen) {
                drawCentered(graphics, font, Localization.getString(162), hudBottomY);
            } else {
                drawCentered(graphics, font, Localization.getString(138), hudBottomY);
            }
        }
    }

    @Override
    public final void handleCommand(Screen source, ChildLayer item) {
        if (source == mainMenu) {
            if (item == quitItem) {
                showingQuitConfirm = true;
            }
            if (item == resumeItem) {
                uiState = 0;
                if (gameState.state == 1 || gameState.state == 5 || gameState.state == 6) {
                    Screen.sprites = new Region[5];
                }
            }
            if (item == optionsItem) {
                inOptionsMenu = true;
                changeScreen(optionsMenu, false);
            }
            if (item == cheatItem) {
                // Play mode 1 fills the first three entries of rows 0 to 3, with a wider range for
                // row 0. Play mode 0 fills six entries of row 0, counts six fish, and sets the
                // score to ten times their total.
                if (MenuScreen.playMode == 1) {
                    FishManager.catchHistory[0][0] = FishManager.randomInt(16, 160);
                    FishManager.catchHistory[0][1] = FishManager.randomInt(16, 160);
                    FishManager.catchHistory[0][2] = FishManager.randomInt(16, 160);
                    FishManager.catchHistory[1][0] = FishManager.randomInt(16, 48);
                    FishManager.catchHistory[1][1] = FishManager.randomInt(16, 48);
                    FishManager.catchHistory[1][2] = FishManager.randomInt(16, 48);
                    FishManager.catchHistory[2][0] = FishManager.randomInt(16, 48);
                    FishManager.catchHistory[2][1] = FishManager.randomInt(16, 48);
                    FishManager.catchHistory[2][2] = FishManager.randomInt(16, 48);
                    FishManager.catchHistory[3][0] = FishManager.randomInt(16, 48);
                    FishManager.catchHistory[3][1] = FishManager.randomInt(16, 48);
                    FishManager.catchHistory[3][2] = FishManager.randomInt(16, 48);
                    gameTimeMs = 0;
                    uiState = 0;
                    forcedWin = true;
                } else if (MenuScreen.playMode == 0) {
                    gameTimeMs = 0;
                    FishManager.catchHistory[0][0] = FishManager.randomInt(16, 160);
                    FishManager.catchHistory[0][1] = FishManager.randomInt(16, 160);
                    FishManager.catchHistory[0][2] = FishManager.randomInt(16, 160);
                    FishManager.catchHistory[0][3] = FishManager.randomInt(16, 160);
                    FishManager.catchHistory[0][4] = FishManager.randomInt(16, 160);
                    FishManager.catchHistory[0][5] = FishManager.randomInt(16, 160);
                    fishCaught = 6;
                    score = (totalWeight = FishManager.catchHistory[0][0] + FishManager.catchHistory[0][1]
                            + FishManager.catchHistory[0][2] + FishManager.catchHistory[0][3]
                            + FishManager.catchHistory[0][4] + FishManager.catchHistory[0][5]) * 10;
                    uiState = 0;
                    forcedWin = true;
                }
            }
        }
        if (source == optionsMenu) {
            // Option items are forwarded to the front-end menu with its own toggle items. Keys are
            // then cleared so the same press does not act again.
            if (item == soundItem) {
                MenuScreen.instance.handleCommand(MenuScreen.optionsMenu, MenuScreen.soundToggle);
            }
            if (item == vibrationItem) {
                MenuScreen.instance.handleCommand(MenuScreen.optionsMenu, MenuScreen.vibrationToggle);
            }
            GameScreen.clearKeyState();
        }
    }

    @Override
    public final void changeScreen(Screen screen, boolean forward) {
        // changeScreen sets activeMenu and lays it out. Selection starts at the first item.
        layoutMenu(activeMenu = (MenuPanel) screen);
        activeMenu.selectedIndex = 0;
        activeMenu.onEnter();
    }

    @Override
    public final void onEnter() {
        loadBackground(cachedBgIndex);
        gameSprites.loadAllImages();
        EffectSystem.loadResources();
        if (uiState == 1) {
            mainMenu.selectNext();
            mainMenu.update();
        }
    }

    /**
     * Works like startArcade but does not reset score, totals or catch history. The first run
     * begins at state 0, and later runs go straight to state 1.
     */
    public final void startCampaign(int location) {
        biggestCatch = 0;
        locationIndex = location;
        prepareLocation(arcadeLocations[locationIndex]);
        for (int i = 0; i < equipTables.length; i++) {
            equippedGear[i] = equipTables[i][locationIndex];
        }
        setStatusText("");
        if (firstRun) {
            firstRun = false;
            gameState.setState(0);
        } else {
            gameState.setState(1);
        }
    }

    @Override
    public final void onExit() {
        try {
            gameSprites.resetFrames();
            EffectSystem.releaseResources();
            for (int i = 0; i < 5; i++) {
                backgroundLayers[i] = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets pan, prompts, cast state and line, loads the location background, resets gameState,
     * stocks the lake and enters state 1. Play mode 1 stocks from CompetitionScreen. Other modes
     * add each fish type with a positive count in fishTables for locationIndex, so locationIndex
     * must be set before the call.
     */
    public final void prepareLocation(int background) {
        pan = 32768;
        showingQuitConfirm = false;
        panTarget = pan;
        forcedWin = false;
        resetLine();
        lineTaut = false;
        reeling = false;
        charging = false;
        loadBackground(background);
        gameState.reset();
        if (MenuScreen.playMode == 1) {
            CompetitionScreen.stockLake();
        } else {
            for (int i = 0; i < fishTables.length; i++) {
                if (fishTables[i][locationIndex] > 0) {
                    // Without scaryBassUnlocked, the sixth fish type is stocked as the fifth type.
                    int fishType = i == 5 && !MenuScreen.scaryBassUnlocked ? i - 1 : i;
                    gameState.addFishes(fishType, fishTables[i][locationIndex]);
                }
            }
        }
        gameState.setState(1);
    }

    @Override
    public final void update() {}

    /**
     * Sets up a newly entered state. It first clears keys, soft keys and touch regions, then
     * builds what the new state shows. States that take region taps (1, 5, 6) get a fresh
     * five-slot region array.
     */
    public final void onStateChanged(int newState) {
        if (ScreenManager.activeScreen == this) {
            GameScreen.clearKeyState();
        }
        Screen.softKeys = new Region[2];
        Screen.sprites = null;
        GameScreen.clearKeyState();
        switch (newState) {
            case 0:
                // The arcade intro lists the all-time and session best scores.
                if (MenuScreen.playMode == 0) {
                    hud.clear();
                    hud.setText(fontLarge, Localization.getString(322) + "\n");
                    hud.setText(fontSmall, Localization.getString(379) + " " + GameApp.allTimeBest + "\n");
                    hud.setText(fontSmall, Localization.getString(380) + " " + GameApp.sessionBest + "\n");
                    hud.update();
                }
                break;
            case 1:
                GameScreen.clearKeyState();
                resetLine();
                hud.clear();
                hud.layoutFlags = 1;
                hud.setText(fontSmall, "\n\n" + Localization.getString(161));
                hud.update();
                hud.layoutFlags = 3;
                Screen.sprites = new Region[5];
                break;
            case 5:
                Screen.sprites = new Region[5];
                break;
            case 6:
                // Entering the fight lowers the rod to the strike angle, vibrates for 500 ms when
                // vibration is on, tightens the line, scatters fish near the hook and recenters
                // the pan target.
                rodAngle = rodAngleStrike;
                if (MenuScreen.vibrationOn) {
                    Application.display.vibrate(500);
                }
                Screen.sprites = new Region[5];
                lineTaut = true;
                gameState.scatterFish(hookPosition, 0, true);
                panTarget = 32768;
                break;
            case 7: {
                // The splash effects start at the hook's screen position.
                projectLinePoint(screenScratch, hookPosition);
                int splashX = screenScratch[0];
                int splashY = screenScratch[1];
                // The landing uses gameState.hookedIndex, so a fish has to be hooked when this
                // state starts.
                int fishType = gameState.species[gameState.hookedIndex];
                effects.clearSplash();
                effects.spawnAt(2, splashX, splashY);
                effects.spawnAt(3, splashX, splashY);
                effects.spawnAt(4, splashX, splashY);
                effects.spawnCatch(fishType, splashX, splashY);
                // Landing targets grow with fish type: bend 5.0 for types 0 and 1, 7.0 for 2, 10.0
                // for 3 and 4, and 12.0 for 5. The boat moves to x -3.0, and the hook ends 2.0 to
                // 2.5 from it in x, at z 18.0 or 19.0.
                switch (fishType) {
                    case 0:
                    case 1:
                        landRodAngle = rodAngleMin;
                        landRodBend = 327680;
                        landBoatX = -196608;
                        landHookOffset = 131072;
                        landHookY = boatPosition[1];
                        landHookZ = 1179648;
                        break;
                    case 2:
                        landRodAngle = rodAngleMin;
                        landRodBend = 458752;
                        landBoatX = -196608;
                        landHookOffset = FixedMath.parseFixed("2.3");
                        landHookY = boatPosition[1];
                        landHookZ = 1245184;
                        break;
                    case 3:
                    case 4:
                        landRodAngle = rodAngleMin;
                        landRodBend = 655360;
                        landBoatX = -196608;
                        landHookOffset = 163840;
                        landHookY = boatPosition[1];
                        landHookZ = 1245184;
                        break;
                    case 5:
                        landRodAngle = rodAngleMin;
                        landRodBend = 786432;
                        landBoatX = -196608;
                        landHookOffset = FixedMath.parseFixed("2.5");
                        landHookY = boatPosition[1];
                        landHookZ = 1245184;
                        break;
                    default:
                        break;
                }
                landPhase = 0;
                // When the boat is right of center, the targets are mirrored: boat x becomes +3.0
                // and the hook offset flips sign.
                if (boatPosition[0] > 0) {
                    landBoatX = -landBoatX;
                    landHookOffset = -landHookOffset;
                }
                hookVelocity[0] = 0;
                hookVelocity[1] = 0;
                hookVelocity[2] = 0;
                break;
            }
            case 8: {
                effects.stop();
                hud.clear();
                // The catch weight is shown as weight / 16 and weight % 16 with the unit strings,
                // so 37 reads 2 and 5. It also raises biggestCatch.
                int weight = gameState.getWeight();
                int pounds = weight / 16;
                int ounces = weight % 16;
                int fishType = gameState.species[gameState.hookedIndex];
                if (weight > biggestCatch) {
                    biggestCatch = weight;
                }
                String weightText = "" + pounds + " " + Localization.getString(194) + " " + ounces + " "
                        + Localization.getString(195) + "\n";
                if (MenuScreen.playMode == 0) {
                    hud.setText(fontSmall, "\n\n");
                }
                hud.setText(fontSmall, FishManager.speciesName(fishType) + "\n");
                hud.setText(fontLarge, weightText + "\n");
                hud.update();
                hud.layoutFlags = 3;
                break;
            }
            case 10:
                effects.clearAll();
                hud.clear();
                // In arcade mode with time up, the session and all-time bests are raised, and the
                // total weight shows only after the extra weight screen. In arcade mode without
                // time up, the target pounds show. Other modes show one result line, or a fixed
                // text after the cheat in play mode 1.
                resultsShown = false;
                if (MenuScreen.playMode == 0) {
                    if (isTimeUp()) {
                        if (score > GameApp.sessionBest) {
                            GameApp.sessionBest = score;
                        }
                        if (GameApp.sessionBest > GameApp.allTimeBest) {
                            GameApp.allTimeBest = GameApp.sessionBest;
                        }
                        if (weightBonusShown) {
                            hud.setText(fontLarge, Localization.getString(358) + "\n" + formatWeight(totalWeight));
                        } else {
                            hud.setText(fontLarge, Localization.getString(177) + "\n\n");
                        }
                    } else {
                        hud.setText(fontLarge, Localization.getString(317) + "\n");
                        hud.setText(fontSmall, Localization.getString(318) + " " + arcadeTargetPounds[locationIndex]
                                + " " + Localization.getString(319) + "\n");
                    }
                } else if (MenuScreen.playMode == 1) {
                    if (forcedWin) {
                        hud.setText(fontSmall, "Forced win");
                    } else {
                        hud.setText(fontLarge, Localization.getString(177));
                    }
                } else {
                    hud.setText(fontLarge, Localization.getString(177));
                }
                hud.update();
                break;
            case 11: {
                hud.clear();
                hud.setText(fontSmall, Localization.getString(303) + "\n\n");
                hud.setText(fontSmall, Localization.getString(305) + "\n\n");
                // The arcade prompt shows the current remaining time as minutes:seconds.
                StringBuffer timeText = new StringBuffer("");
                int seconds = gameTimeMs / 1000;
                int secondsPart = seconds % 60;
                int minutes = seconds / 60;
                timeText.append(minutes + ":");
                if (secondsPart < 10) {
                    timeText.append("0" + secondsPart);
                } else {
                    timeText.append(secondsPart);
                }
                hud.setText(fontSmall, Localization.getString(308) + " " + timeText.toString() + "\n");
                hud.update();
                break;
            }
            case 12:
                // The line and hook reset first. The result text then uses
                // gameState.getLineStrain: one string at 1.0 or more and another below it.
                hookVelocity[2] = 0;
                hookVelocity[1] = 0;
                hookVelocity[0] = 0;
                resetLine();
                hud.clear();
                hud.setText(fontLarge, Localization.getString(148) + "\n");
                if (gameState.getLineStrain() >= 65536) {
                    hud.setText(fontSmall, Localization.getString(163));
                } else {
                    hud.setText(fontSmall, Localization.getString(164));
                }
                hud.update();
                // The fish is released after its result text is built from getLineStrain.
                gameState.releaseFish(gameState.hookedIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public final void processInput() {
        if (!Application.frameReset) {
            // Tracks 1, 2 and 4 never loop. Any overlay stops the music. Otherwise the state's
            // track starts when sound is on and it is not already playing, except track 1. Track 4
            // plays only while GameApp.musicOn is set and then clears it, so it does not restart
            // until another track has played.
            int track = musicForState[gameState.state];
            boolean loop = GameApp.musicLoops[track];
            if (track == 1 || track == 2 || track == 4) {
                loop = false;
            }
            if (uiState != 0) {
                if (SoundManager.currentIndex != -1) {
                    SoundManager.stopIfZero(0);
                }
            } else if (MenuScreen.soundOn && !GameScreen.menuActive && SoundManager.currentIndex != track
                    && track != 1) {
                if (track == 4) {
                    if (GameApp.musicOn) {
                        SoundManager.play(track, loop);
                        GameApp.musicOn = false;
                    }
                } else {
                    GameApp.musicOn = true;
                    SoundManager.play(track, loop);
                }
            }
            handleMenus: {
                // In state 1 with no overlay, key 32768 restarts the game in arcade mode, or opens
                // the icon menu at index 0 in other modes.
                if (gameState.state == 1 && uiState == 0 && Screen.checkKeyPressed(32768)) {
                    if (MenuScreen.playMode == 0) {
                        GameApp.frontEndMenu.restartGame(false);
                        Screen.sprites = null;
                        Screen.softKeys = new Region[2];
                        GameScreen.clearKeyState();
                    } else {
                        uiState = 2;
                        selectedMenuIndex = 0;
                        menuSlide = 0;
                        showMenuHelp();
                        Screen.sprites = null;
                        Screen.softKeys = new Region[2];
                    }
                } else {
                    // In active states, key 65536 opens the pause menu, or goes back from options
                    // to the pause menu. break handleMenus skips the rest of the overlay keys for
                    // this frame.
                    if (Screen.checkKeyPressed(65536) && isActiveState()) {
                        if (uiState == 0) {
                            openPauseMenu();
                            Screen.sprites = null;
                            Screen.softKeys = new Region[2];
                            break handleMenus;
                        }
                        if (uiState == 1 && inOptionsMenu) {
                            inOptionsMenu = false;
                            uiState = 0;
                            showingQuitConfirm = false;
                            openPauseMenu();
                            break handleMenus;
                        }
                    }
                    // In the pause menu's quit prompt, 32768 quits and 65536 cancels and restores
                    // touch regions. Otherwise the active menu handles the keys, and they are
                    // cleared.
                    if (uiState == 1) {
                        if (showingQuitConfirm) {
                            if (Screen.checkKeyPressed(32768)) {
                                showingQuitConfirm = false;
                                quitToMenu();
                            } else if (Screen.checkKeyPressed(65536)) {
                                uiState = 0;
                                showingQuitConfirm = false;
                                if (gameState.state == 1 || gameState.state == 5 || gameState.state == 6) {
                                    Screen.sprites = new Region[5];
                                }
                                Screen.softKeys = new Region[2];
                            }
                        } else {
                            activeMenu.processInput();
                            GameScreen.clearKeyState();
                        }
                    } else if (uiState == 2) {
                        // Icon menu keys act only once the slide is done. Keys 1 and 8 move
                        // between icons, held to the sprite's frames, and confirm acts on the
                        // selection.
                        if (menuSlide >= 16384) {
                            if (Screen.checkKeyPressed(1)) {
                                selectedMenuIndex = gameIconSprite.frameCount - 1 < selectedMenuIndex + 1
                                        ? gameIconSprite.frameCount - 1 : selectedMenuIndex + 1;
                                showMenuHelp();
                            } else if (Screen.checkKeyPressed(8)) {
                                selectedMenuIndex = selectedMenuIndex - 1 < 0 ? 0 : selectedMenuIndex - 1;
                                showMenuHelp();
                            } else if (Screen.checkKeyPressed(16) || Screen.checkKeyPressed(32768)) {
                                Screen.sprites = null;
                                GameScreen.clearKeyState();
                                // 0 closes the menu, 1 records the lake stock and restarts, 2
                                // opens the catch list, and 3 opens the lure list.
                                switch (selectedMenuIndex) {
                                    case 0:
                                        uiState = 0;
                                        Screen.sprites = new Region[5];
                                        break;
                                    case 1:
                                        CompetitionScreen.recordLakeStock(LakeFishingScreen.selectedIndex);
                                        GameApp.frontEndMenu.restartGame(false);
                                        uiState = 0;
                                        break;
                                    case 2: {
                                        uiState = 4;
                                        catchListPanel.clear();
                                        catchListPanel.setText(fontLarge, Localization.getString(124) + ":\n");
                                        int listed = 0;
                                        // Catches are listed from row 0 up to the first zero
                                        // weight. Each weight prints as weight >> 4 pounds and
                                        // weight & 0xf ounces, so 37 gives 2 and 5.
                                        for (int i = 0; i < FishManager.catchHistory[0].length; i++) {
                                            int fishWeight = FishManager.catchHistory[0][i];
                                            if (fishWeight == 0) {
                                                break;
                                            }
                                            listed++;
                                            int species = FishManager.weightTier(fishWeight);
                                            catchListPanel.setText(fontSmall, FishManager.speciesName(species) + ", "
                                                    + (fishWeight >> 4) + " " + Localization.getString(194) + " "
                                                    + (fishWeight & 0xf) + " " + Localization.getString(195) + "\n");
                                        }
                                        if (listed == 0) {
                                            catchListPanel.setText(fontSmall, Localization.getString(125));
                                        }
                                        catchListPanel.update();
                                        break;
                                    }
                                    case 3:
                                        uiState = 3;
                                        lureCount = 0;
                                        selectedLure = 0;
                                        // Owned lures out of five are listed in id order, and the
                                        // equipped one starts selected.
                                        for (int i = 0; i < 5; i++) {
                                            if (FishingShop.isLureOwned(i)) {
                                                if (equippedGear[3] == i) {
                                                    selectedLure = lureCount;
                                                }
                                                lureOrder[lureCount++] = i;
                                            }
                                        }
                                        showLureMenu();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else if (uiState == 4) {
                        if (Screen.checkKeyPressed(65536)) {
                            Screen.sprites = null;
                            Screen.softKeys = new Region[2];
                            uiState = 2;
                        }
                    } else if (uiState == 3) {
                        if (Screen.checkKeyPressed(65536)) {
                            Screen.sprites = null;
                            Screen.softKeys = new Region[2];
                            uiState = 2;
                        } else if (Screen.checkKeyPressed(1)) {
                            selectedLure = lureCount - 1 < selectedLure + 1 ? lureCount - 1 : selectedLure + 1;
                            showLureMenu();
                        } else if (Screen.checkKeyPressed(8)) {
                            selectedLure = selectedLure - 1 < 0 ? 0 : selectedLure - 1;
                            showLureMenu();
                        } else if (Screen.checkKeyPressed(16)) {
                            Screen.sprites = null;
                            Screen.softKeys = new Region[2];
                            // A lure is equipped only in state 1 and only when it differs from the
                            // current one; doing so closes the overlay.
                            if (equippedGear[3] != lureOrder[selectedLure] && gameState.state == 1) {
                                uiState = 0;
                                Screen.sprites = new Region[5];
                                equippedGear[3] = lureOrder[selectedLure];
                                GameScreen.clearKeyState();
                            }
                        }
                    }
                }
            }
            gameState.preUpdate();
            // With an overlay open only menuSlide advances, so the timers, clock and game logic
            // pause.
            if (isMenuOpen()) {
                menuSlide = menuSlide + Application.frameAdvance < 16384 ? menuSlide + Application.frameAdvance : 16384;
            } else {
                blinkTimer += Application.frameTime;
                if (blinkTimer > blinkPeriod) {
                    blinkOn = !blinkOn;
                    blinkTimer -= blinkPeriod;
                }
                blinkFastTimer += Application.frameTime;
                if (blinkFastTimer > blinkFastPeriod) {
                    blinkFast = !blinkFast;
                    blinkFastTimer -= blinkFastPeriod;
                }
                // The clock runs except in states -1, 0, 7, 8, 10 and 11, and stops at 0. At 0,
                // charging ends and state 10 is forced once.
                if (gameTimeMs > 0) {
                    if (gameState.state != 10 && gameState.state != -1 && gameState.state != 0
                            && gameState.state != 11 && gameState.state != 7 && gameState.state != 8) {
                        gameTimeMs = gameTimeMs - Application.frameTime < 0 ? 0 : gameTimeMs - Application.frameTime;
                    }
                } else {
                    charging = false;
                    if (gameState.state != 10) {
                        gameState.forceState(10);
                    }
                }
                int frameStep = Application.frameAdvance;
                // The state logic runs only while FishManager.mode is 0; gameState.update below
                // runs either way.
                if (FishManager.mode == 0) {
                    switch (gameState.state) {
                        case 0:
                            // Intro: confirm goes to the arcade prompt (11) in play mode 0,
                            // otherwise straight to aiming (1).
                            if (Screen.checkKeyHeld(16)) {
                                if (MenuScreen.playMode == 0) {
                                    gameState.setState(11);
                                    break;
                                }
                                gameState.setState(1);
                            }
                            break;
                        case 1:
                            updateBoat();
                            // Aiming: the cast aim follows the boat. Holding key 8 adds frameStep
                            // to castPower per frame, up to 1.0, and winds the rod down. The first
                            // charging frame resets the power and raises the rod fully.
                            castTarget[0] = boatPosition[0];
                            if (Screen.checkKeyHeld(8)) {
                                if (!charging) {
                                    castPower = 0;
                                    rodAngle = rodAngleMax;
                                }
                                charging = true;
                                castPower += fixedMul(0x10000, frameStep);
                                if (castPower > 65536) {
                                    castPower = 65536;
                                }
                                lowerRod(fixedMul(rodWindSpeed, frameStep));
                                break;
                            }
                            // The cast is thrown once charging, when the down key has been
                            // released or was held before the last press.
                            if (!Screen.checkDownReleased() && !heldBeforePress(8) || !charging) {
                                break;
                            }
                            Screen.sprites = null;
                            GameScreen.clearKeyState();
                            gameState.setState(2);
                            break;
                        case 2:
                            // Launch: the aim is pushed back in y and up in z by 20.0 × frameStep,
                            // and the hook is placed there.
                            castTarget[1] -= fixedMul(0x140000, frameStep);
                            castTarget[2] += fixedMul(0x140000, frameStep);
                            hookPosition[0] = boatPosition[0];
                            hookPosition[1] = castTarget[1];
                            hookPosition[2] = castTarget[2];
                            gameState.setState(3);
                            break;
                        case 3: {
                            // The aim eases halfway toward its rest point each frame while the rod
                            // rises to rodAngleCast. Once either gap is within one whole unit, the
                            // hook flies.
                            int dy = castRestY - castTarget[1];
                            int dz = castRestZ - castTarget[2];
                            castTarget[1] += dy >> 1;
                            castTarget[2] += dz >> 1;
                            hookPosition[0] = castTarget[0];
                            hookPosition[1] = castTarget[1];
                            hookPosition[2] = castTarget[2];
                            rodAngle += fixedMul(rodRaiseSpeed, frameStep);
                            rodAngle = rodAngle < rodAngleCast ? rodAngle : rodAngleCast;
                            if (Math.abs(toInt(dy)) > 1 && Math.abs(toInt(dz)) > 1) {
                                break;
                            }
                            gameState.setState(4);
                            hookPosition[0] = castTarget[0];
                            hookPosition[1] = castTarget[1];
                            hookPosition[2] = castTarget[2];
                            hookVelocity[0] = 0;
                            // castRange grows with rod index from 5.5 to 8.0 (index / 4.0), and
                            // castPower picks the y speed up to it. Rod 2 at full charge gives
                            // 6.75. The z speed starts at 2.0.
                            int castRange = FixedMath.lerp(fixedDiv(toFixed(equippedGear[0]), 262144), castRangeMin,
                                    castRangeMax);
                            hookVelocity[1] = FixedMath.lerp(castPower, castPowerMin, castRange);
                            hookVelocity[2] = 131072;
                            break;
                        }
                        case 4: {
                            // The rod rises back, slowing within rodReleaseZone of the top to no
                            // less than an eighth of its speed. The hook moves by its speed and
                            // falls with gravity 10.0 until z reaches 0, where it splashes, stops
                            // and sinks (state 5).
                            int release = rodReleaseSpeed;
                            if (rodAngleMax - rodAngle < rodReleaseZone) {
                                int scale = fixedDiv(rodAngleMax - rodAngle, rodReleaseZone);
                                if (scale < 8192) {
                                    scale = 8192;
                                } else if (scale > 65536) {
                                    scale = 65536;
                                }
                                release = fixedMul(release, scale);
                            }
                            raiseRod(fixedMul(release, frameStep));
                            hookPosition[0] = hookPosition[0] + fixedMul(hookVelocity[0], frameStep);
                            hookPosition[1] = hookPosition[1] + fixedMul(hookVelocity[1], frameStep);
                            hookPosition[2] = hookPosition[2] + fixedMul(hookVelocity[2], frameStep);
                            hookVelocity[2] -= fixedMul(0xa0000, frameStep);
                            if (hookPosition[2] <= 0) {
                                projectLinePoint(screenScratch, hookPosition);
                                int splashX = screenScratch[0];
                                int splashY = screenScratch[1];
                                effects.spawnAt(0, splashX, splashY);
                                hookPosition[2] = 0;
                                hookVelocity[0] = 0;
                                hookVelocity[1] = 0;
                                hookVelocity[2] = 0;
                                charging = false;
                                gameState.setState(5);
                            }
                            break;
                        }
                        case 5: {
                            updateBoat();
                            // Sinking with no fish hooked: holding confirm pulls the hook toward
                            // the boat, and keys 2 and 4 nudge it sideways. These nudges make
                            // small splashes at most every 350 ms, and also when the clock reads
                            // earlier than the last splash.
                            int reelStep = fixedMul(getReelSpeed(), frameStep);
                            if (gameState.hookedIndex == -1) {
                                Screen.sprites[1] = null;
                                if (Screen.checkKeyHeld(16)) {
                                    hookVelocity[1] = -reelStep;
                                }
                                boolean moved;
                                if (Screen.checkKeyPressed(2)) {
                                    hookVelocity[0] = -reelStep;
                                    moved = true;
                                } else if (Screen.checkKeyPressed(4)) {
                                    hookVelocity[0] = reelStep;
                                    moved = true;
                                } else {
                                    moved = false;
                                }
                                if (moved) {
                                    long now = System.currentTimeMillis();
                                    if (lastSplashTime == 0L || lastSplashTime > now || now - lastSplashTime > 350L) {
                                        lastSplashTime = now;
                                        projectLinePoint(linePoint, hookPosition);
                                        int splashX = linePoint[0];
                                        int splashY = linePoint[1];
                                        effects.spawnAt(1, splashX, splashY);
                                    }
                                }
                            } else {
                                // With a fish on, key 8 strikes. A set hook starts the fight;
                                // otherwise the fish is released and state 13 shows a message.
                                Screen.sprites[2] = null;
                                Screen.sprites[3] = null;
                                if (Screen.checkKeyPressed(8)) {
                                    Screen.sprites[1] = null;
                                    projectLinePoint(linePoint, hookPosition);
                                    int splashX = linePoint[0];
                                    int splashY = linePoint[1];
                                    effects.spawnAt(2, splashX, splashY);
                                    if (gameState.isHookSet()) {
                                        gameState.scatterFish(hookPosition, 0, true);
                                        gameState.setState(6);
                                    } else {
                                        gameState.releaseFish(gameState.hookedIndex);
                                        gameState.scatterFish(hookPosition, 0, true);
                                        gameState.setState(13);
                                        hud.clear();
                                        hud.setText(fontLarge, Localization.getString(156) + "\n");
                                        hud.setText(fontSmall, Localization.getString(168));
                                        hud.update();
                                    }
                                }
                            }
                            // Speeds are added per frame without frameStep, held to FishManager's
                            // x range and damped by 0.95 each frame.
                            hookPosition[0] = hookPosition[0] + hookVelocity[0];
                            hookPosition[1] = hookPosition[1] + hookVelocity[1];
                            hookPosition[2] = hookPosition[2] + hookVelocity[2];
                            if (hookPosition[0] < FishManager.minX) {
                                hookPosition[0] = FishManager.minX;
                            }
                            if (hookPosition[0] > FishManager.maxX) {
                                hookPosition[0] = FishManager.maxX;
                            }
                            int drag = FixedMath.parseFixed("0.95");
                            hookVelocity[0] = fixedMul(hookVelocity[0], drag);
                            hookVelocity[1] = fixedMul(hookVelocity[1], drag);
                            hookVelocity[2] = fixedMul(hookVelocity[2], drag);
                            // A hook pulled past the boat's y ends the cast in state 9 and
                            // releases any fish.
                            if (hookPosition[1] < boatPosition[1]) {
                                if (gameState.hookedIndex != -1) {
                                    gameState.releaseFish(gameState.hookedIndex);
                                }
                                gameState.setState(9);
                                hud.clear();
                                hud.update();
                            }
                            break;
                        }
                        case 6:
                            // Fight: the hook follows the hooked fish in x and y. Arrow regions
                            // are cleared so drawGauges rebuilds them.
                            hookPosition[0] = FishManager.fishPositions[gameState.hookedIndex][0];
                            hookPosition[1] = FishManager.fishPositions[gameState.hookedIndex][1];
                            Screen.sprites[2] = null;
                            Screen.sprites[3] = null;
                            Screen.sprites[4] = null;
                            // Reeling pulls at reel speed scaled by 1 - tension, so at tension
                            // 0.75 a quarter of the reel step. Landing jumps to state 7 and
                            // returns.
                            if (Screen.checkKeyHeld(16)) {
                                int reelStep = fixedMul(getReelSpeed(), frameStep);
                                int pulled = fixedMul(reelStep, 65536 - gameState.getTension());
                                gameState.reelIn(pulled);
                                if (gameState.isLanded()) {
                                    gameState.forceState(7);
                                    return;
                                }
                                lineTaut = true;
                            }
                            if (Screen.checkKeyHeld(8)) {
                                lineTaut = false;
                            }
                            // Keys 2 and 4 move the hook sideways at reel speed and sway the aim
                            // within ±rodSwingLimit.
                            if (Screen.checkKeyHeld(2)) {
                                hookVelocity[0] = fixedMul(-getReelSpeed(), frameStep);
                                castTarget[0] -= fixedMul(rodSwingSpeed, frameStep);
                                if (castTarget[0] < -rodSwingLimit) {
                                    castTarget[0] = -rodSwingLimit;
                                }
                                lineTaut = true;
                            } else if (Screen.checkKeyHeld(4)) {
                                hookVelocity[0] = fixedMul(getReelSpeed(), frameStep);
                                castTarget[0] += fixedMul(rodSwingSpeed, frameStep);
                                if (castTarget[0] > rodSwingLimit) {
                                    castTarget[0] = rodSwingLimit;
                                }
                                lineTaut = true;
                            }
                            hookPosition[0] = hookPosition[0] + hookVelocity[0];
                            hookPosition[1] = hookPosition[1] + hookVelocity[1];
                            hookPosition[2] = hookPosition[2] + hookVelocity[2];
                            projectLinePoint(screenScratch, hookPosition);
                            if (!gameState.isHooked()) {
                                if (Screen.checkKeyHeld(8)) {
                                    lowerRod(fixedMul(rodAngleSpeed, Application.frameAdvance));
                                } else if (Screen.checkKeyHeld(1)) {
                                    raiseRod(fixedMul(rodAngleSpeed, Application.frameAdvance));
                                }
                            } else {
                                // While hooked, the rod angle follows tension from rodAngleMax at
                                // 0 to rodAngleMin at 1.0. Within 18.0 of the boat in y, it is
                                // pulled further toward rodAngleMin, reaching it at the boat.
                                rodAngle = FixedMath.lerp(gameState.getTension(), rodAngleMax, rodAngleMin);
                                int depth = hookPosition[1] - boatPosition[1];
                                if (depth < 1179648) {
                                    rodAngle = FixedMath.lerp(fixedDiv(1179648 - (depth < 0 ? 0 : depth), 1179648),
                                            rodAngle, rodAngleMin);
                                }
                            }
                            if (gameState.isHooked()) {
                                // The bend is random each frame within a range set by fish type.
                                // Above 10.0 it is then limited by hook y: a y above 10.0 gives
                                // exactly 10.0, and a y from -3.0 to 10.0 blends from the random
                                // value toward 10.0.
                                switch (gameState.species[gameState.hookedIndex]) {
                                    case 0:
                                    case 1:
                                        rodBend = FishManager.randomInt(262144, 327680);
                                        break;
                                    case 2:
                                    case 3:
                                        rodBend = FishManager.randomInt(458752, 655360);
                                        break;
                                    case 4:
                                    case 5:
                                        rodBend = FishManager.randomInt(655360, 983040);
                                        break;
                                    default:
                                        break;
                                }
                                if (rodBend > 655360) {
                                    int hookY = hookPosition[1];
                                    if (hookY > 655360) {
                                        rodBend = 655360;
                                    } else if (hookY > -196608) {
                                        rodBend = FixedMath.lerp(fixedDiv(hookY - -196608, 851968), rodBend, 655360);
                                    }
                                }
                            } else {
                                rodBend = 0;
                            }
                            updateBoat();
                            break;
                        case 7: {
                            int rodStep = FixedMath.parseFixed("30");
                            int bendStep = FixedMath.parseFixed("30");
                            int boatStep = FixedMath.parseFixed("50");
                            int offsetStep = FixedMath.parseFixed("50");
                            int liftStep = FixedMath.parseFixed("50");
                            int raiseStep = FixedMath.parseFixed("40");
                            // Landing phase 0 turns the rod, slides the boat (slowing within 5.0
                            // of its target), lifts the hook y and sets the hook's x offset from
                            // the boat. When all four reach their targets, phase 1 bends the rod
                            // and raises the hook z, then state 8 shows the catch.
                            int hookOffset = hookPosition[0] - boatPosition[0];
                            if (landPhase == 0) {
                                rodAngle = clampStep(rodAngle, landRodAngle, fixedMul(rodStep, frameStep));
                                boatPosition[0] = approachStep(boatPosition[0], landBoatX,
                                        fixedMul(boatStep, frameStep), 327680);
                                hookPosition[1] = clampStep(hookPosition[1], landHookY, fixedMul(liftStep, frameStep));
                                int offset = clampStep(hookOffset, landHookOffset, fixedMul(offsetStep, frameStep));
                                hookPosition[0] = boatPosition[0] + offset;
                                if (rodAngle == landRodAngle && boatPosition[0] == landBoatX
                                        && offset == landHookOffset && hookPosition[1] == landHookY) {
                                    landPhase = 1;
                                }
                                break;
                            }
                            if (landPhase == 1) {
                                rodBend = approachStep(rodBend, landRodBend, fixedMul(bendStep, frameStep), 1048576);
                                hookPosition[2] = approachStep(hookPosition[2], landHookZ,
                                        fixedMul(raiseStep, frameStep), 327680);
                                if (rodBend == landRodBend && hookPosition[2] == landHookZ) {
                                    gameState.setState(8);
                                }
                            }
                            break;
                        }
                        case 8:
                            // The landed fish is held at the hook.
                            gameState.positions[gameState.hookedIndex][0] = hookPosition[0];
                            gameState.positions[gameState.hookedIndex][1] = hookPosition[1];
                            gameState.positions[gameState.hookedIndex][2] = hookPosition[2];
                            if (Screen.checkKeyHeld(16)) {
                                // In arcade mode with time up, confirm goes to the results;
                                // otherwise it starts the next cast.
                                if (MenuScreen.playMode == 0 && isTimeUp()) {
                                    gameState.forceState(10);
                                    break;
                                }
                                gameState.setState(1);
                            }
                            break;
                        case 9:
                            if (Screen.checkKeyHeld(16)) {
                                gameState.setState(1);
                            }
                            break;
                        case 10:
                            if (Screen.checkKeyPressed(16)) {
                                // Play mode 1 finishes the competition day and returns to the game
                                // screen. Otherwise, with time up, presses open the extra weight
                                // screen first when weight was caught, then the score table, then
                                // leave. Without time up they show the score table, then go back.
                                // Leaving moves the HUD down the two lines that showHighScores
                                // moved it up.
                                if (MenuScreen.playMode == 1) {
                                    CompetitionScreen.markFinished();
                                    forcedWin = false;
                                    MenuScreen.instance.popUntil(MenuScreen.instance.gameScreen, null);
                                    break;
                                }
                                if (isTimeUp()) {
                                    if (!weightBonusShown && totalWeight > 0) {
                                        MenuScreen.instance.openExtraScreen();
                                        weightBonusShown = true;
                                        break;
                                    }
                                    if (resultsShown) {
                                        hud.bounds.y += fontSmall.getLineHeight() << 1;
                                        weightBonusShown = false;
                                        quitToMenu();
                                        break;
                                    }
                                    showHighScores();
                                    break;
                                }
                                if (resultsShown) {
                                    hud.bounds.y += fontSmall.getLineHeight() << 1;
                                    MenuScreen.instance.goBack(true);
                                    break;
                                }
                                showHighScores();
                            }
                            break;
                        case 11:
                            if (Screen.checkKeyHeld(16)) {
                                gameState.forceState(1);
                            }
                            break;
                        case 12:
                            if (Screen.checkKeyHeld(16)) {
                                gameState.setState(1);
                            }
                            break;
                        case 13:
                            // State 13 goes back to sinking on confirm.
                            if (Screen.checkKeyPressed(16)) {
                                gameState.setState(5);
                            }
                            break;
                        default:
                            break;
                    }
                }
                gameState.update();
                // The reel turns while reeling by key in states 5 and 6, or in the first 1.0 of
                // state 9 or 12.
                reeling = Screen.checkKeyHeld(16) && (gameState.state == 5 || gameState.state == 6)
                        || gameState.isFighting() && gameState.elapsed < 65536;
                // The reel sprite advances one frame every 30 ms while reeling and wraps to 0.
                if (reeling && (reelFrameTimer -= Application.frameTime) < 0) {
                    reelFrameTimer = 30;
                    if (++reelFrame >= reelSprite.frameCount) {
                        reelFrame = 0;
                    }
                }
                if (reeling && gameState.state == 5) {
                    long now = System.currentTimeMillis();
                    if (lastSplashTime == 0L || lastSplashTime > now || now - lastSplashTime > 350L) {
                        lastSplashTime = now;
                        projectLinePoint(linePoint, hookPosition);
                        int splashX = linePoint[0];
                        int splashY = linePoint[1];
                        effects.spawnAt(1, splashX, splashY);
                    }
                }
                // Outside the fight, pan tracks the boat: x from -16.0 to 16.0 maps to 0..1.0, so
                // x 8.0 gives 0.75. In the fight, pan moves toward panTarget by panSpeed ×
                // frameStep per frame.
                if (gameState.state != 6) {
                    panTarget = fixedDiv(boatPosition[0] + boatRange, boatRange << 1);
                    panTarget = panTarget < 0 ? 0 : panTarget > 65536 ? 65536 : panTarget;
                    pan = panTarget;
                } else if (pan < panTarget) {
                    pan = fixedMul(panSpeed, frameStep) + pan;
                    pan = pan < panTarget ? pan : panTarget;
                } else if (pan > panTarget) {
                    pan -= fixedMul(panSpeed, frameStep);
                    pan = pan > panTarget ? pan : panTarget;
                }
                wavePhase = (wavePhase + fixedMul(FixedMath.parseFixed("50"), Application.frameAdvance)) & 0xffffff;
                effects.update();
            }
        }
    }

    /**
     * Stores weight as biggestCatch. If it is positive and places in table 1, it is inserted under
     * the fixed name string and all data is saved.
     */
    public final void onFishWeighed(int weight) {
        biggestCatch = weight;
        if (biggestCatch > 0) {
            ScoreTable scores = GameApp.hiscores;
            if (scores != null && scores.findRank(1, biggestCatch) != -1) {
                scores.insertScore(1, biggestCatch, Localization.getString(321));
                GameApp.saveAll();
            }
        }
    }

    /**
     * Advances the blink timers the same way processInput does, without any other game logic.
     */
    public final void tick() {
        blinkTimer += Application.frameTime;
        if (blinkTimer > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimer -= blinkPeriod;
        }
        blinkFastTimer += Application.frameTime;
        if (blinkFastTimer > blinkFastPeriod) {
            blinkFast = !blinkFast;
            blinkFastTimer -= blinkFastPeriod;
        }
    }
}
