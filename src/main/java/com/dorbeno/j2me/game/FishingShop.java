/*
 * Runs a shop where the player spends CompetitionScreen.totalWinnings on items in five categories.
 * It shows an intro message, slides a panel in from the right, lets the player browse category
 * tabs and two rows of items and buy them, then slides the panel out, shows a tip and returns to
 * the lake screen. processInput advances a per-frame state machine with three layers checked in
 * order: an open modal dialog, then a sliding info message (camState), then the panel itself
 * (panelState); paint draws whichever layer is active. Ownership lives in the static items table,
 * which the rest of the game reads through the static queries and clears with reset. Tap regions
 * are built lazily in paint and consumed by the static handleClick through the instance reference.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import unnamed.TextRenderer;
import unnamed.FlowContainer;
import unnamed.FrameSet;
import unnamed.GameScreen;
import unnamed.GridLayout;
import unnamed.ImageArchive;
import unnamed.ImageFilters;
import unnamed.Localization;
import unnamed.Rect;
import unnamed.Region;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.ScrollingLayer;
import unnamed.Slider;
import unnamed.SoundManager;
import unnamed.TextLabel;
import unnamed.Widget;

/**
 * The shop is itself the outer layout: row 1 holds the panel image and the money label, and row 2
 * holds the inner grid. Its bounds.x is the horizontal slide offset, and drawCentered adds it to
 * every sprite it places.
 */
public final class FishingShop extends GridLayout {
    /**
     * Most recently constructed shop. The static handleClick and forwardPointerDrag act on it, so
     * a shop must exist before they are called.
     */
    private static FishingShop instance;
    private static final int itemTypeCount = 5;
    /**
     * Number of items per category. The constructor sets these to 5, 5, 5, 5 and 2; until then
     * they are zero.
     */
    private static int[] itemCounts = new int[itemTypeCount];
    /**
     * Ownership flags by category and item index. They are static, so every shop instance and the
     * rest of the game share one table; the constructor allocates each row.
     */
    public static boolean[][] items = new boolean[itemTypeCount][];
    /**
     * Length of one slide in frame-time units; camScrollSpeed is derived from it.
     */
    private static final int shopAnimSpeed = FixedMath.parseFixed("0.3");
    /**
     * Layout flag passed with every centred cell and used as the dialogs' layoutFlags.
     */
    private static int centerBoth = 3;
    /**
     * Height of the soft-key strip at the bottom of the screen, set in the constructor and used by
     * every footer and by the info message's height.
     */
    private static int footerHeight = 16;
    /**
     * Set while a dialog opened by confirmItem is up, so handleClick ignores taps; processInput
     * clears it when the dialog closes.
     */
    private static boolean inputLocked = false;
    /**
     * Position of the item cursor: the column among the five item columns, and row 0 for the top
     * or 1 for the bottom item row.
     */
    private int cursorItemX;
    private int cursorItemY;
    /**
     * refreshCategory puts itemCountL items on the top row and itemCountCL on the bottom row.
     */
    private int itemCountL;
    private int itemCountCL;
    /**
     * First and last columns (0 to 4) occupied on the top (L) and bottom (R) item rows; each row
     * is centred.
     */
    private int itemStartL;
    private int itemStartR;
    private int itemEndL;
    private int itemEndR;
    /**
     * Item remembered between confirmItem and a yes answer in processInput.
     */
    private int itemBuyType;
    private int itemBuyIndex;
    /**
     * What a yes answer does: 1 buys itemBuyType/itemBuyIndex, 2 sells it back, and 3 leaves the
     * shop. Any other value only closes the dialog.
     */
    private int dialogAction;
    private int dialogMode; // 0 = yes/no dialog, 1 = ok dialog.
    /**
     * Phase of the sliding info message: 1 slides it in, 2 shows it and waits for confirm, 3
     * slides it out, and 6 removes it and acts on camNextState.
     */
    private int camState;
    /**
     * Step taken once the info message is gone: 4 opens the shop panel, 5 leaves to the lake
     * screen.
     */
    private int camNextState;
    private Image bg;
    private Image boyImg;
    private Widget panelSprite;
    private TextLabel titleLabel;
    private Widget itemBuySprite;
    private Widget itemAlreadySprite;
    private Widget itemCannotBuySprite;
    private TextLabel moneyLabel;
    /**
     * Icon frame sets per category; loadItems cuts one sprite per item from each.
     */
    private FrameSet[] itemIcons = new FrameSet[itemTypeCount];
    /**
     * Inner layout: row 0 holds the category tabs, row 1 the category title, rows 3 and 4 the two
     * item rows in columns 1 to 5, and row 5 the selected item's name and price.
     */
    private GridLayout grid = new GridLayout(6);
    private Widget[] itemTypeSprites = new Widget[itemTypeCount];
    /**
     * Per category and per item: icon sprite, buy-price label, sell-price label and buy price. The
     * constructor sizes these from itemCounts, and loadItems fills them.
     */
    private Widget[][] itemSprites;
    private TextLabel[] itemTitles;
    private TextLabel[][] itemBuyLabels;
    private TextLabel[][] itemSellLabels;
    private int[][] itemBuyPrices;
    /**
     * Highlight brightness from 0 to 255. It is recomputed each frame in panel state 2 from
     * pulseTimer.
     */
    private int pulse;
    private int pulseTimer;
    /**
     * Size of panel frame 1. Highlights and tap regions for inner-grid cells use this size,
     * centred on the cell, instead of the cell's own size.
     */
    private int highlightWidth;
    private int highlightHeight;
    /**
     * Open modal dialog, or null. While it is set, processInput reacts only to its keys.
     */
    private FlowContainer dialog;
    /**
     * True while the leave question is shown; paint hides the shop panel meanwhile.
     */
    private boolean leaveAsked;
    /**
     * Sliding message shown before the panel opens and after it closes, or null.
     */
    public Slider infoDialog;
    /**
     * Panel state: 0 is about to show the intro, 4 means the intro is up, 1 slides the panel in, 2
     * is browsing, 3 slides it out, and 5 means the farewell message is up.
     */
    private int panelState;
    /**
     * Tip index for the next farewell message; it cycles from 0 to 9.
     */
    private int tipOffset;
    private ImageArchive islShopItems;
    private FrameSet imgShopPanel;
    private FrameSet imgCursorTypes;
    /**
     * Focus level as paint and processInput treat it: 1 is the panel cell, 2 the category tabs, 3
     * an item of the selected category.
     */
    private int cursorLevel;
    private int cursorHeading;
    private int cursorItemType;
    private int cursorItem;
    /**
     * Slide positions in 16.16 fixed point. 65536 means fully off to the right and 0 means fully
     * in place; toPanelWidth turns them into an x offset.
     */
    private int panelScroll;
    private int camScroll;
    /**
     * Scroll rate per unit of frame time, the 16.16 reciprocal of shopAnimSpeed.
     */
    private int camScrollSpeed;

