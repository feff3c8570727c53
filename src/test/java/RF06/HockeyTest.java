/*
 * Drives the hockey title from the launcher into its menus, a quick match, a shootout and the
 * demo's time limit, checking the game's class-level fields by reflection through the Phone
 * helpers. JUnit runs the tests in name order on one run of the MIDlet, so each test starts where
 * the one before left off: a reaches the main menu, b and c leave the cursor on its first entry, d
 * starts the match, and e to g keep playing. The mode that g's debug key sets is what h and z rely
 * on. The small readers and waiters here are also called from HockeyExitTest, which shares them on
 * its own run.
 */
package RF06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The hockey demo, title 0 of the launcher, in one run of the MIDlet with the sound answer "yes". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HockeyTest {
    /**
     * Fields are read from this class object, not from an instance; elsewhere they are set with a
     * null target, which shows they are static.
     */
    static Class<?> canvas() throws Exception {
        return Phone.cls("RF06.GameCanvas");
    }

    /**
     * Reads an int field of the canvas class by name; every screen and timer check in both hockey
     * tests goes through here.
     */
    static int get(String field) throws Exception {
        return Phone.intField(canvas(), field);
    }

    /**
     * Reads an int of the Team class, mostly phase: the messages here tie 0 to open play, 1 to a
     * goal shown, 2 to the kickoff, 8 to the shootout and 9 to the period's end.
     */
    static int team(String field) throws Exception {
        return Phone.intField(Phone.cls("RF06.Team"), field);
    }

    /**
     * Takes the homeTeam or awayTeam object from Team, then that object's score.
     */
    static int score(String side) throws Exception {
        return Phone.intField(Phone.field(Phone.cls("RF06.Team"), side), "score");
    }

    /**
     * screenState must match, and screenState2 only counts when screen2 is 0 or more, so on(4, -1)
     * holds in the match whatever its second state is, while on(2, 50) asks for the replay screen
     * exactly.
     */
    static boolean on(int screen, int screen2) throws Exception {
        return get("screenState") == screen && (screen2 < 0 || get("screenState2") == screen2);
    }

    /**
     * Polls on for up to 30 seconds and fails with the given text if the screen never comes.
     */
    static void expect(String what, int screen, int screen2) throws Exception {
        assertTrue(what, Phone.waitFor(30000, () -> on(screen, screen2)));
    }

    /** State of the music player (index 12): 400 is STARTED. */
    static int musicState() throws Exception {
        // Slot 12 is the same index that test a expects in currentPlayer when sound is on.
        return ((javax.microedition.media.Player) ((Object[]) Phone.field(canvas(), "players"))[12]).getState();
    }

    /** From the launcher's game list through the loading and the intro into the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        // The runner's states run 0, 5, 18 (sound prompt, splash, game list, as LauncherTest names
        // them); LSK answers the sound prompt yes and RSK no, which the last check reads back from
        // soundEnabled.
        Object midlet = Phone.start();
        assertTrue(Phone.waitFor(20000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 0));
        Phone.key(sound ? Phone.LSK : Phone.RSK);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 5));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 18));
        // These presses lead from the game list into the hockey title; expect then confirms that
        // screen 8, the intro, is reached.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        expect("intro after loading", 8, -1);
        assertTrue("loading overlay finished", Phone.waitFor(5000, () -> (Boolean) Phone.field(Phone.cls("SellaNia.GloftJ071"), "restarting")));
        assertEquals("strings of o.bin", 350, ((String[]) Phone.field(canvas(), "strings")).length);
        // The intro's frame counter must pass 92 before the key that leaves it for the main menu.
        assertTrue(Phone.waitFor(30000, () -> get("frameCounter") > 92));
        Phone.key(Phone.FIRE);
        expect("main menu", 2, 101);
        assertEquals("the launcher's sound answer", sound, Phone.field(canvas(), "soundEnabled"));
    }

    /** Quick match from the main menu, through the kit choice, into play after the kickoff. */
    static void quickMatch() throws Exception {
        // FIRE takes the main menu's current entry, the quick match; the two presses in the match
        // get past the intro page and the kickoff until phase 0.
        Phone.key(Phone.FIRE);
        expect("kit choice", 2, 104);
        Phone.key(Phone.FIRE);
        expect("match", 4, -1);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue("kickoff, then play", Phone.waitFor(30000, () -> team("phase") == 0));
    }

    /** Waits for open play; a replay opened by a goal in the meantime is left. */
    static void play() throws Exception {
        // Each poll that finds a replay presses LSK to leave it, so a goal scored while waiting
        // cannot stall the loop; it ends only once the match screen is shown in phase 0.
        assertTrue("play", Phone.waitFor(30000, () -> {
            if (on(2, 50)) {
                Phone.key(Phone.LSK);
            }
            return on(4, -1) && team("phase") == 0;
        }));
    }

    @Test
    public void a_startLoadsShowsTheSplashAndTheMainMenu() throws Exception {
        toMainMenu(true);
        // Index 12 is the music slot, and musicState must report it playing.
        assertEquals("music asked for", 12, get("currentPlayer"));
        assertEquals("music started", 400, musicState());
    }

    @Test
    public void b_infoTextAndBack() throws Exception {
        // DOWN then FIRE opens the info text, screen 119; the closing UP puts the cursor back on
        // the first entry for the next test.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("info text", 2, 119);
        Phone.key(Phone.RSK);
        expect("main menu", 2, 101);
        Phone.key(Phone.UP);
    }

    @Test
    public void c_cheatKeysOnTheMainMenu() throws Exception {
        // The code is 0, 4, 1, 7: after three keys the flag is still off, and the fourth turns it
        // on.
        Phone.key('0');
        Phone.key('4');
        Phone.key('1');
        assertFalse((Boolean) Phone.field(canvas(), "cheatEnabled"));
        Phone.key('7');
        assertTrue((Boolean) Phone.field(canvas(), "cheatEnabled"));
    }

    @Test
    public void d_kitChoiceKickoffAndTheClock() throws Exception {
        Phone.key(Phone.FIRE);
        expect("kit choice", 2, 104);
        // With both kits alike, the second team's cursor opens on kit 1 instead of 0, and RIGHT
        // moves it to 2.
        assertEquals("both kits alike: the second team takes its other kit", 1, get("cursorIndex"));
        Phone.key(Phone.RIGHT);
        assertEquals(2, get("cursorIndex"));
        assertEquals("the first team's other colours", 4, ((byte[]) Phone.field(canvas(), "paletteIndex"))[0]);
        Phone.key(Phone.FIRE);
        assertEquals("equal colours: the second team shown in grey", 8421504, get("highlightColor"));
        expect("match", 4, -1);
        assertEquals("no tutorial", 0, get("playerCount"));
        assertEquals("intro page", 101, team("phase"));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue("kickoff", Phone.waitFor(30000, () -> team("phase") == 2));
        assertTrue("play", Phone.waitFor(30000, () -> team("phase") == 0));
        // Game time in seconds: for example 2 minutes and alpha 10 give 130, so the wait needs
        // more than 145.
        int seconds = get("elapsedMinutes") * 60 + get("alpha");
        assertTrue("the clock runs", Phone.waitFor(30000, () -> get("elapsedMinutes") * 60 + get("alpha") > seconds + 15));
        assertTrue("and is drawn", Phone.waitFor(30000, () -> get("lastSecondsShown") > 0));
    }

    @Test
    public void e_pauseResumeAndTheQuitQuestion() throws Exception {
        play();
        Phone.key(Phone.LSK);
        expect("in-match menu", 2, 3);
        // elapsedTime is sampled around a 500 ms sleep; an equal value means no frame advanced it
        // while the menu was open.
        long frames = ((Number) Phone.field(canvas(), "elapsedTime")).longValue();
        Thread.sleep(500);
        assertEquals("the match stands still", frames, ((Number) Phone.field(canvas(), "elapsedTime")).longValue());
        Phone.key(Phone.FIRE);
        expect("resumed", 4, -1);
        play();
        Phone.key(Phone.LSK);
        expect("in-match menu", 2, 3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("quit question", 2, 124);
        assertEquals("the same question as the main menu's exit", 1, get("hasSavedGame"));
        // FIRE on the quit question answers no, back to the in-match menu, and RSK there resumes
        // the match.
        Phone.key(Phone.FIRE);
        expect("no: back to the in-match menu", 2, 3);
        Phone.key(Phone.RSK);
        expect("resumed", 4, -1);
    }

    @Test
    public void f_phoneCallPausesAndResumesTheMatch() throws Exception {
        play();
        // The canvas object is kept so the test can check that the same one comes back; a Form is
        // shown before pauseApp, as a phone would show a call.
        Object canvas = Phone.current();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("call"));
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().pauseApp();
        // Being paused makes the game open its in-match menu, so FIRE is what resumes play
        // afterwards.
        expect("hidden: in-match menu", 2, 3);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("shown again", Phone.waitFor(5000, () -> Phone.current() == canvas));
        Thread.sleep(500);
        Phone.key(Phone.FIRE);
        expect("resumed", 4, -1);
    }

    @Test
    public void g_debugKeysInTheMatch() throws Exception {
        play();
        // The star key opens the debug menu; its key 2 adds one goal to the home team only and
        // moves to phase 1, and its key 1 puts the match into mode 4, which test h expects.
        int home = score("homeTeam");
        int away = score("awayTeam");
        Phone.key('*');
        assertTrue("debug menu", (Boolean) Phone.field(canvas(), "debugMenuOpen"));
        Phone.key('2');
        assertEquals("goal for team 0", home + 1, score("homeTeam"));
        assertEquals(away, score("awayTeam"));
        assertEquals("goal shown", 1, team("phase"));
        assertTrue("restart from the centre", Phone.waitFor(30000, () -> team("phase") == 2));
        play();
        Phone.key('*');
        Phone.key('1');
        assertEquals("mode 4", 4, get("mode"));
        assertTrue("its clock from 15:00", get("elapsedMinutes") >= 15);
    }

    /**
     * Returns the shooter's index when its team's index equals side, and -1 otherwise, so a wait
     * on shooterSlot(0) == 10 fails while the other side's taker is up.
     */
    static int shooterSlot(int side) throws Exception {
        Object shooter = Phone.field(Phone.cls("RF06.Player2"), "shooter");
        return Phone.intField(Phone.field(shooter, "team"), "index") == side ? Phone.intField(shooter, "index") : -1;
    }

    @Test
    public void h_aTiedLastPeriodEndsInTheShootout() throws Exception {
        // The power cut left the last period (mode 4) running; its clock is put at 15 minutes (the
        // period takes a sixth of the match time), and the period ends at the next open play.
        assertEquals(4, get("mode"));
        // With levelDurationMillis at 5,400,000, for example, elapsedMillis becomes 900,000, that
        // is 15:00.
        canvas().getDeclaredField("elapsedMillis").setLong(null, get("levelDurationMillis") / 6L);
        assertTrue("period end", Phone.waitFor(30000, () -> {
            if (on(2, 50)) {
                Phone.key(Phone.LSK);
            }
            return team("phase") == 9;
        }));
        Object away = Phone.field(Phone.cls("RF06.Team"), "awayTeam");
        // The away score is set equal to the home score to make the tie; home is read after that,
        // so both rounds below compare against the same tied value.
        away.getClass().getField("score").setInt(away, score("homeTeam"));
        int home = score("homeTeam");
        assertTrue("the period's replay left", Phone.waitFor(30000, () -> {
            if (on(2, 50)) {
                Phone.key(Phone.LSK);
            }
            // team timer above 60 in the match screen marks the period's replay as left and play
            // going on.
            return on(4, -1) && team("timer") > 60;
        }));
        Phone.key(Phone.FIRE);
        assertTrue("a tie in the quick match's last period: shootout", Phone.waitFor(30000, () -> get("mode") == 99 && team("phase") == 8));
        assertEquals(0, team("shootoutRound"));
        assertTrue("the home taker on the spot (103936, 256)", Phone.waitFor(30000, () -> shooterSlot(0) == 10
                && Math.abs(Phone.intField(Phone.field(Phone.cls("RF06.Player2"), "shooter"), "posX") - 101888) < 4096));
        Object homeTeam = Phone.field(Phone.cls("RF06.Team"), "homeTeam");
        int shots = Phone.intField(homeTeam, "shotCount");
        int awayShots = Phone.intField(away, "shotCount");
        // subPhase 4 is when the puck reaches the taker; one FIRE must raise the home shotCount by
        // exactly one.
        assertTrue("the puck to him", Phone.waitFor(30000, () -> team("subPhase") == 4));
        Phone.key(Phone.FIRE, 600);
        assertEquals("shot with the key", shots + 1, Phone.intField(homeTeam, "shotCount"));
        assertTrue("round 1 over", Phone.waitFor(30000, () -> team("shootoutRound") == 1));
        // Round one's entry must be true exactly when the home score rose above the tied value.
        assertEquals("its result recorded", score("homeTeam") > home, ((boolean[]) Phone.field(Phone.cls("RF06.Team"), "shootoutResults"))[0]);
        assertTrue("round 2: the computer's taker", Phone.waitFor(30000, () -> shooterSlot(1) == 10 && team("phase") == 8));
        assertTrue("round 2 over", Phone.waitFor(30000, () -> team("shootoutRound") == 2));
        assertTrue("shot by the computer", Phone.intField(away, "shotCount") > awayShots);
        // Away started equal to home, so an away score above home means the computer's shot went
        // in, and that must match the second entry.
        assertEquals(score("awayTeam") > home, ((boolean[]) Phone.field(Phone.cls("RF06.Team"), "shootoutResults"))[1]);
        // The shootout's in-match menu names its second entry otherwise; it opens the quit question all the same.
        assertTrue("round 3", Phone.waitFor(30000, () -> team("phase") == 8));
        // The same LSK, DOWN, FIRE path as in open play reaches the quit question during the
        // shootout.
        Phone.key(Phone.LSK);
        expect("in-match menu", 2, 3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("quit question", 2, 124);
        Phone.key(Phone.FIRE);
        expect("no: back to the in-match menu", 2, 3);
        Phone.key(Phone.RSK);
        expect("resumed", 4, -1);
    }

    @Test
    public void z_sixtySecondsOfPlayEndTheDemo() throws Exception {
        // Replays are left only while the game screen still exists; the wait ends once rfScreen is
        // null, which is the launcher being back.
        Object midlet = Phone.field(Phone.cls("SellaNia.GloftJ071"), "instance");
        // A replay (after a goal) waits for a key and stops the play time, so it is left.
        assertTrue("back in the launcher", Phone.waitFor(75000, () -> {
            if (Phone.field(midlet, "rfScreen") != null && on(2, 50)) {
                Phone.key(Phone.LSK);
            }
            return Phone.field(midlet, "rfScreen") == null;
        }));
        // pauseElapsed above 60,000 ms shows that play time, not an earlier exit, ended the demo.
        assertTrue("demo limit reached", ((Number) Phone.field(canvas(), "pauseElapsed")).longValue() > 60000L);
        assertTrue("launcher on title 0", Phone.waitFor(10000, () -> Phone.intField(Phone.field(midlet, "runner"), "menuIndex") == 0));
    }
}
