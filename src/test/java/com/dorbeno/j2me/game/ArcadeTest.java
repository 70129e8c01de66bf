package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import unnamed.Localization;
import unnamed.ScreenManager;

class ArcadeTest {
	@Test
	void arcadeRoundFromTheLakeMapToTheHighScoreTable() {
		LakeFishingScreen map = Phone.arcadeToMap();
		Phone.settle();

		// The 5-minute clock runs in real time.
		int clock = GameLogic.gameTimeMs;
		long since = System.currentTimeMillis();
		Phone.sleep(1000);
		long real = System.currentTimeMillis() - since;
		assertTrue(clock > 290000 && clock <= 300000, "clock " + clock);
		// On a loaded host frames come late and unevenly, so only roughly.
		int counted = clock - GameLogic.gameTimeMs;
		assertTrue(counted < real * 2 && counted > real / 4, counted + " ms counted in " + real + " ms");

		// RIGHT turns the boat from south to west, UP sails it onto the island west of the start
		// (map x 24..79 at y 380..460), where it stops at the shore.
		placeBoat(map, 130, 420);
		Phone.set(map, "heading", 0);
		Phone.display().keyPressed(Phone.RIGHT);
		Phone.waitFor("the boat turned west", () -> {
			int heading = (int) Phone.get(map, "heading");
			return heading > 0xB60000 && heading < 0xCA0000;
		});
		Phone.display().keyReleased(Phone.RIGHT);
		Phone.display().keyPressed(Phone.UP);
		int[] last = { 130 };
		Phone.waitFor("the boat to stop", () -> {
			Phone.sleep(300);
			int x = (int) Phone.get(map, "boatX") >> 16;
			boolean stopped = x == last[0];
			last[0] = x;
			return stopped;
		});
		Phone.display().keyReleased(Phone.UP);
		int x = (int) Phone.get(map, "boatX") >> 16;
		int y = (int) Phone.get(map, "boatY") >> 16;
		assertTrue(x >= 78 && x < 90, "stopped at the shore, x " + x);
		assertEquals(420, y, 20);

		// FIRE at fishing spot 7 opens the fifth location.
		int[][] spots = (int[][]) Phone.get(map, "targetPoints");
		Phone.waitFor("the boat on spot 7", () -> {
			placeBoat(map, spots[7][0], spots[7][1]);
			return LakeFishingScreen.selectedIndex == 7;
		});
		Phone.press(Phone.FIRE);
		FishManager fish = GameLogic.gameState;
		Phone.waitFor("the fishing scene", () -> ScreenManager.activeScreen == GameApp.gameScene && fish.state == 0);
		assertEquals(4, GameLogic.locationIndex);
		Phone.settle();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the arcade intro", () -> fish.state == 11);
		Phone.settle();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the aim", () -> fish.state == 1);
		Phone.settle();

		// The pause menu, resumed, leaves the boat steerable.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause menu", () -> (int) Phone.get(GameLogic.class, "uiState") == 1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("play resumed", () -> (int) Phone.get(GameLogic.class, "uiState") == 0);
		Phone.steerLeft();

		// Hold DOWN to charge, release to cast.
		hold(Phone.DOWN, 600);
		Phone.waitFor("the hook in the water", () -> fish.state == 5);

		// A fish swims at the hook (seeded there) and bites; its rolls for the weight and the
		// number of passes before the strike are seeded too.
		Phone.waitFor("a bite", () -> {
			if (fish.hookedIndex == -1) {
				swimAtHook(fish, 0);
			}
			return fish.hookedIndex != -1;
		});
		((int[]) Phone.get(fish, "weights"))[fish.hookedIndex] = 110;
		Phone.set(fish, "runsLeft", 0);
		Phone.waitFor("the strike window", fish::isHookSet);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the fight", () -> fish.state == 6);

		// Reel with FIRE, counter each pull with its key, until the fish is landed.
		Phone.display().keyPressed(Phone.FIRE);
		int held = 0;
		long end = System.currentTimeMillis() + 30000;
		while (fish.state == 6 && System.currentTimeMillis() < end) {
			int key = new int[] { Phone.DOWN, Phone.RIGHT, Phone.LEFT }[fish.struggleSide];
			if (key != held) {
				if (held != 0) {
					Phone.display().keyReleased(held);
				}
				Phone.display().keyPressed(key);
				held = key;
			}
			Phone.sleep(20);
		}
		Phone.display().keyReleased(held);
		Phone.display().keyReleased(Phone.FIRE);
		Phone.waitFor("the catch shown", () -> fish.state == 8);
		Phone.settle();
		assertEquals(1, GameLogic.fishCaught);
		assertEquals(110, FishManager.catchHistory[0][0]);
		assertEquals(110, GameLogic.totalWeight);
		assertEquals(1100, GameLogic.score);

		// The clock (set low) runs out: time up, then the weigh-in.
		GameLogic.gameTimeMs = 1500;
		Phone.press(Phone.FIRE);
		Phone.waitFor("time up", () -> fish.state == 10);
		assertEquals(0, GameLogic.gameTimeMs);
		Phone.settle();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the weigh-in", () -> ScreenManager.activeScreen == MenuScreen.instance.weighInScreen);
		Phone.settle();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the high-score table", () -> ScreenManager.activeScreen == GameApp.gameScene
				&& (boolean) Phone.get(GameLogic.class, "resultsShown"));
		assertEquals(110, Phone.get(WeighInScreen.class, "totalWeight"), "the weigh-in's running total");

		// The catch enters the biggest-catch table, the points (with the location digit) the
		// arcade table.
		String you = Localization.getString(321);
		assertEquals(110, GameApp.hiscores.getScore(1, 4));
		assertEquals(you, GameApp.hiscores.getName(1, 4));
		assertEquals(1105, GameApp.hiscores.getScore(2, 3));
		assertEquals(you, GameApp.hiscores.getName(2, 3));

		Phone.settle();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> ScreenManager.activeScreen == MenuScreen.mainMenu);
	}

	private static void hold(int key, long ms) {
		Phone.display().keyPressed(key);
		Phone.sleep(ms);
		Phone.display().keyReleased(key);
		Phone.frames(2);
	}

	/** Puts the boat at a map pixel, at rest; the frame may overwrite it once, so it is checked. */
	private static void placeBoat(LakeFishingScreen map, int x, int y) {
		while ((int) Phone.get(map, "boatX") >> 16 != x || (int) Phone.get(map, "boatY") >> 16 != y) {
			Phone.set(map, "velocityX", 0);
			Phone.set(map, "velocityY", 0);
			Phone.set(map, "boatX", x << 16);
			Phone.set(map, "boatY", y << 16);
			Phone.frames(1);
		}
	}

	/** Fish i swimming toward the hook, its mouth about 1.0 to 1.8 short of it, free to bite. */
	private static void swimAtHook(FishManager fish, int i) {
		fish.positions[i][0] = GameLogic.hookPosition[0];
		fish.positions[i][1] = GameLogic.hookPosition[1] - (int) (1.8 * 65536);
		((int[][]) Phone.get(fish, "velocities"))[i][0] = 0;
		((int[][]) Phone.get(fish, "velocities"))[i][1] = 32768;
		fish.headings[i] = 0x400000;
		((int[]) Phone.get(fish, "delays"))[i] = 0;
		fish.states[i] = 0;
	}
}
