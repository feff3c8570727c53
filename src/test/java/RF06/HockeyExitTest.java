package RF06;

import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import org.junit.Test;

/** Exit from the hockey demo's main menu back to the launcher, in its own run of the MIDlet. */
public class HockeyExitTest {
    @Test
    public void menuExitReturnsToTheLauncher() throws Exception {
        HockeyTest.toMainMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        HockeyTest.expect("exit question", 2, 124);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Object midlet = Phone.field(Phone.cls("SellaNia.GloftJ071"), "instance");
        assertTrue("back in the launcher", Phone.waitFor(10000, () -> Phone.field(midlet, "rfScreen") == null));
    }
}
