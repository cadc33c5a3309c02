/**
 * The on-screen panel the tutorial points at in step 23, after the shop closes: the place and
 * cancel buttons under the building being placed (MapController's two-button panel).
 */
public final class Viewport {
    private static boolean active;

    /** While a building is being placed (the panel shows under it). */
    public static boolean isActive() {
        // Being activated is not enough: the panel only counts while a building is being placed.
        return active && Game.isPlacing();
    }

    /** The panel's left edge: its buttons stand either side of its position. */
    public static int getX() {
        return panel().posX + edge(false);
    }

    public static int getY() {
        return panel().posY;
    }

    public static int getWidth() {
        return edge(true) - edge(false);
    }

    /** The tutorial points at the panel from now on (while placing). */
    public static void activate() {
        active = true;
    }

    private static Container panel() {
        return (Container) Game.placer.hud;
    }

    /** The right (or left) edge of the panel's buttons, relative to its position. */
    private static int edge(boolean right) {
        // Starting from 0 keeps the panel's own position inside the span. With no buttons the
        // width is 0 and the left edge is posX.
        int edge = 0;
        for (int i = 0; i < panel().children.size(); i++) {
            Widget button = (Widget) panel().children.elementAt(i);
            edge = right ? Math.max(edge, button.posX + button.getWidth()) : Math.min(edge, button.posX);
        }
        return edge;
    }
}
