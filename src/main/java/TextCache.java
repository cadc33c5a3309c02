/**
 * TextStore's hashed buckets: per bucket, parallel arrays of text ids, cached values and loaded
 * flags. A null bucket holds nothing; null arrays mean the cache was cleared.
 */
public final class TextCache {
    /**
     * Slot i of a bucket is the same entry in keys, values and loaded. TextStore grows all three
     * together, so their lengths match.
     */
    static int[][] keys;
    static Object[][] values;
    static boolean[][] loaded;
    static int bucketCount;

    private TextCache() {
    }

    /** Bucket of an id: the id modulo the bucket count, never negative. */
    static int bucketOf(int key) {
        // Example: id -5 becomes 2147483643 before the remainder. bucketCount must be non-zero;
        // get checks this, but bucketOf itself does not.
        return (key & 0x7fffffff) % bucketCount;
    }

    /** Slot of the id in the bucket, or -1. */
    static int indexOf(int bucket, int key) {
        if (keys == null || keys[bucket] == null) {
            return -1;
        }
        for (int i = 0; i < keys[bucket].length; i++) {
            if (keys[bucket][i] == key) {
                return i;
            }
        }
        return -1;
    }

    /** Cached value of the id, or null when it is not cached. */
    static Object get(int key) {
        if (values == null || bucketCount == 0) {
            return null;
        }
        int bucket = bucketOf(key);
        int index = indexOf(bucket, key);
        if (index < 0 || values[bucket] == null) {
            return null;
        }
        return values[bucket][index];
    }
}
