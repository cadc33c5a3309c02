/**
 * Static grid state for a map: buildings per cell, road/lot state per cell, blocked cells, and a
 * resumable rectangular search shared by beginSearch, nextTileOfType and sumIncome.
 */
public final class TileMap {
    // --- Tile data arrays and counters ---
    static Actor townHall;
    /**
     * One entry per cell, indexed [x][y]; a building covering several cells is stored in each of
     * them.
     */
    static Actor[][] tiles;
    /**
     * Road (type 1) or lot (type 2) state per cell, null when bare. For roads, distance counts
     * steps along linked roads from the town hall: 0 beside it, -1 when not known.
     */
    static ItemState[][] tileStates;
    static boolean[][] blocked;
    /**
     * Incremented by addLot only when it creates a new lot state.
     */
    static int lotCount;
    // --- Internal state for the area search ---
    private static Actor originTile;
    /**
     * Visited marks for the scan: searchFilter serves nextTileOfType and nearbyFilter serves
     * sumIncome. Both are created on first use.
     */
    private static EventTask searchFilter;
    private static EventTask nearbyFilter;
    /**
     * Search rectangle in cells; it may extend past the map, and the scan skips the parts outside.
     */
    private static int areaLeft;
    private static int areaTop;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Scan cursor, kept between calls so the search resumes where the previous call stopped.
     */
    private static int scanX;
    private static int scanY;

    static int tickCount;
    static int score;
    static boolean paused;

    // --- Sprite assets ---
    static Sprite roadSprite;
    static Sprite lotSprite;
    static Sprite waterSprite;
    static Sprite rockSprite;
    static Sprite grassSprite;

    /**
     * Re-establishes road distances around (col, row). A cell that already carries the wanted
     * distance, or (with propagate false) touches a linked road carrying it, becomes the source
     * and propagateDistance spreads outward from it. Otherwise the cell is set to -1 and each
     * linked neighbour with a known distance is tried in turn. With propagate false the first
     * success ends the search; with propagate true every such neighbour is visited, even those
     * already equal to distance.
     */
    static boolean tryRouteFrom(int col, int row, int distance, boolean propagate) {
        int idx;
        ItemState remote;
        if (distance != -1 && tileStates[col][row].getType() == 1 && tileStates[col][row].getDistance() == distance) {
            propagateDistance(tileStates, col, row, distance);
            return true;
        }
        if (!propagate) {
            for (idx = 0; idx < 4; idx++) {
                if ((remote = getConnectedTile(col, row, idx)) != null && remote.getDistance() == distance) {
                    propagateDistance(tileStates, col, row, distance);
                    return true;
                }
            }
        }
        // Marking this cell -1 before recursing stops neighbours from routing back through it,
        // because the loop below skips neighbours at -1.
        setDistance(col, row, -1);


        for (idx = 0; idx < 4; idx++) {
            if ((remote = getConnectedTile(col, row, idx)) != null
                    && (propagate || remote.getDistance() != distance) && remote.getDistance() != -1) {
                boolean routed = tryRouteFrom(offsetX(col, idx), offsetY(row, idx), distance, false);
                if (!propagate && routed) {
                    return true;
                }


            }
        }

        return false;
    }

