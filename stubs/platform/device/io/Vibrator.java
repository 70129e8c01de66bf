// Stand-in for the phone platform: the vibrator, which MIDP drives through the display.
package platform.device.io;

import platform.core.ui.Display;

public class Vibrator {
	public static void vibrate(int ms) {
		Display.vibrate(ms);
	}
}
