package RF06;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import SellaNia.Phone;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The hockey demo with the sound answer "no", in its own run of the MIDlet: the menu's exit
 * question, a replay after the test's own goal, and the in-match quit back to the launcher.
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
        press(Phone.DOWN);
        press(Phone.DOWN);
        press(Phone.FIRE);
        HockeyTest.expect("exit question", 2, 124);
        press(Phone.FIRE);
        HockeyTest.expect("no: main menu", 2, 101);
        press(Phone.DOWN);
    }

    @Test
    public void c_replayAfterAGoalPlaysStepsAndLeaves() throws Exception {
        HockeyTest.quickMatch();
        // The match's draws made repeatable from here: a seeded generator, put in while the match stands still.
        press(Phone.LSK);
        HockeyTest.expect("in-match menu", 2, 3);
        Field random = HockeyTest.canvas().getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(1));
        press(Phone.FIRE);
        HockeyTest.expect("resumed", 4, -1);
        assertTrue("a goal opens the replay", Phone.waitFor(55000, () -> {
            if (!HockeyTest.on(2, 50) && HockeyTest.team("phase") == 0) {
                attack();
            } else {
                hold(0);
            }
            return HockeyTest.on(2, 50);
        }));
        assertTrue(HockeyTest.score("homeTeam") + HockeyTest.score("awayTeam") > 0);
        int from = get("stateTimer");
        assertTrue("plays", Phone.waitFor(5000, () -> get("stateTimer") != from));
        press(Phone.FIRE);
        assertEquals("paused", false, Phone.field(HockeyTest.canvas(), "replaying"));
        int at = get("stateTimer");
        Thread.sleep(500);
        assertEquals(at, get("stateTimer"));
        press('6');
        int next = get("stateTimer");
        assertNotEquals("a step forward", at, next);
        press('4');
        assertNotEquals("a step back", next, get("stateTimer"));
        press(Phone.LSK);
        HockeyTest.expect("back in the match", 4, -1);
        assertTrue((Boolean) Phone.field(Phone.cls("RF06.Team"), "replayFinished"));
    }

    // Keys of the eight skating directions, in Player2's order: 0 is world -y, 2 is +x (the right goal).
    static final int[] DIRECTION_KEYS = {'1', Phone.UP, '3', Phone.RIGHT, '9', Phone.DOWN, '7', Phone.LEFT};
    // Across the rink (world y) of the lane to the goal, between the defenders, inside the shooting zone.
    static final int LANE = 36000;
    static int held;

    /** Keeps one key down (the game takes one at a time); 0 lets go. */
    static void hold(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (key != held) {
            if (held != 0) {
                display.keyReleased(held);
            }
            if (key != 0) {
                display.keyPressed(key);
            }
            held = key;
        }
    }

    /** A press held while the game runs a whole frame, then let go for another, so that slow frames miss neither. */
    static void press(int key) throws Exception {
        for (int down : new int[] {key, 0}) {
            long frame = ((Number) Phone.field(HockeyTest.canvas(), "repaintCount")).longValue();
            hold(down);
            Phone.waitFor(5000, () -> ((Number) Phone.field(HockeyTest.canvas(), "repaintCount")).longValue() > frame + 1);
        }
    }

    /**
     * One move of the human side, as a player plays it: the selected player skates to the puck, carries
     * it to one side in front of the attacked goal and shoots, released with the aiming marker on the far
     * half of the goal mouth (the goalie keeps to the puck's side).
     */
    static void attack() throws Exception {
        Class<?> players = Phone.cls("RF06.Player2");
        Object captain = Phone.field(players, "captain");
        Object puck = Phone.field(Phone.cls("RF06.Sprite"), "mainPlayer");
        int x = Phone.intField(captain, "posX");
        int y = Phone.intField(captain, "posY");
        int goalX = (Boolean) Phone.field(Phone.field(captain, "team"), "attacksRight") ? 135168 : -135168;
        int side = y < 0 ? -1 : 1;
        boolean carries = (Boolean) Phone.field(captain, "hasBall");
        if (carries && Math.abs(goalX - x) < 43000 && Math.abs(y - side * LANE) < 8000) {
            // The charge takes three frames, so it starts three marker steps before the far half.
            int step = ((Boolean) Phone.field(HockeyTest.canvas(), "barDirection") ? 3 : -3) * Phone.intField(captain, "formationSlot");
            if (onFarHalf(HockeyTest.get("dragY") + step, side)) {
                hold(Phone.FIRE);
                Phone.waitFor(6000, () -> Phone.intField(players, "shotPower") >= 3 && onFarHalf(HockeyTest.get("dragY"), side)
                        || !(Boolean) Phone.field(captain, "hasBall"));
                // Let go: the shot. No key until the game has seen it.
                press(0);
                return;
            }
        }
        int dx = (carries ? goalX - goalX / 4 : Phone.intField(puck, "posX")) - x;
        int dy = (carries ? side * LANE : Phone.intField(puck, "posY")) - y;
        hold(DIRECTION_KEYS[((int) Math.round(Math.atan2(dy, dx) / (Math.PI / 4)) + 10) % 8]);
    }

    /** True when the aiming marker at dragY aims at the goal mouth's half away from the puck's side. */
    static boolean onFarHalf(int dragY, int side) throws Exception {
        int aim = -side * (-19456 + (dragY - HockeyTest.get("dragStart")) * 38912 / 45);
        return aim > 3000 && aim < 8500;
    }

    @Test
    public void d_inMatchQuitReturnsToTheLauncher() throws Exception {
        assertTrue(Phone.waitFor(30000, () -> HockeyTest.team("phase") != 1 || HockeyTest.team("subPhase") != 0));
        press(Phone.LSK);
        HockeyTest.expect("in-match menu", 2, 3);
        press(Phone.DOWN);
        press(Phone.FIRE);
        HockeyTest.expect("exit question", 2, 124);
        press(Phone.UP);
        press(Phone.FIRE);
        assertTrue("back in the launcher", Phone.waitFor(10000, () -> Phone.field(midlet[0], "rfScreen") == null));
        assertEquals("no sound asked for in the match either", 0, get("currentPlayer"));
    }
}
