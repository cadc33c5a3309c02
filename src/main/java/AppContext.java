import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and runs its frame loop.
 */
public final class AppContext extends MIDlet implements Runnable {
    /** The running MIDlet. */
    public static AppContext midlet;
    /** Set on I/O and menu frames: the next frame must be painted. */
    public static boolean dirty;
    /** Set by the exit scene; the frame loop ends the MIDlet. */
    public boolean quitRequested;

    /** The scene table's resource id (file 2, chunk 3). */
    private static final int SCENE_TABLE = 131075;
    /** Milliseconds a frame takes at least. */
    private static final int FRAME = 40;

    /**
     * Soft-key actions: id, label text id, priority (0 confirm and 1 go left, 2 is "back", the
     * rest go right). 0 and 5 are the menus' select and back; the others are the game's.
     */
    private static final int[] SOFT_KEYS = {
        0, 4, 0,  1, 131102, 0,  2, 131106, 1,  5, 131103, 2,  7, 131104, 2,  11, 131104, 3,
        20, 131105, 0,  41, 131107, 1,  42, 131108, 1,  43, 131109, 1,  45, 131110, 1,
        46, 131111, 1,  48, 131112, 1,  49, 131113, 1,
    };

    private Object[] scenes;
    private volatile Thread loop;
    private static long frameStart;

    public AppContext() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again on every resume; only the first start builds the game and the scene
        // table, so a resume keeps the state.
        if (scenes == null) {
            MainGameCanvas.setController(this);
            MainGameCanvas.initialize();
            Object[] game = new Object[12];
            MainGameCanvas.initializeScene(game, new DCmDollars());
            registerSoftKeys();
            scenes = new Object[19];
            MainGameCanvas.loadScenes(scenes, SCENE_TABLE, game);
        }
        MainGameCanvas.show();
        // The loop thread survives a pause because pauseApp leaves it set, so a resume never
        // starts a second loop.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void pauseApp() {
        MainGameCanvas.onInterrupt(scenes);
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing loop ends run at its next check, since run keeps going only while loop is its
        // own thread.
        loop = null;
        MainGameCanvas.stopCurrentSound();
    }

    /** Registers the soft-key actions, with their labels in the current language. */
    static void registerSoftKeys() {
        for (int i = 0; i < SOFT_KEYS.length; i += 3) {
            MainGameCanvas.registerSoftKey(SOFT_KEYS[i], SOFT_KEYS[i + 1], null, SOFT_KEYS[i + 2]);
        }
    }

    /** The frame loop: input, scene update, then a paint when something changed. */
    public void run() {
        // Starts the frame clock so the first delta is measured from here.
        sceneChanged();
        while (loop == Thread.currentThread() && !quitRequested) {
            long now = System.currentTimeMillis();
            // Delta covers the whole previous frame, sleep included; with a steady loop it is
            // about 40.
            int delta = (int) (now - frameStart);
            frameStart = now;
            MainGameCanvas.processInputQueues();
            MainGameCanvas.updateScenes(scenes, delta);
            if (dirty) {
                dirty = false;
                MainGameCanvas.paintWithSoftKeys();
            }
            // Sleeps out the rest of the 40 ms frame: work taking 15 ms leaves 25. An overrun
            // frame still sleeps 1 ms.
            long rest = FRAME - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(rest, 1));
            } catch (InterruptedException e) {
            }
        }
        // Only a quit request ends the MIDlet here; a loop stopped by destroyApp just returns.
        if (quitRequested) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    /**
     * The frame clock starts again: when a new scene has been entered (its load's time does not
     * count as a frame) and on MainGameCanvas.resetTimer.
     */
    public static void sceneChanged() {
        frameStart = System.currentTimeMillis();
    }

    /** Opens a more-games link; true when the MIDlet must end for the link to open. */
    public static boolean openLink(String url) {
        try {
            // Any exception from platformRequest counts as false, so the MIDlet keeps running.
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /** Paints the current frame (the scenes) before the soft keys are drawn. */
    public void paintFrame(Graphics g) {
        MainGameCanvas.paintScenes(scenes, g);
    }

    /** A key event: type 0 press, 1 release, 2 repeat, 3 soft-key action (code = action id). */
    public void onKeyEvent(int code, int type) {
        MainGameCanvas.handleSceneKey(scenes, code, type);
    }
}
