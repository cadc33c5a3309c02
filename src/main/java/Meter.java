import javax.microedition.lcdui.Graphics;

/**
 * An image shown as a widget (a row icon or a panel picture), optionally animated (toolkit):
 * its own copy of the image, placed at its position by the anchor in alignment (0: top left).
 */
public final class Meter extends Widget {
    Sprite image = new Sprite();
    boolean animated = true;
    int alignment;

    public Meter(Sprite image) {
        // Takes a copy into this widget's own sprite; the size comes from the source.
        image.copyTo(this.image);
        setSize(image.getWidth(), image.getHeight());
    }

    protected void paint(GraphicsContext graphics) {
        int x = posX;
        int y = posY;
        // Anchor bits shift the drawing from posX and posY. With no bit set they are the top left.
        // A 40-wide image centred starts 20 to the left.
        if ((alignment & Graphics.HCENTER) != 0) {
            x -= getWidth() >> 1;
        } else if ((alignment & Graphics.RIGHT) != 0) {
            x -= getWidth();
        }
        if ((alignment & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((alignment & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // Offset by the pivot so the image's top left lands at x, y.
        image.drawAt(x + image.getPivotX(), y + image.getPivotY());
    }

    /** The animation runs on while animated. */
    public Command getAction(int elapsed) {
        if (animated) {
            image.update(elapsed);
        }
        // Never issues a command, animated or not.
        return Command.NONE;
    }

    public void handleEvent(InputEvent event) {
    }
}
