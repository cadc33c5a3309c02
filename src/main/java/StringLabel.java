/**
 * A line of text shown as a widget, with a font and an anchor at its position (toolkit).
 */
public final class StringLabel extends Widget {
    String text;
    /**
     * Font and anchor start from Defaults, and the setters replace them; paint reads both on every
     * call.
     */
    TextFont font = Defaults.getFont();
    int anchor = Defaults.getAlignment();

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
        // The anchor applies at posX, posY, so the same position can mean a left edge, centre or
        // right edge.
        font.drawString(graphics.graphics, text, posX, posY, anchor);
    }

    public void handleEvent(InputEvent event) {
    }
}
