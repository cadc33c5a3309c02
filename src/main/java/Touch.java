/**
 * A pointer position on the screen.
 */
public final class Touch {
    private int x;
    private int y;

    /**
     * x and y are only written here, together, by one call.
     */
    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
