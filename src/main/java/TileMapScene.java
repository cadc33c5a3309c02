/**
 * Level world: loads the tile map from TileData attributes, spawns actors and
 * waypoints, manages the camera, keeps sprites sorted for rendering and
 * saves/restores its state through a DataStream.
 */
public final class TileMapScene {

    /**
     * Used by centerCamera, shifted left by 4 to give the map size in pixels at 16 pixels per
     * tile, so 40 tiles give 640.
     */
    public static final int mapWidthTiles = TileData.widthTiles;

    /**
     * Same as mapWidthTiles for the vertical axis: 30 tiles give 480 pixels.
     */
    public static final int mapHeightTiles = TileData.heightTiles;

    /**
     * Receives dispatch(5, actor) for every actor spawned by update and spawnSprite, and every
     * event passed through dispatchEvent.
     */
    private Game eventSink;

    /** loading stage counter (0 clears the sprite list). */
    private int stage = 0;

    /**
     * Created by update in its own step after all spawning; render uses it without a null check,
     * so render needs loading to have reached that step.
     */
    private Renderer mapRenderer;

    /**
     * Created by update on the first call after the sprite list is cleared; centerCamera, tick,
     * render and updateBounds all use it without a null check.
     */
    private WorldCamera camera;

    /**
     * Draw order list: slots 0 to count - 1 hold live actors, and tick keeps them roughly sorted
     * by position.
     */
    private SpriteList sprites;

    /** frame data for spawned sprites that have no template actor. */
    private static final int[][] spriteTemplate = {{327867}};

    /** true once all sprites have been spawned. */
    private boolean built;

    /** true once the sprites have been sorted; rendering waits for it. */
    private boolean sorted;

    /** position within TileData.stepTypes. */
    private static byte tileIndex;

    /** pass over the step types: 0 spawns, 1..12 apply attributes. */
    private static byte phase;

    /** set to true when loading completes. */
    private boolean finished = false;

    /**
     * Only the event sink and an empty sprite list are set here; camera, map renderer and backdrop
     * stay null until update builds them.
     */
    public TileMapScene(Game eventSink) {
        this.eventSink = eventSink;
        this.sprites = new SpriteList();
    }

    /**
     * Static cursor into TileData.listB for the non-early loading mode, shared by every scene;
     * only resetAll sets it back to 0.
     */
    private static int footprintIndex;

    /**
     * Static cursor into TileData.listA for the non-early loading mode; like footprintIndex, it
     * carries over between scenes unless resetAll runs.
     */
    private static int pathIndex;

    /**
     * Rewinds only the early-mode cursor; tileIndex and phase are static, so a new scene carries
     * on from where the last one stopped unless this runs first.
     */
    public static void resetPhase() {
        tileIndex = 0;
        phase = 0;
    }

    /**
     * Rewinds both loading modes: the early-mode cursor and the listA and listB cursors.
     */
    public static void resetAll() {
        resetPhase();
        footprintIndex = 0;
        pathIndex = 0;
    }

    /**
     * Becomes true on the update call after the backdrop is created, which is one call after the
     * map renderer step.
     */
    public final boolean isFinished() {
        return finished;
    }

    /** Number of loading steps for the given loading mode. */
    public static int computeSize(boolean earlyPhase) {
        // Counts for the early mode are 4 + 13 per step type + 3, so 10 step types give 137; the
        // other mode gives (4 + listA + listB + 3 + 3) / 2, so 5 and 8 entries give 23 / 2 = 11.
        int count = 0;
        if (earlyPhase) {
            // The length of TileData.stepTypes is read between beginMeasure and endMeasure, and
            // each list length between its own begin and end calls.
            TileData.beginMeasure();
            count += 4 + 13 * TileData.stepTypes.length;
            TileData.endMeasure();
        } else {
            TileData.beginListA();
            count += 4 + TileData.listA.length;
            TileData.endListA();
            TileData.beginListB();
            count += TileData.listB.length;
            TileData.endListB();
            count += 3;
        }
        count += 3;
        // Integer division, so an odd total is rounded down.
        if (!earlyPhase) { count = count / 2;
        }
        return count;
    }

