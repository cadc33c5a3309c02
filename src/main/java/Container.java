import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A widget holding child widgets (toolkit). The children's positions are relative to the
 * container's top left: they draw and take events translated by it, the last added on top.
 */
public class Container extends Widget {
    Vector children = new Vector();

    public void add(Widget widget) {
        widget.parent = this;
        children.addElement(widget);
    }

    protected void paint(GraphicsContext graphics) {
        Graphics g = graphics.graphics;
        // Children's positions are relative to the container, so the origin moves to its top left
        // for their pass and moves back after it.
        g.translate(posX, posY);
        for (int i = 0; i < children.size(); i++) {
            ((Widget) children.elementAt(i)).render(graphics);
        }
        g.translate(-posX, -posY);
    }

    /** The children, topmost first, until one consumes the event; a hidden container takes none. */
    public void handleEvent(InputEvent event) {
        if (!visible) {
            return;
        }
        int x = event.getX();
        int y = event.getY();
        // Children test the event in container coordinates; the original point is restored
        // afterwards for the caller.
        event.setPosition(x - posX, y - posY);
        // The last added child is topmost, so it gets the event first and can consume it.
        for (int i = children.size() - 1; i >= 0 && !event.consumed; i--) {
            ((Widget) children.elementAt(i)).handleEvent(event);
        }
        event.setPosition(x, y);
    }

    /** The first command a child reports (each child is asked). */
    public Command getAction(int elapsed) {
        Command action = Command.NONE;
        // Every child's getAction runs, even after a command is found; the first command other
        // than NONE is kept.
        for (int i = 0; i < children.size(); i++) {
            Command child = ((Widget) children.elementAt(i)).getAction(elapsed);
            if (action == Command.NONE) {
                action = child;
            }
        }
        return action;
    }
}
