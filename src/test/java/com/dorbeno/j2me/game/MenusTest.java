package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import unnamed.ChildLayer;
import unnamed.MenuPanel;
import unnamed.Screen;
import unnamed.ScreenManager;

class MenusTest {
	@Test
	void keysAndTapsMoveSelectAndGoBack() {
		Phone.startToMainMenu("game.jad");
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
		Phone.waitFor("the play menu", () -> ScreenManager.currentScreen2 != main);
		Phone.settle();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.currentScreen2 == main);
		Phone.settle();

		// The left soft key selects too: OPTIONS.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the options", () -> ScreenManager.currentScreen2 == MenuScreen.cheatMenu);
		Phone.settle();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> ScreenManager.currentScreen2 == main);
		Phone.settle();

		// Touch: a first tap on an item selects it, a second opens it; a tap on the right soft key
		// goes back.
		ChildLayer options = (ChildLayer) main.items.elementAt(2);
		int y = options.bounds.x + options.bounds.height / 2;
		Phone.tap(180, y);
		assertEquals(2, main.selectedIndex);
		assertSame(main, ScreenManager.currentScreen2);
		Phone.tap(180, y);
		Phone.waitFor("the options by touch", () -> ScreenManager.currentScreen2 == MenuScreen.cheatMenu);
		Phone.settle();
		assertNotNull(Screen.softKeys[1], "the right soft key is drawn with its touch region");
		Phone.tap(340, 620);
		Phone.waitFor("the main menu by touch", () -> ScreenManager.currentScreen2 == main);
	}
}
