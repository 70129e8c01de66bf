// Stand-in for the phone platform: the full-screen canvas, a MIDP
// javax.microedition.lcdui.Canvas as served by MicroEmulator, whose callbacks it hands on
// to the hooks the game's screens override.
package engine.device.ui.canvas;

import engine.platform.graphics.GameGraphics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {
	/** The canvas made last; key codes are mapped through it. */
	public static BaseCanvas current;

	protected BaseCanvas() {
		current = this;
	}

	protected void initCanvas() {
		setFullScreenMode(true);
	}

	public int getCanvasWidth() {
		return getWidth();
	}

	public int getCanvasHeight() {
		return getHeight();
	}

	public void onHide() {
		// On its event thread MicroEmulator's serviceRepaints paints at once and leaves a queued
		// repaint to paint a second time; a phone paints once for repaint plus serviceRepaints.
		if (!"event-thread".equals(Thread.currentThread().getName())) {
			repaint();
		}
	}

	public void onShow() {
		serviceRepaints();
	}

	protected final void paint(Graphics g) {
		paint(new GameGraphics(g));
	}

	public abstract void paint(GameGraphics g);

	protected final void pointerPressed(int x, int y) {
		onPress(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		onRelease(x, y);
	}

	protected final void pointerDragged(int x, int y) {
		onDrag(x, y);
	}

	protected void onPress(int x, int y) {
	}

	protected void onRelease(int x, int y) {
	}

	protected void onDrag(int x, int y) {
	}

	protected final void hideNotify() {
		onStop();
	}

	protected void onStop() {
	}
}
