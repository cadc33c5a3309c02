/**
 * One of an AnimationSequence's six timed value tracks: keyed values over the sequence's duration.
 */
public final class Layer {
    private final int index;
    private final int duration;
    private int[] times;
    private int[] values;

    public Layer(int index, int duration) {
        this.index = index;
        this.duration = duration;
    }

    public final void load(DataStream stream, boolean byteCoords) {
        // unfinished
    }

    /** Number of keys in the track. */
    public final int getCount() {
        return times == null ? 0 : times.length;
    }

    public final int getValue(int time, boolean looped) {
        // unfinished
        return 0;
    }
}
