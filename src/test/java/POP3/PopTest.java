/*
 * Walks the platform game from the launcher through both levels, its menus, pause, death and the
 * demo's time limit. All tests share one MIDlet held in the static midlet, and NAME_ASCENDING
 * makes a_ to l_ run in letter order, each starting where the previous one left the game, so none
 * can run alone or reordered. The helpers read static fields of MainCanvas and Hero and instance
 * fields of the hero object by reflection through Phone. Held keys go straight to MIDletBridge's
 * display access, which lets a key stay down while the game runs frames.
 */
package POP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The platform game, from the launcher through its two levels, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PopTest {
    /**
     * Set by a_ and read again by h_ and l_ to reach the display and the launcher's fields.
     */
    static Object midlet;

    static Class<?> canvas() throws Exception {
        return Phone.cls("POP3.MainCanvas");
    }

    /**
     * Reads a static int of MainCanvas. Phone.intField is given the Class, not an instance.
     */
    static int get(String field) throws Exception {
        return Phone.intField(canvas(), field);
    }

    static Object hero() throws Exception {
        return Phone.field(canvas(), "hero");
    }

    static int heroX() throws Exception {
        // posX keeps 8 fraction bits, so shifting right by 8 gives pixels. For example 8192 >> 8 =
        // 32, the start x that c_ checks.
        return Phone.intField(hero(), "posX") >> 8;
    }

    static int heroInt(String field) throws Exception {
        return Phone.intField(hero(), field);
    }

    /**
     * Static fields of Hero such as coins and powerUp. i_ shows that coins keeps its value across
     * a retry.
     */
    static int heroStatic(String field) throws Exception {
        return Phone.intField(Phone.cls("POP3.Hero"), field);
    }

    static void expect(String what, int state) throws Exception {
        // Waits up to 15 s for the state, failing with the given message.
        assertTrue(what, Phone.waitFor(15000, () -> get("state") == state));
    }

    /**
     * Unlike Phone.key, the key stays down for millis, so the game sees it held over many frames,
     * as running and jumping need.
     */
    static void hold(int code, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Holds first while second is held. */
    static void both(int first, int second, long millis) throws Exception {
        // first goes down before second and comes up after it. With RIGHT first and UP second this
        // gives a running jump.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(first);
        hold(second, millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(first);
    }

    /** A field of a level object, in the live or the checkpoint copy. */
    static short objectField(String array, int object, int field) throws Exception {
        // objectOffsets gives each object's start index in the flat array, and the field is added
        // to it. If offsets[4] were 20, field 1 of object 4 would be element 21.
        short[] offsets = (short[]) Phone.field(canvas(), "objectOffsets");
        return ((short[]) Phone.field(canvas(), array))[offsets[object] + field];
    }

    /** Runs toward x (a wall or foe may stop the hero first). */
    static void runTo(int x) throws Exception {
        // The direction is fixed once at the start and not corrected if the hero overshoots.
        int key = x > heroX() ? Phone.RIGHT : Phone.LEFT;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The result of waitFor is ignored: if the hero is stopped, the key is let go after 8 s
        // and the caller's later checks catch the position.
        Phone.waitFor(8000, () -> key == Phone.RIGHT ? heroX() >= x : heroX() <= x);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // Lets the hero come to rest before the next reading of posX.
        Thread.sleep(200);
    }

    @Test
    public void a_startsFromTheLauncherWithItsOverlay() throws Exception {
        // The one start of the MIDlet that every later test depends on.
        midlet = Phone.start();
        assertTrue(Phone.waitFor(20000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 0));
        // LSK answers yes to sound, so a_ can expect the title music.
        Phone.key(Phone.LSK);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 5));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 18));
        // Two DOWN presses move the launcher's list to this game.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        expect("startup loading", 0);
        // The launcher's restarting flag is false while its overlay is drawn during the startup
        // loading, and true once the title has come.
        assertFalse("the launcher's overlay is drawn", (Boolean) Phone.field(Phone.cls("SellaNia.GloftJ071"), "restarting"));
        expect("title", 26);
        assertTrue("overlay finished", (Boolean) Phone.field(Phone.cls("SellaNia.GloftJ071"), "restarting"));
        // currentSound 6 and players[6] both name the title track, and its player has to report
        // STARTED.
        assertTrue("sound yes: the title music starts", Phone.waitFor(2000, () -> get("currentSound") == 6));
        assertEquals(Player.STARTED, ((Player[]) Phone.field(canvas(), "players"))[6].getState());
    }

    @Test
    public void b_mainMenuHelpCreditsAndExitNo() throws Exception {
        // FIRE leaves the title. In the main menu, one DOWN picks help.
        Phone.key(Phone.FIRE);
        expect("main menu", 7);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("help", 22);
        // Help has three pages, numbered 0 to 2, and a third RIGHT wraps back to 0.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals("third page", 2, get("helpPage"));
        Phone.key(Phone.RIGHT);
        assertEquals("pages wrap", 0, get("helpPage"));
        Phone.key(Phone.RSK);
        expect("back", 7);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("credits", 6);
        // The credits text, string 31, carries the demo's version marker.
        assertTrue(((String[]) Phone.field(canvas(), "strings"))[31].contains("|VERSION Demo|"));
        Phone.key(Phone.RSK);
        expect("back", 7);
        // UP from the menu's first entry reaches exit. RSK answers no and leaves the menu as it
        // was.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        expect("exit prompt", 3);
        Phone.key(Phone.RSK);
        expect("no: back to the menu", 7);
    }

    @Test
    public void c_newGameLoadsTheLevel() throws Exception {
        // FIRE on the first menu entry starts a new game: level loading (9), then play (10) on
        // level 0.
        Phone.key(Phone.FIRE);
        expect("level loading", 9);
        expect("play", 10);
        assertEquals(0, get("level"));
        assertEquals("hero at its start", 32, heroX());
        // The level opens in a hint, with hintMode set and a dialogText showing.
        assertTrue("in a hint", Phone.waitFor(2000, () -> (Boolean) Phone.field(canvas(), "hintMode") && Phone.field(canvas(), "dialogText") != null));
    }

    @Test
    public void d_heroRunsJumpsAndTakesPickups() throws Exception {
        // Running to x=100 picks up the two coins on the way, moves the camera and ends the hint.
        runTo(100);
        assertEquals("two coins", 2, heroStatic("coins"));
        assertTrue("the camera follows", get("cameraX") > 0);
        assertTrue("out of the hint", Phone.field(canvas(), "dialogText") == null);
        // A 100 ms tap of UP jumps. posY is in the same fixed point as posX, and 192 px is the
        // ground the hero lands back on.
        hold(Phone.UP, 100);
        assertTrue("in the air", Phone.waitFor(1000, () -> (heroInt("posY") >> 8) < 170));
        assertTrue("lands", Phone.waitFor(2000, () -> (heroInt("posY") >> 8) == 192));
    }

    @Test
    public void e_anEnemyHurtsAndIsStruckDown() throws Exception {
        // At x=150 the enemy reaches the hero. Health starts at 60, as i_ shows after its retry.
        runTo(150);
        assertTrue("the enemy comes and strikes", Phone.waitFor(5000, () -> heroInt("health") < 60));
        // Each round ends once bit 0 of field 1 of object 4 is set, and after at most 10 rounds. A
        // round looks up the foe's actor through objectActors[4], turns toward it with a 60 ms
        // press and strikes with FIRE. The wait after the loop does the real assertion.
        for (int i = 0; i < 10 && (objectField("objectData", 4, 1) & 1) == 0; i++) {
            short slot = ((short[]) Phone.field(canvas(), "objectActors"))[4];
            int foeX = Phone.intField(((Object[]) Phone.field(canvas(), "actors"))[slot], "posX") >> 8;
            Phone.key(foeX < heroX() ? Phone.LEFT : Phone.RIGHT, 60);
            Phone.key(Phone.FIRE);
            Thread.sleep(300);
        }
        assertTrue("struck down", Phone.waitFor(2000, () -> (objectField("objectData", 4, 1) & 1) != 0));
        // scoreParts[2] counts the enemies struck down, for the results screen.
        assertEquals("counted for the results", 1, ((int[]) Phone.field(canvas(), "scoreParts"))[2]);
    }

    @Test
    public void f_powerUpOnTheLedgeAndCheckpoint() throws Exception {
        // From x=196, a 900 ms running jump lands on the ledge. Its power-up opens state 15, and
        // RIGHT returns to play with powerUp 1 and a running powerTimer.
        runTo(196);
        both(Phone.RIGHT, Phone.UP, 900);
        expect("power-up effect", 15);
        Phone.key(Phone.RIGHT);
        expect("play", 10);
        assertEquals(1, heroStatic("powerUp"));
        assertTrue(get("powerTimer") > 0);
        // Passing x=290 stores the checkpoint, and field 2 of object 0 in the checkpoint copy is
        // the retry x, 288, which i_ checks.
        runTo(290);
        assertEquals("the retry starts at the checkpoint", 288, objectField("checkpointObjects", 0, 2));
    }

    @Test
    public void g_scriptPlaysAndIsSkipped() throws Exception {
        // A running jump onward meets a trigger, which sets scriptIndex to 0 and shows its text.
        both(Phone.RIGHT, Phone.UP, 700);
        assertTrue("the trigger starts its script", Phone.waitFor(3000, () -> get("scriptIndex") == 0));
        assertTrue("its text shows", Phone.waitFor(2000, () -> Phone.field(canvas(), "dialogText") != null));
        // LSK skips the script at once: scriptIndex is -1 and play goes on right after the key,
        // with no wait.
        Phone.key(Phone.LSK);
        assertEquals("skipped", -1, get("scriptIndex"));
        assertEquals(10, get("state"));
    }

    @Test
    public void h_pauseByKeyOrHideAndTheExitPrompt() throws Exception {
        Phone.key(Phone.LSK);
        expect("pause menu", 11);
        Phone.key(Phone.FIRE);
        expect("resumed", 10);
        // A new Form takes the display, and pauseApp hides the game as an incoming call would. The
        // level is frozen but stays in state 10 until startApp brings it back in the pause menu.
        Display.getDisplay((MIDlet) midlet).setCurrent(new Form("call"));
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue("hidden, the level stands", (Boolean) Phone.field(canvas(), "paused") && get("state") == 10);
        MIDletBridge.getMIDletAccess().startApp();
        expect("pause menu after the call", 11);
        // DOWN then FIRE in the pause menu opens the exit prompt. RSK for no returns to the pause
        // menu, not the main menu.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("exit prompt", 3);
        Phone.key(Phone.RSK);
        expect("no: back to the pause menu", 11);
        Phone.key(Phone.FIRE);
        expect("resumed", 10);
    }

    @Test
    public void i_deathRetriesFromTheCheckpoint() throws Exception {
        // The second guard wakes and chases the hero left: on screen, its start (x=424..456) out of view.
        runTo(350);
        // objectActors[8] is the guard's actor slot, negative when it has none. cameraX + 176 is
        // taken as the view's right edge, which must stay left of the guard's start at 424 while
        // the guard's own x is inside the view.
        runTo(330);
        short[] objectActors = (short[]) Phone.field(canvas(), "objectActors");
        assertTrue("the chasing guard stays active on screen", Phone.waitFor(5000, () -> get("cameraX") + 176 <= 424
                && objectActors[8] >= 0 && (Phone.intField(((Object[]) Phone.field(canvas(), "actors"))[objectActors[8]],
                "posX") >> 8) < get("cameraX") + 176));
        // health is declared in Actor, so the field is looked up there and set on the hero. At 5,
        // the next hit kills.
        Field health = Phone.cls("POP3.Actor").getDeclaredField("health");
        health.setAccessible(true);
        health.setInt(hero(), 5);
        // Running on into the guard kills the hero (state 24). LSK retries from the checkpoint at
        // x=288 with full health 60, and the 2 coins are kept.
        runTo(430);
        expect("dead", 24);
        Phone.key(Phone.LSK);
        expect("retry", 10);
        assertEquals(288, heroX());
        assertEquals(60, heroInt("health"));
        assertEquals(2, heroStatic("coins"));
    }

    @Test
    public void j_levelEndResultsCutsceneNextLevel() throws Exception {
        // After the retry the trigger may or may not start its script again, so LSK is pressed
        // only if it did.
        runTo(296);
        both(Phone.RIGHT, Phone.UP, 700);
        if (Phone.waitFor(1500, () -> get("scriptIndex") == 0)) {
            Phone.key(Phone.LSK);
        }
        // x=456 ends level 0 at the results (19). The 2.5 s pause gives that screen time before
        // the FIRE that leaves it.
        runTo(456);
        expect("results", 19);
        Thread.sleep(2500);
        Phone.key(Phone.FIRE);
        // The cut-scene opens on a picture page (dialogMode 0, with a dialogImage), and FIRE turns
        // to text (1). The 1.2 s gaps space the presses, and after the last one level 1 plays.
        expect("cut-scene", 16);
        assertEquals("picture page", 0, get("dialogMode"));
        assertTrue(Phone.field(canvas(), "dialogImage") != null);
        Thread.sleep(1200);
        Phone.key(Phone.FIRE);
        assertEquals("text page", 1, get("dialogMode"));
        Thread.sleep(1200);
        Phone.key(Phone.FIRE);
        Thread.sleep(1200);
        Phone.key(Phone.FIRE);
        expect("next level", 10);
        assertEquals(1, get("level"));
    }

    @Test
    public void k_lastLevelEndsInTheCredits() throws Exception {
        // Level 1 ends at x=288. Being the last level, its results lead to the credits (6) instead
        // of a cut-scene, and RSK goes back to the menu.
        runTo(200);
        both(Phone.RIGHT, Phone.UP, 700);
        runTo(288);
        expect("results", 19);
        Thread.sleep(2500);
        Phone.key(Phone.FIRE);
        expect("credits", 6);
        Phone.key(Phone.RSK);
        expect("menu", 7);
    }

    @Test
    public void l_demoLimitReturnsToTheLauncher() throws Exception {
        // A new game starts with less than 60000 ms of playTime counted. Within the next 60 s the
        // demo's limit drops popScreen, and the launcher shows its store screen (runner state 3).
        Phone.key(Phone.FIRE);
        expect("play", 10);
        assertTrue("play time left", ((Long) Phone.field(canvas(), "playTime")).longValue() < 60000L);
        assertTrue(Phone.waitFor(60000, () -> Phone.field(midlet, "popScreen") == null));
        assertTrue("the launcher's store screen", Phone.waitFor(5000,
                () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 3));
    }
}
