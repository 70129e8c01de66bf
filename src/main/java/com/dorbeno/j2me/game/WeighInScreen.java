/*
 * Runs a weigh-in screen in one of two flows, chosen by MenuScreen.playMode. When playMode is 0,
 * it steps through the player's catches in FishManager.catchHistory[0]. It drops each catch into a
 * tank with a splash, prints its weight and a running total, and shows the high scores once
 * catchIndex reaches GameLogic.fishCaught. Otherwise four entrants, the player and three judges
 * with random names, weigh three catches each in rounds. processInput picks the active entrant,
 * re-ranks the list and raises target weights, while paint ticks each score up to its target and
 * slides rows to their new ranks. The two methods share static timers: stateTimer paces steps,
 * pauseTimer drives the drop, moveTimer the row slide and frameTimer the fish animation. onEnter
 * must run first, because it sizes the per-entrant arrays and resets the counters.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.Application;

import unnamed.FrameSet;
import unnamed.ImageArchive;
import unnamed.Localization;
import unnamed.Screen;
import unnamed.ScreenManager;
import unnamed.GameScreen;
import unnamed.ImageFilters;
import unnamed.TextLabel;
import unnamed.TextRenderer;

public final class WeighInScreen extends Screen {

    /**
     * Index into tankFishSprites and the values tankSize takes; processInput maps weight tier 3
     * and above to large, tier 2 to medium and anything lower to small.
     */
    private static final int tankFishSmall = 0;
    private static final int tankFishMedium = 1;
    private static final int tankFishLarge = 2;

    public WeighInScreen() {
        weighPack = new ImageArchive("/weigh.is", false);
        tankFishSprites[tankFishSmall] = weighPack.getFrameSet("tank-fish-small");
        tankFishSprites[tankFishMedium] = weighPack.getFrameSet("tank-fish");
        tankFishSprites[tankFishLarge] = weighPack.getFrameSet("tank-fish-big");
        tankOverlay = weighPack.getFrameSet("tank-overlay");
        numberSprites = weighPack.getFrameSet("weigh-in-numbers");
        barSprites = weighPack.getFrameSet("weigh-in-bars");
        effectsPack = new ImageArchive("/effects.is", false);
        leftSplashSprite = effectsPack.getFrameSet("splash-big-left");
        rightSplashSprite = effectsPack.getFrameSet("splash-big-right");
        dialog = new TextLabel(ScreenManager.menuFont, "" + Localization.getString(374) + "");

        font = ScreenManager.titleFont;
    }

    /**
     * Names for the non-player entrants; usedNameMask keeps one int bit per entry, so the array
     * can hold at most 32 names.
     */
    private static final String judgeNames[] = {
        "F. Miller", "F. Sala", "M. Lewis",
        "K. Harris", "S. Green", "H. Hill",
        "F. Lopez", "A. Carter", "I. King",
        "J. Price", "V. Cox", "N. Wood"
    };
    private Image background;
    private int tankX, tankY, listX, listY;
    /**
     * All indexed by entrant and in ounces. scores is the weight on show, ticking up in paint;
     * targets is the sum of that entrant's catches so far; order lists entrants heaviest first;
     * prevOrder keeps the order from before the last re-sort, so rows can slide from their old
     * place to their new one.
     */
    private int[] scores, targets, order, prevOrder;
    /**
     * Position in order of the entrant being weighed, -1 before the first step; the single-player
     * flow never changes it from -1.
     */
    private int currentIndex = -1;
    /**
     * Index into each catchHistory row of the catch on show, -1 before the first step; competition
     * runs it from 0 to 3, the single-player flow from 0 to GameLogic.fishCaught.
     */
    private int catchIndex = -1;
    /**
     * One bit for each judgeNames entry already handed out this visit.
     */
    private int usedNameMask = 0;
    private String fishLabels[];
    /**
     * 1 in the single-player flow and 4 in competition; onEnter sets it before the arrays are
     * sized from it.
     */
    private static int fishCount = 4;

    /**
     * Milliseconds left in a competition drop. processInput sets it to 400, paint counts it down
     * while rows are still, and the splash plays below 200; the start value of -1 keeps any drop
     * from being drawn before the first toss.
     */
    private static int pauseTimer = -1;
    private static int frameTimer = 0;
    private static int moveTimer = 0;
    private static int blinkTimer = 0;
    private static int frameIndex = 0;
    private static int tankSize = 0;
    /**
     * Screen y of the falling fish's bottom edge.
     */
    private static int dropY = 0;
    /**
     * Frame of the single-player splash; each step resets it to 0.
     */
    private int splashFrame = 0;

    private static FrameSet barSprites, leftSplashSprite, rightSplashSprite;
    private static TextRenderer font;
    private static String poundsText, ouncesText;
    private static ImageArchive weighPack, effectsPack;

    private static FrameSet tankOverlay, tankFishSprites[] = new FrameSet[3], numberSprites;

    /**
     * Scales (value - amount) by step percent with truncating integer division: percentOf(50, 10,
     * 30) gives 10. Callers add amount back to land between amount and value.
     */
    private static int percentOf(int step, int amount, int value) {
        return (value - amount) * step / 100;
    }

    /**
     * Returns the first position holding value, or -1 when it is absent; used to find an entrant's
     * row in order or prevOrder.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Caption for round 0, 1 or 2; any other index yields an empty string.
     */
    private static final String ratingLabel(int rating) {
        String out = "";
        switch (rating) {
            case 0:
                out = "" + Localization.getString(375) + "";
                break;
            case 1:
                out = "" + Localization.getString(376) + "";
                break;
            case 2:
                out = "" + Localization.getString(377) + "";
                break;
        }
        return out;
    }
    /**
     * Single-player running total in ounces, split into pounds and ounces for display; onEnter
     * zeroes all three.
     */
    private static int totalWeight = 0;
    private static int totalPounds = 0;
    private static int totalOunces = 0;
    private static String totalPoundsText = "0";
    private static String totalOuncesText = "0";
    /**
     * Only the competition flow draws names; in the single-player flow this returns an empty
     * string and leaves the mask untouched.
     */
    private String pickJudgeName() {
        if (MenuScreen.playMode != 0) {
            int start = FishManager.randomInt(0, judgeNames.length - 1);
            int i = 0;
            while (true) {
                // take the first unused name at or after a random start
                int nameIndex = i % judgeNames.length;
                // i keeps counting past the array end and nameIndex wraps it. A name before the
                // random start can still be taken once i has gone around.
                if ((usedNameMask & (1 << nameIndex)) == 0 && i >= start) {
                    usedNameMask |= (1 << nameIndex);
                    return judgeNames[nameIndex];
                }
                i++;
            }
        }
        return "";
    }

    // a judge round ends when there is no active fish or the active fish has
    // reached its target weight and the toss animation has settled
    private boolean isRoundOver() {
        // && binds tighter than ||, so pauseTimer only counts when an entrant is active; a score
        // that has reached its target still waits for the drop timer to reach 0.
        return currentIndex == -1
                || scores[order[currentIndex]] >= targets[order[currentIndex]]
                && pauseTimer <= 0;
    }
    private static final int LOCSTR_BETTER_LUCKY_NEXT_TIME = 378;
    private static final int LOCSTR_TOTAL_FISH_POINTS = 381;
    private static final int LOCSTR_YOU_HAVE_WIN_A_TROPHY = 382;
    private static final int LOCSTR_TOTAL_POINTS_FOR_THE_DAY = 383;
    /**
     * Its bounds anchor the round caption, the consolation line and the prompt that paint draws.
     */
    private TextLabel dialog;
    /**
     * -1 until key 16 is first pressed, then counts processInput calls since the last step; the
     * flows advance on their own past 45 and 8 calls.
     */
    private int stateTimer = -1;
    /**
     * Set by the first weighed catch in the single-player flow and cleared only by onEnter; from
     * then on only the stateTimer limit advances that flow, not a key press.
     */
    private boolean finished = false;

    @Override
    public final void paint(Graphics g) {

        // The single-player flow draws the tank and the weight text directly and does not call
        // super.paint.
        if (MenuScreen.playMode == 0) {
            if (background != null) {
                // When FrameSet.clipDirty is set, widens the clip to twice the display in each
                // axis and clears the flag, so this happens once until the flag is set again.
                if (FrameSet.clipDirty) {
                    g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                    FrameSet.clipDirty = false;
                }
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                if (FrameSet.clipDirty) {
                    g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                    FrameSet.clipDirty = false;
                }
                // Used when onEnter found no background image.
                g.setColor(0x86B7C2);
                g.fillRect(0, 0, GameScreen.displayWidth, GameScreen.displayHeight);
            }
            int x, y, frame;
            FrameSet sprite;

            /*

            PAINT TANK AND RELATED ANIMATIONS
            
             */
            sprite = tankFishSprites[tankSize];

            // Each paint subtracts Application.frameTime, and every 200 ms the fish moves one
            // frame; += keeps the overshoot so the pace holds. With 50 ms frames the fish changes
            // every fourth paint and wraps at frameCount.
            if ((frameTimer -= Application.frameTime) <= 0) {
                frameTimer += 200;
                if (++frameIndex >= sprite.frameCount) {
                    frameIndex = 0;
                }
            }

            frame = frameIndex;
            /*
            
             horizontal offset of the fish inside the tank, by fish size
            
             */
            int centerOffset;
            // Larger fish sprites start further left: 36, 28 or 20 fixed units by tankSize.
            if (tankSize == 0) {
                centerOffset = 36;
            } else if (tankSize == 1) {
                centerOffset = 28;
            } else {
                centerOffset = 20;
            }
            x = GameScreen.fixedToScreenX(centerOffset);

            /*
            
             drop the fish into the tank until it reaches the water line
            
             */

            if (catchIndex >= 0) {
                // Only a catch with positive weight falls into the tank; a zero catch draws no
                // fish and no splash.
                if (tankOverlay != null && FishManager.catchHistory[0][catchIndex] > 0) {
                    x += tankX;
                    // The sprite height cancels out, so the rest line is tankY plus the overlay
                    // height minus fixedToScreenY(10), the same for every fish frame.
                    y = tankY + tankOverlay.getHeight(0) - (sprite.getHeight(frame) + GameScreen.fixedToScreenY(10)) + sprite.getHeight(frame);
                    // dropY grows by fixedToScreenY(16) per paint and is clamped at the rest line;
                    // processInput sets it back to 0 on each step, so each catch falls from the
                    // top.
                    if (dropY >= y) {
                        dropY = y;
                    } else {
                        dropY += GameScreen.fixedToScreenY(8 * 2);
                    }


                    /*
                    
                     draw fish hanging from tank
                    
                     */
                    sprite.draw(g, frame, x, dropY - sprite.getHeight(frame));

                    /*
                    
                     play splash animation once fish strikes water, does not loop
                    
                     */
                    int animHeight = tankY;

                    // The splash starts once the fish's bottom passes the tank top and moves one
                    // frame per paint; the outer test stops drawing at the last frame, and
                    // processInput's reset of splashFrame lets it play once for each catch.
                    if (leftSplashSprite != null && dropY >= animHeight && splashFrame < leftSplashSprite.frameCount - 1) {
                        if (splashFrame < leftSplashSprite.frameCount - 1) {
                            splashFrame++;
                        } else {
                            splashFrame = 0;
                        }
                        // Centres the splash on the tank overlay, 5 fixed units above the tank
                        // top.
                        x = tankX + tankOverlay.getWidth(0) / 2 - leftSplashSprite.getWidth(splashFrame) / 2;
                        y = tankY;
                        leftSplashSprite.draw(g, splashFrame, x, y - GameScreen.fixedToScreenY(5));
                        rightSplashSprite.draw(g, splashFrame, x, y - GameScreen.fixedToScreenY(5));
                    }
                }
            }

            /*
            
             paint static tank overlay above everything else
            
             */
            if (tankOverlay != null) {
                // Drawn after the fish and the splash so both appear inside the tank.
                tankOverlay.draw(g, 0, tankX, tankY);
            }

            /*
            
             display the current catch weight and the running total
            
             */
            x = listX + GameScreen.fixedToScreenX(15);
            y = listY + GameScreen.fixedToScreenY(20 + 2);

            TextRenderer labelFont = ScreenManager.titleFont;
            // Drained by frame time and clamped so it never goes below 0.
            moveTimer -= Application.frameTime;
            if (moveTimer < 0) {
                moveTimer = 0;
            }


            int cindex = currentIndex;
            if (catchIndex >= 0) {
                int catchWeight = FishManager.catchHistory[0][catchIndex];
                // Weights are ounces: 37 gives 2 lb and 5 oz, shown as "02lb 05oz". Values under
                // 10 get a leading zero.
                int pounds = (catchWeight) / 16;
                int ounces = catchWeight % 16;
                if (pounds >= 10) {
                    poundsText = "" + pounds;
                } else {
                    poundsText = "0" + pounds;
                }
                if (ounces >= 10) {
                    ouncesText = "" + ounces;
                } else {
                    ouncesText = "0" + ounces;
                }
                // catchIndex reaches fishCaught just before the screen leaves, and no catch is
                // shown for that index.
                if (catchIndex < GameLogic.fishCaught) {
                    labelFont.drawText(g, "" + Localization.getString(LOCSTR_TOTAL_FISH_POINTS) + "" + " " + poundsText + "lb " + ouncesText + "oz", x, y, GameScreen.clipRect);
                }

                // Adds the shown catch to the total only while stateTimer is 0. processInput
                // leaves that value right after stepping catchIndex and raises it on its next
                // call.
                if (stateTimer == 0 && catchIndex >= 0) {
                    totalWeight += (catchWeight);
                    totalPounds = totalWeight / 16;
                    totalOunces = totalWeight % 16;
                System.out.println("totalWeight" + totalWeight);                    
                }



                // The total is padded the same way as the single catch.
                if (totalPounds >= 10) {
                    totalPoundsText = "" + totalPounds;
                } else {
                    totalPoundsText = "0" + totalPounds;
                }
                if (totalOunces >= 10) {
                    totalOuncesText = "" + totalOunces;
                } else {
                    totalOuncesText = "0" + totalOunces;
                }


                // Drawn two text steps of 15 fixed units below the catch line.
                labelFont.drawText(g,
                        "" + Localization.getString(LOCSTR_YOU_HAVE_WIN_A_TROPHY) + ""
                        + " " + "" + Localization.getString(LOCSTR_TOTAL_FISH_POINTS) + ""
                        + " " + totalPoundsText + "lb " + totalOuncesText + "oz",
                        x, y + GameScreen.fixedToScreenY(15 * 2), GameScreen.clipRect);
                // The day's GameLogic.score is shown only on the last catch, four text steps down.
                if (catchIndex == GameLogic.fishCaught-1) {
                    labelFont.drawText(g,
                            "" + Localization.getString(LOCSTR_YOU_HAVE_WIN_A_TROPHY) + ""
                            + " " + "" + Localization.getString(LOCSTR_TOTAL_POINTS_FOR_THE_DAY) + ""
                            + " " + GameLogic.score,
                            x, y + GameScreen.fixedToScreenY(15 * 4), GameScreen.clipRect);

                }
                if (cindex != -1 && targets[0] <= 0) {

                    TextRenderer renderer = ScreenManager.titleFont;
                    int width = ScreenManager.titleFont.measureText(
                            "" + Localization.getString(LOCSTR_BETTER_LUCKY_NEXT_TIME) + "");

                    renderer.drawText(g,
                            "" + Localization.getString(LOCSTR_BETTER_LUCKY_NEXT_TIME) + "",
                            (GameScreen.displayWidth >> 1) - (width >> 1),
                            dialog.bounds.y + (dialog.bounds.height * 3) / 2 + ScreenManager.menuFont.getLineHeight(), GameScreen.clipRect);
                }


            }

            // Until key 16 is first pressed, the prompt sits two and a half dialog heights plus
            // one title line below the dialog's top.
            if (stateTimer == -1) {
                int height = dialog.bounds.y + (dialog.bounds.height * 5) / 2 + ScreenManager.titleFont.getLineHeight();
                GameLogic.drawCentered(g, ScreenManager.titleFont, "" + Localization.getString(138) + "", height);
            }

        } else {
            if (background != null) {
                if (FrameSet.clipDirty) {
                    g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                    FrameSet.clipDirty = false;
                }
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                if (FrameSet.clipDirty) {
                    g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                    FrameSet.clipDirty = false;
                }
                g.setColor(0x86B7C2);
                g.fillRect(0, 0, GameScreen.displayWidth, GameScreen.displayHeight);
            }
            // Drawn over the background and under the list and tank.
            super.paint(g);

            int x, y, margin, frame;
            FrameSet sprite;

            // Shares the height left after four bars between three gaps: a 200-pixel backdrop with
            // 40-pixel bars gives (200 - 160) / 3 = 13 pixels between rows.
            margin = (numberSprites.getHeight(0) - barSprites.getHeight(0) * 4) / 3;

            /*
            
             display the scores background
            
             */
            numberSprites.draw(g, 0, listX, listY);

            // Tank and toss appear only while an entrant is active; after the first step
            // currentIndex stays between 0 and fishCount - 1.
            if (currentIndex >= 0 && currentIndex < fishCount) {
                /*
                
                 display the round label
                
                 */

                if (moveTimer == 0 && currentIndex == 0 && catchIndex < 3) {
                    TextRenderer renderer = ScreenManager.menuFont;
                    int width = ScreenManager.menuFont.measureText(ratingLabel(catchIndex));
                    renderer.drawText(g, ratingLabel(catchIndex), (GameScreen.displayWidth >> 1) - (width >> 1), dialog.bounds.y + (dialog.bounds.height * 3) / 2, GameScreen.clipRect);
                }

                /*
                
                 update the selected fish score from weigh weight
                
                 */
                int fishIndex = order[currentIndex];

                // Held while rows slide. The score rises by one ounce per paint until it meets the
                // target: from 34 toward 37 it reads 35, 36, 37 over three paints.
                if (moveTimer == 0) {
                    /*
                    
                     scores "tick" up to target weight per struck fish
                    
                     */
                    scores[fishIndex] = (targets[fishIndex] < (scores[fishIndex] + 1)) ? targets[fishIndex] : (scores[fishIndex] + 1);

                    // The drop timer runs only while rows are still and stops at 0.
                    if (pauseTimer > 0) {
                        pauseTimer -= Application.frameTime;
                        if (pauseTimer < 0) {
                            pauseTimer = 0;
                        }
                    }
                }
                if (isRoundOver()) {
                    scores[fishIndex] = targets[fishIndex];
                }

                /*
                
                 PAINT TANK AND RELATED ANIMATIONS
                
                 */
                sprite = tankFishSprites[tankSize];

                if ((frameTimer -= Application.frameTime) <= 0) {
                    frameTimer += 200;
                    if (++frameIndex >= sprite.frameCount) {
                        frameIndex = 0;
                    }
                }
                frame = frameIndex;
                /*
                
                 horizontal offset of the fish inside the tank, by fish size
                
                 */
                int centerOffset;
                if (tankSize == 0) {
                    centerOffset = 36;
                } else if (tankSize == tankFishMedium) {
                    centerOffset = 28;
                } else {
                    centerOffset = 20;
                }
                x = GameScreen.fixedToScreenX(centerOffset);

                /*
                
                 drop the fish into the tank while the drop timer runs
                
                 */
                if (catchIndex < 3) {
                    if (moveTimer == 0 && pauseTimer >= 0 && tankOverlay != null) {
                        x += tankX;
                        y = tankY + tankOverlay.getHeight(0) - (sprite.getHeight(frame) + GameScreen.fixedToScreenY(10)) + sprite.getHeight(frame);

                        // dropY moves linearly from 0 to the rest line as pauseTimer falls from
                        // 400. At pauseTimer 100 the percent is 75, so the fish sits three
                        // quarters of the way down.
                        dropY = percentOf((400 - pauseTimer) * 100 / 400, 0, y);
                        sprite.draw(g, frame, x, dropY - sprite.getHeight(frame));

                        /*
                        
                         play splash animation once fish strikes water, does not loop
                        
                         */
                        if (leftSplashSprite != null && pauseTimer > 0 && pauseTimer < 200) {
                            frame = percentOf((200 - pauseTimer) * 100 / 200, 0, leftSplashSprite.frameCount - 1);

                            y = tankY;
                            leftSplashSprite.draw(g, frame, x, y - GameScreen.fixedToScreenY(5));
                            rightSplashSprite.draw(g, frame, x, y - GameScreen.fixedToScreenY(5));
                        }
                    }
                }
                /*
                
                 paint static tank overlay above everything else
                
                 */
                if (tankOverlay != null) {
                    tankOverlay.draw(g, 0, tankX, tankY);
                }
            }
            /*
            
             display the score labels and weights of all fish
            
             */
            y = listY;
            x = GameScreen.fixedToScreenX(3);
            // Column offsets of the pounds and ounces text from the start of the bar.
            int poundsTab = GameScreen.fixedToScreenX(105);
            int ouncesTab = GameScreen.fixedToScreenX(157);
            // Bars start just right of the numbers backdrop.
            int animTab = listX + numberSprites.getWidth(0);

            TextRenderer labelFont = ScreenManager.titleFont;
            moveTimer -= Application.frameTime;
            if (moveTimer < 0) {
                moveTimer = 0;
            }


            int cindex = currentIndex;
            // Start value for the highlight if no row qualifies: the rectangle then runs from
            // -barHeight-2 down to -1, wholly above the screen.
            int labelY = -(barSprites.getHeight(0) + 1);

            /*
            
             paint the score labels bottom-up so moving labels are drawn on top
             of remaining labels
            
             */
            for (int i = fishCount - 1; i >= 0; i--) {
                int index = order[i];
                int height = y + (barSprites.getHeight(0) + margin) * i;

                /*
                
                 calculate "animated" movement for changed slider overlays from previous
                 ordering to new one, if any
                
                 */
                if (moveTimer > 0) {
                    // The entrant's row before the re-sort, taken from prevOrder.
                    int oldRank = indexOf(prevOrder, index);
                    // Rises from 0 to 100 over the 1000 ms slide.
                    int percent = ((1000) - moveTimer) * 100 / 1000;

                    int fromY = oldRank * (barSprites.getHeight(0) + margin) + y;

                    // Moves the row linearly from its old y to its new y: at moveTimer 750 it is
                    // 25 percent of the way.
                    height = percentOf(percent, fromY, height) + fromY;
                }
                int thisFish = (cindex == -1) ? -1 : order[cindex];

                /*
                
                 paint slider
                
                 */
                barSprites.draw(g, 0, animTab, height);
                /*
                
                 remember the row of the active fish for the highlight
                
                 */
                labelY = (thisFish == index && moveTimer == 0) ? height : labelY;
                /*
                
                 calculate the pounds and ounces strings
                
                 */
                int pounds = scores[index] / 16;
                int ounces = scores[index] % 16;

                // Centres the text line inside the bar vertically.
                int textHeight = height + (barSprites.getHeight(0) - labelFont.getLineHeight()) / 2;
                if (pounds >= 10) {
                    poundsText = "" + pounds;
                } else {
                    poundsText = "0" + pounds;
                }
                if (ounces >= 10) {
                    ouncesText = "" + ounces;
                } else {
                    ouncesText = "0" + ounces;
                }
                /*
                
                 paint score label text and weights
                
                 */
                labelFont.drawText(g, fishLabels[index], animTab + x, textHeight + 1, GameScreen.clipRect);
                font.drawText(g, poundsText, GameScreen.fixedToScreenX(4)
                        + (animTab + poundsTab), textHeight + 1, GameScreen.clipRect);
                font.drawText(g, ouncesText, GameScreen.fixedToScreenX(4)
                        + (animTab + ouncesTab), textHeight + 1, GameScreen.clipRect);
            }
            /*
            
             paint highlight rectangle around active judge slider
            
             */
            ImageFilters.setArgbColor(g, 0xFFFF00);
            g.drawRect(animTab - 1, labelY - 1, barSprites.getWidth(0) + 1, barSprites.getHeight(0) + 1);


            if (cindex != -1) {
                int fIndex = order[cindex];

                // targets is the sum of catches so far, so zero means this entrant has landed no
                // weight yet.
                if (targets[fIndex] <= 0) {

                    TextRenderer renderer = ScreenManager.titleFont;
                    int width = ScreenManager.titleFont.measureText(
                            "" + Localization.getString(LOCSTR_BETTER_LUCKY_NEXT_TIME) + "");

                    renderer.drawText(g,
                            "" + Localization.getString(LOCSTR_BETTER_LUCKY_NEXT_TIME) + "",
                            (GameScreen.displayWidth >> 1) - (width >> 1),
                            dialog.bounds.y + (dialog.bounds.height * 3) / 2 + ScreenManager.menuFont.getLineHeight(), GameScreen.clipRect);
                }
            }


            if (stateTimer == -1) {
                int height = dialog.bounds.y + (dialog.bounds.height * 5) / 2 + ScreenManager.titleFont.getLineHeight();
                GameLogic.drawCentered(g, ScreenManager.titleFont, "" + Localization.getString(138) + "", height);
            }

        }
    }

    @Override
    public final void onEnter() {
        Application.halt();
        // If no image is found, background is null and paint fills a flat colour instead.
        background = ImageArchive.findImage("/weigh-in.png");
        // A load failure is printed only, and the screen still enters.
        try {
            weighPack.loadAllImages();
            effectsPack.loadAllImages();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Tank position in screen pixels, while the list positions below go through fixedToScreen.
        tankX = 157;
        tankY = 125;
        listX = GameScreen.fixedToScreenX(5);
        listY = GameScreen.displayHeight - numberSprites.getHeight(0) - 1;
        // This assignment replaces the one above: the list ends fixedToScreenX(5) above the bottom
        // edge.
        listY = GameScreen.displayHeight - numberSprites.getHeight(0) - GameScreen.fixedToScreenX(5);

        // fishCount must be set before the arrays below are sized from it.
        if (MenuScreen.playMode == 0) {
            fishCount = 1;
        } else {

            fishCount = 4;
        }
        scores = new int[fishCount];
        targets = new int[fishCount];
        order = new int[fishCount];
        prevOrder = new int[fishCount];
        fishLabels = new String[fishCount];

        // The totals are static, so they are zeroed on every entry.
        totalWeight = 0;
        totalPounds = 0;
        totalOunces = 0;
        if (MenuScreen.playMode == 0) {
            super.onEnter();

            usedNameMask = 0;

            // A single entrant, and currentIndex stays -1 in this flow.
            order[0] = 0;

            targets[0] = 0;
            scores[0] = 0;

            currentIndex = -1;
            catchIndex = -1;
            dialog = new TextLabel(ScreenManager.menuFont, "" + Localization.getString(374) + "");
            dialog.bounds.x = (short) ((GameScreen.displayWidth - dialog.bounds.width) >> 1);

            dropY = 0;
            frameIndex = 0;

            stateTimer = -1;
            finished = false;
        } else {
            super.onEnter();

            // Cleared so each visit draws three distinct judge names.
            usedNameMask = 0;

            // Assumes fishCount is 4; entrants start in index order.
            order[0] = 0;
            order[1] = 1;
            order[2] = 2;
            order[3] = 3;

            for (int i = 0; i < fishCount; i++) {
                targets[i] = 0;
                scores[i] = 0;
                // Entrant 0 is the player and takes a fixed label; the others draw judge names.
                fishLabels[i] = (i == 0) ? "" + Localization.getString(328) + "" : pickJudgeName();
                // Sorts each entrant's catch row before the rounds read its entries 0 to 2.
                FishManager.shellSort(FishManager.catchHistory[i], true);
            }

            currentIndex = -1;
            catchIndex = -1;
            dialog = new TextLabel(ScreenManager.menuFont, "" + Localization.getString(374) + "");
            dialog.bounds.x = (short) ((GameScreen.displayWidth - dialog.bounds.width) >> 1);

            frameIndex = 0;
        }

        // Back to -1, so the prompt shows until the first press.
        stateTimer = -1;
    }

    @Override
    public final void onExit() {
        super.onExit();

        // Drops the background and the frames of both packs; the next onEnter reloads them.
        background = null;
        try {
            weighPack.resetFrames();
            effectsPack.resetFrames();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void update() {
        super.update();
    }

    @Override
    public final void processInput() {
        // Only the first press arms stateTimer here; later presses leave it to the step code.
        if (checkKeyPressed(16) && stateTimer == -1) {
            stateTimer = 0;
        }

        // Counts calls once armed; this count drives the automatic advance in both flows.
        if (stateTimer >= 0) {
            stateTimer++;
        }


        if (MenuScreen.playMode == 0) {
            int catchWeight;

            blinkTimer -= Application.frameTime;
            if (blinkTimer <= 0) {
                blinkTimer += 1000;
            }

            /*
            
             update tank fish weight representation
            
             */
            if (catchIndex >= 0) {
                catchWeight = FishManager.catchHistory[0][catchIndex];
                int weightTier = FishManager.weightTier(catchWeight);
                if (weightTier >= 3) {
                    tankSize = tankFishLarge;
                } else if (weightTier == 2) {
                    tankSize = tankFishMedium;
                } else {
                    tankSize = tankFishSmall;
                }
            } else {
                catchWeight = 0;
            }

            /*
             * handle game input
             */
            if ((checkKeyPressed(16) && !finished) || (stateTimer > 45)) {
                if (catchIndex >= 0) {
                    finished = true;
                    stateTimer = 0;

                    // catchIndex runs from 0 to fishCaught. onFishWeighed is reported for indices
                    // 0 to fishCaught-1, and reaching fishCaught leaves the screen.
                    if (catchIndex == GameLogic.fishCaught) {

                        /*
                    
                         all catches weighed, leave the weigh-in
                    
                         */
                        GameLogic.showHighScores();
                        MenuScreen.instance.goBack(true);
                    } else {
                        // Reports the catch that is being left; the drop timer is set only for a
                        // positive weight.
                        GameApp.gameScene.onFishWeighed(catchWeight);
                        if (catchWeight > 0) {
                            pauseTimer = 400;
                        }

                        // dropY and splashFrame are reset so the next catch falls and splashes
                        // from the start.
                        catchIndex++;
                        dropY = 0;
                        splashFrame = 0;
                    }
                } else {
                    /*
                          
                     move on to the first catch
                             
                     */

                    catchIndex++;
                    dropY = 0;
                    splashFrame = 0;
                    stateTimer = 0;
                }
            }
        } else {
            // Any exception in a step is swallowed, and the next frame carries on.
            try {
                blinkTimer -= Application.frameTime;
                if (blinkTimer <= 0) {
                    blinkTimer += 1000;
                }
                /*
                 * handle game input
                 */
                if (checkKeyPressed(16) || (stateTimer > 8)) {
                    int fishIndex;
                    int catchWeight, weightTier;

                    // Reset on every attempt, so while a round is still running the step is
                    // retried every nine calls.
                    stateTimer = 0;

                    /*
                    
                     advance to next active fish, if round is finished
                    
                     */
                    if (moveTimer <= 0 && isRoundOver()) {
                        // catchIndex reaches 3 through the re-sort at the start of a fourth pass,
                        // so the final order covers all three rounds.
                        if (catchIndex == 3) {
                            // The player is entrant 0, and rank 0 is the leader.
                            int playerRank = indexOf(order, 0);
                            int playerScore = scores[0];

                            /*
                            
                             record the player's score if it makes it into the
                             hiscore table
                            
                             */
                            ScoreTable scoreTable = GameApp.hiscores;
                            // findRank gives the first table row the player's score strictly beats
                            // in category 0, or -1 if none. insertScore overwrites the last row
                            // and re-sorts, and saveAll then stores the table.
                            if (scoreTable != null && scoreTable.findRank(0, playerScore) != -1) {
                                scoreTable.insertScore(0, playerScore, "" + Localization.getString(321) + "");
                                GameApp.saveAll();
                            }

                            /*
                    
                             hand out awards for the player's final rank
                    
                             */
                            CompetitionScreen.setRank(playerRank);

                            MenuScreen.instance.goBack(true);
                        } else {
                            /*
                    
                             update the active fish
                    
                             */
                            currentIndex = (currentIndex + 1) % fishCount;

                            fishIndex = order[currentIndex];

                            /*
                    
                             at the start of each round, recompute rankings
                    
                             */
                            if (currentIndex == 0) {
                                // Each lap moves to the next catch for every entrant.
                                catchIndex++;

                                // Snapshot of the old ranking so paint can slide rows from it.
                                for (int i = 0; i < prevOrder.length; i++) {
                                    prevOrder[i] = order[i];
                                }

                                /*
                    
                                 sort weigh-in list
                    
                                 */
                                boolean changed = false;
                                // Bubble sort, heaviest first. The strict < keeps tied entrants in
                                // their earlier order: scores {30, 45, 45, 10} with order {0, 1,
                                // 2, 3} end as {1, 2, 0, 3}. Scores still hold the previous
                                // rounds' totals here.
                                boolean swapped = false;
                                do {
                                    swapped = false;
                                    for (int i = 0; i < (fishCount - 1); i++) {
                                        int p = order[i];
                                        int q = order[i + 1];

                                        if (scores[p] < scores[q]) {
                                            int t = order[i];
                                            order[i] = order[i + 1];
                                            order[i + 1] = t;
                                            changed = true;
                                            swapped = true;
                                        }
                                    }
                                } while (swapped);
                                // The entrant weighed first is the new leader.
                                fishIndex = order[currentIndex];

                                /*
                    
                                 initialize animation timers if necessary
                    
                                 */
                                if (changed) {
                                    // A change starts a 1000 ms slide, which paint drains.
                                    moveTimer = 1000;
                                }

                                /*
                    
                                 accumulate new weigh targets
                    
                                 */
                                if (catchIndex != -1 && catchIndex < 3) {
                                    for (int i = 0; i < fishCount; i++) {
                                        targets[i] += FishManager.catchHistory[i][catchIndex];
                                    }
                                }
                            }

                            /*
                    
                             update the weight of the fish being tossed
                    
                             */
                            if (catchIndex < 3) {
                                catchWeight = FishManager.catchHistory[fishIndex][catchIndex];
                                weightTier = FishManager.weightTier(
                                        catchWeight);

                                // Reported once for every entrant's catch in every round,
                                // including zero weights.
                                GameApp.gameScene.onFishWeighed(catchWeight);

                                if (weightTier >= 3) {
                                    tankSize = tankFishLarge;
                                } else if (weightTier == 2) {
                                    tankSize = tankFishMedium;
                                } else {
                                    tankSize = tankFishSmall;
                                }

                                /*
                    
                                 start the drop animation if the score still has to tick up
                    
                                 */
                                if (targets[fishIndex] > scores[fishIndex]) {
                                    pauseTimer = 400;
                                }

                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
