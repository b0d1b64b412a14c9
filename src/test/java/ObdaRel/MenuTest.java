/*
 * Checks the glyph font and the main menu's options, help, about, unlock-key and exit pages, by
 * pressing keys and reading the canvas's fields or the pixels of painted frames. The tests run in
 * name order on one game session, each starting and ending on the main menu, page 51. Test b
 * restarts the game to check that a setting is kept, and test f ends the MIDlet.
 */
package ObdaRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's pages, and the glyph font they are drawn with. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu(0);
    }

    @Test
    public void a_labelsAreDrawnWithTheGlyphFont() throws Exception {
        Object font = ((Object[]) Game.get("fonts"))[0];
        Image image = Image.createImage(132, 176);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        Game.call(font, "drawButtonLabel", g, 10, 20, Game.label(25));
        int width = (Integer) Game.call(font, "stringWidth", Game.label(25));
        // Bounding box of every non-black pixel the label left on the black image.
        int left = 132, right = -1, top = 176, bottom = -1;
        int[] pixel = new int[1];
        for (int y = 0; y < 176; y++) {
            for (int x = 0; x < 132; x++) {
                image.getRGB(pixel, 0, 1, x, y, 1, 1);
                if ((pixel[0] & 0xffffff) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // "MAIN MENU": M starts at the left edge, U ends one gap column before the measured width.
        assertEquals(10, left);
        // A label 40 wide drawn at x 10 has its last lit column at x 48.
        assertEquals(10 + width - 2, right);
        assertTrue(top >= 20 && bottom < 27);
        // Drawing leaves the graphics clip as it was, the full 132 columns.
        assertEquals("clip kept", 132, g.getClipWidth());
        // "OK" is drawn as its own two letters.
        g.fillRect(0, 0, 132, 176);
        Game.call(font, "drawButtonLabel", g, 0, 0, "OK");
        Game.call(font, "drawButtonLabel", g, 0, 10, "O");
        Game.call(font, "drawButtonLabel", g, Game.width("O"), 10, "K");
        int[] ok = new int[200], letters = new int[200];
        image.getRGB(ok, 0, 20, 0, 0, 20, 10);
        image.getRGB(letters, 0, 20, 0, 10, 20, 10);
        // Equal pixels show that a pair of letters is drawn with no adjustment between them.
        assertArrayEquals(letters, ok);
    }

    @Test
    public void b_autoAccelerateSwitchIsShownAndKeptAfterARestart() throws Exception {
        Game.menu(3);
        Game.waitPage(52, 5000);
        // The first item shows the switch: label 149 and ON (90) or OFF (89).
        int[] span = Game.whiteSpan(Game.frame(), 75, 82);
        assertEquals(Game.width("AUTO ACCELERATE ON"), span[1] - span[0] + 2);
        Game.press(Game.FIRE);
        assertEquals(0, ((Number) Game.get("autoAccelerate")).intValue());
        // Too long for one line, OFF goes on the next.
        Image frame = Game.frame();
        span = Game.whiteSpan(frame, 83, 90);
        assertEquals(Game.width("OFF"), span[1] - span[0] + 2);
        // CREDITS scroll by themselves.
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(64, 5000);
        int scroll = (Integer) Game.get("menuScrollY");
        Thread.sleep(1000);
        // menuScrollY falls over one second with no key pressed.
        assertTrue((Integer) Game.get("menuScrollY") < scroll);
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(52, 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(51, 5000);

        Game.stop();
        Game.start();
        // The setting is read back before the language page is even left.
        assertEquals(0, ((Number) Game.get("autoAccelerate")).intValue());
        Game.toMainMenu(0);
    }

    @Test
    public void c_helpHasTwoTopicsOfPagedTextThatScrolls() throws Exception {
        Game.menu(4);
        Game.waitPage(90, 5000);
        Game.press(Game.FIRE);
        Game.waitPage(91, 5000);
        assertEquals(146, Game.get("helpTitleLabel"));
        assertEquals(Game.label(150), Game.get("currentText"));
        assertTrue((Boolean) Game.get("canScrollDown"));
        Game.press(Game.DOWN);
        // DOWN moves the text up to a negative offset, and UP brings it back to 0.
        assertTrue((Integer) Game.get("menuOffsetY") < 0);
        Game.press(Game.UP);
        assertEquals(0, Game.get("menuOffsetY"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(90, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitPage(91, 5000);
        assertEquals(149, Game.get("helpTitleLabel"));
        assertEquals(Game.label(151), Game.get("currentText"));
        Game.presses(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.waitPage(51, 5000);
    }

    @Test
    public void d_aboutShowsItsTextAndTheVersion() throws Exception {
        Game.menu(5);
        Game.waitPage(84, 5000);
        Game.frame();
        // The about text is label 110 followed by the version line.
        assertEquals(Game.label(110) + "VERSION 0.1.0|", Game.get("currentText"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(51, 5000);
    }

    @Test
    public void e_keySequenceOpensEveryCircuitAndTrack() throws Exception {
        assertTrue(((boolean[]) Game.get("circuitLocked"))[1]);
        // The keys '8' and '6' are the same codes Game uses for DOWN and RIGHT.
        Game.presses('7', '8', '6', '1');
        assertTrue((Boolean) Game.get("cheatEnabled"));
        // Circuit 1 was locked before the keys, and afterwards no circuit and no race is locked.
        for (boolean locked : (boolean[]) Game.get("circuitLocked")) {
            assertFalse(locked);
        }
        for (boolean locked : (boolean[]) Game.get("raceLocked")) {
            assertFalse(locked);
        }
    }

    @Test
    public void f_exitAsksFirstThenEndsTheMidlet() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(65, 5000);
        // FIRE on page 65's first item returns to the main menu; the second item ends the MIDlet.
        Game.press(Game.FIRE);
        Game.waitPage(51, 5000);
        // Held from before the exit so that the same MIDlet's game field can be read after it
        // ends. The JVM keeps running because Game.start turned off exit on destroy.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.press(Game.RIGHT_SOFT);
        Game.waitPage(65, 5000);
        Game.presses(Game.DOWN, Game.FIRE);
        Game.waitFor(() -> Game.get(midlet, "game") == null, 5000);
        assertNull(Game.get(midlet, "game"));
    }
}
