import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu form: items, options, text input and soft keys, with the static text helpers.
 */
public final class TextBox {
    public int itemCount;
    public int selectedIndex;
    public int layoutType;
    public int[] softKeys = new int[2];
    public int[] optionIndices;
    public int[] optionCounts;
    public String[][] optionLabels;
    public int[] inputModes;
    public StringBuffer[] inputTexts;
    public char[] inputBuffer;
    public Object[][] itemFonts;
    public int[][] frameDelays;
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

    public void init(int layout, int count, int flags) {
        // unfinished
    }

    public void setItem(int index, int type, String text, int action) {
        // unfinished
    }

    public void setStyle(int style) {
        // unfinished
    }

    public void setTitle(String title, Image image, int style) {
        // unfinished
    }

    public void setFonts(Object[] titleFont, Object[] itemFont, Object[] selectedFont) {
        // unfinished
    }

    public void setSelection(int index) {
        // unfinished
    }

    public void measure(int maxWidth, int maxHeight, boolean fit) {
        // unfinished
    }

    public int measureHeight(int width, int maxHeight) {
        return 0; // unfinished
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Returns {0, key} for an unhandled key or {1, action} for a chosen item, else null. */
    public int[] update(int delta) {
        return null; // unfinished
    }

    public void onKey(int keyCode, int type) {
        // unfinished
    }

    public void reset() {
        // unfinished
    }

    public void draw(Graphics g) {
        // unfinished
    }

    public void drawAt(Graphics g, int x, int y) {
        // unfinished
    }

    public void dispose() {
        // unfinished
    }

    /** Builds a font record from bitmap frames and metrics, or from a system font. */
    public static void createFont(Object[] font, Image[] frames, DataStream metrics, Font systemFont, int color, int mode)
            throws IOException {
        // unfinished
    }

    public static void drawString(Object[] font, Graphics g, String text, int x, int y, int anchor) {
        // unfinished
    }

    public static int fontHeight(Object[] font) {
        return 0; // unfinished
    }

    public static int stringWidth(Object[] font, String text) {
        return 0; // unfinished
    }

    /** Splits text into lines no wider than width; font is a font record or a font object. */
    public static String[] wrap(String text, Object font, int width) {
        return null; // unfinished
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor, int mode) {
        // unfinished
    }
}
