/**
 * Builds a game scene step by step, then runs it each frame and saves or restores its state. The
 * caller invokes update() repeatedly until isFinished() is true. update() first clears the sprite
 * list, then creates the camera, then runs either a template pass over every sprite type or a
 * level pass that places one level sprite per call, and finally creates the renderer and backdrop.
 * The static counters dataIndex, phase and dataPos carry progress between calls and across
 * instances, so reset() or resetCounters() must run before a new load. Once loaded, advance()
 * sorts, updates and compacts the shared sprite list, and draw() renders it. saveState() and
 * loadState() write and read tile states, game state and movable sprites in the same order.
 */
public final class GameScreen
{
    /**
     * Dimensions of the world in tiles; updateCamera shifts them left by 4, so each tile counts as
     * 16 pixels when it limits camera bounds.
     */
    public static final int
        viewTilesX = DCmDollars.tilesX,
        viewTilesY = DCmDollars.tilesY;

    /**
     * Created lazily by the first loading step of update(); until then it is null, and
     * updateCamera, advance, draw and layoutView all dereference it.
     */
    private WorldCamera
        camera;

    /**
     * Set only by the last stage of update(), one call after the overlay has been created.
     */
    private boolean
        finished = false;

    /**
     * Created in the second-to-last stage of update(); a non-null value moves the next update()
     * call to finishing.
     */
    private Backdrop
        overlay;

    /**
     * Cleared when update() empties the sprite list and set by advance(), so draw() paints nothing
     * until at least one frame has been advanced.
     */
    private boolean
        ready;

    /**
     * Holds every scene actor; advance() keeps it roughly ordered by screen position, and draw()
     * paints in list order.
     */
    private SpriteList
        sprites;

    /**
     * Single-row frame data given to every sprite that the template pass creates in phase 0.
     */
    private static final int[][]
        initialLayout = {{0x30037}};

    /**
     * Only the step from 0 to 1 happens here, so the list-clearing stage runs once per instance.
     */
    private int
        initStep;

    /**
     * Becomes true when the template pass reaches phase 13 or the level pass runs out of entries;
     * it hands update() on to the renderer and overlay stages.
     */
    private boolean
        loadDone;

    /**
     * Cursor into DCmDollars.spriteTypes and the number of the attribute table currently loaded
     * for the template pass; both are static, so they keep their values between screens until
     * resetCounters() runs.
     */
    private static byte
        dataIndex,
        phase;

    /**
     * Cursor into DCmDollars.levelSpriteTypes for the level pass; static like the template
     * counters and cleared only by reset().
     */
    private static int
        dataPos;

    private Renderer
        renderer;

    public GameScreen()
    {
        // Only the sprite list is made here; the camera, renderer and overlay are built later by
        // update() steps.
        sprites = new SpriteList();
    }

    /**
     * Resets the counters of the sprite-type initialization.
     */
    public static void resetCounters()
    {
        // With both at zero the next template pass starts at the first type in phase 0; left
        // nonzero, a pass would resume partway through a table.
        dataIndex = 0;
        phase = 0;
    }

