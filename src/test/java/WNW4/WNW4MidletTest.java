/*
 * Starts the midlet through the emulator bridge and checks that the app singleton becomes the
 * displayed screen, in state 20, with a ListScreen as its game container.
 */
package WNW4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ListScreen;
import unnamed.MidpTestSupport;

public class WNW4MidletTest {

    @Test
    public void startAppShowsTheHomeScreen() throws Exception {
        MidpTestSupport.init();
        WNW4Midlet midlet = new WNW4Midlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        WnwApp app = WnwApp.getInstance2();
        Display display = Display.getDisplay(midlet);
        // Polls up to 40 times at 50 ms, about two seconds, because the app may reach the display
        // after startApp returns.
        for (int i = 0; i < 40 && display.getCurrent() != app; i++) {
            Thread.sleep(50);
        }
        assertSame(app, display.getCurrent());
        assertEquals(20, app.getState());
        assertTrue(app.game instanceof ListScreen);
    }
}
