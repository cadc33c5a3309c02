/**
 * A line of text shown as a widget, with a font and an anchor (001 toolkit).
 */
public final class StringLabel extends Widget {
    String text;
    TextFont font;
    int anchor;

    public StringLabel(String text) {
        this.text = text;
    }

    public void setFont(TextFont font) {
        this.font = font;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    protected void paint(GraphicsContext graphics) {
        // unfinished
    }

    public void handleEvent(InputEvent event) {
    }
}
