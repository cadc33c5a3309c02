import javax.microedition.lcdui.Graphics;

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
        // An empty tile array counts as having no tiles.
        return tilesX != null && tilesX.length > 0;
    }

    public boolean contains(int x, int y) {
        if (tilesX == null) {
            return false;
        }
        for (int i = 0; i < tilesX.length; i++) {
            // tilesY must be at least as long as tilesX, since both are indexed together.
            if (tilesX[i] == x && tilesY[i] == y) {
                return true;
            }
        }
        return false;
    }

    public void setMode(int frame) {
        this.frame = frame;
    }

    public void setEnabled(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return visible;
    }

    public void setTiles(int[] x, int[] y) {
        // The arrays are kept by reference, so later changes to them show on the next render.
        tilesX = x;
        tilesY = y;
    }

    /**
     * While visible, outlines each tile (tileWidth x tileHeight map pixels) where the camera shows
     * it, in the colour of the style frame: 1 roads, 2 lots, 3-6 the building kinds 1-4 being
     * placed; frame -1 (an unknown kind) shows nothing.
     */
    public void render(GraphicsContext graphics, WorldCamera camera, boolean flag) {
        // The initial frame of -1 draws nothing until setMode picks a style.
        if (!visible || tilesX == null || frame < 0 || frame >= STYLES.length) {
            return;
        }
        Graphics g = graphics.graphics;
        g.setColor(STYLES[frame]);
        for (int i = 0; i < tilesX.length; i++) {
            // The tile index times the tile size gives map pixels; tile (3, 2) with 16x16 tiles
            // starts at (48, 32).
            int x = camera.toScreenX(WorldCamera.fixedX(tilesX[i] * tileWidth));
            int y = camera.toScreenY(WorldCamera.fixedY(tilesY[i] * tileHeight));
            // drawRect covers width + 1 pixels, so -1 keeps the outline inside the tile, and -3
            // insets the second outline by one pixel on each side.
            g.drawRect(x, y, WorldCamera.scaleX(tileWidth) - 1, WorldCamera.scaleY(tileHeight) - 1);
            g.drawRect(x + 1, y + 1, WorldCamera.scaleX(tileWidth) - 3, WorldCamera.scaleY(tileHeight) - 3);
        }
    }

    /** The outline colours of the style frames 0-6. */
    private static final int[] STYLES = {0xffffff, 0xc0c0c0, 0xc08040, 0x40c0ff, 0x40ff80, 0xffe040, 0xff80c0};
}
