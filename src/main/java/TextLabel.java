/**
 * A number shown as a widget: value in a style (the unit, or the digit style set by setDigits),
 * anchor and number font (toolkit; the twin of GameScreens' NumberLabel fields). It draws
 * through a NumberLabel kept in step, at its position.
 */
public final class TextLabel extends Widget {
    int value;
    NumberFont font;
    int unit;
    int digits;
    int anchor;
    /**
     * Every setter writes both the field and this label, so the two always agree.
     */
    private final NumberLabel number = new NumberLabel();

    /** A number in the default style and the shared number font. */
    public TextLabel() {
        // Goes through setFont so that the label gets the font too.
        setFont(GameScreens.getSharedFont());
    }

    public TextLabel(int value, int unit) {
        this();
        this.unit = unit;
        // The label holds one style, so a later setDigits replaces the style set from the unit.
        number.setStyle(unit);
        setValue(value);
    }

    /** The number style (2: money, prepared by font.prepare), in place of the unit. */
    public void setDigits(int digits) {
        this.digits = digits;
        number.setStyle(digits);
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
        number.setAnchor(anchor);
    }

    public void setValue(int value) {
        this.value = value;
        number.setValue(value);
    }

    public void setFont(NumberFont font) {
        this.font = font;
        number.setFont(font);
    }

    protected void paint(GraphicsContext graphics) {
        // Anchor, value, style and font are already in the label; only the position is passed.
        number.paint(posX, posY);
    }

    /**
     * Input is ignored.
     */
    public void handleEvent(InputEvent event) {
    }
}