    /**
     * Builds the tables, loads the shop archive and sprites, and lays out both layouts. It leaves
     * the shop in panel state 0 with category 0 selected and focus on the tabs. It also sets
     * instance, itemCounts and items, which the static methods rely on.
     */
    public FishingShop() {
        super(3, (byte) 0);
        new GridLayout(5);
        itemSprites = new Widget[itemTypeCount][];
        itemTitles = new TextLabel[itemTypeCount];
        itemBuyLabels = new TextLabel[itemTypeCount][];
        itemSellLabels = new TextLabel[itemTypeCount][];
        itemBuyPrices = new int[itemTypeCount][];
        pulse = 0;
        pulseTimer = 0;
        highlightWidth = 1;
        highlightHeight = 1;
        dialog = null;
        leaveAsked = false;
        infoDialog = null;
        panelState = 0;
        tipOffset = 0;
        instance = this;
        // The counts must be set before the loop below sizes the per-item arrays and before
        // reset() writes items.
        itemCounts[0] = 5;
        itemCounts[1] = 5;
        itemCounts[2] = 5;
        itemCounts[3] = 5;
        itemCounts[4] = 2;
        for (int type = 0; type < itemTypeCount; ++type) {
            int count = itemCounts[type];
            itemSprites[type] = new Widget[count];
            itemBuyLabels[type] = new TextLabel[count];
            itemSellLabels[type] = new TextLabel[count];
            itemBuyPrices[type] = new int[count];
            items[type] = new boolean[count];
        }

        // Buy prices. Sell labels and the sell refund in processInput use two thirds of these,
        // rounded down.
        itemBuyPrices[0][0] = 166;
        itemBuyPrices[0][1] = 240;
        itemBuyPrices[0][2] = 500;
        itemBuyPrices[0][3] = 830;
        itemBuyPrices[0][4] = 1700;
        itemBuyPrices[1][0] = 48;
        itemBuyPrices[1][1] = 170;
        itemBuyPrices[1][2] = 240;
        itemBuyPrices[1][3] = 610;
        itemBuyPrices[1][4] = 1070;
        itemBuyPrices[2][0] = 40;
        itemBuyPrices[2][1] = 90;
        itemBuyPrices[2][2] = 140;
        itemBuyPrices[2][3] = 270;
        itemBuyPrices[2][4] = 540;
        itemBuyPrices[3][0] = 50;
        itemBuyPrices[3][1] = 110;
        itemBuyPrices[3][2] = 260;
        itemBuyPrices[3][3] = 400;
        itemBuyPrices[3][4] = 700;
        itemBuyPrices[4][0] = 400;
        itemBuyPrices[4][1] = 800;
        // Marks only item 0 of categories 0 to 3 as owned; it needs the items rows allocated just
        // above.
        reset();

        this.islShopItems = new ImageArchive("/shop.is", false);
        this.imgShopPanel = this.islShopItems.getFrameSet("shop-panel");
        this.imgCursorTypes = this.islShopItems.getFrameSet("type-icon");
        this.itemIcons[0] = this.islShopItems.getFrameSet("rod-icon");
        this.itemIcons[1] = this.islShopItems.getFrameSet("reel-icon");
        this.itemIcons[2] = this.islShopItems.getFrameSet("line-icon");
        this.itemIcons[3] = this.islShopItems.getFrameSet("lure-icon");
        this.itemIcons[4] = this.islShopItems.getFrameSet("special-icon");
        // Highlight boxes and tap regions take this frame size whatever the cell size is.
        highlightWidth = imgShopPanel.getWidth(1);
        highlightHeight = imgShopPanel.getHeight(1);
        // loadItems needs the frame sets and prices assigned above.
        loadItems();

        // Outer rows: the panel image and money label share row 1, and resetSelection later puts
        // the inner grid in row 2.
        setRow(0, 0, 0);
        setRow(1, 3, -1);
        setRow(2, 1, 1);
        setCell(1, 0, panelSprite, 1, centerBoth);
        setCell(1, 1, moneyLabel, 1, centerBoth);
        update();
        grid.setRow(0, 5, 3);
        grid.setRow(1, 1, 1);
        grid.setRow(2, 1, 6);
        grid.setRow(3, 6, 3);
        grid.setRow(4, 6, 3);
        grid.setRow(5, 1, 1);
        // One tab sprite per category goes across row 0 of the grid; tap regions 1 to 5 map to
        // these columns in order.
        for (int type = 0; type < itemTypeCount; ++type) {
            grid.setCell(0, type, itemTypeSprites[type], 1, centerBoth);
        }

        // Selects category 0 with focus on the tabs (level 2) and the price row empty.
        resetSelection();
        refreshCategory(0);
        cursorLevel = 2;
        cursorHeading = 0;
        cursorItemType = 0;
        cursorItem = 0;
        updateCursorPosition();
        updateItemLabel();
        panelState = 0;
        // Both slides start fully out, at 1.0 in 16.16.
        panelScroll = 65536;
        camScroll = 65536;
        // 2^32 / x is 1.0 / x in 16.16, so a slide covers the whole 1.0 once the summed
        // frameAdvance reaches shopAnimSpeed. With 0.3 as 19661, this gives 218451, about 3.33.
        camScrollSpeed = (int) (4294967296L / shopAnimSpeed);
        // Starts the panel just past the right edge of the screen.
        bounds.x = (short) (GameScreen.displayWidth - 1);
        // The footer strip is as tall as the taller of a text line and the stick hint frame, so
        // both fit.
        footerHeight = ScreenManager.font.getLineHeight()
                > MenuScreen.stickSprite.getHeight(3) ? (int) ScreenManager.font
                .getLineHeight() : (int) MenuScreen.stickSprite.getHeight(3);
    }

    /**
     * Gives the tap region for a cell, or null when the cell is empty. With ownBounds the cell's
     * own rectangle is used. Otherwise a box one pixel smaller than the highlight frame is centred
     * on the cell and shifted by the grid's offset. Example: a cell at x 40 and width 20, with
     * highlightWidth 30, gives x 35 and width 29 before the grid offset.
     */
    private Region cellRegion(GridLayout layout, int row, int column, boolean ownBounds) {
        Widget cell = layout.cells[row][column];
        Region region;
        if (cell == null) {
            region = null;
        } else {
            Rect cellBounds = cell.bounds;
            short cellX = cellBounds.x;
            int width = cellBounds.width;
            short cellY = cellBounds.y;
            int height = cellBounds.height;
            int x;
            int y;
            if (!ownBounds) {
                // Use the highlight frame size, centred on the cell.
                x = cellX - (highlightWidth - width >> 1);
                width = highlightWidth - 1;
                y = cellY - (highlightHeight - height >> 1);
                height = highlightHeight - 1;
            } else {
                x = cellX;
                y = cellY;
            }
            if (!ownBounds) {
                Rect gridBounds = grid.bounds;
                x += gridBounds.x;
                y += gridBounds.y;
            }
            region = new Region(x, y, width, height);
        }
        return region;
    }

