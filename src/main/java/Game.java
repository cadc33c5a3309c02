import javax.microedition.lcdui.Graphics;

/**
 * The game: the town being played, its money, XP and level, dialogs and the staged load.
 */
public final class Game {
    /** The input mode (GameScreens tests mode 2). */
    public static int mode;

    private static int state;
    private static int nextState;
    private static int money;
    private static int level;
    private static int xp;
    private static boolean paused;
    private static boolean started;
    private static boolean loaded;

    // ---- the instance MainGameCanvas keeps in game[4] ----

    /**
     * A frame of play: the town runs for delta ms unless paused, the HUD and an open popup follow
     * it. Returns 2 when the pause key was pressed (scene 15); in the sub-screens 25-28, what
     * their menu chose.
     * The game repaints itself every frame (MainGameCanvas leaves that to it in its scenes).
     */
    public int update(int delta) {
        elapsed = delta;
        // Set every frame: the game repaints in full on each update.
        AppContext.dirty = true;
        // Scene 26 runs only the summary; the town does not tick under it.
        if (screen == 26) {
            return updateSummaryScene(delta);
        }
        if (screen != 15) {
            int[] event = menu == null ? null : menu.update(delta);
            // No event gives 0. event[0] == 1 passes event[1] up; otherwise only the back action
            // counts, answered with the menu's backResult.
            return event == null ? 0 : event[0] == 1 ? event[1] : event[1] == BACK ? backResult : 0;
        }
        // Pause stops only the town's tick; the build, screens, tutorial and HUD still update.
        if (!paused) {
            world.tick(delta);
        }
        updateBuild(delta);
        updateTownScreens(delta);
        updateTutorial(delta);
        // A popup's timers can close the popup on the same frame they expire.
        if (state == POPUP) {
            GameScreens.updatePanelTimers();
            if (GameScreens.consumeTimerExpired()) {
                closePopup();
            }
        } else if (state == LEVEL_SCREEN && !GameScreens.isLevelScreenReady()) {
            GameScreens.loadLevelScreenStep(false);
        } else if (state == LEVEL_SCREEN) {
            GameScreens.updateLevelScreen(delta);
        }
        // Counts down once per frame. The HUD is refreshed only on the frame it reaches or passes
        // 0, so LEVEL_ANIMATION 3000 at 40 ms frames lasts 75 frames.
        if (hudAnimation > 0 && (hudAnimation -= delta) <= 0) {
            GameScreens.refreshHud();
        }
        GameScreens.updateHudIcon(delta);
        if (GameScreens.isAlertVisible()) {
            GameScreens.updateAlert(delta);
        }
        // result is handed out once and cleared, so a pause or quit request reaches the caller a
        // single time.
        int next = result;
        result = 0;
        return next;
    }

    /** Draws the town with the HUD, the button bar and an open popup, or the screen over it. */
    public void paint(GraphicsContext g) {
        Graphics gfx = g.getGraphics();
        // The background is filled first, since the map may not cover the whole screen.
        gfx.setColor(BACKGROUND);
        gfx.fillRect(0, 0, MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());
        world.render(g, false);
        // A town screen covers the HUD, the popups and the build overlays; nothing else is drawn.
        if (paintTownScreens(g)) {
            return;
        }
        if (screen != 15) {
            menu.draw(gfx);
        } else if (state == LEVEL_SCREEN) {
            GameScreens.drawLevelScreen(gfx);
        } else {
            GameScreens.drawHud(g);
            if (state == BAR) {
                GameScreens.drawSelectedSlot(g, barSlot);
                GameScreens.drawButtonIcons(g);
                GameScreens.drawSlotCursor(g, barSlot);
            } else {
                GameScreens.drawButtons(gfx);
            }
            // A toolkit panel replaces GameScreens' own panel while the popup is open.
            if (state == POPUP && toolkitPanel != null) {
                toolkitPanel.render(g);
            } else if (state == POPUP) {
                GameScreens.drawPanel(g);
            }
        }
        paintBuild(g);
        paintTutorial(g);
        // The message box is drawn last, over everything.
        if (dialog != null) {
            dialog.draw(gfx);
        }
    }

    /**
     * Keys: a message box or a sub-screen's menu takes them first. On the map 2/4/6/8 move the
     * view a tile, 5 selects the building under the cursor (collects it or opens its popup), the
     * left soft key opens the button bar, the right one pauses.
     */
    public void keyEvent(int keyCode, int type, int key) {
        // 53 is the '5' key's code (50, 52, 54 and 56 are '2', '4', '6' and '8'); select acts on
        // type 0 only.
        boolean select = type == 0 && key == 53;
        // The order below decides who gets a key first: the summary scene, a sub-screen's menu,
        // the tutorial, an open message box, the build states, the town screens, and then the
        // popup, bar and level screen.
        if (screen == 26 && townScreenKey(keyCode, type, key)) {
            return;
        }
        if (screen != 15) {
            menu.onKey(keyCode, type);
            return;
        }
        if (tutorialKey(keyCode, type, key)) {
            return;
        }
        // From here on an open message box takes every key; only type 3 or select closes it.
        if (dialog != null) {
            if (type == 3 || select) {
                closeDialog();
            }
            return;
        }
        if (buildKey(keyCode, type, key)) {
            return;
        }
        if (townScreenKey(keyCode, type, key)) {
            return;
        }
        if (state != MAP) {
            // Type 3 carries a soft-key action in keyCode, and a '5' press becomes SELECT;
            // anything else is -1. The digit is passed only for type 0.
            stateKey(type == 3 ? keyCode : select ? SELECT : -1, type == 0 ? key : 0);
            return;
        }
        if (type == 3) {
            if (keyCode == BUILD) {
                enterState(BAR);
            } else if (keyCode == BACK) {
                result = 2;
            }
            return;
        }
        // Moves happen on types 0 and 2; other types do nothing on the map.
        if (type != 0 && type != 2) {
            return;
        }
        switch (key) {
            case 50:
                moveView(0, -1);
                break;
            case 56:
                moveView(0, 1);
                break;
            case 52:
                moveView(-1, 0);
                break;
            case 54:
                moveView(1, 0);
                break;
            case 53:
                if (type == 0) {
                    selectAtCursor();
                }
                break;
            default:
                break;
        }
    }

    /** Starts the town's load: getLoadSteps steps of load() follow (a restore may come first). */
    public void prepareLoad() {
        // Clearing world makes the next load step build a new scene. savedTown is left as is, so a
        // restore already made survives.
        loaded = false;
        world = null;
        savedTutorial = null;
    }

    /**
     * One step of the town's load (all of it when all is set; none once loaded): the templates if
     * the preload did not finish them, then the town's list pass (two scene steps a step, as
     * computeSize counts), then the saved town put back or the new town set up.
     */
    public void load(boolean all) {
        // With all false the loop runs one step and returns; with all true it runs until
        // finishTown sets loaded.
        while (!loaded) {
            // The branch order is the load's order: templates, new scene, its list pass, the
            // finish.
            if (templates == null || !templates.isFinished()) {
                loadStep();
            } else if (world == null) {
                startTown();
            } else if (!world.isFinished()) {
                // Two scene steps per load step, as computeSize counts them; the second is skipped
                // when the first finished the pass.
                world.update(false, false);
                if (!world.isFinished()) {
                    world.update(false, false);
                }
            } else {
                finishTown();
            }
            if (!all) {
                return;
            }
        }
    }

    /** One step of the template load (the splash preload): the templates world's early phase. */
    public void loadStep() {
        if (templates == null) {
            // Counted down by one per template step below; getExtraSteps reports it.
            templateStepsLeft = TileMapScene.computeSize(true);
            TileMapScene.resetPhase();
            TileData.beginMeasure();
            templates = new TileMapScene(this);
            // Published at once so that SpriteFactory can copy types from it.
            SpriteFactory.templates = templates;
        }
        if (!templates.isFinished()) {
            templates.update(true, false);
            templateStepsLeft--;
            // The measure ends only on the step that finishes the templates.
            if (templates.isFinished()) {
                TileData.endMeasure();
            }
        }
    }

    /** Writes the town (TileMapScene's save, with writeState inside it). */
    public DataStream save(DataStream stream) {
        return world.save(stream);
    }

    /** Keeps a saved town; the load's last step puts it back into the newly built town. */
    public void restore(DataStream stream) {
        savedTown = stream;
    }

    /** The town again from its start: a new town is built in place of this one. */
    public void restart() {
        // Order matters: the saved town is forgotten first so that finishTown builds a new one,
        // and load(true) completes the whole build now.
        clearSavedGame();
        prepareLoad();
        load(true);
    }