    /**
     * Staged loader. Each call does at most one unit of work and returns, so the caller polls
     * until isFinished(). Order: clear sprites, camera, spawn/attribute passes, map renderer,
     * backdrop.
     */
    public final void update(boolean earlyPhase, boolean forceRebuild) {
        // The stage field is private and only raised here, so the list is cleared once per scene,
        // on the first call.
        if (stage == 0) {
            // Cleared so that render draws nothing until tick has sorted the rebuilt list.
            sorted = false;
            {
                int i = 0;
                for (i = 0; i < sprites.count; i++) {
                    // Each live actor is recycled and its slot nulled, so no slot keeps a
                    // reference to a recycled actor.
                    Actor.recycle(sprites.items[i]);
                    sprites.items[i] = null;
                }
                sprites.count = 0;
            }

            stage = stage + 1;
            return;
        }

        // Until built is set, each call creates the camera or handles one spawn or attribute step,
        // then returns.
        if (!built) {
            if (camera == null) {
                camera = new WorldCamera();
                camera.setViewport(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());

                // Returning here makes camera creation a step of its own.
                return;
            }
            // The early mode makes 13 passes over TileData.stepTypes, one entry per call: pass 0
            // spawns an actor per type, and passes 1 to 12 each copy one attribute table into the
            // type's template.
            if (earlyPhase) {
                if (phase < 13) {
                    byte typeIdx = TileData.stepTypes[tileIndex];
                    // Types outside 0 to 38 classify as -1.
                    int mode = classifyTile(typeIdx);

                    // Type 38 is mode 0 and spawns kind 1 with state flag 1; every other type,
                    // unknown ones included, spawns kind 5.
                    if (phase == 0) {
                        Actor obj;
                        if (mode == 0) {
                            obj = sprites.spawn((byte) 1, spriteTemplate, this);
                            obj.setStateFlag(1);
                        } else {
                            obj = sprites.spawn((byte) 5, spriteTemplate, this);
                        }
                        // The owner id is the type index; spawnSprite and load use it to find the
                        // template, and render treats owner 37 specially.
                        obj.setOwnerId(typeIdx);
                        obj.setMode(mode);

                        // The event goes out before the actor has an id or a place in the tile
                        // map.
                        eventSink.dispatch(5, obj);

                        // Ids come from Actor.nextId for the actor's kind; the false flag differs
                        // from the true that spawnSprite passes.
                        int id = Actor.nextId(obj.getKind());
                        obj.setId(id);
                        TileMap.placeEntity(obj, false);

                        // The template of the mode 0 type gets effect 112 and margin 5, and it is
                        // left unselectable, unlike the templates set in later passes.
                        if (mode == 0) {
                            Actor cursor = SpriteFactory.getTemplate(typeIdx);
                            cursor.addComponent(EffectFactory.create(112));
                            cursor.setMargin(5);
                            cursor.setActive(true);
                            cursor.setTouchable(true);
                            cursor.setSelectable(false);
                            cursor.setLevelActor(true);
                            cursor.resetLockId(-1);
                        }
                    } else if (mode != 0) {
                        Actor tmpl = SpriteFactory.getTemplate(typeIdx);
                        if (tmpl != null) {
                            // Each pass reads one TileData table, loaded when phase moved to that
                            // pass and freed when it moves on.
                            switch (phase) {
                                case 1:
                                    // Each footprint row holds width then height.
                                    tmpl.setWidth(TileData.footprints[typeIdx][0]);
                                    tmpl.setHeight(TileData.footprints[typeIdx][1]);
                                    break;
                                case 2:
                                    tmpl.setXpGain(TileData.xpGains[typeIdx]);
                                    break;
                                case 3:
                                    tmpl.setLevelNeeded(TileData.levelsNeeded[typeIdx]);
                                    break;
                                case 4:
                                    tmpl.setLimit(TileData.capacities[typeIdx]);
                                    break;
                                case 5: {
                                    int seconds = TileData.buildTimes[typeIdx];
                                    // The build time is stored in ms, so 3 seconds give 3000.
                                    int buildTime = seconds * 1000;
                                    if (seconds > 1) {
                                        buildTime = (int) (float) buildTime;
                                    }
                                    tmpl.setBuildTime(buildTime);
                                    break;
                                }
                                case 6:
                                    tmpl.setSpeedUpPercent(TileData.speedUpPercents[typeIdx]);
                                    break;
                                case 7:
                                    // tiers may be shorter than stepTypes; a type past its end
                                    // keeps the tier its template already had, and passes 8, 9, 10
                                    // and 12 guard the same way.
                                    if (typeIdx < TileData.tiers.length) {
                                        tmpl.setTier(TileData.tiers[typeIdx]);
                                    }
                                    break;
                                case 8:
                                    if (typeIdx < TileData.ranges.length) {
                                        tmpl.setMargin(TileData.ranges[typeIdx]);
                                    }
                                    break;
                                case 9:
                                    if (typeIdx < TileData.prices.length) {
                                        tmpl.setBaseValue(TileData.prices[typeIdx]);
                                        if (mode == 3 || mode == 4) {
                                            // Modes 3 and 4 also show the price as their frame.
                                            tmpl.setFrame(TileData.prices[typeIdx]);
                                        }
                                    }
                                    break;
                                case 10:
                                    if (typeIdx < TileData.roundTimes.length) {
                                        // Round times are scaled by 1000 like build times, so 60
                                        // gives 60000.
                                        tmpl.setRoundTime(TileData.roundTimes[typeIdx] * 1000);
                                    }
                                    break;
                                case 11:
                                    // The image fills frame rows 0-2, the construction image row 3.
                                    // init() runs after the frame data is set.
                                    tmpl.setFrameData(new int[][]{{TileData.images[typeIdx]}, {TileData.images[typeIdx]}, {TileData.images[typeIdx]}, {TileData.buildImages[typeIdx]}});
                                    tmpl.init();
                                    break;
                                case 12:
                                    if (typeIdx < TileData.nameIds.length) {
                                        tmpl.setPathIndex(TileData.nameIds[typeIdx]);
                                    }
                                    // The path target is reset on pass 12 even when nameIds has no
                                    // entry for this type.
                                    tmpl.resetPathTarget(-1);
                                    break;
                            }

                            // Only mode 6 turns touchability off; every other mode leaves it on.
                            boolean touchable = true;
                            switch (mode) {
                                case 6:
                                    touchable = false;
                                    break;
                            }

                            // These flags are set again on every pass from 1 to 12, so the last
                            // pass decides their final values.
                            tmpl.setActive(true);
                            tmpl.setTouchable(touchable);
                            tmpl.setSelectable(true);
                            tmpl.setLevelActor(true);
                            tmpl.resetLockId(-1);
                        }
                    }

                    // After the last step type, the cursor wraps to 0 and the pass number goes up.
                    tileIndex = (byte) (tileIndex + 1);
                    if (tileIndex == TileData.stepTypes.length) {
                        tileIndex = 0;
                        phase = (byte) (phase + 1);

                        // Each advance frees the table just used and loads the next, so only one
                        // attribute table is held at a time; reaching 13 frees the names table.
                        switch (phase) {
                            case 1: TileData.loadFootprints(); break;
                            case 2: TileData.freeFootprints(); TileData.loadXpGains(); break;
                            case 3: TileData.freeXpGains(); TileData.loadLevelsNeeded(); break;
                            case 4: TileData.freeLevelsNeeded(); TileData.loadCapacities(); break;
                            case 5: TileData.freeCapacities(); TileData.loadBuildTimes(); break;
                            case 6: TileData.freeBuildTimes(); TileData.loadSpeedUpPercents(); break;
                            case 7: TileData.freeSpeedUpPercents(); TileData.loadTiers(); break;
                            case 8: TileData.freeTiers(); TileData.loadRanges(); break;
                            case 9: TileData.freeRanges(); TileData.loadPrices(); break;
                            case 10: TileData.freePrices(); TileData.loadRoundTimes(); break;
                            case 11: TileData.freeRoundTimes(); TileData.loadImages(); break;
                            case 12: TileData.freeImages(); TileData.loadNames(); break;
                            default:
                                TileData.freeNames();
                                break;
                        }
                    }
                    // Once phase reaches 13, this call falls through and sets built.
                    if (phase < 13) {
                        return;
                    }
                }
            } else {
                // The non-early mode spawns every listA waypoint first, one per call, and then the
                // listB entries; a null list is skipped.
                if (TileData.listA != null && pathIndex < TileData.listA.length) {
                    // Waypoints use type index 64 + cursor, so entry 2 becomes type 66, which
                    // classifyTile would map to -1; mode 6 is passed in directly instead.
                    spawnSprite(64 + pathIndex, 6, pathIndex);
                    pathIndex++;
                    if (pathIndex == TileData.listA.length) {
                        TileData.endListA();
                    }
                    return;
                }
                if (TileData.listB != null && footprintIndex < TileData.listB.length) {
                    // The same cursor also indexes TileData.positions and TileData.stunTimes
                    // inside spawnSprite.
                    int typeIdx = TileData.listB[footprintIndex];
                    int mode = classifyTile(typeIdx);
                    spawnSprite(typeIdx, mode, footprintIndex);
                    footprintIndex++;
                    if (footprintIndex == TileData.listB.length) {
                        TileData.endListB();
                    }
                    return;
                }
            }
            // Reached once nothing is left to spawn. Later calls skip straight to the renderer and
            // backdrop steps.
            built = true;
            return;
        }

        // The map renderer and the backdrop are each created on their own call, and only then does
        // loading finish.
        if (mapRenderer == null) {
            mapRenderer = new Renderer();
            return;
        }

        if (backdrop == null) {
            // The backdrop gets the canvas size here, and updateBounds applies it again after a
            // resize.
            backdrop = new Backdrop(DCmDollars.getSprite(327775, true));
            backdrop.setSize(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());
            return;
        }

        // Any later call also ends here, as every earlier step is skipped once its object exists.
        finished = true;
    }

