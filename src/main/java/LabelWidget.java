/** Widget that places its skin at its position according to alignment flags. */
public final class LabelWidget extends Widget {

    /** Preferred width in pixels returned by the geometry query. */
    private int width;

    /** Preferred height in pixels returned by the geometry query. */
    private int height;

    /** Bitmask of alignment flags. */
    private int alignment;

    public LabelWidget(Skin skin) {
        super(skin);

        // Width and height come from the first tile when there is one, and from the text size
        // otherwise.
        this.skin.setLayer(0);
        TileInfo tile;
        if ((tile = this.skin.getInfo(0)) == null) {
            width = this.skin.getTextWidth();
            height = this.skin.getTextHeight();
        } else {
            width = tile.width;
            height = tile.height;
        }

        // None of the alignment bits 1, 2, 8 or 0x20 is set here, so by default the skin sits at
        // the position plus its offset.
        alignment = 0x10 | 0x4;
    }

    /**
     * Places the skin at this widget's position, shifted by its offset and
     * alignment unless the 0x80 (horizontal) or 0x100 (vertical) flag is set.
     */
    protected final void drawAligned(GraphicsContext gc) {
        int x = posX, y = posY;

        // Horizontal alignment
        if ((alignment & 0x80) == 0) {
            x += skin.getOffsetX();
            // Centre takes precedence over right when both bits are set. A text width of 50 moves
            // x left by 25.
            if ((alignment & 1) != 0) {
                x -= skin.getTextWidth() >> 1; // centre
            } else if ((alignment & 8) != 0) {
                x -= skin.getTextWidth(); // right
            }
        }

        // Same for vertical: 2 centres, 0x20 aligns to the bottom, and 0x100 disables it.
        if ((alignment & 0x100) == 0) {
            y += skin.getOffsetY();
            if ((alignment & 2) != 0) {
                y -= skin.getTextHeight() >> 1; // centre vertically
            } else if ((alignment & 0x20) != 0) {
                y -= skin.getTextHeight(); // bottom
            }
        }

        skin.setPosition(x, y);
    }

    public final int getPreferredHeight() {
        return height;
    }

    public final int getPreferredWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    protected final void paint(GraphicsContext graphics) {
        drawAligned(graphics);
        skin.render(graphics);
    }

    /** The skin is drawn by paint, once placed. */
    protected final void drawFrame(GraphicsContext graphics) {
    }

    public final void handleEvent(InputEvent event) {
    }
}
