/*
 * A vertical menu screen of ChildLayer items: update stacks the visible items in a column, paint
 * draws the non-hidden ones, and the selection moves with key presses or with two hits at one
 * vertical position. Moving the selection skips inactive or hidden items, wraps around at both
 * ends and stops after twice the item count steps. Activating an item hands it to the owning
 * scene's handleCommand, replaces Screen.softKeys with two empty slots and changes screen when the
 * item has an owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

public final class MenuPanel extends Screen {
    public int selectedIndex = 0;
    /**
     * Bit 1 centres each item, bit 512 right-aligns it, and otherwise items share one left edge
     * that centres the widest.
     */
    public int alignFlags = 1;
    public Vector items = new Vector();

    public MenuPanel() {
        super((byte) 0);
    }

    /**
     * Does nothing when the selected item is inactive.
     */
    private void activateSelected() {
        ChildLayer c = (ChildLayer) this.items.elementAt(this.selectedIndex);
        if (c.active) {
            c.scene.owner.handleCommand(c.scene, c);
            Screen.softKeys = new Region[2];
            if (c.owner != null) {
                c.scene.owner.changeScreen(c.owner, true);
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            ChildLayer childLayer = (ChildLayer) this.items.elementAt(i);
            if (!childLayer.hidden) {
                childLayer.paint(g);
            }
        }
    }

    /**
     * Sets the back-reference through which activateSelected reaches the owner.
     */
    public final void addItem(ChildLayer c) {
        this.items.addElement(c);
        c.scene = this;
    }

    /**
     * Edges are exclusive: an item at y 40 with height 20 matches pos 41 to 59 only.
     */
    public final boolean triggerAt(int pos) {
        boolean processed = false;
        for (int i = 0; i < this.items.size(); i++) {
            ChildLayer c = (ChildLayer) this.items.elementAt(i);
            // The hit test is on the vertical axis, kept in bounds.y. A first hit selects an item,
            // and a second hit on the selected one activates it. Every overlapping item is
            // handled.
            if (c.active && !c.hidden && c.bounds.y < pos && c.bounds.y + c.bounds.height > pos) {
                if (this.selectedIndex == i) {
                    System.out.println(new StringBuffer().append("execute i=").append(i).toString());
                    activateSelected();
                } else {
                    this.selectedIndex = i;
                }
                processed = true;
            }
        }
        return processed;
    }

    @Override
    public final void onEnter() {
        // Decremented first so the loop's first increment lands on the current index, keeping the
        // selection when it is selectable and otherwise moving to the next selectable item.
        this.selectedIndex--;
        int count = this.items.size() << 1;
        ChildLayer c;
        do {
            this.selectedIndex++;
            // Wraps into range; with 5 items, -1 becomes 4 and 5 becomes 0.
            while (this.selectedIndex < 0) {
                this.selectedIndex += (this.items.size() - 1) + 1;
            }
            while (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex -= (this.items.size() - 1) + 1;
            }
            c = (ChildLayer) this.items.elementAt(this.selectedIndex);
        } while (--count > 0 && (!c.active || c.hidden));
        // Measured before update so the layout uses current sizes.
        for (int j = 0; j < this.items.size(); j++) {
            ((ChildLayer) this.items.elementAt(j)).measure();
        }
        update();
    }

    @Override
    public final void onExit() {
    }

    @Override
    public final void update() {
        int y;
        int i;
        int size = this.items.size();
        int currentY = 0;
        short w = 0;
        int count = 0;
        int index = 0;
        while (index < size) {
            ChildLayer c = (ChildLayer) this.items.elementAt(index);
            if (!c.hidden) {
                currentY += c.bounds.height;
                w = c.bounds.width > w ? c.bounds.width : w;
                count++;
            }
            index++;
        }
        // The gap is the smaller of the scaled 20 and the free height shared among count plus one
        // gaps; e.g. free height 80 with 3 visible items gives 80 / 4 = 20 before the cap. No
        // visible items still divides by 1.
        int spacing = GameScreen.fixedToScreenY(20) < (this.bounds.height - currentY) / (count + 1) ? GameScreen.fixedToScreenY(20) : (this.bounds.height - currentY) / (count + 1);
        y = spacing;
        for (i = 0; i < size; i++) {
            ChildLayer c = (ChildLayer) this.items.elementAt(i);
            if (!c.hidden) {
                Rect r = c.bounds;
                // With bounds x 0 and width 100, a 40-wide item sits at 30 when centred and at 60
                // when right-aligned; in the last mode a widest item of 60 puts every item at 20.
                if ((this.alignFlags & 1) != 0) {
                    r.x = (short) (this.bounds.x + ((this.bounds.width - r.width) / 2));
                } else if ((this.alignFlags & 512) != 0) {
                    r.x = (short) (this.bounds.x + (this.bounds.width - r.width));
                } else {
                    r.x = (short) (this.bounds.x + ((this.bounds.width - w) / 2));
                }
                // r.y is the vertical position; items stack downward starting one gap below the
                // top.
                r.y = (short) (this.bounds.y + y);
                y += r.height + spacing;
            }
        }
    }

    @Override
    public final void processInput() {
        // Key code 1 steps backwards with the same wraparound search, 8 steps forward, and 32768
        // or 16 activates the selection.
        if (Screen.checkKeyPressed(1)) {
            int count = this.items.size() << 1;
            ChildLayer c;
            do {
                this.selectedIndex--;
                while (this.selectedIndex < 0) {
                    this.selectedIndex += (this.items.size() - 1) + 1;
                }
                while (this.selectedIndex > this.items.size() - 1) {
                    this.selectedIndex -= (this.items.size() - 1) + 1;
                }
                c = (ChildLayer) this.items.elementAt(this.selectedIndex);
            } while (--count > 0 && (!c.active || c.hidden));
        } else if (Screen.checkKeyPressed(8)) {
            selectNext();
        } else if (Screen.checkKeyPressed(32768) || Screen.checkKeyPressed(16)) {
            activateSelected();
        }
    }

    public final void selectNext() {
        int count = this.items.size() << 1;
        ChildLayer c;
        do {
            this.selectedIndex++;
            while (this.selectedIndex < 0) {
                this.selectedIndex += (this.items.size() - 1) + 1;
            }
            while (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex -= (this.items.size() - 1) + 1;
            }
            c = (ChildLayer) this.items.elementAt(this.selectedIndex);
        } while (--count > 0 && (!c.active || c.hidden));
    }
}
