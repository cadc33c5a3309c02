import java.util.Hashtable;

/**
 * The tutorial's texts as entries a later screen can list: each can be enabled and selected.
 * The tutorial enables all of its step texts when it ends (its HUD buttons are enabled through
 * Dialogs.setControlsEnabled).
 */
public final class StringTable {
    /**
     * -1 means nothing is selected until select is called.
     */
    private static int selected = -1;
    private static final Hashtable enabled = new Hashtable();

    /** Selects the entry of text id. */
    public static void select(int textId) {
        selected = textId;
    }

    /** Enables or disables the entry of text id. */
    public static void setEnabled(int textId, boolean flag) {
        // Hashtable holds only objects, so the id is boxed and the flag uses the shared Boolean
        // constants. Setting the same id again replaces its flag.
        enabled.put(new Integer(textId), flag ? Boolean.TRUE : Boolean.FALSE);
    }
}
