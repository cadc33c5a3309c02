import javax.microedition.lcdui.Graphics;

public final class TutorialController {
    private static Actor hero = null;

    private static final int[] mapIds = new int[]
            {131232, 131112, 131189, 131156, 131280, 131210};
    private static Sprite[] layers = null;
    private static int[] layerWidths = null;
    private static int[] layerHeights = null;
    private static String message = null;
    private static TileMapScene gameHost = null;
    private static Actor npc = null;
    private static int pendingCommand = 0;
    private static boolean selectPressed = false;
    private static boolean pendingEvent = false;
    private static boolean menuVisible = false;
    private static boolean shopVisible = false;
    private static boolean helpVisible = false;
    public static byte state = 0;
    public static int tickDelay = 20;
    private static byte previousState = 0;
    private static int stepCounter = 0;
    private static Actor cursor = null;
    /**
     * The eight cursor tiles form a 4 x 2 block, rows 28 and 29. All column constants subtract
     * Constants.columnOffset, so they compare directly with event columns.
     */
    private static final int[] cursorCols = new int[]{43 - Constants.columnOffset, 44 - Constants.columnOffset, 45 - Constants.columnOffset, 46 - Constants.columnOffset, 43 - Constants.columnOffset, 44 - Constants.columnOffset, 45 - Constants.columnOffset, 46 - Constants.columnOffset};
    private static final int[] cursorRows = new int[]{28, 28, 28, 28, 29, 29, 29, 29};
    private static final int homeCol = 43 - Constants.columnOffset;
    private static final int homeRow = 28;
    private static final int[] doorCols = new int[]{48 - Constants.columnOffset, 48 - Constants.columnOffset};
    private static final int[] doorRows = new int[]{32, 33};
    private static int doorsOpened = 0;
    private static boolean[] doorOpen = new boolean[]{false, false};
    private static final int[] leverCols = new int[]{47 - Constants.columnOffset, 48 - Constants.columnOffset};
    private static final int[] leverRows = new int[]{34, 34};
    private static int leversPulled = 0;
    private static boolean[] leverPulled = new boolean[]{false, false};
    private static final int[] chestCols = new int[]{47 - Constants.columnOffset};
    private static final int[] chestRows = new int[]{33};

    public static void setHero(Actor event) {
        hero = event;
    }

    public static Sprite[] getLayers() {
        return layers;
    }

    public static void loadLevel(TileMapScene host) {
        gameHost = host;
        // All three arrays follow mapIds order, so an index here matches the same map id in the
        // release loop for state 30.
        layers = new Sprite[mapIds.length];
        layerWidths = new int[mapIds.length];
        layerHeights = new int[mapIds.length];
        for (int index = 0; index < layers.length; ++index) {
            layers[index] = DCmDollars.getSprite(mapIds[index], true);
            layerWidths[index] = layers[index].getWidth();
            layerHeights[index] = layers[index].getHeight();
        }
        loadMessage();
    }

    public static boolean getMenuVisible() {
        return menuVisible;
    }

    public static boolean getShopVisible() {
        return shopVisible;
    }

    public static boolean getHelpVisible() {
        return helpVisible;
    }

    /**
     * State -1 suspends update and render until the matching hide method runs. Nothing saves the
     * state from before the overlay.
     */
    public static void showMenu() {
        menuVisible = true;
        state = -1;
    }

    public static void showShop() {
        shopVisible = true;
        state = -1;
    }

    public static void showHelp() {
        helpVisible = true;
        state = -1;
    }

    public static void hideMenu() {
        // Closing an overlay always returns to a fixed state, here 10, whatever state the overlay
        // was opened from.
        setState((byte) 10, true);
        menuVisible = false;
    }

    public static void hideShop() {
        // Shop closes into state 23, which opens the viewport rather than the dialog.
        setState((byte) 23, true);
        shopVisible = false;
    }

    public static void hideHelp() {
        // Help closes into state 20.
        setState((byte) 20, true);
        helpVisible = false;
    }

