/**
 * The sprite cache as 001 GameMenus calls it: forwards to DCmDollars' cache.
 */
public final class Resources {
    private Resources() {
    }

    public static Sprite getImage(int id, boolean cache) {
        return DCmDollars.getSprite(id, cache);
    }

    public static void unload(int group) {
        DCmDollars.unloadSprites(group);
    }
}
