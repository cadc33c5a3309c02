import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** "Yes" at the sound question turns the sound on; the settings' sound option turns it off. */
public class SoundTest extends PhoneCase {
    @Test
    public void soundChoiceAndSettingsToggle() throws Exception {
        phone.firstStartToMainMenu();
        // Yes at the sound question leaves musicState at 3; the settings' sound option must bring
        // it to 0.
        assertEquals(3, phone.get("MainGameCanvas", "musicState", null));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(1);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("MainGameCanvas", "musicState", null));
    }
}
