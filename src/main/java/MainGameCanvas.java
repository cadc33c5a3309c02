/*
 * Runs a full-screen MIDP game canvas whose static members hold the runtime: key queues filled by
 * platform callbacks and drained by processInputQueues, a one-file cache of packed resources for
 * images and per-language texts, record-store saves, two soft-key slots, and MIDI playback.
 * loadScenes parses a scene table into the scenes array and initializeScene fills the game array.
 * updateScenes then either runs a staged transition, loading in 50 ms slices, or passes
 * handleInput's result to applyTransition. paintScenes and handleSceneKey draw and route keys for
 * currentSceneId. setController must precede initialize, which must precede texts, soft keys and
 * initializeScene.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * setController creates the instance once, and every static member reaches the screen through it,
 * so getWidth, getGraphics and flushGraphics all act on that canvas. Players made here register it
 * as their listener, but playerUpdate ignores every event.
 */
public final class MainGameCanvas extends GameCanvas implements PlayerListener {
    /**
     * Context passed to setController. It receives key events through onKeyEvent, paints each
     * frame through paintFrame, and is the MIDlet whose Display is used by show.
     */
    private static AppContext controller;
    /**
     * Left soft-key slot: action id (-1 when empty), label, optional icon and priority, filled by
     * setSoftKeyAction. resetSoftKeys clears all of these except the priority. The right slot
     * below follows the same rules.
     */
    private static int leftActionId;
    private static String leftLabel;
    private static Image leftIcon;
    private static int leftPriority;
    private static int rightActionId;
    private static String rightLabel;
    private static Image rightIcon;
    private static int rightPriority;
    /**
     * Keys are Integers built from an action id ORed with a tag in the top byte: 0 for the text
     * id, 1<<24 (16777216) for the label string, 2<<24 for the icon and 3<<24 for the priority.
     * For action 34 the label sits under 16777250.
     */
    private static Hashtable softKeyTable;
    private static Font labelFont;
    private static MainGameCanvas instance;
    /**
     * Bitmap font passed to TextBox for soft-key labels. When it is null, the outlined system-font
     * labels are drawn instead.
     */
    private static Object[] softKeyFont;
    /**
     * Keys currently held, in press order. keyPressCount is the index of the last entry, so -1
     * means none. This list grows by one slot when a press would overflow. The press log, release
     * and repeat arrays keep five slots and drop further events until processInputQueues empties
     * them.
     */
    private static int[] keyPressQueue;
    private static int keyPressCount;
    private static int[] keyPressLog;
    private static int keyPressLogCount;
    private static int[] keyReleaseQueue;
    private static int keyReleaseCount;
    private static int[] keyRepeatQueue;
    private static int keyRepeatCount;
    /**
     * Set by the key callbacks and cleared by processInputQueues once it has forwarded the
     * matching queue.
     */
    private static boolean keyPressPending;
    private static boolean keyReleasePending;
    private static boolean keyRepeatPending;
    /**
     * Height kept free at the bottom of the screen for soft-key labels. initialize sets it to the
     * label font height plus 6 px, and setSoftKeyFont only ever raises it.
     */
    private static int barHeight;
    private static Graphics graphics;
    /**
     * Only index 0 is read, so every player is created with the first MIME type, whatever bytes
     * the resource holds.
     */
    private static final String[] mimeTypes;
    private static Player player;
    private static int currentSoundId;
    /**
     * 0 when music is off and 3 when it is on, as set by setMusicState. playSound does nothing
     * while it is 0.
     */
    private static int musicState;
    /**
     * Loop count of the last playSound call, reused when setMusicState recreates the player.
     */
    private static int loopCount;
    /**
     * Single-entry cache holding the name and bytes of the last packed file loaded. Loading
     * another file replaces both, so a chunk must be read before the next load. readText, for
     * instance, evicts whatever "r" file was cached.
     */
    private static String currentResourceName;
    private static byte[] resourceData;
    private static int languageIndex;
    /**
     * Per-language code strings (text 2 of each language), compared against config slot 7 to pick
     * the default language.
     */
    private static String[] languageKeys;
    /**
     * Per-language pairs: [0] is the language name shown in the language lists, and [1] is the
     * soft-key label that handleSceneKey shows while that language is highlighted.
     */
    private static String[][] languageTexts;
    /**
     * Twenty-five configuration strings. They are filled from the "p" resource and then from
     * numbered application properties, and getConfigValue reads them 1-based.
     */
    private static String[] appPropertyValues;
    /**
     * Decoding table for the current language: each byte of an encoded text is an index into it.
     * readText builds it lazily and setLanguageIndex clears it.
     */
    private static char[] charTable;
    /**
     * Prepended to every resource name passed to getResourceAsStream.
     */
    private static String resourcePrefix;
    /**
     * Set by lockSaving. saveData then drops every write whose mode is not 1.
     */
    private static boolean saveLocked;
    private static NavigationMenu menuScreen;
    private static GraphicsContext graphicsContext;
    /**
     * Set by transition action 2. Until then drawBackground paints plain white instead of the
     * gradient.
     */
    private static boolean menuBackgroundOn;
    /**
     * Milliseconds spent in scene 24. handleInput leaves that scene after 5000 ms or a confirm
     * key.
     */
    private static int idleTicks;
    /**
     * Copy of currentSceneId taken at the end of each scene entry. updateSoftKeys chooses music by
     * it.
     */
    public static int stateId;
    /**
     * Set when a transition prepares the game-loading group (2). Scene 15 clears it and refreshes
     * music once Game reports state 2.
     */
    private static boolean gameLoadPending;
    /**
     * Records whether Game was in state 27 at the last scene-15 update, so music is refreshed only
     * when that state is entered or left.
     */
    private static boolean levelScreenShown;
    /**
     * Sound id that updateSoftKeys chose last. Setting it to -1 makes the next call start playback
     * again, which onInterrupt relies on.
     */
    private static int lastSoundId;
    /**
     * When set, the next handleInput that is not handling an interrupt refreshes music through
     * updateSoftKeys.
     */
    private static boolean softKeysStale;
    /**
     * Language chosen by the player or restored from settings. -1 means none, which makes branch
     * scene 29 take its true route.
     */
    private static int selectedLanguage;
    /**
     * Key sequence compared, after mapKeyCode, against the last ten presses in scene 0. A match
     * turns on testMode.
     */
    private static int[] cheatCode;
    /**
     * Set by the key sequence in scene 0. While it is set, saveGameData writes nothing.
     */
    private static boolean testMode;
    private static boolean inGameScene;
    /**
     * Consumed by the next load step of group 2, which then restores the "gamedata" entry instead
     * of loading a fresh game.
     */
    private static boolean restoreRequested;
    /**
     * Consumed by the next scene-15 update in handleInput, which saves the game before updating
     * it.
     */
    private static boolean saveRequested;
    /**
     * Set when a transition action clears the saved game. Action 13 then skips its restart once
     * and resets the flag.
     */
    private static boolean savedGameCleared;
    /**
     * Stops prepareTransition from clearing Game's saved game when the loading group is entered.
     * The clearing actions reset it.
     */
    private static boolean savedGameKept;
    /**
     * Scene being shown, or -1 before the first entry. prepareTransition moves it to branch ids
     * temporarily and then puts it back.
     */
    private static int currentSceneId = -1;
    /**
     * Transition stage: 0 idle, 1 unload, 3 loading, 4 enter, 5 finish. advanceTransition leaves
     * it at 3 while load steps remain and at 0 otherwise. Stages 2 to 4 count as transitioning for
     * painting.
     */
    private static int sceneStage;
    /**
     * Shared empty route list for menu scenes whose table entry has no routes.
     */
    private static int[] emptyRoutes = new int[0];

    /**
     * super(false) keeps key events flowing to keyPressed and the other callbacks. Each queue
     * starts with five slots and a count of -1, meaning empty.
     */
    public MainGameCanvas() {
        super(false);
        setFullScreenMode(true);
        keyPressQueue = new int[5];
        keyPressLog = new int[5];
        keyReleaseQueue = new int[5];
        keyRepeatQueue = new int[5];
        keyPressCount = -1;
        keyPressLogCount = -1;
        keyReleaseCount = -1;
        keyRepeatCount = -1;
    }

    static {
        lastSoundId = -1;
        softKeysStale = false;
        selectedLanguage = -1;
        cheatCode = new int[]{50, 52, 51, 50, 56, 51, 55, 50, 54, 57};
        keyPressPending = false;
        keyReleasePending = false;
        keyRepeatPending = false;
        mimeTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
        resourcePrefix = "";
    }

    protected final void hideNotify() {
    }

    protected final void showNotify() {
    }

    public static void releaseIdlePlayer() {
        stopAndClose((Player) null);
    }

    /**
     * Makes the single canvas the current screen of the controller's Display.
     */
    public static void show() {
        Display.getDisplay(controller).setCurrent(instance);
    }

    public final void paint(Graphics g) {
        super.paint(g); // the off-screen buffer flushGraphics shows
    }

    /**
     * Records a press in two places. The held list takes it and grows when full. The press log
     * takes it only while fewer than five presses are waiting. So a sixth press before
     * processInputQueues stays held but produces no press event.
     */
    protected final void keyPressed(int keyCode) {
        if (++keyPressCount >= keyPressQueue.length) {
            int[] previous;
            keyPressQueue = new int[(previous = keyPressQueue).length + 1];
            System.arraycopy(previous, 0, keyPressQueue, 0, previous.length);
        }

        keyPressQueue[keyPressCount] = keyCode;
        if (keyPressLogCount < 4) {
            keyPressLog[++keyPressLogCount] = keyCode;
        }

        keyPressPending = true;
    }

    /**
     * Compacts the held list in place, dropping every entry equal to keyCode. removed counts the
     * matches passed so far, and each kept entry moves down by that amount. Held [A,B,A,C] with A
     * released becomes [B,C], and keyPressCount goes from 3 to 1. The release is then logged while
     * fewer than five are waiting.
     */
    protected final void keyReleased(int keyCode) {
        int removed = 0;

        for (int i = 0; i <= keyPressCount; ++i) {
            while (i + removed <= keyPressCount && keyPressQueue[i + removed] == keyCode) {
                ++removed;
            }

            if (i + removed <= keyPressCount) {
                keyPressQueue[i] = keyPressQueue[i + removed];
            }
        }

        keyPressCount -= removed;
        if (keyReleaseCount < 4) {
            keyReleaseQueue[++keyReleaseCount] = keyCode;
        }

        keyReleasePending = true;
    }

    protected final void keyRepeated(int keyCode) {
        // soft keys are not repeated
        if (keyCode != -6 && keyCode != -7) {
            // Repeats beyond five waiting events are dropped, but the pending flag is still set.
            if (keyRepeatCount < 4) {
                keyRepeatQueue[++keyRepeatCount] = keyCode;
            }

            keyRepeatPending = true;
        }
    }

    public static int getCanvasWidth() {
        return instance.getWidth();
    }

    public static int getCanvasHeight() {
        return instance.getHeight();
    }

    /**
     * Face 64 is Font.FACE_PROPORTIONAL, so callers choose only the style and size.
     */
    public static Font getFont(int style, int size) {
        return Font.getFont(64, style, size);
    }

    /**
     * Returns null for id -1 without touching the resource cache. Otherwise it decodes the whole
     * chunk as an image, and a failed decode throws from Image.createImage.
     */
    public static Image getImage(int id) {
        Image image = null;
        if (id != -1) {
            byte[] bytes;
            image = Image.createImage(bytes = getResourceBytes(id), 0, bytes.length);
        }

        return image;
    }

    // The high 16 bits of an id select the resource file, the low 16 bits the chunk in it.
    public static byte[] getResourceBytes(int id) {
        byte[] bytes = null;
        if (id != -1) {
            // The unsigned shift keeps the file number non-negative. Id 0x30007 reads chunk 7 of
            // resource "r3".
            int file = id >>> 16;
            int index = id & 0xffff;
            loadResourceFile("r" + file);
            bytes = readResourceChunk(index);
        }

        return bytes;
    }

    /**
     * Finds the chunk exactly as readResourceChunk does, but wraps the cached array instead of
     * copying it. loadResourceFile assigns a fresh array on every load rather than writing into
     * the old one.
     */
    public static DataStream getResourceStream(int id) {
        DataStream stream = null;
        if (id != -1) {
            int file = id >>> 16;
            int index = id & 0xffff;
            loadResourceFile("r" + file);
            int length = resourceData.length;
            int count = readInt32(4);
            int offset = readInt32(8 + (index << 2));
            int size;
            // The last chunk runs to the end of the file; the others end where the next offset
            // starts. In a 100-byte file with three chunks at offsets 20, 40 and 70, chunk 2 is 30
            // bytes and chunk 0 is 20.
            if (index == count - 1) {
                size = length - offset;
            } else {
                size = readInt32(8 + (index << 2) + 4) - offset;
            }

            stream = DataStream.wrap(resourceData, offset, size);
        }

        return stream;
    }

    /**
     * Wraps the chunk bytes in a stream, makes a player for the first MIME type and registers the
     * canvas as its listener. Any failure, including an absent resource, returns null.
     */
    private static Player createPlayerFromResource(int id) {
        try {
            Player created;
            (created = Manager.createPlayer(new ByteArrayInputStream(getResourceBytes(id)), mimeTypes[0])).addPlayerListener(instance);
            return created;
        } catch (Exception e) {
            return null;
        }
    }

    // Chunk offsets are stored as a table after the chunk count at byte 4.
    private static byte[] readResourceChunk(int index) {
        int length = resourceData.length;
        int count = readInt32(4);
        // Offsets count from the start of the file, header included, because loadResourceFile
        // keeps the 4-byte length in the array. The offset of chunk i is stored at byte 8 + 4i, so
        // chunk 2's offset sits at bytes 16 to 19.
        int offset = readInt32(8 + (index << 2));
        int size;
        if (index == count - 1) {
            size = length - offset;
        } else {
            size = readInt32(8 + (index << 2) + 4) - offset;
        }

        // Copies the chunk out so the caller keeps it after the cache moves to another file.
        byte[] chunk = new byte[size];
        System.arraycopy(resourceData, offset, chunk, 0, size);
        return chunk;
    }

    /**
     * Reads a big-endian 32-bit integer from the cache. Masking each byte with 255 stops sign
     * extension, so bytes 00 00 01 02 give 258.
     */
    private static int readInt32(int offset) {
        return (resourceData[offset] & 255) << 24 | (resourceData[offset + 1] & 255) << 16 | (resourceData[offset + 2] & 255) << 8 | resourceData[offset + 3] & 255;
    }

