import java.util.Vector;

/**
 * A widget holding child widgets (001 toolkit).
 */
public class Container extends Widget {
    Vector children = new Vector();

    public void add(Widget widget) {
        widget.parent = this;
        children.addElement(widget);
    }

    protected void paint(GraphicsContext graphics) {
        for (int i = 0; i < children.size(); i++) {
            ((Widget) children.elementAt(i)).render(graphics);
        }
    }

    public void handleEvent(InputEvent event) {
        // unfinished
    }
}
