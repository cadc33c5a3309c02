import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * The drawing kinds, for DataBuilder: placeholder UI images (Sprite) in the animation
 * format AnimationSequence reads, and number fonts.
 * <ul>
 * <li>{@code sprite W H [RRGGBB] [anims=N] [frames=K] [ms=D,...] [once] [outline] [pivot=X,Y]
 * [boxN=X,Y,W,H] [noboxes]}: N animations (default 1; each a shade darker than the one before)
 * of K frames (default 1; a single frame is endless; frames after the first reuse its data) of D
 * milliseconds (default 150; several D are taken in turn), looping unless {@code once}, all one
 * blank W x H image ({@code outline}: only its border). The pivot defaults to the centre. Each
 * frame has boxes 0-5 (unless {@code noboxes}): 0 the nine-slice centre (a third of the smaller
 * side in from the edges), 1 the whole image, 2 and 3 the upper and lower text lines between the
 * side margins, 4 and 5 the left and right margins; {@code boxN} sets box N (in image pixels from
 * the top left).</li>
 * <li>{@code numberfont H [RRGGBB]}: the glyphs of NumberFont.GLYPHS, one animation each, drawn
 * H pixels high with their top left at the pivot.</li>
 * </ul>
 * A sprite chunk lists its animations: u8 count, then the int32 resource id of each. Animations
 * and images are made into file {@link #FILE}, which no list names itself. An animation is:
 * u8 flags (1: coordinates are s16, else s8/u8; 2: durations are u16, else u8), u8 frame count,
 * bool looping, bool absolute timing, origin x, y (the image's top left from the pivot) and width,
 * height, a u8 the reader skips, per frame a u8 (255: own data, else the frame it reuses), per
 * frame its duration (0: endless), bool bounds (if set: x, y, width, height, then six layers of
 * u8 key count and per key u16 time and a coordinate value), then each frame with own data: u8
 * piece count, per piece int32 image id, x, y, width, height, u8 flags (1: clipped to its size),
 * then u8 box count and per box x, y, width, height; positions are relative to the pivot.
 */
final class ArtData {
    /** The resource file of the animations and images. */
    static final int FILE = 16;

    /** NumberFont's glyphs, in animation order. */
    static final String GLYPHS = "0123456789/%+-$,";

    /**
     * Chunks are keyed 0, 1, 2, ... in the order add() is called, so the keys stay contiguous and
     * the order of the source lines fixes every sprite's resource id. This state is static and
     * shared by every make() call in a run.
     */
    private static final Map<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
    /**
     * Images already made, keyed by size, shade and outline, so animations that look the same
     * share one stored image.
     */
    private static final Map<String, Integer> images = new HashMap<String, Integer>();

    private ArtData() {
    }

    static boolean handles(String kind) {
        return kind.equals("sprite") || kind.equals("numberfont");
    }

    /** Puts the animations and images into the resource files; file FILE must be ours alone. */
    static void addTo(Map<Integer, Map<Integer, byte[]>> resources) {
        // addTo runs after all res lines are read, so any res line for this file ends the build
        // here.
        if (resources.containsKey(FILE)) {
            throw new IllegalArgumentException("resource file " + FILE + " is made from the sprite lines");
        }
        // With no sprite or numberfont line, nothing is added for this file.
        if (!chunks.isEmpty()) {
            resources.put(FILE, chunks);
        }
    }

    static byte[] make(String kind, String[] args) throws IOException {
        List<Integer> animations = new ArrayList<Integer>();
        if (kind.equals("numberfont")) {
            int height = Integer.parseInt(args[0]);
            int rgb = args.length > 1 ? Integer.parseInt(args[1], 16) : 0xffffff;
            // There is one animation per glyph in GLYPHS order, so a glyph's position in the list
            // is its index in this chunk.
            for (int i = 0; i < GLYPHS.length(); i++) {
                BufferedImage glyph = glyph(GLYPHS.charAt(i), height, rgb);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(glyph, "png", png);
                int image = add(png.toByteArray());
                // The pivot is 0,0, so the glyph's top left is at the pivot. With one frame the
                // duration is written as 0, so ms is never read, and null boxes give a count of 0.
                animations.add(add(animation(image, glyph.getWidth(), height, 0, 0, 1, null, true, null)));
            }
        } else {
            int width = Integer.parseInt(args[0]);
            int height = Integer.parseInt(args[1]);
            int rgb = 0xc0c0c0;
            int count = 1;
            int frames = 1;
            int[] ms = {150};
            boolean looping = true;
            boolean outline = false;
            // The default pivot is the centre, rounded down: a width of 15 gives 7.
            int pivotX = width / 2;
            int pivotY = height / 2;
            // The margin is a third of the smaller side and at least 1. For 30 x 12, c = 4 and box
            // 0 is {4, 4, 22, 4}. Boxes are in image pixels here and are only made pivot-relative
            // when written.
            int c = Math.max(1, Math.min(width, height) / 3);
            int[][] boxes = {{c, c, width - 2 * c, height - 2 * c}, {0, 0, width, height},
                    {c, 0, width - 2 * c, height / 2}, {c, height / 2, width - 2 * c, height - height / 2},
                    {0, 0, c, height}, {width - c, 0, c, height}};
            // Options follow W and H. A later option overrides an earlier one of the same kind.
            for (int i = 2; i < args.length; i++) {
                String arg = args[i];
                // Without '=', indexOf gives -1 and value is the whole word.
                String value = arg.substring(arg.indexOf('=') + 1);
                if (arg.matches("[0-9a-fA-F]{6}")) {
                    rgb = Integer.parseInt(arg, 16);
                } else if (arg.startsWith("anims=")) {
                    count = Integer.parseInt(value);
                } else if (arg.startsWith("frames=")) {
                    frames = Integer.parseInt(value);
                } else if (arg.startsWith("ms=")) {
                    String[] v = value.split(",");
                    ms = new int[v.length];
                    for (int j = 0; j < v.length; j++) {
                        ms[j] = Integer.parseInt(v[j]);
                    }
                } else if (arg.equals("once")) {
                    looping = false;
                } else if (arg.equals("outline")) {
                    outline = true;
                } else if (arg.startsWith("pivot=")) {
                    pivotX = Integer.parseInt(value.split(",")[0]);
                    pivotY = Integer.parseInt(value.split(",")[1]);
                } else if (arg.equals("noboxes")) {
                    // After noboxes the array is empty, so a later boxN, like box6 to box9 at any
                    // time, fails with an index error. readResources reports that error with its
                    // file and line.
                    boxes = new int[0][];
                } else if (arg.matches("box[0-9]=.*")) {
                    String[] v = value.split(",");
                    // Only one digit is read, so boxes 0-9 can be named.
                    boxes[arg.charAt(3) - '0'] = new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1]),
                            Integer.parseInt(v[2]), Integer.parseInt(v[3])};
                } else {
                    throw new IllegalArgumentException("unknown sprite option " + arg);
                }
            }
            for (int a = 0; a < count; a++) {
                // Each animation is the base colour darkened by 7/8 per channel, once per step,
                // with integer division: 192 becomes 168, then 147.
                Color shade = new Color(rgb);
                for (int i = 0; i < a; i++) {
                    shade = new Color(shade.getRed() * 7 / 8, shade.getGreen() * 7 / 8, shade.getBlue() * 7 / 8);
                }
                String key = width + "x" + height + ":" + shade.getRGB() + (outline ? ":outline" : "");
                Integer image = images.get(key);
                if (image == null) {
                    // getRGB carries the alpha bits, so they are masked off for the fill colour.
                    images.put(key, image = add(outline ? outline(width, height, shade)
                            : DataBuilder.png(width, height, shade.getRGB() & 0xffffff)));
                }
                // All animations of one sprite share pivot, frames, durations and boxes and differ
                // only in their image.
                animations.add(add(animation(image, width, height, pivotX, pivotY, frames, ms, looping, boxes)));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is one byte, so at most 255 animations fit.
        out.writeByte(animations.size());
        for (int id : animations) {
            out.writeInt(id);
        }
        return bytes.toByteArray();
    }

    /** Adds a chunk to file FILE; returns its resource id. */
    private static int add(byte[] chunk) {
        // The file number goes in the high 16 bits and the chunk index in the low 16: chunk 3 gets
        // 16 << 16 | 3 = 0x100003. The id is taken from the size before the chunk is put.
        int id = FILE << 16 | chunks.size();
        chunks.put(chunks.size(), chunk);
        return id;
    }

    /** An animation of one image: frames after the first reuse the first frame's data. */
    private static byte[] animation(int image, int width, int height, int pivotX, int pivotY, int frames, int[] ms,
            boolean looping, int[][] boxes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Flags 3: coordinates s16 and durations u16, matching the writeShort calls below.
        out.writeByte(3);
        out.writeByte(frames);
        out.writeBoolean(looping);
        out.writeBoolean(false);
        // The origin is the image's top left seen from the pivot, hence the negated pivot.
        out.writeShort(-pivotX);
        out.writeShort(-pivotY);
        out.writeShort(width);
        out.writeShort(height);
        // The byte the reader skips.
        out.writeByte(0);
        for (int i = 0; i < frames; i++) {
            // Only frame 0 has its own data; every later frame reuses frame 0.
            out.writeByte(i == 0 ? 255 : 0);
        }
        for (int i = 0; i < frames; i++) {
            // A single frame is always endless (0), whatever ms says. Several durations are taken
            // in turn: ms=100,200 over three frames gives 100, 200, 100.
            out.writeShort(frames == 1 ? 0 : ms[i % ms.length]);
        }
        // No bounds block.
        out.writeBoolean(false);
        // Frame 0's data: one piece, the whole image, unclipped.
        out.writeByte(1);
        out.writeInt(image);
        out.writeShort(-pivotX);
        out.writeShort(-pivotY);
        out.writeShort(width);
        out.writeShort(height);
        out.writeByte(0);
        int count = boxes == null ? 0 : boxes.length;
        out.writeByte(count);
        for (int i = 0; i < count; i++) {
            // Boxes are turned from image pixels into positions from the pivot. With pivot 15,6,
            // box {4, 4, 22, 4} is written as -11, -2, 22, 4.
            out.writeShort(boxes[i][0] - pivotX);
            out.writeShort(boxes[i][1] - pivotY);
            out.writeShort(boxes[i][2]);
            out.writeShort(boxes[i][3]);
        }
        return bytes.toByteArray();
    }

    /** A blank placeholder that is only a two-pixel border (covers, cursors, highlights). */
    private static byte[] outline(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        // drawRect covers width+1 pixels, hence the -1 for the outer ring and -3 for the ring one
        // pixel in. Together they make a two-pixel border.
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawRect(1, 1, width - 3, height - 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** One glyph of a number font, as wide as the character. */
    private static BufferedImage glyph(char c, int height, int rgb) {
        // Starts at a point size equal to the height and shrinks by one point until ascent plus
        // descent is at most height + 2.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, height);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        while (metrics.getAscent() + metrics.getDescent() > height + 2) {
            font = font.deriveFont(font.getSize2D() - 1);
            metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        }
        // One extra pixel of width leaves room for the shadow, which sits one pixel right.
        BufferedImage image = new BufferedImage(metrics.charWidth(c) + 1, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        // The shadow is drawn first, one pixel right and down, so the glyph in the real colour
        // covers it.
        g.setColor(new Color(rgb).darker().darker());
        // The baseline is height minus descent, so descenders end at the bottom edge. The shadow's
        // bottom row may fall outside the image.
        g.drawString(String.valueOf(c), 1, height - metrics.getDescent() + 1);
        g.setColor(new Color(rgb));
        g.drawString(String.valueOf(c), 0, height - metrics.getDescent());
        g.dispose();
        return image;
    }
}
