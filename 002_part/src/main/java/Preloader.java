/**
 * The game data preloading done during the splash group.
 */
public final class Preloader {
    public static boolean isReady() {
        return false; // unfinished
    }

    public static void reset() {
        // unfinished
    }
}
