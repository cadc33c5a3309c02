/*
 * Encodes the start and menu resource kinds into chunk bytes for DataBuilder, which calls handles
 * and then make with a line's words and the folder of its list. make writes each kind into one
 * in-memory stream: records through id and write, splash and font animations through frame with
 * images from DataBuilder.png or glyphSheet, and music through midi and writeVarLength. fontframes
 * and fontmetrics both measure with metrics over CHARACTERS, so the offsets in the glyph table
 * match where glyphSheet draws each character. scenes parses its own source file into a header and
 * one record per scene, building widget records with widgetHead and item.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The resource kinds of the start and the menus, for DataBuilder:
 * <ul>
 * <li>{@code scenes FILE}: the scene table MainGameCanvas.loadScenes reads, from a readable
 * source beside the list (see data/res/menus.scenes for its form).</li>
 * <li>{@code record u8:V s16:V i32:V ...}: values of the given sizes; V is a number or FILE.CHUNK.</li>
 * <li>{@code midi MS NOTE ...}: a one-track MIDI file playing the notes, MS milliseconds each.</li>
 * <li>{@code frames W H MS:RRGGBB ...}: a splash animation (the FrameAnimation frame format: u8 count,
 * then per frame u16 milliseconds, int32 length and PNG bytes) of blank placeholder frames.</li>
 * <li>{@code fontframes SIZE RRGGBB ...}: a bitmap font in the same frame format, one glyph sheet
 * a colour; {@code fontmetrics SIZE}: its glyph table (UTF characters, u8 height, then per
 * character s16 x and u8 width).</li>
 * </ul>
 */
final class MenuData {
    /** The characters of the bitmap font. */
    static final String CHARACTERS;

    static {
        // Printable ASCII 32 to 126 (95 characters) followed by seven German letters, 102 in all;
        // the font sheet and glyph table use this order.
        StringBuilder characters = new StringBuilder();
        for (char c = 32; c < 127; c++) {
            characters.append(c);
        }
        CHARACTERS = characters.append("ÄÖÜäöüß").toString();
    }

    private MenuData() {
    }

    static boolean handles(String kind) {
        return kind.equals("scenes") || kind.equals("record") || kind.equals("midi") || kind.equals("frames")
                || kind.equals("fontframes") || kind.equals("fontmetrics");
    }

    /**
     * handles limits the kinds make receives, so its final else branch is fontmetrics.
     */
    static byte[] make(String kind, String[] args, File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (kind.equals("scenes")) {
            scenes(new File(dir, args[0]), out);
        } else if (kind.equals("record")) {
            // Each word is SIZE:VALUE; "u8:5 i32:3.2" gives byte 5, then int32 196610 (3 << 16 |
            // 2). A word without a colon fails on parts[1].
            for (String arg : args) {
                String[] parts = arg.split(":");
                write(out, parts[0], id(parts[1]));
            }
        } else if (kind.equals("midi")) {
            midi(args, out);
        } else if (kind.equals("frames")) {
            // The first two words are width and height and each later word is one frame: "frames
            // 40 30 500:ff0000 250:00ff00" gives count 2 and two 40 x 30 frames of 500 and 250 ms.
            // The u8 count keeps only the low 8 bits.
            out.writeByte(args.length - 2);
            for (int i = 2; i < args.length; i++) {
                String[] parts = args[i].split(":");
                frame(out, Integer.parseInt(parts[0]), DataBuilder.png(Integer.parseInt(args[0]),
                        Integer.parseInt(args[1]), Integer.parseInt(parts[1], 16)));
            }
        } else if (kind.equals("fontframes")) {
            // The first word is the font size; each colour word adds one whole glyph sheet with
            // duration 0.
            out.writeByte(args.length - 1);
            for (int i = 1; i < args.length; i++) {
                frame(out, 0, glyphSheet(Integer.parseInt(args[0]), new Color(Integer.parseInt(args[i], 16))));
            }
        } else {
            // x accumulates charWidth from 0 with the same advance glyphSheet uses, so each entry
            // gives the sheet column where its character starts; widths 5 and 7 give x 0, 5, 12.
            FontMetrics metrics = metrics(Integer.parseInt(args[0]));
            out.writeUTF(CHARACTERS);
            out.writeByte(metrics.getHeight());
            int x = 0;
            for (char c : CHARACTERS.toCharArray()) {
                out.writeShort(x);
                out.writeByte(metrics.charWidth(c));
                x += metrics.charWidth(c);
            }
        }
        return bytes.toByteArray();
    }

