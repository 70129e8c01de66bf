package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import unnamed.IsaacRandom;

/**
 * The rules the fishing rests on, called on a FishManager of its own while the game (started for
 * its tables, sprites and fishing scene) waits on the title: the fixed-point tables from
 * /math.bin, the bite, the strike window and the fight's breaking points.
 */
class FishingRulesTest {
	private static final int HOOK_Y = 5 << 16;

	@BeforeAll
	static void startGame() {
		Phone.start("game.jad");
	}

	@Test
	void fixedPointTablesGiveRealSineAndArcsine() {
		// 0x1000000 is a full turn.
		for (int angle = 0; angle < 0x1000000; angle += 0x3A000) {
			double expected = Math.sin(angle * 2 * Math.PI / 0x1000000) * 65536;
			assertEquals(expected, FixedMath.sin(angle), 40, "sin of angle " + angle);
		}
		for (int x = -65536; x <= 65536; x += 1024) {
			double expected = Math.asin(x / 65536.0) / (2 * Math.PI) * 0x1000000;
			assertEquals(expected, FixedMath.lookupSecondary(x), 0x4000, "arcsine of " + x);
		}
		for (int x = -60000; x <= 60000; x += 1000) {
			double expected = Math.asin(x / 65536.0) / (2 * Math.PI) * 0x1000000;
			assertEquals(expected, FixedMath.lookupSecondary(x), 0x800, "arcsine of " + x);
		}
		assertEquals(64 << 16, FixedMath.lookupSecondary(50 << 16), "above 1.0: a quarter turn");
	}

	@Test
	void aFishFacingTheHookBitesAtTheOddsOfItsLure() {
		FishManager fish = managerWithFish(0);
		assertEquals(99, biteCount(fish, 100 * 10) / 10, 2, "arcade: a roll of 0..98 of 100 bites");
		MenuScreen.playMode = 1;
		FishManager.buildSpeciesTable(1, new short[0], 1);
		try {
			// Lure 0 attracts species 0 with 60 percent, plus 10.
			assertEquals(70, biteCount(fish, 100 * 10) / 10, 5, "career: the lure's percent plus 10");
		} finally {
			MenuScreen.playMode = 0;
		}
		placeFacingHook(fish);
		velocity(fish)[1] = -velocity(fish)[1];
		fish.update();
		assertEquals(-1, fish.hookedIndex, "a fish swimming away from the hook does not bite");
	}

	@Test
	void theHookSetsOnlyInTheStrikeWindowAndTheFishGetsAwayAfterIt() {
		FishManager fish = managerWithFish(0);
		for (int n = 0; n < 100 && fish.hookedIndex == -1; n++) {
			placeFacingHook(fish);
			fish.update();
		}
		assertEquals(0, fish.hookedIndex, "the fish bites");
		// The approach passes: striking now is too early.
		for (int n = 0; n < 5000 && !fish.isHookSet(); n++) {
			assertEquals(1, fish.states[0]);
			fish.update();
		}
		assertTrue(fish.isHookSet(), "the strike window opens");
		long window = 0;
		while (fish.state != 13) {
			window += Application.frameAdvance;
			fish.update();
			assertTrue(window < 5 << 16, "the strike window closes");
		}
		// 1.25 time units, give or take a frame.
		assertEquals(1.25, window / 65536.0, 0.1);
		assertFalse(fish.isHookSet(), "too late");
		assertEquals(-1, fish.hookedIndex);
		assertEquals(5, fish.states[0], "the fish swims off");
	}

	@Test
	void theLineSnapsAtTensionOne() {
		FishManager fish = fightingFish();
		Phone.set(fish, "tension", 65535);
		fish.update();
		assertEquals(6, fish.state, "below 1.0 the fight goes on");
		Phone.set(fish, "tension", 65536);
		fish.update();
		assertEquals(12, fish.state, "the line snaps");

		// A fish as heavy as the line holds (power 1.0) raises the tension without reeling.
		fish = fightingFish();
		Phone.set(fish, "lineStrain", 65536);
		Phone.set(fish, "strength", 32768);
		Phone.set(fish, "tension", 62000);
		for (int n = 0; n < 5000 && fish.state == 6; n++) {
			Phone.set(fish, "pullTimer", 10 << 16);
			fish.update();
		}
		assertEquals(12, fish.state, "the line snaps under a fish too heavy for it");
		assertEquals(65536, fish.getTension());
	}

	@Test
	void theFishEscapesAtStrengthOne() {
		FishManager fish = fightingFish();
		// Each pull adds StrengthIncRate (40 for species 0) times 66.
		int pull = 40 * 66;
		Phone.set(fish, "strength", 65536 - pull - 1);
		Phone.set(fish, "pullTimer", 0);
		fish.update();
		assertEquals(6, fish.state);
		assertEquals(65535, fish.getStrength());
		Phone.set(fish, "strength", 65536 - pull);
		Phone.set(fish, "pullTimer", 0);
		fish.update();
		assertEquals(13, fish.state, "the fish breaks free");
		assertEquals(-1, fish.hookedIndex);
		assertEquals(5, fish.states[0], "and swims off");
	}

	@Test
	void aCompetitorsTierOfChanceZeroKeepsTheTotalBeforeIt() {
		// One competitor of skill column 9: 50 percent for tier 0, none for tier 1, 50 for tier 2.
		((short[][]) Phone.get(FishManager.class, "skillTable"))[9] = new short[] { 50, 0, 50, 0, 0, 50 };
		FishManager.buildSpeciesTable(2, new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }, 10);
		Phone.set(FishManager.class, "respawnTimers", new int[2]);
		FishManager.updateSlots();
		assertArrayEquals(new int[] { 50, 50, 100, 100, 100 }, (int[]) Phone.get(FishManager.class, "skillChance"),
				"a roll of 50 to 99 still picks tier 2");
	}

	/** A manager of its own with one fish of the species, the random rolls seeded. */
	private static FishManager managerWithFish(int species) {
		FishManager fish = new FishManager();
		IsaacRandom random = new IsaacRandom();
		random.seed(1234);
		Phone.set(FishManager.class, "random", random);
		fish.reset();
		fish.addFish(species);
		fish.setState(5);
		return fish;
	}

	/** Species 0 hooked and fighting, no pull due. */
	private static FishManager fightingFish() {
		FishManager fish = managerWithFish(0);
		fish.hookedIndex = 0;
		fish.setState(6);
		Phone.set(fish, "pullTimer", 10 << 16);
		return fish;
	}

	/** Puts fish 0 swimming toward the hook, its mouth 1.0 to 1.8 short of it, free to bite. */
	private static void placeFacingHook(FishManager fish) {
		GameLogic.hookPosition[0] = 0;
		GameLogic.hookPosition[1] = HOOK_Y;
		fish.positions[0][0] = 0;
		fish.positions[0][1] = HOOK_Y - (int) (1.8 * 65536);
		velocity(fish)[0] = 0;
		velocity(fish)[1] = 32768;
		fish.headings[0] = 0x400000;
		fish.states[0] = 0;
		((int[]) Phone.get(fish, "delays"))[0] = 0;
		fish.hookedIndex = -1;
	}

	private static int[] velocity(FishManager fish) {
		return ((int[][]) Phone.get(fish, "velocities"))[0];
	}

	private static int biteCount(FishManager fish, int tries) {
		int bites = 0;
		for (int n = 0; n < tries; n++) {
			placeFacingHook(fish);
			fish.update();
			if (fish.hookedIndex == 0) {
				bites++;
			}
		}
		return bites;
	}
}
