/*
 * Walks the emulated phone's menus with key presses, waiting for each screen state, to choose the
 * second language.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Choosing the second language in the settings switches the texts and saves the choice. */
public class LanguageTest extends PhoneCase {
    @Test
    public void settingsChangeTheLanguage() throws Exception {
        phone.firstStartToMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(4);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(1);
        assertEquals("Spielen", phone.call("MainGameCanvas", "readText", 131073));
        // Text 131073 now reads in German, and the first byte of the settings record holds the
        // saved choice, 1.
        assertEquals(1, ((byte[]) phone.call("MainGameCanvas", "loadStreamBytes", "settings"))[0]);
    }
}
