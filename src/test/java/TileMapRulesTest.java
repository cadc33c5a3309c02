/*
 * Sets rules on a bare static map with TileMap's placement calls and reads the outcome from its
 * public arrays and queries. Road distance counts steps from the town hall, and connection is read
 * through isBusy. Placement depends on lots, locked regions and blocked cells. A decoration's stat
 * delta adds to the bonus of buildings in reach, both when either is placed and when the
 * decoration is removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The town grid's rules: road distances and connections, placement, the decoration bonus. */
public class TileMapRulesTest {
    @Before
    public void setUp() throws Exception {
        // TileMap's tiles, tileStates and blocked arrays are static, so every test starts again
        // from a bare map.
        WorldEmulator.bareMap();
    }

    @Test
    public void roadsCountTheirDistanceToTheTownHallAndConnectBuildings() {
        WorldEmulator.townHall(10, 10);
        Actor house = WorldEmulator.actor(0, 16, 11);
        TileMap.placeEntity(house, false);
        // With no road next to it, the house is not busy.
        assertFalse(house.isBusy());

        TileMap.placeRoad(20, 20);
        // A road that touches neither the hall nor another counted road gets distance -1.
        assertEquals(-1, TileMap.tileStates[20][20].getDistance());
        TileMap.placeRoad(13, 11);
        TileMap.placeRoad(14, 11);
        TileMap.placeRoad(15, 11);
        // The road at (13, 11) next to the hall starts at 0, and each further cell adds 1, so (15,
        // 11) has 2.
        assertEquals(0, TileMap.tileStates[13][11].getDistance());
        assertEquals(2, TileMap.tileStates[15][11].getDistance());
        assertTrue("the house beside the road is connected", house.isBusy());

        // A shorter way lowers the distances behind it.
        TileMap.placeRoad(15, 12);
        TileMap.placeRoad(15, 13);
        // Going round by column 15 gives (15, 12) 3 and (15, 13) 4. The row-13 road starts at 0 at
        // (12, 13), so (15, 13) drops to 3.
        assertEquals(4, TileMap.tileStates[15][13].getDistance());
        TileMap.placeRoad(12, 13);
        TileMap.placeRoad(13, 13);
        TileMap.placeRoad(14, 13);
        assertEquals(3, TileMap.tileStates[15][13].getDistance());
    }

    @Test
    public void aBuildingPartlyOffTheMapIsTakenOffItsCellsOnTheMap() {
        // The house starts at x = -1. Only its on-map cells, column 0 rows 14 and 15, hold it, and
        // removal clears those cells.
        Actor house = WorldEmulator.actor(0, -1, 14);
        TileMap.placeEntity(house, false);
        assertEquals(house, TileMap.tiles[0][15]);
        TileMap.removeEntity(house, false);
        assertNull(TileMap.tiles[0][14]);
        assertNull(TileMap.tiles[0][15]);
    }

    @Test
    public void aBuildingTakenFromTheActorPoolIsNotConnectedByTheRoadOfItsLastUse() {
        Actor used = WorldEmulator.actor(0, 5, 5);
        ItemState road = ItemState.obtain(TileMap.roadSprite);
        // A road of distance 0 attached to the actor makes it busy. After recycle, create hands
        // back the same instance, which must no longer count as busy.
        road.setDistance(0);
        used.attachTile(road);
        assertTrue(used.isBusy());
        Actor.recycle(used);
        Actor reused = Actor.create((byte) 5);
        assertEquals(used, reused);
        assertFalse(reused.isBusy());
    }

    @Test
    public void buildingsNeedALotDecorationsAnyFreeCellAndLockedOrBlockedCellsTakeNothing() {
        Actor house = WorldEmulator.actor(0, 0, 0);
        Actor flowers = WorldEmulator.actor(27, 0, 0);
        // A house cell counts as occupied until a lot is added there. Flowers (27) need no lot but
        // are refused on a road cell, on a blocked cell and on a cell of a locked region.
        assertTrue(TileMap.isOccupied(house, 5, 8));
        TileMap.addLot(5, 8);
        assertFalse(TileMap.isOccupied(house, 5, 8));
        assertFalse(TileMap.isOccupied(flowers, 6, 8));
        TileMap.placeRoad(7, 8);
        assertTrue(TileMap.isOccupied(flowers, 7, 8));
        TileMap.blocked[6][8] = true;
        assertTrue(TileMap.isOccupied(flowers, 6, 8));
        assertTrue("region 1 is locked", TileMap.isOccupied(flowers, 5, 2));
        assertEquals(41, TileMap.findRegionId(5, 2));

        // The third argument picks what is built there: 1 refuses a road on water, and 3 allows a
        // lot only on a bare cell, so the road cell (7, 8) is refused.
        assertTrue("water takes no road", TileMap.isUnbuildable(25, 8, 1));
        assertFalse(TileMap.isUnbuildable(5, 9, 1));
        assertTrue("a lot only on a bare cell", TileMap.isUnbuildable(7, 8, 3));
        assertFalse(TileMap.isUnbuildable(5, 8, 3));
    }

    @Test
    public void decorationsInReachRaiseABuildingsBonusAndTakeItBackWhenRemoved() {
        Actor house = WorldEmulator.actor(0, 10, 10);
        TileMap.placeEntity(house, true);
        Actor flowers = WorldEmulator.actor(27, 13, 10);
        Actor tree = WorldEmulator.actor(28, 9, 13);
        Actor farTree = WorldEmulator.actor(28, 20, 20);
        TileMap.placeEntity(flowers, true);
        TileMap.placeEntity(tree, true);
        TileMap.placeEntity(farTree, true);
        // The flowers at (13, 10) and the tree at (9, 13) are in reach and the far tree is not. A
        // bonus of 500 gives 100 × 10500 / 10000 = 105.
        assertEquals(2 * flowers.getStatDelta(), house.getBonus());
        assertEquals(100 * (10000 + 500) / 10000, house.getValue());

        // Removing the flowers takes their delta back from the house and empties their cell.
        TileMap.removeEntity(flowers, true);
        assertEquals(tree.getStatDelta(), house.getBonus());
        assertNull(TileMap.tiles[13][10]);

        // A building placed later counts the decorations already in reach.
        Actor second = WorldEmulator.actor(1, 7, 12);
        TileMap.placeEntity(second, true);
        assertEquals(tree.getStatDelta(), second.getBonus());
    }
}
