/*
 * Draws NumberLabel and NumberFont output through the headless device and reads back either the
 * string the font drew last (font.last) or the pixels of a white canvas. The font is built once
 * and shared with GameScreens for every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Number labels in the number font's unit styles, and durations in their time units. */
public class NumberLabelTest {
    private static NumberFont font;

    @BeforeClass
    public static void device() throws Exception {
        DrawDevice.start();
        font = new NumberFont(196702, true);
        GameScreens.setSharedBitmapFont(font);
    }

    private static String shown(NumberLabel label) {
        label.setFont(font);
        // paint sets font.last, so the string is read right after the draw.
        label.paint(0, 0);
        return font.last;
    }

    @Test
    public void eachStyleShowsItsUnit() {
        assertEquals("1234", shown(new NumberLabel(1234, 0)));
        assertEquals("$1234", shown(new NumberLabel(1234, 1)));
        assertEquals("+$25", shown(new NumberLabel(25, 3)));
        assertEquals("-$25", shown(new NumberLabel(25, 4)));
        assertEquals("+25", shown(new NumberLabel(25, 6)));
        assertEquals("50%", shown(new NumberLabel(50, 7)));
        assertEquals("3/5", shown(new NumberLabel(new int[] {3, NumberFont.separator, 5})));
        assertEquals("12%", shown(new NumberLabel(new int[] {12, NumberFont.suffix})));
        // Style 2 draws the money prepared last, in thousands groups.
        NumberLabel money = new NumberLabel(0, 2);
        // prepare sets the money that style 2 draws; 1234567 comes out grouped in thousands.
        font.prepare(1234567);
        assertEquals("$1,234,567", shown(money));
        // The rising money of an award (effect 137): a price paid (award of -cost) and money earned.
        font.drawFrame(-100, 0, 0, 0, true);
        assertEquals("-$100", font.last);
        font.drawFrame(350, 0, 0, 0, true);
        assertEquals("+$350", font.last);
    }

    @Test
    public void aLabelIsMeasuredWithoutDrawingAndDrawnAtItsAnchor() {
        Image image = DrawDevice.canvas(120, 30);
        NumberLabel label = new NumberLabel(880, 0);
        label.setFont(font);
        // In measure mode drawNumber returns the width without drawing, and it must match the
        // label's width.
        NumberFont.setMeasureMode(true);
        assertEquals(label.width, font.drawNumber(880, 0, 0, 0));
        NumberFont.setMeasureMode(false);
        assertTrue(label.width > 0);
        label.setAnchor(Graphics.RIGHT | Graphics.TOP);
        label.setPosition(100, 5);
        label.paint(-1, -1);
        int inked = 0;
        for (int x = 0; x < 120; x++) {
            for (int y = 5; y < 5 + font.getHeight(); y++) {
                if (DrawDevice.pixel(image, x, y) != DrawDevice.WHITE) {
                    // With a RIGHT | TOP anchor at (100, 5), every inked pixel lies from 100 -
                    // width to 99, in the font's rows below 5.
                    assertTrue(x >= 100 - label.width && x < 100);
                    inked++;
                }
            }
        }
        assertTrue(inked > 0);
    }

    @Test
    public void aDurationIsShownInItsUnitOrTheLargestWholeOne() {
        // Unit -1 picks the largest whole unit: 7200 s is 2 h, 100000 s passes a day's 86400 so 1
        // d, and 119 s is floored to 1 min.
        assertEquals("3 d", NumberFont.timeText(3, 0));
        assertEquals("4 h", NumberFont.timeText(4, 1));
        assertEquals("2 h", NumberFont.timeText(7200, -1));
        assertEquals("1 d", NumberFont.timeText(100000, -1));
        assertEquals("59 s", NumberFont.timeText(59, -1));
        assertEquals("1 min", NumberFont.timeText(119, -1));
    }
}