    /**
     * Play (re)entered: the view takes the screen's size and centres on the cursor; the HUD is
     * laid out for the screen again.
     */
    public void enter() {
        // Entering always returns to play (scene 15) and drops a sub-screen's menu.
        screen = 15;
        menu = null;
        world.updateBounds();
        world.centerCamera();
        GameScreens.layout(true);
        GameScreens.refreshHudValues();
        refreshScreen();
        restartTutorialStep();
    }

    /** Scene 25, the game menu: leave the town for the main menu (saved unless saving is off). */
    public void openMenu(boolean savingOff) {
        openScreen(25, MAIN_MENU_TEXT, new String[] {MainGameCanvas.readText(savingOff ? LEAVE_UNSAVED : LEAVE_SAVED)},
                new int[] {MAIN_MENU_TEXT, RESUME_TEXT}, new int[] {LEAVE, RETURN}, RETURN);
    }

    /** Scene 26, the town's worth (from the pause menu): back returns to the pause menu. */
    public void openSummary() {
        screen = 26;
        openTownValue();
    }

    /** Scene 27, the pause menu: play on, the town's results, the options, leave the town. */
    public void openPause() {
        closeTutorialBox();
        openScreen(27, PAUSED, new String[0], new int[] {RESUME_TEXT, TOWN_TEXT, VALUE_TEXT, OPTIONS_TEXT, MAIN_MENU_TEXT},
                new int[] {RESUME, RESULTS, TOWN_VALUE, OPTIONS, GAME_MENU}, RESUME); // the town's worth
    }

    /** Scene 28, the town's results: its level, XP and cash; back to the pause, or leave. */
    public void openResults() {
        // Level, XP and the XP that ends the level, filled into LEVEL_XP's text by formatMessage.
        String[] values = {String.valueOf(level), String.valueOf(xp), String.valueOf(getLevelEndXp())};
        openScreen(28, TOWN, new String[] {MainGameCanvas.formatMessage(MainGameCanvas.readText(LEVEL_XP), values),
                MainGameCanvas.formatMessage(MainGameCanvas.readText(CASH), new String[] {String.valueOf(money)})},
                new int[] {RESUME_TEXT, MAIN_MENU_TEXT}, new int[] {RETURN, LEAVE}, RETURN);
    }

    // ---- state and flow ----

    public static int getState() {
        return state;
    }

    public static void setState(int value) {
        state = value;
    }

    public static int getNextState() {
        return nextState;
    }

    public static int getMode() {
        return mode;
    }

    /**
     * The tutorial's step 19 is done: the ready workshop was tapped (EventTask 138), and its plan
     * screen, the tutorial's "plans", opens over it.
     */
    public static void nextMode() {
        TutorialController.showPlans();
    }

    /** Back to the map: an open popup or bar closes, a pending pause or quit is dropped. */
    public static void clearInput() {
        result = 0;
        GameScreens.setPopupItem(null);
        leaveBuild();
        enterState(MAP);
    }

    /** A town is loaded and being played. */
    public static boolean isInProgress() {
        return loaded;
    }

    public static boolean isStarted() {
        return started;
    }

    /** The first play of a session continues the saved town, when there is one. */
    public static void start() {
        started = true;
        // A saved town exists, so the restore is requested ahead of the load.
        if (MainGameCanvas.loadStreamBytes("gamedata") != null) {
            MainGameCanvas.requestRestore();
            MainGameCanvas.keepSavedGame();
        }
    }

    /** Back to the menu (the town was saved): the next play loads it again. */
    public static void quit() {
        started = false;
        loaded = false;
        dialog = null;
        menu = null;
        screen = 15;
        state = MAP;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void pause() {
        paused = true;
    }

    public static void unpause() {
        paused = false;
    }

    /** Steps of the town's load: a restore, the templates left to load, the list pass, the end. */
    public static int getLoadSteps() {
        // For example, with the templates loaded (0 extra) and computeSize(false) at 10, there are
        // 12 steps.
        return 2 + getExtraSteps() + TileMapScene.computeSize(false);
    }

    /** Steps left of the template preload (none once the templates are loaded). */
    public static int getExtraSteps() {
        if (templates == null) {
            return TileMapScene.computeSize(true);
        }
        // At least 1 while unfinished, so an unfinished preload never reports zero steps left,
        // even once the count is used up.
        return templates.isFinished() ? 0 : Math.max(1, templateStepsLeft);
    }

    /** A new town starts at level 1 with no XP. */
    public static void resetLevel() {
        level = 1;
        xp = 0;
    }

    /** A new town starts with its money. */
    public static void resetScore() {
        money = START_MONEY;
    }

    /**
     * A new town starts with no achievement reached (their table loads again with the town) and
     * its plan screen on the first plan.
     */
    public static void resetProgress() {
        GameScreens.resetAchievements();
        GameScreens.resetSelectedPlan();
    }

    /** The restore found no saved town: the load builds a new one. */
    public static void useSavedGame() {
        savedTown = null;
    }

    /** The next play starts a new town. */
    public static void clearSavedGame() {
        savedTown = null;
        loaded = false;
    }

    /** The game's part of the town's save (between its cells and its actors): money, level, XP. */
    public static DataStream writeState(DataStream stream) {
        // Field order is the save format: money, level, XP, regions, GameScreens' state, tutorial.
        // readState reads the same order.
        stream.writeInt(money);
        stream.writeInt(level);
        stream.writeInt(xp);
        writeRegions(stream);
        GameScreens.writeState(stream);
        writeTutorial(stream);
        return stream;
    }

    public static DataStream readState(DataStream stream) {
        money = stream.readInt();
        level = stream.readInt();
        xp = stream.readInt();
        readRegions(stream);
        readAchievements(stream);
        readTutorial(stream);
        return stream;
    }

    // ---- money, level, XP ----

    public static int getMoney() {
        return money;
    }

    /** Money earned (or spent, when negative); the HUD shows it. */
    public static void addMoney(int amount) {
        money += amount;
        GameScreens.setMoney(money);
        if (GameScreens.isAchievementsLoaded()) {
            GameScreens.checkMoneyAchievements(money); // the money achievements
        }
    }

    public static int getLevel() {
        return level;
    }

    public static int getXp() {
        return xp;
    }

    /** XP at which the current level began: level n runs from 50 n (n - 1) to 50 n (n + 1). */
    public static int getLevelStartXp() {
        // Level 1 spans 0..100; level 3 spans 300..600.
        return 50 * level * (level - 1);
    }

    /** XP at which the next level is reached (100, 300, 600, 1000 ...). */
    public static int getLevelEndXp() {
        return 50 * level * (level + 1);
    }

    /**
     * Shows amount rising over the actor (effect 136 XP, 137 money); money (137) is paid too. The
     * XP itself is added by addXp, which the callers make beside the XP award.
     */
    public static void award(Actor actor, int amount, int effect) {
        // A negative amount spends: speedUp, buyRegion and choosePlan pass -price.
        if (effect == 137) {
            addMoney(amount);
        }
        actor.addComponent(EffectFactory.create(effect)).setIndex(amount);
    }

    /** The town's name on the summary (the player never names it). */
    public static String getTownName() {
        return MainGameCanvas.readText(TOWN);
    }

    /** What a lot adds to the town's worth on the summary: its price. */
    public static int getLotPrice() {
        return BuildController.getLotPrice();
    }

    // ---- device ----

    /**
     * Selector mode: the game is played with its on-screen selector, the keys moving
     * a cursor and a selection, with the HUD, its button bar, the timer bars and the scroll
     * arrows shown. It is the only way this program is played (it reads keys, no pointer), so the
     * answer is always yes.
     */
    public static boolean hasTouch() {
        return true;
    }

    /** The screen is wider than high. */
    public static boolean isLandscape() {
        return MainGameCanvas.getCanvasWidth() > MainGameCanvas.getCanvasHeight();
    }

    /** The phone family the build targets: none of those (10, 24) that differ in the shop. */
    public static int getPlatformId() {
        return 0;
    }

    /** The test mode the key code turns on (MainGameCanvas.isTestMode): with fast mode, timers run 10x. */
    public static boolean isBoosted() {
        return MainGameCanvas.isTestMode();
    }

    // ---- world ----

    /** The view cursor the camera follows. */
    public static Actor getCursor() {
        return cursor;
    }

    /** The selected building. */
    public static Actor getSelectedBuilding() {
        return selected;
    }

    /**
     * A ready workshop's tap (EventTask 138) selects it, and so opens its plans, in free play;
     * while the tutorial runs, only in its step 19.
     */
    public static boolean isSelecting() {
        return TutorialController.isDone();
    }

    /** Selects a building (null: none); shown marks it with the highlight box (effect 125). */
    public static void select(Actor actor, boolean shown) {
        if (selected != null) {
            // The previous building loses its highlight before the new one is taken.
            selected.stopComponent(125);
        }
        selected = actor;
        if (actor != null && shown) {
            actor.addComponent(EffectFactory.create(125));
        }
    }

    /**
     * The world's events (TileMapScene's event sink: the world reports actor events here): a
     * production collected (1000) pays its plan's XP (the plan screen's XP row, planTable column 0)
     * besides the money EventTask paid. A trader's takings (1001) pay money only.
     */
    public static void dispatch(int msg, Actor actor) {
        if (msg == 1000) {
            int gained = GameScreens.getPlanXp(actor);
            award(actor, gained, 136);
            addXp(gained);
        }
    }

    /** The tutorial's guide (type 37) shows while the tutorial runs. */
    public static boolean isGuideVisible() {
        return !TutorialController.isDone();
    }

    /** Drawn on the map under the world's objects: the tutorial's highlighted tiles. */
    public static void paintLayer(GraphicsContext g) {
        TileHighlight.paint(g, world.getViewport());
    }

    /** The HUD shows the money, level and XP again (once it is laid out). */
    public static void refresh() {
        if (GameScreens.isLayoutComplete()) {
            GameScreens.refreshHudValues();
        }
    }

    // ---- HUD and dialogs ----

    /** The level icon animates for a while after a level up. */
    public static boolean isHudAnimated() {
        return hudAnimation > 0;
    }

    /** A popup's box: a framed panel, its inner area (centred) lighter. */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int innerWidth, int innerHeight) {
        g.setColor(0x604020);
        g.fillRect(x, y, width, height);
        g.setColor(0xe8dcc0);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(0xf4ecd8);
        // The inner area is centred and inset 4 px on each side: width 100 with innerWidth 80
        // gives x + 14 and 72 px wide.
        g.fillRect(x + (width - innerWidth) / 2 + 4, y + (height - innerHeight) / 2 + 4, innerWidth - 8, innerHeight - 8);
    }

