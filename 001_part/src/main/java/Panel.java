/**
 * A popup panel: a container with a text block, an image row and buttons, opened over the map
 * (001 toolkit).
 */
public final class Panel extends Container {

    /** Adds the text (or only measures it); returns the height it takes. */
    public int addText(String text, boolean measureOnly) {
        return 0; // unfinished
    }

    /** Adds the image row at top; returns its height. */
    public int addImage(int top, int x, int y) {
        return 0; // unfinished
    }

    public int measureImage(int x, int y) {
        return 0; // unfinished
    }

    public void open() {
        // unfinished
    }
}
