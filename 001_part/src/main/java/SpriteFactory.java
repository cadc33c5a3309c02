/**
 * Template actors, one per sprite type, set up by the world's staged load; new actors of a type
 * copy its template (GameScreen SpriteFactory, TileMapScene template lookup, GameScreens shop).
 */
public final class SpriteFactory {
    public static Actor getTemplate(int type) {
        // unfinished: the templates are registered during the world load (world issue)
        return null;
    }

    /** Animation frame ids of the given resource, as Actor frame data. */
    public static int[][] getPatterns(int id) {
        // unfinished: world issue
        return null;
    }
}
