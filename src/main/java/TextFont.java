import javax.microedition.lcdui.Graphics;

/**
 * Text font as an object (as the toolkit and most callers see it): a font record (Object[]) drawn
 * and measured through the TextBox text helpers.
 */
public final class TextFont {
    /** The font record the TextBox helpers read. */
    final Object[] record;

    /** Space kept free at the right of a wrapped line. */
    int margin;

    public TextFont(Object[] record) {
        this.record = record;
    }

    public final int getHeight() {
        return TextBox.fontHeight(record);
    }

    /**
     * Same as getHeight: lines are packed with no extra spacing.
     */
    public final int getLineHeight() {
        return TextBox.fontHeight(record);
    }

    /**
     * Starts at 0. TextWidget.wrapText subtracts it from the width.
     */
    public final int getMargin() {
        return margin;
    }

    public final int stringWidth(String text) {
        return TextBox.stringWidth(record, text);
    }

    public final int charWidth(char c) {
        // A single character is measured as a one-character string.
        return TextBox.stringWidth(record, String.valueOf(c));
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        TextBox.drawString(record, g, text, x, y, anchor);
    }
}
