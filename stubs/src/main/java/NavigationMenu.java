/**
 * The optional purchase/licence service (its main-menu entry, screens 12-18 and status); this
 * stub is the service being absent.
 */
public final class NavigationMenu {
    public boolean visible;
    /** A request is running: keys are not passed on. */
    public boolean busy;
    /** The service's own screen. */
    public TextBox widget;

    /** The main-menu entry label; null hides the entry. */
    public String getLabel() {
        return null;
    }

    /** Status 4 blocks saving and is passed to the in-game menu. */
    public int getStatus() {
        return 0;
    }

    public boolean check(int feature) {
        return false;
    }

    public void refresh() {
    }

    /** Runs the service's screen; non-zero ends it (4 = the status-4 outcome). */
    public int update(int delta) {
        return 1;
    }
}
