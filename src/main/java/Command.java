/**
 * An action a widget reports from getAction: its id, or NONE (toolkit).
 */
public final class Command {
    /**
     * A single shared instance with id -1.
     */
    public static final Command NONE = new Command(-1);

    private final int id;

    public Command(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
