/**
 * The on-screen panel the tutorial points at in step 23, after the shop closes.
 */
public final class Viewport {
    private static boolean active;
    private static int x;
    private static int y;
    private static int width;

    public static boolean isActive() {
        return active;
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static int getWidth() {
        return width;
    }

    /** Opens the panel; its position and width are set by the later tutorial issue. */
    public static void activate() {
        active = true;
        // unfinished
    }
}
