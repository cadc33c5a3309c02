/*
 * Builds, drives and draws a menu box. init must run before setItem, setSelection or any drawing,
 * since it allocates the per-item arrays that the other methods index. Keys reach onKey, which
 * changes the selection, option indices or input texts; a chosen action or unhandled key is only
 * queued, and update hands it to the caller once and then clears it. Layout is derived on demand:
 * wrapTexts caches wrapped text lines for one width, rowHeight and rowTop derive row positions
 * from them, and drawAt centres or scrolls the rows in the room under the title. The static
 * helpers measure, draw and wrap text with font records and fill banded gradients.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu form: items, options, text input and soft keys, with the static text helpers.
 *
 * Items are actions (type 0), texts (1, wrapped, not selectable), text inputs (3) and options (5,
 * one of a list of values). Layouts 4 and 5 are boxes sized to their content; the others fill
 * their bounds, less the soft-key bar. A style other than 0 draws a panel behind the content;
 * flag 1 gives the box a border.
 *
 * A font record (Object[10]) is [0] a system font, or [1] the frames (one glyph sheet a frame),
 * [2] the characters, [3] their x and [4] their widths in the sheets; [5] holds {height, colour}.
 */
public final class TextBox {
    public int itemCount;
    public int selectedIndex;
    public int layoutType;
    public int[] softKeys = new int[2];
    /**
     * Per-item option state, indexed by item: the current value, the number of values and their
     * labels; only read for type-5 items.
     */
    public int[] optionIndices;
    public int[] optionCounts;
    public String[][] optionLabels;
    /**
     * Per-item text-input state: mode 1 types only digits, other modes multi-tap letters; each
     * buffer's capacity caps the text length.
     */
    public int[] inputModes;
    public StringBuffer[] inputTexts;
    public char[] inputBuffer;
    /**
     * Optional per-item animated fonts; when set, frameDelays of the same item gives the frame
     * times used to pick the glyph sheet.
     */
    public Object[][] itemFonts;
    public int[][] frameDelays;
    /**
     * Four ints per item; measure writes only the third (index i*4+2), the width the item's
     * content needs.
     */
    public int[] itemBounds;
    public boolean fixedWidth;
    public int minWidth;
    public int totalWidth;
    public int itemWidth;
    public boolean hasBorder;
    public int animationTime;
    public int x;
    public int y;
    public int width;
    public int height;
    public int scrollY;
    public int scrollLine;

