/*
 * Writes a descriptor with a links property, starts the phone with it and checks the more-games
 * screen.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** With links configured (DCHOC-5), the main menu opens one more-games page per link. */
public class MoreGamesTest extends PhoneCase {
    @Test
    public void linksOpenTheMoreGamesPages() throws Exception {
        File jad = new File("target/links.jad");
        FileWriter out = new FileWriter(jad);
        out.write("DCHOC-5: http://example.com/a!.!none!.!http://example.com/b\n");
        out.close();
        phone.firstStartToMainMenu("--propertiesjad", jad.getPath());
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(11);
        // The property's three entries, split by !.!, one of them none, give two pages; the right
        // soft key then leads to state 0 with item 6 selected.
        assertEquals(2, phone.get("Carousel", "pageCount", null));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(0);
        assertEquals(6, phone.selected());
    }
}
