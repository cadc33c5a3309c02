import javax.microedition.lcdui.Graphics;

/**
 * The in-game dialog box as 004 calls it: the tutorial's messages and the achievement notices.
 * Members with a twin among Game's dialog members (002 calls them there) forward to Game.
 */
public final class Dialogs {
    private static int mode;
    private static boolean closeable = true;

    /** The box style: 3 for the achievement notices. */
    public static void setType(int type) {
        mode = type;
    }

    /** The box style: 2 for the tutorial's messages. */
    public static void setMode(int value) {
        mode = value;
    }

    public static void setCloseable(boolean flag) {
        closeable = flag;
    }

    public static TextBox create(String title, String text, String button, boolean wait, boolean keep) {
        return Game.showMessage(title, text, button, wait, keep);
    }

    public static void setMessage(String title, String text, String button, boolean wait, boolean keep) {
        Game.showMessage(title, text, button, wait, keep);
    }

    public static void reset() {
        Game.resetDialog();
    }

    public static boolean isShowing() {
        return Game.isDialogOpen();
    }

    public static boolean isOpen() {
        return Game.isDialogOpen();
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height, int innerWidth, int innerHeight) {
        Game.drawPanel(g, x, y, width, height, innerWidth, innerHeight);
    }

    public static void show() {
        Game.refreshScreen();
    }

    public static void open() {
        // unfinished
    }

    public static void openAnimated() {
        // unfinished
    }

    /** The opening phase; 2 once the box is fully open. */
    public static int getPhase() {
        return 0; // unfinished
    }

    /** True while the box waits for the select key. */
    public static boolean isAwaitingInput() {
        return false; // unfinished
    }

    /** Enables or disables the five HUD buttons while the box shows. */
    public static void setControlsEnabled(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4) {
        // unfinished
    }

    /** Shows the box about a world object's event. */
    public static void showEvent(Actor actor) {
        // unfinished
    }
}
