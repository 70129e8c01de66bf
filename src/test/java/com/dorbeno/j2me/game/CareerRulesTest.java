/*
 * Four tests call the career and shop rules directly instead of through key presses, reading and
 * writing private state through Phone's reflective get and set. All four share one game started
 * once before them, and each calls CompetitionScreen.resetGame first, directly or through dayOf.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the career and the shop rest on, called while the game (started for its screens and
 * record stores) waits on the title. The day results and the podium are entered the way the game
 * enters them: the state is set (markFinished, setRank) and the career screen's onEnter builds it.
 */
class CareerRulesTest {
	@BeforeAll
	static void startGame() {
		Phone.start("game.jad");
	}

	private static CompetitionScreen careerScreen() {
		return MenuScreen.instance.gameScreen;
	}

	private static int rank() {
		return (Integer) Phone.get(CompetitionScreen.class, "rank");
	}

	/** A day's catches: row 0 the player, then the computer anglers, each row its best catches. */
	private static void dayOf(int day, int[]... rows) {
		// The table gets fishPerDay[day] rows, and rows not passed in stay {0, 0, 0}. Passing more
		// rows than that throws ArrayIndexOutOfBoundsException.
		CompetitionScreen.resetGame();
		CompetitionScreen.day = day;
		FishManager.catchHistory = new int[CompetitionScreen.fishPerDay[day]][3];
		for (int i = 0; i < rows.length; i++) {
			FishManager.catchHistory[i] = rows[i];
		}
	}

	@Test
	void theRankCountsBetterTotalsAndTheTopThreeMakeThePodium() {
		int[] better = { 300, 200, 0 };
		int[] equal = { 150, 150, 0 };
		// The day totals are 300 for the player, then 300, 500, 490, 500 and 300. Only the three
		// totals above 300 beat the player, so the zero-based rank is 3 and the equal 300s do not
		// push the player down.
		dayOf(1, new int[] { 200, 100, 0 }, equal, better, new int[] { 490, 0, 0 }, better, equal);
		CompetitionScreen.markFinished();
		careerScreen().onEnter();
		assertEquals(3, rank(), "three better totals; a tie takes the better place");
		int[][] table = (int[][]) Phone.get(CompetitionScreen.class, "rankTable");
		// Column 2 holds the best single catch, so row 0 gets 200, the largest of 200, 100 and 0.
		assertEquals(200, table[0][2], "row 0 is the player's best catch of the day");
		assertEquals(490, table[1][2]);
		// The last row is left out of the order check.
		for (int row = 2; row < CompetitionScreen.fishPerDay[1] - 1; row++) {
			assertTrue(table[row][2] <= table[row - 1][2], "the anglers by best catch, highest first");
		}
		// Ranks are zero-based: 2 is third place and 3 is fourth.
		CompetitionScreen.setRank(2);
		assertTrue(CompetitionScreen.isPodiumShown(), "third place: the podium");
		CompetitionScreen.setRank(3);
		assertEquals(7, Phone.careerState(), "fourth place: out");
	}

	@Test
	void aDayPaysItsCatchOnceAndTheFinalPodiumOnlyItsPlace() {
		dayOf(2, new int[] { 600, 100, 50 }, new int[] { 10, 0, 0 });
		CompetitionScreen.markFinished();
		careerScreen().onEnter();
		assertEquals(0, rank());
		// The catch is 600 + 100 + 50 = 750 oz. Integer division gives 750 / 16 = 46 pounds, and
		// 46 × 5 = 230.
		assertEquals(750 / 16 * 5, CompetitionScreen.totalWinnings, "a pound (16 oz) of catch pays 5");
		CompetitionScreen.setRank(0);
		// A second onEnter after setRank(0) adds only the placing prize, so the 230 for the catch
		// is not paid again.
		careerScreen().onEnter();
		assertEquals(230 + 1000, CompetitionScreen.totalWinnings, "first place adds 1000");
	}

	@Test
	void buyingNeedsTheMoneyAndTheBestOwnedGearIsEquipped() throws ReflectiveOperationException {
		FishingShop shop = MenuScreen.instance.shopScreen;
		Method spriteFor = FishingShop.class.getDeclaredMethod("spriteFor", int.class, int.class);
		Method confirmItem = FishingShop.class.getDeclaredMethod("confirmItem", int.class, int.class);
		spriteFor.setAccessible(true);
		confirmItem.setAccessible(true);
		CompetitionScreen.resetGame();
		// Category 0 is the rods and category 4 the special items; -1 means nothing in the
		// category is owned.
		assertEquals(0, FishingShop.lastOwnedIndex(0), "a new career owns the first rod");
		assertEquals(-1, FishingShop.lastOwnedIndex(4), "and no special item");
		// Per the messages, item 1 costs exactly 240 and item 2 costs 500, so the sprite for item
		// 1 is buyable and the one for item 2 is not.
		CompetitionScreen.totalWinnings = 240;
		assertSame(Phone.get(shop, "itemAlreadySprite"), spriteFor.invoke(shop, 0, 0), "owned");
		assertSame(Phone.get(shop, "itemBuySprite"), spriteFor.invoke(shop, 0, 1), "240 for 240: buyable");
		assertSame(Phone.get(shop, "itemCannotBuySprite"), spriteFor.invoke(shop, 0, 2), "500 for 240: too dear");
		confirmItem.invoke(shop, 0, 1);
		// dialogAction is 1 when the purchase is offered and 0 when it is refused.
		assertEquals(1, Phone.get(shop, "dialogAction"), "the purchase is offered");
		confirmItem.invoke(shop, 0, 2);
		assertEquals(0, Phone.get(shop, "dialogAction"), "refused");
		// Owning item 3 outright makes it the highest owned index, even though items 1 and 2 were
		// never bought.
		FishingShop.items[0][3] = true;
		FishingShop.items[4][1] = true;
		assertEquals(3, FishingShop.lastOwnedIndex(0), "the best rod owned");
		assertTrue(FishingShop.isSpecialTwoOwned());
	}

	@Test
	void theCareerRecordComesBackThroughTheGamesSaveAndLoad() {
		CompetitionScreen.resetGame();
		CompetitionScreen.stage = 3;
		CompetitionScreen.day = 2;
		CompetitionScreen.totalWinnings = 1234;
		FishingShop.items[1][4] = true;
		FishingShop.items[4][0] = true;
		MenuScreen.selectedMode = 0;
		CompetitionScreen.roundActive = true;
		GameApp.saveAll();
		// With no career in progress the record is left as it is.
		CompetitionScreen.roundActive = false;
		CompetitionScreen.totalWinnings = 1;
		GameApp.saveAll();

		CompetitionScreen.resetGame();
		// resetGame cleared the flag, so it can only come back true through loadCareer.
		assertFalse(FishingShop.items[1][4]);
		assertTrue(GameApp.hasCareerSave());
		GameApp.loadCareer();
		assertEquals(3, CompetitionScreen.stage);
		assertEquals(2, CompetitionScreen.day);
		assertEquals(1234, CompetitionScreen.totalWinnings);
		// Item [0][0] is the first rod, which a new career owns.
		assertTrue(FishingShop.items[1][4] && FishingShop.items[4][0] && FishingShop.items[0][0]);
		assertFalse(FishingShop.items[1][3] || FishingShop.items[4][1]);
	}
}
