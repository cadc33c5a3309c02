/**
 * Pooled game object on a TileMapScene that runs its own effects, a behavior state machine,
 * drawing, touch handling and save data. create hands out a reset Actor from a static pool and
 * recycle returns it; setWorld and setFrameData followed by init must run before it can be
 * activated, drawn or sent events. Each tick update runs the EventTask list, drops finished tasks
 * and then advances the behavior number, which also picks the animation through selectAnimation.
 * Drawing is split into updateScreen, layoutChildren, draw and drawTopChildren, which walk the
 * effect list, kept sorted by layer, in layer ranges. The static frameCache, dragging flag, pool
 * and id counter are shared by all actors, and CommandDispatcher.actor is set before effect calls
 * so a running task can reach its actor.
 */
public final class Actor {
    /**
     * Scratch table shared by all actors: init fills slots 0 to 7 from frameData rows and empties
     * every slot before returning, so it holds nothing between calls.
     */
    private static SpriteRotator[] frameCache = new SpriteRotator[8];
    /**
     * Shared by every actor: set by the first press or drag event a kind 1 actor receives and
     * cleared on event 1202 or 1302, so only the first event of a drag records savedX and savedY.
     */
    private static boolean dragging;
    private float savedX;
    private float savedY;
    /**
     * True only while update runs the effect updates; addComponent then calls deferUpdate on each
     * task it adds.
     */
    private boolean iterating = false;
    private byte kind;
    private int mode;
    private int id;
    private byte behavior;
    /**
     * Milliseconds since the last setBehavior; update compares it with the animation's frame width
     * in behavior 2 and with cooldown in behavior 100.
     */
    private int behaviorTime;
    /**
     * Remaining life in ms; update counts it down only while it is above zero, so the -1 from
     * create means no limit.
     */
    private int lifetime;
    private int buildTimeLeft;
    private int speedUpPrice;
    /**
     * When true, update still runs the effect tasks but skips the behavior switch and the lifetime
     * countdown.
     */
    private boolean finished;
    private int margin;
    private int height;
    private int width;
    private int speedUpPercent;
    private int xpGain;
    private int buildTime;
    private int limit;
    private int index;
    private int tint;
    private boolean levelActor;
    private boolean active;
    private boolean touchable;
    private boolean selectable;
    private boolean persistent;
    private boolean flipped;
    private float posX;
    private float posY;
    private int tileX;
    private int tileY;
    private int tier;
    private int planIndex;
    private int bonusPercent;
    private int frame;
    private int baseValue;
    private int roundTime;
    private int stunTime;
    private int ownerId;
    private int stateFlag;
    private int lockId;
    private int cooldown;
    private int levelNeeded;
    private int extra;
    /**
     * Tasks in slots 0 to componentCount-1, kept in ascending layer order by addComponent; the
     * draw loops stop at the first task above their layer range, so that order must hold.
     */
    private EventTask[] components;
    private int componentCount;
    /**
     * Time into the current animation; draw advances it by pendingTicks and keeps it below the
     * animation's frame width.
     */
    private int frameTime;
    /**
     * Set by updateScreen only when the actor is shown; draw and layoutChildren do nothing while
     * it is false.
     */
    private boolean updated;
    private SpriteRotator currentAnimation;
    private SpriteRotator idleAnimation;
    private SpriteRotator moveAnimation;
    private SpriteRotator constructionAnimation;
    private SpriteRotator runAnimation;
    private int[][] frameData;
    /**
     * Set by attachTile; while its distance is above -1, isBusy returns true.
     */
    private ItemState path;
    private int pathIndex = -1;
    private int pathTarget = -1;
    private TileMapScene world;
    private boolean initialized;
    /**
     * Ticks gathered by addTicks since the last draw, which adds them to frameTime and clears
     * them.
     */
    private int pendingTicks;
    private int screenX;
    private int screenY;
    /**
     * Free actors for create to reuse; recycle allocates it with 32 slots on first use and doubles
     * it when full.
     */
    private static Actor[] pool;
    private static int poolSize = 0;

    private Actor() {
        components = new EventTask[4];
        componentCount = 0;
    }

