import javax.microedition.lcdui.Graphics;

/**
 * An image with an optional text on it, used as a widget's skin or label (toolkit): the image
 * is stretched to the width (its caps kept, the middle tiled), its height is the image's, and the
 * text is centred on it in the label font.
 */
public class Icon extends Skin {
    Sprite image;
    String text;
    int textWidth;
    TextFont font;

    public Icon(Sprite image) {
        this.image = image;
        // The initial size is the image's own size.
        setSize(image.getWidth(), image.getHeight());
    }

    public void setText(String text) {
        this.text = text;
        measure();
    }

    /** The label font (the default text font until set). */
    public void setFont(TextFont font) {
        this.font = font;
        measure();
    }

    private void measure() {
        if (font == null) {
            // The default font is picked on the first measure, so font is set whenever text is.
            font = Defaults.getFont();
        }
        textWidth = text == null ? 0 : font.stringWidth(text);
    }

    /** An icon is as high as its image: a widget it skins takes that height. */
    public int getMinHeight() {
        return image.getHeight();
    }

    public int getMaxHeight() {
        return image.getHeight();
    }

    protected void paint(GraphicsContext graphics) {
        GameScreens.drawNineSlice(image, posX, posY, getWidth());
        if (text != null) {
            // Subtraction binds before the shift, so the text's top is (height - fontHeight) / 2;
            // height 24 and font height 12 give 6.
            font.drawString(graphics.graphics, text, posX + (getWidth() >> 1), posY + (height - font.getHeight() >> 1),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A skin takes no input: its widget does. */
    public void handleEvent(InputEvent event) {
    }

    public void setLayer(int layer) {
        image.setFrame(layer);
    }

    public TileInfo getInfo(int index) {
        return image.getTileInfo(index);
    }

    public int getTextWidth() {
        // Without text, the whole icon width is reported.
        return text == null ? getWidth() : textWidth;
    }

    public int getTextHeight() {
        return text == null ? height : font.getHeight();
    }

    public int getOffsetX() {
        // The pivot is negated, so the offset moves drawing up and left by the pivot.
        return -image.getPivotX();
    }

    public int getOffsetY() {
        return -image.getPivotY();
    }
}
