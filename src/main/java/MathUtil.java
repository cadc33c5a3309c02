/**
 * Fixed-point (16.16) trigonometry for angles in whole degrees, as CommandDispatcher places the
 * direction sprite around a point.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /** Degrees (0-359) of the vector (dx, dy): 0 along +x, 90 along +y. */
    public static int atan2Deg(int dx, int dy) {
        // The zero vector has no direction and yields 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        // The smaller component over the larger keeps z within 0 to 1. The larger is never zero
        // here.
        double z = ax > ay ? ay / ax : ax / ay;
        // atan(z) for 0 <= z <= 1, within a quarter of a degree
        double a = Math.toDegrees(z * (Math.PI / 4 + 0.273 * (1 - z)));
        if (ay > ax) {
            a = 90 - a;
        }
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        // Rounds to the nearest degree; 359.6 becomes 360, which the modulo folds to 0.
        return ((int) (a + 0.5)) % 360;
    }

    public static int cosOf(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 65536);
    }

    public static int sinOf(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 65536);
    }

    /** The whole number n as a fixed-point value. */
    public static int toFixed(int n) {
        return n << 16;
    }

    /** Product of two fixed-point values. */
    public static int mulShift(int a, int b) {
        // Widened to long so the product cannot overflow before the shift: toFixed(2) times
        // toFixed(3) gives toFixed(6).
        return (int) (((long) a * b) >> 16);
    }

    /** A fixed-point value back to a whole number (rounded down). */
    public static int fromFixed(int value) {
        // The arithmetic shift rounds toward minus infinity: -32768 (minus one half) gives -1.
        return value >> 16;
    }
}
