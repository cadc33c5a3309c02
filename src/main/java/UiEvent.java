/**
 * A UI event with the world scene it comes from (GameMenus.loadSummary).
 */
public final class UiEvent {
    /**
     * Stored as given; a null source is accepted and returned.
     */
    private final TileMapScene source;

    public UiEvent(TileMapScene source) {
        this.source = source;
    }

    public TileMapScene getSource() {
        return source;
    }
}
