import javax.microedition.lcdui.Graphics;

/**
 * Defaults of new text widgets: their font and alignment.
 */
public final class Defaults {
    private Defaults() {
    }

    /**
     * This returns DCmDollars' shared default TextFont, not a new one.
     */
    public static TextFont getFont() {
        return DCmDollars.getDefaultFont();
    }

    public static int getAlignment() {
        return Graphics.TOP | Graphics.LEFT;
    }
}
