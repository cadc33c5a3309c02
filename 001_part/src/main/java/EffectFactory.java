/**
 * Effect templates: the EventTask of each effect id (100-141), which Actor.addComponent copies.
 */
public final class EffectFactory {
    private EffectFactory() {
    }

    /** The template effect with this id (its opcode), or null for an unknown id. */
    public static EventTask create(int id) {
        return null; // unfinished
    }
}
