/*
 * Draws and drives the game's overlay screens: the top HUD with money, level and XP bars, the
 * five-slot button bar, building info panels, the town summary, the plan picker, the achievement
 * cards and the four-tab shop. All state lives in static fields shared by these screens, alongside
 * drawing helpers for stretched nine-slice boxes, clipped progress bars and arrow indicators. The
 * summary, plan, shop and level screens load incrementally: a counting call returns how many steps
 * there are, each later call loads one missing piece, and a ready flag is set at the end. Matching
 * close or reset methods drop the pieces and clear the flags so the screens load again. Key
 * handlers either change the selection directly or set pending flags that the next update call
 * acts on, and every clip helper shares one saved clip rectangle.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreens {

    /**
     * Sprites and positions for the bottom button bar and the top HUD. The first section of layout
     * fills the bar fields and the second fills the HUD fields, so anything drawn before layout
     * has run finds these sprites null.
     */
    private static Sprite selectedSlotBackground;
    private static Sprite slotCoverSprite;
    private static int buttonWidth;
    private static int buttonHeight;
    private static Sprite moneyIconFrame;
    private static Sprite moneyIcon;
    private static Sprite moneyBar;
    private static Sprite levelIconFrame;
    private static Sprite levelIcon;
    private static Sprite levelIconAnimated;
    private static Sprite xpBar;
    private static Sprite xpBarFill;

    /**
     * barWidth is the stretched width shared by the money bar and the XP bar. topPanelOffset is
     * the distance of the HUD row from the top edge. Both are set in the second section of layout.
     */
    private static int barWidth;
    private static int topPanelOffset;
    private static int moneyFrameX;
    private static int iconCenterX;
    private static int iconCenterY;
    private static int moneyBarX;
    private static int moneyBarY;
    private static int levelFrameX;
    private static int levelIconX;
    private static int levelIconY;
    private static int xpBarX;
    private static int xpBarY;
    /**
     * Progress within the current level and the XP span of that level, both measured from the
     * level's start XP. setXp fills them and drawHud passes them to drawProgressBar.
     */
    private static int xpProgress;
    private static int xpRange;

    /**
     * hudVisible gates drawHud. The other four flags record which sections of layout have run, and
     * resetLayoutFlags clears them so that later layout(false) calls redo each section.
     */
    private static boolean hudVisible;
    private static boolean layoutComplete;
    private static boolean barLayoutDone;
    private static boolean hudLayoutDone;
    private static boolean infoLayoutDone;

    /**
     * Icons for the five bar slots, in left-to-right order. drawButtonIcons draws them at one
     * button width plus one gap apart.
     */
    private static Sprite leftButton;
    private static Sprite midButtonA;
    private static Sprite midButtonB;
    private static Sprite midButtonC;
    private static Sprite rightButton;
    private static Sprite alertIcon;
    /**
     * Left edge and top of the first slot, and the gap between slots, all set by the first section
     * of layout.
     */
    private static int panelX;
    private static int panelY;
    private static int panelGap;
    private static int alertX;
    private static int alertY;
    /**
     * barOpen selects what the bar shows. When true, drawButtonIcons draws all five slots. When
     * false, drawButtons draws only the fifth slot, with the cover sprite over it.
     */
    private static boolean barOpen;
    private static boolean alertVisible;
    /**
     * Labels created by layout. moneyNumber and xpNumber get fixed positions there, while
     * levelNumber is given coordinates each time it is painted.
     */
    private static NumberLabel levelNumber;
    private static NumberLabel xpNumber;
    private static NumberLabel moneyNumber;

    /**
     * Incremented on each non-counting loadLevelScreenStep call. It is reset to zero only by
     * closeLevelScreen.
     */
    private static int levelScreenRequests;
    /**
     * Step total stored by countLevelScreenSteps. loadLevelScreenStep(true) returns 3: one step
     * for the sprite, one for the title and a final step that sets levelScreenReady.
     */
    private static int levelScreenSteps;
    private static Sprite levelScreenSprite;
    private static String levelText;
    private static String levelTitle;
    private static boolean levelScreenReady;

    /**
     * Created on the first getSharedFont call and reused by the cost labels, the plan price labels
     * and the achievement reward label.
     */
    private static NumberFont sharedFont;

    /**
     * Largest width and height over every icon a panel row can show. Using the maximum lets
     * drawPanel start every row's text at the same column, whatever icon the row has.
     */
    private static int maxSpriteWidth;
    private static int maxSpriteHeight;
    private static int menuRowHeight;
    private static NumberFont rowFont;
    /**
     * panelType picks the panel layout. Types 1, 2 and 5 can show a countdown bar, types 4 to 8
     * draw wrapped text lines, and the rest draw icon rows. setPanelType derives panelWidth,
     * panelHeight, timerShown and textMode from it.
     */
    private static int panelType;
    private static int panelWidth;
    private static int panelHeight;
    private static boolean timerShown;
    private static boolean textMode;
    static Sprite progressBar;
    static Sprite progressFill;
    /**
     * progressValue and progressMax are the milliseconds elapsed and the total for the countdown
     * bar. remainingSeconds is the whole number of seconds left, clamped at 0.
     */
    private static int progressValue;
    private static int progressMax;
    private static int remainingSeconds;
    /**
     * Number of icon rows. Text panels set it to 0, so that setPanelType keeps their wrapped
     * rowLabels instead of replacing them.
     */
    private static int rowCount;
    private static String titleText;

    /**
     * Six parallel row slots filled by setPanelEntry. When a row has both a number and a text
     * value, drawPanel shows the number.
     */
    private static Sprite[] rowBackgrounds;
    private static Sprite[] rowIcons;
    private static String[] rowLabels;
    private static String[] rowValues;
    private static NumberLabel[] rowNumbers;

    /**
     * Price row shown under text panels 5, 6 and 7. costIcon is a Sprite owned by the panel, and
     * clearPanels releases it.
     */
    private static Sprite costIcon;
    private static NumberLabel costNumber;
    private static boolean costCentered;
    /**
     * The building whose timers updatePanelTimers reads on each call.
     */
    private static Actor popupItem;
    /**
     * Set when a countdown reaches zero and cleared by the first consumeTimerExpired call, so each
     * expiry is reported once.
     */
    private static boolean timerExpired;
    /**
     * Request flags set by checkShortcut, either from command codes or from key 5 combined with
     * the left soft key.
     */
    public static boolean commandRequested;
    public static boolean backRequested;
    public static boolean modeCommandRequested;
    /**
     * The two header lines, which loadHeader measures into headerWidth and headerHeight.
     * headerStale stays true until the first loadHeader call.
     */
    private static String headerLine1;
    private static String headerLine2;
    private static Sprite headerBox;
    private static boolean headerStale;
    private static int headerWidth;
    private static int headerHeight;
    /**
     * titleBoxSprite is fetched only once, while titleLabel and titleWidth are read again on every
     * loadTitleBox call.
     */
    private static Sprite titleBoxSprite;
    private static String titleLabel;
    private static int titleWidth;

    /**
     * horizontalArrows and verticalArrows gate all arrow stepping and drawing. Each axis keeps an
     * index and a max, and an arrow is drawn while more items lie in its direction.
     */
    static boolean horizontalArrows;
    private static boolean verticalArrows;
    private static int upArrowX;
    private static int upArrowY;
    private static int downArrowX;
    private static int downArrowY;
    private static int scrollBarHeight;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    private static int horizontalIndex;
    private static int horizontalMax;
    private static int verticalIndex;
    private static int verticalMax;
    /**
     * Countdown in milliseconds for each arrow. A scroll step starts it at scrollStep, and while
     * it stays above zero the arrow's background shows frame 1 and the arrow stays drawn.
     */
    private static int scrollUpTimer;
    private static int scrollDownTimer;
    private static int scrollLeftTimer;
    private static int scrollRightTimer;
    private static int scrollStep;
    private static Sprite scrollSpriteUp;
    private static Sprite scrollSpriteDown;
    private static Sprite scrollSpriteLeft;
    private static Sprite scrollSpriteRight;
    private static Sprite upArrowSprite;
    private static Sprite downArrowSprite;
    private static Sprite leftArrowSprite;
    private static Sprite rightArrowSprite;

    /**
     * Parallel tables holding up to ten registered slicings, indexed by the value that
     * registerSlice returns. getSliceCount reports the table size from sliceBoxes.
     */
    private static int[] sliceBoxes;
    private static short[] sliceCenterX;
    private static short[] sliceCenterY;
    private static short[] sliceCenterW;
    private static short[] sliceCenterH;
    private static short[] sliceBoundsX;
    private static short[] sliceBoundsY;
    private static short[] sliceBoundsW;
    private static short[] sliceBoundsH;
    private static short[] sliceLeft;
    private static short[] sliceRight;
    private static short[] sliceTop;
    private static short[] sliceBottom;
    private static short[] slicePadLeft;
    private static short[] slicePadRight;
    private static short[] slicePadTop;
    private static short[] slicePadBottom;

    /**
     * Sum computed by computeTotalProduction and returned by getTotalPlotted.
     */
    private static int totalPlotted;
    /**
     * Height of one summary row: the larger of the small font height and the height of sprite
     * 131143. initSummary sets it.
     */
    private static int maxTextHeight;
    /**
     * Progress flags for the summary load. Each flag guards one step of loadSummaryStep or
     * loadSummaryLayoutStep.
     */
    private static boolean summaryReady;
    private static int summaryStep;
    private static int summaryStepCount;
    private static boolean summaryPositioned;
    private static boolean summaryNameLoaded;
    private static boolean summaryBuilt;
    private static int summaryY;
    private static int summaryWidth;
    private static int summaryHeight;
    private static int summaryRowHeight;
    private static String summaryTitle;
    private static String summaryTownName;
    /**
     * Index i of the labels, row sprites and numbers forms one summary row. updateSummary puts
     * money in number 0, the building total in 1, the lot total in 2 and their sum in 3.
     */
    private static String[] summaryLabels;
    private static Sprite[] summaryRows;
    private static NumberLabel[] summaryNumbers;
    private static NumberFont summaryFont;
    /**
     * Scene stored by initSummary. computeTotalProduction and addPlotted walk its sprites, so
     * initSummary must run before either of them.
     */
    private static TileMapScene summaryScreen;

    /**
     * Each planTable row is one plan. Column 0 is the XP a collect pays, 1 a duration in seconds,
     * 2 the price base, 3 the gain base, 4 a name string id, 5 a frame sprite id and 6 an icon
     * sprite id.
     */
    private static int[][] planTable;
    /**
     * tierTable rows are indexed by item tier. Column 0 is the capacity, 1 the price percent,
     * 2 the gain percent.
     */
    private static short[][] tierTable;

    private static String planTitle;
    private static Sprite footerSprite;
    /**
     * Ready and progress flags for the plan screen. planStep counts the non-counting loadPlanStep
     * calls.
     */
    private static boolean planScreenReady;
    private static int planStep;
    private static int planStepCount;
    private static boolean planGraphicsLoaded;
    private static boolean planTableBuilt;
    private static boolean planArrowsReady;
    private static boolean pendingBack;
    /**
     * Next plan row to build. loadPlanStep builds one row per call and sets planTableBuilt after
     * row 8.
     */
    private static int planBuildIndex;
    /**
     * Index of the plan on screen, from 0 to 8. It survives closePlanScreen and only
     * resetSelectedPlan returns it to 0.
     */
    private static int selectedPlan;
    /**
     * Insets read from boxes 2 to 5 of the plan frame sprite. loadPlanStep applies fallbacks when
     * a box is missing or zero.
     */
    private static int rowInsetLeft;
    private static int rowInsetRight;
    private static int frameTitleY;
    private static int frameBottomGap;
    private static int footerInsetLeft;
    private static int footerInsetRight;
    private static int footerIconWidth;
    private static int footerIconHeight;
    private static int frameWidth;
    private static int frameHeight;
    private static int planIconWidth;
    private static int planIconHeight;
    /**
     * The larger of the tallest row icon and the small font height.
     */
    private static int planRowHeight;
    private static String incomeLabel;
    private static String xpLabel;
    private static String capacityLabel;
    private static NumberFont planNumberFont;
    private static Sprite[] planFrames;
    private static Sprite incomeIcon;
    private static Sprite xpIcon;
    private static Sprite capacityIcon;
    private static Sprite priceIcon;
    private static Sprite timeIcon;
    private static String[] planNames;
    /**
     * One label per plan. The gain label starts at 0 and is filled by refreshPlanNumbers, the XP
     * label stays as built, and the capacity and price labels start at tier 0 values.
     */
    private static NumberLabel[] planGainNumbers;
    private static NumberLabel[] planXpNumbers;
    private static NumberLabel[] planCapacityNumbers;
    private static NumberLabel[] planPriceNumbers;
    /**
     * Duration per plan as a number plus a unit code: 0 for days, 1 for hours, 2 for minutes, as
     * chosen in loadPlanStep.
     */
    private static int[] planDurations;
    private static int[] planDurationUnits;

    /**
     * Kinds seen so far, used by tryUnlockItem9 (five slots) and tryUnlockItem36 (three slots). A
     * value of -1 marks a free slot, and writeState saves both arrays.
     */
    private static int[] primaryIds;
    private static int[] secondaryIds;
    private static boolean achievementsLoaded;
    private static int[][] achievementTable;
    private static int achievementScreen;
    /**
     * Maps an achievement id to its row in achievementTable. Any id without a row maps to 0.
     */
    private static int[] achievementIndexById;
    /**
     * Ids in display order, claimable first, then active, then locked, ending at the first -1. The
     * array is three times the table length so every list fits.
     */
    private static int[] orderedSlots;
    /**
     * Per-section id lists built by rebuildAchievementList, each ending at the first -1.
     */
    private static int[] claimableIds;
    private static int[] activeIds;
    private static int[] lockedIds;
    /**
     * Index into orderedSlots of the card on screen.
     */
    private static int selectedAchievement;
    /**
     * Number of sections left after empty leading sections are dropped. rebuildAchievementList
     * uses it to decide which lists to copy into orderedSlots.
     */
    private static int visibleSectionCount;
    private static int pendingId;
    private static Achievement[] achievements;
    /**
     * Per-row progress, reward flags and claimed flags, indexed like achievementTable and saved by
     * writeState.
     */
    private static int[] achievementProgress;
    private static boolean[] rewardFlags;
    /**
     * True when all three lists are empty. The card screen then shows emptyMessageBox instead of a
     * card.
     */
    private static boolean noAchievements;
    private static TextBox emptyMessageBox;
    private static boolean[] claimedFlags;
    private static Sprite claimIcon;
    private static Sprite claimButton;
    private static String messageTitle;
    private static String claimText;
    private static String[] messageLines;
    private static NumberLabel messageReward;
    /**
     * Layout of the claim message, computed in updateAchievements when a claimable card is chosen.
     */
    private static int messageX;
    private static int messageY;
    private static int messageTextX;
    private static int messageTextY;
    private static int messageButtonX;
    private static int messageButtonY;
    /**
     * Number of markClaimed calls so far. resetAchievements does not clear it.
     */
    private static int claimedCount;
    private static String achievementsTitle;
    /**
     * actionPending and confirmPending carry a key press into the next updateAchievements call.
     * needsRelayout makes that call refresh the soft keys first.
     */
    private static boolean actionPending;
    private static boolean confirmPending;
    private static boolean needsRelayout;

    /**
     * Shop geometry computed for the current orientation by the layout step of loadShopStep.
     */
    private static int shopTitleX;
    private static int shopTitleY;
    private static int tabStartX;
    private static int tabStartY;
    private static int tabWidth;
    private static int tabHeight;
    private static int tabGap;
    private static int tabAreaX;
    private static int tabAreaY;
    private static int tabAreaWidth;
    private static int tabAreaHeight;
    private static int shopCenterX;
    private static int shopCenterY;
    private static int tabMaxWidth;
    private static int tabMaxHeight;
    private static int shopIconY;
    private static int arrowHeight;
    /**
     * Selected item on each tab. It is kept across releaseShop and cleared only by
     * resetTabSelections.
     */
    private static int[] tabSelectedItems;
    private static int selectedTab;
    /**
     * Item count of the current tab (17, 10, 7 or 3), set by refreshTab.
     */
    private static int tabItemCount;
    /**
     * Whether the player's level reaches the selected item's required level. It decides whether
     * the unlocked or the locked panel is drawn.
     */
    private static boolean itemUnlocked;
    private static boolean shopBackRequested;
    private static String tabLabelA;
    private static String tabLabelB;
    private static String tabLabelC;
    private static String tabLabelD;
    /**
     * Per-tab arrays in tab order A to D, covering item templates 0-16, 17-26, 27-33 and 34-36.
     */
    private static String[] itemNamesA;
    private static String[] itemNamesB;
    private static String[] itemNamesC;
    private static String[] itemNamesD;
    private static String[] itemBonusA;
    private static String[] itemBonusB;
    private static String[] itemBonusC;
    private static String[] itemBonusD;
    private static String[] itemDescA;
    private static String[] itemDescB;
    private static String[] itemDescC;
    private static String[] itemDescD;
    private static NumberLabel[] itemPricesA;
    private static NumberLabel[] itemPricesB;
    private static NumberLabel[] itemPricesC;
    private static NumberLabel[] itemPricesD;
    /**
     * Content panel sprites for unlocked and locked items. shopPanelInset is the width of box 3 of
     * the unlocked panel.
     */
    private static Sprite unlockedPanel;
    private static Sprite lockedPanel;
    private static int shopPanelWidth;
    private static int shopPanelInset;
    private static Sprite[] tabIconsA;
    private static Sprite[] tabIconsB;
    private static Sprite[] tabIconsC;
    private static Sprite[] tabIconsD;
    private static Sprite shopPriceIcon;
    private static Sprite lockIcon;
    private static Sprite bonusIcon;
    private static Sprite tabIcon0;
    private static Sprite tabIcon1;
    private static Sprite tabIcon2;
    private static Sprite tabIcon3;
    private static Sprite tabIconSelected0;
    private static Sprite tabIconSelected1;
    private static Sprite tabIconSelected2;
    private static Sprite tabIconSelected3;
    private static Sprite tabBackground;
    private static Sprite tabBackgroundSelected;
    private static Sprite sizeIcon;
    private static Sprite digitSprite;
    private static int sizeTextWidth;
    private static Actor selectedShopItem;
    /**
     * Load flags for the shop. Each one guards a step of loadShopStep, and releaseShop clears all
     * of them.
     */
    private static boolean shopReady = false;
    private static int shopStep;
    private static int shopStepCount;
    private static boolean shopLayoutDone = false;
    private static boolean shopArrowsDone = false;
    private static boolean shopNamesDone = false;
    private static boolean shopBonusesDone = false;
    private static boolean shopPricesDone = false;
    private static boolean shopLockTextsDone = false;
    private static boolean shopSelectionDone = false;
    /**
     * When set, the next updateShop call refreshes the soft keys.
     */
    private static boolean shopSoftKeysDirty;
    private static NumberFont sharedNumberFont;
    /**
     * The single clip rectangle shared by saveClip and restoreClip. A second saveClip call
     * overwrites it.
     */
    private static int clipXSaved;
    private static int clipYSaved;
    private static int clipWidthSaved;
    private static int clipHeightSaved;

    static {
        // Runs once when the class loads. The tables are constant data, and the ready flags start
        // false so every screen loads on first use.
        achievementsLoaded = false;
        // Each achievement row holds: 0 the id, 1 the prerequisite id (-1 for none), 2 the
        // required level, 3 the goal count, 4 the unlock threshold read by getAchievementThreshold, 5 to 7
        // values passed to the Achievement constructor. Ids run up to 100, so the id index array
        // is grown when it is built.
        achievementTable = new int[][]{
                {2, -1, 1, 1, 0, 35000, 52, 53},
                {28, 2, 1, 1, 0, 25000, 100, 101},
                {18, 2, 1, 1, 3, 30000, 80, 81},
                {19, 18, 1, 1, 10, 35000, 82, 83},
                {20, 19, 1, 1, 16, 60000, 84, 85},
                {23, -1, 1, 1, 12, 25000, 90, 91},
                {24, 23, 1, 1, 16, 60000, 92, 93},
                {7, -1, 1, 1, 0, 35000, 58, 59},
                {25, 7, 1, 1, 30, 40000, 94, 95},
                {8, -1, 1, 1, 0, 35000, 60, 61},
                {21, 8, 1, 1, 12, 35000, 86, 87},
                {29, 8, 1, 50, 0, 55000, 102, 103},
                {10, -1, 1, 2, 0, 35000, 64, 65},
                {11, -1, 13, 3, 0, 40000, 66, 67},
                {12, -1, 24, 1, 0, 40000, 68, 69},
                {13, -1, 6, 1, 0, 40000, 70, 71},
                {16, -1, 23, 3, 0, 250000, 76, 77},
                {17, -1, 3, 1, 0, 35000, 78, 79},
                {26, -1, 18, 1, 90, 50000, 96, 97},
                {5, -1, 1, 2, 0, 40000, 54, 55},
                {6, 5, 1, 20, 0, 50000, 56, 57},
                {30, -1, 4, 10, 0, 30000, 104, 105},
                {31, 30, 4, 50, 0, 35000, 106, 107},
                {32, 31, 4, 100, 0, 40000, 108, 109},
                {33, 32, 4, 200, 0, 45000, 110, 111},
                {34, -1, 20, 1, 0, 55000, 112, 113},
                {37, -1, 10, 1, 1000000, 35000, 118, 119},
                {35, -1, 10, 1, 10000000, 125000, 114, 115},
                {38, -1, 1, 1, 1000000, 35000, 120, 121},
                {39, 38, 1, 1, 5000000, 55000, 122, 123},
                {40, 39, 1, 1, 10000000, 125000, 124, 125},
                {36, -1, 17, 1, 6, 200000, 116, 117},
                {100, -1, 1, 10, 0, 50000, 126, 127}};
        claimedCount = 0;
        // Worked row: plan 0 pays 1 XP after 180 seconds, which loadPlanStep shows as 3 minutes.
        // At tier 0 it costs 36 * 250 / 100 = 90.
        planTable = new int[][]{
                {1, 180, 36, 350, 65575, 196614, 196700},
                {3, 1800, 200, 1230, 65576, 196659, 131150},
                {7, 3600, 300, 1570, 65577, 196674, 196679},
                {15, 14400, 425, 4300, 65578, 196714, 196666},
                {20, 28800, 500, 5800, 65579, 196691, 131157},
                {25, 43200, 1500, 8500, 65580, 196701, 196710},
                {30, 86400, 2000, 12000, 65581, 196646, 131120},
                {40, 172800, 2500, 17000, 65582, 196653, 196721},
                {50, 259200, 3000, 20700, 65583, 196667, 196626}};
        // Worked row: tier 1 holds 4, prices plans at 250 percent and scales gain to 115 percent.
        // Plan 0 at tier 1 therefore yields 350 * 115 / 100 = 402 before any bonus.
        tierTable = new short[][]{{3, 250, 100}, {4, 250, 115}, {5, 270, 280}, {6, 270, 300}, {5, 270, 395},
                {6, 70, 410}, {8, 330, 270}, {9, 330, 275}, {20, 290, 355}, {28, 290, 480}, {25, 290, 400},
                {30, 290, 500}, {6, 290, 600}, {7, 290, 680}, {35, 300, 440}, {50, 300, 900}, {5, 300, 1450}};
        planScreenReady = false;
        planGraphicsLoaded = false;
        planTableBuilt = false;
        planArrowsReady = false;
        planBuildIndex = 0;
        summaryReady = false;
        summaryPositioned = false;
        summaryNameLoaded = false;
        summaryBuilt = false;
        commandRequested = false;
        backRequested = false;
        modeCommandRequested = false;
        // Stays true until loadHeader measures the header.
        headerStale = true;
    }

    public static int getButtonHeight() {
        return buttonHeight;
    }

    public static int getTopPanelOffset() {
        return topPanelOffset;
    }

    public static int getLevelFrameX() {
        return levelFrameX;
    }

    public static int getXpBarX() {
        return xpBarX;
    }

    public static int getBarWidth() {
        return barWidth;
    }

    /**
     * Advances the animated level icon only while Game reports the HUD as animated. This matches
     * which icon drawHud draws.
     */
    public static void updateHudIcon(int dt) {
        if (Game.isHudAnimated()) {
            levelIconAnimated.update(dt);
        }
    }

    /**
     * When the HUD is animated, shows frame 1 of the level frame and restarts the animated icon.
     * Otherwise it shows frame 0.
     */
    public static void refreshHud() {
        if (Game.isHudAnimated()) {
            levelIconFrame.setFrame(1);
            levelIconAnimated.play(0, -1, false);
            return;
        }
        levelIconFrame.setFrame(0);
    }

    /**
     * Draws nothing until setHudVisible(true) has been called on a touch device. The order is
     * money bar, money label, money frame and icon, XP bar and fill, XP label, level frame, level
     * icon and level number, so each frame covers the left end of its bar.
     */
    public static void drawHud(GraphicsContext graphics) {
        if (hudVisible) {
            Graphics gfx = graphics.getGraphics();
            int x = moneyBarX;
            int y = moneyBarY;
            drawNineSlice(moneyBar, x, y, barWidth);
            // moneyNumber received its position in layout and is painted here with -1, -1.
            moneyNumber.paint(-1, -1);
            int frameX = moneyFrameX + buttonWidth / 2;
            int frameY = topPanelOffset + buttonHeight / 2;
            moneyIconFrame.draw(gfx, frameX, frameY);
            moneyIcon.draw(gfx, iconCenterX, iconCenterY);
            int barX = xpBarX;
            int barY = xpBarY;
            drawNineSlice(xpBar, barX, barY, barWidth);
            // The fill is clipped to xpProgress / xpRange of the bar width, so setXp must have run
            // with a range above zero.
            drawProgressBar(xpBarFill, barX, barY, barWidth, xpProgress, xpRange);
            xpNumber.paint(-1, -1);
            int levelX = levelFrameX + buttonWidth / 2;
            int levelY = topPanelOffset + buttonHeight / 2;
            levelIconFrame.draw(gfx, levelX, levelY);
            int iconX = levelIconX;
            int iconY = levelIconY;
            if (Game.isHudAnimated()) {
                levelIconAnimated.draw(gfx, iconX, iconY);
            } else {
                levelIcon.draw(gfx, iconX, iconY);
            }
            // The x passed is the icon center minus half the label width, which places a
            // left-anchored number centered on the icon.
            levelNumber.paint(iconX - levelNumber.width / 2, iconY);
        }
    }

    /**
     * The HUD shows only on touch devices. A true flag on a device without touch still hides it.
     */
    public static void setHudVisible(boolean flag) {
        if (flag && Game.hasTouch()) {
            hudVisible = true;
        } else {
            hudVisible = false;
        }
    }

    public static boolean isLayoutComplete() {
        return layoutComplete;
    }

    /**
     * Clears the four layout flags, so the next three layout(false) calls rebuild the bar, the HUD
     * and the final section, one section per call.
     */
    public static void resetLayoutFlags() {
        layoutComplete = false;
        barLayoutDone = false;
        hudLayoutDone = false;
        infoLayoutDone = false;
    }

    public static boolean isBarOpen() {
        return barOpen;
    }

    public static boolean isAlertVisible() {
        return alertVisible;
    }

    /**
     * Restarts the alert animation only when the alert is being turned on and layout has already
     * loaded its sprite.
     */
    public static void setAlertVisible(boolean flag) {
        if (flag && alertIcon != null) {
            alertIcon.play(0, -1, false);
        }
        alertVisible = flag;
    }

    /**
     * alertIcon is created by layout, so this method must not run before layout.
     */
    public static void updateAlert(int dt) {
        alertIcon.update(dt);
    }

    /**
     * With the bar closed, only the fifth slot is drawn, 4 * (buttonWidth + panelGap) to the right
     * of the first slot's center, with the cover sprite over it.
     */
    public static void drawButtons(Graphics gfx) {
        if (!barOpen) {
            int x = panelX + buttonWidth / 2;
            int y = panelY + buttonHeight / 2;
            x += 4 * buttonWidth + 4 * panelGap;
            rightButton.draw(gfx, x, y);
            slotCoverSprite.draw(gfx, x, y);
        }
        if (alertVisible) { // the alert shows only while a reward waits
            alertIcon.draw(gfx, alertX, alertY);
        }
    }

    /**
     * With the bar open, draws all five slot icons from left to right. Each step moves one button
     * width plus one gap.
     */
    public static void drawButtonIcons(GraphicsContext graphics) {
        if (barOpen) {
            Graphics gfx = graphics.getGraphics();
            int x = panelX + buttonWidth / 2;
            int y = panelY + buttonHeight / 2;
            leftButton.draw(gfx, x, y);
            x += buttonWidth + panelGap;
            midButtonA.draw(gfx, x, y);
            x += buttonWidth + panelGap;
            midButtonB.draw(gfx, x, y);
            x += buttonWidth + panelGap;
            midButtonC.draw(gfx, x, y);
            x += buttonWidth + panelGap;
            rightButton.draw(gfx, x, y);
        }
    }

    /**
     * Centers selectedSlotBackground on slot idx. Example: panelX 6, buttonWidth 40, panelGap 6
     * and idx 2 give x = 6 + 20 + 2 * 46 = 118.
     */
    public static void drawSelectedSlot(GraphicsContext graphics, int idx) {
        Graphics gfx = graphics.getGraphics();
        int x1 = panelX + (buttonWidth >> 1);
        int y1 = panelY + (buttonHeight >> 1);
        for (int i = 0; i < idx; ++i) {
            x1 += buttonWidth + panelGap;
        }
        selectedSlotBackground.draw(gfx, x1, y1);
    }

    /**
     * Draws the cover sprite over each of the five slots except slot idx, which stays uncovered.
     */
    public static void drawSlotCursor(GraphicsContext graphics, int idx) {
        Graphics gfx = graphics.getGraphics();
        int x1 = panelX + (buttonWidth >> 1);
        int y1 = panelY + (buttonHeight >> 1);
        for (int i = 0; i < 5; ++i) {
            if (idx != i) {
                slotCoverSprite.draw(gfx, x1, y1);
            }
            x1 += buttonWidth + panelGap;
        }
    }

    public static void setBarOpen(boolean flag) {
        barOpen = flag;
    }

    /**
     * Runs in three sections: the bar, the HUD and a final marker. With full false, each call runs
     * only the first unfinished section and returns, so three calls complete the layout. With full
     * true, every section runs again in one call.
     */
    public static void layout(boolean full) {
        if (!barLayoutDone || full) {
            int w = MainGameCanvas.getCanvasWidth();
            int h = MainGameCanvas.getCanvasHeight();
            // The size of sprite 131102 sets both the button size of the bar and the icon frame
            // size of the HUD.
            int sprW = DCmDollars.getSprite(131102, true).getWidth();
            int sprH = DCmDollars.getSprite(131102, true).getHeight();
            // Five buttons with equal space at both ends and between them need six gaps. Example:
            // a width of 240 and buttons 40 wide give (240 - 200) / 6 = 6.
            int gap = (w - sprW * 5) / 6;
            int yBase = h - sprH;
            alertIcon = DCmDollars.getSprite(131105, true);
            // The top of the bar row lies one button height plus getBarHeight above the bottom
            // edge.
            int top = yBase - MainGameCanvas.getBarHeight();
            buttonWidth = sprW;
            buttonHeight = sprH;
            panelX = gap;
            panelY = top;
            panelGap = gap;
            selectedSlotBackground = DCmDollars.getSprite(196690, true);
            slotCoverSprite = DCmDollars.getSprite(196615, true);
            leftButton = DCmDollars.getSprite(196670, true);
            midButtonA = DCmDollars.getSprite(131098, true);
            midButtonB = DCmDollars.getSprite(196683, true);
            midButtonC = DCmDollars.getSprite(131103, true);
            rightButton = DCmDollars.getSprite(196624, true);
            // Frame 0 is selected before measuring, so alertX and alertY use that frame's width
            // and box.
            alertIcon.setFrame(0);
            // Centers the alert over the fifth slot by adding half the width left beside the alert
            // to that slot's left edge.
            alertX = panelX + 4 * buttonWidth + 4 * panelGap + (buttonWidth - alertIcon.getWidth() >> 1);
            // The alert sits directly above the bar row, raised by the height of its box 0.
            alertY = panelY - alertIcon.getBox(0)[3];
            barLayoutDone = true;
            if (!full) {
                return;
            }
        }
        if (!hudLayoutDone || full) {
            // The two HUD groups are separated by 16 pixels in landscape and 8 in portrait.
            boolean landscape = Game.isLandscape();
            int w = MainGameCanvas.getCanvasWidth();
            int sprW = DCmDollars.getSprite(131102, true).getWidth();
            int sprH = DCmDollars.getSprite(131102, true).getHeight();
            int half = sprW / 2;
            int quarter = half / 4;
            int spacing;
            if (landscape) {
                spacing = 16;
            } else {
                spacing = 8;
            }
            // The two bars share the width left after three spacings and the visible halves of the
            // two icon frames, because each frame overlaps its bar by half a frame. Example: width
            // 240, frame 40 and spacing 8 give (240 - 24 - 40) / 2 = 88.
            int barW = (w - spacing * 3 - 2 * (sprW - half)) / 2;
            int total = 0;
            // Sums the visible frame half, the bar and the spacing between the groups. With the
            // numbers above, the total is 2 * (20 + 88) + 8 = 224.
            for (int i = 0; i < 2; i++) {
                total = total + (sprW - half) + barW;
                if (i < 1) {
                    total += spacing;
                }
            }
            // Centers that total on the screen, then shifts it left by half the difference between
            // the sprite width and the width of its frame 0.
            int startX = (w - total) / 2 - (sprW - DCmDollars.getSprite(131102, true).getFrameWidth(0)) / 2;
            barWidth = barW;
            topPanelOffset = 8;
            moneyFrameX = startX;
            moneyIconFrame = new Sprite();
            DCmDollars.getSprite(131102, true).copyTo(moneyIconFrame);
            moneyIcon = DCmDollars.getSprite(196681, true);
            DCmDollars.getSprite(196723, true);
            iconCenterX = moneyFrameX + sprW / 2;
            iconCenterY = topPanelOffset + sprH / 2;
            // Each bar starts half a frame after its frame's left edge, so the frame that drawHud
            // draws afterwards covers the bar's left end.
            int moneyX = startX + (sprW - half);
            moneyBar = new Sprite();
            DCmDollars.getSprite(196609, true).copyTo(moneyBar);
            moneyBarX = moneyX;
            // Each bar is centered vertically on the icon row that starts topPanelOffset below the
            // top edge.
            moneyBarY = topPanelOffset + (sprH - moneyBar.getHeight()) / 2;
            moneyNumber = new NumberLabel();
            moneyNumber.setStyle(2);
            moneyNumber.setAnchor(3);
            // The money number sits to the right of the bar center by a quarter of half the frame
            // width, clear of the part of the bar under the frame.
            moneyNumber.setPosition(moneyBarX + barW / 2 + quarter, moneyBarY + moneyBar.getHeight() / 2);
            int levelX;
            // The level group starts one bar width plus one spacing after the money bar. With the
            // numbers above: 28 + 88 + 8 = 124.
            levelFrameX = levelX = moneyX + (barW + spacing);
            levelIconFrame = new Sprite();
            DCmDollars.getSprite(131102, true).copyTo(levelIconFrame);
            levelIcon = DCmDollars.getSprite(196665, true);
            levelIconAnimated = DCmDollars.getSprite(196725, true);
            levelIconX = levelFrameX + sprW / 2;
            levelIconY = topPanelOffset + sprH / 2;
            levelNumber = new NumberLabel();
            levelNumber.setAnchor(6);
            int xpX = levelX + (sprW - half);
            xpBar = new Sprite();
            DCmDollars.getSprite(196662, true).copyTo(xpBar);
            xpBarFill = DCmDollars.getSprite(131136, true);
            xpBarX = xpX;
            xpBarY = topPanelOffset + (sprH - xpBar.getHeight()) / 2;
            xpNumber = new NumberLabel();
            // The XP number uses the same offset from its bar center as the money number.
            xpNumber.setPosition(xpBarX + barW / 2 + quarter, xpBarY + xpBar.getHeight() / 2);
            xpNumber.setAnchor(3);
            hudLayoutDone = true;
            if (!full) {
                return;
            }
        }
        // The final section only marks the layout as complete.
        if (!infoLayoutDone || full) {
            infoLayoutDone = true;
            layoutComplete = true;
            if (!full) {
                return;
            }
        }
    }

    public static void showAlert(boolean flag) {
        if (flag) {
            setAlertVisible(true);
        } else {
            setAlertVisible(false);
        }
    }

    /**
     * Stores progress measured from the level's start, while the label shows the absolute value.
     * Example: XP 150 in a level running from 100 to 300 gives 50 of 200, so an 88 pixel bar fills
     * 88 * 50 / 200 = 22 pixels.
     */
    public static void setXp(int value, int min, int max) {
        xpNumber.setValue(value);
        xpProgress = value - min;
        xpRange = max - min;
    }

    public static void setLevel(int value) {
        levelNumber.setValue(value);
    }

    /**
     * Skipped until layout has created moneyNumber. The font is prepared for the value before the
     * label receives it.
     */
    public static void setMoney(int value) {
        if (moneyNumber != null) {
            moneyNumber.font.prepare(value);
            moneyNumber.setValue(value);
        }
    }

    /**
     * Each call advances the shop load by one step, and isShopReady turns true after the last
     * step.
     */
    public static void stepShopLoad() {
        loadShopStep(false);
    }

    /** Drops the shop (game states 53 and 28, placing what it sold); it loads again step by step. */
    public static void closeShop() {
        releaseShop();
    }

    public static int getLevelScreenRequests() {
        return levelScreenRequests;
    }

    public static int getLevelScreenSteps() {
        return levelScreenSteps;
    }

    public static boolean isLevelScreenReady() {
        return levelScreenReady;
    }

    /**
     * Stores the count of 3 returned by a counting call. Counting calls do not change
     * levelScreenRequests.
     */
    public static void countLevelScreenSteps() {
        levelScreenSteps = loadLevelScreenStep(true);
    }

    // Loads one resource per call; with countOnly it returns the number of steps.
    public static int loadLevelScreenStep(boolean countOnly) {
        // Each non-counting call loads at most one missing piece and returns 0. The third call
        // sets levelScreenReady. In counting mode it returns 3.
        int i = 0;
        if (!countOnly) {
            levelScreenRequests++;
        }
        if (countOnly) {
            i++;
        } else if (levelScreenSprite == null) {
            levelScreenSprite = DCmDollars.getSprite(196685, true);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (levelTitle == null) {
            levelTitle = MainGameCanvas.readText(65562);
            return 0;
        }
        if (countOnly) {
            i++;
            return i;
        }
        // The level is read only on the final step, so the screen shows the level as it was at
        // that moment.
        levelText = String.valueOf(Game.getLevel());
        levelScreenReady = true;
        return 0;
    }

    /**
     * Calls DCmDollars.unloadSprites(-1) twice, then drops the level screen's pieces and resets
     * its counters, so the next load starts again from the sprite step.
     */
    public static void closeLevelScreen() {
        DCmDollars.unloadSprites(-1);
        DCmDollars.unloadSprites(-1);
        levelTitle = null;
        levelText = null;
        levelScreenSprite = null;
        levelScreenRequests = 0;
        levelScreenReady = false;
        System.gc();
    }

    /**
     * Requires the sprite step of loadLevelScreenStep to have run.
     */
    public static void updateLevelScreen(int dt) {
        levelScreenSprite.update(dt);
    }

    /**
     * Draws nothing until the final load step has run. The title goes 8 pixels plus one body line
     * above the middle, and the level number one line plus 8 below it, both at the horizontal
     * middle with anchor 17.
     */
    public static void drawLevelScreen(Graphics gfx) {
        if (!levelScreenReady) {
            return;
        }
        int w = MainGameCanvas.getCanvasWidth();
        int h = MainGameCanvas.getCanvasHeight();
        gfx.setColor(10667237);
        gfx.fillRect(0, 0, w, h);
        Object[] fonts = DCmDollars.getBodyFont();
        int x = w >> 1;
        int y = h / 2 - TextBox.fontHeight(fonts) - 8;
        TextBox.drawString(fonts, gfx, levelTitle, x, y, 17);
        y += TextBox.fontHeight(fonts) + 8;
        TextBox.drawString(fonts, gfx, levelText, x, y, 17);
    }

    /**
     * Creates the font on first use and returns the same instance afterwards.
     */
    static NumberFont getSharedFont() {
        if (sharedFont == null) {
            sharedFont = new NumberFont(196702, true);
        }
        return sharedFont;
    }

    public static void markTimerExpired() {
        timerExpired = true;
    }

    /**
     * Reports each expiry once: a true result clears the flag, so further calls return false until
     * the next expiry.
     */
    public static boolean consumeTimerExpired() {
        if (timerExpired) {
            timerExpired = false;
            return true;
        }
        return false;
    }

    public static Actor getPopupItem() {
        return popupItem;
    }

    public static void setPopupItem(Actor item) {
        popupItem = item;
    }

    /**
     * Loads row sizes for the building panels. The maxima cover the four row icons and the nine
     * plan icons from planTable column 6, which are all the icons setPanelEntry receives. It also
     * allocates the six row slots and the countdown bar sprites, so it must run before any show
     * panel method.
     */
    public static void initPanels() {
        maxSpriteWidth = DCmDollars.getSprite(131123, true).getWidth();
        maxSpriteHeight = DCmDollars.getSprite(131123, true).getHeight();
        int width = DCmDollars.getSprite(131091, true).getWidth();
        int height = DCmDollars.getSprite(131091, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(196617, true).getWidth();
        height = DCmDollars.getSprite(196617, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(131114, true).getWidth();
        height = DCmDollars.getSprite(131114, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(196700, true).getWidth();
        height = DCmDollars.getSprite(196700, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(131150, true).getWidth();
        height = DCmDollars.getSprite(131150, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(196679, true).getWidth();
        height = DCmDollars.getSprite(196679, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(196666, true).getWidth();
        height = DCmDollars.getSprite(196666, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(131157, true).getWidth();
        height = DCmDollars.getSprite(131157, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(196710, true).getWidth();
        height = DCmDollars.getSprite(196710, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(131120, true).getWidth();
        height = DCmDollars.getSprite(131120, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(196721, true).getWidth();
        height = DCmDollars.getSprite(196721, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        width = DCmDollars.getSprite(196626, true).getWidth();
        height = DCmDollars.getSprite(196626, true).getHeight();
        if (width > maxSpriteWidth) {
            maxSpriteWidth = width;
        }
        if (height > maxSpriteHeight) {
            maxSpriteHeight = height;
        }
        menuRowHeight = DCmDollars.getSprite(131143, true).getHeight();
        rowBackgrounds = new Sprite[6];
        rowIcons = new Sprite[6];
        rowLabels = new String[6];
        rowValues = new String[6];
        rowNumbers = new NumberLabel[6];
        progressBar = DCmDollars.getSprite(196716, true);
        progressFill = DCmDollars.getSprite(196657, true);
    }

    /**
     * Releases the row sprites and the cost icon and empties every row slot, keeping the arrays
     * for the next panel.
     */
    public static void clearPanels() {
        rowLabels = new String[6];
        for (int i = 0; i < 6; i++) {
            if (rowBackgrounds[i] != null) {
                rowBackgrounds[i].release();
                rowBackgrounds[i] = null;
            }
            if (rowIcons[i] != null) {
                rowIcons[i].release();
                rowIcons[i] = null;
            }
            rowLabels[i] = null;
            rowValues[i] = null;
            rowNumbers[i] = null;
        }
        costNumber = null;
        if (costIcon != null) {
            costIcon.release();
            costIcon = null;
        }
    }

    /**
     * Computes the panel size from fields the show method set beforehand. The height adds a title
     * line plus 8, a fixed 8, the countdown bar plus 8 for types 1, 2 and 5 on touch devices, the
     * wrapped lines and cost row for text types, one menuRowHeight per icon row, and 16 at the
     * bottom. Example for type 1 on touch, font 12, bar 10, five rows of 20: 20 + 8 + 18 + 100 +
     * 16 = 162.
     */
    private static void setPanelType(int type) {
        panelType = type;
        panelWidth = MainGameCanvas.getCanvasWidth();
        panelHeight = 0;
        if (titleText != null) {
            Object[] fonts = DCmDollars.getBodyFont();
            panelHeight += 8;
            panelHeight += TextBox.fontHeight(fonts);
        }
        panelHeight += 8;
        if (Game.hasTouch() && (panelType == 1 || panelType == 2 || panelType == 5)) {
            timerShown = true;
            panelHeight += progressBar.getHeight();
            panelHeight += 8;
        } else {
            timerShown = false;
        }
        if (panelType != 4 && panelType != 5 && panelType != 6 && panelType != 8 && panelType != 7) {
            textMode = false;
        } else {
            textMode = true;
            costCentered = true;
            // Counts wrapped lines up to the first null slot, so the show method must set
            // rowLabels before calling this method.
            for (int i = 0; i < rowLabels.length && rowLabels[i] != null; i++) {
                panelHeight += TextBox.fontHeight(DCmDollars.getBodyFont());
            }
            if (costNumber != null) {
                panelHeight += 8;
                panelHeight += costIcon.getHeight();
            }
        }
        // Icon panels get a fresh label array here, so their setPanelEntry calls must come after
        // this method.
        if (rowCount > 0) {
            rowLabels = new String[6];
            panelHeight += rowCount * menuRowHeight;
        }
        panelHeight += 16;
    }

    /**
     * Refreshes the countdown of an open timed panel from popupItem. Type 1 reads attribute 111,
     * type 2 reads attribute 108, and type 5 uses build time minus build time left; a missing
     * attribute leaves the old values. Example: a total of 60000 and an elapsed 45500 give 14
     * seconds, and any value at or past the total clamps to 0 and sets timerExpired.
     */
    public static void updatePanelTimers() {
        Actor item = popupItem;
        if ((panelType == 1 || panelType == 2 || panelType == 5) && item != null) {
            EventTask timer = null;
            if (panelType == 1) {
                timer = item.getAttribute(111);
            } else if (panelType == 2) {
                timer = item.getAttribute(108);
            }
            if (timer != null || panelType == 5) {
                if (panelType == 5) {
                    progressValue = item.getBuildTime() - item.getBuildTimeLeft();
                } else {
                    progressValue = timer.getElapsed();
                }
                int seconds = (progressMax - progressValue) / 1000;
                if (seconds <= 0) {
                    seconds = 0;
                    timerExpired = true;
                }
                remainingSeconds = seconds;
            }
        }
        // For type 5, the cost label follows the speed-up price while the item is not done.
        if (panelType == 5 && item != null && !item.isDone()) {
            costNumber.setValue(item.getSpeedUpPrice());
        }
    }

    /**
     * Centers the panel and draws from the top in the same order setPanelType measured: title,
     * gap, countdown bar with the seconds over it, then either the wrapped text and cost row or
     * the icon rows.
     */
    public static void drawPanel(GraphicsContext graphics) {
        Graphics gfx = graphics.getGraphics();
        int w = MainGameCanvas.getCanvasWidth();
        int h = MainGameCanvas.getCanvasHeight();
        int x = (w - panelWidth) / 2;
        int y = (h - panelHeight) / 2;
        Game.drawPanel(gfx, x, y, panelWidth, panelHeight, panelWidth, panelHeight);
        if (titleText != null) {
            Object[] fonts = DCmDollars.getTitleFont();
            int centerX = x + panelWidth / 2;
            y += 8;
            TextBox.drawString(fonts, graphics.getGraphics(), titleText, centerX, y, 17);
            y += TextBox.fontHeight(fonts);
        }
        y += 8;
        if (timerShown) {
            int top = y;
            int barW = panelWidth - 16;
            int barX = (w - panelWidth) / 2 + 8;
            drawNineSlice(progressBar, barX, y, barW);
            // The fill is inset by one pixel on each side of the frame bar.
            drawProgressBar(progressFill, barX + 1, y, barW - 2, progressValue, progressMax);
            int textX = barX + barW / 2;
            int textY = top + progressBar.getHeight() / 2;
            NumberFont.drawTime(gfx, remainingSeconds, -1, textX, textY, 17, DCmDollars.getBodyFont());
            y = top + progressBar.getHeight();
            y += 8;
        }
        if (textMode) {
            Object[] fonts = DCmDollars.getBodyFont();
            int centerX = (w - panelWidth) / 2 + panelWidth / 2;
            for (int i = 0; i < rowLabels.length && rowLabels[i] != null; i++) {
                TextBox.drawString(fonts, gfx, rowLabels[i], centerX, y, 17);
                y += TextBox.fontHeight(fonts);
            }
            if (costNumber != null) {
                int costY = y + (8 + costIcon.getHeight() / 2);
                // In centered mode the icon and the number are painted at the same point.
                // Otherwise the icon, an 8 pixel gap and the number are centered as one group.
                if (costCentered) {
                    costIcon.paint(centerX, costY);
                    costNumber.paint(centerX, costY);
                    return;
                }
                int width = costIcon.getWidth() + costNumber.width + 8;
                int left = (w - panelWidth) / 2 + panelWidth / 2 - width / 2;
                costIcon.paint(left + costIcon.getWidth() / 2, costY);
                int numberX = (w - panelWidth) / 2 + panelWidth / 2 - width / 2 + costIcon.getWidth() + 8;
                costNumber.paint(numberX, costY);
                return;
            }
        } else {
            Object[] fonts = DCmDollars.getSmallFont();
            // When the small font is taller than a row, the rows start higher by the difference so
            // the text lines still fit.
            if (TextBox.fontHeight(fonts) > menuRowHeight) {
                y -= TextBox.fontHeight(fonts) - menuRowHeight;
            }
            int rowY = y;
            for (int row = 0; row < rowCount; row++) {
                int rowX = (w - panelWidth) / 2;
                int offset;
                if (TextBox.fontHeight(fonts) > menuRowHeight) {
                    offset = (TextBox.fontHeight(fonts) - menuRowHeight) / 2;
                } else {
                    offset = (menuRowHeight - TextBox.fontHeight(fonts)) / 2;
                }
                rowX += 4;
                int bgY = rowY;
                if (TextBox.fontHeight(fonts) > menuRowHeight) {
                    bgY += offset;
                }
                if (rowBackgrounds[row] != null) {
                    drawNineSlice(rowBackgrounds[row], rowX, bgY, panelWidth - 8);
                }
                int numberY = bgY;
                // Type 4 centers the label and puts the icon one icon column plus 8 to the left of
                // it. Other types start the icon 8 pixels in from the panel edge and the text one
                // icon column plus 8 after that.
                if (panelType == 4) {
                    rowX = (w - panelWidth) / 2 + panelWidth / 2
                            - TextBox.stringWidth(fonts, rowLabels[row]) / 2 - 8 - maxSpriteWidth;
                } else {
                    rowX += 4;
                }
                if (rowIcons[row] != null) {
                    rowIcons[row].paint(rowX, bgY + (menuRowHeight - rowIcons[row].getHeight()) / 2);
                }
                int textX;
                if (panelType == 4) {
                    textX = (w - panelWidth) / 2 + panelWidth / 2;
                } else {
                    textX = rowX + (maxSpriteWidth + 8);
                }
                int anchor;
                if (panelType == 4) {
                    anchor = 17;
                } else {
                    anchor = 20;
                }
                if (TextBox.fontHeight(fonts) > menuRowHeight) {
                    TextBox.drawString(fonts, gfx, rowLabels[row], textX, rowY, anchor);
                } else {
                    TextBox.drawString(fonts, gfx, rowLabels[row], textX, rowY + offset, anchor);
                }
                // Numbers and text values use anchor 24 at 8 pixels in from the panel's right edge
                // and are centered vertically in the row.
                int rightX = (w - panelWidth) / 2 + panelWidth - 8;
                if (rowNumbers[row] != null) {
                    rowNumbers[row].paint(rightX,
                            numberY + (menuRowHeight - rowNumbers[row].font.getHeight()) / 2);
                } else if (rowValues[row] != null) {
                    TextBox.drawString(fonts, gfx, rowValues[row], rightX,
                            numberY + (menuRowHeight - TextBox.fontHeight(fonts)) / 2, 24);
                }
                rowY += menuRowHeight;
            }
        }
    }

    /**
     * Builds a one-row panel (type 3) whose row shows the score with number style 7.
     */
    public static void showInfoPanel(String title, int score) {
        rowCount = 1;
        titleText = title;
        setPanelType(3);
        setPanelEntry(0, DCmDollars.getString(65613), score, 7, null, 131114, 131143);
    }

    /**
     * Builds a text panel (type 4): the earned amount replaces the first %U in the string, and the
     * result is wrapped to the screen width less 16. There is no cost row.
     */
    public static void showTextPanel(String title, int earned) {
        rowCount = 0;
        titleText = title;
        String text = replaceUnitWithInt(DCmDollars.getString(65612), earned);
        rowLabels = TextBox.wrap(text, DCmDollars.getBodyFont(), MainGameCanvas.getCanvasWidth() - 16);
        costIcon = null;
        costNumber = null;
        setPanelType(4);
    }

    /**
     * Builds a five-row timed panel (type 1) with income, XP, price, progress divided by 100 and
     * the plan name. Example: a total of 180000 and an elapsed 60000 leave 120 seconds. planIndex
     * must lie between 0 and 8.
     */
    public static void showTimedPanel(String title, int elapsed, int total, int income, int xp,
                                      int price, int progress, int planIndex) {
        rowCount = 5;
        titleText = title;
        progressValue = elapsed;
        progressMax = total;
        int seconds = (total - elapsed) / 1000;
        if (seconds <= 0) {
            seconds = 0;
            timerExpired = true;
        }
        remainingSeconds = seconds;
        setPanelType(1);
        setPanelEntry(0, DCmDollars.getString(65600), income, 1, null, 131123, 131143);
        setPanelEntry(1, DCmDollars.getString(65608), xp, 6, null, 131091, 196654);
        setPanelEntry(2, DCmDollars.getString(65609), price, 0, null, 196617, 196675);
        setPanelEntry(3, DCmDollars.getString(65603), progress / 100, 7, null, 131114, 196654);
        // The fifth row has no number: the plan name is stored as text, and the icon is the plan's
        // column 6 sprite.
        setPanelEntry(4, DCmDollars.getString(65610), 0, -1, DCmDollars.getString(planTable[planIndex][4]),
                planTable[planIndex][6], 196675);
    }

    /**
     * Builds a two-row countdown panel (type 2) with income and a count. The countdown is derived
     * the same way as in showTimedPanel.
     */
    public static void showCountdownPanel(String title, int elapsed, int total, int income, int houses) {
        rowCount = 2;
        titleText = title;
        progressValue = elapsed;
        progressMax = total;
        int seconds = (total - elapsed) / 1000;
        if (seconds <= 0) {
            seconds = 0;
            timerExpired = true;
        }
        remainingSeconds = seconds;
        setPanelType(2);
        setPanelEntry(0, DCmDollars.getString(65600), income, 1, null, 131123, 131143);
        setPanelEntry(1, DCmDollars.getString(65605), houses, 0, null, 196617, 196654);
    }

    /**
     * Builds a speed-up panel (type 5) with wrapped text and a cost row. The cost icon copies the
     * sprite the HUD uses for money, and updatePanelTimers keeps the price current.
     */
    public static void showSpeedUpPanel(String title, int elapsed, int total, int price) {
        rowCount = 0;
        titleText = title;
        progressValue = elapsed;
        progressMax = total;
        int seconds = (total - elapsed) / 1000;
        if (seconds <= 0) {
            seconds = 0;
            timerExpired = true;
        }
        remainingSeconds = seconds;
        rowLabels = TextBox.wrap(DCmDollars.getString(65542), DCmDollars.getBodyFont(),
                MainGameCanvas.getCanvasWidth() - 16);
        costIcon = new Sprite();
        DCmDollars.getSprite(196681, true).copyTo(costIcon);
        // The cost number uses the shared font, as the plan prices and achievement rewards do.
        costNumber = new NumberLabel(price, 1);
        costNumber.setFont(getSharedFont());
        costNumber.setAnchor(3);
        setPanelType(5);
    }

    /**
     * Builds a price panel (type 6) from the caller's text plus a cost row.
     */
    public static void showPricePanel(String title, String text, int price) {
        rowCount = 0;
        titleText = title;
        rowLabels = TextBox.wrap(text, DCmDollars.getBodyFont(), MainGameCanvas.getCanvasWidth() - 16);
        costIcon = new Sprite();
        DCmDollars.getSprite(196681, true).copyTo(costIcon);
        costNumber = new NumberLabel(price, 1);
        costNumber.setFont(getSharedFont());
        costNumber.setAnchor(3);
        setPanelType(6);
    }

    /**
     * Builds a toggle panel (type 7) showing one of two strings depending on checked, plus a cost
     * row.
     */
    public static void showTogglePanel(String title, int price, boolean checked) {
        rowCount = 0;
        titleText = title;
        String value;
        if (checked) {
            value = DCmDollars.getString(65541);
        } else {
            value = DCmDollars.getString(65540);
        }
        rowLabels = TextBox.wrap(value, DCmDollars.getBodyFont(), MainGameCanvas.getCanvasWidth() - 16);
        costIcon = new Sprite();
        DCmDollars.getSprite(196681, true).copyTo(costIcon);
        costNumber = new NumberLabel(price, 1);
        costNumber.setFont(getSharedFont());
        costNumber.setAnchor(3);
        setPanelType(7);
    }

    /**
     * A style of -1 with null text stores no value for the row. Only the label and sprites are
     * set.
     */
    private static void setPanelEntry(int index, String label, int value, int style,
                                      String text, int icon, int background) {
        // An icon or background of -1 leaves that row slot as it was.
        if (icon != -1) {
            rowIcons[index] = new Sprite();
            DCmDollars.getSprite(icon, true).copyTo(rowIcons[index]);
        }
        rowLabels[index] = label;
        if (rowFont == null) {
            rowFont = new NumberFont(131159, true);
        }
        if (background != -1) {
            rowBackgrounds[index] = new Sprite();
            DCmDollars.getSprite(background, true).copyTo(rowBackgrounds[index]);
        }
        // A text value is stored whatever the style.
        if (text == null) {
            if (style != -1) {
                rowNumbers[index] = new NumberLabel(value, style);
                rowNumbers[index].setFont(rowFont);
                rowNumbers[index].setAnchor(24);
                return;
            }
        } else {
            rowValues[index] = text;
        }
    }

    /**
     * Loads one summary step per call until the summary is ready. On the call where loading
     * finishes, it totals the town once; later calls do nothing until closeSummary clears
     * summaryReady.
     */
    public static void updateSummary(TileMapScene screen) {
        if (!summaryReady) {
            loadSummaryStep(false);
            if (summaryReady) {
                SpriteList list = screen.getSprites();
                summaryTownName = Game.getTownName();
                int buildingTotal = 0;
                System.out.println("getPlotCount() " + TileMap.lotCount);
                // The lot total starts at lotCount times the lot price, then each category 3 item
                // adds its value. Example: 3 lots at 500 start the total at 1500.
                int lotTotal = TileMap.lotCount * Game.getLotPrice();
                // Categories 1, 2 and 4 add to the building total when they are not blocked, and
                // category 3 adds to the lots and decorations. The last number is the sum of
                // money, buildings and lots.
                for (int i = list.count - 1; i >= 0; i--) {
                    Actor item = list.items[i];
                    switch (item.getType()) {
                        case 1:
                        case 2:
                        case 4:
                            // An item counts when it is not idle and either has a plan index or is
                            // not inactive.
                            if (item.getPlanIndex() != -1 && !item.isIdle()) {
                                buildingTotal += item.getValue();
                            } else if (!item.isInactive() && !item.isIdle()) {
                                buildingTotal += item.getValue();
                            }
                            break;
                        case 3:
                            lotTotal += item.getValue();
                            break;
                        default:
                            break;
                    }
                }
                // Example: money 1000, buildings 4000 and lots 1500 show a sum of 6500.
                int money = Game.getMoney();
                summaryNumbers[0].setValue(money);
                summaryNumbers[1].setValue(buildingTotal);
                summaryNumbers[2].setValue(lotTotal);
                summaryNumbers[3].setValue(money + buildingTotal + lotTotal);
            }
        }
    }

    /** Drops the summary (game states 52/30); it loads again step by step. */
    public static void closeSummary() {
        summaryTitle = null;
        summaryTownName = null;
        summaryLabels = null;
        summaryFont = null;
        if (summaryNumbers != null) {
            for (int i = 0; i < summaryNumbers.length; i++) {
                if (summaryNumbers[i] != null) {
                    summaryNumbers[i] = null;
                }
            }
            summaryNumbers = null;
        }
        if (summaryRows != null) {
            for (int i = 0; i < summaryRows.length; i++) {
                if (summaryRows[i] != null) {
                    summaryRows[i].release();
                    summaryRows[i] = null;
                }
            }
            summaryRows = null;
        }
        // With every step flag cleared, the next loadSummaryStep calls rebuild all the pieces.
        summaryPositioned = false;
        summaryNameLoaded = false;
        summaryBuilt = false;
        summaryY = 0;
        summaryStep = 0;
        summaryReady = false;
        System.gc();
    }

    /**
     * Advances the plan screen load by one step per call until the screen is ready.
     */
    public static void ensurePlanScreen() {
        if (!planScreenReady) {
            loadPlanStep(false);
        }
    }

    /** Drops the plan screen (game states 51/29); it loads again step by step. */
    public static void closePlanScreen() {
        incomeLabel = null;
        xpLabel = null;
        capacityLabel = null;
        planNumberFont = null;
        planFrames = null;
        incomeIcon = null;
        xpIcon = null;
        capacityIcon = null;
        priceIcon = null;
        timeIcon = null;
        planTitle = null;
        planNames = null;
        planGainNumbers = null;
        planXpNumbers = null;
        planCapacityNumbers = null;
        planPriceNumbers = null;
        planDurations = null;
        planDurationUnits = null;
        footerSprite = null;
        // Clearing these flags and planBuildIndex makes the next load start again from the
        // graphics step and row 0.
        planGraphicsLoaded = false;
        planTableBuilt = false;
        planArrowsReady = false;
        planBuildIndex = 0;
        planStep = 0;
        planScreenReady = false;
        System.gc();
    }

    /**
     * Recomputes the gain, capacity and price of all nine plans for the item's tier and bonus,
     * leaving the XP labels as built. The plan rows must already be built.
     */
    public static void refreshPlanNumbers(Actor item) {
        if (item != null) {
            int tier = item.getTier();
            for (int i = 0; i < planTable.length; i++) {
                int gain = computeGain(i, tier, item.getBonus());
                planGainNumbers[i].setValue(gain);
                short slots = tierTable[tier][0];
                planCapacityNumbers[i].setValue(slots);
                int price = computePlanPrice(i, tier);
                planPriceNumbers[i].setValue(price);
            }
        }
    }

    /**
     * Turns input into request flags. For actionType 3, one of eight commands sets
     * commandRequested, 7 or 5 set backRequested, and 11 in mode 2 sets modeCommandRequested. For
     * actionType 0, key 53 (Canvas.KEY_NUM5) sets commandRequested when the left soft key holds
     * one of the same eight commands.
     */
    public static void checkShortcut(int command, int actionType, int key) {
        if (actionType == 3) {
            if (command == 20 || command == 45 || command == 2 || command == 0 || command == 41 || command == 49
                    || command == 42 || command == 43) {
                commandRequested = true;
                return;
            }
            if (command != 1 || !Game.hasTouch()) {
                if (command == 7 || command == 5) {
                    backRequested = true;
                    return;
                }
                if (command == 11 && Game.mode == 2) {
                    modeCommandRequested = true;
                    return;
                }
            }
        } else {
            int selected;
            if (actionType == 0 && key == 53
                    && ((selected = MainGameCanvas.getSoftKeyLeftAction()) == 20 || selected == 45 || selected == 2
                    || selected == 0 || selected == 41 || selected == 49 || selected == 42 || selected == 43)) {
                commandRequested = true;
            }
        }
    }

    public static Sprite loadSprite(int id) {
        return DCmDollars.getSprite(id, true);
    }

    /**
     * Reads again every string this class caches: number fonts, header, title box, achievements
     * title, each card's wrapped text, title and labels, and the claim text. setMoney runs last
     * with the current value so the money font is prepared again, which requires layout to have
     * created moneyNumber.
     */
    public static void reloadTexts() {
        NumberFont.reloadAll();
        loadHeader();
        loadTitleBox();
        achievementsTitle = DCmDollars.getString(65550);
        if (achievements != null) {
            for (int i = 0; i < achievements.length; i++) {
                Achievement entry = achievements[i];
                entry.lines = TextBox.wrap(DCmDollars.getString(entry.textId), DCmDollars.getBodyFont(),
                        Achievement.boxWidth - 2 * Achievement.marginX);
                entry.title = DCmDollars.getString(entry.textId);
                Achievement.progressLabel = DCmDollars.getString(65552);
                Achievement.buttonLabel = DCmDollars.getString(65595);
                Achievement.rewardLabel = DCmDollars.getString(65551);
                // The button is the label width plus 16.
                Achievement.buttonWidth = TextBox.stringWidth(DCmDollars.getBodyFont(), Achievement.buttonLabel) + 16;
                entry.updateLabel();
            }
        }
        claimText = DCmDollars.getString(65554);
        setMoney(moneyNumber.value);
    }

    public static String getString(int id) {
        return DCmDollars.getString(id);
    }

    public static boolean isHeaderStale() {
        return headerStale;
    }

    public static int getHeaderWidth() {
        return headerWidth;
    }

    public static int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * Measures the header as the wider of the title-font line and the small-font line, plus twice
     * the width of box 4. It also clears headerStale.
     */
    public static void loadHeader() {
        headerBox = DCmDollars.getSprite(131149, true);
        headerLine1 = DCmDollars.getString(-2);
        headerLine2 = DCmDollars.getString(-2);
        Object[] fonts = DCmDollars.getTitleFont();
        int width = TextBox.stringWidth(fonts, headerLine1);
        int line2Width = TextBox.stringWidth(DCmDollars.getSmallFont(), headerLine2);
        if (width > line2Width) {
            line2Width = width;
        }
        headerWidth = line2Width + 2 * headerBox.getBox(4)[2];
        headerHeight = headerBox.getHeight();
        headerStale = false;
    }

    /**
     * Stretches the header box to headerWidth and centers the first line in box 2 and the second
     * line in box 3, both horizontally and vertically.
     */
    public static void drawHeader(Graphics gfx, int x, int y) {
        drawNineSlice(headerBox, x, y, headerWidth);
        int[] line1Box = headerBox.getBox(2);
        int[] line2Box = headerBox.getBox(3);
        Object[] fonts = DCmDollars.getTitleFont();
        int centerX = x + headerWidth / 2;
        TextBox.drawString(fonts, gfx, headerLine1, centerX,
                y + line1Box[1] + (line1Box[3] >> 1) - (TextBox.fontHeight(fonts) >> 1), 17);
        fonts = DCmDollars.getSmallFont();
        TextBox.drawString(fonts, gfx, headerLine2, centerX,
                y + line2Box[1] + (line2Box[3] >> 1) - (TextBox.fontHeight(fonts) >> 1), 17);
    }

    public static void loadTitleBox() {
        if (titleBoxSprite == null) {
            titleBoxSprite = DCmDollars.getSprite(131149, true);
        }
        titleLabel = DCmDollars.getString(65563);
        titleWidth = TextBox.stringWidth(DCmDollars.getTitleFont(), titleLabel);
    }

    /**
     * Sizes the box to the wider of the title label and the number, adds the width of box 4 once,
     * and centers the box on x. The number's width is the return value of drawNumber, called with
     * measure mode on, and measure mode is turned off before drawing.
     */
    public static void drawTitleBox(Graphics gfx, int x, int y, NumberFont font, int value) {
        NumberFont.setMeasureMode(true);
        int valueWidth = font.drawNumber(value, 0, 0, 3);
        NumberFont.setMeasureMode(false);
        int width;
        if (titleWidth > valueWidth) {
            width = titleWidth;
        } else {
            width = valueWidth;
        }
        width += titleBoxSprite.getBox(4)[2];
        drawNineSlice(titleBoxSprite, x - (width >> 1), y, width);
        int[] labelBox = titleBoxSprite.getBox(2);
        int[] valueBox = titleBoxSprite.getBox(3);
        Object[] fonts = DCmDollars.getTitleFont();
        TextBox.drawString(fonts, gfx, titleLabel, x,
                y + labelBox[1] + (labelBox[3] >> 1) - (TextBox.fontHeight(fonts) >> 1), 17);
        font.paint(x, y + valueBox[1] + (valueBox[3] >> 1));
    }

    /**
     * Uses four separate copies of one sprite so each arrow background can show its own frame.
     * Each copy restarts its animation and the timers are cleared. scrollBarHeight comes from box
     * 0 or the sprite height, and scrollStep is the duration of frame 1, which is how long frame 1
     * stays after a scroll step.
     */
    private static void initScrollSprites() {
        if (scrollSpriteUp == null) {
            scrollSpriteUp = new Sprite();
            DCmDollars.getSprite(131119, true).copyTo(scrollSpriteUp);
        }
        if (scrollSpriteDown == null) {
            scrollSpriteDown = new Sprite();
            DCmDollars.getSprite(131119, true).copyTo(scrollSpriteDown);
        }
        if (scrollSpriteLeft == null) {
            scrollSpriteLeft = new Sprite();
            DCmDollars.getSprite(131119, true).copyTo(scrollSpriteLeft);
        }
        if (scrollSpriteRight == null) {
            scrollSpriteRight = new Sprite();
            DCmDollars.getSprite(131119, true).copyTo(scrollSpriteRight);
        }
        scrollSpriteUp.play(0, 1, false);
        scrollSpriteDown.play(0, 1, false);
        scrollSpriteLeft.play(0, 1, false);
        scrollSpriteRight.play(0, 1, false);
        scrollUpTimer = 0;
        scrollDownTimer = 0;
        scrollLeftTimer = 0;
        scrollRightTimer = 0;
        int[] box = scrollSpriteUp.getBox(0);
        if (box != null) {
            scrollBarHeight = box[3];
        } else {
            scrollBarHeight = scrollSpriteUp.getHeight();
        }
        scrollStep = Sprite.getFrameDuration(scrollSpriteUp.getAnimation(), 1);
    }

    /**
     * Turns on horizontal arrows for an index between 0 and max. With aroundCenter, each arrow
     * sits 12 pixels plus half its width outside a span of spanWidth centered on centerX.
     * Otherwise each arrow sits in the middle of the margin beside spanWidth; example: width 240
     * and span 160 leave margins of 40, putting the arrows at 20 and 220.
     */
    static void initScrollBars(int centerX, int rowY, int spanWidth, int index, int max, boolean aroundCenter) {
        initScrollSprites();
        horizontalArrows = true;
        horizontalIndex = index;
        horizontalMax = max;
        if (leftArrowSprite == null) {
            leftArrowSprite = DCmDollars.getSprite(131158, true);
        }
        if (rightArrowSprite == null) {
            rightArrowSprite = DCmDollars.getSprite(131122, true);
        }
        if (aroundCenter) {
            leftArrowX = centerX - spanWidth / 2 - 8 - 4 - leftArrowSprite.getWidth() / 2;
            rightArrowX = centerX + spanWidth / 2 + 8 + 4 + rightArrowSprite.getWidth() / 2;
        } else {
            int w = MainGameCanvas.getCanvasWidth();
            int margin = (w - spanWidth) / 2;
            leftArrowX = margin / 2;
            rightArrowX = w - margin / 2;
        }
        leftArrowY = rowY;
        rightArrowY = rowY;
    }

    public static void clearScrollFlags() {
        horizontalArrows = false;
        verticalArrows = false;
    }

    /**
     * Each step moves the index and shows frame 1 for scrollStep milliseconds. It does not check
     * bounds, so callers test them first.
     */
    private static void scrollUpStep() {
        if (verticalArrows) {
            verticalIndex--;
            scrollSpriteUp.setFrame(1);
            scrollUpTimer = scrollStep;
        }
    }

    private static void scrollDownStep() {
        if (verticalArrows) {
            verticalIndex++;
            scrollSpriteDown.setFrame(1);
            scrollDownTimer = scrollStep;
        }
    }

    static void scrollLeftStep() {
        // Acts only while horizontal arrows are on; the index moves without a bound check.
        if (horizontalArrows) {
            horizontalIndex--;
            scrollSpriteLeft.setFrame(1);
            scrollLeftTimer = scrollStep;
        }
    }

    static void scrollRightStep() {
        if (horizontalArrows) {
            horizontalIndex++;
            scrollRightTimer = scrollStep;
            scrollSpriteRight.setFrame(1);
        }
    }

    /**
     * Counts down each running timer by dt. When one reaches zero, that arrow's animation restarts
     * from frame 0.
     */
    static void tickScrollTimers(int dt) {
        if (horizontalArrows) {
            if (scrollLeftTimer > 0 && (scrollLeftTimer -= dt) <= 0) {
                scrollLeftTimer = 0;
                scrollSpriteLeft.play(0, 1, false);
            }
            if (scrollRightTimer > 0 && (scrollRightTimer -= dt) <= 0) {
                scrollRightTimer = 0;
                scrollSpriteRight.play(0, 1, false);
            }
        }
        if (verticalArrows) {
            if (scrollUpTimer > 0 && (scrollUpTimer -= dt) <= 0) {
                scrollUpTimer = 0;
                scrollSpriteUp.play(0, 1, false);
            }
            if (scrollDownTimer > 0 && (scrollDownTimer -= dt) <= 0) {
                scrollDownTimer = 0;
                scrollSpriteDown.play(0, 1, false);
            }
        }
    }

    /**
     * An arrow is drawn while more items lie in its direction or its timer is still running, so an
     * arrow that has just reached the end stays visible briefly. Each background is stretched to
     * the arrow width plus 8 and centered on it, and vertical arrows move 5 pixels toward the
     * middle.
     */
    static void drawScrollBars(GraphicsContext graphics) {
        if (horizontalArrows || verticalArrows) {
            Graphics gfx = graphics.getGraphics();
            if (horizontalArrows) {
                if (horizontalIndex > 0 || scrollLeftTimer > 0) {
                    drawNineSlice(scrollSpriteLeft, leftArrowX - leftArrowSprite.getWidth() / 2 - 4,
                            leftArrowY - scrollBarHeight / 2, 8 + leftArrowSprite.getWidth());
                    leftArrowSprite.draw(gfx, leftArrowX, leftArrowY);
                }
                if (horizontalIndex < horizontalMax || scrollRightTimer > 0) {
                    drawNineSlice(scrollSpriteRight, rightArrowX - rightArrowSprite.getWidth() / 2 - 4,
                            rightArrowY - scrollBarHeight / 2, 8 + rightArrowSprite.getWidth());
                    rightArrowSprite.draw(gfx, rightArrowX, rightArrowY);
                }
            }
            if (verticalArrows) {
                if (verticalIndex > 0 || scrollUpTimer > 0) {
                    int boxY = upArrowY - scrollBarHeight / 2;
                    boxY += 5;
                    drawNineSlice(scrollSpriteUp, upArrowX - upArrowSprite.getWidth() / 2 - 4, boxY,
                            8 + upArrowSprite.getWidth());
                    int arrowY = upArrowY;
                    arrowY += 5;
                    upArrowSprite.draw(gfx, upArrowX, arrowY);
                }
                if (verticalIndex < verticalMax || scrollDownTimer > 0) {
                    int boxY = downArrowY - scrollBarHeight / 2;
                    boxY -= 5;
                    drawNineSlice(scrollSpriteDown, downArrowX - downArrowSprite.getWidth() / 2 - 4, boxY,
                            8 + downArrowSprite.getWidth());
                    int arrowY = downArrowY;
                    arrowY -= 5;
                    downArrowSprite.draw(gfx, downArrowX, arrowY);
                }
            }
        }
    }

    // Draws the bar clipped to value / max of its width.
    static void drawProgressBar(Sprite sprite, int x, int y, int width, int value, int max) {
        GraphicsContext graphics = MainGameCanvas.getGraphicsContext();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Locals keep the caller's clip because drawNineSlice calls saveClip again and overwrites
        // the shared saved rectangle.
        saveClip(graphics);
        // Example: width 94, value 30 and max 60 leave 94 * 30 / 60 = 47 pixels visible. max must
        // not be 0.
        clipHorizontal(graphics, x, width * value / max);
        drawNineSlice(sprite, x, y, width);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Draws a horizontally stretched three-part box; the center part is tiled.
    static void drawNineSlice(Sprite sprite, int x, int y, int width) {
        GraphicsContext graphics = MainGameCanvas.getGraphicsContext();
        saveClip(graphics);
        // A quick clip test skips boxes that lie fully outside the clip; the clip is restored in
        // either case.
        boolean visible = clipRect(graphics, x, y, width, sprite.getHeight());
        restoreClip(graphics);
        if (!visible) {
            return;
        }
        // Slicing geometry always comes from frame 0, and the current frame is restored
        // afterwards. Box 0 gives the center slice and box 1 the body bounds; without box 1, the
        // whole sprite counts as the bounds, with no padding.
        int frame = sprite.getFrame();
        sprite.setFrame(0);
        int[] sliceBox = sprite.getBox(0);
        int[] boundsBox = sprite.getBox(1);
        sprite.setFrame(frame);
        int boundsX;
        int boundsY;
        int boundsW;
        int padLeft;
        int padRight;
        if (boundsBox == null) {
            boundsX = -sprite.getPivotX();
            boundsY = -sprite.getPivotY();
            boundsW = sprite.getWidth();
            padLeft = 0;
            padRight = 0;
        } else {
            boundsX = boundsBox[0];
            boundsY = boundsBox[1];
            boundsW = boundsBox[2];
            padLeft = sprite.getPivotX() + boundsX;
            padRight = sprite.getWidth() - padLeft - boundsW;
        }
        int centerX;
        int centerW;
        if (sliceBox != null) {
            centerX = sliceBox[0];
            centerW = sliceBox[2];
        } else {
            // Without a slice box, the bounds are split into thirds and the remainder goes to the
            // center; bounds of 31 give a center width of 11.
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            int third = boundsW / 3;
            centerX = boundsX + third - sprite.getPivotX();
            centerW = third + boundsW % 3;
        }
        int leftW = centerX - boundsX;
        int rightW = boundsX + boundsW - (centerX + centerW);
        int innerW;
        // A target narrower than both ends widens until the ends fit and moves left by half the
        // overflow so it stays centered. Example: ends of 10 and 10 with width 15 give innerW -5,
        // so the width becomes 20 and x moves by -2.
        if ((innerW = width - leftW - rightW) < 0) {
            width -= innerW;
            x += innerW / 2;
            innerW = 0;
        }
        int tiles = 1;
        int tileW = innerW;
        // The center is tiled in steps of centerW, rounding up; innerW 35 with centerW 10 gives 4
        // tiles.
        if (innerW > centerW) {
            tileW = centerW;
            tiles = innerW / centerW + (innerW % centerW > 0 ? 1 : 0);
        }
        int tileX = x + leftW;
        int i = 0;
        while (i < tiles) {
            // Before the last tile, the clip is narrowed to the inner span, so the tile clip set
            // next is cut at the inner edge. restoreClip then returns to the clip saved on entry.
            if (i == tiles - 1) {
                clipHorizontal(graphics, x + leftW, innerW);
            }
            clipHorizontal(graphics, tileX, tileW);
            // Painting at tileX - centerX places the start of the center slice at tileX.
            sprite.paint(tileX - centerX, y - boundsY);
            restoreClip(graphics);
            i++;
            tileX += tileW;
        }
        restoreClip(graphics);
        // The left end is clipped to its width plus padding and painted so the body's left bound
        // lands at x.
        if (clipHorizontal(graphics, x - padLeft, leftW + padLeft)) {
            sprite.paint(x - boundsX, y - boundsY);
        }
        restoreClip(graphics);
        // The right end is painted so the body's right bound lands at x + width; the expression
        // reduces to x - boundsX - boundsW + width.
        if (clipHorizontal(graphics, x + width - rightW, rightW + padRight)) {
            sprite.paint(x - boundsX - boundsW + rightW + width - rightW, y - boundsY);
        }
        restoreClip(graphics);
    }

    /**
     * Number of slots, which is 10 after allocateSlices.
     */
    public static int getSliceCount() {
        return sliceBoxes.length;
    }

    /**
     * Allocates ten slicing slots, so it must run before registerSlice.
     */
    public static void allocateSlices() {
        sliceBoxes = new int[10];
        sliceCenterX = new short[10];
        sliceCenterY = new short[10];
        sliceCenterW = new short[10];
        sliceCenterH = new short[10];
        sliceBoundsX = new short[10];
        sliceBoundsY = new short[10];
        sliceBoundsW = new short[10];
        sliceBoundsH = new short[10];
        sliceLeft = new short[10];
        sliceRight = new short[10];
        sliceTop = new short[10];
        sliceBottom = new short[10];
        slicePadLeft = new short[10];
        slicePadRight = new short[10];
        slicePadTop = new short[10];
        slicePadBottom = new short[10];
    }

    /**
     * Measures frame 0 of the sprite in both axes, as drawNineSlice does for the horizontal axis,
     * and stores the result in slot index for drawSlicedSprite. The sprite is left on frame 0, and
     * every value is stored as a short.
     */
    public static int registerSlice(Sprite sprite, boolean rightCol, boolean bottomRow, int index) {
        sprite.setFrame(0);
        int[] box0 = sprite.getBox(0);
        int[] box1 = sprite.getBox(1);
        int baseX;
        int baseY;
        int baseW;
        int baseH;
        int padLeft;
        int padRight;
        int padTop;
        int padBottom;
        if (box1 == null) {
            baseX = -sprite.getPivotX();
            baseY = -sprite.getPivotY();
            baseW = sprite.getWidth();
            baseH = sprite.getHeight();
            padLeft = 0;
            padRight = 0;
            padTop = 0;
            padBottom = 0;
        } else {
            baseX = box1[0];
            baseY = box1[1];
            baseW = box1[2];
            baseH = box1[3];
            padLeft = sprite.getPivotX() + baseX;
            padTop = sprite.getPivotY() + baseY;
            padRight = sprite.getWidth() - padLeft - baseW;
            padBottom = sprite.getHeight() - padTop - baseH;
        }
        int centerX;
        int centerY;
        int centerW;
        int centerH;
        if (box0 != null) {
            centerX = box0[0];
            centerY = box0[1];
            centerW = box0[2];
            centerH = box0[3];
        } else {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            // Without a slice box, each axis is split into thirds, with the remainder added to the
            // center.
            int divW = baseW / 3;
            int divH = baseH / 3;
            centerX = baseX + divW - sprite.getPivotX();
            centerY = baseY + divH - sprite.getPivotY();
            centerW = divW + baseW % 3;
            centerH = divH + baseH % 3;
        }
        int left = centerX - baseX;
        int right = baseX + baseW - (centerX + centerW);
        int top = centerY - baseY;
        int bottom = baseY + baseH - (centerY + centerH);
        sliceCenterX[index] = (short) centerX;
        sliceCenterY[index] = (short) centerY;
        sliceCenterW[index] = (short) centerW;
        sliceCenterH[index] = (short) centerH;
        sliceBoundsX[index] = (short) baseX;
        sliceBoundsY[index] = (short) baseY;
        sliceBoundsW[index] = (short) baseW;
        sliceBoundsH[index] = (short) baseH;
        sliceLeft[index] = (short) left;
        sliceRight[index] = (short) right;
        sliceTop[index] = (short) top;
        sliceBottom[index] = (short) bottom;
        slicePadLeft[index] = (short) padLeft;
        slicePadRight[index] = (short) padRight;
        slicePadTop[index] = (short) padTop;
        slicePadBottom[index] = (short) padBottom;
        return index;
    }

    /**
     * Draws a sprite stretched in both directions using the geometry registered at index. Unlike
     * drawNineSlice, a target smaller than the borders is not widened; the inner size clamps to 0.
     * The center is tiled first, then the four corners are drawn, then the top, bottom, left and
     * right edges are tiled in center-slice steps.
     */
    public static void drawSlicedSprite(GraphicsContext graphics, Sprite sprite, boolean flipped,
                                        int index, int x, int y, int targetW, int targetH) {
        short centerX = sliceCenterX[index];
        short centerY = sliceCenterY[index];
        short centerW = sliceCenterW[index];
        short centerH = sliceCenterH[index];
        short boundsX = sliceBoundsX[index];
        short boundsY = sliceBoundsY[index];
        short boundsW = sliceBoundsW[index];
        short boundsH = sliceBoundsH[index];
        short left = sliceLeft[index];
        short right = sliceRight[index];
        short top = sliceTop[index];
        short bottom = sliceBottom[index];
        short padLeft = slicePadLeft[index];
        short padRight = slicePadRight[index];
        short padTop = slicePadTop[index];
        short padBottom = slicePadBottom[index];

        saveClip(graphics);
        boolean visible = clipRect(graphics, x, y, targetW, targetH);
        restoreClip(graphics);
        if (!visible) {
            return;
        }

        int innerW = targetW - left - right;
        int innerH = targetH - top - bottom;
        if (innerW < 0) {
            innerW = 0;
        }
        if (innerH < 0) {
            innerH = 0;
        }

        int tilesX = 1;
        int tilesY = 1;
        int tileW = innerW;
        int tileH = innerH;
        if (innerW > centerW) {
            tileW = centerW;
            tilesX = innerW / centerW + (innerW % centerW > 0 ? 1 : 0);
        }
        if (innerH > centerH) {
            tileH = centerH;
            tilesY = innerH / centerH + (innerH % centerH > 0 ? 1 : 0);
        }

        // Center tiles
        int vy = y + top;
        for (int r = 0; r < tilesY; ++r) {
            int hx = x + left;
            for (int c = 0; c < tilesX; ++c) {
                // In the last column or row, the clip is first narrowed to the inner area so the
                // tile clip set next ends at the inner edge.
                if (c == tilesX - 1) {
                    clipHorizontal(graphics, x + left, innerW);
                }
                if (r == tilesY - 1) {
                    clipVertical(graphics, y + top, innerH);
                }
                clipRect(graphics, hx, vy, tileW, tileH);
                sprite.paint(hx - centerX, vy - centerY);
                restoreClip(graphics);
                hx += tileW;
            }
            restoreClip(graphics);
            vy += tileH;
        }

        // Corner pieces
        if (clipRect(graphics, x - padLeft, y - padTop, left + padLeft, top + padTop)) {
            sprite.paint(x - boundsX, y - boundsY);
        }
        restoreClip(graphics);
        if (clipRect(graphics, x + left + innerW, y - padTop, right + padRight, top + padTop)) {
            sprite.paint(x - boundsX - boundsW + right + left + innerW, y - boundsY);
        }
        restoreClip(graphics);
        if (clipRect(graphics, x - padLeft, y + top + innerH, left + padLeft, bottom + padBottom)) {
            sprite.paint(x - boundsX, y - boundsY - boundsH + bottom + top + innerH);
        }
        restoreClip(graphics);
        if (clipRect(graphics, x + left + innerW, y + top + innerH, right + padRight, bottom + padBottom)) {
            sprite.paint(x - boundsX - boundsW + right + left + innerW,
                    y - boundsY - boundsH + bottom + top + innerH);
        }
        restoreClip(graphics);

        // Top edge
        int tx = x + left;
        int ty = y - padTop;
        for (int c = 0; c < tilesX; ++c) {
            if (c == tilesX - 1) {
                clipHorizontal(graphics, x + left, innerW);
            }
            clipRect(graphics, tx, ty, tileW, top + padTop);
            sprite.paint(tx - centerX, y - boundsY);
            restoreClip(graphics);
            tx += tileW;
        }
        restoreClip(graphics);

        // Bottom edge
        tx = x + left;
        ty = y + top + innerH;
        for (int c = 0; c < tilesX; ++c) {
            if (c == tilesX - 1) {
                clipHorizontal(graphics, x + left, innerW);
            }
            clipRect(graphics, tx, ty, tileW, bottom + padBottom);
            sprite.paint(tx - centerX, ty - boundsY - boundsH + bottom);
            restoreClip(graphics);
            tx += tileW;
        }
        restoreClip(graphics);

        // Left edge
        tx = x - padLeft;
        ty = y + top;
        for (int r = 0; r < tilesY; ++r) {
            if (r == tilesY - 1) {
                clipVertical(graphics, y + top, innerH);
            }
            clipRect(graphics, tx, ty, left + padLeft, tileH);
            sprite.paint(x - boundsX, ty - centerY);
            restoreClip(graphics);
            ty += tileH;
        }
        restoreClip(graphics);

        // Right edge
        tx = x + left + innerW;
        ty = y + top;
        for (int r = 0; r < tilesY; ++r) {
            if (r == tilesY - 1) {
                clipVertical(graphics, y + top, innerH);
            }
            clipRect(graphics, tx, ty, right + padRight, tileH);
            sprite.paint(tx - boundsX - boundsW + right, ty - centerY);
            restoreClip(graphics);
            ty += tileH;
        }
        restoreClip(graphics);
    }

    public static String formatMessage(String template, String[] values) {
        return MainGameCanvas.formatMessage(template, values);
    }

    /**
     * Replaces only the first %U, and a template without %U comes back unchanged. Example: "Lvl %U
     * of %U" with "5" gives "Lvl 5 of %U".
     */
    public static String replaceFirstUnit(String template, String unit) {
        int markerIndex = template.indexOf("%U");
        if (markerIndex >= 0) {
            template = (template.substring(0, markerIndex) + unit + template.substring(markerIndex + "%U".length()));
        }
        return template;
    }

    /**
     * Same as replaceFirstUnit with an int. Example: "%U coins" with 40 gives "40 coins".
     */
    public static String replaceUnitWithInt(String template, int unit) {
        int markerIndex = template.indexOf("%U");
        if (markerIndex >= 0) {
            template = (template.substring(0, markerIndex) + unit + template.substring(markerIndex + "%U".length()));
        }
        return template;
    }

    /**
     * Rebuilds the bar and HUD layout in one pass, turns off the arrows and measures the header
     * again. It resets the summary and plan screen flags so both load again, releases the shop and
     * the level screen, and reloads the HUD numbers from Game.
     */
    public static void resetAll() {
        layout(true);
        clearScrollFlags();
        loadHeader();
        summaryPositioned = false;
        summaryNameLoaded = false;
        summaryBuilt = false;
        summaryY = 0;
        summaryStep = 0;
        summaryReady = false;
        footerSprite = null;
        planGraphicsLoaded = false;
        planTableBuilt = false;
        planArrowsReady = false;
        planBuildIndex = 0;
        planStep = 0;
        planScreenReady = false;
        releaseShop();
        closeLevelScreen();
        refreshHudValues();
    }

    /**
     * Requires layout to have created the HUD labels.
     */
    public static void refreshHudValues() {
        levelNumber.setValue(Game.getLevel());
        setMoney(Game.getMoney());
        setXp(Game.getXp(), Game.getLevelStartXp(), Game.getLevelEndXp());
    }

    public static boolean isSummaryReady() {
        return summaryReady;
    }

    public static int getSummaryStep() {
        return summaryStep;
    }

    public static int getSummaryStepCount() {
        return summaryStepCount;
    }

    /**
     * Stores the scene and the summary row height, then the step count. Counting mode returns 8
     * (one title step, six layout steps, one final step), and summaryStepCount keeps 7.
     */
    public static void initSummary(TileMapScene screen) {
        summaryScreen = screen;
        if (0 > TextBox.fontHeight(DCmDollars.getSmallFont())) {
            maxTextHeight = 0;
        } else {
            maxTextHeight = TextBox.fontHeight(DCmDollars.getSmallFont());
        }
        int height = DCmDollars.getSprite(131143, true).getHeight();
        if (height > maxTextHeight) {
            maxTextHeight = height;
        }
        summaryStepCount = loadSummaryStep(true) - 1;
    }

    // Loads one resource per call; with countOnly it returns the number of steps.
    private static int loadSummaryStep(boolean countOnly) {
        if (!countOnly) {
            summaryStep++;
        }
        // The first call loads the title and number font, the next six run loadSummaryLayoutStep
        // until summaryBuilt is set, and the eighth sets summaryReady. At that point summaryStep
        // reads 8.
        int i = 0;
        if (countOnly) {
            i++;
        } else if (summaryTitle == null) {
            summaryTitle = DCmDollars.getString(65564);
            summaryFont = new NumberFont(196633, true);
            return 0;
        }
        if (countOnly) {
            i += loadSummaryLayoutStep(true);
        } else if (!summaryBuilt) {
            loadSummaryLayoutStep(false);
            return 0;
        }
        if (countOnly) {
            i++;
            return i;
        }
        summaryReady = true;
        return 0;
    }

    /**
     * Each call does the next missing piece in order: position, town name, labels, row sprites,
     * number labels, and finally marks the layout built.
     */
    private static int loadSummaryLayoutStep(boolean countOnly) {
        int w = MainGameCanvas.getCanvasWidth();
        int h = MainGameCanvas.getCanvasHeight();
        int count = 0;
        if (countOnly) {
            count++;
        } else if (!summaryPositioned) {
            // The width is 29/30 of the screen, and the height fits four rows and three 4 pixel
            // gaps. The block is centered in the space below a title of 8 plus one title line.
            // Example: screen height 320, title 16 and rows of 20 give a height of 92 and y = (320
            // + 24 - 92) / 2 = 126.
            summaryWidth = w * 29 / 30;
            summaryHeight = 4 * maxTextHeight + 12;
            summaryY = (h + 8 + TextBox.fontHeight(DCmDollars.getTitleFont()) - summaryHeight) / 2;
            summaryPositioned = true;
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (!summaryNameLoaded) {
            summaryTownName = Game.getTownName();
            summaryNameLoaded = true;
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (summaryLabels == null) {
            summaryLabels = new String[4];
            summaryLabels[0] = DCmDollars.getString(65568);
            summaryLabels[1] = DCmDollars.getString(65569);
            summaryLabels[2] = DCmDollars.getString(65570);
            summaryLabels[3] = DCmDollars.getString(65566);
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (summaryRows == null) {
            summaryRows = new Sprite[4];
            summaryRows[0] = new Sprite();
            DCmDollars.getSprite(131143, true).copyTo(summaryRows[0]);
            summaryRows[1] = new Sprite();
            DCmDollars.getSprite(196675, true).copyTo(summaryRows[1]);
            summaryRows[2] = new Sprite();
            DCmDollars.getSprite(196654, true).copyTo(summaryRows[2]);
            summaryRows[3] = new Sprite();
            DCmDollars.getSprite(196613, true).copyTo(summaryRows[3]);
            // drawSummary spaces the rows using the height of the first row sprite.
            summaryRowHeight = summaryRows[0].getHeight();
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (summaryNumbers == null) {
            summaryNumbers = new NumberLabel[4];
            for (int i = 0; i < summaryNumbers.length; i++) {
                // The numbers start at 100 until updateSummary sets the real values.
                summaryNumbers[i] = new NumberLabel(100, 1);
                summaryNumbers[i].setAnchor(24);
                summaryNumbers[i].setFont(summaryFont);
            }
            return 0;
        }
        if (countOnly) {
            count++;
            return count;
        }
        summaryBuilt = true;
        return 0;
    }

    /**
     * Rows start at summaryY, each one row high plus 4. Labels in the tiny font sit at the left
     * and numbers with anchor 24 sit 8 pixels from the row end, both centered in their row. The
     * town name goes one body line above the rows, with 8 more pixels in portrait.
     */
    public static void drawSummary(GraphicsContext graphics) {
        if (!summaryReady) {
            return;
        }
        TextBox.drawString(DCmDollars.getTitleFont(), graphics.getGraphics(), summaryTitle,
                MainGameCanvas.getCanvasWidth() / 2, 8, 17);
        Graphics gfx = graphics.getGraphics();
        int w = MainGameCanvas.getCanvasWidth();
        boolean landscape = Game.isLandscape();
        int x = (MainGameCanvas.getCanvasWidth() - summaryWidth) / 2;
        int top = summaryY;
        Object[] fonts = DCmDollars.getBodyFont();
        int centerX = w / 2;
        int nameY;
        if (landscape) {
            nameY = summaryY - TextBox.fontHeight(fonts);
        } else {
            nameY = summaryY - 8 - TextBox.fontHeight(fonts);
        }
        TextBox.drawString(fonts, gfx, summaryTownName, centerX, nameY, 17);
        int rowX = x;
        int rowY = top;
        if (summaryRows != null) {
            for (int i = 0; i < summaryRows.length; i++) {
                drawNineSlice(summaryRows[i], rowX, rowY, summaryWidth);
                rowY += summaryRowHeight + 4;
            }
        }
        Object[] tiny = DCmDollars.getTinyFont();
        int tinyHeight = TextBox.fontHeight(tiny);
        int labelX = x + 4;
        if (summaryLabels != null) {
            for (int i = 0; i < summaryLabels.length; i++) {
                int labelY = top + summaryRowHeight / 2 + i * (summaryRowHeight + 4) - tinyHeight / 2;
                TextBox.drawString(tiny, gfx, summaryLabels[i], labelX, labelY, 20);
            }
        }
        int numberX = x + summaryWidth - 8;
        if (summaryNumbers != null) {
            for (int i = 0; i < summaryNumbers.length; i++) {
                int numberY = top + summaryRowHeight / 2 + i * (summaryRowHeight + 4) - summaryFont.getHeight() / 2;
                summaryNumbers[i].paint(numberX, numberY);
            }
        }
    }

    /**
     * Sums getFrame over the type 4 sprites of the summary scene whose behavior is 1 or 4.
     * Requires initSummary to have run.
     */
    public static void computeTotalProduction() {
        int total = 0;
        SpriteList list = summaryScreen.getSprites();
        for (int i = list.count - 1; i >= 0; i--) {
            Actor item = list.items[i];
            if (item.getType() == 4 && (item.getBehavior() == 4 || item.getBehavior() == 1)) {
                total += item.getFrame();
            }
        }
        totalPlotted = total;
    }

    public static int getTotalPlotted() {
        return totalPlotted;
    }

    /**
     * Adds delta to the bonus of each type 1 sprite in the summary scene.
     */
    public static void addPlotted(int delta) {
        SpriteList list = summaryScreen.getSprites();
        for (int i = list.count - 1; i >= 0; i--) {
            Actor item = list.items[i];
            if (item.getType() == 1) {
                item.setBonusPercent(item.getBonus() + delta, false);
            }
        }
    }

    public static boolean isPlanScreenReady() {
        return planScreenReady;
    }

    public static int getPlanStep() {
        return planStep;
    }

    public static int getPlanStepCount() {
        return planStepCount;
    }

    /**
     * Counting mode returns 12 (one graphics step, nine row steps, one arrow step, one final
     * step), and planStepCount keeps 11.
     */
    public static void initPlanScreen() {
        planStepCount = loadPlanStep(true) - 1;
    }

    // Loads one part of the plan screen per call; with countOnly it returns the number of steps.
    private static int loadPlanStep(boolean countOnly) {
        if (!countOnly) {
            planStep++;
        }
        int i = 0;
        if (countOnly) {
            i++;
        } else if (!planGraphicsLoaded) {
            // The row height becomes the larger of the tallest row icon and the small font height.
            planIconWidth = DCmDollars.getSprite(131123, true).getWidth();
            planIconHeight = DCmDollars.getSprite(131123, true).getHeight();
            int width = DCmDollars.getSprite(131091, true).getWidth();
            int height = DCmDollars.getSprite(131091, true).getHeight();
            if (width > planIconWidth) {
                planIconWidth = width;
            }
            if (height > planIconHeight) {
                planIconHeight = height;
            }
            width = DCmDollars.getSprite(196617, true).getWidth();
            height = DCmDollars.getSprite(196617, true).getHeight();
            if (width > planIconWidth) {
                planIconWidth = width;
            }
            if (height > planIconHeight) {
                planIconHeight = height;
            }
            if (planIconHeight > TextBox.fontHeight(DCmDollars.getSmallFont())) {
                planRowHeight = planIconHeight;
            } else {
                planRowHeight = TextBox.fontHeight(DCmDollars.getSmallFont());
            }
            frameWidth = DCmDollars.getSprite(196674, true).getWidth();
            // Sprite 196674, the frame of plan 2, supplies the size and insets used for every plan
            // frame.
            frameHeight = DCmDollars.getSprite(196674, true).getHeight();
            int[] box = DCmDollars.getSprite(196674, true).getBox(2);
            // Insets fall back in a chain: the right inset takes the left, the footer left takes
            // the row left, and the footer right takes the row right. After that, a zero row inset
            // takes the footer value. Boxes 0 and 1 must exist.
            if (box != null) {
                rowInsetLeft = DCmDollars.getSprite(196674, true).getBox(2)[2];
            }
            rowInsetRight = rowInsetLeft;
            box = DCmDollars.getSprite(196674, true).getBox(3);
            if (box != null) {
                rowInsetRight = box[2];
            }
            footerInsetLeft = rowInsetLeft;
            box = DCmDollars.getSprite(196674, true).getBox(4);
            if (box != null) {
                footerInsetLeft = box[2];
            }
            footerInsetRight = rowInsetRight;
            box = DCmDollars.getSprite(196674, true).getBox(5);
            if (box != null) {
                footerInsetRight = box[2];
            }
            if (rowInsetLeft == 0) {
                rowInsetLeft = footerInsetLeft;
            }
            if (rowInsetRight == 0) {
                rowInsetRight = footerInsetRight;
            }
            // frameTitleY is the top of box 0, and frameBottomGap is the distance from the top of
            // box 1 to the frame bottom. The name and footer are placed with them.
            frameTitleY = DCmDollars.getSprite(196674, true).getBox(0)[1];
            frameBottomGap = frameHeight - DCmDollars.getSprite(196674, true).getBox(1)[1];
            incomeLabel = DCmDollars.getString(65600);
            xpLabel = DCmDollars.getString(65608);
            capacityLabel = DCmDollars.getString(65609);
            planNumberFont = new NumberFont(131159, true);
            // Each plan's frame comes from column 5 of its planTable row.
            planFrames = new Sprite[planTable.length];
            for (int j = 0; j < planFrames.length; j++) {
                planFrames[j] = DCmDollars.getSprite(planTable[j][5], true);
            }
            incomeIcon = new Sprite();
            DCmDollars.getSprite(131123, true).copyTo(incomeIcon);
            xpIcon = new Sprite();
            DCmDollars.getSprite(131091, true).copyTo(xpIcon);
            capacityIcon = new Sprite();
            DCmDollars.getSprite(196617, true).copyTo(capacityIcon);
            priceIcon = new Sprite();
            DCmDollars.getSprite(196681, true).copyTo(priceIcon);
            timeIcon = new Sprite();
            DCmDollars.getSprite(196634, true).copyTo(timeIcon);
            // The footer icon column fits the wider and the taller of the price and time icons.
            if (priceIcon.getWidth() > timeIcon.getWidth()) {
                footerIconWidth = priceIcon.getWidth();
            } else {
                footerIconWidth = timeIcon.getWidth();
            }
            if (priceIcon.getHeight() > timeIcon.getHeight()) {
                footerIconHeight = priceIcon.getHeight();
            } else {
                footerIconHeight = timeIcon.getHeight();
            }
            planTitle = DCmDollars.getString(65572);
            planNames = new String[9];
            planGainNumbers = new NumberLabel[9];
            planXpNumbers = new NumberLabel[9];
            planCapacityNumbers = new NumberLabel[9];
            planPriceNumbers = new NumberLabel[9];
            planDurations = new int[9];
            planDurationUnits = new int[9];
            planGraphicsLoaded = true;
            return 0;
        }
        if (countOnly) {
            i += planTable.length;
        } else if (!planTableBuilt) {
            // Builds row planBuildIndex at tier 0 and returns, so nine calls fill rows 0 to 8.
            int index = planBuildIndex;
            int nameId = planTable[index][4];
            int xp = planTable[index][0];
            // Capacity and price start at tier 0 values until refreshPlanNumbers runs.
            short slots = tierTable[0][0];
            int price = computePlanPrice(index, 0);
            int minutes = planTable[index][1] / 60;
            planNames[index] = DCmDollars.getString(nameId);
            planGainNumbers[index] = new NumberLabel(0, 1);
            planGainNumbers[index].setFont(planNumberFont);
            planGainNumbers[index].setAnchor(24);
            planXpNumbers[index] = new NumberLabel(xp, 0);
            planXpNumbers[index].setFont(planNumberFont);
            planXpNumbers[index].setAnchor(24);
            planCapacityNumbers[index] = new NumberLabel(slots, 0);
            planCapacityNumbers[index].setFont(planNumberFont);
            planCapacityNumbers[index].setAnchor(24);
            planPriceNumbers[index] = new NumberLabel(price, 1);
            planPriceNumbers[index].setFont(getSharedFont());
            planPriceNumbers[index].setAnchor(17);
            // Each duration is shown in the largest unit that gives at least 1. Example: plan 3
            // runs 240 minutes, shown as 4 with unit 1. Plan 6 runs 1440 minutes, shown as 1 with
            // unit 0, and plan 0 shows 3 with unit 2.
            if (minutes > 1439) {
                planDurations[index] = minutes / 1440;
                planDurationUnits[index] = 0;
            } else if (minutes > 59) {
                planDurations[index] = minutes / 60;
                planDurationUnits[index] = 1;
            } else {
                planDurations[index] = minutes;
                planDurationUnits[index] = 2;
            }
            if (index == planTable.length - 1) {
                planTableBuilt = true;
            }
            planBuildIndex++;
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (!planArrowsReady) {
            // Touch devices get horizontal arrows spanning the frame width, with max 8, the last
            // plan index.
            planArrowsReady = true;
            if (Game.hasTouch()) {
                initScrollBars(MainGameCanvas.getCanvasWidth() / 2, MainGameCanvas.getCanvasHeight() / 2, frameWidth,
                        selectedPlan, 8, false);
            }
            return 0;
        }
        if (countOnly) {
            i++;
            return i;
        }
        if (!Game.hasTouch() && footerSprite == null) {
            footerSprite = DCmDollars.getSprite(-1, true);
        }
        planScreenReady = true;
        return 0;
    }

    public static int getSelectedPlan() {
        return selectedPlan;
    }

    public static void resetSelectedPlan() {
        selectedPlan = 0;
    }

    /**
     * A back request from handlePlanKey is handled here by closing the dialog and refreshing,
     * skipping animation for that call. Only the shown plan's frame animates.
     */
    public static void updatePlanScreen(int dt) {
        if (pendingBack) {
            pendingBack = false;
            Game.closeDialog();
            Game.refreshScreen();
            return;
        }
        planFrames[selectedPlan].update(dt);
        incomeIcon.update(dt);
        xpIcon.update(dt);
        capacityIcon.update(dt);
        priceIcon.update(dt);
        timeIcon.update(dt);
        tickScrollTimers(dt);
    }

    /**
     * Draws the title, the frame of the selected plan, its name at frameTitleY, and three rows of
     * icon, label and number centered between the name and the footer. The footer shows the price
     * on the left and the duration on the right.
     */
    public static void drawPlanScreen(GraphicsContext graphics) {
        if (!planScreenReady) {
            return;
        }
        TextBox.drawString(DCmDollars.getTitleFont(), graphics.getGraphics(), planTitle,
                MainGameCanvas.getCanvasWidth() / 2, 8, 17);
        Graphics gfx = graphics.getGraphics();
        int w = MainGameCanvas.getCanvasWidth();
        int h = MainGameCanvas.getCanvasHeight();
        int frameX = (w - frameWidth) / 2;
        int frameY = (h - frameHeight) / 2;
        planFrames[selectedPlan].draw(gfx, frameX, frameY);
        Object[] fonts = DCmDollars.getBodyFont();
        TextBox.drawString(fonts, gfx, planNames[selectedPlan], w / 2, frameY + frameTitleY, 17);
        int rowsHeight = 3 * planRowHeight;
        int rowsTop = frameY + frameTitleY + TextBox.fontHeight(fonts);
        // Example: a frame 200 high, title at 20, bottom gap 30, footer 16, font 12 and rows of 3
        // x 20 start the rows (200 - 20 - 30 - 16 - 12 - 60) / 2 = 31 below the name line.
        rowsTop = rowsTop + (frameHeight - frameTitleY - frameBottomGap - footerIconHeight
                - TextBox.fontHeight(fonts) - rowsHeight) / 2;
        int iconX = frameX + rowInsetLeft;
        incomeIcon.draw(gfx, iconX, rowsTop + (planRowHeight - incomeIcon.getHeight()) / 2);
        xpIcon.draw(gfx, iconX, rowsTop + planRowHeight + (planRowHeight - xpIcon.getHeight()) / 2);
        capacityIcon.draw(gfx, iconX, rowsTop + 2 * planRowHeight + (planRowHeight - capacityIcon.getHeight()) / 2);
        Object[] small = DCmDollars.getSmallFont();
        int smallHeight = TextBox.fontHeight(small);
        // Labels start half an inset past the icon column.
        int labelX = frameX + 3 * rowInsetLeft / 2 + planIconWidth;
        TextBox.drawString(small, gfx, incomeLabel, labelX, rowsTop + (planRowHeight - smallHeight) / 2, 20);
        TextBox.drawString(small, gfx, xpLabel, labelX,
                rowsTop + planRowHeight + (planRowHeight - smallHeight) / 2, 20);
        TextBox.drawString(small, gfx, capacityLabel, labelX,
                rowsTop + 2 * planRowHeight + (planRowHeight - smallHeight) / 2, 20);
        int numberX = frameX + frameWidth - rowInsetRight;
        planGainNumbers[selectedPlan].paint(numberX,
                rowsTop + (planRowHeight - planGainNumbers[selectedPlan].font.getHeight()) / 2);
        planXpNumbers[selectedPlan].paint(numberX,
                rowsTop + planRowHeight + (planRowHeight - planXpNumbers[selectedPlan].font.getHeight()) / 2);
        planCapacityNumbers[selectedPlan].paint(numberX,
                rowsTop + 2 * planRowHeight + (planRowHeight - planCapacityNumbers[selectedPlan].font.getHeight()) / 2);
        // The price icon's center sits one and a half footer insets plus half the icon column in
        // from the frame's left edge.
        int priceX = frameX + footerInsetLeft + footerInsetLeft / 2 + footerIconWidth / 2;
        int priceY = frameY + frameHeight - frameBottomGap - footerIconHeight / 2;
        priceIcon.draw(gfx, priceX, priceY);
        planPriceNumbers[selectedPlan].paint(priceX, priceY - planPriceNumbers[selectedPlan].font.getHeight() / 2);
        Object[] tiny = DCmDollars.getTinyFont();
        // The time icon sits at the right footer inset, offset by half the icon column and half
        // its own width.
        int timeX = frameX + frameWidth - footerInsetRight - footerIconWidth / 2 - timeIcon.getWidth() / 2;
        int timeY = frameY + frameHeight - frameBottomGap - footerIconHeight / 2 - timeIcon.getHeight() / 2;
        timeIcon.draw(gfx, timeX, timeY);
        int textX = timeX + timeIcon.getWidth() / 2;
        int textY = timeY + timeIcon.getHeight() / 2;
        NumberFont.drawTime(gfx, planDurations[selectedPlan], planDurationUnits[selectedPlan], textX, textY, 17, tiny);
        drawScrollBars(graphics);
    }

    /**
     * With a dialog open, only command 1 counts, and its effect waits for updatePlanScreen.
     * Otherwise, on touch devices, keys 4 and 6 (codes 52 and 54) move between plans 0 and 8. The
     * arrow step runs first so that horizontalIndex stays equal to selectedPlan.
     */
    public static void handlePlanKey(int command, int actionType, int key) {
        if (Game.isDialogOpen()) {
            if (actionType == 3 && command == 1) {
                pendingBack = true;
                return;
            }
        } else if (actionType == 0 && Game.hasTouch()) {
            if (key == 52) {
                if (selectedPlan > 0) {
                    scrollLeftStep();
                    selectedPlan--;
                    return;
                }
            } else if (key == 54 && selectedPlan + 1 < 9) {
                scrollRightStep();
                selectedPlan++;
            }
        }
    }

    /**
     * Returns column 0 of the item's tier row; tier 0 gives 3.
     */
    public final static int getTierCapacity(Actor item) {
        return tierTable[item.getTier()][0];
    }

    /**
     * Only type 1 items apply their bonus; every other type uses a bonus of 0.
     */
    public final static int computeIncome(Actor item) {
        if (item.getType() == 1) {
            return computeGain(item.getPlanIndex(), item.getTier(), item.getBonus());
        }
        return computeGain(item.getPlanIndex(), item.getTier(), 0);
    }

    /**
     * The plan's base is scaled by the tier percent, then by (bonus + 10000) / 10000, so the bonus
     * counts in hundredths of a percent. Example: plan 0, tier 0 and bonus 500 give 350 * 100 /
     * 100 = 350, then 350 * 10500 / 10000 = 367. The first product is an int and the long cast
     * covers the second.
     */
    private static int computeGain(int plan, int tier, int bonus) {
        return (int) ((long) (planTable[plan][3] * tierTable[tier][2] / 100) * (bonus + 10000) / 10000L);
    }

    /**
     * The plan's base price times the tier percent, over 100. Example: plan 1 at tier 2 gives 200
     * * 270 / 100 = 540.
     */
    public final static int computePlanPrice(int plan, int tier) {
        return planTable[plan][2] * tierTable[tier][1] / 100;
    }

    /**
     * Returns column 0 of the item's plan row.
     */
    public final static int getPlanXp(Actor item) {
        return planTable[item.getPlanIndex()][0];
    }

    public final static int getPlanTime(Actor item) {
        return getPlanMillis(item.getPlanIndex());
    }

    public final static int getPlanMillis(int plan) {
        // This returns column 1 of the plan row multiplied by 1000. Plan 0 (180) gives 180000.
        return planTable[plan][1] * 1000;
    }

    public static int getAchievementScreen() {
        return achievementScreen;
    }

    /**
     * Screen 0 shows the cards and screen 1 the claim message. Switching to 1 restarts the claim
     * button animation, and either switch refreshes the soft keys on the next update.
     */
    public static void setAchievementScreen(int value) {
        if (value == 1 && claimButton != null) {
            claimButton.play(0, -1, false);
        }
        achievementScreen = value;
        needsRelayout = true;
    }

    public static TextBox getEmptyMessageBox() {
        return emptyMessageBox;
    }

    /**
     * Drops every array, including progress. A following loadAchievements therefore starts from
     * zero unless readState has refilled the progress first.
     */
    public static void resetAchievements() {
        achievementScreen = 0;
        selectedAchievement = 0;
        primaryIds = null;
        secondaryIds = null;
        achievementIndexById = null;
        achievements = null;
        claimableIds = null;
        activeIds = null;
        lockedIds = null;
        orderedSlots = null;
        achievementProgress = null;
        rewardFlags = null;
        claimedFlags = null;
        emptyMessageBox = null;
        achievementsLoaded = false;
    }

    /**
     * Sets the static card geometry from the frame sprite's boxes: the width of box 4 is the
     * margin, the height of box 3 is the text top, and the top of box 2 is the bar top. The card
     * width is fixed at 120, and frames[k] is drawn for state k + 1.
     */
    public static void loadAchievements() {
        int[] marginBox = DCmDollars.getSprite(196616, true).getBox(4);
        Achievement.marginX = marginBox[2];
        Achievement.textTop = DCmDollars.getSprite(196616, true).getBox(3)[3];
        Achievement.barTop = DCmDollars.getSprite(196616, true).getBox(2)[1];
        Achievement.boxWidth = 120;
        Achievement.boxHeight = DCmDollars.getSprite(196616, true).getHeight();
        Achievement.progressLabel = DCmDollars.getString(65552);
        Achievement.buttonLabel = DCmDollars.getString(65595);
        Achievement.rewardLabel = DCmDollars.getString(65551);
        Achievement.buttonWidth = TextBox.stringWidth(DCmDollars.getBodyFont(), Achievement.buttonLabel) + 16;
        Achievement.frames = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            switch (i + 1) {
                case 1:
                    Achievement.frames[0] = DCmDollars.getSprite(196616, true);
                    break;
                case 2:
                    Achievement.frames[1] = DCmDollars.getSprite(131121, true);
                    break;
                default:
                    Achievement.frames[2] = DCmDollars.getSprite(196678, true);
                    break;
            }
        }
        Achievement.rewardIcon = DCmDollars.getSprite(196681, true);
        Achievement.buttonFrame = new Sprite();
        DCmDollars.getSprite(131113, true).copyTo(Achievement.buttonFrame);
        // Existing kind slots, progress and flags are kept, so values loaded by readState survive.
        // The index and list arrays are rebuilt on every call.
        if (primaryIds == null) {
            primaryIds = new int[5];
            for (int i = 0; i < 5; i++) {
                primaryIds[i] = -1;
            }
        }
        if (secondaryIds == null) {
            secondaryIds = new int[3];
            for (int i = 0; i < 3; i++) {
                secondaryIds[i] = -1;
            }
        }
        achievementIndexById = new int[achievementTable.length + 1];
        achievements = new Achievement[achievementTable.length];
        claimableIds = new int[achievementTable.length];
        activeIds = new int[achievementTable.length];
        lockedIds = new int[achievementTable.length];
        orderedSlots = new int[3 * achievementTable.length];
        if (achievementProgress == null) {
            achievementProgress = new int[achievementTable.length];
        }
        if (rewardFlags == null) {
            rewardFlags = new boolean[achievementTable.length];
        }
        if (claimedFlags == null) {
            claimedFlags = new boolean[achievementTable.length];
        }
        achievementsTitle = DCmDollars.getString(65550);
        for (int i = 0; i < achievementTable.length; i++) {
            int id = achievementTable[i][0];
            int length = achievementIndexById.length;
            // The array starts 34 long. Id 34 grows it to 35, ids 37 to 40 grow it step by step to
            // 41, and id 100 grows it to 101, each time copying the earlier entries.
            if (id >= length) {
                int[] grown = new int[id + 1];
                System.arraycopy(achievementIndexById, 0, grown, 0, length);
                achievementIndexById = grown;
            }
            achievementIndexById[id] = i;
            achievements[i] = new Achievement(achievementTable[i][0], achievementTable[i][6], achievementTable[i][7],
                    achievementTable[i][5], achievementTable[i][3], achievementTable[i][2], achievementTable[i][1]);
            // Rows with no prerequisite whose required level is reached start in state 1.
            if (achievementTable[i][1] == -1 && achievementTable[i][2] <= Game.getLevel()) {
                achievements[i].state = 1;
            }
        }
        // A second pass is needed because markClaimable changes other rows' states, so every row
        // must exist first. Claimed rows end this pass in state 4.
        for (int i = 0; i < achievementTable.length; i++) {
            Achievement entry = achievements[i];
            int id = entry.id;
            if (isGoalReached(id)) {
                markClaimable(id);
            }
            if (isClaimed(id)) {
                markClaimed(entry);
            }
        }
        if (claimIcon == null) {
            claimIcon = DCmDollars.getSprite(196685, true);
        }
        if (claimButton == null) {
            claimButton = DCmDollars.getSprite(131118, true);
        }
        claimText = DCmDollars.getString(65554);
        achievementsLoaded = true;
    }

    /**
     * The thresholds are column 4: 1000000, 5000000 and 10000000 for ids 38 to 40. Each id is
     * chained to the previous one and 38 is tried first, so a single call with 10000000 completes
     * all three in order.
     */
    public static void checkMoneyAchievements(int money) {
        if (money >= getAchievementThreshold(38)) {
            tryUnlock(38);
        }
        if (money >= getAchievementThreshold(39)) {
            tryUnlock(39);
        }
        if (money >= getAchievementThreshold(40)) {
            tryUnlock(40);
        }
    }

    public static boolean isAchievementsLoaded() {
        return achievementsLoaded;
    }

    /**
     * Stores kind in the first free of five slots if it is not already there. tryUnlock(9) is
     * called for each new kind, whether or not a free slot was found.
     */
    private static void tryUnlockItem9(int kind) {
        if (!isGoalReached(9) && canProgress(9)) {
            boolean found = false;
            for (int i = 0; i < 5; i++) {
                if (primaryIds[i] == kind) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int i = 0; i < 5; i++) {
                    if (primaryIds[i] == -1) {
                        primaryIds[i] = kind;
                        break;
                    }
                }
                tryUnlock(9);
            }
        }
    }

    /**
     * Stores distinct kinds in three slots and calls tryUnlock(36) once all three are filled; a
     * repeated kind changes nothing. Example: kinds 34, 35, 34, 36 unlock on the fourth call.
     */
    private static void tryUnlockItem36(int kind) {
        if (!isGoalReached(36) && canProgress(36)) {
            boolean found = false;
            for (int i = 0; i < 3; i++) {
                if (secondaryIds[i] == kind) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int i = 0; i < 3; i++) {
                    if (secondaryIds[i] == -1) {
                        secondaryIds[i] = kind;
                        break;
                    }
                }
                boolean full = true;
                for (int i = 0; i < 3; i++) {
                    if (secondaryIds[i] == -1) {
                        full = false;
                        break;
                    }
                }
                if (full) {
                    tryUnlock(36);
                }
            }
        }
    }

    /**
     * Rebuilds the display order. All lists are reset to -1, rows whose goal is reached are marked
     * claimable again, and then rows are sorted into lists by state. isClaimed keeps claimed rows
     * out because markClaimable has just set them back to state 3; finally the arrows are reset
     * with max one below the number of cards.
     */
    public static void rebuildAchievementList() {
        int total = achievementTable.length;
        for (int i = 0; i < claimableIds.length; i++) {
            claimableIds[i] = -1;
            activeIds[i] = -1;
            lockedIds[i] = -1;
        }
        for (int i = 0; i < orderedSlots.length; i++) {
            orderedSlots[i] = -1;
        }
        for (int i = 0; i < total; i++) {
            Achievement entry = achievements[i];
            int id = entry.id;
            if (isGoalReached(id)) {
                markClaimable(id);
            }
        }
        int claimableCount = 0;
        int activeCount = 0;
        int lockedCount = 0;
        for (int i = 0; i < achievementTable.length; i++) {
            Achievement entry = achievements[i];
            if (entry.state == 3) {
                int id = achievements[i].id;
                if (!isClaimed(id)) {
                    claimableIds[claimableCount] = achievements[i].id;
                    claimableCount++;
                }
            } else if (achievements[i].state == 1) {
                activeIds[activeCount] = achievements[i].id;
                if (achievementProgress != null) {
                    achievements[i].setProgress(achievementProgress[i]);
                }
                activeCount++;
            } else if (achievements[i].state == 2) {
                lockedIds[lockedCount] = achievements[i].id;
                lockedCount++;
            }
        }
        // The count drops only for empty leading sections: no claimable cards gives 2, and no
        // active cards as well gives 1. Example: 0 claimable, 4 active and 2 locked list the four
        // active ids, then the two locked ones, for 6 cards and an arrow max of 5.
        visibleSectionCount = 3;
        if (claimableCount == 0) {
            visibleSectionCount--;
            if (activeCount == 0) {
                visibleSectionCount--;
                if (lockedCount == 0) {
                    visibleSectionCount--;
                }
            }
        }
        if (claimableCount == 0 && activeCount == 0 && lockedCount == 0) {
            noAchievements = true;
            // The empty message is created only once and kept until resetAchievements.
            if (emptyMessageBox == null) {
                Game.closeDialog();
                emptyMessageBox = Game.showMessage(null, DCmDollars.getString(65556), null, false, true);
            }
        } else {
            noAchievements = false;
        }
        if (visibleSectionCount > 0) {
            if (visibleSectionCount == 3) {
                copyVisible(claimableIds);
                copyVisible(activeIds);
                copyVisible(lockedIds);
            } else if (visibleSectionCount == 2) {
                copyVisible(activeIds);
                copyVisible(lockedIds);
            } else if (visibleSectionCount == 1) {
                copyVisible(lockedIds);
            }
        }
        int count = 0;
        for (int i = 0; i < orderedSlots.length && orderedSlots[i] != -1; i++) {
            count++;
        }
        // A claimed card leaves the list, so the selection is kept on a filled slot.
        if (selectedAchievement >= count) {
            selectedAchievement = Math.max(0, count - 1);
        }
        initScrollBars(MainGameCanvas.getCanvasWidth() / 2, MainGameCanvas.getCanvasHeight() / 2, Achievement.boxWidth,
                selectedAchievement, count - 1, false);
    }

    /**
     * Appends ids, up to the first -1, into the next free slots of orderedSlots.
     */
    private static void copyVisible(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == -1) {
                return;
            }
            Achievement entry = achievements[achievementIndexById[ids[i]]];
            for (int j = 0; j < orderedSlots.length; j++) {
                if (orderedSlots[j] == -1) {
                    orderedSlots[j] = entry.id;
                    break;
                }
            }
        }
    }

    /**
     * Sets the reward and claimed flags and state 4. From then on isClaimed keeps the entry out of
     * the claimable list.
     */
    private static void markClaimed(Achievement entry) {
        int id = entry.id;
        claimedCount++;
        rewardFlags[achievementIndexById[id]] = true;
        claimedFlags[achievementIndexById[id]] = true;
        entry.state = 4;
    }

    public static void resetEmptyMessageBox() {
        if (noAchievements && emptyMessageBox != null) {
            emptyMessageBox.scrollY = 0;
            emptyMessageBox.scrollLine = 0;
        }
    }

    public static void clearActionFlag() {
        actionPending = false;
    }

    public static void setNeedsRefresh() {
        needsRelayout = true;
    }

    /**
     * Runs actions left pending by the key handlers. On the card screen, a state 1 card opens its
     * hint, a state 2 card its label, and a state 3 card lays out the claim message and switches
     * to screen 1. On screen 1, a confirmed claim pays the reward, marks the entry claimed,
     * rebuilds the list, clears the alert when nothing is left to claim, returns to the cards and
     * requests a save.
     */
    public static void updateAchievements(int dt) {
        if (needsRelayout) {
            updateSoftKeys();
            needsRelayout = false;
        }
        if (achievementScreen == 0) {
            if (noAchievements) {
                emptyMessageBox.update(dt);
                return;
            }
            tickScrollTimers(dt);
            if (actionPending) {
                actionPending = false;
                // The id comes from the display order and is mapped back to its row.
                int id = orderedSlots[selectedAchievement];
                Achievement entry = achievements[achievementIndexById[id]];
                if (entry.state == 1 || entry.state == 2) {
                    Game.closeDialog();
                    if (entry.state == 1) {
                        Game.showMessage(entry.title, DCmDollars.getString(entry.hintId), null, false, false);
                    } else {
                        Game.showMessage(entry.title, entry.label, null, false, false);
                    }
                    Game.refreshScreen();
                    return;
                }
                if (entry.state == 3) {
                    pendingId = id;
                    int reward = entry.reward;
                    int w = MainGameCanvas.getCanvasWidth();
                    int h = MainGameCanvas.getCanvasHeight();
                    // The message starts one title line plus 16 pixels below the top.
                    int top = TextBox.fontHeight(DCmDollars.getTitleFont()) + 16;
                    int contentBottom = top;
                    messageTitle = DCmDollars.getString(65619);
                    messageX = 8;
                    messageY = top;
                    int buttonH = claimButton.getHeight();
                    int buttonW = claimButton.getWidth();
                    // Text wraps to the shorter screen side minus 24 and the icon width, so it
                    // fits in either orientation.
                    messageLines = TextBox.wrap(claimText, DCmDollars.getSmallFont(),
                            Math.min(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight()) - 24
                                    - claimIcon.getWidth());
                    messageTextX = messageX + claimIcon.getWidth() + 8;
                    messageTextY = top;
                    int textHeight = messageLines.length * TextBox.fontHeight(DCmDollars.getSmallFont());
                    if (claimIcon.getHeight() > textHeight) {
                        contentBottom += claimIcon.getHeight();
                    } else {
                        contentBottom += textHeight;
                    }
                    contentBottom += 8;
                    int totalHeight = contentBottom + buttonH;
                    messageReward = new NumberLabel(reward, 1);
                    messageReward.setFont(getSharedFont());
                    // The button goes 8 pixels below the text, and the reward label is centered on
                    // the button.
                    messageButtonY = messageTextY + textHeight + 8;
                    messageButtonX = w / 2 - buttonW / 2;
                    messageReward.setAnchor(3);
                    messageReward.setPosition(messageButtonX + buttonW / 2, messageButtonY + buttonH / 2);
                    // When everything fits, the block moves down by half the free height. Example:
                    // a screen 320 high and a total of 120 shift it by 100.
                    if (totalHeight < h) {
                        int shift = (h - totalHeight) / 2;
                        messageY += shift;
                        messageTextY += shift;
                        messageButtonY += shift;
                        messageReward.defaultY = messageButtonY + buttonH / 2;
                    }
                    clearScrollFlags();
                    needsRelayout = true;
                    setAchievementScreen(1);
                    return;
                }
            }
        } else if (achievementScreen == 1) {
            if (claimButton != null) {
                claimButton.update(dt);
            }
            if (confirmPending) {
                confirmPending = false;
                Achievement entry = achievements[achievementIndexById[pendingId]];
                // The money is added through Game, and the HUD label then reads it back.
                Game.addMoney(entry.reward);
                setMoney(Game.getMoney());
                markClaimed(entry);
                rebuildAchievementList();
                if (!hasPendingUnlock()) {
                    showAlert(false);
                }
                messageTitle = null;
                messageLines = null;
                messageReward = null;
                needsRelayout = true;
                horizontalArrows = true;
                setAchievementScreen(0);
                MainGameCanvas.requestSave();
            }
        }
    }

    /**
     * Screen 0 draws the selected card with frame state - 1, its wrapped text, and the reward
     * label and icon with the number over them. It then adds a progress bar for state 1 or a
     * button for state 2. Screen 1 draws the claim message laid out in updateAchievements.
     */
    public static void drawAchievements(GraphicsContext graphics) {
        if (!achievementsLoaded) {
            return;
        }
        boolean landscape = Game.isLandscape();
        if (achievementScreen == 0) {
            Graphics gfx = graphics.getGraphics();
            if (!landscape) {
                TextBox.drawString(DCmDollars.getTitleFont(), gfx, achievementsTitle,
                        MainGameCanvas.getCanvasWidth() / 2, 8, 17);
            }
            if (noAchievements) {
                int x = (MainGameCanvas.getCanvasWidth() - emptyMessageBox.width) / 2;
                int y = (MainGameCanvas.getCanvasHeight() - emptyMessageBox.height) / 2;
                Game.drawPanel(gfx, x, y, emptyMessageBox.width, emptyMessageBox.height,
                        emptyMessageBox.width, emptyMessageBox.height);
                emptyMessageBox.drawAt(gfx, x, y);
                return;
            }
            int id = orderedSlots[selectedAchievement];
            Achievement entry = achievements[achievementIndexById[id]];
            int w = MainGameCanvas.getCanvasWidth();
            int h = MainGameCanvas.getCanvasHeight();
            int x = (w - Achievement.boxWidth) / 2;
            int y = (h - Achievement.boxHeight) / 2;
            drawNineSlice(Achievement.frames[entry.state - 1], x, y, Achievement.boxWidth);
            int centerX = x + Achievement.boxWidth / 2;
            int textY = y + Achievement.textTop;
            Object[] fonts = DCmDollars.getBodyFont();
            for (int i = 0; i < entry.lines.length; i++) {
                TextBox.drawString(fonts, gfx, entry.lines[i], centerX, textY, 17);
                textY += TextBox.fontHeight(fonts);
            }
            // The block of reward label and icon is centered on the middle of the card.
            int rewardHeight = TextBox.fontHeight(fonts) + Achievement.rewardIcon.getHeight();
            int rewardY = y + Achievement.boxHeight / 2 - rewardHeight / 2;
            TextBox.drawString(fonts, gfx, Achievement.rewardLabel, centerX, rewardY, 17);
            int iconY = rewardY + (TextBox.fontHeight(fonts) + Achievement.rewardIcon.getHeight() / 2);
            Achievement.rewardIcon.draw(gfx, centerX, iconY);
            entry.rewardNumber.paint(centerX, iconY);
            if (entry.state == 1) {
                Sprite bar = progressBar;
                Sprite fill = progressFill;
                int labelY = y + Achievement.barTop - progressBar.getHeight() - TextBox.fontHeight(fonts);
                TextBox.drawString(fonts, gfx, Achievement.progressLabel, centerX, labelY, 17);
                int barY = labelY + TextBox.fontHeight(fonts);
                // The bar spans the card less two margins on each side. Example: width 120 and
                // margin 6 give 96 pixels starting 12 pixels in.
                int barX = x + 2 * Achievement.marginX;
                int barW = Achievement.boxWidth - 4 * Achievement.marginX;
                drawNineSlice(bar, barX, barY, barW);
                drawProgressBar(fill, barX + 1, barY, barW - 2, entry.current, entry.total);
                int progressY;
                if (TextBox.fontHeight(fonts) > bar.getHeight()) {
                    progressY = barY + (TextBox.fontHeight(fonts) - bar.getHeight()) / 2;
                } else {
                    progressY = barY + (bar.getHeight() - TextBox.fontHeight(fonts)) / 2;
                }
                progressY -= 3;
                TextBox.drawString(fonts, gfx, entry.progress, centerX, progressY, 17);
            }
            if (entry.state == 2) {
                int buttonW = Achievement.buttonWidth;
                int buttonH;
                // The button is as tall as the larger of the font and the frame, and its bottom
                // sits at barTop.
                if (TextBox.fontHeight(fonts) > Achievement.buttonFrame.getHeight()) {
                    buttonH = TextBox.fontHeight(fonts);
                } else {
                    buttonH = Achievement.buttonFrame.getHeight();
                }
                int buttonX = x + Achievement.boxWidth / 2 - buttonW / 2;
                int buttonY = y + Achievement.barTop - buttonH;
                drawNineSlice(Achievement.buttonFrame, buttonX, buttonY, buttonW);
                int labelX = buttonX + buttonW / 2;
                int labelY = buttonY + (Achievement.buttonFrame.getHeight() / 2 - TextBox.fontHeight(fonts) / 2);
                TextBox.drawString(fonts, gfx, Achievement.buttonLabel, labelX, labelY, 17);
            }
            drawScrollBars(graphics);
            return;
        }
        if (achievementScreen == 1) {
            Graphics gfx = graphics.getGraphics();
            TextBox.drawString(DCmDollars.getTitleFont(), graphics.getGraphics(), messageTitle,
                    MainGameCanvas.getCanvasWidth() / 2, 8, 17);
            claimIcon.draw(gfx, messageX, messageY);
            Object[] fonts = DCmDollars.getSmallFont();
            int textX = messageTextX;
            int textY = messageTextY;
            for (int i = 0; i < messageLines.length; i++) {
                TextBox.drawString(fonts, gfx, messageLines[i], textX, textY, 20);
                textY += TextBox.fontHeight(fonts);
            }
            claimButton.draw(gfx, messageButtonX, messageButtonY);
            messageReward.paint(-1, -1);
        }
    }

    /**
     * Does nothing while a dialog is open. On screen 0, a state 1 or 2 card offers commands 5 and
     * 48 and a state 3 card offers 46 and 5; handleAchievementKey answers 48 and 46. Screen 1
     * offers only 5, which confirms the claim.
     */
    public static void updateSoftKeys() {
        if (Game.isDialogOpen()) {
            return;
        }
        MainGameCanvas.resetSoftKeys();
        if (achievementScreen == 0) {
            if (noAchievements) {
                MainGameCanvas.setSoftKeyAction(5, 3);
                return;
            }
            int id = orderedSlots[selectedAchievement];
            switch (achievements[achievementIndexById[id]].state) {
                case 1:
                case 2:
                    MainGameCanvas.setSoftKeyAction(5, 3);
                    MainGameCanvas.setSoftKeyAction(48, 1);
                    return;
                case 3:
                    MainGameCanvas.setSoftKeyAction(46, 1);
                    MainGameCanvas.setSoftKeyAction(5, 3);
                    break;
                default:
                    break;
            }
            return;
        }
        if (achievementScreen == 1) {
            MainGameCanvas.setSoftKeyAction(5, 3);
        }
    }

    /**
     * Key 53 (Canvas.KEY_NUM5) acts like the left soft key when that key holds 48 or 46. Keys 4
     * and 6 move between cards, and moving right needs a filled next slot. The arrow step runs
     * before the index changes so horizontalIndex stays equal to selectedAchievement, and on
     * screen 1 command 5 confirms on the next update.
     */
    public static void handleAchievementKey(int command, int actionType, int key) {
        if (achievementScreen == 0) {
            if (noAchievements) {
                emptyMessageBox.onKey(command, actionType);
                return;
            }
            if (actionType == 3) {
                if (command == 48 || command == 46) {
                    actionPending = true;
                    return;
                }
            } else if (actionType == 0) {
                if (key == 53 && (MainGameCanvas.getSoftKeyLeftAction() == 48 || MainGameCanvas.getSoftKeyLeftAction() == 46)) {
                    actionPending = true;
                    return;
                }
                if (key == 52) {
                    if (selectedAchievement > 0) {
                        scrollLeftStep();
                        selectedAchievement--;
                        needsRelayout = true;
                        return;
                    }
                } else if (key == 54 && orderedSlots[selectedAchievement + 1] != -1) {
                    scrollRightStep();
                    selectedAchievement++;
                    needsRelayout = true;
                    return;
                }
            }
        } else if (achievementScreen == 1 && actionType == 3 && command == 5) {
            confirmPending = true;
        }
    }

    public final static boolean tryUnlock(int id) {
        if (achievementIndexById[id] == 0 && id != achievementTable[0][0]) {
            return false; // an id with no row (9, 14, 15, 22 are counted) would count for the first row
        }
        // Adds one to the row's progress when the goal is not yet reached and canProgress allows
        // it. It returns true only on the step that reaches the goal, after markClaimable.
        // Example: id 30 has a goal of 10, so the tenth counted call returns true.
        if (!isGoalReached(id) && canProgress(id)) {
            int i = achievementIndexById[id];
            achievementProgress[i]++;
            if (isGoalReached(id)) {
                markClaimable(id);
                return true;
            }
            achievements[i].setProgress(achievementProgress[i]);
        }
        return false;
    }

    // True once the achievement's progress has reached its goal.
    private static boolean isGoalReached(int id) {
        int i = achievementIndexById[id];
        if (achievementProgress[i] >= achievementTable[i][3]) {
            return true;
        }
        return false;
    }

    /**
     * A row can progress once the player's level reaches column 2 and, if the row has a
     * prerequisite, that id's goal is reached. Example: id 19 needs level 1 and the goal of id 18.
     */
    private static boolean canProgress(int id) {
        int i = achievementIndexById[id];
        if (achievementTable[i][1] == -1) {
            if (achievementTable[i][2] <= Game.getLevel()) {
                return true;
            }
            return false;
        }
        if (achievementTable[i][2] <= Game.getLevel() && isGoalReached(achievementTable[i][1])) {
            return true;
        }
        return false;
    }

    /**
     * Reads the claimed flag of the id's row.
     */
    private static boolean isClaimed(int id) {
        int i = achievementIndexById[id];
        return claimedFlags[i];
    }

    /**
     * Puts the row in state 3. It also activates rows still short of their goal when their level
     * is reached and they either have no prerequisite or have this id as prerequisite; example: id
     * 18 reaching its goal activates id 19.
     */
    private static void markClaimable(int id) {
        int i = achievementIndexById[id];
        achievements[i].state = 3;
        for (int j = 0; j < achievementTable.length; j++) {
            if (!isGoalReached(achievementTable[j][0])) {
                if (achievementTable[j][1] == -1) {
                    if (achievementTable[j][2] <= Game.getLevel()) {
                        achievements[j].state = 1;
                    }
                } else if (achievementTable[j][2] <= Game.getLevel() && achievementTable[j][1] == id) {
                    achievements[j].state = 1;
                }
            }
        }
    }

    /**
     * Moves state 2 rows to state 1 when they have no prerequisite, their goal is not reached and
     * their required level is.
     */
    public final static void promoteAvailable() {
        for (int i = 0; i < achievementTable.length; i++) {
            if (!isGoalReached(achievementTable[i][0]) && achievementTable[i][1] == -1
                    && achievementTable[i][2] <= Game.getLevel() && achievements[i].state == 2) {
                achievements[i].state = 1;
            }
        }
    }

    /**
     * Maps the placed item's owner id to the achievement it counts toward. Owners 17 and 18 also
     * feed the distinct-kind count of tryUnlockItem9, and owners 34 to 36 feed both id 17 and
     * tryUnlockItem36.
     */
    public static void onBuildingPlaced(Actor item) {
        int kind;
        switch (kind = item.getOwnerId()) {
            case 2:
                tryUnlock(7);
                return;
            case 3:
                tryUnlock(13);
                return;
            case 5:
                tryUnlock(14);
                return;
            case 13:
                tryUnlock(16);
                return;
            case 15:
                tryUnlock(15);
                return;
            case 17:
                tryUnlock(2);
                tryUnlockItem9(kind);
                return;
            case 18:
                tryUnlock(8);
                tryUnlockItem9(kind);
                return;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                tryUnlockItem9(kind);
                return;
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
                tryUnlock(10);
                return;
            case 30:
                tryUnlock(11);
                return;
            case 33:
                tryUnlock(12);
                return;
            case 34:
            case 35:
            case 36:
                tryUnlock(17);
                tryUnlockItem36(kind);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the row count, then the progress, reward flag and claimed flag of each row, then the
     * five and the three kind slots. readState reads the same order.
     */
    public static DataStream writeState(DataStream buffer) {
        buffer.writeInt(achievementProgress.length);
        for (int i = 0; i < achievementProgress.length; i++) {
            buffer.writeInt(achievementProgress[i]);
            buffer.writeBoolean(rewardFlags[i]);
            buffer.writeBoolean(claimedFlags[i]);
        }
        for (int i = 0; i < 5; i++) {
            buffer.writeInt(primaryIds[i]);
        }
        for (int i = 0; i < 3; i++) {
            buffer.writeInt(secondaryIds[i]);
        }
        return buffer;
    }

    /**
     * Reads what writeState wrote, creating any missing arrays so it can run before
     * loadAchievements. The stored count must not exceed the table length.
     */
    public static DataStream readState(DataStream buffer) {
        int count = buffer.readInt();
        if (achievementProgress == null) {
            achievementProgress = new int[achievementTable.length];
        }
        if (rewardFlags == null) {
            rewardFlags = new boolean[achievementTable.length];
        }
        if (claimedFlags == null) {
            claimedFlags = new boolean[achievementTable.length];
        }
        if (primaryIds == null) {
            primaryIds = new int[5];
        }
        if (secondaryIds == null) {
            secondaryIds = new int[3];
        }
        for (int i = 0; i < count; i++) {
            achievementProgress[i] = buffer.readInt();
            rewardFlags[i] = buffer.readBoolean();
            claimedFlags[i] = buffer.readBoolean();
        }
        for (int i = 0; i < 5; i++) {
            primaryIds[i] = buffer.readInt();
        }
        for (int i = 0; i < 3; i++) {
            secondaryIds[i] = buffer.readInt();
        }
        return buffer;
    }

    /**
     * Returns column 4 of the id's row.
     */
    public static int getAchievementThreshold(int id) {
        return achievementTable[achievementIndexById[id]][4];
    }

    /**
     * Returns column 6 of the id's row.
     */
    public static int getAchievementTextId(int id) {
        return achievementTable[achievementIndexById[id]][6];
    }

    /**
     * True when any row has reached its goal but is not yet claimed. A claim turns the alert off
     * only when this returns false.
     */
    public static boolean hasPendingUnlock() {
        for (int i = 0; i < achievementTable.length; i++) {
            Achievement entry = achievements[i];
            int id = entry.id;
            if (isGoalReached(id) && !isClaimed(id)) {
                return true;
            }
        }
        return false;
    }

    public static Actor getSelectedShopItem() {
        return selectedShopItem;
    }

    /**
     * Global template index of the selected item: the tab offsets 0, 17, 27 and 34 plus the item
     * index. Example: tab 2, item 3 gives 30.
     */
    public static int getTabIndexOffset() {
        int i = 0;
        switch (selectedTab) {
            case 1:
                i = 17;
                break;
            case 2:
                i = 27;
                break;
            case 3:
                i = 34;
                break;
            default:
                break;
        }
        return i + tabSelectedItems[selectedTab];
    }

    public static boolean isShopReady() {
        return shopReady;
    }

    public static int getShopStep() {
        return shopStep;
    }

    public static int getShopStepCount() {
        return shopStepCount;
    }

    /**
     * Counting mode returns 29, for the layout, text, sprite, size and arrow steps. The five steps
     * for names, bonuses, prices, lock texts and selection lie past the counting return, so 5 is
     * added, giving 34.
     */
    public static void initShop() {
        shopStepCount = loadShopStep(true) + 5;
        if (tabSelectedItems == null) {
            tabSelectedItems = new int[4];
        }
    }

    // Loads one part of the shop per call; with countOnly it returns the number of steps.
    private static int loadShopStep(boolean countOnly) {
        if (!countOnly) {
            shopStep++;
        }
        int i = 0;
        boolean landscape = Game.isLandscape();
        int w = MainGameCanvas.getCanvasWidth();
        int h = MainGameCanvas.getCanvasHeight();
        if (countOnly) {
            i++;
        } else if (!shopLayoutDone) {
            int tabW;
            int tabH;
            if (landscape) {
                tabW = DCmDollars.getSprite(131138, true).getWidth();
                tabH = DCmDollars.getSprite(131138, true).getHeight();
            } else {
                tabW = DCmDollars.getSprite(196724, true).getWidth();
                tabH = DCmDollars.getSprite(196724, true).getHeight();
            }
            tabWidth = tabW;
            tabHeight = tabH;
            tabGap = 4;
            int startX;
            int startY;
            if (landscape) {
                tabAreaX = tabW;
                tabAreaY = 2;
                tabAreaWidth = w - tabAreaX - 16 - DCmDollars.getSprite(131102, true).getHeight() - 8;
                tabAreaHeight = h - 2 - tabAreaY;
                startX = tabAreaX - tabWidth + 8;
                // The stack is four tab heights plus three gaps.
                startY = tabAreaY + (tabAreaHeight - tabAreaY - ((tabH << 2) + 3 * tabGap)) / 2;
                int minY = 16 + DCmDollars.getSprite(131113, true).getHeight();
                if (startY < minY) {
                    startY = minY;
                }
            } else {
                tabAreaX = 16;
                tabAreaY = DCmDollars.getSprite(131102, true).getHeight() + 8;
                tabAreaWidth = w - 32;
                tabAreaHeight = h - tabAreaY - tabH - 8;
                startX = tabAreaX + (tabAreaWidth - (tabW << 2)) / 2;
                startY = tabAreaY + tabAreaHeight;
            }
            shopPanelWidth = tabAreaWidth - 32;
            shopCenterX = tabAreaX + tabAreaWidth / 2;
            // The content center sits below the title line, in the middle of the rest of the area.
            shopCenterY = tabAreaY + TextBox.fontHeight(DCmDollars.getTitleFont())
                    + (tabAreaHeight - TextBox.fontHeight(DCmDollars.getTitleFont())) / 2;
            tabStartX = startX;
            tabStartY = startY;
            arrowHeight = DCmDollars.getSprite(131119, true).getHeight();
            shopLayoutDone = true;
            return 0;
        }
        // Runs on every call once the layout step is done.
        shopTitleX = tabAreaX + (tabAreaWidth >> 1);
        shopTitleY = tabAreaY;
        if (countOnly) {
            i++;
        } else if (tabLabelA == null) {
            tabLabelA = DCmDollars.getString(65557);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabLabelB == null) {
            tabLabelB = DCmDollars.getString(65558);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabLabelC == null) {
            tabLabelC = DCmDollars.getString(65559);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabLabelD == null) {
            tabLabelD = DCmDollars.getString(65560);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (unlockedPanel == null) {
            unlockedPanel = new Sprite();
            DCmDollars.getSprite(131139, true).copyTo(unlockedPanel);
            int[] box = unlockedPanel.getBox(3);
            shopPanelInset = box[2];
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (lockedPanel == null) {
            lockedPanel = new Sprite();
            DCmDollars.getSprite(196612, true).copyTo(lockedPanel);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIconsA == null) {
            tabIconsA = new Sprite[17];
            for (int j = 0; j < tabIconsA.length; j++) {
                tabIconsA[j] = new Sprite();
                DCmDollars.getSprite(DCmDollars.itemSpriteIds[j], true).copyTo(tabIconsA[j]);
            }
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIconsB == null) {
            tabIconsB = new Sprite[10];
            for (int j = 0; j < tabIconsB.length; j++) {
                tabIconsB[j] = new Sprite();
                DCmDollars.getSprite(DCmDollars.itemSpriteIds[j + 17], true).copyTo(tabIconsB[j]);
            }
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIconsC == null) {
            tabIconsC = new Sprite[7];
            for (int j = 0; j < tabIconsC.length; j++) {
                tabIconsC[j] = new Sprite();
                DCmDollars.getSprite(DCmDollars.itemSpriteIds[j + 27], true).copyTo(tabIconsC[j]);
            }
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIconsD == null) {
            tabIconsD = new Sprite[3];
            for (int j = 0; j < tabIconsD.length; j++) {
                tabIconsD[j] = new Sprite();
                DCmDollars.getSprite(DCmDollars.itemSpriteIds[j + 34], true).copyTo(tabIconsD[j]);
            }
            return 0;
        }
        if (countOnly) {
            // Takes the widest and tallest icon over all tabs and adds 8 to the width; the height
            // is then replaced by the unlocked panel's height. This step does not return, so it
            // runs in the same call as the next step. releaseShop leaves the maxima set, so the
            // step runs only while one of them is 0.
            i++;
        } else if (tabMaxWidth == 0 || tabMaxHeight == 0) {
            for (int j = 0; j < tabIconsA.length; j++) {
                if (tabIconsA[j].getWidth() > tabMaxWidth) {
                    tabMaxWidth = tabIconsA[j].getWidth();
                }
                if (tabIconsA[j].getHeight() > tabMaxHeight) {
                    tabMaxHeight = tabIconsA[j].getHeight();
                }
            }
            for (int j = 0; j < tabIconsB.length; j++) {
                if (tabIconsB[j].getWidth() > tabMaxWidth) {
                    tabMaxWidth = tabIconsB[j].getWidth();
                }
                if (tabIconsB[j].getHeight() > tabMaxHeight) {
                    tabMaxHeight = tabIconsB[j].getHeight();
                }
            }
            for (int j = 0; j < tabIconsC.length; j++) {
                if (tabIconsC[j].getWidth() > tabMaxWidth) {
                    tabMaxWidth = tabIconsC[j].getWidth();
                }
                if (tabIconsC[j].getHeight() > tabMaxHeight) {
                    tabMaxHeight = tabIconsC[j].getHeight();
                }
            }
            for (int j = 0; j < tabIconsD.length; j++) {
                if (tabIconsD[j].getWidth() > tabMaxWidth) {
                    tabMaxWidth = tabIconsD[j].getWidth();
                }
                if (tabIconsD[j].getHeight() > tabMaxHeight) {
                    tabMaxHeight = tabIconsD[j].getHeight();
                }
            }
            tabMaxWidth += 8;
            tabMaxHeight = unlockedPanel.getHeight();
            Sprite panel = DCmDollars.getSprite(131139, true);
            // shopIconY sits half the height of box 2 below the content center.
            shopIconY = shopCenterY + panel.getBox(2)[3] / 2;
        }
        if (countOnly) {
            i++;
        } else if (lockIcon == null) {
            lockIcon = new Sprite();
            DCmDollars.getSprite(196684, true).copyTo(lockIcon);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (bonusIcon == null) {
            bonusIcon = new Sprite();
            DCmDollars.getSprite(196665, true).copyTo(bonusIcon);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (shopPriceIcon == null) {
            shopPriceIcon = new Sprite();
            DCmDollars.getSprite(196681, true).copyTo(shopPriceIcon);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIcon0 == null) {
            tabIcon0 = new Sprite();
            DCmDollars.getSprite(196728, true).copyTo(tabIcon0);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIcon1 == null) {
            tabIcon1 = new Sprite();
            DCmDollars.getSprite(196727, true).copyTo(tabIcon1);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIcon2 == null) {
            tabIcon2 = new Sprite();
            DCmDollars.getSprite(196726, true).copyTo(tabIcon2);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIcon3 == null) {
            tabIcon3 = new Sprite();
            DCmDollars.getSprite(196729, true).copyTo(tabIcon3);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIconSelected0 == null) {
            tabIconSelected0 = new Sprite();
            DCmDollars.getSprite(196732, true).copyTo(tabIconSelected0);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIconSelected1 == null) {
            tabIconSelected1 = new Sprite();
            DCmDollars.getSprite(196730, true).copyTo(tabIconSelected1);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIconSelected2 == null) {
            tabIconSelected2 = new Sprite();
            DCmDollars.getSprite(196731, true).copyTo(tabIconSelected2);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabIconSelected3 == null) {
            tabIconSelected3 = new Sprite();
            DCmDollars.getSprite(196733, true).copyTo(tabIconSelected3);
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabBackground == null) {
            tabBackground = new Sprite();
            // Tab backgrounds use the landscape or portrait sprite, matching the sizes measured in
            // the layout step.
            if (landscape) {
                DCmDollars.getSprite(131138, true).copyTo(tabBackground);
            } else {
                DCmDollars.getSprite(196724, true).copyTo(tabBackground);
            }
            return 0;
        }
        if (countOnly) {
            i++;
        } else if (tabBackgroundSelected == null) {
            tabBackgroundSelected = new Sprite();
            if (landscape) {
                DCmDollars.getSprite(196647, true).copyTo(tabBackgroundSelected);
            } else {
                DCmDollars.getSprite(196722, true).copyTo(tabBackgroundSelected);
            }
            return 0;
        }
        if (countOnly) {
            i++;
            i++;
        } else {
            if (sizeIcon == null) {
                sizeIcon = new Sprite();
                DCmDollars.getSprite(131146, true).copyTo(sizeIcon);
                return 0;
            }
            if (digitSprite == null) {
                digitSprite = new Sprite();
                DCmDollars.getSprite(196633, true).copyTo(digitSprite);
                digitSprite.play(0, 1, false);
                // This reserves room for a two-digit reading: digit frame 0 twice plus the
                // separator frame 13. drawShop paints width, separator, height in that order.
                sizeTextWidth = 2 * digitSprite.getFrameWidth(0) + digitSprite.getFrameWidth(13);
                return 0;
            }
        }
        if (countOnly) {
            i++;
        } else if (!shopArrowsDone) {
            if (Game.hasTouch()) {
                if (landscape) {
                    initScrollBars(shopCenterX, shopCenterY, tabMaxWidth, 0, 0, true);
                } else {
                    Sprite panel = DCmDollars.getSprite(131139, true);
                    int centerX = shopCenterX;
                    int centerY = shopCenterY;
                    int panelH = panel.getHeight();
                    initScrollSprites();
                    verticalArrows = true;
                    verticalIndex = 0;
                    verticalMax = 0;
                    if (upArrowSprite == null) {
                        upArrowSprite = DCmDollars.getSprite(131109, true);
                    }
                    if (downArrowSprite == null) {
                        downArrowSprite = DCmDollars.getSprite(196694, true);
                    }
                    upArrowX = centerX;
                    downArrowX = centerX;
                    upArrowY = centerY - panelH / 2 - 4 - scrollSpriteUp.getHeight() / 2;
                    downArrowY = centerY + panelH / 2 + 4 + scrollSpriteDown.getHeight() / 2;
                }
            }
            shopArrowsDone = true;
        }
        if (countOnly) {
            i++;
            return i;
        }
        // Each name is read from the template's name id.
        if (!shopNamesDone) {
            itemNamesA = new String[17];
            itemNamesB = new String[10];
            itemNamesD = new String[3];
            itemNamesC = new String[7];
            for (int j = 0; j < itemNamesA.length; j++) {
                Actor item = SpriteFactory.getTemplate(j);
                itemNamesA[j] = MainGameCanvas.readText(item.getNameId());
            }
            for (int j = 0; j < itemNamesB.length; j++) {
                Actor item = SpriteFactory.getTemplate(j + 17);
                itemNamesB[j] = MainGameCanvas.readText(item.getNameId());
            }
            for (int j = 0; j < itemNamesD.length; j++) {
                Actor item = SpriteFactory.getTemplate(j + 34);
                itemNamesD[j] = MainGameCanvas.readText(item.getNameId());
            }
            for (int j = 0; j < itemNamesC.length; j++) {
                Actor item = SpriteFactory.getTemplate(j + 27);
                itemNamesC[j] = MainGameCanvas.readText(item.getNameId());
            }
            shopNamesDone = true;
            return 0;
        }
        if (countOnly) {
            i++;
            return i;
        }
        if (!shopBonusesDone) {
            itemBonusA = new String[17];
            itemBonusB = new String[10];
            itemBonusD = new String[3];
            itemBonusC = new String[7];
            for (int j = 0; j < itemBonusA.length; j++) {
                Actor item = SpriteFactory.getTemplate(j);
                // Only unlocked items get a bonus line. drawShop draws the bonus icon alone when
                // the line is null.
                if (item.getRequiredLevel() <= Game.getLevel()) {
                    itemBonusA[j] = "+" + item.getGainAmount() + " " + DCmDollars.getString(65608);
                }
            }
            for (int j = 0; j < itemBonusB.length; j++) {
                Actor item = SpriteFactory.getTemplate(j + 17);
                if (item.getRequiredLevel() <= Game.getLevel()) {
                    itemBonusB[j] = "+" + item.getGainAmount() + " " + DCmDollars.getString(65608);
                }
            }
            for (int j = 0; j < itemBonusD.length; j++) {
                Actor item = SpriteFactory.getTemplate(j + 34);
                if (item.getRequiredLevel() <= Game.getLevel()) {
                    itemBonusD[j] = "+" + item.getGainAmount() + " " + DCmDollars.getString(65608);
                }
            }
            for (int j = 0; j < itemBonusC.length; j++) {
                Actor item = SpriteFactory.getTemplate(j + 27);
                if (item.getRequiredLevel() <= Game.getLevel()) {
                    itemBonusC[j] = "+" + item.getGainAmount() + " " + DCmDollars.getString(65608);
                }
            }
            shopBonusesDone = true;
            return 0;
        }
        if (countOnly) {
            i++;
            return i;
        }
        if (!shopPricesDone) {
            buildItemPrices();
            shopPricesDone = true;
            return 0;
        }
        if (countOnly) {
            i++;
            return i;
        }
        if (!shopLockTextsDone) {
            buildLockTexts();
            shopLockTextsDone = true;
            return 0;
        }
        if (countOnly) {
            i++;
            return i;
        }
        // Wraps an out-of-range item index to the other end of the tab and an out-of-range tab to
        // 0 or 3. It then refreshes the tab and marks the shop ready.
        if (!shopSelectionDone) {
            boolean wrapped = false;
            if (tabSelectedItems[selectedTab] < 0) {
                wrapped = true;
                tabSelectedItems[selectedTab] = tabItemCount - 1;
            } else if (tabSelectedItems[selectedTab] >= tabItemCount) {
                wrapped = true;
                tabSelectedItems[selectedTab] = 0;
            }
            if (selectedTab > 3) {
                selectedTab = 0;
            } else if (selectedTab < 0) {
                selectedTab = 3;
            }
            if (wrapped) {
                syncItemArrows();
            }
            refreshTab();
            shopSoftKeysDirty = true;
            shopSelectionDone = true;
            shopReady = true;
            return 0;
        }
        return 0;
    }

    /**
     * Releases every owned sprite, drops the texts and prices, and clears the load flags so the
     * next loadShopStep calls start over. tabSelectedItems, selectedTab and the icon maxima are
     * kept.
     */
    private static void releaseShop() {
        tabLabelA = null;
        tabLabelB = null;
        tabLabelC = null;
        tabLabelD = null;
        itemNamesA = null;
        itemNamesB = null;
        itemNamesC = null;
        itemNamesD = null;
        itemBonusA = null;
        itemBonusB = null;
        itemBonusC = null;
        itemBonusD = null;
        itemPricesA = null;
        itemPricesB = null;
        itemPricesC = null;
        itemPricesD = null;
        itemDescA = null;
        itemDescB = null;
        itemDescC = null;
        itemDescD = null;
        if (unlockedPanel != null) {
            unlockedPanel.release();
            unlockedPanel = null;
        }
        if (lockedPanel != null) {
            lockedPanel.release();
            lockedPanel = null;
        }
        if (tabIconsA != null) {
            for (int i = 0; i < tabIconsA.length; i++) {
                if (tabIconsA[i] != null) {
                    tabIconsA[i].release();
                    tabIconsA[i] = null;
                }
            }
            tabIconsA = null;
        }
        if (tabIconsB != null) {
            for (int i = 0; i < tabIconsB.length; i++) {
                if (tabIconsB[i] != null) {
                    tabIconsB[i].release();
                    tabIconsB[i] = null;
                }
            }
            tabIconsB = null;
        }
        if (tabIconsC != null) {
            for (int i = 0; i < tabIconsC.length; i++) {
                if (tabIconsC[i] != null) {
                    tabIconsC[i].release();
                    tabIconsC[i] = null;
                }
            }
            tabIconsC = null;
        }
        if (tabIconsD != null) {
            for (int i = 0; i < tabIconsD.length; i++) {
                if (tabIconsD[i] != null) {
                    tabIconsD[i].release();
                    tabIconsD[i] = null;
                }
            }
            tabIconsD = null;
        }
        if (lockIcon != null) {
            lockIcon.release();
            lockIcon = null;
        }
        if (bonusIcon != null) {
            bonusIcon.release();
            bonusIcon = null;
        }
        if (shopPriceIcon != null) {
            shopPriceIcon.release();
            shopPriceIcon = null;
        }
        if (tabIcon0 != null) {
            tabIcon0.release();
            tabIcon0 = null;
        }
        if (tabIcon1 != null) {
            tabIcon1.release();
            tabIcon1 = null;
        }
        if (tabIcon2 != null) {
            tabIcon2.release();
            tabIcon2 = null;
        }
        if (tabIcon3 != null) {
            tabIcon3.release();
            tabIcon3 = null;
        }
        if (tabIconSelected0 != null) {
            tabIconSelected0.release();
            tabIconSelected0 = null;
        }
        if (tabIconSelected1 != null) {
            tabIconSelected1.release();
            tabIconSelected1 = null;
        }
        if (tabIconSelected2 != null) {
            tabIconSelected2.release();
            tabIconSelected2 = null;
        }
        if (tabIconSelected3 != null) {
            tabIconSelected3.release();
            tabIconSelected3 = null;
        }
        if (tabBackground != null) {
            tabBackground.release();
            tabBackground = null;
        }
        if (tabBackgroundSelected != null) {
            tabBackgroundSelected.release();
            tabBackgroundSelected = null;
        }
        if (sizeIcon != null) {
            sizeIcon.release();
            sizeIcon = null;
        }
        digitSprite = null;
        shopLayoutDone = false;
        shopArrowsDone = false;
        shopNamesDone = false;
        shopBonusesDone = false;
        shopPricesDone = false;
        shopLockTextsDone = false;
        shopSelectionDone = false;
        shopReady = false;
        shopStep = 0;
        System.gc();
    }

    public static void resetTabSelections() {
        if (tabSelectedItems != null) {
            for (int i = 0; i < tabSelectedItems.length; i++) {
                tabSelectedItems[i] = 0;
            }
        }
        selectedTab = 0;
    }

    /**
     * A back request from handleShopKey closes the dialog here and skips animation for that call.
     * The soft keys refresh once per change. Every shop sprite must be loaded.
     */
    public static void updateShop(int dt) {
        if (shopBackRequested) {
            shopBackRequested = false;
            shopSoftKeysDirty = true;
            Game.closeDialog();
            return;
        }
        if (shopSoftKeysDirty) {
            updateShopSoftKeys();
            shopSoftKeysDirty = false;
        }
        unlockedPanel.update(dt);
        lockedPanel.update(dt);
        lockIcon.update(dt);
        shopPriceIcon.update(dt);
        bonusIcon.update(dt);
        tabIcon0.update(dt);
        tabIcon1.update(dt);
        tabIcon3.update(dt);
        tabIconSelected0.update(dt);
        tabIconSelected1.update(dt);
        tabIconSelected3.update(dt);
        tabIcon2.update(dt);
        tabIconSelected2.update(dt);
        tabBackground.update(dt);
        tabBackgroundSelected.update(dt);
        tickScrollTimers(dt);
    }

    /**
     * Sets the item count for the tab, syncs the arrows, fetches the selected template, checks its
     * required level and marks the soft keys for refresh.
     */
    private static void refreshTab() {
        switch (selectedTab) {
            case 0:
                tabItemCount = 17;
                break;
            case 1:
                tabItemCount = 10;
                break;
            case 2:
                tabItemCount = 7;
                break;
            case 3:
                tabItemCount = 3;
                break;
            default:
                break;
        }
        syncItemArrows();
        // selectedShopItem is refreshed before itemUnlocked is read, so drawShop and the soft keys
        // always describe the item at the current selection.
        itemUnlocked = (selectedShopItem = SpriteFactory.getTemplate(getTabIndexOffset())).getRequiredLevel() <= Game.getLevel();
        shopSoftKeysDirty = true;
    }

    // Syncs the arrow indicators with the selection on the current tab.
    private static void syncItemArrows() {
        if (Game.isLandscape()) {
            horizontalIndex = tabSelectedItems[selectedTab];
            horizontalMax = tabItemCount - 1;
            return;
        }
        verticalIndex = tabSelectedItems[selectedTab];
        verticalMax = tabItemCount - 1;
    }

    /**
     * With a dialog open, only command 1 is offered, which handleShopKey treats as back. An
     * unlocked item adds command 20 on touch devices or on platforms 10 and 24, and command 5 is
     * always added; checkShortcut treats 20 as a command request and 5 as back.
     */
    public static void updateShopSoftKeys() {
        MainGameCanvas.resetSoftKeys();
        if (Game.isDialogOpen()) {
            MainGameCanvas.setSoftKeyAction(1, 0);
            return;
        }
        if (itemUnlocked) {
            if (!Game.hasTouch()) {
                switch (Game.getPlatformId()) {
                    case 10:
                    case 24:
                        MainGameCanvas.setSoftKeyAction(20, 0);
                        break;
                    default:
                        break;
                }
            } else {
                MainGameCanvas.setSoftKeyAction(20, 0);
            }
        }
        MainGameCanvas.setSoftKeyAction(5, 0);
    }

    private static void buildItemPrices() {
        itemPricesA = new NumberLabel[17];
        itemPricesB = new NumberLabel[10];
        itemPricesD = new NumberLabel[3];
        itemPricesC = new NumberLabel[7];
        // Tab B creates prices for every item. The other tabs create them only for unlocked items,
        // and drawShop skips a null price.
        for (int i = 0; i < itemPricesA.length; i++) {
            Actor item = SpriteFactory.getTemplate(i);
            if (item.getRequiredLevel() <= Game.getLevel()) {
                itemPricesA[i] = new NumberLabel(item.getValue(), 1);
                itemPricesA[i].setAnchor(17);
            }
        }
        for (int i = 0; i < itemPricesB.length; i++) {
            Actor item = SpriteFactory.getTemplate(i + 17);
            itemPricesB[i] = new NumberLabel(item.getValue(), 1);
            itemPricesB[i].setAnchor(17);
        }
        for (int i = 0; i < itemPricesD.length; i++) {
            Actor item = SpriteFactory.getTemplate(i + 34);
            if (item.getRequiredLevel() <= Game.getLevel()) {
                itemPricesD[i] = new NumberLabel(item.getValue(), 1);
                itemPricesD[i].setAnchor(17);
            }
        }
        for (int i = 0; i < itemPricesC.length; i++) {
            Actor item = SpriteFactory.getTemplate(i + 27);
            if (item.getRequiredLevel() <= Game.getLevel()) {
                itemPricesC[i] = new NumberLabel(item.getValue(), 1);
                itemPricesC[i].setAnchor(17);
            }
        }
    }

    /**
     * Each locked item gets the template with its required level in place of the first %U, and
     * unlocked items stay null. Example: a required level of 12 puts 12 at the marker.
     */
    private static void buildLockTexts() {
        itemDescA = new String[17];
        itemDescB = new String[10];
        itemDescD = new String[3];
        itemDescC = new String[7];
        String template = DCmDollars.getString(65597);
        for (int i = 0; i < itemDescA.length; i++) {
            Actor item = SpriteFactory.getTemplate(i);
            if (item.getRequiredLevel() > Game.getLevel()) {
                itemDescA[i] = replaceUnitWithInt(template, item.getRequiredLevel());
            }
        }
        for (int i = 0; i < itemDescB.length; i++) {
            Actor item = SpriteFactory.getTemplate(i + 17);
            if (item.getRequiredLevel() > Game.getLevel()) {
                itemDescB[i] = replaceUnitWithInt(template, item.getRequiredLevel());
            }
        }
        for (int i = 0; i < itemDescD.length; i++) {
            Actor item = SpriteFactory.getTemplate(i + 34);
            if (item.getRequiredLevel() > Game.getLevel()) {
                itemDescD[i] = replaceUnitWithInt(template, item.getRequiredLevel());
            }
        }
        for (int i = 0; i < itemDescC.length; i++) {
            Actor item = SpriteFactory.getTemplate(i + 27);
            if (item.getRequiredLevel() > Game.getLevel()) {
                itemDescC[i] = replaceUnitWithInt(template, item.getRequiredLevel());
            }
        }
    }

    /**
     * Centers the tab's icon, selected or plain, inside the tab cell at x, y. Example: a tab 50
     * wide and an icon 30 wide move x by 10.
     */
    private static void drawTabIcon(Graphics gfx, int x, int y, int tab, boolean selected) {
        switch (tab) {
            case 0:
                if (selected) {
                    x += (tabWidth - tabIconSelected0.getWidth()) / 2;
                    y += (tabHeight - tabIconSelected0.getHeight()) / 2;
                    tabIconSelected0.draw(gfx, x, y);
                    break;
                }
                x += (tabWidth - tabIcon0.getWidth()) / 2;
                y += (tabHeight - tabIcon0.getHeight()) / 2;
                tabIcon0.draw(gfx, x, y);
                break;
            case 1:
                if (selected) {
                    x += (tabWidth - tabIconSelected1.getWidth()) / 2;
                    y += (tabHeight - tabIconSelected1.getHeight()) / 2;
                    tabIconSelected1.draw(gfx, x, y);
                    break;
                }
                x += (tabWidth - tabIcon1.getWidth()) / 2;
                y += (tabHeight - tabIcon1.getHeight()) / 2;
                tabIcon1.draw(gfx, x, y);
                break;
            case 2:
                if (selected) {
                    x += (tabWidth - tabIconSelected2.getWidth()) / 2;
                    y += (tabHeight - tabIconSelected2.getHeight()) / 2;
                    tabIconSelected2.draw(gfx, x, y);
                    break;
                }
                x += (tabWidth - tabIcon2.getWidth()) / 2;
                y += (tabHeight - tabIcon2.getHeight()) / 2;
                tabIcon2.draw(gfx, x, y);
                break;
            case 3:
                if (selected) {
                    x += (tabWidth - tabIconSelected3.getWidth()) / 2;
                    y += (tabHeight - tabIconSelected3.getHeight()) / 2;
                    tabIconSelected3.draw(gfx, x, y);
                    break;
                }
                x += (tabWidth - tabIcon3.getWidth()) / 2;
                y += (tabHeight - tabIcon3.getHeight()) / 2;
                tabIcon3.draw(gfx, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the tabs, the content panel (unlocked or locked), the item icon centered on shopIconY,
     * the tab title and the item name. It then draws either the bonus, size and price or the lock
     * icon and unlock text, and the arrows last.
     */
    public static void drawShop(GraphicsContext graphics) {
        if (!shopReady) {
            return;
        }
        Graphics gfx = graphics.getGraphics();
        boolean landscape = Game.isLandscape();
        if (landscape) {
            int x = tabStartX;
            // Plain tabs are drawn to the right of x by the difference in width between the
            // selected and plain backgrounds.
            int offset = tabBackgroundSelected.getWidth() - tabBackground.getWidth();
            for (int i = 0; i < 4; i++) {
                int y = tabStartY + i * (tabHeight + tabGap);
                boolean selected = false;
                if (selectedTab == i) {
                    selected = true;
                }
                if (selected) {
                    tabBackgroundSelected.draw(gfx, x, y);
                } else {
                    tabBackground.draw(gfx, x + offset, y);
                }
                drawTabIcon(gfx, x, y, i, selected);
            }
        } else {
            int y = tabStartY;
            for (int i = 0; i < 4; i++) {
                int x = tabStartX + i * tabWidth;
                boolean selected = false;
                if (selectedTab == i) {
                    selected = true;
                }
                if (selected) {
                    tabBackgroundSelected.draw(gfx, x, y);
                } else {
                    tabBackground.draw(gfx, x, y);
                }
                drawTabIcon(gfx, x, y, i, selected);
            }
        }
        // The content area is drawn as a Game panel inset 4 pixels on each side.
        Game.drawPanel(gfx, tabAreaX + 4, tabAreaY + 4, tabAreaWidth - 8, tabAreaHeight - 8,
                tabAreaWidth - 8, tabAreaHeight - 8);
        if (itemUnlocked) {
            drawNineSlice(unlockedPanel, shopCenterX - shopPanelWidth / 2,
                    shopCenterY - unlockedPanel.getHeight() / 2, shopPanelWidth);
        } else {
            drawNineSlice(lockedPanel, shopCenterX - shopPanelWidth / 2,
                    shopCenterY - lockedPanel.getHeight() / 2, shopPanelWidth);
        }
        int index = tabSelectedItems[selectedTab];
        Sprite icon = null;
        switch (selectedTab) {
            case 0:
                icon = tabIconsA[index];
                break;
            case 1:
                icon = tabIconsB[index];
                break;
            case 2:
                icon = tabIconsC[index];
                break;
            case 3:
                icon = tabIconsD[index];
                break;
            default:
                break;
        }
        int iconX;
        int iconY;
        // Icons with a box 0 are centered on that box's size; others are centered on the whole
        // sprite.
        if (icon.getBox(0) != null) {
            iconX = shopCenterX - icon.getBox(0)[2] / 2;
            iconY = shopIconY - icon.getBox(0)[3] / 2;
        } else {
            iconX = shopCenterX - icon.getWidth() / 2;
            iconY = shopIconY - icon.getHeight() / 2;
        }
        icon.draw(gfx, iconX, iconY);
        Object[] fonts = DCmDollars.getTitleFont();
        String text = null;
        switch (selectedTab) {
            case 0:
                text = tabLabelA;
                break;
            case 1:
                text = tabLabelB;
                break;
            case 2:
                text = tabLabelC;
                break;
            case 3:
                text = tabLabelD;
                break;
            default:
                break;
        }
        if (text != null) {
            // The tab title sits 4 pixels below the top of the area.
            TextBox.drawString(fonts, gfx, text, shopTitleX, shopTitleY + 4, 17);
        }
        switch (selectedTab) {
            case 0:
                text = itemNamesA[tabSelectedItems[selectedTab]];
                break;
            case 1:
                text = itemNamesB[tabSelectedItems[selectedTab]];
                break;
            case 2:
                text = itemNamesC[tabSelectedItems[selectedTab]];
                break;
            case 3:
                text = itemNamesD[tabSelectedItems[selectedTab]];
                break;
            default:
                break;
        }
        Object[] body = DCmDollars.getBodyFont();
        int nameBottom = unlockedPanel.getBox(2)[3];
        int nameX = shopCenterX;
        // The name is placed so its bottom lines up with box 2's height below the panel's top.
        int nameY = shopCenterY - unlockedPanel.getHeight() / 2 + nameBottom - TextBox.fontHeight(body);
        if (text != null) {
            TextBox.drawString(body, gfx, text, nameX, nameY, 17);
        }
        if (itemUnlocked) {
            Object[] bonusFont = DCmDollars.getBodyFont();
            switch (selectedTab) {
                case 0:
                    text = itemBonusA[tabSelectedItems[selectedTab]];
                    break;
                case 1:
                    text = itemBonusB[tabSelectedItems[selectedTab]];
                    break;
                case 2:
                    text = itemBonusC[tabSelectedItems[selectedTab]];
                    break;
                case 3:
                    text = itemBonusD[tabSelectedItems[selectedTab]];
                    break;
                default:
                    break;
            }
            int bonusX;
            // When there is bonus text, the icon is centered on the text; otherwise it sits at the
            // inset.
            if (text != null) {
                bonusX = shopCenterX - shopPanelWidth / 2 + shopPanelInset + TextBox.stringWidth(bonusFont, text) / 2;
            } else {
                bonusX = shopCenterX - shopPanelWidth / 2 + shopPanelInset + bonusIcon.getWidth() / 2;
            }
            int bonusY = shopCenterY - unlockedPanel.getHeight() / 2 + nameBottom + 8 + bonusIcon.getHeight() / 2;
            bonusIcon.draw(gfx, bonusX, bonusY);
            int textY = bonusY - TextBox.fontHeight(bonusFont) / 2;
            int textX = shopCenterX - shopPanelWidth / 2 + shopPanelInset;
            if (text != null) {
                TextBox.drawString(bonusFont, gfx, text, textX, textY, 20);
            }
            // The size reading is aligned to the right inset: the size icon, a 4 pixel gap, then
            // sizeTextWidth for the digits.
            int sizeX = shopCenterX + shopPanelWidth / 2 - shopPanelInset - sizeTextWidth - 4 - sizeIcon.getWidth();
            int sizeY = shopCenterY - unlockedPanel.getHeight() / 2 + nameBottom + 8 + bonusIcon.getHeight() / 2
                    - sizeIcon.getHeight() / 2;
            sizeIcon.draw(gfx, sizeX, sizeY);
            int digitX = shopCenterX + shopPanelWidth / 2 - shopPanelInset - sizeTextWidth;
            int digitY = shopCenterY - unlockedPanel.getHeight() / 2 + nameBottom + 8 + bonusIcon.getHeight() / 2
                    - digitSprite.getFrameHeight(0) / 2;
            // Digit frames are chosen by the item's width and height, with frame 13 between them,
            // so both values must be valid frame indices.
            digitSprite.setFrame(selectedShopItem.getWidth());
            digitSprite.draw(gfx, digitX, digitY);
            digitX += digitSprite.getFrameWidth(selectedShopItem.getWidth());
            digitSprite.setFrame(13);
            digitSprite.draw(gfx, digitX, digitY);
            digitX += digitSprite.getFrameWidth(13);
            digitSprite.setFrame(selectedShopItem.getHeight());
            digitSprite.draw(gfx, digitX, digitY);
            NumberLabel price = null;
            switch (selectedTab) {
                case 0:
                    price = itemPricesA[tabSelectedItems[selectedTab]];
                    break;
                case 1:
                    price = itemPricesB[tabSelectedItems[selectedTab]];
                    break;
                case 2:
                    price = itemPricesC[tabSelectedItems[selectedTab]];
                    break;
                case 3:
                    price = itemPricesD[tabSelectedItems[selectedTab]];
                    break;
                default:
                    break;
            }
            int priceX = shopCenterX;
            // The price sits 24 pixels plus one arrow height above the panel's bottom, and 4
            // pixels lower in landscape.
            int priceY = shopCenterY + unlockedPanel.getHeight() / 2 - 24 - arrowHeight;
            if (landscape) {
                priceY += 4;
            }
            int priceIconY = priceY - shopPriceIcon.getHeight() / 2;
            shopPriceIcon.draw(gfx, priceX, priceIconY);
            if (price != null) {
                int numberX = shopCenterX;
                int numberY = shopCenterY + unlockedPanel.getHeight() / 2 - 24 - arrowHeight;
                if (landscape) {
                    numberY += 4;
                }
                numberY -= shopPriceIcon.getHeight() / 2;
                price.paint(numberX, numberY - price.font.getHeight() / 2);
            }
        } else {
            int[] lockBox;
            int lockX;
            int lockY;
            // The lock icon is centered like the item icon, using box 0 when present.
            if ((lockBox = lockIcon.getBox(0)) == null) {
                lockX = shopCenterX - (lockIcon.getWidth() >> 1);
                lockY = shopCenterY - (lockIcon.getHeight() >> 1);
            } else {
                lockX = shopCenterX - (lockBox[2] >> 1);
                lockY = shopCenterY - (lockBox[3] >> 1);
            }
            lockIcon.draw(gfx, lockX, lockY);
            switch (selectedTab) {
                case 0:
                    text = itemDescA[tabSelectedItems[selectedTab]];
                    break;
                case 1:
                    text = itemDescB[tabSelectedItems[selectedTab]];
                    break;
                case 2:
                    text = itemDescC[tabSelectedItems[selectedTab]];
                    break;
                case 3:
                    text = itemDescD[tabSelectedItems[selectedTab]];
                    break;
                default:
                    break;
            }
            if (text != null) {
                Object[] descFont = DCmDollars.getBodyFont();
                int descX = shopCenterX;
                // The unlock text goes where the price would be on an unlocked item.
                int descY = shopCenterY + unlockedPanel.getHeight() / 2 - 24 - arrowHeight;
                if (landscape) {
                    descY += 4;
                }
                TextBox.drawString(descFont, gfx, text, descX,
                        descY - shopPriceIcon.getHeight() / 2 - TextBox.fontHeight(descFont) / 2, 17);
            }
        }
        drawScrollBars(graphics);
    }

    /**
     * With a dialog open, only command 1 counts, and its effect waits for updateShop. Otherwise
     * landscape maps keys 4 and 6 to items and keys 2 and 8 to tabs, and portrait the reverse;
     * tabs wrap between 3 and 0 while items stop at the ends. Any change calls refreshTab, where
     * syncItemArrows overwrites the index the scroll step changed, leaving only the step's frame
     * and timer.
     */
    public static void handleShopKey(int command, int actionType, int key) {
        boolean changed = false;
        if (Game.isDialogOpen()) {
            if (actionType == 3 && command == 1) {
                shopBackRequested = true;
            }
        } else if (actionType == 0) {
            boolean landscape = Game.isLandscape();
            if (key == 52) {
                if (landscape) {
                    if (tabSelectedItems[selectedTab] > 0) {
                        tabSelectedItems[selectedTab]--;
                        scrollLeftStep();
                        changed = true;
                    }
                } else {
                    if (--selectedTab < 0) {
                        selectedTab = 3;
                    }
                    scrollLeftStep();
                    changed = true;
                }
            } else if (key == 54) {
                if (landscape) {
                    if (tabSelectedItems[selectedTab] < tabItemCount - 1) {
                        tabSelectedItems[selectedTab]++;
                        scrollRightStep();
                        changed = true;
                    }
                } else {
                    if (++selectedTab > 3) {
                        selectedTab = 0;
                    }
                    scrollRightStep();
                    changed = true;
                }
            } else if (key == 50) {
                if (landscape) {
                    if (--selectedTab < 0) {
                        selectedTab = 3;
                    }
                    scrollUpStep();
                    changed = true;
                } else if (tabSelectedItems[selectedTab] > 0) {
                    tabSelectedItems[selectedTab]--;
                    scrollUpStep();
                    changed = true;
                }
            } else if (key == 56) {
                if (landscape) {
                    if (++selectedTab > 3) {
                        selectedTab = 0;
                    }
                    scrollDownStep();
                    changed = true;
                } else if (tabSelectedItems[selectedTab] < tabItemCount - 1) {
                    tabSelectedItems[selectedTab]++;
                    scrollDownStep();
                    changed = true;
                }
            }
        }
        if (changed) {
            refreshTab();
        }
    }

    /**
     * Keeps only one rectangle, so a nested saveClip replaces it.
     */
    static void saveClip(GraphicsContext graphics) {
        clipXSaved = graphics.getClipX();
        clipYSaved = graphics.getClipY();
        clipWidthSaved = graphics.getClipWidth();
        clipHeightSaved = graphics.getClipHeight();
    }

    static void restoreClip(GraphicsContext graphics) {
        graphics.setClip(clipXSaved, clipYSaved, clipWidthSaved, clipHeightSaved);
    }

    /**
     * Intersects the span from x to x + width with the current clip horizontally, keeping the
     * vertical clip. Example: a clip from 0 to 100 with x 90 and width 20 gives x 90 and width 10.
     * When nothing remains, it sets a zero width and returns false.
     */
    static boolean clipHorizontal(GraphicsContext graphics, int x, int width) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int right;
        if ((right = x + width) > clipRight) {
            width -= right - clipRight;
        }
        if (x < clipX) {
            width -= clipX - x;
            x = clipX;
        }
        if (width > 0) {
            graphics.setClip(x, graphics.getClipY(), width, graphics.getClipHeight());
            return true;
        }
        graphics.setClip(x, graphics.getClipY(), 0, graphics.getClipHeight());
        return false;
    }

    /**
     * Vertical counterpart of clipHorizontal. Example: a clip from 0 to 50 with y -10 and height
     * 30 gives y 0 and height 20.
     */
    static boolean clipVertical(GraphicsContext graphics, int y, int height) {
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        int bottom;
        if ((bottom = y + height) > clipBottom) {
            height -= bottom - clipBottom;
        }
        if (y < clipY) {
            height -= clipY - y;
            y = clipY;
        }
        if (height > 0) {
            graphics.setClip(graphics.getClipX(), y, graphics.getClipWidth(), height);
            return true;
        }
        graphics.setClip(graphics.getClipX(), y, graphics.getClipWidth(), 0);
        return false;
    }

    /**
     * Intersects both axes. An empty result sets a 0 by 0 clip and returns false, which callers
     * use to skip painting.
     */
    static boolean clipRect(GraphicsContext graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int right;
        if ((right = x + width) > clipRight) {
            width -= right - clipRight;
        }
        if (x < clipX) {
            width -= clipX - x;
            x = clipX;
        }
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        int bottom;
        if ((bottom = y + height) > clipBottom) {
            height -= bottom - clipBottom;
        }
        if (y < clipY) {
            height -= clipY - y;
            y = clipY;
        }
        if (width > 0 && height > 0) {
            graphics.setClip(x, y, width, height);
            return true;
        }
        graphics.setClip(x, graphics.getClipY(), 0, 0);
        return false;
    }

    public static NumberFont getSharedBitmapFont() {
        return sharedNumberFont;
    }

    public static void setSharedBitmapFont(NumberFont font) {
        sharedNumberFont = font;
    }

    // MainGameCanvas closes the screen of game states 51-54 / 29, 30, 28, 27 when the game is
    // interrupted, and all of them on quit: closePlanScreen, closeSummary, closeShop and
    // closeLevelScreen above, and closePanels the building popup.

    public static void closePanels() {
        popupItem = null;
        if (rowBackgrounds != null) {
            clearPanels();
        }
    }

    // the top of the HUD's button row (as GameMenus.getRowY: the map handlers take no
    // taps from there down)

    static int getPanelY() {
        return panelY;
    }
}
