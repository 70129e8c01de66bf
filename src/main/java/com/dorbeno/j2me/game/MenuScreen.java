/*
 * Runs the game's front end: it loads fonts and menu art, builds the menu panels and text screens,
 * and moves between them and the play screens using ScreenManager's changeScreen, goBack and
 * dialog calls. loadMenus must run first, because it fills the shared static items, the layout
 * grid and the sub-screens that every later method uses. Menu picks arrive in handleCommand, and
 * dialog answers come back as integer codes in handleDialogResult, which reads menuState and
 * playMode (set earlier) to decide how to start arcade or career play. showScreen sets the grid
 * rows and soft-key flags for each screen, setState queues the entry and exit animations, and
 * drawScene and update paint and tick the active screen. Operator link settings come from
 * application properties, and save and load persist two option flags.
 */
package com.dorbeno.j2me.game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import unnamed.ChildLayer;
import unnamed.FlowContainer;
import unnamed.FrameSet;
import unnamed.GameScreen;
import unnamed.GridLayout;
import unnamed.ImageArchive;
import unnamed.ImageFilters;
import unnamed.Localization;
import unnamed.MenuPanel;
import unnamed.Region;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.ScrollingLayer;
import unnamed.Slider;
import unnamed.SoundManager;
import unnamed.TextLabel;
import unnamed.TextRenderer;
import unnamed.Widget;

public final class MenuScreen extends ScreenManager {

	/**
	 * Set by the constructor to the most recently created instance, so static code can reach this
	 * menu's screens.
	 */
	public static MenuScreen instance;
	/**
	 * Mode chosen in the last confirmation (confirmPlay, confirmRestart or startNewGame).
	 * handleDialogResult copies it into playMode when the player confirms with result 4, 7 or 9.
	 */
	private static int menuState;
	/**
	 * True when the Bundle-img application property starts with "flw", ignoring case. It picks the
	 * branded or unbranded title and menu-title images.
	 */
	private static boolean brandedBuild = false;

	/**
	 * One language item per Localization language. allItems holds them, and handleCommand matches
	 * a pick by index to call Localization.setLanguage.
	 */
	private static ChildLayer[] menuItems;
	private static ChildLayer getMoreGamesButton = new ChildLayer(true);
	/**
	 * 0 turns the feature off. 1 and 2 add getMoreGamesButton to the main menu and open
	 * getMoreGamesUrl, and 1 also shuts down after a successful request. 3 shows a logo image or,
	 * if that fails to load, getMoreGamesMessage after the sound question.
	 */
	private static int getMoreGamesMode = 0;
	/**
	 * Filled by readOperatorStrings from application properties. Prompt, message and menu text are
	 * stored upper-cased, and any of them stays null when its property is absent.
	 */
	private static String getMoreGamesUrl = null;
	private static String getMoreGamesPrompt = null;
	private static String getMoreGamesLogo = null;
	private static String getMoreGamesMessage = null;
	private static String getMoreGamesMenuText = null;
	/**
	 * Label and icon pairs for the sound and vibration rows. buildMenuLabels creates new objects
	 * on every language change, so handlers must always set layerIndex on the current objects.
	 */
	private static TextLabel optionLabelA;
	private static ScrollingLayer optionToggleA;
	private static TextLabel optionLabelB;
	private static ScrollingLayer optionToggleB;
	/**
	 * Layer showing titleImage in grid row 0. showScreen puts it back into that cell for ordinary
	 * menu screens, and update animates it when the main menu first appears.
	 */
	private static ScrollingLayer backButton;
	/**
	 * Archive from /menu.is that supplies the icon, stick, bar and confetti frame sets.
	 */
	private static ImageArchive menuFile;

	/**
	 * Bottom grid row that reserves room for the soft keys. drawScene and buildCredits both
	 * measure from its bounds.y.
	 */
	public Widget menuRoot;
	/**
	 * Set to 1 by startNewGame, or by a confirmed dialog whose menuState is 1. Arcade starts,
	 * startCampaign and startArcade set it to 0. It picks which confirmation handleCommand shows
	 * and whether changeState sets the level timer.
	 */
	public static int playMode = 0;
	
	/**
	 * Reset to -1 whenever the main menu is shown, then set to 1 by the arcade item and 0 by the
	 * campaign item.
	 */
	public static int selectedMode = -1;
	
	/**
	 * Adds up Application.frameTime, and update subtracts 1000 each time it passes 1000. drawScene
	 * shows the press-key prompt only above 500, so the prompt is visible for the upper half of
	 * each cycle.
	 */
	private static int idleTimer;
	/**
	 * save does not write this. It is set each run by the sound question (results 17 and 18) or by
	 * the options toggle.
	 */
	public static boolean soundOn = false;
	public static boolean vibrationOn = true;
	
	/**
	 * Persisted by save and load. The unlock cheat item sets it and the relock cheat item clears
	 * it.
	 */
	public static boolean scaryBassUnlocked = false;
	/**
	 * drawScene paints menu screens only once this bar sprite has been loaded.
	 */
	public static FrameSet barSprite;
	public static FrameSet stickSprite;
	public static FrameSet titleImage;

	public LakeFishingScreen lakeScreen = null;
	public FishingShop shopScreen = null;
	public CompetitionScreen gameScreen = null;
	public WeighInScreen weighInScreen = null;

	/**
	 * Four-row layout for every non-game screen: row 0 the title image, row 1 empty, row 2 the
	 * current screen (placed by showScreen), row 3 menuRoot. Any change to rowSizes needs update()
	 * afterwards, as showScreen and startTransition do.
	 */
	private static GridLayout mainGrid = new GridLayout(4);
	public static MenuPanel mainMenu = new MenuPanel();
	private static MenuPanel gameMenu = new MenuPanel();
	public static MenuPanel optionsMenu = new MenuPanel();
	private static MenuPanel helpMenu = new MenuPanel();
	private static MenuPanel playMenu = new MenuPanel();

	static {
		// allocated but never used
		new MenuPanel();
		new MenuPanel();
	}
	
	/**
	 * High-score table with the mode title in row 1 and the rank, name and score columns in row 3.
	 * loadScores fills it before handleCommand shows it.
	 */
	private static GridLayout infoNavigator = new GridLayout(5);
	private static FlowContainer modeTitleText = new FlowContainer();
	private static FlowContainer modeListNumbers = new FlowContainer();
	private static FlowContainer modeListNames = new FlowContainer();
	private static FlowContainer modeListScores = new FlowContainer();
	private static FlowContainer modeListDetails = new FlowContainer();
	
	/**
	 * Language menu: backItemAlt first, then one item per language.
	 */
	private static MenuPanel allItems = new MenuPanel();
	private static ChildLayer backItem = new ChildLayer(allItems);
	private static ChildLayer backItemAlt = new ChildLayer(false);
	
	/**
	 * Scrolling text screens. showScreen refills each track whenever it is shown, and update
	 * scrolls them through scrollHelp.
	 */
	private static Slider helpScreen = new Slider();
	private static Slider arcadeScreen = new Slider();
	private static Slider aboutScreen = new Slider();
	/**
	 * Credits text. buildCredits rebuilds it on each showing, and update scrolls it by itself
	 * until scrollBy reports the end.
	 */
	public static FlowContainer creditsText = new FlowContainer();

	static {
		// allocated but never used
		new ChildLayer(false);
	}
	
	private static ChildLayer playItem = new ChildLayer(true);
	private static ChildLayer resumeItem = new ChildLayer(true);
	private static ChildLayer newGameItem = new ChildLayer(true);
	private static ChildLayer helpItem = new ChildLayer(true);
	private static ChildLayer hiscoreItem = new ChildLayer(false);
	private static ChildLayer arcadeItem = new ChildLayer(true);
	private static ChildLayer campaignItem = new ChildLayer(true);
	private static ChildLayer quitItem = new ChildLayer(gameMenu);
	private static ChildLayer levelSelectItem = new ChildLayer(false);
	/**
	 * Three high-score mode items in gameMenu, created in loadMenus. Each item's index is the mode
	 * passed to loadScores.
	 */
	private static ChildLayer[] modeItems = new ChildLayer[3];
	private static ChildLayer toggleItemA = new ChildLayer(false);
	public static ChildLayer soundToggle = new ChildLayer(true);
	public static ChildLayer vibrationToggle = new ChildLayer(true);
	private static ChildLayer relockItem = new ChildLayer(true);
	private static ChildLayer unlockItem = new ChildLayer(true);
	private static ChildLayer creditsItem = new ChildLayer(false);
	private static ChildLayer aboutItem = new ChildLayer(helpScreen);
	private static ChildLayer helpItemAlt = new ChildLayer(arcadeScreen);
	private static ChildLayer creditsItemAlt = new ChildLayer(creditsText);
	private static ChildLayer moreGamesItem = new ChildLayer(aboutScreen);
	
	/**
	 * Chooses the slot-0 soft-key label, the soft-key flags on text screens and whether the
	 * completion lines appear in the credits.
	 */
	public static boolean cheatsUnlocked = false;
	/**
	 * While false, the credits screen opens with inputFlags 0, so no soft key is offered. update
	 * sets it true when the credits finish scrolling.
	 */
	public static boolean creditsReady = true;
	public static FrameSet[] confettiSprites = new FrameSet[4];

	static {
		// computed but never used
		int[] bannerY = { 0, GameScreen.fixedToScreenY(287) };
	}

	/**
	 * Number of paints left for the cheat banner. drawScene decrements it once per paint.
	 */
	public static int cheatsFlashTimer = 0;

	public MenuScreen() {
		instance = this;
	}

