/**
 * The stretched background of a stat row in a panel (001 toolkit).
 */
public final class RowBackground extends Widget {
    Sprite image;

    public RowBackground(Sprite image) {
        this.image = image;
    }

    protected void paint(GraphicsContext graphics) {
        // unfinished
    }

    public void handleEvent(InputEvent event) {
    }
}
