/*
 * Opens the workshop's plan screen, the achievement cards and the town summary by pressing keys in
 * a new town, then checks what they pay and show. Some tests edit Game.writeState's saved bytes,
 * or read them back, to set up or confirm the achievement table. Income, price, XP and time
 * formulas are checked with worked numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Production plans, achievements and the town's worth in a new town. */
public class TownScreensTest extends TownCase {
    @Before
    public void setUp() throws Exception {
        // Game's state is static, so each test starts from a new town.
        WorldEmulator.newTown(false);
    }

    private void updateWhile(int state) {
        // The loop caps at 50 updates of 10 ms, so a state that never ends cannot hang the test.
        for (int i = 0; i < 50 && Game.getState() == state; i++) {
            game.update(10);
        }
    }

    /** The ready workshop's plan screen: browse to the plan, choose it with the left soft key. */
    private void choosePlan(Actor workshop, int plan) {
        select(workshop);
        // Selecting the ready workshop passes through state 51 before the plan screen, state 29.
        updateWhile(51);
        assertEquals("the plan screen", 29, Game.getState());
        // Each event with 54 as its third argument moves the selection one plan on from the
        // current one. Soft action 0 then chooses it, and an update applies the choice.
        for (int i = GameScreens.getSelectedPlan(); i < plan; i++) {
            game.keyEvent(0, 0, 54);
        }
        game.keyEvent(0, 3, 0);
        game.update(10);
    }

    private Actor workshop() {
        return levelBuilding(0);
    }

    @Test
    public void aPlanChosenIsPaidAndStartsItsTimerWithItsIncome() {
        Actor workshop = workshop();
        int money = Game.getMoney();
        choosePlan(workshop, 1);
        assertEquals(2, Game.getState());
        assertEquals("plan 1 at tier 0 costs 200 * 250 %", money - 500, Game.getMoney());
        assertEquals(1, workshop.getPlanIndex());
        assertEquals("30 minutes", 1800000, workshop.getAttribute(111).getDuration());
        // Plan 1 at tier 0 has a base income of 1230, scaled by (10000 + bonus) / 10000.
        assertEquals(1230 * (10000 + workshop.getBonus()) / 10000, GameScreens.computeIncome(workshop));
        game.update(10);
        // Attribute 138 goes only after another update.
        assertEquals("no longer ready", null, workshop.getAttribute(138));
    }

    @Test
    public void aPlanTooDearIsRefusedWithAMessageOnThePlanScreen() {
        Actor workshop = workshop();
        // 89 is one below plan 0's price of 90 at tier 0.
        Game.setMoney(89);
        choosePlan(workshop, 0);
        assertTrue(Game.isDialogOpen());
        assertEquals(89, Game.getMoney());
        // Soft action 1 closes only the dialog, and no timer (111) was added.
        game.keyEvent(1, 3, 0);
        assertEquals("the plans stay", 29, Game.getState());
        assertEquals(null, workshop.getAttribute(111));
    }

    @Test
    public void anAchievementReachedByPlayIsClaimedOnceForItsReward() throws Exception {
        // 600 XP reaches level 4, and soft action 1 closes the level screen it opens.
        Game.addXp(600);
        game.keyEvent(1, 3, 0);
        assertEquals("level 4 opens the production goals", 4, Game.getLevel());
        Actor workshop = workshop();
        // Each round chooses plan 0, runs 180 seconds of updates, and selects the workshop to
        // collect, so ten collections are made.
        for (int i = 0; i < 10; i++) {
            choosePlan(workshop, 0);
            for (int s = 0; s < 180; s++) {
                game.update(1000);
            }
            select(workshop);
            game.update(10);
        }
        game.update(10);
        assertTrue("the alert shows", GameScreens.isAlertVisible());

        // Bar button 4 opens the cards. Soft action 46 opens the selected card's reward screen
        // (1), and soft action 5 claims it.
        button(4);
        game.update(10);
        int money = Game.getMoney();
        game.keyEvent(46, 3, 0);
        game.update(10);
        assertEquals("the reward screen", 1, GameScreens.getAchievementScreen());
        game.keyEvent(5, 3, 0);
        game.update(10);
        assertEquals("achievement 30 pays 30000", money + 30000, Game.getMoney());
        assertFalse(GameScreens.hasPendingUnlock());
        // Opening the card again pays nothing more, and the alert goes.
        game.keyEvent(46, 3, 0);
        game.update(10);
        game.update(10);
        assertEquals("paid once", money + 30000, Game.getMoney());
        assertFalse(GameScreens.isAlertVisible());
    }

