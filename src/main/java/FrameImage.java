import javax.microedition.lcdui.Image;

/**
 * Image piece of an animation frame: the bitmap, its drawn size, and whether drawing is clipped to
 * that size.
 */
public final class FrameImage {
    Image image;
    int width;
    int height;
    /**
     * Set from bit 0 of the piece's flags byte in Frame.load.
     */
    boolean clipped;

    /** Resource id of the bitmap (MainGameCanvas.getImage). */
    int id;

    public final boolean isClipped() {
        return clipped;
    }
}
