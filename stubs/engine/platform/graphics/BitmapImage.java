// Stand-in for the phone platform: an image, handing on to MIDP's
// javax.microedition.lcdui.Image as served by MicroEmulator.
package engine.platform.graphics;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public class BitmapImage {
	final Image image;

	private BitmapImage(Image image) {
		this.image = image;
	}

	public static BitmapImage createImage(String name) throws IOException {
		return new BitmapImage(Image.createImage(name));
	}

	/** A mutable image to draw on. */
	public static BitmapImage create(int w, int h) {
		return new BitmapImage(Image.createImage(w, h));
	}

	public static BitmapImage fromPixels(int[] argb, int w, int h) {
		return new BitmapImage(Image.createRGBImage(argb, w, h, false));
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public GameGraphics getGraphics() {
		return new GameGraphics(image.getGraphics());
	}

	public int getScanline() {
		return image.getWidth();
	}

	public void getPixels(int[] argb, int scan, int w, int h) {
		image.getRGB(argb, 0, scan, 0, 0, w, h);
	}
}
