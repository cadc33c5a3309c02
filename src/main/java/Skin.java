/**
 * A widget's skin: the background it draws under the widget, itself a widget kept on the owner's
 * bounds, with size limits, a layer, its tile boxes and an optional text.
 */
public abstract class Skin extends Widget {

    /**
     * By default a skin has no lower size limit (0) and no upper one (Integer.MAX_VALUE);
     * subclasses narrow them.
     */
    public int getMinWidth() {
        return 0;
    }

    public int getMaxWidth() {
        return Integer.MAX_VALUE;
    }

    public int getMinHeight() {
        return 0;
    }

    public int getMaxHeight() {
        return Integer.MAX_VALUE;
    }

    /** Shows the skin's image animation of that index. */
    public abstract void setLayer(int layer);

    /** Box index of the image's current frame, or null. */
    public abstract TileInfo getInfo(int index);

    /** Width of the skin's content: its text, or its image without one. */
    public abstract int getTextWidth();

    /**
     * Height of the same content that getTextWidth measures.
     */
    public abstract int getTextHeight();

    /** Where the skin's top left lies from the point it is placed by (its image's pivot). */
    public abstract int getOffsetX();

    public abstract int getOffsetY();
}
