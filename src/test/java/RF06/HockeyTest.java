package RF06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hockey demo, title 0 of the launcher, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HockeyTest {
    static Class<?> canvas() throws Exception {
        return Phone.cls("RF06.GameCanvas");
    }

    static int get(String field) throws Exception {
        return Phone.intField(canvas(), field);
    }

    static boolean on(int screen, int screen2) throws Exception {
        return get("screenState") == screen && (screen2 < 0 || get("screenState2") == screen2);
    }

    static void expect(String what, int screen, int screen2) throws Exception {
        assertTrue(what, Phone.waitFor(30000, () -> on(screen, screen2)));
    }

    /** From the launcher's game list through the loading and the intro into the main menu. */
    static void toMainMenu() throws Exception {
        Object midlet = Phone.start();
        assertTrue(Phone.waitFor(20000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 0));
        Phone.key(Phone.LSK);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 5));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 18));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        expect("intro after loading", 8, -1);
        assertTrue("loading overlay finished", Phone.waitFor(5000, () -> (Boolean) Phone.field(Phone.cls("SellaNia.GloftJ071"), "restarting")));
        assertEquals("strings of o.bin", 350, ((String[]) Phone.field(canvas(), "strings")).length);
        assertTrue(Phone.waitFor(20000, () -> get("frameCounter") > 92));
        Phone.key(Phone.FIRE);
        expect("main menu", 2, 101);
    }

    @Test
    public void a_startLoadsShowsTheSplashAndTheMainMenu() throws Exception {
        toMainMenu();
    }

    @Test
    public void b_infoTextAndBack() throws Exception {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("info text", 2, 119);
        Phone.key(Phone.RSK);
        expect("main menu", 2, 101);
        Phone.key(Phone.UP);
    }

    @Test
    public void c_quickMatchGoesThroughTheKitChoiceIntoPlay() throws Exception {
        Phone.key(Phone.FIRE);
        expect("kit choice", 2, 104);
        Phone.key(Phone.FIRE);
        expect("match", 4, -1);
        assertEquals("no tutorial", 0, get("playerCount"));
        long t = ((Number) Phone.field(canvas(), "elapsedTime")).longValue();
        assertTrue("frames run", Phone.waitFor(5000, () -> ((Number) Phone.field(canvas(), "elapsedTime")).longValue() > t + 10));
    }

    @Test
    public void d_sixtySecondsOfPlayEndTheDemo() throws Exception {
        Object midlet = Phone.field(Phone.cls("SellaNia.GloftJ071"), "instance");
        assertTrue("back in the launcher", Phone.waitFor(75000, () -> Phone.field(midlet, "rfScreen") == null));
        assertTrue("demo limit reached", ((Number) Phone.field(canvas(), "pauseElapsed")).longValue() > 60000L);
        assertTrue("launcher on title 0", Phone.waitFor(10000, () -> Phone.intField(Phone.field(midlet, "runner"), "menuIndex") == 0));
    }
}
