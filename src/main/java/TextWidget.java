import java.util.Vector;

public final class TextWidget extends Widget
{
    TextFont font;
    int alignment;
    private String text;
    private String lines[];

    public TextWidget(String s)
    {
        init();
        setText(s);
    }

    private void init()
    {
        setWidth(100);
        font = Defaults.getFont();
        alignment = Defaults.getAlignment();
    }

    /**
     * Draws only the lines that fall inside the clip, plus two extra to cover partial lines.
     */
    protected final void paint(GraphicsContext g)
    {
        if(font == null || lines == null)
        {
            return;
        }

        int offsetX = posX;
        int offsetY = posY;
        // Alignment bit 1 draws from the middle, bit 8 from the right edge.
        if((alignment & 1) != 0)
        {
            offsetX += getWidth() >> 1;
        } else
        if((alignment & 8) != 0)
        {
            offsetX += getWidth();
        }

        int lineIndex; int i;
        if((i = g.graphics.getClipY() - offsetY) <= 0)
        {
            lineIndex = 0;
        } else
        {
            lineIndex = i / font.getLineHeight();
            offsetY += lineIndex * font.getLineHeight();
        }

        int offsetY2 = lineIndex + 2 + (g.graphics.getClipHeight() / font.getLineHeight());

        offsetY2 = Math.min(offsetY2, lines.length);

        for(; lineIndex < offsetY2; lineIndex++)
        {
            font.drawString(g.graphics, lines[lineIndex], offsetX, offsetY, alignment);
            offsetY += font.getLineHeight();
        }
    }

    public final void handleEvent(InputEvent event)
    {
    }

    /**
     * Splits text into lines that fit the width minus margin, using the literal backslash-n pair
     * as a hard break.
     */
    final void wrapText()
    {
        String text;
        if((text = this.text) == null || font == null)
        {
            return;
        }

        int maxWidth = getWidth() - font.getMargin();
        // A width below the margin leaves no room: every character then takes a line of its own.
        if(maxWidth < 0)
        {
            maxWidth = 0;
        }
        String s1 = text;
        char lineBreaks[] = {'.', '/'};
        int l1 = 0;
        int k1 = 0;
        int i1 = s1.length();
        Vector vector = new Vector();
        // Empty text still produces one empty line so the height is one line.
        if(s1.length() == 0)
        {
            vector.addElement(s1);
        }

        while(k1 < i1)
        {
            // the line separator is the two characters '\' and 'n'
            if((k1 = s1.indexOf("\\n", l1)) == -1)
            {
                k1 = i1;
            }

            int j2 = 0;

            while(j2 == 0)
            {
                int breakPos = l1;
                int usedWidth = 0;
                int lastSpace = -1;
                // Stops one character past the width limit, remembering the position after the
                // last space.
                while(usedWidth <= maxWidth && breakPos < k1)
                {
                    char currentChar = s1.charAt(breakPos);
                    usedWidth += font.charWidth(currentChar);

                    breakPos++;

                    if(currentChar == ' ')
                    {
                        lastSpace = breakPos;
                    }
                }

                if(breakPos == k1 && usedWidth <= maxWidth)
                {
                    j2 = 1;
                } else
                if(lastSpace != -1)
                {
                    // Breaks before the space; the later increment skips it.
                    breakPos = lastSpace - 1;
                } else
                {
                    // With no space, backs up one character and prefers breaking just after a '.'
                    // or '/' in the line.
                    breakPos--;
                    boolean flag = false;

                    for(int idx = breakPos - 1; idx > l1 && !flag; idx--)
                    {
                        char currentChar = s1.charAt(idx);
                        int j = lineBreaks.length;
                        while(--j >= 0 && !flag)
                        {
                            if(currentChar == lineBreaks[j])
                            {
                                breakPos = idx + 1;
                                flag = true;
                            }
                        }
                    }
                    // A character wider than the line still takes a line of its own.
                    if(breakPos == l1)
                    {
                        breakPos++;
                        j2 = breakPos == k1 ? 1 : 0;
                    }
                }

                vector.addElement(s1.substring(l1, breakPos));

                if(j2 != 0 && breakPos < i1)
                {
                    // Skips the two-character separator after a finished segment.
                    breakPos += 2;
                } else
                if(lastSpace != -1)
                {
                    breakPos++;
                }
                l1 = breakPos;
            }
        }

        String result[] = new String[vector.size()];
        for(int k2 = 0; k2 < result.length; k2++)
        {
            result[k2] = (String)vector.elementAt(k2);
        }

        lines = result;
        // Height follows the wrapped line count; this class ignores outside setHeight calls.
        super.setHeight(font.getLineHeight() * lines.length);
    }

    private void setText(String s)
    {
        if(text != s)
        {
            text = s;
            wrapText();
        }
    }

    /**
     * Rewraps only on a real width change.
     */
    public final void setWidth(int i)
    {
        if(i != getWidth())
        {
            super.setWidth(i);
            wrapText();
        }
    }

    public final void setHeight(int i)
    {
    }

    public TextWidget()
    {
        init();
    }
}