	/**
	 * Must run once before any screen is shown. It creates fonts, images, the grid, the play
	 * screens and the menu panels in this order, because buildMenuLabels needs the fonts and icon,
	 * and the operator button needs ScreenManager.font.
	 */
	public final void loadMenus() {

		// titleFont comes from the small font archive. menuFont uses the medium font when the
		// archive has it; otherwise it is the same object as titleFont, and both letterSpacing
		// assignments below then set the same renderer.
		ImageArchive smallArchive = new ImageArchive("/smallfont.is", true);
		ScreenManager.titleFont = new TextRenderer(smallArchive, "smallfont");
		ImageArchive mediumArchive = new ImageArchive("/mediumfont.is", true);
		if (mediumArchive.getFrameSet("mediumfont") != null) {
			ScreenManager.menuFont = new TextRenderer(mediumArchive, "mediumfont");
			ScreenManager.menuFont.baseY = 0;
			ScreenManager.menuFont.extraHeight = 0;
		} else {
			ScreenManager.menuFont = ScreenManager.titleFont;
		}
		ScreenManager.menuFont.letterSpacing = 0;
		ScreenManager.titleFont.letterSpacing = 0;
		// font is a separate renderer built from titleFont, so setting its letterSpacing to -1
		// does not change the spacing field of the titleFont object.
		ScreenManager.font = new TextRenderer(ScreenManager.titleFont);
		ScreenManager.font.letterSpacing = -1;

		// regionMatches with ignoreCase compares only the first three characters. A missing
		// property means an unbranded build.
		String bundleImg = Application.instance.getAppProperty("Bundle-img");
		if (bundleImg != null) {
			brandedBuild = bundleImg.regionMatches(true, 0, "flw", 0, "flw"
					.length());
		} else {
			brandedBuild = false;
		}

		if (brandedBuild) {
			titleImage = FrameSet.create("/menu-title_00.png");
		} else {
			titleImage = FrameSet.create("/menu-title-unbranded_00.png");
		}

		// ScreenManager.icon holds the soft-key and toggle icons. Its frame 2 height sizes
		// menuRoot below, and drawMenuItems uses its frame 1 height for the toggle highlights.
		ScreenManager.icon = (menuFile = new ImageArchive("/menu.is", true))
				.getFrameSet("button-icon");

		stickSprite = menuFile.getFrameSet("stick");
		barSprite = menuFile.getFrameSet("bar");
		confettiSprites[0] = menuFile.getFrameSet("confetti-1");
		confettiSprites[1] = menuFile.getFrameSet("confetti-2");
		confettiSprites[2] = menuFile.getFrameSet("confetti-3");
		confettiSprites[3] = menuFile.getFrameSet("confetti-4");
		
		Application.enforceSplashDelay();

		backButton = new ScrollingLayer(titleImage, 0);
		menuRoot = new Widget();
		// The bottom row takes the larger of a text line and icon frame 2, so either labels or
		// icons fit. For example, a line height of 14 and an icon height of 18 give 18.
		menuRoot.bounds.height = (ScreenManager.font.getLineHeight() > ScreenManager.icon.getHeight(2)) ? ScreenManager.font
				.getLineHeight()
				: ScreenManager.icon.getHeight(2);
		// Only the title and soft-key rows are placed here. showScreen fills row 2 for each
		// screen.
		mainGrid.owner = this;
		mainGrid.setRow(0, 1, -1);
		mainGrid.setRow(1, 1, 1);
		mainGrid.setRow(2, 1, 6);
		mainGrid.setRow(3, 1, -1);
		mainGrid.setCell(0, 0, backButton, 1, 3);
		mainGrid.setCell(3, 0, menuRoot, 1, 0);

		// Each play screen is built in its own try block. A failure leaves only that field null,
		// and the rest of the menu still loads.
		try {
			lakeScreen = new LakeFishingScreen();
		} catch (Exception error) {
			error.printStackTrace();
		}
		try {
			shopScreen = new FishingShop();
		} catch (Exception error) {
			error.printStackTrace();
		}
		try {
			gameScreen = new CompetitionScreen();
			// CompetitionScreen covers the whole display except the bottom soft-key margin.
			gameScreen.bounds.y = 0;
			gameScreen.bounds.height = (short) (GameScreen.displayHeight
					- ScreenManager.bottomMargin);
		} catch (Exception error) {
			error.printStackTrace();
		}
		
		// These items are created before buildMenuLabels, which writes a label into each one.
		menuItems = new ChildLayer[Localization.languageCount];
		for (int i = 0; i < Localization.languageCount; i++) {
			menuItems[i] = new ChildLayer(true);
		}
		for (int i = 0; i < 3; i++) {
			modeItems[i] = new ChildLayer(true);
		}
		modeTitleText.layoutFlags = 0x101;
		FlowContainer c = modeListNumbers;
		// All four score columns get the same layout flags as the title.
		modeListNames.layoutFlags = modeListScores.layoutFlags = modeListDetails.layoutFlags = c.layoutFlags = 0x101;
		modeTitleText.update();
		infoNavigator.setRow(0, 1, 1);
		infoNavigator.setRow(1, 1, -1);
		infoNavigator.setRow(2, 1, 1);
		infoNavigator.setRow(3, 4, -1);
		infoNavigator.setRow(4, 1, 1);
		infoNavigator.setCell(1, 0, modeTitleText, -1, 3);
		infoNavigator.setCell(3, 0, modeListNumbers, 1, 0);
		infoNavigator.setCell(3, 1, modeListNames, 4, 0);
		infoNavigator.setCell(3, 2, modeListScores, 4, 0);
		infoNavigator.setCell(3, 3, null, 0, 0);
		
		// Labels must exist before items are added to panels. buildMenuLabels also calls
		// readOperatorStrings, so the operator strings are already loaded at this point.
		buildMenuLabels();
		// Main menu order is play, quit, resume, new game, more games, the optional operator
		// button, then help. The setState animation stagger follows this order.
		mainMenu.addItem(playItem);
		mainMenu.addItem(quitItem);
		mainMenu.addItem(resumeItem);
		mainMenu.addItem(newGameItem);
		mainMenu.addItem(moreGamesItem);
		try {
			// The digits 0 to 3 are tested in that order, and the first one found wins: "3" gives
			// mode 3, but "31" gives mode 1 because "1" is tested before "3". Without the
			// property, a GameLinkEnabled value containing TRUE, True or true gives mode 2.
			String modeString = Application.instance.getAppProperty("Operator-Mode");
			if (modeString != null) {
				if (modeString.indexOf("0") != -1)
					getMoreGamesMode = 0;
				else if (modeString.indexOf("1") != -1)
					getMoreGamesMode = 1;
				else if (modeString.indexOf("2") != -1)
					getMoreGamesMode = 2;
				else if (modeString.indexOf("3") != -1)
					getMoreGamesMode = 3;
			} else {
				String oldMid = Application.instance.getAppProperty("GameLinkEnabled");
				if (oldMid != null
						&& (oldMid.indexOf("TRUE") != -1
						|| oldMid.indexOf("True") != -1
						|| oldMid.indexOf("true") != -1))
					getMoreGamesMode = 2;
			}
			// The strings are read again now that the mode is known. A missing logo name falls
			// back to "gmg.png".
			if (getMoreGamesMode != 0) {
				readOperatorStrings();
				getMoreGamesLogo = readOperatorProperty("Operator-Logo");
				if (getMoreGamesLogo == null)
					getMoreGamesLogo = "gmg.png";
				// Mode 3 loads the logo as the message image. If setMessage leaves msg null, the
				// logo name is cleared, and checkGetMoreGames then shows the text message instead.
				if (getMoreGamesMode == 3) {
					Application.enforceSplashDelay();
					setMessage("/" + getMoreGamesLogo);
					if (msg == null)
						getMoreGamesLogo = null;
				}
				// The link modes need both the menu text and the URL. If either is missing or
				// empty, the feature is switched off and no button is added.
				if (getMoreGamesMode == 1 || getMoreGamesMode == 2) {
					if (getMoreGamesMenuText == null
							|| getMoreGamesUrl == null
							|| getMoreGamesMenuText.length() == 0
							|| getMoreGamesUrl.length() == 0) {
						System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
						getMoreGamesMode = 0;
					} else {
						getMoreGamesButton.childLayer = new TextLabel(
								ScreenManager.font, getMoreGamesMenuText);
						mainMenu.addItem(getMoreGamesButton);
					}
				}
			}
		} catch (Exception error) {
			// An exception here is only printed. The main menu still gets helpItem, and the other
			// panels are still filled.
			System.out.println("Exception in setupGetMoreGames()");
		}
		mainMenu.addItem(helpItem);
		// handleCommand unhides these items each time the play item is chosen.
		playMenu.addItem(hiscoreItem);
		playMenu.addItem(arcadeItem);
		playMenu.addItem(campaignItem);
		gameMenu.addItem(levelSelectItem);
		for (int i = 0; i < 3; i++) {
			gameMenu.addItem(modeItems[i]);
		}
		// unlockItem and relockItem always sit in this panel, but handleCommand hides them unless
		// GameScreen.cheatEnabled is set.
		optionsMenu.addItem(toggleItemA);
		optionsMenu.addItem(soundToggle);
		optionsMenu.addItem(vibrationToggle);
		optionsMenu.addItem(unlockItem);
		optionsMenu.addItem(relockItem);
		
		optionsMenu.addItem(backItem);
		// backItemAlt comes first, so language item i sits at panel index i + 1.
		allItems.addItem(backItemAlt);
		for (int i = 0; i < Localization.languageCount; i++) {
			allItems.addItem(menuItems[i]);
		}
		helpMenu.addItem(creditsItem);
		helpMenu.addItem(aboutItem);
		helpMenu.addItem(helpItemAlt);
		helpMenu.addItem(creditsItemAlt);
	}

	/**
	 * Rebuilds creditsText from scratch on every showing. titleFont headings alternate with
	 * menuFont entries, and a run of blank lines calculated from the screen layout is added last.
	 */
	private void buildCredits() {
		Application.halt();
		// Adds one newline per menuFont line in the space between the bottom of the title image
		// and menuRoot, rounding up. For example, menuRoot at 280, a title 80 high and 16-pixel
		// lines leave 200 pixels, which takes 13 newlines.
		int yPos = menuRoot.bounds.y - titleImage.getHeight(0);
		String spacer = "";
		while (yPos > 0) {
			yPos -= ScreenManager.menuFont.getLineHeight();
			spacer += "\n";
		}
		creditsText.clear();
		creditsText.setText(ScreenManager.menuFont, "\n\n\n\n\n\n\n\n\n\n\n");
		creditsText.setText(ScreenManager.titleFont, "***\n\n");
		creditsText.setText(ScreenManager.menuFont, "BassFishingMania3");
		creditsText.setText(ScreenManager.titleFont, "\n\n***\n\n\n");
		creditsText.setText(ScreenManager.titleFont, "" + Localization.getString(66) + "");
		creditsText.setText(ScreenManager.titleFont, "\n\n\n***\n\n\n");
		// The completion lines appear only when cheatsUnlocked is set, and only for language
		// indexes 0 to 4.
		if (cheatsUnlocked) {
			if (Localization.currentIndex == 0) {
				creditsText.setText(ScreenManager.titleFont, "NICE WORK: YOU HAVE \n");
				creditsText.setText(ScreenManager.titleFont, "COMPLETED BassFishingMania3!\n\n");
			} else if (Localization.currentIndex == 1) {
				creditsText.setText(ScreenManager.titleFont, " BIEN JOU\u00c9\u00A0: VOUS AVEZ \n");
				creditsText.setText(ScreenManager.titleFont, "TERMIN\u00C9 BassFishingMania3\u00A0!\n\n");
			} else if (Localization.currentIndex == 2) {
				creditsText.setText(ScreenManager.titleFont, "BRAVO: HAI COMPLETATO \n");
				creditsText.setText(ScreenManager.titleFont, "BassFishingMania3!\n\n");
			} else if (Localization.currentIndex == 3) {
				creditsText.setText(ScreenManager.titleFont, "GUT GEMACHT: DU HAST \n");
				creditsText.setText(ScreenManager.titleFont, "BassFishingMania3 ABGESCHLOSSEN!\n\n");
			} else if (Localization.currentIndex == 4) {
				creditsText.setText(ScreenManager.titleFont, " BIEN HECHO: \u00A1HAS \n");
				creditsText.setText(ScreenManager.titleFont, "COMPLETADO BassFishingMania3!\n\n");
			}
		}
		creditsText.setText(ScreenManager.menuFont, "" + Localization.getString(46) + "\n\n\n\n");
		creditsText.setText(ScreenManager.titleFont, "***\n\n");
		creditsText.setText(ScreenManager.menuFont, "NORTHWIND DIGITAL");
		creditsText.setText(ScreenManager.titleFont, "\n\n***\n\n\n");
		creditsText.setText(ScreenManager.titleFont, "" + Localization.getString(68) + "\n\n");
		creditsText.setText(ScreenManager.menuFont, "SAM CARTER\nJO BENNETT\nCHRIS DALE\n\n");
		creditsText.setText(ScreenManager.titleFont, "" + Localization.getString(69) + "\n\n");
		creditsText.setText(ScreenManager.menuFont, "CAPTAIN CRAYON\n\n");
		creditsText.setText(ScreenManager.titleFont, "" + Localization.getString(71) + "\n\n");
		creditsText.setText(ScreenManager.menuFont, "PAT REEVES\n");
		creditsText.setText(ScreenManager.titleFont, "\n\n\n***\n\n");
		creditsText.setText(ScreenManager.menuFont, "GEARHOUSE LABS");
		creditsText.setText(ScreenManager.titleFont, "\n\n***\n\n\n");
		creditsText.setText(ScreenManager.menuFont, "LEE HARPER\nDANA QUINN\n");
		creditsText.setText(ScreenManager.titleFont, "\n"
				+ Localization.getString(72) + "\n\n");
		creditsText
				.setText(ScreenManager.menuFont, "RILEY STONE\nK ARJUN\nMEERA P\n\n");
		creditsText.setText(ScreenManager.titleFont, "" + Localization.getString(73)
				+ "\n\n");
		creditsText
				.setText(ScreenManager.menuFont,
						"TOM ASHBY\nNINA FORD\nOMAR SAYED\nIAN PRICE\nLUKE HALE\nEVAN COLE\n\n");
		// The calculated blank run is appended after all other entries.
		creditsText.setText(ScreenManager.menuFont, spacer);
	}
	
