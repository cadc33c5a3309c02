/**
 * An image shown as a widget (a row icon or a panel picture), optionally animated (001 toolkit).
 */
public final class Meter extends Widget {
    Sprite image;
    boolean animated = true;
    int alignment;

    public Meter(Sprite image) {
        this.image = image;
        setSize(image.getWidth(), image.getHeight());
    }

    protected void paint(GraphicsContext graphics) {
        // unfinished
    }

    public void handleEvent(InputEvent event) {
    }
}
