/**
 * A button widget: an image or a label skin, an icon and a selected icon, its command id,
 * focusability and a touch margin (toolkit).
 * A tap (event 1101) inside it, margin included, makes the next getAction report its command.
 */
public class ImageWidget extends Widget {
    /** The command id the button reports when tapped. */
    int commandId;
    boolean focusable = true;
    /** Set while the view is centred on its target (Camera marks the HUD's level cap so). */
    boolean centered;
    Icon label;
    Sprite image;
    Sprite icon;
    Sprite selectedIcon;
    int marginX;
    int marginY;
    /** Tapped since the last getAction. */
    private boolean pressed;

    public ImageWidget() {
    }

    public ImageWidget(Sprite image) {
        this.image = image;
        setSize(image.getWidth(), image.getHeight());
    }

    /** The touch margin: the total width and height a tap may miss the button by. */
    public void setMargin(int x, int y) {
        marginX = x;
        marginY = y;
        setPadding(x, y);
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

    /** The label's font. */
    public void setFont(TextFont font) {
        if (label != null) {
            label.setFont(font);
        }
    }

    /** The image stretched to the width, then the icon (the selected one while selected) centred. */
    protected void paint(GraphicsContext graphics) {
        if (image != null) {
            GameScreens.drawNineSlice(image, posX, posY, getWidth());
        }
        // Without a selected icon, the plain icon is shown while selected.
        Sprite shown = selected && selectedIcon != null ? selectedIcon : icon;
        if (shown != null) {
            // Centring uses the width difference; a 40-pixel button and a 16-pixel icon give 12,
            // and the pivot is then added back.
            shown.drawAt(posX + (getWidth() - shown.getWidth() >> 1) + shown.getPivotX(),
                    posY + (height - shown.getHeight() >> 1) + shown.getPivotY());
        }
    }

    public void handleEvent(InputEvent event) {
        // A consumed event is ignored, and consuming it here keeps later handlers that make this
        // check from taking the same tap.
        if (visible && enabled && focusable && !event.consumed && event.getType() == 1101
                && hitTest(1101, event.getX(), event.getY())) {
            // Several taps before getAction collapse into one command.
            pressed = true;
            event.consumed = true;
        }
    }

    /** The command of a tap since the last call, once; else Command.NONE. */
    public Command getAction(int elapsed) {
        if (pressed) {
            pressed = false;
            // Each call that reports a tap returns a new Command.
            return new Command(commandId);
        }
        return Command.NONE;
    }
}
