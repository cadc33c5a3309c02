import javax.microedition.lcdui.Graphics;

/**
 * The in-game dialog box: the tutorial's messages and the achievement notices. Members with a
 * twin among Game's dialog members forward to Game.
 */
public final class Dialogs {
    private static int mode;
    private static boolean closeable = true;

    /**
     * The dialog box's skip option: whether the player may skip the message shown.
     */
    public static boolean allowSkip = true;

    /** The box style: 2 for the tutorial's messages, 3 for the achievement notices. */
    public static void setType(int type) {
        mode = type;
    }

    public static void setCloseable(boolean flag) {
        closeable = flag;
    }

    public static TextBox create(String title, String text, String button, boolean wait, boolean keep) {
        return Game.showMessage(title, text, button, wait, keep);
    }

    /** Keeps the message for the box; it shows once the box is open (at once if it is). */
    public static void setMessage(String title, String text, String button, boolean wait, boolean keep) {
        messageTitle = title;
        messageText = text;
        waits = wait;
        // Phase 2 is open. In any other phase the message waits until open() shows it.
        if (phase == 2) {
            showBox();
        }
    }

    /** Closes the box (and any message over the game) and forgets its message. */
    public static void reset() {
        Game.closeDialog();
        messageTitle = null;
        messageText = null;
        box = null;
        // Back to closed, so the next message needs open or openAnimated again.
        phase = 0;
    }

    public static boolean isShowing() {
        return Game.isDialogOpen();
    }

    public static void drawFrame(Graphics g, int x, int y, int width, int height, int innerWidth, int innerHeight) {
        Game.drawPanel(g, x, y, width, height, innerWidth, innerHeight);
    }

    public static void show() {
        Game.refreshScreen();
    }

    /** Opens the box at once: its message shows. */
    public static void open() {
        phase = 2;
        showBox();
    }

    /** Opens the box after its opening time (update counts it). */
    public static void openAnimated() {
        phase = 1;
        opening = 0;
    }

    /** Time passes for the opening box. */
    public static void update(int delta) {
        // The time adds up across calls: three updates of 120 ms reach 360 and open the box on the
        // third.
        if (phase == 1 && (opening += delta) >= OPENING_TIME) {
            open();
        }
    }

    /** The opening phase: 0 closed, 1 opening, 2 open. */
    public static int getPhase() {
        return phase;
    }

    /** True while the box shows a message that waits for the select key. */
    public static boolean isAwaitingInput() {
        // This turns false once Game stops showing the box, even though box is still set until
        // reset.
        return phase == 2 && waits && box != null && Game.isShowing(box);
    }

    /** The message box shown for the tutorial (null: none). */
    public static TextBox getBox() {
        return box;
    }

    /** Enables or disables the five HUD buttons (the bar's slots 0-4) while the box shows. */
    public static void setControlsEnabled(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4) {
        controls[0] = b0;
        controls[1] = b1;
        controls[2] = b2;
        controls[3] = b3;
        controls[4] = b4;
    }

    public static boolean isControlEnabled(int slot) {
        // The slot must be 0-4.
        return controls[slot];
    }

    /** Shows the world object an event happened to: the view cursor moves onto it (its top left tile). */
    public static void showEvent(Actor actor) {
        Game.getCursor().setPosition(actor.getX() + 8, actor.getY() + 8);
    }

    private static void showBox() {
        // Only one box is made: a new message set while a box exists is not shown until reset
        // clears it.
        if (messageText != null && box == null) {
            box = Game.showMessage(messageTitle, messageText, null, waits, false);
            Game.refreshScreen();
        }
    }

    /** How long the box takes to open, in ms. */
    private static final int OPENING_TIME = 300;
    private static int phase;
    private static int opening;
    private static String messageTitle;
    private static String messageText;
    private static boolean waits;
    private static TextBox box;
    /**
     * All start enabled; reset leaves them as they are.
     */
    private static final boolean[] controls = {true, true, true, true, true};
}
