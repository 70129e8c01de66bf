/*
 * Stores rectangular frames cut from one or more images and draws them clipped to a rectangle.
 * init sizes the rect table (4 shorts per frame, or 8 when flag bit 2 is set) and the image slots.
 * setRect fills each frame, and addName records image file names whose positions line up with the
 * images array, so loadImages or ImageArchive can fill it. draw adds the frame's offset and copies
 * GameScreen's clip before calling drawClipped, which crops the source to the image and intersects
 * the destination with the clip. The static buffers are shared by every instance and overwritten
 * on each call.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import java.util.Vector;

public final class FrameSet {
    /**
     * Scratch copy of the clip in x, y, width, height order, filled by draw.
     */
    private static int[] clipRect = new int[4];
    private static int[] clippedRect = new int[4];
    /**
     * When set, the next drawClipped that actually draws (or a TextLabel paint) resets the
     * Graphics clip to twice the display size and clears this flag.
     */
    public static boolean clipDirty = false;

    /**
     * File names without the leading slash; entry i names images[i], and addName keeps the entries
     * unique.
     */
    public Vector imageNames = new Vector();

    // Per frame: x, y, width, height; with flag 2 set also offsetX, offsetY, cropWidth, cropHeight.
    private short[] rects;

    /**
     * Shorts per frame in rects: 8 with flag bit 2, otherwise 4, set by init.
     */
    private byte stride;

    /**
     * Only bit 2 is tested here; it selects the 8-slot layout with offsets and crop size.
     */
    private byte flags;

    public Image[] images;

    /**
     * Per-frame index into images; null when init got a single image slot, in which case every
     * frame uses images[0].
     */
    public byte[] imageIndices;
    public int frameCount;

    private short getSrcX(int frameIndex) {
        return rects[stride * frameIndex];
    }

    private short getSrcY(int frameIndex) {
        return rects[(stride * frameIndex) + 1];
    }

    private short getSrcWidth(int frameIndex) {
        return rects[(stride * frameIndex) + 2];
    }

    public final short getSrcHeight(int frameIndex) {
        return rects[(stride * frameIndex) + 3];
    }

    private Image getImage(int frameIndex) {
        return imageIndices == null ? images[0] : images[imageIndices[frameIndex]];
    }

    /**
     * With flag 2, origWidth and origHeight go to slots 2 and 3, which drawClipped reads as the
     * source size. srcWidth and srcHeight go to slots 6 and 7, which getWidth and
     * getHeight return.
     */
    public final void setRect(int frameIndex, int srcX, int srcY, int srcWidth, int srcHeight, int offsetX, int offsetY, int origWidth, int origHeight) {
        // Example with flag 2 and stride 8: setRect(3, 10, 20, 16, 16, 2, 1, 32, 32) writes slots
        // 24 to 31 as 10, 20, 32, 32, 2, 1, 16, 16. Every value is narrowed to short.
        if ((flags & 2) != 0) {
            rects[stride * frameIndex] = (short) srcX;
            rects[(stride * frameIndex) + 1] = (short) srcY;
            rects[(stride * frameIndex) + 4] = (short) offsetX;
            rects[(stride * frameIndex) + 5] = (short) offsetY;
            rects[(stride * frameIndex) + 2] = (short) origWidth;
            rects[(stride * frameIndex) + 3] = (short) origHeight;
            rects[(stride * frameIndex) + 6] = (short) srcWidth;
            rects[(stride * frameIndex) + 7] = (short) srcHeight;
            System.out.println(new StringBuffer().append("SET RECT : cropWidth : ").append(srcWidth).append(" : cropHeight : ").append(srcHeight).append(" : origWidth : ").append(origWidth).append(" : origHeight : ").append(origHeight).toString());
            return;
        }
        // The four-slot layout has no room for offsets or original size, so those arguments are
        // ignored.
        rects[stride * frameIndex] = (short) srcX;
        rects[(stride * frameIndex) + 1] = (short) srcY;
        rects[(stride * frameIndex) + 2] = (short) srcWidth;
        rects[(stride * frameIndex) + 3] = (short) srcHeight;
    }

    /**
     * The offset applies only with flag 2; e.g. dest (100, 50) with stored offset (2, 1) draws at
     * (102, 51).
     */
    public final void draw(Graphics g, int frameIndex, int destX, int destY) {
        int i;
        if ((flags & 2) != 0) {
            i = destX + ((flags & 2) != 0 ? rects[(stride * frameIndex) + 4] : 0);
        } else {
            i = destX;
        }
        if ((flags & 2) != 0) {
            destY += (flags & 2) != 0 ? rects[(stride * frameIndex) + 5] : 0;
        }
        // Copied into an int array because drawClipped takes the same form TextRenderer passes.
        clipRect[0] = GameScreen.clipRect.x;
        clipRect[1] = GameScreen.clipRect.y;
        clipRect[2] = GameScreen.clipRect.width;
        clipRect[3] = GameScreen.clipRect.height;
        drawClipped(g, frameIndex, i, destY, clipRect);
    }

    public final void drawClipped(Graphics g, int frameIndex, int destX, int destY, int[] clip) {
        // Any exception raised while reading rects, images or drawing is caught, and the frame is
        // simply not drawn.
        try {
            // A frame whose image slot is still empty draws nothing.
            if (getImage(frameIndex) == null) {
                return;
            }
            int destX2;
            if (destX > clip[0]) {
                destX2 = destX;
            } else {
                destX2 = clip[0];
            }
            clippedRect[0] = destX2;
            int destY2;
            if (destY > clip[1]) {
                destY2 = destY;
            } else {
                destY2 = clip[1];
            }
            clippedRect[1] = destY2;
            // The source right edge is capped at the image width, so a rect that overhangs the
            // image is trimmed: srcX 60 with width 20 on a 70-wide image gives x2 70 and w 10.
            int x2 = getSrcX(frameIndex) + getSrcWidth(frameIndex) < getImage(frameIndex).getWidth() ? getSrcX(frameIndex) + getSrcWidth(frameIndex) : getImage(frameIndex).getWidth();
            int y2 = getSrcY(frameIndex) + getSrcHeight(frameIndex) < getImage(frameIndex).getHeight() ? getSrcY(frameIndex) + getSrcHeight(frameIndex) : getImage(frameIndex).getHeight();
            int w = x2 - getSrcX(frameIndex);
            int h = y2 - getSrcY(frameIndex);
            // The destination right edge is the smaller of dest plus cropped width and the clip's
            // right edge.
            int r = destX + w;
            if (destX + w >= clip[0] + clip[2]) {
                r = clip[0] + clip[2];
            }
            clippedRect[2] = r - clippedRect[0];
            int b = destY + h;
            if (destY + h >= clip[1] + clip[3]) {
                b = clip[1] + clip[3];
            }
            clippedRect[3] = b - clippedRect[1];
            // Nothing is drawn when the intersection has no area, for example a frame lying wholly
            // left of the clip.
            if (clippedRect[2] > 0 && clippedRect[3] > 0) {
                if (FrameSet.clipDirty) {
                    g.setClip(0, 0, GameScreen.displayWidth << 1, GameScreen.displayHeight << 1);
                    FrameSet.clipDirty = false;
                }
                // The source origin moves by as much as the visible area was pushed in from dest.
                // With dest x 5, clip x 10 to 110, srcX 40 and w 20, the region starts at source x
                // 45, screen x 10, and is 15 wide.
                g.drawRegion(getImage(frameIndex), getSrcX(frameIndex) + (clippedRect[0] - destX), getSrcY(frameIndex) + (clippedRect[1] - destY), clippedRect[2], clippedRect[3], Sprite.TRANS_NONE, clippedRect[0], clippedRect[1], Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a one-frame, one-image set covering the whole image; the leading slash is stripped
     * for imageNames and added back for the lookup.
     */
    public static FrameSet create(String imageFilename) {
        imageFilename = imageFilename.startsWith("/") ? imageFilename.substring(1, imageFilename.length()) : imageFilename;
        FrameSet fcc = new FrameSet();
        fcc.imageNames = new Vector();
        fcc.addName(imageFilename);
        fcc.init((byte) 0, 1, 1);
        fcc.images[0] = ImageArchive.findImage(new StringBuffer().append("/").append(imageFilename).toString());
        // A missing image leaves frame 0 zero-sized, and drawClipped returns early on the null
        // slot.
        if (fcc.images[0] != null) {
            fcc.setRect(0, 0, 0, fcc.images[0].getWidth(), fcc.images[0].getHeight(), 0, 0, 0, 0);
        } else {
            fcc.setRect(0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        return fcc;
    }

    /**
     * Returns the existing index for a name already present; otherwise appends it and returns the
     * new last index.
     */
    public final int addName(String s) {
        int idx = indexOfName(s);
        if (idx == -1) {
            idx = this.imageNames.size();
            this.imageNames.addElement(s);
        }
        return idx;
    }

    /**
     * With flag 2 this is the crop size from slots 6 and 7, not the source size in slots 2 and 3
     * that drawClipped uses.
     */
    public final short getWidth(int frameIndex) {
        return (this.flags & 2) != 0 ? this.rects[(this.stride * frameIndex) + 6] : this.rects[(this.stride * frameIndex) + 2];
    }

    public final short getHeight(int frameIndex) {
        return (this.flags & 2) != 0 ? this.rects[(this.stride * frameIndex) + 7] : this.rects[(this.stride * frameIndex) + 3];
    }

    /**
     * Names are kept, so loadImages can refill the emptied slots later.
     */
    public final void releaseImages() {
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
    }

    /**
     * Must run before setRect or any draw, since it replaces rects and images. E.g. flags 2, 10
     * frames and 3 images give 80 shorts, a 10-byte index table and 3 slots.
     */
    public final void init(byte flags, int frames, int images) {
        this.flags = flags;
        this.frameCount = frames;
        this.stride = (byte) ((this.flags & 2) != 0 ? 8 : 4);
        this.rects = new short[(this.frameCount * this.stride)];
        if (images > 1) {
            this.imageIndices = new byte[this.frameCount];
        }
        this.images = new Image[images];
    }

    /**
     * Linear search by equals; returns -1 when the name is absent.
     */
    public final int indexOfName(String name) {
        for (int i = 0; i < this.imageNames.size(); i++) {
            if (((String) this.imageNames.elementAt(i)).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Name i fills slot i; slots that already hold an image are left as they are.
     */
    public final void loadImages() {
        for (int i = 0; i < this.imageNames.size(); i++) {
            String imageName = (String) this.imageNames.elementAt(i);
            if (this.images[i] == null) {
                this.images[i] = ImageArchive.findImage(new StringBuffer().append("/").append(imageName).toString());
            }
        }
    }
}
