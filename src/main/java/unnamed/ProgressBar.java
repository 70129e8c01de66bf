/*
 * Draws a framed track with a filled bar whose offset and length are the value and the visible
 * amount, both scaled by max onto the inner length. setValue keeps the value within the range the
 * bar can cover, and paint reports through painted whether it drew anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar
    extends Widget {
    public int max = GameScreen.displayHeight;
    private int value = 0;
    public int visible = GameScreen.displayHeight;
    private int frameColor = 0xffafafaf;
    private int fillColor = 0xffafafaf;
    private int barColor = 0xffffffff;
    private int thickness = 1;
    public boolean painted = true;
    private int orientation = 2;

    public final void setValue( int newValue ) {
        // Clamps to [0, max - visible]; with max 100 and visible 20, 90 becomes 80 and -5 becomes
        // 0.
        value = ( newValue < 0 ? 0 : ( newValue > max - visible ? max - visible : newValue ) );
	}

    @Override
    public final void paint ( Graphics g )
	{
        // Nothing fits when visible exceeds max, and a max of zero or less would divide by zero in
        // the bar sizes below.
        if ( max < visible || max <= 0 ) {
            painted = false;
            return;
		}

        g.setClip( bounds.x, bounds.y, bounds.width, bounds.height );
        FrameSet.clipDirty = true;
        // frame
        g.setColor( frameColor );
        // Each pass insets the outline by one pixel, so the frame is thickness pixels wide.
        for ( int xIter = 0; xIter < thickness; xIter++ )
            g.drawRect( bounds.x + xIter, bounds.y + xIter, bounds.width-1 - ( xIter << 1 ), bounds.height-1 - ( xIter << 1 ) );

        // inner
        g.setColor( fillColor );
        // The bar is drawn inside this inner area: with height 102 and thickness 1 the inner
        // height is 100, so max 200, visible 50 and value 100 give a bar 25 pixels long starting
        // 50 pixels down.
        g.fillRect( bounds.x + thickness, bounds.y + thickness, bounds.width - ( thickness << 1 ), bounds.height - ( thickness << 1 ) );

        // progress bar
        g.setColor( barColor );

        // orientation 1 moves the bar along the width, otherwise along the height
        if ( orientation == 1 )
            g.fillRect( bounds.x + thickness + value * ( bounds.width - ( thickness << 1 ) ) / max, bounds.y + thickness, visible * ( bounds.width - ( thickness << 1 ) ) / max, bounds.height - ( thickness << 1 ) );
        else
            g.fillRect( bounds.x + thickness, bounds.y + thickness + value * ( bounds.height - ( thickness << 1 ) ) / max, bounds.width - ( thickness << 1 ), visible * ( bounds.height - ( thickness << 1 ) ) / max );
		painted = true;
	}
}
