import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Number font: draws numbers and times from a sprite's digit frames. The sprite has one
 * animation a glyph, in the order of GLYPHS (digits, then '/', '%', '+', '-', the money sign and
 * the thousands mark, written here as '$' and ','), each with its top left at the pivot. Numbers
 * draw on the game's graphics context (MainGameCanvas.getGraphicsContext).
 */
public final class NumberFont {
    /** Glyph codes a NumberLabel table may hold besides numbers (negative, unlike values). */
    static int separator = -1;
    /**
     * Neither code is final, and drawGlyphs compares against their current values. A table entry
     * equal to either always draws as its glyph, never as a number.
     */
    static int suffix = -2;

    /** The characters of the glyph animations, in order. */
    static final String GLYPHS = "0123456789/%+-$,";

    /** Text ids of the time unit labels: days, hours, minutes, seconds (data/text/art.txt). */
    static final int[] UNIT_TEXTS = {66516, 66517, 66518, 66519};

    /** Seconds in each time unit. */
    private static final int[] UNIT_SECONDS = {86400, 3600, 60, 1};

    /** While set, drawing only measures: the draw methods return widths and paint nothing. */
    private static boolean measureMode;

    /** Every number font made, for reloadAll. */
    private static Vector fonts = new Vector();

    /** The digit frames. */
    private Sprite digits;

    private final int resourceId;
    private final boolean cache;

    /** The glyphs style 2 draws, set by prepare. */
    private String prepared = "";

    /** The glyphs and anchor drawn or measured last, for paint. */
    String last = "";
    private int lastAnchor;

    /**
     * Every font is kept in the static list for reloadAll and is never removed.
     */
    public NumberFont(int resourceId, boolean cache) {
        this.resourceId = resourceId;
        this.cache = cache;
        digits = DCmDollars.getSprite(resourceId, cache);
        fonts.addElement(this);
    }

    public static void setMeasureMode(boolean measure) {
        measureMode = measure;
    }

    /** Reloads the number fonts' frames, e.g. after a language change. */
    public static void reloadAll() {
        // Two passes: every id is unloaded before any is loaded again. So when fonts share an id,
        // no unload follows a reload of that id.
        for (int i = 0; i < fonts.size(); i++) {
            DCmDollars.unloadSprites(((NumberFont) fonts.elementAt(i)).resourceId);
        }
        for (int i = 0; i < fonts.size(); i++) {
            NumberFont font = (NumberFont) fonts.elementAt(i);
            font.digits = DCmDollars.getSprite(font.resourceId, font.cache);
        }
    }

    /** Draws a duration in the given unit (-1 picks one) with the unit's label in a text font. */
    public static void drawTime(Graphics g, int value, int unit, int x, int y, int anchor, Object[] font) {
        TextBox.drawString(font, g, timeText(value, unit), x, y, anchor);
    }

    public static void drawTime(Graphics g, int value, int unit, int x, int y, int anchor, TextFont font) {
        font.drawString(g, timeText(value, unit), x, y, anchor);
    }

    /**
     * A duration and its unit's label: unit 0 days, 1 hours, 2 minutes, 3 seconds. Unit -1 takes
     * the value in seconds and shows it in the largest unit that is at least one, rounded down:
     * 7200 gives 2 hours, 59 gives 59 seconds.
     */
    static String timeText(int value, int unit) {
        // Unit -1 steps down while the value is below a unit's seconds. The loop stops at seconds,
        // so 0, negatives and values under 60 show in seconds. 90000 gives 1 day.
        if (unit == -1) {
            unit = 0;
            while (unit < 3 && value < UNIT_SECONDS[unit]) {
                unit++;
            }
            value /= UNIT_SECONDS[unit];
        }
        // Other units are not converted: the value must already be in that unit. A unit outside -1
        // to 3 fails the array index.
        return value + " " + DCmDollars.getString(UNIT_TEXTS[unit]);
    }

    public final int getHeight() {
        // The height comes from the first glyph; it is 0 without a sprite or animations.
        return digits == null || digits.animations.length == 0 ? 0 : digits.animations[0].getHeight();
    }

    /** Prepares the glyphs of a value before it is drawn (style 2: money in thousands groups). */
    public final void prepare(int value) {
        String digitsText = String.valueOf(Math.abs(value));
        StringBuffer grouped = new StringBuffer();
        for (int i = 0; i < digitsText.length(); i++) {
            // A comma goes where the remaining digit count is a multiple of three: -1234567
            // prepares "-$1,234,567".
            if (i > 0 && (digitsText.length() - i) % 3 == 0) {
                grouped.append(',');
            }
            grouped.append(digitsText.charAt(i));
        }
        prepared = (value < 0 ? "-$" : "$") + grouped;
    }

