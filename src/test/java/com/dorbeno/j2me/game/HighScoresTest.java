package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import unnamed.FlowContainer;
import unnamed.Localization;
import unnamed.ScreenManager;

class HighScoresTest {
	private static final String[] NAMES = { "ANNA", "BERT", "CORA", "DEAN", "EDNA" };
	private static final int[][] DEFAULTS = { { 560, 480, 400, 320, 240 }, { 224, 192, 160, 128, 96 },
			{ 5005, 2004, 1504, 1003, 753 } };

	@Test
	void defaultsFirstThenABigCatchIsSavedReadBackAndShown() throws Exception {
		Phone.startToMainMenu("game.jad");
		ScoreTable scores = GameApp.hiscores;
		for (int table = 0; table < 3; table++) {
			for (int row = 0; row < 5; row++) {
				assertEquals(DEFAULTS[table][row], scores.getScore(table, row));
				assertEquals(NAMES[row], scores.getName(table, row));
			}
		}

		// The weigh-in reports a 12 lb 8 oz fish: it enters the biggest-catch table, which is
		// saved to the record store "hiscore".
		GameApp.gameScene.onFishWeighed(200);
		String you = Localization.getString(321);
		assertEquals(200, scores.getScore(1, 1));
		assertEquals(you, scores.getName(1, 1));

		// As after a restart, the tables in memory hold the defaults again, and the game's own
		// load path (the MIDlet started again: onResume) reads the store back.
		scores.reset(NAMES, DEFAULTS);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(200, GameApp.hiscores.getScore(1, 1));
		assertEquals(you, GameApp.hiscores.getName(1, 1));
		assertEquals(192, GameApp.hiscores.getScore(1, 2));

		// Resuming shows the pause screen; '5' closes it. Then main menu > high scores > biggest
		// catch.
		Phone.press('5');
		Phone.settle();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.settle();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the table", () -> ScreenManager.activeScreen == Phone.get(MenuScreen.class, "infoNavigator"));
		assertEquals("ANNA\n" + you + "\nBERT\nCORA\nDEAN\n", shown("modeListNames"));
		String lb = " " + Localization.getString(194) + " ", oz = " " + Localization.getString(195) + "\n";
		assertEquals(("14" + lb + "0" + oz + "12" + lb + "8" + oz + "12" + lb + "0" + oz + "10" + lb + "0" + oz + "8" + lb + "0" + oz)
				.toUpperCase(), shown("modeListScores").toUpperCase());
	}

	/** The text of one column of the table screen. */
	private static String shown(String column) {
		StringBuilder text = new StringBuilder();
		for (Object label : (Vector<?>) Phone.get(Phone.get(MenuScreen.class, column), "items")) {
			text.append(Phone.get(label, "text"));
		}
		return text.toString();
	}
}
