/**
 * A button widget: an image or a label skin, an icon and a selected icon, alignment flags and a
 * touch margin (001 toolkit).
 */
public class ImageWidget extends Widget {
    int alignment;
    boolean focusable = true;
    boolean centered;
    Icon label;
    Sprite image;
    Sprite icon;
    Sprite selectedIcon;
    int marginX;
    int marginY;

    public ImageWidget() {
    }

    public ImageWidget(Sprite image) {
        this.image = image;
        setSize(image.getWidth(), image.getHeight());
    }

    public void setMargin(int x, int y) {
        marginX = x;
        marginY = y;
    }

    public void setIcon(Sprite icon) {
        this.icon = icon;
    }

    public void setSelectedIcon(Sprite icon) {
        this.selectedIcon = icon;
    }

    public void setLabel(Icon label) {
        this.label = label;
        setSkin(label);
    }

    public void setFont(TextFont font) {
        // unfinished
    }

    protected void paint(GraphicsContext graphics) {
        // unfinished
    }

    public void handleEvent(InputEvent event) {
        // unfinished
    }
}
