/**
 * The dialog box's skip option: whether the player may skip the message shown.
 */
public final class Dialog2 {
    public static boolean allowSkip = true;
}
