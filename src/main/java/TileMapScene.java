/**
 * Level world: loads the tile map from TileData attributes, spawns actors and
 * waypoints, manages the camera, keeps sprites sorted for rendering and
 * saves/restores its state through a DataStream.
 */
public final class TileMapScene {

    public static final int mapWidthTiles = TileData.widthTiles;

    public static final int mapHeightTiles = TileData.heightTiles;

    private Game eventSink;

    /** loading stage counter (0 clears the sprite list). */
    private int stage = 0;

    private Renderer mapRenderer;

    private Camera2 camera;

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

    public TileMapScene(Game eventSink) {
        this.eventSink = eventSink;
        this.sprites = new SpriteList();
    }

    /**
     * Static, so every scene shares it; resetAll must run before another list-based load, or the
     * spawn loop resumes where the last one stopped.
     */
    private static int footprintIndex;

    private static int pathIndex;

    /**
     * Must run before each early-phase load, because tileIndex and phase are static and otherwise
     * keep their end-of-load values.
     */
    public static void resetPhase() {
        tileIndex = 0;
        phase = 0;
    }

    public static void resetAll() {
        resetPhase();
        footprintIndex = 0;
        pathIndex = 0;
    }

    public final boolean isFinished() {
        return finished;
    }

    /** Number of loading steps for the given loading mode. */
    public static int computeSize(boolean earlyPhase) {
        // Example for the list mode: listA of 10 and listB of 20 give (4 + 10 + 20 + 3 + 3) / 2 =
        // 20. In early mode, 5 step types give 4 + 65 + 3 = 72.
        int count = 0;
        if (earlyPhase) {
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
        if (!earlyPhase) { count = count / 2;
        }
        return count;
    }

    /**
     * Staged loader. Each call does at most one unit of work and returns, so the caller polls
     * until isFinished(). Order: clear sprites, camera, spawn/attribute passes, map renderer,
     * viewport.
     */
    public final void update(boolean earlyPhase, boolean forceRebuild) {
        // Stage 0 recycles every existing actor and clears sorted, so render draws nothing until
        // tick has sorted the new list.
        if (stage == 0) {
            sorted = false;
            {
                SpriteList swapCol = sprites;
                int swapK = 0;
                for (swapK = 0; swapK < swapCol.count; swapK++) {
                    Actor toRecycle = swapCol.items[swapK];
                    Actor.recycle(toRecycle);
                    // Nulled so that no slot still refers to a recycled actor.
                    swapCol.items[swapK] = null;
                }
                swapCol.count = 0;
            }

            stage = stage + 1;
            return;
        }

        if (!built) {
            // The camera is created on its own call, before any spawning.
            if (camera == null) {
                camera = new Camera2();
                camera.setViewport(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());

                return;
            }
            if (earlyPhase) {
                if (phase < 13) {
                    // tileIndex is a byte, so stepTypes must have at most 127 entries for the
                    // index to stay non-negative.
                    byte typeIdx = TileData.stepTypes[tileIndex];
                    int mode = classifyTile(typeIdx);

                    // Pass 0 spawns one actor per step type. Passes 1 to 12 each copy one
                    // attribute table onto the shared template actor for that type.
                    if (phase == 0) {
                        Actor obj;
                        if (mode == 0) {
                            // Type 38 (mode 0) becomes kind 1 with state flag 1. Every other type,
                            // unknown ones included, becomes kind 5.
                            obj = sprites.spawn((byte) 1, spriteTemplate, this);
                            obj.setStateFlag(1);
                        } else {
                            obj = sprites.spawn((byte) 5, spriteTemplate, this);
                        }
                        obj.setOwnerId(typeIdx);
                        obj.setMode(mode);

                        eventSink.dispatch(5, obj);

                        int depth = Actor.nextId(obj.getKind());
                        obj.setDepth(depth);
                        TileMap.placeEntity(obj, false);

                        // Mode 0 also configures its template actor here, because the attribute
                        // passes below skip mode 0.
                        if (mode == 0) {
                            Actor portal = SpriteFactory.getTemplate(typeIdx);
                            portal.addComponent(EffectFactory.create(112));
                            portal.setOriginX(5);
                            portal.setActive(true);
                            portal.setTouchable(true);
                            portal.setSelectable(false);
                            portal.setSolid(true);
                            portal.resetLockId(-1);
                        }
                    } else if (mode != 0) {
                        Actor tmpl = SpriteFactory.getTemplate(typeIdx);
                        // Types without a template are skipped in every attribute pass.
                        if (tmpl != null) {
                            switch (phase) {
                                case 1:
                                    tmpl.setWidth(TileData.attrA[typeIdx][0]);
                                    tmpl.setHeight(TileData.attrA[typeIdx][1]);
                                    break;
                                case 2:
                                    tmpl.setHitBottom(TileData.attrB[typeIdx]);
                                    break;
                                case 3:
                                    tmpl.setBaseScale(TileData.attrC[typeIdx]);
                                    break;
                                case 4:
                                    tmpl.setLimit(TileData.attrE[typeIdx]);
                                    break;
                                case 5: {
                                    int dim = TileData.attrH[typeIdx];
                                    // Energy is stored scaled by 1000, so attrH 3 gives 3000.
                                    int useCostBased = dim * 1000;
                                    if (dim > 1) {
                                        useCostBased = (int) (float) useCostBased;
                                    }
                                    tmpl.setMaxEnergy(useCostBased);
                                    break;
                                }
                                case 6:
                                    tmpl.setHitRight(TileData.attrD[typeIdx]);
                                    break;
                                case 7:
                                    // These tables may be shorter than the type range. Types past
                                    // their end keep the template's current value.
                                    if (typeIdx < TileData.attrF.length) {
                                        tmpl.setDirection(TileData.attrF[typeIdx]);
                                    }
                                    break;
                                case 8:
                                    if (typeIdx < TileData.attrI.length) {
                                        tmpl.setOriginX(TileData.attrI[typeIdx]);
                                    }
                                    break;
                                case 9:
                                    if (typeIdx < TileData.attrG.length) {
                                        tmpl.setBaseValue(TileData.attrG[typeIdx]);
                                        if (mode == 3 || mode == 4) {
                                            // Modes 3 and 4 also show attrG as their frame.
                                            tmpl.setFrame(TileData.attrG[typeIdx]);
                                        }
                                    }
                                    break;
                                case 10:
                                    if (typeIdx < TileData.attrJ.length) {
                                        tmpl.setSpawnId(TileData.attrJ[typeIdx] * 1000);
                                    }
                                    break;
                                case 11:
                                    // attrK fills the first three frame rows and attrL the fourth.
                                    // init() runs after the frame data is set.
                                    tmpl.setFrameData(new int[][]{{TileData.attrK[typeIdx]}, {TileData.attrK[typeIdx]}, {TileData.attrK[typeIdx]}, {TileData.attrL[typeIdx]}});
                                    tmpl.init();
                                    break;
                                case 12:
                                    if (typeIdx < TileData.attrM.length) {
                                        tmpl.setPathIndex(TileData.attrM[typeIdx]);
                                    }
                                    tmpl.resetPathTarget(-1);
                                    break;
                            }

                            // Mode 6 templates are made non-touchable. All others stay touchable.
                            boolean rendered = true;
                            switch (mode) {
                                case 6:
                                    rendered = false;
                                    break;
                            }

                            tmpl.setActive(true);
                            tmpl.setTouchable(rendered);
                            tmpl.setSelectable(true);
                            tmpl.setSolid(true);
                            tmpl.resetLockId(-1);
                        }
                    }

                    // After the last step type, the pass counter advances and the matching
                    // TileData steps run once for the pass just finished.
                    tileIndex = (byte) (tileIndex + 1);
                    if (tileIndex == TileData.stepTypes.length) {
                        tileIndex = 0;
                        phase = (byte) (phase + 1);

                        switch (phase) {
                            case 1: TileData.runStep1(); break;
                            case 2: TileData.runStep2(); TileData.runStep3(); break;
                            case 3: TileData.runStep4(); TileData.runStep5(); break;
                            case 4: TileData.runStep6(); TileData.runStep7(); break;
                            case 5: TileData.runStep8(); TileData.runStep9(); break;
                            case 6: TileData.runStep10(); TileData.runStep11(); break;
                            case 7: TileData.runStep12(); TileData.runStep13(); break;
                            case 8: TileData.runStep14(); TileData.runStep15(); break;
                            case 9: TileData.runStep16(); TileData.runStep17(); break;
                            case 10: TileData.runStep18(); TileData.runStep19(); break;
                            case 11: TileData.runStep20(); TileData.runStep21(); break;
                            case 12: TileData.runStep22(); TileData.runStep23(); break;
                            default:
                                TileData.runStep24();
                                break;
                        }
                    }
                    // The call that completes pass 12 falls through and marks the scene built in
                    // the same call.
                    if (phase < 13) {
                        return;
                    }
                }
            } else {
                // List mode spawns one waypoint from listA per call, then one footprint from listB
                // per call. Each list is closed right after its last entry.
                if (TileData.listA != null && pathIndex < TileData.listA.length) {
                    // Waypoints use type indices from 64 upward, so the first waypoint is type 64.
                    spawnSprite(64 + pathIndex, 6, pathIndex);
                    pathIndex++;
                    if (pathIndex == TileData.listA.length) {
                        TileData.endListA();
                    }
                    return;
                }
                if (TileData.listB != null && footprintIndex < TileData.listB.length) {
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
            // viewport steps.
            built = true;
            return;
        }

        // The map renderer and the viewport are each created on their own call, and only then does
        // loading finish.
        if (mapRenderer == null) {
            mapRenderer = new Renderer();
            return;
        }

        if (viewport == null) {
            viewport = new Backdrop(DCmDollars.getSprite(327775, true));
            viewport.setSize(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());
            return;
        }

        finished = true;
    }

    /**
     * Maps a tile type index to its spawn mode, or -1 if the type is unknown.
     */
    private static int classifyTile(int typeIndex) {
        // Type ranges: 0..16 give mode 1, 17..26 give 2, 27..33 give 3, 34..36 give 4, 37 gives 5,
        // 38 gives 0. Anything else gives -1.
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
        // Creates one actor for a list entry. Mode 6 builds a waypoint from listA. Every other
        // mode copies attributes from the template for typeIndex and positions from
        // TileData.positions.
        Actor spriteObj = null;
        Actor tpl = null;

        // Default attribute values
        int originX = 0;
        int visible = 0;
        int frameCount = -1;
        int height = -1;
        int animSpeed = -1;
        int stunTime = -1;
        int strength = -1;
        int attackTimer = 0;
        int moveState = 0;
        int jumpPower = -1;
        int direction = -1;
        // Defaults for attributes a mode does not read from its template: spawn id 60, base value
        // 500, the rest -1 or 0.
        int spawnId = 60;
        int fadeTarget = 500;
        int originOffset = 0;
        int randomTilt = -1;

        boolean rendered = true;
        int posX = -1;
        int posY = -1;

        if (mode == 6) {
            // Path waypoint
            int typeId = TileData.listA[index][0];
            // Tile coordinates are narrowed to a byte, so they must lie within -128..127 after
            // subtracting offsetX.
            posX = (byte) (typeId - TileData.offsetX);
            posY = (byte) TileData.listA[index][1];
            rendered = false;

            int[][] template = spriteTemplate;
            // The value 135 marks the waypoint to receive component 135 below.
            randomTilt = 135;
            spriteObj = sprites.spawn((byte) 6, template, this);
            spriteObj.resetCooldown(0);
            spriteObj.setStateFlag(1);
        } else if (SpriteFactory.getTemplate(typeIndex) != null) {
            // Copy of a template actor — read its attributes
            tpl = SpriteFactory.getTemplate(typeIndex);

            int frame = TileData.positions[index][0];
            posX = (byte) (frame - TileData.offsetX);
            posY = (byte) TileData.positions[index][1];

            // Read common attributes from the template
            animSpeed = tpl.getWidth();
            // animSpeed holds the template's width and goes back through setWidth. jumpPower holds
            // its scale and goes back through setBaseScale.
            height = tpl.getHeight();
            jumpPower = tpl.getScale();
            strength = tpl.getMaxEnergy();
            attackTimer = tpl.getLimit();

            int[][] frameData = tpl.getFrameData();
            frameCount = tpl.getPathIndex();

            // Apply preferences based on content type
            switch (mode) {
                case 1:
                    moveState = tpl.getHitBottom();
                    visible = tpl.getHitRight();
                    direction = tpl.getDirection();
                    // stunTime is indexed by list position, not by type.
                    stunTime = TileData.attrN[index];
                    break;

                case 2:
                    moveState = tpl.getHitBottom();
                    visible = tpl.getHitRight();
                    originOffset = tpl.getMargin();
                    fadeTarget = tpl.getValue();
                    spawnId = tpl.getSpawnId();
                    stunTime = TileData.attrN[index];
                    break;

                case 3:
                    moveState = tpl.getHitBottom();
                    originOffset = tpl.getMargin();
                    // For mode 3 the template value becomes the frame. For mode 2 it becomes the
                    // base value.
                    originX = tpl.getValue();
                    break;

                // Modes 4, 5 and -1 copy only the common attributes.
                default:
                    break;
            }

            spriteObj = sprites.spawn((byte) 5, frameData, this);
        }

        if (spriteObj != null) {
            spriteObj.setMode(mode);
            spriteObj.setOwnerId(typeIndex);

            spriteObj.resetLockId(-1);
            spriteObj.setActive(true);
            spriteObj.setTouchable(rendered);
            spriteObj.setSelectable(true);
            spriteObj.setSolid(true);


            spriteObj.setHeight(height);
            spriteObj.setWidth(animSpeed);
            spriteObj.setOriginX(originOffset);
            spriteObj.setFrame(originX);
            spriteObj.setHitBottom(moveState);
            spriteObj.setMaxEnergy(strength);
            spriteObj.setLimit(attackTimer);
            spriteObj.setHitRight(visible);
            spriteObj.setBaseScale(jumpPower);
            spriteObj.setSpawnId(spawnId);
            spriteObj.setBaseValue(fadeTarget);
            spriteObj.setDirection(direction);
            spriteObj.setStunTime(stunTime);

            // Only waypoints get component 135.
            if (randomTilt != -1) {
                spriteObj.addComponent(EffectFactory.create(135));
            }

            spriteObj.setPathIndex(frameCount);
            spriteObj.resetPathTarget(-1);

            eventSink.dispatch(5, spriteObj);

            // Apply position and depth
            if (posX != -1 || posY != -1) {
                // Tile to world: x 20 with offsetX 4 is tile 16, so px = 16 * fixedX(16), one
                // 16-pixel tile per unit. A sprite with posX and posY both -1 is left where spawn
                // put it.
                float px = posX * Camera2.fixedX(16);
                float py = posY * Camera2.fixedY(16);
                spriteObj.setPosition(px, py);
            }
            int depth = Actor.nextId(spriteObj.getKind());
            spriteObj.setDepth(depth);

            // The actor is placed on the map before its tiles are filled.
            TileMap.placeEntity(spriteObj, true);
            TileMap.fillTiles(spriteObj);
        }
    }

    /**
     * Makes the camera follow the selected actor and limits it to the map.
     */
    public final void centerCamera() {
        // Needs the camera, so it is valid only once update has created it.
        Actor focusTarget;

        if ((focusTarget = Game.getCursor()) != null) {
            focusTarget.setBehavior((byte) 1);
            camera.follow(focusTarget);
            camera.snap();

            if (camera.getTarget() != null) {
                camera.moveBy(0, false);
                int viewW = MainGameCanvas.getCanvasWidth();
                int viewH = MainGameCanvas.getCanvasHeight();

                // Example: a 40-tile map (640 px) and a 240 px view give x bounds fixedX(120) to
                // fixedX(400).
                int padLeft = viewW >> 1;
                int padTop = viewH >> 1;

                float xMin = Camera2.fixedX(padLeft);
                float yMin = Camera2.fixedY(padTop);
                float xMax = Camera2.fixedX((mapWidthTiles << 4) - viewW);
                float yMax = Camera2.fixedY((mapHeightTiles << 4) - viewH);

                camera.setBounds(xMin, yMin, xMax, yMax);
            }
        }
    }

    /**
     * Sorts the sprites by position, advances them by the elapsed time and
     * drops finished sprites once a second.
     */
    public final void tick(int elapsed) {
        // Needs the camera, so it is valid only once update has created it.
        Actor objA;
        Actor objB = null;
        SpriteList col = sprites;
        // One bubble pass per tick. Order converges over several ticks rather than being fully
        // sorted at once.
        for (int i = 0; i < col.count - 1; i++) {
            objA = col.items[i];
            objB = col.items[i + 1];

            // Pairs that include an idle actor are left in place.
            if (objA.isIdle() || objB.isIdle()) {
                continue;
            }

            float posB = objB.getY();
            float xB = objB.getX();
            float posA = objA.getY();
            float xA = objA.getX();

            // Sorting is by y, with x breaking ties within 0.0001, so lower actors are drawn
            // later.
            if (posB <= posA - 0.0001f || (Math.abs(posB - posA) < 0.0001f && xB < xA)) {
                col.items[i] = objB;
                col.items[i + 1] = objA;
            }
        }

        // Rendering starts only after this first pass.
        sorted = true;
        int totalElapsed = elapsed;
        boolean subdivide = true;
        // Large steps are halved before updating, and the final step is repeated. 3000 runs as
        // 1500, 750 and 750; 800 runs once.
        while (subdivide) {
            if (elapsed > 1000) {
                elapsed = elapsed / 2;

            } else {
                subdivide = false;
            }
            for (int i = 0; i < sprites.count; i++) {
                // Actors with behavior 0, and the target of the current event 28, are not
                // advanced.
                if ((objA = sprites.items[i]).getBehavior() != 0 && (Game.getState() != 28 || objA != Game.getSelectedBuilding())) {
                    objA.update(elapsed);
                }
            }
        }

        {
            SpriteList swapCol2 = sprites;
            swapCol2.cleanupTimer += totalElapsed;
            // Compaction runs at most once per accumulated second. The counter resets to 0, so 950
            // + 100 drops the extra 50.
            if (swapCol2.cleanupTimer >= 1000) {
                swapCol2.cleanupTimer = 0;

                // Non-solid idle actors are swapped toward the end and size shrinks. Relative
                // order of the kept actors is preserved.
                int shift = 0;
                for (int i = 0; i < swapCol2.count; i++) {
                    Actor t = swapCol2.items[i];
                    if (shift > 0) {
                        swapCol2.items[i] = swapCol2.items[i + shift];
                        swapCol2.items[i + shift] = t;
                        t = swapCol2.items[i];
                    }
                    if (t.isSolid() || !t.isIdle()) {
                        continue;
                    }
                    shift++;
                    i--;
                    swapCol2.count = swapCol2.count - 1;
                }

                Actor pad;
                // Every slot past the new size is recycled and cleared.
                for (int i = swapCol2.count; i < swapCol2.items.length; i++) {
                    if ((pad = swapCol2.items[i]) != null) {
                        Actor.recycle(pad);
                        swapCol2.items[i] = null;
                    }
                }
            }
        }

        int durationScale = totalElapsed;
        int velCount = durationScale;
        {
            SpriteList swapCol3 = sprites;
            int bi = 0;
            for (bi = 0; bi < swapCol3.count; bi++) {
                // Tick counters get the whole elapsed time, not the halved steps.
                swapCol3.items[bi].addTicks(velCount);
            }
        }

        camera.moveBy(durationScale, false);
    }

    /** Draws the tiled background, the map and the visible sprites. */
    public final void render(GraphicsContext g, boolean debug) {

        // Nothing is drawn until tick has sorted the sprites once after a (re)load.
        if (!sorted) {
            return;
        }


        GraphicsContext g2 = g;
        MainGameCanvas.getCanvasWidth();
        MainGameCanvas.getCanvasHeight();
        int tx = camera.toScreenX(0.0F);
        int ty = camera.toScreenY(0.0F);
        viewport.viewX = tx;
        viewport.viewY = ty;
        Backdrop vp = viewport;
        GraphicsContext fgViewPortPaint = g2;
        Backdrop vp2 = vp;
        if (vp.background != null) {
            GameScreens.saveClip(fgViewPortPaint);
            GameScreens.clipRect(fgViewPortPaint, 0, 0, vp2.width, vp2.height);
            int imgW = vp2.background.getWidth();
            int imgH = vp2.background.getHeight();
            int offsetX = vp2.background.getPivotX();
            int offsetY = vp2.background.getPivotY();
            // The start is moved to zero or left of it, so tiles cover the left edge. imgW 64 and
            // viewX 100 give 36, then -28.
            int startX = (0 - 0 % imgW) + (vp2.viewX % imgW);
            if (startX > 0) {
                startX -= imgW;
            }
            int startY = (0 - 0 % imgH) + (vp2.viewY % imgH);
            if (startY > 0) {
                startY -= imgH;
            }
            for (int y = startY; y < 0 + vp2.height; y += imgH) {
                for (int x = startX; x < 0 + vp2.width; x += imgW) {
                    vp2.background.paint(x + offsetX, y + offsetY);
                }
            }
            GameScreens.restoreClip(fgViewPortPaint);
        }

        // Drawing order is background, then map, then sprites.
        mapRenderer.render(g2, camera, true);
        Game.paintLayer(g);

        SpriteList entities = sprites;
        Camera2 fOffset = camera;
        SpriteList swapCol3 = entities;
        int i = 0;

        Actor container = null;
        int tint = 0;
        // Type 37 actors are drawn only while the event sink flag is set.
        boolean fTicks = Game.isGuideVisible();

        // Refresh every sprite's screen position when flagged or after the camera has moved far enough.
        boolean s = false;
        if (swapCol3.dirty || DCmDollars.distance((int) fOffset.getCenterX(), (int) fOffset.getCenterY(), (int) swapCol3.lastCameraX, (int) swapCol3.lastCameraY) > 12) {
            s = true;
        }

        for (i = 0; i < swapCol3.count; i++) {
            container = swapCol3.items[i];
            if (container != null) {
                tint = container.getOwnerId();
                if (fTicks && tint == 37 || tint != 37) {
                    if (s) {
                        container.updateScreen(fOffset);
                    } else {
                        // The counter is shared across sprites, so the every-tenth refresh rotates
                        // through the list rather than hitting each sprite every tenth frame.
                        int cycle = swapCol3.frameCounter++;
                        if (cycle % 10 == 0) {
                            if (container.isUpdated()) {
                                container.computeScreenPos(fOffset);
                            } else if (container.isTouchable()) {
                                container.updateScreen(fOffset);
                            }
                        } else if (container.isUpdated()) {
                            container.computeScreenPos(fOffset);
                        }
                    }
                    container.layoutChildren();
                    container.draw(g);
                }
            }
        }
        // A second pass draws top children after all sprites, so they overlay every sprite.
        for (i = 0; i < swapCol3.count; i++) {
            container = swapCol3.items[i];
            if (container != null) {
                tint = container.getOwnerId();
                if (fTicks && tint == 37 || tint != 37) {
                    container.drawTopChildren();
                }
            }
        }

        // The reference position moves only on a full refresh, so the 12-unit threshold counts
        // from the last full refresh.
        if (s) {
            swapCol3.lastCameraX = fOffset.getCenterX();
            swapCol3.lastCameraY = fOffset.getCenterY();
            swapCol3.dirty = false;
        }
    }

    public final Actor addSprite(Actor actor) {
        return sprites.add(actor, this);
    }

    public final Actor getSprite(int typeId) {
        return sprites.get(typeId);
    }

    public final Camera2 getViewport() {
        return camera;
    }

    public final void dispatchEvent(int what, Actor target) {
        eventSink.dispatch(what, target);
    }

    public final SpriteList getSprites() {
        return sprites;
    }

    /**
     * Stream layout: column count, row count, wall count, non-empty tile count, tile records,
     * wrapped serializer data, movable actor count, actor records. load reads in this exact order.
     */
    public final DataStream save(DataStream lax) {
        int ci = 0;
        int dirty = 0;
        DataStream lax2 = lax;

        // Written as bytes and read back as signed bytes, so dimensions and indices must stay at
        // most 127.
        lax.writeByte(TileMap.tileStates[0].length);
        lax2.writeByte(TileMap.tileStates.length);
        // Column-major over all rows. Empty tiles and type 0 are not written.
        for (int c = 0; c < TileMap.tileStates[0].length; c++) {
            for (int r = 0; r < TileMap.tileStates.length; r++) {
                if (TileMap.tileStates[r][c] != null && TileMap.tileStates[r][c].getType() != 0) {
                    if (TileMap.tileStates[r][c].getType() == 2) {
                        ci++;
                    }
                    dirty++;
                }
            }
        }
        // Both counts come before the records, because load needs the record count first.
        lax2.writeShort(ci);
        lax2.writeShort(dirty);

        for (int c = 0; c < TileMap.tileStates[0].length; c++) {
            for (int r = 0; r < TileMap.tileStates.length; r++) {
                if (TileMap.tileStates[r][c] != null && TileMap.tileStates[r][c].getType() != 0) {
                    lax2.writeByte(r);
                    lax2.writeByte(c);
                    // Only type 1 is flagged. Every other non-zero type is restored as type 2.
                    boolean isGrass = TileMap.tileStates[r][c].getType() == 1;
                    lax2.writeBoolean(isGrass);
                    lax2 = TileMap.tileStates[r][c].writeTo(lax2);
                }
            }
        }

        // Tile data comes before the serializer block, and actors come after it.
        lax2 = Game.writeState(lax2);
        SpriteList entities = sprites;
        DataStream lax22 = lax2;
        SpriteList swapCol = entities;

        int s;
        s = 0;
        // Counted first because load needs the actor count before the records.
        for (int i = 0; i < swapCol.count; i++) {
            Actor container2 = swapCol.items[i];
            if (container2.isMovable()) {
                s++;
            }
        }
        lax22.writeShort(s);
        for (int i = 0; i < swapCol.count; i++) {
            Actor container2;
            if ((container2 = swapCol.items[i]).isMovable()) {
                lax22.writeShort(container2.getDepth());
                lax22.writeBoolean(container2.isSolid());
                lax22.writeShort(container2.getOwnerId());
                lax22 = container2.save(lax22);
            }
        }

        return lax22;
    }

    /**
     * Must mirror save field for field. Any change to one side must be made in the other.
     */
    public final DataStream load(DataStream lax) {
        DataStream lax2 = lax;


        // A null stream leaves the current tile grid as it is.
        if (lax2 != null) {
            byte gridCols = lax2.readByte();
            byte gridRows = lax2.readByte();
            // The first short is save's count of type 2 tiles.
            TileMap.wallCount = lax2.readShort();
            int tileCount = lax2.readShort();

            // Old tiles are freed before the grid is replaced.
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

            // Indexed [row][col], the same as save.
            TileMap.tileStates = new ItemState[gridRows][gridCols];

            for (int i = 0; i < tileCount; i++) {
                byte row = lax2.readByte();
                byte col = lax2.readByte();
                boolean isGrass = lax2.readBoolean();

                if (isGrass) {
                    TileMap.tileStates[row][col] = ItemState.obtain(TileMap.grassSprite);
                    TileMap.tileStates[row][col].setType((byte) 1);
                } else {
                    TileMap.tileStates[row][col] = ItemState.obtain(TileMap.wallSprite);
                    TileMap.tileStates[row][col].setType((byte) 2);
                }

                lax2 = TileMap.tileStates[row][col].readFrom(lax2);
            }
        }

        lax2 = Game.readState(lax2);
        SpriteList entities = sprites;
        SpriteList swapCol = entities;
        DataStream lax22 = lax2;
        // Solid records update the existing actor with the same depth. Other records create a new
        // actor from the template for their owner id.
        // A record that no actor takes is read and dropped, so the records after it stay in step.
        int entityCount = lax22.readShort();
        int s = 0;
        for (int i = 0; i < entityCount; ++i) {
            int depth = lax22.readShort();
            boolean solid = lax22.readBoolean();
            int ownerId = lax22.readShort();

            if (solid) {
                boolean gridAligned = false;
                Actor fromList = null;

                s = 0;
                for (s = 0; s < swapCol.count; s++) {
                    if (swapCol.items[s].getDepth() == depth) {
                        gridAligned = true;
                        fromList = swapCol.items[s];
                        break;
                    }
                }

                if (gridAligned) {
                    // Depth acts as the actor's id and is registered again after loading.
                    Actor.reserveId(depth);
                    lax22 = fromList.load(lax22);
                    // Component 131 is stopped after every load.
                    fromList.stopComponent(131);

                    if (fromList.isActive() && !fromList.isIdle()) {
                        TileMap.placeEntity(fromList, false);
                        TileMap.fillTiles(fromList);
                    } else {
                        TileMap.removeEntity(fromList, false);
                    }
                } else {
                    lax22 = Actor.skipRecord(lax22, this);
                }
            } else {
                Actor created;
                Actor loader = SpriteFactory.getTemplate(ownerId);
                if (loader != null) {
                    SpriteList target = swapCol;
                    Actor clone = Actor.create(loader.getKind());
                    Actor.copy(loader, clone);
                    clone.setWorld(this);
                    target.add(clone, this);
                    created = clone;
                } else {
                    lax22 = Actor.skipRecord(lax22, this);
                    continue;
                }
                created.setDepth(depth);
                created.setSolid(solid);
                Actor.reserveId(depth);
                lax22 = created.load(lax22);
                created.stopComponent(131);

                if (created.isActive()) {
                    TileMap.placeEntity(created, false);
                    TileMap.fillTiles(created);
                } else {
                    Actor freeFrom = created;
                    TileMap.removeEntity(freeFrom, false);
                }
            }
        }

        return lax22;
    }

    /** World background viewport. */
    private Backdrop viewport;

    /**
     * Applies the current screen size to the camera and background and
     * refreshes every sprite's screen position.
     */
    public final void updateBounds() {
        // Needs the camera and viewport, so call it only after loading has finished.
        camera.resize(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());

        viewport.setSize(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight());

        {
            SpriteList swapCol4 = sprites;
            Camera2 swapFOffset = camera;
            int ui = 0;

            for (ui = 0; ui < swapCol4.count; ui++) {
                Actor t = swapCol4.items[ui];
                if (t != null) {
                    t.updateScreen(swapFOffset);
                }
            }
        }
    }
}
