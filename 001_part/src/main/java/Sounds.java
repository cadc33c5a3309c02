/**
 * 001 GameMenus' shop overlay; the twin of GameScreens' shop, which the program uses.
 */
public final class Sounds {

    public static void close(boolean keep) {
        // unfinished
    }

    public static void reset() {
        // unfinished
    }
}
