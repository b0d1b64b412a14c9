/*
 * Starts and stops the game in the emulator to check the language page. DOWN, DOWN, FIRE picks the
 * third entry, and loading then runs through pages 0, 1 and 11 to the German main menu on page 51.
 * The choice is stored, so the next start has language index 2 selected. Each test calls
 * Game.start itself, because the class has no setup method.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The language page, start-up loading, and the choice kept for the next start. */
public class StartTest {
    @Test
    public void germanIsShownSavedAndLoadedAtTheNextStart() throws Exception {
        Game.start();
        Game.presses(Game.DOWN, Game.DOWN, Game.FIRE);
        // Logo and bar, the splash images, then the assets, then the main menu.
        List<Integer> pages = new ArrayList<>();
        Game.waitFor(() -> {
            // A page is added only when it differs from the last one recorded, so each page
            // appears once and in order; a page shown only between two polls would be missed.
            if (pages.isEmpty() || pages.get(pages.size() - 1) != Game.page()) {
                pages.add(Game.page());
            }
            return Game.page() == 51;
        }, 60000);
        assertEquals(List.of(0, 1, 11, 51), pages);
        assertEquals("HAUPTMENÜ", Game.label(25));

        Game.stop();
        Game.start();
        assertEquals(2, ((Number) Game.get("languageIndex")).intValue());
        // LEFT_SOFT accepts the language that was already selected from the saved choice.
        Game.press(Game.LEFT_SOFT);
        Game.waitPage(51, 60000);
        assertEquals("HAUPTMENÜ", Game.label(25));
    }

    @Test
    public void rightSoftOnTheLanguagePageQuits() throws Exception {
        Game.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.press(Game.RIGHT_SOFT);
        // Quitting leaves the MIDlet's game field null.
        Game.waitFor(() -> Game.get(midlet, "game") == null, 5000);
        assertNull(Game.get(midlet, "game"));
    }
}