    public static boolean isDialogOpen() {
        return dialog != null;
    }

    /**
     * A message box: the title and the text, closed by OK or 5. With keep the caller keeps and
     * draws it (GameScreens' empty achievements box); else it opens over the game. The button
     * label and waiting for the select key are what every box does here.
     */
    public static TextBox showMessage(String title, String text, String button, boolean wait, boolean keep) {
        TextBox box = new TextBox();
        box.init(4, 1, 1);
        box.setTitle(title, null, 0);
        box.setItem(0, 1, text, -1);
        box.setStyle(keep ? 0 : 4);
        box.softKeys[0] = OK;
        place(box);
        // A kept box is not made the dialog, so the game neither draws it nor routes keys to it.
        if (!keep) {
            dialog = box;
            refreshScreen();
        }
        return box;
    }

    public static void closeDialog() {
        if (dialog != null) {
            dialog = null;
            refreshScreen();
        }
    }

    /** The soft keys of what is shown: a message box's OK, or those of the state of play. */
    public static void refreshScreen() {
        // Soft keys go by priority: the tutorial's message, a message box, the build states, the
        // town screens, then the play states.
        if (tutorialSoftKeys()) {
            return;
        }
        if (dialog != null) {
            MainGameCanvas.resetSoftKeys();
            MainGameCanvas.setSoftKeyAction(OK, 1);
            return;
        }
        if (screen == 15 && buildSoftKeys()) {
            return;
        }
        if (townScreenSoftKeys()) {
            return;
        }
        // In any other state the soft keys are left as they are.
        if (screen != 15 || state != MAP && state != POPUP && state != BAR && state != LEVEL_SCREEN) {
            return;
        }
        MainGameCanvas.resetSoftKeys();
        if (state == LEVEL_SCREEN) {
            MainGameCanvas.setSoftKeyAction(OK, 1);
            return;
        }
        if (state == MAP) {
            MainGameCanvas.setSoftKeyAction(BUILD, 1);
        } else if (state == BAR) {
            MainGameCanvas.setSoftKeyAction(SELECT, 1);
        } else if (selected != null && selected.getBehavior() == 3) {
            MainGameCanvas.setSoftKeyAction(SPEED_UP, 1);
        }
        MainGameCanvas.setSoftKeyAction(BACK, 3);
    }

    private static boolean tutorialDone;

    /** A plain message box: why a building cannot be placed. */
    public static void showMessage(String text) {
        showMessage(null, text, null, false, false);
    }

    public static void setTutorialDone(boolean done) {
        tutorialDone = done;
    }

    /** Turns the building countdowns on (CommandDispatcher command 139, the first time). */
    public static void setTimerEnabled(boolean enabled) {
        timerEnabled = enabled;
    }

    /** The time of the current update step (CommandDispatcher: an effect lasts at least this). */
    public static int getElapsed() {
        return elapsed;
    }

    /**
     * The stat (bonus) a building starts from before nearby buildings add theirs (TileMap):
     * none, only the decorations in reach give one.
     */
    public static int getStartStat() {
        return 0;
    }

    /** Set while an info dialog over a building is open (InputHandler). */
    public static boolean dialogOpen;

    public static void setMoney(int value) {
        money = value;
    }

    /**
     * Money exactly equal to the cost is enough.
     */
    public static boolean canAfford(int cost) {
        return money >= cost;
    }

    /**
     * Offers the unlock of the region behind a sign (index as TileMap.findRegionId numbers it) for
     * its price: the price panel, the left soft key buys it, back closes it.
     */
    public static void openRegionMenu(int index) {
        offered = index;
        // The region is PENDING while its offer shows; closeRegion and leaveBuild set it back to
        // LOCKED.
        Unlocks.setState(index, Unlocks.PENDING);
        GameScreens.clearPanels();
        GameScreens.showPricePanel(MainGameCanvas.readText(REGION_TITLE), MainGameCanvas.readText(REGION_TEXT),
                regionPrice(index));
        enterState(REGION);
    }

    /**
     * A popup of the toolkit (InputHandler's countdown or info panel) opens as the building's
     * popup: the same state as openPopup's panels. The figures (value) and the panel's
     * kind (id) are already in the panel.
     */
    public static void showPanel(Panel panel, Actor building, int value, int id) {
        toolkitPanel = panel;
        select(building, true);
        GameScreens.setPopupItem(building);
        enterState(POPUP);
    }

    /** A free lot was tapped: the shop opens, and the building bought is placed on that lot. */
    public static void setTileSelected(boolean selected) {
        if (selected) {
            openShop();
        }
    }

    /** A popup begins: the one open before is cleared, as openPopup starts. */
    public static void beginPopup() {
        toolkitPanel = null;
        GameScreens.clearPanels();
    }

    /**
     * InputHandler's tap on a piece of category 5 (the tutorial's guide), which gets no popup: the
     * toolkit would take it up to place it again; here the guide is only selected, so the tap leaves
     * the map as it is, the popup begun for it closed.
     */
    public static void setPlacing(boolean placing) {
        if (placing) {
            closePopup();
        }
    }

    /** Debug fast mode: timers 108 and 111 and building countdowns run ten times faster while boosted. */
    private static boolean fastMode;

    /** Building countdowns run only while this is on. */
    private static boolean timerEnabled = true;

    public static boolean isFastMode() {
        return fastMode;
    }

    public static boolean isTimerEnabled() {
        return timerEnabled;
    }

    /**
     * A world effect (1: a collect) shown over the actor (EventTask): a short
     * lived piece (kind 3, as BuildController's charge) with the effect's image.
     */
    public static void showEffect(int id, Actor actor) {
        // One image per effect id: EFFECT_IMAGE + id.
        Actor flash = world.getSprites().spawn((byte) 3, new int[][] {{EFFECT_IMAGE + id}}, world);
        flash.setLifetime(EFFECT_TIME);
        // Cells are 16 px (moveView shifts by 4), so size << 3 is half the footprint: an actor 2
        // tiles wide is offset by 16 px.
        flash.setPosition(actor.getX() + (actor.getWidth() << 3), actor.getY() + (actor.getHeight() << 3));
        flash.setBehavior((byte) 1);
        flash.setActive(true);
    }

    // the town

    /** Resource ids of the map's images: terrain, road, lot, and the highlight and range boxes. */
    private static final int GRASS = 328830, WATER = 328831, ROCK = 328832, ROAD = 328833,
            LOT = 328834, HIGHLIGHT = 328835, RANGE = 328836;
    /**
     * Money of a new town: enough for the lots of a first building (a lot costs 1000,
     * BuildController.initDefaults; most buildings stand on 2 x 2) and its price.
     */
    private static final int START_MONEY = 5000;

    /** The world whose actors are the type templates (SpriteFactory); loaded once. */
    private static TileMapScene templates;
    /** computeSize's count for the template pass, less the steps done. */
    private static int templateStepsLeft;
    /** The town being played. */
    private static TileMapScene world;
    /** A saved town waiting for the end of the load. */
    private static DataStream savedTown;
    /** The view cursor (type 38) and the selected building. */
    private static Actor cursor;
    private static Actor selected;
    private static int elapsed;

