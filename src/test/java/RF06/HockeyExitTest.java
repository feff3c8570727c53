package RF06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hockey demo with the sound answer "no", in its own run of the MIDlet: the menu's exit
 * question, a replay after a goal, and the in-match quit back to the launcher.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HockeyExitTest {
    static final Object[] midlet = new Object[1];

    static int get(String field) throws Exception {
        return HockeyTest.get(field);
    }

    @Test
    public void a_withoutSoundNothingPlays() throws Exception {
        HockeyTest.toMainMenu(false);
        midlet[0] = Phone.field(Phone.cls("SellaNia.GloftJ071"), "instance");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        assertEquals("no sound asked for", 0, get("currentPlayer"));
        assertNotEquals("music not started", 400, HockeyTest.musicState());
    }

    @Test
    public void b_menuExitQuestionNoStays() throws Exception {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        HockeyTest.expect("exit question", 2, 124);
        Phone.key(Phone.FIRE);
        HockeyTest.expect("no: main menu", 2, 101);
        Phone.key(Phone.DOWN);
    }

    @Test
    public void c_replayAfterAGoalPlaysStepsAndLeaves() throws Exception {
        HockeyTest.quickMatch();
        assertTrue("a goal opens the replay", Phone.waitFor(60000, () -> HockeyTest.on(2, 50)));
        assertTrue(HockeyTest.score("homeTeam") + HockeyTest.score("awayTeam") > 0);
        int from = get("stateTimer");
        assertTrue("plays", Phone.waitFor(5000, () -> get("stateTimer") != from));
        Phone.key(Phone.FIRE);
        assertEquals("paused", false, Phone.field(HockeyTest.canvas(), "replaying"));
        int at = get("stateTimer");
        Thread.sleep(500);
        assertEquals(at, get("stateTimer"));
        Phone.key('6');
        int next = get("stateTimer");
        assertNotEquals("a step forward", at, next);
        Phone.key('4');
        assertNotEquals("a step back", next, get("stateTimer"));
        Phone.key(Phone.LSK);
        HockeyTest.expect("back in the match", 4, -1);
        assertTrue((Boolean) Phone.field(Phone.cls("RF06.Team"), "replayFinished"));
    }

    @Test
    public void d_inMatchQuitReturnsToTheLauncher() throws Exception {
        assertTrue(Phone.waitFor(30000, () -> HockeyTest.team("phase") != 1 || HockeyTest.team("subPhase") != 0));
        Phone.key(Phone.LSK);
        HockeyTest.expect("in-match menu", 2, 3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        HockeyTest.expect("exit question", 2, 124);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("back in the launcher", Phone.waitFor(10000, () -> Phone.field(midlet[0], "rfScreen") == null));
        assertEquals("no sound asked for in the match either", 0, get("currentPlayer"));
    }
}
