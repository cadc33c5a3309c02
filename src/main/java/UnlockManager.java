/*
 * Tracks a fixed table of bonuses whose counters advance on game events, score and level, and runs
 * a two-mode menu that shows them as cards and pays out a bonus's reward when the player confirms
 * it. Each bonus moves through card states: 2 locked, 1 counting toward its goal, 3 goal reached
 * and collectable, 4 collected. Events reach tryUnlock through handleEvent, unlockByScore and the
 * two slot helpers. When a row's count is reached, activateItem makes it collectable and opens the
 * rows chained to it. rebuildState turns these states into one ordered id list that handleKey,
 * update, paint and updateSoftKeys all index through cursor. All state is static and initialize
 * must run before the menu is used; counters loaded by loadState before initialize are kept,
 * because initialize allocates them only when null.
 */
import javax.microedition.lcdui.Graphics;

public final class UnlockManager {

    // Данные бонусов, заполняемые при инициализации
    private static int[] activeSlots;
    /**
     * Three ids recorded by addPendingEntry toward bonus 36, with -1 marking a free slot; like the
     * five-entry activeSlots, it is written by saveState, read by loadState and kept by initialize
     * when already present.
     */
    private static int[] pendingSlots;
    /**
     * Set only at the end of initialize and cleared by reset; paint draws nothing while it is
     * false.
     */
    private static boolean initialized = false;

    /**
     * Rows are addressed by position: counts, visited and completed share the row index, and the
     * save format writes them in row order, so inserting or reordering rows shifts saved progress
     * onto other bonuses. Example, the row for id 29: it needs bonus 8 maxed, level 1 and 50
     * counts before it becomes collectable.
     */
    private static int[][] itemTable = {{
         2,  -1,   1,   1,     0, 35000,  53,  54 }, {
        28,   2,   1,   1,     0, 25000, 101, 102 }, {
        18,   2,   1,   1,     3, 30000,  81,  82 }, {
        19,  18,   1,   1,    10, 35000,  83,  84 }, {
        20,  19,   1,   1,    16, 60000,  85,  86 }, {
        23,  -1,   1,   1,    12, 25000,  91,  92 }, {
        24,  23,   1,   1,    16, 60000,  93,  94 }, {
         7,  -1,   1,   1,     0, 35000,  59,  60 }, {
        25,   7,   1,   1,    30, 40000,  95,  96 }, {
         8,  -1,   1,   1,     0, 35000,  61,  62 }, {
        21,   8,   1,   1,    12, 35000,  87,  88 }, {
        29,   8,   1,  50,     0, 55000, 103, 104 }, {
        10,  -1,   1,   2,     0, 35000,  65,  66 }, {
        11,  -1,  13,   3,     0, 40000,  67,  68 }, {
        12,  -1,  24,   1,     0, 40000,  69,  70 }, {
        13,  -1,   6,   1,     0, 40000,  71,  72 }, {
        16,  -1,  23,   3,     0,250000,  77,  78 }, {
        17,  -1,   3,   1,     0, 35000,  79,  80 }, {
        26,  -1,  18,   1,    90, 50000,  97,  98 }, {
         5,  -1,   1,   2,     0, 40000,  55,  56 }, {
         6,   5,   1,  20,     0, 50000,  57,  58 }, {
        30,  -1,   4,  10,     0, 30000, 105, 106 }, {
        31,  30,   4,  50,     0, 35000, 107, 108 }, {
        32,  31,   4, 100,     0, 40000, 109, 110 }, {
        33,  32,   4, 200,     0, 45000, 111, 112 }, {
        34,  -1,  20,   1,     0, 55000, 113, 114 }, {
        37,  -1,  10,   1,1000000, 35000, 119, 120 }, {
        35,  -1,  10,   1,10000000,125000, 115, 116 }, {
        38,  -1,   1,   1,1000000, 35000, 121, 122 }, {
        39,  38,   1,   1,5000000, 55000, 123, 124 }, {
        40,  39,   1,   1,10000000,125000, 125, 126 }, {
        36,  -1,  17,   1,     6,200000, 117, 118 }, {
       100,  -1,   1,  10,     0, 50000, 127, 128 }};
    // строки itemTable: [id бонуса, id требуемого бонуса (-1 - нет), требуемый уровень, сколько раз надо получить,
    // порог очков, параметр карточки, id изображения, второй id ресурса]
    private static int mode; // текущий режим работы меню бонусов; ВСЕГО ДВА - сама выборка
    // из бонусов, и конкретный показ бонуса

    private static int[] indexById; // индекс бонуса в itemTable по его id
    /**
     * Parallel to itemTable: items[i] is the card for row i, found from an id through indexById.
     */
    private static Achievement[] items; // список для хранения и открытых, и еще закрытых каталог-разделов
    /**
     * Indexed by row (indexById[id]), not by id; a row counts as maxed once its entry reaches
     * column 3, e.g. 50 for id 29.
     */
    private static int[] counts; // сколько раз получен данный бонус
    private static boolean[] visited; // отмечается вместе с completed при завершении бонуса
    private static boolean[] completed; // использован ли раздел (false, если нет)

    /**
     * Set by handleKey and consumed by the next update in mode 0, so the selection work runs in
     * the update step rather than inside key handling.
     */
    private static boolean selectPending; // click SELECT
    /**
     * Set by handleKey on command 5 in mode 1 and consumed by update, which then pays out the
     * bonus held in pendingId.
     */
    private static boolean confirmPending; // подтверждение в режиме показа бонуса

    /**
     * When true, the next update rebinds the soft keys through updateSoftKeys and clears the flag.
     */
    private static boolean repaintNeeded;

    public static int getMode() {
        return mode;
    }

    /**
     * Entering mode 1 calls play(0, -1, false) on whichever of the action bar and overlay sprites
     * are loaded before switching; any mode change flags the soft keys for rebinding.
     */
    public static void setMode(int newMode) {
        if (newMode == 1) {
            if (actionBar != null) {
                actionBar.play(0, -1, false);
            }
            if (overlay != null) {
                overlay.play(0, -1, false);
            }
        }
        mode = newMode;
        repaintNeeded = true;
    }

    private static TextBox dialog; // текущий виджет для показа, если список пуст /
    // каталог пуст - то незачем выбирать бонус!; перекрывает вообще все!

