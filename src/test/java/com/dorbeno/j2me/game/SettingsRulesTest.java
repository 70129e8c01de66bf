/*
 * Checks the rules that saved options and the language rest on: the locale and frontEnd records
 * written by GameApp.saveAll restore the language index and menu flags, a save during an active
 * career round still writes frontEnd, switching language relabels string 14, and sound off stops
 * play. The tests share the static game state started once before them.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import unnamed.Localization;
import unnamed.SoundManager;

/** The rules that options, saving and the language rest on. */
class SettingsRulesTest {
	@BeforeAll
	static void start() {
		Phone.start("game.jad");
	}

	@Test
	void localeAndFrontEndSurviveSaveAllAndLoad() throws Exception {
		Localization.setLanguage(1);
		MenuScreen.vibrationOn = false;
		MenuScreen.scaryBassUnlocked = true;
		GameApp.saveAll();

		// Each value is flipped from what was saved, so the asserts pass only if the records
		// restore it.
		Localization.currentIndex = 0;
		MenuScreen.vibrationOn = true;
		MenuScreen.scaryBassUnlocked = false;
		Localization.readLanguageIndex(Phone.record("locale"));
		MenuScreen.load(Phone.record("frontEnd"));
		assertEquals(1, Localization.currentIndex);
		assertFalse(MenuScreen.vibrationOn);
		assertTrue(MenuScreen.scaryBassUnlocked);
	}

	@Test
	void saveFromTheMainMenuDuringACareerStillWritesFrontEnd() throws Exception {
		CompetitionScreen.roundActive = true;
		MenuScreen.selectedMode = -1;
		MenuScreen.vibrationOn = false;
		try {
			GameApp.saveAll();
		} finally {
			// The flag is cleared in finally so later tests do not inherit an active round.
			CompetitionScreen.roundActive = false;
		}
		MenuScreen.vibrationOn = true;
		MenuScreen.load(Phone.record("frontEnd"));
		assertFalse(MenuScreen.vibrationOn);
	}

	@Test
	void languageSwitchRelabels() {
		Localization.setLanguage(1);
		assertEquals("JOUER", Localization.getString(14));
		Localization.setLanguage(0);
		assertEquals("PLAY", Localization.getString(14));
	}

	@Test
	void soundOffPlaysNothing() {
		SoundManager.setEnabled(false);
		SoundManager.play(3, true);
		// With sound disabled, play leaves the current index at -1.
		assertEquals(-1, SoundManager.currentIndex);
		SoundManager.setEnabled(true);
		SoundManager.play(3, true);
		assertEquals(3, SoundManager.currentIndex);
		SoundManager.stop();
	}
}