	/**
	 * Starts a career, so playMode is 1 from here on. With a saved career, the save is loaded and
	 * a continue-or-restart dialog is shown (results 8 and 9, menuState 1). Without one, the
	 * competition is reset and shown at once.
	 */
	private void startNewGame() {
		playMode = 1;
		if (GameApp.hasCareerSave()) {
			GameApp.loadCareer();
			menuState = 1;
			// Stage and day are stored from 0 and shown from 1, so stage 2, day 0 reads as 3 and
			// 1.
			showDialog("" + Localization.getString(84) + " " + (CompetitionScreen.stage + 1) + ", " + Localization.getString(85) + " " + (CompetitionScreen.day + 1) + "" + Localization.getString(86) + "" + "\n\n" + Localization.getString(87) + "", 8, 9, true);
		} else {
			Application.halt();
			CompetitionScreen.resetGame();
			Application.halt();
			changeScreen(gameScreen, false);
		}
	}

	/**
	 * Characters after which a long URL may be wrapped.
	 */
	private String[] urlSeparators = new String[] { "/", "?", "." };

	/**
	 * Returns the smallest index of any separator after offset, or -1. Searching from offset + 1
	 * skips a separator at offset itself, so each call can start from the last result: for
	 * "AB.CD/EF", offset 0 gives 2, offset 2 gives 5 and offset 5 gives -1.
	 */
	private int findSeparator(String in, int offset) {
		int output = -1;
		for (int i = 0; i < urlSeparators.length; i++) {
			int next = in.indexOf(urlSeparators[i], offset + 1);
			if (next != -1 && (next < output || output == -1)) {
				output = next;
			}
		}
		return output;
	}

	/**
	 * Called after the sound question. It returns true only when it showed the message dialog,
	 * which later returns result 26 to open the main menu. false tells the caller to open the main
	 * menu itself.
	 */
	private boolean checkGetMoreGames() {
		// The text message is used only in mode 3 when no logo is set. loadMenus clears the logo
		// when its image fails to load, so this message takes the logo's place.
		if (getMoreGamesMode != 3 || getMoreGamesLogo != null && getMoreGamesLogo.length() != 0) {
			System.out.println("GetMoreGames: Message not active");
			System.out.println("gmgMode=" + getMoreGamesMode + " gmgLogo=" + getMoreGamesLogo);
			return false;
		}
		// A mode-3 setup without message text is switched off for the rest of the run.
		if (getMoreGamesMessage == null || getMoreGamesMessage.length() == 0) {
			System.out.println("GetMoreGames: error reading Operator-Message from JAD");
			getMoreGamesMode = 0;
			System.out.println("GetMoreGames: Message not active");
			System.out.println("gmgMode=" + getMoreGamesMode + " gmgLogo=" + getMoreGamesLogo);
			return false;
		}
		System.out.println("GetMoreGames: showing screen");
		showGetMoreGamesMessage(true);
		return true;
	}

	/**
	 * Called from buildMenuLabels on every language change and again from loadMenus, so
	 * locale-specific variants are re-read each time. If the operator button already has a label,
	 * it is rebuilt with the new text.
	 */
	private static void readOperatorStrings() {
		try {
			getMoreGamesUrl = readOperatorProperty("Operator-URL");
			if (getMoreGamesUrl == null)
				getMoreGamesUrl = readOperatorProperty("GameUrl");
			getMoreGamesPrompt = readOperatorProperty("Operator-Prompt");
			if (getMoreGamesPrompt != null)
				getMoreGamesPrompt = getMoreGamesPrompt.toUpperCase();
			getMoreGamesMessage = readOperatorProperty("Operator-Message");
			if (getMoreGamesMessage != null)
				getMoreGamesMessage = getMoreGamesMessage.toUpperCase();
			getMoreGamesMenuText = readOperatorProperty("Operator-Menu");
			if (getMoreGamesMenuText == null)
				getMoreGamesMenuText = readOperatorProperty("GameLinkName");
			if (getMoreGamesMenuText != null)
				getMoreGamesMenuText = getMoreGamesMenuText.toUpperCase();
			if (getMoreGamesButton.childLayer != null)
				getMoreGamesButton.childLayer = new TextLabel(ScreenManager.font, getMoreGamesMenuText);
		} catch (Exception error) {
			Application.setColorMode(4);
		}
	}

	// Looks up a JAD property, trying the locale-specific key, then "-gn", then the plain key
	private static String readOperatorProperty(String name) {
		String result = null;
		try {
			String localeCode = Localization.getLocaleCode();
			String value = Application.instance.getAppProperty(name + "-" + localeCode);
			if (value == null)
				value = Application.instance.getAppProperty(name + "-gn");
			if (value == null)
				value = Application.instance.getAppProperty(name);
			// Values may contain backslash-u escapes. A malformed escape makes parseInt throw, and
			// the catch turns that into a null result, just as it does for any failed lookup.
			result = value == null ? null : unescapeUnicode(value);
		} catch (Exception ignore) {
		}
		return result;
	}

