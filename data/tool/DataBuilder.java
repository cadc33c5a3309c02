/*
 * Builds the game's binary data files from text sources: main reads every resource list, adds the
 * sprite chunks ArtData gathered while those lists were parsed, reads the text tables, then writes
 * everything into the output folder. Resource lines go through makeChunk, which hands each kind to
 * MenuData, ArtData or one of its own small encoders, and the results collect in resources by file
 * and chunk number. Text lines collect in texts as one string a language per chunk. writeResources
 * and writeTexts both end in write, which packs one file's chunks into an offset-indexed
 * container.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: writes the game's resource files ("r" + file) and text files ("l" + language + "_" +
 * file) from the readable sources under data/ into the class output folder.
 *
 * data/res/*.txt: one chunk a line, "FILE.CHUNK KIND ARGS..."; '#' starts a comment. A chunk id
 * may be given once only; chunks a file does not name are written empty.
 * data/text/*.txt: one text a line, "FILE.CHUNK | language 0 | language 1 ..."; "\n" in a text
 * is a line break. Chunk 0 of file 0 is the character table and is made here.
 */
public final class DataBuilder {
    /**
     * Folder holding the res and text source folders; it comes from the first program argument.
     */
    private final File dataDir;
    /**
     * Resource file number to its chunks by chunk number; both levels are TreeMaps, which keeps
     * them sorted and meets write's cast of the chunk map to TreeMap.
     */
    private final Map<Integer, Map<Integer, byte[]>> resources = new TreeMap<Integer, Map<Integer, byte[]>>();
    /**
     * Same shape as resources, but each chunk holds one string per language, in column order.
     */
    private final Map<Integer, Map<Integer, String[]>> texts = new TreeMap<Integer, Map<Integer, String[]>>();
    /**
     * Language count, fixed by the first text line read; while it stays zero, writeTexts writes no
     * text files.
     */
    private int languages;

