import java.util.Vector;

/**
 * A pointer event: its type (1000 press, 1101 tap, 1200-1203 and 1300-1302 drag steps), its
 * position, the touches of a drag, and whether a handler consumed it.
 */
public final class InputEvent {
    public boolean consumed;
    /**
     * Touches are filled for drags; getTouch throws for an index outside the vector.
     */
    Vector touches = new Vector();
    private int type;
    /**
     * The same Touch is reused, so setPosition changes what getPosition returned earlier.
     */
    private final Touch position = new Touch();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getX() {
        return position.getX();
    }

    public int getY() {
        return position.getY();
    }

    public Touch getPosition() {
        return position;
    }

    public void setPosition(int x, int y) {
        position.set(x, y);
    }

    public Touch getTouch(int index) {
        return (Touch) touches.elementAt(index);
    }
}