    @Test
    public void claimingTheLastCardKeepsTheSelectionOnACardStillListed() throws Exception {
        // A town whose goals are all reached and claimed but the last two rows' (36 and 100).
        byte[] saved = Game.writeState(DataStream.create()).toByteArray();
        Field table = GameScreens.class.getDeclaredField("achievementTable");
        table.setAccessible(true);
        int[][] goals = (int[][]) table.get(null);
        DataStream in = DataStream.wrap(saved, 0, saved.length);
        // The saved state begins with 12 bytes and then a region count byte. Past that many region
        // bytes and a 4-byte achievement count come 6-byte rows: a 4-byte progress, a boolean, and
        // the claimed flag. With 2 regions, for example, the first row starts at 12 + 1 + 2 + 4 =
        // 19.
        in.skip(12);
        int at = 12 + 1 + in.readByte() + 4;
        // Each of the 33 rows gets its goal (column 3), written high byte first, as progress. Rows
        // 0 to 30 are marked claimed, and rows 31 and 32 are reached but not claimed.
        for (int i = 0; i < 33; i++, at += 6) {
            saved[at] = (byte) (goals[i][3] >> 24);
            saved[at + 1] = (byte) (goals[i][3] >> 16);
            saved[at + 2] = (byte) (goals[i][3] >> 8);
            saved[at + 3] = (byte) goals[i][3];
            saved[at + 5] = (byte) (i < 31 ? 1 : 0);
        }
        // loadAchievements has to follow readState for the card screen to see the edited rows.
        Game.readState(DataStream.wrap(saved, 0, saved.length));
        GameScreens.loadAchievements();

        button(4);
        game.update(10);
        // One 54 moves the selection to the last card.
        game.keyEvent(0, 0, 54);
        int money = Game.getMoney();
        game.keyEvent(46, 3, 0);
        game.update(10);
        game.keyEvent(5, 3, 0);
        game.update(10);
        assertEquals("the last card (100) pays 50000", money + 50000, Game.getMoney());
        game.keyEvent(46, 3, 0);
        game.update(10);
        // After the last card is claimed, the selection falls on the card still listed. Claiming
        // it adds 250000 − 50000 = 200000.
        assertEquals("the card left (36) opens", 1, GameScreens.getAchievementScreen());
        game.keyEvent(5, 3, 0);
        game.update(10);
        assertEquals(money + 250000, Game.getMoney());
    }

    @Test
    public void theTownsWorthAddsCashBuildingsLotsAndDecorations() throws Exception {
        // The lot added here must appear in the lot count on the summary.
        TileMap.addLot(5, 5);
        game.openSummary();
        // The summary passes through state 52 to reach state 30.
        updateWhile(52);
        assertEquals(30, Game.getState());
        Field field = GameScreens.class.getDeclaredField("summaryNumbers");
        field.setAccessible(true);
        NumberLabel[] rows = (NumberLabel[]) field.get(null);
        int buildings = 0;
        int decorations = 0;
        SpriteList sprites = Game.getWorld().getSprites();
        for (int i = 0; i < sprites.count; i++) {
            Actor actor = sprites.items[i];
            // Only kind-5 actors count: types 1, 2 and 4 go into buildings, and type 3 into
            // decorations.
            int type = actor.getKind() == 5 ? actor.getType() : 0;
            if (type == 3) {
                decorations += actor.getValue();
            } else if (type == 1 || type == 2 || type == 4) {
                buildings += actor.getValue();
            }
        }
        assertEquals(Game.getMoney(), rows[0].value);
        assertEquals(buildings, rows[1].value);
        assertEquals("a lot is worth its price", TileMap.lotCount * 1000 + decorations, rows[2].value);
        assertEquals(rows[0].value + rows[1].value + rows[2].value, rows[3].value);
        game.keyEvent(5, 3, 0);
        // Soft action 5 leaves the summary, and the next update returns state 3.
        assertEquals("back to the pause menu", 3, game.update(10));
    }

