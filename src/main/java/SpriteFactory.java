/**
 * Template actors, one per sprite type, set up by the world's staged load; new actors of a type
 * copy its template (GameScreen SpriteFactory, TileMapScene template lookup, GameScreens shop).
 * The templates are the actors of the world loaded in its early (template) phase.
 */
public final class SpriteFactory {
    /** The world whose actors are the templates (Game sets it before that world's load). */
    static TileMapScene templates;

    /** The template actor of the type, or null while the templates are not loaded. */
    public static Actor getTemplate(int type) {
        // Before Game sets the template world this gives null; afterwards getSprite's answer is
        // returned as is.
        return templates == null ? null : templates.getSprite(type);
    }
}
