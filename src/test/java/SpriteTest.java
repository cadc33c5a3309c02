import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** UI images over the built placeholder art: frames over time, plays, boxes and the cache. */
public class SpriteTest {
    /** The HUD alert: two frames of 400 and 200 ms, the second reusing the first's data. */
    private static final int ALERT = 131105;
    /** The scroll-arrow backdrop: two animations of two 200 ms frames. */
    private static final int SCROLL = 131119;

    @BeforeClass
    public static void device() throws Exception {
        DrawDevice.start();
    }

    @Test
    public void theFrameAtATimeFollowsTheDurationsAndWraps() {
        AnimationSequence blink = DCmDollars.getSprite(ALERT, true).getAnimation();
        // 400 + 200 = 600 ms; time wraps at 600, so 1000 falls at 400, in frame 1.
        assertEquals(600, blink.getDuration());
        assertEquals(0, blink.getFrameIndex(399));
        assertEquals(1, blink.getFrameIndex(400));
        assertEquals(1, blink.getFrameIndex(599));
        assertEquals(0, blink.getFrameIndex(600));
        assertEquals(1, blink.getFrameIndex(1000));
        assertTrue(blink.isMapped(1));
        // Frame 1 is mapped onto frame 0's data, so both give the same object.
        assertSame(blink.getFrame(0), blink.getFrame(1));
    }

    @Test
    public void aCountedPlayHoldsItsLastFrameWhileAnEndlessOneWraps() {
        Sprite arrow = new Sprite();
        DCmDollars.getSprite(SCROLL, true).copyTo(arrow);
        // Two plays of a 400 ms animation; after 700 ms the time is at 300, in frame 1.
        arrow.play(0, 2, false);
        arrow.update(350);
        arrow.update(350);
        assertEquals(1, arrow.getAnimation().getFrameIndex(arrow.time));
        arrow.update(150);
        // After 850 ms both plays are over; the time holds at 399, the last millisecond of one
        // play.
        assertEquals(399, arrow.time);
        // A new play starts again from time 0, and -1 plays without end: 1050 ms wraps over 400 to
        // 250.
        arrow.play(0, -1, false);
        arrow.update(1050);
        assertEquals(250, arrow.time);
        // A single-frame animation lasts forever: its time only grows.
        Sprite still = new Sprite();
        DCmDollars.getSprite(196609, true).copyTo(still);
        still.update(1000000);
        assertEquals(1000000, still.time);
    }

    @Test
    public void boxesAreLookedUpInTheShownFrameFromThePivot() {
        Sprite frame = DCmDollars.getSprite(196674, true);
        assertArrayEquals(new int[] {12, 6, 156, 20}, frame.getBox(0));
        // A frame with no box 6 gives null; the -1 sprite below has no boxes at all.
        assertNull(frame.getBox(6));
        Sprite bar = DCmDollars.getSprite(196609, true);
        assertEquals(30, bar.getPivotX());
        // Boxes are given from the pivot: with pivot x 30 the box begins at -30.
        assertArrayEquals(new int[] {-30, -10, 60, 20}, bar.getBox(1));
        assertNull(DCmDollars.getSprite(-1, true).getBox(0));
    }

    @Test
    public void theCacheSharesASpriteUntilItIsUnloaded() {
        Sprite first = DCmDollars.getSprite(131149, true);
        assertSame(first, DCmDollars.getSprite(131149, true));
        // Unloading drops the cache entry, so the next get builds a new sprite.
        DCmDollars.unloadSprites(131149);
        assertNotSame(first, DCmDollars.getSprite(131149, true));
        // The old one still draws: its frames load their images again.
        javax.microedition.lcdui.Image image = DrawDevice.canvas(80, 50);
        first.paint(40, 25);
        assertTrue(DrawDevice.pixel(image, 40, 25) != DrawDevice.WHITE);
    }
}
