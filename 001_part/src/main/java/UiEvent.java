/**
 * A UI event with the world scene it comes from (GameMenus.processAdEvent).
 */
public final class UiEvent {
    private TileMapScene source;

    public TileMapScene getSource() {
        return source;
    }
}
