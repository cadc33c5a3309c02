import javax.microedition.lcdui.Graphics;

/**
 * Tile and item highlight driven by the tutorial: the tiles a step asks the player to build on
 * (BuildController lets roads and lots be built only there) and the tiles an item must be
 * placed on (MapController's placement outline and its step-25 check), drawn on the map
 * under the world's objects; while a focus is set, the shown tiles too.
 */
public final class TileHighlight {
    /** The focused target id (-1: none). */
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
        // Game gets the same arrays, so building is allowed on exactly the highlighted tiles.
        Game.setBuildTiles(cols, rows);
    }

    /** Highlights the items on the tiles (cols[i], rows[i]); null clears. */
    public static void highlightItems(int[] cols, int[] rows) {
        itemCols = cols;
        itemRows = rows;
        // Likewise for placement: Game checks items against these tiles.
        Game.setPlacingTiles(cols, rows);
    }

    /** Shows the tiles (cols[i], rows[i]) without the highlight, while a focus is set. */
    public static void showTiles(int[] cols, int[] rows) {
        shownCols = cols;
        // Shown tiles feed no rule. They are only drawn, and only while a focus is set.
        shownRows = rows;
    }

    /** Nothing highlighted or shown (a new tutorial). */
    public static void clear() {
        focus = -1;
        tileCols = tileRows = itemCols = itemRows = shownCols = shownRows = null;
    }

    /** Time passes for the highlight's blinking. */
    public static void update(int delta) {
        // Example: with BLINK at 400, an offset of 0 to 399 draws the outlines and 400 to 799
        // hides them.
        offset += delta;
    }

    /**
     * Draws the highlighted tiles and item tiles (blinking: on for BLINK ms from each restart,
     * then off as long) and the shown tiles while focused, where the camera shows them.
     */
    public static void paint(GraphicsContext graphics, WorldCamera camera) {
        Graphics g = graphics.getGraphics();
        if (focus != -1) {
            outline(g, camera, shownCols, shownRows, SHOWN);
        }
        if (offset / BLINK % 2 == 0) {
            outline(g, camera, tileCols, tileRows, TILES);
            outline(g, camera, itemCols, itemRows, ITEMS);
        }
    }

    private static void outline(Graphics g, WorldCamera camera, int[] cols, int[] rows, int colour) {
        // A null cols draws nothing; rows must be at least as long as cols.
        for (int i = 0; cols != null && i < cols.length; i++) {
            // A tile is 16 world units wide, so tile 3 starts at 48.
            int x = camera.toScreenX(WorldCamera.fixedX(cols[i] << 4));
            int y = camera.toScreenY(WorldCamera.fixedY(rows[i] << 4));
            int size = WorldCamera.scaleX(16);
            g.setColor(colour);
            g.drawRect(x, y, size - 1, size - 1);
            // Two nested rectangles give a two-pixel outline inside the tile.
            g.drawRect(x + 1, y + 1, size - 3, size - 3);
        }
    }

    /** Blink half period, in ms, and the colours: tiles to build on, item tiles, shown tiles. */
    private static final int BLINK = 400, TILES = 0xffff40, ITEMS = 0x40ffff, SHOWN = 0xffffff;
}
