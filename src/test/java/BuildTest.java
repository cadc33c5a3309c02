/*
 * Drives a new town through the game's key and soft-key input and checks the shared game statics:
 * state and mode, money, XP, tile contents and states, and region unlocks. Most placement tests
 * start from buyCottageOnLots, which leaves a cottage ghost in placing state over four prepared
 * lots, so a test only has to confirm, cancel or spoil the spot. The money asserted after each
 * step pins down the costs: 100 for the cottage, 1000 for a lot, nothing for a road.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Building in a new town with the keys: the shop and placing, roads, lots, a locked region. */
public class BuildTest extends TownCase {
    @Before
    public void setUp() throws Exception {
        WorldEmulator.newTown(false);
        game.update(1000);
    }

    /** Buys the shop's first item (a cottage, 2 x 2), then moves it down with the keys onto lots. */
    private Actor buyCottageOnLots() throws Exception {
        button(0);
        assertEquals("the shop", 53, Game.getState());
        // The shop opens over several frames; up to 40 updates of 40 ms (1.6 s) are allowed before
        // its tab offset is checked.
        for (int i = 0; i < 40 && !GameScreens.isShopReady(); i++) {
            game.update(40);
        }
        // Offset 0 is the first item, and the left soft key then offers action 20, which starts
        // placing it.
        assertEquals(0, GameScreens.getTabIndexOffset());
        assertEquals(20, MainGameCanvas.getSoftKeyLeftAction());
        soft(20);
        game.update(40);
        assertEquals("placing", 28, Game.getState());
        Actor ghost = Game.placer.getSelectedUnit();
        // Each of the six presses is followed by 200 ms, and the ghost must end on the cursor's
        // tile.
        for (int i = 0; i < 6; i++) {
            key(56);
            game.update(200);
        }
        int x = ghost.getTileX();
        int y = ghost.getTileY();
        assertEquals("the ghost follows the cursor", Game.getCursor().getTileY(), y);
        assertEquals(Game.getCursor().getTileX(), x);
        // Lots cover the 2 x 2 footprint: i & 1 picks the column and i >> 1 the row, so i = 0..3
        // gives (x, y), (x+1, y), (x, y+1), (x+1, y+1).
        for (int i = 0; i < 4; i++) {
            TileMap.addLot(x + (i & 1), y + (i >> 1));
        }
        return ghost;
    }

    @Test
    public void aBuildingBoughtInTheShopIsPlacedOnLotsAndPaid() throws Exception {
        Actor cottage = buyCottageOnLots();
        int money = Game.getMoney();
        key(53);
        game.update(40);
        assertEquals(2, Game.getState());
        // The price of 100 is paid on placing; effect 137 shows it as an award of -100, and
        // placing gives 5 XP.
        assertEquals(money - 100, Game.getMoney());
        assertEquals(cottage, TileMap.tiles[cottage.getTileX()][cottage.getTileY()]);
        assertEquals("under construction", 3, cottage.getBehavior());
        assertEquals(-100, cottage.getAttribute(137).getIndex());
        assertEquals(5, Game.getXp());
    }

    @Test
    public void placingWithTooLittleMoneyIsRefusedAndCancellingCostsNothing() throws Exception {
        Actor cottage = buyCottageOnLots();
        // 99 is one short of the 100 price, so confirming opens a dialog and placing (state 28)
        // goes on.
        Game.setMoney(99);
        key(53);
        game.update(40);
        assertTrue("not enough money", Game.isDialogOpen());
        assertEquals(28, Game.getState());
        // Soft actions 1 and 11 leave the dialog and the placement without paying or filling the
        // tile.
        soft(1);
        soft(11);
        game.update(40);
        assertEquals(2, Game.getState());
        assertEquals(99, Game.getMoney());
        assertNull(TileMap.tiles[cottage.getTileX()][cottage.getTileY()]);
    }

    @Test
    public void aBuildingOffTheLotsIsRefusedWithItsMessage() throws Exception {
        Actor cottage = buyCottageOnLots();
        // Clearing one tile's state takes away its lot, so the ghost no longer stands on four
        // lots.
        TileMap.tileStates[cottage.getTileX()][cottage.getTileY()] = null;
        int money = Game.getMoney();
        key(53);
        game.update(40);
        assertTrue(Game.isDialogOpen());
        assertEquals(28, Game.getState());
        assertEquals(money, Game.getMoney());
        assertEquals("A 2 x 2 building needs a free lot on each of its tiles.",
                GameMenus.formatString(TextStore.getText(201), new String[] {"2", "2"}));
    }