    /**
     * Resets all counters used in the initialization process.
     */
    public static void reset()
    {
        resetCounters();

        // Cleared here rather than in resetCounters(), so a caller can restart the template pass
        // without restarting the level pass.
        dataPos = 0;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public static int computeSize(boolean templates)
    {
        // Adds up a cost figure from table lengths: 13 units per sprite type for templates, or one
        // unit per level sprite. For example, 10 types give 4 + 130 + 3 = 137, and 20 level
        // sprites give (4 + 20 + 3 + 3) / 2 = 15. Each branch loads the table it measures and
        // frees it again before it returns.
        int sum = 0;

        if( templates )
		{
            DCmDollars.loadSpriteTypes();

            // The 13 matches the number of template phases, 0 through 12, that update() runs for
            // each type.
            sum += 4 + 13 * DCmDollars.spriteTypes.length;

            DCmDollars.freeSpriteTypes();
        }
        else
        {
            DCmDollars.loadLevelSprites();

            sum += 4 + DCmDollars.levelSpriteTypes.length;

            DCmDollars.freeLevelSprites();

            sum += 3;
        }

        sum += 3;

		// Only the level figure is halved; integer division drops the remainder, so 31 gives 15.
		if( !templates )
			sum /= 2;

        return sum;
    }


    /**
     * Performs one step of the staged initialization. Each call does a
     * single step and returns; isFinished() tells when all steps are done.
     */
    public final void update(boolean phase2, boolean force )
    {
        // Stages in order: clear sprites, create the camera, run the template pass (phase2 true)
        // or the level pass, then create the renderer, then the overlay, then mark finished. The
        // template pass and the level pass each set loadDone on the call that finds no more work.
        if(initStep == 0 )
        {
            ready = false;
            SpriteList spriteList = sprites;
            // Every actor is handed to Actor.recycle and its slot is nulled, so a reused screen
            // starts with an empty list.
            for( int i = 0; i < spriteList.count; i++ )
            {
                Actor.recycle(spriteList.items[i] );
                spriteList.items[i] = null;
            }
            spriteList.count = 0;
            initStep++;
        }
        else if( loadDone == false )
        {
            if(camera == null )
            {
                camera = new WorldCamera();
                // Only this call creates the camera, so the loading passes start on the next
                // update().
                camera.setViewport(MainGameCanvas.getCanvasWidth(), MainGameCanvas.getCanvasHeight() );
            }
            else
            {
                if( phase2 )
                {
                    // One call handles one (type, phase) pair. With N types, the pass takes 13 × N
                    // calls before phase reaches 13.
                    if(phase < 13 )
                    {
                        Actor sprite = null;
                        int category;
                        byte type;
                        // categorize next sprite type
                        category = getCategory(type = DCmDollars.spriteTypes[dataIndex]);

                        // initialize sprite of the type according to current phase
                        if( phase == 0 ) // sequence phase: setup new sprite
                        {
                            // Category 0 (type 38) becomes a kind-1 actor with state flag 1; every
                            // other category, including -1 for out-of-range types, becomes kind 5.
                            if( category == 0 )
                            {
                                sprite = sprites.create((byte) 1, initialLayout, this);
                                sprite.setStateFlag(1);
                            }
                            else
                                sprite = sprites.create((byte) 5, initialLayout, this);

                            sprite.setOwnerId(type);
                            sprite.setMode(category);

                            dispatch(5, sprite);

                            // assign an id and place the sprite on the tile map
                            sprite.setId(Actor.nextId(sprite.getKind()));
                            // Passing false here, unlike the level pass, places the entity without
                            // the later fillTiles step.
                            TileMap.placeEntity(sprite, false );

                            if( category == 0 )
                            {
                                // For category 0 the template, not the new sprite, receives effect
                                // 112 and margin 5, and it is made non-selectable. Later phases
                                // skip category 0, so this is the only setup its template gets.
                                Actor aProp = SpriteFactory.getTemplate(type);
                                aProp.addComponent(EffectFactory.create(112));
                                aProp.setMargin(5);
                                aProp.setActive(true);
                                aProp.setTouchable(true);
                                aProp.setSelectable(false);
                                aProp.setLevelActor(true);
                                aProp.resetLockId(-1);
                            }
                        }
                        else   // later phases: apply per-type attributes to the templates
                        {
                            // Phases 1 to 12 change only templates, and only for nonzero
                            // categories; each phase reads the table that was loaded when phase
                            // advanced to that number.
                            if(category != 0 )
                            {
                                sprite = SpriteFactory.getTemplate(type);

                                if(sprite != null )
                                {
                                    switch( phase )
                                    {
                                        case 1:
                                            // DCmDollars.spriteSizes[type] holds width then
                                            // height.
                                            sprite.setWidth(DCmDollars.spriteSizes[type][0]);
                                            sprite.setHeight(DCmDollars.spriteSizes[type][1]);
                                            break;

                                        case 2:
                                            sprite.setXpGain(DCmDollars.gainAmounts[type]);
                                            break;

                                        case 3:
                                            sprite.setLevelNeeded(DCmDollars.requiredLevels[type]);
                                            break;

                                        case 4:
                                            sprite.setLimit(DCmDollars.capacities[type]);
                                            break;

                                        case 5:
                                            int seconds = DCmDollars.buildTimes[type];
                                            // Seconds are converted to milliseconds, so 30 becomes
                                            // 30000. Values above 2147483 seconds overflow the int
                                            // product.
                                            int millis = seconds * 1000;

                                            if(seconds > 1 )
                                                millis = (int) (float) millis;

                                            sprite.setBuildTime(millis);
                                            break;

                                        case 6:
                                            sprite.setSpeedUpPercent(DCmDollars.unitPrices[type]);
                                            break;

                                        case 7:
                                            // Cases 7, 8, 9, 10 and 12 check the table length
                                            // because those tables may be shorter than the type
                                            // range; the other cases index without a check.
                                            if(type < DCmDollars.tiers.length )
                                                sprite.setTier(DCmDollars.tiers[type]);
                                            break;

                                        case 8:
                                            if(type < DCmDollars.ranges.length )
                                                sprite.setMargin(DCmDollars.ranges[type]);
                                            break;

                                        case 9:
                                            if(type < DCmDollars.baseValues.length )
                                            {
                                                sprite.setBaseValue(DCmDollars.baseValues[type]);

                                                // For categories 3 and 4 the same base value
                                                // also sets the frame. The level path reads
                                                // it back via getValue for category 3.
                                                if( category == 3 || category == 4 )
                                                    sprite.setFrame(DCmDollars.baseValues[type]);
                                            }
                                            break;

                                        case 10:
                                            if(type < DCmDollars.roundTimes.length )
                                                sprite.setRoundTime(DCmDollars.roundTimes[type] * 1000);
                                            break;

                                        case 11:
                                            // Rows 0 to 2 share the type's frame pattern and row 3
                                            // takes the separate last pattern; init() then runs
                                            // with this data in place.
                                            sprite.setFrameData(new int[][] {
                                                {DCmDollars.framePatterns[type]}, {DCmDollars.framePatterns[type]},
                                                {DCmDollars.framePatterns[type]}, {DCmDollars.lastFramePatterns[type]}
                                            });
                                            sprite.init();
                                            break;

                                        case 12:
                                            if(type < DCmDollars.nameIds.length )
                                                sprite.setPathIndex(DCmDollars.nameIds[type]);

                                            // Runs even when the name table has no entry for the
                                            // type, so every template gets a path target of -1.
                                            sprite.resetPathTarget(-1);
                                            break;
                                    }

                                    // The parameter is reused as the touchable flag. Overwriting
                                    // it is harmless because this branch has already been entered
                                    // and nothing below tests it again.
                                    phase2 = true; // true is default value

                                    switch( category )
                                    {
                                        case 6:
                                            phase2 = false;
                                            break;
                                    };


                                    // common initialization for all sprites
                                    sprite.setActive(true);
                                    sprite.setTouchable(phase2);
                                    sprite.setSelectable(true);
                                    sprite.setLevelActor(true);
                                    sprite.resetLockId(-1);
                                }
                            }
                        }

                        // switch the sequence to next sprite
                        dataIndex++;
                        // When the last type has been handled, the pass wraps to the first type
                        // and moves to the next phase. Each table is loaded when its phase begins
                        // and freed when the next one begins, so only one attribute table is live
                        // at a time.
                        if( dataIndex == DCmDollars.spriteTypes.length )
                        {
                            dataIndex = 0; // return to start of data
                            phase++; // shift to next stage

                            switch(phase )
                            {
                                case 1:
                                    DCmDollars.loadSpriteSizes();
                                    break;

                                case 2:
                                    DCmDollars.freeSpriteSizes();
                                    DCmDollars.loadGainAmounts();
                                    break;

                                case 3:
                                    DCmDollars.freeGainAmounts();
                                    DCmDollars.loadRequiredLevels();
                                    break;

                                case 4:
                                    DCmDollars.freeRequiredLevels();
                                    DCmDollars.loadCapacities();
                                    break;

                                case 5:
                                    DCmDollars.freeCapacities();
                                    DCmDollars.loadBuildTimes();
                                    break;

                                case 6:
                                    DCmDollars.freeBuildTimes();
                                    DCmDollars.loadUnitPrices();
                                    break;

                                case 7:
                                    DCmDollars.freeUnitPrices();
                                    DCmDollars.loadTiers();
                                    break;

                                case 8:
                                    DCmDollars.freeTiers();
                                    DCmDollars.loadRanges();
                                    break;

                                case 9:
                                    DCmDollars.freeRanges();
                                    DCmDollars.loadBaseValues();
                                    break;

                                case 10:
                                    DCmDollars.freeBaseValues();
                                    DCmDollars.loadRoundTimes();
                                    break;

                                case 11:
                                    DCmDollars.freeRoundTimes();
                                    DCmDollars.loadFramePatterns();
                                    break;

                                case 12:
                                    DCmDollars.freeFramePatterns();
                                    DCmDollars.loadNameIds();
                                    break;

                                // Reached when phase becomes 13; the name table is released, and
                                // the check below lets this same call fall through to set
                                // loadDone.
                                default:
                                    DCmDollars.freeNameIds();
                                    break;
                            }
                        }
                    }

                    // Returns while phases remain, so loadDone is set only on the call that ends
                    // phase 12.
                    if(phase < 13 )
                        return;
                }
                else if( DCmDollars.levelSpriteTypes != null && dataPos < DCmDollars.levelSpriteTypes.length )
                {
                    // Places one level sprite per call. When the table is null or dataPos has
                    // reached its length, this branch is skipped and the same call sets loadDone.
                    int category;
                    byte type;
                    // categorize next sprite type
                    category = getCategory(type = DCmDollars.levelSpriteTypes[dataPos]);

                    // sequence phase: setup new sprite
                    Actor sprite = null;

                    byte dx = 0, dy = 0;
                    int width = 0, height = 0;
                    int requiredLevel = 0, frameValue = 0;
                    int gainAmount = 0, unitPrice = 0;
                    // Defaults used when the category copies nothing from the template: attitude
                    // -1, round time 60, base value 500, tier -1.
                    int attitude = -1;
                    int capacity = 0;
                    int buildTime = 0;
                    int range = 0;
                    int roundTime = 60;
                    int baseValue = 500;
                    int tier = -1;
                    int nameId = 0;

                    if( category != 6 )
                    {
                        // Assumes getTemplate returns a template for every level type, since it is
                        // used without a null check.
                        Actor copy = SpriteFactory.getTemplate(type);

                        // The offset from the level origin is stored in a byte, so it must lie in
                        // -128..127 tiles. For example, position (12, 7) with origin (10, 5) gives
                        // dx = 2, dy = 2.
                        dx = (byte) (DCmDollars.levelSpritePositions[dataPos][0] - DCmDollars.originX);
                        dy = (byte) (DCmDollars.levelSpritePositions[dataPos][1] - DCmDollars.originY);

                        width = copy.getWidth();
                        height = copy.getHeight();
                        requiredLevel = copy.getLevelNeeded();
                        buildTime = copy.getBuildTime();
                        capacity = copy.getLimit();

                        // The sprite is built from the template's frame data, which phase 11 of
                        // the template pass filled in.
                        int[][] patterns = copy.getFrameData();

                        nameId = copy.getPathIndex();

                        // Width, height, level, build time, capacity and name come from the
                        // template for every category; each case adds its own extra fields.
                        // Categories 1 and 2 also take the per-entry attitude from the level
                        // table.
                        switch( category )
                        {
                            case 1:
                            {
                                gainAmount = copy.getXpGain();
                                unitPrice = copy.getSpeedUpPercent();
                                tier = copy.getTier();
                                attitude = DCmDollars.attitudes[dataPos];
                                break;
                            }

                            case 2:
                            {
                                gainAmount = copy.getXpGain();
                                unitPrice = copy.getSpeedUpPercent();
                                range = copy.getMargin();
                                baseValue = copy.getValue();
                                roundTime = copy.getRoundTime();
                                attitude = DCmDollars.attitudes[dataPos];
                                break;
                            }

                            case 3:
                            {
                                gainAmount = copy.getXpGain();
                                range = copy.getMargin();
                                frameValue = copy.getValue();
                                break;
                            }
                        }

                        // initialize the sprite
                        sprite = sprites.create((byte) 5, patterns, this );
                    }

                    if( sprite != null )
                    {
                        sprite.setMode(category);
                        sprite.setOwnerId(type);

                        sprite.resetLockId(-1);
                        sprite.setActive(true);
                        sprite.setTouchable(true);
                        sprite.setSelectable(true);
                        sprite.setLevelActor(true);

                        sprite.setHeight(height);
                        sprite.setWidth(width);

                        sprite.setMargin(range);
                        sprite.setFrame(frameValue);
                        sprite.setXpGain(gainAmount);
                        sprite.setBuildTime(buildTime);
                        sprite.setLimit(capacity);
                        sprite.setSpeedUpPercent(unitPrice);
                        sprite.setLevelNeeded(requiredLevel);
                        sprite.setRoundTime(roundTime);

                        sprite.setBaseValue(baseValue);
                        sprite.setTier(tier);
                        // The per-entry attitude is what is passed to setStunTime; the default is
                        // -1.
                        sprite.setStunTime(attitude);

                        sprite.setPathIndex(nameId);

                        sprite.resetPathTarget(-1);

                        dispatch(5, sprite);

                        // position relative to the level origin
                        if( dx != -1 || dy != -1 )
                            sprite.setPosition(dx * WorldCamera.fixedX(16), dy * WorldCamera.fixedY(16));

                        sprite.setId(Actor.nextId(sprite.getKind()));
                        // Passing true and then calling fillTiles registers the level sprite on
                        // the tile map along with the tiles it covers.
                        TileMap.placeEntity(sprite, true);
                        TileMap.fillTiles(sprite);
                    }

                    // proceed to next sprite
                    dataPos++;

                    // The level table is released right after its last entry has been used, never
                    // earlier.
                    if( dataPos == DCmDollars.levelSpriteTypes.length )
                        DCmDollars.freeLevelSprites();

                    return;
                }

                loadDone = true;
            }
        }
        else
        {
            // After loading, three more calls are needed: one creates the renderer, one the
            // overlay, and one sets finished.
            if( renderer == null )
            {
                renderer = new Renderer();
            }
            else if(overlay == null )
            {
                // Runs once, in the same step that creates the overlay.
                DCmDollars.getSprite(-1, true);

                overlay = new Backdrop();

                MainGameCanvas.getCanvasWidth();
                MainGameCanvas.getCanvasHeight();
            }
            else
            {
                finished = true;
            }
        }
    }

    /**
     * Maps a sprite type to a category: 0–16 → 1, 17–26 → 2, 27–33 → 3, 34–36 → 4, 37 → 5, 38 → 0,
     * and anything else → -1. For example, type 20 gives 2.
     */
    private static int getCategory(int aType)
    {
        int category = -1;

        if( aType >= 0 && aType <= 16 )
            category = 1;
        else if( aType >= 17 && aType <= 26 )
            category = 2;
        else if( aType >= 27 && aType <= 33 )
            category = 3;
        else if( aType >= 34 && aType <= 36 )
            category = 4;
        else if( aType == 37 )
            category = 5;
        else if( aType == 38 )
            category = 0;

        return category;
    }

    public final void updateCamera()
    {
        // Points the camera at the cursor actor. It does nothing if there is no cursor, and it
        // needs the camera that update() creates.
        Actor
                player;

        if((player = Game.getCursor()) == null )
            return;
        player.setBehavior((byte) 1);

        camera.follow(player);
        camera.snap();
        if( camera.getTarget() != null )
        {
            // Runs only when follow() has left a target; the zero delta applies the move without
            // advancing time.
            camera.moveBy(0, false);

            // center of the viewport
            int
                    canvasW = MainGameCanvas.getCanvasWidth(),
                    canvasH = MainGameCanvas.getCanvasHeight(),
                    screenCenterX = canvasW >> 1,
                    screenCenterY = canvasH >> 1;

            // The minimum is half the canvas and the maximum is the world size in pixels minus the
            // canvas. For example, 40 tiles (640 px) with a 320 px canvas give 160 and 320.
            camera.setBounds(
                    WorldCamera.fixedX(screenCenterX),
                    WorldCamera.fixedY(screenCenterY),
                    WorldCamera.fixedX((viewTilesX << 4) - canvasW),
                    WorldCamera.fixedY((viewTilesY << 4) - canvasH));
        }
    }

    public final void advance(int frameDelta )
    {
        // sort sprite container
        SpriteList spriteList = sprites;

        // A single bubble pass per frame over adjacent non-idle pairs moves sprites toward
        // ascending y, then ascending x. A sprite can move many slots later in one pass but only
        // one slot earlier, so full order builds up over several frames.
        for( int i = 0; i < spriteList.count - 1; i++ )
        {
            Actor current = spriteList.items[i];
            Actor next = spriteList.items[i + 1];

            if( ! current.isIdle() && ! next.isIdle() )
            {
                float nextY = next.getY();
                float nextX = next.getX();
                float currentY = current.getY();
                float currentX = current.getX();

                // The 0.0001 tolerance treats nearly equal y values as a tie, so x decides and
                // jitter does not make sprites swap back and forth.
                if( nextY <= currentY - 0.0001f || (Math.abs(nextY - currentY) < 0.0001f && nextX < currentX) )
                {
                    spriteList.items[i] = next;
                    spriteList.items[i + 1] = current;
                }
            }
        }

        // ..and update

        ready = true;

        int
                maxFrameDelta = frameDelta,
                repeat = 1;

        // Large deltas are split into halves, and the last half is applied twice. For example,
        // 3000 runs as 1500, 750 and 750 (3000 in total), while 800 runs once. Halving odd values
        // drops remainders.
        while (repeat != 0)
        {
            if( frameDelta > 1000 )
                frameDelta /= 2;
            else
                repeat = 0;

            for( int i = 0; i < this.sprites.count; ++i )
            {
                Actor spr;
                // Sprites with behavior 0 are skipped entirely.
                if((spr = this.sprites.items[i]).getBehavior() != 0 )
                {
                    // in state 28 the game's active sprite is not advanced here
                    if( Game.getState() != 28 || spr != Game.getSelectedBuilding() )
                        spr.update(frameDelta);
                }
            }
        }

        // Restores the full delta for the timers and tick counting below.
        frameDelta = maxFrameDelta;


        final int
                EMPTY_SLOT_ROUTINE_HEAVY_PERIOD = 1000;

        // clear empty slots
        spriteList = sprites;
        int totalDelta = frameDelta;
        // Compaction runs only once the accumulated delta reaches 1000, and the timer then resets
        // to 0, not to the overshoot.
        spriteList.cleanupTimer += totalDelta;

        if(spriteList.cleanupTimer >= EMPTY_SLOT_ROUTINE_HEAVY_PERIOD )
        {
            spriteList.cleanupTimer = 0;

            // eliminate empty slots and nullify garbage spots
            int
                    holeAt = 0;
            Actor sprite;

            // holeAt counts removed sprites. Each kept slot swaps with the slot holeAt further on,
            // and i-- re-examines a slot after a removal. For example, [A, B(idle), C]: B is
            // removed, C moves to slot 1, B ends at slot 2 and count becomes 2. Level actors are
            // never removed.
            for( int i = 0; i < spriteList.count; i++ )
            {
                sprite = spriteList.items[i];

                if(holeAt > 0 )
                {
                    // shift forward
                    spriteList.items[i] = spriteList.items[i + holeAt];
                    spriteList.items[i + holeAt] = sprite;

                    // reload the slot's sprite
                    sprite = spriteList.items[i];
                }

                if( ! sprite.isLevelActor() && sprite.isIdle() )
                {
                    holeAt++;
                    i--;
                    spriteList.count--;
                }
            }

            SpriteList s = spriteList;
            // nullify remaining spots
            for( int i = s.count; i < s.items.length; i++ )
            {
                sprite = s.items[i];

                if( sprite != null )
                {
                    Actor.recycle(sprite);
                    s.items[i] = null;
                }
            }
        }

        spriteList = this.sprites;

        // Each remaining sprite gets the full delta once, whether or not its update above was
        // split.
        for( int i = 0; i < spriteList.count; i++ )
            spriteList.items[i].addTicks(totalDelta);

        camera.moveBy(totalDelta, false);
    }

    public final void draw(GraphicsContext g, boolean drawPartial )
    {
        // Nothing is painted until advance() has run after the list was cleared.
        if( ! ready )
            return;

        int
                w = MainGameCanvas.getCanvasWidth(),
                h = MainGameCanvas.getCanvasHeight();

        g.setColor(DCmDollars.backgroundColor);
        g.fillRect(0, 0, w, h);

        // The renderer and camera come from update() stages, so draw() must not be called before
        // loading finishes and advance() has run.
        renderer.render(g, camera, true);

        Game.paintLayer(g);

        SpriteList spriteList = sprites;

        WorldCamera cam = camera;

        GraphicsContext g2 = g;
        SpriteList spriteList2 = spriteList;

        boolean showSpecial = Game.isGuideVisible();

        boolean updateNecessary = spriteList2.dirty;

        // Every sprite's screen position is refreshed when the list is marked dirty or the camera
        // center has moved more than 12 from the center of the last full refresh.
        if(updateNecessary || DCmDollars.distance((int) cam.getCenterX(), (int) cam.getCenterY(), (int) spriteList2.lastCameraX, (int) spriteList2.lastCameraY) > 12 )
            updateNecessary = true;
        else
            updateNecessary = false;


        // compute sprite coords
        int
                i;
        Actor spr;

        for( i = 0; i < spriteList2.count; i++ )
        {
            if((spr = spriteList2.items[i]) != null )
            {
                // sprites of type 37 are drawn only when the game shows them
                if( spr.getOwnerId() == 37 && ! showSpecial )
                    continue;

                if(updateNecessary )
                    spr.updateScreen(cam);
                else
                {
                    // Without a full refresh, frameCounter is shared by all sprites and counts
                    // each visit. Every tenth visit touchable sprites get updateScreen; otherwise
                    // only sprites flagged as updated get the cheaper computeScreenPos. Hidden
                    // type-37 sprites do not advance the counter.
                    if(spriteList2.frameCounter++ % 10 == 0 )
                    {
                        // do not update same sprite all the time
                        if( spr.isUpdated() )
                            spr.computeScreenPos(cam);
                        else if( spr.isTouchable() )
                            spr.updateScreen(cam);
                    }
                    else if( spr.isUpdated())
                        spr.computeScreenPos(cam);
                }

                spr.layoutChildren();

                spr.draw(g2);
            }
        }

        // now paint outstanding sprite items
        for( i = 0; i < spriteList2.count; i++ )
        {
            // draw
            if((spr = spriteList2.items[i]) != null )
            {
                if( spr.getOwnerId() == 37 && ! showSpecial )
                    continue;

                spr.drawTopChildren();
            }
        }

        // assess the next update
        if(updateNecessary )
        {
            // The reference point moves only after a full refresh, so small camera drifts add up
            // until they pass the threshold.
            spriteList2.lastCameraX = cam.getCenterX();
            spriteList2.lastCameraY = cam.getCenterY();
            spriteList2.dirty = false;
        }

        // Leaves rotation, scale and blend color at these fixed values for whatever paints next.
        g.setRotation(0);
        g.setScale(1024, 1024);
        g.setBlendColor(0xff808080);
    }

    public final Actor insertSprite(Actor sprite )
    {
        // The sprite list is given this screen along with the actor.
        return this.sprites.add(sprite, this);
    }

    public final Actor getSpecialSprite()
    {
        // Type 37 is the type that draw() hides unless the guide is visible.
        return this.sprites.findByTypeId(37);
    }

    public final WorldCamera getCamera()
    {
        // Null until update() has run its camera stage.
        return camera;
    }

    public static void dispatch(int msg, Actor sprite )
    {
        // Message 5 is sent through here for each sprite created during loading.
        Game.dispatch(msg, sprite);
    }

    public final SpriteList getSprites()
    {
        return sprites;
    }

    public final DataStream saveState(DataStream outputStream )
    {
        //  tile items
        DataStream dos = outputStream;
        // Header: the inner length (width), then the outer length (height), each written as a
        // byte. loadState reads them back in the same order and rebuilds the array as
        // [height][width].
        dos.writeByte(TileMap.tileStates[0].length);
        dos.writeByte(TileMap.tileStates.length);

        int lotCount = 0;
        int cellCount = 0;
        // A counting pass comes first, because the lot and cell totals are written ahead of the
        // cells. Lots are type 2; cells are any non-null, nonzero state.
        for( int j = 0; j < TileMap.tileStates[0].length; j++ )
        {
            for( int k = 0; k < TileMap.tileStates.length; k++)
            {
                if(TileMap.tileStates[k][j] != null && TileMap.tileStates[k][j].getType() != 0 )
                {
                    if(TileMap.tileStates[k][j].getType() == 2 )
                        lotCount++;

                    cellCount++;
                }
            }
        }

        dos.writeInt(lotCount);
        dos.writeInt(cellCount);

        for( int j = 0; j < TileMap.tileStates[0].length; j++ )
        {
            for( int k = 0; k < TileMap.tileStates.length; k++)
            {
                if(TileMap.tileStates[k][j] == null || TileMap.tileStates[k][j].getType() == 0 )
                    continue;

                dos.writeByte(k);
                dos.writeByte(j);
                // The flag records only whether the type is 1. On load, every other nonzero type
                // is rebuilt as type 2.
                dos.writeBoolean(TileMap.tileStates[k][j].getType() == 1);

                dos = TileMap.tileStates[k][j].writeTo(dos);
            }
        }

        // Game state sits between tiles and sprites, and loadState reads it at the same point.
        dos = Game.writeState(dos);

        // serialize sprite arraylist
        SpriteList spriteList = sprites;

        int movableCount = 0;
        for( int i = 0; i < spriteList.count; i++ )
        {
            if(spriteList.items[i].isMovable() )
                movableCount++;
        }

        dos.writeInt(movableCount);

        // individual item loop
        for( int i = 0; i < spriteList.count; i++ )
        {
            Actor o;

            // Only movable sprites are written, each as id, level flag, owner type, then the
            // actor's own data; loadState reads these fields in this order.
            if(!(o = spriteList.items[i]).isMovable() )
                continue;

            dos.writeInt(o.getId());
            dos.writeBoolean(o.isLevelActor());
            dos.writeInt(o.getOwnerId());
            dos = o.save(dos);
        }

        return dos;
    }

    public final DataStream loadState(DataStream inputStream )
    {
        //  tile items
        DataStream dis = inputStream;
        // The tile section is read only when a stream is given. Its layout must match saveState
        // exactly.
        if (inputStream != null)
        {
            int w = dis.readByte();
            int h = dis.readByte();

            // The lot total is taken straight from the stream rather than recounted from cells.
            TileMap.lotCount = dis.readInt();

            int cellCount = dis.readInt();
            if( TileMap.tileStates != null )
            {
                // Existing states are recycled before the array is replaced, so their objects are
                // returned rather than dropped.
                for( int j = 0; j < TileMap.tileStates[0].length; j++ )
                {
                    for( int k = 0; k < TileMap.tileStates.length; k++)
                    {
                        if(TileMap.tileStates[k][j] != null )
                        {
                            ItemState.recycle(TileMap.tileStates[k][j]);
                            TileMap.tileStates[k][j] = null;
                        }
                    }
                }
            }

            TileMap.tileStates = new ItemState[h][w];

            for( int j = 0; j < cellCount; j++ )
            {
                int x = dis.readByte();
                int y = dis.readByte();

                boolean road = dis.readBoolean();

                if( road )
                {
                    // A true flag becomes a type-1 cell using the grass sprite; a false flag
                    // becomes a type-2 lot using the lot sprite.
                    TileMap.tileStates[x][y] = ItemState.obtain(TileMap.grassSprite);

                    TileMap.tileStates[x][y].setType((byte) 1);

                }
                else
                {
                    TileMap.tileStates[x][y] = ItemState.obtain(TileMap.lotSprite);
                    TileMap.tileStates[x][y].setType((byte) 2);
                }

                dis = TileMap.tileStates[x][y].readFrom(dis);
            }
        }
        dis = Game.readState(dis);

        // deserialize sprite arraylist
        SpriteList spriteList = sprites;

        int movableCount = dis.readInt();

        Actor spr = null;

        for( int i = 0; i < movableCount; i++ )
        {
            int id = dis.readInt();
            boolean extant = dis.readBoolean();
            int k = dis.readInt();

            // merge pre-extant sprite
            if( extant )
            {
                SpriteList s = spriteList;
                int i2 = s.count;
                Actor tmpSprite = null;

                for( int j = 0; j < i2; j++ )
                {
                    if(s.items[j].getId() == id )
                    {
                        tmpSprite = s.items[j];
                        break;
                    }
                }

                if( tmpSprite != null )
                {
                    // The id is reserved before the record is read, so later nextId calls do not
                    // hand it out again.
                    Actor.reserveId(id);

                    dis = tmpSprite.load(dis);
                    tmpSprite.stopComponent(131);

                    // A merged sprite goes back on the tile map only if it is active and not idle;
                    // otherwise it is removed from the map.
                    if( tmpSprite.isActive() && ! tmpSprite.isIdle() )
                    {
                        TileMap.placeEntity(tmpSprite, false);
                        TileMap.fillTiles(tmpSprite);
                    }
                    else
                        TileMap.removeEntity(tmpSprite, false);
                }
                else
                    dis = Actor.skipRecord(dis, null);
            }
            // create new sprite item
            else
            {
                // A new sprite is cloned from the template for its saved owner type, attached to
                // this screen and added to the list before its own data is read.
                Actor tmpSprite = SpriteFactory.getTemplate(k);
                Actor created;

                if( tmpSprite == null )
                {
                    // no template for the type: the record is read and dropped
                    dis = Actor.skipRecord(dis, null);
                    continue;
                }
                else
                {
                    created = Actor.create(tmpSprite.getKind());
                    Actor.copy(tmpSprite, created);
                    created.setScreen(this);
                    spriteList.add(created, this);
                }

                spr = created;

                spr.setId(id);
                // Always false on this branch, so loaded new sprites are not level actors and
                // advance() may later compact them away.
                spr.setLevelActor(extant);

                Actor.reserveId(id);

                dis = spr.load(dis);

                spr.stopComponent(131);

                // Unlike the merge branch, only the active flag decides whether the sprite is
                // placed on the map.
                if( spr.isActive() )
                {
                    TileMap.placeEntity(spr, false);
                    TileMap.fillTiles(spr);
                }
                else
                    TileMap.removeEntity(spr, false);
            }
        }

        return dis;
    }

    public final void layoutView()
    {
        int
                canvasW = MainGameCanvas.getCanvasWidth(),
                canvasH = MainGameCanvas.getCanvasHeight();

        // Resizes the camera to the current canvas and then re-projects every sprite, so positions
        // do not wait for draw()'s movement threshold.
        camera.resize(canvasW, canvasH);

        MainGameCanvas.getCanvasWidth();
        MainGameCanvas.getCanvasHeight();

        SpriteList spriteList = sprites;
        WorldCamera cam = camera;

        {
            // re-project sprites onto the resized view
            for( int i = 0; i < spriteList.count; i++ )
            {
                Actor spr;
                if((spr = spriteList.items[i]) != null )
                {
                    spr.updateScreen(cam);
                }
            }
        }
    }
}
