/**
 * Which map regions (behind region signs) are unlocked or waiting to be.
 */
public final class Unlocks {

    public static boolean isUnlocked(int region) {
        return false; // unfinished
    }

    public static boolean isPending(int region) {
        return false; // unfinished
    }

    // used by entities

    /** The region behind the sign actor with this type id (64 and up), as isUnlocked takes it. */
    public static int regionOf(int typeId) {
        return -1; // unfinished
    }
}
