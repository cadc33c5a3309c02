import java.lang.reflect.Field;

/** A test in a town (WorldEmulator's game): the keys as a player presses them, and the town's buildings. */
abstract class TownCase {
    final Game game = WorldEmulator.GAME;

    /** A key pressed, as MainGameCanvas passes it. */
    void key(int key) {
        // The key goes both as the first and as the third argument.
        game.keyEvent(key, 0, key);
    }

    /** A soft key's action. */
    void soft(int action) {
        game.keyEvent(action, 3, 0);
    }

    /** The bar's button (0 shop, 1 roads, 2 lots, 3 the town's worth, 4 achievements), with its keys. */
    void button(int slot) throws Exception {
        // Soft 2 opens the bar; key 54 steps along it, at most 5 times, so the loop ends even if
        // the slot is never reached; soft 0 presses it.
        soft(2);
        Field bar = Game.class.getDeclaredField("barSlot");
        bar.setAccessible(true);
        for (int i = 0; i < 5 && bar.getInt(null) != slot; i++) {
            key(54);
        }
        soft(0);
    }

    /** The view cursor onto a cell; the camera follows it there. */
    void cursorTo(int x, int y) {
        // Cell times 16 plus 8 aims at the cell's centre.
        Game.getCursor().setPosition(WorldCamera.fixedX((x << 4) + 8), WorldCamera.fixedY((y << 4) + 8));
        for (int i = 0; i < 10; i++) {
            // Ten updates of 100 ms give the camera time to follow.
            game.update(100);
        }
    }

    /** The view cursor onto the building, then key 5. */
    void select(Actor building) {
        Game.getCursor().setPosition(building.getX(), building.getY());
        key(53);
    }

    /** The town's first actor of the type (a level building). */
    Actor levelBuilding(int type) {
        SpriteList sprites = Game.getWorld().getSprites();
        // There's no bound: the loop ends only at a match.
        for (int i = 0;; i++) {
            if (sprites.items[i].getKind() == 5 && sprites.items[i].getOwnerId() == type) {
                return sprites.items[i];
            }
        }
    }
}