    /**
     * Maps a tile type index to its spawn mode, or -1 if the type is unknown.
     */
    private static int classifyTile(int typeIndex) {
        // The ranges are 0-16 for mode 1, 17-26 for mode 2, 27-33 for mode 3, 34-36 for mode 4, 37
        // for mode 5 and 38 for mode 0, so type 20 gives 2 and type 39 gives -1.
        int mode = -1;
        if (typeIndex >= 0 && typeIndex <= 16) {
            mode = 1;
        } else if (typeIndex >= 17 && typeIndex <= 26) {
            mode = 2;
        } else if (typeIndex >= 27 && typeIndex <= 33) {
            mode = 3;
        } else if (typeIndex >= 34 && typeIndex <= 36) {
            mode = 4;
        } else if (typeIndex == 37) {
            mode = 5;
        } else if (typeIndex == 38) {
            mode = 0;
        }
        return mode;
    }

    /**
     * Spawns a path waypoint (mode 6) or a copy of a template actor for the
     * given list entry.
     */
    private void spawnSprite(int typeIndex, int mode, int index) {
        // If the mode is not 6 and the type has no template, both stay null and nothing is
        // spawned.
        Actor spriteObj = null;
        Actor tpl = null;

        // Default attribute values
        int statDelta = 0;
        // Each attribute starts at a default and is overwritten only where the chosen path reads a
        // value; all are then applied to the new actor.
        int speedUpPercent = 0;
        int nameId = -1;
        int height = -1;
        int width = -1;
        int stunTime = -1;
        int buildTime = -1;
        int capacity = 0;
        int xpGain = 0;
        int levelNeeded = -1;
        int tier = -1;
        // Defaults for attributes a mode does not read from its template: round time 60, base value
        // 500, the rest -1 or 0.
        int roundTime = 60;
        int baseValue = 500;
        int margin = 0;
        int waypointEffect = -1;

        boolean touchable = true;
        int posX = -1;
        int posY = -1;

        // Waypoint coordinates come from listA[index]: column minus TileData.offsetX, then row,
        // each cast to a byte, so column 30 with offset 10 gives 20.
        if (mode == 6) {
            // Path waypoint
            int mapX = TileData.listA[index][0];
            posX = (byte) (mapX - TileData.offsetX);
            posY = (byte) TileData.listA[index][1];
            touchable = false;

            int[][] template = spriteTemplate;
            // This only marks the waypoint; the effect is added later, once the common setup has
            // run.
            waypointEffect = 135;
            spriteObj = sprites.spawn((byte) 6, template, this);
            // The waypoint starts with cooldown 0 and state flag 1.
            spriteObj.resetCooldown(0);
            spriteObj.setStateFlag(1);
        } else if (SpriteFactory.getTemplate(typeIndex) != null) {
            // Copy of a template actor — read its attributes
            tpl = SpriteFactory.getTemplate(typeIndex);

            // Positions are indexed by the listB cursor, just like stunTimes below; the x offset
            // is applied as for waypoints.
            int mapX = TileData.positions[index][0];
            posX = (byte) (mapX - TileData.offsetX);
            posY = (byte) TileData.positions[index][1];

            // Read common attributes from the template
            width = tpl.getWidth();
            // width holds the template's width and goes back through setWidth. levelNeeded holds
            // the level it needs and goes back through setLevelNeeded.
            height = tpl.getHeight();
            levelNeeded = tpl.getLevelNeeded();
            buildTime = tpl.getBuildTime();
            capacity = tpl.getLimit();

            // The copy is spawned with the template's frame data, which pass 11 set to the type's
            // images.
            int[][] frameData = tpl.getFrameData();
            nameId = tpl.getPathIndex();

            // Apply preferences based on content type
            switch (mode) {
                case 1:
                    xpGain = tpl.getXpGain();
                    speedUpPercent = tpl.getSpeedUpPercent();
                    tier = tpl.getTier();
                    stunTime = TileData.stunTimes[index];
                    break;

                case 2:
                    xpGain = tpl.getXpGain();
                    speedUpPercent = tpl.getSpeedUpPercent();
                    margin = tpl.getMargin();
                    baseValue = tpl.getValue();
                    roundTime = tpl.getRoundTime();
                    stunTime = TileData.stunTimes[index];
                    break;

                case 3:
                    xpGain = tpl.getXpGain();
                    margin = tpl.getMargin();
                    statDelta = tpl.getValue();
                    break;

                default:
                    break;
            }

            // Template copies spawn as kind 5, like the non-zero modes in the early pass.
            spriteObj = sprites.spawn((byte) 5, frameData, this);
        }

        // Both paths share this setup; a waypoint gets all the defaults, for example round time 60
        // and base value 500.
        if (spriteObj != null) {
            spriteObj.setMode(mode);
            spriteObj.setOwnerId(typeIndex);

            spriteObj.resetLockId(-1);
            spriteObj.setActive(true);
            spriteObj.setTouchable(touchable);
            spriteObj.setSelectable(true);
            spriteObj.setLevelActor(true);


            spriteObj.setHeight(height);
            spriteObj.setWidth(width);
            spriteObj.setMargin(margin);
            spriteObj.setFrame(statDelta);
            spriteObj.setXpGain(xpGain);
            spriteObj.setBuildTime(buildTime);
            spriteObj.setLimit(capacity);
            spriteObj.setSpeedUpPercent(speedUpPercent);
            spriteObj.setLevelNeeded(levelNeeded);
            spriteObj.setRoundTime(roundTime);
            spriteObj.setBaseValue(baseValue);
            spriteObj.setTier(tier);
            spriteObj.setStunTime(stunTime);

            // Only waypoints set waypointEffect, so only they get effect 135.
            if (waypointEffect != -1) {
                spriteObj.addComponent(EffectFactory.create(135));
            }

            spriteObj.setPathIndex(nameId);
            spriteObj.resetPathTarget(-1);

            // As in the early pass, the event goes out before the actor has its position and id.
            eventSink.dispatch(5, spriteObj);

            // Apply position and id
            if (posX != -1 || posY != -1) {
                float px = posX * WorldCamera.fixedX(16);
                float py = posY * WorldCamera.fixedY(16);
                spriteObj.setPosition(px, py);
            }
            int id = Actor.nextId(spriteObj.getKind());
            spriteObj.setId(id);

            // The actor is placed with the true flag, then its tiles are filled in the tile map.
            TileMap.placeEntity(spriteObj, true);
            TileMap.fillTiles(spriteObj);
        }
    }

