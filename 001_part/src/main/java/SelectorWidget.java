/**
 * A bottom-row button that switches between two commands (primary and secondary id) (001 toolkit).
 */
public final class SelectorWidget extends ImageWidget {
    int primaryId;
    int secondaryId;
    boolean keepAspect;

    public SelectorWidget(Sprite image) {
        super(image);
    }

    public void refresh() {
        // unfinished
    }
}
