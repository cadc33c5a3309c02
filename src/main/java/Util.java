import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Helper statics: the image loading that AnimationSequence frames rely on, and interpolation.
 */
public final class Util {
    /** Images by resource id, shared by all frames that use them. */
    private static Hashtable images;

    private Util() {
    }

    /** Makes the image loader ready before a sequence that was not preloaded reads its frames. */
    public static void ensureInit() {
        if (images == null) {
            images = new Hashtable();
        }
    }

    /** The image of a resource id, loaded once and then shared. */
    static Image getImage(int id) {
        ensureInit();
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            image = MainGameCanvas.getImage(id);
            images.put(key, image);
        }
        return image;
    }

    /** Releases the images held for a sequence's frames; frame -1 means all of them. */
    public static void releaseFrames(AnimationSequence sequence, int frame) {
        if (images == null) {
            return;
        }
        for (int i = 0; i < sequence.getFrameCount(); i++) {
            if (frame == -1 || frame == i) {
                FrameImage[] pieces = sequence.getFrame(i).pieces;
                for (int j = 0; j < pieces.length; j++) {
                    // Only the cache entry goes, and a later getImage loads the image again.
                    images.remove(new Integer(pieces[j].id));
                }
            }
        }
    }

    /** From a to b as t goes from 0 to duration (b once t reaches a duration of 0 or less). */
    public static int interpolate(int a, int b, int t, int duration) {
        // Guards the division below, so a zero duration jumps straight to b.
        if (duration <= 0) {
            return b;
        }
        // Multiplying before dividing keeps precision, and the product must fit in an int. With
        // a=10, b=20, t=3 and duration=4 this gives 10 + 30/4 = 17.
        return a + (b - a) * t / duration;
    }
}