    // A resource file starts with its total length as a 4-byte integer.
    private static boolean loadResourceFile(String name) {
        boolean loaded = false;
        // Cache hit: the file is already loaded, so nothing is read and true is returned.
        if (name.equals(currentResourceName)) {
            loaded = true;
        } else {
            AppContext.dirty = true;
            // The name is cleared before reading, so a failed load leaves no name and the next
            // request tries again. If the resource cannot be opened, the method returns false and
            // leaves a 4-byte array in the cache.
            currentResourceName = null;
            resourceData = null;

            try {
                resourceData = new byte[4];
                InputStream in;
                if ((in = instance.getClass().getResourceAsStream(resourcePrefix + name)) != null) {
                    // The length read here counts the header itself, which is why the new array is
                    // filled from position 4 onward.
                    in.read(resourceData, 0, 4);
                    int total = readInt32(0);
                    int position = 4;
                    resourceData = new byte[total];

                    // Repeats the read because InputStream.read may deliver fewer bytes than
                    // requested.
                    for (; position < total; position += in.read(resourceData, position, total - position)) {
                    }

                    in.close();
                    currentResourceName = name;
                    loaded = true;
                }
            } catch (Exception e) {
            }
        }

        return loaded;
    }

    public static String readText(int id) {
        String text = null;
        if (id == -1) {
            return null;
        }

        if (id == -2) {
            return "";
        }

        try {
            // The table is chunk 0 of the language's file 0: two bytes are skipped, then a UTF
            // string whose characters form the table. It is built once per language.
            if (charTable == null) {
                loadResourceFile("l" + languageIndex + "_" + 0);
                byte[] header = readResourceChunk(0);
                DataInputStream data;
                (data = new DataInputStream(new ByteArrayInputStream(header))).readByte();
                data.readByte();
                String characters = data.readUTF();
                data.close();
                charTable = characters.toCharArray();
            }

            int file = id >>> 16;
            int index = id & 0xffff;
            // Loading the text file evicts any cached "r" file.
            loadResourceFile("l" + languageIndex + "_" + file);
            byte[] encoded = readResourceChunk(index);
            StringBuffer buffer = new StringBuffer(encoded.length);

            for (int i = 0; i < encoded.length; ++i) {
                buffer.append(charTable[encoded[i] & 255]);
            }

            text = buffer.toString();
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * Reads config slot 22 as an index into the third id row and returns that text. A
     * one-character text counts as no label. Returns "" when the slot is unset, the text is absent
     * or the text was dropped.
     */
    public static String getOptionalLabel(int id) {
        String text = null;
        int[][] ids = {{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 65622, -2, 65623, 65624}};
        String mode;
        if ((mode = getConfigValue(22)) != null) {
            int index = Integer.parseInt(mode);
            if ((text = readText(ids[2][index])) != null && text.length() == 1) {
                text = null;
            }
        }

        if (text != null) {
            return text;
        }

        return "";
    }

    /**
     * A single argument replaces "%U". Several arguments replace "%0U", "%1U" and so on, each at
     * its first occurrence only, so "Score %0U of %1U" with {"5","9"} gives "Score 5 of 9". Any
     * exception, such as null arguments, returns the text as far as it was changed.
     */
    public static String formatMessage(String text, String[] args) {
        try {
            if (args.length == 1) {
                text = replaceFirst(text, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; ++i) {
                    text = replaceFirst(text, "%" + i + "U", args[i]);
                }
            }
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * Replaces only the first match, and returns the text unchanged when the pattern is absent.
     */
    private static String replaceFirst(String text, String pattern, String replacement) {
        int index;
        if ((index = text.indexOf(pattern)) >= 0) {
            return text.substring(0, index) + replacement + text.substring(index + pattern.length());
        }

        return text;
    }

    /**
     * Reads record 1 of store "trs": a count byte, then for each entry a UTF key, an int length
     * and that many bytes. A store that does not exist or a short record yields whatever entries
     * were read before the failure, possibly none.
     */
    private static Hashtable loadSavedData() {
        Hashtable entries = new Hashtable();

        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("trs", false)).getRecord(1);
            store.closeRecordStore();
            if (record != null) {
                DataInputStream data;
                // The count is a signed byte, so a stored count above 127 reads as negative and
                // the loop reads nothing.
                byte count = (data = new DataInputStream(new ByteArrayInputStream(record))).readByte();

                for (int remaining = count; remaining > 0; remaining--) {
                    String key = data.readUTF();
                    int length = data.readInt();
                    byte[] value = new byte[length];
                    data.readFully(value);
                    entries.put(key, value);
                }
            }
        } catch (Exception e) {
        }

        return entries;
    }

    /**
     * Rewrites the whole store: it loads every entry, puts or removes the key, serialises all
     * entries and replaces record 1. A null value deletes the key. While saving is locked, only
     * mode 1 goes through. Errors are swallowed without being reported.
     */
    public static void saveData(String key, byte[] value, int mode) {
        AppContext.dirty = true;
        if (saveLocked && mode != 1) {
            return;
        }

        Hashtable entries = loadSavedData();
        if (value != null) {
            entries.put(key, value);
        } else {
            entries.remove(key);
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            Enumeration keys = entries.keys();
            data.writeByte(entries.size());

            while (keys.hasMoreElements()) {
                String entryKey = (String) keys.nextElement();
                byte[] entryValue = (byte[]) entries.get(entryKey);
                data.writeUTF(entryKey);
                data.writeInt(entryValue.length);
                data.write(entryValue);
            }

            byte[] record = bytes.toByteArray();
            bytes.close();
            data.close();
            RecordStore store;
            // A new store's first record gets id 1, so later saves overwrite that record with
            // setRecord.
            if ((store = RecordStore.openRecordStore("trs", true)).getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * A wrapped stream saves its slice, sharing the array when the slice spans it and copying
     * otherwise. A written stream saves its output bytes. A null stream passes null, which deletes
     * the key.
     */
    private static void saveStream(String key, DataStream stream, int mode) {
        byte[] bytes = null;
        if (stream != null) {
            if (stream.wrapped) {
                if (stream.offset == 0 && stream.size == stream.data.length) {
                    bytes = stream.data;
                } else {
                    bytes = new byte[stream.size];
                    System.arraycopy(stream.data, stream.offset, bytes, 0, stream.size);
                }
            } else {
                bytes = stream.output.toByteArray();
            }
        }

        saveData(key, bytes, mode);
    }

    /**
     * Creates the canvas only on the first call; later calls just replace the controller.
     */
    public static void setController(AppContext context) {
        if (instance == null) {
            instance = new MainGameCanvas();
        }

        controller = context;
    }

    /**
     * Fills the configuration slots, discovers the installed languages and selects the default. It
     * then sets up soft keys, the label font and the off-screen Graphics. It must run after
     * setController because it reads resources and graphics through the instance.
     */
    public static void initialize() {
        AppContext.dirty = true;
        appPropertyValues = new String[25];
        if (!"null".equals("null")) {
            resourcePrefix = "null";
        }

        try {
            InputStream in;
            // The "p" resource is a run of (slot byte, UTF value) pairs read until end of file.
            // Slot k fills appPropertyValues[k - 1].
            if ((in = instance.getClass().getResourceAsStream(resourcePrefix + "p")) != null) {
                DataInputStream data = new DataInputStream(in);

                try {
                    while (true) {
                        byte key = data.readByte();
                        appPropertyValues[key - 1] = data.readUTF();
                    }
                } catch (EOFException e) {
                    data.close();
                }
            }
        } catch (Exception e) {
        }

        // Numbered application properties 1 to 25 override the packed values slot by slot.
        for (int i = 1; i <= 25; ++i) {
            String value;
            if ((value = AppContext.midlet.getAppProperty("DCHOC-" + i)) != null) {
                appPropertyValues[i - 1] = value;
            }
        }

        int count = 0;
        Vector texts = new Vector();

        // Probes the language files. Language 0 is read without a check, and another round runs
        // while "l<count>_0" loads. With l0_0 and l1_0 present and l2_0 absent, count ends at 2.
        // Each round reads text 1 (name), 2 (code) and 4 (soft-key label).
        do {
            setLanguageIndex(count);
            texts.addElement(readText(1));
            texts.addElement(readText(2));
            texts.addElement(readText(4));
            count++;
        } while (loadResourceFile("l" + count + "_0"));

        languageTexts = new String[count][2];
        languageKeys = new String[count];
        int next = 0;
        int defaultLanguage = 0;

        for (int i = 0; i < count; ++i) {
            languageTexts[i][0] = (String) texts.elementAt(next++);
            languageKeys[i] = (String) texts.elementAt(next++);
            // The language whose code equals config slot 7 becomes the default. With no match,
            // language 0 is used.
            if (languageKeys[i].equals(appPropertyValues[6])) {
                defaultLanguage = i;
            }

            languageTexts[i][1] = (String) texts.elementAt(next++);
        }

        setLanguageIndex(defaultLanguage);
        softKeyTable = new Hashtable();
        leftActionId = -1;
        rightActionId = -1;
        // Proportional bold small system font (face 64, style 1, size 8). The bar adds 6 px of
        // padding to its height.
        barHeight = (labelFont = Font.getFont(64, 1, 8)).getHeight() + 2 + 2 + 2;
        // GameCanvas.getGraphics draws into the off-screen buffer that flushGraphics later shows.
        graphics = instance.getGraphics();
    }

    public static int getBarHeight() {
        return barHeight;
    }

    /**
     * Clearing charTable makes the next readText rebuild it from the new language. Labels and
     * texts already read keep their old language.
     */
    public static void setLanguageIndex(int index) {
        languageIndex = index;
        charTable = null;
    }

    public final void playerUpdate(Player source, String event, Object data) {
    }

    /**
     * Looks up the priority tag. The action must have been registered, because an absent entry
     * cannot be unboxed.
     */
    private static int getSoftKeyPriority(int actionId) {
        return (Integer) softKeyTable.get(new Integer(50331648 | actionId));
    }

    // Soft key entries are keyed by action id with the high byte selecting text id, label, icon or priority.
    public static void registerSoftKey(int actionId, int textId, Image icon, int priority) {
        softKeyTable.put(new Integer(0 | actionId), new Integer(textId));
        // The label is resolved at registration, so it stays in the language active at that
        // moment.
        softKeyTable.put(new Integer(16777216 | actionId), readText(textId));
        // Without an icon, any earlier icon registered for the action stays in the table.
        if (icon != null) {
            softKeyTable.put(new Integer(33554432 | actionId), icon);
        }

        softKeyTable.put(new Integer(50331648 | actionId), new Integer(priority));
    }

    public static int getSoftKeyLeftAction() {
        return leftActionId;
    }

    /**
     * Mode 1 puts the action in the left slot, and any other mode except 0 puts it in the right.
     * Mode 0 places it by priority. Priority 0 or 1 goes left unless the left holder's priority is
     * not higher, in which case it goes right. Higher priorities go right when that slot is empty
     * or held by a lower priority, and otherwise go left. With both slots empty, priority 2 goes
     * right and a later priority 0 goes left.
     */
    public static void setSoftKeyAction(int actionId, int mode) {
        String label = (String) softKeyTable.get(new Integer(16777216 | actionId));
        Image icon = (Image) softKeyTable.get(new Integer(33554432 | actionId));
        int priority = (Integer) softKeyTable.get(new Integer(50331648 | actionId));
        boolean left = true;
        int displaced = -1;
        if (mode == 0) {
            if (priority != 0 && priority != 1) {
                if (rightActionId == -1) {
                    left = false;
                } else if (priority > rightPriority) {
                    displaced = rightActionId;
                    left = false;
                }
            } else if (leftActionId != -1) {
                if (priority < leftPriority) {
                    displaced = leftActionId;
                } else {
                    left = false;
                }
            }

            // A displaced action moves to the other slot. resetSoftKeys empties both slots, then
            // the recursive call forces the displaced action right (mode 3) or left (mode 1). An
            // action held in the untouched slot is therefore cleared too.
            if (displaced != -1) {
                resetSoftKeys();
                if (left) {
                    setSoftKeyAction(displaced, 3);
                } else {
                    setSoftKeyAction(displaced, 1);
                }
            }
        } else if (mode != 1) {
            left = false;
        }

        if (left) {
            leftActionId = actionId;
            leftIcon = icon;
            leftLabel = label;
            leftPriority = priority;
            return;
        }

        rightActionId = actionId;
        rightIcon = icon;
        rightLabel = label;
        rightPriority = priority;
    }

    /**
     * Priorities are kept; only ids, labels and icons are cleared. A slot with id -1 is neither
     * drawn nor triggered.
     */
    public static void resetSoftKeys() {
        leftActionId = -1;
        leftIcon = null;
        leftLabel = null;
        rightActionId = -1;
        rightIcon = null;
        rightLabel = null;
    }

    /**
     * Lets the controller paint the frame into the off-screen buffer, then draws both soft-key
     * labels in the bar and shows the result with flushGraphics.
     */
    public static void paintWithSoftKeys() {
        controller.paintFrame(graphics);
        Graphics g;
        (g = graphics).setClip(0, 0, instance.getWidth(), instance.getHeight());
        int width = instance.getWidth();
        int baseline = instance.getHeight() - 2;
        g.setFont(labelFont);
        if (leftActionId != -1) {
            if (leftIcon != null) {
                // Anchor 20 is TOP|LEFT, so the icon's bottom rests on the baseline 2 px above the
                // screen edge.
                g.drawImage(leftIcon, 2, baseline - leftIcon.getHeight(), 20);
            } else if (softKeyFont != null) {
                // A bitmap font, when set, replaces the outlined system-font labels.
                TextBox.drawString(softKeyFont, g, leftLabel, 2, baseline, 36);
            } else {
                // Black copies one pixel left, up, right and down of the white text form a 1 px
                // outline. Anchor 36 is BOTTOM|LEFT.
                int y = baseline - 1;
                // outlined label
                g.setColor(0);
                g.drawString(leftLabel, 2, y, 36);
                g.drawString(leftLabel, 3, y - 1, 36);
                g.drawString(leftLabel, 4, y, 36);
                g.drawString(leftLabel, 3, y + 1, 36);
                g.setColor(16777215);
                g.drawString(leftLabel, 3, y, 36);
            }
        }

        if (rightActionId != -1) {
            if (rightIcon != null) {
                g.drawImage(rightIcon, width - 2 - rightIcon.getWidth(), baseline - rightIcon.getHeight(), 20);
            } else if (softKeyFont != null) {
                // The x position is the right margin minus the label width measured in the bitmap
                // font.
                TextBox.drawString(softKeyFont, g, rightLabel, width - 2 - TextBox.stringWidth(softKeyFont, rightLabel), baseline, 36);
            } else {
                // Uses the same outline as the left label, but anchored BOTTOM|RIGHT (40) at 2 px
                // from the right edge.
                int x = width - 2;
                int y = baseline - 1;
                g.setColor(0);
                g.drawString(rightLabel, x - 1, y, 40);
                g.drawString(rightLabel, x, y - 1, 40);
                g.drawString(rightLabel, x + 1, y, 40);
                g.drawString(rightLabel, x, y + 1, 40);
                g.setColor(16777215);
                g.drawString(rightLabel, x, y, 40);
            }
        }

        instance.flushGraphics();
    }

    /**
     * Only mode 0 does anything: it sends a release event (type 1) for every held key and empties
     * the held list.
     */
    public static void flushKeyQueue(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= keyPressCount; ++i) {
                controller.onKeyEvent(keyPressQueue[i], 1);
            }

            keyPressCount = -1;
        }
    }

    /**
     * Forwards queued events to the controller in a fixed order: presses, then releases, then
     * repeats. Event types are 0 press, 1 release, 2 repeat and 3 soft-key action. Each queue is
     * emptied after forwarding.
     */
    public static void processInputQueues() {
        if (keyPressPending) {
            for (int i = 0; i <= keyPressLogCount; ++i) {
                flushKeyQueue(3);
                int keyCode;
                // Key -6 triggers the left soft-key action and -7 the right one, sent as type 3
                // with the action id. Nothing is sent when that slot is empty.
                if ((keyCode = keyPressLog[i]) != -6) {
                    if (keyCode != -7) {
                        controller.onKeyEvent(keyCode, 0);
                    } else if (rightActionId != -1) {
                        controller.onKeyEvent(rightActionId, 3);
                    }
                } else if (leftActionId != -1) {
                    controller.onKeyEvent(leftActionId, 3);
                }
            }

            keyPressPending = false;
            keyPressLogCount = -1;
        }

        if (keyReleasePending) {
            for (int i = 0; i <= keyReleaseCount; ++i) {
                int keyCode = keyReleaseQueue[i];
                int removed = 0;

                // Removes the released key from the held list as well. Releases of -6 and -7 are
                // not forwarded.
                for (int j = 0; j <= keyPressCount; ++j) {
                    if (keyPressQueue[j] == keyCode) {
                        ++removed;
                    }

                    if (j + removed <= keyPressCount) {
                        keyPressQueue[j] = keyPressQueue[j + removed];
                    }
                }

                keyPressCount -= removed;
                if (keyCode != -6 && keyCode != -7) {
                    controller.onKeyEvent(keyCode, 1);
                }
            }

            keyReleasePending = false;
            keyReleaseCount = -1;
        }

        // Repeats are forwarded as type 2. Soft keys never reach this queue because keyRepeated
        // filters them out.
        if (keyRepeatPending) {
            for (int i = 0; i <= keyRepeatCount; ++i) {
                int keyCode = keyRepeatQueue[i];
                controller.onKeyEvent(keyCode, 2);
            }

            keyRepeatPending = false;
            keyRepeatCount = -1;
        }
    }

    /**
     * A taller bitmap font raises barHeight to the font height plus 4 px. A smaller font or null
     * never lowers it.
     */
    public static void setSoftKeyFont(Object[] font) {
        softKeyFont = font;
        int height;
        if (font != null && (height = TextBox.fontHeight(softKeyFont) + 2 + 2) > barHeight) {
            barHeight = height;
        }
    }

    /**
     * After this only mode-1 saves are written. Settings and the clearing of "gamedata" still go
     * through, but game saves from saveGameData (mode 0) are dropped.
     */
    public static void lockSaving() {
        saveLocked = true;
    }

    // Entry 5 holds "!.!"-separated links that JAD properties may override one by one.
    public static String getConfigValue(int index) {
        // The index is 1-based, so getConfigValue(5) reads appPropertyValues[4] and
        // getConfigValue(25) reads the last slot.
        String value = appPropertyValues[index - 1];
        if (index == 5) {
            String links = value;
            value = null;
            if (links != null) {
                String disabledLink = appPropertyValues[24];
                boolean allNone = true;
                int count = 0;
                int end;

                // Counts the parts. A trailing separator adds no empty part, so "a!.!b" counts 2
                // and "a!.!" counts 1.
                for (int start = 0; start < links.length(); start = end + "!.!".length()) {
                    count++;
                    if ((end = links.indexOf("!.!", start)) == -1) {
                        end = links.length();
                    }
                }

                String[] parts = new String[count];
                int start = 0;

                for (int i = 0; i < parts.length; i++) {
                    int partEnd;
                    if ((partEnd = links.indexOf("!.!", start)) == -1) {
                        partEnd = links.length();
                    }

                    String part = links.substring(start, partEnd);
                    String key = "DCHOC-GMG-" + i;
                    String override;
                    // A non-empty numbered property replaces part i. A property equal to config
                    // slot 25 stands for "none".
                    if ((override = AppContext.midlet.getAppProperty(key)) != null && !override.equals("")) {
                        if (override.equals(disabledLink)) {
                            override = "none";
                        }

                        part = override;
                    }

                    if (!part.equals("none") && allNone) {
                        allNone = false;
                    }

                    parts[i] = part;
                    start = partEnd + "!.!".length();
                }

                // When every part is "none" the result stays null, so callers treat the links as
                // absent. "none!.!none" gives null, and "a!.!none" is rebuilt unchanged.
                if (!allNone) {
                    value = parts[0];

                    for (int i = 1; i < parts.length; i++) {
                        value = value + "!.!" + parts[i];
                    }
                }
            }
        }

        return value;
    }

    public static boolean isMenuBackgroundOn() {
        return menuBackgroundOn;
    }

    public static void markSoftKeysStale() {
        softKeysStale = true;
    }

    public static int getSelectedLanguage() {
        return selectedLanguage;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setInGameScene(boolean value) {
        inGameScene = value;
    }

    /**
     * The restore happens on the next load step of group 2, which reads "gamedata" instead of
     * loading a new game.
     */
    public static void requestRestore() {
        restoreRequested = true;
    }

    /**
     * Read by the next scene-15 frame in handleInput.
     */
    public static void requestSave() {
        saveRequested = true;
    }

    /**
     * Makes the next entry into the loading group keep Game's saved game.
     */
    public static void keepSavedGame() {
        savedGameKept = true;
    }

    public static NavigationMenu getMenuScreen() {
        if (menuScreen == null) {
            menuScreen = new NavigationMenu();
        }

        return menuScreen;
    }

    public static GraphicsContext getGraphicsContext() {
        if (graphicsContext == null) {
            graphicsContext = new GraphicsContext();
        }

        return graphicsContext;
    }

    /**
     * Writes the language byte and game flag 3 under "settings" with mode 1, so lockSaving does
     * not block it. initializeScene reads them back in the same order. A selectedLanguage of -1 is
     * stored as byte 255 and restored as 0 by the range check.
     */
    private static void saveSettings(Object[] game) {
        DataStream stream;
        (stream = DataStream.create()).writeByte(selectedLanguage);
        stream.writeBoolean(((boolean[]) game[11])[3]);
        saveStream("settings", stream, 1);
    }

    /**
     * Visibility is hard-coded per scene and item, and anything not listed is visible. In scene 0,
     * item 1 shows only with links configured (flag 4) and flag 3 clear, item 6 only with both
     * set, and item 0 only when the menu has a label. In scene 1, item 4 needs more than one
     * language.
     */
    private static boolean isItemVisible(Object[] game, int scene, int item) {
        int languageCount = languageTexts.length;
        switch (scene) {
            case 0:
                if (item == 7) {
                    return false;
                }

                if (item == 1) {
                    if (((boolean[]) game[11])[4] && !((boolean[]) game[11])[3]) {
                        return true;
                    }

                    return false;
                }

                if (item == 6) {
                    if (((boolean[]) game[11])[4] && ((boolean[]) game[11])[3]) {
                        return true;
                    }

                    return false;
                }

                if (item == 3) {
                    return false;
                }

                if (item == 0) {
                    if (((NavigationMenu) game[1]).getLabel() != null) {
                        return true;
                    }

                    return false;
                }

                if (item == 11) {
                    return false;
                }

                if (item == 4) {
                    return false;
                }

                if (item == 9) {
                    return false;
                }
                break;
            case 1:
                if (item == 0) {
                    return true;
                }

                if (item == 1) {
                    return false;
                }

                if (item == 2) {
                    return false;
                }

                if (item == 4) {
                    if (languageCount > 1) {
                        return true;
                    }

                    return false;
                }

                if (item == 3) {
                    return false;
                }
                break;
            case 5:
                if (item == 1) {
                    return true;
                }

                if (item == 2) {
                    return false;
                }

                if (item == 3) {
                    return false;
                }

                if (item == 4) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Scene 0 item 0 takes its text from the menu screen. Otherwise an empty text becomes null, so
     * ids -1 and -2 both yield no label.
     */
    private static String getActionLabel(Object[] game, int scene, int textId, int item) {
        if (scene == 0 && item == 0) {
            return ((NavigationMenu) game[1]).getLabel();
        }

        String text;
        if ((text = readText(textId)) != null && text.length() == 0) {
            return null;
        }

        return text;
    }

    /**
     * Phase 1 gives scenes 2 and 3 the system font from game slot 2. Phase 2 sets the sound
     * toggle's option to 0 when music is off and 1 when on, using item 0 in scene 1 and item 1 in
     * scene 5. Phases 0 and 3 change nothing.
     */
    private static void applyWidgetOptions(Object[] game, int scene, TextBox widget, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (scene) {
                    case 2:
                        widget.setFonts(null, (Object[]) game[2], (Object[]) game[2]);
                        break;
                    case 3:
                        widget.setFonts(null, (Object[]) game[2], (Object[]) game[2]);
                        return;
                    default:
                        break;
                }
                return;
            }

            if (phase == 2) {
                int soundOn;
                if (musicState == 0) {
                    soundOn = 0;
                } else {
                    soundOn = 1;
                }

                switch (scene) {
                    case 1:
                        widget.optionIndices[0] = soundOn;
                        break;
                    case 5:
                        widget.optionIndices[1] = soundOn;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Group 1 is compatible with every group. A change into or out of it neither unloads resources
     * nor counts group load steps.
     */
    private static boolean isCommonGroup(int group, int otherGroup) {
        if (otherGroup != 1 && group != 1) {
            return false;
        }

        return true;
    }

    /**
     * Called with loading true when the loading stage starts, where scene 11 stops the music.
     * Called with false on entry, where the MIDlet is notified.
     */
    private static void onSceneChange(int scene, boolean loading) {
        if (loading) {
            switch (scene) {
                case 11:
                    stopCurrentSound();
                    break;
                default:
                    break;
            }
            return;
        }

        AppContext.midlet.sceneChanged();
    }

    /**
     * Prefetches unless the player is already PREFETCHED (300), sets the loop count and full
     * volume, then starts it. A failure at any point returns what was made so far, which may be
     * null or an unstarted player.
     */
    private static Player createSoundPlayer(int id, int loops) {
        Player created = null;

        try {
            if ((created = createPlayerFromResource(id)).getState() != 300) {
                created.prefetch();
            }

            created.setLoopCount(loops);
            VolumeControl volume;
            if ((volume = (VolumeControl) created.getControl("VolumeControl")) != null) {
                volume.setLevel(100);
            }

            created.start();
        } catch (Exception e) {
        }

        return created;
    }

    /**
     * Runs one frame of scene logic and returns an action for applyTransition: -1 stay, -2 follow
     * the scene's first route, -3 go back, or a transition index. Slot 8 [2] of the game array is
     * the popup timer, and slot 11 holds the shared flags.
     */
    private static int handleInput(Object[] game, int scene, int delta) {
        if (!inGameScene) {
            AppContext.dirty = true;
        }

        // Flag 7, set by skipNextUpdate, makes this frame return 0, which applyTransition treats
        // as action 0.
        if (((boolean[]) game[11])[7]) {
            ((boolean[]) game[11])[7] = false;
            return 0;
        }

        // Flag 1 marks an interrupt from onInterrupt. Outside scene 15 the flag is just cleared
        // and the frame runs as usual.
        if (((boolean[]) game[11])[1]) {
            ((boolean[]) game[11])[1] = false;
            int gameState = Game.getState();
            // In the game scene, an open plan, summary, shop or level screen (states 51 to 54) is
            // closed and the same state is set again, staying in the scene. Otherwise, when no
            // game is in progress, any screen for states 27 to 30 is closed, and action 3 is
            // returned.
            if (scene == 15) {
                if (gameState == 51) {
                    GameScreens.closePlanScreen();
                    Game.clearInput();
                    Game.setState(51);
                    return -1;
                }

                if (gameState == 52) {
                    GameScreens.closeSummary();
                    Game.clearInput();
                    Game.setState(52);
                    return -1;
                }

                if (gameState == 53) {
                    GameScreens.closeShop();
                    Game.clearInput();
                    Game.setState(53);
                    return -1;
                }

                if (gameState == 54) {
                    GameScreens.closeLevelScreen();
                    Game.clearInput();
                    Game.setState(54);
                    return -1;
                }

                if (!Game.isInProgress()) {
                    if (gameState == 29) {
                        GameScreens.closePlanScreen();
                    } else if (gameState == 30) {
                        GameScreens.closeSummary();
                    } else if (gameState == 28) {
                        GameScreens.closeShop();
                    } else if (gameState == 27) {
                        GameScreens.closeLevelScreen();
                    }
                }

                Game.clearInput();
                return 3;
            }
        } else if (softKeysStale) {
            softKeysStale = false;
            updateSoftKeys(game);
        }

        switch (scene) {
            // Scene 8 plays its animation until it finishes or a confirm key sets flag 0, then
            // follows its route.
            case 8:
                if (!((boolean[]) game[11])[0] && !((FrameAnimation) game[6]).isFinished()) {
                    ((FrameAnimation) game[6]).update(delta);
                    break;
                }

                ((boolean[]) game[11])[0] = false;
                return -2;
            case 9:
            case 10:
            case 11:
            case 16:
            // Link carousel. targetIndex picks the page: 0 and up for a link page, -1 for the wait
            // page, -2 for the error page. With no links the scene goes back at once.
            case 19: {
                int result = 0;
                AppContext.dirty = true;
                Carousel.elapsed += delta;
                int outcome;
                if (Carousel.links.length == 0) {
                    outcome = 2;
                } else {
                    TextBox target = null;
                    if (Carousel.targetIndex >= 0) {
                        target = Carousel.pages[Carousel.targetIndex];
                    } else if (Carousel.targetIndex == -1) {
                        target = Carousel.waitPage;
                    } else if (Carousel.targetIndex == -2) {
                        target = Carousel.errorPage;
                    }

                    // A page is updated only after it has been current for a frame. Otherwise this
                    // frame switches to it and resets it, which is how page changes from
                    // handleSceneKey take effect.
                    if (Carousel.currentPage != null && Carousel.currentPage == target) {
                        int[] event;
                        if ((event = Carousel.currentPage.update(delta)) != null) {
                            // Any event on the wait page closes the carousel. On the error page,
                            // an event returns to the page that caused the error.
                            if (Carousel.currentIndex < 0) {
                                if (Carousel.currentIndex == -2) {
                                    Carousel.targetIndex = Carousel.returnIndex;
                                } else {
                                    result = 2;
                                }
                            } else if (event[1] == Carousel.confirmKey) {
                                if ((Carousel.selectedLink = Carousel.links[Carousel.currentIndex]).equals("nolink")) {
                                    Carousel.returnIndex = Carousel.currentIndex;
                                    Carousel.targetIndex = -2;
                                } else if (AppContext.openLink(Carousel.selectedLink)) {
                                    result = 1;
                                } else {
                                    Carousel.targetIndex = -1;
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        Carousel.currentIndex = Carousel.targetIndex;
                        Carousel.currentPage = target;
                        target.reset();
                    }

                    // Closing releases every page and arrow image and clears the soft keys.
                    if (result != 0) {
                        Carousel.currentIndex = 0;
                        Carousel.targetIndex = 0;
                        resetSoftKeys();
                        Carousel.currentPage = null;
                        Carousel.pages = null;
                        Carousel.waitPage = null;
                        Carousel.errorPage = null;
                        Carousel.leftArrow = null;
                        Carousel.rightArrow = null;
                    }

                    outcome = result;
                }

                // Flag 2 records whether a link was opened. updateSoftKeys and advanceTransition
                // skip music after returning from scene 11 with it set.
                if (outcome != 0) {
                    ((boolean[]) game[11])[2] = outcome == 1;
                    return -3;
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 17:
            case 18: {
                int result;
                // Menu scenes follow their route, or go back from scene 14, as soon as the menu
                // reports a result. Flag 5 records whether that result was 4.
                if ((result = ((NavigationMenu) game[1]).update(delta)) != 0) {
                    ((boolean[]) game[11])[5] = result == 4;
                    if (scene == 14) {
                        return -3;
                    }

                    return -2;
                }
                break;
            }
            case 15: {
                // A save requested with requestSave is written before the game updates.
                if (saveRequested) {
                    saveGameData(game);
                    saveRequested = false;
                }

                int result = ((Game) game[4]).update(delta);
                // Music is refreshed once loading finishes (Game state 2) and each time state 27
                // is entered or left.
                if (gameLoadPending && Game.getState() == 2) {
                    gameLoadPending = false;
                    updateSoftKeys(game);
                } else if (!levelScreenShown && Game.getState() == 27) {
                    levelScreenShown = true;
                    updateSoftKeys(game);
                } else if (levelScreenShown && Game.getState() != 27) {
                    levelScreenShown = false;
                    updateSoftKeys(game);
                }

                // Game result 1 maps to transition 5, and result 2 to transition 3.
                if (result == 1) {
                    return 5;
                }

                if (result == 2) {
                    return 3;
                }

                if (result == 2) {
                    return -2;
                }
                break;
            }
            case 24:
                // Scene 24 waits up to 5000 ms of accumulated deltas or a confirm key, then resets
                // the counter and follows its route.
                if (!((boolean[]) game[11])[0] && idleTicks < 5000) {
                    idleTicks += delta;
                    break;
                }

                ((boolean[]) game[11])[0] = false;
                idleTicks = 0;
                return -2;
            case 25:
            case 28: {
                int result;
                // Game result 2 follows the route and result 5 goes back.
                if ((result = ((Game) game[4]).update(delta)) == 2) {
                    return -2;
                }

                if (result == 5) {
                    return -3;
                }
                break;
            }
            case 26:
            case 27: {
                int result;
                // In scenes 26 and 27, a nonzero game result is itself the transition index.
                if ((result = ((Game) game[4]).update(delta)) != 0) {
                    return result;
                }
                break;
            }
            default:
                break;
        }

        // popup timer
        if (((int[]) game[8])[2] > 0) {
            ((int[]) game[8])[2] -= delta;
            // The popup's timer counts down by the frame delta. 2000 ms at 40 ms a frame lasts 50
            // frames, after which the popup is disposed.
            if (((int[]) game[8])[2] <= 0) {
                if (game[10] != null) {
                    ((TextBox) game[10]).dispose();
                    game[10] = null;
                }
            }
        }

        return -1;
    }

    /**
     * Turns an action into a pending scene change plus side effects. scenes[7] maps each action to
     * a target scene, and scenes[9] is the back-stack, with its depth in scenes[14][6]. Flag 0 of
     * scenes[17] marks a fresh entry whose selection starts at 0. The change takes effect when
     * updateScenes next sees a pending target.
     */
    private static void applyTransition(Object[] scenes, int action) {
        short previous = -1;
        // The top of the back-stack, or -1 when the stack is empty.
        if (((int[]) scenes[14])[6] > 0) {
            previous = ((short[]) scenes[9])[((int[]) scenes[14])[6] - 1];
        }

        if (action != -1) {
            // -2 runs the current menu scene's first route action, if it has one.
            if (action == -2) {
                if (scenes[12] != null && ((int[]) scenes[12]).length > 0) {
                    applyTransition(scenes, ((int[]) scenes[12])[0]);
                    return;
                }
            } else {
                // -3 goes back: the previous scene becomes the target, its stored selection is
                // kept and the stack pops.
                if (action == -3) {
                    ((boolean[]) scenes[17])[0] = false;
                    ((int[]) scenes[14])[0] = previous;
                    ((int[]) scenes[14])[6] = ((int[]) scenes[14])[6] - 1;
                    return;
                }

                if (action >= 0) {
                    short target;
                    // A target of -1 means the action only has side effects.
                    if ((target = ((short[]) scenes[7])[action]) != -1) {
                        ((boolean[]) scenes[17])[0] = true;
                        ((int[]) scenes[14])[0] = target;
                        // Remembers the current widget's selection so that returning to the scene
                        // restores it.
                        if (isSceneIndexValid(scenes, currentSceneId)) {
                            ((byte[]) scenes[4])[currentSceneId] = (byte) ((TextBox) scenes[18]).selectedIndex;
                        }

                        // Moving to the scene on top of the stack counts as going back, so the
                        // stack pops instead of pushing.
                        if (previous == target) {
                            ((boolean[]) scenes[17])[0] = false;
                            ((int[]) scenes[14])[6] = ((int[]) scenes[14])[6] - 1;
                        } else if (((boolean[]) scenes[17])[1]) {
                            // The current scene is pushed only when its entry allowed it (flag 1).
                            // Scenes 2, 3 and 8 and branch scenes never allow it.
                            short[] history = (short[]) scenes[9];
                            history[((int[]) scenes[14])[6]++] = (short) currentSceneId;
                        }
                    }

                    Object[] game = (Object[]) scenes[16];
                    // Side effects run whether or not the action has a target scene.
                    switch (action) {
                        case 0:
                            stopCurrentSound();
                            return;
                        case 2:
                            menuBackgroundOn = true;
                            return;
                        case 3:
                            if (!Game.isStarted()) {
                                Game.start();
                                return;
                            }
                            break;
                        // Quitting saves a game in progress, closes every game screen and ends the
                        // game.
                        case 5:
                            if (Game.isInProgress()) {
                                saveGameData(game);
                            }

                            GameScreens.closePlanScreen();
                            GameScreens.closeSummary();
                            GameScreens.closeShop();
                            GameScreens.closeLevelScreen();
                            GameScreens.closePanels();
                            Game.quit();
                            break;
                        case 6:
                            Game.resetLevel();
                            ((Game) game[4]).restart();
                            return;
                        case 7:
                        case 17: {
                            // Action 17 reads option slot 0 and action 7 reads slot 1, matching
                            // where applyWidgetOptions puts the sound toggle in scenes 1 and 5.
                            // The one-shot sound plays only when music is now on.
                            int option = action == 17 ? 0 : 1;
                            setMusicState(((TextBox) game[9]).optionIndices[option] != 0);
                            playSound(131074, 1);
                            saveSettings(game);
                            return;
                        }
                        case 8:
                        case 9:
                        case 10:
                        case 18:
                        case 19:
                        case 20:
                        case 22:
                            // These actions discard the saved game, including the stored
                            // "gamedata", and mark it cleared for action 13.
                            setSaveState(false);
                            savedGameKept = false;
                            savedGameCleared = true;
                            return;
                        case 11:
                        case 14:
                            stopCurrentSound();
                            return;
                        case 12:
                            stopCurrentSound();
                            ((boolean[]) game[11])[3] = true;
                            return;
                        case 13:
                            Game.resetLevel();
                            Game.resetScore();
                            Game.resetProgress();
                            // The game restarts only when the saved game was not just cleared. The
                            // flag is reset either way.
                            if (!savedGameCleared) {
                                ((Game) game[4]).restart();
                            }

                            savedGameCleared = false;
                            return;
                        case 21: {
                            TextBox languageList = (TextBox) game[9];
                            // A different language reloads every text and saves the choice. It
                            // also clears flag 8 so the group-0 bitmap font is rebuilt on the next
                            // load.
                            if ((selectedLanguage = languageList.selectedIndex) != languageIndex) {
                                ((DCmDollars) game[0]).setLanguage(selectedLanguage);
                                saveSettings(game);
                                DCmDollars.reloadTexts(true);
                                GameScreens.reloadTexts();
                                ((boolean[]) game[11])[8] = false;
                                return;
                            }
                            break;
                        }
                        case 24:
                            setMusicState(true);
                            return;
                        case 25:
                            setMusicState(false);
                            return;
                        case 26: {
                            TextBox languageList = (TextBox) game[9];
                            // Unlike action 21, this applies and saves the highlighted language
                            // even when it is unchanged.
                            selectedLanguage = languageList.selectedIndex;
                            ((DCmDollars) game[0]).setLanguage(selectedLanguage);
                            saveSettings(game);
                            return;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * true hands Game its saved game. false clears it and deletes "gamedata" with mode 1, which
     * lockSaving does not block.
     */
    private static void setSaveState(boolean useSaved) {
        if (useSaved) {
            Game.useSavedGame();
            return;
        }

        Game.clearSavedGame();
        saveStream("gamedata", (DataStream) null, 1);
    }

    /**
     * Reads the whole store on every call. Returns null when the key is absent or the store cannot
     * be read.
     */
    public static byte[] loadStreamBytes(String key) {
        AppContext.dirty = true;
        return (byte[]) loadSavedData().get(key);
    }

    /**
     * Wraps the bytes of a saved entry as a stream, or returns null when there is no such entry.
     */
    public static DataStream loadStreamByName(String key) {
        byte[] bytes;
        if ((bytes = loadStreamBytes(key)) != null) {
            return DataStream.wrap(bytes, 0, bytes.length);
        }

        return null;
    }

    public static void drawProgress(Graphics g, int progress) {
        DCmDollars.drawLoading(g, progress);
    }

    // Maps a key code to its digit key code, using game actions for non-digit keys.
    public static int mapKeyCode(int keyCode) {
        // Digit keys, * (42) and # (35) pass through unchanged.
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }

        int action = 0;

        try {
            // getGameAction throws for codes that are not valid keys, so an error leaves action 0.
            // -11111 is never passed to it.
            if (keyCode != -11111) {
                action = instance.getGameAction(keyCode);
            }
        } catch (Exception e) {
        }

        if (action != 0) {
            int mapped;
            // FIRE maps to KEY_NUM5 (53), UP to the 2 key, DOWN to 8, LEFT to 4 and RIGHT to 6.
            // Other actions give 0.
            if (action == 8) {
                mapped = 53;
            } else if (action == 1) {
                mapped = 50;
            } else if (action == 6) {
                mapped = 56;
            } else if (action == 2) {
                mapped = 52;
            } else if (action == 5) {
                mapped = 54;
            } else {
                mapped = 0;
            }

            return mapped;
        }

        return 0;
    }

    /**
     * Disposes and forgets a scene's widget. Does nothing when none is built.
     */
    private static void disposeWidget(Object[] scenes, int scene) {
        if (((TextBox[]) scenes[5])[scene] != null) {
            ((TextBox[]) scenes[5])[scene].dispose();
            ((TextBox[]) scenes[5])[scene] = null;
        }
    }

    /**
     * Scenes 3 and 4 are language lists. Their item count comes from languageTexts, and each item
     * shows a language name with action 26 in scene 3 or 21 in scene 4. Other scenes use the
     * counts read from the table.
     */
    private static void setupWidget(Object[] game, int scene, TextBox widget, int layout, int itemCount, int flags) {
        if (scene != 3 && scene != 4) {
            widget.init(layout, itemCount, flags);
        } else {
            String[][] languages = languageTexts;
            widget.init(layout, languages.length, flags);
            int action = scene == 3 ? 26 : 21;

            for (int i = 0; i < languages.length; ++i) {
                widget.setItem(i, 0, languages[i][0], action);
            }
        }
    }

    /**
     * Slot 0 is the left soft key and slot 1 is the right.
     */
    private static void setWidgetSoftKey(TextBox widget, int actionId, int slot) {
        widget.softKeys[slot] = actionId;
    }

    /**
     * Full-screen widgets get the whole screen. Layout types 4 and 5 are shrunk to their content
     * and centred above the soft-key bar. On a 176x208 screen with a 16 px bar, a 120x80 widget
     * lands at x 28, y 56.
     */
    private static void layoutWidget(Object[] game, TextBox widget) {
        int width = instance.getWidth();
        int height = instance.getHeight();
        int x = 0;
        int y = 0;
        if (isCentredLayout(widget)) {
            int screenWidth = instance.getWidth();
            int availableHeight = instance.getHeight() - barHeight;
            widget.measure(screenWidth, Integer.MAX_VALUE, true);
            int minWidth = 0;
            if (!widget.fixedWidth) {
                minWidth = Math.max(0, widget.minWidth);
            }

            int widestItem = 0;

            for (int i = 0; i < widget.itemCount; ++i) {
                widestItem = Math.max(widestItem, widget.itemBounds[(i << 2) + 2]);
            }

            // The width is the widest item plus the widget's width beyond its item column. It is
            // at least minWidth when the width is not fixed, plus 8 px for a border.
            int contentWidth = Math.max(minWidth, widget.totalWidth - (widget.itemWidth - widestItem));
            if (widget.hasBorder) {
                contentWidth += 8;
            }

            width = contentWidth;
            height = widget.measureHeight(width, availableHeight);
            x = screenWidth - width >> 1;
            y = availableHeight - height >> 1;
        }

        widget.setBounds(x, y, width, height);
    }

    /**
     * Nothing happens while music is off or for id -1, not even stopping the current sound.
     * Otherwise the current player is closed and a new one is started. A loop count of -1 repeats
     * forever.
     */
    private static void playSound(int id, int loops) {
        if (musicState != 0 && id != -1) {
            stopAndClose((Player) null);
            stopCurrentSound();
            loopCount = loops;
            player = createSoundPlayer(id, loops);
            currentSoundId = id;
        }
    }

    /**
     * Releases the player and forgets its id, so setMusicState has nothing to restart afterwards.
     */
    public static void stopCurrentSound() {
        stopAndClose(player);
        currentSoundId = -1;
        player = null;
    }

    /**
     * Stops, releases and closes the player, ignoring any error. A null player is ignored.
     */
    private static void stopAndClose(Player target) {
        if (target != null) {
            try {
                target.stop();
                target.deallocate();
                target.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops without releasing, so the same player can be started again.
     */
    public static void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turning music off stops and forgets the current sound. Turning it on closes the current
     * player and, because a closed player reports state 0 (CLOSED), recreates it from
     * currentSoundId and loopCount. With no player nothing starts here, and a later updateSoftKeys
     * can start music.
     */
    private static void setMusicState(boolean enabled) {
        int state;
        if (enabled) {
            state = 3;
        } else {
            state = 0;
        }

        musicState = state;
        if (state == 0) {
            stopCurrentSound();
            return;
        }

        stopAndClose(player);
        if (musicState != 0 && player != null) {
            try {
                // a closed player is recreated
                if (player.getState() == 0) {
                    player = createSoundPlayer(currentSoundId, loopCount);
                    return;
                }

                player.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Branch scenes store [true action, false action] in scenes[1], indexed from the first branch
     * id. Clearing flag 1 keeps the branch off the back-stack.
     */
    private static void setSceneRoutes(Object[] scenes, int scene) {
        scenes[13] = ((int[][]) scenes[1])[scene - ((int[]) scenes[14])[4]];
        ((boolean[]) scenes[17])[1] = false;
    }

    /**
     * Leaving scenes 2, 3 or 8 never pushes them on the back-stack.
     */
    private static boolean isSceneAllowed(int scene) {
        switch (scene) {
            case 2:
            case 3:
            case 8:
                return false;
            default:
                return true;
        }
    }

    /**
     * Only scene ids below the widget count have a TextBox slot.
     */
    private static boolean isSceneIndexValid(Object[] scenes, int scene) {
        if (scene < ((int[]) scenes[14])[1]) {
            return true;
        }

        return false;
    }

    /**
     * Layout types 4 and 5 are the centred, content-sized layouts.
     */
    private static boolean isCentredLayout(TextBox widget) {
        if (widget.layoutType != 4 && widget.layoutType != 5) {
            return false;
        }

        return true;
    }

    /**
     * Hidden items are skipped and keep an empty slot. In scene 0, item 1 is animated: it gets six
     * frame delays totalling 2500 ms and the bitmap font from game slot 3.
     */
    private static void addMenuItem(Object[] game, int scene, TextBox widget, int item, int type, String text, int action) {
        if (isItemVisible(game, scene, item)) {
            widget.setItem(item, type, text, action);
            if (scene == 0) {
                boolean animated = false;
                if (item == 1) {
                    animated = true;
                }

                if (animated) {
                    int[] delays = new int[]{300, 300, 300, 300, 1000, 300};
                    if (widget.frameDelays == null) {
                        widget.frameDelays = new int[widget.itemCount][];
                    }

                    widget.frameDelays[item] = delays;
                    Object[] font = (Object[]) game[3];
                    if (widget.itemFonts == null) {
                        widget.itemFonts = new Object[widget.itemCount][];
                    }

                    widget.itemFonts[item] = font;
                }
            }
        }
    }

    /**
     * Stages 2 to 4 show the loading screen and block keys.
     */
    private static boolean isTransitioning() {
        if (sceneStage >= 2 && sceneStage <= 4) {
            return true;
        }

        return false;
    }

    /**
     * Builds the game array shared by the scene code. Slot 0 is the DCmDollars object, 1 the menu
     * screen, 2 a system-font wrapper and 4 the Game. Slot 8 holds counters: [0] previous scene,
     * [1] key count, [2] popup timer, [3] selection to restore, -1 for none. Slot 11 holds nine
     * flags. Must run after initialize because it reads languageTexts.
     */
    public static void initializeScene(Object[] game, DCmDollars dollars) {
        game[8] = new int[4];
        game[11] = new boolean[9];
        ((boolean[]) game[11])[5] = false;
        ((int[]) game[8])[3] = -1;
        DCmDollars.prepare();
        game[0] = dollars;
        game[4] = new Game();
        // Flag 4 records whether links are configured. Flags 5 and 6 take the menu screen's status
        // and check results.
        boolean hasLinks = getConfigValue(5) != null;
        ((boolean[]) game[11])[4] = hasLinks;
        game[1] = getMenuScreen();
        boolean menuReady = ((NavigationMenu) game[1]).getStatus() == 4;
        ((boolean[]) game[11])[5] = menuReady;
        boolean menuEnabled = ((NavigationMenu) game[1]).check(2);
        ((boolean[]) game[11])[6] = menuEnabled;

        try {
            Object[] font = new Object[10];
            TextBox.createFont(font, null, null, Font.getFont(64, 0, 8), 0, -1);
            game[2] = font;
        } catch (IOException e) {
        }

        lastSoundId = -1;
        int languageCount = languageTexts.length;
        // Config slot 7 counts as a choice already made, and a single language is chosen
        // automatically. Saved settings override both.
        if (getConfigValue(7) != null) {
            selectedLanguage = languageIndex;
        } else if (languageCount == 1) {
            selectedLanguage = 0;
        }

        DataStream settings;
        if ((settings = loadStreamByName("settings")) != null) {
            try {
                if (false) {
                    throw new EOFException();
                }

                // Out-of-range values, such as 255 from a stored -1, fall back to language 0.
                selectedLanguage = settings.readUnsignedByte();
                if (selectedLanguage < 0 || selectedLanguage >= languageTexts.length) {
                    selectedLanguage = 0;
                }

                ((DCmDollars) game[0]).setLanguage(selectedLanguage);
                ((boolean[]) game[11])[3] = settings.readBoolean();
            } catch (EOFException e) {
            }
        }
    }

    /**
     * Despite its name, this chooses background music for stateId. Scenes 0, 25 and 28 get one
     * looped track. In scene 15 there is none while Game is in or heading to states 51 to 54,
     * another track plays once on the level screen, and otherwise the looped track plays. Scene 24
     * gets a one-shot, and other scenes are silent. Returning from a link opened in scene 11 skips
     * the update.
     */
    private static void updateSoftKeys(Object[] game) {
        if (((boolean[]) game[11])[2] && (stateId == 11 || ((int[]) game[8])[0] == 11)) {
            return;
        }

        int sound = -1;
        switch (stateId) {
            case 0:
            case 25:
            case 28:
                sound = 131072;
                break;
            case 15: {
                boolean play = true;
                switch (Game.getState()) {
                    case -1:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        sound = -1;
                        play = false;
                        break;
                    default:
                        break;
                }

                switch (Game.getNextState()) {
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        sound = -1;
                        play = false;
                        break;
                    default:
                        break;
                }

                if (play) {
                    if (Game.isInProgress() && Game.getState() == 27) {
                        sound = 131073;
                        break;
                    }

                    sound = 131072;
                }
                break;
            }
            case 24:
                sound = 65542;
                break;
            default:
                break;
        }

        if (sound == -1) {
            stopCurrentSound();
            lastSoundId = -1;
        } else if (sound != lastSoundId || !(player != null && player.getState() == 400) && sound != -1) {
            // Scene 24 and the level-screen track play once; the rest loop forever.
            if (stateId != 24 && sound != 131073) {
                playSound(sound, -1);
            } else {
                playSound(sound, 1);
            }
        }

        lastSoundId = sound;
    }

    /**
     * Paints plain white for scene 13, while the background is off, or in scene 11 when DCmDollars
     * disables backgrounds. Otherwise it paints a full-screen gradient.
     */
    public static void drawBackground(Graphics g, int scene) {
        int width = instance.getWidth();
        int height = instance.getHeight();
        if (scene == 13 || !menuBackgroundOn || (scene == 11 && !DCmDollars.isBackgroundEnabled())) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            return;
        }

        TextBox.fillGradient(g, 0, 0, width, height, 10667237, 7770795, 2);
    }

    /**
     * Skipped while the menu screen reports status 4 or in test mode. Game.save fills a new stream
     * that is stored under "gamedata" with mode 0, so lockSaving drops it. Any exception or
     * out-of-memory error is swallowed, and System.gc is requested afterwards.
     */
    private static void saveGameData(Object[] game) {
        if (getMenuScreen().getStatus() == 4) {
            return;
        }

        if (testMode) {
            return;
        }

        try {
            DataStream stream = DataStream.create();
            saveStream("gamedata", ((Game) game[4]).save(stream), 0);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            System.gc();
        }
    }

    /**
     * Parses the scene table from a resource. Scene ids list widgets first, then menus, then
     * branches: with 3 widgets, 2 menus and 1 branch, ids 0-2 are widgets, 3-4 menus and 5 the
     * branch. scenes[14] keeps counters: [0] pending target, [1] widget count, [2] menu start, [3]
     * menu count, [4] branch start, [5] branch count, [6] stack depth, [7]-[11] load progress,
     * [12] saved scene, [13] selection to restore.
     */
    public static void loadScenes(Object[] scenes, int resourceId, Object[] game) {
        scenes[14] = new int[14];
        scenes[15] = new long[1];
        scenes[17] = new boolean[6];
        ((int[]) scenes[14])[0] = -1;

        try {
            if (false) {
                throw new EOFException();
            }

            scenes[16] = game;
            scenes[2] = getResourceBytes(resourceId);
            DataStream stream;
            // Header: the transition count, a skipped byte, then one target-scene short per
            // transition.
            int transitionCount = (stream = DataStream.wrap((byte[]) scenes[2], 0, ((byte[]) scenes[2]).length)).readUnsignedByte();
            stream.readUnsignedByte();
            scenes[7] = new short[transitionCount];

            for (int i = 0; i < transitionCount; i++) {
                ((short[]) scenes[7])[i] = stream.readShort();
            }

            // One loaded flag per resource group.
            scenes[11] = new boolean[stream.readUnsignedByte()];
            int widgetCount = stream.readUnsignedByte();
            ((int[]) scenes[14])[1] = widgetCount;
            ((int[]) scenes[14])[2] = ((int[]) scenes[14])[1];
            int menuCount = stream.readUnsignedByte();
            ((int[]) scenes[14])[3] = menuCount;
            ((int[]) scenes[14])[4] = ((int[]) scenes[14])[2] + ((int[]) scenes[14])[3];
            int branchCount = stream.readUnsignedByte();
            // Every scene then has a group byte (-1 for none) and a short offset to its entry in
            // the table bytes.
            int total = ((int[]) scenes[14])[1] + ((int[]) scenes[14])[3] + branchCount;
            scenes[3] = new byte[total];

            for (int i = 0; i < total; i++) {
                ((byte[]) scenes[3])[i] = stream.readByte();
            }

            scenes[8] = new short[total];

            for (int i = 0; i < total; i++) {
                ((short[]) scenes[8])[i] = stream.readShort();
            }

            int firstScene = stream.readUnsignedByte();
            ((int[]) scenes[14])[0] = firstScene;
            // Widgets are built later during loading; only their slots are allocated here.
            scenes[5] = new TextBox[((int[]) scenes[14])[1]];
            scenes[6] = new short[((int[]) scenes[14])[1]][];
            scenes[0] = new int[((int[]) scenes[14])[3]][];
            scenes[1] = new int[branchCount][];
            scenes[4] = new byte[((int[]) scenes[14])[1]];
            int id = ((int[]) scenes[14])[1];

            for (int i = 0; i < ((int[]) scenes[14])[3]; i++) {
                int[] routes = emptyRoutes;
                // Because menus start right after the widgets, this index is just the scene id's
                // own offset.
                short offset = ((short[]) scenes[8])[((int[]) scenes[14])[1] + (id - ((int[]) scenes[14])[2])];
                DataStream entry;
                int routeCount;
                // A menu entry is a route count followed by that many route actions, with 255
                // meaning -1.
                if ((routeCount = (entry = DataStream.wrap((byte[]) scenes[2], offset, ((byte[]) scenes[2]).length - offset))
                        .readUnsignedByte()) > 0) {
                    routes = new int[routeCount];
                    for (int j = 0; j < routeCount; j++) {
                        routes[j] = readOptionalByte(entry);
                    }
                }

                ((int[][]) scenes[0])[id - ((int[]) scenes[14])[2]] = routes;
                id++;
            }

            for (int i = 0; i < branchCount; i++) {
                // A branch entry is two route actions: true first, then false.
                short offset = ((short[]) scenes[8])[((int[]) scenes[14])[1] + ((int[]) scenes[14])[3] + (id - ((int[]) scenes[14])[4])];
                DataStream entry = DataStream.wrap((byte[]) scenes[2], offset, ((byte[]) scenes[2]).length - offset);
                int[] branch;
                (branch = new int[2])[0] = readOptionalByte(entry);
                branch[1] = readOptionalByte(entry);
                ((int[][]) scenes[1])[id - ((int[]) scenes[14])[4]] = branch;
                id++;
            }

            ((int[]) scenes[14])[5] = branchCount;
            // The back-stack can hold one entry per scene.
            scenes[9] = new short[((int[]) scenes[14])[1] + branchCount + ((int[]) scenes[14])[3]];
            ((int[]) scenes[14])[6] = 0;
            ((boolean[]) scenes[17])[1] = false;
        } catch (EOFException e) {
        }
    }

    /**
     * Called every frame. While loading (stage 3) it runs the steps, then the animation pass, then
     * waits at least 150 ms before entering the scene. While idle with a pending target it starts
     * a transition. Otherwise it runs handleInput and the current widget.
     */
    public static final void updateScenes(Object[] scenes, int delta) {
        if (sceneStage != 0) {
            AppContext.dirty = true;
            if (sceneStage == 3) {
                // Steps are counted in [8] up to [7] and run in slices of at most 50 ms per frame,
                // so a long load keeps the screen and progress bar updating.
                if (((int[]) scenes[14])[8] < ((int[]) scenes[14])[7]) {
                    long startTime = System.currentTimeMillis();
                    int elapsed;
                    // load in slices of at most 50 ms
                    do {
                        // Flag 2 marks the second pass, where each step loads one FrameAnimation.
                        if (((boolean[]) scenes[17])[2]) {
                            FrameAnimation.loadStep();
                        } else {
                            int step;
                            // Steps below [9] are the group's own loading steps, numbered from 0.
                            if ((step = ((int[]) scenes[14])[8]) < ((int[]) scenes[14])[9]) {
                                byte group = ((byte[]) scenes[3])[((int[]) scenes[14])[0]];
                                Object[] game = (Object[]) scenes[16];
                                switch (group) {
                                    case 0:
                                        // Group 0 builds the bitmap font once. If the build fails,
                                        // the small font stays in slot 3, and flag 8 marks the
                                        // step done either way.
                                        if (step == 0 && !((boolean[]) game[11])[8]) {
                                            game[3] = DCmDollars.getSmallFont();
                                            try {
                                                Object[] font = new Object[10];
                                                TextBox.createFont(font, FrameAnimation.getFrames(131082), getResourceStream(65541), null, 16711680, 0);
                                                game[3] = font;
                                            } catch (IOException e) {
                                            }
                                            ((boolean[]) game[11])[8] = true;
                                        }
                                        break;
                                    case 2:
                                        // A restore request replaces the game from "gamedata".
                                        // With no saved entry, Game is told to use its saved state
                                        // instead.
                                        if (restoreRequested) {
                                            restoreRequested = false;
                                            DataStream saved;
                                            if ((saved = loadStreamByName("gamedata")) != null) {
                                                try {
                                                    if (false) {
                                                        throw new EOFException();
                                                    }
                                                    ((Game) game[4]).restore(saved);
                                                    break;
                                                } catch (EOFException e) {
                                                }
                                            }
                                            setSaveState(true);
                                            break;
                                        }
                                        // Without a restore, a fresh game is loaded unless one is
                                        // in progress.
                                        if (!Game.isInProgress()) {
                                            ((Game) game[4]).load(false);
                                        }
                                        break;
                                    case 3:
                                        if (step == 0 && ((boolean[]) game[11])[6]) {
                                            ((NavigationMenu) game[1]).refresh();
                                        }
                                        break;
                                    case 4:
                                        // Group 4: step 0 creates the animation, and step 1 wraps
                                        // text 51 for scene 24 to the screen width less 14 px.
                                        // Later steps other than 2 run game loading until the
                                        // preloader is ready.
                                        if (step == 0) {
                                            game[6] = new FrameAnimation(131083);
                                            ((FrameAnimation) game[6]).setMode(1);
                                            break;
                                        }
                                        if (step == 1) {
                                            game[5] = TextBox.wrap(readText(51), DCmDollars.getFont(), instance.getWidth() - 14);
                                            break;
                                        }
                                        if (step != 2 && !Preloader.isReady()) {
                                            ((Game) game[4]).loadStep();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int extraStep;
                                // The next [10] steps are extra steps for specific target scenes.
                                // Only steps 1 and 2 do work; the rest only advance the progress
                                // bar.
                                if ((extraStep = step - ((int[]) scenes[14])[9]) < ((int[]) scenes[14])[10]) {
                                    Object[] game = (Object[]) scenes[16];
                                    int target = ((int[]) scenes[14])[0];
                                    switch (target) {
                                        case 9:
                                        case 14:
                                            if (extraStep == 1) {
                                                ((NavigationMenu) game[1]).check(4);
                                                ((NavigationMenu) game[1]).refresh();
                                            }
                                            break;
                                        case 10:
                                        case 11:
                                            if (extraStep == 1) {
                                                // The layout resource is a count byte followed, for
                                                // each entry, by four ints stored column-wise in
                                                // Carousel.layout[j][i].
                                                byte[] layoutBytes = getResourceBytes(131077);
                                                ByteArrayInputStream byteStream = new ByteArrayInputStream(layoutBytes);
                                                DataInputStream data = new DataInputStream(byteStream);
                                                try {
                                                    byte count = data.readByte();
                                                    Carousel.layout = new int[4][count];
                                                    for (int i = 0; i < count; i++) {
                                                        for (int j = 0; j < 4; j++) {
                                                            Carousel.layout[j][i] = data.readInt();
                                                        }
                                                    }
                                                    data.close();
                                                    byteStream.close();
                                                } catch (IOException e) {
                                                }
                                                // Action 34 is registered with priority 0, which
                                                // handleSceneKey and isConfirmAction treat as
                                                // confirm.
                                                registerSoftKey(34, 65627, null, 0);
                                                String links;
                                                String[] targets;
                                                if ((links = getConfigValue(5)) != null) {
                                                    int count = 0;
                                                    int end;
                                                    // Here the count stops at the last separator, so
                                                    // "a!.!!.!b" gives three parts, the middle one
                                                    // empty.
                                                    for (int start = 0; start < links.length(); start = end + "!.!".length()) {
                                                        count++;
                                                        if ((end = links.indexOf("!.!", start)) == -1) {
                                                            break;
                                                        }
                                                    }
                                                    String[] parsed = new String[count];
                                                    int start = 0;
                                                    String languageCode = readText(65628);
                                                    for (int i = 0; i < count; i++) {
                                                        int partEnd;
                                                        if ((partEnd = links.indexOf("!.!", start)) == -1) {
                                                            partEnd = links.length();
                                                        }
                                                        // An empty part becomes "nolink" and "none" becomes
                                                        // null. A real link gets aid, clk, car (config slot
                                                        // 2) and lng (a localised text) appended when they
                                                        // are not already there.
                                                        if (start < partEnd) {
                                                            String link = links.substring(start, partEnd);
                                                            if ("none".equals(link)) {
                                                                parsed[i] = null;
                                                            } else if (!"nolink".equals(link)) {
                                                                if (link.indexOf("aid=") == -1) {
                                                                    link = link + "&aid=4";
                                                                }
                                                                if (link.indexOf("clk=") == -1) {
                                                                    link = link + "&clk=0";
                                                                }
                                                                if (link.indexOf("car=") == -1) {
                                                                    link = link + "&car=" + getConfigValue(2);
                                                                }
                                                                if (link.indexOf("lng") == -1) {
                                                                    link = link + "&lng=" + languageCode;
                                                                }
                                                                parsed[i] = link;
                                                            } else {
                                                                parsed[i] = "nolink";
                                                            }
                                                        } else {
                                                            parsed[i] = "nolink";
                                                        }
                                                        // A numbered property overrides part i. A property
                                                        // that trims to "none" or equals config slot 25
                                                        // removes the link.
                                                        String key = "DCHOC-GMG-" + i;
                                                        String override;
                                                        if ((override = AppContext.midlet.getAppProperty(key)) != null
                                                                && !override.equals("")) {
                                                            String trimmed;
                                                            if ((trimmed = override.trim()).equals("none")
                                                                    || trimmed.equals(getConfigValue(25))) {
                                                                trimmed = null;
                                                            }
                                                            parsed[i] = trimmed;
                                                        }
                                                        start = partEnd + "!.!".length();
                                                    }
                                                    targets = parsed;
                                                } else {
                                                    targets = new String[]{"none"};
                                                }
                                                // With no links configured, the carousel gets a
                                                // single "none" target.
                                                Carousel.build(Carousel.layout[1], Carousel.layout[3], Carousel.layout[0], Carousel.layout[2], targets, 34, 5);
                                                break;
                                            }
                                            // Step 2 saves the settings for scenes 10 and 11.
                                            if (extraStep == 2) {
                                                saveSettings(game);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // The remaining steps build one widget each, for the scene ids
                                    // listed in scenes[10].
                                    int widgetIndex = extraStep - ((int[]) scenes[14])[10];
                                    short sceneId = ((short[]) scenes[10])[widgetIndex];
                                    try {
                                        if (false) {
                                            throw new EOFException();
                                        }
                                        short offset = ((short[]) scenes[8])[sceneId];
                                        DataStream entry;
                                        // A widget entry starts with the item count, layout and
                                        // flags.
                                        int itemCount = (entry = DataStream.wrap((byte[]) scenes[2], offset,
                                                ((byte[]) scenes[2]).length - offset)).readUnsignedByte();
                                        Vector routes = new Vector();
                                        Image[][] images = new Image[1][];
                                        FrameAnimation[] animations = new FrameAnimation[1];
                                        int layout = entry.readUnsignedByte();
                                        int flags = entry.readUnsignedByte();
                                        TextBox widget = new TextBox();
                                        applyWidgetOptions((Object[]) scenes[16], sceneId, widget, 0);
                                        setupWidget((Object[]) scenes[16], sceneId, widget, layout, itemCount, flags);
                                        // Then come the style byte and the title text id.
                                        int style = entry.readUnsignedByte();
                                        widget.setStyle(style);
                                        int titleId = entry.readInt();
                                        String title = getActionLabel((Object[]) scenes[16], sceneId, titleId, -1);
                                        // Image and animation fields are skipped, so images[0] and
                                        // animations[0] stay null and the title is text only.
                                        entry.skip(5);
                                        Image image = images[0] == null ? null : images[0][0];
                                        FrameAnimation animation = animations[0];
                                        // With image and animation left null, a title is set only
                                        // when its text is not null.
                                        int titleStyle = entry.readUnsignedByte();
                                        if (title != null || animation != null || image != null) {
                                            widget.setTitle(image == null ? title : null, image, titleStyle);
                                        }
                                        // Each soft key is an action byte and a target byte. A
                                        // target other than 255 is stored as a (key, action) route
                                        // pair.
                                        byte leftKey = entry.readByte();
                                        int leftTarget;
                                        if ((leftTarget = entry.readUnsignedByte()) != 255) {
                                            routes.addElement(new Integer(leftKey));
                                            routes.addElement(new Integer(leftTarget));
                                        }
                                        setWidgetSoftKey(widget, leftKey, 0);
                                        byte rightKey = entry.readByte();
                                        int rightTarget;
                                        if ((rightTarget = entry.readUnsignedByte()) != 255) {
                                            routes.addElement(new Integer(rightKey));
                                            routes.addElement(new Integer(rightTarget));
                                        }
                                        setWidgetSoftKey(widget, rightKey, 1);
                                        for (int item = 0; item < itemCount; item++) {
                                            int type;
                                            // Item types are 0 plain entry, 1 option list, 2
                                            // skipped, 3 text input and 4 label. The skip counts
                                            // step over bytes that are not read here.
                                            switch (type = entry.readUnsignedByte()) {
                                                case 0: {
                                                    int textId = entry.readInt();
                                                    String text = getActionLabel((Object[]) scenes[16], sceneId, textId, item);
                                                    entry.skip(15);
                                                    int action = readOptionalByte(entry);
                                                    addMenuItem((Object[]) scenes[16], sceneId, widget, item, type, text, action);
                                                    break;
                                                }
                                                case 1: {
                                                    int textId = entry.readInt();
                                                    String text = getActionLabel((Object[]) scenes[16], sceneId, textId, item);
                                                    entry.skip(20);
                                                    int optionCount;
                                                    // Option labels are read even for hidden items so
                                                    // the stream stays aligned. The item is added with
                                                    // type 5 only when visible.
                                                    String[] options = new String[optionCount = entry.readUnsignedByte()];
                                                    for (int j = 0; j < optionCount; j++) {
                                                        int optionId = entry.readInt();
                                                        options[j] = getActionLabel((Object[]) scenes[16], sceneId, optionId, item);
                                                    }
                                                    entry.skip(optionCount * 5);
                                                    int action = readOptionalByte(entry);
                                                    if (isItemVisible((Object[]) scenes[16], sceneId, item)) {
                                                        widget.setItem(item, 5, text, action);
                                                        if (widget.optionIndices == null) {
                                                            widget.optionIndices = new int[widget.itemCount];
                                                            widget.optionCounts = new int[widget.itemCount];
                                                        }
                                                        widget.optionIndices[item] = 0;
                                                        widget.optionCounts[item] = options.length;
                                                        if (widget.optionLabels == null) {
                                                            widget.optionLabels = new String[widget.itemCount][];
                                                        }
                                                        widget.optionLabels[item] = options;
                                                    }
                                                    break;
                                                }
                                                case 2:
                                                    entry.skip(27);
                                                    break;
                                                // Input items are added without a visibility check.
                                                // Capacity is the maximum length but at least 2, and
                                                // the shared input buffer grows to the largest
                                                // capacity.
                                                case 3: {
                                                    int inputType = entry.readUnsignedByte();
                                                    int initialId = entry.readInt();
                                                    String initial = getActionLabel((Object[]) scenes[16], sceneId, initialId, item);
                                                    int labelId = entry.readInt();
                                                    String label = getActionLabel((Object[]) scenes[16], sceneId, labelId, item);
                                                    entry.skip(15);
                                                    int maxLength = entry.readUnsignedByte();
                                                    int action = readOptionalByte(entry);
                                                    widget.setItem(item, 3, label, action);
                                                    if (widget.inputModes == null) {
                                                        widget.inputModes = new int[widget.itemCount];
                                                        widget.inputTexts = new StringBuffer[widget.itemCount];
                                                    }
                                                    int capacity = Math.max(2, maxLength);
                                                    if (widget.inputBuffer == null || capacity > widget.inputBuffer.length) {
                                                        widget.inputBuffer = new char[capacity];
                                                    }
                                                    widget.inputTexts[item] = new StringBuffer(capacity);
                                                    // Table input types 2 and 3 map to modes 3 and 2;
                                                    // types 0 and 1 keep their value.
                                                    switch (inputType) {
                                                        case 0:
                                                            widget.inputModes[item] = 0;
                                                            break;
                                                        case 1:
                                                            widget.inputModes[item] = 1;
                                                            break;
                                                        case 2:
                                                            widget.inputModes[item] = 3;
                                                            break;
                                                        case 3:
                                                            widget.inputModes[item] = 2;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (initial != null) {
                                                        widget.inputTexts[item].append(initial);
                                                    }
                                                    break;
                                                }
                                                case 4: {
                                                    int textId = entry.readInt();
                                                    String text = getActionLabel((Object[]) scenes[16], sceneId, textId, item);
                                                    entry.skip(5);
                                                    addMenuItem((Object[]) scenes[16], sceneId, widget, item, 1, text, -1);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        // Fonts are applied after the items, and then the layout
                                        // measures the finished widget.
                                        applyWidgetOptions((Object[]) scenes[16], sceneId, widget, 1);
                                        layoutWidget((Object[]) scenes[16], widget);
                                        widget.setSelection(0);
                                        ((TextBox[]) scenes[5])[sceneId] = widget;
                                        // Route pairs are flattened into a short array: key,
                                        // action, key, action.
                                        if (routes.size() > 0) {
                                            short[] pairs = new short[routes.size()];
                                            for (int i = 0; i < routes.size(); i++) {
                                                pairs[i] = (short) ((Integer) routes.elementAt(i)).intValue();
                                            }
                                            ((short[][]) scenes[6])[sceneId] = pairs;
                                        }
                                    } catch (EOFException e) {
                                    }
                                }
                            }
                        }
                        ((int[]) scenes[14])[8] = ((int[]) scenes[14])[8] + 1;
                        elapsed = (int) (System.currentTimeMillis() - startTime);
                    } while (((int[]) scenes[14])[8] < ((int[]) scenes[14])[7] && elapsed < 50);
                    return;
                }

                // The counters are reused for this pass: [8] restarts at 0 and [7] becomes the
                // number of pending animations. Flag 2 keeps the pass from starting twice.
                int pending;
                // FrameAnimation loading runs as a second pass after the scene steps, with its own
                // counter.
                if (!((boolean[]) scenes[17])[2] && (pending = FrameAnimation.getPendingCount()) > 0) {
                    ((int[]) scenes[14])[8] = 0;
                    ((int[]) scenes[14])[7] = pending;
                    ((boolean[]) scenes[17])[2] = true;
                    return;
                }

                // keep the loading screen for at least 150 ms
                long now = System.currentTimeMillis();
                // Flag 3 marks the wait as started. Once 150 ms have passed it is cleared and the
                // scene is entered; getLoadProgress shows 100 during the wait.
                if (!((boolean[]) scenes[17])[3]) {
                    ((boolean[]) scenes[17])[3] = true;
                    ((long[]) scenes[15])[0] = now;
                }

                int waited = (int) (now - ((long[]) scenes[15])[0]);
                boolean done;
                if (waited < 150) {
                    done = false;
                } else {
                    ((boolean[]) scenes[17])[3] = false;
                    done = true;
                }

                if (done) {
                    advanceTransition(scenes);
                }
                return;
            }
        } else if (((int[]) scenes[14])[0] != -1) {
            // A target set by applyTransition or requestTransition starts the transition on the
            // next frame.
            AppContext.dirty = true;
            prepareTransition(scenes);
            return;
        }

        // Scene logic runs before the widget, so a transition chosen by handleInput is already
        // pending when the widget processes keys.
        applyTransition(scenes, handleInput((Object[]) scenes[16], currentSceneId, delta));
        if (scenes[18] != null) {
            // Flag 5 restores the selection that startTransition saved for scene 3. It takes the
            // place of the widget's update for one frame.
            if (((boolean[]) scenes[17])[5]) {
                ((boolean[]) scenes[17])[5] = false;
                ((TextBox) scenes[18]).setSelection(((int[]) scenes[14])[13]);
                return;
            }

            // The selection is stored every frame so that a later return can restore it.
            int[] event = ((TextBox) scenes[18]).update(delta);
            ((byte[]) scenes[4])[currentSceneId] = (byte) ((TextBox) scenes[18]).selectedIndex;
            if (event != null) {
                // Event type 1 carries an item action, which is applied directly.
                if (event[0] == 1) {
                    applyTransition(scenes, event[1]);
                    return;
                }

                // Type 0 is a soft key. Its route pairs are searched, and a soft key without a
                // route whose priority is 2 goes back.
                if (event[0] == 0) {
                    boolean routed = false;
                    short[] pairs;
                    if ((pairs = ((short[][]) scenes[6])[currentSceneId]) != null) {
                        int i = 0;
                        while (i < pairs.length) {
                            short key = pairs[i++];
                            short target = pairs[i++];
                            if (key == event[1]) {
                                applyTransition(scenes, target);
                                routed = true;
                            }
                        }
                    }

                    if (!routed) {
                        int actionId = event[1];
                        if (actionId != -1 && getSoftKeyPriority(actionId) == 2) {
                            applyTransition(scenes, -3);
                        }
                    }
                }
            }
        }
    }

    /**
     * While transitioning, only the loading screen is drawn. Otherwise the scene's content is
     * drawn first, then the current widget over it, with the scene-0 popup on top.
     */
    public static final void paintScenes(Object[] scenes, Graphics g) {
        if (isTransitioning()) {
            DCmDollars.drawLoading(g, getLoadProgress(scenes));
            return;
        }

        Object[] game = (Object[]) scenes[16];
        int scene = currentSceneId;
        GraphicsContext screen;
        (screen = getGraphicsContext()).begin(g);
        switch (scene) {
            case 8:
                screen.setColor(16777215);
                screen.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                ((FrameAnimation) game[6]).draw(instance.getWidth() >> 1, instance.getHeight() >> 1);
                break;
            case 9:
            case 10:
            case 11:
            case 16:
            case 19: {
                drawBackground(g, scene);
                if (Carousel.currentIndex < 0) {
                    if (Carousel.currentIndex == -1) {
                        Carousel.waitPage.drawAt(g, 0, 0);
                    }
                    if (Carousel.currentIndex == -2) {
                        Carousel.errorPage.drawAt(g, 0, 0);
                    }
                    break;
                }

                if (Carousel.currentPage != null) {
                    int x = 0;
                    // With more than one page, the page shifts right by the arrow width plus 5 px.
                    if (Carousel.pageCount > 1) {
                        x = Carousel.rightArrow.getWidth() + 5;
                    }
                    Carousel.currentPage.drawAt(g, x, 0);
                    if (Carousel.currentIndex > -1 && Carousel.pageCount > 1) {
                        // The arrows bounce outward 0 to 4 px, one pixel per 120 ms, repeating
                        // every 600 ms. Anchors 6 and 10 are VCENTER|LEFT and VCENTER|RIGHT.
                        int bounce = Carousel.elapsed / 120 % 5;
                        g.drawImage(Carousel.leftArrow, 5 - bounce, instance.getHeight() / 2, 6);
                        g.drawImage(Carousel.rightArrow, instance.getWidth() - 5 + bounce, instance.getHeight() / 2, 10);
                    }
                }
                break;
            }
            case 12:
            case 13:
            case 14:
            case 17:
            case 18: {
                drawBackground(g, scene);
                NavigationMenu menu = (NavigationMenu) game[1];
                if (menu.visible && menu.widget != null) {
                    menu.widget.drawAt(g, 0, 0);
                }
                break;
            }
            case 15:
                ((Game) game[4]).paint(screen);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                screen.setColor(0);
                screen.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                break;
            case 24: {
                g.setColor(16777215);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                drawBackground(g, scene);
                // The lines of scene 24 are centred as a block, each one line height plus 1 px
                // below the last. Three 12 px lines on a 208 px screen start at y 86, then 99 and
                // 112.
                int lineHeight = TextBox.fontHeight(DCmDollars.getSmallFont());
                for (int i = 0; i < ((String[]) game[5]).length; i++) {
                    TextBox.drawString(DCmDollars.getSmallFont(), g, ((String[]) game[5])[i], instance.getWidth() >> 1,
                            (instance.getHeight() - ((String[]) game[5]).length * lineHeight >> 1) + i * (lineHeight + 1), 17);
                }
                break;
            }
            case 25:
            case 26:
            case 27:
            case 28:
                ((Game) game[4]).paint(screen);
                break;
            default:
                break;
        }

        if (scenes[18] != null) {
            Object[] gameState = (Object[]) scenes[16];
            TextBox widget = (TextBox) scenes[18];
            // Centred widgets sit on a plain white screen; full-screen widgets get the scene
            // background.
            if (isCentredLayout(widget)) {
                GraphicsContext overlay;
                (overlay = getGraphicsContext()).setColor(16777215);
                overlay.fillRect(0, 0, instance.getWidth(), instance.getHeight());
            } else {
                drawBackground(g, currentSceneId);
            }

            widget.draw(g);
            if (currentSceneId == 0 && gameState[10] != null) {
                ((TextBox) gameState[10]).draw(g);
            }
        }
    }

    /**
     * Ignores keys while a transition is running. The current widget always gets the key first,
     * and then the scene reacts. Scene 15 and the game scenes pass the key to Game along with the
     * mapped key.
     */
    public static final void handleSceneKey(Object[] scenes, int keyCode, int type) {
        if (sceneStage != 0 && sceneStage != 5) {
            return;
        }

        if (scenes[18] != null) {
            ((TextBox) scenes[18]).onKey(keyCode, type);
        }

        if (scenes[16] != null) {
            Object[] game = (Object[]) scenes[16];
            int scene = currentSceneId;
            int key = mapKeyCode(keyCode);
            // A confirm is a press of 5 or FIRE, or a soft-key action (type 3) registered with
            // priority 0.
            boolean confirm = type == 0 && key == 53 || type == 3 && getSoftKeyPriority(keyCode) == 0;
            switch (scene) {
                case 0:
                    // Only presses count, and only when config slot 16 is set.
                    if (type == 0 && getConfigValue(16) != null) {
                        // ring buffer of the last keys, compared against the code sequence
                        if (game[7] == null) {
                            // Ring buffer: the key goes to slot count % 10, and the check reads
                            // slots count+1 to count+10 modulo 10, oldest first. After the tenth
                            // key (count 9), it compares slots 0 to 9 with the sequence in order.
                            game[7] = new int[cheatCode.length];
                        }

                        ((int[]) game[7])[((int[]) game[8])[1] % cheatCode.length] = key;
                        boolean mismatch = false;
                        for (int i = 0; i < cheatCode.length && !mismatch; i++) {
                            if (((int[]) game[7])[(((int[]) game[8])[1] + i + 1) % cheatCode.length] != cheatCode[i]) {
                                mismatch = true;
                            }
                        }

                        if (!mismatch) {
                            // A match sets testMode, which blocks saving, and shows a popup for 2000
                            // ms.
                            testMode = true;
                            // The popup takes three quarters of the screen size, less the bar
                            // height, and is centred. On a 176 px wide screen it is 132 px wide at
                            // x 22.
                            int width = instance.getWidth() - (instance.getWidth() >> 2);
                            int height = instance.getHeight() - (instance.getHeight() >> 2) - barHeight;
                            int x = instance.getWidth() - width >> 1;
                            int y = instance.getHeight() - height >> 1;
                            ((int[]) game[8])[2] = 2000;
                            game[10] = new TextBox();
                            ((TextBox) game[10]).init(1, 1, 3);
                            ((TextBox) game[10]).setItem(0, 1, readText(21), -1);
                            ((TextBox) game[10]).softKeys[0] = 1;
                            ((TextBox) game[10]).setStyle(4);
                            ((TextBox) game[10]).setBounds(x, y, width, height);
                        }

                        ((int[]) game[8])[1] = ((int[]) game[8])[1] + 1;
                    }
                    return;
                case 3:
                    // Moving up or down in the language list shows the highlighted language's
                    // label on action 0's soft key, both in the table and in whichever slot holds
                    // that action.
                    if (type == 0 && (key == 50 || key == 56)) {
                        int selected = ((TextBox) game[9]).selectedIndex;
                        String label = languageTexts[selected][1];
                        softKeyTable.put(new Integer(16777216), label);
                        if (leftActionId == 0) {
                            leftLabel = label;
                        }
                        if (rightActionId == 0) {
                            rightLabel = label;
                        }
                        return;
                    }
                    return;
                case 8:
                    if (confirm) {
                        ((boolean[]) game[11])[0] = true;
                        return;
                    }
                    return;
                case 9:
                case 10:
                case 11:
                case 16:
                case 19: {
                    // Left and right wrap the target page: with 3 pages, pressing left at index 0
                    // goes to 2. handleInput switches pages on the next frame.
                    if (Carousel.currentPage != null) {
                        if (Carousel.pages != null) {
                            int direction = 0;
                            if (type == 0) {
                                direction = mapKeyCode(keyCode);
                            }
                            if (Carousel.currentIndex >= 0) {
                                if (direction == 52) {
                                    if (--Carousel.targetIndex < 0) {
                                        Carousel.targetIndex = Carousel.pages.length - 1;
                                    }
                                } else if (direction == 54 && ++Carousel.targetIndex > Carousel.pages.length - 1) {
                                    Carousel.targetIndex = 0;
                                }
                            }
                        }
                        Carousel.currentPage.onKey(keyCode, type);
                    }
                    return;
                }
                case 12:
                case 13:
                case 14:
                case 17:
                case 18: {
                    NavigationMenu menu;
                    // Keys are ignored while the menu is hidden or busy.
                    if ((menu = (NavigationMenu) game[1]).visible && !menu.busy) {
                        if (menu.widget != null) {
                            menu.widget.onKey(keyCode, type);
                        }
                        return;
                    }
                    return;
                }
                // Scene 15 leaves the switch so the key goes to Game below.
                case 15:
                    break;
                case 20:
                case 21:
                case 22:
                case 25:
                case 26:
                case 27:
                case 28:
                    ((Game) game[4]).keyEvent(keyCode, type, key);
                    return;
                case 24:
                    if (confirm) {
                        ((boolean[]) game[11])[0] = true;
                        return;
                    }
                    return;
                default:
                    return;
            }

            ((Game) game[4]).keyEvent(keyCode, type, key);
        }
    }

    /**
     * Flag 4 forces every widget of the target group to be rebuilt, and with no pending target the
     * current scene is reloaded. Scene 3 saves its selection and unloads at once. Other scenes
     * restart only a transition already under way; when idle, updateScenes picks up the pending
     * target.
     */
    private static void startTransition(Object[] scenes) {
        ((boolean[]) scenes[17])[4] = true;
        if (((int[]) scenes[14])[0] == -1) {
            ((int[]) scenes[14])[0] = currentSceneId;
        }

        if (currentSceneId == 3) {
            if (scenes[18] != null) {
                ((boolean[]) scenes[17])[5] = true;
                ((int[]) scenes[14])[13] = ((TextBox) scenes[18]).selectedIndex;
            }

            unloadScene(scenes);
            ((boolean[]) scenes[17])[4] = true;
        } else if (sceneStage == 0) {
            return;
        }

        // Restarts from stage 1 so the unload and load run again from the beginning.
        sceneStage = 1;
        prepareTransition(scenes);
    }

    public static final void requestTransition(Object[] scenes) {
        startTransition(scenes);
    }

    /**
     * During loading the transition is restarted, and the preloader is reset for scene 2.
     * Otherwise flag 1 tells handleInput about the interrupt, the widget animation restarts, and
     * lastSoundId -1 makes the next music update start playback. The game is paused.
     */
    public static final void onInterrupt(Object[] scenes) {
        if (isTransitioning()) {
            startTransition(scenes);
            if (currentSceneId == 2) {
                Preloader.reset();
            }
        } else {
            if (scenes[18] != null) {
                ((TextBox) scenes[18]).animationTime = 0;
            }

            ((boolean[]) ((Object[]) scenes[16])[11])[1] = true;
            lastSoundId = -1;
            Game.pause();
        }
    }

    /**
     * Sets flag 7, so the next handleInput returns 0 for that frame.
     */
    public static final void skipNextUpdate(Object[] scenes) {
        ((boolean[]) ((Object[]) scenes[16])[11])[7] = true;
    }

    /**
     * With flag 4, every widget is disposed. Then, if the current and target groups differ and
     * neither is group 1, every loaded group other than the target is released. Group 0 drops the
     * bitmap font, group 4 drops the animation and wrapped text, and each released group's widgets
     * are disposed. A scene without a group loses only its own widget.
     */
    private static void unloadScene(Object[] scenes) {
        if (((boolean[]) scenes[17])[4]) {
            ((boolean[]) scenes[17])[4] = false;
            int index = ((int[]) scenes[14])[1];
            while (--index >= 0) {
                disposeWidget(scenes, index);
            }
            scenes[18] = null;
        }

        byte targetGroup = ((byte[]) scenes[3])[((int[]) scenes[14])[0]];
        byte currentGroup;
        if ((currentGroup = currentSceneId != -1 ? ((byte[]) scenes[3])[currentSceneId] : (byte) -1) != -1) {
            if (currentGroup != targetGroup && !isCommonGroup(currentGroup, targetGroup)) {
                int group = ((boolean[]) scenes[11]).length;
                while (--group >= 0) {
                    if (((boolean[]) scenes[11])[group] && group != targetGroup) {
                        Object[] game = (Object[]) scenes[16];
                        switch (group) {
                            case 0:
                                game[3] = null;
                                ((boolean[]) game[11])[8] = false;
                                break;
                            case 4:
                                ((FrameAnimation) game[6]).release();
                                game[6] = null;
                                game[5] = null;
                                break;
                            default:
                                break;
                        }

                        int index = ((byte[]) scenes[3]).length;
                        while (--index >= 0) {
                            if (((byte[]) scenes[3])[index] == group && isSceneIndexValid(scenes, index)) {
                                disposeWidget(scenes, index);
                            }
                        }
                        ((boolean[]) scenes[11])[group] = false;
                    }
                }
            }
        } else if (isSceneIndexValid(scenes, currentSceneId)) {
            disposeWidget(scenes, currentSceneId);
        }

        // The current widget, routes and soft keys are cleared whatever was released.
        scenes[18] = null;
        scenes[12] = null;
        scenes[13] = null;
        resetSoftKeys();
    }

    /**
     * Runs stages from sceneStage upward: 1 unloads, 4 enters the target, and 5 ends at stage 0.
     * The loop stops at stage 3 only when load steps remain, so a scene with nothing to load is
     * entered in the same call. Resuming from 3 goes straight to entry.
     */
    private static void advanceTransition(Object[] scenes) {
        int stage = sceneStage;
        boolean stop;
        do {
            switch (stage) {
                case 1:
                    if (currentSceneId != -1) {
                        unloadScene(scenes);
                    }
                    break;
                case 4: {
                    byte group;
                    // The target's group is marked loaded so that unloadScene can release it
                    // later.
                    if ((group = ((byte[]) scenes[3])[((int[]) scenes[14])[0]]) != -1) {
                        ((boolean[]) scenes[11])[group] = true;
                    }

                    onSceneChange(((int[]) scenes[14])[0], false);
                    int previousScene = currentSceneId;
                    currentSceneId = ((int[]) scenes[14])[0];
                    ((int[]) scenes[14])[0] = -1;
                    // The back-stack is cut at the newest entry equal to the new scene, so coming
                    // back to an earlier scene forgets everything pushed after it.
                    int depth = ((int[]) scenes[14])[6];
                    while (--depth >= 0) {
                        if (((short[]) scenes[9])[depth] == currentSceneId) {
                            ((int[]) scenes[14])[6] = depth;
                            break;
                        }
                    }

                    int scene = currentSceneId;
                    if (isSceneIndexValid(scenes, scene)) {
                        scenes[18] = ((TextBox[]) scenes[5])[scene];
                        // A fresh entry starts at the first item; a return restores the stored
                        // selection.
                        if (((boolean[]) scenes[17])[0]) {
                            ((TextBox) scenes[18]).setSelection(0);
                        } else {
                            ((TextBox) scenes[18]).setSelection(((byte[]) scenes[4])[currentSceneId] & 0xff);
                        }

                        applyWidgetOptions((Object[]) scenes[16], scene, (TextBox) scenes[18], 2);
                        ((TextBox) scenes[18]).reset();
                        applyWidgetOptions((Object[]) scenes[16], scene, (TextBox) scenes[18], 3);
                        ((boolean[]) scenes[17])[1] = isSceneAllowed(scene);
                    } else if (scene >= ((int[]) scenes[14])[2] && scene < ((int[]) scenes[14])[2] + ((int[]) scenes[14])[3]) {
                        // Menu scenes take their route list from scenes[0].
                        scenes[12] = ((int[][]) scenes[0])[scene - ((int[]) scenes[14])[2]];
                        ((boolean[]) scenes[17])[1] = isSceneAllowed(scene);
                    } else {
                        setSceneRoutes(scenes, scene);
                    }

                    Object[] game = (Object[]) scenes[16];
                    TextBox widget = (TextBox) scenes[18];
                    switch (currentSceneId) {
                        case 0:
                            inGameScene = false;
                            // Returning to scene 0 from scene 11 selects item 6. Otherwise a
                            // selection stored in game slot 8 [3] is used once.
                            if (previousScene == 11) {
                                widget.setSelection(6);
                                break;
                            }
                            if (((int[]) game[8])[3] != -1) {
                                widget.setSelection(((int[]) game[8])[3]);
                                ((int[]) game[8])[3] = -1;
                            }
                            break;
                        case 1:
                        case 5:
                            inGameScene = false;
                            break;
                        case 15:
                            if (Game.isPaused()) {
                                Game.unpause();
                            }
                            ((Game) game[4]).enter();
                            inGameScene = true;
                            break;
                        case 23:
                            AppContext.midlet.quitRequested = true;
                            break;
                        case 25:
                            ((Game) game[4]).openMenu(((boolean[]) game[11])[5]);
                            break;
                        case 26:
                            ((Game) game[4]).openSummary();
                            break;
                        case 27:
                            ((Game) game[4]).openPause();
                            break;
                        case 28:
                            ((Game) game[4]).openResults();
                            break;
                        default:
                            break;
                    }

                    // Leaving scene 1 saves the settings.
                    if (previousScene == 1) {
                        saveSettings(game);
                    }

                    ((int[]) game[8])[0] = previousScene;
                    stateId = currentSceneId;
                    game[9] = widget;
                    // Music is updated unless the scene-11 link was opened.
                    if (!((boolean[]) game[11])[2] || previousScene != 11) {
                        updateSoftKeys(game);
                    }

                    // A zero-delta handleInput runs the new scene's immediate checks; its action
                    // is discarded.
                    handleInput((Object[]) scenes[16], currentSceneId, 0);
                    break;
                }
                case 5:
                    sceneStage = 0;
                    return;
                default:
                    break;
            }

            stage++;
            // stage 3 loads resources only when there is something to load
            if (stage == 3) {
                stop = ((int[]) scenes[14])[7] > 0;
            } else {
                stop = false;
            }
        } while (!stop);

        // Entering stage 3 notifies the scene change, resets the step counter and animation pass,
        // and clears the soft keys for the loading screen.
        switch (stage) {
            case 3:
                onSceneChange(((int[]) scenes[14])[0], true);
                ((int[]) scenes[14])[8] = 0;
                ((boolean[]) scenes[17])[2] = false;
                resetSoftKeys();
                break;
            default:
                break;
        }

        sceneStage = stage;
    }

    /**
     * Resolves branch scenes, works out what the target needs loaded and how many steps that
     * takes, then calls advanceTransition. currentSceneId is saved in [12] because branch
     * resolution moves it.
     */
    private static void prepareTransition(Object[] scenes) {
        ((int[]) scenes[14])[12] = currentSceneId;
        // resolve conditional branch scenes until a real target is reached
        while (true) {
            int target = ((int[]) scenes[14])[0];
            int branchStart = ((int[]) scenes[14])[2] + ((int[]) scenes[14])[3];
            // Stops when the target is not a branch id.
            if (!(target >= branchStart && target < branchStart + ((int[]) scenes[14])[5])) {
                break;
            }

            currentSceneId = ((int[]) scenes[14])[0];
            setSceneRoutes(scenes, ((int[]) scenes[14])[0]);
            int branch = ((int[]) scenes[14])[0];
            Object[] game = (Object[]) scenes[16];
            boolean condition;
            // Branch 29 is true while no language is chosen, 30 follows game flag 6, 31 is always
            // true, and 33 and 34 ask the menu screen. The others are false.
            switch (branch) {
                case 29:
                    condition = selectedLanguage == -1;
                    break;
                case 30:
                    condition = ((boolean[]) game[11])[6];
                    break;
                case 31:
                    condition = true;
                    break;
                case 32:
                    condition = false;
                    break;
                case 33:
                    condition = ((NavigationMenu) game[1]).check(3);
                    break;
                case 34:
                    condition = ((NavigationMenu) game[1]).check(5);
                    break;
                case 35:
                    condition = false;
                    break;
                case 36:
                    condition = false;
                    break;
                default:
                    condition = false;
                    break;
            }

            if (condition) {
                // applyTransition runs the chosen route action, which sets the pending target from
                // scenes[7]. Because setSceneRoutes disabled pushing, the branch never enters the
                // back-stack.
                applyTransition(scenes, ((int[]) scenes[13])[0]);
                continue;
            }

            applyTransition(scenes, ((int[]) scenes[13])[1]);
        }

        currentSceneId = ((int[]) scenes[14])[12];
        ((int[]) scenes[14])[9] = 0;
        byte targetGroup = ((byte[]) scenes[3])[((int[]) scenes[14])[0]];
        byte currentGroup = -1;
        // A forced reload (flag 4) treats the current group as none, so the target group's steps
        // are counted again.
        if (!((boolean[]) scenes[17])[4] && currentSceneId != -1) {
            currentGroup = ((byte[]) scenes[3])[currentSceneId];
        }

        if (targetGroup != -1 && targetGroup != currentGroup) {
            if (!isCommonGroup(targetGroup, currentGroup)) {
                Object[] game = (Object[]) scenes[16];
                int steps;
                // Group steps: group 0 needs one if the bitmap font is not built. Group 2 stops
                // music, clears the saved game unless it is kept, and needs Game's load steps when
                // no game is running. Group 3 needs three, and group 4 three plus Game's extra
                // steps. Others need none.
                switch (targetGroup) {
                    case 0:
                        if (!((boolean[]) game[11])[8]) {
                            steps = 1;
                            break;
                        }
                    default:
                        steps = 0;
                        break;
                    case 2: {
                        gameLoadPending = true;
                        stopCurrentSound();
                        lastSoundId = -1;
                        int count = 0;
                        if (!savedGameKept) {
                            Game.clearSavedGame();
                        }
                        if (!Game.isInProgress()) {
                            ((Game) game[4]).prepareLoad();
                            count = 0 + Game.getLoadSteps();
                        }
                        steps = count;
                        break;
                    }
                    case 3:
                        steps = 3;
                        break;
                    case 4:
                        steps = 3 + Game.getExtraSteps();
                        break;
                }
                ((int[]) scenes[14])[9] = steps;
            }

            Vector pending = new Vector();
            // Lists each widget scene of the target group that is not built, or all of them on a
            // forced reload. Scene 4 is left out when there is only one language.
            for (int i = 0; i < ((byte[]) scenes[3]).length; i++) {
                if (((byte[]) scenes[3])[i] == targetGroup && isSceneIndexValid(scenes, i)
                        && (((TextBox[]) scenes[5])[i] == null || ((boolean[]) scenes[17])[4])) {
                    boolean needed;
                    switch (i) {
                        case 4:
                            if (languageTexts.length == 1) {
                                needed = false;
                                break;
                            }
                        default:
                            needed = true;
                            break;
                    }
                    if (needed) {
                        pending.addElement(new Short((short) i));
                    }
                }
            }

            int size = pending.size();
            scenes[10] = new short[size];
            for (int i = 0; i < size; i++) {
                ((short[]) scenes[10])[i] = ((Short) pending.elementAt(i)).shortValue();
            }
        } else {
            // Staying in the same group builds only the target's widget, if it is not built yet.
            int target = ((int[]) scenes[14])[0];
            if (isSceneIndexValid(scenes, target) && ((TextBox[]) scenes[5])[target] == null) {
                scenes[10] = new short[]{(short) target};
            } else {
                scenes[10] = new short[0];
            }
        }

        int nextScene = ((int[]) scenes[14])[0];
        int extraSteps;
        // Scenes 9, 10, 11, 14 and 22 reserve 100 extra steps.
        switch (nextScene) {
            case 9:
            case 10:
            case 11:
            case 14:
            case 22:
                extraSteps = 100;
                break;
            default:
                extraSteps = 0;
                break;
        }

        ((int[]) scenes[14])[10] = extraSteps;
        ((int[]) scenes[14])[7] = ((int[]) scenes[14])[9] + ((int[]) scenes[14])[10] + ((short[]) scenes[10]).length;
        int scene;
        // The total step count is group + extra + widgets. The weight is the share of the progress
        // bar left for the animation pass: 50 for scene 8, 35 for scene 15 and 75 otherwise.
        int progressWeight = (scene = ((int[]) scenes[14])[0]) == 8 ? 50 : scene == 15 ? 35 : 75;
        ((int[]) scenes[14])[11] = progressWeight;
        advanceTransition(scenes);
    }

    /**
     * 255 encodes "none" and is returned as -1.
     */
    private static int readOptionalByte(DataStream stream) {
        int value;
        if ((value = stream.readUnsignedByte()) == 255) {
            return -1;
        }

        return value;
    }

    /**
     * Returns -1 outside loading and 100 during the final wait. The first pass fills 0 to 100
     * minus the weight, and the animation pass fills the rest. With weight 75, step 10 of 20 shows
     * 12, and animation step 4 of 8 shows 25 + 37 = 62.
     */
    public static final int getLoadProgress(Object[] scenes) {
        int progress = -1;
        if (sceneStage == 3) {
            if (((boolean[]) scenes[17])[3]) {
                return 100;
            }

            int loadShare = 100 - ((int[]) scenes[14])[11];
            if (((boolean[]) scenes[17])[2]) {
                progress = loadShare + ((int[]) scenes[14])[8] * ((int[]) scenes[14])[11] / ((int[]) scenes[14])[7];
            } else {
                progress = ((int[]) scenes[14])[8] * loadShare / ((int[]) scenes[14])[7];
            }
        }

        return progress;
    }

    public static boolean isTouchEnabled() {
        return instance.hasPointerEvents();
    }

    /** A soft-key action registered with priority 0 confirms, as handleSceneKey reads it. */
    public static boolean isConfirmAction(int actionId) {
        return getSoftKeyPriority(actionId) == 0;
    }

    /** The frame clock starts again: the time spent so far does not count as a frame. */
    public static void resetTimer() {
        AppContext.sceneChanged();
    }
}