    /** The town's scene. */
    public static TileMapScene getWorld() {
        return world;
    }

    /** New grids for the town, its images, and the list pass begun on a new scene. */
    private void startTown() {
        int width = TileData.widthTiles;
        int height = TileData.heightTiles;
        // The grids are [x][y], sized from TileData, and made before the scene is built.
        TileMap.tiles = new Actor[width][height];
        TileMap.tileStates = new ItemState[width][height];
        TileMap.blocked = new boolean[width][height];
        TileMap.lotCount = 0;
        TileMap.townHall = null;
        TileMap.grassSprite = DCmDollars.getSprite(GRASS, true);
        TileMap.waterSprite = DCmDollars.getSprite(WATER, true);
        TileMap.rockSprite = DCmDollars.getSprite(ROCK, true);
        TileMap.roadSprite = DCmDollars.getSprite(ROAD, true);
        TileMap.lotSprite = DCmDollars.getSprite(LOT, true);
        CommandDispatcher.highlightSprite = DCmDollars.getSprite(HIGHLIGHT, true);
        CommandDispatcher.overlaySprite = DCmDollars.getSprite(RANGE, true);
        if (GameScreens.isHeaderStale()) {
            GameScreens.loadHeader();
        }
        selected = null;
        // The scene and actor id counters start over before the new scene is made.
        TileMapScene.resetAll();
        Actor.resetIds();
        TileData.beginListA();
        TileData.beginListB();
        world = new TileMapScene(this);
        CommandDispatcher.viewportProvider = world;
    }

    /**
     * The town's selected building is its first level building (the town hall); then the saved
     * town is put back, or a new one gets its money and level; the cursor starts on the hall.
     */
    private void finishTown() {
        SpriteList sprites = world.getSprites();
        // The first kind-5 sprite in list order becomes the town hall; the loop runs until one is
        // found.
        for (int i = 0; TileMap.townHall == null; i++) {
            if (sprites.items[i].getKind() == 5) {
                TileMap.townHall = sprites.items[i];
            }
        }
        if (savedTown != null) {
            // The saved town goes into the freshly built scene; savedTown is then dropped so that
            // a later load builds a new one.
            world.load(savedTown);
            savedTown = null;
        } else {
            // A new town gets the same starting values that resetScore and resetLevel set.
            money = START_MONEY;
            level = 1;
            xp = 0;
            openLevelBuildings(sprites);
            lockRegions();
        }
        // A saved town brings its cursor (type 38); otherwise one is copied from the template and
        // centred on the hall.
        cursor = world.getSprite(38);
        if (cursor == null) {
            Actor template = SpriteFactory.getTemplate(38);
            cursor = Actor.create(template.getKind());
            Actor.copy(template, cursor);
            world.addSprite(cursor);
            Actor hall = TileMap.townHall;
            cursor.setPosition(hall.getX() + (hall.getWidth() << 3), hall.getY() + (hall.getHeight() << 3));
        }
        world.centerCamera();
        startBuilding();
        // loaded is set before the screens and the tutorial start, so isInProgress is already true
        // for them.
        loaded = true;
        setUpScreens();
        startTutorial();
    }

    /**
     * The cursor moves a tile: a key drags it as a pointer would (Actor's drag from its anchor,
     * event 1200 from one touch to the next, 1202 ends it). It goes to the centre of the next cell
     * on the map, from the cell under it: the screen's edge (effect 112) may have held it on a
     * cell's edge.
     */
    private static void moveView(int dx, int dy) {
        // Cells are 16 px. A cursor at x 37 is on cell 2, and dx 1 gives cell 3; the result is
        // clamped to 0..widthTiles - 1.
        int x = Math.max(0, Math.min(TileData.widthTiles - 1, ((int) cursor.getX() >> 4) + dx));
        int y = Math.max(0, Math.min(TileData.heightTiles - 1, ((int) cursor.getY() >> 4) + dy));
        InputEvent drag = new InputEvent();
        Touch to = new Touch();
        // Cursor position minus the target cell's centre: x 37 to cell 3 (centre 56) gives 37 - 48
        // - 8 = -19. The first touch keeps its default.
        to.set((int) cursor.getX() - (x << 4) - 8, (int) cursor.getY() - (y << 4) - 8);
        drag.touches.addElement(new Touch());
        drag.touches.addElement(to);
        drag.setType(1200);
        cursor.onInput(drag);
        // Begin and end in one call, so each key press is one whole drag.
        drag.setType(1202);
        cursor.onInput(drag);
    }

    /** Selects the building on the cursor's cell, or none. */
    private static void selectAtCursor() {
        int x = cursor.getTileX();
        int y = cursor.getTileY();
        Actor building = null;
        // Cells off the grid select nothing.
        if (x >= 0 && y >= 0 && x < TileMap.tiles.length && y < TileMap.tiles[0].length) {
            building = TileMap.tiles[x][y];
        }
        // Only kind-5 actors are selected; anything else selects none, and the tap goes to the
        // map.
        select(building != null && building.getKind() == 5 ? building : null, true);
        if (selected != null) {
            useBuilding(selected);
        } else {
            tapMap();
        }
    }

    // the HUD, the building popups, collecting, money, XP and levels, the sub-screens

    /** Game states in play: the map, a building's popup, the open button bar, the level screen. */
    private static final int MAP = 2, POPUP = 3, BAR = 4, LEVEL_SCREEN = 27;
    /** Soft-key actions (AppContext registers them): select, OK, build, back, speed up. */
    private static final int SELECT = 0, OK = 1, BUILD = 2, BACK = 5, SPEED_UP = 43;
    /** Scene table actions the sub-screens return: play, town results, options, game menu. */
    private static final int RESUME = 4, RESULTS = 34, OPTIONS = 32, GAME_MENU = 33;
    /** What the game menu and the results return to MainGameCanvas: leave the town, go back. */
    private static final int LEAVE = 2, RETURN = 5;
    /** The world effects' images (5.1160 + id) and how long one shows. */
    private static final int EFFECT_IMAGE = 328840, EFFECT_TIME = 1000;
    /** How long the level icon animates after a level up, in ms. */
    private static final int LEVEL_ANIMATION = 3000;
    /** The colour behind the town (seen where the map ends or before it is first drawn). */
    private static final int BACKGROUND = 0x305030;
    /** Text "not enough money" (file 0) and the texts of play (file 3, data/text/play.txt). */
    private static final int NO_MONEY = 234, PAUSED = 196609, LEAVE_SAVED = 196610, LEAVE_UNSAVED = 196611,
            TOWN = 196612, LEVEL_XP = 196613, CASH = 196614;
    /** Menu texts of the scene table (file 2): resume, main menu, options, town. */
    private static final int RESUME_TEXT = 131087, MAIN_MENU_TEXT = 131088, OPTIONS_TEXT = 131090,
            TOWN_TEXT = 131089;

    /** The scene shown: 15 (play) or a sub-screen 25-28. */
    private static int screen = 15;
    /** What update returns next in play (1 quit, 2 pause). */
    private static int result;
    /** The open message box (not one a screen keeps for itself). */
    private static TextBox dialog;
    /** The sub-screen's menu, and what its back key returns. */
    private static TextBox menu;
    private static int backResult;
    /** The selected button of the open bar (0-4). */
    private static int barSlot;
    /** Time left of the level icon's animation. */
    private static int hudAnimation;
    /** The HUD's panels and slices are made once. */
    private static boolean screensReady;
    /** A popup of the toolkit shown as the building's popup, else null. */
    private static Panel toolkitPanel;

    /**
     * A new town's buildings stand as built: as at the end of a construction (Actor behavior 4),
     * a workshop is ready for a plan (138) and a trader opens (107).
     */
    private static void openLevelBuildings(SpriteList sprites) {
        for (int i = 0; i < sprites.count; i++) {
            Actor building = sprites.items[i];
            if (building.getKind() == 5 && building.getType() == 1) {
                building.addComponent(EffectFactory.create(138), false);
            } else if (building.getKind() == 5 && building.getType() == 2) {
                building.addComponent(EffectFactory.create(107), false);
            }
        }
    }

    /**
     * The HUD and panels (once), the achievements' table (their progress counts from the first
     * collect on), the slices of the highlight and range boxes; play starts on the map.
     */
    private static void setUpScreens() {
        if (!screensReady) {
            screensReady = true;
            GameScreens.initPanels();
            GameScreens.allocateSlices();
        }
        if (!GameScreens.isAchievementsLoaded()) {
            GameScreens.loadAchievements();
        }
        // Slices are registered again on every town set-up; the panels are made only once.
        CommandDispatcher.highlightSlice = GameScreens.registerSlice(CommandDispatcher.highlightSprite, false, false, 0);
        CommandDispatcher.overlaySlice = GameScreens.registerSlice(CommandDispatcher.overlaySprite, false, false, 1);
        GameScreens.layout(true);
        GameScreens.setHudVisible(true);
        GameScreens.refreshHudValues();
        dialog = null;
        state = MAP;
    }

