import java.io.File;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game under MicroEmulator's headless device for a test: each start loads the game's
 * classes afresh (MicroEmulator's MIDlet class loader), so a second start is a restart. The
 * record stores are files under a fresh folder, kept from one start to the next.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private static final File HOME = new File("target/phone");

    static {
        // Set in the static block, so it is in place before any start loads AWT.
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator's file record stores go under the user's home, so they land in
        // target/phone.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    private Object midlet;

    /** A phone with no saved data. */
    static Phone fresh() {
        // Only fresh() deletes; start() keeps the stores, so a second start sees the first one's
        // data.
        delete(HOME);
        return new Phone();
    }

    /**
     * Children are deleted first because a folder must be empty to delete. listFiles gives null
     * for a file or a missing path.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Starts the game with the given extra emulator arguments (e.g. --propertiesjad FILE). */
    void start(String... arguments) {
        // Three extra: the two words "--rms file" and the MIDlet class name last.
        String[] args = new String[arguments.length + 3];
        args[0] = "--rms";
        args[1] = "file";
        System.arraycopy(arguments, 0, args, 2, arguments.length);
        args[args.length - 1] = "AppContext";
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** The first start's screens: language (English), sound on, splash, intro. */
    void firstStartToMainMenu(String... arguments) throws Exception {
        start(arguments);
        waitFor(3);
        press(FIRE);
        waitFor(2);
        press(FIRE);
        waitFor(24);
        press(FIRE);
        waitFor(0);
    }

    /** Ends the game as the phone would (destroyApp) if it still runs. */
    void stop() throws Exception {
        // quitRequested means the game ended itself; it is not destroyed a second time.
        if (midlet != null && !(Boolean) get("AppContext", "quitRequested", midlet)) {
            MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).destroyApp(true);
        }
    }

    /** Presses and releases a key, then lets the game handle it. */
    void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess().keyReleased(keyCode);
        // Gives the game thread time to handle the key.
        Thread.sleep(150);
    }

    /** Waits until the game has arrived in the scene (fails after 10 seconds). */
    void waitFor(int scene) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The scene counts as reached only with its stage at 0.
        while (!((Integer) get("MainGameCanvas", "stateId", null) == scene && (Integer) get("MainGameCanvas", "sceneStage", null) == 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("scene " + scene + " not reached; at " + get("MainGameCanvas", "stateId", null));
            }
            Thread.sleep(20);
        }
        // Extra margin before the next key.
        Thread.sleep(100);
    }

    /** A field of one of the game's classes (static when target is null). */
    Object get(String className, String name, Object target) throws Exception {
        Field field = type(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    Object call(String className, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : type(className).getDeclaredMethods()) {
            // Takes the first static method with this name and argument count. Overloads with the
            // same count are not told apart.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Class<?> type(String className) throws ClassNotFoundException {
        // The MIDlet's own loader is needed: each start loads the game's classes afresh.
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    Object midlet() {
        return midlet;
    }

    /** The current menu's selected item. */
    int selected() throws Exception {
        // Scene 18 holds the menu whose selection is read.
        Object menu = ((Object[]) get("AppContext", "scenes", midlet))[18];
        return (Integer) get("TextBox", "selectedIndex", menu);
    }
}
