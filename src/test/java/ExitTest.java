/*
 * Starts the emulated phone to the main menu, picks the entry reached with UP and FIRE, and checks
 * the MIDlet has ended.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the main menu ends the MIDlet. */
public class ExitTest extends PhoneCase {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.firstStartToMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor(23);
        // 300 ms lets the MIDlet's end take effect.
        Thread.sleep(300);
        assertNotSame(phone.midlet(), MIDletBridge.getCurrentMIDlet());
        assertNull(phone.get("AppContext", "loop", phone.midlet()));
    }
}
