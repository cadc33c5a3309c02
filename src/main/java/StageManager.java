/*
 * Runs a plan-selection screen that loads in steps, then shows one row of planTable at a time with
 * its values, price and duration. init calls advance(true) to count the steps. Each advance(false)
 * call then does the first unfinished stage: sizes and sprites, one plan entry per call, touch
 * scroll bars, and a final step that sets loaded. paint and update read the static fields those
 * stages fill, so they must run only after loading ends. handleKey moves selectedIndex on touch
 * devices and records exit requests, which update carries out. release and reset clear the stage
 * flags so the next advance calls rebuild everything.
 */
import javax.microedition.lcdui.Graphics;

// The plan screen: shows one production plan at a time with its values and duration
public final class StageManager {
    // Per-plan data: [count, duration in seconds, base price, base value, name string id, image id, icon id]
    private static int[][] planTable = {
        {1, 180, 36, 350, 239, 131204, 131302},
        {3, 1800, 200, 1230, 240, 131255, 131184},
        {7, 3600, 300, 1570, 241, 131271, 131276},
        {15, 14400, 425, 4300, 242, 131318, 131262},
        {20, 28800, 500, 5800, 243, 131292, 131191},
        {25, 43200, 1500, 8500, 244, 131304, 131313},
        {30, 86400, 2000, 12000, 245, 131241, 131141},
        {40, 172800, 2500, 17000, 246, 131248, 131325},
        {50, 259200, 3000, 20700, 247, 131263, 131217}
    };

    // Per-tier data: [amount, price percent, value percent]
    private static final short[][] tierTable = {
        {3, 250, 100}, {4, 250, 115}, {5, 270, 280}, {6, 270, 300},
        {5, 270, 395}, {6, 70, 410}, {8, 330, 270}, {9, 330, 275},
        {20, 290, 355}, {28, 290, 480}, {25, 290, 400}, {30, 290, 500},
        {6, 290, 600}, {7, 290, 680}, {35, 300, 440},
        {50, 300, 900}, {5, 300, 1450}
    };

    // UI element text strings
    private static String line1Text, line2Text, line3Text, titleText;
    /**
     * Filled one index per plan step, in the same order as planTable rows.
     */
    private static String[] planNames;

    // UI element sprites
    private static NumberFont numberFont;
    /**
     * One sprite per planTable row, from column 5; only the entry at selectedIndex is animated and
     * drawn.
     */
    private static Sprite[] planFrames;
    private static Sprite overlay;
    private static Sprite leftButton, rightButton;
    /**
     * Separate Sprite instances for the three row icons, built from the same ids used to measure
     * itemWidth and itemHeight.
     */
    private static Sprite slotFrame, slotIcon, slotBadge;

    // Number display fields
    private static NumberLabel[] valueFields, countFields, slotFields, priceFields;
    /**
     * Unit 0 holds whole days, 1 whole hours and 2 minutes, as chosen in the plan step.
     */
    private static int[] timeValues, timeUnits;

    // Dimension and layout values
    private static int itemWidth;
    private static int itemHeight;
    /**
     * Tall enough for both the tallest icon and a line of label text.
     */
    private static int rowHeight;
    private static int panelWidth;
    private static int panelHeight;
    private static int nameOffsetX;
    private static int valueOffsetX;
    private static int buttonOffsetX;
    private static int rightOffsetX;
    private static int titleOffsetY;
    private static int bottomMargin;
    private static int buttonWidth;
    private static int buttonHeight;

    /**
     * Set only by the final advance step; paint draws nothing until then.
     */
    private static boolean loaded = false;
    private static boolean sizesReady = false;
    private static boolean plansReady = false;
    private static boolean hudReady = false;
    /**
     * Set by handleKey while a dialog is open and consumed by the next update call.
     */
    private static boolean exitRequested;

    /**
     * Counts advance calls that do work; reset and release set it back to 0.
     */
    private static int callCount;
    private static int stepCount;
    private static int planBuildIndex = 0;
    /**
     * Ranges 0 to 8 and survives release and reset; only resetSelection sets it back to 0.
     */
    private static int selectedIndex = 0;

    public static boolean isLoaded() {
        return loaded;
    }

    public static int getCallCount() {
        return callCount;
    }

    public static int getStepCount() {
        return stepCount;
    }

    /** Stores the number of loading steps minus one. */
    public static void init() {
        // advance(true) counts 1 step for sizes, one per plan (9), 1 for the HUD and 1
        // final step, so it returns 12 and this stores 11.
        stepCount = advance(true) - 1;
    }

