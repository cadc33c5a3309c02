/**
 * Turns clicks on the map into road (mode 1) or lot (mode 2) placement and draws the overlay.
 */
public final class BuildController {
    private static int lotPrice;
    private HighlightRenderer renderer;
    private TileMapScene game;
    private WorldCamera coordMapper;
    private int cellWidth;
    private int cellHeight;
    private int mode;

    protected BuildController(TileMapScene _game) {
        this.game = _game;
        this.coordMapper = game.getViewport();
        this.cellWidth = 16;
        this.cellHeight = 16;
        EffectFactory.create(125);
        this.mode = 0;
        this.renderer = new HighlightRenderer(cellWidth, cellHeight);
    }

    public static void initDefaults() {
        lotPrice = 1000;
    }

    public static int getLotPrice() {
        return lotPrice;
    }


    public final void setTileData(int[] _xs, int[] _ys) {
        this.renderer.setEnabled(_xs != null);
        this.renderer.setTiles(_xs, _ys);
    }


    // Renders the overlay in the current build mode.
    public final void render(GraphicsContext _g) {
        if (this.mode == 1) {
            this.renderer.setMode(1);
            this.renderer.render(_g, this.coordMapper, false);
        } else if (this.mode == 2) {
            this.renderer.setMode(2);
            this.renderer.render(_g, this.coordMapper, false);
        }
    }

    public final void setMode(int _mode) {
        this.mode = _mode;
    }

    public final void onClick(InputEvent _event) {
        // Events whose priority is at or below the tab row are ignored here.
        if (_event.getY() >= GameMenus.getRowY()) return;

        switch (_event.getType()) {
            case 1101: {
                Touch p = _event.getPosition();
                int nCellX = this.coordMapper.toTileX(PointerCursor.getX(), this.cellWidth);
                int nCellY = this.coordMapper.toTileY(PointerCursor.getY(), this.cellHeight);
                // while the overlay is enabled only cells inside it can be edited
                int allowed = (this.renderer.isEnabled()
                        && !this.renderer.contains(nCellX, nCellY)
                        ? 0 : 1);
                switch (this.mode) {
                    case 1:
                        // Guard: require open space
                        if (!TileMap.isUnbuildable(nCellX, nCellY, 1)
                                && allowed >= 1) {
                            // auto-clear lot at road site
                            if (TileMap.getLotAt(nCellX, nCellY) != null) {
                                // A temporary effect entity lives for 3000 and shows the charge at
                                // the click point.
                                int[][] data = new int[][]{{327867}};
                                Actor b = this.game.getSprites().spawn((byte) 3, data, this.game);
                                b.setLifetime(3000);
                                b.setPosition(this.coordMapper.toViewX(p.getX()), this.coordMapper.toViewY(p.getY()));
                                b.setActive(true);
                                b.setWorld(this.game);
                                Game.award(b, lotPrice, 137);
                                // Turning a lot into a road is charged; building a plain road
                                // costs nothing here.
                                Game.addMoney(-lotPrice);
                            }
                            TileMap.placeRoad(nCellX, nCellY);
                            TutorialController.layRoad(nCellX, nCellY);

                        }
                        break;
                    case 2:
                        // Guard: require open space
                        if (!TileMap.isUnbuildable(nCellX, nCellY, 2)
                                && allowed >= 1) {
                            // check affordability before spending
                            if (Game.canAfford(lotPrice)) {
                                TutorialController.layLot(nCellX, nCellY);
                                int[][] data = new int[][]{{327867}};
                                Actor b = this.game.getSprites().spawn((byte) 3, data, this.game);
                                b.setLifetime(3000);
                                b.setPosition(this.coordMapper.toViewX(p.getX()), this.coordMapper.toViewY(p.getY()));
                                b.setActive(true);
                                b.setWorld(this.game);
                                // The negative amount is the lot's price: award pays it and
                                // the effect shows it as a cost.
                                Game.award(b, -lotPrice, 137);
                                TileMap.addLot(nCellX, nCellY);
                            } else {
                                // not enough funds; show HUD message
                                Game.showMessage(GameMenus.getLocalizedString(234));
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every 1101 event that reaches this point is consumed, even when nothing was
                // built.
                _event.consumed = true;
                break;
            }
        }
    }

    public final void onPaint(GraphicsContext _g) {
    }

}