    /**
     * Makes the camera follow the selected actor and limits it to the map.
     */
    public final void centerCamera() {
        // Without a cursor actor the camera is left as it is.
        Actor focusTarget;

        if ((focusTarget = Game.getCursor()) != null) {
            focusTarget.setBehavior((byte) 1);
            camera.follow(focusTarget);
            camera.snap();

            // Bounds are set only if follow gave the camera a target.
            if (camera.getTarget() != null) {
                camera.moveBy(0, false);
                int viewW = MainGameCanvas.getCanvasWidth();
                int viewH = MainGameCanvas.getCanvasHeight();

                // Bounds run from half the view to the map size minus the view: for a 640-pixel
                // map and a 240-pixel view, x runs from fixedX(120) to fixedX(400).
                int padLeft = viewW >> 1;
                int padTop = viewH >> 1;

                float xMin = WorldCamera.fixedX(padLeft);
                float yMin = WorldCamera.fixedY(padTop);
                float xMax = WorldCamera.fixedX((mapWidthTiles << 4) - viewW);
                float yMax = WorldCamera.fixedY((mapHeightTiles << 4) - viewH);

                camera.setBounds(xMin, yMin, xMax, yMax);
            }
        }
    }

    /**
     * Sorts the sprites by position, advances them by the elapsed time and
     * drops finished sprites once a second.
     */
    public final void tick(int elapsed) {
        // Each tick makes one bubble pass, so the list converges on ascending y, then ascending x,
        // over several ticks; pairs with an idle actor are left as they are.
        Actor objA;
        Actor objB = null;
        for (int i = 0; i < sprites.count - 1; i++) {
            objA = sprites.items[i];
            objB = sprites.items[i + 1];

            if (objA.isIdle() || objB.isIdle()) {
                continue;
            }

            float yB = objB.getY();
            float xB = objB.getX();
            float yA = objA.getY();
            float xA = objA.getX();

            // If two y values differ by less than 0.0001 they count as equal and x decides: A at
            // (4, 5) and B at (2, 5) swap, and so do A at y 5 and B at y 3.
            if (yB <= yA - 0.0001f || (Math.abs(yB - yA) < 0.0001f && xB < xA)) {
                sprites.items[i] = objB;
                sprites.items[i + 1] = objA;
            }
        }

        // render draws nothing until this flag is set.
        sorted = true;
        // Kept whole for cleanup, tick counting and camera movement, while elapsed may be halved
        // below.
        int totalElapsed = elapsed;
        boolean subdivide = true;
        // Long steps are cut into halves: 2500 runs updates of 1250, 625 and 625, while 800 runs
        // one update of 800; integer halving drops odd remainders, so 1001 runs 500 and 500.
        while (subdivide) {
            if (elapsed > 1000) {
                elapsed = elapsed / 2;

            } else {
                subdivide = false;
            }
            for (int i = 0; i < sprites.count; i++) {
                // Actors with behavior 0 are not updated, and neither is the selected building
                // while the game state is 28.
                if ((objA = sprites.items[i]).getBehavior() != 0 && (Game.getState() != 28 || objA != Game.getSelectedBuilding())) {
                    objA.update(elapsed);
                }
            }
        }

        {
            // The timer goes back to 0 and does not keep the excess, so compaction happens at most
            // once per tick.
            sprites.cleanupTimer += totalElapsed;
            if (sprites.cleanupTimer >= 1000) {
                sprites.cleanupTimer = 0;

                // Idle non-level actors are swapped toward the end and size shrinks. Relative
                // order of the kept actors is preserved.
                int shift = 0;
                // For [A, B, C] with B dropped, i steps back so the same slot is checked again,
                // count falls to 2, and the next step swaps C into slot 1, giving [A, C] with B in
                // slot 2.
                for (int i = 0; i < sprites.count; i++) {
                    Actor t = sprites.items[i];
                    if (shift > 0) {
                        sprites.items[i] = sprites.items[i + shift];
                        sprites.items[i + shift] = t;
                        t = sprites.items[i];
                    }
                    if (t.isLevelActor() || !t.isIdle()) {
                        continue;
                    }
                    shift++;
                    i--;
                    sprites.count = sprites.count - 1;
                }

                Actor pad;
                // Every non-null slot past count is recycled and nulled, including actors just
                // dropped by compaction.
                for (int i = sprites.count; i < sprites.items.length; i++) {
                    if ((pad = sprites.items[i]) != null) {
                        Actor.recycle(pad);
                        sprites.items[i] = null;
                    }
                }
            }
        }

        {
            int i = 0;
            // Ticks are added once per actor with the whole elapsed time, not once per update
            // step.
            for (i = 0; i < sprites.count; i++) {
                sprites.items[i].addTicks(totalElapsed);
            }
        }

        // The camera moves by the whole elapsed time once per tick.
        camera.moveBy(totalElapsed, false);
    }