	/**
	 * Replaces each backslash followed by u and four hex digits with that character and copies
	 * everything else unchanged; for example, backslash u 0041 becomes A. A backslash-u that
	 * starts fewer than six characters before the end is copied as it is.
	 */
	private static String unescapeUnicode(String in) {
		int i = 0;
		int len = in.length();
		StringBuffer out = new StringBuffer();
		while (i < len) {
			char c = in.charAt(i);
			if (c == '\\' && i + 6 <= len && in.charAt(i + 1) == 'u') {
				int code = Integer.parseInt(in.substring(i + 2, i + 6), 16);
				out.append((char) code);
				i += 6;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * Both methods start a location straight in the game scene with playMode 0, after
	 * GameLogic.resetState. They differ only in which gameScene start method they call.
	 */
	public final void startCampaign(int location) {
		Application.halt();
		playMode = 0;
		GameLogic.resetState();
		GameApp.gameScene.startCampaign(location);
		changeScreen(GameApp.gameScene, false);
	}
	public final void startArcade(int location) {
		Application.halt();
		playMode = 0;
		GameLogic.resetState();
		GameApp.gameScene.startArcade(location);
		changeScreen(GameApp.gameScene, false);
	}
	/**
	 * Two background layers, /menu-bg_0.png and /menu-bg_1.png, loaded by update when the title is
	 * dismissed. drawBackground uses them only when layer 0 loaded.
	 */
	private Image[] backgroundImages = new Image[2];
	/**
	 * showScreen copies this into each MenuPanel's alignFlags.
	 */
	private int lastOpacity = 1;
	/**
	 * Running sum of Application.frameAdvance that drives the background pan.
	 */
	private int scrollOffset = 0;
	
	/**
	 * Draws a bar behind every visible, active item, then a highlight around the selected item.
	 * The panel's selectedIndex must point at an item when this runs.
	 */
	public static void drawMenuItems(Graphics g, MenuPanel menuPanel) {
		Vector menuItems = menuPanel.items;
		for (int j = 0; j < menuItems.size(); j++) {
			ChildLayer item = (ChildLayer)menuItems.elementAt(j);
			if (item.hidden || !item.active) continue;
			Widget menuItem = (Widget)menuPanel.items.elementAt(j);
			// Bars alternate frames by row: even rows use frame 1 and odd rows frame 0, unless the
			// sprite has only one frame. Rows 0, 1 and 2 get frames 1, 0 and 1, each centred on
			// its item.
			int b = (barSprite.frameCount == 1 || (j & 1) % 2 != 0) ? 0 : 1;
			barSprite.draw(g, b, 0 + menuItem.bounds.x + menuItem.bounds.width / 2 - barSprite.getWidth(b) / 2, 0 + menuItem.bounds.y + menuItem.bounds.height / 2 - barSprite.getHeight(b) / 2);
		}
		Widget item = (Widget)menuPanel.items.elementAt(menuPanel.selectedIndex);
		int someHeight = item.bounds.height;
		short someWidth = item.bounds.width;
		// Toggle rows are sized by icon frame 1 plus 4 instead of their own height, and then every
		// row gets 4 more.
		if (item == MenuScreen.soundToggle || item == MenuScreen.vibrationToggle) someHeight = ScreenManager.icon.getHeight(1) + 4;
		someHeight += 4;
		short someX = item.bounds.x;
		// The highlight is centred vertically on the item: an item 20 high gives a highlight 24
		// high starting 2 pixels above it. White 2-pixel strips with black outlines are drawn
		// along its top and bottom edges.
		int someY = item.bounds.y - (someHeight - item.bounds.height >> 1);
		g.setColor(0xFFFFFF);
		g.fillRect(someX, someY + someHeight - 2, someWidth, 2);
		g.setColor(0);
		g.drawRect(someX, someY + someHeight - 2, someWidth, 2);
		g.setColor(0xFFFFFF);
		g.fillRect(someX, someY, someWidth, 2);
		g.setColor(0);
		g.drawRect(someX, someY, someWidth, 2);
	}

	/**
	 * Has three fallbacks: the two panned layers when layer 0 loaded, otherwise the msg image at
	 * the origin, otherwise a vertical gradient.
	 */
	private void drawBackground(Graphics g) {
		if (backgroundImages[0] != null) {
			int adjustedOffset = 0;
			// Positive scrollOffset/32 keeps its low 16 bits doubled, so it runs 0 to 0x1FFFE.
			// Negative values keep their absolute low 16 bits without doubling. For example,
			// 0xC000 doubles to 0x18000, and the step below reflects that to 0x8000, halfway.
			scrollOffset += Application.frameAdvance;
			if (scrollOffset / 32 < 0)
				adjustedOffset = -(scrollOffset / 32) & 0xffff;
			else {
				adjustedOffset = (scrollOffset / 32 & 0xffff) << 1;
			}
			// ping-pong the 16.16 offset between 0 and 1
			if (adjustedOffset > 65536)
				adjustedOffset = 65536 - (adjustedOffset - 65536);
			int y, shiftX;
			// Layer 1 is drawn first and layer 0 is drawn over it.
			for (int i = backgroundImages.length - 1; i >= 0; i--) {
				// Pan fraction times the image's overflow past the screen width, shifted right 16
				// to get pixels, rounding toward zero for negative values. For an image 60 pixels
				// wider than the display and a fraction of 0x8000, the layer moves 30 pixels left.
				shiftX = adjustedOffset * (backgroundImages[i].getWidth() - 
						GameScreen.displayWidth);
				// Layer 0 hangs from the top. Layer 1 sits against the bottom, is pushed down by a
				// scaled 93, and is drawn tiled through GameLogic.effects.
				y = (i == 0) ? 0 : GameScreen.displayHeight - backgroundImages[i].getHeight();
				if (i == 1) {
					FixedMath.parseFixed("0.07");
					GameLogic.effects.drawTiled(g, backgroundImages[i],
							-(shiftX >= 0 ? shiftX >> 16 : -(-shiftX >> 16)),
							0,
							y + GameScreen.fixedToScreenY(93),
							FixedMath.parseFixed("2.5"),
							false);
				} else {
					g.drawImage(backgroundImages[i], -(shiftX >= 0 ? shiftX >> 16
							: -(-shiftX >> 16)),
							y, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else if (msg != null) {
			g.drawImage(msg, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			// When FrameSet.clipDirty is set, the clip is widened to twice the display size once,
			// so that all gradient rows can be drawn.
			if (FrameSet.clipDirty) {
				g.setClip(0, 0, GameScreen.displayWidth << 1,
						GameScreen.displayHeight << 1);
				FrameSet.clipDirty = false;
			}
			// vertical gradient, row position as a 16.16 fraction of the screen height
			for (int y = 0; y < GameScreen.displayHeight; y++) {
				// Each row's weight is y divided by the display height as a 16.16 fraction: y 160
				// of a 320-pixel display gives 0x8000. ImageFilters.blendColor mixes the two fixed
				// colours by this weight, and the row is filled one pixel high.
				int colorInt = (int) (((long) (y >= 0 ? y << 16 : -(-y << 16)) << 16)
						/ (GameScreen.displayHeight >= 0 ? GameScreen.displayHeight << 16
								: -(-GameScreen.displayHeight << 16)));
				g.setColor(ImageFilters.blendColor(
						colorInt, 666411, 438924));
				g.fillRect(0,
						0 + y, GameScreen.displayWidth, 1);
			}
		}
	}

	// Wraps the URL at separator characters so it fits the screen width
	private void showGetMoreGamesMessage(boolean activeMessageRequested) {
		try {
			// Breaks the upper-cased URL into pieces no wider than the display minus a scaled 16
			// pixels, splitting only just after a separator.
			String getMoreGamesMessageFormated = getMoreGamesUrl.toUpperCase();
			String getMoreGamesEntireText = "";
			while (getMoreGamesMessageFormated != null) {
				int idx = findSeparator(getMoreGamesMessageFormated, 0);
				int lastIdx = -1;
				// Moves to the last separator whose prefix still fits. If not even the first
				// separator fits, lastIdx stays -1.
				while (idx != -1
						&& ScreenManager.titleFont.measureText(getMoreGamesMessageFormated.substring(0, idx)) < (GameScreen.displayWidth - GameScreen
								.fixedToScreenX(16))) {
					lastIdx = idx;
					idx = findSeparator(getMoreGamesMessageFormated, idx);
				}
				// Splits only when the remainder is still too wide and a fitting separator exists.
				// The piece keeps its separator and gets a trailing space; otherwise the remainder
				// is added whole and the loop ends, so text without a fitting separator is never
				// split.
				if (lastIdx != -1
						&& ScreenManager.titleFont.measureText(getMoreGamesMessageFormated) > (GameScreen.displayWidth - GameScreen
								.fixedToScreenX(16))) {
					getMoreGamesEntireText += getMoreGamesMessageFormated.substring(0,
							lastIdx + 1) + " ";
					String substring = getMoreGamesMessageFormated.substring(lastIdx + 1,
							getMoreGamesMessageFormated.length());
					getMoreGamesMessageFormated = substring;
				} else {
					getMoreGamesEntireText += getMoreGamesMessageFormated;
					getMoreGamesMessageFormated = null;
				}
			}
			// Shows the message, a blank line, then the wrapped URL. Code 26 (used after the sound
			// question) makes handleDialogResult open the main menu; the menu button and a failed
			// link pass 3. Any exception, such as a null URL, means no dialog is shown.
			showDialog(getMoreGamesMessage + "\n\n" + getMoreGamesEntireText,
					activeMessageRequested ? 26 : 3, -1, true);

		} catch (Exception ignore) {
		}
	}
	
	/**
	 * Returns true when platformRequest throws nothing. Any exception is printed and the method
	 * returns false.
	 */
	private static boolean tryConnect(String url) {
		try {
			Application.instance.platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException error) {
			System.out.println(error.toString());
		} catch (Exception error) {
			System.out.println(error.toString());
		}
		return false;
	}
	
	/**
	 * Sets the same rows as the competition screen without its podium: the title row is hidden and
	 * row 1 is set to 2.
	 */
	public static void startTransition() {
		mainGrid.rowSizes[0] = 0;
		mainGrid.rowSizes[1] = 2;
		mainGrid.update();
	}
	
	/**
	 * Name of a playMode value for the confirmation texts. Values other than 0 and 1 give an empty
	 * string.
	 */
	private static String describeMode(int modeIndex) {
		String out = "";
		switch (modeIndex) {
		case 0: out = "" + Localization.getString(74) + ""; break;
		case 1: out = "" + Localization.getString(75) + ""; break;
		}
		return out;
	}

	/**
	 * Title for high-score mode 0, 1 or 2, also used as the gameMenu labels. Any other value gives
	 * an empty string.
	 */
	private static String describeModeItem(int modeIndex) {
		String out = "";
		switch (modeIndex) {
		case 0: out = "" + Localization.getString(21) + ""; break;
		case 1: out = "" + Localization.getString(22) + ""; break;
		case 2: out = "" + Localization.getString(301) + ""; break;
		}
		return out;
	}
	
	/**
	 * Refills the title and score columns for one mode and re-lays out infoNavigator. It must run
	 * before infoNavigator is shown, which is the order handleCommand uses.
	 */
	private static void loadScores(int modeIndex) {
		FlowContainer numberList = modeListNumbers;
		FlowContainer nameList = modeListNames;
		FlowContainer scoreList = modeListScores;
		FlowContainer detailList = modeListDetails;
		// Each row is one and a half title-font lines tall (12-pixel lines give 18-pixel rows).
		// Every column gets this height so the columns line up.
		int itemHeight = ScreenManager.titleFont.getLineHeight() * 3 / 2;
		detailList.fixedHeight = scoreList.fixedHeight = 
				nameList.fixedHeight = 
						numberList.fixedHeight = itemHeight;
		modeListNumbers.clear();
		modeListNames.clear();
		modeListScores.clear();
		modeListDetails.clear();
		modeTitleText.clear();
		modeTitleText.setText(ScreenManager.menuFont, describeModeItem(modeIndex));
		modeTitleText.update();
		String descriptionText = "";
		String scoreText = "";
		String nameText = "";
		for (int i = 0; i < GameApp.hiscores.count(modeIndex); i++) {
			nameText += GameApp.hiscores.getName(modeIndex, i) + "\n";
			if (modeIndex == 2) {
				int score = GameApp.hiscores.getScore(modeIndex, i);
				// Mode 2 drops the last digit, then formats: 1,234,567 gives "1.2M", 456,789 gives
				// "456K", 45,678 gives "45,670" and 950 gives "950". The M form shows a decimal
				// only when the thousands part is above 99, and K is used only above 100 thousand.
				score -= score % 10;
				int thousands = score / 1000 % 1000;
				int millions = score / 1000000;
				String scoreString;
				if (millions > 0) {
					scoreString = "" + millions
							+ (thousands > 99 ? "." + (thousands / 100) : "") + "M ";
				} else if (thousands > 100) {
					scoreString = "" + thousands + "K ";
				} else {
					int units = score % 1000;
					String score3Seg = ""
							+ (thousands + millions > 0 ? Application.padThreeDigits(units) : "" + units);
					if (thousands + millions > 0) {
						score3Seg = ""
								+ (millions > 0 ? Application.padThreeDigits(thousands) : "" + thousands)
								+ "," + score3Seg;
					}
					scoreString = millions > 0 ? "" + millions + "," + score3Seg : score3Seg;
				}
				scoreText += scoreString + "\n";

			} else {
				// high nibble and low nibble hold the two weight parts
				int scoreInt = GameApp.hiscores.getScore(modeIndex, i);
				// For example, a stored 0x53 shows 5 and 3, followed by unit strings 194 and 195.
				String myScoreText = "" + (scoreInt >> 4) + " "
						+ Localization.getString(194) + " " + (scoreInt & 0xf)
						+ " " + Localization.getString(195) + "";
				scoreText += myScoreText + "\n";
				if (modeIndex == 1) {
					// Mode 1 also adds a description for each row from FishManager.weightTier. A
					// tier outside 0 to 5 adds no line.
					int weightTier = FishManager.weightTier(scoreInt);
					switch (weightTier) {
					case 0:
						descriptionText += ("" + Localization.getString(24) + "\n");
						break;
					case 1:
						descriptionText += ("" + Localization.getString(25) + "\n");
						break;
					case 2:
						descriptionText += ("" + Localization.getString(26) + "\n");
						break;
					case 3:
						descriptionText += ("" + Localization.getString(27) + "\n");
						break;
					case 4:
						descriptionText += ("" + Localization.getString(28) + "\n");
						break;
					case 5:
						descriptionText += ("" + Localization.getString(29) + "\n");
						break;
					}
				}
			}
		}
		TextRenderer formatFont = ScreenManager.titleFont;
		// Rank numbers are always 1 to 5, however many entries exist. Every column is updated
		// before infoNavigator, so the grid uses the new sizes.
		modeListNumbers.setText(formatFont, "1\n2\n3\n4\n5");
		modeListScores.setText(formatFont, scoreText);
		modeListNames.setText(formatFont, nameText);
		modeListDetails.setText(formatFont, descriptionText);
		modeListNumbers.update();
		modeListNames.update();
		modeListScores.update();
		modeListDetails.update();
		infoNavigator.update();
	}
	
	/**
	 * Shows the branded or unbranded title as the message image with no active screen. While
	 * activeScreen is null, update dismisses the title on the first key press.
	 */
	public final void showTitle() {
		Application.enforceSplashDelay();
		Application.halt();
		msg = null;
		// msg is cleared before collecting garbage so the previous image can be reclaimed before
		// the title loads.
		Application.collectGarbage();
		String titleImg;
		if (brandedBuild) {
			titleImg = "/title.png";
		} else {
			titleImg = "/title-unbranded.png";
		}
		setMessage(titleImg);
		setBackgroundColor(-1);
		inputFlags = 4;
		Screen.softKeys = new Region[2];
	}

	/**
	 * Paints the title when there is no active screen, the menus with their background, grid and
	 * soft keys, or the game scene alone. During a transition the back buffer is copied and the
	 * origin shifted first, and both shifts are undone at the end.
	 */
	@Override
	public final void drawScene(Graphics g) {
		if (transitioning) {
			g.translate(transition.bounds.x, transition.bounds.y);
			try {
				g.drawRegion(backBuffer, transitionBounds.x, transitionBounds.y, transitionBounds.width,
						transitionBounds.height, Sprite.TRANS_NONE, transitionBounds.x, transitionBounds.y, Graphics.TOP | Graphics.LEFT);
			} catch (Exception ignore) {
			}
			g.translate(scrollX, scrollY);
		}
		if (activeScreen == null) {
			super.drawScene(g);
			// Press-key prompt at the bottom centre, shown during the upper half of each idleTimer
			// cycle.
			if (idleTimer > 500) {
				short lineHeight = ScreenManager.font.getLineHeight();
				// result unused
				Localization.getString(13);
				String pressKey = "" + Localization.getString(138) + "";
				short textWidth = ScreenManager.font.measureText(pressKey);
				ScreenManager.font.drawText(g, pressKey, (GameScreen.displayWidth - textWidth) / 2,
						GameScreen.displayHeight - lineHeight, GameScreen.clipRect);
			}
		} else if (activeScreen != GameApp.gameScene && barSprite != null) {
			// The competition, lake and shop screens draw their own backdrop, so the menu
			// background is skipped for them.
			if (activeScreen != gameScreen && activeScreen != lakeScreen && activeScreen != shopScreen) {
				drawBackground(g);
			}
			if (activeScreen instanceof MenuPanel) {
				drawMenuItems(g, (MenuPanel) activeScreen);
			}
			mainGrid.paint(g);
			short softKeyY = menuRoot.bounds.y;
			// A dialog with no secondary result gets one key, string 92. Otherwise it gets strings
			// 96 and 97 in slots 0 and 1.
			if (activeScreen == dialog) {
				if (dialogSecondaryResult == -1) {
					drawMessageBox(g, 0, "" + Localization.getString(92) + "", softKeyY, bottomMargin, 0);
				} else {
					drawMessageBox(g, 0, "" + Localization.getString(96) + "", softKeyY, bottomMargin, 0);
					drawMessageBox(g, 1, "" + Localization.getString(97) + "", softKeyY, bottomMargin, 1);
				}
			} else {
				// On other screens, inputFlags bit 1 shows slot 1 (string 94) and bit 2 shows slot
				// 0, labelled 92 when cheatsUnlocked is set and 95 otherwise.
				if ((inputFlags & 1) != 0) {
					drawMessageBox(g, 1, "" + Localization.getString(94) + "", softKeyY, bottomMargin, 2);
				}
				if ((inputFlags & 2) != 0) {
					if (cheatsUnlocked) {
						drawMessageBox(g, 0, "" + Localization.getString(92) + "", softKeyY, bottomMargin, 0);
					} else {
						drawMessageBox(g, 0, "" + Localization.getString(95) + "", softKeyY, bottomMargin, 0);
					}
				}
			}
		} else if (activeScreen == GameApp.gameScene) {
			activeScreen.paint(g);
		}
		if (transitioning) {
			g.translate(-scrollX, -scrollY);
			g.translate(-transition.bounds.x, -transition.bounds.y);
		}
		// The cheat banner is painted after the transition offsets are undone, so it stays fixed
		// on screen.
		if (cheatsFlashTimer > 0) {
			g.setColor(0);
			g.fillRect(0, GameScreen.displayHeight / 2 + 6, GameScreen.displayWidth, 14);
			ScreenManager.font.drawText(g, "CHEATS ENABLED", 2, GameScreen.displayHeight / 2 + 6, GameScreen.clipRect);
			cheatsFlashTimer--;
		}
	}

	/**
	 * Places the screen and sets the grid rows, then sets inputFlags. Later checks override
	 * earlier ones, so about, help and arcade screens end with 1 even though they are Sliders, and
	 * credits end with 0 or 1.
	 */
	@Override
	public final void showScreen(Screen theScreen) {
		if (theScreen != GameApp.gameScene) {
			// The game scene is never placed in the grid, because drawScene paints it alone.
			mainGrid.setCell(2, 0, theScreen, 1, 0);
			if (theScreen instanceof MenuPanel)
				((MenuPanel) theScreen).alignFlags = lastOpacity;
			// The shop screen and the fishing view hide rows 0 and 1. Text screens keep row 0
			// and collapse row 1. Other screens restore backButton.
			if (theScreen == shopScreen) {
				mainGrid.rowSizes[0] = 0;
				mainGrid.rowSizes[1] = 0;
			} else if (theScreen == gameScreen) {
				if (CompetitionScreen.isPodiumShown()) {
					mainGrid.rowSizes[0] = 0;
					mainGrid.rowSizes[1] = 0;
				} else {
					mainGrid.rowSizes[0] = 0;
					mainGrid.rowSizes[1] = 2;
				}
			} else if (theScreen == infoNavigator
					|| theScreen instanceof FlowContainer
					|| theScreen instanceof Slider) {
				mainGrid.rowSizes[0] = -1;
				mainGrid.rowSizes[1] = 0;
			} else {
				mainGrid.setCell(0, 0, backButton, 1, 3);
				mainGrid.rowSizes[0] = -1;
				mainGrid.rowSizes[1] = 1;
			}
			mainGrid.update();
		}
		// selectedIndex is set to -1 and then selectNext runs, so selection starts from the top.
		// The main menu gets only the slot-0 key (2), and submenus get both keys (3).
		if (theScreen instanceof MenuPanel) {
			MenuPanel menuScreen = (MenuPanel) theScreen;
			menuScreen.selectedIndex = -1;
			menuScreen.selectNext();
			if (menuScreen == mainMenu) {
				inputFlags = 2;
			} else {
				inputFlags = 3;
			}
		}
		if (theScreen instanceof Slider || theScreen instanceof FlowContainer) {
			if (cheatsUnlocked) {
				inputFlags = 2;
			} else {
				inputFlags = 1;
			}
		}
		if (theScreen == aboutScreen || theScreen == helpScreen || theScreen == arcadeScreen) {
			inputFlags = 1;
		}
		// About text is rebuilt on every showing. After heading string 60, body text exists only
		// for language indexes 0 to 4.
		if (theScreen == aboutScreen) {
			Application.halt();
			aboutScreen.track.clear();
			aboutScreen.track.setText(ScreenManager.menuFont,
					"" + Localization.getString(60) + "");
			
			if (Localization.currentIndex == 0) {
				aboutScreen.track.setText(ScreenManager.titleFont,
					"BassFishingMania3\nv "
							+ Application.instance.getAppProperty("MIDlet-Version")
							+ "\n\n\n");
			aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3");
			aboutScreen.track.setText(ScreenManager.titleFont, " developed and published by ");
			aboutScreen.track.setText(ScreenManager.titleFont, " Northwind Digital Ltd. Copyright \u00A9 2010 Northwind");
			aboutScreen.track.setText(ScreenManager.titleFont, " Digital Ltd. \u00A9 Technology is copyright");
			aboutScreen.track.setText(ScreenManager.titleFont, " of Harbor Lights Interactive Limited 2010.");
			aboutScreen.track.setText(ScreenManager.titleFont, " All rights reserved. Officially");
			aboutScreen.track.setText(ScreenManager.titleFont, " endorsed  by Open Water Events Inc,");
			aboutScreen.track.setText(ScreenManager.titleFont, " dba Lakeline Angling.All other trademarks");
			aboutScreen.track.setText(ScreenManager.titleFont, " and copyrights are property of their");
			aboutScreen.track.setText(ScreenManager.titleFont, " respective owners. All rights reserved\n\n");
			aboutScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(64) + "\n\n");
			aboutScreen.track.setText(ScreenManager.titleFont, "WWW.LAKELINEANGLING.EXAMPLE\n\n");
			} else if (Localization.currentIndex == 1) {
				aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\nv "
					+ Application.instance.getAppProperty("MIDlet-Version") 
						+ "\n\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3");
				aboutScreen.track.setText(ScreenManager.titleFont, " est \u00e9dit\u00e9 et d\u00e9velopp\u00e9 par Northwind");
				aboutScreen.track.setText(ScreenManager.titleFont, " Digital\u00A0Ltd. Copyright \u00A9 2010 Northwind");
				aboutScreen.track.setText(ScreenManager.titleFont, " Digital Ltd. \u00A9 Technologie prot\u00e9g\u00e9e");
				aboutScreen.track.setText(ScreenManager.titleFont, " par copyright de Harbor Lights.");
				aboutScreen.track.setText(ScreenManager.titleFont, " Interactive Limited, 2010. Tous ");
				aboutScreen.track.setText(ScreenManager.titleFont, " droits r\u00e9serv\u00e9s. Officiellement ");
				aboutScreen.track.setText(ScreenManager.titleFont, " approuv\u00e9 par Open Water Events\u00A0Inc.,");
				aboutScreen.track.setText(ScreenManager.titleFont, " op\u00e9rant sous le nom de Lakeline Angling.");
				aboutScreen.track.setText(ScreenManager.titleFont, " Tous les autres droits d'auteur et marques");
				aboutScreen.track.setText(ScreenManager.titleFont, " de commerce appartiennent \u00e0 leurs");
				aboutScreen.track.setText(ScreenManager.titleFont, " propri\u00e9taires respectifs.Tous");
				aboutScreen.track.setText(ScreenManager.titleFont, " droits r\u00e9serv\u00e9s.\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(64) + "\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "WWW.LAKELINEANGLING.EXAMPLE\n\n");
			} else if (Localization.currentIndex == 2) {
				aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\nv "
					+ Application.instance.getAppProperty("MIDlet-Version") 
						+ "\n\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3");
				aboutScreen.track.setText(ScreenManager.titleFont, " sviluppato e pubblicato da Northwind ");
				aboutScreen.track.setText(ScreenManager.titleFont, " Digital Ltd. Copyright \u00A9 2010 Northwind ");
				aboutScreen.track.setText(ScreenManager.titleFont, " Digital Ltd. \u00A9 Technology \u00e8 un marchio");
				aboutScreen.track.setText(ScreenManager.titleFont, " registrato di Harbor Lights ");
				aboutScreen.track.setText(ScreenManager.titleFont, " Interactive Limited, 2010.Tutti i diritti");
				aboutScreen.track.setText(ScreenManager.titleFont, " riservati. Ufficialmente approvato da ");
				aboutScreen.track.setText(ScreenManager.titleFont, " Open Water Events Inc, nome commerciale");
				aboutScreen.track.setText(ScreenManager.titleFont, " Lakeline Angling. Tutti gli altri marchi");
				aboutScreen.track.setText(ScreenManager.titleFont, " o copyright sono propriet\u00e0 dei");
				aboutScreen.track.setText(ScreenManager.titleFont, " loro rispettivi possessori.");
				aboutScreen.track.setText(ScreenManager.titleFont, " Tutti i diritti riservati.\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(64) + "\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "WWW.LAKELINEANGLING.EXAMPLE\n\n");
			} else if (Localization.currentIndex == 3) {
				aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\nv "
					+ Application.instance.getAppProperty("MIDlet-Version")
						+ "\n\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3");
				aboutScreen.track.setText(ScreenManager.titleFont, " entwickelt und herausgegeben von Northwind ");
				aboutScreen.track.setText(ScreenManager.titleFont, " Digital Ltd. Copyright \u00A9 2010 Northwind Digital");
				aboutScreen.track.setText(ScreenManager.titleFont, " Ltd. \u00A9 Technology ist urheberrechtlich von");
				aboutScreen.track.setText(ScreenManager.titleFont, " Harbor Lights Interactive Limited, 2010.");
				aboutScreen.track.setText(ScreenManager.titleFont, " Alle Rechte vorbehalten. Offiziell ");
				aboutScreen.track.setText(ScreenManager.titleFont, " unterst\u00fctzt von Open Water Events Inc,");
				aboutScreen.track.setText(ScreenManager.titleFont, " dba Lakeline Angling. Alle anderen ");
				aboutScreen.track.setText(ScreenManager.titleFont, " Warenzeichen und Urheberrechte sind ");
				aboutScreen.track.setText(ScreenManager.titleFont, " Eigentum ihrer jeweiligen ");
				aboutScreen.track.setText(ScreenManager.titleFont, " Besitzer. Alle Rechte vorbehalten.\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(64) + "\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "WWW.LAKELINEANGLING.EXAMPLE\n\n");
			}
			
			if (Localization.currentIndex == 4) {
				aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\nv "
					+ Application.instance.getAppProperty("MIDlet-Version") 
						+ "\n\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3");
				aboutScreen.track.setText(ScreenManager.titleFont, " desarrollado y publicado por Northwind");
				aboutScreen.track.setText(ScreenManager.titleFont, " Digital Ltd. Copyright \u00A9 2010 Northwind Digital");
				aboutScreen.track.setText(ScreenManager.titleFont, " Ltd. \u00A9 Los derechos de autor de");
				aboutScreen.track.setText(ScreenManager.titleFont, " Technology pertenecen a Harbor Lights");
				aboutScreen.track.setText(ScreenManager.titleFont, " Interactive Limited, 2010. Todos los");
				aboutScreen.track.setText(ScreenManager.titleFont, " derechos reservados. Aprovado oficialmente");
				aboutScreen.track.setText(ScreenManager.titleFont, " por Open Water Events Inc, dba Lakeline");
				aboutScreen.track.setText(ScreenManager.titleFont, " Angling. Todas las dem\u00e1s marcas ");
				aboutScreen.track.setText(ScreenManager.titleFont, " registradas y derechos de autor son ");
				aboutScreen.track.setText(ScreenManager.titleFont, " propiedad de sus respectivos ");
				aboutScreen.track.setText(ScreenManager.titleFont, " propietarios. Todos los derechos");
				aboutScreen.track.setText(ScreenManager.titleFont, " reservados.\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(64) + "\n\n");
				aboutScreen.track.setText(ScreenManager.titleFont, "WWW.LAKELINEANGLING.EXAMPLE\n\n");
			}
		}
		
		if (theScreen == helpScreen) {
			Application.halt();
			helpScreen.track.clear();
			helpScreen
					.track
					.setText(ScreenManager.menuFont, "" + Localization.getString(43) + "\n\n");
			helpScreen.track.setText(ScreenManager.titleFont,
					"" + Localization.getString(52) + "\n");
			helpScreen.track
				.setText(ScreenManager.titleFont, "" + Localization.getString(51) + "\n");
			helpScreen.track.setText(ScreenManager.titleFont,
					"" + Localization.getString(53) + "\n");
		}
		
		if (theScreen == arcadeScreen) {
			Application.halt();
			arcadeScreen.track.clear();
			arcadeScreen.track
				.setText(ScreenManager.menuFont, "\n" + Localization.getString(44) + "\n");
			if (Localization.currentIndex == 0) {
				arcadeScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "ARCADE\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "\nOnly got 5 minutes to spare?");
				arcadeScreen.track.setText(ScreenManager.titleFont, " Then try the Arcade Mode. Sail");
				arcadeScreen.track.setText(ScreenManager.titleFont, " around the entire lake and see how much");
				arcadeScreen.track.setText(ScreenManager.titleFont, " fish you can catch in 5 minutes.");
				arcadeScreen.track.setText(ScreenManager.titleFont, " The more weight you catch, the bigger");
				arcadeScreen.track.setText(ScreenManager.titleFont, " your score !!\n");
			}
			if (Localization.currentIndex == 1) {
				arcadeScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "ARCADE\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "\nVous n'avez que 5\u00a0minutes devant vous\u00a0?");
				arcadeScreen.track.setText(ScreenManager.titleFont, " Essayez donc le mode Arcade.");
				arcadeScreen.track.setText(ScreenManager.titleFont, " Parcourez le lac en bateau et voyez");
				arcadeScreen.track.setText(ScreenManager.titleFont, " combien de poissons vous pouvez");
				arcadeScreen.track.setText(ScreenManager.titleFont, " attraper en 5\u00a0minutes. Plus leur");
				arcadeScreen.track.setText(ScreenManager.titleFont, " poids est \u00e9lev\u00e9, plus vous ");
				arcadeScreen.track.setText(ScreenManager.titleFont, " marquez de points\u00A0!!\n");
			}
			if (Localization.currentIndex == 2) {
				arcadeScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "ARCADE\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "\nHai solo 5 minuti?Allora ");
				arcadeScreen.track.setText(ScreenManager.titleFont, " prova la Modalit\u00e0 Arcade. Naviga");
				arcadeScreen.track.setText(ScreenManager.titleFont, " per tutto il lago e scopri quanti ");
				arcadeScreen.track.setText(ScreenManager.titleFont, " pesci puoi prendere in 5 minuti. Pi\u00f9");
				arcadeScreen.track.setText(ScreenManager.titleFont, " grande sar\u00e0 il peso del tuo pesce,");
				arcadeScreen.track.setText(ScreenManager.titleFont, " pi\u00f9 punti totalizzerai!!\n");
			
			}
			if (Localization.currentIndex == 3) {
				arcadeScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "ARCADE\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "\nNur 5 Minuten Zeit? Dann s");
				arcadeScreen.track.setText(ScreenManager.titleFont, " piele den Arcade-Modus. Segle ");
				arcadeScreen.track.setText(ScreenManager.titleFont, " auf dem gesamten See und versuche,");
				arcadeScreen.track.setText(ScreenManager.titleFont, " innerhalb von 5 Minuten m\u00f6glichst viele");
				arcadeScreen.track.setText(ScreenManager.titleFont, " Fische zu fangen. Je schwerer");
				arcadeScreen.track.setText(ScreenManager.titleFont, " dein Fang, um so h\u00f6her deine");
				arcadeScreen.track.setText(ScreenManager.titleFont, " Punktzahl!!\n");
			}
			if (Localization.currentIndex == 4) {
				arcadeScreen.track.setText(ScreenManager.titleFont, "BassFishingMania3\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "ARCADE\n");
				arcadeScreen.track.setText(ScreenManager.titleFont, "\n\u00bfS\u00f3lo tienes 5 minutos? Prueba el");
				arcadeScreen.track.setText(ScreenManager.titleFont, " modo Arcade. Navega por todo el lago y");
				arcadeScreen.track.setText(ScreenManager.titleFont, " averigua cuantos peces puedes capturar");
				arcadeScreen.track.setText(ScreenManager.titleFont, " en 5 minutos. \u00A1\u00A1A m\u00e1s peces,");
				arcadeScreen.track.setText(ScreenManager.titleFont, " mayor puntuaci\u00f3n!!\n");
			}
			// Strings 55 to 59 follow the arcade description in every language.
			arcadeScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(55) + "");
			arcadeScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(56) + "");
			arcadeScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(57) + "");
			arcadeScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(58) + "");
			arcadeScreen.track.setText(ScreenManager.titleFont, "" + Localization.getString(59) + "");
		}
		// Credits offer a soft key only once creditsReady is set, and their text is rebuilt before
		// display.
		if (theScreen == creditsText) {
			if (!creditsReady)
				inputFlags = 0;
			else {
				inputFlags = 1;
			}
			buildCredits();
		}
		// A dialog always offers bit 2, and adds bit 1 when it has a secondary result.
		if (theScreen == dialog) {
			inputFlags = (dialogSecondaryResult == -1 ? 0 : 1) | 2;
		}
		if (theScreen == infoNavigator) {
			inputFlags = 1;
		}
		// Returning to the main menu clears the chosen mode and shows resumeItem again.
		if (theScreen == mainMenu) {
			selectedMode = -1;
			resumeItem.hidden = false;
		}
		// The soft-key regions are replaced with an empty pair for the new screen.
		Screen.softKeys = new Region[2];
	}

	/**
	 * Acts only when ScreenManager.state is 1 or the active screen is not a MenuPanel; otherwise
	 * the pick is dropped.
	 */
	@Override
	public final void handleCommand(Screen screen, ChildLayer item) {
		if (ScreenManager.state == 1 || !(activeScreen instanceof MenuPanel)) {
			// Operator button: modes 1 and 2 show the prompt first (its result 25 goes on), or go
			// straight to result 25 when there is no prompt. Mode 3 shows the message screen and
			// mode 0 does nothing.
			if (item == getMoreGamesButton) {
				if (getMoreGamesMode != 1 && getMoreGamesMode != 2) {
					if (getMoreGamesMode == 3) {
						showGetMoreGamesMessage(false);
					}
				} else if (getMoreGamesPrompt != null && getMoreGamesPrompt.length() != 0) {
					// The dialog is created empty, and its track is then refilled with the prompt
					// in ScreenManager.font.
					showDialog("", 25, 3, true);
					dialog.track.clear();
					dialog.track.setText(ScreenManager.font, getMoreGamesPrompt);
					dialog.update();
				} else {
					handleDialogResult(25);
				}
			}
			if (screen == mainMenu) {
				// Items hidden elsewhere are shown again and the first entry is preselected before
				// the play menu opens.
				if (item == playItem) {
					hiscoreItem.hidden = false;
					arcadeItem.hidden = false;
					campaignItem.hidden = false;
					playMenu.selectedIndex = 0;
					playMenu.update();
					changeScreen(playMenu, true);
				}
				if (item == newGameItem) {
					changeScreen(helpMenu, true);
				}
				// The cheat items are visible only while GameScreen.cheatEnabled is set.
				if (item == resumeItem) {
					relockItem.hidden = !GameScreen.cheatEnabled;
					unlockItem.hidden = !GameScreen.cheatEnabled;
					changeScreen(optionsMenu, true);
				}
				// This dialog can return result 2, which handleDialogResult turns into
				// Application.shutdown.
				if (item == helpItem) {
					showDialog("" + Localization.getString(80) + "", 2, 3, false);
				}
			}
			if (screen == playMenu) {
				// Leaving a running career calls confirmPlay, and restarting a running arcade
				// calls confirmRestart. Otherwise arcade starts at once through restartGame with
				// gameTimeMs 300000.
				if (item == arcadeItem) {
					selectedMode = 1;
					lakeScreen.reset();
					if (playMode == 1 && GameLogic.isGameInProgress()) {
						confirmPlay(0);
					} else if (GameLogic.isGameInProgress()) {
						confirmRestart(0);
					} else {
						if (playMode == 1) {
							playMode = 0;
						}
						GameLogic.gameTimeMs = 300000;
						lakeScreen.reset();
						LakeFishingScreen.clearLayers();
						restartGame(true);
					}
				}
				// Mirrors the arcade case with the modes swapped. A fresh start goes through
				// startNewGame, which may still ask about a saved career.
				if (item == campaignItem) {
					selectedMode = 0;
					if (playMode == 0 && GameLogic.isGameInProgress()) {
						confirmPlay(1);
					} else if (GameLogic.isGameInProgress()) {
						confirmRestart(1);
					} else {
						startNewGame();
					}
				}
			}
			// Item index i is the high-score mode that is shown.
			if (screen == gameMenu) {
				for (int i = 0; i < 3; i++) {
					if (item == modeItems[i]) {
						loadScores(i);
						changeScreen(infoNavigator, true);
					}
				}
			}
			if (screen == optionsMenu) {
				// soundToggle flips soundOn and icon A. vibrationToggle flips vibrationOn and icon B,
				// and vibrates briefly when turned on. Icon frame 0 means on and 1 means off.
				if (item == soundToggle) {
					soundOn = !soundOn;
					optionToggleA.layerIndex = soundOn ? 0 : 1;
					SoundManager.setEnabled(soundOn);
					GameScreen.clearKeyState();
				}
				if (item == vibrationToggle) {
					vibrationOn = !vibrationOn;
					optionToggleB.layerIndex = vibrationOn ? 0 : 1;
					if (vibrationOn) {
						Application.display.vibrate(100);
					}
					GameScreen.clearKeyState();
				}
				// Unlocking also calls LakeFishingScreen.clearLayers; relocking does not.
				if (item == unlockItem) {
					scaryBassUnlocked = true;
					LakeFishingScreen.clearLayers();
					showDialog("SCARY BASS UNLOCKED", -1, -1, false);
				} else if (item == relockItem) {
					scaryBassUnlocked = false;
					showDialog("SCARY BASS RE-LOCKED", -1, -1, false);
				}
			}
			// On a language change, every label set is rebuilt in the new language, the shop is
			// refreshed, the menu is left, and the choice is stored with GameApp.saveAll.
			if (screen == allItems) {
				for (int i = 0; i < Localization.languageCount; i++) {
					if (item == menuItems[i]) {
						Application.halt();
						Localization.setLanguage(i);
						buildMenuLabels();
						GameLogic.buildMenus();
						LakeFishingScreen.loadMenuLabels();
						shopScreen.loadItems();
						shopScreen.refreshCurrentCategory();
						goBack(true);
						GameApp.saveAll();
					}
				}
			}
		}
	}

	/**
	 * Creates new label objects for every item in the current language, so it runs at load and
	 * after each language change. readOperatorStrings runs first, so the operator button follows
	 * the language. The sound and vibration rows are one-row grids of a label and an icon whose
	 * frame follows soundOn and vibrationOn.
	 */
	private static void buildMenuLabels() {
		readOperatorStrings();
		playItem.childLayer = new TextLabel(ScreenManager.titleFont, "" + Localization.getString(14) + "");
		quitItem.childLayer = new TextLabel(ScreenManager.titleFont, "" + Localization.getString(15) + "");
		resumeItem.childLayer = new TextLabel(ScreenManager.titleFont, "" + Localization.getString(16) + "");
		newGameItem.childLayer = new TextLabel(ScreenManager.titleFont, "" + Localization.getString(17) + "");
		helpItem.childLayer = new TextLabel(ScreenManager.titleFont, "" + Localization.getString(18) + "");
		hiscoreItem.childLayer = new TextLabel(ScreenManager.menuFont, "" + Localization.getString(30) + "");
		arcadeItem.childLayer = new TextLabel(ScreenManager.titleFont, "" + Localization.getString(31) + "");
		campaignItem.childLayer = new TextLabel(ScreenManager.titleFont, "" + Localization.getString(32) + "");
		levelSelectItem.childLayer = new TextLabel(ScreenManager.menuFont, "" + Localization.getString(20) + "");
		for (int i = 0; i < 3; i++) {
			modeItems[i].childLayer = new TextLabel(ScreenManager.titleFont, describeModeItem(i));
		}
		for (int i = 0; i < Localization.languageCount; i++) {
			menuItems[i].childLayer = new TextLabel(ScreenManager.titleFont, Localization.localeNames[i]);
		}
		backItemAlt.childLayer = new TextLabel(ScreenManager.menuFont, "" + Localization.getString(42) + "");
		backItem.childLayer = new TextLabel(ScreenManager.titleFont, "" + Localization.getString(42) + "");
		toggleItemA.childLayer = new TextLabel(ScreenManager.menuFont, "" + Localization.getString(16) + "");
		// created but never used
		new TextLabel(ScreenManager.titleFont, " " + Localization.getString(39) + " ");
		optionLabelA = new TextLabel(ScreenManager.titleFont, ""
				+ Localization.getString(40) + " ");
		optionToggleA = new ScrollingLayer(ScreenManager.icon, soundOn ? 0
				: 1);
		GridLayout toggleLayout = new GridLayout(1);
		toggleLayout.setRow(0, 2, -1);
		toggleLayout.setCell(0, 0, optionLabelA, -1, 2);
		toggleLayout.setCell(0, 1, optionToggleA, -1, 2);
		toggleLayout.update();
		soundToggle.childLayer = toggleLayout;
		optionLabelB = new TextLabel(ScreenManager.titleFont, ""
				+ Localization.getString(41) + " ");
		optionToggleB = new ScrollingLayer(ScreenManager.icon, vibrationOn ? 0
				: 1);
		toggleLayout = new GridLayout(1);
		toggleLayout.setRow(0, 2, -1);
		toggleLayout.setCell(0, 0, optionLabelB, -1, 2);
		toggleLayout.setCell(0, 1, optionToggleB, -1, 2);
		toggleLayout.update();
		vibrationToggle.childLayer = toggleLayout;
		// The two cheat labels are fixed English text.
		relockItem.childLayer = new TextLabel(ScreenManager.titleFont,
				"CHEAT: RESET HISCORES");
		unlockItem.childLayer = new TextLabel(ScreenManager.titleFont,
				"CHEAT: UNLOCK ALL");
		creditsItem.childLayer = new TextLabel(ScreenManager.menuFont, ""
				+ Localization.getString(17) + "");
		aboutItem.childLayer = new TextLabel(ScreenManager.titleFont, ""
				+ Localization.getString(43) + "");
		moreGamesItem.childLayer = new TextLabel(ScreenManager.titleFont, ""
				+ Localization.getString(47) + "");
		helpScreen.track.layoutFlags = 1;
		arcadeScreen.track.layoutFlags = 1;
		helpItemAlt.childLayer = new TextLabel(ScreenManager.titleFont, ""
				+ Localization.getString(44) + "");
		creditsItemAlt.childLayer = new TextLabel(ScreenManager.titleFont, ""
				+ Localization.getString(46) + "");
		creditsText.layoutFlags = 1;
		aboutScreen.track.layoutFlags = 1;
	}
	
	/**
	 * Stores the target mode in menuState and asks the player to leave the current mode. Result 4
	 * confirms, and handleDialogResult then starts the target mode; the other result is 5.
	 */
	private void confirmPlay(int mode) {
		menuState = mode;
		String mt = "";
		switch (mode) {
			case 0: mt = "" + Localization.getString(76) + ""; break;
			case 1: mt = "" + Localization.getString(77) + ""; break;
		}
		showDialog("" + Localization.getString(89) + " "
				+ mt + " " + Localization.getString(90) + " "
				+ describeMode(playMode) + ". "
				+ Localization.getString(91) + "",
				4, 5, false);
	}
	
	/**
	 * Asks to restart the current mode: result 6 returns to the game scene and 7 restarts. The
	 * campaign version adds string 87 after a blank line.
	 */
	private void confirmRestart(int mode) {
		menuState = mode;
		if (mode == 1) {
			showDialog("" + Localization.getString(88) + " "
					+ describeMode(playMode) + "?\n\n"
					+ Localization.getString(87) + " ", 6, 7, true);
		} else {
			showDialog("" + Localization.getString(88) + " "
					+ describeMode(playMode) + "? ", 6, 7, true);
		}
	}

	/**
	 * Outside playMode 1, the level starts with gameTimeMs 600000, twice the arcade value.
	 */
	public final void changeState(int state) {
		Application.halt();
		GameApp.gameScene.prepareLocation(state);
		if (playMode != 1) {
			GameLogic.gameTimeMs = 600000;
		}
		changeScreen(GameApp.gameScene, false);
	}

	/**
	 * Reads the two booleans in the order save writes them, then updates the vibration icon, so
	 * buildMenuLabels must already have run. A read error is printed, and values not yet read keep
	 * their old settings.
	 */
	public static void load(DataInputStream in) {
		try {
			scaryBassUnlocked = in.readBoolean();
			vibrationOn = in.readBoolean();
			optionToggleB.layerIndex = vibrationOn ? 0 : 1;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * The write order must match load: scaryBassUnlocked first, then vibrationOn.
	 */
	public static void save(DataOutputStream out) {
		try {
			out.writeBoolean(scaryBassUnlocked);
			out.writeBoolean(vibrationOn);
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Restarts the menu flow at the main menu with background colour 0.
	 */
	@Override
	public final void onScreenStackEmpty() {
		super.resetToScreen(mainMenu);
		setBackgroundColor(0);
	}

	/**
	 * After the base class changes state, queues animations for each item plus timer 1, which
	 * fires when the last animation ends. Items are staggered by 75 and each runs for 250, while
	 * text screens animate as one block for 500.
	 */
	@Override
	public final int setState(int thisState) {
		super.setState(thisState);
		switch (thisState) {
			case 0: {
				if (activeScreen instanceof MenuPanel) {
					MenuPanel menuPanel = (MenuPanel) activeScreen;
					menuPanel.update();
					int j;
					for (j = 0; j < menuPanel.items.size(); j++) {
						Widget menuItem = (Widget) menuPanel.items
								.elementAt(j);
						if (menuPanel == mainMenu) {
							addEffect(menuItem, 18, j * 75, 250);
						} else {
							addEffect(menuItem, 17, j * 75, 250);
						}
					}
					// The timer is the last item's start plus 250, so seven items give 6 * 75 +
					// 250 = 700. Main-menu items use effect 18 and other menus effect 17.
					addTimer(1, (j - 1) * 75 + 250);
				} else if (activeScreen instanceof Slider || activeScreen instanceof FlowContainer) {
					addEffect(activeScreen, 24, 0, 500);
					addTimer(1, 500);
				} else {
					addTimer(1, 0);
				}
				break;
			}
			
			case 2: {
				if (activeScreen instanceof MenuPanel) {
					MenuPanel menuPanel = (MenuPanel) activeScreen;
					menuPanel.update();
					
					int dist = 0;
					// dist is the larger gap from the selection to either end, and each other item
					// starts after (dist - its distance) * 75, so the farthest items move first.
					// With 5 items and selection 1, dist is 4, and items 4, 3, 0 and 2 start at
					// 75, 150, 225 and 225.
					if (menuPanel.selectedIndex > menuPanel.items.size() - menuPanel.selectedIndex) {
						dist = menuPanel.selectedIndex;
					} else {
						dist = menuPanel.items.size() - menuPanel.selectedIndex;
					}
					for (int j = 0; j < menuPanel.items.size(); j++) {
						Widget menuItem = (Widget) menuPanel.items.elementAt(j);
						if (menuPanel.selectedIndex != j) {
							addEffect(menuItem, 34, (dist - ((menuPanel.selectedIndex - j) < 0 ?
									-(menuPanel.selectedIndex - j) : (menuPanel.selectedIndex - j))) * 75, 250);
						}
					}
					addTimer(1, dist * 75 + 250);
				} else {
					addTimer(1, 0);
				}
				break;
			}
			
			case 3: {
				if (activeScreen instanceof MenuPanel) {
					MenuPanel menuPanel = (MenuPanel) activeScreen;
					menuPanel.update();
					int j;
					for (j = 0; j < menuPanel.items.size(); j++) {
						Widget menuItem = (Widget) menuPanel.items.elementAt(j);
						// Items leave in reverse order: the last item starts at once and the first
						// after (n - 1) * 75.
						addEffect(menuItem, 33, (menuPanel.items.size() - j - 1) * 75, 250);
					}
					addTimer(1, (j - 1) * 75 + 250);
				} else if (activeScreen instanceof Slider ||
						activeScreen instanceof FlowContainer) {
					addEffect(activeScreen, 40, 0, 500);
					addTimer(1, 500);
				} else {
					addTimer(1, 0);
				}
				break;
			}
		}
		return 0;
	}

	/**
	 * Ticks either the title or the active screen. On the title, a key press loads the background
	 * layers, opens the main menu and asks the sound question (results 17 and 18). While a
	 * transition runs, this method does nothing.
	 */
	@Override
	public final void update() {
		if (activeScreen == null) {
			if (msg != null) {
				idleTimer += Application.frameTime;
				if (idleTimer > 1000) {
					idleTimer -= 1000;
				}
				if (GameScreen.isKeyPressedThisFrame(1048575)) {
					msg = null;
					// The layers are loaded only once. If layer 0 is missing, the single
					// /menu-bg.png becomes the message image instead.
					if (backgroundImages[0] == null) {
						for (int i = 0; i < backgroundImages.length; i++) {
							backgroundImages[i] = ImageArchive.findImage("/menu-bg_" + i + ".png");
						}
					}
					if (backgroundImages[0] == null)
						setMessage("/menu-bg.png");
					onScreenStackEmpty();
					GameScreen.clearKeyState();
					showDialog("" + Localization.getString(83) + "", 17, 18, true);
					addEffect(backButton, 20, 250, 500);
				}
			} else {
				// When there is no title image, the sound question is shown at once.
				showDialog("" + Localization.getString(83) + "", 17, 18, true);
				addEffect(backButton, 20, 250, 500);
			}
			super.update();
		} else if (!transitioning) {
			idleTimer += Application.frameTime;
			if (idleTimer > 1000) {
				idleTimer -= 1000;
			}
			
			// With inputFlags bit 4 set, any key goes back.
			if ((inputFlags & 4) != 0 && GameScreen.isKeyPressedThisFrame(1048575)) {
				goBack(true);
			}
			// Manual scrolling applies to Slider screens, to the shop's info dialog while it is
			// open, and to the competition's dialog.
			if (activeScreen instanceof Slider) {
				scrollHelp((Slider) activeScreen);
			}
			if (activeScreen == shopScreen) {
				if (shopScreen.infoDialog != null) {
					scrollHelp(shopScreen.infoDialog);
				}
			}
			if (activeScreen == gameScreen) {
				scrollHelp(CompetitionScreen.dialogState);
			}
			if (activeScreen == creditsText) {
				FlowContainer creditsText = (FlowContainer) activeScreen;
				// fixed-point scroll step: speed * scale * frame time
				int keyV = GameScreen.scaleY;
				// Credits scroll by themselves at a quarter of scrollHelp's speed constant
				// (0x200000 against 0x800000), scaled by scaleY and frameAdvance in the same way.
				int creditsSlowdown = 0x200000;
				if (((creditsSlowdown ^ keyV) & 0x8000000) != 0) {
					keyV = -(int) ((long) -creditsSlowdown * keyV >> 16);
				} else {
					keyV = (int) ((long) creditsSlowdown * keyV >> 16);
				}
				if (((Application.frameAdvance ^ keyV) & 0x8000000) != 0) {
					keyV = -(int) ((long) -Application.frameAdvance * keyV >> 16);
				} else {
					keyV = (int) ((long) Application.frameAdvance * keyV >> 16);
				}
				// Once scrollBy can no longer move, the credits are marked ready and the screen
				// closes.
				if (!creditsText.scrollBy(-keyV)) {
					if (!creditsReady) {
						creditsReady = true;
					}
					goBack(true);
				}
			}
			super.update();
			// Outside the play screens, menu track 0 is restarted whenever another track is
			// current, as long as sound is on, cheats are off and the app is not paused.
			if (activeScreen != GameApp.gameScene
					&& activeScreen != gameScreen
					&& activeScreen != lakeScreen
					&& activeScreen != shopScreen) {
				if (soundOn
						&& !GameScreen.cheatEnabled
						&& !Application.paused) {
					if (SoundManager.currentIndex != 0) {
						SoundManager.play(0, true);
					}
				}
			}
		}
	}

	/**
	 * Runs the base handling first, then maps result codes: 2 shuts down, 6 returns to the game
	 * scene, 8 continues the saved career, 12 and 26 open the main menu, 17 and 18 answer the
	 * sound question, 19 saves, and 25 opens the operator link.
	 */
	@Override
	public final void handleDialogResult(int dialogResult) {
		super.handleDialogResult(dialogResult);
		switch (dialogResult) {
			case 2: {
				Application.shutdown();
				break;
			}
			case 6: {
				Application.halt();
				popUntil(GameApp.gameScene, lakeScreen);
				break;
			}
			// Confirmed abandon or restart: the running round is ended and playMode is taken from
			// menuState. Mode 0 restarts arcade through the lake screen. Anything else clears
			// the career save and starts a new career.
			case 4:
			case 7:
			case 9: {
				GameLogic.gameState.state = 10;
				CompetitionScreen.roundActive = false;
				playMode = menuState;
				if (playMode == 0) {
					popUntil(mainMenu, (Screen) null);
					// This is the same arcade time as the direct arcade start in handleCommand;
					// keep both in step.
					GameLogic.gameTimeMs = 300000;
					LakeFishingScreen.clearLayers();
					restartGame(true);
				} else {
					GameApp.clearCareer();
					startNewGame();
				}
				break;
			}
			// Sound on: enables sound and starts track 0 at the stored volume, then either shows
			// the mode-3 operator message or opens the main menu. Result 18 does the same with
			// sound off and no music.
			case 17: {
				soundOn = true;
				Application.halt();
				optionToggleA.layerIndex = soundOn ? 0 : 1;
				SoundManager.setEnabled(soundOn);
				SoundManager.play(0, true);
				SoundManager.setVolume(SoundManager.volume);
				if (!checkGetMoreGames()) {
					onScreenStackEmpty();
				}
				break;
			}
			case 18: {
				soundOn = false;
				optionToggleA.layerIndex = soundOn ? 0 : 1;
				SoundManager.setEnabled(soundOn);
				if (!checkGetMoreGames()) {
					onScreenStackEmpty();
				}
				break;
			}
			case 8: {
				changeScreen(gameScreen, false);
				break;
			}
			case 12: {
				onScreenStackEmpty();
				break;
			}
			case 19: {
				GameApp.saveAll();
				break;
			}
			case 26: {
				onScreenStackEmpty();
				break;
			}
			// Saves the current track in GameApp.savedMusicTrack, stops sound and asks the
			// platform to open the URL. In mode 1 a successful request quits, while mode 2 keeps
			// running. On failure the message screen is shown if there is message text, and an
			// exception quits.
			case 25: {
				GameApp.savedMusicTrack = SoundManager.currentIndex;
				SoundManager.stop();
				try {
					System.out.println("Attempting to connect to: " + getMoreGamesUrl);
					if (tryConnect(getMoreGamesUrl)) {
						if (getMoreGamesMode == 1) {
							System.out.println("Connected OK, quitting...");
							handleDialogResult(2);
						}
					} else {
						if (getMoreGamesMessage != null
								&& getMoreGamesMessage.length() != 0) {
							System.out.println("Failed to connect, showing error message...");
							showGetMoreGamesMessage(false);
						}
					}
				} catch (Exception error) {
					System.out.println("Exception reading app property: " + error);
					handleDialogResult(2);
				}
				break;
			}
		}
	}

	/**
	 * Leaves the current screen without animation and opens the lake screen. doTransition decides
	 * LakeFishingScreen.useAltNavigation.
	 */
	public final void restartGame(boolean doTransition) {
		Application.halt();
		goBack(false);
		if (doTransition) {
			LakeFishingScreen.useAltNavigation = true;
		} else {
			LakeFishingScreen.useAltNavigation = false;
		}
		changeScreen(lakeScreen, false);
	}

	/**
	 * Builds a new weigh-in screen on every call, dropping the previous one, and opens it with
	 * animation.
	 */
	public final void openExtraScreen() {
		if (weighInScreen != null) {
			weighInScreen = null;
		}
		try {
			weighInScreen = new WeighInScreen();
		} catch (Exception error) {
			error.printStackTrace();
		}
		changeScreen(weighInScreen, true);
	}

	/**
	 * Scrolls a slider's text while a key is held and moves the knob to match. Does nothing when
	 * the text already fits.
	 */
	private static void scrollHelp(final Slider slide) {
		int keyV = GameScreen.scaleY;
		int arcadeScrollSpeed = 0x800000;
		if (slide.track.contentBounds.height > slide.bounds.height) {
			// The step is the speed constant times scaleY, then times frameAdvance, with each
			// product shifted right 16; scaleY 0x10000 keeps 0x800000 after the first product. Key
			// mask 1 scrolls by the step and mask 8 by its negative.
			if (((arcadeScrollSpeed ^ keyV) & 0x8000000) != 0) {
				keyV = -(int) ((long) -arcadeScrollSpeed * keyV >> 16);
			} else {
				keyV = (int) ((long) arcadeScrollSpeed * keyV >> 16);
			}
			if (((Application.frameAdvance ^ keyV) & 0x8000000) != 0) {
				keyV = -(int) ((long) -Application.frameAdvance * keyV >> 16);
			} else {
				keyV = (int) ((long) Application.frameAdvance * keyV >> 16);
			}
			if (GameScreen.isKeyHeld(1)) {
				slide.track.scrollBy(keyV);
			} else if (GameScreen.isKeyHeld(8)) {
				slide.track.scrollBy(-keyV);
			}
			// The knob value is the negated track offset.
			slide.knob.setValue(-slide.track.scrollY);
		}
	}
}
