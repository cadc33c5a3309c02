/**
 * 001 GameMenus' production plan screen, loaded step by step, with its plan labels and icons; the
 * twin of GameScreens' plan screen, which the program uses.
 */
public final class Ads {

    public static boolean isOpen() {
        return false; // unfinished
    }

    /** Loads one step; with countOnly set only counts the steps. */
    public static int open(boolean countOnly) {
        return 0; // unfinished
    }

    public static void close() {
        // unfinished
    }

    public static void show(Actor building) {
        // unfinished
    }

    public static void reset() {
        // unfinished
    }

    public static String getLabel(int index) {
        return null; // unfinished
    }

    public static int getIconId(int index) {
        return -1; // unfinished
    }
}
