/**
 * One frame of an AnimationSequence: the image pieces it draws at a position for a given time.
 * An endless frame has no data and holds forever.
 */
public final class Frame {
    private final boolean endless;
    private final AnimationSequence owner;

    public Frame(boolean endless, AnimationSequence owner) {
        this.endless = endless;
        this.owner = owner;
    }

    public final void load(DataStream stream, boolean byteCoords, boolean preloaded) {
        // unfinished
    }

    public final void render(int x, int y, int time) {
        // unfinished
    }

    public final void dispose() {
        // unfinished
    }
}
