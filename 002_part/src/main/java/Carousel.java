import javax.microedition.lcdui.Image;

/**
 * The more-games pages: one page per link, browsed left and right, with wait and error pages.
 */
public final class Carousel {
    /** Page layout table: four rows of one int per page. */
    public static int[][] layout;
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

    public static void build(int[] a, int[] b, int[] c, int[] d, String[] targets, int confirmAction, int style) {
        // unfinished
    }
}
