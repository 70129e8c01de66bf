package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import unnamed.ChildLayer;
import unnamed.MenuPanel;
import unnamed.Screen;
import unnamed.ScreenManager;

class MenusTest {
	@Test
	void keysAndTapsMoveSelectAndGoBack() {
		// A tap on the splash, before the game is built, is ignored.
		AtomicBoolean splashTapped = new AtomicBoolean();
		Thread splashTap = new Thread(() -> {
			while (GameApp.gameScene == null) {
				if (MenuScreen.instance != null && MIDletBridge.getMIDletAccess() != null && Phone.display() != null) {
					Phone.display().pointerPressed(180, 300);
					Phone.display().pointerReleased(180, 300);
					splashTapped.set(true);
					return;
				}
				Phone.sleep(5);
			}
		});
		splashTap.start();
		Phone.startToMainMenu("game.jad");
		assertTrue(splashTapped.get());
		MenuPanel main = MenuScreen.mainMenu;
		Phone.settle();
		assertEquals(0, main.selectedIndex);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, main.selectedIndex);
		Phone.press(Phone.UP);
		assertEquals(1, main.selectedIndex);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(main.items.size() - 1, main.selectedIndex, "UP from the top wraps to the last item");

		// FIRE selects (PLAY opens the play menu), the right soft key goes back.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the play menu", () -> ScreenManager.activeScreen != main);
		Phone.settle();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == main);
		Phone.settle();

		// The left soft key selects too: OPTIONS.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the options", () -> ScreenManager.activeScreen == MenuScreen.optionsMenu);
		Phone.settle();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == main);
		Phone.settle();

		// Touch: a first tap on an item selects it, a second opens it; a tap on the right soft key
		// goes back.
		ChildLayer options = (ChildLayer) main.items.elementAt(2);
		int y = options.bounds.y + options.bounds.height / 2;
		Phone.tap(180, y);
		assertEquals(2, main.selectedIndex);
		assertSame(main, ScreenManager.activeScreen);
		Phone.tap(180, y);
		Phone.waitFor("the options by touch", () -> ScreenManager.activeScreen == MenuScreen.optionsMenu);
		Phone.settle();
		assertNotNull(Screen.softKeys[1], "the right soft key is drawn with its touch region");
		Phone.tap(340, 620);
		Phone.waitFor("the main menu by touch", () -> ScreenManager.activeScreen == main);

		// With an arcade game left running, Career asks first and starts nothing on NO.
		GameLogic.gameState.state = 1;
		Phone.choose(0);
		Screen play = ScreenManager.activeScreen;
		Phone.choose(1);
		assertSame(ScreenManager.dialog, ScreenManager.activeScreen);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the play menu", () -> ScreenManager.activeScreen == play);
		assertEquals(0, MenuScreen.playMode);
	}
}
