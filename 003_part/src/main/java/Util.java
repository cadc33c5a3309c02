/**
 * Helper statics of part 003: the image loading that AnimationSequence frames rely on.
 */
public final class Util {
    private Util() {
    }

    /** Makes the image loader ready before a sequence that was not preloaded reads its frames. */
    public static void ensureInit() {
        // unfinished
    }

    /** Releases the images held for a sequence's frames; frame -1 means all of them. */
    public static void releaseFrames(AnimationSequence sequence, int frame) {
        // unfinished
    }

    // used by entities

    /** From a to b as t goes from 0 to duration (b once t reaches a duration of 0 or less). */
    public static int interpolate(int a, int b, int t, int duration) {
        if (duration <= 0) {
            return b;
        }
        return a + (b - a) * t / duration;
    }
}
