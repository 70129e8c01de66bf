// Stand-in for the phone platform: the device font, handing on to MIDP's
// javax.microedition.lcdui.Font as served by MicroEmulator.
package engine.device.ui;

public class Font {
	public final javax.microedition.lcdui.Font font;

	private Font(javax.microedition.lcdui.Font font) {
		this.font = font;
	}

	public static Font getDefault() {
		return new Font(javax.microedition.lcdui.Font.getDefaultFont());
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public int getHeight() {
		return font.getHeight();
	}
}