    /** A state of play with its soft keys; the bar is open only in its state. */
    private static void enterState(int value) {
        state = value;
        // The bar is open exactly in state BAR.
        GameScreens.setBarOpen(value == BAR);
        refreshScreen();
    }

    /** Keys of the popup, the bar and the level screen: command is a soft-key action or SELECT. */
    private static void stateKey(int command, int key) {
        // OK or select closes the level screen and starts the level icon's animation.
        if (state == LEVEL_SCREEN) {
            if (command == OK || command == SELECT) {
                GameScreens.closeLevelScreen();
                hudAnimation = LEVEL_ANIMATION;
                GameScreens.refreshHud();
                enterState(MAP);
            }
        } else if (state == BAR) {
            if (key == 52 || key == 54) {
                // Five slots that wrap: +4 mod 5 steps left, so '4' on slot 0 gives 4 and '6' on
                // slot 4 gives 0.
                barSlot = (barSlot + (key == 52 ? 4 : 1)) % 5;
            } else if (command == SELECT) {
                openButton(barSlot);
            } else if (command == BACK) {
                enterState(MAP);
            }
        } else if (state == POPUP) {
            // && binds before ||, so select on a building under construction speeds it up rather
            // than closing the popup.
            if (command == SPEED_UP || command == SELECT && selected.getBehavior() == 3) {
                speedUp(selected);
            } else if (command == BACK || command == SELECT) {
                closePopup();
            }
        }
    }

    /** A button of the bar: the shop, roads, lots, the town's worth and the achievements. */
    private static void openButton(int slot) {
        if (!Dialogs.isControlEnabled(slot)) { // the tutorial has it off
            return;
        }
        if (openBuildButton(slot)) {
            return;
        }
        if (slot == 3) {
            openTownValue();
        } else {
            openAchievements();
        }
    }

    /**
     * The building's effects take the select first, as a tap (event 1101) gives it to them:
     * production done or takings waiting are collected; a ready workshop's plans open when the tap
     * selects it (EventTask 138: in free play, or in the tutorial's step 19). Else its popup opens
     * for its state.
     */
    private static void useBuilding(Actor building) {
        InputEvent tap = new InputEvent();
        tap.setType(1101);
        // Readiness is taken before the tap, which may change the building's effects.
        boolean ready = building.getAttribute(138) != null;
        if (ready) {
            select(null, false); // the tap selects it again where its plans may open
        }
        building.onInput(tap);
        // Plans open only if the tap itself selected the building and it is still ready.
        if (ready && selected == building && building.getAttribute(138) != null) {
            openPlans(building); // a ready workshop's tap opens its plans
            return;
        }
        if (selected != building) {
            select(building, true);
        }
        // A tap that an effect consumed (a collect) opens no popup.
        if (!tap.consumed && openPopup(building)) {
            enterState(POPUP);
        }
    }

    /**
     * The popup for the building's state: construction (speed up with its price), production
     * running (its plan's income, XP and capacity), a trader's round (its takings, the houses it
     * serves), a decoration's bonus, a house's rent. False when the state has none.
     */
    private static boolean openPopup(Actor building) {
        String name = DCmDollars.getString(building.getNameId());
        EventTask timer = building.getAttribute(111);
        GameScreens.clearPanels();
        GameScreens.setPopupItem(building);
        if (building.getBehavior() == 3) {
            // Progress is the time done: the total minus the time left.
            GameScreens.showSpeedUpPanel(name, building.getBuildTime() - building.getBuildTimeLeft(), building.getBuildTime(),
                    building.getSpeedUpPrice());
        } else if (timer != null && !timer.isFinished()) {
            int plan = building.getPlanIndex();
            GameScreens.showTimedPanel(name, timer.getElapsed(), timer.getDuration(), GameScreens.computeIncome(building),
                    GameScreens.getPlanXp(building), GameScreens.computePlanPrice(plan, building.getTier()),
                    building.getBonus(), plan);
        } else if ((timer = building.getAttribute(108)) != null && !timer.isFinished()) {
            TileMap.beginSearch(building, false);
            int houses = TileMap.sumIncome(1, false);
            // The takings shown are the unit price times the houses the search found.
            GameScreens.showCountdownPanel(name, timer.getElapsed(), timer.getDuration(), building.getUnitPrice() * houses,
                    houses);
        } else if (building.getType() == 3) {
            // Integer division: a delta of 250 shows 2.
            GameScreens.showInfoPanel(name, building.getStatDelta() / 100);
        } else if (building.getType() == 4) {
            GameScreens.showTextPanel(name, building.getValue());
        } else {
            return false;
        }
        return true;
    }

    /** The building's popup closes (also InputHandler: its cancel, a tap after it opened). */
    public static void closePopup() {
        toolkitPanel = null;
        GameScreens.setPopupItem(null);
        enterState(MAP);
    }

    /** Finishes the construction for its price (the countdown's reward), or says the money is short. */
    static boolean speedUp(Actor building) {
        int price = building.getSpeedUpPrice();
        if (!canAfford(price)) {
            showMessage(MainGameCanvas.readText(NO_MONEY));
            return false;
        }
        // Paid as a negative award, so the amount shows rising over the building.
        award(building, -price, 137);
        building.clearBuildTimeLeft(0);
        closePopup();
        return true;
    }

    /**
     * Adds XP (a placed building's, a collect's): each level reached shows the level screen (its
     * first step loads at once).
     */
    public static void addXp(int amount) {
        xp += amount;
        boolean up = false;
        // A loop, so one large award can pass several levels: at level 1, 350 XP ends at level 3
        // (level ends 100, 300, 600). The level screen still opens only once.
        while (xp >= getLevelEndXp()) {
            level++;
            up = true;
        }
        refresh();
        // Achievements that a new level opens are promoted only once their table is loaded.
        if (up && GameScreens.isAchievementsLoaded()) {
            GameScreens.promoteAvailable(); // achievements the new level opens
        }
        if (up) {
            GameScreens.setPopupItem(null);
            GameScreens.loadLevelScreenStep(false);
            enterState(LEVEL_SCREEN);
        }
    }

    /** A sub-screen's menu: a box of text lines and action items, centred, over the town. */
    private static TextBox openScreen(int scene, int title, String[] lines, int[] texts, int[] actions, int back) {
        screen = scene;
        // paused stays set after the sub-screen closes; only unpause clears it.
        paused = true;
        world.tick(0); // the town is drawn behind the box once it has been sorted
        backResult = back;
        menu = new TextBox();
        // Rows hold the text lines first, then the action items at lines.length + i.
        menu.init(4, lines.length + texts.length, 1);
        menu.setTitle(MainGameCanvas.readText(title), null, 0);
        menu.setStyle(4);
        for (int i = 0; i < lines.length; i++) {
            menu.setItem(i, 1, lines[i], -1);
        }
        for (int i = 0; i < texts.length; i++) {
            menu.setItem(lines.length + i, 0, MainGameCanvas.readText(texts[i]), actions[i]);
        }
        menu.setSelection(0);
        menu.softKeys[0] = SELECT;
        menu.softKeys[1] = BACK;
        place(menu);
        menu.reset();
        return menu;
    }

    /** Sizes a box to its content at the screen's width less a margin, centred above the soft keys. */
    private static void place(TextBox box) {
        int width = MainGameCanvas.getCanvasWidth() - 16;
        int room = MainGameCanvas.getCanvasHeight() - MainGameCanvas.getBarHeight();
        // On a 240 x 320 canvas with a 40 px bar: width 224, room 280, height at most 264, top
        // (280 - height) / 2.
        int height = box.measureHeight(width, room - 16);
        box.setBounds(8, (room - height) / 2, width, height);
    }

    // the shop, placing a building, roads and lots, the map's taps, the locked regions

    /**
     * States: the shop (53, its staged load then the shop itself) and placing what it sold (28), as
     * MainGameCanvas numbers them; building roads or lots; a region's unlock offer.
     */
    private static final int SHOP = 53, PLACING = 28, ROADS = 5, REGION = 6;
    /**
     * Game.mode while a building is placed (then soft key 11 cancels it, as GameScreens and
     * GameMenus read it), while roads (the bar's second selector) or lots (its third) are built.
     */
    private static final int MODE_PLACING = 2, MODE_ROADS = 4, MODE_LOTS = 3;
    /** Soft-key actions: buy (the shop, a region), place the building, cancel placing it. */
    private static final int BUY = 20, PLACE = 41, CANCEL_PLACING = 11;
    /** The regions' unlock prices (r5, by region), and the unlock offer's texts (file 4). */
    private static final int REGION_PRICES = 328701, REGION_TITLE = 262145, REGION_TEXT = 262146;

