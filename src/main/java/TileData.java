/**
 * Level data tables of the 001 world (resource file r5 numbering): the map's size, regions and
 * terrain, the sprite types with their attribute tables, and the level's waypoint and sprite lists.
 * TileMapScene loads and frees the tables step by step (runStep1..24 follow its passes 1..12:
 * each pass frees the previous attribute table and loads the next one).
 * Each table is one resource chunk (data/res/world.txt): an int32 count, then the int32 values.
 */
public final class TileData {
    /** Resource ids of the tables. */
    static final int MAP = 328680, REGIONS = 328681, TERRAIN_COSTS = 328682, TYPES = 328683,
            ATTR_A = 328684, ATTR_B = 328685, ATTR_C = 328686, ATTR_D = 328687, ATTR_E = 328688,
            ATTR_F = 328689, ATTR_G = 328690, ATTR_H = 328691, ATTR_I = 328692, ATTR_J = 328693,
            ATTR_K = 328694, ATTR_L = 328695, ATTR_M = 328696, LIST_A = 328697, LIST_B = 328698,
            POSITIONS = 328699, ATTR_N = 328700;

    /** Map size in tiles; region and list x values are stored shifted by offsetX. */
    static int widthTiles;
    static int heightTiles;
    static int offsetX;
    /** Regions {x, y, width, height}, in tiles. */
    static int[][] regions = new int[0][];
    /** Terrain type per cell, indexed [y][x]. */
    static byte[][] terrain;
    /** Building cost per terrain type, -1 where building is allowed. */
    private static int[] terrainCosts;

    /** Sprite types of the template pass. */
    static byte[] stepTypes;
    /** Attribute tables indexed by type: attrA {width, height}, attrK/attrL frame ids. */
    static int[][] attrA;
    static int[] attrB, attrC, attrD, attrE, attrF, attrG, attrH, attrI, attrJ, attrK, attrL, attrM;
    /** Waypoints {x, y}. */
    static int[][] listA;
    /** Level sprite types, their positions {x, y} and a value per entry. */
    static byte[] listB;
    static int[][] positions;
    static int[] attrN;

    static {
        // The map itself stays loaded: placement rules read the terrain and regions in play.
        DataStream map = MainGameCanvas.getResourceStream(MAP);
        heightTiles = map.readInt();
        widthTiles = map.readInt();
        terrain = new byte[heightTiles][widthTiles];
        for (int y = 0; y < heightTiles; y++) {
            for (int x = 0; x < widthTiles; x++) {
                terrain[y][x] = map.readByte();
            }
        }
        regions = readTable(REGIONS, 4);
        terrainCosts = readInts(TERRAIN_COSTS);
    }

    /** A table chunk as numbers. */
    static int[] readInts(int id) {
        DataStream stream = MainGameCanvas.getResourceStream(id);
        int[] values = new int[stream.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
        return values;
    }

    /** A table chunk as rows of the given width. */
    static int[][] readTable(int id, int columns) {
        int[] values = readInts(id);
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
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Cost of building on the terrain type; -1 when it is free. */
    static int getTileCost(byte terrainType) {
        return terrainCosts[terrainType];
    }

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

    static void beginListB() {
        listB = readBytes(LIST_B);
        positions = readTable(POSITIONS, 2);
        attrN = readInts(ATTR_N);
    }

    static void endListB() {
        listB = null;
        positions = null;
        attrN = null;
    }

    // The odd steps load the next attribute table, the even steps free the previous one.
    static void runStep1() { attrA = readTable(ATTR_A, 2); }
    static void runStep2() { attrA = null; }
    static void runStep3() { attrB = readInts(ATTR_B); }
    static void runStep4() { attrB = null; }
    static void runStep5() { attrC = readInts(ATTR_C); }
    static void runStep6() { attrC = null; }
    static void runStep7() { attrE = readInts(ATTR_E); }
    static void runStep8() { attrE = null; }
    static void runStep9() { attrH = readInts(ATTR_H); }
    static void runStep10() { attrH = null; }
    static void runStep11() { attrD = readInts(ATTR_D); }
    static void runStep12() { attrD = null; }
    static void runStep13() { attrF = readInts(ATTR_F); }
    static void runStep14() { attrF = null; }
    static void runStep15() { attrI = readInts(ATTR_I); }
    static void runStep16() { attrI = null; }
    static void runStep17() { attrG = readInts(ATTR_G); }
    static void runStep18() { attrG = null; }
    static void runStep19() { attrJ = readInts(ATTR_J); }
    static void runStep20() { attrJ = null; }
    static void runStep21() { attrK = readInts(ATTR_K); attrL = readInts(ATTR_L); }
    static void runStep22() { attrK = null; attrL = null; }
    static void runStep23() { attrM = readInts(ATTR_M); }
    static void runStep24() { attrM = null; }
}
