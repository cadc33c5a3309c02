import javax.microedition.lcdui.Graphics;

/**
 * A popup panel: a container with a text block, an image row and buttons, opened over the map
 * (toolkit). It is as wide as the screen's smaller side unless set otherwise; its children
 * stand from its top left; open centres it on the screen; it draws on the game's panel box.
 */
public final class Panel extends Container {
    /** The image row: a bar (the HUD's XP bar slot) filled (its fill) by a value of a maximum. */
    private static final int BAR = 327866, FILL = 327770;

    public Panel() {
        // Fits the smaller screen side, so the panel fits in either orientation.
        setWidth(GameMenus.getMinScreenDimension());
    }

    /**
     * The title: the text wrapped in the title font to the width less 8 a side, centred, 8 below
     * the top. Returns the y below it; unless measuring, adds it (the panel grows to hold it).
     */
    public int addText(String text, boolean measureOnly) {
        TextWidget title = new TextWidget(text);
        title.font = DCmDollars.getTitleTextFont();
        title.alignment = Graphics.TOP | Graphics.HCENTER;
        title.wrapText();
        title.setWidth(getWidth() - 16);
        title.setPosition(8, 8);
        // The title's bottom edge. In measure mode the widget is still built, only not added.
        int bottom = 8 + title.height;
        if (!measureOnly) {
            add(title);
            // The height only grows; a shorter title never shrinks the panel.
            if (height < bottom) {
                setHeight(bottom);
            }
        }
        return bottom;
    }

    /**
     * Adds the image row at top: a bar 16 in from each side filled value of maximum, the value on
     * it; returns its height.
     */
    public int addImage(int top, int value, int maximum) {
        Slider bar = new Slider(new Icon(GameMenus.getImage(BAR)), new Icon(GameMenus.getImage(FILL)));
        bar.setWidth(getWidth() - 32);
        bar.setPosition(16, top);
        bar.setValue(value);
        bar.setMaximum(maximum);
        TextLabel label = new TextLabel(value, 0);
        label.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
        // The bar spans 16 to width less 16, so its centre is half the panel width.
        label.setPosition(getWidth() >> 1, top + (bar.height >> 1));
        add(bar);
        add(label);
        // The label is not counted; it sits on the bar.
        return bar.height;
    }

    /** The image row's height (what addImage returns). */
    public int measureImage(int value, int maximum) {
        // Value and maximum do not affect the height.
        return GameMenus.getImage(BAR).getHeight();
    }

    /** Opens the panel in the middle of the screen. */
    public void open() {
        // Minus binds before the shift: a 200-wide panel on a 240-wide canvas sits at x 20.
        setPosition(MainGameCanvas.getCanvasWidth() - getWidth() >> 1, MainGameCanvas.getCanvasHeight() - height >> 1);
    }

    protected void paint(GraphicsContext graphics) {
        // The box is drawn before the children so they paint over it.
        Game.drawPanel(graphics.graphics, posX, posY, getWidth(), height, getWidth(), height);
        super.paint(graphics);
    }
}
