// Stand-in for the phone platform: the drawing surface, handing on to MIDP's
// javax.microedition.lcdui.Graphics as served by MicroEmulator.
package engine.platform.graphics;

import engine.device.ui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameGraphics {
	private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	private final Graphics g;

	public GameGraphics(Graphics g) {
		this.g = g;
	}

	public void setColor(int rgb) {
		g.setColor(rgb);
	}

	public void setColor(int r, int gr, int b) {
		g.setColor(r, gr, b);
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawArc(int x, int y, int w, int h, int start, int arc) {
		g.drawArc(x, y, w, h, start, arc);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public void fillOval(int x, int y, int w, int h) {
		g.fillArc(x, y, w, h, 0, 360);
	}

	public void drawImage(BitmapImage img, int x, int y) {
		g.drawImage(img.image, x, y, TOP_LEFT);
	}

	public void drawRegion(BitmapImage img, int sx, int sy, int w, int h, int dx, int dy) {
		g.drawRegion(img.image, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, TOP_LEFT);
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public void translate(int x, int y) {
		g.translate(x, y);
	}

	public void setFont(Font font) {
		g.setFont(font.font);
	}

	public void drawString(String s, int x, int y) {
		g.drawString(s, x, y, TOP_LEFT);
	}
}
