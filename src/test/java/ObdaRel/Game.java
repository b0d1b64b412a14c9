package ObdaRel;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator's headless emulator in this JVM, loaded by the emulator's
 * MIDlet class loader as the host loads it. Keys go in through the emulator; the canvas's state is
 * read by reflection.
 */
final class Game {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = -1, RIGHT_SOFT = -4;

    private static Common common;

    /** Starts the emulator and the MIDlet, or starts the MIDlet again with the same record store. */
    static void start() throws Exception {
        if (common == null) {
            Headless.main(new String[]{"--rms", "memory", "ObdaRel.ObdaRel_2"});
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            common = (Common) instance.get(null);
            // A destroyed MIDlet must not end the test JVM.
            Field exit = Common.class.getDeclaredField("exitOnMIDletDestroy");
            exit.setAccessible(true);
            exit.setBoolean(common, false);
        } else {
            common.initMIDlet(false);
        }

        waitFor(() -> canvas() != null && (Integer) get("pageNumber") == 3, 20000);
    }

    static void stop() throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
    }

    /** From the language page to the main menu with the given language (0 English, 1 French, 2 German). */
    static void toMainMenu(int language) throws Exception {
        for (int i = 0; i < 3; i++) {
            press(UP);
        }

        for (int i = 0; i < language; i++) {
            press(DOWN);
        }

        press(FIRE);
        waitPage(51, 60000);
    }

    /** Chooses an item of the main menu: 0 career, 1 championship, 2 quick race, 3 options, 4 help, 5 about. */
    static void menu(int item) throws Exception {
        waitPage(51, 5000);
        for (int i = 0; i < 5; i++) {
            press(UP);
        }
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Object canvas() {
        try {
            return display().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A key held for a bit more than one 200 ms frame, as a person presses it. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(260);
        display().keyReleased(key);
        Thread.sleep(260);
    }

    static void presses(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    static int page() {
        return (Integer) get("pageNumber");
    }

    static void waitPage(int page, long millis) throws Exception {
        waitFor(() -> page() == page, millis);
        assertEquals(page, page());
        Thread.sleep(300);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A field of the canvas, static or not. */
    static Object get(String name) {
        return get(canvas(), name);
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        field(canvas().getClass(), name).set(canvas(), value);
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static String label(int index) {
        return ((String[]) get("keyLabels"))[index];
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A frame of the running game, painted by the emulator's display into an image. */
    static Image frame() {
        Image image = Image.createImage(132, 176);
        display().paint(image.getGraphics());
        return image;
    }

    /** From a running quick race: pause, QUIT RACE, YES, back on the main menu. */
    static void quitRace() throws Exception {
        press(RIGHT_SOFT);
        waitPage(8, 5000);
        presses(DOWN, DOWN, FIRE, DOWN, FIRE);
        waitPage(51, 5000);
    }

    /** Waits for the race page, its start lights and the two frames after them, then accelerates. */
    static void go() throws Exception {
        waitPage(2, 30000);
        waitFor(() -> ((Number) get("startLightsTimer")).intValue() == 0 && (Integer) get("startFrameDelay") > 1, 15000);
        press(UP);
    }

    /** Leftmost and rightmost x of white (glyph) pixels in rows top..bottom - 1, or {132, -1}. */
    static int[] whiteSpan(Image image, int top, int bottom) {
        int[] span = {132, -1};
        int[] row = new int[132];
        for (int y = top; y < bottom; y++) {
            image.getRGB(row, 0, 132, 0, y, 132, 1);
            for (int x = 0; x < 132; x++) {
                if ((row[x] & 0xffffff) == 0xffffff) {
                    span[0] = Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    /** The width the glyph font gives a text. */
    static int width(String text) throws Exception {
        return (Integer) call(((Object[]) get("fonts"))[0], "stringWidth", text);
    }

    /**
     * Runs the race on page 2 to its end: the line just ahead of the grid is crossed, then the lap
     * is taken to its last sector, so the lap wraps and the line placed ahead is crossed again.
     */
    static void finishRace() throws Exception {
        go();
        waitFor(() -> ints("lapCounts")[0] == 1, 30000);
        assertEquals(1, ints("lapCounts")[0]);
        Object track = get("trackRenderer");
        ints("carSectorCounts")[0] = (Integer) get(track, "lapSectors") - 1;
        waitFor(() -> (Boolean) get("raceOver"), 60000);
    }
}
