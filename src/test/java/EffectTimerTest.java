/*
 * Runs effect components on actors of a bare map by calling update with chosen millisecond steps
 * and checks when each effect's attribute appears and goes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/** Effect timers on the world's actors: durations, end and follow-up commands, the count-down. */
public class EffectTimerTest {
    @Before
    public void setUp() throws Exception {
        WorldEmulator.bareMap();
    }

    @Test
    public void aTimedEffectEndsAtItsDurationAndLeavesTheActor() {
        Actor house = WorldEmulator.actor(0, 5, 5);
        EventTask rising = house.addComponent(EffectFactory.create(136));
        // Effect 136 outlasts 1000 ms and is gone by 1500, taking its attribute off the actor.
        house.update(1000);
        assertFalse(rising.isFinished());
        assertNotNull(house.getAttribute(136));
        house.update(500);
        assertNull(house.getAttribute(136));
    }

    @Test
    public void aTradersRoundLastsItsTypesTimeThenItsTakingsWaitToBeCollected() {
        Actor stall = WorldEmulator.actor(17, 5, 5);
        stall.addComponent(EffectFactory.create(107));
        // The first 1 ms update turns effect 107 into round 108 of 60000 ms for actor type 17;
        // after 59999 ms more there are no takings (113) yet, and one more ms ends the round.
        stall.update(1);
        EventTask round = stall.getAttribute(108);
        assertEquals(60000, round.getDuration());
        stall.update(59999);
        assertNull(stall.getAttribute(113));
        stall.update(1);
        assertNull(stall.getAttribute(108));
        assertNotNull(stall.getAttribute(113));
    }

    @Test
    public void constructionCountsDownOnlyWhileTheBuildingHasARoad() {
        WorldEmulator.townHall(10, 10);
        Actor house = WorldEmulator.actor(0, 14, 11);
        TileMap.placeEntity(house, false);
        house.startCountdown();
        // Without a road, 40000 ms leave 30000 ms on the countdown; once a road at (13, 11) joins
        // the hall, 30000 ms bring behaviour 4 and one more ms behaviour 1.
        house.update(40000);
        assertEquals(3, house.getBehavior());
        assertEquals(30000, house.getTimeLeft());

        TileMap.placeRoad(13, 11);
        house.update(30000);
        assertEquals(4, house.getBehavior());
        house.update(1);
        assertEquals(1, house.getBehavior());
        assertNotNull("ready to be opened", house.getAttribute(138));
    }
}
