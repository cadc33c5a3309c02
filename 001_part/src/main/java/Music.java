/**
 * 001 GameMenus' summary (net worth) screen, loaded step by step; the twin of GameScreens'
 * summary, which the program uses.
 */
public final class Music {

    public static boolean isOpen() {
        return false; // unfinished
    }

    /** Loads one step; with countOnly set only counts the steps. */
    public static int open(boolean countOnly) {
        return 0; // unfinished
    }

    public static void attach(TileMapScene scene) {
        // unfinished
    }

    public static void close() {
        // unfinished
    }

    public static void reset() {
        // unfinished
    }
}
