/*
 * Simulates up to 18 fish around a fishing hook and a competitor leaderboard, all in 16.16 fixed
 * point where 65536 is 1.0 and a full turn is 0x1000000. The constructor loads per-species and
 * per-skill tables from two binary resources, then addFish fills fish slots. Each frame, preUpdate
 * advances the fade blend and update moves the fish. In update, tryBite turns a swimming fish into
 * a biter, the bite phases run toward a strike, and state 6 runs the tug-of-war over strength and
 * tension. setState and forceState change the shared state number that the rest of the game reads
 * through the query methods. In playMode 1, buildSpeciesTable must run before update calls
 * updateSlots, which feeds simulated catches through recordCatch into catchHistory, lastMedian and
 * playerRank.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.util.Vector;

import unnamed.GameScreen;
import unnamed.IsaacRandom;
import unnamed.Localization;
import unnamed.Region;

// Fish simulation in 16.16 fixed point: swimming, biting, hooking and the reel fight.
final class FishManager {
    /**
     * Number of slots in use. addFish increments it without a bound, so callers must keep it at 18
     * or below, the size of every per-fish array.
     */
    public int fishCount;
    /**
     * Mouth point of each fish slot. It is static, so every FishManager instance shares it. update
     * writes it from the body position and heading, and tryBite and the bite phases measure hook
     * distance from it.
     */
    public static int[][] fishPositions = new int[18][3];
    /**
     * Body position x, y, z of each slot; z is set to 0 on spawn and is not moved by the swimming
     * code.
     */
    public int[][] positions;
    /**
     * Slot of the fish currently biting or on the line, or -1 for none; setState(1), clear,
     * scatterFish and releaseFish reset it to -1.
     */
    public int hookedIndex;
    /**
     * Game state number handled by setState; the constructor starts it at 10.
     */
    public int state;
    /**
     * Shared generator for every random draw in the class; each constructor replaces it and
     * reseeds it from the clock.
     */
    private static IsaacRandom random;
    /**
     * 0.01 in 16.16 (about 655 raw), so a table start strength of 50 becomes about 0.5.
     */
    private static int strengthScale = FixedMath.parseFixed("0.01");
    private static final int startXRange = FixedMath.parseFixed("20.0");
    private static final int startYMin = FixedMath.parseFixed("-8.0");
    private static final int startYMax = FixedMath.parseFixed("2.0");
    /**
     * Starting y band for special fish, away from the -8 to 2 band used by ordinary fish.
     */
    private static final int bossYMin = FixedMath.parseFixed("12.0");
    private static final int bossYMax = FixedMath.parseFixed("18.0");
    /**
     * Bounds of the swimming speed drawn by resetVelocity, in units per time unit.
     */
    private static final int turnMin = FixedMath.parseFixed("0.5");
    private static final int turnMax = FixedMath.parseFixed("2.0");
    /**
     * Speed of a fish fleeing from scatterFish or releaseFish.
     */
    private static final int fleeSpeed = FixedMath.parseFixed("5");
    /**
     * A fleeing fish keeps fleeing for 3 to 5 time units before it swims normally again.
     */
    private static final int escapeTimeMin = FixedMath.parseFixed("3");
    private static final int escapeTimeMax = FixedMath.parseFixed("5");
    /**
     * Swimming area. x is clamped to minX..maxX with the x velocity reversed, while y only has its
     * velocity reversed when moving outward, so y can overshoot briefly.
     */
    public static final int minX = FixedMath.parseFixed("-21.0");
    public static final int maxX = FixedMath.parseFixed("21.0");
    public static final int minY = FixedMath.parseFixed("-16.0");
    public static final int maxY = FixedMath.parseFixed("18.0");
    /**
     * Lower y bound used instead of minY for special fish, keeping them in the band from 12 to
     * maxY.
     */
    private static int bossMinY = FixedMath.parseFixed("12");
    /**
     * A hooked fish counts as landed once its y is at most 4 above the boat's y.
     */
    private static int landingRange = FixedMath.parseFixed("4");
    /**
     * Wiggle phase speed while a fish thrashes on the line or flees.
     */
    private static final int thrashRate = FixedMath.parseFixed("800");
    /**
     * There is one row per species 0 to 5: body width and length, scaled by 0.7 to 1.0 per fish.
     * The two values also set how far ahead of the body the mouth sits.
     */
    private static int[][] bodySizes = new int[][]{{FixedMath.parseFixed("0.4"), FixedMath.parseFixed("0.6")}, {FixedMath.parseFixed("0.7"), FixedMath.parseFixed("0.8")}, {FixedMath.parseFixed("0.8"), FixedMath.parseFixed("0.9")}, {FixedMath.parseFixed("0.9"), FixedMath.parseFixed("1.1")}, {FixedMath.parseFixed("1.1"), FixedMath.parseFixed("1.2")}, {FixedMath.parseFixed("1.2"), FixedMath.parseFixed("1.4")}};
    /**
     * Per-fish scale drawn once in addFish and applied to both bodySizes values.
     */
    private static int sizeFactorMin = FixedMath.parseFixed("0.7");
    private static int sizeFactorMax = FixedMath.parseFixed("1.0");
    /**
     * Swimming velocity x, y, z of each slot in units per time unit; positions advance by velocity
     * times Application.frameAdvance.
     */
    private int[][] velocities;
    public int[][] fishSizes;
    /**
     * Facing angle of each fish, kept in 0..0xFFFFFF, where 0x400000 is a quarter turn.
     */
    public int[] headings;
    /**
     * Tail wiggle phase: it runs while thrashing and otherwise finishes its cycle and rests at 0.
     */
    public int[] wiggle;
    public int[] bobShade;
    public int[] species;
    /**
     * Per-fish state: 0 swims, 1 bites, 2 is on the line, 3 is caught and 5 flees.
     */
    public int[] states;
    /**
     * Time between fish pulls in the fight, in time units.
     */
    private static int pullTimeMin = FixedMath.parseFixed("1.0");
    private static int pullTimeMax = FixedMath.parseFixed("3.0");
    /**
     * Range of the random x shake of the hooked fish, chosen by tension.
     */
    private static final int shakeMin = FixedMath.parseFixed("2");
    private static final int shakeMax = FixedMath.parseFixed("10");
    /**
     * Radius within which the fight scares other swimming fish away.
     */
    private static final int scatterRadius = FixedMath.parseFixed("6");
    /**
     * Depth thresholds (fish y minus boat y) that pick the splash effect during the fight.
     */
    private static final int closeCatchRange = FixedMath.parseFixed("14");
    private static final int midCatchRange = FixedMath.parseFixed("22");
    private static final int farCatchRange = FixedMath.parseFixed("25");
    /**
     * Delay between splash effects in the fight.
     */
    private static final int splashDelayMin = FixedMath.parseFixed("0.4");
    private static final int splashDelayMax = FixedMath.parseFixed("1.2");
    /**
     * Starting tension range, chosen by lineStrain when the fight starts.
     */
    private static final int lineTensionMin = FixedMath.parseFixed("0.2");
    private static final int lineTensionMax = FixedMath.parseFixed("0.8");
    /**
     * Tension rises by 0.2 times strength per time unit while the player reels.
     */
    private static final int tensionFactor = FixedMath.parseFixed("0.2");
    private static final int tensionDrop = FixedMath.parseFixed("0.02");
    /**
     * Speed at which a biting fish backs away from the hook in phases 0 and 2.
     */
    private static final int steerStrength = FixedMath.parseFixed("2");
    private static final int struggleSpeed = FixedMath.parseFixed("8");
    /**
     * In phase 0 the mouth backs off to 2 units from the hook before charging.
     */
    private static final int approachRange = FixedMath.parseFixed("2");
    private static final int backOffMin = FixedMath.parseFixed("2");
    private static final int backOffMax = FixedMath.parseFixed("5");
    /**
     * Mouth-to-hook distance that counts as touching the hook in phase 1.
     */
    private static final int closeRange = FixedMath.parseFixed("0.5");
    private static final int fightTime = FixedMath.parseFixed("1.25");
    private static final int pullSpeed = FixedMath.parseFixed("1.5");
    /**
     * Weight range per row, from the loaded table; weights are stored as these values times 16.
     */
    private static short[] minWeights = null;
    private static short[] maxWeights = null;
    /**
     * Bite chance percent per lure (first index) and species (second index).
     */
    private static short[][] lureAttractTable = new short[5][];
    /**
     * Per-species fight values; strength changes by these values times 66 per pull or counter.
     */
    private static short[] startStrength = null;
    private static short[] strengthGain = null;
    private static short[] strengthLoss = null;
    /**
     * Ten arrays from the Skill1 to Skill10 columns: entries 0 to 4 are catch chances per weight
     * tier and entry 5 sets the respawn delay.
     */
    private static short[][] skillTable = new short[10][];
    /**
     * For each leaderboard slot, which skillTable array it uses; slot 0 is the player and holds
     * -1.
     */
    private static short[] speciesIndex = null;
    /**
     * Countdown per leaderboard slot until it next rolls a simulated catch.
     */
    private static int[] respawnTimers = null;
    /**
     * Heaviest recorded weights per leaderboard slot in playMode 1, or the player's catches in
     * order otherwise; row 0 is the player.
     */
    public static int[][] catchHistory = null;
    /**
     * Mode 0 runs the simulation, 1 fades in and 2 fades out toward pendingState.
     */
    private static int pendingState = -1;
    public static int mode = 1;
    /**
     * Fade clock, clamped to 0..16384 (0.25) by preUpdate.
     */
    private static int modeTimer = 0;
    public static int modeBlend = 0;
    /**
     * 1-based position of the player's total among all leaderboard totals.
     */
    public static int playerRank = 1;
    public static int lastMedian = 0;
    /**
     * Reused buffer of per-slot totals, sorted in place to find the median and rank.
     */
    private static int[] slotTotals = null;
    /**
     * Scratch buffer of cumulative tier chances for one slot roll.
     */
    private static int[] skillChance = new int[5];
    /**
     * Species that spawns as a special fish in playMode 1.
     */
    private int specialId;
    /**
     * Fish strength in the fight, kept in 0..65536; it reaching 65536 lets the fish escape.
     */
    private int strength;
    private int lineStrain;
    /**
     * Line tension in the fight, kept in 0..65536; it reaching 65536 moves the state to 12.
     */
    private int tension;
    private int pullTimer;
    public int struggleSide;
    public int reelAngle;
    /**
     * Bite phase of the biting fish: 0 backs off, 1 charges, 2 backs off again after a nibble, 3
     * is the strike window.
     */
    private int catchPhase;
    private int fightTimer;
    /**
     * Nibbles left before the fish strikes; each touch in phase 1 uses one.
     */
    private int runsLeft;
    private int backOffDistance;
    /**
     * Centre x of the hooked fish in the fight; it drifts toward 0 and the shake is applied around
     * it.
     */
    public int savedX;
    public int elapsed;
    /**
     * Bobbing phase per fish, advanced 0x600000 per time unit.
     */
    private int[] phases;
    /**
     * Weight of each fish, drawn at spawn in the stored times-16 scale.
     */
    private int[] weights;
    /**
     * Countdown in frameTime units before a fish may try to bite; each bite roll resets it to 30.
     */
    private int[] delays;
    /**
     * Remaining flee time per fish.
     */
    private int[] escapeTimers;
    private boolean[] isSpecial;
    /**
     * Output buffer for GameLogic.projectLinePoint; only its first two entries are read here.
     */
    private int[] screenPos = new int[4];
    /**
     * Time until the next ambient effect, 3 to 8 time units.
     */
    private int spawnTimer = FixedMath.parseFixed("3.0");
    private int splashTimer = 0;
    /**
     * Clock of the last held-key counter per direction, used to repeat counters no faster than
     * every 150 ms.
     */
    private long lastDownTap = 0;
    private long lastLeftTap = 0;
    private long lastRightTap = 0;
    /**
     * Scratch hook-minus-fish vector reused by update.
     */
    private int[] delta = new int[3];

    public FishManager() {
        // Allocates all 18 slots up front; the constructor reseeds the shared generator and
        // reloads the static tables each time it runs.
        this.state = 10;
        this.positions = new int[18][3];
        this.velocities = new int[18][3];
        this.fishSizes = new int[18][2];
        this.headings = new int[18];
        this.wiggle = new int[18];
        this.bobShade = new int[18];
        this.phases = new int[18];
        this.species = new int[18];
        this.states = new int[18];
        this.weights = new int[18];
        this.delays = new int[18];
        this.escapeTimers = new int[18];
        this.isSpecial = new boolean[18];
        random = new IsaacRandom();
        int seed = (int) System.currentTimeMillis();
        random.seed(seed);
        loadConfig();
    }

    public static int randomInt(int min, int max) {
        // Inclusive range: randomInt(3, 8) can return 3 through 8. Fixed values work the same, so
        // randomInt(turnMin, turnMax) returns any raw value from 32768 to 131072.
        return Math.abs(random.next()) % (max - min + 1) + min;
    }

    public static int sumArray(int[] arr) {
        // A null array sums to 0.
        int total = 0;
        if (arr != null) {
            for (int i = 0; i < arr.length; ++i) {
                total += arr[i];
            }
        }
        return total;
    }

    public static void buildSpeciesTable(int numSpecies, short[] populations, int historySize) {
        // Slot 0 is the player. Slots 1 onward hold i once per unit of populations[i], so
        // populations {2, 1} fill [-1, 0, 0, 1]. numSpecies must be at least 1 plus the sum of
        // populations, and each i must index skillTable.
        speciesIndex = new short[numSpecies];
        speciesIndex[0] = -1;
        int idx = 1;
        for (short i = 0; i < populations.length; ++i) {
            for (int j = 0; j < populations[i]; ++j) {
                FishManager.speciesIndex[idx] = i;
                ++idx;
            }
        }
        respawnTimers = new int[numSpecies];
        // Every slot gets historySize zeroed entries, so the smallest-entry search in recordCatch
        // always finds an index when historySize is above 0.
        catchHistory = new int[numSpecies][historySize];
        for (int i = 1; i < numSpecies; ++i) {
            respawnTimers[i] = FishManager.respawnDelay(speciesIndex[i]);
        }
        playerRank = 1;
        lastMedian = 0;
    }

    /**
     * Shell sort with gaps n/2, n/4 down to 1; each gap runs an insertion sort over the elements
     * that gap apart. ascending false sorts from largest to smallest.
     */
    public static void shellSort(int[] arr, boolean ascending) {
        int gap = arr.length / 2;
        while (gap > 0) {
            for (int i = 0; i < gap; ++i) {
                int j = i + gap;
                while (j < arr.length) {
                    int k = j;
                    while (k >= gap && (ascending ? arr[k] < arr[k - gap] : arr[k] > arr[k - gap])) {
                        int tmp = arr[k];
                        arr[k] = arr[k - gap];
                        arr[k - gap] = tmp;
                        k -= gap;
                    }
                    j += gap;
                }
            }
            gap /= 2;
        }
    }

    public static int maxValue(int[] arr) {
        // arr must have at least one element, since arr[0] is read first.
        int max = arr[0];
        if (arr != null) {
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i] <= max) continue;
                max = arr[i];
            }
        }
        return max;
    }

    public static int weightTier(int weight) {
        // Returns the highest tier from 5 down to 1 whose minimum (times 16, as weights are
        // stored) the weight reaches, else 0. With minWeights[1..3] of 2, 5 and 9, a weight of 100
        // passes 9<<4 = 144? No, so it passes 5<<4 = 80 and gives tier 2.
        for (int i = 5; i > 0; --i) {
            if (weight < minWeights[i] << 4) continue;
            return i;
        }
        return 0;
    }

    public static int countPositive(int[] arr) {
        int count = 0;
        if (arr != null) {
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i] <= 0) continue;
                ++count;
            }
        }
        return count;
    }

    private static void recordCatch(int slot, int weight) {
        if (MenuScreen.playMode == 1) {
            // Keeps the heaviest weights per slot: the new weight replaces the smallest entry only
            // if it is larger. With historySize 0, no index is found and nothing is written.
            int smallestIdx = -1;
            int[] entries = FishManager.catchHistory[slot];
            int smallestVal = Integer.MAX_VALUE;
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i] >= smallestVal) continue;
                smallestVal = entries[i];
                smallestIdx = i;
            }
            if (weight > smallestVal) {
                entries[smallestIdx] = weight;
            }
            int prevMedian = lastMedian;
            if (slotTotals == null || slotTotals.length != FishManager.catchHistory.length) {
                slotTotals = new int[FishManager.catchHistory.length];
            }
            for (int i = 0; i < FishManager.catchHistory.length; ++i) {
                FishManager.slotTotals[i] = FishManager.sumArray(FishManager.catchHistory[i]);
            }
            int playerTotal = FishManager.sumArray(FishManager.catchHistory[0]);
            // Sorted from largest to smallest, totals {40, 10, 30, 0, 20} become {40, 30, 20, 10,
            // 0}, so the median at index 5/2 = 2 is 20. A player total of 30 gives rank 2.
            FishManager.shellSort(slotTotals, false);
            lastMedian = slotTotals[FishManager.catchHistory.length / 2];
            // The rank is 1-based. The first equal total wins, so a tie puts the player at the
            // better tied rank.
            for (int i = 0; i < slotTotals.length; ++i) {
                if (playerTotal != slotTotals[i]) continue;
                playerRank = i + 1;
                break;
            }
            // Apart from day 2, the status changes when the player catches a fish or the median
            // moves. On day 2 only competitors' catches show, once statusTextX is below minus
            // statusTextWidth.
            if (CompetitionScreen.day != 2) {
                if (slot == 0 || prevMedian != lastMedian) {
                    GameLogic.setFormattedStatus(FishManager.sumArray(FishManager.catchHistory[0]));
                }
            } else if (slot != 0 && GameLogic.statusTextX < (-GameLogic.statusTextWidth)) {
                GameLogic.setFormattedStatus(weight);
            }
        } else {
            // Outside playMode 1 catches are appended in order, so catchHistory[0] must be longer
            // than fishCaught. score is ten times the running weight, so 48 and 32 give 800.
            FishManager.catchHistory[0][GameLogic.fishCaught] = weight;
            ++GameLogic.fishCaught;
            GameLogic.score = (GameLogic.totalWeight += weight) * 10;
        }
    }

    private static int angleOf(int[] vec) {
        // Returns the angle of the x, y vector in 0..0xFFFFFF. It is 0x400000 minus the
        // lookupSecondary value for the normalised x, and is negated modulo a full turn when dy is
        // negative. A zero vector gives 0.
        int dx = vec[0];
        int dy = vec[1];
        int dist = FixedMath.sqrt((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16));
        int angle = 0;
        if (dist != 0) {
            angle = 4194304 - FixedMath.lookupSecondary((int) (((long) dx << 16) / dist));
            if (dy < 0) {
                angle = -angle & 0xFFFFFF;
            }
        }
        return angle;
    }

    public static void updateSlots() {
        // Slot 0, the player, is skipped. Each other slot counts down by frameTime and, on expiry,
        // rolls at most one simulated catch and restarts its timer.
        for (int i = 1; i < FishManager.speciesIndex.length; ++i) {
            respawnTimers[i] -= Application.frameTime;
            if (respawnTimers[i] > 0) continue;
            respawnTimers[i] = FishManager.respawnDelay(FishManager.speciesIndex[i]);
            // cumulative catch chances per weight tier
            for (int t = 0; t < 5; ++t) {
                skillChance[t] = skillTable[FishManager.speciesIndex[i]][t];
                if (t == 0) continue;
                FishManager.skillChance[t] += FishManager.skillChance[t - 1];
            }
            // Tiers with a chance of 0 are never chosen: they keep the total before them, which a
            // lower tier already takes, and the roll is at least 1. For example, chances 10 and 20
            // accumulate to 10 and 30: a roll of 1 to 9 picks tier 0, 10 to 29 picks tier 1, and
            // 30 or more records nothing.
            int roll = FishManager.randomInt(1, 100);
            int chosenTier = -1;
            int t = 0;
            while (t < 5) {
                if (roll < FishManager.skillChance[t]) {
                    chosenTier = t;
                    break;
                }
                ++t;
            }
            if (chosenTier == -1) continue;
            FishManager.recordCatch(i, FishManager.randomWeight(chosenTier));
        }
    }

    public static String speciesName(int species) {
        String text = "";
        // Species 0 to 5 map to localized strings 131 to 136; any other value returns an empty
        // string.
        switch (species) {
            case 0: {
                text = "" + Localization.getString(131) + "";
                break;
            }
            case 1: {
                text = "" + Localization.getString(132) + "";
                break;
            }
            case 2: {
                text = "" + Localization.getString(133) + "";
                break;
            }
            case 3: {
                text = "" + Localization.getString(134) + "";
                break;
            }
            case 4: {
                text = "" + Localization.getString(135) + "";
                break;
            }
            case 5: {
                text = "" + Localization.getString(136) + "";
                break;
            }
        }
        return text;
    }

    private static int respawnDelay(int species) {
        // The base is 30 for skill 100 and 60 for skill 0. Subtraction binds before the shift, so
        // the jitter is (0..10000 − 10000) >> 1, from -5000 to 0. Skill 40 gives 60*30/100 + 30 =
        // 48, so the delay is 43000 to 48000.
        int base = (100 - skillTable[species][5]) * 30 / 100 + 30;
        int jitter = FishManager.randomInt(0, 10000) - 10000 >> 1;
        return base * 1000 + jitter;
    }

    private static int randomWeight(int tier) {
        // The tier row gives the range, scaled by 16 like the stored weights.
        return FishManager.randomInt(minWeights[tier] << 4, maxWeights[tier] << 4);
    }

    private void resetVelocity(int i) {
        // Special fish swim almost level, at heading 0 or a half turn with ±16 raw jitter. Other
        // fish get a random heading over the full circle. Velocity is speed times (sin(heading +
        // 0x400000), sin(heading)).
        int speed = FishManager.randomInt(turnMin, turnMax);
        int heading = this.isSpecial[i] ? (FishManager.coinFlip() ? 0x800000 : 0) + FishManager.randomInt(-16, 16) & 0xFFFFFF : FishManager.randomPhase();
        this.velocities[i][0] = ((FixedMath.sin(heading + 0x400000) ^ speed) & 0x8000000) != 0 ? -(int) ((long) (-speed) * FixedMath.sin(0x400000 + heading) >> 16) : (int) ((long) speed * FixedMath.sin(0x400000 + heading) >> 16);
        this.velocities[i][1] = ((FixedMath.sin(heading) ^ speed) & 0x8000000) != 0 ? -(int) ((long) FixedMath.sin(heading) * (-speed) >> 16) : (int) ((long) FixedMath.sin(heading) * speed >> 16);
        this.velocities[i][2] = 0;
    }

    private static void loadConfig() {
        Vector fishData = new Vector();
        // Columns are matched by header name. A table without a given header leaves that array
        // unset, and later lookups into it would fail.
        String[] columns = Region.loadTable("/fishdata.bin", fishData);
        for (int i = 0; i < columns.length; ++i) {
            if (columns[i].compareTo("MinWeightLbs") == 0) {
                minWeights = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("MaxWeightLbs") == 0) {
                maxWeights = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("Lure1_Attract_Per") == 0) {
                lureAttractTable[0] = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("Lure2_Attract_Per") == 0) {
                lureAttractTable[1] = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("Lure3_Attract_Per") == 0) {
                lureAttractTable[2] = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("Lure4_Attract_Per") == 0) {
                lureAttractTable[3] = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("Lure5_Attract_Per") == 0) {
                lureAttractTable[4] = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("StartStrength") == 0) {
                startStrength = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("StrengthIncRate") == 0) {
                strengthGain = Region.getShortArray(fishData, i);
            } else if (columns[i].compareTo("StrengthDecRate") == 0) {
                strengthLoss = Region.getShortArray(fishData, i);
            }
        }
        fishData.removeAllElements();
        Vector fishermenData = new Vector();
        // SkillN fills skillTable[N-1]; only Skill1 to Skill10 are stored.
        String[] skillColumns = Region.loadTable("/fishermen.bin", fishermenData);
        for (int i = 0; i < skillColumns.length; ++i) {
            if (skillColumns[i].compareTo("Skill1") == 0) {
                skillTable[0] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill2") == 0) {
                skillTable[1] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill3") == 0) {
                skillTable[2] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill4") == 0) {
                skillTable[3] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill5") == 0) {
                skillTable[4] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill6") == 0) {
                skillTable[5] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill7") == 0) {
                skillTable[6] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill8") == 0) {
                skillTable[7] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill9") == 0) {
                skillTable[8] = Region.getShortArray(fishermenData, i);
            } else if (skillColumns[i].compareTo("Skill10") == 0) {
                skillTable[9] = Region.getShortArray(fishermenData, i);
            }
        }
        fishermenData.removeAllElements();
    }

    public final void start() {
        // State 1 clears the hooked fish.
        this.setState(1);
    }

    public final void setState(int newState) {
        // Every state change drops the fade: mode goes to 0 and modeBlend to 0, so preUpdate then
        // holds the blend at 1.0.
        GameScreen.clearKeyState();
        modeTimer = 0;
        mode = 0;
        modeBlend = 0;
        this.state = newState;
        this.elapsed = 0;
        switch (this.state) {
            case 6: {
                // State 6 starts the fight: the biting fish goes on the line and strength,
                // tension, the pull timer and the shake centre are initialised for it. hookedIndex
                // must be a valid slot here.
                this.states[this.hookedIndex] = 2;
                this.struggleSide = FishManager.randomInt(0, 2);
                this.strength = FishManager.startStrength[this.species[this.hookedIndex]] * FishManager.strengthScale;
                this.lineStrain = GameLogic.getLineStrain();
                this.tension = FixedMath.lerp(this.lineStrain, FishManager.lineTensionMin, FishManager.lineTensionMax);
                this.reelAngle = 0;
                this.pullTimer = FishManager.randomInt(FishManager.pullTimeMin, FishManager.pullTimeMax);
                this.savedX = this.positions[this.hookedIndex][0];
                break;
            }
            case 1: {
                this.hookedIndex = -1;
                break;
            }
            case 8: {
                // State 8 marks the fish caught and records its weight for the player in slot 0.
                this.states[this.hookedIndex] = 3;
                FishManager.recordCatch(0, this.weights[this.hookedIndex]);
                break;
            }
            case 10: {
                // State 10 lets any hooked fish flee.
                if (this.hookedIndex != -1) {
                    this.releaseFish(this.hookedIndex);
                    break;
                }
                break;
            }
        }
        // The scene is told of every state change, including ones started from preUpdate.
        GameApp.gameScene.onStateChanged(newState);
    }

    public final void scatterFish(int[] pos, int radius, boolean all) {
        int cx = pos[0];
        int cy = pos[1];
        // Compares squared distances to avoid a root per fish, so a radius of 6 gives 36.
        int radSq = (int) ((long) radius * radius >> 16);
        for (int i = 0; i < this.fishCount; ++i) {
            // Only swimming and fleeing fish are scared; fish that are biting, on the line or
            // caught are left alone.
            switch (this.states[i]) {
                case 0:
                case 5: {
                    int dx = this.positions[i][0] - cx;
                    int dy = this.positions[i][1] - cy;
                    // dx ^ dx is zero, so each term is the plain fixed-point square.
                    int distSq = (((dx ^ dx) & 0x8000000) != 0 ? -(int) ((long) (-dx) * dx >> 16) : (int) ((long) dx * dx >> 16))
                            + (((dy ^ dy) & 0x8000000) != 0 ? -(int) ((long) (-dy) * dy >> 16) : (int) ((long) dy * dy >> 16));
                    if (!all && distSq > radSq) break;
                    int dist = FixedMath.sqrt(distSq);
                    int nx;
                    int ny;
                    if (dist > 0) {
                        nx = (int) (((long) dx << 16) / dist);
                        ny = (int) (((long) dy << 16) / dist);
                    } else {
                        // A fish exactly at the centre flees along +x.
                        nx = 65536;
                        ny = 0;
                    }
                    this.velocities[i][0] = ((fleeSpeed ^ nx) & 0x8000000) != 0 ? -(int) ((long) (-nx) * fleeSpeed >> 16) : (int) ((long) nx * fleeSpeed >> 16);
                    this.velocities[i][1] = ((fleeSpeed ^ ny) & 0x8000000) != 0 ? -(int) ((long) (-ny) * fleeSpeed >> 16) : (int) ((long) ny * fleeSpeed >> 16);
                    this.states[i] = 5;
                    int escapeTime = FishManager.randomInt(escapeTimeMin, escapeTimeMax);
                    // An existing longer flee time is kept rather than shortened.
                    this.escapeTimers[i] = this.escapeTimers[i] > escapeTime ? this.escapeTimers[i] : escapeTime;
                    if (i != this.hookedIndex) break;
                    this.hookedIndex = -1;
                    break;
                }
            }
        }
    }

    public final void reset() {
        this.clear();
    }

    public final void forceState(int newState) {
        // A fade already heading to newState is left running, so repeated calls do not restart it.
        if (mode == 2 && pendingState == newState) {
            return;
        }
        // With no fade running and state already equal to newState, nothing happens. Otherwise a
        // fade-out starts, and preUpdate later calls setState(newState).
        if (mode == 2 || this.state != newState) {
            pendingState = newState;
            mode = 2;
        }
    }

    public final void addFishes(int species, int count) {
        // count values of 0 or less add nothing.
        for (int n = 0; n < count; ++n) {
            this.addFish(species);
        }
    }

    private static boolean coinFlip() {
        // Uses the lowest bit of a fresh draw.
        return (random.next() & 1) == 1;
    }

    private static int randomPhase() {
        // A random angle anywhere in the 24-bit circle.
        return random.next() & 0xFFFFFF;
    }

    private boolean tryBite() {
        // Checks fish in slot order and hooks only the first one that bites, so at most one fish
        // bites per call.
        for (int i = 0; i < this.fishCount; ++i) {
            boolean bites;
            // A fish is a candidate only while swimming, with its delay expired and its mouth
            // within 2.0 (131072) of the hook.
            if (this.states[i] == 0 && this.delays[i] <= 0 && FixedMath.sqrt((int) ((long) (GameLogic.hookPosition[0] - fishPositions[i][0]) * (GameLogic.hookPosition[0] - fishPositions[i][0]) >> 16) + (int) ((long) (GameLogic.hookPosition[1] - fishPositions[i][1]) * (GameLogic.hookPosition[1] - fishPositions[i][1]) >> 16)) < 131072) {
                int toHookX = GameLogic.hookPosition[0] - fishPositions[i][0];
                int toHookY = GameLogic.hookPosition[1] - fishPositions[i][1];
                // Dot product of velocity and the mouth-to-hook vector.
                int alongX = ((this.velocities[i][0] ^ toHookX) & 0x8000000) != 0 ? -(int) ((long) (-toHookX) * this.velocities[i][0] >> 16) : (int) ((long) toHookX * this.velocities[i][0] >> 16);
                int alongY = ((this.velocities[i][1] ^ toHookY) & 0x8000000) != 0 ? -(int) ((long) (-toHookY) * this.velocities[i][1] >> 16) : (int) ((long) toHookY * this.velocities[i][1] >> 16);
                // only fish swimming towards the hook can bite
                if (alongX + alongY > 0) {
                    int lure = GameLogic.getLureIndex();
                    // The lure index from getLureIndex must be 0 to 4, one per lure column. Odds
                    // are the table percent plus 10. For example, 25 gives 35 of the 100 rolls 0
                    // to 99.
                    int odds = FishManager.lureAttractTable[lure][this.species[i]] + 10;
                    int roll = FishManager.randomInt(0, 99);
                    // Any roll, bite or not, makes this fish wait 30 before its next roll.
                    this.delays[i] = 30;
                    if (MenuScreen.playMode == 0) {
                        // In playMode 0, rolls 0 to 98 bite, so 99 of 100 tries succeed.
                        odds = 99;
                    }
                    bites = roll < odds;
                } else {
                    bites = false;
                }
            } else {
                bites = false;
            }
            if (!bites) continue;
            this.states[i] = 1;
            this.catchPhase = 0;
            this.fightTimer = 0;
            // Species 5 nibbles 6 to 8 times before striking, others 0 to 3.
            if (this.species[i] == 5) {
                this.runsLeft = FishManager.randomInt(6, 8);
            } else {
                this.runsLeft = FishManager.randomInt(0, 3);
            }
            this.hookedIndex = i;
            GameLogic.projectLinePoint(this.screenPos, fishPositions[i]);
            int screenX = this.screenPos[0];
            int screenY = this.screenPos[1];
            GameLogic.effects.spawnAt(1, screenX, screenY);
            return true;
        }
        return false;
    }

    public final void update() {
        if (mode == 0) {
            // Nothing moves while a fade runs, since the whole frame is skipped unless mode is 0.
            this.elapsed = Application.frameAdvance + this.elapsed;
            int step = Application.frameAdvance;
            for (int i = 0; i < this.fishCount; ++i) {
                // Bite delays count in frameTime and stop at 0, while motion uses frameAdvance.
                this.delays[i] = this.delays[i] - Application.frameTime < 0 ? 0 : this.delays[i] - Application.frameTime;
                switch (this.states[i]) {
                    case 0:
                    case 5: {
                        this.positions[i][0] += ((this.velocities[i][0] ^ step) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][0]) * step >> 16) : (int) ((long) this.velocities[i][0] * step >> 16);
                        this.positions[i][1] += ((this.velocities[i][1] ^ step) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][1]) * step >> 16) : (int) ((long) this.velocities[i][1] * step >> 16);
                        if (this.positions[i][0] < FishManager.minX) {
                            this.positions[i][0] = FishManager.minX;
                            this.velocities[i][0] = -this.velocities[i][0];
                        }
                        if (this.positions[i][0] > FishManager.maxX) {
                            this.positions[i][0] = FishManager.maxX;
                            this.velocities[i][0] = -this.velocities[i][0];
                        }
                        int floor = this.isSpecial[i] ? FishManager.bossMinY : FishManager.minY;
                        if (this.positions[i][1] < floor && this.velocities[i][1] < 0) {
                            this.velocities[i][1] = -this.velocities[i][1];
                        }
                        if (this.positions[i][1] > FishManager.maxY && this.velocities[i][1] > 0) {
                            this.velocities[i][1] = -this.velocities[i][1];
                        }
                        // turn the heading towards the swimming direction at a limited rate
                        int targetAngle = FishManager.angleOf(this.velocities[i]);
                        int currentAngle = this.headings[i];
                        // Fleeing fish turn a full turn per time unit, others an eighth.
                        int turnRate = this.states[i] == 5 ? 0x1000000 : 0x200000;
                        int turn = ((Application.frameAdvance ^ turnRate) & 0x8000000) != 0 ? -(int) ((long) (-turnRate) * Application.frameAdvance >> 16) : (int) ((long) turnRate * Application.frameAdvance >> 16);
                        boolean turnPositive = false;
                        int diff = targetAngle - currentAngle;
                        // diff is wrapped into the half-turn range so the fish turns the short
                        // way. From 0xFF0000 toward 0x010000, diff becomes +0x20000 and the
                        // heading rises past 0xFFFFFF, then wraps through the mask.
                        if (diff < -8388608) {
                            diff += 0x1000000;
                        } else if (diff > 8388608) {
                            diff -= 0x1000000;
                        }
                        if (diff > 0) {
                            turnPositive = true;
                        }
                        boolean wasAbove = currentAngle > targetAngle;
                        int nextAngle = turnPositive ? currentAngle + turn : currentAngle - turn;
                        // If the step would cross the target, the heading snaps to it. From
                        // 0x100000 toward 0x108000 with a step of 0x10000, the next value 0x110000
                        // passes the target, so 0x108000 is used.
                        if ((nextAngle > targetAngle) == wasAbove) {
                            targetAngle = nextAngle;
                        }
                        this.headings[i] = targetAngle & 0xFFFFFF;
                        break;
                    }
                }
                if (this.states[i] == 1) {
                    int hookStep = Application.frameAdvance;
                    // This delta runs from the body centre; the normalised nx, ny give the
                    // direction from the body toward the hook.
                    this.delta[0] = GameLogic.hookPosition[0] - this.positions[i][0];
                    this.delta[1] = GameLogic.hookPosition[1] - this.positions[i][1];
                    this.delta[2] = GameLogic.hookPosition[2] - this.positions[i][2];
                    int nx = this.delta[0];
                    int ny = this.delta[1];
                    int dist = FixedMath.sqrt((int) ((long) nx * nx >> 16) + (int) ((long) ny * ny >> 16));
                    if (dist > 0) {
                        nx = (int) (((long) nx << 16) / dist);
                        ny = (int) (((long) ny << 16) / dist);
                    }
                    int targetAngle = FishManager.angleOf(this.delta);
                    if (this.catchPhase != 3) {
                        // During the strike window the heading stays fixed.
                        this.headings[i] = targetAngle;
                    }
                    // hookDist is measured from the mouth, as set by the previous frame.
                    this.delta[0] = GameLogic.hookPosition[0] - FishManager.fishPositions[i][0];
                    this.delta[1] = GameLogic.hookPosition[1] - FishManager.fishPositions[i][1];
                    this.delta[2] = GameLogic.hookPosition[2] - FishManager.fishPositions[i][2];
                    int dx = this.delta[0];
                    int dy = this.delta[1];
                    int hookDist = FixedMath.sqrt((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16));
                    switch (this.catchPhase) {
                        case 0: {
                            // Velocity is the opposite of the hook direction, so the fish swims
                            // away at speed 2.
                            this.velocities[i][0] = -(((nx ^ FishManager.steerStrength) & 0x8000000) != 0 ? -(int) ((long) (-nx) * FishManager.steerStrength >> 16) : (int) ((long) nx * FishManager.steerStrength >> 16));
                            this.velocities[i][1] = -(((ny ^ FishManager.steerStrength) & 0x8000000) != 0 ? -(int) ((long) (-ny) * FishManager.steerStrength >> 16) : (int) ((long) ny * FishManager.steerStrength >> 16));
                            this.positions[i][0] += ((this.velocities[i][0] ^ hookStep) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][0]) * hookStep >> 16) : (int) ((long) this.velocities[i][0] * hookStep >> 16);
                            this.positions[i][1] += ((this.velocities[i][1] ^ hookStep) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][1]) * hookStep >> 16) : (int) ((long) this.velocities[i][1] * hookStep >> 16);
                            if (hookDist < FishManager.approachRange) break;
                            this.catchPhase = 1;
                            break;
                        }
                        case 1: {
                            if (hookDist < FishManager.closeRange) {
                                GameLogic.projectLinePoint(this.screenPos, FishManager.fishPositions[this.hookedIndex]);
                                int screenX = this.screenPos[0];
                                int screenY = this.screenPos[1];
                                // A touch with nibbles left only shows effect 1 and backs the fish
                                // off by a random 2 to 5 units.
                                if (this.runsLeft > 0) {
                                    GameLogic.effects.spawnAt(1, screenX, screenY);
                                    this.backOffDistance = FishManager.randomInt(FishManager.backOffMin, FishManager.backOffMax);
                                    this.catchPhase = 2;
                                    --this.runsLeft;
                                    break;
                                }
                                GameLogic.effects.spawnAt(2, screenX, screenY);
                                // The strike gives the player fightTimer = 1.25 time units to
                                // respond. isHookSet reports true only during this phase.
                                this.fightTimer = FishManager.fightTime;
                                this.velocities[i][0] = ((nx ^ FishManager.pullSpeed) & 0x8000000) != 0 ? -(int) ((long) (-nx) * FishManager.pullSpeed >> 16) : (int) ((long) nx * FishManager.pullSpeed >> 16);
                                this.velocities[i][1] = ((ny ^ FishManager.pullSpeed) & 0x8000000) != 0 ? -(int) ((long) FishManager.pullSpeed * (-ny) >> 16) : (int) ((long) FishManager.pullSpeed * ny >> 16);
                                this.catchPhase = 3;
                                if (MenuScreen.vibrationOn) {
                                    Application.display.vibrate(100);
                                }
                                break;
                            }
                            // Charges straight at the hook at speed 8, then recomputes the mouth
                            // from the new body position.
                            this.velocities[i][0] = ((nx ^ FishManager.struggleSpeed) & 0x8000000) != 0 ? -(int) ((long) (-nx) * FishManager.struggleSpeed >> 16) : (int) ((long) nx * FishManager.struggleSpeed >> 16);
                            this.velocities[i][1] = ((ny ^ FishManager.struggleSpeed) & 0x8000000) != 0 ? -(int) ((long) (-ny) * FishManager.struggleSpeed >> 16) : (int) ((long) ny * FishManager.struggleSpeed >> 16);
                            this.positions[i][0] += ((this.velocities[i][0] ^ hookStep) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][0]) * hookStep >> 16) : (int) ((long) this.velocities[i][0] * hookStep >> 16);
                            this.positions[i][1] += ((this.velocities[i][1] ^ hookStep) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][1]) * hookStep >> 16) : (int) ((long) this.velocities[i][1] * hookStep >> 16);
                            int magnitude = this.fishSizes[i][1] + (this.fishSizes[i][0] >> 1);
                            int offsetX;
                            if (((FixedMath.sin(this.headings[i] + 0x400000) ^ magnitude) & 0x8000000) != 0) {
                                offsetX = -(int) ((long) (-magnitude) * FixedMath.sin(this.headings[i] + 0x400000) >> 16);
                            } else {
                                offsetX = (int) ((long) magnitude * FixedMath.sin(this.headings[i] + 0x400000) >> 16);
                            }
                            int offsetY;
                            if (((FixedMath.sin(this.headings[i]) ^ magnitude) & 0x8000000) != 0) {
                                offsetY = -(int) ((long) (-magnitude) * FixedMath.sin(this.headings[i]) >> 16);
                            } else {
                                offsetY = (int) ((long) magnitude * FixedMath.sin(this.headings[i]) >> 16);
                            }
                            FishManager.fishPositions[i][0] = this.positions[i][0] + offsetX;
                            FishManager.fishPositions[i][1] = this.positions[i][1] + offsetY;
                            this.delta[0] = GameLogic.hookPosition[0] - FishManager.fishPositions[i][0];
                            this.delta[1] = GameLogic.hookPosition[1] - FishManager.fishPositions[i][1];
                            this.delta[2] = GameLogic.hookPosition[2] - FishManager.fishPositions[i][2];
                            int px = this.delta[0];
                            int py = this.delta[1];
                            int alongX = ((this.velocities[i][0] ^ px) & 0x8000000) != 0 ? -(int) ((long) (-px) * this.velocities[i][0] >> 16) : (int) ((long) px * this.velocities[i][0] >> 16);
                            int alongY = ((this.velocities[i][1] ^ py) & 0x8000000) != 0 ? -(int) ((long) (-py) * this.velocities[i][1] >> 16) : (int) ((long) py * this.velocities[i][1] >> 16);
                            // passed the hook: snap the mouth onto it
                            if (alongX + alongY <= 0) {
                                FishManager.fishPositions[i][0] = GameLogic.hookPosition[0];
                                FishManager.fishPositions[i][1] = GameLogic.hookPosition[1];
                                // The body is moved back by the same offset, so the final mouth
                                // update below puts the mouth exactly on the hook.
                                this.positions[i][0] = FishManager.fishPositions[i][0] - offsetX;
                                this.positions[i][1] = FishManager.fishPositions[i][1] - offsetY;
                            }
                            break;
                        }
                        case 2: {
                            this.velocities[i][0] = -(((nx ^ FishManager.steerStrength) & 0x8000000) != 0 ? -(int) ((long) (-nx) * FishManager.steerStrength >> 16) : (int) ((long) nx * FishManager.steerStrength >> 16));
                            this.velocities[i][1] = -(((ny ^ FishManager.steerStrength) & 0x8000000) != 0 ? -(int) ((long) (-ny) * FishManager.steerStrength >> 16) : (int) ((long) ny * FishManager.steerStrength >> 16));
                            this.positions[i][0] += ((this.velocities[i][0] ^ hookStep) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][0]) * hookStep >> 16) : (int) ((long) this.velocities[i][0] * hookStep >> 16);
                            this.positions[i][1] += ((this.velocities[i][1] ^ hookStep) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][1]) * hookStep >> 16) : (int) ((long) this.velocities[i][1] * hookStep >> 16);
                            // Phase 2 backs off until the mouth is at least backOffDistance (2 to 5
                            // units) from the hook.
                            if (hookDist < this.backOffDistance) break;
                            this.catchPhase = 1;
                            break;
                        }
                        case 3: {
                            // Drifts along the strike direction at 1.5 while the window lasts. If
                            // nothing changes the state first, the fish escapes when the timer
                            // runs out.
                            this.positions[i][0] += ((this.velocities[i][0] ^ hookStep) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][0]) * hookStep >> 16) : (int) ((long) this.velocities[i][0] * hookStep >> 16);
                            this.positions[i][1] += ((this.velocities[i][1] ^ hookStep) & 0x8000000) != 0 ? -(int) ((long) (-this.velocities[i][1]) * hookStep >> 16) : (int) ((long) this.velocities[i][1] * hookStep >> 16);
                            this.fightTimer -= hookStep;
                            if (this.fightTimer <= 0) {
                                this.releaseFish(i);
                                this.setState(13);
                                GameLogic.hud.clear();
                                GameLogic.hud.setText(GameLogic.fontLarge, new StringBuffer().append("").append(Localization.getString(155)).append("\n").toString());
                                GameLogic.hud.setText(GameLogic.fontSmall, new StringBuffer().append("").append(Localization.getString(167)).append("").toString());
                                GameLogic.hud.update();
                            }
                            break;
                        }
                    }
                }
                if (this.states[i] == 5) {
                    // Flee time counts in frameAdvance units, unlike the bite delay.
                    this.escapeTimers[i] -= step;
                    if (this.escapeTimers[i] <= 0) {
                        this.escapeTimers[i] = 0;
                        this.states[i] = 0;
                        // After fleeing, the fish gets a fresh random velocity, but its heading
                        // turns toward it gradually.
                        this.resetVelocity(i);
                    }
                }
                // bobShade runs 0.5 to 1.0: a sine of 1.0 gives (131072>>2) + 32768 = 65536, and
                // -1.0 gives 32768. Hooked and approaching fish hold 1.0.
                if (this.states[i] != 2 && this.states[i] != 1) {
                    this.bobShade[i] = (FixedMath.sin(this.phases[i]) + 65536 >> 2) + 32768;
                    this.phases[i] += ((0x600000 ^ Application.frameAdvance) & 0x8000000) != 0 ? -(int) (-6291456L * Application.frameAdvance >> 16) : (int) (6291456L * Application.frameAdvance >> 16);
                    this.phases[i] &= 0xFFFFFF;
                } else {
                    this.bobShade[i] = 65536;
                }
                int wiggleStep = Application.frameAdvance;
                boolean thrashing = false;
                switch (this.states[i]) {
                    case 2:
                    case 5: {
                        thrashing = true;
                        break;
                    }
                }
                if (thrashing) {
                    // The phase wraps within 24 bits while thrashing.
                    int inc = ((thrashRate ^ wiggleStep) & 0x8000000) != 0 ? -(int) ((long) (-thrashRate) * wiggleStep >> 16) : (int) ((long) thrashRate * wiggleStep >> 16);
                    this.wiggle[i] += inc;
                    this.wiggle[i] &= 0xFFFFFF;
                } else if (this.wiggle[i] != 0) {
                    // Out of thrashing, the wiggle advances a full turn per time unit and rests at
                    // 0 once past 0x1000000, so it ends its current cycle rather than stopping
                    // mid-swing.
                    int inc = ((0x1000000 ^ wiggleStep) & 0x8000000) != 0 ? -(int) (-16777216L * wiggleStep >> 16) : (int) (16777216L * wiggleStep >> 16);
                    this.wiggle[i] += inc;
                    if (this.wiggle[i] > 0x1000000) {
                        this.wiggle[i] = 0;
                    }
                }
                // mouth position: body position plus an offset along the heading
                int reach = this.fishSizes[i][1] + (this.fishSizes[i][0] >> 1);
                FishManager.fishPositions[i][0] = this.positions[i][0] + (((FixedMath.sin(this.headings[i] + 0x400000) ^ reach) & 0x8000000) != 0 ? -(int) ((long) (-reach) * FixedMath.sin(this.headings[i] + 0x400000) >> 16) : (int) ((long) reach * FixedMath.sin(this.headings[i] + 0x400000) >> 16));
                FishManager.fishPositions[i][1] = (((FixedMath.sin(this.headings[i]) ^ reach) & 0x8000000) != 0 ? -(int) ((long) (-reach) * FixedMath.sin(this.headings[i]) >> 16) : (int) ((long) reach * FixedMath.sin(this.headings[i]) >> 16)) + this.positions[i][1];
            }
            if (MenuScreen.playMode == 1) {
                // Competitor slots advance every simulated frame in playMode 1, whatever the fish
                // state.
                FishManager.updateSlots();
            }
            switch (this.state) {
                case 5: {
                    if (this.hookedIndex == -1) {
                        // State 5 waits for a bite and only looks for one while no fish is hooked.
                        this.tryBite();
                    }
                    break;
                }
                case 6: {
                    int fightStep = Application.frameAdvance;
                    // reelAngle advances 16.0 per time unit. The mask works as a modulo only when
                    // the arrow sprite frame count is a power of two.
                    this.reelAngle += ((0x100000 ^ fightStep) & 0x8000000) != 0 ? -(int) (-1048576L * fightStep >> 16) : (int) (1048576L * fightStep >> 16);
                    // The mask keeps reelAngle below the arrow sprite frame count shifted into 16.16.
                    this.reelAngle &= (GameLogic.downArrowSprite.frameCount < 0 ? -(-GameLogic.downArrowSprite.frameCount << 16) : GameLogic.downArrowSprite.frameCount << 16) - 1;
                    // A lineStrain of 1.0 or more pushes tension up even without reeling and stops
                    // counters from lowering it.
                    boolean fullPower = this.lineStrain >= 65536;
                    this.pullTimer -= fightStep;
                    fight: {
                        if (this.pullTimer <= 0) {
                            // Each pull picks a new side to counter and makes the fish stronger. A
                            // gain of 20 adds 1320, about 0.02.
                            this.pullTimer = FishManager.randomInt(pullTimeMin, pullTimeMax);
                            this.struggleSide = FishManager.randomInt(0, 2);
                            this.strength += FishManager.strengthGain[this.species[this.hookedIndex]] * 66;
                            if (this.strength >= 65536) {
                                this.strength = 65536;
                                this.releaseFish(this.hookedIndex);
                                this.setState(13);
                                GameLogic.hud.clear();
                                GameLogic.hud.setText(GameLogic.fontLarge, new StringBuffer().append("").append(Localization.getString(151)).append("\n").toString());
                                GameLogic.hud.setText(GameLogic.fontSmall, new StringBuffer().append("").append(Localization.getString(165)).append("").toString());
                                GameLogic.hud.update();
                                // Leaving the block early skips the rest of the fight for this
                                // frame. hookedIndex is now -1, so the scatter and tension check
                                // below are skipped too.
                                break fight;
                            }
                        }
                        boolean countered = false;
                        // Key 16 held means the player is reeling.
                        boolean reeling = GameScreen.isKeyHeld(16);
                        // the key matching the struggle side counters it; holding repeats every 150 ms
                        switch (this.struggleSide) {
                            case 0: {
                                if (GameScreen.isKeyPressedThisFrame(8)) {
                                    countered = true;
                                }
                                if (GameScreen.isKeyHeld(8)) {
                                    long clock = System.currentTimeMillis();
                                    if (this.lastDownTap != 0L && clock - this.lastDownTap <= 150L) {
                                        break;
                                    }
                                    this.lastDownTap = clock;
                                    countered = true;
                                }
                                break;
                            }
                            case 1: {
                                if (GameScreen.isKeyPressedThisFrame(4)) {
                                    countered = true;
                                }
                                if (GameScreen.isKeyHeld(4)) {
                                    long clock = System.currentTimeMillis();
                                    if (this.lastRightTap != 0L && clock - this.lastRightTap <= 150L) {
                                        break;
                                    }
                                    this.lastRightTap = clock;
                                    countered = true;
                                }
                                break;
                            }
                            case 2: {
                                if (GameScreen.isKeyPressedThisFrame(2)) {
                                    countered = true;
                                }
                                if (GameScreen.isKeyHeld(2)) {
                                    long clock = System.currentTimeMillis();
                                    if (this.lastLeftTap != 0L && clock - this.lastLeftTap <= 150L) {
                                        break;
                                    }
                                    this.lastLeftTap = clock;
                                    countered = true;
                                }
                                break;
                            }
                        }
                        if (countered) {
                            // A counter weakens the fish and, when not reeling, lowers tension by
                            // 0.02 times (2.0 − strength)/2. That is 0.02 at strength 0 and 0.01
                            // at strength 1.0, per counter rather than per time.
                            this.strength -= FishManager.strengthLoss[this.species[this.hookedIndex]] * 66;
                            if (this.strength <= 0) {
                                this.strength = 0;
                            }
                            if (!reeling) {
                                int drop = ((FishManager.tensionDrop ^ (131072 - this.strength >> 1)) & 0x8000000) != 0 ? -(int) ((long) (-FishManager.tensionDrop) * (131072 - this.strength >> 1) >> 16) : (int) ((long) FishManager.tensionDrop * (131072 - this.strength >> 1) >> 16);
                                if (!fullPower) {
                                    this.tension -= drop;
                                }
                                if (this.tension <= 0) {
                                    this.tension = 0;
                                }
                            }
                        }
                        if (reeling || fullPower) {
                            int rise;
                            // Tension rises by 0.2 times strength per time unit, a quarter of that
                            // when only fullPower drives it. Strength 0.5 while reeling adds 0.1
                            // per time unit.
                            if (((FishManager.tensionFactor ^ this.strength) & 0x8000000) != 0) {
                                rise = -(int) ((long) (-FishManager.tensionFactor) * this.strength >> 16);
                            } else {
                                rise = (int) ((long) FishManager.tensionFactor * this.strength >> 16);
                            }
                            if (!reeling) {
                                rise >>= 2;
                            }
                            this.tension = (((rise ^ fightStep) & 0x8000000) != 0 ? -(int) ((long) (-rise) * fightStep >> 16) : (int) ((long) rise * fightStep >> 16)) + this.tension;
                            if (this.tension > 65536) {
                                this.tension = 65536;
                            }
                        }
                        // The fish's x is rebuilt each frame around savedX, so the shake never
                        // accumulates. The shake amplitude grows with tension, from shakeMin to
                        // shakeMax.
                        this.positions[this.hookedIndex][0] = this.savedX;
                        int shake = FixedMath.lerp(this.tension, FishManager.shakeMin, FishManager.shakeMax);
                        this.positions[this.hookedIndex][0] += ((FishManager.randomInt(-shake, shake) ^ fightStep) & 0x8000000) != 0 ? -(int) ((long) (-FishManager.randomInt(-shake, shake)) * fightStep >> 16) : (int) ((long) FishManager.randomInt(-shake, shake) * fightStep >> 16);
                        int drift = FixedMath.parseFixed("5");
                        // The centre drifts toward x = 0 at 5 units per time unit and stops at 0
                        // instead of crossing it.
                        if (this.savedX > 0) {
                            this.savedX -= ((drift ^ fightStep) & 0x8000000) != 0 ? -(int) ((long) (-drift) * fightStep >> 16) : (int) ((long) drift * fightStep >> 16);
                            this.savedX = this.savedX > 0 ? this.savedX : 0;
                        } else if (this.savedX < 0) {
                            this.savedX = (((drift ^ fightStep) & 0x8000000) != 0 ? -(int) ((long) (-drift) * fightStep >> 16) : (int) ((long) drift * fightStep >> 16)) + this.savedX;
                            this.savedX = this.savedX < 0 ? this.savedX : 0;
                        }
                        // The hooked fish faces a random angle between an eighth and three eighths
                        // of a turn each frame.
                        this.headings[this.hookedIndex] = FishManager.randomInt(2097152, 6291456);
                        this.splashTimer -= fightStep;
                        if (this.splashTimer <= 0) {
                            GameLogic.projectLinePoint(this.screenPos, this.positions[this.hookedIndex]);
                            int screenX = this.screenPos[0];
                            int screenY = this.screenPos[1];
                            // depth is the fish's y minus the boat's y. Closer fish make bigger
                            // splashes, and species 2 and above always show both effects 3 and 4
                            // when close.
                            int depth = this.positions[this.hookedIndex][1] - GameLogic.boatPosition[1];
                            if (depth <= FishManager.closeCatchRange) {
                                GameLogic.effects.spawnSplash(this.species[this.hookedIndex], screenX, screenY);
                                if (this.species[this.hookedIndex] < 2 ? FishManager.coinFlip() : true) {
                                    GameLogic.effects.spawnAt(3, screenX, screenY);
                                    GameLogic.effects.spawnAt(4, screenX, screenY);
                                } else {
                                    GameLogic.effects.spawnAt(FishManager.coinFlip() ? 3 : 4, screenX, screenY);
                                }
                            } else if (depth <= FishManager.midCatchRange) {
                                GameLogic.effects.spawnAt(FishManager.coinFlip() ? 3 : 4, screenX, screenY);
                            } else if (depth <= FishManager.farCatchRange) {
                                GameLogic.effects.spawnAt(2, screenX, screenY);
                            } else {
                                GameLogic.effects.spawnAt(0, screenX, screenY);
                            }
                            this.splashTimer = FishManager.randomInt(splashDelayMin, splashDelayMax);
                        }
                    }
                    if (this.hookedIndex != -1) {
                        // Fish near the fight are scared off. The hooked fish is in state 2, so
                        // scatterFish leaves it alone.
                        this.scatterFish(this.positions[this.hookedIndex], FishManager.scatterRadius, false);
                        // Full tension ends the fight frame by switching to state 12.
                        if (this.tension >= 65536) {
                            this.setState(12);
                        }
                    }
                    break;
                }
            }
            this.spawnTimer -= Application.frameAdvance;
            if (this.spawnTimer <= 0) {
                // Ambient effect: kind 12 to 14 at one of 18 anchor slots. The result is always
                // 3.0 to 8.0 time units.
                int slot = FishManager.randomInt(0, 17);
                GameLogic.effects.spawnAnchored(FishManager.randomInt(12, 14), slot);
                this.spawnTimer = FishManager.randomInt(3, 8) < 0 ? -(-FishManager.randomInt(3, 8) << 16) : FishManager.randomInt(3, 8) << 16;
            }
        }
    }

    /**
     * Mode 1 fades modeBlend up and mode 2 fades it down, each over 0.25 time units. Mode 2 then
     * switches to pendingState, and mode 0 holds the blend at 1.0.
     */
    public final void preUpdate() {
        if (mode != 0) {
            // The clock stops at 0.25, where the blend is 16384 × 4 = 65536. Halfway, at 8192, the
            // blend is 0.5.
            modeTimer = modeTimer + Application.frameAdvance < 0 ? 0 : (modeTimer + Application.frameAdvance > 16384 ? 16384 : modeTimer + Application.frameAdvance);
            if (mode == 1) {
                modeBlend = ((modeTimer ^ 0x40000) & 0x8000000) != 0 ? -(int) (-modeTimer * 262144L >> 16) : (int) (modeTimer * 262144L >> 16);
            } else {
                modeBlend = 65536 - (((modeTimer ^ 0x40000) & 0x8000000) != 0 ? -(int) (-modeTimer * 262144L >> 16) : (int) (modeTimer * 262144L >> 16));
            }
            if (modeTimer >= 16384) {
                modeTimer = 0;
                if (mode == 2) {
                    this.setState(pendingState);
                } else {
                    mode = 0;
                }
            }
        } else {
            modeBlend = 65536;
        }
    }

    /**
     * The weight range row is picked by the species value, and bodySizes has rows only for
     * species 0 to 5.
     */
    public final void addFish(int species) {
        // There is no bound check: slots past 17 overflow the per-fish arrays.
        int i = this.fishCount++;
        this.species[i] = species;
        // A fish is special only in playMode 1 when its species matches the id set by
        // setSpecialSpecies.
        this.isSpecial[i] = MenuScreen.playMode == 1 && species == this.specialId;
        this.positions[i][0] = FishManager.randomInt(-FishManager.startXRange, FishManager.startXRange);
        if (this.isSpecial[i]) {
            this.positions[i][1] = FishManager.randomInt(bossYMin, bossYMax);
        } else {
            this.positions[i][1] = FishManager.randomInt(startYMin, startYMax);
        }
        this.positions[i][2] = 0;
        this.resetVelocity(i);
        // Size factor 0.7 to 1.0 scales both body values; species 3 at 0.7 gets width 0.63 and
        // length 0.77.
        int sizeFactor = FishManager.randomInt(sizeFactorMin, sizeFactorMax);
        this.fishSizes[i][0] = ((FishManager.bodySizes[species][0] ^ sizeFactor) & 0x8000000) != 0 ? -(int) ((long) (-FishManager.bodySizes[species][0]) * sizeFactor >> 16) : (int) ((long) FishManager.bodySizes[species][0] * sizeFactor >> 16);
        this.fishSizes[i][1] = ((FishManager.bodySizes[species][1] ^ sizeFactor) & 0x8000000) != 0 ? -(int) ((long) (-FishManager.bodySizes[species][1]) * sizeFactor >> 16) : (int) ((long) FishManager.bodySizes[species][1] * sizeFactor >> 16);
        // The fish starts facing its swimming direction.
        this.headings[i] = FishManager.angleOf(this.velocities[i]);
        this.wiggle[i] = 0;
        this.escapeTimers[i] = 0;
        this.bobShade[i] = 0;
        this.phases[i] = FishManager.randomPhase();
        this.states[i] = 0;
        // The weight row comes from the species value, which must index minWeights and maxWeights.
        this.weights[i] = FishManager.randomWeight(species);
        // A new fish waits 30 to 900 frameTime units before it can try to bite.
        this.delays[i] = FishManager.randomInt(30, 900);
    }

    public final void setSpecialSpecies(int id) {
        // It applies only to fish added after this call.
        this.specialId = id;
    }

    public final void clear() {
        // Slots are not wiped. Later addFish calls overwrite them, and fishCount limits what
        // update and tryBite visit.
        this.fishCount = 0;
        this.hookedIndex = -1;
    }

    /**
     * This needs a hooked fish. Reeling lowers the fish's y, bringing it toward isLanded's
     * range.
     */
    public final void reelIn(int speed) {
        int[] hookedPosition = this.positions[this.hookedIndex];
        // speed is subtracted as a raw 16.16 value, so passing 65536 lowers y by 1.0.
        hookedPosition[1] = hookedPosition[1] - speed;
    }

    public final void releaseFish(int index) {
        // -1 is accepted and ignored, so callers can pass hookedIndex directly.
        if (index == -1) {
            return;
        }
        // Caught fish keep their state. Any other fish flees along +y at fleeSpeed for at least 3
        // to 5 time units.
        if (this.states[index] != 3) {
            this.velocities[index][0] = 0;
            this.velocities[index][1] = fleeSpeed;
            this.states[index] = 5;
            this.escapeTimers[index] = this.escapeTimers[index] > FishManager.randomInt(escapeTimeMin, escapeTimeMax) ? this.escapeTimers[index] : FishManager.randomInt(escapeTimeMin, escapeTimeMax);
        }
        // Only when the released fish is the hooked one does the hook clear and the fight splash
        // stop.
        if (this.hookedIndex == index) {
            this.hookedIndex = -1;
            GameLogic.effects.clearSplash();
        }
    }

    public final boolean isHooked() {
        // States 6, 7 and 8 count as a fish on the line.
        return this.state == 6 || this.state == 7 || this.state == 8;
    }

    public final boolean isFighting() {
        return this.state == 9 || this.state == 12;
    }

    public final boolean isLanded() {
        // This needs hookedIndex to be a valid slot. y at most 4.0 above the boat counts as
        // landed.
        return this.positions[this.hookedIndex][1] - GameLogic.boatPosition[1] <= landingRange;
    }

    public final int getWeight() {
        // This needs hookedIndex to be a valid slot. The value is in the times-16 scale.
        return this.weights[this.hookedIndex];
    }

    public final int getStrength() {
        // The value is 0..65536 during a fight.
        return this.strength;
    }

    public final int getTension() {
        // The value is 0..65536 once the fight has started.
        return this.tension;
    }

    public final int getLineStrain() {
        // The value is taken from GameLogic when state 6 starts.
        return this.lineStrain;
    }

    public final boolean isHookSet() {
        // True only during the strike window of the biting fish. Once fightTimer runs out, the
        // fish is released and this turns false.
        return this.hookedIndex != -1 && this.states[this.hookedIndex] == 1 && this.catchPhase == 3;
    }
}
