/*
 * Runs a step-by-step tutorial as a static state machine kept in the byte field state. The input
 * entry points (handleInput, onSpriteEvent, handleEvent, layLot, layRoad and the shop show and
 * hide methods) either record input or move the state. update consumes recorded input once per
 * tick and ends the timed hint steps, and render paints the overlay for the current step. setState
 * sets up each step's dialog text, enabled controls, tile highlights and cursor, and records
 * previousState so that the timed state 1 knows which step to open next. loadLevel and
 * createCursor must run before ticking or moving the cursor; state -1 pauses everything, state 30
 * ends it, and saveState and loadState persist the step and the lot and road flags.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so one tutorial exists per running program, and its progress lives
 * entirely in the fields below until reset clears them.
 */
public final class TutorialController {
    /**
     * Set by setWorkshop, by createCursor, and by a type 0 event in onSpriteEvent. update reads
     * its behavior in states 15 to 17 and attaches effect 139 to it when the decoration hint ends,
     * so it must be non-null by then.
     */
    private static Actor workshop = null;

    /**
     * Sprite ids loaded by loadLevel and unloaded when state 30 is entered. render reads entry 3
     * only, so reordering this table changes which sprite the overlay draws.
     */
    private static final int[] spriteIds = new int[]
            {131232, 131112, 131189, 131156, 131280, 131210};
    /**
     * Sprites in spriteIds order; update advances every one of them each non-input tick, while
     * render draws only index 3.
     */
    private static Sprite[] layers = null;
    private static int[] layerWidths = null;
    private static int[] layerHeights = null;
    /**
     * Text drawn in the middle of the screen during state 1, read from text id 213 by loadLevel
     * and again by reloadMessage.
     */
    private static String message = null;
    private static TileMapScene gameHost = null;
    private static Actor guide = null;
    /**
     * Command code recorded by handleInput for type 3 input; -1 means nothing is pending. Because
     * it starts at 0 rather than -1, the first update after loading or reset takes the input
     * branch once, clears it and skips that tick's animation.
     */
    private static int pendingCommand = 0;
    /**
     * Set by handleInput when key 53 arrives while the dialog waits for input; update folds it
     * into pendingEvent on the next tick.
     */
    private static boolean selectPressed = false;
    /**
     * Set on one tick by the input branch of update and consumed on the following tick, so a
     * confirm press takes two update calls to change the step.
     */
    private static boolean pendingEvent = false;
    private static boolean workshopShopVisible = false;
    private static boolean decorationShopVisible = false;
    private static boolean plansVisible = false;
    /**
     * Current step: -1 pauses update and render while a shop or plan screen is open, 1 is the
     * timed hint between steps, and 30 means finished. The show methods write it directly, without
     * the setup that setState does.
     */
    public static byte state = 0;
    public static int tickDelay = 20;
    /**
     * The state in effect before the last change. setState writes it only when the new state
     * differs, so re-entering the same step keeps the older value.
     */
    private static byte previousState = 0;
    /**
     * Besides the paths into state 1, case 28 of update and reset also zero it.
     */
    private static int hintTime = 0;
    /**
     * Created by createCursor. moveToStart, snapToWorkshop, snapToDecoration, snapToLot and
     * snapToRoad call it without a null check, so they need createCursor to have run.
     */
    private static Actor cursor = null;
    /**
     * The guide stands on eight tiles, a 4 x 2 block, rows 28 and 29. All column constants
     * subtract Constants.columnOffset, so they compare directly with event columns.
     */
    private static final int[] guideCols = new int[]{43 - Constants.columnOffset, 44 - Constants.columnOffset, 45 - Constants.columnOffset, 46 - Constants.columnOffset, 43 - Constants.columnOffset, 44 - Constants.columnOffset, 45 - Constants.columnOffset, 46 - Constants.columnOffset};
    private static final int[] guideRows = new int[]{28, 28, 28, 28, 29, 29, 29, 29};
    /**
     * Returned by getHomeCol and getHomeRow; the same tile as the first entry of guideCols and
     * guideRows.
     */
    private static final int homeCol = 43 - Constants.columnOffset;
    private static final int homeRow = 28;
    /**
     * Two lot tiles in one column, on rows 32 and 33. Entry 0 is also the tile where createCursor
     * looks for the workshop and next to which snapToWorkshop places the cursor.
     */
    private static final int[] lotCols = new int[]{48 - Constants.columnOffset, 48 - Constants.columnOffset};
    private static final int[] lotRows = new int[]{32, 33};
    /**
     * Counts layLot calls made in state 7; loadState rebuilds it from the restored lotLaid flags.
     */
    private static int lotsLaid = 0;
    /**
     * One flag per lot tile, set by layLot and saved by saveState; step 7 reads it to choose which
     * lot the cursor snaps to.
     */
    private static boolean[] lotLaid = new boolean[]{false, false};
    /**
     * Two road tiles side by side on row 34; layRoad and step 14 use them the way layLot and step
     * 7 use the lot tiles.
     */
    private static final int[] roadCols = new int[]{47 - Constants.columnOffset, 48 - Constants.columnOffset};
    private static final int[] roadRows = new int[]{34, 34};
    private static int roadsLaid = 0;
    private static boolean[] roadLaid = new boolean[]{false, false};
    /**
     * A single decoration tile. Step 21 highlights it as an item, and onSpriteEvent compares type
     * 27 events against it.
     */
    private static final int[] decorationCols = new int[]{47 - Constants.columnOffset};
    private static final int[] decorationRows = new int[]{33};

