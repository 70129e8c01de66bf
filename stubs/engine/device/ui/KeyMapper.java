// Stand-in for the phone platform: the game-action lookup of the canvas
// (javax.microedition.lcdui.Canvas.getGameAction as served by MicroEmulator).
package engine.device.ui;

import engine.device.ui.canvas.BaseCanvas;

public class KeyMapper {
	public static int getGameAction(int keyCode) {
		return BaseCanvas.current.getGameAction(keyCode);
	}
}