    /** Draws a plain number; returns its width. */
    public final int drawNumber(int value, int x, int y, int anchor) {
        return draw(String.valueOf(value), x, y, anchor);
    }

    /** Draws the value last measured or prepared, at x, y. */
    public final void paint(int x, int y) {
        // Uses whatever any draw recorded last, including draws made in measure mode.
        draw(last, x, y, lastAnchor);
    }

    // The numbered unit styles of NumberLabel (style 0 is drawNumber); each returns the width.

    /** Style 1: an amount of money. */
    public final int drawMoney(int value, int x, int y, int anchor) {
        // -50 draws "-$50".
        return draw(value < 0 ? "-$" + -value : "$" + value, x, y, anchor);
    }

    /** Style 2: the prepared amount of money, in thousands groups. */
    public final int drawPreparedMoney(int x, int y, int anchor) {
        return draw(prepared, x, y, anchor);
    }

    /** Style 3: money gained. */
    public final int drawGain(int value, int x, int y, int anchor) {
        // The value is drawn as is, so a caller passes the amount without its sign, as drawFrame
        // does.
        return draw("+$" + value, x, y, anchor);
    }

    /** Style 4: money paid. */
    public final int drawPaid(int value, int x, int y, int anchor) {
        return draw("-$" + value, x, y, anchor);
    }

    /** Style 5: a table of numbers and glyph codes (separator '/', suffix '%'). */
    public final int drawGlyphs(int[] table, int x, int y, int anchor) {
        StringBuffer text = new StringBuffer();
        // A null table draws nothing and has width 0.
        for (int i = 0; table != null && i < table.length; i++) {
            if (table[i] == separator) {
                text.append('/');
            } else if (table[i] == suffix) {
                text.append('%');
            } else {
                // Other negative entries keep their '-' glyph.
                text.append(table[i]);
            }
        }
        return draw(text.toString(), x, y, anchor);
    }

    /** Style 6: a gain of points (also CommandDispatcher's floating text of command 136). */
    public final int drawPoints(int value, int x, int y, int anchor) {
        return draw("+" + value, x, y, anchor);
    }

    /** Style 7: a percentage. */
    public final int drawPercent(int value, int x, int y, int anchor) {
        return draw(value + "%", x, y, anchor);
    }

    /**
     * Framed floating value of an effect (CommandDispatcher command 137): framed, with the money
     * sign; an amount paid (negative: Game.award of -cost) shows as money paid, "-$100".
     */
    public final void drawFrame(int value, int x, int y, int anchor, boolean framed) {
        // A framed negative is flipped to a paid amount, so it draws "-$100", not "+$-100". An
        // unframed value always gets '+'.
        if (framed && value < 0) {
            drawPaid(-value, x, y, anchor);
        } else if (framed) {
            drawGain(value, x, y, anchor);
        } else {
            drawPoints(value, x, y, anchor);
        }
    }

    /**
     * Draws the glyphs of text at the anchor (Graphics anchors; 0 is top left), or in measure mode
     * only measures; returns the width. Characters without a glyph are skipped.
     */
    private int draw(String text, int x, int y, int anchor) {
        // Recorded before the sprite check, so paint repeats this text even when nothing could be
        // drawn.
        last = text;
        lastAnchor = anchor;
        if (digits == null) {
            return 0;
        }
        AnimationSequence[] glyphs = digits.animations;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // The position in GLYPHS is the animation index, so the sprite's animations must
            // follow that order.
            int glyph = GLYPHS.indexOf(text.charAt(i));
            // A character without a glyph, or past the sprite's last animation, adds no width and
            // is not drawn.
            if (glyph >= 0 && glyph < glyphs.length) {
                width += glyphs[glyph].getWidth();
            }
        }
        // Measure mode returns before anchoring or painting.
        if (measureMode) {
            return width;
        }
        // A 30-wide text centred starts 15 to the left. BASELINE is treated as BOTTOM.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getHeight();
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = GLYPHS.indexOf(text.charAt(i));
            if (glyph >= 0 && glyph < glyphs.length) {
                AnimationSequence a = glyphs[glyph];
                // The glyph origin is subtracted so its top left lands at x; x then advances by
                // the glyph's width.
                a.render(x - a.getOriginX(), y - a.getOriginY(), 0);
                x += a.getWidth();
            }
        }
        return width;
    }
}
