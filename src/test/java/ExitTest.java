import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the main menu ends the MIDlet. */
public class ExitTest {
    private final Phone phone = Phone.fresh();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.firstStartToMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor(23);
        Thread.sleep(300);
        assertNotSame(phone.midlet(), MIDletBridge.getCurrentMIDlet());
        assertNull(phone.get("AppContext", "loop", phone.midlet()));
    }
}
