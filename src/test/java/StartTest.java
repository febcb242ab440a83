/*
 * Checks that the logos and title lead to the menu, that the version is 1.0.0, the backlight level
 * reaches 100, the menu has six entries and UP and DOWN move the selection, and that the right
 * soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosAndTitleLeadToTheMenu() throws Exception {
        Phone.toMenu();
        assertEquals("1.0.0", GameCanvas.appVersion);
        Phone.waitFor(() -> DeviceControl.lights == 100);
        assertEquals(6, GameCanvas.textCount(1));
        Phone.keys(Phone.DOWN, Phone.DOWN);
        Phone.waitFor(() -> GameCanvas.menuSel == 2);
        Phone.press(Phone.UP);
        Phone.waitFor(() -> GameCanvas.menuSel == 1);
    }

    @Test
    public void rightSoftKeyOnTheMenuEndsTheMidlet() throws Exception {
        Phone.toMenu();
        assertTrue(Phone.running());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> !Phone.running());
        assertFalse(Phone.running());
    }
}
