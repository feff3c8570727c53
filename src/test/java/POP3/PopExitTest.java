/*
 * Drives one run of the MIDlet with the launcher's sound prompt answered no, then into the
 * platform game and out again through its menu's exit prompt. Each key goes in through Phone.key,
 * and the next step waits with Phone.waitFor until a state field, read by reflection, shows the
 * screen it needs. The launcher's progress is read from the midlet's runner object and the game's
 * from static fields of MainCanvas. Title music is checked to be off both as the canvas's current
 * sound and as the player's own state.
 */
package POP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import javax.microedition.media.Player;

import org.junit.Test;

/** With the launcher's sound answer no: a silent title, then the exit from the game's menu with its confirmation. */
public class PopExitTest {
    @Test
    public void exitFromTheMenuReturnsToTheLauncher() throws Exception {
        Object midlet = Phone.start();
        // The launcher's state 0 is its sound prompt. RSK answers no here, where PopTest presses
        // LSK for yes.
        assertTrue(Phone.waitFor(20000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 0));
        Phone.key(Phone.RSK);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 5));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(15000, () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 18));
        // Two UP presses move the launcher's list to this game, and the FIRE presses after them go
        // on into it.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Class<?> canvas = Phone.cls("POP3.MainCanvas");
        assertTrue("title", Phone.waitFor(15000, () -> Phone.intField(canvas, "state") == 26));
        // The half second gives any music time to start, so that the -1 check is not passed just
        // by being early.
        Thread.sleep(500);
        assertEquals("sound no: no music starts", -1, Phone.intField(canvas, "currentSound"));
        // Slot 6 holds the title track, the one PopTest sees playing when sound is on.
        assertTrue(((Player[]) Phone.field(canvas, "players"))[6].getState() != Player.STARTED);
        // FIRE leaves the title for the main menu, and UP from its first entry reaches the exit
        // entry.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("exit prompt", Phone.waitFor(5000, () -> Phone.intField(canvas, "state") == 3));
        // LSK confirms the exit (RSK answers no in PopTest).
        Phone.key(Phone.LSK);
        // The game's screen is dropped first, then the launcher's runner moves on to its state 3.
        assertTrue(Phone.waitFor(5000, () -> Phone.field(midlet, "popScreen") == null));
        assertTrue("the launcher's store screen", Phone.waitFor(5000,
                () -> Phone.intField(Phone.field(midlet, "runner"), "state") == 3));
    }
}