    /** Draws the tiled background, the map and the visible sprites. */
    public final void render(GraphicsContext g, boolean debug) {

        // This holds from the stage 0 clear until the next tick.
        if (!sorted) {
            return;
        }


        MainGameCanvas.getCanvasWidth();
        MainGameCanvas.getCanvasHeight();
        // The backdrop is placed at the screen position of world point (0, 0).
        backdrop.viewX = camera.toScreenX(0.0F);
        backdrop.viewY = camera.toScreenY(0.0F);
        // With no background image, only the map and sprites are drawn.
        if (backdrop.background != null) {
            // The tiles are clipped to the backdrop size, and the earlier clip is restored
            // afterwards.
            GameScreens.saveClip(g);
            GameScreens.clipRect(g, 0, 0, backdrop.width, backdrop.height);
            int imgW = backdrop.background.getWidth();
            int imgH = backdrop.background.getHeight();
            int offsetX = backdrop.background.getPivotX();
            int offsetY = backdrop.background.getPivotY();
            // Java's % keeps the sign of the dividend, so the start lands at or left of 0: with
            // width 64, viewX 100 gives 36, moved back to -28, and viewX -100 gives -36.
            int startX = (0 - 0 % imgW) + (backdrop.viewX % imgW);
            if (startX > 0) {
                startX -= imgW;
            }
            int startY = (0 - 0 % imgH) + (backdrop.viewY % imgH);
            if (startY > 0) {
                startY -= imgH;
            }
            for (int y = startY; y < 0 + backdrop.height; y += imgH) {
                for (int x = startX; x < 0 + backdrop.width; x += imgW) {
                    backdrop.background.paint(x + offsetX, y + offsetY);
                }
            }
            GameScreens.restoreClip(g);
        }

        // Draw order: background tiles, map, game layer, sprites, then the top children of the
        // sprites.
        mapRenderer.render(g, camera, true);
        Game.paintLayer(g);

        int i = 0;

        Actor actor = null;
        int ownerId = 0;
        // Owner 37 actors are drawn only while the guide is visible; all other owners are always
        // drawn.
        boolean showSpecial = Game.isGuideVisible();

        // Refresh every sprite's screen position when flagged or after the camera has moved far enough.
        boolean refreshAll = false;
        // Every actor is refreshed when the list is marked dirty or when the camera centre has
        // moved more than 12 from where it was at the last full refresh.
        if (sprites.dirty || DCmDollars.distance((int) camera.getCenterX(), (int) camera.getCenterY(), (int) sprites.lastCameraX, (int) sprites.lastCameraY) > 12) {
            refreshAll = true;
        }

        for (i = 0; i < sprites.count; i++) {
            actor = sprites.items[i];
            if (actor != null) {
                ownerId = actor.getOwnerId();
                if (showSpecial && ownerId == 37 || ownerId != 37) {
                    if (refreshAll) {
                        actor.updateScreen(camera);
                    } else {
                        // The counter goes up once per drawn actor, not once per frame; on every
                        // tenth count a touchable actor that is not updated also gets a full
                        // screen refresh.
                        int cycle = sprites.frameCounter++;
                        if (cycle % 10 == 0) {
                            if (actor.isUpdated()) {
                                actor.computeScreenPos(camera);
                            } else if (actor.isTouchable()) {
                                actor.updateScreen(camera);
                            }
                        } else if (actor.isUpdated()) {
                            actor.computeScreenPos(camera);
                        }
                    }
                    actor.layoutChildren();
                    actor.draw(g);
                }
            }
        }
        // Drawn in a second pass, so top children appear above every sprite.
        for (i = 0; i < sprites.count; i++) {
            actor = sprites.items[i];
            if (actor != null) {
                ownerId = actor.getOwnerId();
                if (showSpecial && ownerId == 37 || ownerId != 37) {
                    actor.drawTopChildren();
                }
            }
        }

        // The camera centre is saved only after a full refresh, so the distance check compares
        // against that refresh.
        if (refreshAll) {
            sprites.lastCameraX = camera.getCenterX();
            sprites.lastCameraY = camera.getCenterY();
            sprites.dirty = false;
        }
    }

