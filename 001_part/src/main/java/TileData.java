/**
 * Level data tables of the 001 world (resource file r5 numbering): the map's size, regions and
 * terrain, the sprite types with their attribute tables, and the level's waypoint and sprite lists.
 * TileMapScene loads and frees the tables step by step (runStep1..24 follow its passes 1..12:
 * each pass frees the previous attribute table and loads the next one).
 */
public final class TileData {
    /** Map size in tiles; region and list x values are stored shifted by offsetX. */
    static int widthTiles;
    static int heightTiles;
    static int offsetX;
    /** Regions {x, y, width, height}, in tiles. */
    static int[][] regions = new int[0][];
    /** Terrain type per cell, indexed [y][x]. */
    static byte[][] terrain;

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

    /** Cost of building on the terrain type; -1 when it is free. */
    static int getTileCost(byte terrainType) {
        // unfinished: the terrain cost table comes with the world data
        return -1;
    }

    static void beginMeasure() {
        // unfinished: loading the sprite type table belongs to the world issue
        stepTypes = new byte[0];
    }

    static void endMeasure() {
        stepTypes = null;
    }

    static void beginListA() {
        // unfinished: loading the waypoint list belongs to the world issue
        listA = new int[0][];
    }

    static void endListA() {
        listA = null;
    }

    static void beginListB() {
        // unfinished: loading the level sprite list belongs to the world issue
        listB = new byte[0];
        positions = new int[0][];
        attrN = new int[0];
    }

    static void endListB() {
        listB = null;
        positions = null;
        attrN = null;
    }

    // The odd steps load the next attribute table (unfinished: the world issue reads them), the
    // even steps free the previous one.
    static void runStep1() { attrA = new int[0][]; } // unfinished
    static void runStep2() { attrA = null; }
    static void runStep3() { attrB = new int[0]; } // unfinished
    static void runStep4() { attrB = null; }
    static void runStep5() { attrC = new int[0]; } // unfinished
    static void runStep6() { attrC = null; }
    static void runStep7() { attrE = new int[0]; } // unfinished
    static void runStep8() { attrE = null; }
    static void runStep9() { attrH = new int[0]; } // unfinished
    static void runStep10() { attrH = null; }
    static void runStep11() { attrD = new int[0]; } // unfinished
    static void runStep12() { attrD = null; }
    static void runStep13() { attrF = new int[0]; } // unfinished
    static void runStep14() { attrF = null; }
    static void runStep15() { attrI = new int[0]; } // unfinished
    static void runStep16() { attrI = null; }
    static void runStep17() { attrG = new int[0]; } // unfinished
    static void runStep18() { attrG = null; }
    static void runStep19() { attrJ = new int[0]; } // unfinished
    static void runStep20() { attrJ = null; }
    static void runStep21() { attrK = new int[0]; attrL = new int[0]; } // unfinished
    static void runStep22() { attrK = null; attrL = null; }
    static void runStep23() { attrM = new int[0]; } // unfinished
    static void runStep24() { attrM = null; }
}
