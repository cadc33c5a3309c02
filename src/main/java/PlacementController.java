public class PlacementController {
    private TileMapScene owner;
    private Actor currentPiece;
    private HighlightRenderer highlighter;
    private WorldCamera viewport;
    private int tileWidth;
    private int tileHeight;
    private EventTask rangeTint;
    /** Set by key input; makes the next update() try to place the current piece. */
    public static boolean placeRequested = false;
    /**
     * Pending tile (grid) position for the next beginPlacing call.
     * If pendingX is not -1 the piece is placed at this tile coordinate instead of the screen centre.
     */
    public static int pendingX = -1, pendingY = 0;

    private int snapStepX; // grid snap step (x)
    private int snapStepY; // grid snap step (y)

    public PlacementController(TileMapScene owner) {
        this.owner = owner;
        this.viewport = owner.getViewport();

        this.tileWidth = 16;
        this.tileHeight = 16;

        // Cache the tint effect of the pieces in range
        this.rangeTint = EffectFactory.create(125);
        
        // Both snap steps are later used as % divisors, so they must not truncate to zero.
        snapStepX = (int) WorldCamera.fixedX(tileWidth);
        snapStepY = (int) WorldCamera.fixedY(tileHeight);
        // Initialize highlighter with tile dims.
        highlighter = new HighlightRenderer(tileWidth, tileHeight);
    }

    public final void alignToView(WorldCamera view) {
        final Actor cur = currentPiece;
        if (cur == null) return;

        int mouseX = PointerCursor.getX();
        int mouseY = PointerCursor.getY();
        final int tw = tileWidth;
        final int th = tileHeight;
        final int screenWidth = MainGameCanvas.getCanvasWidth();
        final int screenHeight = MainGameCanvas.getCanvasHeight();
        final int doubleTw = tw << 1;
        final int doubleTh = th << 1;
        // Keeps the pointer two tiles from each edge: with 16-pixel tiles on an 800-wide screen x
        // stays in [32, 768].
        int clampedX = Math.min(Math.max(mouseX, doubleTw), screenWidth - doubleTw);
        int clampedY = Math.min(Math.max(mouseY, doubleTh), screenHeight - doubleTh);

        float worldX = view.toViewX(clampedX);
        float worldY = view.toViewY(clampedY);

        // center piece on the mouse
        float pieceLeft = worldX - ((cur.getWidth() * tw - tw) >> 1);
        float pieceTop = worldY - ((cur.getHeight() * th - th) >> 1);

        // snap to grid using truncation & mod
        float snappedX = pieceLeft - (((int) pieceLeft) % this.snapStepX);
        float snappedY = pieceTop  - (((int) pieceTop) % this.snapStepY);

        cur.setPosition(snappedX, snappedY);
    }

    /**
     * Returns 1 when placed, 2 when cancelled or outside the outline, 4 when the money does not
     * cover the price, and 0 otherwise.
     */
    public int update(int dt) {

        final Actor cur = currentPiece;
        if (cur == null) return 0;

        if (cur.getMargin() > 0) {
            TileMap.beginSearch(cur, false);
            // Tint the movable, not held pieces returned by the board
            Actor found;
            // Drains every piece the board reports, tinting only the movable, not held ones.
            while ((found = TileMap.nextTileOfType(1)) != null) {
                if (found.isMovable() && !found.isIdle()) {
                    found.addComponent(rangeTint);
                }
            }
        }

        // Keep piece state in sync
        cur.update(dt);

        // Read place input.
        if (placeRequested || GameScreens.commandRequested) {
                GameScreens.commandRequested = false;
                placeRequested = false;
                if (isPlacementValid()) {
                    // Extra case: if the tutorial state shows an outline, check to see if
                    // the piece is within acceptable space.
                    if (TutorialController.getState() == 25) {
                       // The grid x and y are checked against the outline only while the
                       // highlighter is active.
                       int tileX = cur.getTileX();
                       int tileY = cur.getTileY();
                       if (highlighter.isEnabled()) {
                           boolean fits = highlighter.contains(tileX, tileY);
                           if (!fits) {
                               cancel();
                               return 2;
                           }
                       }
                    }
                    // Check that the money covers the piece's price
                    if (Game.canAfford(cur.getValue())) {
                        TileMap.placeEntity(cur, true);
                        cur.startCountdown();
                        cur.updateScreen(owner.getViewport());
                        Game.award(cur, -cur.getValue(), 137);
                        Game.award(cur, cur.getGainAmount(), 136);
                        Game.addXp(cur.getGainAmount());
                        // The piece is detached first so setCurrentPiece notifies it (131) before
                        // it is handed to the owner; the local cur stays usable afterwards.
                        setCurrentPiece(null);
                        owner.addSprite(cur);
                        TutorialController.onSpriteEvent(cur);
                        GameScreens.onBuildingPlaced(cur);
                        Game.clearInput();
                        return 1;
                    }
                    return 4; // Not enough money
                }
                // Placement is not valid: tell the player why.
                if (TutorialController.isDone()) {
                    int kind = currentPiece.getType();
                    String message;
                    if (kind == 3) {
                        message = GameScreens.getString(204);
                    } else {
                        // Is the piece inside the grid with at least one free cell?
                        boolean partlyFree = false;
                        final int gx = currentPiece.getTileX();
                        final int gw = currentPiece.getWidth();
                        if (gx >= 0 && gx + gw <= TileMap.tileStates.length) {
                            final int gy = currentPiece.getTileY();
                            final int gh = currentPiece.getHeight();
                            if (gy >= 0 && gy + gh <= TileMap.tileStates[0].length) {
                                outer:
                                for (int x = gx; x < gx + gw; x++) {
                                    for (int y = gy; y < gy + gh; y++) {
                                        if (!TileMap.isOccupied(currentPiece, x, y)) {
                                            partlyFree = true;
                                            break outer;
                                        }
                                    }
                                }
                            }
                        }
                        message = GameScreens.formatMessage(  partlyFree ? GameScreens.getString(202) : GameScreens.getString(203), 
                                new String[] { "" + currentPiece.getWidth(),
                                               "" + currentPiece.getHeight() });
                    }

                    Game.showMessage(message);
                } else {
                    // Proceed according to the tutorial state.
                    switch (TutorialController.getState()) {
                        case 11:
                            TutorialController.setState((byte) 8, true);
                            break;
                        case 25:
                            TutorialController.setState((byte) 21, true);
                            break;
                        default:
                            break;
                    }
                }
                return 0;
        }

        // Cancel request
        if (GameScreens.modeCommandRequested) {
            GameScreens.modeCommandRequested = false;
            cancel();
            return 2;
        }

        return 0;
    }

    // verify footprint inside grid and not blocked
    protected boolean isPlacementValid() {
        // No null check; callers must ensure a current piece exists, as update and draw do.
        // TileMap.tileStates is indexed [x][y] and must have at least one column.
        final Actor cur = currentPiece;
        final int gx = cur.getTileX();
        final int width = cur.getWidth();
        // With gx 10, width 3 and 12 columns, 13 > 12 rejects the piece.
        if (gx < 0 || gx + width > TileMap.tileStates.length) {
            return false;
        }
        final int gy = cur.getTileY();
        final int height = cur.getHeight();
        if (gy < 0 || gy + height > TileMap.tileStates[0].length) {
            return false;
        }
        for (int x = gx; x < gx + width; x++) {
            for (int y = gy; y < gy + height; y++) {
                if (TileMap.isOccupied(cur, x, y)) {
                    // there is a piece blocking the way already
                    return false;
                }
            }
        }
        return true;
    }

    public final void draw(GraphicsContext g) {
        final Actor cur = currentPiece;
        if (cur == null) return;
        
        drawHighlight(g);

        if (!isPlacementValid()) {
            System.currentTimeMillis();
        }

        final WorldCamera view = viewport;
        int sx = view.toScreenX(cur.getX());
        int sy = view.toScreenY(cur.getY());
        cur.getSprite().draw(sx, sy, 0);
    }

    private void drawHighlight(GraphicsContext g) {
        HighlightRenderer renderer = getHighlighter();
        int style;
        switch (currentPiece.getType()) {
            case 4:
                style = 6; break;
            case 3:
                style = 5; break;
            case 2:
                style = 4; break;
            case 1:
                style = 3; break;
            default:
                // Kinds outside 1 to 4 get style -1.
                style = -1; break;
        }
        
        renderer.setMode(style);
        getHighlighter().render(g, viewport, false);
    }

/**
 * Redraw the current highlighter if a piece is being placed. */
public final void drawIfActive(GraphicsContext g) {
    if (currentPiece == null) return;
    drawHighlight(g);
}

    public final void setCursor(int x, int y) {
        moveTo(x, y);
    }

    public final void moveTo(int mouseX, int mouseY) {
        final Actor cur = currentPiece;
        if (cur == null) return;

        final WorldCamera view = viewport;
        final int tw = tileWidth;
        final int th = tileHeight;
        final int screenWidth = MainGameCanvas.getCanvasWidth();
        final int screenHeight = MainGameCanvas.getCanvasHeight();

        // Clamp to keep one full tile at minimum from any edge
        final int marginX = tw;
        final int marginY = th;
        // Unlike alignToView, the margin here is one tile: x stays in [16, 784] on an 800-wide
        // screen.
        int clampedX = Math.min(Math.max(mouseX, marginX), screenWidth - marginX);
        int clampedY = Math.min(Math.max(mouseY, marginY), screenHeight - marginY);

        float worldX = view.toViewX(clampedX);
        float worldY = view.toViewY(clampedY);
        
        float pieceLeft = worldX - ((cur.getWidth() * tw - tw) >> 1);
        float pieceTop = worldY - ((cur.getHeight() * th - th) >> 1);

        // snap to grid using truncation & mod
        float snappedX = pieceLeft - (((int) pieceLeft) % this.snapStepX);
        float snappedY = pieceTop  - (((int) pieceTop) % this.snapStepY);

        cur.setPosition(snappedX, snappedY);
    }

    // Handle key events for placing pieces
    public final void onKey(int type, int keyCode, int gameKey) {
        // Once placement is requested, further keys are ignored until update consumes the flag.
        if (placeRequested) {
            return;
        }
        if (type == 22) {
            placeRequested = true;
        }
        if (!placeRequested && keyCode == 0 && gameKey == 53) {
            placeRequested = true;
        }
        // Otherwise follow the pointer
        if (!placeRequested && keyCode == 0) {
            int x = PointerCursor.getX();
            int y = PointerCursor.getY();
            moveTo(x, y);
        }
    }

    public final void beginPlacing(int id) {
        final Actor template = SpriteFactory.getTemplate(id);
        // An unknown id leaves the current piece unchanged.
        if (template == null) {
            return;
        }
        Actor piece = Actor.create((byte) 5);
        // Replacing an existing piece only notifies it; it is not released as cancel would.
        setCurrentPiece(piece);

        Actor.copy(template, piece);
        // Center on current view
        final WorldCamera view = viewport;
        // -1 means no pending tile; only pendingX is reset, pendingY keeps its last value. Tile 3
        // maps to 48 pixels.
        if (pendingX == -1) {
            int screenW = MainGameCanvas.getCanvasWidth();
            int screenH = MainGameCanvas.getCanvasHeight();
            float worldX = view.toViewX((screenW >> 1) - ((piece.getWidth() * tileWidth) >> 1));
            float worldY = view.toViewY((screenH >> 1) - ((piece.getHeight() * tileHeight) >> 1));
            
            // snap to grid using truncation & mod
            float snappedX = worldX - (((int) worldX) % this.snapStepX);
            float snappedY = worldY - (((int) worldY) % this.snapStepY);
            
            piece.setPosition(snappedX, snappedY);
        } else {
            // Pending grid position was set; use it (and consume it).
            piece.setPosition(pendingX * tileWidth, pendingY * tileHeight);
            pendingX = -1;
        }
        // Discards a request made before this piece existed so it is not placed on the next
        // update.
        GameScreens.commandRequested = false;
        piece.computeSpeedUpPrice();
        piece.setWorld(owner);
        if (!TutorialController.isDone() && piece.getType() == 1) {
            piece.setActive(true);
            piece.startWalking();
        }
    }

    protected HighlightRenderer getHighlighter() {
        return highlighter;
    }
    
    protected final void setCurrentPiece(Actor piece) {
        // Outgoing piece gets notification 131 and incoming piece gets effect 131; passing the
        // current piece does both.
        if (this.currentPiece != null) {
            this.currentPiece.stopComponent(131);
        }
        if (piece != null) {
            piece.addComponent(EffectFactory.create(131));
        }
        this.currentPiece = piece;
    }
    
    protected final TileMapScene getOwner() {
        return owner;
    }
    
    protected final Actor getCurrentPiece() {
        return currentPiece;
    }
    
    protected final int getTileWidth() {
        return tileWidth;
    }
    
    protected final int getTileHeight() {
        return tileHeight;
    }
    
    public final void cancel() {
        final Actor cur = currentPiece;
        if (cur != null) {
            cur.release();
        }
        setCurrentPiece(null);
    }
    
    public final void setOutline(int[] x, int y[]) {
        // A null x array disables the highlighter; y is passed through unchanged.
        getHighlighter().setEnabled(x != null);
        getHighlighter().setTiles(x, y);
    }
}
