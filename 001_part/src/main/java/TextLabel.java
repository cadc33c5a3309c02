/**
 * A number shown as a widget: value with a unit, digit style, anchor and number font
 * (001 toolkit; the twin of GameScreens' NumberLabel fields).
 */
public final class TextLabel extends Widget {
    int value;
    NumberFont font;
    int unit;
    int digits;
    int anchor;

    public TextLabel() {
    }

    public TextLabel(int value, int unit) {
        this.value = value;
        this.unit = unit;
    }

    public void setDigits(int digits) {
        this.digits = digits;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setFont(NumberFont font) {
        this.font = font;
    }

    protected void paint(GraphicsContext graphics) {
        // unfinished
    }

    public void handleEvent(InputEvent event) {
    }
}
