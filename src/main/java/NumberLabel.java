/**
 * Number label: a value or glyph table drawn by a NumberFont in a style; its width is cached.
 */
public final class NumberLabel {
    /**
     * Drawing style that paint switches on, matching the style numbers of NumberFont's draw
     * methods.
     */
    private int mode ;

    NumberFont font;
    int value;
    private int table[];
    int defaultX;
    int defaultY;
    private int anchor;
    /**
     * Cached width in pixels from the last recompute; it is 0 until a measure runs.
     */
    int width;

    /**
     * Measures by painting at 0, 0 while NumberFont is in measure mode, where the draw methods
     * return the glyph width and paint nothing; measure mode is turned off again afterwards.
     */
    private void recompute()
    {
        NumberFont.setMeasureMode(true);
        MainGameCanvas.resetTimer();
        width = paint(0, 0);
        NumberFont.setMeasureMode(false);
    }

    /**
     * Table entries are numbers or NumberFont's separator and suffix codes; style 5 is set before
     * the measure, so the width is that of the table's glyphs.
     */
    public NumberLabel(int table[])
    {
        mode = 0;
        font = GameScreens.getSharedBitmapFont();
        this.table = table;
        setStyle(5);
        recompute();
    }

    /**
     * setValue measures before the style is set (so with style 0), then the final recompute
     * measures in the given style: value 5 with style 1 ends with the width of "$5".
     */
    public NumberLabel(int value,int style)
    {
        this.mode = 0;
        font = GameScreens.getSharedBitmapFont();
        setValue(value);
        setStyle(style);
        recompute();
    }

    /**
     * Nothing is measured here; width stays 0 until setValue changes the value away from 0.
     */
    public NumberLabel()
    {
        this.mode = 0;
        font = GameScreens.getSharedBitmapFont();
    }

    /**
     * Returns the width the chosen style's draw reports, drawing with the label's anchor.
     */
    public final int paint(int x, int y)
    {
        int value = 0;
        if (font != null)
        {
            // A coordinate of -1 takes the position stored by setPosition.
            if (x == -1)
            {
                x = defaultX;
            }
            if (y == -1)
            {
                y = defaultY;
            }
            // Modes 1 to 7 pick a drawing style; 0 and anything else draw the number. Without a
            // font the result is 0.
            switch (mode)
            {
                case 1:
                    value = font.drawMoney(this.value, x, y, anchor);
                    break;
                case 2:
                    value = font.drawPreparedMoney(x, y, anchor);
                    break;
                case 3:
                    value = font.drawGain(this.value, x, y, anchor);
                    break;
                case 4:
                    value = font.drawPaid(this.value, x, y, anchor);
                    break;
                case 5:
                    value = font.drawGlyphs(table, x, y, anchor);
                    break;
                case 6:
                    value = font.drawPoints(this.value, x, y, anchor);
                    break;
                case 7:
                    value = font.drawPercent(this.value, x, y, anchor);
                    break;
                default:
                    value = font.drawNumber(this.value, x, y, anchor);
                    break;
            }
        }
        return value;
    }

    /**
     * The cached width is not remeasured for the new font.
     */
    public final void setFont(NumberFont newFont)
    {
        if (font != newFont)
        {
            font = newFont;
        }
    }

    public final void setValue(int newValue)
    {
        if (value != newValue)
        {
            value = newValue;
            // Only a value change recomputes the cache; style and anchor changes do not.
            recompute();
        }
    }

    public final void setStyle(int newStyle)
    {
        if (mode != newStyle)
        {
            mode = newStyle;
        }
    }

    public final void setAnchor(int newAnchor)
    {
        if (anchor != newAnchor)
        {
            anchor = newAnchor;
        }
    }

    /** Sets the position used when paint gets -1 for a coordinate. */
    public final void setPosition(int x, int y)
    {
        defaultX = x;
        defaultY = y;
    }
}