    /** A number, "-" for -1 (none), or a FILE.CHUNK id. */
    static int id(String value) {
        // "-" stands for -1, which u8 fields store as 255 and s16 and int32 fields as -1.
        if (value.equals("-")) {
            return -1;
        }
        int dot = value.indexOf('.');
        if (dot < 0) {
            // Integer.decode accepts decimal, "0x" or "#" hex, and octal with a leading zero.
            return Integer.decode(value);
        }
        // "3.2" gives 3 << 16 | 2 = 196610, the same packing ArtData.add uses for its resource
        // ids.
        return Integer.parseInt(value.substring(0, dot)) << 16 | Integer.parseInt(value.substring(dot + 1));
    }

    /**
     * Only the low 8 or 16 bits of value reach u8 and s16 fields.
     */
    private static void write(DataOutputStream out, String size, int value) throws IOException {
        if (size.equals("u8")) {
            out.writeByte(value);
        } else if (size.equals("s16")) {
            out.writeShort(value);
        } else if (size.equals("i32")) {
            out.writeInt(value);
        } else {
            throw new IllegalArgumentException("unknown size " + size);
        }
    }

    /**
     * Frame layout shared by frames and fontframes: u16 duration, int32 PNG length, then the PNG,
     * so a reader can skip a frame by its length.
     */
    private static void frame(DataOutputStream out, int millis, byte[] png) throws IOException {
        out.writeShort(millis);
        out.writeInt(png.length);
        out.write(png);
    }

    /**
     * The 1 x 1 image exists only to supply a Graphics2D for measuring a bold sans-serif font of
     * the given size.
     */
    private static FontMetrics metrics(int size) {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = g.getFontMetrics(new Font(Font.SANS_SERIF, Font.BOLD, size));
        g.dispose();
        return metrics;
    }