    @Test
    public void aDecorationOrABuildingIsRefusedWhereABuildingStands() throws Exception {
        Actor cottage = buyCottageOnLots();
        key(53);
        game.update(40);
        int money = Game.getMoney();
        button(0);
        for (int i = 0; i < 40 && !GameScreens.isShopReady(); i++) {
            game.update(40);
        }
        // Key 54 steps through the shop tabs until offset 27, at most four presses.
        for (int i = 0; i < 4 && GameScreens.getTabIndexOffset() != 27; i++) {
            key(54);
        }
        soft(20);
        game.update(40);
        assertEquals("placing the flower bed on the cottage", 28, Game.getState());
        key(53);
        game.update(40);
        // Refused on the cottage's tile: placing goes on, nothing is paid and the cottage keeps
        // its tile.
        assertEquals(28, Game.getState());
        assertEquals(money, Game.getMoney());
        assertEquals(cottage, TileMap.tiles[cottage.getTileX()][cottage.getTileY()]);
    }

    @Test
    public void aRoadFromTheTownHallConnectsABuilding() throws Exception {
        Actor hall = TileMap.townHall;
        Actor cottage = WorldEmulator.actor(0, 15, 18);
        Game.getWorld().addSprite(cottage);
        TileMap.placeEntity(cottage, false);
        button(1);
        assertEquals(4, Game.getMode());
        cursorTo(15, 17);
        assertEquals("a road is free", 5000, Game.getMoney());
        key(53);
        assertEquals(1, TileMap.tileStates[15][17].getType());
        // Distance 0 marks the road tile as next to the hall; the cottage becomes busy at once,
        // and after one update its attribute 123 is gone.
        assertEquals("beside the hall", 0, TileMap.tileStates[15][17].getDistance());
        assertTrue("connected", cottage.isBusy());
        game.update(40);
        assertNull("no no-road icon", cottage.getAttribute(123));
        soft(5);
        assertEquals(0, Game.getMode());
        assertEquals(hall, TileMap.townHall);
    }

    @Test
    public void aLotCostsItsPriceAndIsRefusedWithoutTheMoney() throws Exception {
        button(2);
        assertEquals(3, Game.getMode());
        cursorTo(20, 20);
        key(53);
        assertEquals(2, TileMap.tileStates[20][20].getType());
        // From 5000 to 4000, so a lot costs 1000; after moving to (20, 21), 999 is refused with a
        // dialog.
        assertEquals(4000, Game.getMoney());
        Game.setMoney(999);
        key(56);
        key(53);
        assertNull(TileMap.tileStates[20][21]);
        assertTrue(Game.isDialogOpen());
    }

    @Test
    public void aRegionSignOffersItsUnlockWhichOpensTheRegion() throws Exception {
        assertTrue("locked", TileMap.isUnbuildable(29, 18, 1));
        cursorTo(29, 14);
        key(53);
        assertEquals("the offer", 6, Game.getState());
        // Showing the offer marks region 40 pending; soft action 5 closes the offer and the
        // pending mark goes.
        assertTrue(Unlocks.isPending(40));
        soft(5);
        assertFalse(Unlocks.isPending(40));
        key(53);
        soft(20);
        assertEquals(2, Game.getState());
        // Accepting takes 2500 of the 5000, opens region 40 and gives the sign attribute 133.
        assertEquals(2500, Game.getMoney());
        assertTrue(Unlocks.isUnlocked(40));
        assertFalse("open", TileMap.isUnbuildable(29, 18, 1));
        assertNotNull("its sign shows it", TileMap.tiles[29][14].getAttribute(133));

        DataStream saved = game.save(DataStream.create());
        Game.clearSavedGame();
        game.prepareLoad();
        game.restore(DataStream.wrap(saved.toByteArray(), 0, saved.toByteArray().length));
        game.load(true);
        assertTrue("kept by the save", Unlocks.isUnlocked(40));
        // Only region 40 was set, so Unlocks holds one state at index 0; region 41 is index 1,
        // past the end, and reads as locked.
        assertFalse(Unlocks.isUnlocked(41));
    }

    @Test
    public void aSpeedUpCostsMoreFromLevelToLevel() {
        assertEquals(250, InputHandler.getMinutePrice(1));
        assertEquals(278, InputHandler.getMinutePrice(8));
        assertEquals(625, InputHandler.getMinutePrice(89));
        assertEquals(633, InputHandler.getMinutePrice(90));
    }
}