    public static void setWorkshop(Actor event) {
        workshop = event;
    }

    public static Sprite[] getLayers() {
        return layers;
    }

    /**
     * Stores the host and loads each sprite in spriteIds. It must run before update, render and
     * createCursor, which read layers or gameHost.
     */
    public static void loadLevel(TileMapScene host) {
        gameHost = host;
        // All three arrays follow spriteIds order, so an index here matches the same sprite id in
        // the release loop for state 30.
        layers = new Sprite[spriteIds.length];
        layerWidths = new int[spriteIds.length];
        layerHeights = new int[spriteIds.length];
        for (int index = 0; index < layers.length; ++index) {
            layers[index] = DCmDollars.getSprite(spriteIds[index], true);
            layerWidths[index] = layers[index].getWidth();
            layerHeights[index] = layers[index].getHeight();
        }
        loadMessage();
    }

    public static boolean getWorkshopShopVisible() {
        return workshopShopVisible;
    }

    public static boolean getDecorationShopVisible() {
        return decorationShopVisible;
    }

    public static boolean getPlansVisible() {
        return plansVisible;
    }

    /**
     * Writing -1 straight into state skips setState, so previousState and the dialog stay as they
     * are, and update and render do nothing until a hide method sets a new step.
     */
    public static void showWorkshopShop() {
        workshopShopVisible = true;
        state = -1;
    }

    public static void showDecorationShop() {
        decorationShopVisible = true;
        state = -1;
    }

    public static void showPlans() {
        plansVisible = true;
        state = -1;
    }

    /**
     * Closes into step 10, where handleEvent then waits for event 4 or event 3. The flag is
     * cleared after setState, which does not read it.
     */
    public static void hideWorkshopShop() {
        setState((byte) 10, true);
        workshopShopVisible = false;
    }

    public static void hideDecorationShop() {
        // The decoration's shop closes into state 23, which opens the viewport rather than the
        // dialog.
        setState((byte) 23, true);
        decorationShopVisible = false;
    }

    public static void hidePlans() {
        // The plan screen closes into state 20.
        setState((byte) 20, true);
        plansVisible = false;
    }

