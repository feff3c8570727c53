/*
 * Runs the match-three game with the launcher's sound prompt answered no and plays until the
 * demo's time limit hands control back to the launcher. Along the way it checks that no sound
 * command is queued, that vibration is off and that the sound thread sleeps instead of spinning.
 * The timing checks bound the limit from both sides: no release within 50 s, and release within
 * the following 20 s.
 */
package Paris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import org.junit.Test;

/** With the launcher's sound answer no: silence, an idle sound thread, and the demo's 60 seconds. */
public class ParisLimitTest {
    /**
     * Scans every live thread's stack for a Paris.SoundPlayer frame. The first thread found
     * decides: true only if it is in a timed wait such as sleep. It is false if that thread is
     * running or blocked, or if no such thread exists.
     */
    static boolean soundThreadSleeps() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals("Paris.SoundPlayer")) {
                    return e.getKey().getState() == Thread.State.TIMED_WAITING;
                }
            }
        }
        return false;
    }

    @Test
    public void silentPlayEndsAfterSixtySeconds() throws Exception {
        ParisTest.launch(false);
        // commandId -2 means nothing queued, where ParisTest sees 0 for the title music when sound
        // is on.
        assertEquals("no title music is queued", -2, ParisTest.get("commandId"));
        assertFalse("no vibration", (Boolean) Phone.field(Phone.cls("Paris.GameCanvas2"), "vibrateEnabled"));
        ParisTest.play();
        // Time is counted from the start of the level, for the 55 s bound at the end.
        long start = System.currentTimeMillis();
        assertTrue("the sound loop waits without spinning", Phone.waitFor(2000, () -> soundThreadSleeps()));
        // The game must not hand back within 50 s. It is then given up to 20 more seconds, and
        // commandId stays -2 throughout.
        assertFalse("still playing before the limit", Phone.waitFor(50000, () -> ParisTest.released()));
        assertEquals(-2, ParisTest.get("commandId"));
        assertTrue("back to the launcher", Phone.waitFor(20000, () -> ParisTest.released()));
        assertTrue(System.currentTimeMillis() - start >= 55000);
    }
}
