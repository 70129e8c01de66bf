/*
 * Turns vibration off, confirms Quit from the main menu, and checks that the MIDlet ends and that
 * the saved "frontEnd" record keeps the setting.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorbeno.j2me.lib.sys.Application;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import unnamed.ScreenManager;

class QuitTest {
	@Test
	void confirmedQuitEndsTheMidletAndKeepsItsSave() throws Exception {
		Phone.startToMainMenu("game.jad");
		// Vibration off: a setting that only the quit saves.
		Phone.choose(2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(MenuScreen.vibrationOn);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);

		Phone.settle();
		// UP from the top wraps to the last item, Quit.
		Phone.press(Phone.UP);
		Phone.choose(0);
		assertSame(ScreenManager.dialog, ScreenManager.activeScreen);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the MIDlet to end", () -> Application.instance == null);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameApp, "the emulator is back at its launcher");

		// What the next start reads back.
		MenuScreen.vibrationOn = true;
		MenuScreen.load(Phone.record("frontEnd"));
		assertFalse(MenuScreen.vibrationOn);
	}
}