    @Test
    public void plansPayByTierAndBonusAndRunTheirTime() {
        Actor workshop = WorldEmulator.actor(0, 5, 5);
        workshop.setPlanIndex(0);
        assertEquals(350, GameScreens.computeIncome(workshop));
        workshop.setBonusPercent(500, false);
        // 350 × 10500 / 10000 = 367.5, and integer division drops the half.
        assertEquals("a 5 % bonus, the fraction dropped", 367, GameScreens.computeIncome(workshop));
        workshop.setPlanIndex(8);
        workshop.setTier(2);
        // Plan 8 at tier 2: 20700 × 280 / 100 = 57960, then 57960 × 10500 / 10000 = 60858.
        assertEquals(20700 * 280 / 100 * 10500 / 10000, GameScreens.computeIncome(workshop));
        assertEquals(50, GameScreens.getPlanXp(workshop));
        assertEquals("3 days", 259200000, GameScreens.getPlanTime(workshop));
        assertEquals(90, GameScreens.computePlanPrice(0, 0));
        // Price: plan 0 at tier 0 costs 90, and plan 8 at tier 2 costs 8100.
        assertEquals(8100, GameScreens.computePlanPrice(8, 2));
    }

    @Test
    public void chainedAchievementsWaitForTheirPrerequisiteAndLevelOnesForTheLevel() {
        // tryUnlock is true only the first time an achievement is reached. A chained one stays
        // false until its prerequisite is reached, and a level one until the level is reached.
        // 1500 XP reaches level 6.
        assertFalse("28 follows 2", GameScreens.tryUnlock(28));
        assertTrue(GameScreens.tryUnlock(2));
        assertTrue(GameScreens.tryUnlock(28));
        assertFalse("13 needs level 6", GameScreens.tryUnlock(13));
        Game.addXp(1500);
        assertEquals(6, Game.getLevel());
        assertTrue(GameScreens.tryUnlock(13));
        assertFalse("reached once", GameScreens.tryUnlock(13));
    }

    @Test
    public void achievementsAreSavedAfterTheRegionsAndReadBack() {
        GameScreens.onBuildingPlaced(WorldEmulator.actor(18, 5, 5));
        byte[] saved = Game.writeState(DataStream.create()).toByteArray();
        DataStream in = DataStream.wrap(saved, 0, saved.length);
        // The layout skips three ints, the region count byte and that many region bytes, then
        // reads the row count of 33. Each row is an int progress and two booleans.
        in.readInt();
        in.readInt();
        in.readInt();
        int regions = in.readByte();
        in.skip(regions);
        assertEquals("achievements", 33, in.readInt());
        int[] progress = new int[33];
        for (int i = 0; i < 33; i++) {
            progress[i] = in.readInt();
            in.readBoolean();
            assertFalse("not claimed", in.readBoolean());
        }
        // Placing a building of type 18 leaves row 0 at 0 and raises row 9 to 1.
        assertEquals("a grocer is no market stall (2, the first row)", 0, progress[0]);
        assertEquals("the grocer (8, row 9)", 1, progress[9]);
        // After the rows come 18 and then seven -1 values.
        assertEquals("the kinds of traders built", 18, in.readInt());
        for (int i = 1; i < 8; i++) {
            assertEquals(-1, in.readInt());
        }

        // resetProgress clears the progress, and reading the saved bytes back with
        // loadAchievements restores it, leaving a claim pending. tryUnlock(8) returns false, while
        // tryUnlock(21) returns true.
        Game.resetProgress();
        Game.readState(DataStream.wrap(saved, 0, saved.length));
        GameScreens.loadAchievements();
        assertTrue("claimable again", GameScreens.hasPendingUnlock());
        assertFalse(GameScreens.tryUnlock(8));
        assertTrue(GameScreens.tryUnlock(21));
    }
}
