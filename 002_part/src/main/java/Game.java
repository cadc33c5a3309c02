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

    public int update(int delta) {
        return 0; // unfinished
    }

    public void paint(GraphicsContext g) {
        // unfinished
    }

    public void keyEvent(int keyCode, int type, int key) {
        // unfinished
    }

    public void prepareLoad() {
        // unfinished
    }

    public void load(boolean resume) {
        // unfinished
    }

    public void loadStep() {
        // unfinished
    }

    public DataStream save(DataStream stream) {
        return stream; // unfinished
    }

    public void restore(DataStream stream) {
        // unfinished
    }

    public void restart() {
        // unfinished
    }

    public void enter() {
        // unfinished
    }

    public void openMenu(boolean menuReady) {
        // unfinished
    }

    public void openSummary() {
        // unfinished
    }

    public void openPause() {
        // unfinished
    }

    public void openResults() {
        // unfinished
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

    public static void nextMode() {
        // unfinished
    }

    public static void clearInput() {
        // unfinished
    }

    public static boolean isInProgress() {
        return false; // unfinished
    }

    public static boolean isStarted() {
        return started;
    }

    public static void start() {
        // unfinished
    }

    public static void quit() {
        // unfinished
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

    public static boolean isLoaded() {
        return loaded;
    }

    public static int getLoadSteps() {
        return 0; // unfinished
    }

    public static int getExtraSteps() {
        return 0; // unfinished
    }

    public static void resetLevel() {
        // unfinished
    }

    public static void resetScore() {
        // unfinished
    }

    public static void resetProgress() {
        // unfinished
    }

    public static void useSavedGame() {
        // unfinished
    }

    public static void clearSavedGame() {
        // unfinished
    }

    public static DataStream writeState(DataStream stream) {
        return stream; // unfinished
    }

    public static DataStream readState(DataStream stream) {
        return stream; // unfinished
    }

    // ---- money, level, XP ----

    public static int getMoney() {
        return money;
    }

    public static void addMoney(int amount) {
        money += amount;
    }

    public static int getLevel() {
        return level;
    }

    public static int getXp() {
        return xp;
    }

    public static int getLevelStartXp() {
        return 0; // unfinished
    }

    public static int getLevelEndXp() {
        return 0; // unfinished
    }

    public static void award(Actor actor, int amount, int effect) {
        // unfinished
    }

    public static String getFarmName() {
        return null; // unfinished
    }

    public static int getPlotUpkeep() {
        return 0; // unfinished
    }

    // ---- device ----

    public static boolean hasTouch() {
        return false; // unfinished
    }

    public static boolean isLandscape() {
        return false; // unfinished
    }

    public static int getPlatformId() {
        return 0; // unfinished
    }

    public static boolean isBoosted() {
        return false; // unfinished
    }

    // ---- world ----

    public static Actor getPlayer() {
        return null; // unfinished
    }

    public static Actor getActiveSprite() {
        return null; // unfinished
    }

    public static Actor getFocusTarget() {
        return null; // unfinished
    }

    public static boolean isSelecting() {
        return false; // unfinished
    }

    public static void select(Actor actor, boolean flag) {
        // unfinished
    }

    public static void sendMessage(int msg, Actor actor) {
        // unfinished
    }

    public static boolean isSpecialVisible() {
        return false; // unfinished
    }

    public static void paintLayer(GraphicsContext g) {
        // unfinished
    }

    public static void refresh() {
        // unfinished
    }

    // ---- HUD and dialogs ----

    public static boolean isHudAnimated() {
        return false; // unfinished
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int innerWidth, int innerHeight) {
        // unfinished
    }

    public static boolean isDialogOpen() {
        return false; // unfinished
    }

    public static void resetDialog() {
        // unfinished
    }

    public static TextBox showMessage(String title, String text, String button, boolean wait, boolean keep) {
        return null; // unfinished
    }

    public static void closeDialog() {
        // unfinished
    }

    public static void refreshScreen() {
        // unfinished
    }

    // used by tutorial

    private static boolean tutorialDone;

    /** A plain message box: why a building cannot be placed (003 GameMode, 001 MessageBox). */
    public static void showMessage(String text) {
        // unfinished
    }

    public static void setTutorialDone(boolean done) {
        tutorialDone = done;
    }

    /** Turns the building countdowns on (003 CommandDispatcher command 139, the first time). */
    public static void setTimerEnabled(boolean enabled) {
        timerEnabled = enabled;
    }

    /** The time of the current update step (003 CommandDispatcher: an effect lasts at least this). */
    public static int getElapsed() {
        return 0; // unfinished
    }

    // used by map

    /** TileMapScene's event sink: the world reports actor events (spawned, touched ...) here. */
    public void dispatch(int msg, Actor actor) {
        sendMessage(msg, actor);
    }

    /** The stat (bonus) a building starts from before nearby buildings add theirs (001 TileMap). */
    public static int getStartStat() {
        return 0; // unfinished
    }

    // used by toolkit

    /** Set while an info dialog over a building is open (001 InputHandler). */
    public static boolean dialogOpen;

    public static void setMoney(int value) {
        money = value;
    }

    public static boolean canAfford(int cost) {
        return money >= cost;
    }

    /** Adds the XP a placed building gives. */
    public static void addXp(int amount) {
        // unfinished
    }

    /** Opens the unlock menu of the region behind sign index. */
    public static void openRegionMenu(int index) {
        // unfinished
    }

    public static void showPanel(Panel panel, Actor building, int value, int id) {
        // unfinished
    }

    public static void closePanel(Actor building, boolean animate) {
        // unfinished
    }

    public static void clearPanel() {
        // unfinished
    }

    /** A free lot was tapped: the next building is placed on it. */
    public static void setTileSelected(boolean selected) {
        // unfinished
    }

    public static void beginPopup() {
        // unfinished
    }

    public static void setPlacing(boolean placing) {
        // unfinished
    }

    // used by entities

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

    /** A world effect (1: a collect) shown over the actor (002 EventTask Effects.spawn). */
    public static void showEffect(int id, Actor actor) {
        // unfinished
    }
}