    /** The town's handlers: placing a building, roads and lots, taps on the map. */
    static MapController placer;
    private static BuildController builder;
    private static InputHandler taps;
    /** The region whose unlock is offered. */
    private static int offered;

    /** A new town: every region locked. */
    private static void lockRegions() {
        Unlocks.clear();
    }

    /** The town is ready: its handlers, its signs showing their regions' state. */
    private static void startBuilding() {
        placer = new MapController(world);
        builder = new BuildController(world);
        taps = new InputHandler(world);
        BuildController.initDefaults();
        mode = 0;
        showRegions();
    }

    /** Each region sign shows its region open or locked (effect 135 adds or drops 133). */
    private static void showRegions() {
        SpriteList sprites = world.getSprites();
        for (int i = 0; i < sprites.count; i++) {
            if (sprites.items[i].getKind() == 6) {
                sprites.items[i].addComponent(EffectFactory.create(135));
            }
        }
    }

    /** The button bar's first three buttons: the shop, roads, lots. */
    private static boolean openBuildButton(int slot) {
        if (slot == 0) {
            // what is bought appears on the cursor's cell, where the keys take it up (at
            // the map's edges the view does not centre on the cursor)
            MapController.pendingTileX = cursor.getTileX();
            MapController.pendingTileY = cursor.getTileY();
            openShop();
        } else if (slot == 1 || slot == 2) {
            // Slot 1 builds roads and slot 2 lots; builder gets the slot number as its mode.
            mode = slot == 1 ? MODE_ROADS : MODE_LOTS;
            builder.setMode(slot);
            enterState(ROADS);
        } else {
            return false;
        }
        return true;
    }

    /** The shop: it loads a step a frame, then shows its four tabs. */
    private static void openShop() {
        DCmDollars.itemSpriteIds = TileData.readInts(TileData.IMAGES); // the types' images
        GameScreens.initShop();
        GameScreens.commandRequested = false;
        GameScreens.backRequested = false;
        enterState(SHOP);
    }

    /** A key in one of this section's states (false in the others). */
    private static boolean buildKey(int keyCode, int type, int key) {
        boolean select = type == 0 && key == 53;
        // dx and dy are 0 for any type but 0 and 2; '4'/'6' and '2'/'8' give -1/+1.
        int dx = type != 0 && type != 2 ? 0 : key == 52 ? -1 : key == 54 ? 1 : 0;
        int dy = type != 0 && type != 2 ? 0 : key == 50 ? -1 : key == 56 ? 1 : 0;
        if (state == SHOP) {
            if (GameScreens.isShopReady()) {
                GameScreens.handleShopKey(keyCode, type, key);
                GameScreens.checkShortcut(keyCode, type, key);
                shopChoice();
            }
        } else if (state == PLACING) {
            if (type == 3) {
                GameMenus.handleSoftKeyAction(keyCode, type, key);
            } else if (select) {
                placer.handleKeyPress(keyCode, type, key);
            } else if (dx != 0 || dy != 0) {
                // the ghost is taken where the cursor is, the cursor moves, the ghost is let go there
                placer.handleKeyPress(keyCode, 0, key);
                moveView(dx, dy);
                placer.handleKeyPress(keyCode, 1, key);
            }
        } else if (state == ROADS) {
            if (select || type == 3 && keyCode == BUILD) {
                builder.onClick(tap());
            } else if (type == 3 && keyCode == BACK) {
                mode = 0;
                builder.setMode(0);
                enterState(MAP);
            } else if (dx != 0 || dy != 0) {
                moveView(dx, dy);
            }
        } else if (state == REGION) {
            if (select || type == 3 && keyCode == BUY) {
                buyRegion();
            } else if (type == 3 && keyCode == BACK) {
                closeRegion();
            }
        } else {
            return false;
        }
        return true;
    }

    /** A frame of this section's states: the shop's load, its choice, the placing. */
    private static void updateBuild(int delta) {
        // The shop loads one step per frame; its soft keys are set on the frame it becomes ready.
        if (state == SHOP && !GameScreens.isShopReady()) {
            GameScreens.stepShopLoad();
            if (GameScreens.isShopReady()) {
                refreshScreen();
            }
        } else if (state == SHOP) {
            GameScreens.updateShop(delta);
            shopChoice();
        } else if (state == PLACING) {
            int result = placer.update(delta);
            // 4 means the money is short, and placing stays open.
            if (result == 4) {
                showMessage(MainGameCanvas.readText(NO_MONEY));
            } else if (result != 0) {
                mode = 0;
                // placer.update may already have left the state; only a state still PLACING goes
                // back to the map.
                if (state == PLACING) {
                    enterState(MAP);
                }
            }
        }
    }

    /** The shop closes on back; on buy the building chosen goes to the map to be placed. */
    private static void shopChoice() {
        if (GameScreens.backRequested) {
            GameScreens.backRequested = false;
            GameScreens.closeShop();
            // -1 forgets the cell where a bought building would appear.
            MapController.pendingTileX = -1;
            enterState(MAP);
        } else if (GameScreens.commandRequested) {
            GameScreens.commandRequested = false;
            int type = GameScreens.getTabIndexOffset();
            GameScreens.closeShop();
            MapController.cancelPending = false;
            placer.spawnUnit(type);
            mode = MODE_PLACING;
            enterState(PLACING);
        }
    }

    /** Draws this section's states over the town and the HUD. */
    private static void paintBuild(GraphicsContext g) {
        if (state == SHOP) {
            GameScreens.drawShop(g);
        } else if (state == PLACING) {
            placer.paint(g);
        } else if (state == ROADS) {
            builder.render(g);
        } else if (state == REGION) {
            GameScreens.drawPanel(g);
        }
    }

    /** The soft keys of this section's states (false in the others). */
    private static boolean buildSoftKeys() {
        // The left key for each state; -1 marks a state this section does not own.
        int left = state == PLACING ? PLACE : state == ROADS ? BUILD : state == REGION ? BUY : -1;
        if (state == SHOP) {
            MainGameCanvas.resetSoftKeys();
            if (GameScreens.isShopReady()) {
                GameScreens.updateShopSoftKeys();
            }
            return true;
        } else if (left == -1) {
            return false;
        }
        MainGameCanvas.resetSoftKeys();
        MainGameCanvas.setSoftKeyAction(left, 1);
        // Placing cancels with its own action (11), which GameScreens and GameMenus read.
        MainGameCanvas.setSoftKeyAction(state == PLACING ? CANCEL_PLACING : BACK, 3);
        return true;
    }

    /** Back to the map from this section's states: a building being placed is dropped (unpaid). */
    private static void leaveBuild() {
        // Leaving placing drops the ghost unpaid; leaving an offer locks the region again.
        if (state == PLACING) {
            placer.clearSelection();
        }
        if (state == REGION) {
            Unlocks.setState(offered, Unlocks.LOCKED);
        }
        mode = 0;
    }

    /** A tap (InputEvent 1101) where the view cursor is, as a pointer would make it. */
    private static InputEvent tap() {
        InputEvent event = new InputEvent();
        event.setType(1101);
        event.setPosition(PointerCursor.getX(), PointerCursor.getY());
        return event;
    }

    /** No building under the cursor: the tap goes to the map (a region sign, a free lot). */
    private static void tapMap() {
        taps.handleEvent(tap(), false);
    }

    private static int regionPrice(int region) {
        // Region numbers start at 40, so region 42 reads price index 2.
        return TileData.readInts(REGION_PRICES)[region - 40];
    }

    /** The offered region is bought: paid over its sign, opened, its sign shows it. */
    private static void buyRegion() {
        // The price is checked before anything is paid.
        int region = offered;
        int price = regionPrice(region);
        if (!canAfford(price)) {
            showMessage(MainGameCanvas.readText(NO_MONEY));
            return;
        }
        SpriteList sprites = world.getSprites();
        for (int i = 0; i < sprites.count; i++) {
            if (sprites.items[i].getKind() == 6 && Unlocks.regionOf(sprites.items[i].getOwnerId()) == region) {
                award(sprites.items[i], -price, 137);
            }
        }
        Unlocks.setState(region, Unlocks.OPEN);
        showRegions();
        enterState(MAP);
    }

    private static void closeRegion() {
        Unlocks.setState(offered, Unlocks.LOCKED);
        enterState(MAP);
    }

    /** The regions in the save (after money, level and XP): their count, then whether each is open. */
    private static void writeRegions(DataStream stream) {
        int count = TileData.regions.length;
        // The count is one byte, then one boolean per region in order from 40; readRegions reads
        // the same layout.
        stream.writeByte(count);
        for (int i = 0; i < count; i++) {
            stream.writeBoolean(Unlocks.isUnlocked(40 + i));
        }
    }

