/**
 * The tutorial's texts as entries a later screen can list: each can be enabled and selected.
 */
public final class StringTable {
    private static int selected = -1;

    /** Selects the entry of text id. */
    public static void select(int textId) {
        selected = textId;
        // unfinished
    }

    /** Enables or disables the entry of text id. */
    public static void setEnabled(int textId, boolean flag) {
        // unfinished
    }
}
