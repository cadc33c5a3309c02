/**
 * The world's list of actors, kept in draw order.
 */
public final class SpriteList {
    /** The actors; slots from count on are free (or wait to be recycled). */
    public Actor[] items = new Actor[32];
    public int count;
    /** Time gathered towards the next compaction of removed actors. */
    public int cleanupTimer;
    /** Set when every actor's screen position must be recomputed. */
    public boolean dirty;
    /** Camera position at the last full recomputation. */
    public float lastCameraX;
    public float lastCameraY;
    /** Rotates the partial recomputation through the list. */
    public int frameCounter;

    /** Takes a pooled actor of the kind with the given frames (ready to draw) and adds it to the world. */
    public Actor spawn(byte kind, int[][] frames, TileMapScene world) {
        Actor actor = Actor.create(kind);
        actor.setFrameData(frames);
        actor.init();
        return add(actor, world);
    }

    /** GameScreen's spawn. */
    public Actor create(byte kind, int[][] frames, GameScreen screen) {
        Actor actor = Actor.create(kind);
        actor.setFrameData(frames);
        actor.init();
        return add(actor, screen);
    }

    /**
     * An actor joins the world with a new id and as not part of the level: the world's
     * loaders set both again for level actors, and its save writes it as a new actor.
     */
    public Actor add(Actor actor, TileMapScene world) {
        actor.setWorld(world);
        actor.setLevelActor(false);
        actor.setId(Actor.nextId(actor.getKind()));
        return append(actor);
    }

    public Actor add(Actor actor, GameScreen screen) {
        // GameScreen actors only join the list: their world, level flag and id are left as they
        // were.
        return append(actor);
    }

    private Actor append(Actor actor) {
        // A full array doubles, for example 32 slots become 64. The actors are copied in order, so
        // draw order holds.
        if (count == items.length) {
            Actor[] grown = new Actor[count << 1];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = actor;
        // dirty makes the next pass recompute every screen position, including the new actor's.
        dirty = true;
        return actor;
    }

    /** The first actor of the given type (owner id), or null. */
    public Actor get(int typeId) {
        for (int i = 0; i < count; i++) {
            // Empty slots are skipped, and the match is made on getOwnerId.
            if (items[i] != null && items[i].getOwnerId() == typeId) {
                return items[i];
            }
        }
        return null;
    }

    public Actor findByTypeId(int typeId) {
        return get(typeId);
    }
}
