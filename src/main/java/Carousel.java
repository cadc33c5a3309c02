import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The more-games pages: one page per link, browsed left and right, with wait and error pages.
 * MainGameCanvas runs them (scenes 9-11, 16, 19) after build has made them.
 */
public final class Carousel {
    /** Page layout table: four rows of one int per page (image, title, text, button). */
    public static int[][] layout;
    /**
     * Starts empty so that links is never null before build.
     */
    public static String[] links = new String[0];
    public static TextBox[] pages;
    public static TextBox waitPage;
    public static TextBox errorPage;
    public static TextBox currentPage;
    public static Image leftArrow;
    public static Image rightArrow;
    public static int pageCount;
    public static int currentIndex;
    public static int targetIndex;
    public static int returnIndex;
    public static int confirmKey;
    public static int elapsed;
    public static String selectedLink;

    private static final int LEFT_ARROW = 131078;
    private static final int RIGHT_ARROW = 131079;
    private static final int WAIT_TEXT = 131124;
    private static final int ERROR_TEXT = 131125;
    /** The back soft key (AppContext registers it). */
    private static final int BACK = 5;

    /**
     * One page per link that is not null, made from the layout's entries in turn: its image and
     * title at the top, its text, and a button that confirms (confirmAction, also the left soft
     * key); style is the pages' TextBox style.
     */
    public static void build(int[] titles, int[] buttons, int[] images, int[] texts, String[] targets, int confirmAction,
            int style) {
        Vector kept = new Vector();
        // Null targets are dropped, so the page count is the count of non-null links and page i
        // belongs to links[i].
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                kept.addElement(targets[i]);
            }
        }
        links = new String[kept.size()];
        kept.copyInto(links);
        pageCount = links.length;
        leftArrow = MainGameCanvas.getImage(LEFT_ARROW);
        rightArrow = MainGameCanvas.getImage(RIGHT_ARROW);
        int width = MainGameCanvas.getCanvasWidth();
        // Arrows appear only with two or more pages; each takes its width plus 5. Arrows 10 wide
        // on a 240 canvas leave 210.
        if (pageCount > 1) {
            width -= 2 * (rightArrow.getWidth() + 5);
        }
        pages = new TextBox[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // The layout entries repeat when there are more links than titles: 5 links over 2
            // titles use entries 0, 1, 0, 1, 0.
            int entry = i % titles.length;
            TextBox page = page(style, width, 2);
            page.setTitle(MainGameCanvas.readText(titles[entry]), MainGameCanvas.getImage(images[entry]), 0);
            page.setItem(0, 1, MainGameCanvas.readText(texts[entry]), -1);
            page.setItem(1, 0, MainGameCanvas.readText(buttons[entry]), confirmAction);
            page.softKeys[0] = confirmAction;
            page.setSelection(0);
            pages[i] = page;
        }
        // The wait and error pages have no arrows, so they get the full width.
        waitPage = page(style, MainGameCanvas.getCanvasWidth(), 1);
        waitPage.setItem(0, 1, MainGameCanvas.readText(WAIT_TEXT), -1);
        errorPage = page(style, MainGameCanvas.getCanvasWidth(), 1);
        errorPage.setItem(0, 1, MainGameCanvas.readText(ERROR_TEXT), -1);
        // Every build resets the browsing state, with no page shown and no link selected.
        confirmKey = confirmAction;
        currentIndex = 0;
        targetIndex = 0;
        returnIndex = 0;
        elapsed = 0;
        currentPage = null;
        selectedLink = null;
    }

    private static TextBox page(int style, int width, int items) {
        TextBox page = new TextBox();
        page.init(0, items, 0);
        page.setStyle(style);
        // On every page the right soft key is back.
        page.softKeys[1] = BACK;
        page.setBounds(0, 0, width, MainGameCanvas.getCanvasHeight());
        return page;
    }
}