    public static int update(int elapsed) {
        if (!isTransitioning() && state != (byte) -1) {

            // Input is only latched on this tick and acted on by the next one. This tick returns
            // early, so layers are not updated while input is pending. pendingCommand starts at 0,
            // not -1, so the first update after reset only clears it.
            if (pendingCommand != -1 || selectPressed) {

                switch (pendingCommand) {
                    case 1:
                        pendingEvent = true;
                        break;
                }

                if (selectPressed) {
                    pendingEvent = true;
                }

                pendingCommand = -1;
                selectPressed = false;
                return -1;
            } else {

                for (int index = 0; index < layers.length; ++index) {
                    layers[index].update(elapsed);
                }

                // In states 15 to 17, a hero status of 4 or 1 skips straight to state 18 without
                // waiting for input.
                if (hero != null && (state == 17 || state == 16 || state == 15)) {
                    if (hero.getBehavior() == 4 || hero.getBehavior() == 1) {
                        Dialogs.showEvent(hero);
                        setState((byte) 18, true);
                    }
                }

                if (pendingEvent) {
                    // pendingEvent is checked after the hero check above. If the hero check moved
                    // the state to 18 on this tick, a pending select is applied to 18.
                    int current = state;
                    switch (current) {
                        case 2:
                            npc = gameHost.getSprites().get(37);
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
                        case 15:
                            snapToDoor();
                            setState((byte) 16, true);
                            break;
                        case 18:
                            snapToDoor();
                            setState((byte) 19, true);
                            break;
                        case 21:
                            setState((byte) 22, true);
                            break;
                        case 26:
                            snapToDoor();
                            setState((byte) 27, true);
                            break;
                        case 28:
                            stepCounter = 0;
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
                    pendingEvent = false;
                }

                // advance to the next step once the hint has been shown long enough
                if (state == 1 && Dialogs.getPhase() == 2) {
                    // stepCounter accumulates elapsed time only while state is 1 and the dialog is
                    // in phase 2. Every caller zeroes it before setState(1). Example: at 50 ms per
                    // tick the hint stays for 30 ticks, until the total reaches 1500 ms and passes
                    // 1499.
                    stepCounter += elapsed;
                    if (stepCounter > 1499) {

                        TileHighlight.setFocus(-1);

                        // previousState names the step that has just finished, and each group
                        // moves to the first state of the next step. Progress is saved after every
                        // hint, even when previousState matches no case.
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
                                EventTask marker = EffectFactory.create(139);
                                hero.addComponent(marker).setDuration(-1);
                                setState((byte) 26, true);
                                break;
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
                            case 16:
                            case 17:
                                Dialogs.showEvent(hero);
                                setState((byte) 18, true);
                                break;
                        }

                        MainGameCanvas.requestSave();
                    }
                }

                return -1;
            }
        } else {
            return -1;
        }
    }

