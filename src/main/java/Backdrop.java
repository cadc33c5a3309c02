/**
 * World background: an image tiled over the view, scrolled with the camera.
 */
public final class Backdrop {
    Sprite background;
    /** View size in pixels. */
    int width;
    int height;
    /** Screen position of the world origin; the tiling is aligned to it. */
    int viewX;
    int viewY;

    public Backdrop() {
    }

    /**
     * Size and view origin stay 0 until setSize and the camera set them.
     */
    public Backdrop(Sprite background) {
        this.background = background;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