    /**
     * Direction codes are 0 north (y - 1), 1 east (x + 1), 2 south (y + 1) and 3 west (x - 1), as
     * in offsetX and offsetY. A neighbour is returned only when this cell is a road, its link flag
     * for that direction is set and the neighbour is a road too; otherwise null.
     */
    private static ItemState getConnectedTile(int x, int y, int dir) {
        if (tileStates[x][y].getType() == 1) {
            switch (dir) {
                case 0:
                    if (tileStates[x][y].hasNorthLink() && tileStates[x][y - 1].getType() == 1) {
                        return tileStates[x][y - 1];
                    }
                    break;
                case 1:
                    if (tileStates[x][y].hasEastLink() && tileStates[x + 1][y].getType() == 1) {
                        return tileStates[x + 1][y];
                    }
                    break;
                case 2:
                    if (tileStates[x][y].hasSouthLink() && tileStates[x][y + 1].getType() == 1) {
                        return tileStates[x][y + 1];
                    }
                    break;
                case 3:
                    if (tileStates[x][y].hasWestLink() && tileStates[x - 1][y].getType() == 1) {
                        return tileStates[x - 1][y];
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Tests the four cells beside x, y that lie on the map.
     */
    static boolean isAdjacentTo(int x, int y, Actor tile) {
        if (x - 1 >= 0 && isTileAt(tiles, tile, x - 1, y)) {
            return true;
        }
        if (x + 1 < tiles.length && isTileAt(tiles, tile, x + 1, y)) {
            return true;
        }
        if (y - 1 >= 0 && isTileAt(tiles, tile, x, y - 1)) {
            return true;
        }
        if (y + 1 < tiles[0].length && isTileAt(tiles, tile, x, y + 1)) {
            return true;
        }
        return false;
    }

    /**
     * Region ids are offset by 40, so region 0 gives 40; -1 means no region covers the cell.
     */
    public static int findRegionId(int x, int y) {
        // Each region row holds x, y, width and height, with x shifted left by TileData.offsetX;
        // the first row covering the cell wins. Example: row 2 = {30, 5, 4, 4} with offsetX 10
        // covers x 20..23 and y 5..8, so (21, 6) returns 42.
        for (int i = 0; i < TileData.regions.length; i++) {
            int rx = (TileData.regions[i][0]) - TileData.offsetX;
            int ry = TileData.regions[i][1];
            int rw = (TileData.regions[i][2]);
            int rh = (TileData.regions[i][3]);
            if (x >= rx && x < rx + rw && y >= ry && y < ry + rh) {
                return i + 40;
            }
        }
        return -1;
    }

    /**
     * Sets (x, y) to seedDistance + 1, or to one more than its nearest linked road neighbour when
     * that is lower. It then recurses into linked neighbours that are unset or farther than this
     * cell plus one. A cell already at 0 keeps 0 and only pushes outward, which is how placeRoad
     * seeds roads beside the town hall. Example: seed 3 gives 4, a linked neighbour at 2 lowers it
     * to 3, and a neighbour at -1 or 5 is then revisited with seed 3 and becomes 4.
     */
    public static void propagateDistance(ItemState[][] states, int x, int y, int seedDistance) {
        ItemState neighbor = null;

        if (states[x][y].getDistance() != 0) {
            seedDistance++;
            setDistance(x, y, seedDistance);
            for (int i = 0; i < 4; i++) {
                neighbor = getConnectedTile(x, y, i);
                if (neighbor != null && neighbor.getDistance() != -1 && neighbor.getDistance() < seedDistance - 1) {
                    seedDistance = neighbor.getDistance() + 1;
                    setDistance(x, y, seedDistance);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            neighbor = getConnectedTile(x, y, i);
            if (neighbor != null && (neighbor.getDistance() == -1 || neighbor.getDistance() > seedDistance + 1)) {
                propagateDistance(states, offsetX(x, i), offsetY(y, i), seedDistance);
            }
        }
        // This second pass revisits only neighbours still more than one step farther after the
        // first pass's recursion; neighbours at -1 are not retried here.
        for (int i = 0; i < 4; i++) {
            neighbor = getConnectedTile(x, y, i);
            if (neighbor != null && neighbor.getDistance() > seedDistance + 1) {
                propagateDistance(states, offsetX(x, i), offsetY(y, i), seedDistance);
            }
        }
    }

    public static void placeEntity(Actor entity, boolean updateDistance) {
        // Only kind-5 actors are recorded in the grid; null and any other kind are ignored.
        if (entity == null || entity.getKind() != 5) {
            return;
        }
        TileMap.placeEntity(tiles, entity, updateDistance);
    }

    /**
     * Attaches the road state at (x, y) to entity when the cell is on the map and is a road whose
     * distance is known (above -1). Returns whether it attached.
     */
    private static boolean tryConnectTile(int x, int y, Actor entity) {
        if (!inBounds(tileStates, x, y)) {
            return false;
        }
        ItemState neighbor;
        if ((neighbor = tileStates[x][y]) != null && neighbor.getType() == 1 && neighbor.getDistance() > -1) {
            entity.attachTile(tileStates[x][y]);
            return true;
        }
        return false;
    }

    static void applyDecorationBonuses(Actor seed) {


        // wholeBoard widens the scan to five cells around the seed, whatever the seed's own
        // margin. overlaps then tests each decoration's margin against the seed's footprint.
        TileMap.beginSearch(seed, true);


        // The bonus is reset to the start value first, so each call rebuilds it from that value
        // plus one delta per decoration that reaches the seed, instead of adding to the last
        // result.
        seed.setBonusPercent(Game.getStartStat(), false);
        Actor find;
        while ((find = TileMap.nextTileOfType(3)) != null) {

            if (!TileMap.overlaps(seed, find)) {
                continue;
            }
            seed.setBonusPercent(seed.getBonus() + find.getStatDelta(), true);
        }
    }

    /**
     * Looks for a road to attach along the edges just outside the footprint: left and right cells
     * for each row, then top and bottom cells for each column. Corner cells diagonal to the
     * footprint are not checked, and the first road that attaches ends the search. Example: a 2x1
     * building at (5, 5) tries (4, 5), (7, 5), (5, 4), (5, 6), (6, 4) and (6, 6).
     */
    private static boolean connectNeighbors(Actor entity) {
        int x = entity.getTileX();
        int y = entity.getTileY();
        int widx, hidx;
        for (widx = 0; widx < entity.getHeight(); ++widx) {
            if (tryConnectTile(x - 1, y + widx, entity)) {
                return true;
            }
            if (!tryConnectTile(x + entity.getWidth(), y + widx, entity)) {
                continue;
            }
            return true;
        }
        for (hidx = 0; hidx < entity.getWidth(); ++hidx) {
            if (tryConnectTile(x + hidx, y - 1, entity)) {
                return true;
            }
            if (!tryConnectTile(x + hidx, y + entity.getHeight(), entity)) {
                continue;
            }
            return true;
        }


        return false;
    }

    /**
     * Blocked cells and cells of locked regions return true before any unit rule runs.
     */
    static boolean isOccupied(Actor unit, int x, int y) {
        if (TileMap.blocked[x][y]) {
            return true;
        }
        if (TileMap.isRegionLockedAt(x, y)) {
            return true;
        }
        boolean hasRoadTile = false;
        boolean hasLotTile = false;


        if (TileMap.tileStates[x][y] != null) {
            if (TileMap.tileStates[x][y].getType() == 1) {
                hasRoadTile = true;
            } else if (TileMap.tileStates[x][y].getType() == 2) {
                hasLotTile = true;
            }
        }

        // The switch uses getType, while placeEntity filters on getKind. An inactive building
        // counts as empty in each rule, and types other than 1 to 5 always count as occupied.
        switch (unit.getType()) {
            case 1:
            case 2:
            case 4: {
                // Subtypes 1, 2 and 4 are stopped only by a lot cell with no road, unless a
                // building sits on it.
                if (!hasRoadTile && hasLotTile && (TileMap.tiles[x][y] == null || !TileMap.tiles[x][y].isActive())) {
                    return false;
                }
                break;
            }
            case 3: {
                // Subtype 3 is stopped by a road or a building.
                if (!hasRoadTile && (TileMap.tiles[x][y] == null || !TileMap.tiles[x][y].isActive())) {
                    return false;
                }
                break;
            }
            case 5: {
                // Subtype 5 follows the rule for subtypes 1, 2 and 4, but only while
                // Game.getMode() returns 4; in any other mode every cell counts as occupied for
                // it.
                if (!hasRoadTile && hasLotTile && (TileMap.tiles[x][y] == null || !TileMap.tiles[x][y].isActive())
                        && Game.getMode() == 4) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    private static boolean isTileAt(Actor[][] grid, Actor value, int x, int y) {
        // Only the upper bounds are tested here; isAdjacentTo tests the lower bounds before
        // calling.
        if (x < grid.length && y < grid[0].length && grid[x][y] == value) {
            return true;
        }
        return false;
    }

    public static void fillTiles(Actor entity) {
        // Only owner ids 64 to 87 inclusive are stamped; for any other id the grid is unchanged.
        if (entity != null && entity.getOwnerId() >= 64 && entity.getOwnerId() <= 87) {
            TileMap.fillTiles(tiles, entity);
        }
    }

    /**
     * Adds up GameScreens' total cost of subtype-1 buildings returned by the search. The search state must
     * already be set by beginSearch, because this method never resets it.
     */
    public static int sumIncome(int type, boolean flag) {

        // The nearby filter marks each building as visited in searchTiles, so a building covering
        // several cells is counted once, not once per cell. Buildings with behavior 3 or attribute
        // 134, 138 or 140 add nothing. The loop ends when searchTiles returns null, which also
        // clears the marks.
        int total = 0;
        while (true) {
            if (TileMap.nearbyFilter == null) {
                TileMap.nearbyFilter = EffectFactory.create(109);
            }


            Actor b;
            if ((b = TileMap.searchTiles(1, TileMap.nearbyFilter)) == null) {
                break;
            }


            if (b.getBehavior() == 3 || b.getAttribute(134) != null || b.getAttribute(138) != null || b.getAttribute(140) != null) {
                continue;
            }
            total += GameScreens.computeIncome(b);
        }

        return total;
    }

    /**
     * As in placeEntity, only kind-5 actors are handled.
     */
    public static void removeEntity(Actor entity, boolean updateDistance) {
        if (entity == null || entity.getKind() != 5) {
            return;
        }
        TileMap.removeEntity(tiles, entity, updateDistance);
    }

    /**
     * Only road cells take a distance; for a lot the call does nothing. After the value changes,
     * buildings in the four orthogonal neighbour cells receive the state through notifyTile, so
     * they can attach to a road that just gained a distance or look for another.
     */
    static void setDistance(int x, int y, int value) {
        ItemState neighbor;
        if ((neighbor = TileMap.tileStates[x][y]).getType() == 1) {
            neighbor.setDistance(value);
            if (x - 1 >= 0) {
                TileMap.notifyTile(TileMap.tiles[x - 1][y], neighbor);
            }
            if (x + 1 < TileMap.tiles.length) {
                TileMap.notifyTile(TileMap.tiles[x + 1][y], neighbor);
            }
            if (y - 1 >= 0) {
                TileMap.notifyTile(TileMap.tiles[x][y - 1], neighbor);
            }
            if (y + 1 < TileMap.tiles[0].length) {
                TileMap.notifyTile(TileMap.tiles[x][y + 1], neighbor);
            }
        }
    }

    private static void placeEntity(Actor[][] grid, Actor entity, boolean updateDistance) {
        int x;
        int y;
        if (entity == null || entity.getKind() != 5) {
            return;
        }
        if (grid == null) {
            return;
        }

        // With updateDistance set, a type-1 building gathers bonuses from the decorations around
        // it, and a type-3 decoration adds its stat delta to every type-1 building within its
        // margin. removeEntity subtracts the same delta, so a placement and its removal need the
        // same flag for the bonuses to cancel out.
        if (updateDistance) {
            switch (entity.getType()) {
                case 1: {
                    TileMap.applyDecorationBonuses(entity);
                    break;
                }
                case 3: {
                    TileMap.beginSearch(entity, false);
                    Actor found;
                    while ((found = TileMap.nextTileOfType(1)) != null) {
                        found.setBonusPercent(found.getBonus() + entity.getStatDelta(), true);
                    }
                }
            }
        }

        // The footprint is clipped to TileData's size, so a building partly off the map is stored
        // only in its on-map cells.
        for (y = 0; y < entity.getHeight(); ++y) {
            for (x = 0; x < entity.getWidth(); ++x) {
                if (entity.getTileX() + x > TileData.widthTiles - 1
                        || entity.getTileY() + y > TileData.heightTiles - 1
                        || entity.getTileX() + x < 0
                        || entity.getTileY() + y < 0) continue;
                grid[entity.getTileX() + x][entity.getTileY() + y] = entity;
            }
        }

        // Only actors that canAct look for a road after placement.
        if (entity.canAct()) {
            TileMap.connectNeighbors(entity);
        }
    }


    private static void removeEntity(Actor[][] grid, Actor entity, boolean updateDistance) {
        int x;
        int y;
        if (entity == null || entity.getKind() != 5) {
            return;
        }
        if (grid == null) {
            return;
        }

        // This reverses the type-3 branch of placeEntity over the same margin area. The grid cells
        // are still set at this point, but the search skips the origin itself.
        if (updateDistance && entity.getType() == 3) {
            TileMap.beginSearch(entity, false);
            Actor found;
            while ((found = TileMap.nextTileOfType(1)) != null) {
                found.setBonusPercent(found.getBonus() - entity.getStatDelta(), true);
            }
        }

        for (y = 0; y < entity.getHeight(); ++y) {
            for (x = 0; x < entity.getWidth(); ++x) {
                // Only cells still owned by this entity are cleared, so a newer occupant is kept.
                // Cells outside the map are skipped, as in placeEntity.
                if (entity.getTileX() + x > TileData.widthTiles - 1
                        || entity.getTileY() + y > TileData.heightTiles - 1
                        || entity.getTileX() + x < 0
                        || entity.getTileY() + y < 0) continue;
                if (grid[entity.getTileX() + x][entity.getTileY() + y] != entity) continue;
                grid[entity.getTileX() + x][entity.getTileY() + y] = null;
            }
        }
    }

    /**
     * Stamps tile over its header-sized box in 16-pixel cells, with a one-cell border on every
     * side. Example: header 32x48 and a tile at pixel (200, 160) give startX (200 - 16) / 16 = 11
     * and startY (160 - 24) / 16 = 8. These shift to 10 and 7, so columns 10..13 and rows 7..11
     * are filled.
     */
    private static void fillTiles(Actor[][] grid, Actor tile) {
        int startX;
        int x;
        int startY;
        int y;
        // The header is reloaded when stale so that the width and height read below are current.
        if (GameScreens.isHeaderStale()) {
            GameScreens.loadHeader();
        }
        int tileWidth = GameScreens.getHeaderWidth();
        int tileHeight = GameScreens.getHeaderHeight();
        int cellWidth = tileWidth / 16;
        int cellHeight = tileHeight / 16;


        // The cast truncates toward zero, so a position left of or above the map's origin rounds
        // toward it rather than down.
        startX = (int) ((tile.getX() - tileWidth / 2) / 16.0f);
        startY = (int) ((tile.getY() - tileHeight / 2) / 16.0f);
        for (--startX, --startY, y = 0; y < cellHeight + 2; ++y) {
            for (x = 0; x < cellWidth + 2; ++x) {
                if (startX + x < 0 || startX + x > TileData.widthTiles - 1 || startY + y < 0 || startY + y > TileData.heightTiles - 1) continue;
                grid[startX + x][startY + y] = tile;
            }
        }
    }

    /**
     * Returns true when the cell lies in a locked region.
     */
    public static boolean isRegionLockedAt(int x, int y) {
        // findRegionId already returns the offset id (index + 40), and that value is what Unlocks
        // is asked about.
        int idx;
        if ((idx = TileMap.findRegionId(x, y)) == -1) {
            return false;
        }
        if (!Unlocks.isUnlocked(idx)) {
            return true;
        }

        return false;
    }

    private static boolean overlaps(Actor source, Actor tile) {
        int r1x = source.getTileX();
        int r1y = source.getTileY();
        int r1w = source.getWidth();
        int r1h = source.getHeight();
        int r2x = tile.getTileX() - tile.getMargin();
        int r2y = tile.getTileY() - tile.getMargin();
        int r2w = tile.getWidth() + (tile.getMargin() << 1);
        int r2h = tile.getHeight() + (tile.getMargin() << 1);


        // Half-open rectangles, with the tile grown by its margin on all sides; touching edges do
        // not overlap. Example: a source at x 4 with width 2 covers 4..5. A tile at x 7 with
        // margin 1 starts at 6, and 4 + 2 > 6 fails; with margin 2 it starts at 5 and overlaps.
        return r1x + r1w > r2x && r1y + r1h > r2y && r2x + r2w > r1x && r2y + r2h > r1y;
    }

    private static int offsetX(int x, int i) {
        switch (i) {
            case 1:
                return x + 1;
            case 3:
                return x - 1;
        }
        return x;
    }

    private static int offsetY(int y, int i) {
        switch (i) {
            case 0:
                return y - 1;
            case 2:
                return y + 1;
        }
        return y;
    }

    /**
     * Sets up the resumable scan used by nextTileOfType and sumIncome. The area is the seed's
     * footprint grown by its margin, or by 5 when wholeBoard is set, and the cursor starts at its
     * top-left. Example: a 2x2 seed at (10, 10) with margin 3 scans x 7..14 and y 7..14. A null
     * seed leaves the previous search in place.
     */
    public static void beginSearch(Actor seed, boolean wholeBoard) {
        if (seed == null) {
            return;
        }
        TileMap.originTile = seed;
        int distance = seed.getMargin();
        if (wholeBoard) {
            distance = 5;
        }
        TileMap.areaLeft = seed.getTileX() - distance;
        TileMap.areaTop = seed.getTileY() - distance;
        TileMap.areaWidth = seed.getWidth() + (distance << 1);
        TileMap.areaHeight = seed.getHeight() + (distance << 1);
        TileMap.scanX = areaLeft;
        TileMap.scanY = areaTop;
        if (TileMap.searchFilter == null) {
            TileMap.searchFilter = EffectFactory.create(110);
        }
        if (TileMap.nearbyFilter == null) {
            TileMap.nearbyFilter = EffectFactory.create(109);
        }
    }

    private static boolean inBounds(ItemState[][] states, int x, int y) {
        // Every column is checked against states[0].length, which relies on the grid being
        // rectangular.
        if (x >= 0 && x < states.length) {
            if (y >= 0 && y < states[0].length) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A new lot state is created only on an empty cell, and lotCount counts only those. An
     * existing road or lot keeps its type and is just linked to the lots around it.
     */
    public static void addLot(int x, int y) {
        if (TileMap.tileStates[x][y] == null) {
            TileMap.tileStates[x][y] = ItemState.obtain(TileMap.lotSprite);
            TileMap.tileStates[x][y].setType((byte) 2);
            ++lotCount;
        }
        TileMap.updateNeighbors(tileStates, x, y, true, false, false);
    }

    /**
     * Links (x, y) with the eight surrounding cells that are roads (when connectingRoad is set) or
     * lots (otherwise). Returns the smallest known distance among orthogonal road neighbours, or
     * this cell's own distance when that is lower; -1 means none.
     */
    static int updateNeighbors(ItemState[][] grid, int x, int y, boolean markStrong, boolean connectingRoad, boolean ignoreDistance) {
        // Example: own distance -1 with orthogonal roads at 3 and 5 returns 3; own distance 2 with
        // a road at 3 keeps 2. Diagonal roads are linked but never supply a distance, because |dx
        // + dy| is 1 only for the four orthogonal offsets.
        int result = grid[x][y].getDistance();
        for (int i = x - 1; i <= x + 1; ++i) {
            for (int j = y - 1; j <= y + 1; ++j) {
                // A neighbour is considered only when it is on the map, filled, not the centre,
                // and of the wanted type: roads when connectingRoad is set, lots when it is not.
                if (!TileMap.inBounds(grid, i, j) || grid[i][j] == null || i == x && j == y || connectingRoad && grid[i][j].getType() != 1 || !connectingRoad && grid[i][j].getType() != 2) continue;
                int ni = i - x + 1;
                int nj = j - y + 1;
                if (connectingRoad && grid[i][j].getType() == 1 && grid[i][j].getDistance() > -1 && Math.abs(i - x + (j - y)) == 1) {
                    if (result > -1 && grid[i][j].getDistance() < result) {
                        result = grid[i][j].getDistance();
                    } else if (result == -1) {
                        result = grid[i][j].getDistance();
                    }
                }
                if (markStrong) {

                    // Both ends are marked: the neighbour with DIRECTIONS[ni][nj] and the centre
                    // with the mirrored entry [2 - ni][2 - nj], where ni and nj are the offsets
                    // shifted into 0..2.
                    grid[i][j].linkTo(ItemState.DIRECTIONS[ni][nj]);
                    grid[x][y].linkTo(ItemState.DIRECTIONS[2 - ni][2 - nj]);
                    continue;
                }
                // Unlinking clears only the neighbour's side; the centre's own links are left as
                // they are.
                grid[i][j].unlink(ItemState.DIRECTIONS[ni][nj]);
            }
        }
        return result;
    }

    /**
     * Scans the area row by row from the saved cursor and skips off-map cells and the origin. It
     * returns the next building of the given subtype unless addComponent hands back the filter
     * itself. The cursor is not advanced before returning, so the next call tests the same cell
     * again, and the filter now on that building is what keeps it from coming back.
     */
    private static Actor searchTiles(int subtype, EventTask filter) {
        Actor tile = null;
        Actor tile2 = null;
        while (TileMap.scanY < TileMap.areaTop + TileMap.areaHeight) {
            if (TileMap.scanY >= TileMap.tiles[0].length || TileMap.scanY <= -1) {
                ++TileMap.scanY;
                TileMap.scanX = areaLeft;
                continue;
            }
            while (TileMap.scanX < TileMap.areaLeft + TileMap.areaWidth) {
                if (TileMap.scanX < TileMap.tiles.length && TileMap.scanX > -1 && (tile = TileMap.tiles[TileMap.scanX][TileMap.scanY]) != null && tile != TileMap.originTile && tile.getType() == subtype && tile.addComponent(filter, true) != filter) {

                    return tile;
                }
                ++TileMap.scanX;
            }
            ++TileMap.scanY;
            TileMap.scanX = areaLeft;
        }
        // nothing left: tag every matching tile around the origin with the filter's value
        int distance = 5;
        // The cleanup area uses the origin's margin when positive, else 5, and is rescanned to
        // remove the filter from every matching building. The cursor ends past the last row, so
        // any further call before beginSearch repeats this cleanup and returns null.
        if (TileMap.originTile.getMargin() > 0) {
            distance = TileMap.originTile.getMargin();
        }
        TileMap.areaLeft = TileMap.originTile.getTileX() - distance;
        TileMap.areaTop = TileMap.originTile.getTileY() - distance;
        TileMap.areaWidth = TileMap.originTile.getWidth() + (distance << 1);
        TileMap.areaHeight = TileMap.originTile.getHeight() + (distance << 1);
        TileMap.scanX = areaLeft;
        TileMap.scanY = areaTop;
        while (TileMap.scanY < TileMap.areaTop + TileMap.areaHeight) {
            if (TileMap.scanY >= TileMap.tiles[0].length || TileMap.scanY <= -1) {
                ++TileMap.scanY;
                TileMap.scanX = areaLeft;
                continue;
            }
            while (TileMap.scanX < TileMap.areaLeft + TileMap.areaWidth) {
                if (TileMap.scanX < TileMap.tiles.length && TileMap.scanX > -1 && (tile2 = TileMap.tiles[TileMap.scanX][TileMap.scanY]) != null && tile2 != TileMap.originTile && tile2.getType() == subtype) {

                    tile2.stopComponent(filter.getValue());
                }
                ++TileMap.scanX;
            }
            ++TileMap.scanY;
            TileMap.scanX = areaLeft;
        }
        return null;
    }

    public static void placeRoad(int x, int y) {
        if (TileMap.tileStates[x][y] == null) {
            TileMap.tileStates[x][y] = ItemState.obtain(TileMap.roadSprite);
        } else if (TileMap.tileStates[x][y].getType() == 1) {
            TileMap.tileStates[x][y].setSprite(TileMap.roadSprite);
        } else {
            // An existing non-road cell first drops its weak lot links before turning into a
            // road.
            TileMap.updateNeighbors(tileStates, x, y, false, false, false);
            TileMap.tileStates[x][y].setSprite(TileMap.roadSprite);
        }

        TileMap.tileStates[x][y].setType((byte) 1);
        int dist;
        // A road beside the town hall starts at distance 0; otherwise it inherits one from
        // its neighbours, and with neither it stays unset.
        if ((dist = TileMap.updateNeighbors(tileStates, x, y, true, true, false)) != -1) {
            // Example: linked orthogonal roads at 2 and 6 give dist 2. If the cell is not beside
            // the town hall, propagateDistance stores 3 here and then lowers the road at 6 to 4.
            if (TileMap.isAdjacentTo(x, y, TileMap.townHall)) {
                dist = 0;
                TileMap.setDistance(x, y, 0);
            }

            TileMap.propagateDistance(tileStates, x, y, dist);
        } else if (TileMap.isAdjacentTo(x, y, TileMap.townHall)) {
            TileMap.setDistance(x, y, 0);
            TileMap.propagateDistance(tileStates, x, y, 0);
        }

        Game.refresh();
    }

    public static ItemState getLotAt(int x, int y) {
        ItemState state;
        if ((state = TileMap.tileStates[x][y]) != null && state.getType() == 2) {
            return state;
        }
        return null;
    }

    /**
     * searchFilter (110) is a different mark from sumIncome's nearbyFilter (109), but both share
     * one scan cursor and area.
     */
    public static Actor nextTileOfType(int subtype) {
        if (TileMap.searchFilter == null) {
            TileMap.searchFilter = EffectFactory.create(110);
        }


        return TileMap.searchTiles(subtype, TileMap.searchFilter);
    }

    private static void notifyTile(Actor entity, ItemState state) {
        if (entity != null) {
            // When the entity does not take the state and canAct is true, it searches its edges
            // for another road.
            if (!entity.attachTile(state)) {
                if (entity.canAct()) {
                    TileMap.connectNeighbors(entity);
                }
            }
        }
    }

    /**
     * Returns true when the cell is not placeable for this tab: the terrain has a cost, the cell
     * is blocked, it is at row 60 or below, or it lies in a locked region. Note that
     * terrain is indexed [y][x].
     */
    public static boolean isUnbuildable(int x, int y, int tab) {
        // Only terrain whose getTileCost is -1 can be built on; every other terrain returns true
        // at once.
        byte terrainType = TileData.terrain[y][x];
        boolean hasRoad = false;
        boolean result = false;

        if (TileData.getTileCost(terrainType) != -1) {
            return true;
        }
        if (x >= 0 && x < blocked.length && y >= 0 && y < blocked[0].length && blocked[x][y]) {
            return true;
        }
        if (y >= 60) {
            return true;
        }
        if (isRegionLockedAt(x, y)) {
            return true;
        }

        Actor tile = tiles[x][y];
        // An inactive kind-6 building counts as empty.
        if (tile != null && tile.getKind() == 6 && !tile.isActive()) {
            tile = null;
        }
        ItemState rs = tileStates[x][y];
        if (rs != null && rs.getType() == 1) {
            hasRoad = true;
        }
        ItemState lot = getLotAt(x, y);
        // Tabs 1 and 5 accept an empty cell or a lot, which lets the road tool build over a lot.
        // Tab 2 needs a cell with no building, road or lot. A tab not listed here is never refused
        // by this switch.
        switch (tab) {
            case 1:
                if (tile == null && !hasRoad) {
                    result = false;
                    break;
                }
                result = true;
                break;
            case 2:
                if (tile == null && !hasRoad && lot == null) {
                    result = false;
                    break;
                }
                result = true;
                break;
            case 3:
            case 4:
            case 6:
                // Tabs 3, 4 and 6 are free only on a bare lot cell.
                if (lot != null && tile == null && !hasRoad) {
                    result = false;
                    break;
                }
                result = true;
                break;
            case 5:
                if (tile == null && !hasRoad) {
                    result = false;
                    break;
                }
                result = true;
        }
        return result;
    }
}