    private DataBuilder(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Expects two arguments, the data folder and the output folder. readResources must run before
     * ArtData.addTo, since ArtData gathers its chunks only while sprite lines are made, and addTo
     * refuses a list that names ArtData's file itself.
     */
    public static void main(String[] args) throws IOException {
        DataBuilder builder = new DataBuilder(new File(args[0]));
        File out = new File(args[1]);
        out.mkdirs();
        builder.readResources();
        ArtData.addTo(builder.resources); // the sprites' animations and images
        builder.readTexts();
        builder.writeResources(out);
        builder.writeTexts(out);
    }

    /**
     * Sorting by path makes files load in name order on every run; a missing folder, for which
     * listFiles gives null, yields no sources instead of failing.
     */
    private static File[] sources(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /**
     * Reads the whole file as UTF-8, one string a line without line ends; the finally block closes
     * the reader even when reading fails.
     */
    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                lines.add(line);
            }
        } finally {
            in.close();
        }
        return lines;
    }

    /**
     * Splits "FILE.CHUNK" at the first dot: "3.12" gives {3, 12}. An id without a dot makes
     * substring throw a runtime exception.
     */
    private static int[] parseId(String id) {
        int dot = id.indexOf('.');
        return new int[] {Integer.parseInt(id.substring(0, dot)), Integer.parseInt(id.substring(dot + 1))};
    }

    private void readResources() throws IOException {
        for (File file : sources(new File(dataDir, "res"))) {
            if (!file.getName().endsWith(".txt")) {
                continue;
            }
            List<String> lines = lines(file);
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n);
                // Everything from the first '#' on is dropped, so a chunk line can carry a
                // trailing comment.
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                String[] words = line.split("\\s+");
                // Position such as "menus.txt:7", put in front of errors so they point at the
                // source line.
                String where = file.getName() + ":" + (n + 1);
                int[] id = parseId(words[0]);
                byte[] chunk;
                // Any runtime failure while making the chunk, including a missing kind word or an
                // IOException wrapped by makeChunk, is rethrown with the file and line in front.
                try {
                    chunk = makeChunk(words[1], Arrays.copyOfRange(words, 2, words.length), file.getParentFile());
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(where + ": " + e.getMessage(), e);
                }
                Map<Integer, byte[]> chunks = resources.get(id[0]);
                if (chunks == null) {
                    resources.put(id[0], chunks = new TreeMap<Integer, byte[]>());
                }
                // put returns the earlier chunk when the id repeats; since files load in name
                // order, the error names the later of the two lines.
                if (chunks.put(id[1], chunk) != null) {
                    throw new IllegalArgumentException(where + ": chunk " + words[0] + " given twice");
                }
            }
        }
    }

    /** One chunk of a resource file, made by its kind from the words after it. */
    private byte[] makeChunk(String kind, String[] args, File dir) {
        // MenuData and ArtData are asked first, so a kind they handle never reaches the built-in
        // kinds below. An IOException from any encoder becomes an IllegalStateException, so the
        // caller's RuntimeException handler adds the line position.
        try {
            if (MenuData.handles(kind)) { // the start's and the menus' kinds
                return MenuData.make(kind, args, dir);
            }
            if (ArtData.handles(kind)) { // sprites and number fonts
                return ArtData.make(kind, args);
            }
            if (kind.equals("png")) {
                return png(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                        args.length > 2 ? Integer.parseInt(args[2], 16) : 0xc0c0c0);
            }
            if (kind.equals("bytes")) {
                // Integer.decode accepts "31", "0x1f", "#1f" and octal "037";
                // ByteArrayOutputStream keeps only the low 8 bits, so 256 becomes 0 and -1 becomes
                // 255.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (String value : args) {
                    out.write(Integer.decode(value));
                }
                return out.toByteArray();
            }
            if (kind.equals("empty")) {
                return new byte[0];
            }
            if (kind.equals("ints")) {
                return ints(args);
            }
            if (kind.equals("grid")) {
                return grid(new File(dir, args[0]));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when no branch above returned a chunk.
        throw new IllegalArgumentException("unknown kind " + kind);
    }

    /** A list of numbers (the world's tables): int32 count, then each value as int32. */
    static byte[] ints(String[] args) throws IOException {
        // Example: "ints 1 0x10" gives int32 2, then int32 1 and int32 16, twelve bytes in all.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(args.length);
        for (String value : args) {
            out.writeInt(Integer.decode(value));
        }
        return bytes.toByteArray();
    }

    /**
     * A map of cells from a text file beside the list, one row a line of digits ('#' lines are
     * comments): int32 rows, int32 columns, then one byte a cell, row by row.
     */
    static byte[] grid(File file) throws IOException {
        // The grid file is found in the folder of the list that names it; a comment line needs '#'
        // in the first column, while blank lines may hold spaces.
        List<String> rows = new ArrayList<String>();
        for (String line : lines(file)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                rows.add(line.trim());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(rows.size());
        // The first row sets the column count, and a file with no rows fails here. Example: rows
        // "012" and "345" give int32 2, int32 3, then bytes 0 1 2 3 4 5.
        out.writeInt(rows.get(0).length());
        for (String row : rows) {
            if (row.length() != rows.get(0).length()) {
                throw new IllegalArgumentException(file.getName() + ": rows of different lengths");
            }
            for (char c : row.toCharArray()) {
                // Character.digit gives -1 for a non-digit, which writeByte stores as 255.
                out.writeByte(Character.digit(c, 10));
            }
        }
        return bytes.toByteArray();
    }

    /** A blank placeholder image: a flat fill with a darker one-pixel border. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        // The fill covers every pixel, so the image has no transparent part; Color.darker scales
        // each channel by 0.7, so the default c0c0c0 gets an 868686 border.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(rgb).darker());
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void readTexts() throws IOException {
        for (File file : sources(new File(dataDir, "text"))) {
            if (!file.getName().endsWith(".txt")) {
                continue;
            }
            List<String> lines = lines(file);
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n);
                // Unlike resource lists, only a line starting with '#' is a comment, so a '#'
                // inside a text is kept.
                if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                    continue;
                }
                String where = file.getName() + ":" + (n + 1);
                // The -1 limit keeps trailing empty fields, so "1.2 | Hi |" has two languages, the
                // second empty; a written backslash-n becomes a line break only after trimming.
                String[] parts = line.split("\\|", -1);
                int[] id = parseId(parts[0].trim());
                String[] values = new String[parts.length - 1];
                for (int i = 0; i < values.length; i++) {
                    values[i] = parts[i + 1].trim().replace("\\n", "\n");
                }
                // Every text line in every file must give as many languages as the first text line
                // read.
                if (languages == 0) {
                    languages = values.length;
                } else if (languages != values.length) {
                    throw new IllegalArgumentException(where + ": " + values.length + " languages, expected " + languages);
                }
                // Text 0.0 is refused because writeTexts puts the character table into that chunk.
                if (id[0] == 0 && id[1] == 0) {
                    throw new IllegalArgumentException(where + ": text 0.0 is the character table");
                }
                Map<Integer, String[]> chunks = texts.get(id[0]);
                if (chunks == null) {
                    texts.put(id[0], chunks = new TreeMap<Integer, String[]>());
                }
                if (chunks.put(id[1], values) != null) {
                    throw new IllegalArgumentException(where + ": text " + parts[0].trim() + " given twice");
                }
            }
        }
    }

    private void writeResources(File out) throws IOException {
        for (Map.Entry<Integer, Map<Integer, byte[]>> file : resources.entrySet()) {
            write(new File(out, "r" + file.getKey()), file.getValue());
        }
    }

    private void writeTexts(File out) throws IOException {
        // File 0 is added if absent so each language still gets its character table file.
        if (!texts.containsKey(0)) {
            texts.put(0, new TreeMap<Integer, String[]>());
        }
        for (int language = 0; language < languages; language++) {
            // The table holds every character the language uses; each text is one byte per
            // character, its index in the table.
            StringBuilder table = new StringBuilder();
            // Characters enter the table in order of first use, walking files and chunks in
            // ascending number; texts "ab" then "ba" give the table "ab", so "ba" encodes as bytes
            // 1, 0.
            for (Map<Integer, String[]> chunks : texts.values()) {
                for (String[] values : chunks.values()) {
                    for (char c : values[language].toCharArray()) {
                        if (table.indexOf(String.valueOf(c)) < 0) {
                            table.append(c);
                        }
                    }
                }
            }
            // With at most 256 entries each index fits one byte; the cast below stores indexes 128
            // to 255 as negative bytes with the same low 8 bits.
            if (table.length() > 256) {
                throw new IllegalArgumentException("language " + language + " uses more than 256 characters");
            }
            for (Map.Entry<Integer, Map<Integer, String[]>> file : texts.entrySet()) {
                Map<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
                for (Map.Entry<Integer, String[]> text : file.getValue().entrySet()) {
                    String value = text.getValue()[language];
                    byte[] encoded = new byte[value.length()];
                    for (int i = 0; i < encoded.length; i++) {
                        encoded[i] = (byte) table.indexOf(String.valueOf(value.charAt(i)));
                    }
                    chunks.put(text.getKey(), encoded);
                }
                // Chunk 0 of file 0 gets two zero bytes, then the table in DataOutputStream's
                // modified UTF-8 with its u16 length in front.
                if (file.getKey() == 0) {
                    ByteArrayOutputStream header = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(header);
                    data.writeByte(0);
                    data.writeByte(0);
                    data.writeUTF(table.toString());
                    chunks.put(0, header.toByteArray());
                }
                // One file per language and text file, such as "l1_3" for language 1, file 3.
                write(new File(out, "l" + language + "_" + file.getKey()), chunks);
            }
        }
    }

    /**
     * The container: total length, chunk count, one offset a chunk from the file start, then the
     * chunks, all big-endian; gaps in the chunk numbers are written as empty chunks.
     */
    static void write(File file, Map<Integer, byte[]> chunks) throws IOException {
        // The chunk count is the highest chunk number plus one, so numbers missing from the map
        // become empty chunks; the cast requires the map to be a TreeMap.
        int count = chunks.isEmpty() ? 0 : ((TreeMap<Integer, byte[]>) chunks).lastKey() + 1;
        // Offsets count from the file start, past the 8 bytes of total length and count and 4
        // bytes per offset. Example: chunk 0 of 5 bytes and chunk 2 of 3 bytes give count 3,
        // offsets 20, 25, 25, and total length 28.
        int offset = 8 + 4 * count;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(head);
        // A missing chunk still gets an offset, equal to the next chunk's, which gives it length
        // zero.
        for (int i = 0; i < count; i++) {
            byte[] chunk = chunks.get(i);
            header.writeInt(offset + body.size());
            if (chunk != null) {
                body.write(chunk);
            }
        }
        // Header and body are built in memory first because the total length must be written
        // before both.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(8 + 4 * count + body.size());
            out.writeInt(count);
            head.writeTo(out);
            body.writeTo(out);
        } finally {
            out.close();
        }
    }
}
