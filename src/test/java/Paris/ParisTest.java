/*
 * Plays the match-three game from the launcher through the menus, swaps, pause and hint to its
 * exit, in one MIDlet run. Its tests rely on the NAME_ASCENDING order. Its static helpers (launch,
 * play, lay-out reads, swap) are also used by ParisEndTest, ParisGoalTest and ParisLimitTest. The
 * board is 8 columns by 7 rows, 56 cells indexed x + y * 8 in tileTypes, and moveCount serves as
 * the move phase: 0 to select, 1 once selected, 10 for a refused swap.
 */
package Paris;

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

/** The match-three game, from the launcher to its exit, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParisTest {
    /**
     * Set by launch and read by released and by f_ for its Display.
     */
    static Object midlet;

    static Class<?> canvas() throws Exception {
        return Phone.cls("Paris.GameCanvas2");
    }

    static int get(String field) throws Exception {
        return Phone.intField(canvas(), field);
    }

    static Object field(String name) throws Exception {
        return Phone.field(canvas(), name);
    }

    /**
     * currentLevel is polled as the screen: 1 loading, 2 main menu, 4 level, 5 pause, 7 prompt, 12
     * info pages, 13 stage start.
     */
    static void expect(String what, int level) throws Exception {
        assertTrue(what, Phone.waitFor(20000, () -> get("currentLevel") == level));
    }

    /**
     * The launcher's flag is true once its overlay has finished.
     */
    static boolean restarting() throws Exception {
        return (Boolean) Phone.field(Phone.cls("SellaNia.GloftJ071"), "restarting");
    }

    /** From the launcher's sound prompt (yes or no) and game list into the second title. */
    static void launch(boolean sound) throws Exception {
        midlet = Phone.start();
        assertTrue("sound prompt", Phone.waitFor(30000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 0));
        // LSK answers the sound prompt yes and RSK no.
        Phone.key(sound ? Phone.LSK : Phone.RSK);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 5));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 18));
        // One DOWN picks this game in the launcher's list, where the POP3 tests press twice.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        expect("loading", 1);
        // After the overlay, the FIRE press is the key the game waits for before its main menu.
        assertTrue("overlay finished, press a key", Phone.waitFor(30000, () -> restarting()));
        Phone.key(Phone.FIRE);
        expect("main menu", 2);
    }


    static int[] tiles() throws Exception {
        // A copy, so that a snapshot can be compared after the game has changed the live array.
        return ((int[]) field("tileTypes")).clone();
    }

    /**
     * Reports whether the cell lies in a line of three or more of one kind, by counting it plus
     * the equal cells to the left, right, up and down. Kinds 6 and above never count. For example,
     * with kind 1 at x=3, 4 and 5 of a row, the cell at x=4 gets h = 3, so true.
     */
    static boolean run3(int[] t, int x, int y) {
        int k = t[x + y * 8];
        if (k >= 6) {
            return false;
        }
        int h = 1;
        for (int i = x - 1; i >= 0 && t[i + y * 8] == k; i--) h++;
        for (int i = x + 1; i < 8 && t[i + y * 8] == k; i++) h++;
        int v = 1;
        for (int j = y - 1; j >= 0 && t[x + j * 8] == k; j--) v++;
        for (int j = y + 1; j < 7 && t[x + j * 8] == k; j++) v++;
        return h >= 3 || v >= 3;
    }

    /** A cell and a neighbour to its right (dir 0) or below (dir 1) whose swap makes a run, or does not. */
    static int[] findSwap(boolean matching) throws Exception {
        int[] t = tiles();
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                for (int dir = 0; dir < 2; dir++) {
                    int x2 = x + 1 - dir, y2 = y + dir;
                    if (x2 > 7 || y2 > 6 || t[x + y * 8] >= 6 || t[x2 + y2 * 8] >= 6 || t[x + y * 8] == t[x2 + y2 * 8]) continue;
                    int[] s = t.clone();
                    s[x + y * 8] = t[x2 + y2 * 8];
                    s[x2 + y2 * 8] = t[x + y * 8];
                    if ((run3(s, x, y) || run3(s, x2, y2)) == matching) return new int[] {x, y, dir};
                }
            }
        }
        return null;
    }

    /** Moves the cursor to the cell and presses select. */
    static void select(int x, int y) throws Exception {
        while (get("cursorCol") != x) Phone.key(get("cursorCol") < x ? Phone.RIGHT : Phone.LEFT);
        while (get("cursorRow") != y) Phone.key(get("cursorRow") < y ? Phone.DOWN : Phone.UP);
        // FIRE waits until the cursor's easing has ended and the game is back in select, so that
        // it is not taken while the cursor is still moving.
        assertTrue(Phone.waitFor(3000, () -> get("cursorEaseSteps") == 0 && get("moveCount") == 0));
        Phone.key(Phone.FIRE);
    }

    /** Moves the cursor to the cell, selects it and pushes it toward its neighbour. */
    static void swap(int[] m) throws Exception {
        // m is {x, y, dir}. moveCount 1 confirms the selection before RIGHT or DOWN pushes the
        // tile toward its neighbour.
        select(m[0], m[1]);
        assertTrue("tile selected", Phone.waitFor(3000, () -> get("moveCount") == 1));
        Phone.key(m[2] == 0 ? Phone.RIGHT : Phone.DOWN);
    }

    @Test
    public void a_startsWithTitleMusicToTheMainMenu() throws Exception {
        launch(true);
        assertTrue(field("currentMenu") == field("mainMenu"));
        // commandId 0 with commandArg -1 is the title music, looped.
        assertEquals("title music, looped", 0, get("commandId"));
        assertEquals(-1, get("commandArg"));
    }

    @Test
    public void b_mainMenuTutorialAndHelpPages() throws Exception {
        // DOWN moves the main menu to column 2, the tutorial. Later the help pages report
        // infoPageType 3 and wrap after two.
        Phone.key(Phone.DOWN);
        assertEquals(2, get("cursorColumn"));
        Phone.key(Phone.FIRE);
        expect("tutorial pages", 12);
        Phone.key(Phone.RIGHT);
        assertEquals(1, get("cursor"));
        Phone.key(Phone.RSK);
        expect("back", 2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        expect("help pages", 12);
        assertEquals(3, get("infoPageType"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals("two help pages wrap", 0, get("cursor"));
        Phone.key(Phone.RSK);
        expect("back", 2);
        // Two UP presses bring the cursor back to column 1, the entry play() starts from.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals(1, get("cursorColumn"));
    }

    /** Play: the prompt, the stage start, then the first cell's level. */
    static void play() throws Exception {
        // FIRE needs the main menu's cursor on column 1, where b_ left it.
        Phone.key(Phone.FIRE);
        expect("prompt", 7);
        Phone.key(Phone.FIRE);
        expect("stage start", 13);
        Phone.key(Phone.FIRE);
        expect("level", 4);
    }

    static boolean released() throws Exception {
        // Both are needed: the game's screen field must be cleared and the display must show the
        // launcher's runner.
        return Phone.field(midlet, "parisScreen") == null && Phone.current() == Phone.field(midlet, "runner");
    }

    @Test
    public void c_careerStartsALevelOnABuiltBoard() throws Exception {
        play();
        // The first cell is slot mode (gameMode 0). When the intro ends in select, every dealt
        // tile is a plain kind 0 to 5, and the emulator's output shows no exception.
        assertEquals("first cell: slot mode", 0, get("gameMode"));
        assertTrue("intro ends in the select state", Phone.waitFor(20000, () -> get("moveCount") == 0));
        int[] tiles = (int[]) field("tileTypes");
        for (int i = 0; i < 56; i++) {
            assertTrue("a dealt tile at " + i, tiles[i] >= 0 && tiles[i] < 6);
        }
        assertFalse(Phone.output().contains("Exception"));
    }

    @Test
    public void d_aSwapThatMatchesClearsScoresAndRefills() throws Exception {
        // findSwap works on a snapshot taken in select, so the board must be settled first.
        assertTrue(Phone.waitFor(5000, () -> get("moveCount") == 0));
        int[] m = findSwap(true);
        int[] before = tiles();
        swap(m);
        assertTrue("scores", Phone.waitFor(5000, () -> get("gameScore") > 0));
        assertTrue("back to select", Phone.waitFor(20000, () -> get("moveCount") == 0));
        int[] after = tiles();
        int changed = 0;
        for (int i = 0; i < 56; i++) {
            // The test takes 25 as a cell not yet filled. None may remain once the game is back in
            // select.
            assertTrue("refilled", after[i] != 25);
            if (after[i] != before[i]) changed++;
        }
        assertTrue("tiles cleared and fallen", changed >= 2);
    }

    @Test
    public void e_aSwapWithoutMatchIsRefusedAndSwappedBack() throws Exception {
        assertTrue(Phone.waitFor(5000, () -> get("moveCount") == 0));
        int[] m = findSwap(false);
        int[] before = tiles();
        int score = get("gameScore");
        swap(m);
        // A swap with no run is refused (phase 10) and undone: the score and every tile are
        // unchanged.
        assertTrue("refused", Phone.waitFor(3000, () -> get("moveCount") == 10));
        assertTrue("back to select", Phone.waitFor(5000, () -> get("moveCount") == 0));
        assertEquals(score, get("gameScore"));
        org.junit.Assert.assertArrayEquals("swapped back", before, tiles());
    }

    @Test
    public void f_pauseBySoftKeyOrHideAndResume() throws Exception {
        Phone.key(Phone.LSK);
        expect("pause menu", 5);
        assertTrue(field("currentMenu") == field("pauseMenu"));
        Phone.key(Phone.FIRE);
        expect("resumed", 4);
        // A Form on the display and pauseApp stand for a call, and on startApp the game opens its
        // pause menu.
        Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).setCurrent(new Form("call"));
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        expect("pause menu after the call", 5);
        Thread.sleep(500); // keys are locked for a few frames after the return
        Phone.key(Phone.FIRE);
        expect("resumed", 4);
    }

    @Test
    public void g_aHintAppearsAfterTheIdleTime() throws Exception {
        // Left idle in select, the game is accepted as showing its hint when either swapStep
        // reaches 16 or commandId becomes 3.
        assertTrue(Phone.waitFor(20000, () -> get("swapStep") == 16 || get("commandId") == 3));
    }

    @Test
    public void h_exitFromTheMenuBackToTheLauncher() throws Exception {
        Phone.key(Phone.LSK);
        expect("pause menu", 5);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // DOWN and FIRE in the pause menu open exitConfirmMenu, and UP then FIRE picks the entry
        // that leaves the game.
        assertTrue("exit prompt", field("currentMenu") == field("exitConfirmMenu"));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("back to the launcher", Phone.waitFor(5000, () -> released()));
        Thread.sleep(1000);
        // A second after the hand-back, a live thread named event-thread must still exist.
        boolean events = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            events |= t.getName().equals("event-thread") && t.isAlive();
        }
        assertTrue("the hidden game threw nothing into the event thread", events);
    }
}
