/**
 * The tutorial's name for the game's texts, sprites and progress; forwards to the classes that hold them.
 */
public final class GameEngine {
    public static String getString(int id) {
        return TextStore.getText(id);
    }

    public static Sprite loadLayer(int id) {
        return DCmDollars.getSprite(id, true);
    }

    public static void setTutorialDone(boolean done) {
        Game.setTutorialDone(done);
    }
}
