import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash animation: frames loaded through a shared staged queue, played and drawn centred.
 * A frame set is a resource chunk: u8 count, then per frame u16 milliseconds, int32 length and
 * the PNG bytes. Loaded sets stay cached by resource id until released.
 */
public final class FrameAnimation {
    /**
     * Shared by all instances: a FIFO of ids to load, and the images and per-frame milliseconds
     * keyed by Integer id.
     */
    private static Vector pending = new Vector();
    private static Hashtable frames = new Hashtable();
    private static Hashtable durations = new Hashtable();

    private final Integer id;
    /** 1 plays once and then is finished; 0 loops. */
    private int mode;
    private int time;

    public FrameAnimation(int id) {
        this.id = new Integer(id);
        // An id that is cached or already queued is not queued again.
        if (!frames.containsKey(this.id) && !pending.contains(this.id)) {
            pending.addElement(this.id);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isFinished() {
        return mode == 1 && time >= length();
    }

    public void update(int delta) {
        time += delta;
    }

    public void draw(int x, int y) {
        Image[] images = getFrames(id.intValue());
        int[] times = (int[]) durations.get(id);
        // With durations {100, 200}, a loop at time 450 gives 150, which is frame 1. Played once,
        // it stays on frame 1 from 299 on. max(..., 1) keeps % from dividing by zero when every
        // duration is 0.
        int at = mode == 1 ? Math.min(time, length() - 1) : time % Math.max(length(), 1);
        int frame = 0;
        // The walk stops at the last frame, so frame never passes times.length - 1.
        while (frame < times.length - 1 && at >= times[frame]) {
            at -= times[frame++];
        }
        MainGameCanvas.getGraphicsContext().getGraphics().drawImage(images[frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void release() {
        frames.remove(id);
        durations.remove(id);
        pending.removeElement(id);
    }

    /** Loads one pending frame set. */
    public static void loadStep() {
        if (!pending.isEmpty()) {
            Integer next = (Integer) pending.elementAt(0);
            pending.removeElementAt(0);
            load(next);
        }
    }

    /** How many frame sets wait to be loaded. */
    public static int getPendingCount() {
        return pending.size();
    }

    /** The frames of a set, loaded now if they are not yet. */
    public static Image[] getFrames(int id) {
        Integer key = new Integer(id);
        if (!frames.containsKey(key)) {
            // Dropped from the queue so that loadStep does not load it a second time.
            pending.removeElement(key);
            load(key);
        }
        return (Image[]) frames.get(key);
    }

    private int length() {
        int[] times = (int[]) durations.get(id);
        int total = 0;
        for (int i = 0; i < times.length; i++) {
            total += times[i];
        }
        return total;
    }

    private static void load(Integer id) {
        DataStream stream = MainGameCanvas.getResourceStream(id.intValue());
        Image[] images = new Image[stream.readUnsignedByte()];
        int[] times = new int[images.length];
        for (int i = 0; i < images.length; i++) {
            // The mask reads 0..65535 ms, so bytes FF FF give 65535 rather than -1.
            times[i] = stream.readShort() & 0xffff;
            byte[] png = new byte[stream.readInt()];
            stream.readFully(png);
            images[i] = Image.createImage(png, 0, png.length);
        }
        // Stored only after every image has decoded; a failing decode caches nothing.
        frames.put(id, images);
        durations.put(id, times);
    }
}
