/**
 * A button drawn as an icon over a frame image (toolkit).
 */
public final class ButtonRow extends ImageWidget {

    public ButtonRow(Sprite icon, Sprite frame) {
        // The frame is the base image, and the icon is drawn over it.
        super(frame);
        setIcon(icon);
    }
}
