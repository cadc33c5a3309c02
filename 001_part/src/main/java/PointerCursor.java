/**
 * The on-screen pointer position (moved by keys on devices without touch).
 */
public final class PointerCursor {
    private static int x;
    private static int y;

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }
}
