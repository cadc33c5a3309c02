/**
 * Which map regions (behind region signs) are unlocked or waiting to be. A region is numbered as
 * TileMap.findRegionId gives it, 40 + its index in the level's region table; sign k (actor type
 * 64 + k) stands before region k. A new town has every region locked.
 */
public final class Unlocks {
    private static final int FIRST_REGION = 40;
    private static final int FIRST_SIGN = 64;

    /** A region's state: locked, pending (its unlock under way), or open. */
    static final int LOCKED = 0;
    static final int PENDING = 1;
    static final int OPEN = 2;

    /** The states by region index; regions past its end are locked. */
    private static int[] states = new int[0];

    public static boolean isUnlocked(int region) {
        return getState(region) == OPEN;
    }

    public static boolean isPending(int region) {
        return getState(region) == PENDING;
    }

    public static int getState(int region) {
        int i = region - FIRST_REGION;
        // Indexes outside the table, including regions below 40, read as locked.
        return i >= 0 && i < states.length ? states[i] : LOCKED;
    }

    /** Sets a region's state (the unlock of the region behind a sign, a restored town). */
    public static void setState(int region, int state) {
        int i = region - FIRST_REGION;
        if (i >= states.length) {
            // Grows to exactly i + 1 entries, and the new slots start at 0, which is LOCKED.
            // Region 45 on an empty table gives length 6.
            int[] grown = new int[i + 1];
            System.arraycopy(states, 0, grown, 0, states.length);
            states = grown;
        }
        states[i] = state;
    }

    /** Every region locked again (a new town). */
    public static void clear() {
        states = new int[0];
    }

    // used by entities

    /** The region behind the sign actor with this type id (64 and up), as isUnlocked takes it. */
    public static int regionOf(int typeId) {
        // Sign type 66 gives region 42, the region that sign index 2 stands before.
        return typeId - FIRST_SIGN + FIRST_REGION;
    }
}
