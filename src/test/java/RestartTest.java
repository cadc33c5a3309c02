import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language chosen at the first start is kept (RMS "trs"): a restart skips the language list. */
public class RestartTest extends PhoneCase {
    @Test
    public void languageIsKeptAfterARestart() throws Exception {
        phone.start();
        phone.waitFor(3);
        // DOWN then FIRE picks the second language, whose text must show again after the restart.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(2);
        phone.stop();
        phone.start();
        phone.waitFor(2);
        assertEquals("Ton einschalten?", phone.call("MainGameCanvas", "readText", 131084));
    }
}
