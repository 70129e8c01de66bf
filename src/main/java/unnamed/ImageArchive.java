/*
 * Reads a binary index resource describing named frame sets, and keeps every constructed archive
 * in a static list so findImage can reuse images already loaded before creating one from a
 * resource. The constructor opens prefix plus ".idx" and readArchive builds one FrameSet per named
 * set, fills its rects, derives image file names from the archive base name and an image id, and
 * optionally loads images at once. Glyph characters read for font archives accumulate in the
 * static glyphChars string, which TextRenderer takes over afterwards. resetFrames and
 * loadAllImages drop and reload the images of every set in this archive.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ImageArchive {
    public static String glyphChars;
    private static Image lastImage = null;
    private static String lastImageName;

    private static Vector archives = new Vector();

    private Hashtable framesByName = new Hashtable();

    private byte flags;

    /**
     * glyphChars is reset first, so a TextRenderer must be built from this archive before the next
     * archive is constructed.
     */
    public ImageArchive(String prefix, boolean loadAll) {
        glyphChars = "";
        InputStream is = getClass().getResourceAsStream(
                new StringBuffer().append(prefix).append(".idx").toString());
        if (is != null) {
            readArchive(prefix, is, loadAll);
        }
        // Registered even when the index resource is missing, in which case the archive holds no
        // sets.
        archives.addElement(this);
        Application.collectGarbage();
    }

    /**
     * The key includes the leading slash. Archives are searched in registration order, sets in
     * Hashtable enumeration order, names in list order, and only slots already holding an image
     * match. Otherwise the image is created from the resource, and null is returned if that
     * throws.
     */
    public static Image findImage(String key) {
        Image b = null;
        for (int i = 0; i < archives.size(); i++) {
            Enumeration fr = ((ImageArchive) archives.elementAt(i)).framesByName.elements();
            while (fr.hasMoreElements()) {
                FrameSet frameSet = (FrameSet) fr.nextElement();
                int j = 0;
                while (true) {
                    if (j >= frameSet.imageNames.size()) {
                        break;
                    }
                    String imgName = (String) frameSet.imageNames.elementAt(j);
                    if (frameSet.images[j] != null && key.equals(new StringBuffer().append("/").append(imgName).toString())) {
                        b = frameSet.images[j];
                        break;
                    }
                    j++;
                }
                if (b != null) {
                    break;
                }
            }
            if (b != null) {
                break;
            }
        }
        // The fallback collects garbage and logs memory around the load.
        if (b == null) {
            Application.collectGarbage();
            Application.logMemoryStatus();
            try {
                System.out.println(new StringBuffer().append("Loading PNG ").append(key).toString());
                b = Image.createImage(key);
                Application.logMemoryStatus();
            } catch (Exception e) {
                System.out.println("null image");
                System.out.println(new StringBuffer().append("** Failed loading PNG ").append(key).append(" **").toString());
                b = null;
            }
        }
        return b;
    }

    /**
     * baseName drops the prefix's first character and everything from its first dot, so the prefix
     * needs a dot after its first character; e.g. "/menu.x" gives "menu".
     */
    private void readArchive(String filename, InputStream resourceStream, boolean forceLoad) {
        DataInputStream rawStream = new DataInputStream(resourceStream);
        Application.logMemoryStatus();
        String baseName = filename.substring(1, filename.indexOf("."));
        try {
            FrameSet frameSet;
            // Header: a skipped short, the flag byte, a short used as the image slot count of
            // every set, and the set count.
            rawStream.readShort();
            this.flags = rawStream.readByte();
            short numberOfFrames = rawStream.readShort();
            short numberOfSets = rawStream.readShort();
            // index advances once per frame read, not once per set
            int index = 0;
            while (index < numberOfSets) {
                // Each set record starts with its frame count and UTF name.
                short frameCount = rawStream.readShort();
                String frameSetName = rawStream.readUTF();
                // A name read twice replaces the earlier set in the table.
                this.framesByName.get(frameSetName);
                frameSet = new FrameSet();
                this.framesByName.put(frameSetName, frameSet);
                frameSet.init(this.flags, frameCount, numberOfFrames);
                int frameIndex = 0;
                while (frameIndex < frameCount) {
                    // Each frame record starts with a flag byte and an image id byte.
                    byte frameFlags = rawStream.readByte();
                    byte imageId = rawStream.readByte();
                    short charCode = (short) -1;
                    String imageFileName;
                    // Ids below 10 are zero-padded to two digits: id 3 gives "menu_03.png" and id
                    // 12 gives "menu_12.png".
                    if (imageId > 9) {
                        imageFileName = new StringBuffer().append(baseName).append("_").append(imageId).append(".png").toString();
                    } else {
                        imageFileName = new StringBuffer().append(baseName).append("_0").append(imageId).append(".png").toString();
                    }
                    frameSet.addName(imageFileName);
                    // With more than one image slot, the frame's image index is the position that
                    // addName just gave its file name.
                    if (frameSet.imageIndices != null) {
                        frameSet.imageIndices[frameIndex] = (byte) frameSet.indexOfName(imageFileName);
                    }
                    short srcX = (short) 0;
                    short srcY;
                    short srcWidth;
                    short srcHeight;
                    // Frame flag 4 gives width and height as single signed bytes with the source
                    // at 0, 0, followed by three shorts that are read and dropped; otherwise x, y,
                    // width and height are four shorts.
                    if ((frameFlags & 4) != 0) {
                        srcWidth = (short) rawStream.readByte();
                        srcHeight = (short) rawStream.readByte();
                        srcY = (short) 0;
                        for (int i = 0; i < 3; i++) {
                            rawStream.readShort();
                        }
                    } else {
                        srcX = rawStream.readShort();
                        srcY = rawStream.readShort();
                        srcWidth = rawStream.readShort();
                        srcHeight = rawStream.readShort();
                    }
                    short offX = (short) 0;
                    short offY = (short) 0;
                    // Frame flag 1 adds an offset and frame flag 2 an original size; both default
                    // to 0 when absent.
                    if ((frameFlags & 1) != 0) {
                        offX = rawStream.readShort();
                        offY = rawStream.readShort();
                    }
                    short origW = (short) 0;
                    short origH = (short) 0;
                    if ((frameFlags & 2) != 0) {
                        origW = rawStream.readShort();
                        origH = rawStream.readShort();
                    }
                    // Archive flag 1 adds one character code per frame, appended to glyphChars
                    // below in frame order.
                    if ((this.flags & 1) != 0) {
                        charCode = rawStream.readShort();
                    }
                    frameSet.setRect(frameIndex, srcX, srcY, srcWidth, srcHeight, offX, offY, origW, origH);
                    // lastImage caches the last image found, so consecutive frames naming the same
                    // file reuse it without another search.
                    if (forceLoad) {
                        byte imageIdx = frameSet.imageIndices != null ? frameSet.imageIndices[frameIndex] : 0;
                        if (frameSet.images[imageIdx] == null) {
                            String imageName = (String) frameSet.imageNames.elementAt(imageIdx);
                            if (lastImage == null || lastImageName.compareTo(imageName) != 0) {
                                lastImage = null;
                                lastImage = findImage("/" + imageName);
                                lastImageName = imageName;
                            }
                            frameSet.images[imageIdx] = lastImage;
                        }
                    }
                    if ((this.flags & 1) != 0) {
                        // One character per frame, so glyph character i belongs to frame i, the
                        // pairing TextRenderer relies on.
                        glyphChars = new StringBuffer().append(glyphChars).append((char) charCode).toString();
                    }
                    frameIndex++;
                    index++;
                }
            }
            // Archive flag 4 adds a trailing block of sets with plain four-short rects, flag 0,
            // one image slot and no image names.
            if ((this.flags & 4) != 0) {
                short count = rawStream.readShort();
                int setIndex = 0;
                while (setIndex < count) {
                    short frameCount = rawStream.readShort();
                    String frameSetName = rawStream.readUTF();
                    this.framesByName.get(frameSetName);
                    frameSet = new FrameSet();
                    this.framesByName.put(frameSetName, frameSet);
                    frameSet.init((byte) 0, frameCount, 1);
                    for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                        frameSet.setRect(frameIndex, rawStream.readShort(), rawStream.readShort(), rawStream.readShort(), rawStream.readShort(), 0, 0, 0, 0);
                        setIndex++;
                    }
                }
            }
            // An IOException ends reading silently; sets built up to that point stay in the table.
            rawStream.close();
        } catch (IOException e) {
        }
        Application.logMemoryStatus();
    }

    /**
     * Empties the image slots of every set so the images can be reclaimed.
     */
    public final void resetFrames() {
        Enumeration fr = this.framesByName.elements();
        while (fr.hasMoreElements()) {
            ((FrameSet) fr.nextElement()).releaseImages();
        }
    }

    public final FrameSet getFrameSet(String setName) {
        return (FrameSet) this.framesByName.get(setName);
    }

    /**
     * Refills every set's empty slots by name, through findImage.
     */
    public final void loadAllImages() {
        Enumeration fr = this.framesByName.elements();
        while (fr.hasMoreElements()) {
            ((FrameSet) fr.nextElement()).loadImages();
        }
    }
}