    /**
     * Returns -1 on every path. A tick either only turns pending input into pendingEvent and
     * returns, or it animates the layers and then applies, in this order, the workshop check, the
     * pending event and the hint timer.
     */
    public static int update(int elapsed) {
        if (!isDone() && state != -1) {

            // A pending command and a select press both become the same pendingEvent. Among
            // commands only 1 counts, and any other recorded value is dropped here.
            if (pendingCommand != -1 || selectPressed) {

                switch (pendingCommand) {
                    case 1:
                        pendingEvent = true;
                        break;
                }

                if (selectPressed) {
                    pendingEvent = true;
                }

                // Both are cleared together, so two presses before the next tick count as one.
                pendingCommand = -1;
                selectPressed = false;
                // Returning here skips the layer animation and every step check for this tick.
                return -1;
            } else {

                // layers must be non-null here, so loadLevel has to run before the first tick that
                // reaches this loop.
                for (int index = 0; index < layers.length; ++index) {
                    layers[index].update(elapsed);
                }

                // In states 15 to 17, a workshop status of 4 or 1 skips straight to state 18
                // without waiting for input.
                if (workshop != null && (state == 17 || state == 16 || state == 15)) {
                    if (workshop.getBehavior() == 4 || workshop.getBehavior() == 1) {
                        Dialogs.showEvent(workshop);
                        setState((byte) 18, true);
                    }
                }

                if (pendingEvent) {
                    // pendingEvent is checked after the workshop check above. If the workshop
                    // check moved the state to 18 on this tick, a pending select is applied to 18.
                    switch (state) {
                        // Confirming step 2 stores, as the guide, the actor that
                        // gameHost.getSprites().get(37) returns, before step 3 opens.
                        case 2:
                            guide = gameHost.getSprites().get(37);
                            setState((byte) 3, true);
                            break;
                        case 3:
                            setState((byte) 4, true);
                            break;
                        case 5:
                            setState((byte) 6, true);
                            break;
                        case 8:
                            setState((byte) 9, true);
                            break;
                        case 12:
                            setState((byte) 13, true);
                            break;
                        // States 15, 18 and 26 place the cursor on the workshop before entering
                        // 16, 19 and 27, and setState for each of those steps calls snapToWorkshop
                        // again.
                        case 15:
                            snapToWorkshop();
                            setState((byte) 16, true);
                            break;
                        case 18:
                            snapToWorkshop();
                            setState((byte) 19, true);
                            break;
                        case 21:
                            setState((byte) 22, true);
                            break;
                        case 26:
                            snapToWorkshop();
                            setState((byte) 27, true);
                            break;
                        // Confirming step 28 finishes the tutorial: entering 30 unloads the
                        // sprites, enables the texts and marks the tutorial done in Game.
                        case 28:
                            hintTime = 0;
                            setState((byte) 30, true);
                            break;
                        case 29:
                            if (0 == ((Object[]) null).length) {
                                setState((byte) 30, true);
                            } else {
                                setState((byte) 29, true);
                            }
                            break;
                    }
                    // Cleared even when the state has no case here, so a confirm press in a step
                    // without a confirm action is thrown away.
                    pendingEvent = false;
                }

                // advance to the next step once the hint has been shown long enough
                if (state == 1 && Dialogs.getPhase() == 2) {
                    // hintTime accumulates elapsed time only while state is 1 and the dialog is
                    // in phase 2. Every caller zeroes it before setState(1). Example: at 50 ms per
                    // tick the hint stays for 30 ticks, until the total reaches 1500 ms and passes
                    // 1499.
                    hintTime += elapsed;
                    if (hintTime > 1499) {

                        TileHighlight.setFocus(-1);

                        // The next step depends on the step that led into the hint. Example: the
                        // second layLot call in step 7 sets previousState to 7, and once the hint
                        // is done this switch opens step 8. A previousState not listed here leaves
                        // state at 1, and this block then runs again on each later tick.
                        switch (previousState) {
                            case 4:
                                setState((byte) 5, true);
                                break;
                            case 7:
                                setState((byte) 8, true);
                                break;
                            case 14:
                                setState((byte) 15, true);
                                break;
                            case 19:
                            case 20:
                                setState((byte) 21, true);
                                break;
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                                // Effect 139 is attached to the workshop with duration -1 before
                                // step 26 opens.
                                EventTask marker = EffectFactory.create(139);
                                workshop.addComponent(marker).setDuration(-1);
                                setState((byte) 26, true);
                                break;
                            // Clears the tile and item highlights after entering 28, since
                            // setState does not touch highlights for step 28.
                            case 27:
                                setState((byte) 28, true);
                                TileHighlight.highlightTiles(null, null);
                                TileHighlight.highlightItems(null, null);
                                break;
                            case 9:
                            case 10:
                            case 11:
                                setState((byte) 12, true);
                                break;
                            // The same result as the automatic jump at the top of the tick: the
                            // workshop's event is shown and step 18 opens.
                            case 16:
                            case 17:
                                Dialogs.showEvent(workshop);
                                setState((byte) 18, true);
                                break;
                        }

                        // Requested after the hint has moved on, so when a listed case ran, the
                        // state byte saved is the new step rather than 1.
                        MainGameCanvas.requestSave();
                    }
                }

                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Draws nothing once finished or while paused. In state 1 only the message is drawn, and only
     * in dialog phase 2, the same phase in which update counts the hint time. Other states may
     * draw layers[3].
     */
    public static void render(GraphicsContext canvas) {

        if (!isDone() && state != -1) {

            if (state == 1) {

                if (Dialogs.getPhase() == 2) {

                    Graphics graphics = canvas.getGraphics();
                    TextFont font = DCmDollars.getDefaultFont();
                    int x = MainGameCanvas.getCanvasWidth() / 2;
                    int y = MainGameCanvas.getCanvasHeight() / 2 - font.getHeight() / 2;
                    // With the half font height taken from y, the message sits centred on screen.
                    font.drawString(graphics, message, x, y, Graphics.HCENTER | Graphics.TOP);
                }
            } else {

                Graphics graphics = canvas.getGraphics();

                if (!isDone()) {

                    int x = 0;
                    int y = 0;
                    int screenHeight = MainGameCanvas.getCanvasHeight();

                    // Cases that return have drawn what they need or draw nothing, and cases that
                    // break reach the shared draw after the switch. States 6, 9, 13 and 22 draw
                    // only while no dialog is showing, state 24 draws every time, and every
                    // unlisted state draws nothing.
                    switch (state) {
                        case 23:
                            if (Viewport.isActive()) {
                                x = Viewport.getX();
                                y = Viewport.getY();

                                Sprite layer = layers[3];

                                // The added offset is half the layer width plus half the absolute
                                // difference between layer and viewport widths. Example: a layer
                                // 40 wide in a viewport 100 wide gives x + 20 + 30 = x + 50.
                                x += layer.getWidth() / 2 + (layer.getWidth() > Viewport.getWidth() ? (layer.getWidth() - Viewport.getWidth()) / 2 : (Viewport.getWidth() - layer.getWidth()) / 2);
                                // The sprite is drawn 8 pixels higher than the viewport's y.
                                y -= 8;
                                layer.draw(graphics, x, y);
                            }
                            // Returns even when the viewport is inactive, so state 23 never
                            // reaches the shared draw below.
                            return;
                        case 10:
                        case 20:
                            // Every case that paints layers[3], including the one below, requires
                            // spriteIds to keep at least four entries.
                            layers[3].draw(graphics, layers[3].getWidth() / 2 + 8, screenHeight - MainGameCanvas.getBarHeight());
                            return;
                        case 6:
                        case 9:
                        case 13:
                        case 22:
                            if (!Dialogs.isShowing()) {
                                break;
                            }
                            return;
                        case 24:
                            break;
                        default:
                            return;
                    }

                    layers[3].draw(graphics, layers[3].getWidth() / 2 + 8, screenHeight - MainGameCanvas.getBarHeight());
                }
            }
        }
    }

    /**
     * Only records input, which update applies on the next tick. Type 3 stores any command,
     * including ones update ignores, and key 53 with type 0 counts as a select only while Dialogs
     * reports that it awaits input.
     */
    public static void handleInput(int command, int type, int key) {
        if (type == 3) {
            pendingCommand = command;
        }

        if (Dialogs.isAwaitingInput() && type == 0 && key == 53) {
            selectPressed = true;
        }
    }

    public static byte getState() {
        return state;
    }

    /**
     * Each call first resets the dialog, stops the cursor's effect 141, allows skipping and sets
     * dialog type 2, and each case then changes only what its step needs. States with no case,
     * such as 29 and 30, keep those defaults, and the dialog is opened at the end for all states
     * except 23 and 24.
     */
    public static void setState(byte newState, boolean animate) {

        Dialogs.reset();
        if (cursor != null) {
            cursor.stopComponent(141);
        }

        Dialogs.allowSkip = true;
        Dialogs.setType(2);

        switch (newState) {
            case 1:
                // Step 1 opens the dialog here and again at the end of the method, because 1 is
                // neither 23 nor 24.
                Dialogs.open();
                break;
            case 2:
                Dialogs.setCloseable(false);
                Dialogs.setMessage(TextStore.getText(176), TextStore.getText(177), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 3:
                Dialogs.setCloseable(false);
                Dialogs.setMessage(TextStore.getText(178), TextStore.getText(179), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 4:
                Dialogs.setCloseable(false);
                // Step 4 sets the focus, shows the guide tiles and moves the cursor;
                // placeCursor(4) repeats the last two without touching the focus.
                TileHighlight.setFocus(-108);
                showStartHint();
                moveToStart();
                break;
            case 5:
                Dialogs.setMessage(TextStore.getText(180), TextStore.getText(181), null, true, false);
                Dialogs.allowSkip = false;
                // Steps 5 to 7 enable only the third control, steps 8 to 11 and 21, 22, 24 and 25
                // only the first, and steps 12 to 14 only the second. All five are enabled again
                // when state 30 is entered.
                Dialogs.setControlsEnabled(false, false, true, false, false);
                TileHighlight.highlightTiles(lotCols, lotRows);
                break;
            case 6:
                Dialogs.setControlsEnabled(false, false, true, false, false);
                break;
            case 7:
                Dialogs.setControlsEnabled(false, false, true, false, false);
                // Re-entering step 7 after one lot is laid sends the cursor to the second lot,
                // which is the only other tile.
                if (lotLaid[0]) {
                    snapToLot(1);
                } else {
                    snapToLot(0);
                }
                // snapToLot adds no image, so step 7 adds it here, and step 14 does the same after
                // snapToRoad.
                setCursorImage();
                break;
            case 8:
                Dialogs.setMessage(TextStore.getText(182), TextStore.getText(183), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(true, false, false, false, false);
                break;
            case 9:
                Dialogs.setControlsEnabled(true, false, false, false, false);
                // Steps 9, 13, 22 and 27 each set the highlight offset back to 0.
                TileHighlight.offset = 0;
                break;
            case 10:
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(true, false, false, false, false);
                break;
            case 11:
                Dialogs.setControlsEnabled(true, false, false, false, false);
                snapToWorkshop();
                break;
            case 12:
                Dialogs.setMessage(TextStore.getText(184), TextStore.getText(185), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(false, true, false, false, false);
                TileHighlight.highlightTiles(roadCols, roadRows);
                break;
            case 13:
                Dialogs.setControlsEnabled(false, true, false, false, false);
                TileHighlight.offset = 0;
                break;
            case 14:
                Dialogs.setControlsEnabled(false, true, false, false, false);
                if (roadLaid[0]) {
                    snapToRoad(1);
                } else {
                    snapToRoad(0);
                }
                setCursorImage();
                break;
            case 15:
                Dialogs.setMessage(TextStore.getText(186), TextStore.getText(187), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 16:
                snapToWorkshop();
                break;
            case 17:
                Dialogs.allowSkip = false;
                break;
            case 18:
                Dialogs.setMessage(TextStore.getText(188), TextStore.getText(189), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 19:
                snapToWorkshop();
                break;
            case 20:
                Dialogs.allowSkip = false;
                break;
            case 21:
                Dialogs.setMessage(TextStore.getText(190), TextStore.getText(191), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(true, false, false, false, false);
                TileHighlight.highlightItems(decorationCols, decorationRows);
                break;
            case 22:
                Dialogs.setControlsEnabled(true, false, false, false, false);
                TileHighlight.offset = 0;
                break;
            case 23:
                Dialogs.allowSkip = false;
                // Step 23 activates the viewport whose position render reads. Steps 23 and 24 are
                // also the two states left out of the dialog opening at the end of this method.
                Viewport.activate();
                break;
            case 24:
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(true, false, false, false, false);
                break;
            case 25:
                Dialogs.setControlsEnabled(true, false, false, false, false);
                snapToDecoration();
                break;
            case 26:
                Dialogs.setMessage(TextStore.getText(192), TextStore.getText(193), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 27:
                snapToWorkshop();
                TileHighlight.offset = 0;
                break;
            case 28:
                Dialogs.setMessage(TextStore.getText(194), TextStore.getText(195), null, true, false);
                Dialogs.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
        }

        // Compared before state is overwritten. Example: calling setState(7) twice in a row keeps
        // the step before 7 in previousState.
        if (state != newState) {
            previousState = state;
        }

        state = newState;

        // state 30 ends the tutorial and releases its resources
        if (state == 30) {

            // Unloads by the same ids loadLevel loaded. update and render stop touching layers
            // from here on, because isDone now returns true.
            for (int index = 0; index < spriteIds.length; ++index) {
                DCmDollars.unloadSprites(spriteIds[index]);
            }
            enableTexts();

            Game.setTutorialDone(true);
            Dialogs.setControlsEnabled(true, true, true, true, true);

            // The focus is written as a field here, while the other steps use setFocus.
            TileHighlight.focus = -1;
        }

        // animate chooses between the animated and the plain opening; internal moves pass true,
        // while restartStep, goNext and loadState pass false.
        if (state != 23 && state != 24) {
            if (animate) {
                Dialogs.openAnimated();
            } else {
                Dialogs.open();
            }
        }
    }

    /**
     * Moves the cursor for a step without changing the state, for steps 4, 7, 11, 14, 19 and 25.
     * Unlike setState, steps 7 and 14 always go to the first lot or road here, and they get no
     * cursor image.
     */
    public static void placeCursor(int step) {

        switch (step) {
            case 4:
                showStartHint();
                moveToStart();
                break;
            case 7:
                snapToLot(0);
                break;
            case 11:
                snapToWorkshop();
                break;
            case 14:
                snapToRoad(0);
                break;
            case 19:
                snapToWorkshop();
                break;
            case 25:
                snapToDecoration();
                break;
        }
    }

    /**
     * Slot numbers map to the same twenty string ids that enableTexts turns on. Slots outside 0 to
     * 19 select nothing.
     */
    public static void showSlot(int slot) {

        // Slot 0 is 177 and slot 1 is 195; slots 2 to 11 step through the even ids 176 to 194, and
        // slots 12 to 19 through the odd ids 179 to 193. These are the ids setState reads from
        // TextStore in pairs.
        if (slot == 0) {
            StringTable.select(177);
        } else if (slot == 1) {
            StringTable.select(195);
        } else if (slot == 2) {
            StringTable.select(176);
        } else if (slot == 3) {
            StringTable.select(178);
        } else if (slot == 4) {
            StringTable.select(180);
        } else if (slot == 5) {
            StringTable.select(182);
        } else if (slot == 6) {
            StringTable.select(184);
        } else if (slot == 7) {
            StringTable.select(186);
        } else if (slot == 8) {
            StringTable.select(188);
        } else if (slot == 9) {
            StringTable.select(190);
        } else if (slot == 10) {
            StringTable.select(192);
        } else if (slot == 11) {
            StringTable.select(194);
        } else if (slot == 12) {
            StringTable.select(179);
        } else if (slot == 13) {
            StringTable.select(181);
        } else if (slot == 14) {
            StringTable.select(183);
        } else if (slot == 15) {
            StringTable.select(185);
        } else if (slot == 16) {
            StringTable.select(187);
        } else if (slot == 17) {
            StringTable.select(189);
        } else if (slot == 18) {
            StringTable.select(191);
        } else if (slot == 19) {
            StringTable.select(193);
        }
    }

    /**
     * Turns on the twenty ids in the same order as showSlot's slots; setState calls it when state
     * 30 is entered.
     */
    public static void enableTexts() {
        StringTable.setEnabled(177, true);
        StringTable.setEnabled(195, true);
        StringTable.setEnabled(176, true);
        StringTable.setEnabled(178, true);
        StringTable.setEnabled(180, true);
        StringTable.setEnabled(182, true);
        StringTable.setEnabled(184, true);
        StringTable.setEnabled(186, true);
        StringTable.setEnabled(188, true);
        StringTable.setEnabled(190, true);
        StringTable.setEnabled(192, true);
        StringTable.setEnabled(194, true);
        StringTable.setEnabled(179, true);
        StringTable.setEnabled(181, true);
        StringTable.setEnabled(183, true);
        StringTable.setEnabled(185, true);
        StringTable.setEnabled(187, true);
        StringTable.setEnabled(189, true);
        StringTable.setEnabled(191, true);
        StringTable.setEnabled(193, true);
    }

    /**
     * Handles outside events for the shop and viewport steps. Event 4 moves 10 to 11 and 24 to 25,
     * event 3 moves 10 to 9 and 23 or 24 to 22, and event 2 moves 11 back to 8 and 25 back to 21.
     * Any other pair, including event 23 in state 2, changes nothing.
     */
    public static void handleEvent(int event) {

        if (!isDone()) {

            switch (state) {
                case 25:
                    if (event == 2) {
                        setState((byte) 21, true);
                    }
                    break;
                case 24:
                    if (event == 4) {
                        setState((byte) 25, true);
                    } else if (event == 3) {
                        setState((byte) 22, true);
                    }
                    break;
                case 23:
                    if (event == 3) {
                        setState((byte) 22, true);
                    }
                    break;
                case 11:
                    if (event == 2) {
                        setState((byte) 8, true);
                    }
                    break;
                case 10:
                    if (event == 4) {
                        setState((byte) 11, true);
                    } else if (event == 3) {
                        setState((byte) 9, true);
                    }
                    break;
                case 2:
                    if (event == 23) {
                        return;
                    }
                    break;
            }
        }
    }

    public static Actor getGuide() {
        return guide;
    }

    public static int getHomeCol() {
        return homeCol;
    }

    public static int getHomeRow() {
        return homeRow;
    }

    /**
     * Adds a new effect 141 on each call; setState calls stopComponent(141) at its start, before
     * the next step's image is added.
     */
    private static void setCursorImage() {
        if (cursor != null) {
            cursor.addComponent(EffectFactory.create(141));
        }
    }

    /**
     * Places the cursor on a tile corner rather than a tile centre, unlike the lot, road and
     * decoration helpers.
     */
    private static void moveToStart() {
        // The cursor starts two tiles right of and one tile below the first guide tile, on tile
        // corners. Example: col 10 gives (10 + 2) * 16 = 192.
        float x = guideCols[0] + 2.0F;
        float y = guideRows[0] + 1.0F;
        cursor.setPosition(x * 16.0F, y * 16.0F);
        setCursorImage();
    }

    /**
     * Adds 16 to the first lot tile's pixel origin, which places the cursor on that tile's bottom
     * right corner. Example: col 5, row 32 gives (80 + 16, 512 + 16) = (96, 528).
     */
    private static void snapToWorkshop() {
        int col = lotCols[0];
        int row = lotRows[0];
        cursor.setPosition((col << 4) + 8 + 8, (row << 4) + 8 + 8);
        setCursorImage();
    }

    private static void snapToDecoration() {
        // Adding 0.5 before scaling puts the cursor on the decoration tile's centre. Example: col 4
        // gives 4.5 * 16 = 72.
        float x = decorationCols[0] + 0.5F;
        float y = decorationRows[0] + 0.5F;
        cursor.setPosition(x * 16.0F, y * 16.0F);
        setCursorImage();
    }

    private static void snapToLot(int index) {
        // index must be 0 or 1, the two entries of lotCols and lotRows.
        int col = lotCols[index];
        int row = lotRows[index];
        // These positions are tile centres and, unlike snapToWorkshop, add no cursor image.
        // States 7 and 14 call setCursorImage themselves after snapping.
        cursor.setPosition((col << 4) + 8, (row << 4) + 8);
    }

    private static void showStartHint() {
        TileHighlight.showTiles(guideCols, guideRows);
    }

    public static void layLot(int col, int row) {
        int found = -1;
        if (state == 7) {

            // This counts calls, not distinct lots. The second call while in state 7 ends the
            // step without looking at col and row. On the first call, col and row must match one
            // of the lot tiles.
            lotsLaid++;
            if (lotsLaid >= 2) {
                hintTime = 0;
                setState((byte) 1, true);
                return;
            }

            for (int index = 0; index < 2; ++index) {
                if (lotCols[index] == col && lotRows[index] == row) {
                    found = index;
                    break;
                }
            }

            lotLaid[found] = true;

            // The cursor then moves to the first lot not yet laid.
            found = -1;
            for (int index = 0; index < 2; ++index) {
                if (!lotLaid[index]) {
                    found = index;
                    break;
                }
            }

            snapToLot(found);
        }
    }

    /**
     * Enters step 17 without animation. From 17, update's workshop check opens step 18 once the
     * workshop behavior is 4 or 1, and restartStep sends it back to 15.
     */
    public static void goNext() {
        if (!isDone()) {
            setState((byte) 17, false);
        }
    }

    /**
     * Returns to step 16, whose setState already snaps the cursor to the workshop.
     */
    public static void retry() {
        if (!isDone()) {
            setState((byte) 16, true);
            setCursorImage();
        }
    }

    /**
     * Starts the hint with the timer cleared, and previousState becomes the step that was current
     * before the call.
     */
    public static void startGame() {
        if (!isDone()) {
            hintTime = 0;
            setState((byte) 1, true);
        }
    }

    private static void snapToRoad(int index) {
        int col = roadCols[index];
        int row = roadRows[index];
        cursor.setPosition((col << 4) + 8, (row << 4) + 8);
    }

    public static void layRoad(int col, int row) {
        int found = -1;
        if (state == 14) {

            // This works like layLot: the second call in state 14 ends the step. On the first
            // call, col and row must match one of the road tiles.
            roadsLaid++;
            if (roadsLaid >= 2) {
                hintTime = 0;
                setState((byte) 1, true);
                return;
            }

            for (int index = 0; index < 2; ++index) {
                if (roadCols[index] == col && roadRows[index] == row) {
                    found = index;
                    break;
                }
            }

            roadLaid[found] = true;

            found = -1;
            for (int index = 0; index < 2; ++index) {
                if (!roadLaid[index]) {
                    found = index;
                    break;
                }
            }

            snapToRoad(found);
        }
    }

    /**
     * Acts on the event's owner id in any step before the end, not only in the step that expects
     * it. Type 27 starts the hint only when the event stands on the decoration tile and otherwise
     * returns to step 22. Type 37 starts the hint, and other ids change nothing.
     */
    public static void onSpriteEvent(Actor event) {
        int type = event.getOwnerId();

        if (!isDone()) {

            // A type 0 event replaces the stored workshop before the step ends.
            if (type == 0) {
                workshop = event;
                hintTime = 0;
                setState((byte) 1, true);
                return;
            }

            if (type == 27) {
                int col = event.getTileX();
                int row = event.getTileY();
                boolean isDecoration = false;
                for (int index = 0; index < decorationCols.length; ++index) {
                    if (decorationCols[index] == col && decorationRows[index] == row) {
                        isDecoration = true;
                        break;
                    }
                }
                if (isDecoration) {
                    hintTime = 0;
                    setState((byte) 1, true);
                } else {
                    setState((byte) 22, true);
                }
                return;
            }

            if (type == 37) {
                hintTime = 0;
                setState((byte) 1, true);
            }
        }
    }

    /**
     * Does the same as completeAction and startGame: the hint restarts from zero, and
     * previousState records the step being finished.
     */
    public static void completeStep() {
        if (!isDone()) {
            hintTime = 0;
            setState((byte) 1, true);
        }
    }

    public static void completeAction() {
        if (!isDone()) {
            hintTime = 0;
            setState((byte) 1, true);
        }
    }

    /**
     * With checkOnly true, reports whether the current step belongs to a restartable group and
     * changes nothing. Otherwise it re-enters the group's first step without animation and returns
     * false. Example: state 13 restarts at 12. States outside the groups return false for the
     * check and are re-entered as they stand.
     */
    public static boolean restartStep(boolean checkOnly) {

        switch (state) {
            case 2:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 2, false);
                break;
            case 4:
            case 3:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 3, false);
                break;
            case 7:
            case 6:
            case 5:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 5, false);
                break;
            case 11:
            case 10:
            case 9:
            case 8:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 8, false);
                break;
            case 14:
            case 13:
            case 12:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 12, false);
                break;
            case 17:
            case 16:
            case 15:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 15, false);
                break;
            case 20:
            case 19:
            case 18:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 18, false);
                break;
            case 25:
            case 24:
            case 23:
            case 22:
            case 21:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 21, false);
                break;
            case 28:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 28, false);
                break;
            case 27:
            case 26:
                if (checkOnly) {
                    return true;
                }
                setState((byte) 26, false);
                break;
            default:
                if (checkOnly) {
                    return false;
                }
                // Re-entering the same state leaves previousState unchanged, because setState
                // records it only on a change.
                setState(state, false);
                break;
        }

        return false;
    }

    /**
     * loadLevel must run first, because gameHost supplies the world. The workshop becomes the
     * first type 0 event standing on the first lot tile; if none is found, workshop keeps its old
     * value.
     */
    public static void createCursor() {
        int[][] images = new int[][]{{131271}};
        // The cursor is spawned through the host's sprite list with a single image id, then given
        // mode -1 and marked finished.
        cursor = gameHost.getSprites().spawn(
                (byte) 3, images, gameHost);

        cursor.setMode(-1);
        cursor.setFinished(true);

        Actor[] events = gameHost
        .getSprites().items;
        int count = gameHost
        .getSprites().count;

        // Only the first count entries of items are scanned, and the scan stops at the first
        // match.
        for (int index = 0; index < count; ++index) {
            Actor event = events[index];
            if (event
            .getOwnerId() == 0
            && event
            .getTileX() == lotCols[0]
            && event
            .getTileY() == lotRows[0]) {
                workshop = event;
                break;
            }
        }
    }

    /**
     * update, render, handleEvent and the step-completing methods check this first, so they change
     * nothing once the tutorial has ended.
     */
    public static boolean isDone() {
        if (state == 30) {
            return true;
        }
        return false;
    }

    private static void loadMessage() {
        message = TextStore.getText(213);
    }

    /**
     * Layout is one state byte, two lot flags, then two road flags. loadState reads the same
     * order and count.
     */
    public static DataStream saveState(DataStream stream) {
        // The state is written exactly as it stands, -1 and 1 included; loadState passes such
        // values to setState through its default branch.
        stream.writeByte(state);
        for (int index = 0; index < 2; ++index) {
            stream.writeBoolean(lotLaid[index]);
        }
        for (int index = 0; index < 2; ++index) {
            stream.writeBoolean(roadLaid[index]);
        }
        return stream;
    }

    public static DataStream loadState(DataStream stream) {
        byte savedState = stream.readByte();

        // The counters are rebuilt from the restored flags, so a later layLot or layRoad
        // counts on from what was saved. Example: one lot flag true gives lotsLaid 1, and the
        // next lot ends the step.
        lotsLaid = 0;
        roadsLaid = 0;

        for (int index = 0; index < 2; ++index) {
            lotLaid[index] = stream.readBoolean();
            if (lotLaid[index]) {
                lotsLaid++;
            }
        }
        for (int index = 0; index < 2; ++index) {
            roadLaid[index] = stream.readBoolean();
            if (roadLaid[index]) {
                roadsLaid++;
            }
        }

        // Each saved step resumes at the start of its group, the same groups restartStep uses,
        // with two differences: saved steps 2 to 4 all resume at 2, where restartStep sends 3 and
        // 4 to 3, and a save made in step 28 loads as finished.
        switch (savedState) {
            case 2:
                setState((byte) 2, false);
                break;
            case 3:
                setState((byte) 2, false);
                break;
            case 4:
                setState((byte) 2, false);
                break;
            case 5:
                setState((byte) 5, false);
                break;
            case 6:
                setState((byte) 5, false);
                break;
            case 7:
                setState((byte) 5, false);
                break;
            case 8:
                setState((byte) 8, false);
                break;
            case 9:
                setState((byte) 8, false);
                break;
            case 10:
                setState((byte) 8, false);
                break;
            case 11:
                setState((byte) 8, false);
                break;
            case 12:
                setState((byte) 12, false);
                break;
            case 13:
                setState((byte) 12, false);
                break;
            case 14:
                setState((byte) 12, false);
                break;
            case 15:
                setState((byte) 15, false);
                break;
            case 16:
                setState((byte) 15, false);
                break;
            case 17:
                setState((byte) 15, false);
                break;
            case 18:
                setState((byte) 18, false);
                break;
            case 19:
                setState((byte) 18, false);
                break;
            case 20:
                setState((byte) 18, false);
                break;
            case 21:
                setState((byte) 21, false);
                break;
            case 22:
                setState((byte) 21, false);
                break;
            case 23:
            case 24:
                setState((byte) 21, false);
                break;
            case 25:
                setState((byte) 21, false);
                break;
            case 26:
                setState((byte) 26, false);
                break;
            case 27:
                setState((byte) 26, false);
                break;
            case 28:
                setState((byte) 30, false);
                break;
            default:
                // Any other value, such as 0, 1, 29, 30 or -1, is entered as saved. previousState
                // is not stored, so a restored 1 takes as its previousState the state that was in
                // effect before the load.
                setState(savedState, false);
        }
        return stream;
    }

    /**
     * Clears the step, the references and the lot and road progress; the three visibility flags
     * and tickDelay keep their current values.
     */
    public static void reset() {
        state = 0;
        gameHost = null;
        pendingCommand = 0;
        selectPressed = false;
        pendingEvent = false;
        previousState = 0;
        hintTime = 0;
        guide = null;
        workshop = null;
        cursor = null;
        layers = null;
        layerWidths = null;
        layerHeights = null;
        message = null;
        lotsLaid = 0;

        for (int index = 0; index < lotLaid.length; ++index) {
            lotLaid[index] = false;
        }
        roadsLaid = 0;

        for (int index = 0; index < roadLaid.length; ++index) {
            roadLaid[index] = false;
        }
    }

    /**
     * Reads text 213 into message again after loadLevel has already read it once.
     */
    public static void reloadMessage() {
        loadMessage();
    }

    // used by Game

    /** The workshop the tutorial follows (placed in step 11, found again by createCursor). */
    public static Actor getWorkshop() {
        return workshop;
    }

    /** The step the hint of state 1 follows. */
    public static byte getPreviousState() {
        return previousState;
    }
}
