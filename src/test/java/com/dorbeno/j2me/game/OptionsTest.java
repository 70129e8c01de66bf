/*
 * Walks through the options menu: sound and vibration toggles, the hidden cheat rows, and the
 * language choice. It asserts on the menu's static flags, SoundManager's track index and the saved
 * "locale" record. The steps depend on the options menu reopening with the Sound row selected.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import unnamed.ChildLayer;
import unnamed.GameScreen;
import unnamed.Localization;
import unnamed.ScreenManager;
import unnamed.SoundManager;
import unnamed.TextLabel;

class OptionsTest {
	/**
	 * These are row indices in the options menu.
	 */
	private static final int SOUND = 1, UNLOCK = 3, RELOCK = 4;

	private static ChildLayer row(int index) {
		return (ChildLayer) MenuScreen.optionsMenu.items.elementAt(index);
	}

	private static String label(ChildLayer item) {
		return (String) Phone.field(TextLabel.class, item.childLayer, "text");
	}

	@Test
	void soundVibrationCheatRowsAndLanguage() throws Exception {
		Phone.startToMainMenu("game.jad");
		Phone.choose(2);
		assertSame(MenuScreen.optionsMenu, ScreenManager.activeScreen);
		assertEquals(SOUND, MenuScreen.optionsMenu.selectedIndex);

		// Sound: on starts the menu track, off stops it.
		assertFalse(MenuScreen.soundOn);
		Phone.press(Phone.FIRE);
		assertTrue(MenuScreen.soundOn);
		Phone.waitFor("the menu track", () -> SoundManager.currentIndex == 0);
		Phone.press(Phone.FIRE);
		assertFalse(MenuScreen.soundOn);
		// A track index of -1 means nothing is playing.
		assertEquals(-1, SoundManager.currentIndex);

		// Vibration flips on and off.
		Phone.press(Phone.DOWN);
		assertTrue(MenuScreen.vibrationOn);
		Phone.press(Phone.FIRE);
		assertFalse(MenuScreen.vibrationOn);
		Phone.press(Phone.FIRE);
		assertTrue(MenuScreen.vibrationOn);

		// The cheat rows show only after 1-3-7-9.
		assertTrue(row(UNLOCK).hidden && row(RELOCK).hidden);
		for (int key : new int[] { '1', '3', '7', '9' }) {
			Phone.press(key);
		}
		assertTrue(GameScreen.cheatEnabled);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);
		// The cheat rows are checked after the menu is reopened.
		Phone.choose(2);
		assertFalse(row(UNLOCK).hidden || row(RELOCK).hidden);
		// Two DOWN presses from the Sound row reach row 3, UNLOCK. Later, three presses from the
		// same row reach row 4, RELOCK.
		Phone.choose(2);
		assertSame(ScreenManager.dialog, ScreenManager.activeScreen);
		assertTrue(MenuScreen.scaryBassUnlocked);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the options", () -> ScreenManager.activeScreen == MenuScreen.optionsMenu);
		Phone.choose(3);
		assertFalse(MenuScreen.scaryBassUnlocked);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the options", () -> ScreenManager.activeScreen == MenuScreen.optionsMenu);

		// Language (the last row): French relabels the menus and is saved in "locale".
		Phone.settle();
		Phone.press(Phone.UP);
		// Choosing 0 opens the language list, and choosing 1 picks its second entry; that entry's
		// index 1 is what the record stores as a short.
		Phone.choose(0);
		Phone.choose(1);
		assertEquals(1, Localization.currentIndex);
		assertEquals("JOUER", label((ChildLayer) MenuScreen.mainMenu.items.elementAt(0)));
		assertEquals(1, Phone.record("locale").readShort());
	}
}
