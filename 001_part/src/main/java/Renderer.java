/**
 * Draws the map's tiles (roads, lots, terrain) under the actors, as seen by the world camera.
 */
public final class Renderer {
    public void render(GraphicsContext g, Camera2 camera, boolean full) {
        // unfinished: drawing the map belongs to the world issue
    }

    /** GameScreen's name for render. */
    public void paint(GraphicsContext g, Camera2 camera, boolean full) {
        render(g, camera, full);
    }
}
