/**
 * Hook run when GameMenus shows its bottom button row.
 */
public final class MenuBuilder {

    public static void onShow() {
        // unfinished
    }
}
