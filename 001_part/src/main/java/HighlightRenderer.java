/**
 * Highlights map tiles while a building is placed: the allowed tiles, drawn in a style frame.
 */
public final class HighlightRenderer {
    private final int tileWidth;
    private final int tileHeight;
    private int frame = -1;
    private boolean visible;
    private int[] tilesX;
    private int[] tilesY;

    public HighlightRenderer(int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public boolean hasTiles() {
        return tilesX != null && tilesX.length > 0;
    }

    public boolean contains(int x, int y) {
        if (tilesX == null) {
            return false;
        }
        for (int i = 0; i < tilesX.length; i++) {
            if (tilesX[i] == x && tilesY[i] == y) {
                return true;
            }
        }
        return false;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTiles(int[] x, int[] y) {
        tilesX = x;
        tilesY = y;
    }

    public void paint(GraphicsContext graphics, Camera2 camera, boolean flag) {
        // unfinished
    }

    // used by map (001 BuildController's names)

    public void setEnabled(boolean enabled) {
        setVisible(enabled);
    }

    public boolean isEnabled() {
        return visible;
    }

    public void setData(int[] x, int[] y) {
        setTiles(x, y);
    }

    public void setMode(int mode) {
        setFrame(mode);
    }

    public void render(GraphicsContext graphics, Camera2 camera, boolean flag) {
        paint(graphics, camera, flag);
    }

    // used by tutorial (003 PlacementController's names)

    public boolean isActive() {
        return isEnabled();
    }

    public void setStyle(int style) {
        setFrame(style);
    }

    public void setOutline(int[] x, int[] y) {
        setTiles(x, y);
    }

    public void draw(GraphicsContext graphics, Camera2 camera, boolean flag) {
        paint(graphics, camera, flag);
    }
}
