/**
 * Holds a bit set of road links and a distance along the roads; instances come from obtain
 * and go back through recycle instead of being discarded.
 */
public final class ItemState {
	private int flags;
	private byte type;
	private int distance;
	public static final short[][] DIRECTIONS;

	public final byte getType() {
		return this.type;
	}

	public final void setType(byte type) {
		this.type = type;
	}

	static {
		// Each cell is one bit, arranged as a 3x3 grid around a centre cell of 0, so the eight
		// neighbours map to distinct powers of two from 1 to 128.
		DIRECTIONS = new short[][] { { 16, 8, 4 }, { 32, 0, 2 }, { 64, 128, 1 } };
	}

	private ItemState() {
		this.flags = 0;
		// A distance of -1 means the cell is not reached; reset restores this same state for pooled reuse.
		this.distance = -1;
	}

	public final void reset() {
		this.flags = 0;
		this.distance = -1;
	}

	public final int getDistance() {
		return this.distance;
	}

	public final void setDistance(int distance) {
		this.distance = distance;
	}

	public final void linkTo(int direction) {
		this.flags |= direction;
	}

	public final void unlink(int direction) {
		this.flags &= ~direction;
	}

	public final boolean hasNorthLink() {
		// Each check tests a single bit, so flags set by linkTo with other bits do not affect
		// the result.
		return (this.flags & 0x2) > 0;
	}

	public final boolean hasEastLink() {
		return (this.flags & 0x8) > 0;
	}

	public final boolean hasSouthLink() {
		return (this.flags & 0x20) > 0;
	}

	public final boolean hasWestLink() {
		return (this.flags & 0x80) > 0;
	}

	private static ItemState[] pool;
	private static int poolSize = 0;

	// Reuses a pooled instance when one is available.
	public static ItemState obtain(final Sprite source) {
		// The source argument is not used; a pooled instance is reset before reuse, so no earlier
		// flags or distance leak through.
		if (pool != null && poolSize != 0) {
			final ItemState itemState = pool[--poolSize];
			itemState.reset();
			return itemState;
		}
		return new ItemState();
	}

	// Returns an instance to the pool, doubling its capacity when full.
	public static void recycle(final ItemState itemState) {
		if (pool == null) {
			pool = new ItemState[32];
		} else if (poolSize == pool.length) {
			final int length = pool.length;
			// Doubling keeps the number of copies low; 32 grows to 64, then 128. Recycling the
			// same instance twice stores it twice.
			final ItemState[] grown = new ItemState[length << 1];
			System.arraycopy(pool, 0, grown, 0, length);
			pool = grown;
		}
		pool[poolSize++] = itemState;
	}

	public final DataStream writeTo(final DataStream stream) {
		// The field order here must match readFrom exactly: flags, then distance.
		stream.writeInt(this.flags);
		stream.writeInt(this.distance);
		return stream;
	}

	public final DataStream readFrom(final DataStream stream) {
		this.flags = stream.readInt();
		this.distance = stream.readInt();
		return stream;
	}

	/**
	 * The cell's road or wall image. A cell keeps none, as obtain ignores its source too: the
	 * Renderer draws each cell by its type.
	 */
	public final void setSprite(final Sprite sprite) {
	}
}
