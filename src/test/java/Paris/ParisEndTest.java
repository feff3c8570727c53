package Paris;

import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import java.lang.reflect.Field;

import org.junit.Test;

/** A level ended by the cheat key sequence: the goal is met, and the demo hands back to the launcher. */
public class ParisEndTest {
    @Test
    public void theCheatWinsTheLevelAndTheDemoEnds() throws Exception {
        ParisTest.launch(true);
        ParisTest.play();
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
