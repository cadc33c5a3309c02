/*
 * Drives the shared Game the way the canvas does: a town is built by running every load step, then
 * entered, fed key codes and frames of update and paint, and saved and restored through a
 * DataStream. Every test shares one Game and the static TileMap, so setUp clears the saved game
 * and tutorial flag before each test. The save test compares a text snapshot from describe taken
 * before saving with one taken after restoring.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Play through Game as MainGameCanvas drives it: a new town loads, runs, draws, saves, restores. */
public class TownTest {
    /**
     * A single static instance shared by all tests, so the world state left by one test is still
     * there for the next unless setUp or a load replaces it.
     */
    private final Game game = WorldEmulator.GAME;

    @Before
    public void setUp() throws Exception {
        // start returns at once after its first run, so device and soft-key setup happen only once
        // across all tests.
        WorldEmulator.start();
        Game.setTutorialDone(true);
        Game.clearSavedGame();
    }

    @Test
    public void aNewTownLoadsToTheEndOfItsLoadSteps() {
        WorldEmulator.loadTown();
        assertTrue(Game.isInProgress());
        SpriteList sprites = Game.getWorld().getSprites();
        int signs = 0;
        // Indexed by getType of kind-5 actors, so a type above 6 would throw here rather than fail
        // an assert.
        boolean[] types = new boolean[7];
        for (int i = 0; i < sprites.count; i++) {
            if (sprites.items[i].getKind() == 6) {
                signs++;
            } else if (sprites.items[i].getKind() == 5) {
                types[sprites.items[i].getType()] = true;
            }
        }
        assertEquals(2, signs);
        assertTrue(types[1] && types[2] && types[3] && types[4]);
        assertEquals(16, TileMap.townHall.getOwnerId());
        assertEquals(TileMap.townHall, TileMap.tiles[15][15]);
        assertEquals(1, Game.getLevel());
    }

    @Test
    public void theTownRunsAndDrawsAndTheKeysMoveTheViewAndSelectABuilding() {
        WorldEmulator.loadTown();
        game.enter();
        WorldCamera camera = Game.getWorld().getViewport();
        float startX = camera.getCenterX();
        GraphicsContext g = MainGameCanvas.getGraphicsContext();
        // paint needs a target: a 240x320 off-screen image is bound before any frame is drawn.
        g.begin(Image.createImage(240, 320).getGraphics());
        for (int i = 0; i < 3; i++) {
            game.keyEvent(0, 0, 54);
        }
        for (int i = 0; i < 20; i++) {
            game.update(50);
            game.paint(g);
        }
        // Three presses of 54 move the cursor three 16-pixel cells, so 48 pixels; twenty 50 ms
        // frames give the view one second to settle, and the zero delta demands an exact
        // whole-pixel centre.
        assertEquals("the view rests on the cursor, in whole pixels", startX + 48, camera.getCenterX(), 0f);
        assertNotNull("no road yet", TileMap.townHall.getAttribute(123));

        // Three presses of 52 undo the three moves right, putting the cursor back where it
        // started, where 53 must select the town hall.
        game.keyEvent(0, 0, 52);
        game.keyEvent(0, 0, 52);
        game.keyEvent(0, 0, 52);
        game.keyEvent(0, 0, 53);
        assertEquals(TileMap.townHall, Game.getSelectedBuilding());
    }

    @Test
    public void theCursorStopsOnTheMapsLastCellAndComesBackOnTheCells() {
        WorldEmulator.loadTown();
        game.enter();
        GraphicsContext g = MainGameCanvas.getGraphicsContext();
        g.begin(Image.createImage(240, 320).getGraphics());
        for (int i = 0; i < 30; i++) {
            game.keyEvent(0, 0, 54);
            game.update(50);
            game.paint(g);
        }
        // A cell's centre is its column times 16 plus 8, so column 31 gives 504; thirty presses
        // from the start run past the map's end and stop there, and one 52 then gives 30 * 16 + 8
        // = 488.
        assertEquals("the last column's centre", (31 << 4) + 8, Game.getCursor().getX(), 0f);
        game.keyEvent(0, 0, 52);
        assertEquals((30 << 4) + 8, Game.getCursor().getX(), 0f);
    }

    @Test
    public void savingThenRestoringGivesTheSameTown() {
        WorldEmulator.loadTown();
        game.enter();
        // Road, lot, a placed type-29 actor and spent money make the town differ from a freshly
        // loaded one, so a lossy save would change the snapshot.
        TileMap.placeRoad(17, 15);
        TileMap.addLot(5, 5);
        Actor flowers = Game.getWorld().addSprite(WorldEmulator.actor(29, 13, 18));
        TileMap.placeEntity(flowers, true);
        Game.addMoney(-250);
        game.keyEvent(0, 0, 56);
        game.update(100);
        String before = describe();
        byte[] saved = game.save(DataStream.create()).toByteArray();

        Game.quit();
        // Money changed after quitting shows up in the snapshot if restore fails to put back the
        // saved amount.
        Game.addMoney(999);
        WorldEmulator.loadTown();
        game.restore(DataStream.wrap(saved, 0, saved.length));
        WorldEmulator.loadTown();
        assertTrue(Game.isInProgress());
        assertEquals(before, describe());
    }

    /** The town's cells, money and actors (by id), in a fixed order. */
    private static String describe() {
        StringBuffer text = new StringBuffer("money " + Game.getMoney() + " level " + Game.getLevel() + "\n");
        for (int x = 0; x < TileMap.tileStates.length; x++) {
            for (int y = 0; y < TileMap.tileStates[0].length; y++) {
                ItemState cell = TileMap.tileStates[x][y];
                if (cell != null) {
                    text.append(x + "," + y + " " + cell.getType() + " " + cell.getDistance() + "\n");
                }
            }
        }
        SpriteList sprites = Game.getWorld().getSprites();
        Vector lines = new Vector();
        for (int i = 0; i < sprites.count; i++) {
            Actor a = sprites.items[i];
            String line = a.getId() + " " + a.getOwnerId() + " " + a.getKind() + " " + a.isLevelActor() + " "
                    + a.isActive() + " " + a.getBehavior() + " " + a.getX() + "," + a.getY() + " " + a.getBonus()
                    + " " + a.isBusy() + "\n";
            int at = 0;
            // Insertion by string order makes the actor lines independent of their order in the
            // sprite list, which a restore may not keep.
            while (at < lines.size() && ((String) lines.elementAt(at)).compareTo(line) < 0) {
                at++;
            }
            lines.insertElementAt(line, at);
        }
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i));
        }
        return text.toString();
    }
}