    private static void readRegions(DataStream stream) {
        // Every region is locked first, so regions beyond the saved count stay locked.
        Unlocks.clear();
        // count is read once, as a signed byte.
        for (int i = 0, count = stream.readByte(); i < count; i++) {
            Unlocks.setState(40 + i, stream.readBoolean() ? Unlocks.OPEN : Unlocks.LOCKED);
        }
    }

    // production plans, achievements, the town's worth

    /**
     * States: the plan screen loading (51, a step a frame) and shown (29), the town's worth
     * loading (52) and shown (30), as MainGameCanvas numbers them; the achievements.
     */
    private static final int PLANS_LOADING = 51, PLANS = 29, SUMMARY_LOADING = 52, SUMMARY = 30, ACHIEVEMENTS = 9;
    /**
     * Scene table actions: the town's worth (scene 26, from the pause menu) and what it returns
     * when it is left (the pause menu again); the pause menu's item (the summary's title).
     */
    private static final int TOWN_VALUE = 35, BACK_TO_PAUSE = 3, VALUE_TEXT = 65564;

    /** The workshop the plan screen is open for. */
    private static Actor planned;

    /** A ready workshop was selected: its plan screen loads, then shows its plans' figures. */
    private static void openPlans(Actor building) {
        planned = building;
        GameScreens.clearScrollFlags(); // another screen's scroll arrows (the shop's) are not this one's
        GameScreens.commandRequested = false;
        GameScreens.backRequested = false;
        GameScreens.initPlanScreen();
        enterState(PLANS_LOADING);
    }

    /**
     * The plan shown is chosen: its price is paid over the workshop, which starts producing (its
     * timer, effect 111, runs the plan's time; collecting pays the plan's income and XP).
     */
    private static void choosePlan() {
        GameScreens.commandRequested = false;
        int plan = GameScreens.getSelectedPlan();
        int price = GameScreens.computePlanPrice(plan, planned.getTier());
        // When money is short nothing is paid or started, and the plan screen stays open.
        if (!canAfford(price)) {
            showMessage(MainGameCanvas.readText(NO_MONEY));
            return;
        }
        award(planned, -price, 137);
        // The ready effect stops before the production timer starts, so a ready check no longer
        // finds 138.
        planned.stopComponent(138);
        planned.setPlanIndex(plan);
        planned.addComponent(EffectFactory.create(111)).setDuration(GameScreens.getPlanTime(planned));
        closePlans();
    }

    private static void closePlans() {
        GameScreens.backRequested = false;
        GameScreens.closePlanScreen();
        planned = null;
        enterState(MAP);
    }

    /** The achievements: claimable cards first, then the active ones, then the locked ones. */
    private static void openAchievements() {
        GameScreens.clearScrollFlags();
        GameScreens.rebuildAchievementList();
        GameScreens.setAchievementScreen(0);
        enterState(ACHIEVEMENTS);
    }

    /** The town's worth: its cash, buildings, lots and decorations (loads a step a frame). */
    private static void openTownValue() {
        GameScreens.initSummary(world);
        enterState(SUMMARY_LOADING);
    }

    private static void closeTownValue() {
        GameScreens.closeSummary();
        enterState(MAP);
        // From scene 26 the summary hands back BACK_TO_PAUSE through update's result.
        if (screen == 26) {
            result = BACK_TO_PAUSE;
        }
    }

    /** The achievements in the save (GameScreens' layout); their cards are made again from it. */
    private static void readAchievements(DataStream stream) {
        GameScreens.resetAchievements();
        GameScreens.readState(stream);
    }

    /** Scene 26: the town's worth over the paused town; its result is the scene table's action. */
    private static int updateSummaryScene(int delta) {
        updateTownScreens(delta);
        int next = result;
        result = 0;
        return next;
    }

    /**
     * A frame of this section's states: the loads, a plan chosen or the plan screen left, the
     * achievements' screen. The alert shows while a reward waits to be claimed.
     */
    private static void updateTownScreens(int delta) {
        if (state == PLANS_LOADING) {
            // The plan figures are filled in for the workshop only once the screen is ready.
            GameScreens.ensurePlanScreen();
            if (GameScreens.isPlanScreenReady()) {
                GameScreens.refreshPlanNumbers(planned);
                enterState(PLANS);
            }
        } else if (state == PLANS) {
            GameScreens.updatePlanScreen(delta);
            if (GameScreens.backRequested) {
                closePlans();
            } else if (GameScreens.commandRequested) {
                choosePlan();
            }
        } else if (state == ACHIEVEMENTS) {
            GameScreens.updateAchievements(delta);
        } else if (state == SUMMARY_LOADING) {
            GameScreens.updateSummary(world);
            if (GameScreens.isSummaryReady()) {
                enterState(SUMMARY);
            }
        }
        // The alert is toggled only when its wanted state changes.
        boolean waiting = GameScreens.isAchievementsLoaded() && GameScreens.hasPendingUnlock();
        if (waiting != GameScreens.isAlertVisible()) {
            GameScreens.showAlert(waiting);
        }
    }

    /**
     * Draws this section's screens on the menus' background, as the level screen stands on its
     * colour (with a message box over them); false in the other states.
     */
    private static boolean paintTownScreens(GraphicsContext g) {
        // Only the shown screens get the background; the loading states draw nothing here but
        // still hide the HUD.
        if (state == PLANS || state == ACHIEVEMENTS || state == SUMMARY) {
            MainGameCanvas.drawBackground(g.getGraphics(), screen);
        }
        if (state == PLANS) {
            GameScreens.drawPlanScreen(g);
        } else if (state == ACHIEVEMENTS) {
            GameScreens.drawAchievements(g);
        } else if (state == SUMMARY) {
            GameScreens.drawSummary(g);
        } else if (state != PLANS_LOADING && state != SUMMARY_LOADING) {
            return false;
        }
        if (dialog != null) {
            dialog.draw(g.getGraphics());
        }
        return true;
    }

    /**
     * Keys of this section's states (false in the others): the plan screen browses with 4/6 and
     * chooses with its left soft key or 5; the achievements' screen takes its own keys, back
     * leaves its list; any key leaves the town's worth.
     */
    private static boolean townScreenKey(int keyCode, int type, int key) {
        if (state == PLANS) {
            GameScreens.handlePlanKey(keyCode, type, key);
            GameScreens.checkShortcut(keyCode, type, key);
        } else if (state == ACHIEVEMENTS) {
            // Back leaves only from the list (screen 0); on other achievement screens the screen
            // handles it.
            if (type == 3 && keyCode == BACK && GameScreens.getAchievementScreen() == 0) {
                enterState(MAP);
            } else {
                GameScreens.handleAchievementKey(keyCode, type, key);
            }
        } else if (state == SUMMARY) {
            // Any soft key or a '5' press closes the summary.
            if (type == 3 || type == 0 && key == 53) {
                closeTownValue();
            }
        } else {
            // The loading states take every key.
            return state == PLANS_LOADING || state == SUMMARY_LOADING;
        }
        return true;
    }

    /** The soft keys of this section's states (false in the others). */
    private static boolean townScreenSoftKeys() {
        if (state == ACHIEVEMENTS) {
            GameScreens.updateSoftKeys();
            return true;
        } else if (state != PLANS && state != SUMMARY && state != PLANS_LOADING && state != SUMMARY_LOADING) {
            return false;
        }
        MainGameCanvas.resetSoftKeys();
        if (state == PLANS) {
            MainGameCanvas.setSoftKeyAction(SELECT, 1);
        }
        if (state == PLANS || state == SUMMARY) {
            MainGameCanvas.setSoftKeyAction(BACK, 3);
        }
        return true;
    }

    // the tutorial on the first game (TutorialController)

    /**
     * Bytes of the tutorial's state in the save (TutorialController.saveState: its state and its four
     * flags); its area's roads and lots (r5); the types it asks the player to place: the workshop
     * and the decoration.
     */
    private static final int TUTORIAL_STATE = 5, TUTORIAL_ROADS = 328710, TUTORIAL_LOTS = 328711, TUTORIAL_WORKSHOP = 0, TUTORIAL_DECORATION = 27;

    /** The tutorial's state read from the saved town, applied once the town is set up. */
    private static byte[] savedTutorial;