    /**
     * The new actor joins the list owned by this scene.
     */
    public final Actor addSprite(Actor actor) {
        return sprites.add(actor, this);
    }

    public final Actor getSprite(int typeId) {
        return sprites.get(typeId);
    }

    public final WorldCamera getViewport() {
        return camera;
    }

    public final void dispatchEvent(int what, Actor target) {
        eventSink.dispatch(what, target);
    }

    public final SpriteList getSprites() {
        return sprites;
    }

    /**
     * Stream layout: column count, row count, lot count, non-empty tile count, tile records,
     * wrapped serializer data, movable actor count, actor records. load reads in this exact order.
     */
    public final DataStream save(DataStream out) {
        // The first pass only counts, so the counts can be written before the tile records; both
        // passes go column by column in the same order.
        int lots = 0;
        int tileCount = 0;

        // Grid sizes are written as single bytes, and load reads them back as signed bytes, so
        // each must fit in 0 to 127.
        out.writeByte(TileMap.tileStates[0].length);
        out.writeByte(TileMap.tileStates.length);
        for (int c = 0; c < TileMap.tileStates[0].length; c++) {
            for (int r = 0; r < TileMap.tileStates.length; r++) {
                if (TileMap.tileStates[r][c] != null && TileMap.tileStates[r][c].getType() != 0) {
                    if (TileMap.tileStates[r][c].getType() == 2) {
                        lots++;
                    }
                    tileCount++;
                }
            }
        }
        out.writeShort(lots);
        out.writeShort(tileCount);

        for (int c = 0; c < TileMap.tileStates[0].length; c++) {
            for (int r = 0; r < TileMap.tileStates.length; r++) {
                if (TileMap.tileStates[r][c] != null && TileMap.tileStates[r][c].getType() != 0) {
                    out.writeByte(r);
                    out.writeByte(c);
                    // Type 1 is written as road; every other non-zero type is written as not road,
                    // which load restores as type 2.
                    boolean isRoad = TileMap.tileStates[r][c].getType() == 1;
                    out.writeBoolean(isRoad);
                    out = TileMap.tileStates[r][c].writeTo(out);
                }
            }
        }

        // Game state goes between the tile records and the actor records, matching where load
        // reads it.
        out = Game.writeState(out);

        int movableCount;
        movableCount = 0;
        // Only movable actors are saved, each as id, level flag, owner id, then the actor's own
        // data.
        for (int i = 0; i < sprites.count; i++) {
            Actor actor = sprites.items[i];
            if (actor.isMovable()) {
                movableCount++;
            }
        }
        out.writeShort(movableCount);
        for (int i = 0; i < sprites.count; i++) {
            Actor actor;
            if ((actor = sprites.items[i]).isMovable()) {
                out.writeShort(actor.getId());
                out.writeBoolean(actor.isLevelActor());
                out.writeShort(actor.getOwnerId());
                out = actor.save(out);
            }
        }

        return out;
    }

