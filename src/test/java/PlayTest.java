/*
 * Each test starts from a new town and drives it only through Game's update and keyEvent calls,
 * then reads the results from Game's static getters and from actor attributes. A production run is
 * started by hand and its timer run out. XP gains are checked against the level thresholds. A
 * construction is sped up with and without the money for it, and the two kinds of award are
 * compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Play in a new town: production timers and collecting, XP and levels, speeding a construction up. */
public class PlayTest extends TownCase {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, because money, XP, level and the placed buildings live in Game's
        // static state and would otherwise carry from one test into the next.
        WorldEmulator.newTown(false);
    }

    @Test
    public void aProductionTimerCompletesAndCollectingItPaysMoneyAndXp() {
        // The run is set up by hand instead of through the plan screen: attribute 138 is stopped,
        // plan 0 is chosen, and a component of kind 111 is added with plan 0's duration.
        Actor workshop = levelBuilding(0);
        assertNotNull("ready for a plan", workshop.getAttribute(138));
        workshop.stopComponent(138);
        workshop.setPlanIndex(0);
        workshop.addComponent(EffectFactory.create(111)).setDuration(GameScreens.getPlanMillis(0));
        game.update(100);
        select(workshop);
        // Selecting a running workshop opens state 3, and soft action 5 closes it back to state 2.
        assertEquals("its popup shows the timer", 3, Game.getState());
        game.keyEvent(5, 3, 0);
        assertEquals(2, Game.getState());

        // 180 updates of 1000 ms add up to 180 seconds of game time, which must cover plan 0's
        // duration for attribute 139 to appear.
        for (int i = 0; i < 180; i++) {
            game.update(1000);
        }
        assertNotNull("done", workshop.getAttribute(139));
        // Money and income are read before the second select because that select collects, and the
        // expected total is their sum.
        int money = Game.getMoney();
        int income = GameScreens.computeIncome(workshop);
        select(workshop);
        assertEquals(money + income, Game.getMoney());
        // Collecting plan 0 gives exactly 1 XP, keeps the paid income as attribute 137's index,
        // and brings back attribute 138.
        assertEquals("the plan's XP", 1, Game.getXp());
        assertEquals(income, workshop.getAttribute(137).getIndex());
        assertNotNull("ready again", workshop.getAttribute(138));
    }

    @Test
    public void xpRaisesTheLevelWithTheLevelScreenWhichOkCloses() {
        // 99 XP leaves level 1, and the 100th point reaches level 2 and switches to state 27. The
        // level screen needs two updates before it reports ready, and soft action 1 then returns
        // to state 2.
        Game.addXp(99);
        assertEquals(1, Game.getLevel());
        Game.addXp(1);
        assertEquals(2, Game.getLevel());
        assertEquals(27, Game.getState());
        game.update(50);
        game.update(50);
        assertTrue(GameScreens.isLevelScreenReady());
        game.keyEvent(1, 3, 0);
        assertEquals(2, Game.getState());
        assertFalse(GameScreens.isLevelScreenReady());
    }

    @Test
    public void eachLevelNeedsMoreXpAndOneGainCanReachSeveral() {
        // Level 1 spans 0 to 100 XP. One gain of 650 passes several thresholds at once and lands
        // in level 4, which spans 600 to 1000, so its span of 400 is wider than level 1's.
        assertEquals(0, Game.getLevelStartXp());
        assertEquals(100, Game.getLevelEndXp());
        Game.addXp(650);
        assertEquals(4, Game.getLevel());
        assertEquals(600, Game.getLevelStartXp());
        assertEquals(1000, Game.getLevelEndXp());
    }

    /** A market stall being built beside a road from the town hall, its popup open. */
    private Actor stallUnderConstruction() {
        // Cells are 16 px, so cell (15, 11) is at 15 << 4 = 240 and 11 << 4 = 176 before
        // WorldCamera's fixed conversion. The countdown start and one update put the stall under
        // construction before it is selected.
        TileMap.placeRoad(15, 13);
        Actor stall = Actor.create((byte) 5);
        Actor.copy(SpriteFactory.getTemplate(17), stall);
        Game.getWorld().addSprite(stall);
        stall.setPosition(WorldCamera.fixedX(15 << 4), WorldCamera.fixedY(11 << 4));
        TileMap.placeEntity(stall, true);
        stall.startCountdown();
        game.update(1000);
        select(stall);
        assertEquals(3, Game.getState());
        return stall;
    }

    @Test
    public void speedingAConstructionUpTakesItsPriceAndFinishesIt() {
        Actor stall = stallUnderConstruction();
        int price = stall.getSpeedUpPrice();
        // A price of zero would make the money check below prove nothing.
        assertTrue(price > 0);
        int money = Game.getMoney();
        // Soft action 43 takes exactly the price and closes the popup. Two 1 ms updates then move
        // the stall to behavior 1 with attribute 107.
        game.keyEvent(43, 3, 0);
        assertEquals(money - price, Game.getMoney());
        assertEquals(2, Game.getState());
        game.update(1);
        game.update(1);
        assertEquals(1, stall.getBehavior());
        assertNotNull("the stall opens", stall.getAttribute(107));
    }

    @Test
    public void speedingUpWithoutEnoughMoneyIsRefusedWithAMessage() {
        Actor stall = stallUnderConstruction();
        // One unit short of the price: no money is taken, a dialog opens, and the stall stays at
        // behavior 3. Soft action 1 then closes only the dialog.
        Game.setMoney(stall.getSpeedUpPrice() - 1);
        game.keyEvent(43, 3, 0);
        assertEquals(stall.getSpeedUpPrice() - 1, Game.getMoney());
        assertTrue(Game.isDialogOpen());
        game.update(1);
        assertEquals(3, stall.getBehavior());
        game.keyEvent(1, 3, 0);
        assertFalse(Game.isDialogOpen());
        assertEquals("the popup stays", 3, Game.getState());
    }

    @Test
    public void moneyAwardsArePaidAndShownXpAwardsOnlyShown() {
        Actor hall = TileMap.townHall;
        int money = Game.getMoney();
        // Type 137 changes the money by the amount, including a negative one, while type 136 only
        // records its amount on the hall. Each type keeps its amount as the index of the hall's
        // attribute of that type.
        Game.award(hall, -40, 137);
        Game.award(hall, 7, 136);
        assertEquals(money - 40, Game.getMoney());
        assertEquals(0, Game.getXp());
        assertEquals(-40, hall.getAttribute(137).getIndex());
        assertEquals(7, hall.getAttribute(136).getIndex());
    }
}
