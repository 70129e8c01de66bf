/*
 * Draws and measures bitmap text with a FrameSet of glyph frames from an ImageArchive. The archive
 * constructor takes the static glyph string collected while the archive was read, where character
 * i is drawn with frame i, and builds charIndex mapping character code minus minChar to that
 * frame. A string's width is the sum of glyph widths plus padding and letterSpacing, with spaces a
 * fixed width, and drawText advances x the same way while drawing each glyph clipped. A font with
 * no lowercase a to z glyph is marked uppercaseOnly, and text is converted before use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private static int[] clipTmp = new int[4];
    private String glyphChars;
    private short maxChar;
    private short minChar;
    private FrameSet frames;
    private int maxGlyphWidth;
    private short[] charIndex;
    private int maxGlyphHeight;
    private String fontName;
    public int letterSpacing;
    public int baseY;
    public int extraHeight;
    private int spaceWidth;
    private int padLeft;
    private int padRight;
    public boolean uppercaseOnly;

    /**
     * Shares glyph tables and frames with other, but letterSpacing and spaceWidth keep the
     * defaults set here rather than other's values.
     */
    public TextRenderer(TextRenderer other) {
        this.maxChar = (short) 0;
        this.minChar = (short) 255;
        this.maxGlyphHeight = 0;
        this.letterSpacing = 1;
        this.spaceWidth = 4;
        this.maxGlyphWidth = 0;
        this.baseY = 0;
        this.extraHeight = 0;
        this.padLeft = 0;
        this.padRight = 0;
        this.glyphChars = other.glyphChars;
        this.frames = other.frames;
        this.maxGlyphWidth = other.maxGlyphWidth;
        this.maxChar = other.maxChar;
        this.minChar = other.minChar;
        this.charIndex = other.charIndex;
        this.maxGlyphHeight = other.maxGlyphHeight;
        this.fontName = other.fontName;
        this.uppercaseOnly = other.uppercaseOnly;
        this.baseY = other.baseY;
        this.extraHeight = other.extraHeight;
        this.padLeft = other.padLeft;
        this.padRight = other.padRight;
    }

    public TextRenderer(ImageArchive archive, String fontName) {
        this.maxChar = (short) 0;
        this.minChar = (short) 255;
        this.maxGlyphHeight = 0;
        this.letterSpacing = 1;
        this.spaceWidth = 4;
        this.maxGlyphWidth = 0;
        this.baseY = 0;
        this.extraHeight = 0;
        this.padLeft = 0;
        this.padRight = 0;
        if (archive != null) {
            // take over the glyph characters collected while the archive was read
            this.glyphChars = ImageArchive.glyphChars;
            // Cleared so the collected string now belongs only to this renderer.
            ImageArchive.glyphChars = null;
            this.fontName = fontName;
            this.frames = archive.getFrameSet(this.fontName);
            FrameSet fc = this.frames;
            if (fc != null) {
                int i = 0;
                while (i < fc.frameCount) {
                    // maxGlyphWidth is the widest frame in the set.
                    this.maxGlyphWidth = fc.getWidth(i) > this.maxGlyphWidth ? fc.getWidth(i) : this.maxGlyphWidth;
                    i++;
                }
                i = 0;
                while (i < this.glyphChars.length()) {
                    if (this.glyphChars.charAt(i) > this.maxChar) {
                        this.maxChar = (short) this.glyphChars.charAt(i);
                    }
                    if (this.glyphChars.charAt(i) < this.minChar) {
                        this.minChar = (short) this.glyphChars.charAt(i);
                    }
                    i++;
                }
                // Sized to the character range: glyphs 'A' (65) to 'Z' (90) give 26 entries, and
                // codes in the range without a glyph stay -1.
                this.charIndex = new short[((this.maxChar - this.minChar) + 1)];
                i = 0;
                while (i < (this.maxChar - this.minChar) + 1) {
                    this.charIndex[i] = (short) -1;
                    i++;
                }
                this.uppercaseOnly = true;
                i = 0;
                while (i < this.glyphChars.length()) {
                    // A character listed twice maps to its last frame. Frame i must exist for each
                    // glyph character, since its height is read here.
                    this.charIndex[((short) this.glyphChars.charAt(i)) - this.minChar] = (short) i;
                    this.maxGlyphHeight = fc.getHeight(i) > this.maxGlyphHeight ? fc.getHeight(i) : this.maxGlyphHeight;
                    char c = this.glyphChars.charAt(i);
                    // Only ASCII a to z clears the flag.
                    if (this.uppercaseOnly && c >= 'a' && c <= 'z') {
                    	this.uppercaseOnly = false;
                    }
                    
                    i++;
                }
            }
        }
    }

    /**
     * Returns the same string when it has no lowercase letter; otherwise ß becomes "SS", so the
     * result can be longer than the input.
     */
    public static String toUpper(String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        boolean isUpperOnly = true;
        int i = 0;
        int len = value.length();
        while (i < len) {
            if (Character.isLowerCase(value.charAt(i))) {
                isUpperOnly = false;
                break;
            }
            i++;
        }
        if (isUpperOnly) {
            return value;
        }
        StringBuffer result = new StringBuffer(value.length() + 6);
        i = 0;
        while (i < len) {
            char c = value.charAt(i);
            if (c == 'ß') {
                result.append("SS");
            } else {
                result.append(Character.toUpperCase(c));
            }
            i++;
        }
        return result.toString();
    }

    /**
     * Returns -1 outside minChar to maxChar or for an unmapped code inside it; with minChar 65,
     * '@' (64) gives i = -1.
     */
    private short glyphIndex(char ch) {
        int i = ((short) ch) - this.minChar;
        return (i < 0 || i > this.maxChar - this.minChar) ? -1 : this.charIndex[i];
    }

    public final short getLineHeight() {
        return (short) ((this.maxGlyphHeight + this.baseY) + this.extraHeight);
    }

    /**
     * Spaces and no-break spaces advance spaceWidth, glyphs draw at x plus padLeft and startY plus
     * baseY, unknown characters advance only letterSpacing. With spaceWidth 4, letterSpacing 1,
     * 6-wide glyphs and no padding, "A B" draws A at startX and B at startX plus 12.
     */
    public final void drawText(Graphics g, String text, int startX, int startY, Rect clip) {
        if (this.uppercaseOnly) {
            text = toUpper(text);
        }
        clipTmp[0] = clip.x;
        clipTmp[1] = clip.y;
        clipTmp[2] = clip.width;
        clipTmp[3] = clip.height;
        int len = text.length();
        int x = startX;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                x += this.spaceWidth;
            } else if (ch == '\u00a0') {
                x += this.spaceWidth;
            } else {
                short idx = glyphIndex(ch);
                if (idx != (short) -1) {
                    this.frames.drawClipped(g, idx, this.padLeft + x, this.baseY + startY, clipTmp);
                    x += (this.frames.getWidth(idx) + this.padLeft) + this.padRight;
                }
            }
            x += this.letterSpacing;
        }
    }

    /**
     * Like drawText, but letterSpacing is not added after the last character: "A B" measures 6 + 1
     * + 4 + 1 + 6 = 18.
     */
    public final short measureText(String text) {
        if (this.uppercaseOnly) {
            text = toUpper(text);
        }
        int width = 0;
        int len = text.length();
        int i = 0;
        while (i < len) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                width += this.spaceWidth;
            } else if (ch == '\u00a0') {
                width += this.spaceWidth;
            } else {
                short idx = glyphIndex(ch);
                if (idx != (short) -1) {
                    width += (this.frames.getWidth(idx) + this.padLeft) + this.padRight;
                }
            }
            if (i < len - 1) {
                width += this.letterSpacing;
            }
            i++;
        }
        return (short) width;
    }

    /**
     * drawText converts again, but toUpper returns already uppercase text unchanged after one
     * scan.
     */
    public final void drawLabel(Graphics g, String text, int x, int y, Rect clip) {
        String label;
        if (this.uppercaseOnly) {
            label = toUpper(text);
        } else {
            label = text;
        }
        drawText(g, label, x, y, clip);
    }

    public final short measureLabel(String text) {
        if (this.uppercaseOnly) {
            return measureText(toUpper(text));
        }
        return measureText(text);
    }
}