    private static final int PAD = 4;
    /** Multi-tap letters of keys 0 to 9. */
    private static final String[] KEY_LETTERS = {" 0", ".,1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    private int[] types;
    private String[] texts;
    private int[] actions;
    private String[][] lines;
    /**
     * Width the cached lines were wrapped for; -1 forces the next wrapTexts to rewrap.
     */
    private int linesWidth = -1;
    private String title;
    private Image titleImage;
    private int style;
    private Object[] titleFont;
    private Object[] itemFont;
    private Object[] selectedFont;
    /** The event update returns next. */
    private int[] event;
    /**
     * Multi-tap state: the last digit key typed and the animationTime it was typed at.
     */
    private int lastTapKey = -1;
    private int lastTapTime;

    public void init(int layout, int count, int flags) {
        layoutType = layout;
        itemCount = count;
        hasBorder = (flags & 1) != 0;
        types = new int[count];
        texts = new String[count];
        actions = new int[count];
        itemBounds = new int[count << 2];
        for (int i = 0; i < count; i++) {
            // Type -1 marks an empty slot: it is not drawn, not selectable and has zero height.
            types[i] = -1;
        }
        softKeys[0] = -1;
        softKeys[1] = -1;
        titleFont = DCmDollars.getTitleFont();
        itemFont = DCmDollars.getFont();
        // Selected items use the item font until setFonts gives another one.
        selectedFont = itemFont;
    }

    public void setItem(int index, int type, String text, int action) {
        types[index] = type;
        texts[index] = text;
        actions[index] = action;
        // Texts may have changed, so the wrapped lines are invalidated.
        linesWidth = -1;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTitle(String title, Image image, int style) {
        this.title = title;
        titleImage = image;
    }

    public void setFonts(Object[] titleFont, Object[] itemFont, Object[] selectedFont) {
        if (titleFont != null) {
            this.titleFont = titleFont;
        }
        if (itemFont != null) {
            this.itemFont = itemFont;
        }
        if (selectedFont != null) {
            this.selectedFont = selectedFont;
        }
    }

    /** Selects the item, or the next selectable one after it. */
    public void setSelection(int index) {
        selectedIndex = index;
        for (int i = 0; i < itemCount; i++) {
            // Wraps round from index. Example with types {0, 1, -1, 0} and index 2: slot 2 is
            // empty, slot 3 is selectable, so 3 is selected; if no slot is selectable
            // selectedIndex keeps index.
            int item = (index + i) % itemCount;
            if (isSelectable(item)) {
                selectedIndex = item;
                return;
            }
        }
    }

    /** Item widths into itemBounds; itemWidth is the room for items, totalWidth with the margins. */
    public void measure(int maxWidth, int maxHeight, boolean fit) {
        totalWidth = maxWidth;
        itemWidth = maxWidth - 2 * PAD;
        minWidth = (title != null ? stringWidth(titleFont, title) : 0) + 2 * PAD;
        wrapTexts(itemWidth);
        for (int i = 0; i < itemCount; i++) {
            int widest = 0;
            if (types[i] == 1) {
                for (int line = 0; line < lines[i].length; line++) {
                    widest = Math.max(widest, stringWidth(itemFont, lines[i][line]));
                }
            } else if (types[i] != -1) {
                // Actions, inputs and options are measured with the selected font and padded by
                // PAD on both sides; text items take their widest wrapped line.
                widest = stringWidth(selectedFont, label(i)) + 2 * PAD;
            }
            itemBounds[(i << 2) + 2] = widest;
        }
    }

    /** The height the content needs at the given width, at most maxHeight. */
    public int measureHeight(int width, int maxHeight) {
        // 8 is the border inset, 4 on each side, the same that drawAt removes when hasBorder is
        // set.
        wrapTexts(width - 2 * PAD - (hasBorder ? 8 : 0));
        return Math.min(titleHeight() + rowTop(itemCount) + 2 * PAD + (hasBorder ? 8 : 0), maxHeight);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Returns {0, key} for an unhandled key or {1, action} for a chosen item, else null. */
    public int[] update(int delta) {
        animationTime += delta;
        // A queued event is returned once; later calls return null until a key queues another.
        int[] result = event;
        event = null;
        return result;
    }

    /** Up and down move the selection (or scroll a text), left and right change an option. */
    public void onKey(int keyCode, int type) {
        if (type == 3) {
            // On type-3 events a confirm key chooses the selected item; anything else is passed on
            // to the caller as {0, key}.
            if (MainGameCanvas.isConfirmAction(keyCode) && isSelectable(selectedIndex)) {
                choose(0);
            } else {
                event = new int[] {0, keyCode};
            }
            return;
        }
        if (type != 0 && type != 2) {
            return;
        }
        // While a text input is selected, digit and '*' keys are consumed by typing before they
        // can move the selection.
        if (type == 0 && isSelectable(selectedIndex) && types[selectedIndex] == 3 && type(keyCode)) {
            return;
        }
        switch (MainGameCanvas.mapKeyCode(keyCode)) {
            case 50:
                move(-1);
                break;
            case 56:
                move(1);
                break;
            case 52:
                choose(-1);
                break;
            case 54:
                choose(1);
                break;
            case 53:
                // The select key chooses only on type-0 events, so type-2 events move and step
                // options but do not trigger an action.
                if (type == 0) {
                    choose(0);
                }
                break;
            default:
                break;
        }
    }

    public void reset() {
        animationTime = 0;
        scrollY = 0;
        scrollLine = 0;
        event = null;
        // Soft keys are set again from this box's own two entries, -1 meaning none.
        MainGameCanvas.resetSoftKeys();
        if (softKeys[0] != -1) {
            MainGameCanvas.setSoftKeyAction(softKeys[0], 1);
        }
        if (softKeys[1] != -1) {
            MainGameCanvas.setSoftKeyAction(softKeys[1], 3);
        }
    }

    public void draw(Graphics g) {
        drawAt(g, x, y);
    }

    /** Draws the title and the items inside the bounds placed at (x, y). */
    public void drawAt(Graphics g, int x, int y) {
        int w = width;
        // the soft-key bar stays free
        int h = Math.min(height, MainGameCanvas.getCanvasHeight() - MainGameCanvas.getBarHeight() - y);
        // The panel is filled before the border inset, so its outline lies inside the full bounds.
        if (style != 0) {
            g.setColor(0xffffff);
            g.fillRect(x, y, w, h);
            g.setColor(0x404040);
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (hasBorder) {
            x += 4;
            y += 4;
            w -= 8;
            h -= 8;
        }
        // Rewraps only when the width changed since the last call.
        wrapTexts(w - 2 * PAD);
        int top = y + PAD;
        if (titleImage != null) {
            g.drawImage(titleImage, x + w / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += titleImage.getHeight() + PAD;
        }
        if (title != null) {
            drawString(titleFont, g, title, x + w / 2, top, Graphics.TOP | Graphics.HCENTER);
            top += fontHeight(titleFont) + 2 * PAD;
        }
        // room is the height left for rows under the title and images, less the bottom PAD.
        int room = y + h - PAD - top;
        int content = rowTop(itemCount);
        int rowY = top;
        if (content <= room) {
            // Rows that fit are centred vertically, except in layouts 4 and 5. Example: room 100,
            // content 60 gives an offset of (100 - 60) >> 1 = 20.
            rowY += layoutType == 4 || layoutType == 5 ? 0 : room - content >> 1;
            scrollLine = 0;
        } else if (isSelectable(selectedIndex)) {
            // Keeps the selected row inside the room. Example: room 60, selected row top 80 and
            // height 20, scrollY 0: min(0, 80) = 0, then max with 80 + 20 - 60 = 40 gives scrollY
            // 40.
            scrollY = Math.max(0, Math.max(Math.min(scrollY, rowTop(selectedIndex)),
                    rowTop(selectedIndex) + rowHeight(selectedIndex) - room));
        } else {
            // With nothing selectable the text scrolls by whole lines, capped at the lines hidden
            // below. Example: content 100, room 60, line height 12: (40 + 11) / 12 = 4, so scrollY
            // is at most 48.
            scrollLine = Math.min(scrollLine, (content - room + fontHeight(itemFont) - 1) / fontHeight(itemFont));
            scrollY = scrollLine * fontHeight(itemFont);
        }
        if (content > room) {
            rowY -= scrollY;
        }
        // The caller's clip is saved and restored afterwards, since clipRect only narrows it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, top, w, room);
        for (int i = 0; i < itemCount; i++) {
            if (types[i] == -1) {
                continue;
            }
            int rowHeight = rowHeight(i);
            if (types[i] == 1) {
                for (int line = 0; line < lines[i].length; line++) {
                    drawString(itemFont, g, lines[i][line], x + w / 2, rowY + line * fontHeight(itemFont),
                            Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                Object[] font = itemFont;
                if (i == selectedIndex) {
                    g.setColor(0xffe080);
                    g.fillRect(x + PAD, rowY, w - 2 * PAD, rowHeight - 2);
                    g.setColor(0x806000);
                    g.drawRect(x + PAD, rowY, w - 2 * PAD - 1, rowHeight - 3);
                    font = selectedFont;
                }
                int frame = 0;
                if (itemFonts != null && itemFonts[i] != null) {
                    font = itemFonts[i];
                    frame = frameAt(frameDelays[i], animationTime);
                }
                drawText(font, frame, g, label(i), x + w / 2, rowY + 2, Graphics.TOP | Graphics.HCENTER);
            }
            rowY += rowHeight;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void dispose() {
        texts = null;
        lines = null;
        titleImage = null;
        optionLabels = null;
        itemFonts = null;
        event = null;
    }

    private boolean isSelectable(int item) {
        return item >= 0 && item < itemCount && types[item] != -1 && types[item] != 1;
    }

    /** Moves the selection to the next selectable item that way, or scrolls a text by a line. */
    private void move(int direction) {
        if (!isSelectable(selectedIndex)) {
            scrollLine = Math.max(0, scrollLine + direction);
            return;
        }
        for (int i = 1; i < itemCount; i++) {
            // Adding itemCount * i keeps the sum from going negative before the modulo. Example: 5
            // items, selection 0, direction -1: (0 - 1 + 5) % 5 = 4, the last item.
            int item = (selectedIndex + direction * i + itemCount * i) % itemCount;
            if (isSelectable(item)) {
                selectedIndex = item;
                return;
            }
        }
    }

    /** Chooses the selected item: an option steps that way (0: forward), an action is reported. */
    private void choose(int direction) {
        if (!isSelectable(selectedIndex)) {
            return;
        }
        int item = selectedIndex;
        if (types[item] == 5) {
            // Stepping back adds count - 1 to stay non-negative. Example with 3 values at index 0:
            // back gives 2, forward (or direction 0) gives 1.
            optionIndices[item] = (optionIndices[item] + (direction < 0 ? optionCounts[item] - 1 : 1)) % optionCounts[item];
        } else if (direction != 0) {
            return;
        }
        // An option reports its action after each change as well, when it has one.
        if (actions[item] != -1) {
            event = new int[] {1, actions[item]};
        }
    }

    /** A key typed into the selected text input: digits, multi-tap letters, '*' deletes. */
    private boolean type(int keyCode) {
        StringBuffer text = inputTexts[selectedIndex];
        if (keyCode == 42) {
            if (text.length() > 0) {
                text.setLength(text.length() - 1);
            }
            lastTapKey = -1;
            return true;
        }
        if (keyCode < 48 || keyCode > 57) {
            return false;
        }
        String letters = inputModes[selectedIndex] == 1 ? String.valueOf((char) keyCode) : KEY_LETTERS[keyCode - 48];
        // Same key within 1000 units of animationTime replaces the last character with the next in
        // its letter list. Example: key 2 gives 'a', again gives 'b', and after '2' it wraps back
        // to 'a'; digit-only mode has one letter, so it always appends.
        if (keyCode == lastTapKey && animationTime - lastTapTime < 1000 && letters.length() > 1) {
            char last = text.charAt(text.length() - 1);
            text.setCharAt(text.length() - 1, letters.charAt((letters.indexOf(last) + 1) % letters.length()));
        } else if (text.length() < text.capacity()) {
            text.append(letters.charAt(0));
        }
        lastTapKey = keyCode;
        lastTapTime = animationTime;
        return true;
    }

    private String label(int item) {
        String text = texts[item] == null ? "" : texts[item];
        if (types[item] == 5) {
            // Options read "Name: < value >"; inputs "Name: text", with a trailing underscore as
            // cursor on the selected item.
            return text + ": < " + optionLabels[item][optionIndices[item]] + " >";
        }
        if (types[item] == 3) {
            return text + ": " + inputTexts[item] + (item == selectedIndex ? "_" : "");
        }
        return text;
    }

    private void wrapTexts(int width) {
        if (width == linesWidth) {
            return;
        }
        linesWidth = width;
        lines = new String[itemCount][];
        for (int i = 0; i < itemCount; i++) {
            if (types[i] == 1) {
                // Only text items are wrapped; the other entries stay null.
                lines[i] = wrap(texts[i], itemFont, width);
            }
        }
    }

    private int rowHeight(int item) {
        if (types[item] == -1) {
            return 0;
        }
        if (types[item] == 1) {
            // Text rows take a line height per wrapped line plus PAD; others one line of the
            // taller of the two fonts plus 6.
            return lines[item].length * fontHeight(itemFont) + PAD;
        }
        return Math.max(fontHeight(itemFont), fontHeight(selectedFont)) + 6;
    }

    private int rowTop(int item) {
        int top = 0;
        for (int i = 0; i < item; i++) {
            top += rowHeight(i);
        }
        return top;
    }

    private int titleHeight() {
        return (title != null ? fontHeight(titleFont) + 2 * PAD : 0) + (titleImage != null ? titleImage.getHeight() + PAD : 0);
    }

    /** The frame shown at the given time of a looping animation with these frame times. */
    private static int frameAt(int[] delays, int time) {
        int total = 0;
        for (int i = 0; i < delays.length; i++) {
            total += delays[i];
        }
        // Time is taken modulo the loop length, then frame delays are subtracted until one is
        // longer than the rest. Example: delays {100, 50, 150}, time 420: 420 % 300 = 120, less
        // 100 leaves 20, which is under 50, so frame 1.
        time %= total;
        int frame = 0;
        while (time >= delays[frame]) {
            time -= delays[frame++];
        }
        return frame;
    }

    /** Builds a font record from bitmap frames and metrics, or from a system font. */
    public static void createFont(Object[] font, Image[] frames, DataStream metrics, Font systemFont, int color, int mode)
            throws IOException {
        if (systemFont != null) {
            font[0] = systemFont;
            font[5] = new int[] {systemFont.getHeight(), color};
            return;
        }
        // Metrics layout: a UTF string of the characters, an unsigned byte height, then for each
        // character a short x and an unsigned byte width in the sheet.
        String characters = metrics.readUTF();
        int fontHeight = metrics.readUnsignedByte();
        int[] glyphX = new int[characters.length()];
        int[] glyphWidth = new int[characters.length()];
        for (int i = 0; i < glyphX.length; i++) {
            glyphX[i] = metrics.readShort();
            glyphWidth[i] = metrics.readUnsignedByte();
        }
        font[1] = frames;
        font[2] = characters;
        font[3] = glyphX;
        font[4] = glyphWidth;
        font[5] = new int[] {fontHeight, color};
    }

    public static void drawString(Object[] font, Graphics g, String text, int x, int y, int anchor) {
        drawText(font, 0, g, text, x, y, anchor);
    }

    /** Draws with a system font, or with one frame of a bitmap font. */
    private static void drawText(Object[] font, int frame, Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        if (font[0] != null) {
            g.setFont((Font) font[0]);
            g.setColor(((int[]) font[5])[1]);
            g.drawString(text, x, y, anchor);
            return;
        }
        int fontHeight = fontHeight(font);
        // Bitmap text is aligned by hand: centred text shifts left by half its width,
        // right-anchored by its whole width.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(font, text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(font, text);
        }
        // Baseline is handled as bottom: both shift up by the full font height.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= fontHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight >> 1;
        }
        Image sheet = ((Image[]) font[1])[frame];
        String characters = (String) font[2];
        for (int i = 0; i < text.length(); i++) {
            int glyph = characters.indexOf(text.charAt(i));
            // Characters missing from the font, or of zero width, are skipped without advancing.
            if (glyph >= 0 && ((int[]) font[4])[glyph] > 0) {
                g.drawRegion(sheet, ((int[]) font[3])[glyph], 0, ((int[]) font[4])[glyph], fontHeight, 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
                x += ((int[]) font[4])[glyph];
            }
        }
    }

    public static int fontHeight(Object[] font) {
        return ((int[]) font[5])[0];
    }

    public static int stringWidth(Object[] font, String text) {
        // Characters missing from a bitmap font add no width, matching how drawText skips them.
        if (font[0] != null) {
            return ((Font) font[0]).stringWidth(text);
        }
        String characters = (String) font[2];
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = characters.indexOf(text.charAt(i));
            if (glyph >= 0) {
                width += ((int[]) font[4])[glyph];
            }
        }
        return width;
    }

    /** Splits text into lines no wider than width; font is a font record or a font object. */
    public static String[] wrap(String text, Object font, int width) {
        Object[] record = font instanceof TextFont ? ((TextFont) font).record : (Object[]) font;
        Vector lines = new Vector();
        int start = 0;
        // Each newline ends a paragraph; since start may equal the length, a text ending in a
        // newline gets a final empty line, and null text gives an empty array.
        while (text != null && start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end) {
                int space = text.indexOf(' ', word);
                if (space < 0 || space > end) {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                // A word is moved to a new line only when the line already holds one, so a single
                // word wider than width stays on its own line. Example: "ab cd" where only "ab"
                // fits gives {"ab", "cd"}.
                if (line.length() > 0 && stringWidth(record, next) > width) {
                    lines.addElement(line);
                    next = text.substring(word, space);
                }
                line = next;
                word = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Fills a vertical gradient from topColor to bottomColor in bands of mode pixels. */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor, int mode) {
        int band = Math.max(mode, 1);
        for (int row = 0; row < height; row += band) {
            int color = 0;
            // Each of the three 8-bit channels is interpolated on its own and shifted back into
            // place. Example: top 0x000000, bottom 0x0000ff, height 4: row 2 gives 255 * 2 / 4 =
            // 127.
            for (int shift = 0; shift <= 16; shift += 8) {
                int top = topColor >> shift & 255;
                int bottom = bottomColor >> shift & 255;
                color |= top + (bottom - top) * row / height << shift;
            }
            g.setColor(color);
            // The last band is cut to the rows left, so the fill ends exactly at height.
            g.fillRect(x, y + row, width, Math.min(band, height - row));
        }
    }
}
