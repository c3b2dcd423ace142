/*
 * Chooses Exit on the main menu and checks that MicroEmulator holds a context for the MIDlet
 * before, and none after.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        WDGMIDlet midlet = Phone.start();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Phone.select((List) Phone.current(), "Exit");
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
