/**
 * Effect templates: the EventTask of each effect id (100-141), which Actor.addComponent copies.
 * Each effect is one resource chunk, 5.(1100 + id) (data/res/world.txt); ids without one are
 * commands only. A template is read once and kept.
 */
public final class EffectFactory {
    private static final int FIRST = 100;
    private static final int LAST = 141;
    private static final int CHUNKS = 327680 + 1100;

    /**
     * The index is id - FIRST: 42 slots for ids 100 to 141.
     */
    private static EventTask[] templates = new EventTask[LAST - FIRST + 1];
    private static boolean[] read = new boolean[LAST - FIRST + 1];

    private EffectFactory() {
    }

    /** The template effect with this id (its opcode), or null for an unknown id. */
    public static EventTask create(int id) {
        if (id < FIRST || id > LAST) {
            return null;
        }
        if (!read[id - FIRST]) {
            // The id is marked read before loading, so an id with an empty chunk is fetched only
            // once and stays null.
            read[id - FIRST] = true;
            byte[] chunk = MainGameCanvas.getResourceBytes(CHUNKS + id);
            if (chunk.length > 0) {
                templates[id - FIRST] = build(id, DataStream.wrap(chunk, 0, chunk.length));
            }
        }
        // The same template object comes back on every call; callers copy it rather than change
        // it.
        return templates[id - FIRST];
    }

    /** Fields: draw mode, layer, tint on start, end, draw, parameter, follow-up, duration, value, image. */
    private static EventTask build(int id, DataStream data) {
        // The first int is read and discarded.
        data.readInt();
        EventTask effect = EventTask.obtain();
        effect.setOpcode(id);
        effect.setCategory(data.readInt());
        effect.setLayer(data.readInt());
        // Any non-zero value turns on the fixed start action.
        if (data.readInt() != 0) {
            effect.initStartAction();
        }
        effect.setEndAction(data.readInt());
        effect.setTickAction(data.readInt());
        effect.setIndex(data.readInt());
        effect.setFollowUp(data.readInt());
        effect.setDuration(data.readInt());
        effect.setValue(data.readInt());
        int image = data.readInt();
        // An image of -1 leaves the target null.
        if (image != -1) {
            effect.setTarget(DCmDollars.getSprite(image, true));
        }
        return effect;
    }
}
