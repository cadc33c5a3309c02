/*
 * Reads a saved TileMapScene field by field to pin down its byte layout, then loads the bytes into
 * a new scene on a fresh bare map and checks money, cells and actors come back. A second test
 * checks that records the loader cannot turn into an actor are consumed and skipped, so later
 * records still load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world's save: cells, the game's values, then the actors added in play, read back alike. */
public class WorldSaveLayoutTest {
    @Test
    public void cellsGameValuesAndAddedActorsAreWrittenInOrderAndReadBack() throws Exception {
        WorldEmulator.bareMap();
        TileMapScene town = new TileMapScene(WorldEmulator.GAME);
        TileMap.addLot(2, 3);
        TileMap.placeRoad(4, 5);
        Actor house = WorldEmulator.actor(0, 7, 8);
        town.addSprite(house);
        Game.setMoney(1234);
        Game.resetProgress();
        GameScreens.loadAchievements();

        DataStream out = DataStream.create();
        byte[] saved = town.save(out).toByteArray();
        DataStream in = DataStream.wrap(saved, 0, saved.length);
        // Height is written before width, each as one byte.
        assertEquals(TileData.heightTiles, in.readByte());
        assertEquals(TileData.widthTiles, in.readByte());
        // Lot and cell counts are both written ahead of the records; the road and the lot make two
        // cells.
        assertEquals("lots", 1, in.readShort());
        assertEquals("cells", 2, in.readShort());
        assertEquals(2, in.readByte());
        assertEquals(3, in.readByte());
        assertFalse("a lot", in.readBoolean());
        in.readInt();
        assertEquals(-1, in.readInt());
        assertEquals(4, in.readByte());
        assertEquals(5, in.readByte());
        assertTrue("a road", in.readBoolean());
        in.readInt();
        in.readInt();
        assertEquals(1234, in.readInt());
        in.readInt();
        in.readInt();
        assertEquals("regions", 2, in.readByte());
        assertFalse("locked", in.readBoolean());
        in.readBoolean();
        // 4 + 198 + 32 = 234 bytes of achievement data lie between these values and the tutorial's
        // five bytes.
        in.skip(4 + 33 * 6 + 8 * 4); // the achievements
        in.skip(5); // the tutorial
        assertEquals("actors", 1, in.readShort());
        assertEquals(house.getId(), in.readShort());
        assertFalse("added in play", in.readBoolean());
        assertEquals(0, in.readShort());

        // A fresh bare map and zero money make every value checked below come from the saved bytes
        // alone.
        WorldEmulator.bareMap();
        Game.setMoney(0);
        TileMapScene again = new TileMapScene(WorldEmulator.GAME);
        again.load(DataStream.wrap(saved, 0, saved.length));
        assertEquals(1234, Game.getMoney());
        assertEquals(2, TileMap.tileStates[2][3].getType());
        assertEquals(1, TileMap.tileStates[4][5].getType());
        Actor back = again.getSprite(0);
        assertEquals(house.getId(), back.getId());
        assertEquals(house.getX(), back.getX(), 0f);
        // Loading puts the actor back on the grid at its own cell, not just into the sprite list.
        assertEquals(back, TileMap.tiles[7][8]);
    }

    @Test
    public void recordsThatNoActorTakesAreReadAndDropped() throws Exception {
        WorldEmulator.bareMap();
        TileMapScene town = new TileMapScene(WorldEmulator.GAME);
        Actor gone = WorldEmulator.actor(1, 2, 2);
        town.addSprite(gone);
        gone.setLevelActor(true); // a level actor, looked for in the list by its id
        Actor unknown = WorldEmulator.actor(0, 4, 4);
        town.addSprite(unknown);
        unknown.setOwnerId(99); // a type with no template
        Actor house = WorldEmulator.actor(0, 7, 8);
        town.addSprite(house);
        byte[] saved = town.save(DataStream.create()).toByteArray();

        WorldEmulator.bareMap();
        TileMapScene again = new TileMapScene(WorldEmulator.GAME);
        again.load(DataStream.wrap(saved, 0, saved.length));
        // Both the level actor, which the fresh scene's list cannot match by id, and the actor of
        // type 99 are dropped, leaving only the house.
        assertEquals(1, again.getSprites().count);
        assertEquals(house.getId(), again.getSprite(0).getId());
        assertEquals(again.getSprite(0), TileMap.tiles[7][8]);
    }
}