    public final void setWorld(TileMapScene scene) {
        world = scene;
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns at once when already initialized. Slots whose row is missing, empty or starts with
     * -1 share slot 0's rotator, and a -1 row in slot 0 leaves it null; only slots 0, 1, 3 and 4
     * are kept as animations. Example: rows {A}, {-1}, null, {C}, {D} give idle A, move A,
     * construction C, run D. With no frameData, release runs first, and initialized still ends
     * true.
     */
    public final void init() {
        if (initialized) {
            return;
        }
        // Slot 0 must be filled before the later slots, as they can take its rotator.
        if (frameData != null) {
            for (int i = 0; i < 8; i++) {
                if (i >= frameData.length || frameData[i] == null || frameData[i].length == 0) {
                    frameCache[i] = frameCache[0];
                } else if (frameData[i][0] == -1) {
                    if (i == 0) {
                        frameCache[0] = null;
                    } else {
                        frameCache[i] = frameCache[0];
                    }
                } else {
                    frameCache[i] = null;
                    frameCache[i] = new SpriteRotator(frameData[i]);
                }
            }
            idleAnimation = frameCache[0];
            moveAnimation = frameCache[1];
            constructionAnimation = frameCache[3];
            runAnimation = frameCache[4];
            // Picks the animation for the current behavior now that the four animations are set.
            currentAnimation = selectAnimation(behavior);
        } else {
            release();
        }
        // Empties the shared cache so no other actor's init sees these rotators.
        for (int i = 0; i < frameCache.length; i++) {
            frameCache[i] = null;
        }
        initialized = true;
    }

    /**
     * Releases each of the four animations and drops them; setFrameData calls this before taking
     * new frame data, and recycle calls it before pooling.
     */
    public final void release() {
        if (idleAnimation != null) {
            idleAnimation.release();
            idleAnimation = null;
        }
        if (moveAnimation != null) {
            moveAnimation.release();
            moveAnimation = null;
        }
        if (runAnimation != null) {
            runAnimation.release();
            runAnimation = null;
        }
        if (constructionAnimation != null) {
            constructionAnimation.release();
            constructionAnimation = null;
        }
        currentAnimation = null;
        initialized = false;
    }

    /**
     * Switches the animation only when the new behavior maps to a different non-null one,
     * restarting its current sprite at frame 0 and clearing frameTime and pendingTicks; when the
     * behavior keeps the same animation, playback runs on. behaviorTime is always reset.
     */
    public final void setBehavior(byte newBehavior) {
        SpriteRotator spriteRotator = selectAnimation(newBehavior);
        if (spriteRotator != null && spriteRotator != currentAnimation) {
            currentAnimation = spriteRotator;
            if (currentAnimation.sprites[currentAnimation.currentIndex] != null) {
                currentAnimation.sprites[currentAnimation.currentIndex].setFrame(0);
            }
            frameTime = 0;
            pendingTicks = 0;
        }
        switch (newBehavior) {
            case 0:
                // Behavior 0 also hides the actor: inactive actors skip update, and updateScreen
                // will not set updated.
                active = false;
                updated = false;
                break;
            case 3:
                // Entering the countdown sets the time left to the whole build time.
                buildTimeLeft = buildTime;
                break;
        }
        behavior = newBehavior;
        behaviorTime = 0;
    }

    /**
     * Order per call: active and behavior checks, status effects, effect updates and compaction,
     * then behavior logic and lifetime. Effect updates are skipped in behaviors 0 and 2, and
     * finished stops only the part after compaction.
     */
    public final void update(int ticks) {
        if (!active) {
            return;
        }

        // Nothing to do while idle
        if (this.behavior == 0) {
            return;
        }
        // addComponent refreshes the duration of an unfinished task of the same type instead of
        // adding a second one, so calling this every tick keeps a single 134 or 123 task alive.
        if (isStunned()) {
            addComponent(EffectFactory.create(134), false);
        } else if (!isBusy() && this.kind == 5) {
            addComponent(EffectFactory.create(123), false);
        }
        // update effect components
        if (this.components != null) {
            if (!this.isBehaviorLocked()) {
                this.iterating = true;
                // A task added during this loop goes through addComponent with iterating set, so
                // deferUpdate is called on it.
                for (int i = 0; i < this.componentCount; i++) {
                    EventTask effect = this.components[i];
                    CommandDispatcher.actor = this;
                    effect.update(ticks);
                }
                // drop finished effects and close the gaps
                int removed = 0;
                // Compacts in one pass by shifting later tasks down by the count removed so far.
                // Example: tasks A B C D with B and C finished: B is removed (count 3), C moves to
                // slot 1 and is removed (count 2), then D moves to slot 1, leaving A D with the
                // freed slots null. i-- makes the slot just filled be checked again.
                for (int i = 0; i < this.componentCount; i++) {
                    EventTask effect = this.components[i];
                    if (removed > 0) {
                        this.components[i] = this.components[i + removed];
                        this.components[i + removed] = null;
                        effect = this.components[i];
                    }
                    if (effect.isFinished()) {
                        EventTask.recycle(effect);
                        removed++;
                        i--;
                        this.componentCount--;
                    }
                }
                this.iterating = false;
            }
        }
        if (this.finished) {
            return;
        }
        this.behaviorTime += ticks;
        // Kept unscaled, so the tenfold build countdown does not shorten lifetime.
        int elapsed = ticks;
        // Fetched again each tick, as the animations may have changed since the last setBehavior.
        this.currentAnimation = selectAnimation(this.behavior);
        SpriteRotator sprite = this.currentAnimation;
        switch (this.behavior) {
            case 2:
                // Stays in behavior 2 until behaviorTime reaches the animation's frame width; then
                // a kind 1 actor sends world event 11 and stays in behavior 2, while others go to
                // behavior 0.
                if (sprite != null && this.behaviorTime < sprite.getFrameWidth()) {
                    break;
                } else if (this.kind == 1) {
                    this.world.dispatchEvent(11, this);
                    break;
                } else {
                    setBehavior((byte) 0);
                    break;
                }
            case 3:
                if (Game.isTimerEnabled()) {
                    // The countdown and its price run only while isBusy is true, meaning a path
                    // with a distance above -1 is held, or canAct is false.
                    if (isBusy()) {
                        if (Game.isFastMode() && Game.isBoosted()) {
                            // Counts down ten times faster, only when both debug and
                            // fast-forward are on.
                            ticks = (int) (ticks * 10.0f);
                        }
                        this.buildTimeLeft -= ticks;
                        // The integer divisions truncate. Example: minute price D, speedUpPercent 50, buildTime
                        // 120000, buildTimeLeft 60000 gives D * 0.5 * 2 * (60 / 120) = 0.5 * D. Any
                        // buildTime below 60000 makes the middle factor 0.
                        this.speedUpPrice = (int) (InputHandler.getMinutePrice(Game.getLevel()) * this.speedUpPercent / 100.0f * (this.buildTime / 1000 / 60) * ((float) (this.buildTimeLeft / 1000) / (this.buildTime / 1000)));
                        // The product can be negative once buildTimeLeft has gone below zero,
                        // hence the floor at 0.
                        if (this.speedUpPrice < 0) {
                            this.speedUpPrice = 0;
                        }
                    }
                    // Once the build time is used up, the actor moves to behavior 4, which pays out on the
                    // next update.
                    if (this.buildTimeLeft <= 0) {
                        setBehavior((byte) 4);
                        break;
                    }
                }
                break;
            case 4:
                // Payout by mode: 1 adds task 138, 4 adds frame to the money and refreshes, 2 adds
                // task 107; each mode then returns to behavior 1.
                if (this.mode == 1) {
                    addComponent(EffectFactory.create(138), false);
                }
                if (this.mode == 4) {
                    Game.addMoney(this.frame);
                    Game.refresh();
                } else if (this.mode == 2) {
                    addComponent(EffectFactory.create(107), false);
                }
                setBehavior((byte) 1);
                break;
            case 100:
                // Repeating cycle: setBehavior resets behaviorTime, then the overshoot is put back
                // so the period does not drift. Example: cooldown 1000 and behaviorTime 1030
                // restart the cycle at 30. A cooldown of 0 never restarts it.
                if (this.cooldown > 0 && this.behaviorTime >= this.cooldown) {
                    int overshoot = this.behaviorTime - this.cooldown;
                    setBehavior((byte) 100);
                    this.behaviorTime = overshoot;
                    break;
                }
        }
        if (this.lifetime > 0) {
            this.lifetime -= elapsed;
            if (this.lifetime <= 0) {
                // Kinds 3, 6 and 8 simply go to behavior 0 when their life runs out.
                if (this.kind == 3 || this.kind == 6 || this.kind == 8) {
                    setBehavior((byte) 0);
                    return;
                } else if (this.kind == 6 || this.kind == 8) {
                    new Exception("[ERROR] Trigger cannot use behaviorDie()").printStackTrace();
                    return;
                } else {
                    // Other kinds send world event 3 and enter behavior 2, whose branch above ends
                    // it once the move animation has played.
                    this.world.dispatchEvent(3, this);
                    this.finished = false;
                    setBehavior((byte) 2);
                }
            }
        }
    }

    /**
     * Ignored while inactive, so an inactive actor's animation does not jump ahead when it is
     * shown again.
     */
    public final void addTicks(int ticks) {
        if (active) {
            this.pendingTicks += ticks;
        }
    }

    /**
     * Must run before layoutChildren, draw and drawTopChildren in each frame, since they use
     * screenX, screenY and updated.
     */
    public final void updateScreen(WorldCamera camera) {
        this.updated = false;
        if (this.behavior != 0 && this.active && this.currentAnimation != null) {
            computeScreenPos(camera);
            this.updated = true;
        }
    }

    public final void computeScreenPos(WorldCamera camera) {
        this.screenX = camera.toScreenX(this.posX);
        this.screenY = camera.toScreenY(this.posY);
    }

    public final int getScreenX() {
        return this.screenX;
    }

    /**
     * Draws only category 1 tasks with layer at least 0 and below 1, at the plain screen position;
     * as the list is sorted by layer, the first category 1 task outside that range ends the loop.
     * Nothing is drawn in behaviors 0, 2 and 5.
     */
    public final void layoutChildren() {
        int i = 0;
        if (this.updated && this.componentCount != 0 && this.behavior != 5 && this.components != null && !isBehaviorLocked()) {
            while (i < this.componentCount) {
                EventTask effect = this.components[i];
                if (effect.getCategory() == 1) {
                    if (effect.getLayer() < 0 || effect.getLayer() >= 1) {
                        break;
                    }
                    CommandDispatcher.actor = this;
                    effect.draw(this.screenX, this.screenY, this.frame);
                }
                i++;
            }
        }
    }

    /**
     * Sets the current sprite to frameTime, advances frameTime, then draws tasks of layer 1 up to
     * below 2, then 2 up to below 3, and the sprite last, on top of them. Tasks in the first two
     * ranges are drawn at an offset of half the actor's size.
     */
    public final void draw(GraphicsContext target) {
        if (!this.updated) {
            return;
        }
        SpriteRotator sprite = this.currentAnimation;
        int x = this.screenX;
        int y = this.screenY;
        // width << 4 >> 1 equals width * 8, half of width * 16 units. Example: width 3 gives 24,
        // which WorldCamera.scaleX then converts.
        int offsetX = WorldCamera.scaleX(this.width << 4 >> 1);
        int offsetY = WorldCamera.scaleY(this.height << 4 >> 1);
        SpriteRotator current = this.currentAnimation;
        if (current != null) {
            if (current.sprites[current.currentIndex] != null) {
                // The sprite is set to the time before this frame's ticks are added, so the new
                // time shows on the next draw.
                current.sprites[current.currentIndex].setTime(this.frameTime);
            }
            this.frameTime += this.pendingTicks;
            // Wraps the time into one animation length. Example: frameTime 900 plus 200 pending
            // ticks with frame width 1000 gives 100.
            this.frameTime %= current.getFrameWidth();
            this.pendingTicks = 0;
        }
        // effects on layer 1 are drawn first, then those on layer 2, then the sprite itself
        int i = 0;
        if (this.components != null && this.componentCount > 0 && !isBehaviorLocked() && this.behavior != 5) {
            for (; i < this.componentCount; i++) {
                EventTask effect = this.components[i];
                // Tasks below layer 1 are skipped here; layer 2 or above ends this loop with i
                // left there for the next one.
                if (effect.getLayer() >= 1) {
                    if (effect.getLayer() >= 2) {
                        break;
                    }
                    CommandDispatcher.actor = this;
                    effect.draw(x + offsetX, y + offsetY, this.frame);
                }
            }
        }
        if (this.components != null && this.componentCount > 0 && !isBehaviorLocked() && this.behavior != 5) {
            EventTask effect;
            // Continues from where the first loop stopped and ends at the first task of layer 3 or
            // above.
            for (; i < this.componentCount && (effect = this.components[i]).getLayer() >= 2 && effect.getLayer() < 3; i++) {
                CommandDispatcher.actor = this;
                effect.draw(x + offsetX, y + offsetY, this.frame);
            }
        }
        // sprite is not null here, since updated was only set by updateScreen while
        // currentAnimation was non-null.
        sprite.draw(x, y, this.frame);
    }

    /**
     * Draws tasks of layer 3 and above at the half-size offset; it does not check updated. While
     * stunned, task 123 is left out of this pass.
     */
    public final void drawTopChildren() {
        int x = this.screenX;
        int y = this.screenY;
        int offsetX = WorldCamera.scaleX(this.width << 4 >> 1);
        int offsetY = WorldCamera.scaleY(this.height << 4 >> 1);
        if (this.components != null && !isBehaviorLocked() && this.behavior != 5) {
            for (int i = 0; i < this.componentCount; i++) {
                if (this.components[i].getLayer() >= 3 && (!isStunned() || this.components[i].getType() != 123)) {
                    CommandDispatcher.actor = this;
                    this.components[i].draw(x + offsetX, y + offsetY, this.frame);
                }
            }
        }
    }

    public final void startCountdown() {
        setBehavior((byte) 3);
    }

    public final void startWalking() {
        setBehavior((byte) 5);
    }

    /**
     * Nothing is handled in behaviors 0 and 2. Kind 1 actors follow the camera and drag; kind 5
     * actors pass a tap to their tasks; other kinds ignore input.
     */
    public final void onInput(InputEvent inputEvent) {
        if (isBehaviorLocked()) {
            return;
        }
        switch (kind) {
            case 1: {
                WorldCamera camera = world.getViewport();
                switch (inputEvent.getType()) {
                    case 1000:
                        // Unless the camera is locked, the actor jumps to the camera center before
                        // the drag start is recorded.
                        if (!camera.isLocked()) {
                            setPosition(camera.getCenterX(), camera.getCenterY());
                        }
                        if (!dragging) {
                            this.savedX = this.posX;
                            this.savedY = this.posY;
                            dragging = true;
                            return;
                        }
                        break;
                    case 1101:
                        setBehavior((byte) 1);
                        return;
                    case 1200:
                    case 1201:
                    case 1203:
                    case 1301: {
                        if (!dragging) {
                            this.savedX = this.posX;
                            this.savedY = this.posY;
                            dragging = true;
                        }
                        // New position is the saved start plus the offset from the last touch to
                        // the first, in view coordinates. Example: start (100, 50), first touch
                        // (40, 40), last (30, 35) gives (110, 55).
                        Touch lastTouch = inputEvent.getTouch(inputEvent.touches.size() - 1);
                        float lastX = camera.toViewX(lastTouch.getX());
                        float lastY = camera.toViewY(lastTouch.getY());
                        Touch firstTouch = inputEvent.getTouch(0);
                        float firstX = camera.toViewX(firstTouch.getX());
                        float firstY = camera.toViewY(firstTouch.getY());
                        setPosition(this.savedX + (firstX - lastX), this.savedY + (firstY - lastY));
                        inputEvent.consumed = true;
                        return;
                    }
                    case 1202:
                    case 1302:
                        dragging = false;
                        break;
                    case 1300:
                        return;
                    default:
                        break;
                }
                return;
            }
            case 5:
                switch (inputEvent.getType()) {
                    case 1000:
                    case 1101:
                        // Type 1000 shares this branch but returns here; only 1101 reaches the
                        // tasks.
                        if (inputEvent.getType() != 1101) {
                            return;
                        }
                        if (components != null) {
                            for (int i = 0; i < componentCount; i++) {
                                if (components[i] != null) {
                                    // Each task gets the tap in list order, and the first one that
                                    // returns true consumes it.
                                    inputEvent.consumed = components[i].applyOpcode(this);
                                    if (inputEvent.consumed) {
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Hit box is the current sprite's rectangle placed so its pivot is on the actor's screen
     * point, exclusive on the left and top edges and inclusive on the right and bottom. Example:
     * screen x 100, pivotX 10, width 40 accept touchX above 90 up to 130. The current sprite must
     * not be null.
     */
    public final boolean hitTest(InputEvent touch) {
        SpriteRotator spriteRotator = currentAnimation;
        if (spriteRotator == null) {
            return false;
        }
        boolean contains;
        WorldCamera camera = this.world.getViewport();
        int touchX = touch.getX();
        int touchY = touch.getY();
        int x = camera.toScreenX(this.posX);
        int y = camera.toScreenY(this.posY);
        // bounding rectangle check
        contains = (touchX > x - spriteRotator.sprites[spriteRotator.currentIndex].getPivotX() && touchY > y - spriteRotator.sprites[spriteRotator.currentIndex].getPivotY() && touchX <= x + (spriteRotator.sprites[spriteRotator.currentIndex].getWidth() - spriteRotator.sprites[spriteRotator.currentIndex].getPivotX()) && touchY <= y + (spriteRotator.sprites[spriteRotator.currentIndex].getHeight() - spriteRotator.sprites[spriteRotator.currentIndex].getPivotY())
        );
        return contains;
    }

    /**
     * Behaviors 0 and 2 freeze effect updates, effect drawing and input.
     */
    private boolean isBehaviorLocked() {
        if (this.behavior == 2 || this.behavior == 0) {
            return true;
        }
        return false;
    }

    public final void reset() {
        setBehavior((byte) 0);
    }

    public final boolean isIdle() {
        if (behavior == 0) {
            return true;
        }
        return false;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final boolean isUpdated() {
        return this.updated;
    }

    public final EventTask addComponent(EventTask effect) {
        return addComponent(effect, false);
    }

    /**
     * Given an unfinished task of the same type, only that task's duration is refreshed and
     * nothing is added; the existing task is returned, or the argument itself when allowDuplicate
     * is true. Otherwise a pooled task is filled through EventTask.copy, inserted by layer and
     * started, and that task, not the argument, is stored and returned. A null effect returns
     * null.
     */
    public final EventTask addComponent(EventTask effect, boolean allowDuplicate) {
        if (effect == null) {
            return null;
        }

        EventTask added;
        // Task 135 also adds task 133 when the owner's region is unlocked and stops it when it is
        // not.
        if (effect.getType() == 135) {
            if (Unlocks.isUnlocked(Unlocks.regionOf(this.ownerId))) {
                this.addComponent(EffectFactory.create(133), false);
            } else {
                this.stopComponent(133);
            }
        }
        if (this.components == null) {
            this.components = new EventTask[4];
            this.componentCount = 0;
        } else {
            for (int i = 0; i < this.componentCount; i++) {
                EventTask existing = this.components[i];
                if (!existing.isFinished()) {
                    if (existing.getType() == effect.getType()) {
                        existing.setDuration(effect.getDuration());
                        if (allowDuplicate) {
                            return effect;
                        }
                        return existing;
                    }
                }
            }
        }
        added = EventTask.obtain();
        EventTask.copy(effect, added);
        if (iterating) {
            added.deferUpdate();
        }
        if (this.components.length == this.componentCount) {
            int count = this.componentCount;
            // Doubles the array, for example 4 slots to 8 when the fifth task is added.
            EventTask[] grown = new EventTask[(count << 1)];
            System.arraycopy(this.components, 0, grown, 0, count);
            this.components = grown;
        }
        // insert sorted by layer
        this.components[this.componentCount] = added;
        int i = this.componentCount - 1;
        // Insertion sort step: the new task moves left only past tasks with a strictly higher
        // layer, so equal layers keep the order they were added in. Example: layers 0, 2, 3 plus a
        // new 2 give 0, 2, new 2, 3.
        while (i >= 0 && added.getLayer() < this.components[i].getLayer()) {
            this.components[i + 1] = this.components[i];
            this.components[i] = added;
            i--;
        }
        this.componentCount++;
        CommandDispatcher.actor = this;
        added.start();
        return added;
    }

    /**
     * Stops and marks only the first unfinished task of that type; it stays in the array until
     * update's compaction pass recycles it.
     */
    public final void stopComponent(int type) {
        if (components == null) {
            return;
        }
        for (int i = 0; i < componentCount; i++) {
            EventTask effect = components[i];
            if (effect.getType() == type && !effect.isFinished()) {
                CommandDispatcher.actor = this;
                effect.onStop();
                effect.markFinished();
                return;
            }
        }
    }

    /**
     * Returns the first task of that type even if it is finished; getRunningTimer checks that
     * itself.
     */
    public final EventTask getAttribute(int type) {
        for (int i = 0; i < componentCount; i++) {
            EventTask effect = components[i];
            if (effect.getType() == type) {
                return effect;
            }
        }
        return null;
    }

    public final byte getKind() {
        return kind;
    }

    public final int getType() {
        return mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    /**
     * Sets behavior without setBehavior(), so animation, behaviorTime and the time left stay as they are.
     */
    public final void resetToIdle(byte b) {
        behavior = 1;
    }

    public final byte getBehavior() {
        return behavior;
    }

    public final int getBehaviorTime() {
        return behaviorTime;
    }

    public final void setBehaviorTime(int behaviorTime) {
        this.behaviorTime = behaviorTime;
    }

    public final void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public final int getMargin() {
        return margin;
    }

    public final void setMargin(int margin) {
        this.margin = margin;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getSpeedUpPercent() {
        return speedUpPercent;
    }

    public final void setSpeedUpPercent(int speedUpPercent) {
        this.speedUpPercent = speedUpPercent;
    }

    public final int getXpGain() {
        return xpGain;
    }

    public final void setXpGain(int xpGain) {
        this.xpGain = xpGain;
    }

    public final int getBuildTime() {
        return buildTime;
    }

    public final void setBuildTime(int buildTime) {
        this.buildTime = buildTime;
    }

    public final int getBuildTimeLeft() {
        return buildTimeLeft;
    }

    public final void clearBuildTimeLeft(int i) {
        this.buildTimeLeft = 0;
    }

    public final void computeSpeedUpPrice() {
        this.speedUpPrice = (int) (InputHandler.getMinutePrice(Game.getLevel()) * this.speedUpPercent / 100.0f * (this.buildTime / 1000 / 60) * ((float) (this.buildTime / 1000) / (this.buildTime / 1000)));
        if (this.speedUpPrice < 0) {
            this.speedUpPrice = 0;
        }
    }

    public final int getSpeedUpPrice() {
        return speedUpPrice;
    }

    public final int getLimit() {
        return limit;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setColor(int tint) {
        this.tint = tint;
    }

    public final boolean isLevelActor() {
        return levelActor;
    }

    public final void setLevelActor(boolean levelActor) {
        this.levelActor = levelActor;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        // Only a real change resets behaviorTime and marks the world's sprite list dirty, so world
        // must be set first.
        if (this.active != active) {
            this.active = active;
            if (active) {
                behaviorTime = 0;
            }
            world.getSprites().dirty = true;
        }
    }

    public final boolean isTouchable() {
        return touchable;
    }

    public final void setTouchable(boolean touchable) {
        if (this.touchable != touchable) {
            this.touchable = touchable;
        }
    }

    public final void setSelectable(boolean selectable) {
        if (this.selectable != selectable) {
            this.selectable = selectable;
        }
    }

    public final float getX() {
        return posX;
    }

    public final float getY() {
        return posY;
    }

    public final void setPosition(float posX, float posY) {
        setX(posX);
        setY(posY);
    }

    /**
     * Tiles are 16 units wide and the cast truncates toward zero: 40.5 gives tile 2, and -5 gives
     * tile 0.
     */
    public final void setX(float posX) {
        this.posX = posX;
        tileX = (int) (posX / 16);
    }

    public final void setY(float posY) {
        this.posY = posY;
        tileY = (int) (posY / 16);
    }

    public final int getTier() {
        return tier;
    }

    public final void setTier(int tier) {
        this.tier = tier;
    }

    public final int getPlanIndex() {
        return planIndex;
    }

    public final void setPlanIndex(int planIndex) {
        this.planIndex = planIndex;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    public final int getBonus() {
        return bonusPercent;
    }

    public final void setBonusPercent(int bonusPercent, boolean notify) {
        this.bonusPercent = bonusPercent;
        if (notify) {
            this.world.dispatchEvent(14, this);
        }
    }

    public final int getFrame() {
        return frame;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final int getValue() {
        // Mode 1 adds bonusPercent in hundredths of a percent: baseValue 500 with bonus 2500 gives
        // 500 * 12500 / 10000 = 625. The product is an int, so it stays exact only while baseValue
        // * (10000 + bonusPercent) fits in int range.
        if (this.mode == 1) {
            return (this.baseValue * (10000 + this.bonusPercent)) / 10000;
        }
        return this.baseValue;
    }

    public final void setBaseValue(int baseValue) {
        this.baseValue = baseValue;
    }

    public final int getRoundTime() {
        return roundTime;
    }

    public final void setRoundTime(int roundTime) {
        this.roundTime = roundTime;
    }

    public final boolean isStunned() {
        if (this.stunTime > 0) {
            return true;
        }
        return false;
    }

    public final int getStunTime() {
        return stunTime;
    }

    public final void setStunTime(int stunTime) {
        this.stunTime = stunTime;
    }

    public final int getOwnerId() {
        return ownerId;
    }

    public final void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public final void setStateFlag(int i) {
        this.stateFlag = 1;
    }

    public final void resetLockId(int i) {
        this.lockId = -1;
    }

    public final void resetCooldown(int i) {
        this.cooldown = 0;
    }

    public final int getLevelNeeded() {
        return levelNeeded;
    }

    public final void setLevelNeeded(int levelNeeded) {
        this.levelNeeded = levelNeeded;
    }

    public final EventTask[] getComponents() {
        return components;
    }

    public final int[][] getFrameData() {
        return frameData;
    }

    public final void setFrameData(int[][] frameData) {
        // Setting the same array again keeps the current animations; a new one drops them, and
        // init must run again to build them.
        if (frameData != this.frameData) {
            release();
            this.frameData = frameData;
        }
    }

    public final SpriteRotator getSprite() {
        return currentAnimation;
    }

    public final void setPathIndex(int pathIndex) {
        this.pathIndex = pathIndex;
    }

    public final int getPathIndex() {
        return pathIndex;
    }

    public final void resetPathTarget(int i) {
        this.pathTarget = -1;
    }

    public final TileMapScene getWorld() {
        return world;
    }

    /**
     * Returns true when the actor is busy or the path has a distance above -1, clearing task 123
     * in both cases. Otherwise the stored path is dropped and task 123 is added, but only when a
     * path had been stored, so repeated failures add nothing.
     */
    public final boolean attachTile(ItemState path) {
        if (isBusy()) {
            stopComponent(123);
            return true;
        } else if (path.getDistance() > -1) {
            this.path = path;
            stopComponent(123);
            return true;
        } else {
            if (this.path != null) {
                this.path = null;
                addComponent(EffectFactory.create(123), false);
            }
            return false;
        }
    }

    public final boolean isBusy() {
        // Busy means holding a path with a distance above -1, or being an actor that cannot act.
        if ((this.path == null || this.path.getDistance() <= -1) && canAct()) {
            return false;
        }
        return true;
    }

    public final boolean canAct() {
        if (this.kind == 3) {
            return false;
        }
        switch (this.mode) {
            case 3:
            case 5:
                return false;
            default:
                return true;
        }
    }

    /**
     * Builds the target's animations from the source's frame data and runs FrameAnimation.loadStep
     * until nothing is pending, so the frames are loaded before the call returns. baseValue takes
     * source.getValue(), which already includes the mode 1 bonus. Each source task goes through
     * addComponent, so tasks of the same type merge into one.
     */
    public static final Actor copy(Actor source, Actor target) {
        target.setFrameData(source.frameData);
        target.init();
        while (FrameAnimation.getPendingCount() > 0) {
            FrameAnimation.loadStep();
        }
        target.kind = source.kind;
        target.mode = source.mode;
        target.behavior = source.behavior;
        target.behaviorTime = source.behaviorTime;
        target.lifetime = source.lifetime;
        target.buildTimeLeft = source.buildTimeLeft;
        target.finished = source.finished;
        target.margin = source.margin;
        target.height = source.height;
        target.width = source.width;
        target.speedUpPercent = source.speedUpPercent;
        target.xpGain = source.xpGain;
        target.buildTime = source.buildTime;
        target.limit = source.limit;
        target.index = source.index;
        target.tint = source.tint;
        target.levelActor = source.levelActor;
        // Goes through setActive, so the target's world must already be set.
        target.setActive(source.active);
        target.setTouchable(source.touchable);
        target.setSelectable(source.selectable);
        target.persistent = source.persistent;
        target.flipped = source.flipped;
        target.setPosition(source.posX, source.posY);
        target.tier = source.tier;
        target.planIndex = source.planIndex;
        // Overwrites the tiles that setPosition derived with the source's stored tiles.
        target.tileX = source.tileX;
        target.tileY = source.tileY;
        target.frame = source.frame;
        target.roundTime = source.roundTime;
        target.baseValue = source.getValue();
        target.stunTime = source.stunTime;
        target.ownerId = source.ownerId;
        target.stateFlag = source.stateFlag;
        target.lockId = source.lockId;
        target.cooldown = source.cooldown;
        target.levelNeeded = source.levelNeeded;
        target.extra = source.extra;
        if (source.components != null) {
            for (int i = 0; i < source.componentCount; i++) {
                target.addComponent(source.components[i], false);
            }
        }
        target.pathIndex = source.pathIndex;
        target.pathTarget = source.pathTarget;
        target.id = source.id;
        return target;
    }

    /**
     * Field order here must match load exactly. planIndex, tier and componentCount are written as
     * single bytes, so values outside -128 to 127 do not come back as written.
     */
    public final DataStream save(DataStream dataStream) {
        dataStream.writeBoolean(this.active);
        dataStream.writeByte(this.behavior);
        dataStream.writeInt(this.behaviorTime);
        dataStream.writeInt(this.frameTime);
        dataStream.writeInt(this.lifetime);
        dataStream.writeInt(this.buildTimeLeft);
        // Fixed point with 1/256 steps: x 12.5 is stored as 3200.
        dataStream.writeInt((int) (this.posX * 256.0f));
        dataStream.writeInt((int) (this.posY * 256.0f));
        dataStream.writeByte(this.planIndex);
        dataStream.writeInt(this.bonusPercent);
        dataStream.writeInt(this.speedUpPrice);
        // Stun time is written only when positive; load treats its absence as 0.
        boolean stunned = this.stunTime > 0;
        dataStream.writeBoolean(stunned);
        if (stunned) {
            dataStream.writeInt(this.stunTime);
        }
        dataStream.writeInt(this.frame);
        dataStream.writeInt(this.baseValue);
        dataStream.writeInt(this.roundTime);
        dataStream.writeInt(this.xpGain);
        dataStream.writeInt(this.index);
        dataStream.writeByte(this.tier);
        dataStream.writeBoolean(this.finished);
        boolean hasComponents = this.components != null;
        dataStream.writeBoolean(hasComponents);
        if (!hasComponents) {
            return dataStream;
        }
        dataStream.writeByte(this.componentCount);
        for (int i = 0; i < this.componentCount; i++) {
            dataStream.writeInt(this.components[i].getType());
            dataStream = this.components[i].save(dataStream);
        }
        return dataStream;
    }

    /**
     * Reads fields in the order save writes them. setBehavior runs first to pick the animation,
     * and behaviorTime and frameTime are then overwritten with the saved values.
     */
    public final DataStream load(DataStream dataStream) {
        int i = 0;
        setActive(dataStream.readBoolean());
        setBehavior(dataStream.readByte());
        this.behaviorTime = dataStream.readInt();
        this.frameTime = dataStream.readInt();
        this.pendingTicks = 0;
        this.lifetime = dataStream.readInt();
        this.buildTimeLeft = dataStream.readInt();
        setPosition(((float) dataStream.readInt()) / 256.0f, ((float) dataStream.readInt()) / 256.0f);
        this.planIndex = dataStream.readByte();
        setBonusPercent(dataStream.readInt(), false);
        this.speedUpPrice = dataStream.readInt();
        if (dataStream.readBoolean()) {
            this.stunTime = dataStream.readInt();
        } else {
            this.stunTime = 0;
        }
        this.frame = dataStream.readInt();
        this.baseValue = dataStream.readInt();
        this.roundTime = dataStream.readInt();
        this.xpGain = dataStream.readInt();
        this.index = dataStream.readInt();
        this.tier = dataStream.readByte();
        this.finished = dataStream.readBoolean();
        if (dataStream.readBoolean()) {
            if (this.components != null) {
                for (int j = 0; j < this.componentCount; j++) {
                    EventTask effect = this.components[j];
                    // Stops the current unfinished tasks whose type differs from ownerId before
                    // the saved ones are added.
                    if (effect.getType() != this.ownerId && !effect.isFinished()) {
                        CommandDispatcher.actor = this;
                        effect.onStop();
                        effect.markFinished();
                    }
                }
            }
            byte count = dataStream.readByte();
            while (i < count) {
                int type = dataStream.readInt();
                EventTask created = EffectFactory.create(type);
                if (created != null) {
                    // Saved tasks go through addComponent, so a saved task whose type matches a
                    // still unfinished one loads into that existing task.
                    dataStream = addComponent(created, false).load(dataStream);
                } else {
                    // unknown effect type: read it into a scratch effect and discard it
                    EventTask scratch = EventTask.obtain();
                    // The record must still be read so the fields after it line up.
                    dataStream = scratch.load(dataStream);
                    EventTask.recycle(scratch);
                }
                i++;
            }
        }
        // Task 134 is added by update while stunned; a loaded state without stun time ends it
        // here.
        if (!isStunned()) {
            stopComponent(134);
        }
        return dataStream;
    }

    /**
     * Reads a saved record that no actor of the world takes (its type has no template, or its
     * actor is gone) into a pooled scratch actor, so the records after it are read in step.
     */
    public static DataStream skipRecord(DataStream dataStream, TileMapScene world) {
        // Kind 5 gives a component array, so component records can be read.
        Actor scratch = create((byte) 5);
        scratch.setWorld(world);
        dataStream = scratch.load(dataStream);
        recycle(scratch);
        return dataStream;
    }

    public final boolean isMovable() {
        if (this.kind == 5 || this.kind == 1 || this.kind == 6 || this.kind == 7) {
            return true;
        }
        return false;
    }

    /**
     * Behaviors 1 and 5 use the run animation once baseValue reaches 6000 (5999 stays idle); 2
     * uses move, 3 and 4 construction, and any other value idle. The result is null when that
     * animation was never built.
     */
    private SpriteRotator selectAnimation(int behavior) {
        switch (behavior) {
            case 1:
            case 5:
                if (baseValue < 6000) {
                    return idleAnimation;
                }
                return runAnimation;
            case 2:
                return this.moveAnimation;
            case 3:
            case 4:
                return this.constructionAnimation;
            default:
                return idleAnimation;
        }

    }

    /**
     * Every field is reset, as a pooled actor keeps values from its last use. The world is
     * cleared, so setWorld must run before setActive, load or anything that sends world events.
     */
    public static Actor create(byte kind) {
        Actor actor;
        if (poolSize == 0) {
            actor = new Actor();
        } else {
            poolSize--;
            actor = pool[poolSize];
            pool[poolSize] = null;
        }
        actor.kind = kind;
        actor.mode = -1;
        actor.id = 0;
        // behavior is cleared first so the following setBehavior(1) starts from a known state.
        actor.behavior = 0;
        actor.setBehavior((byte) 1);
        actor.lifetime = -1;
        actor.buildTimeLeft = -1;
        actor.finished = false;
        actor.margin = 0;
        actor.height = 0;
        actor.width = 0;
        actor.xpGain = 0;
        actor.buildTime = 0;
        actor.limit = 281600;
        actor.index = 0;
        actor.tint = -8355712;
        actor.levelActor = false;
        actor.active = true;
        actor.touchable = true;
        actor.selectable = true;
        actor.flipped = false;
        actor.posX = 0.0f;
        actor.posY = 0.0f;
        actor.tier = -1;
        actor.planIndex = -1;
        actor.tileX = 0;
        actor.tileY = 0;
        actor.frame = 0;
        actor.baseValue = 0;
        actor.bonusPercent = 0;
        actor.roundTime = -1;
        actor.stunTime = -1;
        actor.ownerId = -1;
        actor.stateFlag = 0;
        actor.lockId = -1;
        actor.cooldown = 0;
        actor.levelNeeded = 1;
        actor.extra = 0;
        actor.persistent = false;
        actor.path = null;
        actor.pathIndex = -1;
        actor.pathTarget = -1;
        actor.speedUpPercent = 0;
        actor.speedUpPrice = 0;
        // Tasks left from the actor's last use are recycled here rather than in recycle. A fresh
        // actor already has an array from the constructor, so the branch after this is only
        // reached for an actor whose array was null.
        if (actor.components != null) {
            for (int i = 0; i < actor.componentCount; i++) {
                EventTask.recycle(actor.components[i]);
                actor.components[i] = null;
            }
            actor.componentCount = 0;
        } else if (kind == 1 || kind == 5 || kind == 3) {
            actor.components = new EventTask[4];
            actor.componentCount = 0;
        }
        actor.frameTime = 0;
        actor.updated = false;
        actor.world = null;
        switch (kind) {
            case 3:
                actor.lifetime = 20000;
                actor.selectable = false;
                actor.persistent = true;
                break;
            case 5:
                actor.touchable = false;
                break;
            case 6:
            case 7:
                actor.touchable = false;
                actor.persistent = true;
                // Kinds 6 and 7 start in the repeating behavior 100.
                actor.setBehavior((byte) 100);
                break;
            case 8:
                actor.touchable = false;
                actor.persistent = true;
                actor.selectable = false;
                actor.active = false;
                break;
        }
        return actor;
    }

    /**
     * Null is ignored. Animations are released and the world dropped, but tasks stay until create
     * reuses the actor.
     */
    public static void recycle(Actor actor) {
        if (actor == null) {
            return;
        }
        if (pool == null) {
            pool = new Actor[32];
        } else if (poolSize == pool.length) {
            int length = pool.length;
            Actor[] grown = new Actor[(length << 1)];
            System.arraycopy(pool, 0, grown, 0, length);
            pool = grown;
        }
        actor.release();
        actor.world = null;
        pool[poolSize] = actor;
        poolSize++;
    }

    // used by toolkit: the building popup (GameMenus.showGameMenu)

    /** Milliseconds left of the construction countdown, or of the running production or round. */
    public final int getTimeLeft() {
        // During the countdown this is buildTimeLeft; otherwise it is the running timer's duration
        // minus its elapsed time, or 0 when none runs.
        if (behavior == 3) {
            return buildTimeLeft;
        }
        EventTask timer = getRunningTimer();
        return timer == null ? 0 : timer.getDuration() - timer.getElapsed();
    }

    /** Units done so far (what a trader collected last). */
    public final int getCompleted() {
        return index;
    }

    /** Units the building holds (the type's capacity). */
    public final int getTotal() {
        return limit;
    }

    /** Milliseconds the construction, or the running production or round, takes. */
    public final int getDuration() {
        if (behavior == 3) {
            return buildTime;
        }
        EventTask timer = getRunningTimer();
        return timer == null ? 0 : timer.getDuration();
    }

    /** XP the item is worth. */
    public final int getPoints() {
        return xpGain;
    }

    /** The running production (111) or trader round (108), or null. */
    private EventTask getRunningTimer() {
        // Production task 111 wins while it is unfinished; otherwise round task 108 is used, and a
        // finished one counts as none.
        EventTask timer = getAttribute(111);
        if (timer == null || timer.isFinished()) {
            timer = getAttribute(108);
        }
        return timer == null || timer.isFinished() ? null : timer;
    }

    // Ids handed out by nextId; reserveId keeps restored ids from being given again.
    private static int lastId = 0;

    /** A new id for an actor of this kind (GameScreen and TileMapScene keep it as its id). */
    public static int nextId(int kind) {
        // The kind is not used; ids are one sequence starting at 1 after resetIds.
        return ++lastId;
    }

    public static void reserveId(int id) {
        // Only raises the counter. Example: restoring id 40 when lastId is 12 makes the next id
        // 41.
        if (id > lastId) {
            lastId = id;
        }
    }

    /**
     * Ids start over for a new world: a town's level actors then get the same ids at every load,
     * which its save refers to them by.
     */
    public static void resetIds() {
        lastId = 0;
    }

    /**
     * The twin scene GameScreen (not the one the program calls) hands itself here; an actor's
     * world is a TileMapScene, so it keeps no reference to a GameScreen.
     */
    public final void setScreen(GameScreen screen) {
    }

    /** Taps reach only selectable actors. */
    public final boolean isInteractive() {
        return selectable;
    }

    /** XP paid when the item is placed (shop "+n" line): the type's table B (xpGain). */
    public final int getGainAmount() {
        return xpGain;
    }

    /** Player level that unlocks the item in the shop: the type's table C (levelNeeded, 1 by default). */
    public final int getRequiredLevel() {
        return levelNeeded;
    }

    /** Text id of the item's name, the type's table M (pathIndex); -1 for none. */
    public final int getNameId() {
        return pathIndex;
    }

    public final boolean isInactive() {
        return !active;
    }

    /** True once the countdown shown in the speed-up panel is over. */
    public final boolean isDone() {
        // True in every behavior except the countdown 3.
        return behavior != 3;
    }

    /**
     * Bonus a decoration (type 3) gives each building in its margin, in hundredths of a percent:
     * its frame value (the type's table G).
     */
    public final int getStatDelta() {
        return frame;
    }

    // Figures of InputHandler's popups.

    /**
     * Share a trader takes of each value served, in percent of a unit (trade panel, EventTask
     * collect): the type's table D (speedUpPercent) / 100.
     */
    public final int getUnitPrice() {
        // Integer division: speedUpPercent 250 gives 2.
        return speedUpPercent / 100;
    }

    /** Sell or repair price in hundredths. */
    public final int getPrice() {
        // Example: value 625 gives 62500.
        return getValue() * 100;
    }

    /** Buildings in reach share this one's meter: a positive range. */
    public final int getLinkCount() {
        return margin;
    }

    public final int getInfoValue() {
        return frame;
    }

    public final int getCapacity() {
        return limit;
    }

    public final int getLoad() {
        return index;
    }
}
