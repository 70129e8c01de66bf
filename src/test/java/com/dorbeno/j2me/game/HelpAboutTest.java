package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import unnamed.FlowContainer;
import unnamed.Localization;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.Slider;

class HelpAboutTest {
	private static String shown() {
		return Phone.text(((Slider) ScreenManager.currentScreen2).track);
	}

	private static void back(Screen to) {
		Phone.settle();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> ScreenManager.currentScreen2 == to);
	}

	@Test
	void howToPlayArcadeInfoScrollingCreditsAndVersion() {
		Phone.startToMainMenu("game.jad");
		Phone.choose(3);
		Screen help = ScreenManager.currentScreen2;

		Phone.choose(0);
		assertTrue(shown().contains(Localization.getString(52)), shown());
		back(help);
		Phone.choose(1);
		assertTrue(shown().contains(Localization.getString(58)), shown());
		back(help);

		// The credits scroll up by themselves and go back at their end.
		Phone.choose(2);
		FlowContainer credits = MenuScreen.creditsText;
		assertTrue(ScreenManager.currentScreen2 == credits && Phone.text(credits).contains("NORTHWIND DIGITAL"));
		int start = credits.scrollY;
		Phone.waitFor("the credits to scroll", () -> credits.scrollY < start - 20);
		credits.scrollOffset = -(credits.contentBounds.height - credits.bounds.height - 10) << 16;
		Phone.waitFor("the end of the credits", () -> ScreenManager.currentScreen2 == help);

		back(MenuScreen.mainMenu);
		Phone.choose(4);
		assertTrue(shown().startsWith("ABOUT\n\n"), shown());
		assertTrue(shown().contains("V 1.0.0"), shown());
	}
}
