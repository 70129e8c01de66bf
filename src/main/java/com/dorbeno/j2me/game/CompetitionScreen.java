/*
 * Runs the tournament mode as a two-row screen: a title panel above a slider whose track holds the
 * body text. A static state number drives it: handleState sets it and processInput advances it
 * when the left soft key is held. A tournament is five stages of up to three days each. startRound
 * loads the day's competitor data and round length into the game logic and hands off to the shop
 * or lake screen. markFinished and setRank let other code set state 3, 6 or 7 for onEnter to show,
 * while buildRankOrder and computeStats turn FishManager.catchHistory into the rank, prize and
 * summary fields. Nearly all fields are static and shared with the lake, shop and menu screens,
 * and writeState and readState save and restore stage, day, winnings and shop flags in one fixed
 * order.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import unnamed.FlowContainer;
import unnamed.GridLayout;
import unnamed.ImageArchive;
import unnamed.ImageFilters;
import unnamed.Localization;
import unnamed.Region;
import unnamed.ScreenManager;
import unnamed.Screen;
import unnamed.GameScreen;
import unnamed.SoundManager;
import unnamed.Slider;
import unnamed.TextRenderer;

public final class CompetitionScreen extends GridLayout {
    /**
     * Indexed by day in startRound and passed to FishManager.buildSpeciesTable, so only entries
     * 0-2 are reached while day stays in 0-2.
     */
    private static int[] catchesPerEntrant;
    /**
     * Indexed by stage; computeStats multiplies the player's catch total, divided by 16, by this
     * value to get the day's catch prize.
     */
    private static int[] bonusMultipliers;
    private static Image background = null;
    /**
     * Round length in seconds by [stage][day]; startRound multiplies it by 1000, so 180 becomes
     * 180000 ms of game time.
     */
    private static int[][] durations;
    /**
     * Current step of the screen flow, 0 to 8; handleState stores its argument here last, and
     * processInput and onEnter branch on it.
     */
    private static int state = 0;
    private static FlowContainer messagePanel;
    private static FlowContainer infoPanel;
    /**
     * Per lake location, thresholds out of 100 for fish categories 0-4; stockLake picks the
     * highest category whose threshold is above the roll, so a 0 makes that category unreachable.
     */
    private static final int[][] catchWeights;
    /**
     * Per lake location, the minimum and maximum number of fish stockLake rolls, with the maximum
     * capped at 18.
     */
    private static final int[][] fishCounts;
    /**
     * Holds the day's catch prize from computeStats, plus the placing prize added on the final-day
     * podium; startRound also reads it to choose between the shop and the lake.
     */
    private static int prizeMoney = 0;
    private static int sumScores = 0;
    /**
     * Player's 0-based place among the day totals, so 0 is first.
     */
    private static int rank = 0;
    private static int medianScore = 0;
    private static int averageScore = 0;
    public static int day = 0;
    private static int topScore = 0;
    private static int totalWeight = 0;
    public static int stage = 0;
    public static boolean roundActive = false;
    /**
     * Competitor data by [stage][day], loaded from the table entries named 1_Day1 to 5_Day3; an
     * entry whose name never appears stays null.
     */
    private static short[][][] competitorData;
    /**
     * Field size per day: 50 entrants on day 0, 30 on day 1 and 10 on day 2. It sizes the arrays
     * in buildRankOrder and computeStats and is passed to buildSpeciesTable in startRound.
     */
    public static final int[] fishPerDay;
    /**
     * After days 0 and 1, a player whose 0-based rank is at or above this value is out; with 30 on
     * day 0, rank 29 (30th place) still goes through.
     */
    public static final int[] maxRankPerDay;
    /**
     * Sum of every prize over the career; writeState saves it and readState restores it.
     */
    public static int totalWinnings = 0;
    private static TextRenderer messageFont;
    private static TextRenderer infoFont;
    /**
     * Placing prizes for ranks 0-24, added only on the final day.
     */
    private static int[] prizeTable;
    /**
     * One row per entrant, with the player in row 0. Column 0 holds the entrant index and column
     * day+1 that entrant's best catch of the day. It has 30 rows, the day 1 field size.
     */
    private static int[][] rankTable;
    /**
     * The slider holds the body text, and its track is kept as infoPanel.
     */
    public static Slider dialogState;

    static {
        CompetitionScreen.durations = new int[][]{{180, 180, 180, 180}, {180, 180, 180, 180}, {180, 180, 180, 180}, {180, 180, 180, 180}, {180, 180, 180, 180}};
        catchWeights = new int[][]{{0, 100, 50, 20, 0}, {0, 100, 80, 40, 0}, {0, 100, 80, 40, 0}, {0, 100, 40, 10, 0}, {100, 40, 10, 0, 0}, {0, 0, 100, 70, 40}, {0, 0, 100, 80, 40}, {0, 0, 100, 90, 70}};
        fishCounts = new int[][]{{4, 8}, {6, 8}, {6, 12}, {6, 12}, {5, 12}, {5, 12}, {5, 12}, {5, 12}};
        // Five stages by three days; the constructor fills the inner arrays.
        CompetitionScreen.competitorData = new short[5][3][];
        fishPerDay = new int[]{50, 30, 10};
        maxRankPerDay = new int[]{30, 10, 10};
        CompetitionScreen.catchesPerEntrant = new int[]{3, 3, 3, 3, 3};
        CompetitionScreen.bonusMultipliers = new int[]{5, 5, 5, 5, 5};
        CompetitionScreen.prizeTable = new int[]{1000, 800, 700, 600, 500, 450, 400, 350, 300, 250, 200, 150, 100, 100, 100, 100, 100, 50, 50, 50, 50, 50, 50, 50, 50};
        // Sized by the day 1 field of 30 rows, which bounds how many entrants buildRankOrder can
        // place.
        CompetitionScreen.rankTable = new int[CompetitionScreen.fishPerDay[1]][4];
        // The summary fields start at zero, and state 8 zeroes them again before the credits.
        CompetitionScreen.topScore = 0;
        CompetitionScreen.averageScore = 0;
        CompetitionScreen.totalWeight = 0;
        CompetitionScreen.sumScores = 0;
        CompetitionScreen.medianScore = 0;
        CompetitionScreen.rank = 0;
        CompetitionScreen.prizeMoney = 0;
    }

    /**
     * Builds the two-row layout, takes the shared fonts and loads every competitor table from
     * /competitors.bin into competitorData. The panels and dialogState are static, so a second
     * instance replaces the ones the first instance uses.
     */
    public CompetitionScreen() {
        super(2, (byte) 0);
        CompetitionScreen.messageFont = ScreenManager.menuFont;
        CompetitionScreen.infoFont = ScreenManager.titleFont;
        (CompetitionScreen.messagePanel = new FlowContainer()).layoutFlags = 1;
        CompetitionScreen.dialogState = new Slider();
        // infoPanel is the slider's own track, so body text is laid out inside dialogState rather
        // than in a separate cell.
        CompetitionScreen.infoPanel = CompetitionScreen.dialogState.track;
        CompetitionScreen.infoPanel.layoutFlags = 3;
        final Vector v = new Vector();
        // loadTable returns the entry names and fills v, and getShortArray reads element i of v
        // for name i, so the two stay aligned by index.
        final String[] loadTable = Region.loadTable("/competitors.bin", v);
        for (int i = 0; i < loadTable.length; ++i) {
            // A name N_DayM goes to competitorData[N-1][M-1]; names that match none of these
            // branches are skipped.
            if (loadTable[i].compareTo("1_Day1") == 0) {
                CompetitionScreen.competitorData[0][0] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[0][0] == null) {
                }
            }
            else if (loadTable[i].compareTo("1_Day2") == 0) {
                CompetitionScreen.competitorData[0][1] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[0][1] == null) {
                }
            }
            else if (loadTable[i].compareTo("1_Day3") == 0) {
                CompetitionScreen.competitorData[0][2] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[0][2] == null) {
                }
            }
            else if (loadTable[i].compareTo("2_Day1") == 0) {
                CompetitionScreen.competitorData[1][0] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[1][0] == null) {
                }
            }
            else if (loadTable[i].compareTo("2_Day2") == 0) {
                CompetitionScreen.competitorData[1][1] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[1][1] == null) {
                }
            }
            else if (loadTable[i].compareTo("2_Day3") == 0) {
                CompetitionScreen.competitorData[1][2] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[1][2] == null) {
                }
            }
            else if (loadTable[i].compareTo("3_Day1") == 0) {
                CompetitionScreen.competitorData[2][0] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[2][0] == null) {
                }
            }
            else if (loadTable[i].compareTo("3_Day2") == 0) {
                CompetitionScreen.competitorData[2][1] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[2][1] == null) {
                }
            }
            else if (loadTable[i].compareTo("3_Day3") == 0) {
                CompetitionScreen.competitorData[2][2] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[2][2] == null) {
                }
            }
            else if (loadTable[i].compareTo("4_Day1") == 0) {
                CompetitionScreen.competitorData[3][0] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[3][0] == null) {
                }
            }
            else if (loadTable[i].compareTo("4_Day2") == 0) {
                CompetitionScreen.competitorData[3][1] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[3][1] == null) {
                }
            }
            else if (loadTable[i].compareTo("4_Day3") == 0) {
                CompetitionScreen.competitorData[3][2] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[3][2] == null) {
                }
            }
            else if (loadTable[i].compareTo("5_Day1") == 0) {
                CompetitionScreen.competitorData[4][0] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[4][0] == null) {
                }
            }
            else if (loadTable[i].compareTo("5_Day2") == 0) {
                CompetitionScreen.competitorData[4][1] = Region.getShortArray(v, i);
                if (CompetitionScreen.competitorData[4][1] == null) {
                }
            }
            else if (loadTable[i].compareTo("5_Day3") == 0) {
                CompetitionScreen.competitorData[4][2] = Region.getShortArray(v, i);
            }
        }
        // The vector is not needed once the arrays have been taken from it.
        v.removeAllElements();
        // Row 0 holds the title and row 1 the slider, with 10 given to the slider row where the
        // title row gets 1.
        super.setRow(0, 1, 1);
        super.setRow(1, 1, 10);
        super.setCell(0, 0, CompetitionScreen.messagePanel, 1, 0);
        super.setCell(1, 0, CompetitionScreen.dialogState, 1, 0);
        MenuScreen.instance.inputFlags = 2;
    }

    /**
     * Maps 0-9 to localized strings 250-259; any other value yields an empty string.
     */
    public static String getTip(final int n) {
        String s = "";
        switch (n) {
            case 0: {
                s = s + "" + Localization.getString(250) + "";
                break;
            }
            case 1: {
                s = s + "" + Localization.getString(251) + "";
                break;
            }
            case 2: {
                s = s + "" + Localization.getString(252) + "";
                break;
            }
            case 3: {
                s = s + "" + Localization.getString(253) + "";
                break;
            }
            case 4: {
                s = s + "" + Localization.getString(254) + "";
                break;
            }
            case 5: {
                s = s + "" + Localization.getString(255) + "";
                break;
            }
            case 6: {
                s = s + "" + Localization.getString(256) + "";
                break;
            }
            case 7: {
                s = s + "" + Localization.getString(257) + "";
                break;
            }
            case 8: {
                s = s + "" + Localization.getString(258) + "";
                break;
            }
            case 9: {
                s = s + "" + Localization.getString(259) + "";
                break;
            }
        }
        return s;
    }

    /**
     * resetGame runs first, so a stream that fails partway leaves the later fields at their reset
     * values. Fields must be read in the order writeState writes them: stage, day, totalWinnings,
     * then every FishingShop.items flag row by row. No array sizes are stored, so items must have
     * the same shape on load as on save.
     */
    public static void readState(final DataInputStream dataInputStream) {
        resetGame();
        try {
            CompetitionScreen.stage = dataInputStream.readInt();
            CompetitionScreen.day = dataInputStream.readInt();
            CompetitionScreen.totalWinnings = dataInputStream.readInt();
            for (int i = 0; i < FishingShop.items.length; ++i) {
                for (int j = 0; j < FishingShop.items[i].length; ++j) {
                    FishingShop.items[i][j] = dataInputStream.readBoolean();
                }
            }
            // Layers are reset, then presets 0 through the saved stage are applied in order: the
            // same presets processInput applies one at a time as stages are cleared.
            LakeFishingScreen.restoreLayers();
            for (int k = 0; k <= CompetitionScreen.stage; ++k) {
                LakeFishingScreen.setLayerPreset(k);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes stage, day and totalWinnings as ints, then one boolean per FishingShop.items flag,
     * row by row. readState reads the same sequence, so the two must change together; state and
     * the day results are not stored.
     */
    public static void writeState(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(CompetitionScreen.stage);
            dataOutputStream.writeInt(CompetitionScreen.day);
            dataOutputStream.writeInt(CompetitionScreen.totalWinnings);
            for (int i = 0; i < FishingShop.items.length; ++i) {
                for (int j = 0; j < FishingShop.items[i].length; ++j) {
                    dataOutputStream.writeBoolean(FishingShop.items[i][j]);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both panels are cleared before the new title and body are set, because setText is called
     * several times elsewhere to build up text. The grid is then laid out again and the menu input
     * flags set.
     */
    private void showMessage(final String title, final String text, final int inputFlags) {
        CompetitionScreen.messagePanel.clear();
        CompetitionScreen.messagePanel.setText(CompetitionScreen.messageFont, title);
        CompetitionScreen.infoPanel.clear();
        CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, text);
        super.update();
        MenuScreen.instance.inputFlags = inputFlags;
    }

    /**
     * Maps 0-13 to localized strings 260-273; any other value yields an empty string.
     */
    public static String getRoundLabel(final int n) {
        String s = "";
        switch (n) {
            case 0: {
                s = s + "" + Localization.getString(260) + "";
                break;
            }
            case 1: {
                s = s + "" + Localization.getString(261) + "";
                break;
            }
            case 2: {
                s = s + "" + Localization.getString(262) + "";
                break;
            }
            case 3: {
                s = s + "" + Localization.getString(263) + "";
                break;
            }
            case 4: {
                s = s + "" + Localization.getString(264) + "";
                break;
            }
            case 5: {
                s = s + "" + Localization.getString(265) + "";
                break;
            }
            case 6: {
                s = s + "" + Localization.getString(266) + "";
                break;
            }
            case 7: {
                s = s + "" + Localization.getString(267) + "";
                break;
            }
            case 8: {
                s = s + "" + Localization.getString(268) + "";
                break;
            }
            case 9: {
                s = s + "" + Localization.getString(269) + "";
                break;
            }
            case 10: {
                s = s + "" + Localization.getString(270) + "";
                break;
            }
            case 11: {
                s = s + "" + Localization.getString(271) + "";
                break;
            }
            case 12: {
                s = s + "" + Localization.getString(272) + "";
                break;
            }
            case 13: {
                s = s + "" + Localization.getString(273) + "";
                break;
            }
        }
        return s;
    }

    /**
     * Ranks 0-2 (the top three) lead to the podium, state 6, and any other rank to state 7. Only
     * the state is set; onEnter builds that screen.
     */
    public static void setRank(final int n) {
        CompetitionScreen.rank = n;
        if (n <= 2) {
            CompetitionScreen.state = 6;
        }
        else {
            CompetitionScreen.state = 7;
        }
    }

    /**
     * Copies the species of every fish whose state is not 3 into the record of the location and
     * marks it recorded, so stockLake restocks from this list instead of rolling a new one.
     * recordedSpecies[location] must hold at least fishCount entries.
     */
    public static void recordLakeStock(final int location) {
        int count = 0;
        LakeFishingScreen.locationRecorded[location] = true;
        final FishManager gameState = GameLogic.gameState;
        for (int i = 0; i < gameState.fishCount; ++i) {
            // Entries in state 3 are skipped and count advances only for kept fish, so the record
            // is packed from index 0.
            if (gameState.states[i] != 3) {
                LakeFishingScreen.recordedSpecies[location][count++] = gameState.species[i];
            }
        }
        LakeFishingScreen.recordedCounts[location] = count;
    }

    /**
     * Builds the panels for one step of the flow, then stores that step in state. Each case fills
     * messagePanel and infoPanel itself or through showMessage; case 5 only starts the ranking
     * screen. The closing lines run for every value, including values that have no case.
     */
    private void handleState(final int state) {
        switch (state) {
            case 0: {
                String s = "";
                // Stages 0-2 have intro text; stages 3 and 4 get an empty body.
                switch (CompetitionScreen.stage) {
                    case 0: {
                        s = s + "" + Localization.getString(348) + "";
                        break;
                    }
                    case 1: {
                        s = s + "" + Localization.getString(349) + "";
                        break;
                    }
                    case 2: {
                        s = s + "" + Localization.getString(350) + "";
                        break;
                    }
                }
                this.showMessage(getDayLabel(), s, 3);
                break;
            }
            case 1: {
                CompetitionScreen.messagePanel.clear();
                String title = "";
                switch (CompetitionScreen.stage) {
                    case 0: {
                        title = title + "" + Localization.getString(334) + "";
                        break;
                    }
                    case 1: {
                        title = title + "" + Localization.getString(335) + "";
                        break;
                    }
                    case 2: {
                        title = title + "" + Localization.getString(336) + "";
                        break;
                    }
                    case 3: {
                        title = title + "" + Localization.getString(337) + "";
                        break;
                    }
                    case 4: {
                        title = title + "" + Localization.getString(338) + "";
                        break;
                    }
                }
                CompetitionScreen.messagePanel.setText(CompetitionScreen.messageFont, title);
                CompetitionScreen.infoPanel.clear();
                String stageHeading = "";
                switch (CompetitionScreen.stage) {
                    case 0: {
                        stageHeading = stageHeading + Localization.getString(339);
                        break;
                    }
                    case 1: {
                        stageHeading = stageHeading + Localization.getString(340);
                        break;
                    }
                    case 2: {
                        stageHeading = stageHeading + Localization.getString(341);
                        break;
                    }
                    case 3: {
                        stageHeading = stageHeading + Localization.getString(342);
                        break;
                    }
                    case 4: {
                        stageHeading = stageHeading + Localization.getString(343);
                        break;
                    }
                }
                // The body names the stage and quotes maxRankPerDay for the current day, the rank
                // cut the player must stay under; on day 0 it shows 30.
                final String intro = new StringBuffer().append("** ").append(stageHeading).append(" **\n\n").append(Localization.getString(353)).append("\n")
                        .append("").append(Localization.getString(354)).append(" ").append(CompetitionScreen.maxRankPerDay[CompetitionScreen.day]).append(" ").append(Localization.getString(355)).append("\n")
                        .append("").append(Localization.getString(356)).append("\n\n").toString();
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, intro);
                super.update();
                MenuScreen.instance.inputFlags = 2;
                break;
            }
            case 2: {
                // Day 0 gets a two-part intro; days 1 and 2 share one line.
                final String dayIntro = (CompetitionScreen.day == 0) ? (Localization.getString(360) + ": " + " " + Localization.getString(361) + "\n") : (Localization.getString(363) + "\n");
                this.showMessage(getDayLabel(), dayIntro, 2);
                break;
            }
            case 3: {
                // The ranking and stats must be built before the text below, which reads rank,
                // prizeMoney, topScore, medianScore and averageScore as computeStats leaves them.
                final int playerTotal = FishManager.sumArray(FishManager.catchHistory[0]);
                buildRankOrder();
                computeStats();
                CompetitionScreen.infoPanel.clear();
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(366) + ": " + FishManager.countPositive(FishManager.catchHistory[0]) + " " + Localization.getString(367) + "\n" + Localization.getString(368) + ": " + GameLogic.formatWeight(playerTotal) + "\n\n");
                // rank is 0-based, so 1 is added for display.
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(369) + ": " + (CompetitionScreen.rank + 1) + "\n");
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(370) + ": $" + CompetitionScreen.prizeMoney + "\n\n");
                // The day's catch prize is added to the career total each time this state is
                // built.
                CompetitionScreen.totalWinnings += CompetitionScreen.prizeMoney;
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(371) + ": " + GameLogic.formatWeight(CompetitionScreen.topScore) + "\n");
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(372) + ": " + GameLogic.formatWeight(CompetitionScreen.medianScore) + "\n");
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(373) + ": " + GameLogic.formatWeight(CompetitionScreen.averageScore) + "\n");
                super.update();
                MenuScreen.instance.inputFlags = 2;
                break;
            }
            case 4: {
                this.showMessage("" + Localization.getString(358) + "", "" + Localization.getString(325) + "\n\n" + Localization.getString(326) + "\n\n" + Localization.getString(327) + "\n", 2);
                break;
            }
            case 5: {
                // Ranks the day again and opens the ranking screen; state becomes 5 afterwards.
                prepareRanking();
                break;
            }
            case 6: {
                // Particles are cleared before the podium shows; paint draws them with the
                // confetti sprites.
                EffectSystem.resetParticles();
                CompetitionScreen.infoPanel.clear();
                // The body starts one text line below the height of the title image that paint
                // draws on the podium.
                CompetitionScreen.infoPanel.bounds.y = (short) (MenuScreen.titleImage.getHeight(0) + CompetitionScreen.infoFont.getLineHeight());
                if (CompetitionScreen.day == 2) {
                    if (CompetitionScreen.rank < 25) {
                        // Only the final day adds a placing prize, and only for ranks 0-24, which
                        // is the length of prizeTable. The day's catch prize went to the winnings
                        // with the day results (state 3).
                        CompetitionScreen.prizeMoney += CompetitionScreen.prizeTable[CompetitionScreen.rank];
                        CompetitionScreen.totalWinnings += CompetitionScreen.prizeTable[CompetitionScreen.rank];
                    }
                }
                String podiumText = "";
                switch (CompetitionScreen.stage) {
                    case 0: {
                        // Stages 0-3 show the placing prize for the rank, and stage 4 shows only
                        // its closing text.
                        podiumText = podiumText + Localization.getString(182) + "\n\n" + Localization.getString(370) + ": $" + CompetitionScreen.prizeTable[CompetitionScreen.rank] + "\n";
                        break;
                    }
                    case 1: {
                        podiumText = podiumText + Localization.getString(183) + "\n\n" + Localization.getString(370) + ": $" + CompetitionScreen.prizeTable[CompetitionScreen.rank] + "\n";
                        break;
                    }
                    case 2: {
                        podiumText = podiumText + Localization.getString(184) + "\n\n" + Localization.getString(370) + ": $" + CompetitionScreen.prizeTable[CompetitionScreen.rank] + "\n";
                        break;
                    }
                    case 3: {
                        podiumText = podiumText + Localization.getString(185) + "\n\n" + Localization.getString(370) + ": $" + CompetitionScreen.prizeTable[CompetitionScreen.rank] + "\n";
                        break;
                    }
                    case 4: {
                        podiumText = podiumText + Localization.getString(186) + "\n";
                        break;
                    }
                }
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, podiumText);
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "\n\n");
                super.update();
                MenuScreen.instance.inputFlags = 2;
                break;
            }
            case 7: {
                CompetitionScreen.messagePanel.clear();
                CompetitionScreen.messagePanel.setText(CompetitionScreen.messageFont, "" + Localization.getString(169) + "");
                CompetitionScreen.infoPanel.clear();
                // The place text is skipped only on day 2 when the player caught at least one
                // fish; in every other case the place is shown.
                if (CompetitionScreen.day != 2 || FishManager.countPositive(FishManager.catchHistory[0]) == 0) {
                    String placeText = "";
                    switch (CompetitionScreen.rank) {
                        case 0: {
                            placeText = placeText + Localization.getString(187);
                            break;
                        }
                        case 1: {
                            placeText = placeText + Localization.getString(188);
                            break;
                        }
                        case 2: {
                            placeText = placeText + Localization.getString(189);
                            break;
                        }
                        case 3: {
                            placeText = placeText + Localization.getString(190);
                            break;
                        }
                        default: {
                            // Places from fifth on are shown as a number, so rank 4 gives "5.".
                            placeText = placeText + (CompetitionScreen.rank + 1) + ".";
                            break;
                        }
                    }
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.messageFont, placeText + "\n\n");
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "\n" + Localization.getString(172) + "\n\n");
                }
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(170) + "\n\n");
                CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(181) + "\n");
                super.update();
                MenuScreen.instance.inputFlags = 2;
                break;
            }
            case 8: {
                CompetitionScreen.messagePanel.clear();
                CompetitionScreen.messagePanel.setText(CompetitionScreen.messageFont, "" + Localization.getString(171) + "");
                CompetitionScreen.infoPanel.clear();
                // The completion line is chosen by language index 0-4 rather than taken from
                // Localization, and any other index adds no completion line.
                if (Localization.currentIndex == 0) {
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "\nGreat fishing, you've completed");
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, " BassFishingMania3\n\n");
                }
                else if (Localization.currentIndex == 1) {
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "\nQuel p\u00eacheur\u00a0! Vous avez .");
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, " termin\u00e9 BassFishingMania3\n\n");
                }
                else if (Localization.currentIndex == 2) {
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "\nOttima pesca. Hai completato ");
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, " BassFishingMania3.\n\n");
                }
                else if (Localization.currentIndex == 3) {
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "\nTolles Angeln! Du hast ");
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, " BassFishingMania3 abgeschlossen.\n\n");
                }
                else if (Localization.currentIndex == 4) {
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "\nBuena pesca, has completado ");
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, " BassFishingMania3\n\n");
                }
                // The extra unlock text shows only while scaryBassUnlocked is false; processInput
                // sets that flag when leaving this state.
                if (!MenuScreen.scaryBassUnlocked) {
                    CompetitionScreen.infoPanel.setText(CompetitionScreen.infoFont, "" + Localization.getString(174) + "\n\n");
                }
                super.update();
                MenuScreen.instance.inputFlags = 2;
                break;
            }
        }
        // This runs for every state, including 5, which sets no text of its own.
        super.update();
        CompetitionScreen.state = state;
        GameScreen.clearKeyState();
        // The soft-key regions are replaced with an empty two-slot array after each change of
        // state.
        Screen.softKeys = new Region[2];
    }

    public static boolean isRoundActive() {
        return CompetitionScreen.roundActive;
    }

    /**
     * Starts a career over: stage, day, state and winnings go to zero, the lake layers are
     * restored and the shop is reset. readState calls it before reading.
     */
    public static void resetGame() {
        CompetitionScreen.day = 0;
        CompetitionScreen.stage = 0;
        CompetitionScreen.state = 0;
        CompetitionScreen.totalWinnings = 0;
        CompetitionScreen.roundActive = false;
        LakeFishingScreen.restoreLayers();
        FishingShop.reset();
    }

    /**
     * State 3 makes the next onEnter show the day results.
     */
    public static void markFinished() {
        CompetitionScreen.state = 3;
    }

    /**
     * Days 0-2 map to strings 344-346; any other day gives the literal Error.
     */
    public static String getDayLabel() {
        String label = "";
        switch (CompetitionScreen.day) {
            case 0: {
                label = label + Localization.getString(344);
                break;
            }
            case 1: {
                label = label + Localization.getString(345);
                break;
            }
            case 2: {
                label = label + Localization.getString(346);
                break;
            }
            default: {
                label = "Error";
                break;
            }
        }
        return label;
    }

    /**
     * paint draws the podium effects only when this is true; stage reaches 5 only after the last
     * podium, when state 8 follows.
     */
    public static boolean isPodiumShown() {
        return CompetitionScreen.state == 6 && CompetitionScreen.stage < 5;
    }

    // Fills the current location with fish: freshly rolled from the catch weights,
    // or the competitors recorded earlier for that location.
    public static void stockLake() {
        // The game state is cleared before any fish are added.
        GameLogic.gameState.clear();
        final int location = LakeFishingScreen.selectedIndex;
        // A location that recordLakeStock has marked is refilled from its list; any other location
        // gets a fresh roll.
        if (!LakeFishingScreen.locationRecorded[location]) {
            // The count is rolled between the location's minimum and maximum, with the maximum
            // capped at 18; location 0 rolls between 4 and 8.
            final int count = FishManager.randomInt(CompetitionScreen.fishCounts[location][0], CompetitionScreen.fishCounts[location][1] < 18 ? CompetitionScreen.fishCounts[location][1] : 18);
            final int[] weights = CompetitionScreen.catchWeights[location];
            // Finds the highest category with a nonzero weight and passes it to setSpecialSpecies:
            // location 0 gives 3, location 5 gives 4, and an all-zero row gives 0.
            int maxCategory = weights.length - 1;
            while (true) {
                if (maxCategory < 0) {
                    maxCategory = 0;
                    break;
                }
                if (weights[maxCategory] != 0) {
                    break;
                }
                maxCategory--;
            }
            GameLogic.gameState.setSpecialSpecies(maxCategory);
            for (int i = 0; i < count; ++i) {
                final int roll = FishManager.randomInt(0, 99);
                // Scans from the top category down and stops at the first weight above the roll.
                // For location 0, a roll of 10 gives 3, 30 gives 2, and 70 or 99 gives 1. If no
                // weight is above the roll, the loop reaches -1 and falls back to 0.
                int category = weights.length - 1;
                while (true) {
                    if (category < 0) {
                        category = 0;
                        break;
                    }
                    if (roll < weights[category]) {
                        break;
                    }
                    category--;
                }
                // On days 0 and 1 of stage 0, fish are held to category 3 or lower, so location
                // 5's category 4 becomes 3 there.
                if (CompetitionScreen.day < 2 && CompetitionScreen.stage == 0 && category > 3) {
                    category = 3;
                }
                GameLogic.gameState.addFish(category);
            }
            return;
        }
        // Recorded species are added in their stored order, so a revisited location gets the same
        // fish it had when recorded.
        final FishManager gameState = GameLogic.gameState;
        final int count = LakeFishingScreen.recordedCounts[location];
        for (int i = 0; i < count; ++i) {
            gameState.addFish(LakeFishingScreen.recordedSpecies[location][i]);
        }
    }

    @Override
    public final void paint(final Graphics gameGraphics) {
        final boolean podium = isPodiumShown();
        // The background is skipped on the podium, so the screen is also cleared to black in that
        // case.
        if (CompetitionScreen.background == null || podium) {
            gameGraphics.setColor(0);
            gameGraphics.fillRect(0, 0, GameScreen.displayWidth, GameScreen.displayHeight);
        }
        // On the podium, paint draws the rings, the centred title image and the particles. The
        // title's x is half the spare width, so a 240-pixel display and a 180-pixel image give 30.
        if (podium) {
            GameLogic.effects.drawRings(gameGraphics);
            MenuScreen.titleImage.draw(gameGraphics, 0, GameScreen.displayWidth - MenuScreen.titleImage.getWidth(0) >> 1, GameScreen.fixedToScreenY(8));
            EffectSystem.drawParticles(gameGraphics, MenuScreen.confettiSprites);
        }
        else if (CompetitionScreen.background != null) {
            gameGraphics.drawImage(CompetitionScreen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The grid is drawn over the background before the panels are painted.
            ImageFilters.drawGrid(gameGraphics, 0, 0, 0, GameScreen.displayWidth, GameScreen.displayHeight);
        }
        super.paint(gameGraphics);
    }

    /**
     * Loads the background, then rebuilds the panels for the current state before the slide-in
     * effects are added.
     */
    @Override
    public final void onEnter() {
        Application.halt();
        CompetitionScreen.background = ImageArchive.findImage("/competition-screen.png");
        // State 0 with a day above 0, as after readState restores a later day, skips the stage
        // intro and shows the day intro.
        if (CompetitionScreen.state == 0 && CompetitionScreen.day > 0) {
            this.handleState(2);
        }
        else if (CompetitionScreen.state == 0 || CompetitionScreen.state == 7 || CompetitionScreen.state == 6) {
            this.handleState(CompetitionScreen.state);
        }
        else if (CompetitionScreen.state == 3) {
            CompetitionScreen.messagePanel.clear();
            CompetitionScreen.messagePanel.setText(CompetitionScreen.messageFont, getDayLabel());
            this.handleState(3);
        }
        // Both panels are put back at x 0 before addEffect is given them.
        CompetitionScreen.messagePanel.bounds.x = 0;
        CompetitionScreen.infoPanel.bounds.x = 0;
        super.update();
        super.onEnter();
        ScreenManager.addEffect(CompetitionScreen.messagePanel, 20, 250, 200);
        ScreenManager.addEffect(CompetitionScreen.infoPanel, 17, 400, 500);
    }

    @Override
    public final void onExit() {
        CompetitionScreen.background = null;
        if (CompetitionScreen.infoPanel != null) {
            CompetitionScreen.infoPanel.clear();
        }
        super.onExit();
    }

    @Override
    public final void update() {
        super.update();
    }

    @Override
    public final void processInput() {
        final boolean leftSoftHeld = Screen.checkKeyHeld(32768);
        final boolean rightSoftHeld = Screen.checkKeyHeld(65536);
        // Track 1 goes with the podium and the completion screen, track 2 with state 7, and track
        // 0 with every other state.
        int track;
        switch (CompetitionScreen.state) {
            default: {
                track = 0;
                break;
            }
            case 6:
            case 8: {
                track = 1;
                break;
            }
            case 7: {
                track = 2;
                break;
            }
        }
        final boolean loop = GameApp.musicLoops[track];
        // Tracks 1 and 2 play once without looping and clear sfxOn, so they can start again only
        // after track 0 has played and set sfxOn back to true.
        if (MenuScreen.soundOn && !GameScreen.menuActive && SoundManager.currentIndex != track) {
            if (track == 1 || track == 2) {
                if (GameApp.sfxOn) {
                    SoundManager.play(track, false);
                    GameApp.sfxOn = false;
                }
            }
            else {
                SoundManager.play(0, loop);
                GameApp.sfxOn = true;
            }
        }
        switch (CompetitionScreen.state) {
            case 0: {
                if (leftSoftHeld) {
                    this.handleState(1);
                    break;
                }
                break;
            }
            case 1: {
                if (leftSoftHeld) {
                    this.handleState(2);
                    break;
                }
                break;
            }
            case 2: {
                if (leftSoftHeld) {
                    startRound();
                    break;
                }
                break;
            }
            // On day 2 a catch leads to the ranking screen and no catch leads to state 7. On days
            // 0 and 1, a rank at or past the cut, or no fish, ends in state 7; otherwise the next
            // day starts and is saved. On day 0, rank 29 goes on and rank 30 does not.
            case 3: {
                if (leftSoftHeld) {
                    if (CompetitionScreen.day == 2) {
                        if (FishManager.countPositive(FishManager.catchHistory[0]) > 0) {
                            this.handleState(5);
                        }
                        else {
                            CompetitionScreen.roundActive = false;
                            this.handleState(7);
                        }
                    }
                    else if (CompetitionScreen.rank >= CompetitionScreen.maxRankPerDay[CompetitionScreen.day] || FishManager.countPositive(FishManager.catchHistory[0]) <= 0) {
                        CompetitionScreen.roundActive = false;
                        this.handleState(7);
                    }
                    else {
                        ++CompetitionScreen.day;
                        GameApp.saveAll();
                        this.handleState(2);
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (leftSoftHeld) {
                    this.handleState(5);
                    break;
                }
                break;
            }
            case 6: {
                if (leftSoftHeld) {
                    // stage is advanced and day reset before the save, so the saved career starts
                    // the next stage. After the fifth stage, stage equals 5 and the completion
                    // screen follows.
                    ++CompetitionScreen.stage;
                    CompetitionScreen.day = 0;
                    if (CompetitionScreen.stage != 5) {
                        LakeFishingScreen.setLayerPreset(CompetitionScreen.stage);
                        MenuScreen.startTransition();
                        GameApp.saveAll();
                        this.handleState(1);
                    }
                    else {
                        this.handleState(8);
                    }
                    break;
                }
                break;
            }
            case 7: {
                // From state 7 a new round starts with stage and day unchanged.
                if (leftSoftHeld) {
                    startRound();
                    break;
                }
                break;
            }
            case 8: {
                // Zeroes the day results, sets the unlock flags and saves before clearCareer, then
                // returns to the main menu and shows the credits.
                if (leftSoftHeld) {
                    CompetitionScreen.topScore = 0;
                    CompetitionScreen.averageScore = 0;
                    CompetitionScreen.totalWeight = 0;
                    CompetitionScreen.sumScores = 0;
                    CompetitionScreen.medianScore = 0;
                    CompetitionScreen.rank = 0;
                    CompetitionScreen.prizeMoney = 0;
                    MenuScreen.scaryBassUnlocked = true;
                    GameApp.saveAll();
                    GameApp.clearCareer();
                    MenuScreen.cheatsUnlocked = true;
                    MenuScreen.creditsReady = false;
                    CompetitionScreen.roundActive = false;
                    GameApp.frontEndMenu.popUntil((Screen) MenuScreen.mainMenu, (Screen) null);
                    GameApp.frontEndMenu.changeScreen(MenuScreen.creditsText, false);
                    break;
                }
                break;
            }
        }
        // The key state is cleared after either soft key, so the same hold is not read as a fresh
        // press by later steps.
        if (leftSoftHeld || rightSoftHeld) {
            GameScreen.clearKeyState();
        }
    }

    /**
     * Sets up a round for the current stage and day: the game logic is reset, the species table is
     * built from fishPerDay[day], competitorData[stage][day] and catchesPerEntrant[day], and the
     * clock is set from durations. If any step throws, the exception is printed and the remaining
     * steps are skipped.
     */
    private static void startRound() {
        Application.halt();
        try {
            GameLogic.resetState();
            FishManager.buildSpeciesTable(CompetitionScreen.fishPerDay[CompetitionScreen.day], CompetitionScreen.competitorData[CompetitionScreen.stage][CompetitionScreen.day], CompetitionScreen.catchesPerEntrant[CompetitionScreen.day]);
            // For example, 180 seconds gives 180000.
            GameLogic.gameTimeMs = CompetitionScreen.durations[CompetitionScreen.stage][CompetitionScreen.day] * 1000;
            GameLogic.locationIndex = 0;
            GameLogic.setStatusText("");
            CompetitionScreen.roundActive = true;
            LakeFishingScreen.clearSlots();
            // prizeMoney here is the value left by the last computeStats, or 0 after state 8. A
            // nonpositive value goes through equipBestGear and the lake screen, and any other value
            // goes to the shop screen.
            if (CompetitionScreen.prizeMoney <= 0) {
                GameLogic.equipBestGear();
                MenuScreen.instance.lakeScreen.reset();
                MenuScreen.instance.changeScreen(MenuScreen.instance.lakeScreen, true);
            }
            else {
                MenuScreen.instance.changeScreen(MenuScreen.instance.shopScreen, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds rankTable and the stats, then writes the ranked catches back into catchHistory for
     * the ranking screen. Rows 0 to catchHistory.length-2 are overwritten, element j taking
     * rankTable column j+1, so each row may hold at most the three day columns.
     */
    private static void prepareRanking() {
        buildRankOrder();
        computeStats();
        for (int i = 0; i < FishManager.catchHistory.length - 1; ++i) {
            for (int j = 0; j < FishManager.catchHistory[i].length; ++j) {
                FishManager.catchHistory[i][j] = CompetitionScreen.rankTable[i][j + 1];
            }
        }
        MenuScreen.instance.openExtraScreen();
    }

    // The player (entry 0) stays first; the other rows take the remaining
    // competitors by best catch, highest first.
    private static void buildRankOrder() {
        // Each row holds the entrant index, that entrant's best single catch and a taken flag;
        // catchHistory must not have more rows than fishPerDay[day].
        final int[][] array = new int[CompetitionScreen.fishPerDay[CompetitionScreen.day]][3];
        for (int i = 0; i < FishManager.catchHistory.length; ++i) {
            final int maxValue = FishManager.maxValue(FishManager.catchHistory[i]);
            array[i][0] = i;
            array[i][1] = maxValue;
            array[i][2] = 0;
        }
        CompetitionScreen.rankTable[0][0] = array[0][0];
        // Only today's column is written, so the columns of earlier days keep their values.
        CompetitionScreen.rankTable[0][CompetitionScreen.day + 1] = array[0][1];
        int bestCompetitor = 0;
        int bestEntry = 0;
        // Rows 1 to 28 are filled by selection: each pass picks the untaken entry with the highest
        // best catch.
        for (int j = 1; j < CompetitionScreen.rankTable.length - 1; ++j) {
            int bestScore = 0;
            for (int k = 1; k < array.length; ++k) {
                // Because of >=, a later entry wins a tie, and a best catch of 0 can still be
                // picked.
                if (array[k][1] >= bestScore && array[k][2] == 0) {
                    bestCompetitor = array[k][0];
                    bestScore = array[k][1];
                    bestEntry = k;
                }
            }
            array[bestEntry][2] = 1;
            CompetitionScreen.rankTable[j][0] = bestCompetitor;
            CompetitionScreen.rankTable[j][CompetitionScreen.day + 1] = bestScore;
        }
    }

    /**
     * Resets the summary fields and recomputes them from catchHistory for the current day. The
     * field size fishPerDay[day] is the divisor for the average and sets the median index.
     */
    private static void computeStats() {
        CompetitionScreen.topScore = 0;
        CompetitionScreen.averageScore = 0;
        CompetitionScreen.totalWeight = 0;
        CompetitionScreen.sumScores = 0;
        CompetitionScreen.medianScore = 0;
        CompetitionScreen.rank = 0;
        CompetitionScreen.prizeMoney = 0;
        final int[] totals = new int[CompetitionScreen.fishPerDay[CompetitionScreen.day]];
        for (int i = 0; i < FishManager.catchHistory.length; ++i) {
            totals[i] = FishManager.sumArray(FishManager.catchHistory[i]);
            CompetitionScreen.sumScores += totals[i];
            // totalWeight counts the entries above zero, that is the fish caught, rather than
            // summing weights.
            CompetitionScreen.totalWeight += FishManager.countPositive(FishManager.catchHistory[i]);
        }
        final int playerTotal = FishManager.sumArray(FishManager.catchHistory[0]);
        // The division comes first: a total of 4000 gives 250 times 5, so 1250, and any total
        // under 16 gives 0.
        CompetitionScreen.prizeMoney = playerTotal / 16 * CompetitionScreen.bonusMultipliers[CompetitionScreen.stage];
        // With day 0 and a field total of 100000, the average is 100000 / 50 = 2000.
        CompetitionScreen.averageScore = CompetitionScreen.sumScores / CompetitionScreen.fishPerDay[CompetitionScreen.day];
        FishManager.shellSort(totals, false);
        // topScore and medianScore are read from the sorted totals; the median index is 50/2-1 =
        // 24 on day 0 and 10/2-1 = 4 on day 2.
        CompetitionScreen.topScore = totals[0];
        CompetitionScreen.medianScore = totals[CompetitionScreen.fishPerDay[CompetitionScreen.day] / 2 - 1];
        // rank is the first index holding the player's total, so when others tie with the player,
        // the player takes the best of the tied places.
        for (int j = 0; j < totals.length; ++j) {
            if (playerTotal == totals[j]) {
                CompetitionScreen.rank = j;
                break;
            }
        }
    }
}
