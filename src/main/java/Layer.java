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

    /** Reads u8 key count, then per key u16 time and a value (s8 or s16 as byteCoords says). */
    public final void load(DataStream stream, boolean byteCoords) {
        int count = stream.readUnsignedByte();
        times = new int[count];
        values = new int[count];
        for (int i = 0; i < count; i++) {
            // Masked so times run 0 to 65535 instead of going negative above 32767.
            times[i] = stream.readShort() & 0xffff;
            values[i] = Frame.coordinate(stream, byteCoords);
        }
    }

    /** Number of keys in the track. */
    public final int getCount() {
        return times == null ? 0 : times.length;
    }

    /**
     * The value at a time: linear between the keys around it, the first key's value before it and
     * the last key's after it. A looped time wraps at the sequence's duration (unless endless).
     */
    public final int getValue(int time, boolean looped) {
        if (getCount() == 0) {
            return 0;
        }
        // Integer.MAX_VALUE marks an endless sequence. A zero or negative duration skips the wrap,
        // so the modulo never divides by zero.
        if (looped && duration != Integer.MAX_VALUE && duration > 0) {
            time %= duration;
        }
        int i = times.length - 1;
        // Keys must be in ascending time order for this backward scan to find the last key at or
        // before time.
        while (i > 0 && times[i] > time) {
            i--;
        }
        if (time <= times[i] || i == times.length - 1) {
            return time < times[0] ? values[0] : values[i];
        }
        // The scan leaves times[i] < time < times[i + 1], so the divisor is positive. For example,
        // value 0 at time 10 and 100 at time 20 give 50 at time 15.
        return values[i] + (values[i + 1] - values[i]) * (time - times[i]) / (times[i + 1] - times[i]);
    }
}
