import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The tutorial on the first game: its steps from a new town to free play, and its rules. */
public class TutorialTest extends TownCase {
    @Before
    public void setUp() throws Exception {
        WorldEmulator.newTown(true);
        game.update(50);
    }

    private static int step() {
        return TutorialController.getState();
    }

    /** Frames of 50 ms until the tutorial is at the step (at most 4 s). */
    private void waitFor(int step) {
        // This allows up to 80 frames of 50 ms (4 s), and the assertion after the loop fails if
        // the step was not reached.
        for (int i = 0; i < 80 && step() != step; i++) {
            game.update(50);
        }
        assertEquals(step, step());
    }

    /** A key, then a frame. */
    void key(int key) {
        // Every key is followed by one frame, so the tutorial has reacted before the next check.
        super.key(key);
        game.update(50);
    }

    void soft(int action) {
        super.soft(action);
        game.update(50);
    }

    /** The step's message has opened; OK goes on to the step's next state. */
    private void ok(int next) {
        // This allows up to 10 frames (0.5 s) for the message to open. Soft action 1 is its OK.
        for (int i = 0; i < 10 && !Dialogs.isAwaitingInput(); i++) {
            game.update(50);
        }
        assertTrue("the message waits", Dialogs.isAwaitingInput());
        soft(1);
        waitFor(next);
    }

    /** Buys the type (a tab's first item) in the shop from the bar: it is placed from the view's centre. */
    private void buy(int type) throws Exception {
        button(0);
        // This allows up to 40 frames of 40 ms (1.6 s) for the shop to open.
        for (int i = 0; i < 40 && !GameScreens.isShopReady(); i++) {
            game.update(40);
        }
        // At most four presses of key 6 move through the tabs. If the type's tab is not reached,
        // soft action 20 still runs on whichever tab is shown.
        for (int i = 0; i < 4 && GameScreens.getTabIndexOffset() != type; i++) {
            key(54);
        }
        soft(20);
    }

    /** Steps 2 to 4: the two messages, then the guide found and selected. */
    private void meetTheGuide() {
        assertEquals(2, step());
        ok(3);
        ok(4);
        cursorTo(16, 28);
        key(53);
        // Selecting the guide first gives the hint, step 1, before step 5.
        assertEquals("the hint", 1, step());
        waitFor(5);
    }

    /** Steps 5 to 7: lots on the two marked tiles. */
    private void layLots() throws Exception {
        ok(6);
        button(2);
        assertEquals(7, step());
        cursorTo(20, 32);
        key(53);
        cursorTo(20, 33);
        key(53);
        waitFor(8);
        soft(5);
    }

    @Test
    public void aNewGameWalksThroughTheTutorialToFreePlay() throws Exception {
        assertFalse(TutorialController.isDone());
        assertFalse("the HUD's buttons are off", Dialogs.isControlEnabled(0));
        meetTheGuide();
        layLots();
        assertEquals(2, TileMap.tileStates[20][33].getType());

        // steps 8-11: the shop sells the workshop, placed on the lots
        ok(9);
        cursorTo(20, 31);
        buy(0);
        assertEquals("the shop was left for placing", 11, step());
        assertTrue(Game.isPlacing());
        key(56);
        key(53);
        Actor hero = TutorialController.getWorkshop();
        assertEquals(hero, TileMap.tiles[20][32]);
        waitFor(12);

        // steps 12-14: the roads that join it to the town hall
        ok(13);
        button(1);
        assertEquals(14, step());
        cursorTo(19, 34);
        key(53);
        cursorTo(20, 34);
        key(53);
        assertTrue("connected", hero.isBusy());
        waitFor(15);
        soft(5);

        // steps 15-17: its construction, sped up from its popup
        ok(16);
        cursorTo(20, 32);
        key(53);
        assertEquals(17, step());
        soft(43);
        waitFor(18);

        // steps 18-20: its plan screen (the "plans"), a plan chosen
        ok(19);
        key(53);
        assertEquals(-1, step());
        // The step reads -1 while the plan screen opens. This waits up to 50 frames of 10 ms for
        // game state 29.
        for (int i = 0; i < 50 && Game.getState() != 29; i++) {
            game.update(10);
        }
        soft(0);
        assertNotNull("producing", hero.getAttribute(111));
        waitFor(21);

        // steps 21-25: a decoration from the shop on the marked tile
        ok(22);
        cursorTo(19, 34);
        buy(27);
        assertEquals("the guide points at the placing panel", 23, step());
        assertTrue(Viewport.isActive());
        key(50);
        assertEquals("the arrow points at the tile", 25, step());
        key(53);
        assertEquals(27, TileMap.tiles[19][33].getOwnerId());
        waitFor(26);

        // steps 26-28: the first goods collected, the end
        assertNotNull("done early", hero.getAttribute(139));
        ok(27);
        int money = Game.getMoney();
        cursorTo(20, 32);
        key(53);
        assertTrue("collected", Game.getMoney() > money);
        waitFor(28);
        ok(30);

        assertTrue(TutorialController.isDone());
        assertTrue(Dialogs.isControlEnabled(3));
        button(3);
        assertEquals("free play: the town's worth opens", 52, Game.getState());
    }

