/**
 * Base for drawable, positioned UI elements with an optional Skin. When visible, render draws the
 * skin frame and then the subclass's paint. The position and size setters keep the skin's bounds
 * in step, and the size is clamped to the skin's minimum and maximum. hitTest checks a point
 * against the bounds widened by the padding.
 */
public abstract class Widget
{

    Skin skin;
    int posX;
    int posY;
    private int width;
    int height;
    Widget parent;
    boolean visible = true;
    boolean enabled = true;
    boolean selected;
    private int padX;
    private int padY;

    public final void render(GraphicsContext graphics)
    {
        if(visible)
        {
            drawFrame(graphics);
            paint(graphics);
        }
    }

    protected void drawFrame(GraphicsContext graphics)
    {
        if(skin != null)
        {
            skin.render(graphics);
        }
    }

    protected abstract void paint(GraphicsContext graphics);

    public Command getAction(int elapsed)
    {
        // The default means no action; subclasses return the action chosen for the current frame.
        return Command.NONE;
    }

    public abstract void handleEvent(InputEvent event);

    public final void setSkin(Skin skin)
    {
        this.skin = skin;
        if(skin != null)
        {
            // Re-running the setters clamps the size to the new skin's limits. setX and setY skip
            // unchanged values, so the call below pushes the position to the skin explicitly.
            setBounds(posX, posY, width, height);
            skin.setBounds(posX, posY, width, height);
        }
    }

    public int getWidth()
    {
        return width;
    }

    public void setX(int x)
    {
        if(posX != x)
        {
            posX = x;
            if(skin != null)
            {
                skin.setX(x);
            }
        }
    }

    public void setY(int y)
    {
        if(posY != y)
        {
            posY = y;
            if(skin != null)
            {
                skin.setY(y);
            }
        }
    }

    public void setWidth(int w)
    {
        if(skin != null)
        {
            // The size is clamped to the skin's range: with a minimum of 40 and a maximum of 200,
            // a width of 10 becomes 40.
            w = Math.min(Math.max(w, skin.getMinWidth()), skin.getMaxWidth());
            skin.setWidth(w);
        }
        width = w;
    }

    public void setHeight(int h)
    {
        if(skin != null)
        {
            h = Math.min(Math.max(h, skin.getMinHeight()), skin.getMaxHeight());
            skin.setHeight(h);
        }
        height = h;
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
    }

    public final void setPosition(int x, int y)
    {
        setX(x);
        setY(y);
    }

    public final void setSize(int w, int h)
    {
        setWidth(w);
        setHeight(h);
    }

    public final void setEnabled(boolean flag)
    {
        if(enabled != flag)
        {
            enabled = flag;
        }
    }

    public final void setSelected(boolean flag)
    {
        if(selected != flag)
        {
            selected = flag;
        }
    }

    public final boolean hitTest(int eventId, int x, int y)
    {
        switch(eventId)
        {
        case 1202:
        case 1302:
        case 1101:
            // Every event id tests the same rectangle, edges included. For example, with posX 10,
            // width 50 and padX 4, x is accepted from 6 to 64.
            return x >= posX - padX && x <= posX + getWidth() + padX && y >= posY
                   - padY && y <= posY + height + padY ;
        }
        return x >= posX - padX && x <= posX + getWidth() + padX && y >= posY
               - padY && y <= posY + height + padY ;
    }

    public final void setPadding(int x, int y)
    {
        // The padding is halved so it is split across both sides: setPadding(8, 8) adds 4 on each
        // side.
        padX = x >> 1;
        padY = y >> 1;
    }

    public Widget()
    {
        setPadding(0, 0);
    }

    // used by toolkit: LabelWidget's super(skin)
    public Widget(Skin skin)
    {
        // Sets the padding to zero before the skin is attached.
        this();
        setSkin(skin);
    }
}