    /**
     * The town is set up: a saved town's tutorial goes on from its save; a new town runs it from
     * its start (with its area's roads and lots laid) unless it has run once already; else the
     * game is in free play (TutorialController state 30).
     */
    private static void startTutorial() {
        // savedTutorial is consumed here; a later set-up starts without it.
        byte[] saved = savedTutorial;
        savedTutorial = null;
        TutorialController.reset();
        TileHighlight.clear();
        // No save, and the tutorial has already run: free play at once, with all bar buttons on.
        if (saved == null && tutorialDone) {
            TutorialController.state = 30;
            Dialogs.setControlsEnabled(true, true, true, true, true);
            return;
        }
        // The tutorial's level and cursor are set up unless the save says it finished (30).
        if (saved == null || saved[0] != 30) {
            TutorialController.loadLevel(world);
            TutorialController.createCursor();
        }
        if (saved != null) {
            TutorialController.loadState(DataStream.wrap(saved, 0, saved.length));
            return;
        }
        // Cells come as x, y pairs.
        int[] cells = TileData.readInts(TUTORIAL_ROADS);
        for (int i = 0; i < cells.length; i += 2) {
            TileMap.placeRoad(cells[i], cells[i + 1]);
        }
        cells = TileData.readInts(TUTORIAL_LOTS);
        for (int i = 0; i < cells.length; i += 2) {
            TileMap.addLot(cells[i], cells[i + 1]);
        }
        TutorialController.setState((byte) 2, true);
    }

    /** A frame of the running tutorial: its box opens, its highlight blinks, it follows the play. */
    private static void updateTutorial(int delta) {
        if (!TutorialController.isDone()) {
            Dialogs.update(delta);
            TileHighlight.update(delta);
            followTutorial();
            TutorialController.update(delta);
        }
    }

    /**
     * What the player did, as the tutorial's steps wait for it (one change a frame): the shop opened
     * and closed (from step 9 for the workshop, from step 22 for the decoration: a purchase goes on to placing,
     * event 4, the wrong item is dropped unpaid and counts as none, event 3), the lots or roads
     * chosen in the bar (steps 7, 14) and left, the placing ended without the step's item (event
     * 2; from step 23/24, 3), the workshop's speed-up popup (17) and its plan screen left (the
     * "plans", opened in step 19 by nextMode), the guide selected (4), the workshop collected (27).
     */
    private static void followTutorial() {
        byte step = TutorialController.getState();
        Actor workshop = TutorialController.getWorkshop();
        boolean overlay = TutorialController.getWorkshopShopVisible() || TutorialController.getDecorationShopVisible();
        // Only one branch runs per frame, so each reaction waits for its own frame.
        if ((step == 9 || step == 22) && state == SHOP) {
            if (step == 9) {
                TutorialController.showWorkshopShop();
            } else {
                TutorialController.showDecorationShop();
            }
        } else if (overlay && state != SHOP) {
            boolean bought = state == PLACING;
            int wanted = TutorialController.getWorkshopShopVisible() ? TUTORIAL_WORKSHOP : TUTORIAL_DECORATION;
            if (TutorialController.getWorkshopShopVisible()) {
                TutorialController.hideWorkshopShop();
            } else {
                TutorialController.hideDecorationShop();
            }
            // The wrong item is dropped unpaid by clearInput and counts as not bought.
            if (bought && placer.getSelectedUnit().getOwnerId() != wanted) {
                clearInput();
                bought = false;
            }
            // A purchase is reported (event 4) only from step 10; a non-purchase always reports
            // event 3.
            if (!bought || TutorialController.getState() == 10) {
                TutorialController.handleEvent(bought ? 4 : 3);
            }
        } else if (state == ROADS && (step == 6 && mode == MODE_LOTS || step == 13 && mode == MODE_ROADS)) {
            TutorialController.setState((byte) (step + 1), true);
        } else if ((step == 7 || step == 14) && state != ROADS) {
            TutorialController.restartStep(false);
        } else if ((step == 11 || step == 25) && state != PLACING) {
            TutorialController.handleEvent(2);
        } else if ((step == 23 || step == 24) && state != PLACING) {
            TutorialController.handleEvent(3);
        } else if (step == 16 && state == POPUP && selected == workshop) {
            TutorialController.goNext();
        } else if (step == 17 && state != POPUP) {
            TutorialController.retry();
        } else if (TutorialController.getPlansVisible() && state != PLANS_LOADING && state != PLANS) {
            TutorialController.hidePlans();
            if (workshop.getAttribute(111) != null) {
                TutorialController.completeAction();
            } else {
                TutorialController.restartStep(false);
            }
        } else if (step == 4 && selected != null && selected == TutorialController.getGuide()) {
            TutorialController.onSpriteEvent(selected);
        } else if (step == 27 && workshop.getAttribute(139) == null) {
            TutorialController.completeStep();
        }
    }

    /** The tutorial's pictures over the play (its box is the dialog drawn after them). */
    private static void paintTutorial(GraphicsContext g) {
        if (!TutorialController.isDone()) {
            TutorialController.render(g);
        }
    }

    /**
     * Keys while the tutorial runs go to it too. Its message box takes them: OK or 5 go on (the
     * tutorial reads them), the back key pauses. Other keys play on. While placing in step 23, the
     * first move leaves the placing panel for the spot: step 24, and at once 25 (event 4).
     */
    private static boolean tutorialKey(int keyCode, int type, int key) {
        if (TutorialController.isDone()) {
            return false;
        }
        TutorialController.handleInput(keyCode, type, key);
        // Only the tutorial's own box takes keys; otherwise they go on to play.
        if (dialog == null || dialog != Dialogs.getBox()) {
            // On the first move key while placing, step 23 goes to 24, and event 4 then moves on
            // to 25.
            if (TutorialController.getState() == 23 && state == PLACING && (type == 0 || type == 2)
                    && (key == 50 || key == 52 || key == 54 || key == 56)) {
                TutorialController.setState((byte) 24, true);
                TutorialController.handleEvent(4);
            }
            return false;
        }
        // Back under the tutorial's box asks the caller to pause.
        if (type == 3 && keyCode == BACK) {
            result = 2;
        }
        return true;
    }

    /** The soft keys under the tutorial's message: OK goes on, back pauses (false without it). */
    private static boolean tutorialSoftKeys() {
        if (dialog == null || dialog != Dialogs.getBox()) {
            return false;
        }
        MainGameCanvas.resetSoftKeys();
        MainGameCanvas.setSoftKeyAction(OK, 1);
        MainGameCanvas.setSoftKeyAction(BACK, 3);
        return true;
    }

    /** The pause menu opens: the tutorial's message closes (it shows again when play goes on). */
    private static void closeTutorialBox() {
        if (dialog != null && dialog == Dialogs.getBox()) {
            Dialogs.reset();
        }
    }

    /** Play (re)entered: the step under way starts again with its message. */
    private static void restartTutorialStep() {
        if (!TutorialController.isDone() && TutorialController.restartStep(true)) {
            TutorialController.restartStep(false);
        }
    }

    /**
     * The tutorial in the save. Saved in its hint (state 1) it goes on after the step just done;
     * with the shop or plan screen over it (-1), at that step's start.
     */
    private static void writeTutorial(DataStream stream) {
        byte[] bytes = TutorialController.saveState(DataStream.create()).toByteArray();
        // -1 is saved as the step before the shop or plans opened: 8 for the workshop shop (step
        // 9), 21 for the decoration shop (22), 18 for the plans (19).
        if (bytes[0] == -1) {
            bytes[0] = (byte) (TutorialController.getWorkshopShopVisible() ? 8 : TutorialController.getDecorationShopVisible() ? 21 : 18);
        } else if (bytes[0] == 1) {
            // 1 is saved as the step after the one done, from nextStep.
            bytes[0] = nextStep(TutorialController.getPreviousState());
        }
        stream.write(bytes);
    }

    /** The tutorial's state read back is kept until the town is set up (startTutorial). */
    private static void readTutorial(DataStream stream) {
        // Exactly TUTORIAL_STATE (5) bytes; saveState must write that many or the stream goes out
        // of step.
        savedTutorial = new byte[TUTORIAL_STATE];
        stream.readFully(savedTutorial);
    }

    /** The step after the one done, as the hint of state 1 goes on (a saved 28 loads as the end, 30). */
    private static byte nextStep(byte done) {
        // Pairs of {last step, next step}: the first pair whose step is not below done gives the
        // next step. Done 9 passes 4 and 7 and gives 12; anything above 25 gives 28.
        int[] after = {4, 5, 7, 8, 11, 12, 14, 15, 17, 18, 20, 21, 25, 26, 27, 28};
        int i = 0;
        // i stops at the last pair, so a done beyond every step still gives 28.
        while (i < after.length - 2 && done > after[i]) {
            i += 2;
        }
        return (byte) after[i + 1];
    }

    /** The message box shown is this one. */
    static boolean isShowing(TextBox box) {
        return dialog == box;
    }

    /** A building bought is being placed. */
    static boolean isPlacing() {
        return state == PLACING;
    }

    /** Roads and lots may be built only on these tiles (null: anywhere); BuildController outlines them. */
    static void setBuildTiles(int[] cols, int[] rows) {
        builder.setTileData(cols, rows);
    }

    /** The tiles a building being placed is outlined on (null: none); in step 25 it may go only there. */
    static void setPlacingTiles(int[] cols, int[] rows) {
        placer.setHighlight(cols, rows);
    }
}
