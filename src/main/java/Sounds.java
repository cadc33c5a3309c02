/**
 * GameMenus' shop overlay; the twin of GameScreens' shop, which the program uses: these
 * forward to it.
 */
public final class Sounds {

    /** Closes the shop, dropping what it loaded; unless kept, its tabs start over at the first item. */
    public static void close(boolean keep) {
        GameScreens.closeShop();
        if (!keep) {
            GameScreens.resetTabSelections();
        }
    }

    /** Drops what the shop loaded; it loads again step by step when opened. */
    public static void reset() {
        // Same as close(true): only what the shop loaded is dropped, and the tab selections are
        // kept.
        GameScreens.closeShop();
    }
}
