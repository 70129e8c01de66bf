/*
 * Shows one string through a TextRenderer, sized to the rendered width and the renderer's line
 * height. The text is uppercased once at construction for uppercase-only fonts, and paint restores
 * a dirty clip before drawing at the label's position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {
    private TextRenderer renderer;
    private int state = 0;
    private String text;
    private boolean visible = true;

    public TextLabel(TextRenderer tp, String str) {
        this.renderer = tp;
        if (this.renderer.uppercaseOnly) {
            this.text = TextRenderer.toUpper(str);
        } else {
            this.text = str;
        }
        measure();
    }

    @Override
    public final void measure() {
        if (this.renderer != null) {
            this.bounds.width = this.renderer.measureLabel(this.text);
            this.bounds.height = this.renderer.getLineHeight();
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (this.visible) {
            if (FrameSet.clipDirty) {
                g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                FrameSet.clipDirty = false;
            }
            this.renderer.drawLabel(g, this.text, this.bounds.x, this.bounds.y, GameScreen.clipRect);
        }
    }
}
