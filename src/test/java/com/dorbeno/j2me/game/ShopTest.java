package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The shop after a career day that paid prize money: the five categories browsed, two items
 * bought with the winnings, one refused for want of money; the owned gear is equipped on leaving
 * and comes back from the saved career.
 */
class ShopTest {
	private static final FishingShop shop() {
		return MenuScreen.instance.shopScreen;
	}

	private static int shopInt(String name) {
		return (Integer) Phone.get(shop(), name);
	}

	@Test
	void buyWithTheWinningsBeRefusedWhenShortAndKeepWhatIsOwned() {
		Phone.startToMainMenu("game.jad");
		Phone.careerToMap();
		Phone.endDayOnMap(400, 380, 360);
		Phone.careerNext(2);
		assertEquals(355, CompetitionScreen.totalWinnings);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the shop's opening info", () -> unnamed.ScreenManager.activeScreen == shop() && shopInt("camState") == 2);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the shop panel", () -> shopInt("panelState") == 2);

		// Rods, reels, lines, lures and special items.
		for (int type = 1; type <= 4; type++) {
			move(Phone.RIGHT, "cursorItemType", type);
		}
		for (int type = 3; type >= 1; type--) {
			move(Phone.LEFT, "cursorItemType", type);
		}
		buy(1, 1, 355 - 170);
		move(Phone.UP, "cursorLevel", 2);
		move(Phone.RIGHT, "cursorItemType", 2);
		buy(2, 2, 185 - 140);

		// The special boat costs 400: refused, nothing changes hands.
		move(Phone.UP, "cursorLevel", 2);
		move(Phone.RIGHT, "cursorItemType", 3);
		move(Phone.RIGHT, "cursorItemType", 4);
		select(0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the refusal", () -> Phone.get(shop(), "dialog") != null);
		assertEquals(0, shopInt("dialogAction"), "no purchase offered");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the refusal closed", () -> Phone.get(shop(), "dialog") == null);
		assertFalse(FishingShop.items[4][0]);
		assertEquals(45, CompetitionScreen.totalWinnings);

		// Leaving the shop equips the best gear owned of each kind and saves the career.
		Phone.leaveShop();
		assertArrayEquals(new int[] { 0, 1, 2, 0, -1 }, (int[]) Phone.get(GameLogic.class, "equippedGear"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the map's pause menu", () -> (Boolean) Phone.get(LakeFishingScreen.class, "inOverlay"));
		CompetitionScreen.resetGame();
		assertFalse(FishingShop.items[1][1]);
		GameApp.loadCareer();
		assertEquals(1, CompetitionScreen.day);
		assertEquals(45, CompetitionScreen.totalWinnings);
		assertTrue(FishingShop.items[1][1] && FishingShop.items[2][2] && !FishingShop.items[4][0], "owned items saved");
	}

	/** A key that moves the shop's cursor, and the cursor field it moves. */
	private static void move(int key, String cursor, int to) {
		Phone.press(key);
		Phone.waitFor(cursor + " " + to, () -> shopInt(cursor) == to);
	}

	/** From the category row: down into the items, right to the index. */
	private static void select(int index) {
		move(Phone.DOWN, "cursorLevel", 3);
		for (int i = 1; i <= index; i++) {
			move(Phone.RIGHT, "cursorItem", i);
		}
	}

	private static void buy(int type, int index, int moneyLeft) {
		assertEquals(type, shopInt("cursorItemType"));
		select(index);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the purchase question", () -> Phone.get(shop(), "dialog") != null);
		assertEquals(1, shopInt("dialogAction"), "a purchase offered");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the purchase", () -> FishingShop.items[type][index]);
		assertEquals(moneyLeft, CompetitionScreen.totalWinnings);
	}
}
