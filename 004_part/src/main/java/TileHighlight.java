/**
 * Tile and item highlight driven by the tutorial.
 */
public final class TileHighlight {
    /** The focused target id (-1: none); also Focus.current in the first commit. */
    public static int focus = -1;

    /** Highlight animation offset; the tutorial restarts it with 0. */
    public static int offset;

    private static int[] tileCols;
    private static int[] tileRows;
    private static int[] itemCols;
    private static int[] itemRows;
    private static int[] shownCols;
    private static int[] shownRows;

    public static void setFocus(int id) {
        focus = id;
    }

    /** Highlights the tiles (cols[i], rows[i]); null clears. */
    public static void highlightTiles(int[] cols, int[] rows) {
        tileCols = cols;
        tileRows = rows;
    }

    /** Highlights the items on the tiles (cols[i], rows[i]); null clears. */
    public static void highlightItems(int[] cols, int[] rows) {
        itemCols = cols;
        itemRows = rows;
    }

    /** Shows the tiles (cols[i], rows[i]) without the highlight. */
    public static void showTiles(int[] cols, int[] rows) {
        shownCols = cols;
        shownRows = rows;
        // unfinished
    }
}
