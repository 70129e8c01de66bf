/*
 * Base class for the screens kept by ScreenManager, which calls the empty onEnter, onExit and
 * processInput hooks as screens are pushed, popped and updated; measure simply reruns update. The
 * static helpers forward key queries to GameScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Screen extends Widget
{
    public static Region[] sprites;
    public static Region[] softKeys = new Region[2];
    public GameState owner;

    public Screen() {
    }

    public Screen( byte tag ) {
    }

    public static final boolean checkKeyHeld( int p_i ) {
        return GameScreen.isKeyHeld( p_i );
	}

    public static final boolean checkKeyPressed( int p_i ) {
        return GameScreen.isKeyPressedThisFrame( p_i );
	}

    public static final boolean checkDownReleased()
	{
        return GameScreen.isDownReleased();
	}

    @Override
    public final void measure() {
        update();
	}

    @Override
    public void paint( Graphics g ) {
	}

    public void onEnter() {
	}

    public void update() {
    }

    public void processInput() {
	}

    public void onExit() {
	}
}
