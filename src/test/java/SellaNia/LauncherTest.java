/*
 * Goes through the launcher's menus in one run of the MIDlet: JUnit takes the tests in name order,
 * and each starts on the state the one before left, mostly the game list (18). The helpers look up
 * the runner anew on each call, since g ends the MIDlet and clears it.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The launcher's menus, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
    /**
     * Becomes null once the MIDlet has stopped, which test g waits for.
     */
    static Object runner() throws Exception {
        return Phone.field(Phone.midlet, "runner");
    }

    static int get(String field) throws Exception {
        return Phone.intField(runner(), field);
    }

    static boolean inState(int state) throws Exception {
        return get("state") == state;
    }

    static void expect(String what, int state) throws Exception {
        assertTrue(what, Phone.waitFor(30000, () -> inState(state)));
    }

    @Test
    public void a_startReachesTheGameList() throws Exception {
        Phone.start();
        expect("sound prompt", 0);
        Phone.key(Phone.LSK);
        expect("splash", 5);
        Phone.key(Phone.FIRE);
        expect("game list", 18);
        assertTrue("the sound answer is the games' switch", (Boolean) Phone.field(Phone.cls("SellaNia.GloftJ071"), "soundEnabled"));
    }

    @Test
    public void b_listWrapsAndTakesQuickTaps() throws Exception {
        // From index 0, UP wraps to 3, and two DOWN presses go 3, 0, 1.
        Phone.key(Phone.UP);
        assertEquals(3, get("selectedIndex"));
        Phone.key(Phone.DOWN, 10);
        Phone.key(Phone.DOWN, 10);
        assertEquals(1, get("selectedIndex"));
        // A second tap before the frame after the one that took the first.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release are sent straight to the display without waiting for a frame, so two
        // taps can fall between frames; each must still move the selection by one.
        display.keyPressed(Phone.DOWN);
        display.keyReleased(Phone.DOWN);
        assertTrue(Phone.waitFor(1000, () -> get("selectedIndex") == 2));
        display.keyPressed(Phone.DOWN);
        display.keyReleased(Phone.DOWN);
        assertTrue("the second tap moves on", Phone.waitFor(1000, () -> get("selectedIndex") == 3));
    }

    @Test
    public void c_slidesAndTransition() throws Exception {
        // FIRE on entry 3 opens that title's slides; RIGHT goes to slide 4, and two LEFTs go back
        // to 2.
        Phone.key(Phone.FIRE);
        expect("slides of title 3", 2);
        assertEquals(3, get("menuIndex"));
        Phone.key(Phone.LSK);
        expect("options", 10);
        assertEquals("first item highlighted", 0, get("selectedIndex"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("credits", 15);
        Phone.key(Phone.RSK);
        expect("back to the slides", 2);
        Phone.key(Phone.RIGHT);
        assertEquals("next slide", 4, get("menuIndex"));
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals("previous slide", 2, get("menuIndex"));
        Phone.key(Phone.FIRE);
        expect("transition screen of title 2", 7);
        Phone.key(Phone.LSK);
        expect("menu of the transition screen", 12);
        assertEquals("first item highlighted", 0, get("selectedIndex"));
        Phone.key(Phone.FIRE);
        expect("back to the transition screen", 7);
        Phone.key(Phone.RSK);
        expect("slides", 2);
        // Three LEFTs from slide 2 pass slides 1 and 0, then leave to the list.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        expect("before the first slide: the list", 18);
    }

    @Test
    public void d_optionsCreditsAndExitNo() throws Exception {
        Phone.key(Phone.LSK);
        expect("options", 10);
        assertEquals(0, get("selectedIndex"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("credits", 15);
        Phone.key(Phone.RSK);
        expect("back to the list", 18);
        // UP from the first options item wraps to the last one, exit; RSK answers no and leaves
        // that item selected, so DOWN wraps to item 0, which returns to the list.
        Phone.key(Phone.LSK);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        expect("exit prompt", 14);
        Phone.key(Phone.RSK);
        expect("no: back to the options", 10);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("options item 0: back to the list", 18);
    }

    @Test
    public void e_promoMenuPagesWrapAndClose() throws Exception {
        // LEFT on the list opens the last slide (4), whose FIRE opens the promo menu; pages are
        // compared only after the menu reports itself initialized.
        Phone.key(Phone.LEFT);
        expect("last slide", 2);
        assertEquals(4, get("menuIndex"));
        Phone.key(Phone.FIRE);
        expect("promo menu", 17);
        Object menu = Phone.field(runner(), "menu");
        assertTrue(Phone.waitFor(5000, () -> (Boolean) Phone.field(menu, "initialized")));
        int page = Phone.intField(menu, "currentGame");
        Phone.key(Phone.LEFT);
        assertTrue("left wraps", Phone.intField(menu, "currentGame") != page);
        Phone.key(Phone.RIGHT);
        assertEquals(page, Phone.intField(menu, "currentGame"));
        Phone.key(Phone.RSK);
        expect("closed to the list", 18);
    }

    @Test
    public void f_pauseAndResume() throws Exception {
        // As a phone does on a call: something else is shown, then the MIDlet is paused.
        Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().pauseApp();
        // The runner's paused flag must be set at once; after startApp it must clear and the
        // runner be shown again.
        assertTrue((Boolean) Phone.field(runner(), "paused"));
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Phone.waitFor(2000, () -> !(Boolean) Phone.field(runner(), "paused") && Phone.current() == runner()));
        int before = get("selectedIndex");
        Phone.key(Phone.DOWN);
        // Four entries wrap, so from 3 the expected index is 0.
        assertEquals("frames run again", (before + 1) % 4, get("selectedIndex"));
    }

    @Test
    public void g_exitYesEndsTheMidlet() throws Exception {
        // LSK on the exit prompt answers yes; the runner goes to null, and the emulator's launcher
        // appearing shows the MIDlet was destroyed.
        Phone.key(Phone.LSK);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        expect("exit prompt", 14);
        Phone.key(Phone.LSK);
        assertTrue("the runner is stopped", Phone.waitFor(5000, () -> runner() == null));
        assertTrue("notifyDestroyed: the emulator starts its own launcher", Phone.waitFor(5000,
                () -> Phone.field(Class.forName("org.microemu.app.Common"), "launcher") != null));
        assertFalse(Phone.output().contains("Exception"));
    }
}
