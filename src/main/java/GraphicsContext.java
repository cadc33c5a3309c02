import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps {@link Graphics} with a translation origin applied to image and
 * fill calls.
 */
public final class GraphicsContext {

    /** Underlying graphics target. */
    Graphics graphics;

    /** X offset (in screen pixels) applied to all draw/fill calls. */
    int originX;

    /** Y offset (in screen pixels) applied to all draw/fill calls. */
    int originY;

    // ── Image blit ────────────────────────────────────────────────────────────

    /**
     * Draws an image at position (x, y). A clipped image is limited to its
     * own size and the previous clip is restored afterwards.
     */
    public final void drawImage(FrameImage frame, int x, int y, int srcX, int srcY) {
        // srcX and srcY do not affect the drawing.
        Image image = frame.image;
        int dx = x + this.originX;
        int dy = y + this.originY;

        boolean clipped = frame.isClipped();

        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
        // Only clipped images change the clip, and they restore it afterwards.
        if (clipped) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();

            // An image entirely outside the clip is not drawn.
            if (dx + frame.width <= clipX || dy + frame.height <= clipY
                    || dx >= clipX + clipW || dy >= clipY + clipH) {
                return;
            }

            // Intersects the current clip with the image bounds.
            graphics.clipRect(dx, dy, frame.width, frame.height);
        }

        graphics.drawImage(image, dx, dy, 20 /* TOP | LEFT */);

        if (clipped) {
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    // ── Fill ──────────────────────────────────────────────────────────────────

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    // ── Translation ───────────────────────────────────────────────────────────

    public final void translate(int x, int y) {
        // Replaces the origin rather than adding to it, so translations do not nest.
        this.originX = x;
        this.originY = y;
    }

    /**
     * Draws a filled rectangle at position (x, y) with size (w, h),
     * applying the current translation offset.
     */
    public final void fillRect(int x, int y, int w, int h) {
        int fx = x + this.originX;
        int fy = y + this.originY;
        graphics.fillRect(fx, fy, w, h);
    }

    // ── Clip ──────────────────────────────────────────────────────────────────

    /**
     * Sets the clipping rectangle in screen coordinates, without the
     * translation offset.
     */
    public final void setClip(int x, int y, int w, int h) {
            graphics.setClip(x, y, w, h);
    }

    // ── Frame start, clip and transform state ─────────────────────────────────

    /** Rotation applied by later transformed drawing (0 = none). */
    int rotation;

    /** Horizontal and vertical scale of later transformed drawing, 1024 = 1.0. */
    int scaleX = 1024;
    int scaleY = 1024;

    /** Colour blended into later drawing, 0xff808080 = neutral. */
    int blendColor = 0xff808080;

    /** Starts a frame on the given target, with no translation. */
    public final void begin(Graphics g) {
        graphics = g;
        originX = 0;
        originY = 0;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public final void setBlendColor(int color) {
        this.blendColor = color;
    }
}
