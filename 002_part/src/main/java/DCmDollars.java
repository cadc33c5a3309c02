import javax.microedition.lcdui.Graphics;

/**
 * Game resources: the sprite cache, fonts, texts and the per-type tables.
 */
public final class DCmDollars {
    /** World view size in tiles. */
    public static int tilesX;
    public static int tilesY;

    /** Level origin, in tiles; level sprite positions are relative to it. */
    public static int originX;
    public static int originY;

    public static int backgroundColor;

    /** Shop item sprite ids, by item index. */
    public static int[] itemSpriteIds;

    // Per-type tables (index = sprite type); each is filled by its load* and dropped by its free*.
    public static byte[] spriteTypes;
    public static int[][] spriteSizes;
    public static int[] pivotXs;
    public static int[] pivotYs;
    public static int[] hitPoints;
    public static int[] invulnerabilityPeriods;
    public static int[] maxSpeeds;
    public static int[] initSpeeds;
    public static int[] speeds;
    public static int[] pullDistances;
    public static int[] slowDownTimes;
    public static int[] framePatterns;
    public static int[] lastFramePatterns;
    public static int[] type2Values;

    // Level sprites (index = position in the level).
    public static byte[] levelSpriteTypes;
    public static int[][] levelSpritePositions;
    public static int[] attitudes;

    // ---- setup, language, loading screen ----

    public static void prepare() {
        // unfinished
    }

    public void setLanguage(int language) {
        // unfinished
    }

    public static void reloadTexts(boolean force) {
        // unfinished
    }

    public static String getString(int id) {
        return null; // unfinished
    }

    public static void drawLoading(Graphics g, int progress) {
        // unfinished
    }

    public static boolean isBackgroundEnabled() {
        return false; // unfinished
    }

    public static void setMode(int mode, boolean force) {
        // unfinished
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return 0; // unfinished
    }

    // ---- sprite cache ----

    public static Sprite getSprite(int id, boolean cache) {
        return null; // unfinished
    }

    public static void unloadSprites(int group) {
        // unfinished
    }

    // ---- fonts: Object[] font records (TextBox helpers) ----

    public static Object[] getFont() {
        return null; // unfinished
    }

    public static Object[] getTinyFont() {
        return null; // unfinished
    }

    public static Object[] getSmallFont() {
        return null; // unfinished
    }

    public static Object[] getBodyFont() {
        return null; // unfinished
    }

    public static Object[] getTitleFont() {
        return null; // unfinished
    }

    // ---- fonts: TextFont objects (callers in 001, 003, 004), each over one of the records above ----

    public static TextFont getDefaultFont() {
        return null; // unfinished
    }

    public static TextFont getSmallTextFont() {
        return null; // unfinished
    }

    public static TextFont getTitleTextFont() {
        return null; // unfinished
    }

    public static TextFont getLabelFont() {
        return null; // unfinished
    }

    public static TextFont getNameFont() {
        return null; // unfinished
    }

    public static TextFont getTextFont() {
        return null; // unfinished
    }

    public static TextFont getLineFont() {
        return null; // unfinished
    }

    // ---- per-type tables ----

    public static void loadSpriteTypes() {
        // unfinished
    }

    public static void freeSpriteTypes() {
        spriteTypes = null;
    }

    public static void loadSpriteSizes() {
        // unfinished
    }

    public static void freeSpriteSizes() {
        spriteSizes = null;
    }

    public static void loadPivotXs() {
        // unfinished
    }

    public static void freePivotXs() {
        pivotXs = null;
    }

    public static void loadPivotYs() {
        // unfinished
    }

    public static void freePivotYs() {
        pivotYs = null;
    }

    public static void loadHitPoints() {
        // unfinished
    }

    public static void freeHitPoints() {
        hitPoints = null;
    }

    public static void loadInvulnerabilityPeriods() {
        // unfinished
    }

    public static void freeInvulnerabilityPeriods() {
        invulnerabilityPeriods = null;
    }

    public static void loadMaxSpeeds() {
        // unfinished
    }

    public static void freeMaxSpeeds() {
        maxSpeeds = null;
    }

    public static void loadInitSpeeds() {
        // unfinished
    }

    public static void freeInitSpeeds() {
        initSpeeds = null;
    }

    public static void loadSpeeds() {
        // unfinished
    }

    public static void freeSpeeds() {
        speeds = null;
    }

    public static void loadPullDistances() {
        // unfinished
    }

    public static void freePullDistances() {
        pullDistances = null;
    }

    public static void loadSlowDownTimes() {
        // unfinished
    }

    public static void freeSlowDownTimes() {
        slowDownTimes = null;
    }

    public static void loadFramePatterns() {
        // unfinished
    }

    public static void freeFramePatterns() {
        framePatterns = null;
        lastFramePatterns = null;
    }

    public static void loadType2Values() {
        // unfinished
    }

    public static void freeType2Values() {
        type2Values = null;
    }

    public static void loadLevelSprites() {
        // unfinished
    }

    public static void freeLevelSprites() {
        levelSpriteTypes = null;
        levelSpritePositions = null;
        attitudes = null;
    }

    // used by tutorial

    /** Drops one sprite from the cache (the tutorial's sprites when it ends). */
    public static void releaseSprite(int id) {
        // unfinished
    }
}
