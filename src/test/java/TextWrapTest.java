/*
 * Wraps strings with TextBox.wrap against the small system text font and compares the line arrays.
 * Widths come from the same font's stringWidth, so the expected breaks hold whatever pixel sizes
 * the font has.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping text for a font object (the form GameMenus and Achievement call) over a system font record. */
public class TextWrapTest {
    private static TextFont font;

    @BeforeClass
    public static void device() throws Exception {
        DrawDevice.start();
        font = DCmDollars.getSmallTextFont();
    }

    @Test
    public void linesBreakBetweenWordsWithinTheWidth() {
        String text = "Build roads and lots and grow your town";
        // The width is exactly that of the first line, so "Build roads and" fits but adding "
        // lots" would not.
        int width = font.stringWidth("Build roads and");
        String[] lines = TextBox.wrap(text, font, width);
        assertArrayEquals(new String[] {"Build roads and", "lots and grow", "your town"}, lines);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= width);
        }
    }

    @Test
    public void aLineBreakEndsALineAndALongWordStaysWhole() {
        // A newline breaks the line even at a width of 200. A word wider than the line
        // ("Constantinople" against the width of "a b") gets a line of its own and is not split.
        assertArrayEquals(new String[] {"Ready!", "Collect"}, TextBox.wrap("Ready!\nCollect", font, 200));
        assertArrayEquals(new String[] {"a", "Constantinople", "b"},
                TextBox.wrap("a Constantinople b", font, font.stringWidth("a b")));
    }
}
