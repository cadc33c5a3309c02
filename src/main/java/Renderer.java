import javax.microedition.lcdui.Graphics;

/**
 * Draws the map's tiles (roads, lots, terrain) under the actors, as seen by the world camera:
 * each cell in view shows its terrain (TileMap's grass, water and rock images by
 * TileData.terrain), then its road or lot image.
 */
public final class Renderer {
    /** Draws the cells in view; full is the callers' whole-view flag (every call draws them all). */
    public void render(GraphicsContext g, WorldCamera camera, boolean full) {
        Graphics graphics = g.getGraphics();
        // Cells are 16 pixels square. The view edges become cell indexes clamped to the map, so a
        // camera reaching past an edge draws only cells that exist.
        int left = Math.max(0, (int) Math.floor(camera.getLeft() / 16));
        int top = Math.max(0, (int) Math.floor(camera.getTop() / 16));
        int right = Math.min(TileData.widthTiles - 1, (int) Math.floor(camera.getRight() / 16));
        int bottom = Math.min(TileData.heightTiles - 1, (int) Math.floor(camera.getBottom() / 16));
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                // x << 4 is the cell's left edge in world pixels, for example cell 3 gives 48.
                int screenX = camera.toScreenX(WorldCamera.fixedX(x << 4));
                int screenY = camera.toScreenY(WorldCamera.fixedY(y << 4));
                terrainImage(TileData.terrain[y][x]).draw(graphics, screenX, screenY);
                // tileStates is indexed [x][y], while terrain above is indexed [y][x].
                ItemState cell = TileMap.tileStates[x][y];
                if (cell != null && cell.getType() == 1) {
                    TileMap.roadSprite.draw(graphics, screenX, screenY);
                } else if (cell != null && cell.getType() == 2) {
                    TileMap.lotSprite.draw(graphics, screenX, screenY);
                }
            }
        }
    }

    private static Sprite terrainImage(byte terrain) {
        switch (terrain) {
            case 1:
                return TileMap.waterSprite;
            case 2:
                return TileMap.rockSprite;
            default:
                return TileMap.grassSprite;
        }
    }
}
