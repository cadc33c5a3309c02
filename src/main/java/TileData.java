/**
 * Level data tables of the world (resource file r5 numbering): the map's size, regions and
 * terrain, the sprite types with their attribute tables, and the level's waypoint and sprite lists.
 * TileMapScene loads and frees the tables step by step (its passes 1..12: each pass frees the
 * previous attribute table and loads the next one).
 * Each table is one resource chunk (data/res/world.txt): an int32 count, then the int32 values.
 */
public final class TileData {
    /** Resource ids of the tables. */
    static final int MAP = 328680, REGIONS = 328681, TERRAIN_COSTS = 328682, TYPES = 328683,
            FOOTPRINTS = 328684, XP_GAINS = 328685, LEVELS_NEEDED = 328686,
            SPEED_UP_PERCENTS = 328687, CAPACITIES = 328688, TIERS = 328689, PRICES = 328690,
            BUILD_TIMES = 328691, RANGES = 328692, ROUND_TIMES = 328693, IMAGES = 328694,
            BUILD_IMAGES = 328695, NAMES = 328696, LIST_A = 328697, LIST_B = 328698,
            POSITIONS = 328699, STUN_TIMES = 328700;

    /** Map size in tiles; region and list x values are stored shifted by offsetX. */
    static int widthTiles;
    static int heightTiles;
    /**
     * This class never assigns offsetX; TileMap.findRegionId reads it.
     */
    static int offsetX;
    /** Regions {x, y, width, height}, in tiles. */
    static int[][] regions = new int[0][];
    /** Terrain type per cell, indexed [y][x]. */
    static byte[][] terrain;
    /** Building cost per terrain type, -1 where building is allowed. */
    private static int[] terrainCosts;

    /** Sprite types of the template pass. */
    static byte[] stepTypes;
    /** Attribute tables indexed by type: footprints {width, height}, images/buildImages frame ids. */
    static int[][] footprints;
    static int[] xpGains, levelsNeeded, speedUpPercents, capacities, tiers, prices, buildTimes,
            ranges, roundTimes, images, buildImages, nameIds;
    /** Waypoints {x, y}. */
    static int[][] listA;
    /** Level sprite types, their positions {x, y} and a value per entry. */
    static byte[] listB;
    static int[][] positions;
    static int[] stunTimes;

    static {
        // The map itself stays loaded: placement rules read the terrain and regions in play.
        DataStream map = MainGameCanvas.getResourceStream(MAP);
        // The map chunk stores height before width, then one byte per cell row by row, which is
        // why terrain is indexed [y][x].
        heightTiles = map.readInt();
        widthTiles = map.readInt();
        terrain = new byte[heightTiles][widthTiles];
        for (int y = 0; y < heightTiles; y++) {
            for (int x = 0; x < widthTiles; x++) {
                terrain[y][x] = map.readByte();
            }
        }
        // Regions and terrain costs load with the class, so the first use of TileData reads three
        // resource chunks.
        regions = readTable(REGIONS, 4);
        terrainCosts = readInts(TERRAIN_COSTS);
    }

    /** A table chunk as numbers. */
    static int[] readInts(int id) {
        DataStream stream = MainGameCanvas.getResourceStream(id);
        // The leading count sizes the array; a negative count throws NegativeArraySizeException.
        int[] values = new int[stream.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
        return values;
    }

    /** A table chunk as rows of the given width. */
    static int[][] readTable(int id, int columns) {
        int[] values = readInts(id);
        // The count must be a multiple of columns. Example: 8 values with 4 columns give 2 rows,
        // while 10 values would index a third row that does not exist.
        int[][] rows = new int[values.length / columns][columns];
        for (int i = 0; i < values.length; i++) {
            rows[i / columns][i % columns] = values[i];
        }
        return rows;
    }

    /** A table chunk as bytes (type lists). */
    static byte[] readBytes(int id) {
        int[] values = readInts(id);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits are kept, so 200 becomes -56.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Cost of building on the terrain type; -1 when it is free. */
    static int getTileCost(byte terrainType) {
        // The terrain type is used as the index, so it must lie from 0 to the table length minus
        // 1; a negative byte throws.
        return terrainCosts[terrainType];
    }

    /**
     * Each begin loads a table that its end releases; the table is null outside the pair.
     */
    static void beginMeasure() {
        stepTypes = readBytes(TYPES);
    }

    static void endMeasure() {
        stepTypes = null;
    }

    static void beginListA() {
        listA = readTable(LIST_A, 2);
    }

    static void endListA() {
        listA = null;
    }

    /**
     * The three tables are read in one step and share entry indices.
     */
    static void beginListB() {
        listB = readBytes(LIST_B);
        positions = readTable(POSITIONS, 2);
        stunTimes = readInts(STUN_TIMES);
    }

    static void endListB() {
        listB = null;
        positions = null;
        stunTimes = null;
    }

    // The odd steps load the next attribute table, the even steps free the previous one.
    static void loadFootprints() { footprints = readTable(FOOTPRINTS, 2); }
    static void freeFootprints() { footprints = null; }
    static void loadXpGains() { xpGains = readInts(XP_GAINS); }
    static void freeXpGains() { xpGains = null; }
    static void loadLevelsNeeded() { levelsNeeded = readInts(LEVELS_NEEDED); }
    static void freeLevelsNeeded() { levelsNeeded = null; }
    static void loadCapacities() { capacities = readInts(CAPACITIES); }
    static void freeCapacities() { capacities = null; }
    static void loadBuildTimes() { buildTimes = readInts(BUILD_TIMES); }
    static void freeBuildTimes() { buildTimes = null; }
    static void loadSpeedUpPercents() { speedUpPercents = readInts(SPEED_UP_PERCENTS); }
    static void freeSpeedUpPercents() { speedUpPercents = null; }
    static void loadTiers() { tiers = readInts(TIERS); }
    static void freeTiers() { tiers = null; }
    static void loadRanges() { ranges = readInts(RANGES); }
    static void freeRanges() { ranges = null; }
    static void loadPrices() { prices = readInts(PRICES); }
    static void freePrices() { prices = null; }
    static void loadRoundTimes() { roundTimes = readInts(ROUND_TIMES); }
    static void freeRoundTimes() { roundTimes = null; }
    /**
     * Frame ids and build frame ids are loaded and freed together.
     */
    static void loadImages() { images = readInts(IMAGES); buildImages = readInts(BUILD_IMAGES); }
    static void freeImages() { images = null; buildImages = null; }
    static void loadNames() { nameIds = readInts(NAMES); }
    static void freeNames() { nameIds = null; }
}
