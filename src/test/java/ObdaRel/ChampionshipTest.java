/*
 * Plays the championship mode by key presses and reads the canvas's fields to check locking,
 * points, standings, the continue-or-new prompt, circuit unlocking and the save. The tests run in
 * name order on one game session, each building on the state the previous one left. Test a runs
 * the first race, b restarts and clears the championship, and c sets up a lead and runs the final
 * race. Test d saves chosen values and checks them after a restart. Page 59 lists the circuits and
 * page 88 shows the standings before each race.
 */
package ObdaRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The championship, its points, and the progress kept for the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChampionshipTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu(0);
    }

    static int number(String name) {
        return ((Number) Game.get(name)).intValue();
    }

    /** From the standings (page 88) through the points table to the end of the race. */
    static void race() throws Exception {
        Game.waitPage(88, 5000);
        // Each left soft key moves one page on: first to the points table on page 89, then into
        // the race.
        Game.press(Game.LEFT_SOFT);
        Game.waitPage(89, 5000);
        Game.press(Game.LEFT_SOFT);
        Game.finishRace();
    }

    @Test
    public void a_lockedCircuitRefusesAndARaceGivesPoints() throws Exception {
        Game.menu(1);
        Game.waitPage(59, 5000);
        Game.presses(Game.DOWN);
        Game.set("redrawFlag", true);
        // The second circuit's row, frame rows 57 to 63, must show exactly label 80's text.
        int[] span = Game.whiteSpan(Game.frame(), 57, 64);
        // The +2 turns the inclusive span into the font's width, whose last column is a gap: text
        // 30 wide drawn at x 10 lights columns 10 to 38.
        assertEquals(Game.width(Game.label(80)), span[1] - span[0] + 2);
        Game.press(Game.FIRE);
        // FIRE on the locked circuit leaves the page unchanged half a second later.
        Thread.sleep(500);
        assertEquals(59, Game.page());
        // Back to the first circuit, into it, then FIRE again reaches the standings that race()
        // waits on.
        Game.presses(Game.UP, Game.FIRE, Game.FIRE);
        race();
        assertEquals(1, number("showPoints"));
        int[] scores = Game.ints("circuitScores");
        int[] points = Game.ints("championshipPoints");
        int place = number("playerPosition");
        // The player is car 0, so after one race its score is exactly the points of its place.
        assertEquals(points[place - 1], scores[0]);
        int sum = 0;
        for (int score : scores) {
            sum += score;
        }
        // After one race every car holds only its place's points, so the eight scores total 88.
        assertEquals(88, sum);
        int[] ranking = Game.ints("scoreRanking");
        // scoreRanking lists the eight car indexes from the highest score down.
        for (int i = 0; i < 7; i++) {
            assertTrue(scores[ranking[i]] >= scores[ranking[i + 1]]);
        }
        // With the ranking following the finishing order, car 0 sits at index place - 1.
        assertEquals(0, ranking[place - 1]);
        Game.press(Game.FIRE);
        Game.waitPage(88, 5000);
        assertEquals(1, number("currentRaceIndex"));
        assertEquals(1, number("currentRace"));
    }

    @Test
    public void b_anUnfinishedChampionshipIsOfferedAgainAfterARestart() throws Exception {
        // Cloned so the values can be compared with what the next start loads.
        int[] scores = Game.ints("circuitScores").clone();
        Game.stop();
        Game.start();
        Game.toMainMenu(0);
        assertArrayEquals(scores, Game.ints("circuitScores"));
        Game.menu(1);
        Game.waitPage(96, 5000);
        Game.press(Game.FIRE);
        Game.waitPage(88, 5000);
        assertEquals(1, number("currentRaceIndex"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(51, 5000);
        // NEW CHAMPIONSHIP asks first; YES clears the points and the queue.
        Game.menu(1);
        Game.waitPage(96, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(98, 5000);
        // FIRE on page 98's first item returns to page 96 with nothing cleared; only the second
        // item clears.
        Game.press(Game.FIRE);
        Game.waitPage(96, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(98, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(59, 5000);
        assertArrayEquals(new int[8], Game.ints("circuitScores"));
        assertEquals(0, number("currentRaceIndex"));
        assertFalse((Boolean) Game.get("championshipInProgress"));
    }

    @Test
    public void c_theLastRaceEndsOnFinalStandingsAndATopThreeOpensTheNextCircuit() throws Exception {
        // A score of 500 keeps car 0 first whatever the last race gives, and race index 8 makes
        // the next race the final one.
        Game.ints("circuitScores")[0] = 500;
        Game.set("currentRaceIndex", 8);
        Game.presses(Game.FIRE, Game.FIRE);
        assertEquals(8, number("currentRace"));
        race();
        Game.press(Game.FIRE);
        Game.waitPage(95, 5000);
        assertEquals(0, Game.ints("scoreRanking")[0]);
        Game.press(Game.LEFT_SOFT);
        // Page 92 follows the top-three finish: circuit 1 unlocks, circuit 0 is marked cleared,
        // and the scores reset.
        Game.waitPage(92, 5000);
        assertFalse(((boolean[]) Game.get("circuitLocked"))[1]);
        assertTrue(((boolean[]) Game.get("circuitCleared"))[0]);
        assertEquals(1, number("currentCircuit"));
        assertArrayEquals(new int[8], Game.ints("circuitScores"));
        Game.press(Game.LEFT_SOFT);
        Game.waitPage(59, 5000);
        // The new circuit can be entered now.
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(61, 5000);
    }

    @Test
    public void d_theSaveHoldsTheProgressAndTheNextStartLoadsIt() throws Exception {
        // Values are set straight on the canvas and saved. currentCircuit 1, circuitCleared[0] and
        // the unlocked circuit 1 come from test c.
        Game.set("circuitStage", 3);
        Game.set("selectedCircuit", 4);
        ((int[][]) Game.get("raceRecords"))[6][3] = 22000;
        Game.set("careerStarted", true);
        Game.set("currentRaceIndex", 5);
        Game.ints("circuitScores")[3] = 44;
        ((boolean[]) Game.get("circuitLocked"))[2] = false;
        ((boolean[]) Game.get("raceLocked"))[26] = false;
        Game.set("championshipInProgress", true);
        Game.set("selectedCarIndex", 4);
        Game.call(Game.canvas(), "saveGame");
        Game.stop();
        Game.start();
        assertEquals(3, number("circuitStage"));
        assertEquals(4, number("selectedCircuit"));
        assertEquals(22000, ((int[][]) Game.get("raceRecords"))[6][3]);
        assertTrue((Boolean) Game.get("careerStarted"));
        assertEquals(1, number("currentCircuit"));
        assertEquals(5, number("currentRaceIndex"));
        assertEquals(44, Game.ints("circuitScores")[3]);
        // After loading, car 3 ranks first, since its 44 is the only score above the zeros test c
        // left.
        assertEquals(3, Game.ints("scoreRanking")[0]);
        assertArrayEquals(new boolean[]{false, false, false}, (boolean[]) Game.get("circuitLocked"));
        assertArrayEquals(new boolean[]{true, false, false}, (boolean[]) Game.get("circuitCleared"));
        assertFalse(((boolean[]) Game.get("raceLocked"))[26]);
        assertTrue((Boolean) Game.get("championshipInProgress"));
        assertEquals(4, number("selectedCarIndex"));
    }
}
