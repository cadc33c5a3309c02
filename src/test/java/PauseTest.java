import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The town opens paused; the pause key, play on, and leaving by the game menu saves the town. */
public class PauseTest extends PhoneCase {
    @Test
    public void thePauseMenuPlaysOnAndItsGameMenuLeavesTheTownSaved() throws Exception {
        phone.firstStartToMainMenu();
        // Starts the town, then the pause key and play on return to scene 27.
        phone.press(Phone.FIRE);
        phone.waitFor(27);
        phone.press(Phone.FIRE);
        phone.waitFor(15);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(27);
        // Four steps down reach the entry that leaves through the game menu, which leads to scene
        // 25.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(25);
        phone.press(Phone.FIRE);
        phone.waitFor(0);
        // The gamedata record shows the town was saved on leaving.
        assertNotNull(phone.call("MainGameCanvas", "loadStreamBytes", "gamedata"));
    }
}
