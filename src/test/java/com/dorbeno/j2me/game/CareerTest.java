package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import unnamed.ScreenManager;

/**
 * A career played through the screens: a day fished at a spot, a day out on rank and retried, the
 * final weigh-in and the podium, then (shortened to the last stage) the career end with its
 * credits and unlock. Catches are seeded and the day clock is cut short.
 */
class CareerTest {
	static int savedDay() {
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("career", false);
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			in.readInt();
			return in.readInt();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void daysQualifyTheFinalPaysOnceAndTheLastPodiumCompletesTheCareer() {
		Phone.startToMainMenu("game.jad");
		Phone.careerToMap();

		// Day 1: FIRE at a spot takes the boat fishing in a lake stocked for the career.
		LakeFishingScreen map = MenuScreen.instance.lakeScreen;
		int[][] spots = (int[][]) Phone.get(map, "targetPoints");
		int[] spotTypes = (int[]) Phone.get(map, "targetTypes");
		boolean[] closed = (boolean[]) Phone.get(LakeFishingScreen.class, "layerVisible");
		int spot = closed[spotTypes[2]] ? 3 : 2;
		Phone.waitFor("the boat at a spot", () -> {
			Phone.set(map, "boatX", spots[spot][0] << 16);
			Phone.set(map, "boatY", spots[spot][1] << 16);
			return LakeFishingScreen.selectedIndex != -1;
		});
		Phone.press(Phone.FIRE);
		Phone.waitFor("fishing", () -> ScreenManager.activeScreen == GameApp.gameScene);
		assertTrue(GameLogic.gameState.fishCount > 0, "fish are stocked at the spot");
		assertEquals(0, CompetitionScreen.stage);
		assertEquals(0, CompetitionScreen.day);
		System.arraycopy(new int[] { 200, 200, 200 }, 0, FishManager.catchHistory[0], 0, 3);
		GameLogic.gameTimeMs = 1;
		Phone.waitFor("time up", () -> GameLogic.gameState.state == 10);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the day results", () -> ScreenManager.activeScreen == MenuScreen.instance.gameScreen && Phone.careerState() == 3);
		Phone.frame();
		assertEquals(0, Phone.get(CompetitionScreen.class, "rank"));
		assertEquals(600 / 16 * 5, CompetitionScreen.totalWinnings, "the day's prize money");
		Phone.careerNext(2);
		assertEquals(1, CompetitionScreen.day, "qualified for day 2");
		assertTrue(GameApp.hasCareerSave(), "the career is saved");

		// Day 2: twelve anglers beat a small catch, which is out (rank limit 10); the day is retried.
		Phone.press(Phone.LEFT_SOFT);
		Phone.leaveShop();
		for (int angler = 1; angler <= 12; angler++) {
			FishManager.catchHistory[angler] = new int[] { 300, 300, 300 };
		}
		Phone.endDayOnMap(100);
		assertTrue((Integer) Phone.get(CompetitionScreen.class, "rank") > CompetitionScreen.maxRankPerDay[1]);
		assertEquals(185 + 100 / 16 * 5, CompetitionScreen.totalWinnings);
		Phone.careerNext(7);
		Phone.press(Phone.LEFT_SOFT);
		Phone.leaveShop();
		assertEquals(1, CompetitionScreen.day, "the retried day");
		Phone.endDayOnMap(210, 200, 200);
		Phone.careerNext(2);
		assertEquals(2, CompetitionScreen.day);
		assertEquals(2, savedDay(), "the day reached after a retry is saved");

		// Day 3, the final: the weigh-in against three opponents takes each entrant's best catch of
		// the three days (an angler's best is at most 12 lb, 192 oz, so 630 oz wins); first place
		// gets the podium and its placing prize, added once.
		Phone.press(Phone.LEFT_SOFT);
		Phone.leaveShop();
		Phone.endDayOnMap(220, 200, 200);
		int beforeFinal = 215 + 610 / 16 * 5 + 620 / 16 * 5;
		assertEquals(beforeFinal, CompetitionScreen.totalWinnings);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the weigh-in", () -> ScreenManager.activeScreen == MenuScreen.instance.weighInScreen);
		Phone.settle();
		assertArrayEquals(new int[] { 200, 210, 220 }, FishManager.catchHistory[0], "the player's best of each day");
		// An angler leads after the first catches, so the second round weighs his catch first.
		FishManager.catchHistory[1] = new int[] { 230, 10, 10 };
		Phone.press(Phone.FIRE);
		Phone.waitFor("the second round", () -> (int) Phone.get(MenuScreen.instance.weighInScreen, "catchIndex") == 1);
		Phone.frame();
		assertEquals(10, GameApp.gameScene.biggestCatch, "the new leader's catch is weighed");
		Phone.waitFor("the podium", 60000, () -> ScreenManager.activeScreen == MenuScreen.instance.gameScreen && Phone.careerState() == 6);
		Phone.frame();
		assertEquals(0, Phone.get(CompetitionScreen.class, "rank"));
		assertEquals(beforeFinal + 1000, CompetitionScreen.totalWinnings, "the placing prize alone");
		// Shortened: as if this were the last of the five stages, its podium completes the career.
		CompetitionScreen.stage = 4;
		Phone.careerNext(8);
		assertFalse(MenuScreen.scaryBassUnlocked);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the credits", () -> ScreenManager.activeScreen == MenuScreen.creditsText);
		assertTrue(MenuScreen.scaryBassUnlocked, "the special fish is unlocked");
		assertFalse(GameApp.hasCareerSave(), "the finished career is cleared");
	}
}