    // With countOnly set, returns the number of loading steps; otherwise performs the next step
    public static int advance(boolean countOnly) {
        if (!countOnly) {
            callCount++;
        }

        // In count mode every block below adds its step count and falls through; in work mode each
        // block returns 0 right after its step, so one call does exactly one step.
        int loadCount = 0;
        if (countOnly) {
            loadCount++;
        } else if (!sizesReady) {
            // Load UI element sizes
            itemWidth = GameScreens.loadSprite(131146).getWidth();
            itemHeight = GameScreens.loadSprite(131146).getHeight();

            int iconWidth = GameScreens.loadSprite(131108).getWidth();
            int iconHeight = GameScreens.loadSprite(131108).getHeight();
            if (iconWidth > itemWidth) itemWidth = iconWidth;
            if (iconHeight > itemHeight) itemHeight = iconHeight;

            iconWidth = GameScreens.loadSprite(131207).getWidth();
            iconHeight = GameScreens.loadSprite(131207).getHeight();
            if (iconWidth > itemWidth) itemWidth = iconWidth;
            if (iconHeight > itemHeight) itemHeight = iconHeight;

            if (itemHeight > DCmDollars.getLabelFont().getHeight()) {
                rowHeight = itemHeight;
            } else {
                rowHeight = DCmDollars.getLabelFont().getHeight();
            }

            panelWidth = GameScreens.loadSprite(131271).getWidth();
            panelHeight = GameScreens.loadSprite(131271).getHeight();

            // Each offset falls back to another when its tile is missing, and a zero name or value
            // offset takes the button or right offset. For example, on a first load with tiles 2
            // and 3 missing and tile widths 10 and 12 for 4 and 5: name=0, value=0, button=10,
            // right=12, then name becomes 10 and value 12.
            TileInfo slot2 = GameScreens.loadSprite(131271).getTileInfo(2);
            if (slot2 != null) nameOffsetX = GameScreens.loadSprite(131271).getTileInfo(2).width;
            valueOffsetX = nameOffsetX;

            TileInfo slot3 = GameScreens.loadSprite(131271).getTileInfo(3);
            if (slot3 != null) valueOffsetX = slot3.width;

            buttonOffsetX = nameOffsetX;
            TileInfo slot4 = GameScreens.loadSprite(131271).getTileInfo(4);
            if (slot4 != null) buttonOffsetX = slot4.width;

            rightOffsetX = valueOffsetX;
            TileInfo slot5 = GameScreens.loadSprite(131271).getTileInfo(5);
            if (slot5 != null) rightOffsetX = slot5.width;

            if (nameOffsetX == 0) nameOffsetX = buttonOffsetX;
            if (valueOffsetX == 0) valueOffsetX = rightOffsetX;

            // Tiles 0 and 1 are dereferenced without a null check, so this sprite must provide
            // them.
            titleOffsetY = GameScreens.loadSprite(131271).getTileInfo(0).y;
            bottomMargin = panelHeight - GameScreens.loadSprite(131271).getTileInfo(1).y;

            // Load text strings
            line1Text = GameScreens.getString(264);
            line2Text = GameScreens.getString(272);
            line3Text = GameScreens.getString(273);

            // Shared renderer for the number fields
            numberFont = new NumberFont(131193, true);

            // Load one image per entry
            planFrames = new Sprite[planTable.length];
            for (int i = 0; i < planFrames.length; i++) {
                planFrames[i] = GameScreens.loadSprite(planTable[i][5]);
            }

            // Load UI slot sprites
            slotFrame = new Sprite();
            GameScreens.loadSprite(131146).copyTo(slotFrame);
            slotIcon = new Sprite();
            GameScreens.loadSprite(131108).copyTo(slotIcon);
            slotBadge = new Sprite();
            GameScreens.loadSprite(131207).copyTo(slotBadge);

            // Load buttons
            leftButton = new Sprite();
            GameScreens.loadSprite(131278).copyTo(leftButton);
            rightButton = new Sprite();
            GameScreens.loadSprite(131229).copyTo(rightButton);

            // Button width and height take the larger of the two buttons, so the bottom-row layout
            // fits either.
            if (leftButton.getWidth() > rightButton.getWidth()) {
                buttonWidth = leftButton.getWidth();
            } else {
                buttonWidth = rightButton.getWidth();
            }

            if (leftButton.getHeight() > rightButton.getHeight()) {
                buttonHeight = leftButton.getHeight();
            } else {
                buttonHeight = rightButton.getHeight();
            }

            // Screen title text
            titleText = GameScreens.getString(236);

            // Initialize number field arrays
            planNames = new String[9];
            valueFields = new NumberLabel[9];
            countFields = new NumberLabel[9];
            slotFields = new NumberLabel[9];
            priceFields = new NumberLabel[9];
            timeValues = new int[9];
            timeUnits = new int[9];

            sizesReady = true;
            return 0;
        }

        if (countOnly) {
            loadCount += planTable.length;
        } else if (!plansReady) {
            // Only one entry is built per call. planBuildIndex picks the entry and stays past the
            // end once plansReady is set, until reset or release sets it back to 0.
            int idx = planBuildIndex;
            String name = GameScreens.getString(planTable[idx][4]);
            int count = planTable[idx][0];
            // Slot count and price start at tier 0; refreshValues later replaces them for the
            // actor's tier. For row 0 the price is 36*250/100 = 90.
            int slots = tierTable[0][0];
            int price = computePrice(idx, 0);
            int minutes = planTable[idx][1] / 60;

            planNames[idx] = name;
            // The value starts at 0 until refreshValues sets it.
            valueFields[idx] = new NumberLabel(0, 1);
            valueFields[idx].setFont(numberFont);
            valueFields[idx].setAnchor(24);

            countFields[idx] = new NumberLabel(count, 0);
            countFields[idx].setFont(numberFont);
            countFields[idx].setAnchor(24);

            slotFields[idx] = new NumberLabel(slots, 0);
            slotFields[idx].setFont(numberFont);
            slotFields[idx].setAnchor(24);

            priceFields[idx] = new NumberLabel(price, 1);
            priceFields[idx].setFont(GameScreens.getSharedFont());
            priceFields[idx].setAnchor(17);

            // Picks the largest whole unit. For example, 180 s gives 3 minutes and unit 2, 14400 s
            // gives 240 minutes and thus 4 hours, and 86400 s gives 1440 minutes and thus 1 day.
            if (minutes > 1439) {
                timeValues[idx] = minutes / 1440;
                timeUnits[idx] = 0;
            } else if (minutes > 59) {
                timeValues[idx] = minutes / 60;
                timeUnits[idx] = 1;
            } else {
                timeUnits[idx] = 2;
                timeValues[idx] = minutes;
            }

            // After the last row the next call moves on to the HUD step.
            if (idx == planTable.length - 1) {
                plansReady = true;
            }
            planBuildIndex++;
            return 0;
        }

        if (countOnly) {
            loadCount++;
        } else if (!hudReady) {
            // The flag is set first, so this step runs once even without touch.
            hudReady = true;
            if (Game.hasTouch()) {
                // The scroll bars are centred on the canvas and start at the current
                // selectedIndex, which may be kept from an earlier visit.
                GameScreens.initScrollBars(MainGameCanvas.getCanvasWidth() / 2, MainGameCanvas.getCanvasHeight() / 2, panelWidth, selectedIndex, 8, false);
            }
            return 0;
        }

        // Counts the final step; the total is 1 + planTable.length + 1 + 1.
        if (countOnly) {
            loadCount++;
            return loadCount;
        }

        // The overlay is loaded only on non-touch devices and only if not already held.
        if (!Game.hasTouch()) {
            if (overlay == null) {
                overlay = GameScreens.loadSprite(131153);
            }
        }
        loaded = true;

        return 0;
    }

