package Paris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The special tiles and the reshuffle, then a level ended by the cheat key sequence: the goal is met,
 * and the demo hands back to the launcher. The deal is random, so the test lays out the tiles a deal
 * could give, on the game's own board, before its moves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParisEndTest {
    /** No run and no move: three kinds on diagonals; the bonus slots blocked, so no move here picks them up. */
    static int[] board() throws Exception {
        int[] grid = (int[]) ParisTest.field("boardGrid");
        int[] t = new int[56];
        for (int i = 0; i < 56; i++) t[i] = grid[i] >= 0 && grid[i] <= 4 ? 26 : 3 + (i % 8 + i / 8) % 3;
        return t;
    }

    /** In the select state, with no text panel up, the board becomes the given one. */
    static void lay(int[] board) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            synchronized (ParisTest.canvas()) {
                if (ParisTest.get("moveCount") == 0 && ParisTest.get("dialogType") == -1) {
                    System.arraycopy(board, 0, (int[]) ParisTest.field("tileTypes"), 0, 56);
                    java.util.Arrays.fill((int[]) ParisTest.field("cellCache"), -1);
                    return;
                }
            }
            // a text panel (the level's banner, a new special tile's pages) goes on any key
            if (ParisTest.get("moveCount") == 0 && ParisTest.get("dialogType") != -1) Phone.key('#');
            Thread.sleep(50);
        }
        throw new AssertionError("no select state");
    }

    static boolean any(int mask, int value) throws Exception {
        for (int t : (int[]) ParisTest.field("tileTypes")) if ((t & mask) == value) return true;
        return false;
    }

    static int count(int[] board, int kind) {
        int n = 0;
        for (int t : board) if ((t & 0xff) == kind) n++;
        return n;
    }

    @Test
    public void a_specialTilesAndTheReshuffle() throws Exception {
        ParisTest.launch(true);
        ParisTest.play();
        synchronized (ParisTest.canvas()) {
            assertTrue("still in the intro", ParisTest.get("moveCount") != 0);
            System.arraycopy(board(), 0, (int[]) ParisTest.field("tileTypes"), 0, 56);
            java.util.Arrays.fill((int[]) ParisTest.field("cellCache"), -1);
        }
        assertTrue("no move left: the board reshuffles", Phone.waitFor(20000, () -> ParisTest.get("moveCount") == 17));
        assertTrue(Phone.waitFor(20000, () -> ParisTest.get("moveCount") == 0));
        assertTrue("a move again", ParisTest.findSwap(true) != null);

        // one move makes a run of five (row 5) and a run of four (row 6)
        int[] b = board();
        for (int i : new int[] {40, 41, 43, 44, 50}) b[i] = 1;
        for (int i : new int[] {42, 48, 49, 51}) b[i] = 2;
        lay(b);
        ParisTest.swap(new int[] {2, 5, 1});
        boolean[] seen = new boolean[3];
        assertTrue("colour changer, line-clear and, for two runs, the cycling tile", Phone.waitFor(5000,
                () -> (seen[0] |= any(0x80, 0x80)) & (seen[1] |= any(0x1000, 0x1000)) & (seen[2] |= any(0xff, 21))));

        // a line-clear in a run clears its row: row 0 and the run's other two tiles
        b = board();
        b[0] = 0x1000;
        b[8] = 0;
        b[17] = 0;
        lay(b);
        int lines = ParisTest.get("linesCleared");
        int cleared = ParisTest.get("tilesCollected");
        ParisTest.swap(new int[] {0, 2, 0});
        assertTrue("the line clears", Phone.waitFor(5000, () -> ParisTest.get("linesCleared") > lines));
        assertTrue(Phone.waitFor(10000, () -> ParisTest.get("moveCount") != 2));
        assertTrue(ParisTest.get("tilesCollected") - cleared >= 10);

        // the cycling tile, selected, takes the colour showing and clears every tile of it
        b = board();
        b[44] = 21;
        b[1] = 0;
        b[11] = 1;
        b[13] = 2;
        lay(b);
        int moves = ParisTest.get("levelMoves");
        int cleared2 = ParisTest.get("tilesCollected");
        ParisTest.select(4, 5);
        assertTrue(Phone.waitFor(3000, () -> ParisTest.get("levelMoves") > moves));
        int colour = ParisTest.get("currentTile");
        assertTrue(Phone.waitFor(10000, () -> ParisTest.get("moveCount") != 2 && ParisTest.get("moveCount") != 13));
        assertTrue("all " + count(b, colour) + " of colour " + colour, ParisTest.get("tilesCollected") - cleared2 >= count(b, colour) + 1);

        // the colour changer pushed onto a tile of another colour turns every tile of that colour into its own
        b = board();
        b[44] = 0x80 | 1;
        lay(b);
        ParisTest.swap(new int[] {4, 5, 0});
        assertTrue(Phone.waitFor(3000, () -> ParisTest.get("moveCount") == 14));
        assertTrue(Phone.waitFor(3000, () -> ParisTest.get("moveCount") != 14));
        assertEquals(4, ParisTest.get("recolorFrom"));
        assertEquals(1, ParisTest.get("recolorTo"));
        int[] after = ParisTest.tiles();
        assertEquals("no tile of the old colour left", 0, count(after, 4));
        assertEquals("and the changer itself", count(b, 4) + 1, count(after, 1));
    }

    @Test
    public void b_theCheatWinsTheLevelAndTheDemoEnds() throws Exception {
        assertTrue(Phone.waitFor(20000, () -> ParisTest.get("moveCount") == 0));
        assertTrue("no cheat yet", !(Boolean) ParisTest.field("cheatEnabled"));
        // as if the five keys of the packed sequence had been typed
        Field progress = ParisTest.canvas().getDeclaredField("cheatProgress");
        progress.setAccessible(true);
        progress.setInt(null, 5);
        assertTrue("level won", Phone.waitFor(3000, () -> ParisTest.get("moveCount") == 6 || ParisTest.released()));
        assertTrue("back to the launcher", Phone.waitFor(5000, () -> ParisTest.released()));
    }
}