    public final DataStream load(DataStream in) {


        // A null stream leaves the tile grid as it is.
        if (in != null) {
            byte gridCols = in.readByte();
            byte gridRows = in.readByte();
            TileMap.lotCount = in.readShort();
            int tileCount = in.readShort();

            // Old tile states go back to their pool before the grid is replaced.
            if (TileMap.tileStates != null) {
                for (int i = 0; i < TileMap.tileStates[0].length; i++) {
                    for (int j = 0; j < TileMap.tileStates.length; j++) {
                        if (TileMap.tileStates[j][i] != null) {
                            ItemState.recycle(TileMap.tileStates[j][i]);
                            TileMap.tileStates[j][i] = null;
                        }
                    }
                }
            }

            // The new grid is rows by columns as read; cells with no record stay null, meaning
            // empty.
            TileMap.tileStates = new ItemState[gridRows][gridCols];

            for (int i = 0; i < tileCount; i++) {
                byte row = in.readByte();
                byte col = in.readByte();
                boolean isRoad = in.readBoolean();

                // Roads take the grass sprite and type 1; other tiles take the lot sprite and type
                // 2.
                if (isRoad) {
                    TileMap.tileStates[row][col] = ItemState.obtain(TileMap.grassSprite);
                    TileMap.tileStates[row][col].setType((byte) 1);
                } else {
                    TileMap.tileStates[row][col] = ItemState.obtain(TileMap.lotSprite);
                    TileMap.tileStates[row][col].setType((byte) 2);
                }

                in = TileMap.tileStates[row][col].readFrom(in);
            }
        }

        in = Game.readState(in);
        // Level records update the existing actor with the same id. Other records create a new
        // actor from the template for their owner id.
        // A record that no actor takes is read and dropped, so the records after it stay in step.
        int entityCount = in.readShort();
        // A level record matches an existing actor by id through a linear search of the list.
        int index = 0;
        for (int i = 0; i < entityCount; ++i) {
            int id = in.readShort();
            boolean levelActor = in.readBoolean();
            int ownerId = in.readShort();

            if (levelActor) {
                boolean found = false;
                Actor existing = null;

                index = 0;
                for (index = 0; index < sprites.count; index++) {
                    if (sprites.items[index].getId() == id) {
                        found = true;
                        existing = sprites.items[index];
                        break;
                    }
                }

                if (found) {
                    // The id is registered again after loading.
                    Actor.reserveId(id);
                    in = existing.load(in);
                    // Both branches stop component 131 on the actor once its record has been read.
                    existing.stopComponent(131);

                    // A level actor goes into the tile map only if it is active and not idle; a
                    // new actor below needs only to be active.
                    if (existing.isActive() && !existing.isIdle()) {
                        TileMap.placeEntity(existing, false);
                        TileMap.fillTiles(existing);
                    } else {
                        TileMap.removeEntity(existing, false);
                    }
                } else {
                    in = Actor.skipRecord(in, this);
                }
            } else {
                Actor created;
                // A new actor is a copy of the template for its owner id, of the same kind, tied
                // to this scene and added to the list.
                Actor template = SpriteFactory.getTemplate(ownerId);
                if (template != null) {
                    Actor clone = Actor.create(template.getKind());
                    Actor.copy(template, clone);
                    clone.setWorld(this);
                    sprites.add(clone, this);
                    created = clone;
                } else {
                    in = Actor.skipRecord(in, this);
                    continue;
                }
                // The saved id replaces any id from the copy and is reserved before the actor
                // reads its data.
                created.setId(id);
                created.setLevelActor(levelActor);
                Actor.reserveId(id);
                in = created.load(in);
                created.stopComponent(131);

                if (created.isActive()) {
                    TileMap.placeEntity(created, false);
                    TileMap.fillTiles(created);
                } else {
                    TileMap.removeEntity(created, false);
                }
            }
        }

        // The stream is returned just past the last actor record.
        return in;
    }

    /** World background. */
    private Backdrop backdrop;

    /**
     * Applies the current screen size to the camera and background and
     * refreshes every sprite's screen position.
     */
    public final void updateBounds() {
        // Needs the camera and backdrop, so call it only after loading has finished.
        camera.resize(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());

        // The backdrop takes the same canvas size as the camera.
        backdrop.setSize(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());

        {
            int i = 0;

            // Every non-null sprite gets a full screen refresh against the resized camera.
            for (i = 0; i < sprites.count; i++) {
                Actor t = sprites.items[i];
                if (t != null) {
                    t.updateScreen(camera);
                }
            }
        }
    }
}