    /** Release all resources and reset the loading state. */
    public static void release() {
        // Layout integers are kept, but the sizes step recomputes them on reload.
        line1Text = line2Text = line3Text = null;

        numberFont = null;
        planFrames = null;
        slotFrame = slotIcon = slotBadge = null;
        leftButton = rightButton = null;

        titleText = null;
        planNames = null;

        valueFields = countFields = slotFields = priceFields = null;
        timeValues = timeUnits = null;

        overlay = null;

        // Clearing the flags and planBuildIndex makes the next advance calls rebuild every step.
        // selectedIndex is kept.
        sizesReady = plansReady = hudReady = false;
        planBuildIndex = 0;
        callCount = 0;
        loaded = false;

        System.gc();
    }

    /**
     * Unlike release, this keeps the sprites, strings and field arrays. Clearing the flags makes
     * the next advance calls rebuild them, and the sizes step creates new arrays.
     */
    public static void reset() {
        overlay = null;
        sizesReady = plansReady = hudReady = false;
        planBuildIndex = 0;
        callCount = 0;
        loaded = false;
    }

    /**
     * Requires the plan steps to have run, since every field array entry is dereferenced.
     * countFields are not touched here.
     */
    public static void refreshValues(Actor piece) {
        // The tier indexes tierTable, so it must be 0 to 16.
        int tier = piece.getTier();
        for (int i = 0; i < planTable.length; i++) {
            int value = computeValue(i, tier, piece.getBonus());
            valueFields[i].setValue(value);

            // The slot count depends only on the tier, so every plan gets the same number.
            int slots = tierTable[tier][0];
            slotFields[i].setValue(slots);

            int price = computePrice(i, tier);
            priceFields[i].setValue(price);
        }
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static void resetSelection() {
        selectedIndex = 0;
    }

    /** Advances the animations, or leaves the screen when an exit was requested. */
    public static void update(int dt) {
        // The dialog is closed here, on the next frame, rather than inside the key handler.
        if (exitRequested) {
            exitRequested = false;
            Game.closeDialog();
            Game.refreshScreen();
            return;
        }

        // Only the selected plan's frame advances, so others resume from their own state when
        // selected.
        planFrames[selectedIndex].update(dt);
        slotFrame.update(dt);
        slotIcon.update(dt);
        slotBadge.update(dt);
        leftButton.update(dt);
        rightButton.update(dt);

        GameScreens.tickScrollTimers(dt);
    }

    /** Render the selection panel with all UI elements. */
    public static void paint(GraphicsContext g) {
        // Guards against drawing half-loaded fields.
        if (!loaded) return;

        TextFont font = DCmDollars.getTitleTextFont();
        font.drawString(g.graphics, titleText, MainGameCanvas.getCanvasWidth() / 2, 8, 17);

        Graphics graphics = g.graphics;
        int x = MainGameCanvas.getCanvasWidth();
        int y = MainGameCanvas.getCanvasHeight();
        // Centres the panel on the canvas.
        x = (x - panelWidth) / 2;
        y = (y - panelHeight) / 2;

        planFrames[selectedIndex].draw(graphics, x, y);
        int slotX = x + nameOffsetX;

        font = DCmDollars.getNameFont();
        int centerX = MainGameCanvas.getCanvasWidth() / 2;
        int textY = y + titleOffsetY;
        font.drawString(graphics, planNames[selectedIndex], centerX, textY, 17);

        // Centres the block of three rows between the plan name and the buttons. For example, with
        // panelHeight 200, titleOffsetY 20, bottomMargin 10, buttonHeight 30, font 16 and
        // rowHeight 20, the spacing is 60 and the free space is 64, so rowY = y+20+16+32.
        int spacing = 3 * rowHeight;
        int rowY = y + titleOffsetY + font.getHeight();
        rowY += (panelHeight - titleOffsetY - bottomMargin - buttonHeight - font.getHeight() - spacing) / 2;

        // Each icon is centred vertically within its row.
        slotFrame.draw(graphics, slotX, rowY + (rowHeight - slotFrame.getHeight()) / 2);
        slotIcon.draw(graphics, slotX, rowY + rowHeight + (rowHeight - slotIcon.getHeight()) / 2);
        slotBadge.draw(graphics, slotX, rowY + 2 * rowHeight + (rowHeight - slotBadge.getHeight()) / 2);

        font = DCmDollars.getLabelFont();
        int textHeight = font.getHeight();
        // For example, nameOffsetX 10 and itemWidth 24 give x+15+24, just past the icon column.
        int textX = x + 3 * nameOffsetX / 2 + itemWidth;

        font.drawString(graphics, line1Text, textX, rowY + (rowHeight - textHeight) / 2, 20);
        font.drawString(graphics, line2Text, textX, rowY + rowHeight + (rowHeight - textHeight) / 2, 20);
        font.drawString(graphics, line3Text, textX, rowY + 2 * rowHeight + (rowHeight - textHeight) / 2, 20);

        // The values are drawn at the panel's right inset, using the anchor 24 set in the plan
        // step.
        int rightX = x + panelWidth - valueOffsetX;
        valueFields[selectedIndex].paint(rightX, rowY + (rowHeight - valueFields[selectedIndex].font.getHeight()) / 2);
        countFields[selectedIndex].paint(rightX, rowY + rowHeight + (rowHeight - countFields[selectedIndex].font.getHeight()) / 2);
        slotFields[selectedIndex].paint(rightX, rowY + 2 * rowHeight + (rowHeight - slotFields[selectedIndex].font.getHeight()) / 2);

        // The price field is centred on the left button and drawn half its font height above the
        // button's y.
        int leftBtnX = x + buttonOffsetX + buttonOffsetX / 2 + buttonWidth / 2;
        // Puts the button centre half a button height above the bottom margin line.
        int leftBtnY = y + panelHeight - bottomMargin - buttonHeight / 2;
        leftButton.draw(graphics, leftBtnX, leftBtnY);
        priceFields[selectedIndex].paint(leftBtnX, leftBtnY - priceFields[selectedIndex].font.getHeight() / 2);

        font = DCmDollars.getNameFont();
        // Subtracting half the sprite's own width and height turns the computed centre into the
        // top-left draw position; the time is then drawn at the sprite's centre.
        int rightBtnX = x + panelWidth - rightOffsetX - buttonWidth / 2 - rightButton.getWidth() / 2;
        int rightBtnY = y + panelHeight - bottomMargin - buttonHeight / 2 - rightButton.getHeight() / 2;
        rightButton.draw(graphics, rightBtnX, rightBtnY);
        NumberFont.drawTime(graphics, timeValues[selectedIndex], timeUnits[selectedIndex],
                rightBtnX + rightButton.getWidth() / 2,
                rightBtnY + rightButton.getHeight() / 2, 17, font);

        // Drawn last, so the scroll bars sit on top of the panel.
        GameScreens.drawScrollBars(g);
    }

    public static void handleKey(int key, int type, int data) {
        // While a dialog is open, every key is swallowed; only type 3 with key 1 requests an exit.
        if (Game.isDialogOpen()) {
            if (type == 3 && key == 1) {
                exitRequested = true;
            }
            return;
        }

        // Selection only changes on touch devices for type 0 events; 52 and 54 equal
        // Canvas.KEY_NUM4 and KEY_NUM6, and the index stays within 0 to 8.
        if (type == 0 && Game.hasTouch()) {
            if (data == 52) {
                if (selectedIndex > 0) {
                    GameScreens.scrollLeftStep();
                    selectedIndex--;
                }
            } else if (data == 54 && selectedIndex + 1 < 9) {
                GameScreens.scrollRightStep();
                selectedIndex++;
            }
        }
    }

    /**
     * Depends on the tier only, not the plan.
     */
    public static final int getSlotCount(Actor piece) {
        int tier = piece.getTier();
        return tierTable[tier][0];
    }

    /**
     * Reads the name id from column 4 through TextStore, not through GameScreens.getString as
     * advance does.
     */
    public static final String getName(int plan) {
        return TextStore.getText(planTable[plan][4]);
    }

    public static final int getIconId(int plan) {
        return planTable[plan][6];
    }

    /**
     * Only type 1 actors apply their bonus; others get base value times tier percent over 100.
     */
    public static final int getValue(Actor piece) {
        if (piece.getType() == 1) {
            return computeValue(piece.getPlanIndex(), piece.getTier(), piece.getBonus());
        }
        return computeValue(piece.getPlanIndex(), piece.getTier(), 0);
    }

    private static int computeValue(int index, int tier, int modifier) {
        // The product planTable*tierTable is taken in int and truncated to /100 before widening;
        // the largest product, 20700*1450 = 30015000, fits. The modifier is in hundredths of a
        // percent, for example 350 base, 100 percent, modifier 500 gives 350*10500/10000 = 367.
        return (int)((long)(planTable[index][3] * tierTable[tier][2] / 100) * (modifier + 10000) / 10000L);
    }

    /**
     * Integer division truncates; for example, row 0 at tier 5 gives 36*70/100 = 25.
     */
    public static final int computePrice(int index, int tier) {
        return planTable[index][2] * tierTable[tier][1] / 100;
    }

    public static final int getCount(Actor piece) {
        int index = piece.getPlanIndex();
        return planTable[index][0];
    }

    public static final int getDurationMs(Actor piece) {
        return toDurationMs(piece.getPlanIndex());
    }

    /**
     * The largest duration, 259200 s, gives 259200000 ms, which fits in an int.
     */
    public static final int toDurationMs(int index) {
        return planTable[index][1] * 1000;
    }
}
