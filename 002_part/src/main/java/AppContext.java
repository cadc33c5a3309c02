import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and runs its frame loop.
 */
public final class AppContext extends MIDlet {
    /** The running MIDlet. */
    public static AppContext midlet;
    /** Set on I/O and menu frames: the next frame must be painted. */
    public static boolean dirty;
    /** Set by the exit scene; the frame loop ends the MIDlet. */
    public boolean quitRequested;

    public AppContext() {
        midlet = this;
    }

    protected void startApp() {
        // unfinished
    }

    protected void pauseApp() {
        // unfinished
    }

    protected void destroyApp(boolean unconditional) {
        // unfinished
    }

    /** Called when a new scene has been entered. */
    public void sceneChanged() {
        // unfinished
    }

    /** Opens a more-games link; true when the link was followed. */
    public static boolean checkFlag(String url) {
        return false; // unfinished
    }

    /** Paints the current frame (the scenes) before the soft keys are drawn. */
    public void paintFrame(Graphics g) {
        // unfinished
    }

    /** A key event: type 0 press, 1 release, 2 repeat, 3 soft-key action (code = action id). */
    public void onKeyEvent(int code, int type) {
        // unfinished
    }
}
