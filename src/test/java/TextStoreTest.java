/*
 * Reads texts through TextStore and DCmDollars and uses assertSame to show when a cached String
 * instance is handed back and when the text is read anew. Switching the language changes nothing
 * until the cache is reloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The text cache over the built text files (data/text/game.txt). */
public class TextStoreTest {
    /** Text 1.14 and text 1.14 + 673 fall in the same bucket. */
    private static final int TITLE = 65550;
    private static final int SAME_BUCKET = TITLE + 673;

    @Before
    public void emptyCache() throws Exception {
        // The device starts before any text is read. Language 0 and initStore give every test an
        // empty cache in English.
        DrawDevice.start();
        MainGameCanvas.setLanguageIndex(0);
        TextStore.initStore();
    }

    @After
    public void english() {
        // Language 0 is restored and the cache cleared, so that texts read in language 1 do not
        // reach the next test.
        MainGameCanvas.setLanguageIndex(0);
        TextStore.clearStore(true);
    }

    @Test
    public void aTextIsReadOnceAndKeptBesideOthersOfItsBucket() {
        String title = TextStore.getText(TITLE);
        assertEquals("Achievements", title);
        String other = TextStore.getText(SAME_BUCKET);
        assertSame(title, TextStore.getText(TITLE));
        assertSame(other, TextStore.getText(SAME_BUCKET));
        // A cached text stays in the language it was read in until the cache is cleared.
        MainGameCanvas.setLanguageIndex(1);
        // After the switch to language 1, getString still returns the English instance. Only
        // reloadTexts drops it, so the next read gives "Erfolge".
        assertSame(title, DCmDollars.getString(TITLE));
        DCmDollars.reloadTexts(true);
        assertEquals("Erfolge", DCmDollars.getString(TITLE));
    }

    @Test
    public void aRemovedTextIsReadAgain() {
        String reward = TextStore.getText(65551);
        TextStore.removeText(65551, true);
        String again = TextStore.getText(65551);
        assertEquals(reward, again);
        // The text is equal but is a new instance, which shows removeText made it read from the
        // file again.
        assertNotSame(reward, again);
    }

    @Test
    public void reservedIdsGiveNoTextOrAnEmptyOne() {
        // -1 gives null both ways, while -2 gives the empty string from DCmDollars.
        assertNull(TextStore.getText(-1));
        assertNull(DCmDollars.getString(-1));
        assertEquals("", DCmDollars.getString(-2));
    }
}
