/*
 * Drives quick races by key presses on the running game and checks its fields by name through the
 * Game helpers. The class setup starts the game once and goes to the main menu, and each test
 * reaches a track through toTracks. Most tests end back on page 51, the main menu, so the next
 * test can start from there. Tests run in name order, which puts e_, the one that turns auto
 * accelerate off, last.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick race from the main menu to the results, and the rules of the race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu(0);
    }

    /** From the main menu to the track page of a circuit, with keys. */
    static void toTracks(int circuit, int car) throws Exception {
        // Menu entry 2 leads to page 59, where DOWN presses move to the circuit and FIRE picks it;
        // then DOWN presses move to the car and FIRE picks it.
        Game.menu(2);
        Game.waitPage(59, 5000);
        for (int i = 0; i < circuit; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        for (int i = 0; i < car; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        // The expected page follows the circuit index: circuit 0 waits for page 54 and circuit 1
        // for page 55, the page test d checks again.
        Game.waitPage(54 + circuit, 5000);
    }

    /**
     * Scans carStates from index 8 through 29 and returns true at the first entry equal to state,
     * or false if none matches; indexes below 8 are never looked at.
     */
    static boolean carsInState(int state) {
        for (int car = 8; car < 30; car++) {
            if (Game.ints("carStates")[car] == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_quickRaceOnTheFirstTrackEndsOnTheResultsWithThePlayersTime() throws Exception {
        toTracks(0, 0);
        // Reading currentRace through Number keeps the check working whatever integer type the
        // field holds.
        assertEquals(0, ((Number) Game.get("currentRace")).intValue());
        Game.press(Game.FIRE);
        Game.go();
        // One press keeps accelerating (auto accelerate is on); a whole lap brings the results.
        Game.waitFor(() -> (Boolean) Game.get("raceOver"), 240000);
        assertTrue((Boolean) Game.get("raceOver"));
        long time = (Long) Game.get("finishTime");
        // The finish time must lie strictly between 30000 and 180000, and the message shows the
        // value when it does not.
        assertTrue("lap time " + time, time > 30000 && time < 180000);
        // The count is 2 after one lap because the grid line already counts once, as test b shows.
        assertEquals(2, Game.ints("lapCounts")[0]);
        Game.press(Game.FIRE);
        Game.waitPage(51, 5000);
    }

    @Test
    public void b_theLapLineFinishesTheRaceOnlyAfterAWholeLap() throws Exception {
        toTracks(0, 0);
        Game.press(Game.FIRE);
        Game.go();
        Game.waitFor(() -> Game.ints("lapCounts")[0] == 1, 30000);
        // The line at the grid only starts the lap; passed, it is gone and the race goes on.
        Thread.sleep(3000);
        assertEquals(1, Game.ints("lapCounts")[0]);
        assertFalse(carsInState(2));
        assertEquals(0L, Game.get("raceTimeoutTimer"));
        Object track = Game.get("trackRenderer");
        // Setting the sector count to one below lapSectors means the next sector passed completes
        // the lap, without driving the whole track.
        Game.ints("carSectorCounts")[0] = (Integer) Game.get(track, "lapSectors") - 1;
        // The lap wraps: the line is placed ahead again, and crossing it ends the race.
        Game.waitFor(() -> carsInState(2), 10000);
        assertTrue(carsInState(2));
        Game.waitFor(() -> (Boolean) Game.get("raceOver"), 60000);
        assertEquals(2, Game.ints("lapCounts")[0]);
        Game.press(Game.LEFT_SOFT);
        Game.waitPage(51, 5000);
    }

    @Test
    public void c_tooMuchDamageWrecksTheCar() throws Exception {
        toTracks(0, 0);
        Game.press(Game.FIRE);
        Game.go();
        // A damage of 84 ends the race as a wreck: raceOver becomes true, finishTime stays 0 and
        // damage is left at 84.
        Game.set("damage", 84);
        Game.waitFor(() -> (Boolean) Game.get("raceOver"), 30000);
        assertEquals(0L, Game.get("finishTime"));
        assertEquals(84, Game.get("damage"));
        Game.press(Game.LEFT_SOFT);
        Game.waitPage(51, 5000);
    }

    @Test
    public void d_aLockedTrackShowsLockedAndDoesNotStart() throws Exception {
        toTracks(1, 0);
        // Tracks 9 and 10 are open, 5 is locked.
        Game.presses(Game.RIGHT, Game.RIGHT);
        assertEquals(2, ((Number) Game.get("selectedMenuItem")).intValue());
        Game.set("redrawFlag", true);
        // whiteSpan scans rows 153 to 160 of the frame; the span width plus 2 must equal the width
        // of label 80, which shows that this label is what is drawn there.
        int[] span = Game.whiteSpan(Game.frame(), 153, 160);
        assertEquals("LOCKED is drawn", Game.width(Game.label(80)), span[1] - span[0] + 2);
        Game.press(Game.FIRE);
        // FIRE on the locked track is ignored, so after half a second the page is still 55.
        Thread.sleep(500);
        assertEquals(55, Game.page());
        Game.press(Game.LEFT);
        Game.set("redrawFlag", true);
        // With the open track selected, nothing white is found in those rows, which the span end
        // reports as -1.
        assertEquals(-1, Game.whiteSpan(Game.frame(), 153, 160)[1]);
        Game.press(Game.FIRE);
        Game.waitPage(5, 5000);
        // Page 5 comes first, and race page 2 must follow within 30 seconds.
        Game.waitPage(2, 30000);
        Game.quitRace();
    }

    @Test
    public void e_withAutoAccelerateOffUpMustBeHeld() throws Exception {
        Game.menu(3);
        Game.waitPage(52, 5000);
        // FIRE on page 52 toggles auto accelerate, and the check expects it to be off afterwards.
        Game.press(Game.FIRE);
        assertEquals(0, ((Number) Game.get("autoAccelerate")).intValue());
        Game.press(Game.RIGHT_SOFT);
        toTracks(0, 0);
        Game.press(Game.FIRE);
        Game.go();
        int speed = Game.ints("carVelocities")[0];
        assertTrue(speed > 0);
        Thread.sleep(1500);
        // Without UP held, the speed must stay the same over 1.5 seconds.
        assertEquals(speed, Game.ints("carVelocities")[0]);
        Game.display().keyPressed(Game.UP);
        Thread.sleep(1500);
        Game.display().keyReleased(Game.UP);
        assertTrue(Game.ints("carVelocities")[0] > speed + 50);
        // The car is driven once a frame: each frame of braking counts one.
        int frames = (Integer) Game.get("frameCounter");
        Game.display().keyPressed(Game.DOWN);
        Thread.sleep(1500);
        int brakes = (Integer) Game.get("brakeCount");
        frames = (Integer) Game.get("frameCounter") - frames;
        Game.display().keyReleased(Game.DOWN);
        // Up to one brake more than the counted frames is allowed, since the two counters are not
        // read at the same instant.
        assertTrue(brakes + " brakes in " + frames + " frames", brakes > 0 && brakes <= frames + 1);
    }
}
