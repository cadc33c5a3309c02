/**
 * Hook run when GameMenus shows its bottom button row: the soft keys follow what is shown, as the
 * program's bar does (Game.refreshScreen).
 */
public final class MenuBuilder {

    /**
     * Only refreshes the screen, so the soft keys match what is now shown.
     */
    public static void onShow() {
        Game.refreshScreen();
    }
}
