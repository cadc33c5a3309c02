/**
 * The figures of a building shown in its upgrade popup.
 */
public final class EntityStats {

    public static int getUpgradeCost(Actor building) {
        return 0; // unfinished
    }

    public static int getIncome(Actor building) {
        return 0; // unfinished
    }

    public static int getCapacity(Actor building) {
        return 0; // unfinished
    }

    public static int getUpgradeTime(Actor building) {
        return 0; // unfinished
    }
}
