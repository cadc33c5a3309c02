import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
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
    public static int[] gainAmounts;
    public static int[] unitPrices;
    public static int[] requiredLevels;
    public static int[] capacities;
    public static int[] buildTimes;
    public static int[] tiers;
    public static int[] ranges;
    public static int[] baseValues;
    public static int[] roundTimes;
    public static int[] framePatterns;
    public static int[] lastFramePatterns;
    public static int[] nameIds;

    // Level sprites (index = position in the level).
    public static byte[] levelSpriteTypes;
    public static int[][] levelSpritePositions;
    public static int[] attitudes;

    // ---- setup, language, loading screen ----

    /**
     * The text cache is set up, and the HUD laid out: a language change in the settings reloads
     * GameScreens' texts, before any play too.
     */
    public static void prepare() {
        TextStore.initStore();
        GameScreens.setSharedBitmapFont(GameScreens.getSharedFont()); // the default number font
        GameScreens.layout(true);
    }

    /** Texts are read in the given language from now on, the soft keys' labels too. */
    public void setLanguage(int language) {
        // The language index is set first, so the soft keys registered next get their labels in
        // the new language.
        MainGameCanvas.setLanguageIndex(language);
        AppContext.registerSoftKeys();
    }

    /** Cached texts are dropped, to be read again in the current language. */
    public static void reloadTexts(boolean force) {
        TextStore.clearStore(force);
    }

    /** A text through the text cache; -1 is null and -2 "", as MainGameCanvas reads them. */
    public static String getString(int id) {
        // Negative ids skip the text cache.
        if (id < 0) {
            return MainGameCanvas.readText(id);
        }
        return TextStore.getText(id);
    }

    /** The loading screen: the menu background and a bar filled to progress percent. */
    public static void drawLoading(Graphics g, int progress) {
        int width = MainGameCanvas.getCanvasWidth();
        int height = MainGameCanvas.getCanvasHeight();
        MainGameCanvas.drawBackground(g, MainGameCanvas.stateId);
        // The bar is two thirds of the canvas width: a width of 240 gives 160.
        int barWidth = width * 2 / 3;
        // The shift binds looser than the minus, so this is (width - barWidth) / 2: for 240 and
        // 160 the bar starts at 40.
        int x = width - barWidth >> 1;
        // the bar is the popups' progress bar, its frame and its fill, drawn on g
        Sprite bar = getSprite(196716, true);
        // Same precedence: the bar is centred vertically on the canvas.
        int y = height - bar.getHeight() >> 1;
        MainGameCanvas.getGraphicsContext().begin(g);
        GameScreens.drawNineSlice(bar, x, y, barWidth);
        // The fill sits one pixel inside each end of the frame. A negative progress draws as 0.
        GameScreens.drawProgressBar(getSprite(196657, true), x + 1, y, barWidth - 2, Math.max(progress, 0), 100);
    }

    /** The more-games pages have the menu background too. */
    public static boolean isBackgroundEnabled() {
        return true;
    }

    /** Straight-line distance between two points, rounded down. */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The result is rounded down: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    // ---- sprite cache ----

    /** Loaded sprites by resource id. */
    private static Hashtable sprites = new Hashtable();

    /**
     * The sprite of a resource id, loaded on first use and then shared until unloaded; callers that
     * animate one on their own copy it (copyTo). The chunk lists the sprite's animations: u8
     * count, then each one's int32 resource id (data/tool/ArtData.java); id -1 is an empty sprite.
     * The flag is AnimationSequence's preloaded.
     */
    public static Sprite getSprite(int id, boolean cache) {
        // The Hashtable needs object keys, so the id is wrapped in an Integer.
        Integer key = new Integer(id);
        Sprite sprite = (Sprite) sprites.get(key);
        if (sprite == null) {
            // Id -1 reads no resource and gives a sprite with one animation, of id -1.
            int[] ids = {-1};
            if (id != -1) {
                DataStream stream = MainGameCanvas.getResourceStream(id);
                // The count is one unsigned byte, so a sprite has at most 255 animations.
                ids = new int[stream.readUnsignedByte()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = stream.readInt();
                }
            }
            sprite = new Sprite();
            sprite.animations = new AnimationSequence[ids.length];
            for (int i = 0; i < ids.length; i++) {
                sprite.animations[i] = new AnimationSequence(ids[i], cache);
            }
            // The sprite is stored whatever the flag is; the flag only goes to each
            // AnimationSequence.
            sprites.put(key, sprite);
        }
        return sprite;
    }

    /**
     * Drops a sprite from the cache and releases its images; copies still drawing load
     * them again. The callers name the sprite's id (-1: none).
     */
    public static void unloadSprites(int group) {
        // The -1 sprite is removed from the table, but its animation is not released.
        Sprite sprite = (Sprite) sprites.remove(new Integer(group));
        if (sprite != null && group != -1) {
            for (int i = 0; i < sprite.animations.length; i++) {
                sprite.animations[i].release();
            }
        }
    }

    // ---- fonts: Object[] font records (TextBox helpers) ----

    // The fonts are system fonts: the code names no font data for them.

    /** The records made so far: default, tiny, small, body, title. */
    private static Object[][] fontRecords = new Object[5][];

    /** The TextFont over each record. */
    private static TextFont[] textFonts = new TextFont[5];

    /** Font record n, made on first use from a system font of the given style and size. */
    private static Object[] fontRecord(int n, int style, int size) {
        // Each record is built once and then shared by everyone who asks for that slot.
        if (fontRecords[n] == null) {
            Object[] font = new Object[10];
            try {
                TextBox.createFont(font, null, null, MainGameCanvas.getFont(style, size), 0, -1);
            } catch (IOException e) {
            }
            fontRecords[n] = font;
        }
        return fontRecords[n];
    }

    /** The TextFont over record n (see fontRecord). */
    private static TextFont textFont(int n, Object[] record) {
        // The slot numbers match fontRecord's, so each TextFont wraps the same record that the
        // matching get*Font returns.
        if (textFonts[n] == null) {
            textFonts[n] = new TextFont(record);
        }
        return textFonts[n];
    }

    public static Object[] getFont() {
        return fontRecord(0, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Object[] getTinyFont() {
        return fontRecord(1, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static Object[] getSmallFont() {
        return fontRecord(2, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static Object[] getBodyFont() {
        // This has the same style and size as getFont, but it is a separate record (slot 3) with
        // its own TextFont.
        return fontRecord(3, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static Object[] getTitleFont() {
        return fontRecord(4, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    // ---- fonts: TextFont objects, each over one of the records above ----

    public static TextFont getDefaultFont() {
        return textFont(0, getFont());
    }

    public static TextFont getSmallTextFont() {
        return textFont(2, getSmallFont());
    }

    public static TextFont getTitleTextFont() {
        return textFont(4, getTitleFont());
    }

    public static TextFont getLabelFont() {
        return textFont(3, getBodyFont());
    }

    /**
     * The name font uses slot 1, the tiny record, and the label font uses slot 3, the body record.
     */
    public static TextFont getNameFont() {
        return textFont(1, getTinyFont());
    }

    // ---- per-type tables ----
    // the same tables as TileData's (GameScreen's names for them), read from its chunks.

    public static void loadSpriteTypes() {
        spriteTypes = TileData.readBytes(TileData.TYPES);
    }

    public static void freeSpriteTypes() {
        spriteTypes = null;
    }

    public static void loadSpriteSizes() {
        // Two values are stored per sprite type.
        spriteSizes = TileData.readTable(TileData.FOOTPRINTS, 2);
    }

    public static void freeSpriteSizes() {
        spriteSizes = null;
    }

    public static void loadGainAmounts() {
        gainAmounts = TileData.readInts(TileData.XP_GAINS);
    }

    public static void freeGainAmounts() {
        gainAmounts = null;
    }

    public static void loadUnitPrices() {
        unitPrices = TileData.readInts(TileData.SPEED_UP_PERCENTS);
    }

    public static void freeUnitPrices() {
        unitPrices = null;
    }

    public static void loadRequiredLevels() {
        requiredLevels = TileData.readInts(TileData.LEVELS_NEEDED);
    }

    public static void freeRequiredLevels() {
        requiredLevels = null;
    }

    public static void loadCapacities() {
        capacities = TileData.readInts(TileData.CAPACITIES);
    }

    public static void freeCapacities() {
        capacities = null;
    }

    public static void loadBuildTimes() {
        buildTimes = TileData.readInts(TileData.BUILD_TIMES);
    }

    public static void freeBuildTimes() {
        buildTimes = null;
    }

    public static void loadTiers() {
        tiers = TileData.readInts(TileData.TIERS);
    }

    public static void freeTiers() {
        tiers = null;
    }

    public static void loadRanges() {
        ranges = TileData.readInts(TileData.RANGES);
    }

    public static void freeRanges() {
        ranges = null;
    }

    public static void loadBaseValues() {
        baseValues = TileData.readInts(TileData.PRICES);
    }

    public static void freeBaseValues() {
        baseValues = null;
    }

    public static void loadRoundTimes() {
        roundTimes = TileData.readInts(TileData.ROUND_TIMES);
    }

    public static void freeRoundTimes() {
        roundTimes = null;
    }

    public static void loadFramePatterns() {
        framePatterns = TileData.readInts(TileData.IMAGES);
        // Both pattern tables are loaded together here and freed together by freeFramePatterns.
        lastFramePatterns = TileData.readInts(TileData.BUILD_IMAGES);
    }

    public static void freeFramePatterns() {
        framePatterns = null;
        lastFramePatterns = null;
    }

    public static void loadNameIds() {
        nameIds = TileData.readInts(TileData.NAMES);
    }

    public static void freeNameIds() {
        nameIds = null;
    }

    public static void loadLevelSprites() {
        levelSpriteTypes = TileData.readBytes(TileData.LIST_B);
        levelSpritePositions = TileData.readTable(TileData.POSITIONS, 2);
        attitudes = TileData.readInts(TileData.STUN_TIMES);
        // The view size and origin are copied from TileData when the level sprites are read.
        tilesX = TileData.widthTiles;
        tilesY = TileData.heightTiles;
        originX = TileData.offsetX;
    }

    public static void freeLevelSprites() {
        levelSpriteTypes = null;
        levelSpritePositions = null;
        attitudes = null;
    }
}
