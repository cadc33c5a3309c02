/**
 * Fixed numbers of the tutorial map.
 */
public final class Constants {
    /** Subtracted from the tutorial's map columns so they compare with event columns. */
    public static final int columnOffset = 0; // unfinished
}
