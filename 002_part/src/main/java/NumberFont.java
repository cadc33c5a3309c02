import javax.microedition.lcdui.Graphics;

/**
 * Number font: draws numbers and times from a sprite's digit frames.
 */
public final class NumberFont {
    /** Glyph codes a NumberLabel table may hold besides numbers (negative, unlike values). */
    static int separator = -1;
    static int suffix = -2;

    /** While set, drawing only measures: the draw methods return widths and paint nothing. */
    private static boolean measureMode;

    /** The digit frames. */
    private final Sprite digits;

    public NumberFont(int resourceId, boolean cache) {
        digits = DCmDollars.getSprite(resourceId, cache);
    }

    public static void setMeasureMode(boolean measure) {
        measureMode = measure;
    }

    /** Reloads the number fonts' frames, e.g. after a language change. */
    public static void reloadAll() {
        // unfinished
    }

    /** Draws a duration in the given unit (-1 picks one) with the unit's label in a text font. */
    public static void drawTime(Graphics g, int value, int unit, int x, int y, int anchor, Object[] font) {
        // unfinished
    }

    public static void drawTime(Graphics g, int value, int unit, int x, int y, int anchor, TextFont font) {
        // unfinished
    }

    public final int getHeight() {
        return digits == null ? 0 : digits.getHeight();
    }

    /** Prepares the glyphs of a value before it is drawn. */
    public final void prepare(int value) {
        // unfinished
    }

    /** Draws a plain number; returns its width. */
    public final int drawNumber(int value, int x, int y, int anchor) {
        return 0; // unfinished
    }

    /** Draws the value last measured or prepared, at x, y. */
    public final void paint(int x, int y) {
        // unfinished
    }

    // The numbered unit styles of NumberLabel (style 0 is drawNumber); each returns the width.

    public final int drawStyle1(int value, int x, int y, int anchor) {
        return 0; // unfinished
    }

    public final int drawStyle2(int x, int y, int anchor) {
        return 0; // unfinished
    }

    public final int drawStyle3(int value, int x, int y, int anchor) {
        return 0; // unfinished
    }

    public final int drawStyle4(int value, int x, int y, int anchor) {
        return 0; // unfinished
    }

    /** Style 5: a table of numbers and glyph codes. */
    public final int drawGlyphs(int[] table, int x, int y, int anchor) {
        return 0; // unfinished
    }

    public final int drawStyle6(int value, int x, int y, int anchor) {
        return 0; // unfinished
    }

    public final int drawStyle7(int value, int x, int y, int anchor) {
        return 0; // unfinished
    }

    /** Floating text of an effect (003 CommandDispatcher command 136). */
    public final void drawText(int value, int x, int y, int anchor) {
        // unfinished
    }

    /** Framed floating value of an effect (003 CommandDispatcher command 137). */
    public final void drawFrame(int value, int x, int y, int anchor, boolean framed) {
        // unfinished
    }
}
