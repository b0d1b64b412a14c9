/*
 * Drives the career mode by key presses and checks its state by reading the canvas's fields. The
 * tests run in name order on one game session, so each one starts on the page the previous one
 * left. Tests a and b race the first stage, c restarts with the same record store, and d finishes
 * the career from page 80, where c ends.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career, its scores and targets, the stages, and continue or new. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu(0);
    }

    static int[][] records() {
        return (int[][]) Game.get("raceRecords");
    }

    /** From the races of a circuit (page 82): the race's targets, the race, the results. */
    static int race(int index) throws Exception {
        Game.waitPage(82, 5000);
        for (int i = 0; i < index; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        // Page 83 shows the race's targets; the left soft key starts the race.
        Game.waitPage(83, 5000);
        Game.press(Game.LEFT_SOFT);
        Game.finishRace();
        int place = ((Number) Game.get("playerPosition")).intValue();
        Game.press(Game.FIRE);
        return place;
    }

    @Test
    public void a_aRaceScoreIsKeptForItsCircuit() throws Exception {
        Game.menu(0);
        Game.waitPage(80, 5000);
        Game.press(Game.FIRE);
        int place = race(0);
        int[] scores = Game.ints("careerPoints");
        // Only places 1 to 6 score. Place 3 stores careerPoints[2] as the first race's record and
        // place 7 stores 0, while the second race, not yet run, stays at -1.
        assertEquals(place <= 6 ? scores[place - 1] : 0, records()[0][0]);
        assertEquals(-1, records()[0][1]);
        // One race is short of the circuit's 38000 target: back to its races.
        Game.waitPage(82, 5000);
        assertTrue((Boolean) Game.get("careerStarted"));
    }

    @Test
    public void b_reachingEveryTargetOfTheStageAdvancesIt() throws Exception {
        // The first race's record alone now meets the 38000 target, so running the second race
        // completes the stage.
        records()[0][0] = 38000;
        race(1);
        Game.waitPage(86, 5000);
        assertEquals(1, ((Number) Game.get("circuitStage")).intValue());
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(80, 5000);
        // Stage 2 has two circuits.
        Game.press(Game.RIGHT);
        assertEquals(1, ((Number) Game.get("selectedMenuItem")).intValue());
    }

    @Test
    public void c_afterARestartTheCareerContinuesOrStartsAnew() throws Exception {
        Game.stop();
        Game.start();
        Game.toMainMenu(0);
        Game.menu(0);
        // Page 97 asks whether to continue. FIRE continues at stage 1, while the second item,
        // confirmed with the second item of page 99, resets the stage and the records.
        Game.waitPage(97, 5000);
        Game.press(Game.FIRE);
        Game.waitPage(80, 5000);
        assertEquals(1, ((Number) Game.get("circuitStage")).intValue());
        Game.press(Game.RIGHT_SOFT);
        Game.menu(0);
        Game.waitPage(97, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(99, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(80, 5000);
        assertEquals(0, ((Number) Game.get("circuitStage")).intValue());
        assertEquals(-1, records()[0][0]);
    }

    @Test
    public void d_theLastStageCompletesTheCareer() throws Exception {
        // Stage 4 is set directly, with a high record in raceRecords[6][1], so one race of the
        // circuit FIRE opens ends the career on page 87 with the stage at 5.
        Game.set("circuitStage", 4);
        records()[6][1] = 110000;
        Game.press(Game.FIRE);
        race(0);
        Game.waitPage(87, 5000);
        assertEquals(5, ((Number) Game.get("circuitStage")).intValue());
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(51, 5000);
    }
}