    @Test
    public void aStepGoesOnOnlyOnItsActionAndAfterItTheHintShowsItsTime() throws Exception {
        for (int i = 0; i < 10 && !Dialogs.isAwaitingInput(); i++) {
            game.update(50);
        }
        float x = Game.getCursor().getX();
        key(54);
        assertEquals("the message takes the keys", x, Game.getCursor().getX(), 0f);
        key(53);
        waitFor(3);
        ok(4);
        button(0);
        assertFalse("the shop is off in this step", Game.getState() == 53);
        soft(5);
        cursorTo(16, 28);
        key(53);
        // Thirty frames of 50 ms is 1.5 s, and the hint must still be up then. waitFor gives it up
        // to 4 s more.
        for (int i = 0; i < 30; i++) {
            game.update(50);
        }
        assertEquals("the hint shows 1.5 s once open", 1, step());
        waitFor(5);
        assertTrue(Dialogs.isControlEnabled(2));
        assertFalse(Dialogs.isControlEnabled(0));
    }

    @Test
    public void aWrongActionTakesTheStepBack() throws Exception {
        meetTheGuide();
        layLots();
        ok(9);
        int money = Game.getMoney();
        buy(27);
        assertFalse("a decoration is not the workshop asked for: dropped", Game.isPlacing());
        assertEquals(money, Game.getMoney());
        assertEquals(9, step());

        // Cell 10,25 lies off the two lots at 20,32 and 20,33, so placing there fails the step.
        cursorTo(10, 25);
        buy(0);
        assertEquals(11, step());
        key(53);
        assertEquals("off the lots: the step starts again", 8, step());
        ok(9);
        // Soft action 11 leaves placing. The workshop was never bought, so no money is taken and
        // none is recorded.
        soft(11);
        assertFalse(Game.isPlacing());
        assertEquals(money, Game.getMoney());
        assertNull(TutorialController.getWorkshop());
    }

    @Test
    public void aSavedTownGoesOnWithTheStepUnderWay() throws Exception {
        meetTheGuide();
        ok(6);
        button(2);
        cursorTo(20, 32);
        key(53);
        assertEquals(7, step());
        // This is saved at step 7 with one of the two lots laid.
        byte[] saved = game.save(DataStream.create()).toByteArray();

        Game.quit();
        Game.clearSavedGame();
        game.prepareLoad();
        game.restore(DataStream.wrap(saved, 0, saved.length));
        game.load(true);
        game.enter();
        assertEquals("the step again from its message", 5, step());
        ok(6);
        button(2);
        assertEquals(7, step());
        // Only the second lot is laid here, because the first one came through the save.
        cursorTo(20, 33);
        key(53);
        assertEquals("the lot laid before the save counts", 1, step());
        waitFor(8);
    }
}
