// Stand-in for the phone platform: the MIDlet's display, handing on to MIDP's
// javax.microedition.lcdui.Display as served by MicroEmulator.
package platform.core.ui;

import javax.microedition.lcdui.Displayable;
import platform.core.app.BaseCanvas;

public class Display {
	private final javax.microedition.lcdui.Display display;

	private Display(javax.microedition.lcdui.Display display) {
		this.display = display;
	}

	public static Display getInstance() {
		return new Display(javax.microedition.lcdui.Display.getDisplay(BaseCanvas.midlet));
	}

	public void setCurrentScreen(Displayable screen) {
		display.setCurrent(screen);
	}

	public void callSerially(Runnable r) {
		display.callSerially(r);
	}

	public static void vibrate(int ms) {
		javax.microedition.lcdui.Display.getDisplay(BaseCanvas.midlet).vibrate(ms);
	}
}
