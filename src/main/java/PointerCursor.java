/**
 * The on-screen pointer position. The game is played with keys: the pointer is the view cursor
 * the keys move (Game.getCursor), where the town's camera shows it.
 */
public final class PointerCursor {

    public static int getX() {
        // The cursor is kept in world coordinates; the viewport converts it to screen pixels on
        // every call.
        return Game.getWorld().getViewport().toScreenX(Game.getCursor().getX());
    }

    public static int getY() {
        return Game.getWorld().getViewport().toScreenY(Game.getCursor().getY());
    }
}