    public static void render(GraphicsContext canvas) {

        if (!isTransitioning() && state != (byte) -1) {

            if (state == 1) {

                if (Dialogs.getPhase() == 2) {

                    Graphics graphics = canvas.getGraphics();
                    TextFont font = DCmDollars.getDefaultFont();
                    int x = MainGameCanvas.getCanvasWidth() / 2;
                    int y = MainGameCanvas.getCanvasHeight() / 2 - font.getHeight() / 2;
                    // Anchor 17 is Graphics.HCENTER | TOP (1 + 16). Together with the half font
                    // height taken from y, the message sits centred on screen.
                    font.drawString(graphics, message, x, y, 17);
                }
            } else {

                Graphics graphics = canvas.getGraphics();

                if (!isTransitioning()) {

                    int x = 0;
                    int y = 0;
                    int screenHeight = MainGameCanvas.getCanvasHeight();

                    switch (state) {
                        case 23:
                            if (Viewport.isActive()) {
                                x = Viewport.getX();
                                y = Viewport.getY();

                                Sprite layer = layers[3];

                                // The layer is offset by half its width plus half the difference
                                // between layer and viewport widths, whichever is larger. Example:
                                // layer 100, viewport 80 gives 50 + 10 = 60 past the viewport x.
                                x += layer.getWidth() / 2 + (layer.getWidth() > Viewport.getWidth() ? (layer.getWidth() - Viewport.getWidth()) / 2 : (Viewport.getWidth() - layer.getWidth()) / 2);
                                y -= 8;
                                layer.draw(graphics, x, y);
                            }
                            return;
                        case 10:
                        case 20:
                            // Every case that paints layers[3], including the one below, requires
                            // mapIds to keep at least four entries.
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

    public static void handleInput(int command, int type, int key) {
        // Only type 3 stores a command. A later type 3 call before update overwrites an earlier
        // one.
        if (type == 3) {
            pendingCommand = command;
        }

        // 53 is the MIDP key code for the 5 key. A press only counts while the dialog is waiting
        // for input.
        if (Dialogs.isAwaitingInput() && type == 0 && key == 53) {
            selectPressed = true;
        }
    }

    public static byte getState() {
        return state;
    }

    /**
     * Order matters: the dialog is reset and the cursor's 141 effect removed before the new state
     * is configured, so a state that calls setCursorImage never stacks a second copy. allowSkip
     * defaults to true and each case may turn it off. The state field changes only after the
     * switch, so the cases still see the old state.
     */
    public static void setState(byte newState, boolean animate) {

        Dialogs.reset();
        if (cursor != null) {
            cursor.stopComponent(141);
        }

        Dialog2.allowSkip = true;
        Dialogs.setType(2);

        switch (newState) {
            case 1:
                Dialogs.open();
                break;
            case 2:
                Dialogs.setCloseable(false);
                Dialogs.setMessage(TextStore.getText(176), TextStore.getText(177), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 3:
                Dialogs.setCloseable(false);
                Dialogs.setMessage(TextStore.getText(178), TextStore.getText(179), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 4:
                Dialogs.setCloseable(false);
                TileHighlight.setFocus(-108);
                showStartHint();
                moveToStart();
                break;
            case 5:
                Dialogs.setMessage(TextStore.getText(180), TextStore.getText(181), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, true, false, false);
                TileHighlight.highlightTiles(doorCols, doorRows);
                break;
            case 6:
                Dialogs.setControlsEnabled(false, false, true, false, false);
                break;
            case 7:
                Dialogs.setControlsEnabled(false, false, true, false, false);
                if (doorOpen[0]) {
                    snapToDoorAt(1);
                } else {
                    snapToDoorAt(0);
                }
                setCursorImage();
                break;
            case 8:
                Dialogs.setMessage(TextStore.getText(182), TextStore.getText(183), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(true, false, false, false, false);
                break;
            case 9:
                Dialogs.setControlsEnabled(true, false, false, false, false);
                TileHighlight.offset = 0;
                break;
            case 10:
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(true, false, false, false, false);
                break;
            case 11:
                Dialogs.setControlsEnabled(true, false, false, false, false);
                snapToDoor();
                break;
            case 12:
                Dialogs.setMessage(TextStore.getText(184), TextStore.getText(185), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(false, true, false, false, false);
                TileHighlight.highlightTiles(leverCols, leverRows);
                break;
            case 13:
                Dialogs.setControlsEnabled(false, true, false, false, false);
                TileHighlight.offset = 0;
                break;
            case 14:
                Dialogs.setControlsEnabled(false, true, false, false, false);
                if (leverPulled[0]) {
                    snapToLever(1);
                } else {
                    snapToLever(0);
                }
                setCursorImage();
                break;
            case 15:
                Dialogs.setMessage(TextStore.getText(186), TextStore.getText(187), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 16:
                snapToDoor();
                break;
            case 17:
                Dialog2.allowSkip = false;
                break;
            case 18:
                Dialogs.setMessage(TextStore.getText(188), TextStore.getText(189), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 19:
                snapToDoor();
                break;
            case 20:
                Dialog2.allowSkip = false;
                break;
            case 21:
                Dialogs.setMessage(TextStore.getText(190), TextStore.getText(191), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(true, false, false, false, false);
                TileHighlight.highlightItems(chestCols, chestRows);
                break;
            case 22:
                Dialogs.setControlsEnabled(true, false, false, false, false);
                TileHighlight.offset = 0;
                break;
            case 23:
                Dialog2.allowSkip = false;
                Viewport.activate();
                break;
            case 24:
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(true, false, false, false, false);
                break;
            case 25:
                Dialogs.setControlsEnabled(true, false, false, false, false);
                snapToChest();
                break;
            case 26:
                Dialogs.setMessage(TextStore.getText(192), TextStore.getText(193), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
            case 27:
                snapToDoor();
                TileHighlight.offset = 0;
                break;
            case 28:
                Dialogs.setMessage(TextStore.getText(194), TextStore.getText(195), null, true, false);
                Dialog2.allowSkip = false;
                Dialogs.setControlsEnabled(false, false, false, false, false);
                break;
        }

        // previousState is only overwritten on a real change, so re-entering the same state keeps
        // the earlier value. State 1 relies on this to know which step it follows. Leaving an
        // overlay records -1 here, because the overlay set state to -1.
        if (state != newState) {
            previousState = state;
        }

        state = newState;

        // state 30 ends the tutorial and releases its resources
        if (state == 30) {

            for (int index = 0; index < mapIds.length; ++index) {
                DCmDollars.unloadSprites(mapIds[index]);
            }
            enableIcons();

            Game.setTutorialDone(true);
            Dialogs.setControlsEnabled(true, true, true, true, true);

            TileHighlight.focus = -1;
        }

        // States 23 and 24 use the viewport instead of the dialog, so the dialog is not opened for
        // them.
        if (state != 23 && state != 24) {
            if (animate) {
                Dialogs.openAnimated();
            } else {
                Dialogs.open();
            }
        }
    }

    /**
     * Places the cursor for a step without changing state. Steps not listed leave it where it is.
     */
    public static void placeCursor(int step) {

        switch (step) {
            case 4:
                showStartHint();
                moveToStart();
                break;
            case 7:
                snapToDoorAt(0);
                break;
            case 11:
                snapToDoor();
                break;
            case 14:
                snapToLever(0);
                break;
            case 19:
                snapToDoor();
                break;
            case 25:
                snapToChest();
                break;
        }
    }

    /**
     * Slot numbers map to the same twenty string ids that enableIcons turns on. Slots outside 0 to
     * 19 select nothing.
     */
    public static void showSlot(int slot) {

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

    public static void enableIcons() {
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
     * Only states 2, 10, 11 and 23 to 25 react, and only to the event codes listed. Everything
     * else is ignored.
     */
    public static void handleEvent(int event) {

        if (!isTransitioning()) {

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

    public static Actor getNpc() {
        return npc;
    }

    public static int getHomeCol() {
        return homeCol;
    }

    public static int getHomeRow() {
        return homeRow;
    }

    private static void setCursorImage() {
        if (cursor != null) {
            cursor.addComponent(EffectFactory.create(141));
        }
    }

    private static void moveToStart() {
        // The cursor starts two tiles right of and one tile below the first cursor tile, on tile
        // corners. Example: col 10 gives (10 + 2) * 16 = 192.
        float x = cursorCols[0] + 2.0F;
        float y = cursorRows[0] + 1.0F;
        cursor.setPosition(x * 16.0F, y * 16.0F);
        setCursorImage();
    }

    private static void snapToDoor() {
        int col = doorCols[0];
        int row = doorRows[0];
        // Tiles are 16 px wide and high, so col << 4 is the tile's left edge. Adding 8 + 8 puts
        // the cursor one half tile past the tile centre. Example: col 5 gives 80 + 16 = 96.
        cursor.setPosition((col << 4) + 8 + 8, (row << 4) + 8 + 8);
        setCursorImage();
    }

    private static void snapToChest() {
        // Adding 0.5 before scaling puts the cursor on the chest tile's centre. Example: col 4
        // gives 4.5 * 16 = 72.
        float x = chestCols[0] + 0.5F;
        float y = chestRows[0] + 0.5F;
        cursor.setPosition(x * 16.0F, y * 16.0F);
        setCursorImage();
    }

    private static void snapToDoorAt(int index) {
        int col = doorCols[index];
        int row = doorRows[index];
        // These positions are tile centres and, unlike snapToDoor, add no cursor image. States 7
        // and 14 call setCursorImage themselves after snapping.
        cursor.setPosition((col << 4) + 8, (row << 4) + 8);
    }

    private static void showStartHint() {
        TileHighlight.showTiles(cursorCols, cursorRows);
    }

    public static void openDoor(int col, int row) {
        int found = -1;
        if (state == 7) {

            // This counts calls, not distinct doors. The second call while in state 7 ends the
            // step without looking at col and row. On the first call, col and row must match one
            // of the door tiles.
            doorsOpened++;
            if (doorsOpened >= 2) {
                stepCounter = 0;
                setState((byte) 1, true);
                return;
            }

            for (int index = 0; index < 2; ++index) {
                if (doorCols[index] == col && doorRows[index] == row) {
                    found = index;
                    break;
                }
            }

            doorOpen[found] = true;

            // The cursor then moves to the first door not yet marked open.
            found = -1;
            for (int index = 0; index < 2; ++index) {
                if (!doorOpen[index]) {
                    found = index;
                    break;
                }
            }

            snapToDoorAt(found);
        }
    }

    /**
     * Moves to state 17 without the open animation.
     */
    public static void goNext() {
        if (!isTransitioning()) {
            setState((byte) 17, false);
        }
    }

    /**
     * Restarts at state 16 and shows the cursor image again after setState removed it.
     */
    public static void retry() {
        if (!isTransitioning()) {
            setState((byte) 16, true);
            setCursorImage();
        }
    }

    public static void startGame() {
        if (!isTransitioning()) {
            stepCounter = 0;
            setState((byte) 1, true);
        }
    }

    private static void snapToLever(int index) {
        int col = leverCols[index];
        int row = leverRows[index];
        cursor.setPosition((col << 4) + 8, (row << 4) + 8);
    }

    public static void pullLever(int col, int row) {
        int found = -1;
        if (state == 14) {

            // This works like openDoor: the second call in state 14 ends the step. On the first
            // call, col and row must match one of the lever tiles.
            leversPulled++;
            if (leversPulled >= 2) {
                stepCounter = 0;
                setState((byte) 1, true);
                return;
            }

            for (int index = 0; index < 2; ++index) {
                if (leverCols[index] == col && leverRows[index] == row) {
                    found = index;
                    break;
                }
            }

            leverPulled[found] = true;

            found = -1;
            for (int index = 0; index < 2; ++index) {
                if (!leverPulled[index]) {
                    found = index;
                    break;
                }
            }

            snapToLever(found);
        }
    }

    public static void onSpriteEvent(Actor event) {
        int type = event.getOwnerId();

        if (!isTransitioning()) {

            // A type 0 event replaces the stored hero before the step ends.
            if (type == 0) {
                hero = event;
                stepCounter = 0;
                setState((byte) 1, true);
                return;
            }

            if (type == 27) {
                int col = event.getTileX();
                int row = event.getTileY();
                boolean isChest = false;
                for (int index = 0; index < chestCols.length; ++index) {
                    if (chestCols[index] == col && chestRows[index] == row) {
                        isChest = true;
                        break;
                    }
                }
                if (isChest) {
                    stepCounter = 0;
                    setState((byte) 1, true);
                } else {
                    setState((byte) 22, true);
                }
                return;
            }

            if (type == 37) {
                stepCounter = 0;
                setState((byte) 1, true);
            }
        }
    }

    public static void completeStep() {
        if (!isTransitioning()) {
            stepCounter = 0;
            setState((byte) 1, true);
        }
    }

    public static void completeAction() {
        if (!isTransitioning()) {
            stepCounter = 0;
            setState((byte) 1, true);
        }
    }

    /**
     * With checkOnly set, this only reports whether the state belongs to a restartable step,
     * without changing anything. Otherwise it restarts the step at its first state without
     * animation and returns false. Unknown states re-apply the current state.
     */
    public static boolean tryAdvance(boolean checkOnly) {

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
                setState(state, false);
                break;
        }

        return false;
    }

    /**
     * loadLevel must run first, because gameHost supplies the world. The hero becomes the first
     * type 0 event standing on the first door tile; if none is found, hero keeps its old value.
     */
    public static void createCursor() {
        int[][] images = new int[][]{{131271}};
        cursor = gameHost.getSprites().spawn(
                (byte) 3, images, gameHost);

        cursor.setMode(-1);
        cursor.setFinished(true);

        Actor[] events = null;
        events = gameHost
        .getSprites().items;
        int count = gameHost
        .getSprites().count;

        for (int index = 0; index < count; ++index) {
            Actor event = events[index];
            if (event
            .getOwnerId() == 0
            && event
            .getTileX() == doorCols[0]
            && event
            .getTileY() == doorRows[0]) {
                hero = event;
                break;
            }
        }
    }

    /**
     * True only in state 30, the finished tutorial.
     */
    public static boolean isTransitioning() {
        if (state == 30) {
            return true;
        }
        return false;
    }

    private static void loadMessage() {
        message = TextStore.getText(213);
    }

    /**
     * Layout is one state byte, two door flags, then two lever flags. loadState reads the same
     * order and count.
     */
    public static DataStream saveState(DataStream stream) {
        stream.writeByte(state);
        for (int index = 0; index < 2; ++index) {
            stream.writeBoolean(doorOpen[index]);
        }
        for (int index = 0; index < 2; ++index) {
            stream.writeBoolean(leverPulled[index]);
        }
        return stream;
    }

    public static DataStream loadState(DataStream stream) {
        byte savedState = stream.readByte();

        // The counters are rebuilt from the restored flags, so a later openDoor or pullLever
        // counts on from what was saved. Example: one door flag true gives doorsOpened 1, and the
        // next door ends the step.
        doorsOpened = 0;
        leversPulled = 0;

        for (int index = 0; index < 2; ++index) {
            doorOpen[index] = stream.readBoolean();
            if (doorOpen[index]) {
                doorsOpened++;
            }
        }
        for (int index = 0; index < 2; ++index) {
            leverPulled[index] = stream.readBoolean();
            if (leverPulled[index]) {
                leversPulled++;
            }
        }

        // Restoring resumes at the first state of the saved step, not the exact sub-state: 3 and 4
        // resume at 2, 6 and 7 at 5, 9 to 11 at 8, and so on. A saved 28 goes straight to 30 and
        // ends the tutorial. The map is not animated.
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
                setState(savedState, false);
        }
        return stream;
    }

    /**
     * Clears the session references but keeps the overlay flags. loadLevel and createCursor must
     * run again before update, render or any cursor move.
     */
    public static void reset() {
        state = 0;
        gameHost = null;
        pendingCommand = 0;
        selectPressed = false;
        pendingEvent = false;
        previousState = 0;
        stepCounter = 0;
        npc = null;
        hero = null;
        cursor = null;
        layers = null;
        layerWidths = null;
        layerHeights = null;
        message = null;
        doorsOpened = 0;

        // The flag arrays are cleared in place and keep their length of two, which the save format
        // depends on.
        for (int index = 0; index < doorOpen.length; ++index) {
            doorOpen[index] = false;
        }
        leversPulled = 0;

        for (int index = 0; index < leverPulled.length; ++index) {
            leverPulled[index] = false;
        }
    }

    public static void reloadMessage() {
        loadMessage();
    }

    // used by Game

    /** The workshop the tutorial follows (placed in step 11, found again by createCursor). */
    public static Actor getHero() {
        return hero;
    }

    /** The step the hint of state 1 follows. */
    public static byte getPreviousState() {
        return previousState;
    }
}
