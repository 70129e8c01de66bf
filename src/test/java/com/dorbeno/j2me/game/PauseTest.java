/*
 * Follows a career from the main menu to the lake map and then into the fishing scene. It checks
 * that the pause soft key and hiding the app both stop the music, and that resuming brings it
 * back. It ends by quitting from the fishing pause menu, which writes the career save. The helpers
 * read the game's private static fields by reflection, passing null as the owner.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import unnamed.GameScreen;
import unnamed.ScreenManager;
import unnamed.SoundManager;

class PauseTest {
	private static boolean lakePaused() {
		return (Boolean) Phone.field(LakeFishingScreen.class, null, "inOverlay");
	}

	private static int fishingMenu() {
		return (Integer) Phone.field(GameLogic.class, null, "uiState");
	}

	private static void music(int track) {
		Phone.waitFor("track " + track, () -> SoundManager.currentIndex == track);
	}

	@Test
	void softKeyPauseHidingTheAppAndQuitWithASave() throws Exception {
		// The prompt is answered here with LEFT_SOFT, unlike in startToMainMenu, so sound is on
		// and the music checks have a track to see.
		Phone.start("game.jad");
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound prompt", () -> ScreenManager.activeScreen == ScreenManager.dialog);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);
		Phone.choose(0);
		Phone.choose(1);
		LakeFishingScreen lake = MenuScreen.instance.lakeScreen;
		// Each career intro advances on LEFT_SOFT. Up to ten presses 300 ms apart are made, and
		// the waitFor afterwards fails the test if the map never comes.
		for (int i = 0; i < 10 && ScreenManager.activeScreen != lake; i++) {
			Phone.press(Phone.LEFT_SOFT);
			Phone.sleep(300);
		}
		Phone.waitFor("the career's lake map", () -> ScreenManager.activeScreen == lake);

		// Lake map: the right soft key pauses (music off), FIRE resumes.
		music(5);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(lakePaused());
		music(-1);
		Phone.press(Phone.FIRE);
		assertFalse(lakePaused());
		music(5);

		// Hiding the app pauses it: music off, the overlay on return, '5' goes on with the music.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(Application.paused);
		assertEquals(-1, SoundManager.currentIndex);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("the pause overlay", () -> GameScreen.menuActive);
		Phone.press('5');
		assertFalse(GameScreen.menuActive);
		music(5);
		// The track can be back before flushPending clears, so the test also waits for that flag
		// before going on.
		Phone.waitFor("the music to be back for good", () -> !GameScreen.flushPending);

		// Fishing scene: the same soft key, resume, then quit with a save.
		Phone.moveBoatToSpot();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the fishing scene", () -> ScreenManager.activeScreen == GameApp.gameScene);
		Phone.press(Phone.FIRE);
		// Game state 1 is casting; the icon menu is opened from there.
		Phone.waitFor("casting", () -> GameLogic.gameState.state == 1);
		Phone.press(Phone.LEFT_SOFT);
		// Besides uiState 2, the test waits for menuSlide to reach 16384, so that FIRE lands on a
		// menu that has finished sliding in.
		Phone.waitFor("the icon menu", () -> fishingMenu() == 2 && (int) Phone.get(GameLogic.class, "menuSlide") >= 16384);
		Phone.press(Phone.FIRE);
		assertEquals(0, fishingMenu());
		// steerLeft asserts that the boat moves, which proves the closed menu handed control back.
		Phone.steerLeft();
		music(6);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, fishingMenu());
		music(-1);
		Phone.press(Phone.FIRE);
		assertEquals(0, fishingMenu());
		music(6);
		// Two DOWN presses from the top of the pause menu reach the quit row, and LEFT_SOFT
		// confirms it.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);
		assertTrue(GameApp.hasCareerSave());
		// The first int of the "career" record must equal the current stage.
		assertEquals(CompetitionScreen.stage, Phone.record("career").readInt());
	}
}
