/**
 * The stretched background of a stat row in a panel (toolkit): the image drawn across the
 * row's width.
 */
public final class RowBackground extends Widget {
    Sprite image;

    public RowBackground(Sprite image) {
        this.image = image;
    }

    protected void paint(GraphicsContext graphics) {
        // The width is read at each paint, so the image follows the row's current size.
        GameScreens.drawNineSlice(image, posX, posY, getWidth());
    }

    public void handleEvent(InputEvent event) {
    }
}
