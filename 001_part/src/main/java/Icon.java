/**
 * An image with an optional text on it, used as a widget's skin or label (001 toolkit).
 */
public class Icon extends Skin {
    Sprite image;
    String text;
    int textWidth;

    public Icon(Sprite image) {
        this.image = image;
        setSize(image.getWidth(), image.getHeight());
    }

    public void setText(String text) {
        this.text = text;
        // unfinished: textWidth from the label font
    }

    protected void paint(GraphicsContext graphics) {
        // unfinished
    }

    public void handleEvent(InputEvent event) {
        // unfinished
    }
}
