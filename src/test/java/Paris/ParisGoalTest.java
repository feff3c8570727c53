package Paris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import org.junit.Test;

/**
 * The first level's goal (slot mode): its banner, then the five bonus slots picked up by
 * two moves, with their score; the goal met ends the demo's level and hands back to the launcher.
 * The results after the level lie past the demo's cut, and the time runs out only after its 60 seconds.
 */
public class ParisGoalTest {
    static boolean slot(int k) throws Exception {
        return ((int[]) ParisTest.field("bonusCounters"))[k] != 0;
    }

    /** String 120 of the game's text table, as the game reads it. */
    static String text(int i) throws Exception {
        short[] ends = ((short[][]) ParisTest.field("stringEnds"))[0];
        return new String(((byte[][]) ParisTest.field("stringBytes"))[0], ends[i - 1], ends[i] - ends[i - 1] - 1);
    }

    @Test
    public void theFiveSlotsMeetTheGoal() throws Exception {
        ParisTest.launch(true);
        ParisTest.play();
        assertTrue("the slot mode's banner", Phone.waitFor(10000, () -> text(120).equals(ParisTest.field("statusText"))));
        // the first slot board has its slots 0-4 at cells 21, 23 (row 2) and 25, 27, 28 (row 3):
        // one move makes a run over the first two, the next one over the other three
        int[] grid = (int[]) ParisTest.field("boardGrid");
        int[] cells = {21, 23, 25, 27, 28};
        for (int k = 0; k < 5; k++) assertEquals(k, grid[cells[k]]);
        int[] g = new int[56];
        for (int i = 0; i < 56; i++) g[i] = 3 + (i % 8 + i / 8) % 3;
        for (int i : new int[] {21, 23, 14}) g[i] = 0;
        for (int i : new int[] {25, 27, 28, 18}) g[i] = 1;
        ParisEndTest.lay(g);
        ParisTest.swap(new int[] {6, 1, 1});
        assertTrue("two slots picked up", Phone.waitFor(10000, () -> slot(0) && slot(1)));
        assertTrue(Phone.waitFor(10000, () -> ParisTest.get("moveCount") == 0));
        assertFalse(slot(2) || slot(3) || slot(4) || (Boolean) ParisTest.field("allowMove"));
        int score = ParisTest.get("gameScore");
        assertTrue("scored", score > 0);
        ParisTest.swap(new int[] {2, 2, 1});
        assertTrue("goal met", Phone.waitFor(10000, () -> ParisTest.released() || ParisTest.get("moveCount") == 6));
        assertTrue(slot(2) && slot(3) && slot(4));
        assertTrue(ParisTest.get("gameScore") > score);
        assertTrue("back to the launcher", Phone.waitFor(5000, () -> ParisTest.released()));
    }
}
