/*
 * Runs a pool of ten sprite effects, a static field of thirty falling particles, two pulsing
 * coloured squares and a row-by-row rippled image draw. Each effect type indexes a frame set from
 * one image archive and the static per-type tables. Spawn methods claim the lowest free slot, and
 * update advances frame timers by Application.frameAdvance and loops, reverses or frees each slot.
 * drawLayer then renders the live slots of a chosen layer. Splash types 5 to 7 share the
 * splashActive flag, which blocks new splashes until clearSplash runs. The archive, particle
 * arrays and tick are static, so every instance shares them.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import unnamed.FrameSet;
import unnamed.GameScreen;
import unnamed.ImageArchive;
import unnamed.ImageFilters;

public final class EffectSystem {
    private static ImageArchive effectSheet;
    /**
     * Per-type {x, y} alignment codes read by drawLayer: 0 centres the sprite on the point, 2 puts
     * its right or bottom edge there, and any other value leaves its top-left corner there.
     */
    private static int[][] anchorAlign;
    /**
     * Per-type flag; when true, update restarts or reverses the animation at its end instead of
     * freeing the slot.
     */
    private static boolean[] loopable;
    /**
     * Per-type frame duration in frameAdvance units; spawn copies it into both timeLeft and
     * frameTime, so each frame of a type-0 effect lasts 5000.
     */
    private static int[] lifetimes;
    /**
     * Shared output buffer for the hook projection in update.
     */
    private static int[] scratch;
    /**
     * Time accumulated from Application.frameTime that picks which of two particle frames is
     * shown.
     */
    private static int tick;
    // 16.16 fixed-point particle positions and velocities
    private static int[][] positions;
    private static int[][] velocities;
    /**
     * Frame sets indexed by effect type in spriteNames order; an entry may be null, and update and
     * drawLayer then skip animation and drawing for that type.
     */
    private FrameSet[] sprites;
    private String[] spriteNames;
    /**
     * True from a splash spawn (types 5 to 7) until clearSplash; while set, spawn refuses further
     * splash types.
     */
    public boolean splashActive;
    /**
     * Set by drawLayer to whether the last splash slot it processed was drawn.
     */
    public boolean splashVisible;
    /**
     * The ten slots are parallel arrays indexed by slot; posX and posY are the points drawLayer
     * draws at.
     */
    private int[] posX;
    private int[] posY;
    private int[] type;
    /**
     * Slot in-use flag: 0 is free, nonzero is live. Freed slots keep their old type and other
     * values.
     */
    private int[] active;
    private int[] frame;
    /**
     * Time left on the current frame; update counts it down by Application.frameAdvance.
     */
    private int[] timeLeft;
    private int[] frameTime;
    /**
     * Animation direction; only the ping-pong catch types ever set it false.
     */
    private boolean[] forward;
    /**
     * Splash loop counter: drawLayer hides a splash while it is 10 or less, and update spawns type
     * 2 when it reaches exactly 10.
     */
    private int[] value;
    /**
     * Layer matched by drawLayer; spawn sets 0 and stop moves one catch effect to 1.
     */
    private int[] layer;
    /**
     * Fish index whose projected point the slot follows, or -1 for a fixed position.
     */
    private int[] anchorIndex;
    /**
     * 24-bit phase for the row ripple in drawTiled; it carries over between calls.
     */
    private int ripplePhase;
    private int[] anchorPos;
    /**
     * 16.16 fractions of full size for the two squares in drawRings; starting half a cycle apart
     * keeps their sizes different.
     */
    private int phaseA;
    private int phaseB;
    /**
     * Colour cycle for drawRings; colorIndex steps to the next entry each time phaseA wraps.
     */
    private int[] colors;
    private int colorIndex;

    public EffectSystem() {
        this.sprites = new FrameSet[15];
        this.spriteNames = new String[]{"ripple-big", "ripple-small", "splash-medium", "splash-big-left", "splash-big-right", "fish-head-splash-big", "fish-head-splash-mid", "fish-head-splash-small", "money-shot-small", "money-shot-med", "money-shot-large", "money-shot-vlarge", "bubble-small", "bubble-medium", "bubble-large"};
        this.splashActive = false;
        this.splashVisible = false;
        this.posX = new int[10];
        this.posY = new int[10];
        this.type = new int[10];
        this.active = new int[10];
        this.frame = new int[10];
        this.timeLeft = new int[10];
        this.frameTime = new int[10];
        this.forward = new boolean[10];
        this.value = new int[10];
        this.layer = new int[10];
        this.anchorIndex = new int[10];
        this.ripplePhase = FixedMath.parseFixed("0.71");
        this.anchorPos = new int[4];
        this.phaseA = 0;
        this.phaseB = 32768;
        this.colors = new int[]{16711680, 16711808, 16711935, 8388863, 255, 255, 8388863, 16711935, 16711808};
        this.colorIndex = 0;
        // Reassigns the shared static sheet, so every new instance reloads it, and
        // releaseResources and loadResources act on the newest sheet.
        EffectSystem.effectSheet = new ImageArchive("/effects.is", false);
        // Frame sets are looked up by name, so sprites[i] matches spriteNames[i] and the type
        // number indexes both.
        for (int i = 0; i < 15; ++i) {
            this.sprites[i] = EffectSystem.effectSheet.getFrameSet(this.spriteNames[i]);
        }
        for (int i = 0; i < 10; ++i) {
            this.frame[i] = 0;
            this.timeLeft[i] = 0;
            // Defaults only; spawn overwrites these from lifetimes before a slot is used.
            this.frameTime[i] = 7500;
            this.forward[i] = true;
        }
        // Slots are already zero from allocation; clearAll marks them free explicitly.
        this.clearAll();
    }

    /**
     * Puts particle n at a random x across the screen and a random y between 16 pixels and one
     * screen height above the top edge, in 16.16 (1048576 is 16 << 16). Velocity x lies between
     * -16.0 and 16.0 and y between 24.0 and 40.0, so particles drift sideways and fall down the
     * screen.
     */
    private static void resetParticle(final int n) {
        EffectSystem.positions[n][0] = FishManager.randomInt(0, (GameScreen.displayWidth < 0) ? (-(-GameScreen.displayWidth << 16)) : (GameScreen.displayWidth << 16));
        EffectSystem.positions[n][1] = -FishManager.randomInt(1048576, (GameScreen.displayHeight < 0) ? (-(-GameScreen.displayHeight << 16)) : (GameScreen.displayHeight << 16));
        EffectSystem.velocities[n][0] = FishManager.randomInt(-1048576, 1048576);
        EffectSystem.velocities[n][1] = FishManager.randomInt(1572864, 2621440);
    }

    /**
     * Takes the lowest free slot, and the effect is dropped if all ten are busy. While
     * splashActive is set, types 5 to 7 fail the check for every slot, so a second splash cannot
     * start until the flag is cleared.
     */
    private void spawn(final int type, final int posX, final int posY, final int anchorIndex) {
        for (int i = 0; i < this.active.length; ++i) {
            if (!this.splashActive || (type != 5 && type != 6 && type != 7)) {
                if (this.active[i] == 0) {
                    this.active[i] = 1;
                    this.posX[i] = posX;
                    this.posY[i] = posY;
                    this.type[i] = type;
                    this.frame[i] = 0;
                    // The per-type lifetime is the duration of each frame, reloaded by update
                    // after every frame step.
                    this.timeLeft[i] = EffectSystem.lifetimes[type];
                    this.frameTime[i] = EffectSystem.lifetimes[type];
                    this.forward[i] = true;
                    this.layer[i] = 0;
                    this.anchorIndex[i] = anchorIndex;
                    // Type-specific setup runs only when the frame set exists; the slot is claimed
                    // either way.
                    if (this.sprites[type] != null) {
                        switch (type) {
                            case 5:
                            case 6:
                            case 7: {
                                this.splashActive = true;
                                this.splashVisible = false;
                                this.value[i] = FishManager.randomInt(10, 20);
                                break;
                            }
                            case 3:
                            case 4: {
                                // Types 3 and 4 start at a random frame within sprite 3's frame
                                // range.
                                this.frame[i] = FishManager.randomInt(0, this.sprites[3].frameCount - 1);
                                break;
                            }
                        }
                    }
                    // Stop after filling one slot.
                    break;
                }
            }
        }
    }

    /**
     * Moves and draws all 30 particles, adding velocity times Application.frameAdvance as a 16.16
     * product. Particle i draws array[i & 3], so array needs at least four frame sets; without
     * resetParticles all particles start at the origin, as the static arrays are zero-filled.
     */
    public static void drawParticles(final Graphics ag, final FrameSet[] array) {
        // tick wraps to 0 once above 500, and frame 1 is drawn while it is above 250, so the
        // particles flip between two frames.
        EffectSystem.tick += Application.frameTime;
        if (EffectSystem.tick > 500) {
            EffectSystem.tick = 0;
        }
        for (int i = 0; i < 30; ++i) {
            final int[] array2 = EffectSystem.positions[i];
            final int n = 0;
            array2[n] += (((EffectSystem.velocities[i][0] ^ Application.frameAdvance) & 0x8000000) != 0x0) ? (-(int)((long)(-EffectSystem.velocities[i][0]) * Application.frameAdvance >> 16)) : ((int)((long)EffectSystem.velocities[i][0] * Application.frameAdvance >> 16));
            final int[] array3 = EffectSystem.positions[i];
            final int n2 = 1;
            array3[n2] += (((EffectSystem.velocities[i][1] ^ Application.frameAdvance) & 0x8000000) != 0x0) ? (-(int)((long)(-EffectSystem.velocities[i][1]) * Application.frameAdvance >> 16)) : ((int)((long)EffectSystem.velocities[i][1] * Application.frameAdvance >> 16));
            // A particle more than 8 pixels past the left, right or bottom edge (-524288 is -8 <<
            // 16) is respawned above the screen; there is no top check because new particles start
            // above it.
            if (EffectSystem.positions[i][0] < -524288 || EffectSystem.positions[i][0] > ((GameScreen.displayWidth + 8 < 0) ? (-(-(GameScreen.displayWidth + 8) << 16)) : (GameScreen.displayWidth + 8 << 16)) || EffectSystem.positions[i][1] > ((GameScreen.displayHeight + 8 < 0) ? (-(-(GameScreen.displayHeight + 8) << 16)) : (GameScreen.displayHeight + 8 << 16))) {
                resetParticle(i);
            }
            // Positions convert to pixels truncating toward zero: -98304 (-1.5) gives -1, not the
            // -2 a plain shift would give.
            array[i & 0x3].draw(ag, (EffectSystem.tick > 250) ? 1 : 0, (EffectSystem.positions[i][0] < 0) ? (-(-EffectSystem.positions[i][0] >> 16)) : (EffectSystem.positions[i][0] >> 16), (EffectSystem.positions[i][1] < 0) ? (-(-EffectSystem.positions[i][1] >> 16)) : (EffectSystem.positions[i][1] >> 16));
        }
    }

    /**
     * Scatters all particles above the screen and restarts the frame timer.
     */
    public static void resetParticles() {
        for (int i = 0; i < 30; ++i) {
            resetParticle(i);
        }
        EffectSystem.tick = 0;
    }

    /**
     * effectSheet starts null, so this throws if no EffectSystem has been constructed.
     */
    public static void releaseResources() {
        EffectSystem.effectSheet.resetFrames();
    }

    public static void loadResources() {
        EffectSystem.effectSheet.loadAllImages();
    }

    /**
     * Frees every slot whose type is 5 to 7, live or not, and allows a new splash; does nothing
     * while no splash is active.
     */
    public final void clearSplash() {
        if (this.splashActive) {
            for (int length = this.active.length, i = 0; i < length; ++i) {
                switch (this.type[i]) {
                    case 5:
                    case 6:
                    case 7: {
                        this.active[i] = 0;
                        break;
                    }
                }
            }
            this.splashActive = false;
        }
    }

    /**
     * fishIndex must be valid for FishManager.fishPositions, because update reprojects from it
     * every frame.
     */
    public final void spawnAnchored(final int effectType, final int fishIndex) {
        // Starts at the fish's projected point; update keeps it following that fish.
        GameLogic.projectLinePoint(this.anchorPos, FishManager.fishPositions[fishIndex]);
        this.spawn(effectType, this.anchorPos[0], this.anchorPos[1], fishIndex);
    }

    /**
     * Anchor -1 keeps the effect at (x, y), though update still moves types 5 to 11 to the hook.
     */
    public final void spawnAt(final int effectType, final int x, final int y) {
        this.spawn(effectType, x, y, -1);
    }

    /**
     * Fills two centred squares with sides max * phase / 65536, larger first so the smaller shows
     * on top. Each call advances both phases by 1000 regardless of frame time, so phaseA wraps on
     * the 66th call and phaseB first wraps on the 33rd.
     */
    public final void drawRings(final Graphics ag) {
        final int width = GameScreen.displayWidth;
        final int height = GameScreen.displayHeight;
        final int n3 = width >> 1;
        final int n4 = height >> 1;
        // Both rings are squares sized by the larger screen side
        final int max = (width > height) ? width : height;
        // Example: width 240, height 320, phaseA 32768 gives a 160-pixel square drawn from (40,
        // 80).
        final int n5 = (((this.phaseA ^ max) & 0x8000000) != 0) ? (-(int)((long)(-max) * this.phaseA >> 16)) : ((int)((long)max * this.phaseA >> 16));
        final int n6 = (((this.phaseA ^ max) & 0x8000000) != 0) ? (-(int)((long)(-max) * this.phaseA >> 16)) : ((int)((long)max * this.phaseA >> 16));
        final int n7 = (((this.phaseB ^ max) & 0x8000000) != 0) ? (-(int)((long)(-max) * this.phaseB >> 16)) : ((int)((long)max * this.phaseB >> 16));
        final int n8 = (((this.phaseB ^ max) & 0x8000000) != 0) ? (-(int)((long)(-max) * this.phaseB >> 16)) : ((int)((long)max * this.phaseB >> 16));
        final int length = this.colors.length;
        final int colorA = this.colors[this.colorIndex];
        // colorB is the previous entry, wrapping from 0 to the last, so the phaseB square keeps
        // the colour phaseA's square had before its last wrap.
        int prevIndex = this.colorIndex - 1;
        if (prevIndex < 0) {
            prevIndex = length - 1;
        }
        final int colorB = this.colors[prevIndex];
        if (this.phaseA < this.phaseB) {
            // blendColor gets the phase, the square's colour and a base: the outer square uses 0
            // and the inner square uses the outer colour.
            final int outerColor = ImageFilters.blendColor(this.phaseB, colorB, 0);
            final int innerColor = ImageFilters.blendColor(this.phaseA, colorA, outerColor);
            ImageFilters.setArgbColor(ag, outerColor);
            ag.fillRect(n3 - (n7 >> 1), n4 - (n8 >> 1), n7, n8);
            ImageFilters.setArgbColor(ag, innerColor);
            ag.fillRect(n3 - (n5 >> 1), n4 - (n6 >> 1), n5, n6);
        }
        else {
            final int outerColor = ImageFilters.blendColor(this.phaseA, colorA, 0);
            final int innerColor = ImageFilters.blendColor(this.phaseB, colorB, outerColor);
            ImageFilters.setArgbColor(ag, outerColor);
            ag.fillRect(n3 - (n5 >> 1), n4 - (n6 >> 1), n5, n6);
            ImageFilters.setArgbColor(ag, innerColor);
            ag.fillRect(n3 - (n7 >> 1), n4 - (n8 >> 1), n7, n8);
        }
        this.phaseA += 1000;
        // The colour advances only on a wrap; the mask below brings phaseA back into 0..65535.
        if (this.phaseA >= 65536) {
            ++this.colorIndex;
            if (this.colorIndex >= length) {
                this.colorIndex = 0;
            }
        }
        this.phaseA &= 0xFFFF;
        this.phaseB += 1000;
        this.phaseB &= 0xFFFF;
    }

    /**
     * Draws live slots of one layer at their current frame, offsetting the point by frame 0's size
     * per anchorAlign. Example: a centred effect 32 pixels wide at posX 100 draws from x 84.
     */
    public final void drawLayer(final Graphics ag, final int layerIndex) {
        for (int i = 0; i < this.active.length; ++i) {
            if (this.active[i] != 0 && this.layer[i] == layerIndex) {
                final int effectType = this.type[i];
                FrameSet set = this.sprites[effectType];
                int x = this.posX[i];
                int y = this.posY[i];
                if (set != null) {
                    final int alignX = EffectSystem.anchorAlign[effectType][0];
                    final int alignY = EffectSystem.anchorAlign[effectType][1];
                    if (alignX == 0) {
                        x -= set.getWidth(0) >> 1;
                    }
                    else if (alignX == 2) {
                        x -= set.getWidth(0);
                    }
                    if (alignY == 0) {
                        y -= set.getHeight(0) >> 1;
                    }
                    else if (alignY == 2) {
                        y -= set.getHeight(0);
                    }
                }
                switch (effectType) {
                    case 5:
                    case 6:
                    case 7: {
                        // Splashes are skipped while value is 10 or less.
                        if (this.value[i] <= 10) {
                            this.splashVisible = false;
                            set = null;
                            break;
                        }
                        this.splashVisible = true;
                        break;
                    }
                    case 11: {
                        // Catch types 8 to 11 draw raised by GameScreen.fixedToScreenY(4).
                        y -= GameScreen.fixedToScreenY(4);
                        break;
                    }
                    case 8:
                    case 9:
                    case 10: {
                        y -= GameScreen.fixedToScreenY(4);
                        break;
                    }
                }
                if (set != null) {
                    set.draw(ag, this.frame[i], x, y);
                }
            }
        }
    }

    // Draws the image row by row, each row clipped and shifted vertically by a sine ripple
    public final void drawTiled(final Graphics ag, final Image bitmapImage, final int n, int n2, final int n3, final int n4, final boolean b) {
        // A local copy, so the per-row step of n4 leaves the stored phase unchanged.
        int ripplePhase = this.ripplePhase;
        for (int i = 0; i < bitmapImage.getHeight(); ++i) {
            final int varSin = FixedMath.parseFixed("2.0");
            // The sine scaled by 2.0, truncated to whole pixels, is this row's vertical offset.
            final int n5 = (((FixedMath.sin(ripplePhase) ^ varSin) & 0x8000000) != 0) ? (-(int)((long)(-FixedMath.sin(ripplePhase)) * varSin >> 16)) : ((int)((long)FixedMath.sin(ripplePhase) * varSin >> 16));
            final int n6 = (n5 < 0) ? (-(-n5 >> 16)) : (n5 >> 16);
            // Clipping to the single screen row n2 + n3 + i while drawing the whole image shifted
            // by the offset shows image row i minus the offset there, so each row samples a
            // slightly different source row.
            ag.setClip(0, n2 + n3 + i, GameScreen.displayWidth, 1);
            ag.drawImage(bitmapImage, n, n6 + (n2 + n3), Graphics.TOP | Graphics.LEFT);
            ripplePhase = (ripplePhase + n4 & 0xFFFFFF);
        }
        // When b is true the stored phase stays put and the ripple holds still; otherwise it moves
        // by 50 * frameAdvance (3276800 is 50.0 in 16.16).
        if (!b) {
            this.ripplePhase += ((((3276800 ^ Application.frameAdvance) & 0x8000000) != 0) ? (-(int)(-3276800L * Application.frameAdvance >> 16)) : ((int)(3276800L * Application.frameAdvance >> 16)));
            this.ripplePhase &= 0xFFFFFF;
        }
        // Restores a full-screen clip for later drawing.
        ag.setClip(0, 0, GameScreen.displayWidth, GameScreen.displayHeight);
    }

    /**
     * Moves only the first live catch effect (types 8 to 11) onto layer 1; later ones stay on
     * layer 0.
     */
    public final void stop() {
        for (int i = 0; i < this.active.length; ++i) {
            if (this.active[i] != 0 && this.type[i] >= 8 && this.type[i] <= 11) {
                this.layer[i] = 1;
                break;
            }
        }
    }

    public final void spawnCatch(final int species, final int x, final int y) {
        // Species 2 gives type 9, 3 or 4 gives type 10, 5 gives type 11, and anything else gives 8.
        // Anchor 0 is overridden by the hook projection in update.
        int effectType = 8;
        switch (species) {
            case 2: {
                effectType = 9;
                break;
            }
            case 3:
            case 4: {
                effectType = 10;
                break;
            }
            case 5: {
                effectType = 11;
                break;
            }
        }
        this.spawn(effectType, x, y, 0);
    }

    /**
     * Frees every slot but leaves splashActive as it is, so a new splash stays blocked until
     * clearSplash runs.
     */
    public final void clearAll() {
        for (int i = 0; i < this.active.length; ++i) {
            this.active[i] = 0;
        }
    }

    public final void spawnSplash(final int species, final int x, final int y) {
        // Species 4 or 5 gives type 5, 2 or 3 gives type 6, and anything else gives 7.
        int effectType = 7;
        switch (species) {
            case 4:
            case 5: {
                effectType = 5;
                break;
            }
            case 2:
            case 3: {
                effectType = 6;
                break;
            }
        }
        // Splashes get no fish anchor; update places them at the hook.
        this.spawn(effectType, x, y, -1);
    }

    /**
     * Advances each live slot's frame timer and steps the frame when it runs out, at most one step
     * per call. Past the end, splashes restart at frame 0, catch types reverse and other types are
     * freed. Types 5 to 11 are then moved to the projected hook position.
     */
    public final void update() {
        for (int i = 0; i < this.active.length; ++i) {
            if (this.active[i] != 0) {
                final int effectType = this.type[i];
                final FrameSet set = this.sprites[effectType];
                if (set != null) {
                    int ended = 0;
                    // Anchored effects follow their fish before timing.
                    if (this.anchorIndex[i] != -1) {
                        GameLogic.projectLinePoint(this.anchorPos, FishManager.fishPositions[this.anchorIndex[i]]);
                        this.posX[i] = this.anchorPos[0];
                        this.posY[i] = this.anchorPos[1];
                    }
                    // Clamped at 0, so an oversized frameAdvance still ends only the current
                    // frame.
                    this.timeLeft[i] = ((this.timeLeft[i] - Application.frameAdvance < 0) ? 0 : (this.timeLeft[i] - Application.frameAdvance));
                    if (this.timeLeft[i] <= 0) {
                        // Reloads the full frame duration; the catch-type branch below may replace
                        // it.
                        this.timeLeft[i] = this.frameTime[i];
                        if (this.forward[i]) {
                            ++this.frame[i];
                            if (this.frame[i] >= set.frameCount) {
                                ended = 1;
                            }
                        }
                        else {
                            --this.frame[i];
                            if (this.frame[i] < 0) {
                                ended = 1;
                            }
                        }
                        if (ended != 0) {
                            if (EffectSystem.loopable[effectType]) {
                                boolean pingPong = false;
                                switch (effectType) {
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11: {
                                        pingPong = true;
                                        // Catch effects then wait 5000 to 10000 before their next
                                        // step.
                                        this.timeLeft[i] = FishManager.randomInt(5000, 10000);
                                        break;
                                    }
                                }
                                if (pingPong) {
                                    // Reversal skips the end frame: with 4 frames, forward reaches
                                    // 4 and resumes at 2, so frames run 0 1 2 3 2 1 0 1 2 3.
                                    if (this.forward[i]) {
                                        this.frame[i] -= 2;
                                        this.frame[i] = ((this.frame[i] > 0) ? this.frame[i] : 0);
                                        this.forward[i] = false;
                                    }
                                    else {
                                        this.frame[i] += 2;
                                        this.frame[i] = ((this.frame[i] < set.frameCount - 1) ? this.frame[i] : (set.frameCount - 1));
                                        this.forward[i] = true;
                                    }
                                }
                                else {
                                    this.frame[i] = 0;
                                }
                                switch (effectType) {
                                    case 5:
                                    case 6:
                                    case 7: {
                                        // Each splash loop decrements value and re-rolls it to
                                        // 15..20 at 0; reaching exactly 10 spawns type 2 here,
                                        // after which drawLayer hides the splash until the
                                        // re-roll.
                                        if (--this.value[i] <= 0) {
                                            this.value[i] = FishManager.randomInt(15, 20);
                                        }
                                        if (this.value[i] == 10) {
                                            this.spawnAt(2, this.posX[i], this.posY[i]);
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            else {
                                // A freed type 2 spawns type 0 in its place, which may reuse this
                                // slot or take a later one that this same pass then advances.
                                this.active[i] = 0;
                                if (effectType == 2) {
                                    this.spawnAt(0, this.posX[i], this.posY[i]);
                                }
                            }
                        }
                    }
                }
                // Runs even when the frame set is missing or the slot was just freed, and
                // overrides any fish anchor for types 5 to 11.
                switch (effectType) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        GameLogic.projectLinePoint(EffectSystem.scratch, GameLogic.hookPosition);
                        this.posX[i] = EffectSystem.scratch[0];
                        this.posY[i] = EffectSystem.scratch[1];
                        // In game states 7 and 8 the effect also moves with
                        // GameApp.gameScene.bobOffset.
                        if (GameLogic.gameState.state == 8 || GameLogic.gameState.state == 7) {
                            this.posY[i] += GameApp.gameScene.bobOffset;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    static {
        effectSheet = null;
        // Per-type tables in spriteNames order: splashes (5 to 7) are centred on x with the bottom
        // at y, catch types (8 to 11) have their top at y, the rest are centred, and only 5 to 11
        // loop.
        anchorAlign = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 2}, {0, 2}, {0, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 0}, {0, 0}, {0, 0}};
        loopable = new boolean[]{false, false, false, false, false, true, true, true, true, true, true, true, false, false, false};
        lifetimes = new int[]{5000, 5000, 7500, 7500, 7500, 7500, 7500, 7500, 7500, 7500, 7500, 7500, 10000, 10000, 10000};
        scratch = new int[4];
        EffectSystem.tick = 0;
        // Zero-filled until resetParticles scatters them.
        EffectSystem.positions = new int[30][2];
        EffectSystem.velocities = new int[30][2];
    }
}
