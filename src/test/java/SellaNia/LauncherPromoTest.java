/*
 * Answers the launcher's sound prompt no, opens the last slide's promo menu, and presses select on
 * its page once the menu is initialized. It passes when the runner is gone and the emulator's own
 * launcher is up, with no download error printed.
 */
package SellaNia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Select on a promo page with a download URL asks the platform for it, then the MIDlet ends. */
public class LauncherPromoTest {
    @Test
    public void selectOnAPromoPageOpensItsUrl() throws Exception {
        Phone.start();
        // A one-element array lets the polling lambda keep the runner it fetched, since captured
        // locals cannot be reassigned.
        Object[] runner = new Object[1];
        assertTrue(Phone.waitFor(30000, () -> Phone.intField(runner[0] = Phone.field(Phone.midlet, "runner"), "state") == 0));
        Phone.key(Phone.RSK);
        assertTrue(Phone.waitFor(30000, () -> Phone.intField(runner[0], "state") == 18));
        // LEFT on the game list opens its last slide, and FIRE there opens the promo menu.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> (Boolean) Phone.field(Phone.field(runner[0], "menu"), "initialized")));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> Phone.field(Phone.midlet, "runner") == null
                && Phone.field(Class.forName("org.microemu.app.Common"), "launcher") != null));
        assertFalse(Phone.output().contains("Cannot start download"));
    }
}
