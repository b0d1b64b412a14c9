package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause, resume, restart and quit a race, and the pause when the MIDlet is hidden. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu(0);
    }

    @Test
    public void a_pauseResumeRestartAndQuit() throws Exception {
        QuickRaceTest.toTracks(0, 0);
        Game.press(Game.FIRE);
        Game.go();
        Thread.sleep(2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(8, 5000);
        int distance = Game.ints("carDistances")[0];
        Thread.sleep(1000);
        assertEquals(distance, Game.ints("carDistances")[0]);
        // RESUME
        Game.press(Game.FIRE);
        Game.waitPage(2, 5000);
        Thread.sleep(1000);
        assertTrue(Game.ints("carDistances")[0] > distance);
        // RESTART, NO, then RESTART, YES: the race is loaded again from the grid.
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(8, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(7, 5000);
        Game.press(Game.FIRE);
        Game.waitPage(8, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(7, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(2, 30000);
        assertEquals(-1340, Game.ints("carDistances")[0]);
        // QUIT RACE, NO, then QUIT RACE, YES: back to the main menu of the quick race.
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(8, 5000);
        Game.presses(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitPage(66, 5000);
        Game.press(Game.FIRE);
        Game.waitPage(8, 5000);
        Game.presses(Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitPage(51, 5000);
    }

    @Test
    public void b_hidingTheMidletPauses() throws Exception {
        QuickRaceTest.toTracks(0, 0);
        Game.press(Game.FIRE);
        Game.go();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        Game.waitPage(8, 5000);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        Game.press(Game.FIRE);
        Game.waitPage(2, 5000);
        Game.quitRace();
        // Away from a race the page is kept and shown again after RESUME.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        Game.waitPage(9, 5000);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        Game.press(Game.FIRE);
        Game.waitPage(51, 5000);
    }
}