    public static TextBox getDialog() {
        // Built once by rebuildState when no list has entries and kept until reset, so later
        // rebuilds reuse the same widget.
        return dialog;
    }

    /**
     * Drops tables, lists, slots and the dialog so that the next initialize rebuilds them from
     * scratch; the loaded sprites, completedCount and the texts keep their values.
     */
    public static void reset() {
        mode = 0;
        cursor = 0;
        activeSlots = null;
        pendingSlots = null;
        indexById = null;
        items = null;
        unlockedIds = null;
        readyIds = null;
        lockedIds = null;
        selectedIds = null;
        counts = null;
        visited = null;
        completed = null;
        dialog = null;
        initialized = false;
    }

    //-----------------------------------------------------------------------------
    // Initializes the bonuses menu
    public static void initialize() {
        // Card layout metrics
        Achievement.marginX = GameScreens.loadSprite(131213).getTileInfo(4).width;
        // Layout values come from tiles of sprite 131213, the same sprite later stored in
        // frames[0]; boxWidth is fixed at 120 pixels.
        Achievement.textTop = GameScreens.loadSprite(131213).getTileInfo(3).height;
        Achievement.barTop = GameScreens.loadSprite(131213).getTileInfo(2).y;
        Achievement.boxWidth = 120;
        Achievement.boxHeight = GameScreens.loadSprite(131213).getHeight();
        Achievement.progressLabel = GameScreens.getString(210);
        Achievement.buttonLabel = GameScreens.getString(260);
        Achievement.rewardLabel = GameScreens.getString(209);
        // The button is the label's width in the small font plus 16 pixels of padding, e.g. 64 for
        // a 48-pixel label; reloadText recomputes it with the new label.
        Achievement.buttonWidth = DCmDollars.getSmallTextFont().stringWidth(Achievement.buttonLabel) + 16;
        // One frame for each listed card state: paint draws frames[state - 1], so states 1 to 3
        // map to entries 0 to 2.
        Achievement.frames = new Sprite[3];
        int menuItemsCount = Achievement.frames.length;
        for (int i = 0; i < menuItemsCount; i++) {
            switch (i + 1) {
                case 1:
                    Achievement.frames[0] = GameScreens.loadSprite(131213);
                    break;
                case 2:
                    Achievement.frames[1] = GameScreens.loadSprite(131146);
                    break;
                case 3:
                    Achievement.frames[2] = GameScreens.loadSprite(131288);
                    break;
            }
        }
        Achievement.rewardIcon = GameScreens.loadSprite(131291);
        Achievement.buttonFrame = new Sprite();
        GameScreens.loadSprite(131136).copyTo(Achievement.buttonFrame);

        // Initializes the recorded event slots
        if (activeSlots == null) {
            // Allocated and filled with -1 only when absent, so slots restored by loadState before
            // initialize are kept.
            activeSlots = new int[5];
            for (int i = 0; i < 5; i++) {
                activeSlots[i] = -1;
            }
        }

        if (pendingSlots == null) {
            pendingSlots = new int[3];
            for (int i = 0; i < 3; i++) {
                pendingSlots[i] = -1;
            }
        }

        // Creates arrays to track state
        indexById = new int[itemTable.length + 1];
        items = new Achievement[itemTable.length];
        unlockedIds = new int[itemTable.length];
        readyIds = new int[itemTable.length];
        lockedIds = new int[itemTable.length];
        // Three times the row count, while rebuildState adds at most one entry per row, so a -1
        // always follows the last filled id; handleKey relies on this when it reads cursor + 1.
        selectedIds = new int[3 * itemTable.length];
        // Counters and the visited and completed flags are kept when already allocated, which is
        // how progress loaded by loadState survives this call.
        if (counts == null) {
            counts = new int[itemTable.length];
        }
        if (visited == null) {
            visited = new boolean[itemTable.length];
        }
        if (completed == null) {
            completed = new boolean[itemTable.length];
        }
        title = GameScreens.getString(208);
        for (int i = 0; i < itemTable.length; i++) {
            int id = itemTable[i][0];
            if (id >= indexById.length) {
                int[] s = new int[id + 1];
                System.arraycopy(indexById, 0, s, 0, indexById.length);
                indexById = s;
            }
            indexById[id] = i;
            // The constructor takes the columns in a different order from the table: id, then
            // columns 6, 7, 5, 3, 2 and 1.
            items[i] = new Achievement(itemTable[i][0], itemTable[i][6],
                itemTable[i][7], itemTable[i][5],
                itemTable[i][3], itemTable[i][2], itemTable[i][1]);
            // Rows without a prerequisite whose level requirement is met start in state 1; every
            // other row keeps the state the constructor gives it.
            if (itemTable[i][1] == -1 && itemTable[i][2] <= Game.getLevel()) {
                items[i].state = 1;
            }
        }

        // Updates menu state based on unlocked items
        for (int i = 0; i < itemTable.length; i++) {
            // Runs only after every row exists, because activateItem writes states into other
            // rows. Completion is applied after activation so that a collected bonus ends in state
            // 4 rather than 3.
            Achievement item = items[i];
            // Items already at their maximum count become active
            int itemId = item.id;

            if (isCountMaxed(itemId)) {
                activateItem(itemId);
            }
            // Items already completed are marked done
            if (isCompleted(itemId)) {
                markDone(item);
            }
        }
        // Sprites are loaded only when missing and reset does not clear them, so later initialize
        // calls reuse them.
        if (headerPanel == null) {
            headerPanel = GameScreens.loadSprite(131295);
        }
        if (actionBar == null) {
            actionBar = GameScreens.loadSprite(131142);
        }
        if (bottomBar == null) {
            bottomBar = GameScreens.loadSprite(131238);
        }
        if (overlay == null) {
            overlay = GameScreens.loadSprite(131219);
        }
        hintText = GameScreens.getString(212);

        initialized = true;
    }

