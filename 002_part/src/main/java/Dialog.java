import javax.microedition.lcdui.Image;

/**
 * The splash animation: frames loaded through a shared staged queue, played and drawn centred.
 */
public final class Dialog {
    public Dialog(int id) {
        // unfinished
    }

    public void setMode(int mode) {
        // unfinished
    }

    public boolean isFinished() {
        return false; // unfinished
    }

    public void update(int delta) {
        // unfinished
    }

    public void draw(int x, int y) {
        // unfinished
    }

    public void release() {
        // unfinished
    }

    /** Loads one pending frame set. */
    public static void loadStep() {
        // unfinished
    }

    /** How many frame sets wait to be loaded. */
    public static int getPendingCount() {
        return 0; // unfinished
    }

    public static Image[] getFrames(int id) {
        return null; // unfinished
    }
}
