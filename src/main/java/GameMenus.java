/*
 * Builds, lays out and draws the game's menus, top bar, dialog panels and selector arrows, keeping
 * all of it in static fields. buildMenuLayout creates a row of five buttons along the bottom edge
 * and a bar holding a counter and a progress slider. refreshState and updateProgress then push
 * game values into that bar's labels. showGameMenu and showMessageMenu fill six-slot per-row
 * arrays and call layoutMenu to size a box, which drawMenu paints centred on the canvas in the
 * same vertical order. The panel builders size a Panel in a measuring pass before placing widgets,
 * and the nine-slice helpers stretch sprites by tiling a slicing box between fixed caps.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenus {
    /**
     * Root container of the bar with the counter and slider. It is assigned only in the second
     * half of buildMenuLayout, so setMainScreenEnabled cannot be called before that half has run.
     */
    private static Widget mainScreen;

    /**
     * Becomes true only when the second half of buildMenuLayout finishes. resetBuildState clears
     * it together with both group flags, so the next buildMenuLayout calls rebuild everything.
     */
    private static boolean menuBuilt;

    /**
     * Guards the first half of buildMenuLayout, which builds the five-button row at the bottom
     * edge of the canvas; while this flag is true and no rebuild is requested, that half is
     * skipped.
     */
    private static boolean topGroupBuilt;

    /**
     * Guards the second half of buildMenuLayout, which builds the bar with the counter and slider
     * and assigns mainScreen.
     */
    private static boolean bottomGroupBuilt;

    private static Widget topGroup;

    /**
     * The five row buttons from left to right. The ImageWidgets carry a single commandId, while
     * the three SelectorWidgets carry a primaryId and a secondaryId, and one of them may also be
     * marked modeActive.
     */
    private static ImageWidget firstItem;

    private static SelectorWidget secondItem;

    private static SelectorWidget thirdItem;

    private static SelectorWidget fourthItem;

    private static ImageWidget lastItem;

    /**
     * Cursor sprite drawn above the last button at iconX, iconY. setCursorFrame and drawCursor use
     * it without a null check, so buildMenuLayout must have run first.
     */
    private static Sprite cursorFrame;

    /**
     * Top y of the button row: the canvas height minus the height of the button sprite, so the row
     * sits flush with the bottom edge.
     */
    private static int rowY;

    /**
     * Position of the cursor. It is centred horizontally over the last button and raised so that
     * its first tile ends at the top of the row.
     */
    private static int iconX;

    private static int iconY;

    /**
     * Read through isVisible. setVisible sets it, and setMenuVisible(false) clears it;
     * setMenuVisible(true) does not set it.
     */
    private static boolean visible;

    private static ImageWidget sliderBar;

    private static Slider progressBar;

    private static TextLabel valueLabel;

    private static TextLabel markerLabel;

    private static ImageWidget headerBar;

    private static ImageWidget counterBar;

    private static TextLabel titleLabel;

    /**
     * Counts the loadMessageStep calls made with countOnly false. resetMessage sets it back to 0.
     */
    private static int loadedSteps;

    /**
     * Holds the value from countSteps. The counting path of loadMessageStep always returns 3.
     */
    private static int stepCount;

    private static Sprite loadingImage;

    private static String statusText;

    private static String messageText;

    /**
     * Turns true only on the third real loadMessageStep call and is cleared by resetMessage.
     * drawMessage draws nothing while it is false.
     */
    private static boolean messageVisible;

    private static TextLabel counterLabel;

    /**
     * Selects the panel returned by getActivePanel: 0 selects leftPanel, and any other value
     * selects rightPanel.
     */
    private static int activeSlot;

    private static Panel leftPanel;

    private static Panel rightPanel;

    private static NumberFont headerFont;

    /**
     * Largest width and largest height across the row icon sprites. The two maxima are kept
     * separately, so they can come from different sprites. drawMenu uses maxItemWidth to line up
     * label text after the icons.
     */
    private static int maxItemWidth;

    private static int maxItemHeight;

    /**
     * Lets the first panel builder that runs call measureMaxItemSize, after which the others reuse
     * the stored sizes. loadMenuImages measures again on every call regardless of this flag.
     */
    private static boolean needsInit = true;

    /**
     * Height of one menu or stat row, taken from a single background sprite. rowBaseline is half
     * of it and serves as the vertical centre line of each row.
     */
    private static int rowHeight;

    private static int rowBaseline;

    /**
     * Number font shared by the value labels. Both layoutRow and setMenuItem create it lazily on
     * first use.
     */
    private static NumberFont labelFont;

    /**
     * Kind passed to layoutMenu: showMessageMenu passes 8 and showGameMenu passes 9. The kind
     * decides which optional sections the box reserves space for.
     */
    private static int menuKind;

    /**
     * Box size computed by layoutMenu. The width is the smaller canvas side, and drawMenu centres
     * the box on the canvas using both values.
     */
    private static int menuWidth;

    private static int menuHeight;

    /**
     * Section switches set by layoutMenu and read by drawMenu. Keeping them paired ensures the
     * drawn box matches the height that was reserved for it.
     */
    private static boolean showIconRow;

    private static boolean showActionRow;

    private static boolean showTextRows;

    private static Sprite menuBackground;

    private static Sprite titleImage;

    private static Sprite actionBackground;

    private static Sprite actionFrame;

    /**
     * Number of icon rows drawn in drawMenu's non-text branch. layoutMenu reserves itemCount times
     * rowHeight pixels for them.
     */
    private static int itemCount;

    private static String menuTitle;

    private static Sprite iconImage;

    /**
     * Six-slot arrays indexed by row. setMenuItem fills one index per row and releaseMenuImages
     * clears all six. Labels are read up to the first null slot.
     */
    private static Sprite[] itemIcons;

    private static Sprite[] selectedItemIcons;

    private static String[] itemLabels;

    private static String[] itemHints;

    private static NumberLabel[] itemWidgets;

    private static Sprite messageFrame;

    private static NumberLabel messageWidget;

    /**
     * Time shown in the value column of rows 0 and 1. The unit is 0 for days, 1 for hours and 2
     * for minutes, matching how setFirstTime and showGameMenu split milliseconds.
     */
    private static int firstTimeValue;

    private static int firstTimeUnit;

    private static int secondTimeValue;

    private static int secondTimeUnit;

    /**
     * When set, row 0 (first) or row 1 (second) draws its time with NumberFont.drawTime in place
     * of any widget or hint in that row.
     */
    private static boolean firstTimeSet;

    private static boolean secondTimeSet;

    /**
     * Makes drawMenu draw the message frame and its number label at the same centre point.
     * layoutMenu sets it to true whenever text rows are shown.
     */
    private static boolean singleRowLayout;

    /**
     * Input flags that handleSoftKeyAction only ever sets to true. Resetting them is left to
     * whatever code reads them.
     */
    public static boolean cancelKeyPressed = false;

    public static boolean confirmKeyPressed = false;

    public static boolean specialKeyPressed = false;

    private static String leftText;

    private static String rightText;

    private static Sprite tabFrame;

    /**
     * True until layoutTabs has loaded the tab frame and measured both texts. Callers can check it
     * through isTabsPending before drawing tabs.
     */
    private static boolean tabsPending = true;

    /**
     * Width of the tab box: the wider of the two tab texts plus the width of tile 4 of the frame
     * on each side.
     */
    private static int tabWidth;

    private static int tabHeight;

    private static Sprite counterFrame;

    private static String centerText;

    /**
     * Title-font width of centerText, cached by initCenterText so drawCenterText can size its box
     * without measuring again.
     */
    private static int centerTextWidth;

    /**
     * leftSelectorActive enables the horizontal pair of arrows, which step leftCounterValue.
     * rightSelectorActive enables the vertical pair, which step topCounterValue.
     */
    private static boolean leftSelectorActive;

    private static boolean rightSelectorActive;

    private static boolean selectorEnabled;

    private static boolean selectorDirty;

    private static boolean selectorFlipped;

    /**
     * Centres of the vertical-pair arrows. initVerticalSelector places them midway through the
     * screen margins on either side of the given width.
     */
    private static int leftScrollX;

    private static int leftScrollY;

    private static int rightScrollX;

    private static int rightScrollY;

    /**
     * Height of tile 0 of the arrow sprite, or the whole sprite height if that tile is missing. It
     * is used to centre the arrows vertically on their y.
     */
    private static int scrollBarHeight;

    /**
     * Centres of the horizontal-pair arrows, set by initHorizontalSelector.
     */
    private static int leftCounterX;

    private static int leftCounterY;

    private static int rightCounterX;

    private static int rightCounterY;

    /**
     * The left arrow is shown while leftCounterValue is above 0, and the right arrow while it is
     * below leftCounterMax. A running flash keeps an arrow shown past either limit.
     */
    private static int leftCounterValue;

    private static int leftCounterMax;

    /**
     * Counter for the vertical pair. The up arrow is shown while the value is above 0, and the
     * down arrow while it is below the maximum.
     */
    private static int topCounterValue;

    private static int topCounterMax;

    /**
     * Milliseconds left on each arrow's pressed frame. The increment and decrement methods start
     * them, and updateSelectorTimers counts them down.
     */
    private static int upFlashTimer;

    private static int downFlashTimer;

    private static int leftFlashTimer;

    private static int rightFlashTimer;

    /**
     * Duration of frame 1 of the arrow animation. This is the length of a single flash.
     */
    private static int flashDuration;

    private static Sprite upArrow;

    private static Sprite downArrow;

    private static Sprite leftArrow;

    private static Sprite rightArrow;

    private static Sprite topCounterFrame;

    private static Sprite bottomCounterFrame;

    private static Sprite leftCounterFrame;

    private static Sprite rightCounterFrame;

    /**
     * Nine-slice measurements of one image, the menu background, stored by cacheSliceParams with
     * useMain set and read back by drawNineSlicePatch with useMain set.
     */
    private static int sliceX1;

    private static int sliceY1;

    private static int sliceW1;

    private static int sliceH1;

    private static int sliceOriginX;

    private static int sliceOriginY;

    private static int sliceTotalW;

    private static int sliceTotalH;

    private static int sliceInsetLeft;

    private static int sliceInsetRight;

    private static int sliceInsetTop;

    private static int sliceInsetBottom;

    private static int sliceMarginLeft;

    private static int sliceMarginRight;

    private static int sliceMarginTop;

    private static int sliceMarginBottom;

    /**
     * Slot occupancy for the ten-entry slice tables, where 1 means taken. Each short array below
     * holds the same measurement for the image stored at that index.
     */
    private static int[] sliceSlotUsed;

    private static short[] sliceX1s;

    private static short[] sliceY1s;

    private static short[] sliceW1s;

    private static short[] sliceH1s;

    private static short[] sliceOriginXs;

    private static short[] sliceOriginYs;

    private static short[] sliceTotalWs;

    private static short[] sliceTotalHs;

    private static short[] sliceInsetLefts;

    private static short[] sliceInsetRights;

    private static short[] sliceInsetTops;

    private static short[] sliceInsetBottoms;

    private static short[] sliceMarginLefts;

    private static short[] sliceMarginRights;

    private static short[] sliceMarginTops;

    private static short[] sliceMarginBottoms;

    /**
     * Smaller of the canvas width and height. On a 240x320 canvas this is 240, which keeps menu
     * boxes as wide as the shorter side in either orientation.
     */
    public static int getMinScreenDimension() {
        return Math.min(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());
    }

    private static int computeMinScreenSize() {
        return Math.min(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());
    }

    public static Widget getMainScreen() {
        return mainScreen;
    }

    /**
     * The bar is shown only when enabled is true and touch input is available. In every other case
     * it is hidden.
     */
    public static void setMainScreenEnabled(final boolean enabled) {
        if (enabled && MainGameCanvas.isTouchEnabled()) {
            mainScreen.visible = true;
            return;
        }
        mainScreen.visible = false;
    }

    public static Widget getTopGroup() {
        return topGroup;
    }

    public static boolean isMenuBuilt() {
        return menuBuilt;
    }

    public static void resetBuildState() {
        menuBuilt = false;
        topGroupBuilt = false;
        bottomGroupBuilt = false;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static int getRowY() {
        return GameScreens.getPanelY();
    }

    /**
     * Each time the menu is shown, the cursor animation is started from the call below. If the
     * cursor has not been built yet, only the flag changes.
     */
    public static void setVisible(final boolean visible) {
        if (visible && GameMenus.cursorFrame != null) {
            GameMenus.cursorFrame.playAnimation(0, -1, false);
        }
        GameMenus.visible = visible;
    }

    public static ImageWidget getFirstItem() {
        return GameMenus.firstItem;
    }

    public static SelectorWidget getSecondItem() {
        return GameMenus.secondItem;
    }

    public static SelectorWidget getThirdItem() {
        return GameMenus.thirdItem;
    }

    public static SelectorWidget getFourthItem() {
        return GameMenus.fourthItem;
    }

    public static ImageWidget getLastItem() {
        return GameMenus.lastItem;
    }

    public static void setCursorFrame(final int frame) {
        GameMenus.cursorFrame.setFrame(frame);
    }

    public static void drawCursor(final Graphics graphics) {
        GameMenus.cursorFrame.draw(graphics, iconX, iconY);
    }

    /**
     * Opening delegates to MenuBuilder.onShow and does not set visible itself, while closing
     * always clears visible.
     */
    public static void setMenuVisible(final boolean enabled) {
        GameScreens.setBarOpen(enabled);
        if (enabled) {
            MenuBuilder.onShow();
        }
        if (!enabled) {
            visible = false;
        }
    }

    /**
     * Builds the UI in two halves. When rebuild is false, a call that builds the button row
     * returns before the bar, so a fresh start needs two calls to finish: the second call skips
     * the built row and builds the bar. When rebuild is true, both halves are rebuilt in one call.
     */
    public static void buildMenuLayout(final boolean rebuild) {
        if (!GameMenus.topGroupBuilt || rebuild) {
            final int screenWidth = MainGameCanvas.getCanvasWidth();
            final int screenHeight = MainGameCanvas.getCanvasHeight();
            final int itemW = DCmDollars.getSprite(327729, true).getWidth();
            final int itemH = DCmDollars.getSprite(327729, true).getHeight();
            // Splits the spare width into six equal gaps around five buttons. With a 240-pixel
            // canvas and 40-pixel buttons, gap = 40/6 = 6, the buttons start at x 6, 52, 98, 144
            // and 190, and the 4 leftover pixels go to the right margin.
            final int gap = (screenWidth - itemW * 5) / 6;
            final int y = screenHeight - itemH;
            GameMenus.cursorFrame = DCmDollars.getSprite(327732, true);
            rowY = y;
            final Container panel = new Container();
            final ImageWidget first = new ImageWidget(DCmDollars.getSprite(327874, true));
            final SelectorWidget second = new SelectorWidget(DCmDollars.getSprite(327724, true));
            final SelectorWidget third = new SelectorWidget(DCmDollars.getSprite(327889, true));
            final SelectorWidget fourth = new SelectorWidget(DCmDollars.getSprite(327730, true));
            first.setMargin(12, 12);
            second.setMargin(12, 12);
            third.setMargin(12, 12);
            fourth.setMargin(12, 12);
            final ImageWidget last = new ImageWidget(DCmDollars.getSprite(327823, true));
            last.setMargin(12, 12);
            final int x0 = gap;
            first.setPosition(x0, y);
            final int x2 = x0 + (itemW + gap);
            second.setPosition(x2, y);
            final int x3 = x2 + (itemW + gap);
            third.setPosition(x3, y);
            final int x4 = x3 + (itemW + gap);
            fourth.setPosition(x4, y);
            final int x5 = x4 + (itemW + gap);
            last.setPosition(x5, y);
            last.commandId = 18;
            GameMenus.cursorFrame.setFrame(0);
            // Centres the cursor over the last button. Its y is lifted by the height of tile 0 of
            // frame 0, which is why the frame is reset to 0 just before.
            iconX = x5 + (itemW - GameMenus.cursorFrame.getWidth()) / 2;
            iconY = y - GameMenus.cursorFrame.getTileInfo(0).height;
            first.commandId = 10;
            second.primaryId = 12;
            second.secondaryId = 13;
            third.primaryId = 14;
            third.secondaryId = 15;
            fourth.primaryId = 16;
            fourth.secondaryId = 17;
            GameMenus.firstItem = first;
            GameMenus.secondItem = second;
            GameMenus.thirdItem = third;
            GameMenus.fourthItem = fourth;
            panel.add(first);
            panel.add(second);
            panel.add(third);
            panel.add(fourth);
            GameMenus.lastItem = last;
            panel.add(last);
            GameMenus.topGroup = panel;
            // Only one of the three selector items is modeActive, chosen by the saved tab. Other
            // tab values leave all three unchanged.
            switch (Game.getMode()) {
                case 3: {
                    GameMenus.thirdItem.modeActive = true;
                    break;
                }
                case 4: {
                    GameMenus.secondItem.modeActive = true;
                    break;
                }
                case 5: {
                    GameMenus.fourthItem.modeActive = true;
                    break;
                }
                default:
                    break;
            }
            GameMenus.topGroupBuilt = true;
            if (!rebuild) {
                return;
            }
        }
        // Second half: two header images, each followed by a bar, laid side by side. Each bar
        // starts half an image width inside its image, so the two overlap.
        if (!GameMenus.bottomGroupBuilt || rebuild) {
            final int screenWidth2 = MainGameCanvas.getCanvasWidth();
            final int barW = DCmDollars.getSprite(327729, true).getWidth();
            DCmDollars.getSprite(327729, true);
            // With 40-pixel images, overlap is 20, arrowOffset is 5 and, on a 240-pixel canvas,
            // barLength = (240 - 24 - 40) / 2 = 88. The loop then totals 20 + 88 + 8 + 20 + 88 =
            // 224.
            final int overlap = barW / 2;
            final int arrowOffset = overlap / 4;
            final int barLength = (screenWidth2 - 24 - 2 * (barW - overlap)) / 2;
            int totalW = 0;
            for (int k = 0; k < 2; k++) {
                totalW = totalW + (barW - overlap) + barLength;
                if (k < 1) {
                    totalW += 8;
                }
            }
            // Centres the 224-pixel group on the canvas: (240 - 224) / 2 = 8. The result is then
            // shifted by half the difference between the sprite width and the width of its frame
            // 0.
            final int startX = (screenWidth2 - totalW) / 2 - (barW - DCmDollars.getSprite(327729, true).getFrameWidth(0)) / 2;
            final Container panel2 = new Container();
            panel2.setPosition(0, 0);
            panel2.setSize(screenWidth2, MainGameCanvas.getCanvasHeight() / 2);
            GameMenus.headerBar = new ImageWidget(DCmDollars.getSprite(327729, true));
            GameMenus.headerBar.setPosition(startX, 0);
            GameMenus.headerBar.setIcon(DCmDollars.getSprite(327887, true));
            GameMenus.headerBar.setSelectedIcon(DCmDollars.getSprite(327935, true));
            // The counter bar starts at the header's right edge minus the overlap. In the example,
            // with a 40-pixel header at x 8, that is 28, and the bar runs to 116.
            final int midX = startX + (GameMenus.headerBar.getWidth() - overlap);
            GameMenus.counterBar = new ImageWidget();
            GameMenus.counterBar.setLabel(new Icon(DCmDollars.getSprite(327804, true)));
            GameMenus.counterBar.setWidth(barLength);
            // Vertically centres the bar's skin inside the header image's height.
            GameMenus.counterBar.setPosition(midX, (GameMenus.headerBar.height - GameMenus.counterBar.skin.height) / 2);
            GameMenus.titleLabel = new TextLabel();
            GameMenus.titleLabel.setDigits(2);
            GameMenus.titleLabel.setAnchor(3);
            GameMenus.titleLabel.setPosition(GameMenus.counterBar.posX + GameMenus.counterBar.getWidth() / 2 + arrowOffset, GameMenus.counterBar.posY + GameMenus.counterBar.skin.height / 2);
            // The right group starts 8 pixels after the counter bar ends: 28 + 88 + 8 = 124 in the
            // example. The slider then begins at 124 + 20 = 144.
            final int rightBarX = midX + (barLength + 8);
            GameMenus.sliderBar = new ImageWidget(DCmDollars.getSprite(327729, true));
            GameMenus.sliderBar.setPosition(rightBarX, 0);
            GameMenus.sliderBar.commandId = -110;
            GameMenus.sliderBar.setIcon(DCmDollars.getSprite(327869, true));
            GameMenus.sliderBar.setSelectedIcon(DCmDollars.getSprite(327937, true));
            GameMenus.sliderBar.selected = true;
            GameMenus.valueLabel = new TextLabel();
            GameMenus.valueLabel.setAnchor(3);
            GameMenus.valueLabel.setPosition(GameMenus.sliderBar.posX + GameMenus.sliderBar.getWidth() / 2, GameMenus.sliderBar.posY + GameMenus.sliderBar.height / 2);
            final int sliderX = rightBarX + (GameMenus.sliderBar.getWidth() - overlap);
            final Icon slotIcon = new Icon(DCmDollars.getSprite(327866, true));
            GameMenus.progressBar = new Slider(slotIcon, new Icon(DCmDollars.getSprite(327770, true)));
            GameMenus.progressBar.setWidth(barLength);
            GameMenus.progressBar.setHeight(slotIcon.height);
            GameMenus.progressBar.setPosition(sliderX, (GameMenus.sliderBar.height - GameMenus.progressBar.skin.height) / 2);
            GameMenus.markerLabel = new TextLabel();
            GameMenus.markerLabel.setPosition(GameMenus.progressBar.posX + GameMenus.progressBar.getWidth() / 2 + arrowOffset, GameMenus.progressBar.posY + GameMenus.progressBar.height / 2);
            GameMenus.markerLabel.setAnchor(3);
            // The counter bar and the left header are not focus targets. sliderBar keeps its
            // default focusability.
            GameMenus.counterBar.focusable = false;
            GameMenus.headerBar.focusable = false;
            panel2.add(GameMenus.counterBar);
            panel2.add(GameMenus.headerBar);
            panel2.add(GameMenus.titleLabel);
            panel2.add(GameMenus.progressBar);
            panel2.add(GameMenus.markerLabel);
            panel2.add(GameMenus.sliderBar);
            panel2.add(GameMenus.valueLabel);
            GameMenus.mainScreen = panel2;
            GameMenus.bottomGroupBuilt = true;
            GameMenus.menuBuilt = true;
        }
    }

    /**
     * Passes the flag through to setVisible, so showing still starts the cursor animation.
     */
    public static void applyVisibility(final boolean show) {
        if (show) {
            setVisible(true);
            return;
        }
        setVisible(false);
    }

    /**
     * The slider works relative to the level range while the marker label shows the raw value. For
     * example, value 150 with a range of 100 to 300 gives slider value 50 out of a maximum of 200.
     */
    public static void updateProgress(final int value, final int min, final int max) {
        GameMenus.markerLabel.setValue(value);
        GameMenus.progressBar.setValue(value - min);
        GameMenus.progressBar.setMaximum(max - min);
    }

    public static ImageWidget getSliderBar() {
        return GameMenus.sliderBar;
    }

    public static void setValueLabel(final int value) {
        GameMenus.valueLabel.setValue(value);
    }

    /**
     * The title is redrawn from the value read back from Game after storing it, so the label shows
     * exactly what Game holds.
     */
    public static void applySelection(final int selected) {
        Game.setMoney(selected);
        setTitleIndex(Game.getMoney());
    }

    /**
     * Prepares the font for the value before setting it. The null check lets this run before the
     * bar exists, in which case it does nothing.
     */
    public static void setTitleIndex(final int titleIndex) {
        if (GameMenus.titleLabel != null) {
            GameMenus.titleLabel.font.prepare(titleIndex);
            GameMenus.titleLabel.setValue(titleIndex);
        }
    }

    public static void refreshSecondItem() {
        if (GameMenus.secondItem != null) {
            GameMenus.secondItem.refresh();
        }
    }

    public static void refreshThirdItem() {
        if (GameMenus.thirdItem != null) {
            GameMenus.thirdItem.refresh();
        }
    }

    public static void refreshFourthItem() {
        if (GameMenus.fourthItem != null) {
            GameMenus.fourthItem.refresh();
        }
    }

    public static void hideOverlay() {
        Sounds.close(false);
    }

    public static void resetOverlay() {
        Sounds.reset();
    }

    public static int getLoadedSteps() {
        return GameMenus.loadedSteps;
    }

    public static int getStepCount() {
        return GameMenus.stepCount;
    }

    public static boolean isMessageVisible() {
        return GameMenus.messageVisible;
    }

    /**
     * Runs loadMessageStep in counting mode, which loads nothing and yields 3. Callers can then
     * compare loadedSteps against this number to track progress.
     */
    public static void countSteps() {
        GameMenus.stepCount = loadMessageStep(true);
    }

    // Loads one part of the message screen per call; with countOnly set it only counts the steps.
    public static int loadMessageStep(final boolean countOnly) {
        // With countOnly set, nothing is loaded and the result is the step count, 3. countSteps
        // stores exactly that.
        int steps = 0;
        // Real calls do one step each, in a fixed order: the first loads the image, the second
        // reads the text and the third formats the level and sets messageVisible. Each early
        // return leaves the rest of the work for the next call.
        if (!countOnly) {
            ++GameMenus.loadedSteps;
        }
        if (countOnly) {
            ++steps;
        }
        else if (GameMenus.loadingImage == null) {
            GameMenus.loadingImage = DCmDollars.getSprite(327891, true);
            return 0;
        }
        if (countOnly) {
            ++steps;
        }
        else if (GameMenus.messageText == null) {
            GameMenus.messageText = MainGameCanvas.readText(218);
            return 0;
        }
        if (countOnly) {
            ++steps;
            return steps;
        }
        // Once the first two items are loaded, every later call re-reads the level and keeps
        // messageVisible true.
        GameMenus.statusText = String.valueOf(Game.getLevel());
        GameMenus.messageVisible = true;
        return 0;
    }

    /**
     * Clears everything loadMessageStep built, so the next loadMessageStep calls start again from the image.
     */
    public static void resetMessage() {
        // Resetting loadedSteps to 0 keeps the progress count in line with the restart from the
        // first step.
        DCmDollars.unloadSprites(-1);
        DCmDollars.unloadSprites(-1);
        messageText = null;
        statusText = null;
        loadingImage = null;
        GameMenus.loadedSteps = 0;
        GameMenus.messageVisible = false;
        System.gc();
    }

    public static void setLoadingFrameIndex(final int frame) {
        GameMenus.loadingImage.setFrame(frame);
    }

    /**
     * Fills the whole canvas and draws two centred lines. On a 320-pixel-high canvas with a
     * 16-pixel font, the text sits at y 136 and the level at y 160, so the second line starts at
     * the vertical middle.
     */
    public static void drawMessage(final Graphics graphics) {
        // Draws only after loadMessageStep has finished its last step.
        if (!GameMenus.messageVisible) {
            return;
        }
        final int cx = MainGameCanvas.getCanvasWidth();
        final int cy = MainGameCanvas.getCanvasHeight();
        graphics.setColor(10667237);
        graphics.fillRect(0, 0, cx, cy);
        final TextFont f = DCmDollars.getDefaultFont();
        final int x = cx >> 1;
        final int y0 = cy / 2 - f.getHeight() - 8;
        f.drawString(graphics, GameMenus.messageText, x, y0, 17);
        final int y3 = y0 + (f.getHeight() + 8);
        f.drawString(graphics, GameMenus.statusText, x, y3, 17);
    }

    /**
     * The button is shifted left by half its width, centring it on the container's x 0.
     */
    public static Widget buildSingleButtonMenu() {
        final Container panel = new Container();
        final ImageWidget close = createCloseButton();
        close.commandId = 4;
        close.setPosition(-(close.getWidth() / 2), 0);
        panel.add(close);
        return panel;
    }

    /**
     * Both buttons are widened to the larger of the two widths. They then sit on either side of x
     * 0 with 2 pixels between each button and the centre line, close with command 4 on the right
     * and the other with command 5 on the left.
     */
    public static Widget buildTwoButtonMenu() {
        final Container panel = new Container();
        final ImageWidget close = createCloseButton();
        final ImageWidget other = createButtonRow(327741, 327918);
        if (close.getWidth() > other.getWidth()) {
            other.setWidth(close.getWidth());
        }
        else {
            close.setWidth(other.getWidth());
        }
        close.commandId = 4;
        other.commandId = 5;
        other.setPosition(-other.getWidth() - 2, 0);
        close.setPosition(2, 0);
        panel.add(close);
        panel.add(other);
        return panel;
    }

    /**
     * The panel is as wide as the shorter canvas side, and its content starts 8 pixels from the
     * top.
     */
    public static Panel createPanel(final int textId, final int value) {
        final int width = computeMinScreenSize();
        final Panel panel = new Panel();
        panel.setWidth(width);
        layoutPanel(panel, textId, value, 8);
        return panel;
    }

    public static void setCounterValue(final int value) {
        GameMenus.counterLabel.setValue(value);
    }

    /**
     * Stacks the content from y down: wrapped text, a meter with the counter label over it, then
     * two buttons. The panel height ends 8 pixels below the buttons. counterLabel is replaced on
     * each call, so setCounterValue affects only the most recently built panel.
     */
    private static void layoutPanel(final Panel panel, final int textId, final int value, int y) {
        final Meter meter = new Meter(DCmDollars.getSprite(327887, true));
        meter.animated = false;
        final TextWidget textWidget = new TextWidget(TextStore.getText(textId));
        final TextFont font = DCmDollars.getDefaultFont();
        if (textWidget.font != font) {
            textWidget.font = font;
            textWidget.wrapText();
        }
        GameMenus.counterLabel = new TextLabel(value, 1);
        GameMenus.counterLabel.setFont(getHeaderFont());
        // The text box is the panel width less 16 pixels, then centred. The button row starts 8
        // pixels below the text, meter and gaps.
        textWidget.setSize(panel.getWidth() - 16, 50);
        final int cx = panel.getWidth() >> 1;
        textWidget.setPosition(cx - (textWidget.getWidth() >> 1), y);
        y += textWidget.height + 8;
        meter.setPosition(cx, y);
        // The counter label sits a quarter of the meter's height below the meter's y. Anchor 17
        // matches the alignment given to the meter.
        GameMenus.counterLabel.setPosition(cx, y + (meter.height >> 2));
        y += meter.height + 8;
        final ImageWidget leftButton = createHeaderLabel(TextStore.getText(10));
        final ImageWidget rightButton = createTextBox(TextStore.getText(11), 327741);
        leftButton.setPosition(10, y);
        rightButton.setPosition(panel.getWidth() - rightButton.getWidth() - 10, y);
        leftButton.commandId = 4;
        rightButton.commandId = 6;
        panel.add(leftButton);
        panel.add(rightButton);
        panel.setHeight(y + leftButton.height + 8);
        if (textWidget.alignment != 17) {
            textWidget.alignment = 17;
        }
        meter.alignment = 17;
        GameMenus.counterLabel.setAnchor(17);
        panel.add(textWidget);
        panel.add(meter);
        panel.add(GameMenus.counterLabel);
    }

    /**
     * Puts the description first and, only with touch input, an image after it. The standard
     * counter layout for text 198 follows, starting at the accumulated y.
     */
    public static Panel createDialogPanel(final String description, final int x, final int y, final int count) {
        final Panel panel = new Panel();
        panel.setWidth(computeMinScreenSize());
        int actualY = panel.addText(description, false);
        actualY += 8;
        if (MainGameCanvas.isTouchEnabled()) {
            actualY += panel.addImage(actualY, x, y);
            actualY += 8;
        }
        layoutPanel(panel, 198, count, actualY);
        return panel;
    }

    public static void setActivePanel(final int value) {
        GameMenus.activeSlot = value;
    }

    public static Panel getActivePanel() {
        if (GameMenus.activeSlot == 0) {
            return GameMenus.leftPanel;
        }
        return GameMenus.rightPanel;
    }

    /**
     * Builds two panels that differ only in their text id, 196 or 197. Each gets an icon spanning
     * its width less 2 pixels under its text, and the counter layout starts 40 pixels below half
     * of the panel's current height.
     */
    public static void buildPanels() {
        GameMenus.leftPanel = new Panel();
        GameMenus.leftPanel.setWidth(computeMinScreenSize());
        final int leftTextBottom = GameMenus.leftPanel.addText("", false);
        final Icon left = new Icon(DCmDollars.getSprite(327769, true));
        left.setWidth(GameMenus.leftPanel.getWidth() - 2);
        left.setPosition(1, leftTextBottom);
        layoutPanel(GameMenus.leftPanel, 196, 1, (GameMenus.leftPanel.height >> 1) + 40);
        GameMenus.leftPanel.add(left);
        GameMenus.rightPanel = new Panel();
        GameMenus.rightPanel.setWidth(computeMinScreenSize());
        final int rightTextBottom = GameMenus.rightPanel.addText("", false);
        final Icon right = new Icon(DCmDollars.getSprite(327769, true));
        right.setWidth(GameMenus.rightPanel.getWidth() - 2);
        right.setPosition(1, rightTextBottom);
        layoutPanel(GameMenus.rightPanel, 197, 1, (GameMenus.rightPanel.height >> 1) + 40);
        GameMenus.rightPanel.add(right);
    }

    /**
     * Created on first use and then shared by counterLabel and the message number label.
     */
    public static NumberFont getHeaderFont() {
        if (GameMenus.headerFont == null) {
            GameMenus.headerFont = new NumberFont(327912, true);
        }
        return GameMenus.headerFont;
    }

    // Finds the largest row icon size and the row height.
    private static void measureMaxItemSize() {
        // The widest and the tallest icon are tracked separately, so a tall narrow sprite and a
        // wide short one together set both maxima.
        int width;
        int height;
        GameMenus.maxItemWidth = DCmDollars.getSprite(327755, true).getWidth();
        GameMenus.maxItemHeight = DCmDollars.getSprite(327755, true).getHeight();
        width = DCmDollars.getSprite(327716, true).getWidth();
        height = DCmDollars.getSprite(327716, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327815, true).getWidth();
        height = DCmDollars.getSprite(327815, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327742, true).getWidth();
        height = DCmDollars.getSprite(327742, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327909, true).getWidth();
        height = DCmDollars.getSprite(327909, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327793, true).getWidth();
        height = DCmDollars.getSprite(327793, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327885, true).getWidth();
        height = DCmDollars.getSprite(327885, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327870, true).getWidth();
        height = DCmDollars.getSprite(327870, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327800, true).getWidth();
        height = DCmDollars.getSprite(327800, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327921, true).getWidth();
        height = DCmDollars.getSprite(327921, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327750, true).getWidth();
        height = DCmDollars.getSprite(327750, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327933, true).getWidth();
        height = DCmDollars.getSprite(327933, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        width = DCmDollars.getSprite(327825, true).getWidth();
        height = DCmDollars.getSprite(327825, true).getHeight();
        if (width > GameMenus.maxItemWidth) {
            GameMenus.maxItemWidth = width;
        }
        if (height > GameMenus.maxItemHeight) {
            GameMenus.maxItemHeight = height;
        }
        // Row height comes from a single background sprite, independent of the icon sizes measured
        // above.
        GameMenus.rowHeight = DCmDollars.getSprite(327783, true).getHeight();
        GameMenus.rowBaseline = GameMenus.rowHeight >> 1;
    }

    // Adds one stat row to the container unless measureOnly is set; returns the y below the row.
    private static int layoutRow(final Container container, final int top, final int row, final String label, final int value, final int unit, final String hint, final int iconId, final int backgroundId, final TextFont font, final boolean measureOnly) {
        // Because right equals the container width, the shifted difference is 0 and left is always
        // 18. Row positions follow rowY = row * rowHeight + top: with rowHeight 30, top 100 and
        // row 2 the row starts at 160 and the call returns 190.
        final int right = container.getWidth();
        final Sprite icon = DCmDollars.getSprite(iconId, true);
        final int left = 18 + (container.getWidth() - right >> 1);
        final int rowY = row * GameMenus.rowHeight + top;
        // With measureOnly set, nothing is added and no font is created. Only the returned bottom
        // y is computed, which lets callers size a panel before filling it.
        if (!measureOnly) {
            if (GameMenus.labelFont == null) {
                GameMenus.labelFont = new NumberFont(327802, true);
            }
            // A backgroundId of -1 leaves the row without a background, and the background is
            // inset by 4 pixels on each side.
            if (backgroundId != -1) {
                final RowBackground background = new RowBackground(DCmDollars.getSprite(backgroundId, true));
                background.setPosition(4, rowY);
                background.setWidth(container.getWidth() - 8);
                background.setHeight(GameMenus.rowHeight);
                container.add(background);
            }
            final Meter meter = new Meter(icon);
            meter.alignment = 17;
            meter.setPosition(left, rowY + GameMenus.rowBaseline - (meter.height >> 1));
            final StringLabel stringLabel = new StringLabel(label);
            stringLabel.setFont(font);
            stringLabel.setAnchor(20);
            stringLabel.setPosition(left + meter.getWidth(), rowY + GameMenus.rowBaseline - (font.getHeight() >> 1));
            // The right-hand column shows the hint if one is given. Otherwise it shows a number
            // with its unit, unless unit is -1, in which case the column is empty. Both are
            // right-anchored at width minus 18.
            if (hint == null) {
                if (unit != -1) {
                    final TextLabel textLabel = new TextLabel(value, unit);
                    textLabel.setFont(GameMenus.labelFont);
                    textLabel.setAnchor(24);
                    textLabel.setPosition(right - left, rowY + GameMenus.rowBaseline - (GameMenus.labelFont.getHeight() >> 1));
                    container.add(textLabel);
                }
            }
            else {
                final StringLabel hintLabel = new StringLabel(hint);
                hintLabel.setFont(font);
                hintLabel.setAnchor(24);
                hintLabel.setPosition(right - left, rowY + GameMenus.rowBaseline - (font.getHeight() >> 1));
                container.add(hintLabel);
            }
            container.add(meter);
            container.add(stringLabel);
        }
        return rowY + GameMenus.rowHeight;
    }

    /**
     * Uses two passes. The first measures the bottom of the last row (row 4) to size the panel,
     * and the second lays out all five rows. The panel must be sized before the second pass
     * because layoutRow reads its width for backgrounds and value positions.
     */
    public static Widget createStatsPanel(final String title, final int x, final int y, final int level, final int stage, final int points, final int coins, final int rankIndex) {
        if (GameMenus.needsInit) {
            GameMenus.needsInit = false;
            measureMaxItemSize();
        }
        final Panel panel = new Panel();
        final ImageWidget header = createHeaderLabel(TextStore.getText(279));
        header.setFont(DCmDollars.getDefaultFont());
        header.setWidth(header.label.textWidth + 20);
        header.commandId = 25;
        final int titleTextHeight = panel.addText(title, true);
        // Rows start below the title, 16 pixels, the image and 8 more pixels. imageHeight is
        // recovered by subtracting the title and the 16-pixel gap from that total.
        int rowsTop = titleTextHeight + 16 + panel.measureImage(x, y);
        final int imageHeight = rowsTop - titleTextHeight - 16;
        rowsTop += 8;
        int height = layoutRow(panel, rowsTop, 4, TextStore.getText(273), 0, 0, Ads.getLabel(rankIndex), Ads.getIconId(rankIndex), 327880, DCmDollars.getSmallTextFont(), true);
        // Leaves room below the rows for the header button: 8 pixels, the header's height and
        // another 8 pixels.
        height += 8;
        height += header.height;
        height += 8;
        panel.setSize(computeMinScreenSize(), height);
        panel.addText(title, false);
        int top = titleTextHeight + 16;
        panel.addImage(top, x, y);
        top += imageHeight + 8;
        layoutRow(panel, top, 0, TextStore.getText(263), level, 1, null, 327755, 327783, DCmDollars.getSmallTextFont(), false);
        layoutRow(panel, top, 1, TextStore.getText(271), stage, 6, null, 327716, 327858, DCmDollars.getSmallTextFont(), false);
        layoutRow(panel, top, 2, TextStore.getText(272), points, 0, null, 327815, 327880, DCmDollars.getSmallTextFont(), false);
        // Coins are divided by 100 before display, so 12345 is shown as 123.
        layoutRow(panel, top, 3, TextStore.getText(266), coins / 100, 7, null, 327742, 327858, DCmDollars.getSmallTextFont(), false);
        int bottom = layoutRow(panel, top, 4, TextStore.getText(273), 0, 0, Ads.getLabel(rankIndex), Ads.getIconId(rankIndex), 327880, DCmDollars.getSmallTextFont(), false);
        bottom += 8;
        // The header is centred under the last row, 8 pixels below it.
        header.setPosition(panel.getWidth() - header.getWidth() >> 1, bottom);
        panel.add(header);
        return panel;
    }

    /**
     * Like createStatsPanel but with two rows and no button. Row 1 is the last row, so the
     * measuring pass uses it to find the height.
     */
    public static Widget createResultPanel(final String title, final int x, final int y, final int level, final int stage) {
        if (GameMenus.needsInit) {
            GameMenus.needsInit = false;
            measureMaxItemSize();
        }
        final Panel panel = new Panel();
        final int titleHeight = panel.addText(title, true);
        int rowsTop = titleHeight + 16 + panel.measureImage(x, y);
        final int imageHeight = rowsTop - titleHeight - 16;
        rowsTop += 8;
        int height = layoutRow(panel, rowsTop, 1, TextStore.getText(268), stage, 0, null, 327815, 327858, DCmDollars.getSmallTextFont(), true);
        height += 8;
        panel.setSize(computeMinScreenSize(), height);
        panel.addText(title, false);
        int top = titleHeight + 16;
        panel.addImage(top, x, y);
        top += imageHeight;
        top += 8;
        layoutRow(panel, top, 0, TextStore.getText(263), level, 1, null, 327755, 327783, DCmDollars.getSmallTextFont(), false);
        layoutRow(panel, top, 1, TextStore.getText(268), stage, 0, null, 327815, 327858, DCmDollars.getSmallTextFont(), false);
        return panel;
    }

    /**
     * A single row placed directly under the title, with no image. Measuring row 0 gives the title
     * height plus one row height, and 8 pixels are added below.
     */
    public static Widget createConfirmPanel(final String title, final int level) {
        if (GameMenus.needsInit) {
            GameMenus.needsInit = false;
            measureMaxItemSize();
        }
        final Panel panel = new Panel();
        final int titleHeight = panel.addText(title, true);
        int height = layoutRow(panel, titleHeight, 0, TextStore.getText(276), level, 7, null, 327742, 327783, DCmDollars.getSmallTextFont(), true);
        height += 8;
        panel.setSize(computeMinScreenSize(), height);
        panel.addText(title, false);
        layoutRow(panel, titleHeight, 0, TextStore.getText(276), level, 7, null, 327742, 327783, DCmDollars.getSmallTextFont(), false);
        return panel;
    }

    /**
     * The text fills the first %U with the points value. Unit -1 and background -1 give a row with
     * only an icon and a label.
     */
    public static Widget createPromptPanel(final String title, final int points) {
        if (GameMenus.needsInit) {
            GameMenus.needsInit = false;
            measureMaxItemSize();
        }
        final Panel panel = new Panel();
        final String text = replacePlaceholderInt(TextStore.getText(275), points);
        final int titleHeight = panel.addText(title, true);
        int height = layoutRow(panel, titleHeight, 0, text, 0, -1, null, 327742, -1, DCmDollars.getDefaultFont(), true);
        height += 8;
        panel.setSize(computeMinScreenSize(), height);
        panel.addText(title, false);
        layoutRow(panel, titleHeight, 0, text, 0, -1, null, 327742, -1, DCmDollars.getDefaultFont(), false);
        return panel;
    }

    public static Sprite getActionBackground() {
        return GameMenus.actionBackground;
    }

    public static Sprite getActionFrame() {
        return GameMenus.actionFrame;
    }

    public static int getActionBarHeight() {
        return GameMenus.actionBackground.getHeight();
    }

    /**
     * Must run before layoutMenu and drawMenu, which use the row arrays and these sprites. It also
     * stores the background's slice measurements in the main set that drawMenu reads.
     */
    public static void loadMenuImages() {
        measureMaxItemSize();
        GameMenus.itemIcons = new Sprite[6];
        GameMenus.selectedItemIcons = new Sprite[6];
        GameMenus.itemLabels = new String[6];
        GameMenus.itemHints = new String[6];
        GameMenus.itemWidgets = new NumberLabel[6];
        GameMenus.titleImage = DCmDollars.getSprite(327833, true);
        GameMenus.iconImage = DCmDollars.getSprite(327769, true);
        GameMenus.actionBackground = DCmDollars.getSprite(327928, true);
        GameMenus.actionFrame = DCmDollars.getSprite(327861, true);
        GameMenus.menuBackground = DCmDollars.getSprite(327826, true);
        cacheSliceParams(GameMenus.menuBackground, true, false, 0);
    }

    /**
     * Releases the per-row sprite copies made by setMenuItem and the message frame copy. The
     * arrays must already exist, so loadMenuImages has to have run.
     */
    public static void releaseMenuImages() {
        GameMenus.itemLabels = null;
        GameMenus.itemLabels = new String[6];
        for (int i = 0; i < 6; ++i) {
            if (GameMenus.itemIcons[i] != null) {
                GameMenus.itemIcons[i].release();
                GameMenus.itemIcons[i] = null;
            }
            if (GameMenus.selectedItemIcons[i] != null) {
                GameMenus.selectedItemIcons[i].release();
                GameMenus.selectedItemIcons[i] = null;
            }
            GameMenus.itemLabels[i] = null;
            GameMenus.itemHints[i] = null;
            GameMenus.itemWidgets[i] = null;
        }
        GameMenus.messageWidget = null;
        if (GameMenus.messageFrame != null) {
            GameMenus.messageFrame.release();
            GameMenus.messageFrame = null;
        }
    }

    /**
     * Adds up the box height in the same order drawMenu draws. Example for kind 9 with a title, a
     * 20-pixel font, a 24-pixel title image, 5 items and 30-pixel rows: 24 + 8 + 150 + 16 = 198.
     */
    private static void layoutMenu(final int kind) {
        GameMenus.menuKind = kind;
        GameMenus.menuWidth = computeMinScreenSize();
        GameMenus.menuHeight = 0;
        if (GameMenus.menuTitle != null) {
            final TextFont font = DCmDollars.getTitleTextFont();
            final Sprite cachedImage = DCmDollars.getSprite(327833, true);
            if (font.getHeight() > cachedImage.getHeight()) {
                GameMenus.menuHeight += font.getHeight();
            }
            else {
                GameMenus.menuHeight += cachedImage.getHeight();
            }
            GameMenus.menuHeight += 8;
        }
        else {
            GameMenus.menuHeight += 8;
        }
        if (GameMenus.menuKind == 7) {
            GameMenus.showIconRow = true;
            GameMenus.menuHeight += GameMenus.iconImage.getHeight();
        }
        else {
            GameMenus.showIconRow = false;
        }
        // The action row is reserved only with touch input and only for kinds 1, 2 and 5.
        if (MainGameCanvas.isTouchEnabled() && (GameMenus.menuKind == 1 || GameMenus.menuKind == 2 || GameMenus.menuKind == 5)) {
            GameMenus.showActionRow = true;
            GameMenus.menuHeight += GameMenus.actionBackground.getHeight();
            GameMenus.menuHeight += 8;
        }
        else {
            GameMenus.showActionRow = false;
        }
        // Kinds 4, 5, 6, 7 and 8 show text rows. Each leading non-null label adds one line of the
        // default font, and a message widget adds 8 pixels plus the frame height.
        if (GameMenus.menuKind != 4 && GameMenus.menuKind != 5 && GameMenus.menuKind != 6 && GameMenus.menuKind != 8 && GameMenus.menuKind != 7) {
            GameMenus.showTextRows = false;
        }
        else {
            GameMenus.showTextRows = true;
            GameMenus.singleRowLayout = true;
            for (int i = 0; i < GameMenus.itemLabels.length && GameMenus.itemLabels[i] != null; ++i) {
                GameMenus.menuHeight += DCmDollars.getDefaultFont().getHeight();
            }
            if (GameMenus.messageWidget != null) {
                GameMenus.menuHeight += 8;
                GameMenus.menuHeight += GameMenus.messageFrame.getHeight();
            }
        }
        // Replaces the labels with a new empty array whenever there are item rows. This is why
        // showGameMenu calls setMenuItem only after layoutMenu; otherwise the labels it sets would
        // be lost.
        if (GameMenus.itemCount > 0) {
            GameMenus.itemLabels = new String[6];
            GameMenus.menuHeight += GameMenus.itemCount * GameMenus.rowHeight;
        }
        // 16 pixels of padding at the bottom of the box.
        GameMenus.menuHeight += 16;
    }

    /**
     * Draws the box laid out by layoutMenu, centred on the canvas. The y cursor advances section
     * by section in the same order the height was summed.
     */
    public static void drawMenu(final GraphicsContext context) {
        final Graphics graphics = context.graphics;
        final int cx = MainGameCanvas.getCanvasWidth();
        final int cy = MainGameCanvas.getCanvasHeight();
        final int originX = (cx - GameMenus.menuWidth) / 2;
        int y = (cy - GameMenus.menuHeight) / 2;
        drawNineSlicePatch(context, GameMenus.menuBackground, true, 0, originX, y, GameMenus.menuWidth, GameMenus.menuHeight);
        if (GameMenus.menuTitle != null) {
            final TextFont titleFont = DCmDollars.getTitleTextFont();
            // The title band takes the taller of the font and the title image. Whichever is
            // shorter is centred within the band.
            if (titleFont.getHeight() > GameMenus.titleImage.getHeight()) {
                final int offsetY = (titleFont.getHeight() - GameMenus.titleImage.getHeight()) / 2;
                drawNineSlice(GameMenus.titleImage, originX, y + offsetY, GameMenus.menuWidth);
                titleFont.drawString(context.graphics, GameMenus.menuTitle, originX + GameMenus.menuWidth / 2, y - 1, 17);
                y += titleFont.getHeight();
            }
            else {
                final int offsetY2 = (GameMenus.titleImage.getHeight() - titleFont.getHeight()) / 2;
                drawNineSlice(GameMenus.titleImage, originX, y, GameMenus.menuWidth);
                titleFont.drawString(context.graphics, GameMenus.menuTitle, originX + GameMenus.menuWidth / 2, y + offsetY2, 17);
                y += GameMenus.titleImage.getHeight();
            }
        }
        if (GameMenus.showIconRow) {
            final int originX2 = (cx - GameMenus.menuWidth) / 2;
            if (GameMenus.menuTitle == null) {
                y += 8;
            }
            drawNineSlice(GameMenus.iconImage, originX2, y, GameMenus.menuWidth);
            y += GameMenus.iconImage.getHeight();
        }
        y += 8;
        // The action bar is the box width less 16 pixels, inset by 8 pixels. A frame over it is
        // clipped to a fraction of its width and the time is drawn at its centre.
        if (GameMenus.showActionRow) {
            final int barTop = y;
            final int newW = GameMenus.menuWidth - 16;
            final int barX = (cx - GameMenus.menuWidth) / 2 + 8;
            drawNineSlice(GameMenus.actionBackground, barX, y, newW);
            drawScaledNineSlice(GameMenus.actionFrame, barX + 1, y, newW - 2, 0, 0);
            NumberFont.drawTime(graphics, 0, -1, barX + newW / 2, barTop + GameMenus.actionBackground.getHeight() / 2, 17, DCmDollars.getDefaultFont());
            y = barTop + GameMenus.actionBackground.getHeight();
            y += 8;
        }
        if (GameMenus.showTextRows) {
            final TextFont font = DCmDollars.getDefaultFont();
            final int centerX = (cx - GameMenus.menuWidth) / 2 + GameMenus.menuWidth / 2;
            // Text rows stop at the first null label, matching the count layoutMenu used for the
            // height.
            for (int i = 0; i < GameMenus.itemLabels.length && GameMenus.itemLabels[i] != null; ++i) {
                font.drawString(graphics, GameMenus.itemLabels[i], centerX, y, 17);
                y += font.getHeight();
            }
            if (GameMenus.messageWidget != null) {
                final int frameY = y + (8 + GameMenus.messageFrame.getHeight() / 2);
                if (GameMenus.singleRowLayout) {
                    GameMenus.messageFrame.drawAt(centerX, frameY);
                    GameMenus.messageWidget.paint(centerX, frameY);
                    return;
                }
                // Places the frame and the number side by side, 8 pixels apart, with the pair
                // centred. For example, a 20-pixel frame and a 30-pixel number make rowWidth 58,
                // and the frame's centre is 19 pixels left of the box centre.
                final int rowWidth = GameMenus.messageFrame.getWidth() + GameMenus.messageWidget.width + 8;
                final int frameX = (cx - GameMenus.menuWidth) / 2 + GameMenus.menuWidth / 2 - rowWidth / 2 + GameMenus.messageFrame.getWidth() / 2;
                GameMenus.messageFrame.drawAt(frameX, frameY);
                final int widgetX = (cx - GameMenus.menuWidth) / 2 + GameMenus.menuWidth / 2 - rowWidth / 2 + GameMenus.messageFrame.getWidth() + 8;
                GameMenus.messageWidget.paint(widgetX, frameY);
                return;
            }
        }
        else {
            final TextFont font4 = DCmDollars.getSmallTextFont();
            // If the small font is taller than a row, the rows start higher by the difference so
            // that the text stays within the reserved height. For example, with a 24-pixel font
            // and 20-pixel rows, the rows start 4 pixels up and each background is shifted down by
            // 2.
            if (font4.getHeight() > GameMenus.rowHeight) {
                y -= font4.getHeight() - GameMenus.rowHeight;
            }
            int rowTop = y;
            for (int j = 0; j < GameMenus.itemCount; ++j) {
                int left = (cx - GameMenus.menuWidth) / 2;
                int textOffset;
                if (font4.getHeight() > GameMenus.rowHeight) {
                    textOffset = (font4.getHeight() - GameMenus.rowHeight) / 2;
                }
                else {
                    textOffset = (GameMenus.rowHeight - font4.getHeight()) / 2;
                }
                left += 4;
                int backgroundY = rowTop;
                if (font4.getHeight() > GameMenus.rowHeight) {
                    backgroundY += textOffset;
                }
                if (GameMenus.itemIcons[j] != null) {
                    drawNineSlice(GameMenus.itemIcons[j], left, backgroundY, GameMenus.menuWidth - 8);
                }
                final int valueY = backgroundY;
                // Kind 4 centres the label and puts the selected icon 8 pixels plus the widest
                // icon width to its left. Other kinds put the icon 8 pixels in and start the text
                // after the widest icon plus 8.
                if (GameMenus.menuKind == 4) {
                    left = (cx - GameMenus.menuWidth) / 2 + GameMenus.menuWidth / 2 - font4.stringWidth(GameMenus.itemLabels[j]) / 2 - 8 - GameMenus.maxItemWidth;
                }
                else {
                    left += 4;
                }
                if (GameMenus.selectedItemIcons[j] != null) {
                    GameMenus.selectedItemIcons[j].drawAt(left, backgroundY + (GameMenus.rowHeight - GameMenus.selectedItemIcons[j].getHeight()) / 2);
                }
                int textX;
                if (GameMenus.menuKind == 4) {
                    textX = (cx - GameMenus.menuWidth) / 2 + GameMenus.menuWidth / 2;
                }
                else {
                    textX = left + (GameMenus.maxItemWidth + 8);
                }
                final int textY = rowTop;
                int align;
                if (GameMenus.menuKind == 4) {
                    align = 17;
                }
                else {
                    align = 20;
                }
                if (font4.getHeight() > GameMenus.rowHeight) {
                    font4.drawString(graphics, GameMenus.itemLabels[j], textX, textY, align);
                }
                else {
                    font4.drawString(graphics, GameMenus.itemLabels[j], textX, textY + textOffset, align);
                }
                // The value column is right-aligned 8 pixels inside the box. Times in rows 0 and 1
                // take priority over a widget, and a widget takes priority over a hint.
                final int valueX = (cx - GameMenus.menuWidth) / 2 + GameMenus.menuWidth - 8;
                if (GameMenus.firstTimeSet && j == 0) {
                    NumberFont.drawTime(graphics, GameMenus.firstTimeValue, GameMenus.firstTimeUnit, valueX, valueY + GameMenus.rowBaseline, 24, font4);
                }
                else if (GameMenus.secondTimeSet && j == 1) {
                    NumberFont.drawTime(graphics, GameMenus.secondTimeValue, GameMenus.secondTimeUnit, valueX, valueY + GameMenus.rowBaseline, 24, font4);
                }
                else if (GameMenus.itemWidgets[j] != null) {
                    GameMenus.itemWidgets[j].paint(valueX, valueY + (GameMenus.rowHeight - GameMenus.itemWidgets[j].font.getHeight()) / 2);
                }
                else if (GameMenus.itemHints[j] != null) {
                    font4.drawString(graphics, GameMenus.itemHints[j], valueX, valueY + (GameMenus.rowHeight - font4.getHeight()) / 2, 24);
                }
                rowTop += GameMenus.rowHeight;
            }
        }
    }

    /**
     * Wraps the message to the box width less 16 pixels and prepares a frame copy with a number
     * label. Kind 8 then reserves space for the text rows and the frame.
     */
    public static void showMessageMenu(final int value) {
        GameMenus.itemCount = 0;
        GameMenus.menuTitle = TextStore.getText(225);
        final String message = TextStore.getText(226);
        GameMenus.itemLabels = null;
        GameMenus.itemLabels = TextBox.wrap(message, DCmDollars.getDefaultFont(), computeMinScreenSize() - 16);
        GameMenus.messageFrame = new Sprite();
        DCmDollars.getSprite(327887, true).copyTo(GameMenus.messageFrame);
        GameMenus.messageWidget = new NumberLabel(value, 1);
        GameMenus.messageWidget.setFont(getHeaderFont());
        GameMenus.messageWidget.setAnchor(3);
        layoutMenu(8);
    }

    /**
     * The row count depends on the building type: 2, 5, 3 or 3 rows for types 1 to 4, and none for
     * other types. layoutMenu runs before the rows are filled because it replaces the label array.
     */
    public static void showGameMenu(final Actor building) {
        GameMenus.menuTitle = TextStore.getText(building.getNameId());
        GameMenus.itemCount = 0;
        GameMenus.firstTimeSet = false;
        GameMenus.secondTimeSet = false;
        switch (building.getType()) {
            case 1: {
                GameMenus.itemCount = 2;
                break;
            }
            case 2: {
                GameMenus.itemCount = 5;
                break;
            }
            case 3: {
                GameMenus.itemCount = 3;
                break;
            }
            case 4: {
                GameMenus.itemCount = 3;
                break;
            }
            default:
                break;
        }
        layoutMenu(9);
        switch (building.getType()) {
            case 1: {
                GameMenus.firstTimeSet = true;
                setFirstTime(building.getTimeLeft());
                setMenuItem(0, TextStore.getText(281), null, 0, -1, null, 327841, 327808);
                setMenuItem(1, TextStore.getText(264), new NumberLabel(new int[] { building.getCompleted(), NumberFont.separator, building.getTotal() }), 0, -1, null, 327786, 327858);
                return;
            }
            case 2: {
                GameMenus.firstTimeSet = true;
                setFirstTime(building.getTimeLeft());
                GameMenus.secondTimeSet = true;
                // Splits the duration in the same way as setFirstTime. For example, 5400000 ms is
                // 90 minutes, giving minutes 30 and hours 1.
                final int totalMinutes = building.getDuration() / 60000;
                final int minutes = totalMinutes % 60;
                final int totalHours = totalMinutes / 60;
                final int hours = totalHours % 24;
                final int days = totalHours / 24;
                if (days > 0) {
                    GameMenus.secondTimeValue = days;
                    GameMenus.secondTimeUnit = 0;
                }
                else if (hours > 0) {
                    GameMenus.secondTimeValue = hours;
                    GameMenus.secondTimeUnit = 1;
                }
                if (minutes > 0) {
                    GameMenus.secondTimeValue = minutes;
                    GameMenus.secondTimeUnit = 2;
                }
                setMenuItem(0, TextStore.getText(281), null, 0, -1, null, 327841, 327808);
                setMenuItem(1, TextStore.getText(278), null, 0, -1, null, 327841, 327808);
                setMenuItem(2, TextStore.getText(263), null, building.getTier(), 1, null, 327755, 327783);
                setMenuItem(3, TextStore.getText(269), null, building.getPoints(), 0, null, 327903, 327880);
                setMenuItem(4, TextStore.getText(264), new NumberLabel(new int[] { building.getCompleted(), NumberFont.separator, building.getTotal() }), 0, -1, null, 327786, 327858);
                return;
            }
            case 3: {
                setMenuItem(0, TextStore.getText(266), new NumberLabel(new int[] { building.getPrice() / 100, NumberFont.suffix }), 0, -1, null, 327742, 327858);
                setMenuItem(1, TextStore.getText(269), null, building.getPoints(), 0, null, 327903, 327880);
                setMenuItem(2, TextStore.getText(264), new NumberLabel(new int[] { building.getCompleted(), NumberFont.separator, building.getTotal() }), 0, -1, null, 327786, 327858);
                return;
            }
            case 4: {
                GameMenus.firstTimeSet = true;
                setFirstTime(building.getTimeLeft());
                setMenuItem(0, TextStore.getText(281), null, 0, -1, null, 327841, 327808);
                setMenuItem(1, TextStore.getText(266), new NumberLabel(new int[] { building.getPrice() / 100, NumberFont.suffix }), 0, -1, null, 327742, 327858);
                setMenuItem(2, TextStore.getText(264), new NumberLabel(new int[] { building.getCompleted(), NumberFont.separator, building.getTotal() }), 0, -1, null, 327786, 327880);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each image is copied into a new Sprite so every row animates on its own. A given widget
     * is used as it is; otherwise a value is made only when unit is not -1.
     */
    private static void setMenuItem(final int slot, final String label, final NumberLabel widget, final int value, final int unit, final String hint, final int selectedResId, final int iconResId) {
        // A selectedResId or iconResId of -1 leaves that sprite slot untouched, so it keeps
        // whatever it held before unless releaseMenuImages cleared it.
        if (selectedResId != -1) {
            GameMenus.selectedItemIcons[slot] = new Sprite();
            DCmDollars.getSprite(selectedResId, true).copyTo(GameMenus.selectedItemIcons[slot]);
        }
        GameMenus.itemLabels[slot] = label;
        if (GameMenus.labelFont == null) {
            GameMenus.labelFont = new NumberFont(327802, true);
        }
        if (iconResId != -1) {
            GameMenus.itemIcons[slot] = new Sprite();
            DCmDollars.getSprite(iconResId, true).copyTo(GameMenus.itemIcons[slot]);
        }
        if (widget != null) {
            GameMenus.itemWidgets[slot] = widget;
            GameMenus.itemWidgets[slot].setAnchor(24);
            return;
        }
        if (unit != -1) {
            GameMenus.itemWidgets[slot] = new NumberLabel(value, unit);
            GameMenus.itemWidgets[slot].setFont(GameMenus.labelFont);
            GameMenus.itemWidgets[slot].setAnchor(24);
        }
    }

    // Splits a time in milliseconds into a value and a unit (0 days, 1 hours, 2 minutes).
    private static void setFirstTime(final int millis) {
        // Under one minute, none of the branches runs, so firstTimeValue and firstTimeUnit keep
        // their earlier values.
        final int totalMinutes = millis / 60000;
        final int minutes = totalMinutes % 60;
        final int totalHours = totalMinutes / 60;
        final int hours = totalHours % 24;
        final int days = totalHours / 24;
        if (days > 0) {
            GameMenus.firstTimeValue = days;
            GameMenus.firstTimeUnit = 0;
        }
        else if (hours > 0) {
            GameMenus.firstTimeValue = hours;
            GameMenus.firstTimeUnit = 1;
        }
        if (minutes > 0) {
            GameMenus.firstTimeValue = minutes;
            GameMenus.firstTimeUnit = 2;
        }
    }

    /**
     * Opens Music only if it is closed, and attaches the event source only when that open
     * succeeded.
     */
    public static void loadSummary(final UiEvent event) {
        if (!Music.isOpen()) {
            Music.open(false);
            if (Music.isOpen()) {
                Music.attach(event.getSource());
            }
        }
    }

    public static void closeSummary() {
        Music.reset();
    }

    /**
     * Opens Ads only if it is not already open. showPlanFigures ignores a null model.
     */
    public static void loadPlanScreen() {
        if (!Ads.isOpen()) {
            Ads.open(false);
        }
    }

    public static void closePlanScreen() {
        Ads.reset();
    }

    public static void showPlanFigures(final Actor model) {
        if (model != null) {
            Ads.show(model);
        }
    }

    private static ImageWidget createHeaderLabel(final String text) {
        final ImageWidget textBox = createTextBox(text, 327894);
        textBox.setFont(DCmDollars.getDefaultFont());
        return textBox;
    }

    /**
     * For event type 3, the screen id decides which flag is raised, and with touch input screen 1
     * raises nothing. For event type 0, only key code 53, the MIDP code for the 5 key, is handled,
     * and it raises the cancel flag when the current left soft-key action is one of the cancel
     * screens.
     */
    public static void handleSoftKeyAction(final int screenId, final int eventType, final int keyCode) {
        if (eventType == 3) {
            if (screenId == 20 || screenId == 45 || screenId == 2 || screenId == 0 || screenId == 41 || screenId == 49 || screenId == 42 || screenId == 43) {
                GameMenus.cancelKeyPressed = true;
                return;
            }
            if (screenId == 1 && MainGameCanvas.isTouchEnabled()) {
                return;
            }
            if (screenId == 7 || screenId == 5) {
                GameMenus.confirmKeyPressed = true;
                return;
            }
            if (screenId == 11 && Game.mode == 2) {
                GameMenus.specialKeyPressed = true;
                return;
            }
        }
        else if (eventType == 0 && keyCode == 53) {
            final int current = MainGameCanvas.getSoftKeyLeftAction();
            if (current == 20 || current == 45 || current == 2 || current == 0 || current == 41 || current == 49 || current == 42 || current == 43) {
                GameMenus.cancelKeyPressed = true;
            }
        }
    }

    private static ImageWidget createCloseButton() {
        return createButtonRow(327749, 327748);
    }

    /**
     * The button is 16 pixels wider than its frame sprite.
     */
    private static ImageWidget createButtonRow(final int iconId, final int frameId) {
        final Sprite frame = DCmDollars.getSprite(frameId, true);
        final ButtonRow buttonRow = new ButtonRow(DCmDollars.getSprite(iconId, true), frame);
        buttonRow.setWidth(frame.getWidth() + 16);
        return buttonRow;
    }

    /**
     * Text boxes start at a fixed width of 70 pixels. createStatsPanel later widens its header to
     * the text width plus 20.
     */
    private static ImageWidget createTextBox(final String text, final int backgroundId) {
        final ImageWidget imageWidget = new ImageWidget();
        imageWidget.setLabel(new Icon(DCmDollars.getSprite(backgroundId, true)));
        imageWidget.label.setText(text);
        imageWidget.setWidth(70);
        return imageWidget;
    }

    public static Sprite getImage(final int id) {
        return DCmDollars.getSprite(id, true);
    }

    /**
     * Fonts are reloaded first, so the tab, centre-text and panel measurements that follow use the
     * reloaded fonts. The title is then re-set to its current value, which requires the bar to
     * have been built.
     */
    public static void rebuildAll() {
        NumberFont.reloadAll();
        layoutTabs();
        initCenterText();
        UnlockManager.reloadText();
        GameMenus.leftPanel = null;
        buildPanels();
        setTitleIndex(GameMenus.titleLabel.value);
    }

    public static String getLocalizedString(final int keyId) {
        return TextStore.getText(keyId);
    }

    public static boolean isTabsPending() {
        return GameMenus.tabsPending;
    }

    public static int getTabWidth() {
        return GameMenus.tabWidth;
    }

    public static int getTabHeight() {
        return GameMenus.tabHeight;
    }

    /**
     * Each text is measured with the font it is drawn in, the title font for one and the small
     * font for the other, and the box fits the wider one.
     */
    public static void layoutTabs() {
        GameMenus.tabFrame = DCmDollars.getSprite(327792, true);
        GameMenus.leftText = TextStore.getText(222);
        GameMenus.rightText = TextStore.getText(224);
        final TextFont font = DCmDollars.getTitleTextFont();
        final int leftWidth = font.stringWidth(GameMenus.leftText);
        int textWidth = DCmDollars.getSmallTextFont().stringWidth(GameMenus.rightText);
        if (leftWidth > textWidth) {
            textWidth = leftWidth;
        }
        GameMenus.tabWidth = textWidth + 2 * GameMenus.tabFrame.getTileInfo(4).width;
        GameMenus.tabHeight = GameMenus.tabFrame.getHeight();
        GameMenus.tabsPending = false;
    }

    /**
     * The left text is centred vertically on tile 2 of the frame and the right text on tile 3,
     * both centred horizontally in the tab.
     */
    public static void drawTabs(final Graphics graphics, final int x, final int y) {
        drawNineSlice(GameMenus.tabFrame, x, y, GameMenus.tabWidth);
        final TileInfo frame = GameMenus.tabFrame.getTileInfo(2);
        final TileInfo frame2 = GameMenus.tabFrame.getTileInfo(3);
        final TextFont font = DCmDollars.getTitleTextFont();
        final int centerX = x + GameMenus.tabWidth / 2;
        font.drawString(graphics, GameMenus.leftText, centerX, y + frame.y + (frame.height >> 1) - (font.getHeight() >> 1), 17);
        final TextFont font2 = DCmDollars.getSmallTextFont();
        font2.drawString(graphics, GameMenus.rightText, centerX, y + frame2.y + (frame2.height >> 1) - (font2.getHeight() >> 1), 17);
    }

    public static void initCenterText() {
        if (GameMenus.counterFrame == null) {
            GameMenus.counterFrame = DCmDollars.getSprite(327792, true);
        }
        GameMenus.centerText = TextStore.getText(223);
        GameMenus.centerTextWidth = DCmDollars.getTitleTextFont().stringWidth(GameMenus.centerText);
    }

    /**
     * Measure mode lets drawNumber return the number's width without drawing it. The box then fits
     * the wider of the title text and the number, plus tile 4 on each side, centred on cx.
     */
    public static void drawCenterText(final Graphics graphics, final int cx, final int y, final NumberFont font, final int value) {
        NumberFont.setMeasureMode(true);
        final int valueWidth = font.drawNumber(value, 0, 0, 3);
        NumberFont.setMeasureMode(false);
        int width;
        if (GameMenus.centerTextWidth > valueWidth) {
            width = GameMenus.centerTextWidth;
        }
        else {
            width = valueWidth;
        }
        final int boxWidth = width + 2 * GameMenus.counterFrame.getTileInfo(4).width;
        drawNineSlice(GameMenus.counterFrame, cx - (boxWidth >> 1), y, boxWidth);
        final TileInfo frame = GameMenus.counterFrame.getTileInfo(2);
        final TileInfo frame2 = GameMenus.counterFrame.getTileInfo(3);
        final TextFont font2 = DCmDollars.getTitleTextFont();
        font2.drawString(graphics, GameMenus.centerText, cx, y + frame.y + (frame.height >> 1) - (font2.getHeight() >> 1), 17);
        font.paint(cx, y + frame2.y + (frame2.height >> 1));
    }

    /**
     * Each arrow gets its own copy of the same sprite, so one arrow can flash without affecting
     * the others. All flash timers are cleared here.
     */
    private static void initSelectors() {
        if (GameMenus.upArrow == null) {
            GameMenus.upArrow = new Sprite();
            DCmDollars.getSprite(327749, true).copyTo(GameMenus.upArrow);
        }
        if (GameMenus.downArrow == null) {
            GameMenus.downArrow = new Sprite();
            DCmDollars.getSprite(327749, true).copyTo(GameMenus.downArrow);
        }
        if (GameMenus.leftArrow == null) {
            GameMenus.leftArrow = new Sprite();
            DCmDollars.getSprite(327749, true).copyTo(GameMenus.leftArrow);
        }
        if (GameMenus.rightArrow == null) {
            GameMenus.rightArrow = new Sprite();
            DCmDollars.getSprite(327749, true).copyTo(GameMenus.rightArrow);
        }
        GameMenus.upArrow.playAnimation(0, 1, false);
        GameMenus.downArrow.playAnimation(0, 1, false);
        GameMenus.leftArrow.playAnimation(0, 1, false);
        GameMenus.rightArrow.playAnimation(0, 1, false);
        GameMenus.upFlashTimer = 0;
        GameMenus.downFlashTimer = 0;
        GameMenus.leftFlashTimer = 0;
        GameMenus.rightFlashTimer = 0;
        final TileInfo frame;
        if ((frame = GameMenus.upArrow.getTileInfo(0)) != null) {
            GameMenus.scrollBarHeight = frame.height;
        }
        else {
            GameMenus.scrollBarHeight = GameMenus.upArrow.getHeight();
        }
        GameMenus.flashDuration = Sprite.getFrameDuration(GameMenus.upArrow.getAnimation(), 1);
    }

    /**
     * With leftArrow set, the arrows sit just outside the gap around centerX, each 12 pixels plus
     * half its frame width away. Otherwise they are centred in the screen margins: a 240-pixel
     * canvas with a 160-pixel gap puts them at x 20 and 220.
     */
    public static void initHorizontalSelector(final int centerX, final int counterY, final int gap, final int leftVal, final int rightVal, final boolean leftArrow) {
        initSelectors();
        GameMenus.leftSelectorActive = true;
        GameMenus.selectorDirty = false;
        GameMenus.leftCounterValue = leftVal;
        GameMenus.leftCounterMax = rightVal;
        if (GameMenus.leftCounterFrame == null) {
            GameMenus.leftCounterFrame = DCmDollars.getSprite(327801, true);
        }
        if (GameMenus.rightCounterFrame == null) {
            GameMenus.rightCounterFrame = DCmDollars.getSprite(327754, true);
        }
        if (leftArrow) {
            GameMenus.leftCounterX = centerX - gap / 2 - 8 - 4 - GameMenus.leftCounterFrame.getWidth() / 2;
            GameMenus.rightCounterX = centerX + gap / 2 + 8 + 4 + GameMenus.rightCounterFrame.getWidth() / 2;
        }
        else {
            final int cx = MainGameCanvas.getCanvasWidth();
            final int sideSpace = (cx - gap) / 2;
            GameMenus.leftCounterX = sideSpace / 2;
            GameMenus.rightCounterX = cx - sideSpace / 2;
        }
        GameMenus.leftCounterY = counterY;
        GameMenus.rightCounterY = counterY;
    }

    /**
     * Resets the counter and its maximum to 0, so neither arrow is drawn until setTopCounterValue
     * or setTopCounterMax raise them.
     */
    public static void initVerticalSelector(final int centerX, final int y, final int width) {
        initSelectors();
        GameMenus.rightSelectorActive = true;
        GameMenus.selectorEnabled = true;
        GameMenus.selectorFlipped = false;
        GameMenus.topCounterValue = 0;
        GameMenus.topCounterMax = 0;
        if (GameMenus.topCounterFrame == null) {
            GameMenus.topCounterFrame = DCmDollars.getSprite(327736, true);
        }
        if (GameMenus.bottomCounterFrame == null) {
            GameMenus.bottomCounterFrame = DCmDollars.getSprite(327904, true);
        }
        GameMenus.leftScrollY = y;
        GameMenus.rightScrollY = y;
        final int cx = MainGameCanvas.getCanvasWidth();
        final int sideSpace = (cx - width) / 2;
        GameMenus.leftScrollX = sideSpace / 2;
        GameMenus.rightScrollX = cx - sideSpace / 2;
    }

    public static void setTopCounterValue(final int value) {
        GameMenus.topCounterValue = value;
    }

    public static void setTopCounterMax(final int value) {
        GameMenus.topCounterMax = value;
    }

    public static void activateLeftSelector() {
        GameMenus.leftSelectorActive = true;
    }

    public static void deactivateSelectors() {
        GameMenus.leftSelectorActive = false;
        GameMenus.rightSelectorActive = false;
        GameMenus.selectorEnabled = false;
    }

    /**
     * The value is not clamped here. Decrementing shows the up arrow's pressed frame, and
     * incrementing shows the down arrow's.
     */
    public static void decrementTopCounter() {
        if (GameMenus.rightSelectorActive) {
            --GameMenus.topCounterValue;
            GameMenus.upArrow.setFrame(1);
            GameMenus.upFlashTimer = GameMenus.flashDuration;
        }
    }

    public static void incrementTopCounter() {
        if (GameMenus.rightSelectorActive) {
            ++GameMenus.topCounterValue;
            GameMenus.downArrow.setFrame(1);
            GameMenus.downFlashTimer = GameMenus.flashDuration;
        }
    }

    /**
     * The left counter is not clamped either. drawSelectors hides an arrow once its limit is
     * passed and its flash has ended.
     */
    public static void decrementLeftCounter() {
        if (GameMenus.leftSelectorActive) {
            --GameMenus.leftCounterValue;
            GameMenus.leftArrow.setFrame(1);
            GameMenus.leftFlashTimer = GameMenus.flashDuration;
        }
    }

    public static void incrementLeftCounter() {
        if (GameMenus.leftSelectorActive) {
            ++GameMenus.leftCounterValue;
            GameMenus.rightFlashTimer = GameMenus.flashDuration;
            GameMenus.rightArrow.setFrame(1);
        }
    }

    /**
     * Timers only count down while their pair is active. For example, with a 200 ms flash and 120
     * ms ticks, the arrow returns to its animation on the second tick and its timer is set to
     * exactly 0.
     */
    public static void updateSelectorTimers(final int elapsedMs) {
        if (GameMenus.leftSelectorActive) {
            if (GameMenus.leftFlashTimer > 0 && (GameMenus.leftFlashTimer -= elapsedMs) <= 0) {
                GameMenus.leftFlashTimer = 0;
                GameMenus.leftArrow.playAnimation(0, 1, false);
            }
            if (GameMenus.rightFlashTimer > 0 && (GameMenus.rightFlashTimer -= elapsedMs) <= 0) {
                GameMenus.rightFlashTimer = 0;
                GameMenus.rightArrow.playAnimation(0, 1, false);
            }
        }
        if (GameMenus.rightSelectorActive) {
            if (GameMenus.upFlashTimer > 0 && (GameMenus.upFlashTimer -= elapsedMs) <= 0) {
                GameMenus.upFlashTimer = 0;
                GameMenus.upArrow.playAnimation(0, 1, false);
            }
            if (GameMenus.downFlashTimer > 0 && (GameMenus.downFlashTimer -= elapsedMs) <= 0) {
                GameMenus.downFlashTimer = 0;
                GameMenus.downArrow.playAnimation(0, 1, false);
            }
        }
    }

    /**
     * Each arrow is drawn as a strip 8 pixels wider than its counter frame, with the frame over
     * it. The vertical pair is moved 10 pixels inward from its stored x.
     */
    public static void drawSelectors(final GraphicsContext context) {
        if (GameMenus.leftSelectorActive || GameMenus.rightSelectorActive) {
            final Graphics graphics = context.graphics;
            if (GameMenus.leftSelectorActive) {
                if (GameMenus.leftCounterValue > 0 || GameMenus.leftFlashTimer > 0) {
                    drawNineSlice(GameMenus.leftArrow, GameMenus.leftCounterX - GameMenus.leftCounterFrame.getWidth() / 2 - 4, GameMenus.leftCounterY - GameMenus.scrollBarHeight / 2, 8 + GameMenus.leftCounterFrame.getWidth());
                    GameMenus.leftCounterFrame.draw(graphics, GameMenus.leftCounterX, GameMenus.leftCounterY);
                }
                if (GameMenus.leftCounterValue < GameMenus.leftCounterMax || GameMenus.rightFlashTimer > 0) {
                    drawNineSlice(GameMenus.rightArrow, GameMenus.rightCounterX - GameMenus.rightCounterFrame.getWidth() / 2 - 4, GameMenus.rightCounterY - GameMenus.scrollBarHeight / 2, 8 + GameMenus.rightCounterFrame.getWidth());
                    GameMenus.rightCounterFrame.draw(graphics, GameMenus.rightCounterX, GameMenus.rightCounterY);
                }
            }
            if (GameMenus.rightSelectorActive) {
                if (GameMenus.topCounterValue > 0 || GameMenus.upFlashTimer > 0) {
                    final int upTop = GameMenus.leftScrollY - GameMenus.scrollBarHeight / 2;
                    drawNineSlice(GameMenus.upArrow, GameMenus.leftScrollX - GameMenus.topCounterFrame.getWidth() / 2 - 4 + 10, upTop, 8 + GameMenus.topCounterFrame.getWidth());
                    GameMenus.topCounterFrame.draw(graphics, GameMenus.leftScrollX + 10, GameMenus.leftScrollY);
                }
                if (GameMenus.topCounterValue < GameMenus.topCounterMax || GameMenus.downFlashTimer > 0) {
                    final int downTop = GameMenus.rightScrollY - GameMenus.scrollBarHeight / 2;
                    drawNineSlice(GameMenus.downArrow, GameMenus.rightScrollX - GameMenus.bottomCounterFrame.getWidth() / 2 - 4 - 10, downTop, 8 + GameMenus.bottomCounterFrame.getWidth());
                    GameMenus.bottomCounterFrame.draw(graphics, GameMenus.rightScrollX - 10, GameMenus.rightScrollY);
                }
            }
        }
    }

    // Draws a horizontal nine-slice bar clipped to num/den of its width.
    public static void drawScaledNineSlice(final Sprite image, final int x, final int y, final int w, final int num, final int den) {
        // Saves the raw clip rectangle and restores it with setClip afterwards, because the clip
        // from clipHorizontal stays active while drawNineSlice runs.
        final GraphicsContext context = MainGameCanvas.getGraphicsContext();
        final int clipX = context.graphics.getClipX();
        final int clipY = context.graphics.getClipY();
        final int clipWidth = context.graphics.getClipWidth();
        final int clipHeight = context.graphics.getClipHeight();
        GameScreens.saveClip(context);
        GameScreens.clipHorizontal(context, x, w * num / den);
        drawNineSlice(image, x, y, w);
        context.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Draws an image stretched horizontally: fixed left and right caps, tiled middle.
    public static void drawNineSlice(final Sprite image, int dstX, final int dstY, int dstWidth) {
        // Frame 0 holds the slicing box and frame 1 the drawn bounds. Both are read at frame 0 and
        // the caller's frame is then restored. If the visibility test fails, nothing is drawn.
        final GraphicsContext context = MainGameCanvas.getGraphicsContext();
        GameScreens.saveClip(context);
        final boolean onScreen = GameScreens.clipRect(context, dstX, dstY, dstWidth, image.getHeight());
        GameScreens.restoreClip(context);
        if (!onScreen) {
            return;
        }
        final int animation = image.getFrame();
        image.setFrame(0);
        final TileInfo slicingFrame = image.getTileInfo(0);
        final TileInfo drawFrame = image.getTileInfo(1);
        image.setFrame(animation);
        int fullX;
        int fullY;
        int fullW;
        int leftOverlap;
        int rightOverlap;
        // Without a draw box, the bounds come from the pivot and the overlaps are 0. Without a
        // slicing box, the middle third of the width is used and a warning is printed.
        if (drawFrame == null) {
            fullX = -image.getPivotX();
            fullY = -image.getPivotY();
            fullW = image.getWidth();
            leftOverlap = 0;
            rightOverlap = 0;
        }
        else {
            fullX = drawFrame.x;
            fullY = drawFrame.y;
            fullW = drawFrame.width;
            leftOverlap = image.getPivotX() + fullX;
            rightOverlap = image.getWidth() - leftOverlap - fullW;
        }
        int sliceX;
        int sliceW;
        if (slicingFrame != null) {
            sliceX = slicingFrame.x;
            sliceW = slicingFrame.width;
        }
        else {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            final int third = fullW / 3;
            sliceX = fullX + third - image.getPivotX();
            sliceW = third + fullW % 3;
        }
        final int leftSlice = sliceX - fullX;
        final int rightSlice = fullX + fullW - (sliceX + sliceW);
        int middle;
        // A width narrower than the two caps is widened to fit them and shifted by half the
        // shortfall. With 10-pixel caps and a requested width of 15, middle is -5, the width
        // becomes 20 and x moves by -2.
        if ((middle = dstWidth - leftSlice - rightSlice) < 0) {
            dstWidth -= middle;
            dstX += middle / 2;
            middle = 0;
        }
        int reps = 1;
        int repS = middle;
        // The middle is tiled in slicing-box steps. A middle of 25 with 10-pixel steps takes 3
        // tiles, and the last tile is also limited to the middle span so that it shows only 5
        // pixels.
        if (middle > sliceW) {
            repS = sliceW;
            reps = middle / sliceW + ((middle % sliceW > 0) ? 1 : 0);
        }
        int currentX = dstX + leftSlice;
        for (int i = 0; i < reps; ++i) {
            if (i == reps - 1) {
                GameScreens.clipHorizontal(context, dstX + leftSlice, middle);
            }
            GameScreens.clipHorizontal(context, currentX, repS);
            image.drawAt(currentX - sliceX, dstY - fullY);
            GameScreens.restoreClip(context);
            currentX += repS;
        }
        GameScreens.restoreClip(context);
        if (GameScreens.clipHorizontal(context, dstX - leftOverlap, leftSlice + leftOverlap)) {
            image.drawAt(dstX - fullX, dstY - fullY);
        }
        GameScreens.restoreClip(context);
        if (GameScreens.clipHorizontal(context, dstX + dstWidth - rightSlice, rightSlice + rightOverlap)) {
            // This x reduces to dstX + dstWidth - fullX - fullW, which puts the right edge of the
            // image's draw box on the right edge of the destination.
            image.drawAt(dstX - fullX - fullW + rightSlice + dstWidth - rightSlice, dstY - fullY);
        }
        GameScreens.restoreClip(context);
    }

    /**
     * Requires allocateSliceTables to have run first; before that, sliceSlotUsed is null.
     */
    public static int getSliceCount() {
        return GameMenus.sliceSlotUsed.length;
    }

    public static void allocateSliceTables() {
        GameMenus.sliceSlotUsed = new int[10];
        GameMenus.sliceX1s = new short[10];
        GameMenus.sliceY1s = new short[10];
        GameMenus.sliceW1s = new short[10];
        GameMenus.sliceH1s = new short[10];
        GameMenus.sliceOriginXs = new short[10];
        GameMenus.sliceOriginYs = new short[10];
        GameMenus.sliceTotalWs = new short[10];
        GameMenus.sliceTotalHs = new short[10];
        GameMenus.sliceInsetLefts = new short[10];
        GameMenus.sliceInsetRights = new short[10];
        GameMenus.sliceInsetTops = new short[10];
        GameMenus.sliceInsetBottoms = new short[10];
        GameMenus.sliceMarginLefts = new short[10];
        GameMenus.sliceMarginRights = new short[10];
        GameMenus.sliceMarginTops = new short[10];
        GameMenus.sliceMarginBottoms = new short[10];
    }

    // Measures a nine-slice image; stores the result in the main set or in a table slot and returns the slot.
    public static int cacheSliceParams(final Sprite image, final boolean useMain, final boolean useGivenSlot, final int n) {
        // Reads the slicing box and draw box at frame 0 and leaves the image on frame 0. The
        // insets are the distances from the draw box edges to the slicing box edges on each side.
        image.setFrame(0);
        final TileInfo slicingFrame = image.getTileInfo(0);
        final TileInfo drawFrame = image.getTileInfo(1);
        int leftOverlap;
        int topOverlap;
        int rightOverlap;
        int bottomOverlap;
        int leftMargin;
        int rightMargin;
        int topMargin;
        int bottomMargin;
        if (drawFrame == null) {
            leftOverlap = -image.getPivotX();
            topOverlap = -image.getPivotY();
            rightOverlap = image.getWidth();
            bottomOverlap = image.getHeight();
            leftMargin = 0;
            rightMargin = 0;
            topMargin = 0;
            bottomMargin = 0;
        }
        else {
            leftOverlap = drawFrame.x;
            topOverlap = drawFrame.y;
            rightOverlap = drawFrame.width;
            bottomOverlap = drawFrame.height;
            leftMargin = image.getPivotX() + leftOverlap;
            topMargin = image.getPivotY() + topOverlap;
            rightMargin = image.getWidth() - leftMargin - rightOverlap;
            bottomMargin = image.getHeight() - topMargin - bottomOverlap;
        }
        int slicingX;
        int slicingY;
        int slicingW;
        int slicingH;
        if (slicingFrame != null) {
            slicingX = slicingFrame.x;
            slicingY = slicingFrame.y;
            slicingW = slicingFrame.width;
            slicingH = slicingFrame.height;
        }
        else {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            final int thirdW = rightOverlap / 3;
            final int thirdH = bottomOverlap / 3;
            slicingX = leftOverlap + thirdW - image.getPivotX();
            slicingY = topOverlap + thirdH - image.getPivotY();
            slicingW = thirdW + rightOverlap % 3;
            slicingH = thirdH + bottomOverlap % 3;
        }
        final int leftInset = slicingX - leftOverlap;
        final int rightInset = leftOverlap + rightOverlap - (slicingX + slicingW);
        final int topInset = slicingY - topOverlap;
        final int bottomInset = topOverlap + bottomOverlap - (slicingY + slicingH);
        // With useMain set, only the single main set is written and 0 is returned. The tables are
        // not touched, so they need not be allocated.
        if (useMain) {
            GameMenus.sliceX1 = slicingX;
            GameMenus.sliceY1 = slicingY;
            GameMenus.sliceW1 = slicingW;
            GameMenus.sliceH1 = slicingH;
            GameMenus.sliceOriginX = leftOverlap;
            GameMenus.sliceOriginY = topOverlap;
            GameMenus.sliceTotalW = rightOverlap;
            GameMenus.sliceTotalH = bottomOverlap;
            GameMenus.sliceInsetLeft = leftInset;
            GameMenus.sliceInsetRight = rightInset;
            GameMenus.sliceInsetTop = topInset;
            GameMenus.sliceInsetBottom = bottomInset;
            GameMenus.sliceMarginLeft = leftMargin;
            GameMenus.sliceMarginRight = rightMargin;
            GameMenus.sliceMarginTop = topMargin;
            GameMenus.sliceMarginBottom = bottomMargin;
            return 0;
        }
        int index = 0;
        // Takes the first free slot. If all ten are in use, slot 0 is reused. With useGivenSlot, n
        // is used without any check. The values are narrowed to short when stored.
        if (!useGivenSlot) {
            for (int slot = 0; slot < GameMenus.sliceSlotUsed.length; ++slot) {
                if (GameMenus.sliceSlotUsed[slot] == 0) {
                    index = slot;
                    break;
                }
                if (slot == GameMenus.sliceSlotUsed.length - 1) {
                    index = 0;
                }
            }
        }
        else {
            index = n;
        }
        GameMenus.sliceSlotUsed[index] = 1;
        GameMenus.sliceX1s[index] = (short)slicingX;
        GameMenus.sliceY1s[index] = (short)slicingY;
        GameMenus.sliceW1s[index] = (short)slicingW;
        GameMenus.sliceH1s[index] = (short)slicingH;
        GameMenus.sliceOriginXs[index] = (short)leftOverlap;
        GameMenus.sliceOriginYs[index] = (short)topOverlap;
        GameMenus.sliceTotalWs[index] = (short)rightOverlap;
        GameMenus.sliceTotalHs[index] = (short)bottomOverlap;
        GameMenus.sliceInsetLefts[index] = (short)leftInset;
        GameMenus.sliceInsetRights[index] = (short)rightInset;
        GameMenus.sliceInsetTops[index] = (short)topInset;
        GameMenus.sliceInsetBottoms[index] = (short)bottomInset;
        GameMenus.sliceMarginLefts[index] = (short)leftMargin;
        GameMenus.sliceMarginRights[index] = (short)rightMargin;
        GameMenus.sliceMarginTops[index] = (short)topMargin;
        GameMenus.sliceMarginBottoms[index] = (short)bottomMargin;
        return index;
    }

    // Draws a full nine-slice box using measurements cached by cacheSliceParams.
    public static void drawNineSlicePatch(final GraphicsContext context, final Sprite image, final boolean useMain, final int slotIndex, final int x, final int y, final int w, final int h) {
        // Draws a box of any size from cached measurements. The centre is tiled in both
        // directions, then the four corners, then the top and bottom edges tiled horizontally and
        // the left and right edges tiled vertically.
        int slicingX;
        int slicingY;
        int slicingW;
        int slicingH;
        int originX;
        int originY;
        int totalW;
        int totalH;
        int leftInset;
        int rightInset;
        int topInset;
        int bottomInset;
        int leftMargin;
        int rightMargin;
        int topMargin;
        int bottomMargin;
        if (useMain) {
            slicingX = GameMenus.sliceX1;
            slicingY = GameMenus.sliceY1;
            slicingW = GameMenus.sliceW1;
            slicingH = GameMenus.sliceH1;
            originX = GameMenus.sliceOriginX;
            originY = GameMenus.sliceOriginY;
            totalW = GameMenus.sliceTotalW;
            totalH = GameMenus.sliceTotalH;
            leftInset = GameMenus.sliceInsetLeft;
            rightInset = GameMenus.sliceInsetRight;
            topInset = GameMenus.sliceInsetTop;
            bottomInset = GameMenus.sliceInsetBottom;
            leftMargin = GameMenus.sliceMarginLeft;
            rightMargin = GameMenus.sliceMarginRight;
            topMargin = GameMenus.sliceMarginTop;
            bottomMargin = GameMenus.sliceMarginBottom;
        }
        else {
            slicingX = GameMenus.sliceX1s[slotIndex];
            slicingY = GameMenus.sliceY1s[slotIndex];
            slicingW = GameMenus.sliceW1s[slotIndex];
            slicingH = GameMenus.sliceH1s[slotIndex];
            originX = GameMenus.sliceOriginXs[slotIndex];
            originY = GameMenus.sliceOriginYs[slotIndex];
            totalW = GameMenus.sliceTotalWs[slotIndex];
            totalH = GameMenus.sliceTotalHs[slotIndex];
            leftInset = GameMenus.sliceInsetLefts[slotIndex];
            rightInset = GameMenus.sliceInsetRights[slotIndex];
            topInset = GameMenus.sliceInsetTops[slotIndex];
            bottomInset = GameMenus.sliceInsetBottoms[slotIndex];
            leftMargin = GameMenus.sliceMarginLefts[slotIndex];
            rightMargin = GameMenus.sliceMarginRights[slotIndex];
            topMargin = GameMenus.sliceMarginTops[slotIndex];
            bottomMargin = GameMenus.sliceMarginBottoms[slotIndex];
        }
        GameScreens.saveClip(context);
        final boolean onScreen = GameScreens.clipRect(context, x, y, w, h);
        GameScreens.restoreClip(context);
        if (!onScreen) {
            return;
        }
        // Centre size is the box size less the insets, floored at 0. For example, a 100x60 box
        // with 10-pixel insets and a 20x20 slice gives an 80x40 centre, made of 4 tiles across and
        // 2 down.
        int fillW = w - leftInset - rightInset;
        int fillH = h - topInset - bottomInset;
        if (fillW < 0) {
            fillW = 0;
        }
        if (fillH < 0) {
            fillH = 0;
        }
        int tilesW = 1;
        int tilesH = 1;
        int stepW = fillW;
        int stepH = fillH;
        if (fillW > slicingW) {
            stepW = slicingW;
            tilesW = fillW / slicingW + ((fillW % slicingW > 0) ? 1 : 0);
        }
        if (fillH > slicingH) {
            stepH = slicingH;
            tilesH = fillH / slicingH + ((fillH % slicingH > 0) ? 1 : 0);
        }
        for (int currentY = y + topInset, jy = 0; jy < tilesH; currentY += stepH, ++jy) {
            for (int currentX = x + leftInset, jx = 0; jx < tilesW; currentX += stepW, ++jx) {
                if (jx == tilesW - 1) {
                    GameScreens.clipHorizontal(context, x + leftInset, fillW);
                }
                if (jy == tilesH - 1) {
                    GameScreens.clipVertical(context, y + topInset, fillH);
                }
                GameScreens.clipRect(context, currentX, currentY, stepW, stepH);
                image.drawAt(currentX - slicingX, currentY - slicingY);
                GameScreens.restoreClip(context);
            }
            GameScreens.restoreClip(context);
        }
        // Each corner is drawn under a clip that includes its margin, and the image is offset so
        // its matching corner lands on the box corner. For example, the top-right corner's draw
        // box ends at x + w.
        if (GameScreens.clipRect(context, x - leftMargin, y - topMargin, leftInset + leftMargin, topInset + topMargin)) {
            image.drawAt(x - originX, y - originY);
        }
        GameScreens.restoreClip(context);
        if (GameScreens.clipRect(context, x + leftInset + fillW, y - topMargin, rightInset + rightMargin, topInset + topMargin)) {
            image.drawAt(x - originX - totalW + rightInset + leftInset + fillW, y - originY);
        }
        GameScreens.restoreClip(context);
        if (GameScreens.clipRect(context, x - leftMargin, y + topInset + fillH, leftInset + leftMargin, bottomInset + bottomMargin)) {
            image.drawAt(x - originX, y - originY - totalH + bottomInset + topInset + fillH);
        }
        GameScreens.restoreClip(context);
        if (GameScreens.clipRect(context, x + leftInset + fillW, y + topInset + fillH, rightInset + rightMargin, bottomInset + bottomMargin)) {
            image.drawAt(x - originX - totalW + rightInset + leftInset + fillW, y - originY - totalH + bottomInset + topInset + fillH);
        }
        GameScreens.restoreClip(context);
        // Edge strips reuse the same tile steps as the centre, with the last tile clipped to the
        // fill span, so the edges line up with the centre columns and rows.
        final int topEdgeY = y - topMargin;
        for (int currentX = x + leftInset, jx = 0; jx < tilesW; currentX += stepW, ++jx) {
            if (jx == tilesW - 1) {
                GameScreens.clipHorizontal(context, x + leftInset, fillW);
            }
            GameScreens.clipRect(context, currentX, topEdgeY, stepW, topInset + topMargin);
            image.drawAt(currentX - slicingX, y - originY);
            GameScreens.restoreClip(context);
        }
        GameScreens.restoreClip(context);
        final int bottomEdgeY = y + topInset + fillH;
        for (int currentX = x + leftInset, jx = 0; jx < tilesW; currentX += stepW, ++jx) {
            if (jx == tilesW - 1) {
                GameScreens.clipHorizontal(context, x + leftInset, fillW);
            }
            GameScreens.clipRect(context, currentX, bottomEdgeY, stepW, bottomInset + bottomMargin);
            image.drawAt(currentX - slicingX, bottomEdgeY - originY - totalH + bottomInset);
            GameScreens.restoreClip(context);
        }
        GameScreens.restoreClip(context);
        final int leftEdgeX = x - leftMargin;
        for (int currentY = y + topInset, jy = 0; jy < tilesH; currentY += stepH, ++jy) {
            if (jy == tilesH - 1) {
                GameScreens.clipVertical(context, y + topInset, fillH);
            }
            GameScreens.clipRect(context, leftEdgeX, currentY, leftInset + leftMargin, stepH);
            image.drawAt(x - originX, currentY - slicingY);
            GameScreens.restoreClip(context);
        }
        GameScreens.restoreClip(context);
        final int rightEdgeX = x + leftInset + fillW;
        for (int currentY = y + topInset, jy = 0; jy < tilesH; currentY += stepH, ++jy) {
            if (jy == tilesH - 1) {
                GameScreens.clipVertical(context, y + topInset, fillH);
            }
            GameScreens.clipRect(context, rightEdgeX, currentY, rightInset + rightMargin, stepH);
            image.drawAt(rightEdgeX - originX - totalW + rightInset, currentY - slicingY);
            GameScreens.restoreClip(context);
        }
        GameScreens.restoreClip(context);
    }

    public static String formatString(final String template, final String[] params) {
        return MainGameCanvas.formatMessage(template, params);
    }

    /**
     * Replaces only the first %U. For example, "Need %U coins" with "5" becomes "Need 5 coins". A
     * template without %U is returned as it is.
     */
    public static String replacePlaceholder(final String template, final String value) {
        final int start;
        if ((start = template.indexOf("%U")) >= 0) {
            return template.substring(0, start) + value + template.substring(start + "%U".length());
        }
        return template;
    }

    public static String replacePlaceholderInt(final String template, final int value) {
        final int start;
        if ((start = template.indexOf("%U")) >= 0) {
            return template.substring(0, start) + value + template.substring(start + "%U".length());
        }
        return template;
    }

    /**
     * Rebuilds both halves of the bar first, because refreshState writes into its labels and
     * slider. The other state is reset before that final refresh.
     */
    public static void resetAll() {
        buildMenuLayout(true);
        deactivateSelectors();
        layoutTabs();
        Music.reset();
        Ads.reset();
        Sounds.reset();
        resetMessage();
        refreshState();
    }

    /**
     * Pushes the level, the money and the level-relative XP into the bar. All four widgets must
     * exist, so the bar has to be built before this runs.
     */
    public static void refreshState() {
        final int count = Game.getLevel();
        GameMenus.valueLabel.setValue(count);
        setTitleIndex(Game.getMoney());
        updateProgress(Game.getXp(), Game.getLevelStartXp(), Game.getLevelEndXp());
    }

    /**
     * Hit test against the sprite's rectangle placed by its pivot. The left and top edges are
     * inside, while the right and bottom edges are outside.
     */
    public static boolean containsPoint(final Sprite image, final int worldX, final int worldY, final int x, final int y) {
        final int left = worldX - image.getPivotX();
        final int top = worldY - image.getPivotY();
        if (left <= x && x < left + image.getWidth() && top <= y && y < top + image.getHeight()) {
            return true;
        }
        return false;
    }

    public static boolean isPointInRect(final int left, final int top, final int width, final int height, final int x, final int y) {
        if (left <= x && x < left + width && top <= y && y < top + height) {
            return true;
        }
        return false;
    }

    /**
     * Returns 2 for the left arrow, 1 for the right, 3 for up, 4 for down and 0 for no hit. Each
     * target is the visible arrow grown by 10 pixels on every side, only visible arrows are
     * tested, and the first match in that order wins.
     */
    public static int hitTestSelectors(final int x, final int y) {
        if (GameMenus.leftSelectorActive || GameMenus.rightSelectorActive) {
            MainGameCanvas.getCanvasWidth();
            MainGameCanvas.getCanvasHeight();
            if (GameMenus.leftSelectorActive) {
                if ((GameMenus.leftCounterValue > 0 || GameMenus.leftFlashTimer > 0) && isPointInRect(GameMenus.leftCounterX - GameMenus.leftCounterFrame.getWidth() / 2 - 4 - 10, GameMenus.leftCounterY - GameMenus.leftArrow.getHeight() / 2 - 10, 8 + GameMenus.leftCounterFrame.getWidth() + 20, GameMenus.leftArrow.getHeight() + 20, x, y)) {
                    return 2;
                }
                if ((GameMenus.leftCounterValue < GameMenus.leftCounterMax || GameMenus.rightFlashTimer > 0) && isPointInRect(GameMenus.rightCounterX - GameMenus.rightCounterFrame.getWidth() / 2 - 4 - 10, GameMenus.rightCounterY - GameMenus.rightArrow.getHeight() / 2 - 10, 8 + GameMenus.rightCounterFrame.getWidth() + 20, GameMenus.rightArrow.getHeight() + 20, x, y)) {
                    return 1;
                }
            }
            if (GameMenus.rightSelectorActive) {
                if ((GameMenus.topCounterValue > 0 || GameMenus.upFlashTimer > 0) && isPointInRect(GameMenus.leftScrollX - GameMenus.topCounterFrame.getWidth() / 2 - 4 - 10, GameMenus.leftScrollY - GameMenus.upArrow.getHeight() / 2 - 10, 8 + GameMenus.topCounterFrame.getWidth() + 20, GameMenus.upArrow.getHeight() + 20, x, y)) {
                    return 3;
                }
                if ((GameMenus.topCounterValue < GameMenus.topCounterMax || GameMenus.downFlashTimer > 0) && isPointInRect(GameMenus.rightScrollX - GameMenus.bottomCounterFrame.getWidth() / 2 - 4 - 10, GameMenus.rightScrollY - GameMenus.downArrow.getHeight() / 2 - 10, 8 + GameMenus.bottomCounterFrame.getWidth() + 20, GameMenus.downArrow.getHeight() + 20, x, y)) {
                    return 4;
                }
            }
        }
        return 0;
    }
}
