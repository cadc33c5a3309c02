/**
 * Fixed numbers of the tutorial map.
 */
public final class Constants {
    /**
     * Subtracted from the tutorial's map columns so they compare with event columns: the town's
     * map puts the tutorial's area 28 columns west of where the tutorial numbers it (the guide's
     * tiles 15-18, the workshop at 20, the decoration at 19; data/res/tutorial.txt).
     */
    public static final int columnOffset = 28;
}
