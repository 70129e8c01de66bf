package unnamed;

import javax.microedition.lcdui.Graphics;

/** Base GUI element: holds its bounds and the measure and paint hooks. */
public class Widget
{
	public Rect bounds = new Rect(0, GameScreen.displayWidth, GameScreen.displayHeight);

        /**
         * The base measure and paint do nothing; subclasses override them.
         */
        public void measure() {

        }

        public void paint(Graphics g) {

        }

	public Widget() {
        
	}

}
