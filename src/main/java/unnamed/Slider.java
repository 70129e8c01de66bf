/*
 * A one-row GridLayout pairing a FlowContainer track with a 12-wide ProgressBar knob that shows
 * the scroll position. update sizes both to the slider, sets the knob's range from the track's
 * content height and lays them out through the grid. adjustValue scrolls and clamps the track from
 * drag input, and the knob value is kept equal to the negated scroll. processInput collapses the
 * knob column when the knob did not paint and restores it when it did.
 */
package unnamed;

public final class Slider extends GridLayout {
    public FlowContainer track;
    public ProgressBar knob;

    public Slider() {
        super(1);
        this.track = new FlowContainer();
        this.knob = new ProgressBar();
        super.setRow(0, 2, -1);
        super.setCell(0, 0, this.track, 1, 0);
        super.setCell(0, 1, this.knob, -1, 0);
    }

    public final void adjustValue(int dragX, int dragY) {
        // A press within the 12-wide knob column scales the step by content height over visible
        // height; elsewhere the track moves by dragY. E.g. max 400, visible 100, dragY 5 moves 20.
        if (dragX - this.knob.bounds.x < 0 || dragX - this.knob.bounds.x >= 12) {
            this.track.scrollY -= dragY;
        } else {
            this.track.scrollY += (this.knob.max * dragY) / this.knob.visible;
        }
        // Content overflow past the visible height, never below 0. scrollY is held between -h and
        // -contentBounds.y.
        int h = this.track.contentBounds.height - this.track.bounds.height < 0 ? 0 : this.track.contentBounds.height - this.track.bounds.height;
        this.track.scrollY = this.track.scrollY < (-h) ? -h : this.track.scrollY > (-this.track.contentBounds.y) ? -this.track.contentBounds.y : this.track.scrollY;
        // scrollOffset holds scrollY in 16.16 fixed point with its sign kept; e.g. -3 becomes
        // -196608.
        this.track.scrollOffset = this.track.scrollY < 0 ? -(-this.track.scrollY << 16) : this.track.scrollY << 16;
        this.knob.setValue(-this.track.scrollY);
    }

    @Override
    public final void onEnter() {
        super.onEnter();
        this.knob.setValue(-this.track.scrollY);
    }

    @Override
    public final void update() {
        this.track.bounds.width = this.bounds.width;
        this.track.bounds.height = this.bounds.height;
        this.track.update();
        this.knob.bounds.width = 12;
        this.knob.bounds.height = this.bounds.height;
        this.knob.visible = this.bounds.height;
        this.knob.max = this.track.contentBounds.height;
        super.update();
        // Updated again after super.update so the track's layout uses what the grid assigned.
        this.track.update();
    }

    @Override
    public final void processInput() {
        super.processInput();
        this.knob.setValue(-this.track.scrollY);
        if (!this.knob.painted && this.spans[0][1] != 0) {
            this.spans[0][1] = 0;
            update();
        } else if (this.knob.painted && this.spans[0][1] == 0) {
            this.spans[0][1] = -1;
            update();
        }
    }
}
