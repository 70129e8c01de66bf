/*
 * Drives screen navigation with a stack of Screen objects, a four-value state that can defer
 * pushes and pops, a list of slide animations, and countdown timers whose results return through
 * handleDialogResult. changeScreen and goBack either act at once or only record intent in state 2
 * or 3, and a later handleDialogResult(1) then pushes or pops, optionally after startTransition
 * captures the old scene and starts a slide. Each frame, update ticks timers and effects and,
 * while no transition runs, routes confirm, back and pointer input to the dialog or to the active
 * screen's owner. Subclasses supply showScreen and onScreenStackEmpty.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

/*
    Keeps the stack of screens, runs the slide transitions between them
    and shows the dialog screen.
*/
public abstract class ScreenManager
    extends GameScreen
    implements GameState {

    public static ScreenManager instance;
    public static Screen activeScreen;
    public static TextRenderer menuFont;
    public static TextRenderer titleFont;
    public static TextRenderer font;
    public static FrameSet icon;
    private static Screen pendingScreen;

    public static int bottomMargin = 16;
    public static Slider dialog = new Slider();
    /**
     * Results passed to handleDialogResult when the dialog's confirm or back key is pressed; a
     * secondary result of -1 disables the back key.
     */
    private static int dialogDefaultResult = 1;
    public static int dialogSecondaryResult = 2;

    // 0 idle, 1 input active, 2 opening the pending screen, 3 closing the current screen
    public static int state = 0;

    private static Vector effects = new Vector();
    // each timer is { result, remaining time }
    private static Vector timers = new Vector();

    /**
     * Passed to the owner's handleCommand as the command for the confirm key (slideLeft) and the
     * back key (slideRight).
     */
    private static ChildLayer slideLeft = new ChildLayer( true );
    private static ChildLayer slideRight = new ChildLayer( true );

    /**
     * pendingFlags holds the addEffect direction for the next transition; lastFlags keeps the one
     * used when the screen was opened so that closing can slide the opposite way.
     */
    private static int pendingFlags = 0;
    private static int lastFlags = 0;

    public static Image backBuffer = null;

    public static ChildLayer transition = new ChildLayer( false );

    public static Rect transitionBounds = new Rect( 0, displayWidth, displayHeight );

    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean transitioning = false;
    private static Rect textBox = new Rect( 0, 0, 0 );

    public Image msg = null;
    private int color = 0xffffffff;

    /**
     * Bit 1 lets the back key close the active screen through goBack(true); it is cleared on every
     * push and on popUntil.
     */
    public int inputFlags = 0;
    private boolean unusedFlag = false;
    private String message = "";

    /**
     * Holds the negation of showDialog's argument and is passed to goBack when the dialog is
     * answered.
     */
    private boolean autoClose = false;

    private  Vector screenStack;

    public ScreenManager() {
        instance = this;
        screenStack = new Vector();
    }

    /**
     * Repeating the current state is ignored except for 2, so a second changeScreen with replace
     * still runs setState.
     */
    private void changeState( int newState ) {
        if ( newState != state || newState == 2 )
            setState( newState );
    }

    public static void drawMessageBox( Graphics g, int position, String text, int areaY, int areaHeight, int iconIndex ) {

        int medianY;
        int titleY;

        // Text and icon are centred vertically in the area, then clamped so they end no lower than
        // the display bottom; areaY 100, areaHeight 40 and a 12-pixel line give titleY 114.
        titleY = ( ( areaHeight - font.getLineHeight() ) / 2 ) + areaY;
        medianY = ( ( areaHeight - icon.getHeight( iconIndex ) ) / 2 ) + areaY;
        if ( titleY >= ( displayHeight - font.getLineHeight() ) ) titleY = ( displayHeight - font.getLineHeight() );
        if ( medianY >= ( displayHeight - ( icon.getHeight( iconIndex ) ) ) )
            medianY = ( displayHeight - ( icon.getHeight( iconIndex ) ) );

        // width reserved at the screen side for the text and icon
        final int sideWidth = icon.getWidth( 4 ) + GameScreen.fixedToScreenX( 4 );
        textBox.width = font.measureText( text );
        textBox.height = font.getLineHeight();
        textBox.y = ( short ) ( titleY );
        // Position 0 centres the icon in a sideWidth column at the left edge with the text to its
        // right; any other value mirrors this at the right edge. textBox is a single shared Rect,
        // overwritten on each call.
        if ( position == 0 ) {
            textBox.x = ( short ) ( sideWidth );
            font.drawText( g, text, sideWidth, titleY, textBox );

            final short iconWidth = icon.getWidth( iconIndex );
            final int iconBaseX = ( sideWidth - iconWidth ) / 2;
            icon.draw( g, iconIndex, iconBaseX, medianY );

            // The soft key region, a third of the display wide below playfieldBottom, is created
            // on the first draw for that side and reused afterwards.
            if ( ( Screen.softKeys[ 0 ] == null ) )
                Screen.softKeys[ 0 ] = new Region( 0, GameScreen.playfieldBottom, GameScreen.displayWidth / 3, GameScreen.hudHeight );
        } else {
            textBox.x = ( short ) ( displayWidth - ( textBox.width ) - sideWidth );
            font.drawText( g, text, displayWidth - textBox.width - sideWidth, titleY, textBox );

            final short iconWidth = icon.getWidth( iconIndex );
            final int iconBaseX = ( ( sideWidth - iconWidth ) / 2 ) + ( displayWidth - sideWidth );
            icon.draw( g, iconIndex, iconBaseX, medianY );

            if ( ( Screen.softKeys[ 1 ] == null ) )
                Screen.softKeys[ 1 ] = new Region( displayWidth - ( displayWidth / 3 ), GameScreen.playfieldBottom, GameScreen.displayWidth / 3, GameScreen.hudHeight );
        }
    }

    // flags: 1 left, 2 right, 4 up, 8 down; 0x10 starts off screen and slides back in
    public static final void addEffect( Widget target, int flags, int delay, int duration ) {
        int dx = 0;
        int dy = 0;
        // The offsets move the target fully off screen plus 16 pixels, e.g. bounds.x 10 and width
        // 50 give dx -76. When 1 and 2 are both set, 2 wins, and likewise 8 over 4.
        if ( ( flags & 1 ) != 0 )
            dx = -( target.bounds.x + target.bounds.width + 16 );

        if ( ( flags & 2 ) != 0 )
            dx = ( displayWidth - target.bounds.x ) + 16;

        if ( ( flags & 4 ) != 0 )
            dy = -( target.bounds.y + target.bounds.height + 16 );

        if ( ( flags & 8 ) != 0 )
            dy = ( displayHeight - target.bounds.y ) + 16;

        // The target is shifted off screen now and the offsets are negated, so the animation
        // brings it back; with dx -76 it starts 76 pixels left and slides 76 right.
        if ( ( flags & 0x10 ) != 0 ) {
            target.bounds.x += dx;
            target.bounds.y += dy;
            dy = -dy;
            dx = -dx;
        }

        final SlideAnimation effect
            = new SlideAnimation( delay, duration, target, dx, dy );
        effects.addElement( effect );
    }

    public static final void removeAnimation( SlideAnimation animation ) {
        effects.removeElement( animation );
    }

    /**
     * Pops the top screen, calling onExit on it before its successor is shown and entered. If
     * activeScreen is set, the stack must not be empty. Returns false, after calling
     * onScreenStackEmpty, once no screen is left.
     */
    private boolean popScreen() {
        // Clearing first means the next screen does not see keys still flagged from this frame.
        GameScreen.clearKeyState();

        if ( activeScreen != null ) {
            activeScreen.onExit();
            screenStack.removeElementAt( screenStack.size() - 1 );
            if ( screenStack.size() > 0 ) {
                activeScreen = ( Screen ) screenStack.elementAt( screenStack.size() - 1 );

                // The new top was only exited, not removed, when it was covered, so it is shown
                // and entered again.
                showScreen( activeScreen );
                activeScreen.onEnter();
            } else
                activeScreen = null;
        }
        if ( activeScreen==null) onScreenStackEmpty();
        return activeScreen != null;
    }

    /**
     * Exits the current screen, pushes pendingScreen, gives it this manager as owner if it has
     * none, resets inputFlags, shows it unless it is GameApp.gameScene, clears keys and calls
     * onEnter; it does nothing while pendingScreen is null.
     */
    private void pushPendingScreen() {
        if ( pendingScreen != null ) {

            if ( activeScreen != null )
                activeScreen.onExit();

            activeScreen = pendingScreen;
            screenStack.addElement( pendingScreen );
            if ( activeScreen.owner == null ) activeScreen.owner = this;

            inputFlags = 0;

            if ( pendingScreen != GameApp.gameScene ) this.showScreen( pendingScreen );

            GameScreen.clearKeyState();

            activeScreen.onEnter();
        }
    }

    /**
     * update counts timeOut down by Application.frameTime and passes result to handleDialogResult
     * on expiry, so 1 advances a pending push or pop and 2 ends a transition.
     */
    public static final void addTimer( int result, int timeOut ) {
        final int[] timer = new int[] { result, timeOut };
        timers.addElement( timer );
    }

    /**
     * The current scene is drawn into a fresh backBuffer before the push or pop that follows,
     * keeping an image of the outgoing screen. The transition layer slides by pendingFlags for 500
     * time units, and a result-2 timer of the same length ends the transition.
     */
    private void startTransition() {
        drawScene( ( backBuffer = Image.createImage( displayWidth, displayHeight ) ).getGraphics() );

        transition.bounds.x = 0;
        transition.bounds.y = 0;
        addEffect( transition, pendingFlags, 0, 500 );
        addTimer( 2, 500 );

        // Scrolling starts one full display away: up (4) gives +height, otherwise -height; left
        // (1) gives +width, otherwise -width.
        if ( ( pendingFlags & ( 4 | 8 ) ) != 0 ) { // vertical slide

            scrollX = 0;
            if ( ( pendingFlags & 4 ) != 0 )
                scrollY = transitionBounds.height;
            else
                scrollY = -transitionBounds.height;

        } else { // horizontal slide
            scrollY = 0;
            if ( ( pendingFlags & 1 ) != 0 ) {
                scrollX = transitionBounds.width;
            }
            else
            {
                scrollX = -transitionBounds.width;
            }
        }

        transitioning = true;
    }

    /**
     * Removes every timer whose result is below 2, whatever its remaining time, so timers with
     * result 2 or more, such as the one ending a transition, survive.
     */
    private static void removeExpiredTimers() {
        for ( int i = 0; i < timers.size(); i++ ) {
            if ( ( ( int[] ) ( timers.elementAt( i ) ) )[ 0 ] < 2 ) {
                timers.removeElementAt( i-- );
            }
        }
    }

    @Override
    public void drawScene( Graphics g ) {
        // With no active screen, the background colour fills the display and msg, if loaded, is
        // centred on it.
        if ( activeScreen == null ) {
            g.setColor( color );
            g.fillRect( 0, 0, displayWidth, displayHeight );
        }

        if ( activeScreen != null ) {
            activeScreen.paint( g );
        } else if ( msg != null )
            g.drawImage( msg, ( displayWidth - msg.getWidth() ) / 2,
                ( displayHeight - msg.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );

    }

    public final void setMessage( String text ) {
        // The image is looked up again only when none is loaded or the text changed, and a repaint
        // is requested only when the lookup finds one.
        if ( msg == null || ( !text.equals( message ) ) ) {
            message = text;
            msg = ImageArchive.findImage( text );
            if ( msg != null )
                GameScreen.updateCurrentScreen();
        }
    }

    public final void showDialog( String text, int primaryResult, int secondaryResult, boolean autoClose ) {
        dialogDefaultResult = primaryResult;
        dialogSecondaryResult = secondaryResult;

        // Because the field holds the negated argument, true opens the dialog at once and later
        // closes it at once through goBack(false), while false routes both steps through states 2
        // and 3 and their handleDialogResult(1).
        this.autoClose = !autoClose;

        // A new Slider replaces the previous dialog each time, spanning the display height minus
        // bottomMargin.
        dialog = new Slider();
        dialog.track.layoutFlags = 3;
        dialog.bounds.y = (short)0;
        dialog.bounds.height = ( short ) ( displayHeight - bottomMargin );
        dialog.track.setText( titleFont, text );
        dialog.update();

        changeScreen( dialog, !autoClose );
    }

    public abstract void showScreen( Screen s );

    /**
     * Pops screens, calling onExit on each, until caller or callerOfCaller is on top, then enters
     * that one. The loop is bounded by stack size plus 2. If the top already matches on entry,
     * activeScreen keeps its previous value.
     */
    public final void popUntil( Screen caller, Screen callerOfCaller )
    {
        // With stack [A, B, C] and caller A, C and B are exited and removed, and the third pass
        // makes A active; retry starts at 5.
        Screen backup = ( Screen ) screenStack.elementAt( screenStack.size() - 1 );
        int retry = screenStack.size() + 2;
        while ( caller != backup && callerOfCaller != backup && ( --retry > 0 ) ) {
            backup = ( Screen ) screenStack.elementAt( screenStack.size() - 1 );
            if ( caller != backup && callerOfCaller != backup ) {
                backup.onExit();
                screenStack.removeElementAt( screenStack.size() - 1 );
            } else {
                if ( caller == backup )
                    activeScreen = caller;
                else if ( callerOfCaller == backup )
                    activeScreen = callerOfCaller;
            }
        }

        inputFlags = 0;
        if ( activeScreen.owner == null ) activeScreen.owner = this;
        if ( activeScreen != GameApp.gameScene ) this.showScreen( activeScreen );

        activeScreen.onEnter();
        GameScreen.clearKeyState();
    }

    @Override
    public final void changeScreen( final Screen s, final boolean replace ) {
        // replace true only records the screen and enters state 2 until handleDialogResult(1)
        // arrives; false pushes now and sets state 1.
        pendingScreen = s;

        if ( replace )
            changeState( 2 );
        else {
            changeState( 1 );
            pushPendingScreen();
        }
    }

    public final void resetToScreen( final Screen screen ) {
        // Screens left on the stack get no onExit; only the current activeScreen is exited by the
        // push below.
        screenStack.setSize( 0 );

        effects.removeAllElements();
        removeExpiredTimers();
        changeScreen( screen, false );
        // The push leaves state 1; forcing 0 leaves the manager idle with the new screen on top.
        changeState( 0 );
    }

    public final void goBack( final boolean cancelFade ) {
        // true defers the pop to state 3, where handleDialogResult(1) performs it, sliding back
        // first if the screen was opened with a slide; false pops now.
        if ( cancelFade )
            changeState( 3 );
        else {
            changeState( 1 );
            popScreen();
        }
    }

    public abstract void onScreenStackEmpty();

    /**
     * Result 1 advances the state machine: from 0 it enables input, from 2 it pushes the pending
     * screen, and from 3 it pops, starting a slide first when flags are set. Result 2 ends a
     * transition. In state 1, and for any other result, nothing happens.
     */
    public void handleDialogResult( final int flags ) {
        switch ( flags ) {

            case 1:
                {
                    switch ( state ) {

                        case 0:
                            changeState( 1 );
                            break;

                        case 2:
                            if ( pendingFlags != 0 ) {
                                lastFlags = pendingFlags;
                                startTransition();
                                instance.pushPendingScreen();
                            } else {
                                lastFlags = 0;
                                instance.pushPendingScreen();
                                changeState( 0 );
                            }
                            break;

                        case 3:
                            if ( lastFlags != 0 ) // slide back the opposite way
                            {
                                // A screen opened sliding left (1) closes sliding right (2), and
                                // one opened up (4) closes down (8).
                                if ( ( lastFlags & 1 ) != 0 )
                                    pendingFlags = 2;

                                if ( ( lastFlags & 4 ) != 0 )
                                    pendingFlags = 8;

                                startTransition();
                                instance.popScreen();
                            } else
                            {
                                instance.popScreen();

                                changeState( 0 );
                            }
                            break;
                    }
                }
                break;

            case 2:
                // the transition has finished
                pendingFlags = 0;
                transitioning = false;
                changeState( 0 );
                break;
        }
    }

    protected int setState( final int newState ) {
        // Leaving idle for a push or pop discards running effects and every timer with a result
        // below 2.
        if ( state == 0 )
            if ( newState == 2 || ( newState == 3 ) ) {
                effects.removeAllElements();
                removeExpiredTimers();
            }

        state = newState;

        return 0;
    }

    @Override
    public void update() {
        super.update();

        // While menuActive is set, timers, effects and input are all frozen.
        if ( !menuActive ) {

            for ( int i = 0; i < timers.size(); i++ ) {
                final int[] timer = ( int[] ) timers.elementAt( i );
                // A timer fires on the frame its remaining time reaches zero or less and is
                // removed once its result is handled; i-- keeps the next timer from being skipped.
                timer[ 1 ] -= Application.frameTime;
                if ( ( timer[ 1 ] <= 0 ) )
                {
                    instance.handleDialogResult( timer[ 0 ] );
                    timers.removeElementAt( i-- );
                }
            }

            for ( int i = 0; i < effects.size(); i++ ) {
                final SlideAnimation effect = ( SlideAnimation ) effects.elementAt( i );
                effect.update();
            }

            if ( !transitioning ) {
                // goBack runs before the result is handled, so a deferred close is already in
                // state 3 when result 1 arrives and completes it.
                if ( activeScreen == dialog ) {
                    if ( state == 1 ) {
                        if ( GameScreen.isKeyPressedThisFrame( 32768 ) ) { // confirm
                            goBack( autoClose );
                            handleDialogResult( dialogDefaultResult );
                        } else {
                            if ( GameScreen.isKeyPressedThisFrame( 65536 ) && ( dialogSecondaryResult != -1 ) ) { // back
                                goBack( autoClose );
                                handleDialogResult( dialogSecondaryResult );
                            }
                        }
                    }
                } else {
                    if ( state == 1 ) {
                        if ( ( inputFlags & 1 ) != 0 && GameScreen.isKeyPressedThisFrame( 65536 ) ) {
                            goBack( true );
                            return;
                        }
                        if ( GameScreen.isKeyPressedThisFrame( 32768 ) )
                            activeScreen.owner.handleCommand( activeScreen, slideLeft );
                        if ( GameScreen.isKeyPressedThisFrame( 65536 ) )
                            activeScreen.owner.handleCommand( activeScreen, slideRight );
                        // pointer dragged or tapped above the soft key area
                        if ( GameScreen.isKeyHeld( 2048 ) && ( GameScreen.lastPointerY < ( GameScreen.playfieldBottom ) ) && activeScreen instanceof Slider )
                            ( ( Slider ) activeScreen ).adjustValue( GameScreen.lastPointerX - GameScreen.pointerX, GameScreen.lastPointerY - GameScreen.pointerY );
                        // A tap above playfieldBottom on a MenuPanel is forwarded with its y
                        // coordinate.
                        if ( GameScreen.isKeyPressedThisFrame( 2048 ) && GameScreen.lastPointerY < GameScreen.playfieldBottom && activeScreen instanceof MenuPanel )
                            ( ( MenuPanel ) activeScreen ).triggerAt( GameScreen.lastPointerY );
                    }
                    // processInput runs in every state whenever no transition is active, not only
                    // in state 1.
                    if ( activeScreen != null )
                        activeScreen.processInput();
                }
            }
        }
    }

    public final void setBackgroundColor( int col ) {
        color = col;
    }
}
