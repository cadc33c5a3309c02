/*
 * Shows a string as word-wrapped lines fitted to the widget's width. wrapText splits the text at
 * each two-character "\n" sequence, then breaks lines at the last space, else after a '.' or '/',
 * else in mid-word. It stores the lines and sets the height to line count × line height. Changing
 * the text or the width wraps again, and setHeight is ignored, so the height only ever follows the
 * wrapping. paint draws only the lines that fall inside the clip.
 */
import java.util.Vector;

public final class TextWidget extends Widget
{
    TextFont font;
    /**
     * Bit 1 anchors x at the middle and bit 8 at the right edge; the same bits go to drawString.
     */
    int alignment;
    private String text;
    private String lines[];

    public TextWidget(String s)
    {
        // The font and width must be set before setText, because wrapText needs both.
        init();
        setText(s);
    }

    private void init()
    {
        // This goes to the override below. The text is still null here, so nothing is wrapped yet.
        setWidth(100);
        font = Defaults.getFont();
        alignment = Defaults.getAlignment();
    }

    protected final void paint(GraphicsContext g)
    {
        if(font == null || lines == null)
        {
            return;
        }

        int offsetX = posX;
        int offsetY = posY;
        if((alignment & 1) != 0)
        {
            offsetX += getWidth() >> 1;
        } else
        if((alignment & 8) != 0)
        {
            offsetX += getWidth();
        }

        int lineIndex; int i;
        // Lines above the clip's top are skipped. For example, with clip y 50, posY 10 and a line
        // height of 12: 40 / 12 = 3 lines are skipped and drawing starts at y 46.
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
        // Characters after which a word with no spaces may be broken.
        char lineBreaks[] = {'.', '/'};
        int lineStart = 0;
        int segmentEnd = 0;
        int textLength = text.length();
        Vector vector = new Vector();
        // Empty text still gives one empty line, so the height is one line.
        if(text.length() == 0)
        {
            vector.addElement(text);
        }

        while(segmentEnd < textLength)
        {
            // the line separator is the two characters '\' and 'n'
            if((segmentEnd = text.indexOf("\\n", lineStart)) == -1)
            {
                segmentEnd = textLength;
            }

            int segmentDone = 0;

            while(segmentDone == 0)
            {
                int breakPos = lineStart;
                int usedWidth = 0;
                int lastSpace = -1;
                // Character widths are added until the line overflows or the segment ends.
                // breakPos stops one past the character that overflowed, and lastSpace is the
                // index just after the last space seen.
                while(usedWidth <= maxWidth && breakPos < segmentEnd)
                {
                    char currentChar = text.charAt(breakPos);
                    usedWidth += font.charWidth(currentChar);

                    breakPos++;

                    if(currentChar == ' ')
                    {
                        lastSpace = breakPos;
                    }
                }

                if(breakPos == segmentEnd && usedWidth <= maxWidth)
                {
                    segmentDone = 1;
                } else
                if(lastSpace != -1)
                {
                    // Breaks before the last space, which is then skipped below. For "ab cd"
                    // overflowing at 'd', the line is "ab" and the next starts at "cd".
                    breakPos = lastSpace - 1;
                } else
                {
                    // With no space, the overflowing character is dropped from the line and a '.'
                    // or '/' after lineStart is searched for backwards.
                    breakPos--;
                    boolean flag = false;

                    for(int idx = breakPos - 1; idx > lineStart && !flag; idx--)
                    {
                        char currentChar = text.charAt(idx);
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
                    if(breakPos == lineStart)
                    {
                        breakPos++;
                        segmentDone = breakPos == segmentEnd ? 1 : 0;
                    }
                }

                vector.addElement(text.substring(lineStart, breakPos));

                if(segmentDone != 0 && breakPos < textLength)
                {
                    // At a segment's end, the two separator characters are skipped.
                    breakPos += 2;
                } else
                if(lastSpace != -1)
                {
                    breakPos++;
                }
                lineStart = breakPos;
            }
        }

        String result[] = new String[vector.size()];
        for(int k2 = 0; k2 < result.length; k2++)
        {
            result[k2] = (String)vector.elementAt(k2);
        }

        lines = result;
        // super is used because this class's own setHeight does nothing.
        super.setHeight(font.getLineHeight() * lines.length);
    }

    private void setText(String s)
    {
        // The check compares references, so an equal string in a different object still causes a
        // new wrap.
        if(text != s)
        {
            text = s;
            wrapText();
        }
    }

    public final void setWidth(int i)
    {
        // Wrapping runs again only when the width actually changes.
        if(i != getWidth())
        {
            super.setWidth(i);
            wrapText();
        }
    }

    /**
     * Ignored, so callers cannot override the height that comes from wrapping.
     */
    public final void setHeight(int i)
    {
    }

    public TextWidget()
    {
        // Without text, lines stay null and paint draws nothing.
        init();
    }
}
