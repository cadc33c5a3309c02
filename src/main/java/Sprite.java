import javax.microedition.lcdui.Graphics;

/**
 * UI image: an animation sequence from a resource, played over time and drawn at a pivot.
 * It holds one AnimationSequence per animation index; copies share them and keep their own state.
 */
public final class Sprite {
    /** The animations, shared with the cache and with copies. */
    AnimationSequence[] animations;

    /** Current animation index (GameScreens calls it the frame). */
    private int frame;

    /** Time in ms into the current animation. */
    int time;

    /** Plays left of the current animation; -1 plays it as its data says; 0: the play has ended. */
    private int loops = -1;

    /** Third argument of play (false at every call site). */
    private boolean playFlag;

    /** Position set by setPosition. */
    int x;
    int y;

    public Sprite() {
    }

    /** Makes the target a copy sharing this sprite's animations, with its own play state. */
    public final void copyTo(Sprite target) {
        // The animations array is shared by reference, not copied; release on either sprite clears
        // only that sprite's field.
        target.animations = animations;
        target.frame = frame;
        target.time = time;
        target.loops = loops;
        target.playFlag = playFlag;
        target.x = x;
        target.y = y;
    }

    /** Drops this sprite's hold on the animations; the cache keeps them. */
    public final void release() {
        animations = null;
    }

    /** The current animation, or null. */
    public final AnimationSequence getAnimation() {
        if (animations == null || frame < 0 || frame >= animations.length) {
            return null;
        }
        return animations[frame];
    }

    public static int getFrameDuration(AnimationSequence animation, int index) {
        return animation.getFrameDuration(index);
    }

    public final int getWidth() {
        AnimationSequence a = getAnimation();
        return a == null ? 0 : a.getWidth();
    }

    public final int getHeight() {
        AnimationSequence a = getAnimation();
        return a == null ? 0 : a.getHeight();
    }

    /** Pivot inside the image: the sequence's origin is the top-left corner relative to it. */
    public final int getPivotX() {
        AnimationSequence a = getAnimation();
        // The origin is the top-left relative to the pivot, so negating it gives the pivot inside
        // the image: origin -8 gives 8.
        return a == null ? 0 : -a.getOriginX();
    }

    public final int getPivotY() {
        AnimationSequence a = getAnimation();
        return a == null ? 0 : -a.getOriginY();
    }

    public final int getFrameWidth(int index) {
        // Unlike getAnimation, index is not range-checked here: it must be a valid animation
        // index.
        return animations == null ? 0 : animations[index].getWidth();
    }

    public final int getFrameHeight(int index) {
        return animations == null ? 0 : animations[index].getHeight();
    }

    /**
     * Box n {x, y, width, height} of the frame the current animation shows now, relative to the
     * pivot, or null when that frame has no box n.
     */
    public final int[] getBox(int index) {
        AnimationSequence a = getAnimation();
        return a == null ? null : a.getFrame(a.getFrameIndex(time)).getBox(index);
    }

    public final int getFrame() {
        return frame;
    }

    /**
     * Selects an animation; its time restarts only when the selection changes, and it then plays
     * as its data says (looping or once).
     */
    public final void setFrame(int index) {
        // Selecting the animation already shown keeps its time and loops, so this can be called
        // every frame without restarting it.
        if (frame != index) {
            frame = index;
            time = 0;
            loops = -1;
        }
    }

    /** Selects an animation and restarts it, playing as its data says. */
    public final void startFrom(int index) {
        frame = index;
        time = 0;
        loops = -1;
    }

    public final void setTime(int time) {
        this.time = time;
    }

    /**
     * Plays an animation from its start, loops times; -1 plays it as its data says (endless when
     * it loops, else once). A play that ends holds the last frame.
     */
    public final void play(int index, int loops, boolean flag) {
        frame = index;
        time = 0;
        this.loops = loops;
        playFlag = flag;
    }

    /** Advances the time; an endless animation (a frame of duration 0) never wraps or ends. */
    public final void update(int dt) {
        time += dt;
        AnimationSequence a = getAnimation();
        // Time grows first. Nothing wraps while there is no animation, while its duration is
        // endless or not positive, or while time is still inside one play.
        if (a == null || a.getDuration() == Integer.MAX_VALUE || a.getDuration() <= 0 || time < a.getDuration()) {
            return;
        }
        int duration = a.getDuration();
        // Only an unlimited play of looping data wraps; a counted play of looping data still stops
        // after its count.
        if (loops < 0 && a.isLooping()) {
            time %= duration;
            return;
        }
        // An unlimited play of non-looping data counts as one play. Example: loops 3, duration 100
        // and time 250 leave 3 - 2 = 1 play with time 50.
        int left = (loops < 0 ? 1 : loops) - time / duration;
        if (left > 0) {
            loops = left;
            time %= duration;
        } else {
            loops = 0;
            // One ms before the end keeps the last frame shown. Since loops is now 0, later
            // updates land here again.
            time = duration - 1;
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Draws the current animation at its time with the pivot at x, y on g: the frames draw on the
     * game's graphics context, which draws on g meanwhile.
     */
    public final void draw(Graphics g, int x, int y) {
        AnimationSequence a = getAnimation();
        if (a == null || g == null) {
            return;
        }
        // The shared context's graphics is swapped for g and put back after render, so the frames
        // draw on g while the context keeps its own target.
        GraphicsContext context = MainGameCanvas.getGraphicsContext();
        Graphics previous = context.graphics;
        context.graphics = g;
        a.render(x, y, time);
        context.graphics = previous;
    }

    /** Draws on the game's shared graphics context. */
    public final void paint(int x, int y) {
        draw(MainGameCanvas.getGraphicsContext().getGraphics(), x, y);
    }

    // The toolkit's names for the members above.

    /** The toolkit's name of paint. */
    public final void drawAt(int x, int y) {
        paint(x, y);
    }

    /** The toolkit's name of play. */
    public final void playAnimation(int index, int loops, boolean flag) {
        play(index, loops, flag);
    }

    /** Box index of the current frame as a TileInfo (the toolkit's getBox), or null. */
    public TileInfo getTileInfo(int index) {
        int[] box = getBox(index);
        return box == null ? null : new TileInfo(box[0], box[1], box[2], box[3]);
    }
}
