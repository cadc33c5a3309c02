/**
 * World camera: the view's position over the map and its screen to world mapping.
 * The position is the view's centre in world units; one world unit is one pixel (a tile is 16).
 */
public final class WorldCamera {
    private float x;
    private float y;
    private int viewWidth;
    private int viewHeight;
    private Actor target;
    private boolean bounded;
    private float minX;
    private float minY;
    private float rangeX;
    private float rangeY;

    /** Pixels to world units. */
    public static float fixedX(int pixels) {
        // One world unit is one pixel, so the conversion is the identity.
        return pixels;
    }

    public static float fixedY(int pixels) {
        return pixels;
    }

    /** World units to pixels. */
    public static int scaleX(float units) {
        // The cast truncates toward zero, so -0.5 units maps to pixel 0, not -1.
        return (int) units;
    }

    public static int scaleY(float units) {
        return (int) units;
    }

    public void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void resize(int width, int height) {
        setViewport(width, height);
        clamp();
    }

    public void follow(Actor actor) {
        target = actor;
    }

    public Actor getTarget() {
        return target;
    }

    /** Jumps to the target at once. */
    public void snap() {
        if (target != null) {
            x = target.getX();
            y = target.getY();
            clamp();
        }
    }

    /** Time in ms in which the view closes most of its distance to the target. */
    private static final float EASE_TIME = 200f;

    /**
     * Eases the view toward the target: each step closes the share elapsed / EASE_TIME of the
     * distance (all of it when immediate or after a long step), in whole pixels and at least one,
     * so the view comes to rest on the target. A whole-pixel view maps screen points to world
     * points and back without loss (a key-moved pointer grabs and drops on the cells it means).
     */
    public void moveBy(int elapsed, boolean immediate) {
        if (target == null) {
            return;
        }
        // A step of 200 ms or more closes the whole distance; a step of 0 ms moves nothing.
        float share = immediate ? 1f : Math.min(1f, elapsed / EASE_TIME);
        x += step(target.getX() - x, share);
        y += step(target.getY() - y, share);
        // A target beyond the bounds leaves the view resting on the bound.
        clamp();
    }

    /** The share of a distance, rounded to whole pixels; at least one pixel (or what is left) in time. */
    private static float step(float distance, float share) {
        // Halves round up. With distance 30 and a 40 ms step (share 0.2), the view moves 6. With
        // distance 2 the share rounds to 0, so the next check moves 1.
        float step = (float) Math.floor(distance * share + 0.5f);
        // A fractional remainder under one pixel is taken whole, so the view lands exactly on the
        // target.
        if (step == 0f && distance != 0f && share > 0f) {
            step = Math.max(-1f, Math.min(1f, distance));
        }
        return step;
    }

    /** The centre stays within [minX, minX + rangeX] and [minY, minY + rangeY]. */
    public void setBounds(float minX, float minY, float rangeX, float rangeY) {
        this.minX = minX;
        this.minY = minY;
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        // No method clears bounded, so once set the bounds stay on.
        bounded = true;
        clamp();
    }

    private void clamp() {
        if (bounded) {
            x = Math.max(minX, Math.min(x, minX + rangeX));
            y = Math.max(minY, Math.min(y, minY + rangeY));
        }
    }

    /**
     * True while the view is still on its way to the target (more than a pixel off, and not held
     * back by the bounds): a new touch then keeps the target where it is instead of moving it to
     * the view's centre.
     */
    public boolean isLocked() {
        if (target == null) {
            return false;
        }
        float toX = target.getX();
        float toY = target.getY();
        // The target is compared clamped, so a target past the bounds does not keep the view
        // locked.
        if (bounded) {
            toX = Math.max(minX, Math.min(toX, minX + rangeX));
            toY = Math.max(minY, Math.min(toY, minY + rangeY));
        }
        return Math.abs(toX - x) > 1f || Math.abs(toY - y) > 1f;
    }

    public float getCenterX() {
        return x;
    }

    public float getCenterY() {
        return y;
    }

    public float getLeft() {
        // The half width truncates: a 101 pixel view spans 50 on each side.
        return x - fixedX(viewWidth >> 1);
    }

    public float getRight() {
        return x + fixedX(viewWidth >> 1);
    }

    public float getTop() {
        return y - fixedY(viewHeight >> 1);
    }

    public float getBottom() {
        return y + fixedY(viewHeight >> 1);
    }

    public int toScreenX(float worldX) {
        return scaleX(worldX - x) + (viewWidth >> 1);
    }

    public int toScreenY(float worldY) {
        return scaleY(worldY - y) + (viewHeight >> 1);
    }

    /** The world point under a screen point. */
    public float toViewX(int screenX) {
        return x + fixedX(screenX - (viewWidth >> 1));
    }

    public float toViewY(int screenY) {
        return y + fixedY(screenY - (viewHeight >> 1));
    }

    /** The map cell under a screen point, for cells tileSize pixels wide. */
    public int toTileX(int screenX, int tileSize) {
        // Math.floor, unlike a cast, maps world x -1 to cell -1 for 16 pixel tiles.
        return (int) Math.floor(toViewX(screenX) / fixedX(tileSize));
    }

    public int toTileY(int screenY, int tileSize) {
        return (int) Math.floor(toViewY(screenY) / fixedY(tileSize));
    }
}
