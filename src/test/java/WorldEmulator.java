import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The world tests' host: MicroEmulator's headless device (images, graphics, RMS) with the game's
 * canvas, the type templates loaded, and helpers for a bare grid with buildings on it.
 */
final class WorldEmulator {
    static final Game GAME = new Game();
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        ((Common) field.get(headless)).initParams(args,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        MainGameCanvas.setController(null);
        Field keys = MainGameCanvas.class.getDeclaredField("softKeyTable");
        keys.setAccessible(true);
        keys.set(null, new java.util.Hashtable());
        AppContext.registerSoftKeys();
        DCmDollars.prepare();
        Game.setTutorialDone(true); // free play in a new town (TutorialTest runs the tutorial)
        for (int steps = Game.getExtraSteps(); steps > 0; steps--) {
            GAME.loadStep();
        }
        started = true;
    }

    /** Empty grids of the map's size, nothing placed. */
    static void bareMap() throws Exception {
        start();
        TileMap.tiles = new Actor[TileData.widthTiles][TileData.heightTiles];
        TileMap.tileStates = new ItemState[TileData.widthTiles][TileData.heightTiles];
        TileMap.blocked = new boolean[TileData.widthTiles][TileData.heightTiles];
        TileMap.selectedTile = null;
    }

    /** A copy of the type's template at the cell, in a world of its own (not yet on the grid). */
    static Actor actor(int type, int x, int y) {
        Actor actor = Actor.create((byte) 5);
        Actor.copy(SpriteFactory.getTemplate(type), actor);
        actor.setWorld(new TileMapScene(GAME));
        actor.setPosition(Camera2.fixedX(x << 4), Camera2.fixedY(y << 4));
        return actor;
    }

    private WorldEmulator() {
    }
}