    /**
     * Localized item name by category and index, with string ids 210 to 231 in category order. Any
     * category or index outside the table gives "?".
     */
    public static String itemName(int item, int index) {
        switch (item) {
            case 0:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(210)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(211)).append("").toString();
                    case 2:
                        return new StringBuffer().append("").append(Localization.getString(212)).append("").toString();
                    case 3:
                        return new StringBuffer().append("").append(Localization.getString(213)).append("").toString();
                    case 4:
                        return new StringBuffer().append("").append(Localization.getString(214)).append("").toString();
                    default:
                        return "?";
                }
            case 1:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(215)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(216)).append("").toString();
                    case 2:
                        return new StringBuffer().append("").append(Localization.getString(217)).append("").toString();
                    case 3:
                        return new StringBuffer().append("").append(Localization.getString(218)).append("").toString();
                    case 4:
                        return new StringBuffer().append("").append(Localization.getString(219)).append("").toString();
                    default:
                        return "?";
                }
            case 2:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(220)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(221)).append("").toString();
                    case 2:
                        return new StringBuffer().append("").append(Localization.getString(222)).append("").toString();
                    case 3:
                        return new StringBuffer().append("").append(Localization.getString(223)).append("").toString();
                    case 4:
                        return new StringBuffer().append("").append(Localization.getString(224)).append("").toString();
                    default:
                        return "?";
                }
            case 3:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(225)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(226)).append("").toString();
                    case 2:
                        return new StringBuffer().append("").append(Localization.getString(227)).append("").toString();
                    case 3:
                        return new StringBuffer().append("").append(Localization.getString(228)).append("").toString();
                    case 4:
                        return new StringBuffer().append("").append(Localization.getString(229)).append("").toString();
                    default:
                        return "?";
                }
            case 4:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(230)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(231)).append("").toString();
                    default:
                        return "?";
                }
            default:
                return "?";
        }
    }

    /**
     * Turns a 16.16 slide fraction into an x offset. It optionally squares the fraction, scales it
     * by the display width with the shift rounded toward zero, and caps the result at displayWidth
     * - 1. With a width of 240, 0.5 (32768) gives 120, or 60 when squared; 1.0 gives 240, which is
     * capped to 239.
     */
    private static short toPanelWidth(int value, boolean squared) {
        if (squared) {
            // Squaring makes a slide heading toward 0 slow down as it arrives, because the offset
            // shrinks with the square of the fraction.
            value = (int) ((long) value * value >> 16);
        }

        int scaled;
        // Negative products are shifted as positives and then negated, so they round toward zero
        // instead of down.
        if (GameScreen.displayWidth * value < 0) {
            scaled = -(-(value * GameScreen.displayWidth) >> 16);
        } else {
            scaled = value * GameScreen.displayWidth >> 16;
        }
        return (short) (scaled > GameScreen.displayWidth - 1 ? GameScreen.displayWidth - 1 : scaled);
    }

    /**
     * Marks a cell either with drawGrid in the given colour (shaded) or with a three-pixel outline
     * in that colour. An empty cell draws nothing. The box is placed by the same rules as
     * cellRegion.
     */
    private void drawHighlight(Graphics g, GridLayout layout, int row, int column, boolean ownBounds,
                               int color, boolean shaded) {
        Widget cell = layout.cells[row][column];
        if (cell != null) {
            Rect cellBounds = cell.bounds;
            int x = cellBounds.x;
            short cellWidth = cellBounds.width;
            short cellY = cellBounds.y;
            short cellHeight = cellBounds.height;
            int height;
            int width;
            int y;
            if (!ownBounds) {
                x -= highlightWidth - cellWidth >> 1;
                width = highlightWidth - 1;
                y = cellY - (highlightHeight - cellHeight >> 1);
                height = highlightHeight - 1;
            } else {
                height = cellHeight;
                width = cellWidth;
                y = cellY;
            }

            if (!ownBounds) {
                Rect gridBounds = grid.bounds;
                x += gridBounds.x;
                y += gridBounds.y;
            }

            if (shaded) {
                ImageFilters.drawGrid(g, color, x, y, width, height);
                // When FrameSet.clipDirty is set after drawGrid, the clip is widened to twice the
                // display size and the flag is cleared, so later drawing is not cut off.
                if (FrameSet.clipDirty) {
                    g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                    FrameSet.clipDirty = false;
                }
            } else {
                g.setColor(color);
                // Three rectangles, each inset one more pixel, make a border three pixels thick.
                g.drawRect(x, y, width, height);
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
                g.drawRect(x + 2, y + 2, width - 4, height - 4);
            }
        }
    }

    /**
     * Moves a sprite to the centre of a cell, adds the grid offset for inner cells and this
     * layout's own offset so the sprite follows the slide, then paints it. One sprite is reused
     * for many cells (every tab uses itemAlreadySprite), so its position is overwritten on each
     * call right before painting.
     */
    private void drawCentered(Graphics g, GridLayout layout, int row, int column, boolean ownBounds,
                              Widget sprite) {
        Widget cell = layout.cells[row][column];
        if (cell != null) {
            Rect cellBounds = cell.bounds;
            int offsetX = cellBounds.width - sprite.bounds.width >> 1;
            int offsetY = cellBounds.height - sprite.bounds.height >> 1;
            sprite.bounds.x = (short) ((short) offsetX + cellBounds.x);
            sprite.bounds.y = (short) (cellBounds.y + (short) offsetY);
            if (!ownBounds) {
                Rect gridBounds = grid.bounds;
                sprite.bounds.y += gridBounds.y;
                sprite.bounds.x += gridBounds.x;
            }

            sprite.bounds.y += bounds.y;
            sprite.bounds.x += bounds.x;
            sprite.paint(g);
        }
    }

    /**
     * Opens a sliding message from screen row fixedToScreenY(180) down to the footer and starts
     * camState 1. After the player dismisses it and it has slid out, processInput acts on
     * nextState.
     */
    private void showInfo(String message, int nextState) {
        infoDialog = new Slider();
        infoDialog.track.layoutFlags = centerBoth;
        // Starts just off the right edge; camState 1 brings it to x 0.
        infoDialog.bounds.x = (short) (GameScreen.displayWidth - 1);
        infoDialog.bounds.y = (short) GameScreen.fixedToScreenY(180);
        infoDialog.bounds.height = (short) (GameScreen.displayHeight
                - infoDialog.bounds.y - footerHeight);
        infoDialog.track.clear();
        infoDialog.track.setText(ScreenManager.titleFont, message);
        infoDialog.onEnter();
        camState = 1;
        camScroll = 65536;
        camNextState = nextState;
    }

    /**
     * Opens a modal text box inset 8 pixels from each side. Mode 0 asks yes/no and mode 1 only
     * needs ok; action says what a yes does.
     */
    private void showDialog(String message, int mode, int action) {
        dialog = new FlowContainer();
        dialog.layoutFlags = centerBoth;
        dialog.bounds.x = 8;
        dialog.bounds.width = (short) (GameScreen.displayWidth - 16);
        dialog.clear();
        dialog.setText(ScreenManager.titleFont, message);
        dialog.onEnter();
        dialogMode = mode;
        dialogAction = action;
    }

    /**
     * Index must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static boolean isLureOwned(int index) {
        return items[3][index];
    }

    /**
     * Returns the highest owned index in a category by scanning down from the last item, or -1
     * when nothing is owned. After reset, categories 0 to 3 give at least 0 and category 4 gives
     * -1.
     */
    public static int lastOwnedIndex(int type) {
        int index;
        for (index = itemCounts[type] - 1; index >= 0; --index) {
            if (items[type][index]) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Localized item description with string ids 274 to 295, in the same order as itemName, or "?"
     * for anything outside the table.
     */
    public static String itemDescription(int item, int index) {
        switch (item) {
            case 0:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(274)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(275)).append("").toString();
                    case 2:
                        return new StringBuffer().append("").append(Localization.getString(276)).append("").toString();
                    case 3:
                        return new StringBuffer().append("").append(Localization.getString(277)).append("").toString();
                    case 4:
                        return new StringBuffer().append("").append(Localization.getString(278)).append("").toString();
                    default:
                        return "?";
                }
            case 1:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(279)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(280)).append("").toString();
                    case 2:
                        return new StringBuffer().append("").append(Localization.getString(281)).append("").toString();
                    case 3:
                        return new StringBuffer().append("").append(Localization.getString(282)).append("").toString();
                    case 4:
                        return new StringBuffer().append("").append(Localization.getString(283)).append("").toString();
                    default:
                        return "?";
                }
            case 2:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(284)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(285)).append("").toString();
                    case 2:
                        return new StringBuffer().append("").append(Localization.getString(286)).append("").toString();
                    case 3:
                        return new StringBuffer().append("").append(Localization.getString(287)).append("").toString();
                    case 4:
                        return new StringBuffer().append("").append(Localization.getString(288)).append("").toString();
                    default:
                        return "?";
                }
            case 3:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(289)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(290)).append("").toString();
                    case 2:
                        return new StringBuffer().append("").append(Localization.getString(291)).append("").toString();
                    case 3:
                        return new StringBuffer().append("").append(Localization.getString(292)).append("").toString();
                    case 4:
                        return new StringBuffer().append("").append(Localization.getString(293)).append("").toString();
                    default:
                        return "?";
                }
            case 4:
                switch (index) {
                    case 0:
                        return new StringBuffer().append("").append(Localization.getString(294)).append("").toString();
                    case 1:
                        return new StringBuffer().append("").append(Localization.getString(295)).append("").toString();
                    default:
                        return "?";
                }
            default:
                return "?";
        }
    }

    /**
     * Lays out one category's items on grid rows 3 and 4 and shows its title in row 1. The fields
     * it sets are what cursor moves, tap handling and paint use to map between item index, column
     * and row.
     */
    private void refreshCategory(int type) {
        Widget[] sprites = itemSprites[type];
        int count = itemCounts[type];
        // Items are split over two rows; the top row takes the larger half.
        itemCountCL = count >> 1;
        itemCountL = count - itemCountCL;
        // Each row is centred in five columns. With 5 items, 3 go on top in columns 1 to 3 and 2
        // go below in columns 1 to 2. With 2 items there is one per row, both in column 2.
        itemStartL = 5 - itemCountL >> 1;
        itemEndL = itemStartL + itemCountL - 1;
        itemStartR = 5 - itemCountCL >> 1;
        itemEndR = itemStartR + itemCountCL - 1;

        for (int i = 0; i < 5; ++i) {
            if (i >= itemStartL && i <= itemEndL) {
                // The grid column is the item column plus one; grid column 0 is left empty on the
                // item rows.
                grid.setCell(3, i + 1, sprites[i - itemStartL], 1, centerBoth);
            } else {
                grid.setCell(3, i + 1, null, 1, centerBoth);
            }
        }

        grid.setCell(3, 0, null, 0, 0);

        for (int i = 0; i < 5; ++i) {
            if (i >= itemStartR && i <= itemEndR) {
                // Bottom-row items continue the index after the top row, so with 5 items columns 1
                // and 2 show items 3 and 4.
                grid.setCell(4, i + 1, sprites[itemCountL + i - itemStartR], 4, centerBoth);
            } else {
                grid.setCell(4, i + 1, null, 4, centerBoth);
            }
        }

        // When the two rows differ in length, the bottom row gets empty cells at both ends with
        // other layout arguments than when they match.
        if (itemCountL != itemCountCL) {
            grid.setCell(4, 0, null, 1, centerBoth);
            grid.setCell(4, 5, null, 3, centerBoth);
        } else {
            grid.setCell(4, 0, null, 0, 0);
        }

        grid.setCell(1, 0, itemTitles[type], 1, centerBoth);

        // Clearing Screen.sprites makes the next paint in panel state 2 rebuild the tap regions
        // from the new layout.
        update();
        Screen.sprites = null;
    }

    /**
     * Maps a tap to the first region that contains it, using the regions paint built. Region 0 is
     * the panel cell and confirms the selected item at level 3. Regions 1 to 5 pick a category
     * tab, and 6 to 10 or 11 to 15 pick an item on the top or bottom row. Nothing happens while a
     * confirm dialog locks input or before paint has built the regions.
     */
    public static void handleClick(int x, int y) {
        for (int i = 0; Screen.sprites != null && !inputLocked
                && i < Screen.sprites.length; ++i) {
            if (Screen.sprites[i] != null && Screen.sprites[i].contains(x, y)) {
                if (i == 0 && instance.cursorLevel == 3) {
                    instance.confirmItem(instance.cursorItemType,
                            instance.cursorItem);
                }

                if (i > 0 && i < 6) {
                    int type = i - 1;
                    if (instance.cursorItemType != type) {
                        instance.cursorItemType = type;
                        instance.refreshCurrentCategory();
                    }

                    // Choosing a tab moves focus from the items back to the tabs.
                    if (instance.cursorLevel == 3) {
                        instance.cursorLevel = 2;
                        instance.updateItemLabel();
                    }
                }

                if (i >= 6) {
                    int index;
                    // The region number minus the row's first region gives the column, and
                    // subtracting the row's start column gives the index, plus itemCountL on the
                    // bottom row. With 5 items, region 12 gives 12 - 11 - 1 + 3 = 3.
                    if (i < 11) {
                        index = i - 6 - instance.itemStartL;
                    } else {
                        index = i - 11 - instance.itemStartR
                                + instance.itemCountL;
                    }

                    // && binds tighter than ||, so this fires at level 2, or at level 3 only for a
                    // different item; tapping the selected item again changes nothing.
                    if (instance.cursorLevel == 2 || instance.cursorLevel == 3
                            && instance.cursorItem != index) {
                        instance.cursorLevel = 3;
                        instance.cursorItem = index;
                        instance.updateCursorPosition();
                        instance.updateItemLabel();
                    }
                }
                // Only the first matching region is handled.
                break;
            }
        }
    }

    /**
     * Chooses the status backdrop for an item: owned is checked first, then too expensive, else
     * buyable. A price equal to the winnings counts as buyable.
     */
    private Widget spriteFor(int type, int index) {
        return items[type][index] ? itemAlreadySprite
                : itemBuyPrices[type][index] > CompetitionScreen.totalWinnings ? itemCannotBuySprite
                : itemBuySprite;
    }

    /**
     * Reacts to choosing an item. Owned and unaffordable items get an ok-only message with action
     * 0. A buyable item is remembered and offered in a yes/no dialog whose yes buys it.
     */
    private void confirmItem(int type, int index) {
        int price = itemBuyPrices[type][index];
        if (items[type][index]) {
            showDialog(new StringBuffer().append(itemName(type, index)).append("\n\n")
                    .append(itemDescription(type, index)).append("\n\n")
                    .append("").append(Localization.getString(240)).append("").toString(), 1, 0);
        } else if (price > CompetitionScreen.totalWinnings) {
            showDialog(
                    new StringBuffer().append("").append(Localization.getString(238)).append("").toString(),
                    1, 0);
        } else {
            itemBuyType = type;
            itemBuyIndex = index;
            showDialog(new StringBuffer().append(itemName(type, index))
                            .append("\n\n").append(itemDescription(type, index))
                            .append("\n\n").append("")
                            .append(Localization.getString(235)).append("").toString(),
                    0, 1);
        }
        // Blocks taps until processInput closes the dialog.
        inputLocked = true;
    }

    /**
     * Same flag lastOwnedIndex(4) checks at index 0.
     */
    public static boolean isSpecialOneOwned() {
        return items[4][0];
    }

    public static boolean isSpecialTwoOwned() {
        return items[4][1];
    }

    /**
     * Clears all ownership, then gives back the starting gear: item 0 of categories 0 to 3. It
     * uses itemCounts and items as the constructor sized them; before any shop is built items[0]
     * is null, so the assignment below throws NullPointerException.
     */
    public static void reset() {
        for (int i = 0; i < itemTypeCount; ++i) {
            for (int index = 0; index < itemCounts[i]; ++index) {
                items[i][index] = false;
            }
        }

        items[0][0] = true;
        items[1][0] = true;
        items[2][0] = true;
        items[3][0] = true;
    }

    /**
     * Scrolls the intro message by the last-minus-current pointer position. This happens only
     * while the message is fully shown (panelState 4, camState 2) and its knob was painted.
     */
    public static void forwardPointerDrag() {
        if (instance.panelState == 4
                && instance.camState == 2
                && instance.infoDialog != null
                && instance.infoDialog.knob.painted) {
            instance.infoDialog.adjustValue(
                    GameScreen.lastPointerX - GameScreen.pointerX,
                    GameScreen.lastPointerY - GameScreen.pointerY);
        }
    }

    /**
     * Starts track 7 looping unless sound is off, a menu is active, or it is already the current
     * track. Because processInput calls this every frame, the music restarts after anything else
     * changes the track.
     */
    private static void playShopMusic() {
        if (MenuScreen.soundOn
                && !GameScreen.menuActive
                && SoundManager.currentIndex != 7) {
            SoundManager.play(7, true);
        }
    }

    /**
     * Puts the inner grid in row 2 of the outer layout and selects category 0; cursorLevel and
     * cursorItem are left as they are.
     */
    private void resetSelection() {
        setCell(2, 0, grid, 1, 1);
        refreshCategory(0);
        cursorItemType = 0;
        update();
    }

    /**
     * Turns the item index into a column and row. With 5 items (3 on top from column 1, 2 below
     * from column 1), item 1 maps to column 2 of row 0, and item 3 maps to column 1 of row 1.
     */
    private void updateCursorPosition() {
        if (cursorItem < itemCountL) {
            cursorItemX = cursorItem + itemStartL;
            cursorItemY = 0;
        } else {
            cursorItemX = cursorItem - itemCountL + itemStartR;
            cursorItemY = 1;
        }
    }

    /**
     * Grid row 5 shows the selected item's name and buy price only at level 3; at other levels it
     * is emptied.
     */
    private void updateItemLabel() {
        if (cursorLevel != 3) {
            grid.setCell(5, 0, null, 1, centerBoth);
        } else {
            grid.setCell(5, 0, itemBuyLabels[cursorItemType][cursorItem],
                    1, centerBoth);
        }

        update();
    }

    /**
     * Builds a new label from the current winnings and puts it in the money cell. It runs after a
     * purchase or sale and when the intro message closes.
     */
    private void updateMoney() {
        moneyLabel = new TextLabel(ScreenManager.titleFont,
                new StringBuffer().append("$").append(CompetitionScreen.totalWinnings).toString());
        setCell(1, 1, moneyLabel, 1, centerBoth);
        update();
    }

    /**
     * Draws back to front: background, tab and item status sprites with focus highlights, boyImg,
     * the outer layout and its title, then the open dialog, the info message or the browsing soft
     * keys in the footer. The panel parts are drawn only in panel states 1 to 3, and not while the
     * leave question is up.
     */
    @Override
    public final void paint(Graphics g) {
        int drawShop = panelState != 2 && panelState != 1 && panelState != 3 ? 0 : 1;
        if (leaveAsked) {
            drawShop = 0;
        }

        if (panelState == 2 && !leaveAsked) {
            // Tap regions are built once per layout: refreshCategory and every panel state other
            // than 2 null them. Region 0 is the panel cell, 1 to 5 the tabs, and 6 to 10 and 11 to
            // 15 the two item rows. Empty cells give null entries, which handleClick skips.
            if (Screen.sprites == null) {
                // Prints the cursor state to standard output each time the regions are rebuilt.
                System.out.println(new StringBuffer().append("cursorLevel = ").append(instance.cursorLevel).toString());
                System.out.println(new StringBuffer().append("cursorItemType = ").append(instance.cursorItemType).toString());
                System.out.println(new StringBuffer().append("cursorItem = ").append(instance.cursorItem).toString());
                System.out.println(new StringBuffer().append("cursorItemX = ").append(instance.cursorItemX).toString());
                System.out.println(new StringBuffer().append("cursorItemY = ").append(instance.cursorItemY).toString());
                (Screen.sprites = new Region[16])[0] = cellRegion(this, 1, 0, true);
                for (int i = 0; i < 5; ++i) {
                    System.out.println(new StringBuffer().append("i").append(i).toString());
                    Screen.sprites[i + 1] = cellRegion(grid, 0, i, false);
                    Screen.sprites[i + 6] = cellRegion(grid, 3, i + 1, false);
                    Screen.sprites[i + 11] = cellRegion(grid, 4, i + 1, false);
                }
            }
        } else {
            Screen.sprites = null;
        }

        g.drawImage(this.bg, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (drawShop != 0) {
            // Every tab gets the owned-status sprite as its backdrop.
            for (int i = 0; i < itemTypeCount; i++) {
                this.drawCentered(g, this.grid, 0, i, false, itemAlreadySprite);
            }

            int type = this.cursorItemType;
            int column = this.itemStartL;
            // index carries on from the top row into the bottom row, matching the order in which
            // refreshCategory placed the items.
            int index = 0;
            while (column <= this.itemEndL) {
                Widget sprite = spriteFor(type, index);
                this.drawCentered(g, this.grid, 3, column + 1, false, sprite);
                ++column;
                ++index;
            }

            int columnR = this.itemStartR;
            while (columnR <= this.itemEndR) {
                Widget sprite = spriteFor(type, index);
                this.drawCentered(g, this.grid, 4, columnR + 1, false, sprite);
                ++columnR;
                ++index;
            }

            if (this.panelState == 2) {
                // Pulsing grey used for the active highlight.
                int shade = (this.pulse >> 1) + 128;
                // The same shade goes into red, green and blue: pulse 0 gives 0x808080 and pulse
                // 255 gives 0xFFFFFF.
                int color = shade << 8 | shade | shade << 16;
                // Level 1 outlines the panel cell and greys the other tabs. Level 2 outlines the
                // selected tab and greys cell 1,2 of the outer layout. Level 3 greys that cell and
                // the other tabs and outlines the selected item.
                switch (this.cursorLevel) {
                    case 1:
                        for (int i = 0; i < itemTypeCount; i++) {
                            if (i != this.cursorItemType) {
                                drawHighlight(g, this.grid, 0, i, false, 0, true);
                            }
                        }
                        this.drawHighlight(g, this, 1, 0, true, color, false);
                        break;
                    case 2:
                        this.drawHighlight(g, this, 1, 2, true, 0, true);
                        this.drawHighlight(g, this.grid, 0, this.cursorItemType, false, color, false);
                        break;
                    case 3:
                        this.drawHighlight(g, this, 1, 2, true, 0, true);
                        for (int i = 0; i < itemTypeCount; i++) {
                            if (i != this.cursorItemType) {
                                drawHighlight(g, this.grid, 0, i, false, 0, true);
                            }
                        }
                        drawHighlight(g, this.grid, this.cursorItemY + 3, this.cursorItemX + 1,
                                false, color, false);
                        break;
                    default:
                        break;
                }
            }
        }

        // Drawn at a fixed screen position, after the item sprites and before the layout.
        g.drawImage(this.boyImg, 99, 203, Graphics.TOP | Graphics.LEFT);
        if (drawShop != 0) {
            super.paint(g);
            // The title is centred on the panel cell after the layout paints, so it sits on top of
            // the panel image.
            drawCentered(g, this, 1, 0, true, titleLabel);
        }

        int footerHeight = FishingShop.footerHeight;
        int footerY = GameScreen.displayHeight - footerHeight;
        if (this.dialog != null) {
            // The frame is the text area grown by 8 pixels on each side, with a black fill and a
            // white border. If it would be as wide as the screen, it spans x 0 to displayWidth - 1
            // instead.
            Rect contentBounds = this.dialog.contentBounds;
            int x = contentBounds.x - 8;
            int y = contentBounds.y - 8;
            int width = contentBounds.width + 16;
            int height = contentBounds.height + 16;
            if (width >= GameScreen.displayWidth) {
                System.out.println("width wider sorting");
                x = 0;
                width = GameScreen.displayWidth - 1;
            }

            g.setColor(0);
            g.fillRect(x, y, width, height);
            g.setColor(16777215);
            g.drawRect(x, y, width, height);
            this.dialog.paint(g);
            // Yes/no dialogs label two soft keys; ok dialogs label only the first.
            if (this.dialogMode == 0) {
                ScreenManager.drawMessageBox(g, 0,
                        new StringBuffer().append("").append(Localization.getString(96))
                                .append("").toString(), footerY, footerHeight, 0);
                ScreenManager.drawMessageBox(g, 1,
                        new StringBuffer().append("").append(Localization.getString(97))
                                .append("").toString(), footerY, footerHeight, 1);
            } else if (this.dialogMode == 1) {
                ScreenManager.drawMessageBox(g, 0,
                        new StringBuffer().append("").append(Localization.getString(92))
                                .append("").toString(), footerY, footerHeight, 0);
            }
        } else if (this.infoDialog != null) {
            this.infoDialog.paint(g);
            if (this.camState == 2) {
                ScreenManager.drawMessageBox(g, 0,
                        new StringBuffer().append("").append(Localization.getString(92))
                                .append("").toString(), footerY, footerHeight, 0);
                // Once fully shown, a message taller than its box also gets the stick hint,
                // centred in the footer.
                if (this.infoDialog.track.contentBounds.height > this.infoDialog.bounds.height) {
                    MenuScreen.stickSprite.draw(g, 3,
                            (GameScreen.displayWidth - MenuScreen.stickSprite.getWidth(3)) / 2,
                            footerY + (footerHeight - MenuScreen.stickSprite.getHeight(3) >> 1));
                }
            }
        } else {
            // While browsing, one soft-key label is always shown and the other only when an item
            // has focus.
            ScreenManager.drawMessageBox(g, 1,
                    new StringBuffer().append("").append(Localization.getString(99))
                            .append("").toString(), footerY, footerHeight, 2);
            if (this.cursorLevel == 3) {
                ScreenManager.drawMessageBox(g, 0,
                        new StringBuffer().append("").append(Localization.getString(100))
                                .append("").toString(), footerY, footerHeight, 3);
            }
        }
    }

    /**
     * Loads the images that onExit released before the layout enters, then starts the shop music.
     */
    @Override
    public final void onEnter() {
        Application.halt();
        this.islShopItems.loadAllImages();
        this.bg = ImageArchive.findImage("/shop.png");
        this.boyImg = ImageArchive.findImage("/billy-bob.png");
        super.onEnter();
        playShopMusic();
    }

    /**
     * Drops the background, boyImg and the archive frames; onEnter loads them again before the
     * next paint.
     */
    @Override
    public final void onExit() {
        this.bg = null;
        this.boyImg = null;
        islShopItems.resetFrames();
    }

    /**
     * Runs one frame. Only one of three layers reacts to keys: an open dialog, else a sliding
     * message, else the panel state machine. As the codes are used here, 32768 confirms, 65536
     * cancels, 2 and 4 move left and right, and 8 and 1 move down and up. Key state is cleared
     * after all checks.
     */
    @Override
    public final void processInput() {
        playShopMusic();
        if (this.dialog != null) {
            if (this.dialogMode == 1) {
                // Ok dialogs close on confirm, and fresh empty soft-key regions replace the old
                // ones.
                if (Screen.checkKeyPressed(32768)) {
                    this.dialog = null;
                    Screen.softKeys = new Region[2];
                    inputLocked = false;
                    GameScreen.clearKeyState();
                }
            } else if (this.dialogMode == 0) {
                if (Screen.checkKeyPressed(32768)) {
                    this.dialog = null;
                    Screen.softKeys = new Region[2];
                    inputLocked = false;
                    GameScreen.clearKeyState();
                    // Yes to leaving starts the panel sliding out (state 3) and saves the game.
                    if (dialogAction == 3) {
                        leaveAsked = false;
                        panelState = 3;
                        GameApp.saveAll();
                    } else {
                        // Buying and selling act on the item stored by confirmItem.
                        int type = itemBuyType;
                        int index = itemBuyIndex;
                        int price = itemBuyPrices[type][index];
                        if (dialogAction == 1) {
                            items[type][index] = true;
                            CompetitionScreen.totalWinnings -= price;
                            updateMoney();
                        } else if (dialogAction == 2) {
                            items[type][index] = false;
                            // A sale refunds two thirds of the buy price, rounded down: 240 gives
                            // 160, and 1700 gives 1133.
                            CompetitionScreen.totalWinnings += (price << 1) / 3;
                            updateMoney();
                            updateItemLabel();
                            refreshCurrentCategory();
                        }
                    }
                } else if (Screen.checkKeyPressed(65536)) {
                    // No closes the dialog without acting and also withdraws the leave question.
                    this.dialog = null;
                    leaveAsked = false;
                    Screen.softKeys = new Region[2];
                    inputLocked = false;
                    GameScreen.clearKeyState();
                }
            }
        } else if (this.infoDialog != null) {
            switch (this.camState) {
                case 1:
                    // Fixed-point step: speed * frame time.
                    this.camScroll -= ((camScrollSpeed ^ Application.frameAdvance) & 0x8000000) != 0
                            ? -(int) ((long) -camScrollSpeed * Application.frameAdvance >> 16)
                            : (int) ((long) camScrollSpeed * Application.frameAdvance >> 16);
                    // Clamped at 0 so the message ends exactly in place; toPanelWidth eases the
                    // position by squaring.
                    if (this.camScroll <= 0) {
                        this.camScroll = 0;
                        this.camState = 2;
                    }
                    this.infoDialog.bounds.x = toPanelWidth(this.camScroll, true);
                    break;
                case 2:
                    // Waits for confirm; forwardPointerDrag handles dragging meanwhile.
                    if (Screen.checkKeyPressed(32768)) {
                        this.camState = 3;
                    }
                    break;
                case 3:
                    // Slides out to the right linearly, at the same speed.
                    this.camScroll += ((camScrollSpeed ^ Application.frameAdvance) & 0x8000000) != 0
                            ? -(int) ((long) -camScrollSpeed * Application.frameAdvance >> 16)
                            : (int) ((long) camScrollSpeed * Application.frameAdvance >> 16);
                    if (this.camScroll >= 65536) {
                        this.camScroll = 65536;
                        this.camState = 6;
                    }
                    this.infoDialog.bounds.x = toPanelWidth(this.camScroll, false);
                    break;
                // The message is gone, and the next step comes from the nextState given to
                // showInfo.
                case 6:
                    this.infoDialog = null;
                    switch (this.camNextState) {
                        case 4:
                            // After the intro, the panel starts sliding in with the money label
                            // brought up to date.
                            this.panelState = 1;
                            this.updateMoney();
                            break;
                        case 5:
                            // After the farewell, the starting selection is restored for the next
                            // visit. Then the lake screen is reset, the best gear is equipped, and
                            // the menu pops back to the game screen before switching to the lake
                            // screen.
                            this.panelState = 0;
                            this.resetSelection();
                            this.refreshCategory(0);
                            this.cursorLevel = 2;
                            this.cursorHeading = 0;
                            this.cursorItemType = 0;
                            this.cursorItem = 0;
                            updateCursorPosition();
                            updateItemLabel();
                            resetSelection();
                            this.refreshCategory(0);
                            this.leaveAsked = false;
                            GameApp.frontEndMenu.lakeScreen.reset();
                            GameLogic.equipBestGear();
                            GameApp.frontEndMenu.popUntil((Screen) GameApp.frontEndMenu.gameScreen,
                                    (Screen) null);
                            GameApp.frontEndMenu.changeScreen(GameApp.frontEndMenu.lakeScreen,
                                    false);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (this.panelState) {
                // Entering the shop shows the intro message first; panel state 4 holds until it
                // closes.
                case 0: {
                    this.panelState = 4;
                    bounds.x = (short) (GameScreen.displayWidth - 1);
                    String message;
                    // Stage 0 up to day 1, and stage 0 day 2, each get a fixed message. Other
                    // visits get a general message followed by a randomly picked round label.
                    if (CompetitionScreen.stage == 0 && CompetitionScreen.day <= 1) {
                        message = new StringBuffer().append("")
                                .append(Localization.getString(245)).append("").toString();
                    } else if (CompetitionScreen.stage == 0 && CompetitionScreen.day == 2) {
                        message = new StringBuffer().append("")
                                .append(Localization.getString(246)).append("").toString();
                    } else {
                        int roundIndex = FishManager.randomInt(0, 13);
                        message = new StringBuffer()
                                .append("")
                                .append(Localization.getString(244))
                                .append("\n\n")
                                .append(CompetitionScreen.getRoundLabel(roundIndex))
                                .toString();
                    }

                    this.showInfo(message, 4);
                    break;
                }
                case 1:
                    // Slides in with the same step as the messages, eased by squaring; reaching 0
                    // starts browsing.
                    this.panelScroll -= ((camScrollSpeed ^ Application.frameAdvance) & 0x8000000) != 0
                            ? -(int) ((long) -camScrollSpeed * Application.frameAdvance >> 16)
                            : (int) ((long) camScrollSpeed * Application.frameAdvance >> 16);
                    if (this.panelScroll <= 0) {
                        this.panelScroll = 0;
                        this.panelState = 2;
                    }
                    bounds.x = toPanelWidth(this.panelScroll, true);
                    break;
                case 2:
                    // The cancel key asks to leave. leaveAsked hides the shop panel while the
                    // question is up.
                    if (Screen.checkKeyPressed(65536)) {
                        this.showDialog(
                                new StringBuffer().append("")
                                        .append(Localization.getString(237)).append("")
                                        .toString(), 0, 3);
                        this.leaveAsked = true;
                        GameScreen.clearKeyState();
                        break;
                    }

                    // The pulse timer runs at 2.0 per unit of frame time and wraps once it passes
                    // 1.0, so one pulse cycle lasts about half a unit.
                    this.pulseTimer += ((FixedMath.parseFixed("2.0") ^ Application.frameAdvance)
                            & 0x8000000) != 0
                            ? -(int) ((long) -FixedMath.parseFixed("2.0") * Application.frameAdvance >> 16)
                            : (int) ((long) FixedMath.parseFixed("2.0") * Application.frameAdvance >> 16);
                    if (this.pulseTimer > 65536) {
                        this.pulseTimer = 0;
                    }

                    // Triangle wave over the timer, scaled to 0..255.
                    int phase;
                    if (this.pulseTimer > 32768) {
                        phase = (65536 - this.pulseTimer) * 2;
                    } else {
                        phase = this.pulseTimer * 2;
                    }
                    // 0xff0000 is 255.0 in 16.16. For timer 16384, phase is 32768, the product is
                    // 8355840 and pulse is 127.
                    int product = ((0xff0000 ^ phase) & 0x8000000) != 0
                            ? -(int) (-16711680L * phase >> 16)
                            : (int) (16711680L * phase >> 16);
                    // The shift rounds toward zero, and pulse stays within 0 to 255.
                    this.pulse = product < 0 ? -(-product >> 16) : product >> 16;

                    // Keys are handled by focus level.
                    switch (this.cursorLevel) {
                        case 1:
                            if (Screen.checkKeyPressed(2)) {
                                this.cursorHeading = 0;
                            }
                            if (Screen.checkKeyPressed(8)) {
                                this.cursorLevel = 2;
                            }
                            break;
                        case 2: {
                            int previousType = this.cursorItemType;
                            // Category moves are clamped to 0 to 4, and any change lays out the
                            // item rows again.
                            if (Screen.checkKeyPressed(2) && this.cursorItemType > 0) {
                                this.cursorItemType--;
                            } else if (Screen.checkKeyPressed(4) && this.cursorItemType < 4) {
                                this.cursorItemType++;
                            }
                            if (this.cursorItemType != previousType) {
                                refreshCurrentCategory();
                            }
                            // Down enters the category's items at item 0.
                            if (Screen.checkKeyPressed(8)) {
                                this.cursorLevel = 3;
                                this.cursorItem = 0;
                                updateCursorPosition();
                                updateItemLabel();
                                break;
                            }
                            if (Screen.checkKeyPressed(1)) {
                            }
                            break;
                        }
                        case 3: {
                            // Left and right stay within the row's occupied columns. Down from the
                            // top row moves to the bottom row and snaps to its last column when
                            // the cell below is empty: with 5 items, column 3 on top goes to
                            // column 2 below. Up from the top row returns focus to the tabs.
                            if (this.cursorItemY == 0) {
                                if (Screen.checkKeyPressed(2) && this.cursorItemX > this.itemStartL) {
                                    this.cursorItemX--;
                                } else if (Screen.checkKeyPressed(4) && this.cursorItemX < this.itemEndL) {
                                    this.cursorItemX++;
                                } else if (Screen.checkKeyPressed(8)) {
                                    this.cursorItemY = 1;
                                    if (grid.cells[4][this.cursorItemX + 1] == null) {
                                        this.cursorItemX = this.itemEndR;
                                    }
                                } else if (Screen.checkKeyPressed(1)) {
                                    this.cursorLevel = 2;
                                    updateItemLabel();
                                }
                            } else if (Screen.checkKeyPressed(2) && this.cursorItemX > this.itemStartR) {
                                this.cursorItemX--;
                            } else if (Screen.checkKeyPressed(4) && this.cursorItemX < this.itemEndR) {
                                this.cursorItemX++;
                            } else if (Screen.checkKeyPressed(1)) {
                                this.cursorItemY = 0;
                                if (grid.cells[3][this.cursorItemX + 1] == null) {
                                    this.cursorItemX = this.itemStartL - 1;
                                }
                            }

                            // Turns the column and row back into an item index, the inverse of
                            // updateCursorPosition; the price label is replaced only when the item
                            // changes.
                            int previousItem = this.cursorItem;
                            if (this.cursorItemY == 0) {
                                this.cursorItem = this.cursorItemX - this.itemStartL;
                            } else {
                                this.cursorItem = this.cursorItemX - this.itemStartR + this.itemCountL;
                            }
                            if (this.cursorItem != previousItem) {
                                updateItemLabel();
                            }
                            // Confirm opens the buy or info dialog for the selected item.
                            if (Screen.checkKeyPressed(32768)) {
                                confirmItem(this.cursorItemType, this.cursorItem);
                                GameScreen.clearKeyState();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Slides out linearly. On reaching 1.0 it shows the farewell message with the
                    // next tip, and panel state 5 holds until that message closes.
                    this.panelScroll += ((camScrollSpeed ^ Application.frameAdvance) & 0x8000000) != 0
                            ? -(int) ((long) -camScrollSpeed * Application.frameAdvance >> 16)
                            : (int) ((long) camScrollSpeed * Application.frameAdvance >> 16);
                    if (this.panelScroll >= 65536) {
                        this.panelScroll = 65536;
                        this.panelState = 5;
                        String message = new StringBuffer()
                                .append("")
                                .append(Localization.getString(249))
                                .append("\n")
                                .append(CompetitionScreen.getTip(this.tipOffset))
                                .append("\n\n")
                                .append(Localization.getString(362))
                                .append("").toString();
                        // Tips cycle through offsets 0 to 9.
                        ++this.tipOffset;
                        if (this.tipOffset >= 10) {
                            this.tipOffset = 0;
                        }

                        this.showInfo(message, 5);
                    }
                    bounds.x = toPanelWidth(this.panelScroll, false);
                    break;
                default:
                    break;
            }
        }

        GameScreen.clearKeyState();
        super.processInput();
    }

    /**
     * Builds every label and sprite the shop shows: money and title labels, status sprites from
     * panel frames 0 to 3, a tab icon and title per category, and an icon plus buy and sell labels
     * for each item. It needs the frame sets and prices that the constructor assigns first.
     */
    public final void loadItems() {
        TextRenderer font = ScreenManager.titleFont;
        moneyLabel = new TextLabel(font,
                new StringBuffer().append("$").append(CompetitionScreen.totalWinnings).toString());
        titleLabel = new TextLabel(font,
                new StringBuffer().append("").append(Localization.getString(232)).append("").toString());
        new TextLabel(font,
                new StringBuffer().append("").append(Localization.getString(233)).append("").toString());
        panelSprite = new ScrollingLayer(imgShopPanel, 0);
        new ScrollingLayer(imgShopPanel, 0);
        // Panel frames: 0 is the panel, 1 owned, 2 buyable, 3 too expensive.
        itemBuySprite = new ScrollingLayer(imgShopPanel, 2);
        itemAlreadySprite = new ScrollingLayer(imgShopPanel, 1);
        itemCannotBuySprite = new ScrollingLayer(imgShopPanel, 3);

        for (int type = 0; type < itemTypeCount; ++type) {
            int count = itemCounts[type];
            itemTypeSprites[type] = new ScrollingLayer(imgCursorTypes, type);

            // Category titles use string ids 205 to 209, with "?" for any other category.
            itemTitles[type] = new TextLabel(font,
                    type == 0 ? new StringBuffer().append("").append(Localization.getString(205)).append("").toString() : type == 1 ? new StringBuffer()
                            .append("").append(Localization.getString(206)).append("").toString() : type == 2 ? new StringBuffer().append("")
                            .append(Localization.getString(207)).append("").toString() : type == 3 ? new StringBuffer().append("").append(Localization.getString(208)).append("").toString() : type == 4 ? new StringBuffer()
                            .append("").append(Localization.getString(209)).append("").toString() : "?");

            for (int index = 0; index < count; ++index) {
                itemSprites[type][index] = new ScrollingLayer(itemIcons[type], index);
                this.itemBuyLabels[type][index] = new TextLabel(font,
                        new StringBuffer().append(itemName(type, index)).append("  $")
                                .append(this.itemBuyPrices[type][index]).toString());
                // The sell label shows two thirds of the buy price, rounded down, the same amount
                // processInput refunds on a sale.
                this.itemSellLabels[type][index] = new TextLabel(font,
                        new StringBuffer().append(itemName(type, index)).append("  $")
                                .append((this.itemBuyPrices[type][index] << 1) / 3).toString());
            }
        }
    }

    /**
     * Lays out the item rows again for the selected category; it is called whenever cursorItemType
     * changes.
     */
    public final void refreshCurrentCategory() {
        refreshCategory(cursorItemType);
    }
}
