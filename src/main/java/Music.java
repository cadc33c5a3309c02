/**
 * GameMenus' summary (net worth) screen, loaded step by step; the twin of GameScreens'
 * summary, which the program uses: these forward to it.
 */
public final class Music {

    public static boolean isOpen() {
        return GameScreens.isSummaryReady();
    }

    /**
     * Loads one step (the last one makes the town's figures); with countOnly set only gives the
     * step count GameScreens keeps for the scene attached.
     */
    public static int open(boolean countOnly) {
        // Loads nothing; only reports the step count.
        if (countOnly) {
            return GameScreens.getSummaryStepCount();
        }
        // Each call loads the next step and always returns 0.
        GameScreens.updateSummary(Game.getWorld());
        return 0;
    }

    /** The world scene the summary sums up. */
    public static void attach(TileMapScene scene) {
        GameScreens.initSummary(scene);
    }

    /** Drops the summary; it loads again step by step when opened. */
    public static void reset() {
        GameScreens.closeSummary();
    }
}