    /** All characters in one row, in the given colour on a clear ground. */
    private static byte[] glyphSheet(int size, Color color) throws IOException {
        // The sheet is as wide as the whole string and one line high; each character sits on the
        // ascent baseline at the running x.
        FontMetrics metrics = metrics(size);
        BufferedImage image = new BufferedImage(metrics.stringWidth(CHARACTERS), metrics.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Antialiasing leaves edge pixels partly transparent on the clear ARGB ground.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(metrics.getFont());
        g.setColor(color);
        int x = 0;
        for (char c : CHARACTERS.toCharArray()) {
            g.drawString(String.valueOf(c), x, metrics.getAscent());
            x += metrics.charWidth(c);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Format 0, one track, 96 ticks a quarter note at 120 beats a minute; piano, channel 0. */
    private static void midi(String[] args, DataOutputStream out) throws IOException {
        // At 120 beats a minute a quarter note lasts 500 ms and spans 96 ticks, so MS * 96 / 500
        // gives the note length in ticks; 250 ms gives 48, and integer division rounds down.
        int ticks = Integer.parseInt(args[0]) * 96 / 500;
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 1; i < args.length; i++) {
            int note = Integer.parseInt(args[i]);
            // Each note is a note-on at delta 0 and velocity 100 on channel 0, then a note-off
            // whose delta, written next as a variable-length number, is the note length.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            writeVarLength(track, ticks);
            track.write(new byte[] {(byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event, at delta 0, which closes every MIDI track.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        // Header chunk of length 6: format 0, one track, 96 ticks a quarter note; with no tempo
        // event, players use the MIDI default of 120 beats a minute.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
    }

    /**
     * Writes a MIDI variable-length number, 7 bits a byte, high part first; writeVarLength7 sets
     * bit 7 on each byte before the last. Example: 200 gives 0x81 0x48, as 1 * 128 + 72 = 200.
     */
    private static void writeVarLength(ByteArrayOutputStream out, int value) {
        if (value >= 128) {
            writeVarLength7(out, value >> 7);
        }
        out.write(value & 127);
    }

    private static void writeVarLength7(ByteArrayOutputStream out, int value) {
        if (value >= 128) {
            writeVarLength7(out, value >> 7);
        }
        out.write(value & 127 | 128);
    }

    /**
     * The scene table: u8 action count, u8 0, s16 target scene per action; u8 group count; u8
     * widget, route and branch scene counts; s8 group and s16 record offset per scene; u8 first
     * scene; then the records. Scene ids run widgets, routes, branches, each given once.
     */
    private static void scenes(File file, DataOutputStream out) throws IOException {
        // Lines are read in one pass: "actions" must come before any "action" line, and each
        // "item" line belongs to the latest widget line above it, so an item before any widget
        // fails.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        short[] targets = new short[0];
        int groups = 0;
        int first = 0;
        // Scene id to kind word; its size is later taken as the scene count.
        Map<Integer, String> kinds = new HashMap<Integer, String>();
        Map<Integer, Integer> groupOf = new HashMap<Integer, Integer>();
        Map<Integer, ByteArrayOutputStream> records = new HashMap<Integer, ByteArrayOutputStream>();
        Map<Integer, List<String[]>> items = new HashMap<Integer, List<String[]>>();
        // Scene id of the latest widget line, which receives the item lines that follow.
        Integer widget = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.indexOf('#') >= 0) {
                line = line.substring(0, line.indexOf('#'));
            }
            String[] words = line.trim().split("\\s+");
            if (words[0].length() == 0) {
                continue;
            }
            try {
                String word = words[0];
                if (word.equals("actions")) {
                    // Every target starts at -1, so an action no "action" line names keeps -1.
                    targets = new short[Integer.parseInt(words[1])];
                    java.util.Arrays.fill(targets, (short) -1);
                } else if (word.equals("action")) {
                    targets[Integer.parseInt(words[1])] = (short) Integer.parseInt(words[2]);
                } else if (word.equals("groups")) {
                    groups = Integer.parseInt(words[1]);
                } else if (word.equals("first")) {
                    first = Integer.parseInt(words[1]);
                } else if (word.equals("item")) {
                    items.get(widget).add(words);
                } else {
                    // Any other first word opens a scene: KIND, scene id, then key=value options,
                    // bare ":" separators that are skipped, and values read by id.
                    int scene = Integer.parseInt(words[1]);
                    if (kinds.put(scene, word) != null) {
                        throw new IllegalArgumentException("scene " + scene + " given twice");
                    }
                    Map<String, String> options = new HashMap<String, String>();
                    List<Integer> values = new ArrayList<Integer>();
                    for (int i = 2; i < words.length; i++) {
                        int equals = words[i].indexOf('=');
                        if (equals > 0) {
                            options.put(words[i].substring(0, equals), words[i].substring(equals + 1));
                        } else if (!words[i].equals(":")) {
                            values.add(id(words[i]));
                        }
                    }
                    // A scene without a group gets -1, written later as byte 255, the s8 -1.
                    groupOf.put(scene, options.containsKey("group") ? Integer.parseInt(options.get("group")) : -1);
                    ByteArrayOutputStream record = new ByteArrayOutputStream();
                    records.put(scene, record);
                    if (word.equals("widget")) {
                        widget = scene;
                        items.put(scene, new ArrayList<String[]>());
                        // Only the head is written now: the item count must precede it, and items
                        // are known only after all lines are read.
                        widgetHead(new DataOutputStream(record), options);
                    } else if (word.equals("route")) {
                        // A route is a u8 value count and one byte per value; a branch keeps
                        // exactly its first two values as single bytes. Values above 255 keep only
                        // their low 8 bits.
                        record.write(values.size());
                        for (int value : values) {
                            record.write(value);
                        }
                    } else if (word.equals("branch")) {
                        record.write(values.get(0));
                        record.write(values.get(1));
                    } else {
                        throw new IllegalArgumentException("unknown line " + word);
                    }
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file.getName() + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        int[] counts = new int[3];
        String[] order = {"widget", "route", "branch"};
        // Scene ids must run from 0 with no gap: a missing id gives a null kind and index -1.
        // Kinds must come in the order widgets, routes, branches, so widget 0, branch 1, route 2
        // fails at scene 2.
        for (int scene = 0; scene < kinds.size(); scene++) {
            int kind = java.util.Arrays.asList(order).indexOf(kinds.get(scene));
            if (kind < 0 || counts[2] > 0 && kind < 2 || counts[1] > 0 && kind < 1) {
                throw new IllegalArgumentException(file.getName() + ": scenes must run widgets, routes, branches from 0");
            }
            counts[kind]++;
        }
        // Each widget record is rebuilt as item count, saved head, then items; a widget without
        // items gets count 0, since each widget line creates an item list.
        for (Map.Entry<Integer, List<String[]>> entry : items.entrySet()) {
            DataOutputStream record = new DataOutputStream(records.get(entry.getKey()));
            byte[] head = records.get(entry.getKey()).toByteArray();
            records.get(entry.getKey()).reset();
            record.writeByte(entry.getValue().size());
            record.write(head);
            for (String[] item : entry.getValue()) {
                item(record, item);
            }
        }
        int total = kinds.size();
        // Records start after the fixed header: 2 bytes of action count and zero, 2 per action, 4
        // of group and kind counts, 3 per scene (s8 group and s16 offset), and 1 for the first
        // scene; 2 actions and 3 scenes give 2 + 4 + 4 + 9 + 1 = 20.
        int offset = 2 + 2 * targets.length + 4 + 3 * total + 1;
        out.writeByte(targets.length);
        out.writeByte(0);
        for (short target : targets) {
            out.writeShort(target);
        }
        out.writeByte(groups);
        out.writeByte(counts[0]);
        out.writeByte(counts[1]);
        out.writeByte(counts[2]);
        for (int scene = 0; scene < total; scene++) {
            out.writeByte(groupOf.get(scene));
        }
        for (int scene = 0; scene < total; scene++) {
            // Offsets count from the start of the table chunk, each one the previous plus the
            // previous record's size.
            out.writeShort(offset);
            offset += records.get(scene).size();
        }
        out.writeByte(first);
        for (int scene = 0; scene < total; scene++) {
            records.get(scene).writeTo(out);
        }
    }

    /** After the item count: layout, flags, style, title, 5 unused bytes, title style, soft keys. */
    private static void widgetHead(DataOutputStream out, Map<String, String> options) throws IOException {
        // A missing numeric option defaults to 0 and a missing title to -1.
        out.writeByte(number(options, "layout"));
        out.writeByte(number(options, "flags"));
        out.writeByte(number(options, "style"));
        out.writeInt(id(options.containsKey("title") ? options.get("title") : "-"));
        out.write(new byte[5]);
        out.writeByte(number(options, "titlestyle"));
        // A soft key "left=A:B" writes u8 id of A, then u8 id of B, or 255 without B; an absent
        // key reads as "-", giving 255 and 255.
        for (String key : new String[] {"left", "right"}) {
            String[] parts = (options.containsKey(key) ? options.get(key) : "-").split(":");
            out.writeByte(id(parts[0]));
            out.writeByte(parts.length > 1 ? id(parts[1]) : 255);
        }
    }

    private static int number(Map<String, String> options, String key) {
        return options.containsKey(key) ? Integer.parseInt(options.get(key)) : 0;
    }

    /**
     * "item action TEXT ACTION", "item option TEXT ACTION OPTION...", "item skip",
     * "item input TYPE INITIAL LABEL MAXLENGTH ACTION", "item text TEXT".
     */
    private static void item(DataOutputStream out, String[] words) throws IOException {
        String type = words[1];
        // Each item begins with its type byte (0 action, 1 option, 2 skip, 3 input, 4 text) and
        // has zero padding at fixed places; an action item is 21 bytes: type, text id, 15 zeros,
        // action byte.
        if (type.equals("action")) {
            out.writeByte(0);
            out.writeInt(id(words[2]));
            out.write(new byte[15]);
            out.writeByte(id(words[3]));
        } else if (type.equals("option")) {
            out.writeByte(1);
            out.writeInt(id(words[2]));
            out.write(new byte[20]);
            out.writeByte(words.length - 4);
            for (int i = 4; i < words.length; i++) {
                out.writeInt(id(words[i]));
            }
            out.write(new byte[(words.length - 4) * 5]);
            out.writeByte(id(words[3]));
        } else if (type.equals("skip")) {
            // A skip item is its type byte and 27 zero bytes, 28 in all.
            out.writeByte(2);
            out.write(new byte[27]);
        } else if (type.equals("input")) {
            // An input item holds u8 TYPE, int32 INITIAL and LABEL ids, 15 zero bytes, u8
            // MAXLENGTH and u8 action, 27 bytes in all.
            out.writeByte(3);
            out.writeByte(Integer.parseInt(words[2]));
            out.writeInt(id(words[3]));
            out.writeInt(id(words[4]));
            out.write(new byte[15]);
            out.writeByte(Integer.parseInt(words[5]));
            out.writeByte(id(words[6]));
        } else if (type.equals("text")) {
            // A text item holds the int32 text id and 5 zero bytes, 10 bytes in all.
            out.writeByte(4);
            out.writeInt(id(words[2]));
            out.write(new byte[5]);
        } else {
            throw new IllegalArgumentException("unknown item " + type);
        }
    }
}
