/**
 * A widget's skin: the background it draws under the widget, itself a widget kept on the owner's
 * bounds, with size limits, a layer, its tile boxes and an optional text.
 */
public abstract class Skin extends Widget {

    public void draw(GraphicsContext graphics) {
        // unfinished
    }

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

    public void setLayer(int layer) {
        // unfinished
    }

    public TileInfo getInfo(int index) {
        return null; // unfinished
    }

    public int getTextWidth() {
        return 0; // unfinished
    }

    public int getTextHeight() {
        return 0; // unfinished
    }

    public int getOffsetX() {
        return 0; // unfinished
    }

    public int getOffsetY() {
        return 0; // unfinished
    }

    public void placeAt(int x, int y) {
        // unfinished
    }
}
