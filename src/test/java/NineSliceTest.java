import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stretched three-part box (GameScreens.drawNineSlice) over the money bar placeholder: 60 x 20
 * with a one-pixel border, caps of 6 pixels (box 0 is the centre slice), the whole image box 1;
 * and the slots in which GameMenus caches a box's slices.
 */
public class NineSliceTest {
    private static final int BAR = 196609;

    @BeforeClass
    public static void device() throws Exception {
        DrawDevice.start();
    }

    /** The columns of row y that are drawn on. */
    private static int[] span(Image image, int y) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            if (DrawDevice.pixel(image, x, y) != DrawDevice.WHITE) {
                // Keeps the first inked column; last follows the last one.
                first = first < 0 ? x : first;
                last = x;
            }
        }
        // A blank row gives -1, -1.
        return new int[] {first, last};
    }

    @Test
    public void theBoxStretchesToTheWidthWithItsCapsAtTheEnds() {
        Image image = DrawDevice.canvas(200, 40);
        GameScreens.drawNineSlice(DCmDollars.getSprite(BAR, true), 10, 5, 130);
        int[] row = span(image, 15);
        assertEquals(10, row[0]);
        // 10 + 130 - 1: the last column is inclusive.
        assertEquals(139, row[1]);
        int border = DrawDevice.pixel(image, 10, 15);
        int fill = DrawDevice.pixel(image, 75, 15);
        assertTrue(border != fill);
        assertEquals(border, DrawDevice.pixel(image, 139, 15));
        // The tiled centre shows no cap edges.
        for (int x = 16; x < 134; x++) {
            assertEquals(fill, DrawDevice.pixel(image, x, 15));
        }
        // The box's own height: rows 5 to 24.
        assertEquals(10, span(image, 5)[0]);
        // Row 25 is blank: the box is 20 high from y 5.
        assertEquals(-1, span(image, 25)[0]);
    }

    @Test
    public void aWidthBelowTheCapsKeepsBothCapsCentredOnTheBox() {
        Image image = DrawDevice.canvas(100, 40);
        // Caps of 6 + 6 do not fit in 4: the box is 12 wide, moved left by half the 8 missing.
        GameScreens.drawNineSlice(DCmDollars.getSprite(BAR, true), 50, 5, 4);
        int[] row = span(image, 15);
        // 50 - 4 = 46, and 46 + 12 - 1 = 57.
        assertEquals(46, row[0]);
        assertEquals(57, row[1]);
    }

    @Test
    public void slicesCachedWithoutAGivenSlotTakeTheNextFreeSlot() {
        // Allocation resets the slots, so numbering starts at 0.
        GameMenus.allocateSliceTables();
        Sprite background = DCmDollars.getSprite(327826, true);
        assertEquals(0, GameMenus.cacheSliceParams(background, false, false, 0));
        assertEquals(1, GameMenus.cacheSliceParams(background, false, false, 0));
    }
}
