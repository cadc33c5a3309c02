/**
 * The figures of a producing building shown in its popup (InputHandler's), reckoned as the
 * program's popup does (GameScreens' plan and tier tables, for the plan the building runs).
 */
public final class EntityStats {

    /** The price of a run of its plan. */
    public static int getPlanCost(Actor building) {
        // Every figure is computed on each call; nothing here is cached.
        return GameScreens.computePlanPrice(building.getPlanIndex(), building.getTier());
    }

    /** What a run of its plan pays, its bonus included. */
    public static int getIncome(Actor building) {
        return GameScreens.computeIncome(building);
    }

    /** Units the building holds. */
    public static int getCapacity(Actor building) {
        // Capacity is the building's current total.
        return building.getTotal();
    }

    /** Milliseconds a run of its plan takes. */
    public static int getPlanTime(Actor building) {
        return GameScreens.getPlanTime(building);
    }
}