    //-----------------------------------------------------------------------------
    // Unlocks bonuses tied to the given score
    public static void unlockByScore(int score) {
        // Needs indexById from initialize. The chain 38, 39, 40 is checked in order, so one call
        // can open several: at level 1 or higher a score of 6,000,000 maxes 38 (one count needed),
        // which makes 39 unlockable in the same call, while 40 still needs 10,000,000. Repeat
        // calls do nothing for rows already maxed.
        if (score >= getRequirement(38)) {
            tryUnlock(38);
        }
        if (score >= getRequirement(39)) {
            tryUnlock(39);
        }
        if (score >= getRequirement(40)) {
            tryUnlock(40);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    //-----------------------------------------------------------------------------
    // Records an event id and advances bonus 9 for every new id
    private static void addSlotEntry(int id) {
        // Nothing is recorded once bonus 9 is maxed or while it is not yet unlockable, so events
        // from that time never count toward it later.
        if (isCountMaxed(9) || !isUnlockable(9)) {
            return;
        }
        boolean alreadyActive = false;
        for (int i = 0; i < 5; i++) {
            if (activeSlots[i] == id) {
                alreadyActive = true;
                break;
            }
        }
        // A new id takes the first -1 slot and advances bonus 9; if all five slots are taken it is
        // not stored but bonus 9 still advances. A repeated id changes nothing.
        if (!alreadyActive) {
            for (int i = 0; i < 5; i++) {
                if (activeSlots[i] == -1) {
                    activeSlots[i] = id;
                    break;
                }
            }
            tryUnlock(9);
        }
    }

    //-----------------------------------------------------------------------------
    // Records an event id and advances bonus 36 once all three slots are filled
    private static void addPendingEntry(int id) {
        // Same gate as addSlotEntry, here for bonus 36.
        if (isCountMaxed(36) || !isUnlockable(36)) {
            return;
        }
        boolean alreadyActive = false;
        for (int i = 0; i < 3; i++) {
            if (pendingSlots[i] == id) {
                alreadyActive = true;
                break;
            }
        }
        if (!alreadyActive) {
            for (int i = 0; i < 3; i++) {
                if (pendingSlots[i] == -1) {
                    pendingSlots[i] = id;
                    break;
                }
            }
            // Bonus 36 advances only on the call that fills the last of the three slots. Example
            // at level 17 or higher: events 34, 35, 34 again and 36 leave the slots as 34, 35, 36,
            // and only the last call reaches tryUnlock(36), which with a required count of 1 makes
            // the bonus collectable.
            boolean allSet = true;
            for (int i = 0; i < 3; i++) {
                if (pendingSlots[i] == -1) {
                    allSet = false;
                    break;
                }
            }
            if (allSet) {
                tryUnlock(36);
            }
        }
    }

    /**
     * Set by rebuildState by dropping empty lists from the front, starting with the unlocked list.
     */
    private static int listCount; // кол-во разделов для пролистывания - 3, если все вкл;

    /**
     * Each list is filled from index 0 by rebuildState and ends at the first -1, the only end
     * marker appendToSelected reads.
     */
    private static int[] unlockedIds; // id бонусов в состоянии 3, ещё не завершённых
    private static int[] readyIds; // id бонусов в состоянии 1
    private static int[] lockedIds; // id бонусов в состоянии 2

    /**
     * The unlocked, ready and locked ids joined in that order, ending at the first -1; cursor
     * indexes this array.
     */
    private static int[] selectedIds; // порядок показа бонусов в списке

    /**
     * An index into selectedIds, not an item id; rebuildState clamps it and handleKey moves it.
     */
    private static int cursor; // текущий выбранный бонус в списке

    /**
     * Set by rebuildState to true only when all three lists are empty; update, paint,
     * updateSoftKeys and handleKey then hand everything to dialog.
     */
    private static boolean usesDialog; // используется ли в итоге виджет вместо списка

    /**
     * Incremented on each markDone call; reset does not clear it.
     */
    private static int completedCount = 0; // сколько бонусов завершено
    private static String title; // заголовок страницы

    // --- Всплывающее окно ----------------------------------------------------
    private static int popupX; // popup menu
    /**
     * popupX and popupY are where the action bar is drawn in mode 1: centred horizontally and
     * placed below the hint text.
     */
    private static int popupY;

    private static int pendingId; // pending item id to activate

    /**
     * Created for each detail view with the item's reward and dropped on confirm. Paint in mode 1
     * reads it together with popupTitle and popupLines, which only update's state-3 branch sets.
     */
    private static NumberLabel rewardNumber; // анимация бонуса в режиме показа

    /**
     * Panel drawn to the left of the hint text in mode 1; its width narrows the wrap width and its
     * height can set the popup height.
     */
    private static Sprite headerPanel;

    /**
     * Drawn at popupX, popupY in mode 1; its width centres it and its height forms the lower band
     * of the view.
     */
    private static Sprite actionBar;

    /**
     * Drawn along the bottom edge in both modes.
     */
    private static Sprite bottomBar;

    /**
     * Drawn at the bottom centre in mode 1; update advances it each tick there.
     */
    private static Sprite overlay;

    // заголовок режима показа
    private static String popupTitle;

    // текст окна показа
    private static String hintText;

    private static String[] popupLines; // текст само всплывающего разбитого окна

    // координаты элементов режима показа
    private static int headerX;

    /**
     * headerX and headerY place the panel, and hintX and hintY place the first text line; update
     * gives all vertical values the same centring shift.
     */
    private static int headerY;

    private static int hintX;
    private static int hintY;

    //-----------------------------------------------------------------------------
    // Rebuilds the item lists shown in the menu
    public static void rebuildState() {
        // Must run after initialize, which allocates the lists, and again after any state change
        // the menu should show. It clears and refills the lists without resizing them.
        int itemCount = itemTable.length;

        // Reset arrays
        for (int i = 0; i < unlockedIds.length; i++) {
            unlockedIds[i] = -1;
            readyIds[i] = -1;
            lockedIds[i] = -1;
        }
        for (int i = 0; i < selectedIds.length; i++) {
            selectedIds[i] = -1;
        }

        // Reactivate items that reached max count
        for (int i = 0; i < itemCount; i++) {
            Achievement item = items[i];

            int itemId = item.id;

            // Completed bonuses are maxed too, so they return to state 3 here; the isCompleted
            // check below is what keeps them off the lists.
            if (isCountMaxed(itemId)) {
                activateItem(itemId);
            }
        }

        int unlockedIdx = 0;
        int readyIdx = 0;
        int lockedIdx = 0;

        for (int i = 0; i < itemTable.length; i++) {
            Achievement item = items[i];

            int status = item.state;
            if (status == 3) {
                // Active items go into the "undone" list when not completed
                int itemId = items[i].id;

                if (!isCompleted(itemId)) {
                    unlockedIds[unlockedIdx] = items[i].id;
                    unlockedIdx++;
                }
            } else if (items[i].state == 1) {
                // Items in progress also refresh their counter
                readyIds[readyIdx] = items[i].id;
                // Keeps state-1 cards in step with counters restored by loadState, which does not
                // touch the cards.
                if (counts != null) {
                    items[i].setProgress(counts[i]);
                }
                readyIdx++;
            } else if (items[i].state == 2) {
                lockedIds[lockedIdx] = items[i].id;
                lockedIdx++;
            }
        }

        // Total sections visible on screen
        // 3 = unlockedList + readyList + lockedList
        // 2 = readyList + lockedList
        // 1 = lockedList
        // 0 = no sections, use dialog view instead
        listCount = 3;

        // The nested checks drop only leading empty lists. With unlocked 0, ready 2 and locked 5
        // the count is 2. With unlocked 2, ready 0 and locked 0 it stays 3, and appending the two
        // empty lists adds nothing, since each stops at its first -1.
        if (unlockedIdx == 0) {
            listCount--;
            if (readyIdx == 0) {
                listCount--;
                if (lockedIdx == 0) {
                    listCount--;
                }
            }
        }

        // All lists empty means nothing to show
        if (unlockedIdx == 0 && readyIdx == 0 && lockedIdx == 0) {
            // The dialog is created only once; later rebuilds that fall back to it show the same
            // widget.
            usesDialog = true;
            if (dialog == null) {
                // No bonuses available yet
                Dialogs.setType(3);
                dialog = Dialogs.create(null, TextStore.getText(214),
                    null, false, true);
            }
        } else {
            usesDialog = false;
        }

        // Populates selected items list
        if (listCount > 0) {
            if (listCount == 3) {
                appendToSelected(unlockedIds);
                appendToSelected(readyIds);
                appendToSelected(lockedIds);
            } else if (listCount == 2) {
                appendToSelected(readyIds);
                appendToSelected(lockedIds);
            } else if (listCount == 1) {
                appendToSelected(lockedIds);
            }
        }

        // Counts selected item count
        int selectedCount = 0;
        // Counting stops at the first -1, which marks the end of the joined list.
        for (int i = 0; i < selectedIds.length; i++) {
            if (selectedIds[i] == -1) {
                break;
            }
            selectedCount++;
        }

        // A completed bonus leaves the list, so the cursor is kept on a filled id.
        if (cursor >= selectedCount) {
            // Example: five entries with cursor 5 moves cursor to 4. An empty list gives cursor 0
            // even though selectedIds[0] is -1, but that case always comes with usesDialog set, so
            // the paths that read selectedIds[cursor] are not taken.
            cursor = Math.max(0, selectedCount - 1);
        }
        // The scroll range is given as the last list index, e.g. 4 for five cards.
        GameScreens.initScrollBars(MainGameCanvas.getCanvasWidth() / 2, MainGameCanvas.getCanvasHeight() / 2,
            Achievement.boxWidth, cursor, selectedCount - 1, false);
    }

    //-----------------------------------------------------------------------------
    // Appends non-empty items from an array into selected list
    private static void appendToSelected(int[] sourceIds) {
        Achievement item = null;

        for (int i = 0; i < sourceIds.length; i++) {
            // Stops at the first empty id
            if (sourceIds[i] == -1) {
                break;
            }

            // Entries keep the order of sourceIds and follow whatever earlier calls added, because
            // each one takes the first free slot from the start; the card found through indexById
            // has the same id, so the stored value equals sourceIds[i].
            int itemId = sourceIds[i];
            item = items[indexById[itemId]];

            // Fills the next empty slot
            for (int j = 0; j < selectedIds.length; j++) {
                if (selectedIds[j] == -1) {
                    selectedIds[j] = item.id;
                    break;
                }
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Marks item as completed
    private static void markDone(Achievement item) {
        // Flags the row by its index and sets state 4. A later rebuildState returns the state to
        // 3, but the completed flag stays and keeps the bonus off the lists and out of
        // hasUndoneItem.
        int itemId = item.id;

        completedCount++;
        visited[indexById[itemId]] = true;
        completed[indexById[itemId]] = true;
        item.state = 4;
    }

    //-----------------------------------------------------------------------------
    // Resets the dialog position
    public static void resetDialog() {
        // Acts only while the dialog is the visible view; otherwise the widget is left untouched.
        if (usesDialog && dialog != null) {
            dialog.scrollY = 0;
            dialog.scrollLine = 0;
        }
    }

    //-----------------------------------------------------------------------------
    // Clears select pending flag
    public static void clearPendingSelect() {
        // Drops a selection queued by handleKey that update has not consumed yet.
        selectPending = false;
    }

    //-----------------------------------------------------------------------------
    // Requests a repaint of soft button labels
    public static void requestRepaint() {
        repaintNeeded = true;
    }

    //-----------------------------------------------------------------------------
    // Updates menu state and handles selection
    public static void update(int tick) {
        // Updates soft keys before main update
        if (repaintNeeded) {
            // The flag is cleared even when updateSoftKeys returned early because a Dialogs popup
            // was showing; another requestRepaint or mode change is then needed to bind the keys.
            updateSoftKeys();
            repaintNeeded = false;
        }

        if (mode == 0) {
            // Main bonus list view
            if (usesDialog) {
                // Defers to dialog update when list is empty
                dialog.update(tick);
                return;
            }
            // Updates the list scrolling
            GameScreens.tickScrollTimers(tick);
            if (selectPending) {
                selectPending = false;
                // cursor is valid here because rebuildState clamps it and usesDialog is false, so
                // selectedIds[cursor] holds an id.
                int itemId = selectedIds[cursor];
                Achievement item = items[indexById[itemId]];
                // Shows an info dialog for items in state 1 or 2
                if (item.state == 1
                    || item.state == 2) {
                    // State 1 shows the bonus's hint text and state 2 its label, both as a type-3
                    // dialog, and neither enters mode 1.
                    Dialogs.setType(3);
                    if (item.state == 1) {
                        Dialogs.create(item.title, GameScreens.getString(item.hintId),
                            null, false, false);
                    } else {
                        Dialogs.create(item.title, item.label,
                            null, false, false);
                    }
                    Dialogs.show();
                    return;
                }
                // Opens detail view for active item
                if (item.state == 3) {
                    // The id is kept for the confirm step; the layout below is computed once here
                    // and stored in fields for paint.
                    pendingId = itemId;
                    int reward = item.reward;
                    int screenWidth = MainGameCanvas.getCanvasWidth();
                    int screenHeight = MainGameCanvas.getCanvasHeight();
                    // The top offset is the title font height plus 16, e.g. 36 for a 20-pixel
                    // font; both the panel and the text start there.
                    int boxTop =
                        DCmDollars.getTitleTextFont().getHeight()
                            + 16;
                    int popupHeight = boxTop;
                    popupTitle = TextStore.getText(284);
                    headerX = 8;
                    headerY = popupHeight;
                    int downLayerHeight = actionBar.getHeight();
                    int downWidth = actionBar.getWidth();
                    // Text is wrapped to the smaller screen side less 24 pixels and the panel
                    // width, matching hintX, which sits 8 pixels right of the panel.
                    popupLines = TextBox.wrap(hintText, DCmDollars.getSmallTextFont(),
                        GameMenus.getMinScreenDimension() - 24 - headerPanel.getWidth());
                    hintX = headerX + headerPanel.getWidth() + 8;
                    hintY = popupHeight;
                    int fullHeight =
                        popupHeight + popupLines.length
                            * DCmDollars.getNameFont().getHeight();
                    // popupHeight becomes the top offset plus the taller of the panel and the text
                    // block, plus an 8-pixel gap; e.g. top 36, panel 60 and text 45 give 36 + 60 +
                    // 8 = 104.
                    if (headerPanel.getHeight() > fullHeight - popupHeight) {
                        popupHeight = popupHeight + headerPanel.getHeight();
                    } else {
                        popupHeight = fullHeight;
                    }
                    popupHeight = popupHeight + 8;
                    // Adding the action bar height gives the full view height used for centring.
                    int popupTotalHeight = popupHeight + downLayerHeight;
                    rewardNumber = new NumberLabel(reward,
                        1);
                    rewardNumber.setFont(GameScreens.getSharedFont());

                    // hintY cancels out, so this is fullHeight + 8, e.g. 100, placing the action
                    // bar below the text.
                    popupY = hintY + fullHeight - hintY
                            + 8;
                    popupX = screenWidth / 2 - downWidth / 2;
                    rewardNumber.setStyle(3);
                    rewardNumber.setPosition(popupX + downWidth / 2, popupY
                        + downLayerHeight / 2);
                    // Centers the detail view vertically when it fits
                    if (popupTotalHeight < screenHeight) {
                        // Everything moves down by half the free space, e.g. a 320-pixel screen
                        // and a 144-pixel view give (320 - 144) / 2 = 88. The reward number's
                        // defaultY moves as well, matching the unshifted popupY passed to
                        // setPosition above. A view as tall as the screen or taller is not
                        // shifted.
                        int centerAdjust = (screenHeight - popupTotalHeight) / 2;
                        headerY += centerAdjust;
                        hintY += centerAdjust;
                        popupY += centerAdjust;
                        rewardNumber.defaultY = popupY + downLayerHeight
                            / 2;
                    }

                    GameScreens.clearScrollFlags();
                    repaintNeeded = true;
                    setMode(1);
                }
            }
        } else if (mode == 1) {
            // Bonus detail view
            if (actionBar != null) {
                // Only mode 1 advances these two sprites each tick.
                actionBar.update(tick);
            }
            if (overlay != null) {
                overlay.update(tick);
            }

            // Completes the shown bonus after confirmation
            if (confirmPending) {
                confirmPending = false;
                // pendingId holds the bonus id chosen when the detail view opened, not a row
                // index.
                Achievement item = items[indexById[pendingId]];
                // Pays out before marking done. markDone followed by rebuildState removes the
                // bonus from the lists and clamps cursor, and the alert check comes after, so the
                // bonus just collected no longer counts. requestSave comes last so the save
                // includes the completion.
                Game.addMoney(item.reward);
                markDone(item);
                // Refresh list state, with new id entries
                rebuildState();
                // Clears the notice when no active bonus is left to complete
                if (!hasUndoneItem()) {
                    GameScreens.showAlert(false);
                }
                popupTitle = null;
                popupLines = null;
                rewardNumber = null;
                repaintNeeded = true;
                GameScreens.horizontalArrows = true;
                setMode(0);
                MainGameCanvas.requestSave();
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Paints the bonuses menu or active view
    public static void paint(GraphicsContext canvas) {
        // Nothing is drawn before initialize finishes, since the sprites and card metrics come
        // from it.
        if (!initialized) {
            return;
        }

        Achievement item = null;

        if (mode == 0) {
            Graphics graphics = canvas.getGraphics();

            // Draws bottom shelf tile across the full-width menu row
            bottomBar.draw(graphics, MainGameCanvas.getCanvasWidth() / 2,
                MainGameCanvas.getCanvasHeight() - bottomBar.getHeight() / 2);

            // Draws the title
            DCmDollars.getTitleTextFont().drawString(graphics, title,
                MainGameCanvas.getCanvasWidth() / 2, 8, Graphics.HCENTER
                    | Graphics.TOP);

            if (usesDialog) {
                // Draws the dialog frame centered on screen
                int dialogX = (MainGameCanvas.getCanvasWidth() - dialog.width) / 2;
                int dialogY = (MainGameCanvas.getCanvasHeight() - dialog.height) / 2;
                Dialogs.drawFrame(graphics, dialogX, dialogY,
                    dialog.width, dialog.height, dialog.width,
                    dialog.height);
                dialog.drawAt(graphics, dialogX, dialogY);

                return;
            }

            // With usesDialog false the list holds at least one id, so this is the card under
            // cursor.
            int itemId = selectedIds[cursor];
            item = items[indexById[itemId]];

            // Draws the selected item view
            graphics = canvas.getGraphics();
            int screenWidth = MainGameCanvas.getCanvasWidth();
            int screenHeight = MainGameCanvas.getCanvasHeight();
            // The card is centred on screen, and its frame is chosen as frames[state - 1], which
            // covers the states 1 to 3 that rebuildState lists.
            int itemX = (screenWidth - Achievement.boxWidth) / 2;
            int itemY = (screenHeight - Achievement.boxHeight) / 2;
            // Draws the item card backdrop
            GameScreens.drawNineSlice(Achievement.frames[item.state - 1], itemX,
                itemY, Achievement.boxWidth);
            int textX = itemX + Achievement.boxWidth / 2;
            int textY = itemY + Achievement.textTop;
            TextFont textSmall = DCmDollars.getSmallTextFont();
            // Draws each description line of the item card
            int line = 0;
            // Lines come from item.lines, which reloadText rewraps to the card width less both
            // margins; each line moves down by the small font height.
            while (line < item.lines.length) {
                textSmall.drawString(graphics,
                    item.lines[line], textX, textY,
                    Graphics.HCENTER | Graphics.TOP);
                textY += textSmall.getHeight();
                line++;
            }
            // Starts again from the card centre so the reward label and icon are centred as one
            // block: with box height 200, font 12 and icon 30, the label top is 100 - 21 = 79
            // below itemY and the icon point is 79 + 12 + 15 = 106.
            textY =
                itemY
                    + Achievement.boxHeight
                    / 2
                    - (textSmall.getHeight() + Achievement.rewardIcon
                    .getHeight()) / 2;
            textSmall
                .drawString(graphics, Achievement.rewardLabel, textX, textY,
                    Graphics.HCENTER | Graphics.TOP);
            textY += textSmall.getHeight() + Achievement.rewardIcon.getHeight()
                / 2;
            Achievement.rewardIcon.draw(graphics, textX, textY);
            // Draws the item icon inside the icon frame
            item.rewardNumber.paint(textX, textY);
            // The counter meter appears only in state 1: its label sits just above the bar, whose
            // bottom lands on barTop. The bar is inset by two margins on each side, e.g. box 120
            // and margin 6 give itemX + 12 and 96 pixels.
            if (item.state == 1) {
                // Draws counter meter for item card
                Sprite counterFrame = GameScreens.progressBar;
                Sprite counterBar = GameScreens.progressFill;
                int barY = itemY + Achievement.barTop
                        - GameScreens.progressBar.getHeight()
                        - textSmall.getHeight();
                textSmall.drawString(graphics, Achievement.progressLabel,
                    textX, barY,
                    Graphics.HCENTER | Graphics.TOP);
                barY += textSmall.getHeight();
                int barX = itemX + 2 * Achievement.marginX;
                int barWidth = Achievement.boxWidth - 4 * Achievement.marginX;
                GameScreens.drawNineSlice(counterFrame, barX, barY, barWidth);
                // The fill sits one pixel inside the frame on each side and shows item.current out
                // of item.total.
                GameScreens.drawProgressBar(counterBar, barX + 1, barY, barWidth - 2,
                    item.current, item.total);
                // The progress text moves down by half the difference between the font and frame
                // heights, whichever is larger, then up by 3 pixels; e.g. frame 14 and font 10
                // give +2 - 3 = -1.
                if (textSmall.getHeight() > counterFrame.getHeight()) {
                    barY +=
                        (textSmall.getHeight() - counterFrame.getHeight()) / 2;
                } else {
                    barY +=
                        (counterFrame.getHeight() - textSmall.getHeight()) / 2;
                }
                barY -= 3;
                textSmall.drawString(graphics, item.progress,
                    textX, barY, Graphics.HCENTER
                        | Graphics.TOP);
            }
            // State 2 shows a button centred on the card with its bottom on barTop, and as tall as
            // the larger of the font and the frame; e.g. width 64 on a 120 card starts at itemX +
            // 28.
            if (item.state == 2) {
                // Draws the button label for state 2 items
                int buttonWidth = Achievement.buttonWidth;
                int buttonHeight;
                if (textSmall.getHeight() > Achievement.buttonFrame.getHeight()) {
                    buttonHeight = textSmall.getHeight();
                } else {
                    buttonHeight = Achievement.buttonFrame.getHeight();
                }
                int buttonX =
                    itemX + Achievement.boxWidth / 2
                        - buttonWidth / 2;
                int buttonY = itemY + Achievement.barTop
                        - buttonHeight;

                // Draws the button tile
                GameScreens.drawNineSlice(Achievement.buttonFrame, buttonX, buttonY,
                    buttonWidth);

                // Moves to the button's horizontal centre and to where the text is vertically
                // centred on the frame height.
                buttonX += buttonWidth / 2;
                buttonY += Achievement.buttonFrame.getHeight() / 2
                        - textSmall.getHeight() / 2;
                textSmall.drawString(graphics, Achievement.buttonLabel,
                    buttonX, buttonY, Graphics.HCENTER
                        | Graphics.TOP);
            }

            GameScreens.drawScrollBars(canvas);
        } else if (mode == 1) {
            Graphics graphics = canvas.getGraphics();
            // Draws the bottom shelf tile
            bottomBar.draw(graphics, MainGameCanvas.getCanvasWidth() / 2,
                MainGameCanvas.getCanvasHeight() - bottomBar.getHeight() / 2);
            // Draws the overlay layer
            if (overlay != null) {
                overlay.draw(graphics, MainGameCanvas.getCanvasWidth() / 2,
                    MainGameCanvas.getCanvasHeight());
            }
            DCmDollars.getTitleTextFont().drawString(canvas.getGraphics(), popupTitle,
                MainGameCanvas.getCanvasWidth() / 2, 8, Graphics.HCENTER
                    | Graphics.TOP);
            headerPanel.draw(graphics, headerX, headerY);

            // Lines are drawn left-aligned from hintX and spaced by the small font height.
            TextFont textLarge = DCmDollars.getSmallTextFont();
            int textX = hintX;
            int textY = hintY;
            int line = 0;
            while (line < popupLines.length) {
                textLarge.drawString(graphics, popupLines[line], textX, textY,
                    Graphics.LEFT | Graphics.TOP);
                textY += textLarge.getHeight();
                line++;
            }
            actionBar.draw(graphics, popupX,
                popupY);
            rewardNumber.paint(-1, -1);
        }
    }

    //-----------------------------------------------------------------------------
    // Binds soft keys based on current mode
    public static void updateSoftKeys() {
        // While a Dialogs popup is showing, the bindings are left untouched.
        if (Dialogs.isShowing()) {
            return;
        }

        MainGameCanvas.resetSoftKeys();

        if (mode == 0) {
            if (usesDialog) {
                // The empty-list dialog binds only command 5.
                MainGameCanvas.setSoftKeyAction(5, 3);
                return;
            } else {
                // Command 5 goes to slot 3 in each bound case, and slot 1 gets 48 for states 1 and
                // 2 or 46 for state 3; handleKey reads slot 1 back to decide whether key 5
                // selects.
                int itemId = selectedIds[cursor];
                switch (items[indexById
                    [itemId]].state) {
                    case 1:
                    case 2:
                        MainGameCanvas.setSoftKeyAction(5, 3);
                        MainGameCanvas.setSoftKeyAction(48, 1);

                        break;
                    case 3:
                        MainGameCanvas.setSoftKeyAction(46, 1);

                        MainGameCanvas.setSoftKeyAction(5, 3);

                        break;
                    case 4: // no keys
                        break;
                }
            }
        } else if (mode == 1) {
            MainGameCanvas.setSoftKeyAction(5, 3);
        }
    }

    //-----------------------------------------------------------------------------
    // Processes key input for the menu
    public static void handleKey(int keyCode, int action, int code) {
        // In mode 0, action 3 carries a soft-key command in keyCode and action 0 carries a key
        // press in code, where 52, 53 and 54 are the character codes of the digits 4, 5 and 6.
        if (mode == 0) {
            if (usesDialog) {
                // Dialog handles input
                dialog.onKey(keyCode, action);
                return;
            }
            // Handles select and cursor movement
            if (action == 3) {
                if (keyCode == 48
                    || keyCode == 46) {
                    selectPending = true;
                    return;
                }
            } else if (action == 0) {
                // Key 5 selects when the select command is bound
                if (code == 53) {
                    // The centre key selects only while slot 1 holds 48 or 46, which
                    // updateSoftKeys binds for cards in states 1 to 3.
                    if (MainGameCanvas.getSoftKeyLeftAction() == 48 || MainGameCanvas.getSoftKeyLeftAction() == 46) {
                        selectPending = true;
                        return;
                    }
                }
                // Keys 4/6 move the cursor
                if (code == 52) {
                    if (cursor > 0) {
                        GameScreens.scrollLeftStep();
                        cursor--;
                        repaintNeeded = true;
                        return;
                    }
                } else if (code == 54) {
                    // The list always has a -1 after its last id, since selectedIds is three times
                    // the row count, so reading cursor + 1 stays in bounds and stops the cursor at
                    // the last card.
                    if (selectedIds[cursor + 1] != -1) {
                        GameScreens.scrollRightStep();
                        cursor++;
                        repaintNeeded = true;
                        return;
                    }
                }
            }
        } else if (mode == 1) { // keypressed SELECT
            // In mode 1 only command 5 confirms; in mode 0 the same command reaches no branch and
            // is ignored.
            if (action == 3) {
                if (keyCode == 5) {
                    confirmPending = true;
                }
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Attempts to unlock an item and returns true when it becomes active
    public static final boolean tryUnlock(int id) {
        // Returns false both when nothing changes and when a count rises without reaching the
        // target, and true only on the call that reaches it. Example for id 29, which needs 50
        // counts once 8 is maxed: calls 1 to 49 update the card's progress, call 50 activates it
        // and returns true, and later calls return false.
        if (isCountMaxed(id) || !isUnlockable(id)) {
            return false;
        }

        int itemIdx = indexById[id];

        counts[itemIdx] = counts[itemIdx] + 1;

        if (isCountMaxed(id)) {
            activateItem(id);
            return true;
        } else {
            items[itemIdx].setProgress(counts[itemIdx]);
        }

        return false;
    }

    //-----------------------------------------------------------------------------
    // Checks if item count reached its max
    private static boolean isCountMaxed(int id) {
        // Compares the row counter with column 3; a row needing 1 is maxed after a single count.
        int itemIdx = indexById[id];
        if (counts[itemIdx] >= itemTable[itemIdx][3]) {
            return true;
        }

        return false;
    }

    //-----------------------------------------------------------------------------
    // Checks if item can be unlocked under current conditions
    private static boolean isUnlockable(int id) {
        // The level must be reached in both cases, and a row with a prerequisite in column 1 also
        // needs that bonus maxed, e.g. id 39 needs 38.
        int itemIdx = indexById[id];

        if (itemTable[itemIdx][1] == -1) {
            if (itemTable[itemIdx][2] <= Game.getLevel()) {
                return true;
            }
        } else {
            if (itemTable[itemIdx][2] <= Game.getLevel()
                && isCountMaxed(itemTable[itemIdx][1])) {
                return true;
            }
        }

        return false;
    }

    //-----------------------------------------------------------------------------
    // Checks if item completed
    private static boolean isCompleted(int id) {
        return completed[indexById[id]];
    }

    //-----------------------------------------------------------------------------
    // Puts item into selectable list section
    private static final void activateItem(int id) {
        // Sets this row to state 3, then sets state 1 on every row not yet maxed whose level is
        // met and which has either no prerequisite or this id as its prerequisite; rows chained to
        // other ids are untouched. Example: activating 18 opens 19, and activating 19 later opens
        // 20.
        int itemIdx = indexById[id];
        items[itemIdx].state = 3;

        for (int i = 0; i < itemTable.length; i++) {
            if (isCountMaxed(itemTable[i][0])) {
                continue;
            }
            if (itemTable[i][1] == -1) {
                if (itemTable[i][2] <= Game.getLevel()) {

                    items[i].state =
                        1;
                }
            } else if (itemTable[i][2] <= Game.getLevel()) {
                if (itemTable[i][1] == id) {

                    items[i].state =
                        1;
                }
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Refreshes availability of locked items
    public static final void refreshAvailability() {
        // Reactivate free-to-unlock items
        for (int i = 0; i < itemTable.length; i++) {
            // Only rows without a prerequisite move from 2 to 1 here, e.g. reaching level 13 moves
            // id 11. Chained rows are opened by activateItem, which rebuildState runs again for
            // every maxed row.
            if (isCountMaxed(itemTable[i][0])) {
                continue;
            }
            if (itemTable[i][1] == -1) {
                if (itemTable[i][2] <= Game
                    .getLevel()) {
                    if (items[i].state == 2) {

                        items[i].state = 1;
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Routes game events to matching unlock rules
    public static void handleEvent(Actor event) {
        // Each owner id advances at most one bonus directly, and some also feed the slot helpers;
        // 27, 28, 29, 31 and 32 all count toward bonus 10, and owner ids with no case are ignored.
        int eventType = event.getOwnerId();

        switch (eventType) {
            case 2: {
                tryUnlock(7);
                break;
            }
            case 3: {
                tryUnlock(13);
                break;
            }
            case 5: {
                tryUnlock(14);
                break;
            }
            case 33: {
                tryUnlock(12);
                break;
            }
            case 31:
            case 32:
            case 28:
            case 27:
            case 29: {
                tryUnlock(10);
                break;
            }
            case 30: {
                tryUnlock(11);
                break;
            }
            case 17: {
                tryUnlock(2);
                addSlotEntry(eventType);
                break;
            }
            case 18: {
                tryUnlock(8);
                addSlotEntry(eventType);
                break;
            }
            case 13: {
                tryUnlock(16);
                break;
            }
            case 21: {
                addSlotEntry(eventType);
                break;
            }
            case 26: {
                addSlotEntry(eventType);
                break;
            }
            case 22: {
                addSlotEntry(eventType);
                break;
            }
            case 25: {
                addSlotEntry(eventType);
                break;
            }
            case 35: {
                tryUnlock(17);
                addPendingEntry(eventType);
                break;
            }
            case 34: {
                tryUnlock(17);
                addPendingEntry(eventType);
                break;
            }
            case 36: {
                tryUnlock(17);
                addPendingEntry(eventType);
                break;
            }
            case 19: {
                addSlotEntry(eventType);
                break;
            }
            case 23: {
                addSlotEntry(eventType);
                break;
            }
            case 20: {
                addSlotEntry(eventType);
                break;
            }
            case 24: {
                addSlotEntry(eventType);
                break;
            }
            case 15: {
                tryUnlock(15);
                break;
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Reloads all text and offsets when language changes
    public static void reloadText() {
        // Needs initialize first, since the widths use Achievement.marginX and the items array.
        // Each card's text is rewrapped to the card width less both margins, e.g. 120 - 2 × 6 =
        // 108 pixels.
        title = GameScreens.getString(208);

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Achievement item = items[i];
                item.lines = null;

                item.lines =
                    TextBox.wrap(GameScreens.getString(item.textId),
                        DCmDollars.getSmallFont(), Achievement.boxWidth
                                - 2
                            * Achievement.marginX);
                item.title = GameScreens.getString(item.textId);

                Achievement.progressLabel = GameScreens.getString(210);
                Achievement.buttonLabel = GameScreens.getString(260);
                Achievement.rewardLabel = GameScreens.getString(209);

                Achievement.buttonWidth =
                    DCmDollars.getSmallTextFont().stringWidth(Achievement.buttonLabel)
                        + 16;

                item.updateLabel();
            }
        }

        hintText = GameScreens.getString(212);
    }

    //-----------------------------------------------------------------------------
    // Serializes bonus state into the stream
    public static DataStream saveState(DataStream stream) {

        // Layout: the row count, then for each row in order an int counter and two booleans, then
        // the five slot ints and the three pending ints; loadState reads the same sequence. The
        // slots must already be allocated by initialize or loadState.
        stream.writeInt(counts.length);
        for (int i = 0; i < counts.length; i++) {
            stream.writeInt(counts[i]);

            stream.writeBoolean(visited[i]);

            stream.writeBoolean(completed[i]);
        }

        for (int i = 0; i < 5; i++) {
            stream.writeInt(activeSlots[i]);
        }

        for (int i = 0; i < 3; i++) {
            stream.writeInt(pendingSlots[i]);
        }
        return stream;
    }

    //-----------------------------------------------------------------------------
    // Restores bonus state from the stream
    public static DataStream loadState(DataStream stream) {
        // Entries are matched to rows by position, so saved data follows itemTable's row order,
        // and a shorter save leaves the remaining rows as they were. Cards are not refreshed here;
        // initialize applies the loaded counters and completed flags to them.
        int savedCount = stream.readInt();

        if (counts == null) {
            counts = new int[itemTable.length];
        }
        if (visited == null) {
            visited = new boolean[itemTable.length];
        }
        if (completed == null) {
            completed = new boolean[itemTable.length];
        }

        // New slot arrays are not prefilled with -1 because the reads below overwrite every entry.
        if (activeSlots == null) {
            activeSlots = new int[5];
        }
        if (pendingSlots == null) {
            pendingSlots = new int[3];
        }
        for (int i = 0; i < savedCount; i++) {
            counts[i] = stream.readInt();

            visited[i] = stream.readBoolean();

            completed[i] = stream.readBoolean();
        }
        for (int i = 0; i < 5; i++) {
            activeSlots[i] = stream.readInt();
        }
        for (int i = 0; i < 3; i++) {
            pendingSlots[i] = stream.readInt();
        }
        return stream;
    }

    //-----------------------------------------------------------------------------
    // Returns required score value for an item
    public static int getRequirement(int id) {
        // Column 4 of the row, e.g. 10,000,000 for id 40; needs indexById from initialize.
        return itemTable[indexById[id]][4];
    }

    //-----------------------------------------------------------------------------
    // Returns image resource id for an item
    public static int getImageId(int id) {
        // Column 6 of the row, e.g. 125 for id 40.
        return itemTable[indexById[id]][6];
    }

    //-----------------------------------------------------------------------------
    // Checks whether any bonus is still available to use
    public static boolean hasUndoneItem() {
        // True when any row is maxed but not completed, which is exactly what an entry of the
        // unlocked list is; update uses this to clear the alert once the last such bonus is
        // collected.
        int itemCount = itemTable.length;

        for (int i = 0; i < itemCount; i++) {
            Achievement item = items[i];

            int itemId = item.id;

            if (isCountMaxed(itemId) && !isCompleted(itemId)) {
                return true;
            }
        }

        return false;
    }
}
