/**
 * A box {x, y, width, height} of an image frame (GameMenus' slicing and text boxes, a skin's tile).
 */
public final class TileInfo {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * Stores the values as given; nothing checks that width and height are positive.
     */
    public TileInfo(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
