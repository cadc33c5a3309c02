/**
 * GameMenus' production plan screen, loaded step by step, with its plan labels and icons; the
 * twin of GameScreens' plan screen, which the program uses: these forward to it, and the plan
 * names and icons (text file 0 numbering) come from the plan table StageManager holds.
 */
public final class Ads {

    /**
     * Reports GameScreens' readiness; this class keeps no state of its own.
     */
    public static boolean isOpen() {
        return GameScreens.isPlanScreenReady();
    }

    /** Loads one step; with countOnly set only counts the steps (as GameScreens keeps them). */
    public static int open(boolean countOnly) {
        // Counting sets the plan screen up afresh through initPlanScreen before reading the step
        // count; a normal call only ensures the screen and always returns 0.
        if (countOnly) {
            GameScreens.initPlanScreen();
            return GameScreens.getPlanStepCount();
        }
        GameScreens.ensurePlanScreen();
        return 0;
    }

    /** The plans' figures for this building. */
    public static void show(Actor building) {
        GameScreens.refreshPlanNumbers(building);
    }

    /** Drops the plan screen; it loads again step by step when opened. */
    public static void reset() {
        GameScreens.closePlanScreen();
    }

    /** Name of plan index. */
    public static String getLabel(int index) {
        return StageManager.getName(index);
    }

    /** Icon resource of plan index. */
    public static int getIconId(int index) {
        return StageManager.getIconId(index);
    }
}
