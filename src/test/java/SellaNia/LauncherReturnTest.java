/*
 * Launches title 3 from the game list through its slides and transition screen; that title hands
 * control straight back, so the launcher shows its store screen. From there, continue and select
 * must send the platform to the JAD's store URL and end the MIDlet.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Launching title 3, whose controller hands back at once, then its store screen. */
public class LauncherReturnTest {
    /**
     * The runner is looked up again on each read, since the MIDlet replaces it with null when it
     * ends.
     */
    static int get(String field) throws Exception {
        return Phone.intField(Phone.field(Phone.midlet, "runner"), field);
    }

    static void expect(String what, int state) throws Exception {
        assertTrue(what, Phone.waitFor(30000, () -> get("state") == state));
    }

    @Test
    public void titleThreeReturnsToItsStoreScreen() throws Exception {
        Phone.start();
        expect("sound prompt", 0);
        Phone.key(Phone.RSK);
        expect("game list", 18);
        // UP on the first entry of the four-entry list wraps to index 3.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        expect("slides", 2);
        Phone.key(Phone.FIRE);
        expect("transition screen", 7);
        Phone.key(Phone.FIRE);
        expect("store screen of the returned game", 3);
        assertEquals(3, get("menuIndex"));
        Thread.sleep(6000);
        // LSK opens the continue/exit menu, state 11, and FIRE on its first item returns to the
        // store screen.
        Phone.key(Phone.LSK);
        expect("continue/exit menu", 11);
        Phone.key(Phone.FIRE);
        expect("continue", 3);
        Phone.key(Phone.FIRE);
        assertTrue("store URL from the JAD", Phone.waitFor(5000,
                () -> Phone.output().contains("Browsing: http://localhost/ASP3")));
        assertTrue("then the MIDlet ends", Phone.waitFor(5000,
                () -> Phone.field(Class.forName("org.microemu.app.Common"), "launcher") != null));
    }
}
