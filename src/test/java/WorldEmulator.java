import java.lang.reflect.Field;

/**
 * The world tests' host: the drawing tests' device (DrawDevice) with the game's soft keys and the
 * type templates loaded; helpers for a bare grid with buildings on it and for a new town.
 */
final class WorldEmulator {
    static final Game GAME = new Game();
    private static boolean started;

    static synchronized void start() throws Exception {
        // This runs once per JVM and later calls return at once, so the extra load steps below
        // also run only once.
        if (started) {
            return;
        }
        DrawDevice.start();
        // The private static table is emptied by reflection so that it holds only the keys
        // registerSoftKeys adds.
        Field keys = MainGameCanvas.class.getDeclaredField("softKeyTable");
        keys.setAccessible(true);
        keys.set(null, new java.util.Hashtable());
        AppContext.registerSoftKeys();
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
        TileMap.townHall = null;
    }

    /** A copy of the type's template at the cell, in a world of its own (not yet on the grid). */
    static Actor actor(int type, int x, int y) {
        Actor actor = Actor.create((byte) 5);
        Actor.copy(SpriteFactory.getTemplate(type), actor);
        // The actor gets its own world, so it is in no list of GAME's world until a test adds it.
        actor.setWorld(new TileMapScene(GAME));
        // Cells are 16 pixels wide (cell 7 is pixel 112) before fixedX and fixedY convert them.
        actor.setPosition(WorldCamera.fixedX(x << 4), WorldCamera.fixedY(y << 4));
        return actor;
    }

    /** The town hall (type 16) on the grid at the cell: roads count their distance from it. */
    static Actor townHall(int x, int y) {
        Actor hall = actor(16, x, y);
        TileMap.placeEntity(hall, false);
        TileMap.townHall = hall;
        return hall;
    }

    /** A new town as a new player gets it, with the tutorial or in free play, entered. */
    static void newTown(boolean tutorial) throws Exception {
        start();
        Game.setTutorialDone(!tutorial);
        Game.clearSavedGame();
        Game.resetProgress();
        loadTown();
        GAME.enter();
    }

    /** The town's load, in the steps MainGameCanvas runs. */
    static void loadTown() {
        GAME.prepareLoad();
        for (int steps = Game.getLoadSteps(); steps > 0; steps--) {
            GAME.load(false);
        }
    }

    private WorldEmulator() {
    }
}
