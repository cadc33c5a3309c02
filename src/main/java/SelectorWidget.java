/**
 * A bottom-row button that switches between two commands (toolkit): the button of the mode in
 * use (modeActive, set for the saved tab) is shown selected and sends its secondary id (leave the
 * mode); the others send their primary id (enter it).
 */
public final class SelectorWidget extends ImageWidget {
    int primaryId;
    int secondaryId;
    boolean modeActive;

    public SelectorWidget(Sprite image) {
        super(image);
    }

    /** Takes the command and the selected look from the mode state. */
    public void refresh() {
        commandId = modeActive ? secondaryId : primaryId;
        setSelected(modeActive);
    }

    public Command getAction(int elapsed) {
        // The command is recomputed on every poll, so a change to modeActive takes effect without
        // a separate refresh call.
        refresh();
        return super.getAction(elapsed);
    }
}
