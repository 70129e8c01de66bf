/*
 * Walks the opening after start: the fishing scene already exists, one fire press raises the sound
 * prompt, and the right soft key answers it, reaching the main menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import unnamed.ScreenManager;

class StartTest {
	@Test
	void splashTitleSoundPromptThenMainMenu() {
		Phone.start("game.jad");
		assertNotNull(GameApp.gameScene, "the fishing scene is built");
		Phone.press(Phone.FIRE);
		Phone.waitFor("the sound prompt", () -> ScreenManager.activeScreen == ScreenManager.dialog);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);
		assertSame(MenuScreen.mainMenu, ScreenManager.activeScreen);
	}
}
