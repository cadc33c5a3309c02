import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widget toolkit's rules the popups and the map handlers rest on: a container's children
 * stand, draw and take taps from its top left; TextWidget wraps its text to its width; the
 * selector arrows take taps within their bounds only while they are shown.
 */
public class ToolkitTest {
    /** A 60 x 24 button frame (5.61) and the selector counter frames, 12 x 12 (5.121, 5.74). */
    private static final int BUTTON = 327741;

    @BeforeClass
    public static void device() throws Exception {
        DrawDevice.start();
    }

    /**
     * 1101 is the tap event type.
     */
    private static InputEvent tap(int x, int y) {
        InputEvent event = new InputEvent();
        event.setType(1101);
        event.setPosition(x, y);
        return event;
    }

    @Test
    public void aContainersChildrenStandDrawAndTakeTapsFromItsTopLeft() {
        Image image = DrawDevice.canvas(200, 120);
        Container box = new Container();
        box.setPosition(50, 60);
        // At 10,5 inside the box at 50,60, the 60 x 24 frame draws from 60,65 to 119,88.
        SelectorWidget button = new SelectorWidget(DCmDollars.getSprite(BUTTON, true));
        button.primaryId = 12;
        button.secondaryId = 13;
        button.setMargin(12, 12);
        button.setPosition(10, 5);
        box.add(button);
        box.render(MainGameCanvas.getGraphicsContext());
        assertTrue(DrawDevice.pixel(image, 60, 65) != DrawDevice.WHITE);
        assertTrue(DrawDevice.pixel(image, 119, 88) != DrawDevice.WHITE);
        // Just left of the frame and just below it stays white.
        assertEquals(DrawDevice.WHITE, DrawDevice.pixel(image, 59, 65));
        assertEquals(DrawDevice.WHITE, DrawDevice.pixel(image, 60, 89));

        // The margin of 12 reaches 6 past each edge; the command comes once, the mode's own.
        InputEvent outside = tap(53, 70);
        // The margin of 12 reaches 6 px out, so the left edge 60 becomes 54 and 53 misses.
        box.handleEvent(outside);
        assertFalse(outside.consumed);
        assertSame(Command.NONE, box.getAction(0));
        InputEvent onEdge = tap(54, 70);
        box.handleEvent(onEdge);
        assertTrue(onEdge.consumed);
        // The event's x is unchanged after the container passes it on.
        assertEquals(54, onEdge.getX());
        assertEquals(12, box.getAction(0).getId());
        // Reading the action takes it: a second read gives NONE.
        assertSame(Command.NONE, box.getAction(0));
        button.modeActive = true;
        // With modeActive the button gives its secondaryId, 13, in place of 12.
        box.handleEvent(tap(125, 95));
        assertEquals(13, box.getAction(0).getId());
    }

    private static String[] wrap(String text, int width) throws Exception {
        TextWidget widget = new TextWidget(text);
        widget.font = DCmDollars.getSmallTextFont();
        widget.setWidth(width);
        Field lines = TextWidget.class.getDeclaredField("lines");
        lines.setAccessible(true);
        String[] result = (String[]) lines.get(widget);
        // The height is always the line count times the line height.
        assertEquals(result.length * widget.font.getLineHeight(), widget.height);
        return result;
    }

    /**
     * The timeout fails the test if wrapping at a very narrow width never ends.
     */
    @Test(timeout = 10000)
    public void textWrapsAtTheLastSpaceThatFitsAtATypedBreakOrAfterADotOrSlash() throws Exception {
        TextFont font = DCmDollars.getSmallTextFont();
        assertArrayEquals(new String[] {"Build roads", "and lots"},
                wrap("Build roads and lots", font.stringWidth("Build roads a")));
        // "\\n" is the typed two-character break, which the widget also ends a line at.
        assertArrayEquals(new String[] {"Ready!", "Collect"}, wrap("Ready!\\nCollect", 200));
        // A line may end after a dot or a slash where no space fits.
        assertArrayEquals(new String[] {"town.", "build/", "roads"},
                wrap("town.build/roads", font.stringWidth("town.bu")));
        // Empty text still gives one empty line.
        assertArrayEquals(new String[] {""}, wrap("", 50));
        // With a width of 1, below one character, each character takes its own line.
        assertArrayEquals("a character wider than the line", new String[] {"a", "b"}, wrap("ab", 1));
        // Reset in finally so a failing assertion still leaves the margin at 0.
        font.margin = 20;
        try {
            assertArrayEquals("a width below the margin", new String[] {"a", "b"}, wrap("ab", 10));
        } finally {
            font.margin = 0;
        }
    }

    @Test
    public void aSelectorArrowTakesTapsTenPixelsAroundItOnlyWhileItCanMove() {
        // Counters at 0 of 3 around a gap of 60 centred on x 120: the right one at 120 + 30 + 12
        // + 6 = 168, its target 4 + 10 beyond its 12 px frame, the arrow (20 high) 10 above and below.
        GameMenus.initHorizontalSelector(120, 100, 60, 0, 3, true);
        assertEquals(1, GameMenus.hitTestSelectors(148, 80));
        assertEquals(1, GameMenus.hitTestSelectors(187, 119));
        // One past the right target's edges: it spans x 148 to 187, y 80 to 119.
        assertEquals(0, GameMenus.hitTestSelectors(188, 100));
        assertEquals(0, GameMenus.hitTestSelectors(168, 120));
        // The left arrow at 120 - 48 = 72 takes no tap while its counter is at 0; after the
        // counter changes it answers 2.
        assertEquals(0, GameMenus.hitTestSelectors(72, 100));
        GameMenus.incrementLeftCounter();
        assertEquals(2, GameMenus.hitTestSelectors(72, 100));
        GameMenus.deactivateSelectors();
        // Deactivated selectors take no taps at all.
        assertEquals(0, GameMenus.hitTestSelectors(168, 100));
    }
}
