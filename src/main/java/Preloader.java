/**
 * The game data preloading done during the splash group: the splash group's load steps after
 * its own three run Game.loadStep (the town's templates) until the preload is over.
 */
public final class Preloader {
    /** The preload is over: no template steps are left. */
    public static boolean isReady() {
        // Only exactly zero means ready. Game's count of template steps left is read fresh on each
        // call, so nothing is cached here.
        return Game.getExtraSteps() == 0;
    }

    /**
     * The splash group's load was interrupted and starts again. Nothing is undone: Game keeps
     * the preload's progress, and the new load counts only the steps left (Game.getExtraSteps).
     */
    public static void reset() {
    }
}
