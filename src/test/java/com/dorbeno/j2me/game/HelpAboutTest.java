/*
 * Two tests. One walks the help menu and the about screen of the running game, checking their text
 * and the self-scrolling credits. The other lays out a standalone FlowContainer holding a single
 * widget.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;
import org.junit.jupiter.api.Test;
import unnamed.FlowContainer;
import unnamed.Localization;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.Slider;
import unnamed.Widget;

class HelpAboutTest {
	private static String shown() {
		// This cast requires the active screen to be a Slider.
		return Phone.text(((Slider) ScreenManager.activeScreen).track);
	}

	private static void back(Screen to) {
		Phone.settle();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the menu", () -> ScreenManager.activeScreen == to);
	}

	@Test
	void howToPlayArcadeInfoScrollingCreditsAndVersion() {
		Phone.startToMainMenu("game.jad");
		Phone.choose(3);
		Screen help = ScreenManager.activeScreen;

		Phone.choose(0);
		assertTrue(shown().contains(Localization.getString(52)), shown());
		back(help);
		Phone.choose(1);
		assertTrue(shown().contains(Localization.getString(58)), shown());
		back(help);

		// The credits scroll up by themselves and go back at their end.
		Phone.choose(2);
		FlowContainer credits = MenuScreen.creditsText;
		assertTrue(ScreenManager.activeScreen == credits && Phone.text(credits).contains("NORTHWIND DIGITAL"));
		int start = credits.scrollY;
		Phone.waitFor("the credits to scroll", () -> credits.scrollY < start - 20);
		// The offset is in 16.16 and negative because the credits scroll upward. Jumping to 10
		// pixels short of the end saves waiting through the whole scroll.
		credits.scrollOffset = -(credits.contentBounds.height - credits.bounds.height - 10) << 16;
		Phone.waitFor("the end of the credits", () -> ScreenManager.activeScreen == help);

		back(MenuScreen.mainMenu);
		Phone.choose(4);
		assertTrue(shown().startsWith("ABOUT\n\n"), shown());
		assertTrue(shown().contains("V 1.0.0"), shown());
	}

	@Test
	@SuppressWarnings("unchecked")
	void layoutFlagFourSpacesEvenlyAndFlagEightCentres() {
		// Without the spread flags (16, 32): a 100x20 word in the 360x640 container.
		FlowContainer flow = new FlowContainer();
		flow.layoutFlags = 4 | 8;
		Widget word = new Widget();
		word.bounds.width = 100;
		word.bounds.height = 20;
		((Vector<Object>) Phone.field(FlowContainer.class, flow, "items")).addElement(word);
		flow.update();
		// The free width is 360 − 100 = 260, and 260 / 3 gives 86.
		assertEquals((360 - 100) / 3, word.bounds.x, "flag 4: the free width in even gaps");
		// The free height is 640 − 20 = 620, and half of that is 310.
		assertEquals((640 - 20) / 2, word.bounds.y, "flag 8: the row centred in the height");
	}
}
