import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A first start runs through the language list, the sound question and the splash to the main menu. */
public class StartTest extends PhoneCase {
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        phone.start();
        // Each wait is for the next screen: 3 the language list, 2 the sound question, 8 and 24
        // the splash, 0 the menu.
        phone.waitFor(3);
        phone.press(Phone.FIRE);
        phone.waitFor(2);
        phone.press(Phone.FIRE);
        phone.waitFor(8);
        phone.waitFor(24);
        phone.press(Phone.FIRE);
        phone.waitFor(0);
        assertEquals("Play", phone.call("MainGameCanvas", "readText", 131073));
    }
}
