/*
 * Runs a pseudo-3D racing game and all of its menus on one fixed 132 by 176 canvas. A thread calls
 * tick about every 200 ms and tick asks for a repaint. paint goes through drawFrame: on page 2
 * that runs one race frame (backdrop, trackRenderer.prepare, updateCars, trackRenderer.render,
 * drawObjects, updateCar, drawHud), and on any other page it calls drawState. Loading pages
 * advance loadAsset or loadStage by one step per frame and restart whenever loadInterrupted is
 * set, either by a failed read or by onHide or onShow. Menu pages come from rows of
 * menuDefinitions: drawMenuItems draws the row, updateInput moves the selection and passes the
 * chosen action to handleAction, and setScreen switches page and row. Nearly all state is static
 * and shared, with 30-slot arrays for the player (0), seven opponents (1 to 7) and track objects
 * (8 to 29), and settings and progress are stored in two record stores.
 */
package ObdaRel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import Coral.GameCanvasBase;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The racing game's main canvas: it draws the game, handles input and runs the game logic.
 */
public final class RaceCanvas extends GameCanvasBase {
    /**
     * The races of each championship circuit in running order. Values are race indices 0..26, as
     * used by trackDataOffsets, trackImageOffsets and raceLengths. The lengths 9, 13 and 9 match
     * the race counts shown by drawMenu style 28.
     */
    public static final int[][] championshipRaces = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8}, {9, 10, 5, 3, 11, 12, 13, 14, 4, 15, 16, 17, 18}, {0, 19, 20, 21, 22, 23, 24, 25, 26}};

    /**
     * Offsets in packedAssets of three player-car frames per car type, read by loadStage step 9 at
     * index carType * 3 + frame. The 18 entries match the six car types of carMaxSpeeds.
     */
    static final int[] frameOffsets = new int[]{1248, 1733, 2319, 2890, 3380, 3945, 4541, 5063, 5656, 6240, 6770, 7406, 8018, 8576, 9228, 9877, 10460, 11144};

    /**
     * Chooses which of the three carImages drawObjects shows for the player. The row is speedRow
     * (0 below speed 128, otherwise 1) and the column is (steerOffset + 16) >> 1. Example:
     * steerOffset 0 gives column 8, which is image 0 in both rows; steerOffset -6 gives column 5,
     * which is image 1.
     */
    private static final int[][] carFrameTable = new int[][]{{1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2}};

    /**
     * Read as the offsets of two images per car (index 2 * car + n) for farCarImages in
     * loadStage step 10.
     */
    static final int[] farCarImageOffsets = new int[]{11799, 12122, 12312, 12615, 12801, 13132, 13332, 13677, 13871, 14220, 14419, 14791};

    /**
     * Horizontal draw positions of the player sprite, indexed by image + 3 * selectedCarIndex;
     * drawObjects subtracts cameraOffset and 30 from the value before drawing.
     */
    public static final int[] carSpriteX = new int[]{80, 83, 83, 83, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85, 85, 85};

    /**
     * Index of the championship circuit into championshipRaces, circuitLocked and circuitCleared.
     * Action -22 moves it on after a top-three finish and keeps it at 2 at most.
     */
    public static int currentCircuit;

    /**
     * Position within championshipRaces[currentCircuit]. The result page advances it after each
     * championship race, and it wraps to 0 after the last race of the circuit.
     */
    public static int currentRaceIndex;

    /**
     * Only circuit 0 starts open. In championship mode, action -13 ignores a locked circuit, and
     * action -22 opens the next one when the player ends a championship in the top three.
     */
    public static boolean[] circuitLocked = new boolean[]{false, true, true};

    /**
     * Set by action -22 when a championship is ended in the top three; saved and loaded with the
     * rest of the progress.
     */
    public static boolean[] circuitCleared = new boolean[]{false, false, false};

    /**
     * Set after a championship race when more races remain, so action -18 resumes at
     * currentRaceIndex instead of starting over. Actions -22 and -23 clear it.
     */
    public static boolean championshipInProgress = false;

    /**
     * Championship points for places 1 to 8, used both on the results page and when adding to
     * circuitScores after a championship race.
     */
    public static final int[] championshipPoints = new int[]{30, 20, 15, 10, 6, 4, 2, 1};

    /**
     * Lock flags for the 27 race indices. The results page unlocks the current race after a finish
     * in places 1 to 3, and in gameMode 2 action -2 refuses to start a locked race.
     */
    public static boolean[] raceLocked = new boolean[]{false, false, true, true, true, true, true, true, true, false, false, true, true, true, true, true, true, true, true, false, true, true, true, true, true, true, true};

    /**
     * Index into circuitRaceGroups. It rises by one when every circuit of the current group
     * reaches its target, and at 5 the career end page 87 is shown.
     */
    public static int circuitStage;

    /**
     * Row of raceDefinitions and raceRecords for the career circuit being played, set by action
     * -16.
     */
    public static int selectedCircuit;

    /**
     * One row per raceDefinitions row, one slot per race, holding the best careerPoints value
     * earned there. -1 marks a race not yet scored; sumScores skips it and the race list shows
     * "---".
     */
    public static int[][] raceRecords;

    /**
     * Once set, action -15 opens the continue page 97 instead of going straight to the circuit
     * list 80.
     */
    public static boolean careerStarted = false;

    /**
     * Career points for places 1 to 6; a 7th or 8th place stores 0 for the race.
     */
    public static final int[] careerPoints = new int[]{30000, 22000, 20000, 18000, 15000, 10000};

    /**
     * The raceDefinitions rows offered at each circuitStage. Example: stage 1 offers rows 1 and 2,
     * and allCircuitsDone needs both to reach their targets before the stage advances.
     */
    public static final int[][] circuitRaceGroups = new int[][]{{0}, {1, 2}, {3}, {4, 5}, {6}};

    /**
     * Each row is a career circuit: [0] target score, [1] race count, [2] title label, then one
     * triple per race whose first two values are the race index and the car index to drive.
     * Example row 0: target 38000, two races, race 1 with car 0 and race 2 with car 1; first and
     * fifth places give 30000 + 15000 = 45000, enough to clear it.
     */
    public static final int[][] raceDefinitions = new int[][]{{38000, 2, 95, 1, 0, 2, 2, 1, 2}, {62000, 3, 95, 9, 1, 2, 4, 1, 2, 5, 1, 3}, {70000, 3, 95, 6, 0, 2, 7, 0, 2, 8, 0, 1}, {74000, 3, 95, 24, 5, 2, 0, 4, 1, 23, 5, 2}, {82000, 3, 95, 3, 2, 2, 13, 1, 2, 18, 2, 2}, {82000, 3, 95, 20, 4, 2, 21, 4, 1, 22, 4, 2}, {110000, 4, 95, 1, 5, 3, 11, 3, 3, 16, 0, 3, 26, 0, 3}};

    /**
     * Each row describes one menu page: [0] page number, [1] heading label, [2] and [3] left soft
     * key label and action, [4] and [5] right soft key label and action, [6] drawMenu style, [7]
     * item count, then (label, action) pairs from index 9. Example row for page 65: two items,
     * label 2 leading to page 51 and label 1 leading to action -8. drawMenuItems rewrites [1], [7]
     * and the item labels of some rows at run time, so these are not fixed.
     */
    private static final int[][] menuDefinitions = new int[][]{{51, 25, 6, 0, 5, -29, 20, 6, 0, 26, -15, 27, -18, 30, -14, 28, -27, 145, -28, 12, -21}, {80, 26, 6, -16, 4, 51, 22, 2, 0, 0, -16, 0, -16}, {82, 26, 6, -17, 4, 80, 23, 10, 0, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17}, {83, 26, 37, 4, 4, 82, 24, 0, 0}, {86, 26, 0, 0, 7, 80, 25, 0, 0}, {87, 26, 0, 0, 7, 51, 25, 0, 0}, {97, 26, 6, 0, 4, 51, 0, 2, 0, 7, -26, 33, 99}, {99, 26, 6, 0, 4, 97, 35, 2, 0, 2, 97, 1, -25}, {88, 27, 93, 89, 4, -30, 27, 0, 0}, {95, 27, 7, -22, 0, 0, 34, 0, 0}, {89, 27, 37, 4, 4, 88, 28, 0, 0}, {92, 27, 7, 59, 0, 0, 30, 0, 0}, {96, 27, 6, 0, 4, 51, 0, 2, 0, 7, -31, 34, 98}, {98, 27, 6, 0, 4, 96, 35, 2, 0, 2, 96, 1, -23}, {65, 15, 6, 0, 0, 0, 0, 2, 0, 2, 51, 1, -8}, {66, 15, 6, 0, 0, 0, 0, 2, 0, 2, -9, 1, -10}, {54, 38, 37, -2, 4, -30, 2, 9, 0, 0, -2, 1, -2, 2, -2, 3, -2, 4, -2, 5, -2, 6, -2, 7, -2, 8, -2}, {55, 38, 37, -2, 4, -30, 2, 13, 0, 9, -2, 10, -2, 5, -2, 3, -2, 11, -2, 12, -2, 13, -2, 14, -2, 4, -2, 15, -2, 16, -2, 17, -2, 18, -2}, {56, 38, 37, -2, 4, -30, 2, 9, 0, 0, -2, 19, -2, 20, -2, 21, -2, 22, -2, 23, -2, 24, -2, 25, -2, 26, -2}, {52, 28, 6, 0, 4, 51, 0, 2, 0, 149, -24, 111, 64}, {64, 111, 0, 0, 4, 52, 18, 0, 0}, {84, 12, 0, 0, 4, 51, 26, 0, 0}, {90, 145, 6, -20, 4, 51, 0, 2, 0, 146, -20, 149, -20}, {91, 145, 0, 0, 4, 90, 29, 0, 0}, {59, 0, 6, -13, 4, 51, 20, 3, 1, 44, -13, 45, -13, 46, -13}, {60, 0, 6, -4, 4, 59, 20, 1, 0, 0, -4}, {61, 0, 6, -4, 4, 59, 20, 2, 0, 1, -4, 2, -4}, {62, 0, 6, -4, 4, 59, 20, 3, 0, 3, -4, 4, -4, 5, -4}, {6, 10, 6, 0, 0, 0, 0, 2, 0, 11, -6, 14, 66}, {9, 10, 6, 0, 0, 0, 0, 1, 0, 11, -6}, {8, 10, 6, 0, 0, 0, 0, 3, 0, 11, -6, 13, 7, 14, 66}, {7, 13, 6, 0, 0, 0, 0, 2, 0, 2, 8, 1, -11}};

    /**
     * Row of menuDefinitions for the current page, set by selectMenu; it keeps its old value when
     * a page has no row.
     */
    private static byte currentMenuIndex;
    /**
     * Highlighted item of the current menu row, kept between 0 and def[7] - 1 by updateInput.
     */
    private static byte selectedMenuItem;

    /**
     * Left margin and bottom margin for soft key labels and result rows, set once by
     * setMenuMetrics.
     */
    private static int menuLeftX;
    private static int menuBottomMargin;

    /**
     * A single saved menu position: saveState overwrites it on every non-negative action, and
     * restoreState returns to it, so only one level of back navigation is kept.
     */
    private static byte savedMenuIndex;
    private static byte savedSelection;
    private static int savedScreen;
    /**
     * Target of action -9, set to the pause page 8 by pauseRace.
     */
    private static int returnScreen;
    /**
     * Target of action -10; setScreen is skipped while it is negative.
     */
    private static int quitScreen;
    /**
     * Vertical position of the auto-scrolling credits (style 18). handleAction resets it to
     * screenHeight - 50 on each navigation, and updateInput moves it up 4 per frame and wraps it
     * below -230.
     */
    private static int menuScrollY;
    /**
     * Manual scroll of paged text, changed in steps of 16 by updateInput and reset to 0 by
     * setScreen.
     */
    private static int menuOffsetY;

    /**
     * Scratch text shared by drawMenu, drawMenuItems and drawPagedText; drawPagedText draws
     * whatever the caller left here.
     */
    private static String currentText;

    /**
     * The page to return to after a pause, or -1 when none is held. onHide and pauseRace fill it
     * only while it is -1, and the race page and menu pages reset it to -1.
     */
    private volatile int pausedPage;

    private final TrackRenderer trackRenderer = new TrackRenderer();
    public final Random random = new Random();

    private static ObdaRel_2 host;

    /**
     * The loop in run keeps going only while this is the same thread as the base class's
     * gameThread.
     */
    private static Thread runningThread;

    public static boolean running;

    /**
     * Counts ticks; computeRaceTimes takes its low two bits to vary the spacing of the opponents'
     * times.
     */
    public static int frameCounter;

    /**
     * 5120-byte scratch shared by decodeImage and loadStrings, so each decoded image and the whole
     * UI text file must fit in it.
     */
    public static final byte[] fileBuffer = new byte[5120];

    /**
     * Four-byte scratch for the little-endian length prefixes read by readIntArray, readImageAt
     * and copyChunk.
     */
    private static final byte[] intBuffer = new byte[4];

    /**
     * The whole asset pack, 27881 bytes read by loadAsset step 6. Every fixed offset in this class
     * points into it, so those steps must run after step 6.
     */
    private static byte[] packedAssets;

    private static boolean assetsLoaded;

    /**
     * Set by loadStage step 4. While true, the race backdrop wraps around the screen width and a
     * second copy fills the gap.
     */
    private static boolean scrollingBackground;

    private static Image backgroundImage, logoImage;

    /**
     * Length of the last chunk copied by copyChunk, read back by decodeImage right after each
     * call.
     */
    public static int lastChunkSize;

    /**
     * The three player frames of the selected car, also used for near opponents in drawObjects.
     */
    static Image[] carImages = new Image[3];
    /**
     * Turn arrows shown during a race: [0] when trackRenderer.steerDir is negative and [1] when it
     * is positive.
     */
    private static Image[] turnArrowImages = new Image[2];
    /**
     * Splash pictures for page 1, shown at index 3 - splashCounter, so they appear in order 0, 1,
     * 2.
     */
    private static final Image[] splashImages = new Image[3];

    /**
     * Each car's screen X from the end of its last update. For the player it measures how far the
     * car moved sideways this frame when a collision push is worked out.
     */
    private static final int[] previousScreenX = new int[30];
    /**
     * Only entry 0 is used: the player's finish-line crossings.
     */
    private static final int[] lapCounts = new int[30];
    /**
     * Copy of carDistances used as the sort key for carOrder, with the player's key raised.
     */
    private static final int[] carSortKeys = new int[30];
    /**
     * Sideways position of each opponent and track object; grid lanes are -150 (left) and 90
     * (right).
     */
    private static final int[] carLanes = new int[30];
    /**
     * Kind of each slot: -1 free, 0 the player, 1 an opponent, 2 the finish gate, 4 a banner, and
     * 7, 8, 12, 35 and 36 wall strips the player can hit. updateCars frees object slots once they
     * fall behind the player.
     */
    public static final int[] carStates = new int[30];
    /**
     * The player's sideways position, clamped to ±610 by updateCar; for opponents, the screen X
     * computed each frame by updateCars.
     */
    public static final int[] carScreenX = new int[30];
    /**
     * Slot indices sorted by carSortKeys from farthest ahead to nearest, so drawObjects draws
     * nearer things last.
     */
    public static final int[] carOrder = new int[30];
    /**
     * Speed per slot; the player's speed is also what the HUD shows, halved.
     */
    public static final int[] carVelocities = new int[30];
    /**
     * Distance along the track. The player's grows by its speed each frame; track objects are
     * stored with an offset from the player's start distance, so carProgress measures how far
     * ahead they are.
     */
    public static final int[] carDistances = new int[30];
    /**
     * How far ahead of the player a slot is, (distance - player distance) >> 4; the player itself
     * sits at 20 to 24. drawObjects draws only values from 20 to 299.
     */
    public static final int[] carProgress = new int[30];

    /**
     * A race ends when lapCounts[0] reaches totalLaps + 1; every path shown sets totalLaps to 1.
     * skipRank is the opponent name index that the results list skips.
     */
    public static byte totalLaps, skipRank;

    /**
     * currentRace is the race index 0 to 26 into trackDataOffsets, trackImageOffsets and
     * raceLengths; raceLengthHalf is half its lap length, used to fold opponent gaps.
     */
    public static int currentRace, raceLengthHalf;

    /**
     * Picks the race list page (54, 55 or 56) and the car page (60, 61 or 62) for the chosen
     * circuit.
     */
    public static byte circuitGroup;

    /**
     * The race and car whose assets are in memory, so loadStage can skip reloading them; -1 forces
     * a full reload.
     */
    private static int loadedRace;
    private static int loadedCar;

    /**
     * Finish times shown on the results page for places 1 to 8, filled by computeRaceTimes.
     */
    public static final int[] raceTimes = new int[8];

    /**
     * Player name taken from text label 16 in loadAsset step 2.
     */
    public static char[] playerNameChars = new char[12];

    /**
     * Car type 0 to 5 into carMaxSpeeds, gearOffsets, steerSteps and the sprite tables.
     */
    public static int selectedCarIndex;

    /**
     * Race times in frameTime milliseconds: start when the lights go out, finish as a span, start
     * of the current lap, and the best lap.
     */
    private static long raceStartTime, finishTime, lastLapStart, bestLap;

    /**
     * Race place 1 to 8. It starts at 8 and is recomputed by drawHud once positionDelay has run
     * out.
     */
    private static int playerPosition;

    private static int speedAngle;

    /**
     * 0 is career (set by action -15), 1 championship (-18), 2 free race choice (-14), and -1 for
     * the help, about, credits and options pages.
     */
    public static int gameMode;

    /**
     * When positive, the results page shows championship points instead of times.
     */
    private static int showPoints;

    /**
     * Championship totals per car, with [0] the player; scoreRanking lists car indices from
     * highest to lowest total, with ties keeping index order.
     */
    public static int[] circuitScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0}, scoreRanking = new int[]{0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Start distance per grid slot before the << 4 in resetRace; slots come in pairs on the same
     * row.
     */
    private static final int[] startOffsets = new int[]{80, 80, 40, 40, 0, 0, -40, -40};

    /**
     * Start lane per grid slot, alternating left -150 and right 90.
     */
    private static final int[] startLanes = new int[]{-150, 90, -150, 90, -150, 90, -150, 90};

    /**
     * paint draws nothing until init has finished.
     */
    private static boolean ready = false;
    /**
     * When set, run exits the app after the current tick.
     */
    private static boolean finished = false;

    // set when loading fails or the canvas is hidden, so the current loading sequence restarts
    private static boolean loadInterrupted = false;

    /**
     * The three language names, and below them the soft key labels per language, all indexed by
     * languageIndex.
     */
    private static final String[] languageNames = new String[]{"English", "Français", "Deutsch"};

    private static final String[] selectLabels = new String[]{"SELECT", "SÉLECT.", "AUSW."};

    private static final String[] exitLabels = new String[]{"EXIT", "QUITTER", "BEENDEN"};

    /**
     * loadStep is the progress of the current loading page. cameraOffset follows steerOffset by 1
     * per frame, steerOffset is the player's steering (up to ±16), and bounceOffset with
     * bounceTimer shake the car off the road.
     */
    private static int loadStep, cameraOffset, steerOffset, bounceOffset, bounceTimer;

    /**
     * Sectors of 1500 distance units counted per car; see updateSectorsAndSignals.
     */
    public static final int[] carSectorCounts = new int[8];

    /**
     * Distance travelled within the current sector per car, below 1500 after each update.
     */
    public static final int[] carSectorDistances = new int[8];

    /**
     * positionDelay is the number of frames before the shown place starts to update, crashTimer
     * counts a wall slowdown, and damage runs from 0 up to 84, where the race ends.
     */
    private static int positionDelay, crashTimer, damage;

    /**
     * raceTimeoutTimer is 0 while racing and set to the end time once the race is over; frameTime
     * is the clock with paused time taken out; pauseAccumulator is the paused time and pauseStart
     * when the pause began.
     */
    private static long raceTimeoutTimer, startTime, currentTime, frameTime, pauseAccumulator, pauseStart, nextFrameTime;

    /**
     * Splash step: 3, 2, then 1, each shown for 1.3 s.
     */
    private static int splashCounter;

    /**
     * Corner buffers for the wall quads drawn by drawObjects: near bottom, near top, far top, far
     * bottom.
     */
    private static final int[] tempX = new int[4];
    private static final int[] tempY = new int[4];
    /**
     * Screen box of the last drawn finish gate banner, with [0] = -1 meaning none.
     */
    public static final int[] lapBannerBox = new int[4];

    // countdown of the start lights, the race starts when it reaches 0
    private static byte startLightsTimer;

    /**
     * Persisted settings, read by loadSettings and written by saveSettings.
     */
    public static byte languageIndex;
    public static byte musicOn;
    /**
     * 0 is no latched throttle, 1 is latched full throttle, 2 is a coast down by 6 per frame, and
     * 3 (after braking) is neither.
     */
    public static byte throttleLatch;
    /**
     * With 1, pressing up only latches the throttle and the car keeps speeding up; with 0, speed
     * rises only while up is held.
     */
    public static byte autoAccelerate = 1;

    /**
     * [0] is the 7-pixel bitmap font and [1] the large system font, both created by loadAsset
     * steps 26 and 27.
     */
    TextRenderer[] fonts;

    /**
     * Offset in packedAssets of the backdrop image of each race, read by loadStage step 4.
     */
    static final int[] trackImageOffsets = new int[]{15982, 15982, 15982, 15982, 15982, 16923, 15982, 16923, 16923, 14996, 16923, 15982, 16923, 15982, 15982, 15982, 14996, 16923, 16923, 16923, 15982, 16923, 16923, 14996, 16923, 16923, 16923};

    /**
     * Offsets of the palette chunks passed to decodeImage: [0] for the backdrop images, [1] and [2]
     * for the side images.
     */
    static final int[] trackPaletteOffsets = new int[]{912, 1024, 1136};

    /**
     * Top speed per car type; the HUD shows half of it.
     */
    public static final int[] carMaxSpeeds = new int[]{300, 370, 370, 400, 420, 410};

    /**
     * Lowers the acceleration divisors per car, so higher values speed up faster. Example with car
     * 0 at speed 100: (300 - 100) / 50 = 4, so the speed rises by 16 per frame.
     */
    public static final int[] gearOffsets = new int[]{0, 10, 10, 20, 20, 20};

    /**
     * The lap length of each race: resetRace halves it into raceLengthHalf for opponent
     * wrap-around.
     */
    public static final int[] raceLengths = new int[]{722900, 760200, 758600, 884700, 595000, 515900, 720000, 488600, 700000, 680400, 560000, 1038000, 651000, 836400, 655200, 686200, 724000, 557500, 739100, 660000, 922200, 761600, 806700, 554100, 828700, 980000, 828900};

    /**
     * Maps car & 3 to a banner colour index.
     */
    public static final int[] teamIndices = new int[]{0, 1, 2, 3};

    /**
     * Banner colours per team (car & 3) in drawObjects: the frame here, the panel inside it in
     * bannerPanelColors.
     */
    public static final int[] bannerFrameColors = new int[]{16777215, 6324384, 16777215, 16777215, 6324384, 16777215};

    public static final int[] bannerPanelColors = new int[]{0, 10535136, 0, 255, 10535136, 255};

    /**
     * Steering change per frame per car type; a reversal of direction moves twice as far.
     */
    public static final int[] steerSteps = new int[]{6, 2, 2, 4, 4, 4};

    /**
     * Race slot in raceRecords[selectedCircuit] for the career race being driven.
     */
    public static int selectedRace = 0;

    /**
     * Smaller opponent images for distant depths: [0] for mid range and [1] for the farthest.
     */
    public static Image[] farCarImages = new Image[2];

    /**
     * The same image as images[3], drawn behind the stage and end texts.
     */
    public static Image frameImage;

    /**
     * Selected help item; its text is label 150 + helpTopic.
     */
    static int helpTopic;

    /**
     * Heading label of the help page, taken from the chosen item's label.
     */
    private static int helpTitleLabel;

    /**
     * Key codes that must be typed in order on the main menu page 51.
     */
    public static int[] secretCodeKeys = new int[]{KEY_NUM7, KEY_NUM8, KEY_NUM6, KEY_NUM1};

    /**
     * Number of code keys matched so far, reset on a wrong key or after 3 s without a match.
     */
    public static int secretCodeIndex;

    /**
     * Time of the last matching code key, also used to flash a red line for 5 s after the code
     * completes.
     */
    public static long secretCodeTime;

    /**
     * Once set, saveGame stores nothing and the code check stops.
     */
    public static boolean cheatEnabled = false;

    /**
     * Heading label of the credits and about pages.
     */
    public static int headingLabel;

    /**
     * While false, page 1 moves on after the last splash without waiting for a key.
     */
    private static boolean splashSkipped = false;

    /**
     * Menu pages redraw only while this is set; drawing clears it and any input or navigation sets
     * it again.
     */
    static boolean redrawFlag = true;

    /**
     * Extra downward shift of the player sprite while drifting, decaying by 1 per frame
     * afterwards.
     */
    private static int steerAngle = 0;

    private static boolean skidding = false;

    private static int brakeCount = 0;

    private static int driftCounter = 0;

    /**
     * Offset in packedAssets of each race's track data, read by loadStage step 2.
     */
    static final int[] trackDataOffsets = new int[]{18640, 18876, 19096, 19420, 19616, 19812, 19968, 20228, 20496, 20764, 20992, 21132, 21344, 21524, 21648, 21908, 22200, 22460, 22624, 22884, 23096, 23500, 23744, 23980, 24136, 24420, 24760};

    /**
     * Counts frames after the lights go out; updateCar runs only once it is above 1.
     */
    static int startFrameDelay;

    /**
     * True while the race page shows its results or damage page instead of the road.
     */
    static boolean raceOver = false;

    /**
     * Set by drawPagedText when there is text below or above the visible window, so updateInput
     * scrolls only when there is something to show.
     */
    private static boolean canScrollDown = false;

    private static boolean canScrollUp = false;

    /**
     * scrollable enables manual scrolling for styles 22, 26 and 29; autoScroll moves the style 18
     * credits by itself.
     */
    private static boolean scrollable = false;

    private static boolean autoScroll = false;

    /**
     * Keeps the host for exiting and starts in a stopped, unready state with no page held for
     * resuming.
     */
    public RaceCanvas(ObdaRel_2 app) {
        host = app;
        runningThread = null;
        finished = false;
        ready = false;
        running = false;
        pausedPage = -1;
    }

    /**
     * Hiding sets loadInterrupted, so a loading page restarts its sequence. A running race opens
     * the pause menu. Pages 0, 1, 3, 10 and 11 are left as they are. Any other page is kept in
     * pausedPage and page 9 is shown. The thread is stopped only if it was running.
     */
    protected final void onHide() {
        loadInterrupted = true;
        if (running) {
            switch (getPage()) {
                case 2 -> this.pauseRace();
                case 0, 1, 3, 10, 11 -> {
                }
                default -> {
                    if (pausedPage == -1) {
                        pausedPage = getPage();
                        setScreen(9);
                    }
                }
            }
            running = false;
            this.stopThread();
        }
    }

    /**
     * Counterpart of onHide: it flags loadInterrupted so a loading page restarts, restarts the
     * thread if it was stopped, and gives the current splash a fresh 1.3 s.
     */
    protected final void onShow() {
        loadInterrupted = true;
        if (!running) {
            running = true;
            this.startThread();
        }
        nextFrameTime = System.currentTimeMillis() + 1300L;
    }

    /**
     * The canvas always works at 132 by 176, whatever the device size.
     */
    public final int getScreenWidth() {
        return 132;
    }

    public final int getScreenHeight() {
        return 176;
    }

    /**
     * Sets the screen size, menu metrics and default values, applies the saved game and settings,
     * and loads the logo. ready is set last, so paint draws nothing until all of this is done.
     */
    public final void init() {
        screenWidth = 132;
        screenHeight = 176;
        initResources(18);
        // The first page is the language choice.
        pageNumber = 3;
        this.setMenuMetrics((byte) 13, 4, 3, 0);
        trackRenderer.clear();
        totalLaps = 1;
        skipRank = 0;
        currentRace = 0;
        raceLengthHalf = 0;
        loadedRace = -1;
        loadedCar = -1;
        selectedCarIndex = 0;
        cameraOffset = 0;
        steerOffset = 0;
        bounceOffset = 0;
        bounceTimer = 0;
        // newGame runs before the settings are read so the saved progress record is applied first.
        this.newGame();
        languageIndex = 0;
        musicOn = 1;
        // The defaults above stay in place when there is no settings record.
        loadSettings();
        logoImage = this.loadImage("logo");
        fonts = new TextRenderer[2];
        headingLabel = 113;
        // fonts are still empty here; loadAsset steps 26 and 27 fill them before any page draws
        // text with them.
        ready = true;
    }

    /**
     * The loop stops when runningThread is no longer the base class's gameThread, or after
     * finished is set by a page.
     */
    public final void run() {
        runningThread = Thread.currentThread();
        while (runningThread == gameThread) {
            // The first loading page gets an extra 500 ms pause per tick.
            if (this.getPage() == 0) {
                try {
                    Thread.sleep(500L);
                } catch (Exception _ex) {
                }
            }

            this.tick();
            // Set by the exit actions and pages; the app is closed from this thread after the
            // frame.
            if (finished) {
                host.exitApp();
                break;
            }
        }
    }

    /**
     * One frame: request a repaint, count it, then sleep for what is left of 200 ms.
     */
    public final void tick() {
        startTime = System.currentTimeMillis();
        repaint(0, 0, screenWidth, screenHeight);
        ++frameCounter;
        currentTime = System.currentTimeMillis();
        // If the frame took longer than 200 ms this is negative, Thread.sleep throws
        // IllegalArgumentException and the catch swallows it, so the next frame follows at once.
        int sleepTime = 200 - (int) (currentTime - startTime);

        try {
            Thread.sleep(sleepTime);
        } catch (Exception _ex) {
        }
    }

    /**
     * Drawing is skipped until init has finished.
     */
    public final void paint(Graphics graphics) {
        if (ready) {
            drawFrame(graphics);
        }
    }

    /**
     * Stops the loop and drops every image and data reference so they can be collected before the
     * app exits.
     */
    public final void release() {
        ready = false;
        this.stopThread();
        clearImages(carImages);
        clearImages(turnArrowImages);
        clearImages(trackRenderer.sideImages);
        clearImages(trackRenderer.backdropImages);
        clearImages(images);
        backgroundImage = null;
        clearImages(turnArrowImages);
        trackRenderer.roadData = null;
        trackRenderer.trackData = null;
        trackRenderer.groundData = null;
        keyLabels = null;
        clearImages();
        sleepForGc();
    }

    /**
     * Nulls each entry but keeps the array; a null array is ignored.
     */
    private void clearImages(Image[] imageArray) {
        if (imageArray != null) {
            for (int index = 0; index < imageArray.length; ++index) {
                imageArray[index] = null;
            }
        }
    }

    /**
     * Resets the championship state: scores, race index, finish timer and car choice.
     */
    private void resetCounters() {
        currentRace = 0;

        for (int index = 0; index < 8; ++index) {
            circuitScores[index] = 0;
        }

        raceTimeoutTimer = 0L;
        selectedCarIndex = 0;
        currentRaceIndex = 0;
    }

    /**
     * Builds one slot per race for each raceDefinitions row and marks all of them unscored with
     * -1.
     */
    private void initScores() {
        raceRecords = new int[raceDefinitions.length][];

        for (int index = 0; index < raceDefinitions.length; ++index) {
            int count = raceDefinitions[index][1];
            int[] raceRecord = new int[count];

            for (int race = 0; race < count; ++race) {
                raceRecord[race] = -1;
            }

            raceRecords[index] = raceRecord;
        }

        circuitStage = 0;
    }

    /**
     * Fresh state, then the saved record on top of it. loadGame fills raceRecords by the lengths
     * of its rows, so initScores must run first.
     */
    private void newGame() {
        resetCounters();
        initScores();
        playerPosition = 8;
        throttleLatch = 0;
        // With false, a saved record is always applied.
        loadGame(false);
    }

    /**
     * Places the player last on the grid, the opponents in the other slots and the track's start
     * objects ahead, and clears all race counters.
     */
    private void resetRace() {
        playerPosition = 8;
        raceTimeoutTimer = 0L;
        crashTimer = 0;
        damage = 0;
        // The latched throttle of the last race would keep accelerating with auto accelerate off.
        throttleLatch = 0;
        // 25 frames of start lights, about 5 s at the 200 ms tick.
        startLightsTimer = 25;
        bestLap = 0L;
        finishTime = 0L;
        raceStartTime = 0L;
        showPoints = 0;
        // The shown place stays at 8 for the first 10 frames after the lights go out.
        positionDelay = 10;
        // setup runs before the grid is read below, which reads gridLayout from it.
        trackRenderer.setup(this);
        // No finish banner has been drawn yet.
        lapBannerBox[0] = -1;

        for (int index = 0; index < 8; ++index) {
            carSectorCounts[index] = 0;
            carSectorDistances[index] = 0;
        }

        carScreenX[0] = 0;

        for (int index = 0; index < 30; ++index) {
            carDistances[index] = 0;
            carVelocities[index] = 0;
            // All 30 slots start free before the player, opponents and objects are placed.
            carStates[index] = -1;
            lapCounts[index] = 0;
        }

        carStates[0] = 0;
        // The player starts 1340 units behind 0; the object distances below are made relative to
        // this.
        carDistances[0] = -1340;
        // Example: with playerPosition 8 the player takes lane startLanes[7] = 90, plus 50, so
        // 140.
        carScreenX[0] = startLanes[playerPosition - 1] + 50;

        // the opponents take the grid slots the player does not use
        int slot = 1;
        // Example: with the player in slot 8, opponents 1 to 7 take slots 1 to 7; with the player
        // in slot 3, they take 1, 2, 4, 5, 6, 7 and 8.
        for (int car = 1; car < 8; ++car) {
            if (slot == playerPosition) {
                ++slot;
            }

            // Example: slot 1 starts at 80 << 4 = 1280.
            carDistances[car] = startOffsets[slot - 1] << 4;
            carLanes[car] = startLanes[slot - 1];
            carStates[car] = 1;
            ++slot;
        }

        int obstacle = 0;
        int layout = trackRenderer.gridLayout[0];

        // startGrid rows are triples of state, distance and lane, placed into slots 8 onward.
        for (int entry = 0; entry < TrackRenderer.startGrid[layout].length; entry += 3) {
            carStates[8 + obstacle] = TrackRenderer.startGrid[layout][entry];
            // Example: a grid distance of 100 becomes 100 << 4 = 1600, plus 1340, so 2940.
            carDistances[8 + obstacle] = (TrackRenderer.startGrid[layout][entry + 1] << 4) - carDistances[0];
            carLanes[8 + obstacle] = TrackRenderer.startGrid[layout][entry + 2];
            ++obstacle;
        }

        // Example: race 0 has length 722900, so raceLengthHalf is 361450.
        raceLengthHalf = raceLengths[currentRace] >> 1;
    }

    /**
     * Wall contact for one strip. It applies when either end is near (depth above 60) and the
     * player is past |limitB| - 10 on the strip's side, given by the sign of limitA. The player is
     * then pushed back by step and steerOffset is set to at least 4 away from the wall. Above
     * speed 210 the crashTimer slowdown also starts. Example: a strip at lane -150 pushes once
     * carScreenX[0] < -140.
     */
    private void pushFromWall(int nearDepth, int farDepth, int limitA, int limitB, int step) {
        if (limitB < 0) {
            limitB = -limitB;
        }

        if (farDepth > 60 || nearDepth > 60) {
            if (carScreenX[0] < -(limitB - 10) && limitA < 0) {
                carScreenX[0] += step;
                if (steerOffset < 4) {
                    steerOffset = 4;
                }

                if (carVelocities[0] > 210 && crashTimer == 0) {
                    crashTimer = 1;
                }
            }

            if (carScreenX[0] > limitB - 10 && limitA > 0) {
                carScreenX[0] -= step;
                if (steerOffset > -4) {
                    steerOffset = -4;
                }

                if (carVelocities[0] > 210 && crashTimer == 0) {
                    crashTimer = 1;
                }
            }
        }
    }

    /**
     * Puts a track object into the first free slot from 8 to 29 and drops it when none is free.
     * The lane moves 130 toward the other side: -150 becomes -20 and 90 becomes -40.
     */
    public final void addObstacle(int state, int distance, int lane) {
        int index = 8;

        // The loop ends after one placement or after all slots are checked; it never repeats a
        // placement.
        while (true) {
            if (index < 30) {
                if (RaceCanvas.carStates[index] != -1) {
                    ++index;
                    continue;
                }

                RaceCanvas.carStates[index] = state;
                RaceCanvas.carDistances[index] = distance;
                if (lane < 0) {
                    carLanes[index] = lane + 130;
                } else {
                    carLanes[index] = lane - 130;
                }
            }

            return;
        }
    }

    /**
     * Draws every used slot in carOrder, from farthest to nearest. Each slot's carProgress is
     * mapped to a screen depth through scaleTable, and the switch on its state picks how it is
     * drawn. Drawing the player also applies the wall slowdown, and drawing a wall strip also
     * applies pushFromWall, so this method changes race state as well as drawing it.
     */
    private void drawObjects(Graphics graphics, int offsetX, int offsetY) {
        int[] curve = TrackRenderer.curveOffsets;
        int[] scale = TrackRenderer.scaleTable;
        int[] spriteOffsetY = TrackRenderer.spriteOffsetY;
        int[] heights = TrackRenderer.heights;
        int camX = TrackRenderer.cameraX;
        int horizon = TrackRenderer.horizonY;
        // Half the road height at row 80, added to the player sprite's Y.
        int halfHeight = TrackRenderer.heights[80] >> 1;
        int width = screenWidth;
        // Each car type has three frames in carSpriteX.
        int frameBase = selectedCarIndex * 3;

        for (int order = 0; order < 30; ++order) {
            int car = carOrder[order];
            if (carStates[car] != -1) {
                int progress = carProgress[car];
                int depth = -1;
                // Only progress 20 to 299 is visible, which reads scaleTable entries 449 down to
                // 170; anything else is skipped.
                if (progress >= 20 && progress < 300) {
                    depth = scale[469 - progress];
                }

                if (depth != -1) {
                    int rowOffset = spriteOffsetY[depth];
                    switch (carStates[car]) {
                        case 0: {
                            // The camera follows the steering by one pixel per frame instead of
                            // jumping.
                            if (cameraOffset > steerOffset) {
                                --cameraOffset;
                            } else if (cameraOffset < steerOffset) {
                                ++cameraOffset;
                            }

                            // Example: steerOffset -16 gives 0 and +16 gives 16, so the column
                            // stays between 0 and 16.
                            int frame = steerOffset + 16 >> 1;
                            // While drifting, steerAngle jumps to the steering's distance from
                            // centre; example frame 4 gives 4. Once the drift ends it falls back
                            // by 1 per frame.
                            if (trackRenderer.drift != 0) {
                                steerAngle = Math.abs(8 - frame);
                            }

                            if (trackRenderer.drift == 0 && steerAngle > 0) {
                                --steerAngle;
                            }

                            // 0 below speed 128 and 1 from 128 up, selecting the row of
                            // carFrameTable.
                            int speedRow = carVelocities[0] >> 7;
                            if (speedRow > 1) {
                                speedRow = 1;
                            }

                            // Example of the wall slowdown below: at speed 200 the player falls to
                            // 40 in 16 frames and stays there until crashTimer reaches 30.
                            int baseY = horizon + steerAngle + 16;
                            // While crashTimer runs, the player loses 10 per frame down to 40.
                            // After 30 frames the timer stops and damage gains 8, capped at
                            // 84, the value at which drawHud ends the race.
                            if (crashTimer > 0 && raceTimeoutTimer == 0L) {
                                if (carVelocities[0] > 0) {
                                    carVelocities[0] -= 10;
                                }

                                if (carVelocities[0] < 40) {
                                    carVelocities[0] = 40;
                                }

                                ++crashTimer;
                                if (crashTimer == 30) {
                                    crashTimer = 0;
                                    damage += 8;
                                    if (damage > 84) {
                                        damage = 84;
                                    }
                                }
                            }

                            int sprite = carFrameTable[speedRow][frame];
                            // carImages[sprite] is placed with its bottom near the road line,
                            // raised by bounceOffset when shaking.
                            graphics.drawImage(carImages[sprite], carSpriteX[sprite + frameBase] - cameraOffset - 30, baseY + depth + halfHeight + bounceOffset - carImages[sprite].getHeight() - 30, 0);
                            break;
                        }
                        case 1: {
                            // A depth of 0 is left undrawn.
                            if (depth < 1) {
                                break;
                            }

                            int shiftY = 0;
                            int sizeStep;
                            // Larger depth means nearer, so near opponents get small steps.
                            // Example: depth 30 falls in 29 to 35 and gives step 3, which is
                            // carImages[0] with an inset of 4.
                            if (depth > 70) {
                                sizeStep = 0;
                            } else if (depth > 45 && depth <= 70) {
                                sizeStep = 1;
                            } else if (depth > 35 && depth <= 45) {
                                sizeStep = 2;
                            } else if (depth > 28 && depth <= 35) {
                                sizeStep = 3;
                            } else if (depth > 21 && depth <= 28) {
                                sizeStep = 4;
                            } else if (depth > 10 && depth <= 21) {
                                sizeStep = 5;
                            } else if (depth > 2 && depth <= 10) {
                                sizeStep = 6;
                            } else if (depth > 1 && depth <= 2) {
                                sizeStep = 7;
                                shiftY = -7;
                            } else {
                                sizeStep = 8;
                                shiftY = -8;
                            }

                            int shrink = 0;
                            int inset = 0;
                            Image image;
                            // Steps 0 to 3 use the player car image, 4 to 6 farCarImages[0] and 7
                            // to 8 farCarImages[1]. Within each image an inset of 2 or 4 makes it
                            // look smaller.
                            if (sizeStep < 2) {
                                image = carImages[0];
                            } else if (sizeStep == 2) {
                                image = carImages[0];
                                inset = 2;
                                shrink = 1;
                            } else if (sizeStep == 3) {
                                image = carImages[0];
                                inset = 4;
                                shrink = 1;
                            } else if (sizeStep == 4) {
                                image = farCarImages[0];
                                inset = 0;
                                shrink = 0;
                            } else if (sizeStep == 5) {
                                image = farCarImages[0];
                                inset = 2;
                                shrink = 1;
                            } else if (sizeStep == 6) {
                                image = farCarImages[0];
                                inset = 4;
                                shrink = 1;
                            } else if (sizeStep == 7) {
                                image = farCarImages[1];
                                inset = 0;
                                shrink = 0;
                            } else {
                                image = farCarImages[1];
                                inset = 2;
                                shrink = 1;
                            }

                            int imageWidth = image.getWidth();
                            int imageHeight = image.getHeight();
                            int halfW = imageWidth >> 1;
                            int halfH = imageHeight >> 1;
                            int y = horizon + depth + rowOffset - imageHeight + 16 + shiftY;
                            int x = carScreenX[car];
                            if (shrink != 0) {
                                // draws the four quarters moved inwards to fake a smaller sprite
                                graphics.setClip(x, y, halfW, halfH);
                                graphics.drawImage(image, x + inset, y + inset, 0);
                                graphics.setClip(x + halfW, y, halfW, halfH);
                                graphics.drawImage(image, x - inset, y + inset, 0);
                                graphics.setClip(x, y + halfH, halfW, halfH);
                                graphics.drawImage(image, x + inset, y - inset, 0);
                                graphics.setClip(x + halfW, y + halfH, halfW, halfH);
                                graphics.drawImage(image, x - inset, y - inset, 0);
                                // The clip goes back to the full screen so the sprites drawn after
                                // this one are not cut.
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                break;
                            }

                            graphics.drawImage(image, x, y, 0);
                            break;
                        }
                        case 2:
                        case 4: {
                            // Posts sit 7 pixels per depth unit either side of 175. Example depth
                            // 10: left = 175 - 70 - 44 = 61 and right = 175 + 70 + 43 = 288,
                            // before the camera and curve shifts.
                            int left = 175 + depth * -700 / 100 - 44;
                            int right = 175 + depth * 700 / 100 + 43;
                            // Each post is a dark bar 2 + depth / 8 wide with a lighter inner bar
                            // drawn over it 2 pixels in.
                            graphics.setColor(4210752);
                            graphics.fillRect(left + camX + curve[depth], horizon + depth + rowOffset - (depth << 1) - 10, 2 + (depth >> 3), (depth << 1) + 10);
                            graphics.fillRect(right + camX + curve[depth], horizon + depth + rowOffset - (depth << 1) - 10, 2 + (depth >> 3), (depth << 1) + 10);
                            graphics.setColor(8421504);
                            graphics.fillRect(left + camX + curve[depth] + 2, horizon + depth + rowOffset - (depth << 1) - 10, depth >> 3, (depth << 1) + 10);
                            graphics.fillRect(right + camX + curve[depth] + 2, horizon + depth + rowOffset - (depth << 1) - 10, depth >> 3, (depth << 1) + 10);
                            // State 2 is the line on which updateCars counts laps. Its banner box
                            // is kept in lapBannerBox, which resetRace marks empty by setting [0]
                            // to -1.
                            if (carStates[car] == 2) {
                                graphics.setColor(10526880);
                                graphics.fillRect(left + camX + curve[depth] - 8, horizon + depth + rowOffset - (depth << 1) - 10 - (depth >> 1) - (depth >> 1) - 4, right - left + 2 + (depth >> 4) + 16, depth + 8);
                                graphics.setColor(13684944);
                                graphics.fillRect(left + camX + curve[depth] - 6, horizon + depth + rowOffset - (depth << 1) - 8 - (depth >> 1) - (depth >> 1) - 4, right - left + 2 + (depth >> 4) + 12, depth + 4);
                                graphics.setColor(-16772956);
                                int stripe = (right - left + 2 + (depth >> 4) + 12) / 7;
                                graphics.fillRect(left + camX + curve[depth] - 6, horizon + depth + rowOffset - (depth << 1) - 8 - (depth >> 1) - (depth >> 1) - 4, stripe, depth + 4);
                                graphics.fillRect(right + camX + curve[depth] - 6 - stripe + 16, horizon + depth + rowOffset - (depth << 1) - 8 - (depth >> 1) - (depth >> 1) - 4, stripe, depth + 4);
                                lapBannerBox[0] = left + camX + curve[depth] - 6;
                                lapBannerBox[1] = horizon + depth + rowOffset;
                                lapBannerBox[2] = right - left + 2 + (depth >> 4) + 12;
                                lapBannerBox[3] = (depth >> 3) + 1;
                                break;
                            }

                            // Other banners use frame and panel colours picked by the slot's car &
                            // 3, with a black base line under them.
                            graphics.setColor(bannerFrameColors[teamIndices[car & 3]]);
                            graphics.fillRect(left + camX + curve[depth] - 8, horizon + depth + rowOffset - (depth << 1) - 10 - (depth >> 1) - (depth >> 1) - 4, right - left + 2 + (depth >> 4) + 16, depth + 8);
                            graphics.setColor(bannerPanelColors[teamIndices[car & 3]]);
                            graphics.fillRect(left + camX + curve[depth] - 6, horizon + depth + rowOffset - (depth << 1) - 8 - (depth >> 1) - (depth >> 1) - 4, right - left + 2 + (depth >> 4) + 12, depth + 4);
                            graphics.setColor(0);
                            graphics.fillRect(left + camX + curve[depth] - 6, horizon + depth + rowOffset, right - left + 2 + (depth >> 4) + 12, (depth >> 3) + 1);
                            break;
                        }
                        case 7:
                        case 8:
                        case 12:
                        case 35:
                        case 36: {
                            // The strip runs from this object's progress back toward the player by
                            // 100, but not below 10.
                            int farProgress = carProgress[car] - 100;
                            if (farProgress < 10) {
                                farProgress = 10;
                            }

                            int farDepth = scale[469 - farProgress];
                            // Strips closer to the horizon than trackRenderer.minVisibleY are not
                            // drawn or tested.
                            if (depth < trackRenderer.minVisibleY) {
                                break;
                            }

                            int lane = carLanes[car];
                            // Projects the lane at each end. Example lane -150 at depth 60: 175 -
                            // 60 + (-150 >> 3 = -19) - (-150 >> 5 = -5) = 101.
                            int nearX = 175 + depth * lane / 150 + (lane >> 3) - (lane >> 5);
                            int farX = 175 + farDepth * lane / 150 + (lane >> 3) - (lane >> 5);
                            tempX[0] = nearX + curve[depth] + camX;
                            tempX[1] = tempX[0];
                            tempX[2] = farX + curve[farDepth] + camX;
                            tempX[3] = tempX[2];
                            // Both ends follow the road height at their depth, and the top edge is
                            // raised by half the depth plus 2.
                            tempY[0] = horizon + depth + heights[depth + trackRenderer.heightOffset];
                            tempY[3] = horizon + farDepth + heights[farDepth + trackRenderer.heightOffset];
                            tempY[1] = tempY[0] - (depth >> 1) - 2;
                            tempY[2] = tempY[3] - (farDepth >> 1) - 2;
                            // Drawn only when some part could be on screen horizontally, but the
                            // wall test below runs either way.
                            if ((tempX[0] >= 0 || tempX[2] >= 0) && (tempX[0] < width || tempX[2] < width)) {
                                // 65793 adds depth to each of the red, green and blue bytes; the
                                // cap keeps each byte at most 63, so nearer strips get lighter up
                                // to that limit.
                                int shade = depth * 65793;
                                if (shade > 4144959) {
                                    shade = 4144959;
                                }

                                if (carStates[car] == 36) {
                                    drawQuad(graphics, tempX, 0, tempY, 0, 4, -8355712 + shade);
                                } else if (carStates[car] == 7) {
                                    drawQuad(graphics, tempX, 0, tempY, 0, 4, -16763612 + shade);
                                } else if (carStates[car] != 8 && carStates[car] != 35) {
                                    drawQuad(graphics, tempX, 0, tempY, 0, 4, -8355712 + shade);
                                } else {
                                    drawQuad(graphics, tempX, 0, tempY, 0, 4, -5000960 + shade);
                                }
                            }

                            // The lane serves as both side and limit, so a strip on the left
                            // (negative lane) only pushes when the player is left of it.
                            pushFromWall(depth, farDepth, carLanes[car], carLanes[car], 30);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies one frame of player input: steering limited by speed, braking, throttle by either
     * scheme, sideways motion from steering and drift, the off-road shake, and the camera
     * position.
     */
    private void updateCar() {
        int steerStep = steerSteps[selectedCarIndex];
        int doubleStep = steerStep << 1;

        // Example: at speed 40 steering may reach ±10; from 64 on it is capped at 16 below.
        int maxSteer = carVelocities[0] / 4;

        // After the finish the player only slows by 10 per frame to 0 and input is ignored;
        // drawHud then shows the results.
        if (raceTimeoutTimer > 0L) {
            if (carVelocities[0] > 0) {
                carVelocities[0] -= 10;
            }

            if (carVelocities[0] < 0) {
                carVelocities[0] = 0;
            }

            skidding = true;
            return;
        }

        // The negative cap can only come into play with a negative speed.
        if (maxSteer > 16) {
            maxSteer = 16;
        } else if (maxSteer < -16) {
            maxSteer = -16;
        }

        // Saved before any change so updateCars can measure this frame's sideways move.
        previousScreenX[0] = carScreenX[0];
        if ((keyMask & 4) == 4) {
            if (steerOffset > -maxSteer) {
                steerOffset -= steerStep;
            }

            // Reversing direction pulls back an extra double step toward 0. Example car 0 (step 6)
            // at +10: -6 gives 4, then -12 would pass 0, so it stops at 0.
            if (steerOffset > 0) {
                steerOffset -= doubleStep;
                if (steerOffset < 0) {
                    steerOffset = 0;
                }
            }

            if (steerOffset < -maxSteer) {
                steerOffset = -maxSteer;
            }

            skidding = false;
        } else if ((keyMask & 8) == 8) {
            if (steerOffset < maxSteer) {
                steerOffset += steerStep;
            }

            // Same fast return toward 0 as above, mirrored for a right turn from the left.
            if (steerOffset < 0) {
                steerOffset += doubleStep;
                if (steerOffset > 0) {
                    steerOffset = 0;
                }
            }

            if (steerOffset > maxSteer) {
                steerOffset = maxSteer;
            }

            skidding = false;
        } else if (steerOffset > 0) {
            --steerOffset;
        } else if (steerOffset < 0) {
            ++steerOffset;
        }

        // Braking removes 6 per frame and sets throttleLatch to 3, which ends the latched
        // throttle below.
        if ((keyMask & 2) == 2 && startLightsTimer == 0) {
            skidding = true;
            carVelocities[0] -= 6;
            if (carVelocities[0] < 0) {
                carVelocities[0] = 0;
            }

            throttleLatch = 3;
            ++brakeCount;
        } else if ((keyMask & 1) == 1 && startLightsTimer == 0 && autoAccelerate == 1) {
            skidding = false;
            if (carVelocities[0] <= 0) {
                carVelocities[0] = 1;
            }

            throttleLatch = 1;
        } else if ((keyMask & 1) == 1 && startLightsTimer == 0 && autoAccelerate == 0 && crashTimer == 0) {
            int speedGain;
            // Example car 0: three quarters of 300 is 225, so the slower, finer gain starts there.
            if (carVelocities[0] < carMaxSpeeds[selectedCarIndex] - (carMaxSpeeds[selectedCarIndex] >> 2)) {
                speedGain = (carMaxSpeeds[selectedCarIndex] - carVelocities[0]) / (50 - gearOffsets[selectedCarIndex]);
            } else {
                speedGain = (carMaxSpeeds[selectedCarIndex] - carVelocities[0]) / (100 - gearOffsets[selectedCarIndex]);
            }

            if (speedGain == 0) {
                speedGain = 1;
            }

            int gainStep = speedGain << 2;
            skidding = false;
            carVelocities[0] += gainStep;
            if (carVelocities[0] > carMaxSpeeds[selectedCarIndex]) {
                carVelocities[0] = carMaxSpeeds[selectedCarIndex];
                // At top speed, for half of every 256 ms window the speed flickers 0 to 2 below
                // the maximum.
                if ((frameTime & 0xffL) < 128L) {
                    carVelocities[0] = carMaxSpeeds[selectedCarIndex] - (random.nextInt() >>> 1) % 3;
                }
            }
        }

        // Releasing every key ends a braking run.
        if (keyMask == 0 && brakeCount > 0) {
            brakeCount = 0;
            skidding = false;
        }

        // The latched throttle uses the same gain formula but allows a step of 1. Example car 0 at
        // 298: 2 / 100 = 0, so +1.
        if (carVelocities[0] > 0 && startLightsTimer == 0) {
            if (throttleLatch == 2) {
                carVelocities[0] -= 6;
                skidding = true;
                if (carVelocities[0] < 0) {
                    carVelocities[0] = 0;
                    throttleLatch = 0;
                    skidding = false;
                }
            } else if (throttleLatch == 1 && crashTimer == 0) {
                int speedGain;
                if (carVelocities[0] < carMaxSpeeds[selectedCarIndex] - (carMaxSpeeds[selectedCarIndex] >> 2)) {
                    speedGain = (carMaxSpeeds[selectedCarIndex] - carVelocities[0]) / (50 - gearOffsets[selectedCarIndex]);
                } else {
                    speedGain = (carMaxSpeeds[selectedCarIndex] - carVelocities[0]) / (100 - gearOffsets[selectedCarIndex]);
                }

                int gainStep;
                if ((gainStep = speedGain << 2) == 0) {
                    gainStep = 1;
                }

                skidding = false;
                carVelocities[0] += gainStep;
                if (carVelocities[0] > carMaxSpeeds[selectedCarIndex]) {
                    carVelocities[0] = carMaxSpeeds[selectedCarIndex];
                    if ((frameTime & 0xffL) < 128L) {
                        carVelocities[0] = carMaxSpeeds[selectedCarIndex] - (random.nextInt() >>> 1) % 3;
                    }
                }
            }
        }

        int turnScale;
        // Sideways movement per steering unit shrinks with speed, (600 - speed) / 2 but at least
        // 150. Example: at 200 it is 200, at 400 it would be 100 and is raised to 150; at speed 0
        // there is none.
        if ((turnScale = 600 - carVelocities[0] >> 1) < 150) {
            turnScale = 150;
        }

        if (carVelocities[0] == 0) {
            turnScale = 0;
        }

        // Example: steerOffset 16 with turnScale 200 moves the car 32 units.
        int steerDelta = steerOffset * turnScale / 100;
        carScreenX[0] = carScreenX[0] + steerDelta;
        // Curves push the car outward in proportion to drift and speed; driftCounter grows only on
        // straights.
        if (trackRenderer.drift != 0) {
            int driftDelta = trackRenderer.drift * trackRenderer.driftScale / 110;
            carScreenX[0] = carScreenX[0] + driftDelta * carVelocities[0] / 800;
            driftCounter = 0;
        } else {
            driftCounter += 2;
        }

        bounceOffset = 0;
        // Off the road (beyond ±260) or while crashTimer runs, the car bounces 1..4 pixels and
        // loses 2% of its speed per frame above 40.
        if (carScreenX[0] < -260 || carScreenX[0] > 260 || crashTimer > 0) {
            bounceTimer += carVelocities[0];
            bounceOffset = (bounceTimer >> 6 & 3) + 1;
            if (carVelocities[0] > 40) {
                carVelocities[0] -= carVelocities[0] / 50;
            }
        }

        if (carVelocities[0] == 0) {
            skidding = false;
        }

        // Example: carScreenX 200 puts the camera at -110. The camera is set before the clamp, so
        // it can follow a position beyond ±610 for one frame.
        TrackRenderer.cameraX = -100 - carScreenX[0] / 20;
        // ±610 is the outer limit of sideways travel.
        if (carScreenX[0] < -610) {
            carScreenX[0] = -610;
        }

        if (carScreenX[0] > 610) {
            carScreenX[0] = 610;
        }
    }

    /**
     * One step of the race loading page, called with steps 0 to 11, one per frame. Only steps 2,
     * 3, 4, 7, 8, 9 and 10 do work, and they need packedAssets from loadAsset step 6.
     */
    private void loadStage(int step) {
        int raceType = currentRace;
        int carType = selectedCarIndex;

        try {
            switch (step) {
                case 2:
                    // The same race as last time: the race is reset, the track rebuilt, and
                    // loading jumps ahead so that only the car images are decoded again (the
                    // caller adds one, so step 9 is next).
                    if (loadedRace == raceType) {
                        loadStep = 8;
                        resetRace();
                        trackRenderer.loadTrack();
                        break;
                    }

                    // The old track images and data are released and collected before the new ones
                    // are read.
                    backgroundImage = null;
                    clearImages(trackRenderer.backdropImages);
                    clearImages(trackRenderer.sideImages);
                    trackRenderer.trackData = null;
                    trackRenderer.groundData = null;
                    sleepForGc();
                    trackRenderer.trackData = readIntArray(packedAssets, trackDataOffsets[raceType]);
                    // Ground data sits at one fixed offset shared by every race.
                    trackRenderer.groundData = readIntArray(packedAssets, 25004);
                    break;
                case 3:
                    resetRace();
                    trackRenderer.loadTrack();
                    break;
                case 4:
                    // Sets assetsLoaded and turns on the wrapping backdrop for the race.
                    backgroundImage = readImageAt(packedAssets, trackImageOffsets[raceType]);
                    assetsLoaded = true;
                    scrollingBackground = true;
                    break;
                case 7:
                    // The four backdrop images share palette 0; step 8 decodes the same four image
                    // chunks again with palettes 1 and 2 as side images.
                    trackRenderer.backdropImages[0] = this.decodeImage(packedAssets, 18486, packedAssets, trackPaletteOffsets[0]);
                    trackRenderer.backdropImages[1] = this.decodeImage(packedAssets, 18563, packedAssets, trackPaletteOffsets[0]);
                    trackRenderer.backdropImages[2] = this.decodeImage(packedAssets, 18333, packedAssets, trackPaletteOffsets[0]);
                    trackRenderer.backdropImages[3] = this.decodeImage(packedAssets, 18409, packedAssets, trackPaletteOffsets[0]);
                    break;
                case 8:
                    trackRenderer.sideImages[0] = this.decodeImage(packedAssets, 18333, packedAssets, trackPaletteOffsets[1]);
                    trackRenderer.sideImages[1] = this.decodeImage(packedAssets, 18486, packedAssets, trackPaletteOffsets[1]);
                    trackRenderer.sideImages[2] = this.decodeImage(packedAssets, 18409, packedAssets, trackPaletteOffsets[2]);
                    trackRenderer.sideImages[3] = this.decodeImage(packedAssets, 18563, packedAssets, trackPaletteOffsets[2]);
                    break;
                case 9:
                    // Old car images are freed only when the car type changed, but the three
                    // frames are decoded again either way.
                    if (carType != loadedCar) {
                        clearImages(carImages);
                        sleepForGc();
                    }

                    for (int imageIndex = 0; imageIndex < 3; ++imageIndex) {
                        carImages[imageIndex] = this.decodeImage(packedAssets, frameOffsets[imageIndex + carType * 3], packedAssets, 4);
                    }
                    break;
                case 10: {
                    clearImages(farCarImages);
                    sleepForGc();
                    // Example: car 2 reads farCarImageOffsets[4] and [5].
                    int imageBase = 2 * carType;
                    for (int index = 0; index < 2; ++index) {
                        farCarImages[index] = this.decodeImage(packedAssets, farCarImageOffsets[imageBase + index], packedAssets, 4);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception _ex) {
            // Any failure restarts the loading page from step 0, and page 5 then forgets
            // loadedRace and loadedCar so everything reloads.
            loadStep = 0;
            loadInterrupted = true;
        }
    }

    /**
     * A single collection hint without the pause of sleepForGc.
     */
    private void collectGarbage() {
        System.gc();
    }

    /**
     * Draws one frame: the race on page 2 and drawState for any other page. frameTime has paused
     * time taken out, so lap and finish times ignore pauses.
     */
    private void drawFrame(Graphics graphics) {
        int page = this.getPage();
        frameTime = System.currentTimeMillis() - pauseAccumulator;

        if (page == 2) {
            pausedPage = -1;
            if (!raceOver) {
                TrackRenderer.horizonY = 90;
                // The backdrop rises and falls with the road height at row 80, a third as much.
                int skyOffset = (120 + TrackRenderer.heights[80]) / 3 - 29;
                graphics.setColor(8110586);
                graphics.fillRect(0, 0, screenWidth, 100);
                int scroll = TrackRenderer.lanes[0][50] + TrackRenderer.curveOffsets[50] + TrackRenderer.cameraX;
                int imageX;
                // The backdrop scrolls at a quarter of the road's sideways shift at row 50.
                if (scrollingBackground) {
                    imageX = (scroll >> 2) % screenWidth;
                } else {
                    imageX = scroll >> 2;
                }

                int imageY = 90 - skyOffset - backgroundImage.getHeight() + 2;
                graphics.drawImage(backgroundImage, imageX - 10, imageY + 10, 0);
                graphics.drawImage(backgroundImage, imageX + 10, imageY + 10, 0);
                if (scrollingBackground) {
                    // Java's % can return a negative value, so a negative imageX needs the extra
                    // copy on the right and any other value one on the left.
                    if (imageX + screenWidth < screenWidth) {
                        graphics.drawImage(backgroundImage, imageX + screenWidth, imageY + 10, 0);
                        graphics.drawImage(backgroundImage, imageX + screenWidth + 10, imageY + 13, 0);
                    } else {
                        graphics.drawImage(backgroundImage, imageX - screenWidth, imageY + 10, 0);
                        graphics.drawImage(backgroundImage, imageX - screenWidth - 10, imageY + 13, 0);
                    }
                }

                // Track prepare, car update and road render run before drawObjects, which reads
                // the positions and tables they produce.
                trackRenderer.prepare(this);
                this.updateCars(graphics);
                trackRenderer.render(graphics, this);
                this.drawObjects(graphics, 0, trackRenderer.hudOffset);
                // Player input starts on the third frame after the lights go out.
                if (startLightsTimer == 0) {
                    if (startFrameDelay > 1) {
                        this.updateCar();
                    } else {
                        ++startFrameDelay;
                    }
                }
            }

            drawHud(graphics);
            return;
        }

        drawState(graphics, page);
    }

    /**
     * Draws and runs every page except the race: page 0 the first loading, 1 the splashes, 3
     * language choice, 4 and 5 race loading, 10 music setting, 11 the second loading, and the menu
     * pages.
     */
    private void drawState(Graphics graphics, int state) {
        switch (state) {
            // First loading page: a logo, a bar, and loadAsset steps 0 to 5, one per frame, then
            // the splashes.
            case 0 -> {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                setSmallFont(graphics);
                graphics.drawImage(logoImage, screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
                drawCenteredString(graphics, "(c) Example Games 2005", screenHeight - 32, 16777215);
                drawCenteredString(graphics, "v0.1.0", screenHeight - 32 + getSmallFontHeight() + 2, 16777215);
                int barMargin = getMenuLeftX();
                int barY = (screenHeight >> 1) - 9;
                int barTotal = screenWidth - barMargin - barMargin - 2;
                // Example with a margin of 4: barTotal = 132 - 8 - 2 = 122 and barStep = 21, so
                // step 6 would need 126 and the bar is held at 121.
                int barStep = barTotal / 6 + 1;
                int barWidth = loadStep * barStep;
                if (barWidth > barTotal) {
                    barWidth = barTotal - 1;
                }

                graphics.setColor(16777215);
                graphics.drawRect(barMargin + 1, barY, barTotal, 19);
                graphics.setColor(255);
                graphics.fillRect(barMargin + 2, barY + 1, barWidth, 18);
                int labelY = screenHeight - this.getSmallFontHeight() - this.getMenuBottomMargin();
                drawString(graphics, exitLabels[languageIndex], screenWidth - graphics.getFont().stringWidth(exitLabels[languageIndex]) - this.getMenuLeftX(), labelY, 16777215);
                // The right soft key here releases everything and exits at once.
                if (softKeyState == 1) {
                    release();
                    host.exitApp();
                }

                if ((keyMask & 0x200) == 512) {
                    host.exitApp();
                }

                // After an interruption the whole page starts over from step 0.
                if (loadInterrupted) {
                    loadStep = 0;
                    loadInterrupted = false;
                } else if (loadStep < 6) {
                    loadAsset(loadStep);
                    ++loadStep;
                    redrawFlag = true;
                } else if (loadStep == 6 && !loadInterrupted) {
                    sleepForGc();
                    pageNumber = 1;
                    nextFrameTime = System.currentTimeMillis() + 1300L;
                    splashCounter = 3;
                }
            }
            // Splash page: each splash gets its own background colour and lasts 1.3 s; after the
            // last one the second loading page 11 starts and the splash images are freed.
            case 1 -> {
                if (splashCounter == 3) {
                    graphics.setColor(16777215);
                } else if (splashCounter == 2) {
                    graphics.setColor(3628466);
                } else {
                    graphics.setColor(0);
                }

                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The last splash is drawn lower, with the logo above it.
                if (splashCounter == 1) {
                    if (splashImages[3 - splashCounter] != null) {
                        graphics.drawImage(splashImages[3 - splashCounter], screenWidth >> 1, (screenHeight >> 1) + 20, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    if (logoImage != null) {
                        graphics.drawImage(logoImage, screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (splashImages[3 - splashCounter] != null) {
                    graphics.drawImage(splashImages[3 - splashCounter], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }

                // nextFrameTime is in real time while frameTime has paused time taken out, so any
                // pause shortens the wait.
                if (nextFrameTime < frameTime) {
                    if (splashCounter > 1) {
                        --splashCounter;
                        nextFrameTime = System.currentTimeMillis() + 1300L;
                        return;
                    }

                    // Keys and the first frame after the last splash both lead on, because
                    // splashSkipped stays false.
                    if ((keyMask & 0x100) == 256 || (keyMask & 0x10) == 16 || !splashSkipped) {
                        pageNumber = 11;
                        keyMask = 0;
                        logoImage = null;
                        clearImages(splashImages);
                        sleepForGc();
                    }
                }

                redrawFlag = true;
            }
            // Language page: up and down move the highlight, and fire or the left soft key saves
            // the choice and starts the first loading page.
            case 3 -> {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                setSmallFont(graphics);
                int lineHeight = getSmallFontHeight();
                // The list is centred vertically; the selected name gets a black bar with white
                // text.
                int startY = (screenHeight >> 1) - ((lineHeight + 3) * languageNames.length >> 1);

                for (int target = 0; target < languageNames.length; ++target) {
                    if (languageIndex == target) {
                        graphics.setColor(0);
                        int width = graphics.getFont().stringWidth(languageNames[target]);
                        graphics.fillRect((screenWidth - width) / 2 - 16, startY + target * (lineHeight + 4) - 3, width + 32, lineHeight + 3);
                        drawCenteredString(graphics, languageNames[target], startY + target * (lineHeight + 4), 16777215);
                    } else {
                        drawCenteredString(graphics, languageNames[target], startY + target * (lineHeight + 4), 0);
                    }
                }

                int controlY = screenHeight - lineHeight - this.getMenuBottomMargin();
                drawString(graphics, selectLabels[languageIndex], this.getMenuLeftX(), controlY, 0);
                drawString(graphics, exitLabels[languageIndex], screenWidth - graphics.getFont().stringWidth(exitLabels[languageIndex]) - this.getMenuLeftX(), controlY, 0);
                // keyPressPending is cleared when a key is handled, so one press moves the
                // selection one step.
                if (keyPressPending == 1) {
                    if ((keyMask & 1) == 1) {
                        keyPressPending = 0;
                        if (languageIndex > 0) {
                            languageIndex--;
                        }
                    } else if ((keyMask & 2) == 2) {
                        keyPressPending = 0;
                        if (languageIndex < languageNames.length - 1) {
                            languageIndex++;
                        }
                    }

                    redrawFlag = true;
                }

                // loadInterrupted is cleared so the loading page does not restart on its first
                // frame.
                if ((keyMask & 0x10) == 16 || (keyMask & 0x100) == 256) {
                    pageNumber = 0;
                    saveSettings();
                    loadInterrupted = false;
                } else if ((keyMask & 0x200) == 512) {
                    finished = true;
                }
            }
            // Resets the loading progress before the race loading page 5 begins.
            case 4 -> {
                loadStep = 0;
                loadInterrupted = false;
                pageNumber = 5;
            }
            // Race loading page: loadStage steps 0 to 11, one per frame, then one silent race
            // update and the switch to the race page.
            case 5 -> {
                drawBackground(graphics);
                drawText(graphics, keyLabels[9]);
                int barMargin = getMenuLeftX();
                int barY = screenHeight / 2 - 9;
                int barTotal = screenWidth - barMargin - barMargin - 2;
                // Example with a margin of 4: 122 / 12 + 2 = 12, so step 11 shows 132 and the bar
                // is held at 121.
                int barStep = barTotal / 12 + 2;
                int barWidth = loadStep * barStep;
                if (barWidth > barTotal) {
                    barWidth = barTotal - 1;
                }

                graphics.setColor(16777215);
                graphics.drawRect(barMargin + 1, barY, barTotal, 19);
                graphics.setColor(255);
                graphics.fillRect(barMargin + 2, barY + 1, barWidth, 18);
                // Forgetting the loaded race and car makes the restart reload everything.
                if (loadInterrupted) {
                    loadStep = 0;
                    loadInterrupted = false;
                    loadedRace = -1;
                    loadedCar = -1;
                } else if (loadStep < 12) {
                    loadStage(loadStep);
                    ++loadStep;
                } else if (loadStep == 12 && !loadInterrupted) {
                    sleepForGc();
                    loadedRace = currentRace;
                    loadedCar = selectedCarIndex;
                    collectGarbage();
                    trackRenderer.prepare(this);
                    this.updateCars(graphics);
                    trackRenderer.render(graphics, this);
                    this.updateCar();
                    // Redraws the loading screen over the race drawing made just above.
                    drawBackground(graphics);
                    drawText(graphics, keyLabels[9]);
                    barMargin = getMenuLeftX();
                    barY = screenHeight / 2 - 9;
                    barTotal = screenWidth - barMargin - barMargin - 2;
                    barStep = barTotal / 12 + 2;
                    barWidth = loadStep * barStep;
                    if (barWidth > barTotal) {
                        barWidth = barTotal - 1;
                    }

                    graphics.setColor(16777215);
                    graphics.drawRect(barMargin + 1, barY, barTotal, 19);
                    graphics.setColor(255);
                    graphics.fillRect(barMargin + 2, barY + 1, barWidth, 18);
                    // The camera and steering start centred and the two-frame input delay
                    // restarts.
                    cameraOffset = 0;
                    steerOffset = 0;
                    startFrameDelay = 0;
                    pageNumber = 2;
                }
            }
            // These pages, including the pause page 8, redraw every frame rather than only when
            // redrawFlag is set.
            case 7, 8, 9, 66 -> {
                drawBackground(graphics);
                drawMenuItems(graphics);
                updateInput();
            }
            // Music page: left or right toggles musicOn, and fire or the left soft key returns to
            // the first loading page. This page does not call saveSettings.
            case 10 -> {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                setSmallFont(graphics);
                int lineHeight = getSmallFontHeight();
                int startY = (screenHeight >> 1) - ((lineHeight + 3) >> 1);
                graphics.setColor(0);
                String label = "MUSIC";
                String text;
                if (musicOn == 0) {
                    text = label + " OFF";
                } else {
                    text = label + " ON";
                }

                int width = graphics.getFont().stringWidth(text);
                drawCenteredString(graphics, text, startY, 0);
                drawBrackets(graphics, (screenWidth - width) / 2 - 32, (screenWidth + width) / 2 + 32, startY, 0);
                int controlY = screenHeight - lineHeight - this.getMenuBottomMargin();
                drawString(graphics, selectLabels[languageIndex], this.getMenuLeftX(), controlY, 0);
                drawString(graphics, exitLabels[languageIndex], screenWidth - graphics.getFont().stringWidth(exitLabels[languageIndex]) - this.getMenuLeftX(), controlY, 0);
                // A pending press toggles the value once; other keys are consumed too.
                if (keyPressPending == 1) {
                    if ((keyMask & 4) == 4 || (keyMask & 8) == 8) {
                        keyPressPending = 0;
                        musicOn = musicOn == 0 ? (byte) 1 : (byte) 0;
                    }

                    redrawFlag = true;
                }

                if ((keyMask & 0x10) == 16 || (keyMask & 0x100) == 256) {
                    pageNumber = 0;
                    loadInterrupted = false;
                } else if ((keyMask & 0x200) == 512) {
                    finished = true;
                }
            }
            // Second loading page: loadAsset steps 6 to 28, one per frame, then the main menu 51.
            // The first loading page has already brought loadStep to 6.
            case 11 -> {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                setSmallFont(graphics);
                drawCenteredString(graphics, "(c) Example Games 2005", screenHeight - 32, 16777215);
                int barMargin = getMenuLeftX();
                int barY = (screenHeight >> 1) - 9;
                int barTotal = screenWidth - barMargin - barMargin - 2;
                // Example with a margin of 4: 122 / 29 + 1 = 5, so step 29 would need 145 and the
                // bar is held at 121.
                int barStep = barTotal / 29 + 1;
                int barWidth = loadStep * barStep;
                if (barWidth > barTotal) {
                    barWidth = barTotal - 1;
                }

                graphics.setColor(16777215);
                graphics.drawRect(barMargin + 1, barY, barTotal, 19);
                graphics.setColor(255);
                graphics.fillRect(barMargin + 2, barY + 1, barWidth, 18);
                // A failure here restarts from step 6, after the steps already done on page 0.
                if (loadInterrupted) {
                    loadStep = 6;
                    loadInterrupted = false;
                } else if (loadStep < 29) {
                    loadAsset(loadStep);
                    ++loadStep;
                } else if (loadStep == 29 && !loadInterrupted) {
                    pageNumber = 51;
                    saveState();
                    keyMask = 0;
                }
            }
            // Menu pages that redraw only when something changed, then read keys every frame.
            case 51, 53, 54, 55, 56, 59, 60, 61, 62, 64, 65, 80, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 95, 96, 97, 98, 99 -> {
                pausedPage = -1;
                if (redrawFlag) {
                    drawBackground(graphics);
                    drawMenuItems(graphics);
                    redrawFlag = false;
                }

                updateInput();
            }
            // The settings page redraws every frame.
            case 52 -> {
                pausedPage = -1;
                drawBackground(graphics);
                drawMenuItems(graphics);
                updateInput();
            }
            default -> {
            }
        }
    }

    /**
     * Draws the race HUD, or the end-of-race page once the race is over, and ends the race when
     * damage is full.
     */
    private void drawHud(Graphics graphics) {
        // The race is over once raceTimeoutTimer is set and the player has stopped. With
        // damage at 84, style 33 is shown; otherwise the results appear, with points in
        // gameMode 1.
        if (raceTimeoutTimer > 0L && carVelocities[0] == 0) {
            if (damage >= 84) {
                drawMenu(graphics, 33);
            } else {
                if (gameMode == 1) {
                    showPoints = 1;
                }

                drawMenu(graphics, 16);
            }

            raceOver = true;
        } else {
            raceOver = false;
            if ((keyMask & 0x200) == 512) {
                this.pauseRace();
            }

            updateSectorsAndSignals(graphics);
            if (startLightsTimer == 0 && raceTimeoutTimer == 0L) {
                // The player counts one place back for each opponent at least 1000 units ahead.
                // Example: two opponents that far ahead give place 3.
                int position = 1;

                for (int carIndex = 1; carIndex < 8; ++carIndex) {
                    if (carDistances[carIndex] - 1000 >= carDistances[0]) {
                        ++position;
                    }
                }

                // The place first updates 10 frames after the lights go out.
                if (positionDelay == 0) {
                    playerPosition = position;
                } else {
                    --positionDelay;
                }
            }

            // The speed readout sits near the bottom right corner and shows half the internal
            // speed, so top speed 300 reads 150.
            int miniMapX = screenWidth - 36;
            int miniMapY = screenHeight - 36;
            setSmallFont(graphics);
            drawString(graphics, "" + (carVelocities[0] >> 1), miniMapX + 11, miniMapY + 20, 16757760);
            speedAngle = 150 + (carVelocities[0] >> 1);
            if (speedAngle >= 360) {
                speedAngle -= 360;
                if (speedAngle > 30) {
                    speedAngle = 30;
                }
            }

            graphics.setColor(16728128);
            // The bar is damage / 4 pixels wide, up to 21.
            graphics.fillRect(miniMapX + 15, miniMapY + 33, damage >> 2, 2);
            setSmallFont(graphics);
            // Example: place 3 reads "03/08".
            drawString(graphics, "0" + playerPosition + "/08", screenWidth - 36, 4, 16777215);
        }

        // Reaching 84 ends the race; the timer is pushed 5 s ahead on every frame while the damage
        // stays there.
        if (damage >= 84) {
            raceTimeoutTimer = frameTime + 5000L;
        }
    }

    /**
     * Only one pause at a time. returnScreen is the pause page 8. quitScreen is the page used
     * when leaving the race: 82 in career, 88 in championship, otherwise 51. pauseStart lets
     * resumeRace add the paused span to pauseAccumulator.
     */
    private void pauseRace() {
        if (pausedPage != -1) {
            return;
        }

        pausedPage = this.getPage();
        int action;
        if (gameMode == 0) {
            action = 82;
        } else if (gameMode == 1) {
            action = 88;
        } else {
            action = 51;
        }

        returnScreen = 8;
        quitScreen = action;
        setScreen(8);
        pauseStart = frameTime;
    }

    /**
     * Goes back to the held page and adds the paused span to pauseAccumulator, so frameTime, lap
     * times and raceTimeoutTimer continue where they stopped. The race page resets pausedPage to
     * -1 on its next frame.
     */
    private void resumeRace() {
        this.setScreen(pausedPage);
        // Needs pauseStart from pauseRace; resuming after onHide adds whatever span lies since the
        // last pause.
        pauseAccumulator += frameTime - pauseStart;
    }

    /**
     * Page headings in the 7-pixel font near the top left.
     */
    private void drawText(Graphics graphics, String text) {
        fonts[0].drawButtonLabel(graphics, 2, 19, text);
    }

    /**
     * Counts sectors for all eight cars, draws the turn arrow and the start lights, and starts the
     * race clock when the lights go out.
     */
    private void updateSectorsAndSignals(Graphics graphics) {
        // Every 1500 units travelled counts as one sector per car. When the player's count reaches
        // trackRenderer.lapSectors it wraps and the track restarts.
        for (int car = 7; car >= 0; --car) {
            carSectorDistances[car] += carVelocities[car];
            if (carSectorDistances[car] >= 1500) {
                carSectorDistances[car] -= 1500;
                ++carSectorCounts[car];
                if (carSectorCounts[car] == trackRenderer.lapSectors) {
                    carSectorCounts[car] = 0;
                    if (car == 0) {
                        trackRenderer.reset(this);
                    }
                }
            }
        }

        // The arrow is hidden once the race is over.
        int steerDirection;
        if ((steerDirection = trackRenderer.steerDir) != 0 && raceTimeoutTimer == 0L) {
            int imageIndex = 0;
            if (steerDirection < 0) {
                imageIndex = 0;
            } else if (steerDirection > 0) {
                imageIndex = 1;
            }

            int arrowX = (screenWidth >> 1) - 11;
            int arrowY = (screenHeight >> 1) - 33;
            graphics.drawImage(turnArrowImages[imageIndex], arrowX, arrowY, 0);
        }

        // Lights: while the timer is above 4 the red lamp is lit and the green one dim; for the
        // last four frames (about 0.8 s) red dims and green lights up.
        if (startLightsTimer > 0) {
            graphics.setColor(6316128);
            graphics.fillRect(42, 42, 40, 48);
            graphics.setColor(0);
            graphics.fillRect(49, 42, 27, 46);
            if (startLightsTimer > 4) {
                graphics.setColor(12582912);
                graphics.fillArc(58, 46, 10, 10, 0, 360);
                graphics.setColor(16711680);
                graphics.fillArc(61, 48, 4, 4, 0, 360);
            } else {
                graphics.setColor(6291456);
                graphics.fillArc(58, 46, 10, 10, 0, 360);
                graphics.setColor(10420224);
                graphics.fillArc(61, 48, 4, 4, 0, 360);
            }

            graphics.setColor(6299648);
            graphics.fillArc(58, 60, 10, 10, 0, 360);
            graphics.setColor(8404992);
            graphics.fillArc(61, 62, 4, 4, 0, 360);
            if (startLightsTimer > 4) {
                graphics.setColor(16384);
                graphics.fillArc(58, 72, 10, 10, 0, 360);
                graphics.setColor(32768);
                graphics.fillArc(61, 74, 4, 4, 0, 360);
            } else {
                graphics.setColor(49152);
                graphics.fillArc(58, 72, 10, 10, 0, 360);
                graphics.setColor(65280);
                graphics.fillArc(61, 74, 4, 4, 0, 360);
            }

            // The timer counts down after drawing, so the lights show for 25 frames.
            --startLightsTimer;
            if (startLightsTimer == 0) {
                lastLapStart = frameTime;
                raceStartTime = frameTime;
            }
        }
    }

    /**
     * Turns milliseconds into "m:ss:cc". Example: 83450 ms becomes 8345 hundredths, so 1 minute,
     * 23 seconds and 45 hundredths, shown as "1:23:45".
     */
    private String formatTime(long time) {
        time /= 10L;
        long minutes = time / 6000L;
        long seconds = time / 100L - minutes * 60L;
        long centiseconds = time - seconds * 100L - minutes * 6000L;

        String secondsStr = seconds >= 10L ? ":" + seconds : ":0" + seconds;
        String centisecondsStr = centiseconds >= 10L ? ":" + centiseconds : ":0" + centiseconds;

        // Beyond 600 seconds (60000 hundredths) the hundredths are left off.
        if (time > 60000L) {
            return "" + minutes + secondsStr;
        } else {
            return "" + minutes + secondsStr + centisecondsStr;
        }
    }

    /**
     * Moves every used slot, computes carProgress and screen X, runs opponent speed and contact
     * with the player, counts laps at the finish gate, frees objects that fall behind, and finally
     * sorts carOrder for drawing.
     */
    private void updateCars(Graphics graphics) {
        int drift = trackRenderer.drift;

        for (int car = 0; car < 30; ++car) {
            if (carStates[car] != -1) {
                switch (carStates[car]) {
                    // The player sits at progress 20 when slow and up to 24 from speed 64 on.
                    case 0: {
                        carDistances[car] += carVelocities[car];
                        int speedStep = carVelocities[0] >> 4;
                        if (speedStep > 4) {
                            speedStep = 4;
                        }

                        carProgress[car] = speedStep + 20;
                        break;
                    }
                    case 1: {
                        // Opponent gaps are folded with raceLengthHalf: half a lap or more behind
                        // counts down from the far end, half a lap or more ahead has a half lap
                        // taken off, and a full lap ahead has a whole lap taken off.
                        carProgress[car] = carDistances[car] - carDistances[0] >> 4;
                        if (carDistances[0] - carDistances[car] >= raceLengthHalf) {
                            carProgress[car] = 2000 - (carDistances[0] - carDistances[car] - raceLengthHalf) >> 4;
                        }

                        if (carDistances[car] - carDistances[0] >= raceLengthHalf) {
                            carProgress[car] = carDistances[car] - carDistances[0] - raceLengthHalf >> 4;
                        }

                        if (carDistances[car] - carDistances[0] >= raceLengthHalf << 1) {
                            carProgress[car] = carDistances[car] - carDistances[0] - (raceLengthHalf << 1) >> 4;
                        }

                        // Only the projection is clamped to 0..300; carProgress keeps the
                        // unclamped gap for the contact test.
                        int progress = carProgress[car];
                        if (progress < 0) {
                            progress = 0;
                        } else if (progress > 300) {
                            progress = 300;
                        }

                        int depth = TrackRenderer.scaleTable[469 - progress];
                        // Same lane projection as the wall strips, without the lane >> 5 term.
                        int laneX = 175 + depth * carLanes[car] / 150 + (carLanes[car] >> 3);
                        carScreenX[car] = laneX + TrackRenderer.curveOffsets[depth] + TrackRenderer.cameraX;
                        int gap = carProgress[car] - carProgress[0];
                        int dx;
                        // Contact needs the opponent between 5 behind and 36 ahead and within 26
                        // pixels of the player's screen spot (60 + cameraOffset) or of the spot 25
                        // further left. There is no contact before the lights go out or after the
                        // finish.
                        if (gap > -5 && gap < 37 && startLightsTimer == 0 && raceTimeoutTimer == 0L
                                && ((dx = carScreenX[car] - (60 + cameraOffset)) < 26 && dx > -26 || dx + 25 < 26 && dx + 25 > -26)) {
                            // Very close opponents jump to the other lane; otherwise the player is
                            // held 2 below the opponent's speed.
                            if (carProgress[car] < 25) {
                                if (carLanes[car] < 0) {
                                    carLanes[car] = 90;
                                } else {
                                    carLanes[car] = -150;
                                }
                            } else if (carVelocities[0] > carVelocities[car]) {
                                carVelocities[0] = carVelocities[car] - 2;
                            }

                            int side = previousScreenX[car] - (60 + cameraOffset);
                            // From progress 35 on, contact adds one to damage, pushes both
                            // cars apart by an eighth of the player's sideways move this frame,
                            // and costs the player 10 speed.
                            if (carProgress[car] >= 35) {
                                ++damage;
                                if (damage > 84) {
                                    damage = 84;
                                }

                                // Example: a sideways move of 24 this frame pushes by 3.
                                int push = previousScreenX[0] - carScreenX[0];
                                if (push < 0) {
                                    push = -push;
                                }

                                push >>= 3;
                                if (side >= 0) {
                                    carScreenX[0] -= push;
                                    carLanes[car] += push;
                                    carVelocities[0] -= 10;
                                    if (carVelocities[0] < 0) {
                                        carVelocities[0] = 0;
                                        skidding = false;
                                    }
                                } else {
                                    carScreenX[0] += push;
                                    carLanes[car] -= push;
                                    carVelocities[0] -= 10;
                                    if (carVelocities[0] < 0) {
                                        carVelocities[0] = 0;
                                        skidding = false;
                                    }
                                }
                            }
                        }

                        carDistances[car] += carVelocities[car];
                        int gain;
                        // Opponents accelerate using the player's car data: (max - speed) / (70 -
                        // gear) times 4, at least 1. Example car 0 and an opponent at 100: 200 /
                        // 70 = 2, so +8.
                        if ((gain = (carMaxSpeeds[selectedCarIndex] - carVelocities[car]) / (70 - gearOffsets[selectedCarIndex]) << 2) == 0) {
                            gain = 1;
                        }

                        // Curves slow opponents by three times the drift, and once car 7 is over
                        // 200 ahead all of them lose 200 more, with a limit of 250.
                        int slowdown = drift * 3;
                        if (slowdown < 0) {
                            slowdown = -slowdown;
                        }

                        if (carProgress[7] > 200) {
                            slowdown += 200;
                        }

                        if (slowdown > 250) {
                            slowdown = 250;
                        }

                        // Earlier slots aim faster: with no slowdown, car 1 aims at 455 and car 7
                        // at 365, before the caps below.
                        int targetSpeed = 350 - slowdown + (8 - car) * 15;
                        if (startLightsTimer == 0) {
                            if (carVelocities[car] < targetSpeed) {
                                carVelocities[car] += gain;
                                // Keeps the pack close: while the player leads, opponents may
                                // reach top speed + 20 and slow by only half a gain, otherwise
                                // they are held to top speed - 20.
                                if (playerPosition == 1) {
                                    if (carVelocities[car] > carMaxSpeeds[selectedCarIndex] + 20) {
                                        carVelocities[car] = carMaxSpeeds[selectedCarIndex] + 20;
                                    }
                                } else if (carVelocities[car] > carMaxSpeeds[selectedCarIndex] - 20) {
                                    carVelocities[car] = carMaxSpeeds[selectedCarIndex] - 20;
                                }
                            } else if (carVelocities[car] > targetSpeed) {
                                if (playerPosition == 1) {
                                    carVelocities[car] -= gain >> 1;
                                } else {
                                    carVelocities[car] -= gain;
                                }
                            }
                        }

                        // Stored after any push so the next frame's contact side uses it.
                        previousScreenX[car] = carScreenX[car];
                        break;
                    }
                    case 2: {
                        int previous = carProgress[car];
                        carProgress[car] = carDistances[car] - carDistances[0] >> 4;
                        // the finish line has just been passed
                        if (carProgress[car] < 20 && previous >= 20) {
                            ++lapCounts[0];
                            // The first crossing only starts timing; each later one is a lap, and
                            // the shortest is kept as bestLap.
                            if (lapCounts[0] > 1) {
                                if (frameTime - lastLapStart < bestLap || bestLap == 0L) {
                                    bestLap = frameTime - lastLapStart;
                                }

                                lastLapStart = frameTime;
                            }

                            // With totalLaps 1 the second crossing finishes the race. Setting
                            // raceTimeoutTimer stops player input in updateCar and leads drawHud
                            // to the results.
                            if (lapCounts[0] == totalLaps + 1) {
                                finishTime = frameTime - raceStartTime;
                                this.computeRaceTimes();
                                raceTimeoutTimer = frameTime + 5000L;
                                if (gameMode == 1) {
                                    // The player gets the points of their place, and the opponents
                                    // fill the other places in slot order. Example with the player
                                    // third: car 1 gets 30, car 2 gets 20, the player 15, car 3
                                    // gets 10.
                                    circuitScores[0] += championshipPoints[playerPosition - 1];
                                    int rank = 0;

                                    for (int other = 1; other < 8; ++other) {
                                        if (rank == playerPosition - 1) {
                                            ++rank;
                                        }

                                        circuitScores[other] += championshipPoints[rank];
                                        ++rank;
                                    }

                                    for (int index = 0; index < 8; ++index) {
                                        scoreRanking[index] = index;
                                    }

                                    // Eight bubble passes over eight entries are enough to sort
                                    // fully; the strict < leaves ties in index order.
                                    for (int pass = 0; pass < 8; ++pass) {
                                        for (int index = 0; index < 7; ++index) {
                                            if (circuitScores[scoreRanking[index]] < circuitScores[scoreRanking[index + 1]]) {
                                                int swap = scoreRanking[index];
                                                scoreRanking[index] = scoreRanking[index + 1];
                                                scoreRanking[index + 1] = swap;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The gate's slot is freed once it is behind the player.
                        if (carProgress[car] < 0) {
                            carStates[car] = -1;
                        }
                        break;
                    }
                    default:
                        // Track objects only follow the player's distance and are freed once they
                        // fall behind.
                        carProgress[car] = carDistances[car] - carDistances[0] >> 4;
                        if (carProgress[car] < 0) {
                            carStates[car] = -1;
                        }
                        break;
                }
            }
        }

        // Free slots are sorted too, with a distance of 0.
        for (int index = 0; index < 30; ++index) {
            carSortKeys[index] = carDistances[index];
            carOrder[index] = index;
        }

        // Raising the player's key by speed + 100 orders it before objects less than that far
        // ahead, so those are drawn after it.
        carSortKeys[0] += carVelocities[0] + 100;

        // Descending sort over all 30 slots, free ones included; drawObjects skips the free ones.
        for (int pass = 0; pass < 30; ++pass) {
            for (int index = 0; index < 29; ++index) {
                if (carSortKeys[carOrder[index]] <= carSortKeys[carOrder[index + 1]]) {
                    int swap = carOrder[index];
                    carOrder[index] = carOrder[index + 1];
                    carOrder[index + 1] = swap;
                }
            }
        }
    }

    /**
     * Makes finish times for the other places around the player's: each place is 638 ms times a
     * seed of 1 to 4 from frameCounter apart.
     */
    private void computeRaceTimes() {
        int seed = (frameCounter & 3) + 1;
        int step = 638 * seed;

        for (int index = 0; index < 8; ++index) {
            int rank = index - (playerPosition - 1);
            // Example: player third with seed 2 gives a step of 1276, so first place is finishTime
            // - 2552 and fourth is finishTime + 1276.
            raceTimes[index] = (int) finishTime + rank * step;
        }
    }

    /**
     * Loads a PNG from /res/. On failure it prints the path, flags loadInterrupted so the loading
     * page restarts, and returns null.
     */
    private Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (Exception _ex) {
            System.out.println("/res/" + name + ".png");
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * One step of the two loading pages: steps 0 to 5 on page 0 and 6 to 28 on page 11. Steps
     * without a case do nothing and only advance the bar.
     */
    private void loadAsset(int index) {
        try {
            switch (index) {
                // Frees everything from a previous load before the pack and images are read again.
                case 1:
                    clearImages(splashImages);
                    backgroundImage = null;
                    clearImages(turnArrowImages);
                    clearImages(images);
                    packedAssets = null;
                    keyLabels = null;
                    sleepForGc();
                    break;
                case 2:
                    keyLabels = new String[153];
                    loadStrings(keyLabels, languageIndex);
                    // Needs keyLabels from the line above, so step 2 must come before any text is
                    // drawn.
                    playerNameChars = keyLabels[16].toCharArray();
                    break;
                case 3:
                    splashImages[0] = loadImage("splash_cm");
                    break;
                case 4:
                    splashImages[1] = loadImage("splash_rgl");
                    break;
                case 5:
                    splashImages[2] = loadImage("splash_toca");
                    break;
                case 6:
                    // Later steps and loadStage read fixed offsets from this pack, so a failed
                    // read restarts the page and the following steps see null.
                    packedAssets = this.readPackedAsset(packedAssets, 27881, "a");
                    break;
                case 7:
                    images[0] = readImageAt(packedAssets, 26200);
                    images[1] = readImageAt(packedAssets, 26402);
                    images[2] = readImageAt(packedAssets, 26626);
                    break;
                case 8:
                    images[3] = readImageAt(packedAssets, 26850);
                    break;
                case 9:
                    // Shares images[3], so images[3] must be loaded in step 8 first.
                    frameImage = images[3];
                    break;
                case 15:
                    turnArrowImages[0] = readImageAt(packedAssets, 27540);
                    turnArrowImages[1] = readImageAt(packedAssets, 27709);
                    break;
                case 22:
                    trackRenderer.roadData = readIntArray(packedAssets, 25252);
                    break;
                case 26:
                    fonts[0] = new TextRenderer(7, 7);
                    // Glyph images come from font7.png and the glyph table from font7.bin.
                    fonts[0].glyphs = new GlyphSet(loadImage("font7"), readShortArray("font7.bin"));
                    break;
                case 27:
                    // The large font takes its line height from the system font. The clip values
                    // set the visible band for scrolled and paged text.
                    fonts[1] = new TextRenderer(10, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight());
                    TextRenderer.clipTop = 32;
                    TextRenderer.clipBottom = 114;
                    break;
                default:
                    break;
            }
        } catch (Exception _ex) {
            // A failed step on page 11 restarts at 6; on page 0 it restarts at 0.
            if (this.getPage() == 11) {
                loadStep = 6;
            } else {
                loadStep = 0;
            }
        }
    }

    /**
     * Reads a resource twice: once to count its bytes and once to read count / 2 big-endian
     * shorts. An odd last byte is ignored, and a failed read leaves zeros.
     */
    public static final short[] readShortArray(String name) {
        // Example: a 10-byte file gives five values.
        short[] values = new short[resourceSize(name) / 2];

        try {
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream("/res/" + name));
            for (int index = 0; index < values.length; ++index) {
                values[index] = stream.readShort();
            }

            stream.close();
        } catch (IOException _ex) {
        }

        return values;
    }

    /**
     * Counts bytes one read at a time; a read error returns the count so far.
     */
    private static final int resourceSize(String name) {
        int size = 0;

        try {
            InputStream stream = name.getClass().getResourceAsStream("/res/" + name);

            while (stream.read() >= 0) {
                ++size;
            }

            stream.close();
        } catch (IOException _ex) {
        }

        return size;
    }

    /**
     * Reads exactly size bytes from /res/<name>.spg. A missing or shorter file makes readFully or
     * the null check fail, which returns null and flags loadInterrupted.
     */
    private byte[] readPackedAsset(byte[] _unused, int size, String name) {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/res/" + name + ".spg");
            if (null == stream) {
                loadInterrupted = true;
                return null;
            } else {
                DataInputStream dataInputStream = new DataInputStream(stream);
                if (null == dataInputStream) {
                    loadInterrupted = true;
                    return null;
                } else {
                    byte[] data = new byte[size];
                    // readFully throws EOFException when the file is shorter than size.
                    dataInputStream.readFully(data);
                    dataInputStream.close();
                    return data;
                }
            }
        } catch (Exception _ex) {
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * Reads a chunk of a 4-byte little-endian byte count followed by big-endian ints. Example: a
     * count of 8 gives two ints, read from offset + 4 and offset + 8.
     */
    private int[] readIntArray(byte[] source, int offset) {
        try {
            System.arraycopy(source, offset, RaceCanvas.intBuffer, 0, 4);
            int byteCount = this.readLittleInt(RaceCanvas.intBuffer, 0);
            // A count that is not a multiple of 4 drops its last partial int.
            int[] result = new int[byteCount >> 2];
            int index = 0;

            for (int pos = 0; pos < byteCount; pos += 4) {
                result[index] = this.readBigInt(source, pos + offset + 4);
                ++index;
            }

            return result;
        } catch (Exception _ex) {
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * Reads a chunk of a 4-byte little-endian length followed by encoded image bytes, and decodes
     * it with Image.createImage. Any failure returns null and flags loadInterrupted.
     */
    private Image readImageAt(byte[] source, int offset) {
        try {
            System.arraycopy(source, offset, RaceCanvas.intBuffer, 0, 4);
            int length = this.readLittleInt(RaceCanvas.intBuffer, 0);
            return Image.createImage(source, offset + 4, length);
        } catch (Exception _ex) {
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * Copies the body of a length-prefixed chunk to dest at destOffset and leaves its length in
     * lastChunkSize; the caller must read lastChunkSize before the next call.
     */
    private byte[] copyChunk(byte[] source, byte[] dest, int offset, int destOffset) {
        System.arraycopy(source, offset, RaceCanvas.intBuffer, 0, 4);
        RaceCanvas.lastChunkSize = this.readLittleInt(RaceCanvas.intBuffer, 0);
        System.arraycopy(source, offset + 4, dest, destOffset, RaceCanvas.lastChunkSize);
        return dest;
    }

    /**
     * Builds one encoded image in fileBuffer from a palette chunk of length P and an image chunk
     * of length H. After the copies the buffer holds the last 33 bytes of the image chunk, then
     * the palette chunk, then the rest of the image chunk, P + H bytes in all. Example P = 100, H
     * = 300: the image chunk lands at 133..433, bytes 400..433 move to 0..33, and the image is
     * built from 0..400.
     */
    private Image decodeImage(byte[] headerData, int headerOffset, byte[] palette, int paletteOffset) {
        try {
            copyChunk(palette, RaceCanvas.fileBuffer, paletteOffset, 33);
            System.arraycopy(RaceCanvas.fileBuffer, 33, RaceCanvas.fileBuffer, 0, 33);
            int totalSize = 33 + lastChunkSize;

            copyChunk(headerData, RaceCanvas.fileBuffer, headerOffset, totalSize);
            int endOffset = totalSize + (lastChunkSize - 33);

            System.arraycopy(RaceCanvas.fileBuffer, endOffset, RaceCanvas.fileBuffer, 0, 33);
            // P + H must stay within the 5120 bytes of fileBuffer.
            return Image.createImage(RaceCanvas.fileBuffer, 0, endOffset);
        } catch (Exception _ex) {
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * Reads a resource into buf until end or until buf is full. It returns 0 on success and -1 to
     * -4 on the failure points; nothing checks these codes.
     */
    private int readResource(byte[] buf, String name) {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/res/" + name);
            if (null == stream) {
                return -1;
            }

            DataInputStream dataInputStream = new DataInputStream(stream);
            if (null == dataInputStream) {
                return -2;
            }

            try {
                int total = 0;
                int count;
                // Text beyond buf.length is left unread.
                while ((count = dataInputStream.read(buf, total, buf.length - total)) > 0) {
                    total += count;
                }
                dataInputStream.close();
                return 0;
            } catch (Exception _ex) {
            }

            return -3;
        } catch (Exception _ex) {
            return -4;
        }
    }

    /**
     * The text file holds 153 entries, each a little-endian 16-bit length followed by that many
     * bytes. A short or damaged file ends the loop silently and leaves the remaining labels null.
     */
    private void loadStrings(String[] target, int languageIndex) {
        String[] languageCodes = new String[]{"en", "fr", "de"};
        int bufferOffset = 0;
        this.readResource(RaceCanvas.fileBuffer, "cUItext_" + languageCodes[languageIndex] + ".bin");

        try {
            for (int index = 0; index < 153; ++index) {
                // Example: bytes 5, 0 announce a 5-byte label, and the next length follows 7 bytes
                // later.
                short strLen = readLittleShort(RaceCanvas.fileBuffer, bufferOffset);
                bufferOffset += 2;
                // new String(bytes, offset, length) uses the platform default encoding.
                target[index] = new String(RaceCanvas.fileBuffer, bufferOffset, strLen);
                bufferOffset += strLen;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Example: bytes 0x34, 0x12 give 0x1234.
     */
    private short readLittleShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset] & 255) + ((buffer[offset + 1] & 255) << 8));
    }

    /**
     * Little-endian: the first byte is the lowest. Example: bytes 1, 0, 0, 0 give 1.
     */
    private int readLittleInt(byte[] buffer, int offset) {
        int byte0 = buffer[offset] & 255;
        int byte1 = (buffer[offset + 1] & 255) << 8;
        int byte2 = (buffer[offset + 2] & 255) << 16;
        int byte3 = (buffer[offset + 3] & 255) << 24;
        return byte0 + byte1 + byte2 + byte3;
    }

    /**
     * Big-endian: the first byte is the highest. Example: bytes 0, 0, 1, 0 give 256.
     */
    private int readBigInt(byte[] buffer, int offset) {
        int byte0 = buffer[offset + 3] & 255;
        int byte1 = (buffer[offset + 2] & 255) << 8;
        int byte2 = (buffer[offset + 1] & 255) << 16;
        int byte3 = (buffer[offset] & 255) << 24;
        return byte0 + byte1 + byte2 + byte3;
    }

    /**
     * Black screen with images[0] tiled every 16 pixels along two bands at y 17 and 166, so
     * images[0] must be loaded first.
     */
    public final void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        for (int x = 0; x < screenWidth; x += 16) {
            graphics.drawImage(images[0], x, 17, 0);
            graphics.drawImage(images[0], x, 166, 0);
        }
    }

    /**
     * Only one position is kept; each call overwrites the last.
     */
    private void saveState() {
        savedScreen = pageNumber;
        savedMenuIndex = currentMenuIndex;
        savedSelection = selectedMenuItem;
    }

    private void restoreState() {
        pageNumber = savedScreen;
        currentMenuIndex = savedMenuIndex;
        selectedMenuItem = savedSelection;
    }

    /**
     * heightDelta is added to the base class's three font heights; init passes 0.
     */
    private void setMenuMetrics(byte unused, int leftX, int bottomMargin, int heightDelta) {
        menuLeftX = leftX;
        menuBottomMargin = bottomMargin;
        selectedMenuItem = 0;
        currentMenuIndex = 0;
        smallFontHeight += heightDelta;
        mediumFontHeight += heightDelta;
        largeFontHeight += heightDelta;
    }

    private int getMenuLeftX() {
        return menuLeftX;
    }

    private int getMenuBottomMargin() {
        return menuBottomMargin;
    }

    /**
     * Four-pixel wedges drawn outward from leftX and rightX on the line starting at y.
     */
    private void drawBrackets(Graphics graphics, int leftX, int rightX, int y, int color) {
        graphics.setColor(color);

        for (int index = 0; index < 4; ++index) {
            graphics.drawLine(leftX - index, y + index, leftX - index, y + 6 - index);
            graphics.drawLine(rightX + index, y + index, rightX + index, y + 6 - index);
        }
    }

    /**
     * Draws the extra content of a menu page for the style in def[6], or the race end pages 16 and
     * 33 called from drawHud. Styles 16 and 33 also read the confirm keys and decide the next
     * page.
     */
    private void drawMenu(Graphics graphics, int menuStyle) {
        int lineHeight = fonts[0].lineHeight;
        switch (menuStyle) {
            // In gameMode 2, a lock notice appears when the highlighted race is still locked.
            case 2 -> {
                this.drawText(graphics, keyLabels[38]);
                int[] menuDef = menuDefinitions[currentMenuIndex];
                int itemIndex = menuDef[9 + 2 * selectedMenuItem];
                if (RaceCanvas.raceLocked[itemIndex] && gameMode == 2) {
                    fonts[0].drawCenteredLabel(graphics, screenWidth >> 1, (screenHeight >> 1) + 40, keyLabels[80]);
                }
            }
            // Results table: the player's row is highlighted and shows the player's name. The
            // other rows take names from label 16 on, skipping skipRank, with times from raceTimes
            // or points.
            case 16 -> {
                if (redrawFlag) {
                    this.drawBackground(graphics);
                    currentText = keyLabels[24];
                    fonts[1].drawButtonLabel(graphics, 2, 8, currentText);
                    currentText = keyLabels[7];
                    fonts[0].drawButtonLabel(graphics, menuLeftX, screenHeight - lineHeight - menuBottomMargin, currentText);
                    int rowY = 32;
                    int index = 0;

                    for (int row = 0; row < 8; ++row) {
                        // Row numbers match places, so row 1 is first place.
                        if (row + 1 == playerPosition) {
                            graphics.setColor(8421504);
                            graphics.fillRect(menuLeftX, rowY, 20, lineHeight + 2);
                            graphics.setColor(4210752);
                            graphics.fillRect(menuLeftX + 20, rowY, 120, lineHeight + 2);
                        } else {
                            graphics.setColor(4210752);
                            graphics.fillRect(menuLeftX, rowY, 20, lineHeight + 2);
                            graphics.setColor(2105376);
                            graphics.fillRect(menuLeftX + 20, rowY, 120, lineHeight + 2);
                        }

                        fonts[0].drawButtonLabel(graphics, menuLeftX + 6, rowY + 1, "" + (row + 1));
                        if (row + 1 == playerPosition) {
                            fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 5, rowY + 1, String.valueOf(RaceCanvas.playerNameChars));
                            if (showPoints > 0) {
                                fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 60 + 5, rowY + 1, "" + championshipPoints[row]);
                            } else {
                                fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 60, rowY + 1, "" + this.formatTime(finishTime));
                            }
                        } else {
                            // Skipping skipRank means the default value 0 starts opponent names at
                            // label 17.
                            if (RaceCanvas.skipRank == index) {
                                ++index;
                            }

                            fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 5, rowY + 1, keyLabels[16 + index]);
                            if (showPoints > 0) {
                                fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 60 + 5, rowY + 1, "" + championshipPoints[row]);
                            } else {
                                fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 60, rowY + 1, "" + this.formatTime(raceTimes[row]));
                            }

                            ++index;
                        }

                        rowY += lineHeight + 3;
                    }

                    redrawFlag = false;
                }

                // Confirming the results: free races return to the main menu. Otherwise a
                // top-three finish unlocks the race, and the career or championship continues.
                if (keyPressPending == 1) {
                    if ((keyMask & 0x10) == 16 || (keyMask & 0x100) == 256) {
                        if (gameMode == 2) {
                            this.setScreen(51);
                        } else {
                            // Only places 1 to 3 unlock the race.
                            if (playerPosition <= 3 && raceLocked[currentRace]) {
                                raceLocked[currentRace] = false;
                            }

                            if (gameMode == 0) {
                                // Keeps the best score per race. Example: a first place stores
                                // 30000 unless 30000 or more is already there.
                                if (playerPosition - 1 < careerPoints.length) {
                                    if (careerPoints[playerPosition - 1] > raceRecords[selectedCircuit][selectedRace]) {
                                        raceRecords[selectedCircuit][selectedRace] = careerPoints[playerPosition - 1];
                                    }
                                } else {
                                    // A 7th or 8th place stores 0, replacing any earlier score for
                                    // the race.
                                    raceRecords[selectedCircuit][selectedRace] = 0;
                                }

                                // When the whole group of circuits is cleared the stage moves on,
                                // and after stage 4 the career end page 87 is shown; the stage
                                // page 86 comes otherwise.
                                if (allCircuitsDone()) {
                                    ++circuitStage;
                                    if (circuitStage >= 5) {
                                        this.setScreen(87);
                                    } else {
                                        this.setScreen(86);
                                    }
                                } else if (sumScores(selectedCircuit) >= raceDefinitions[selectedCircuit][0]) {
                                    this.setScreen(80);
                                } else {
                                    this.setScreen(82);
                                }

                                RaceCanvas.careerStarted = true;
                                saveGame();
                            } else if (gameMode == 1) {
                                // Moves to the next championship race, or to the standings page 95
                                // after the last one. championshipInProgress lets -18 resume here
                                // later.
                                ++currentRaceIndex;
                                if (currentRaceIndex > championshipRaces[currentCircuit].length - 1) {
                                    currentRaceIndex = 0;
                                    this.setScreen(95);
                                } else {
                                    currentRace = championshipRaces[currentCircuit][currentRaceIndex];
                                    RaceCanvas.championshipInProgress = true;
                                    saveGame();
                                    this.setScreen(88);
                                }
                            } else {
                                this.setScreen(51);
                            }
                        }
                    }

                    keyPressPending = 0;
                }
            }
            // Credits: labels 115 to 144 in rows, moving with menuScrollY. Label 116 has version
            // text appended.
            case 18 -> {
                this.drawText(graphics, keyLabels[headingLabel]);

                for (int row = 0; row < 30; ++row) {
                    // Row 1 is the version row.
                    if (row + 115 == 116) {
                        currentText = keyLabels[116] + "0.1.0";
                    } else {
                        currentText = keyLabels[115 + row];
                    }

                    // Rows above the top of the text band are not drawn.
                    if (row * lineHeight + menuScrollY > TextRenderer.clipTop) {
                        fonts[0].drawWrapped(graphics, screenWidth >> 1, row * lineHeight + menuScrollY, currentText, screenWidth + 40, true, false);
                    }

                    // Drawing stops at the first row below the screen.
                    if (row * lineHeight + menuScrollY > screenHeight) {
                        return;
                    }
                }
            }
            // Shows a preview image for the highlighted item, images[3 + imageOffset +
            // selectedMenuItem]. Example: page 59 with item 1 shows images[16]. Missing images are
            // skipped.
            case 20 -> {
                int page = this.getPage();
                int imageOffset = 0;
                int showLocked = 0;
                switch (page) {
                    case 51 -> imageOffset = 6;
                    case 59 -> {
                        this.drawText(graphics, keyLabels[39]);
                        imageOffset = 12;
                        if (gameMode == 1) {
                            showLocked = circuitLocked[selectedMenuItem] ? 1 : 0;
                        }
                    }
                    case 60 -> {
                        this.drawText(graphics, keyLabels[40]);
                        imageOffset = 6;
                    }
                    case 61 -> {
                        this.drawText(graphics, keyLabels[40]);
                        imageOffset = 7;
                    }
                    case 62 -> {
                        this.drawText(graphics, keyLabels[40]);
                        imageOffset = 9;
                    }
                    default -> {
                    }
                }

                // Some of these indices need images loaded by steps that do nothing, so the null
                // check matters.
                if (images[3 + imageOffset + selectedMenuItem] != null) {
                    graphics.drawImage(images[3 + imageOffset + selectedMenuItem], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (showLocked != 0) {
                    fonts[0].drawCenteredLabel(graphics, screenWidth >> 1, 32, keyLabels[80]);
                }

                // A red line appears for 5 s after the key sequence completes.
                if (RaceCanvas.cheatEnabled && System.currentTimeMillis() - RaceCanvas.secretCodeTime < 5000L) {
                    graphics.setColor(16711680);
                    graphics.fillRect(0, screenHeight - 14, screenWidth, 1);
                }
            }
            // Stage notice: the text's first '#' becomes circuitStage + 1 and the second becomes
            // 5.
            case 22 -> {
                graphics.drawImage(frameImage, screenWidth >> 1, (screenHeight >> 1) + 6, Graphics.HCENTER | Graphics.VCENTER);
                currentText = formatText(keyLabels[35], circuitStage + 1, 5);
                fonts[0].drawWrapped(graphics, screenWidth >> 1, 35, currentText, screenWidth + 10, true, false);
                this.drawText(graphics, keyLabels[39]);
            }
            // Circuit title with its number, and the target score in thousands. Example: a 62000
            // target shows as 62.
            case 23 -> {
                currentText = formatText(keyLabels[raceDefinitions[selectedCircuit][2]], selectedCircuit + 1, -1);
                this.drawText(graphics, currentText);
                currentText = formatText(keyLabels[98], raceDefinitions[selectedCircuit][0] / 1000, -1);
                fonts[0].drawCenteredLabel(graphics, screenWidth >> 1, 32, currentText);
            }
            // Career points per place, in thousands, plus the description of the current race
            // (label 47 + race index).
            case 24 -> {
                currentText = formatText(keyLabels[raceDefinitions[selectedCircuit][2]], selectedCircuit + 1, -1);
                this.drawText(graphics, currentText);

                for (int i = 0; i < RaceCanvas.careerPoints.length; ++i) {
                    fonts[0].drawButtonLabel(graphics, 32, 75 + i * fonts[0].lineHeight, keyLabels[99 + i]);
                    currentText = formatText(keyLabels[97], RaceCanvas.careerPoints[i] / 1000, -1);
                    fonts[0].drawButtonLabel(graphics, 66, 75 + i * fonts[0].lineHeight, currentText);
                }

                currentText = keyLabels[47 + RaceCanvas.currentRace];
                fonts[0].drawWrapped(graphics, screenWidth >> 1, 35, currentText, screenWidth, true, false);
            }
            // Page 87 shows the career end texts; the other page using this style shows the stage
            // cleared texts.
            case 25 -> {
                graphics.drawImage(frameImage, screenWidth >> 1, (screenHeight >> 1) + 6, Graphics.HCENTER | Graphics.VCENTER);
                if (this.getPage() == 87) {
                    currentText = keyLabels[109];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 35, currentText, screenWidth + 10, true, false);
                    currentText = keyLabels[108];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 95, currentText, screenWidth + 10, true, false);
                } else {
                    currentText = keyLabels[107];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 35, currentText, screenWidth + 10, true, false);
                    currentText = keyLabels[96];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 95, currentText, screenWidth + 10, true, false);
                }
            }
            // Version text between label 110 and a trailing '|', shown as paged text.
            case 26 -> {
                this.drawText(graphics, keyLabels[headingLabel]);
                currentText = keyLabels[116] + "0.1.0";
                currentText = keyLabels[110] + currentText + "|";
                this.drawPagedText(graphics, 0);
            }
            case 27 -> {
                this.drawText(graphics, keyLabels[84]);
                this.drawStandings(graphics);
            }
            case 28 -> {
                if (RaceCanvas.currentCircuit == 1) {
                    // Circuit 1 has 13 races and the others 9, matching championshipRaces.
                    this.drawText(graphics, formatText(keyLabels[88], RaceCanvas.currentRaceIndex + 1, 13));
                } else {
                    this.drawText(graphics, formatText(keyLabels[88], RaceCanvas.currentRaceIndex + 1, 9));
                }

                // Point rows start below the heading, one font line apart.
                int itemY = 45 + fonts[0].lineHeight + 20;

                for (int item = 0; item < RaceCanvas.championshipPoints.length; ++item) {
                    fonts[0].drawButtonLabel(graphics, 40, itemY + item * fonts[0].lineHeight, keyLabels[99 + item]);
                    fonts[0].drawButtonLabel(graphics, 70, itemY + item * fonts[0].lineHeight, "" + RaceCanvas.championshipPoints[item]);
                }

                currentText = keyLabels[47 + RaceCanvas.currentRace];
                fonts[0].drawWrapped(graphics, screenWidth >> 1, 35, currentText, screenWidth, true, false);
            }
            // Help text is paged and scrolls with menuOffsetY.
            case 29 -> {
                this.drawText(graphics, keyLabels[helpTitleLabel]);
                currentText = keyLabels[150 + helpTopic];
                this.drawPagedText(graphics, 0);
            }
            // Circuit unlock notice: image 15 + currentCircuit if loaded, otherwise the circuit's
            // name under the text.
            case 30 -> {
                currentText = keyLabels[94];
                int textBottom = fonts[0].drawWrapped(graphics, screenWidth >> 1, 40, currentText, screenWidth + 15, true, false);
                int imageIndex = 12 + RaceCanvas.currentCircuit;
                if (images[3 + imageIndex] != null) {
                    graphics.drawImage(images[3 + imageIndex], screenWidth >> 1, (screenHeight >> 1) + 15, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    currentText = keyLabels[44 + RaceCanvas.currentCircuit];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, textBottom + 5, currentText, screenWidth + 15, true, false);
                }
            }
            // Damage-out page, shown when damage reached 84. The left soft key returns to the main
            // menu, race list or championship page by mode.
            case 33 -> {
                if (redrawFlag) {
                    this.drawBackground(graphics);
                    currentText = keyLabels[147];
                    fonts[1].drawButtonLabel(graphics, 2, 8, currentText);
                    currentText = keyLabels[7];
                    fonts[0].drawButtonLabel(graphics, menuLeftX, screenHeight - lineHeight - menuBottomMargin, currentText);
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 40, keyLabels[148], screenWidth, true, false);
                    redrawFlag = false;
                }

                // Any pending key is consumed, but only the left soft key leaves.
                if (keyPressPending == 1) {
                    if ((keyMask & 0x100) == 256) {
                        if (gameMode == 2) {
                            this.setScreen(51);
                        } else if (gameMode == 0) {
                            this.setScreen(82);
                        } else {
                            this.setScreen(88);
                        }
                    }

                    keyPressPending = 0;
                }
            }
            case 34 -> {
                this.drawText(graphics, keyLabels[85]);
                this.drawStandings(graphics);
            }
            // The title label depends on whether the mode is championship.
            case 35 -> {
                fonts[0].drawWrapped(graphics, screenWidth >> 1, 70, keyLabels[15], screenWidth, true, false);
                if (gameMode == 1) {
                    this.drawText(graphics, keyLabels[34]);
                } else {
                    this.drawText(graphics, keyLabels[33]);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Championship standings in scoreRanking order; car 0 is the player, shown with their name and
     * highlighted.
     */
    private void drawStandings(Graphics graphics) {
        int yPos = 32;
        int lineHeight = fonts[0].lineHeight;

        for (int row = 0; row < 8; ++row) {
            // The player's row uses lighter colours.
            if (RaceCanvas.scoreRanking[row] == 0) {
                graphics.setColor(8421504);
                graphics.fillRect(menuLeftX, yPos, 20, lineHeight + 2);
                graphics.setColor(4210752);
                graphics.fillRect(menuLeftX + 20, yPos, 130, lineHeight + 2);
            } else {
                graphics.setColor(4210752);
                graphics.fillRect(menuLeftX, yPos, 20, lineHeight + 2);
                graphics.setColor(2105376);
                graphics.fillRect(menuLeftX + 20, yPos, 130, lineHeight + 2);
            }

            fonts[0].drawButtonLabel(graphics, menuLeftX + 6, yPos + 1, "" + (row + 1));
            if (RaceCanvas.scoreRanking[row] == 0) {
                fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 5, yPos + 1, String.valueOf(RaceCanvas.playerNameChars));
                fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 70 + 5, yPos + 1, "" + RaceCanvas.circuitScores[0]);
            } else {
                fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 5, yPos + 1, keyLabels[16 + RaceCanvas.scoreRanking[row]]);
                fonts[0].drawButtonLabel(graphics, menuLeftX + 20 + 70 + 5, yPos + 1, "" + RaceCanvas.circuitScores[RaceCanvas.scoreRanking[row]]);
            }

            yPos += lineHeight + 3;
        }
    }

    /**
     * Draws currentText in pieces split at '|', from the top of the text band shifted by
     * menuOffsetY. It then sets the scroll flags that updateInput reads. Text after the last '|'
     * is never drawn, so callers end their text with one.
     */
    private void drawPagedText(Graphics graphics, int offset) {
        int rowY = TextRenderer.clipTop + menuOffsetY;
        int lineStart = 0;

        for (int index = 0; index < currentText.length(); ++index) {
            if (currentText.charAt(index) == '|') {
                // Each piece after the first begins with the '|' that ended the previous one.
                rowY = fonts[0].drawWrapped(graphics, screenWidth >> 1, rowY, currentText.substring(lineStart, index), screenWidth + 40, true, false);
                lineStart = index;
            }
        }

        graphics.setColor(16777200);
        int indicatorX = (screenWidth >> 1) + 5 + offset;
        int indicatorY = screenHeight - 10;
        // Text still running below the band enables scrolling down and shows the down marker.
        if (rowY > TextRenderer.clipBottom) {
            for (int index = 0; index < 4; ++index) {
                graphics.drawLine(indicatorX - 10 + index, indicatorY + 4 - index, indicatorX - 10 - index, indicatorY + 4 - index);
            }

            canScrollDown = true;
        } else {
            canScrollDown = false;
        }

        // Any scroll already applied enables scrolling back up and shows the up marker.
        if (menuOffsetY < 0) {
            for (int index = 0; index < 4; ++index) {
                graphics.drawLine(indicatorX + index, indicatorY + index, indicatorX - index, indicatorY + index);
            }

            canScrollUp = true;
        } else {
            canScrollUp = false;
        }
    }

    /**
     * Sums a career circuit's race scores, skipping unscored -1 slots. Example: scores 30000, -1
     * and 15000 give 45000.
     */
    private static final int sumScores(int circuit) {
        int total = 0;

        for (int index = 0; index < RaceCanvas.raceRecords[circuit].length; ++index) {
            if (RaceCanvas.raceRecords[circuit][index] != -1) {
                total += RaceCanvas.raceRecords[circuit][index];
            }
        }

        return total;
    }

    /**
     * True when every circuit of the current stage's group has reached its target. Example stage
     * 1: rows 1 and 2 need 62000 and 70000.
     */
    private static final boolean allCircuitsDone() {
        boolean allDone = true;

        for (int index = 0; index < RaceCanvas.circuitRaceGroups[RaceCanvas.circuitStage].length; ++index) {
            int circuit;
            if (sumScores(circuit = RaceCanvas.circuitRaceGroups[RaceCanvas.circuitStage][index]) < RaceCanvas.raceDefinitions[circuit][0]) {
                allDone = false;
            }
        }

        return allDone;
    }

    /**
     * Draws the current menu row: its items (laid out by page), the soft key labels, the heading,
     * and then the extra content of its drawMenu style. Some pages write their item count, labels
     * or heading back into the shared menuDefinitions row.
     */
    private void drawMenuItems(Graphics graphics) {
        int[] def = menuDefinitions[currentMenuIndex];
        int spacing = fonts[0].lineHeight + 1;
        int selectOffsetY = 0;
        int menuStartY = 50;
        // Rows with no items draw only soft keys, heading and style.
        if (def[7] != 0) {
            int page = this.getPage();
            int labelBase = 0;
            int extraGap = 0;
            int singleLine = 0;
            int listMode = 1;
            switch (page) {
                case 51:
                    menuStartY = 45;
                    break;
                // Settings list drawn here directly, so the shared list code below is skipped.
                case 52:
                    listMode = 0;
                    menuStartY = 50;
                    labelBase = 0;

                    for (int index = 0; index < def[7]; ++index) {
                        if (index == 0) {
                            // The first option shows the current autoAccelerate setting (label
                            // 89 or 90).
                            currentText = keyLabels[def[9 + 2 * index]] + " " + keyLabels[89 + autoAccelerate];
                        } else {
                            currentText = keyLabels[def[9 + 2 * index]];
                        }

                        menuStartY = fonts[0].drawWrapped(graphics, screenWidth >> 1, menuStartY, currentText, screenWidth, true, false);
                        if (index == selectedMenuItem) {
                            // lastWidth is the width of the line just drawn, used to place the
                            // arrows beside it.
                            int textWidth = fonts[0].lastWidth;
                            int left = (screenWidth >> 1) - (textWidth >> 1);
                            graphics.drawImage(images[1], left - images[1].getWidth() - 5, menuStartY - spacing + 2 + 25, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(images[2], left + textWidth + 5, menuStartY - spacing + 2 + 25, Graphics.TOP | Graphics.LEFT);
                        }

                        menuStartY += 3;
                    }
                    break;
                // One item at a time, with arrows pointing to its neighbours.
                case 53:
                    currentText = keyLabels[def[9 + 2 * selectedMenuItem]];
                    singleLine = 1;
                    break;
                // Race choice pages: labels offset by 47 to the race names, shown one at a time.
                case 54:
                case 55:
                case 56:
                    if (gameMode == 1) {
                        // The heading label is written into the shared row by mode; in gameMode 0
                        // nothing is written, so the last written heading stays.
                        def[1] = 27;
                    } else if (gameMode == 2) {
                        def[1] = 30;
                    }

                    labelBase = 47;
                    currentText = keyLabels[47 + def[9 + 2 * selectedMenuItem]];
                    singleLine = 1;
                    selectOffsetY = -8;
                    break;
                // Circuit list with 2 extra pixels between items.
                case 59:
                    if (gameMode == 1) {
                        def[1] = 27;
                    } else if (gameMode == 2) {
                        def[1] = 30;
                    }

                    menuStartY = 50;
                    extraGap = 2;
                    break;
                // Car lists: labels offset by 74 to the car names.
                case 60:
                case 61:
                case 62:
                    if (gameMode == 1) {
                        def[1] = 27;
                    } else if (gameMode == 2) {
                        def[1] = 30;
                    }

                    labelBase = 74;
                    menuStartY = 50;
                    break;
                // The item count comes from the circuits of the current stage, so selectedMenuItem
                // must stay within that group.
                case 80: {
                    def[7] = circuitRaceGroups[circuitStage].length;
                    int circuit = circuitRaceGroups[circuitStage][selectedMenuItem];
                    currentText = formatText(keyLabels[raceDefinitions[circuit][2]], circuit + 1, -1);
                    singleLine = 1;
                    break;
                }
                // Career race list: the row's items are rebuilt from raceDefinitions, each race
                // name (label 47 + race) with its best score or "---".
                case 82: {
                    listMode = 0;
                    int raceCount = raceDefinitions[selectedCircuit][1];
                    def[7] = raceCount;
                    menuStartY = 34;

                    for (int index = 0; index < raceCount; ++index) {
                        // Writes the race label into the shared row; action -17 later reads
                        // raceDefinitions rather than this value.
                        def[9 + 2 * index] = 47 + raceDefinitions[selectedCircuit][3 + index * 3];
                        currentText = keyLabels[def[9 + 2 * index]];
                        int rowY = menuStartY + spacing;
                        // This one entry wraps over two lines instead of one.
                        if (selectedCircuit == 5 && index == 2) {
                            fonts[0].drawWrapped(graphics, 15, rowY, currentText, screenWidth, true, true);
                        } else {
                            fonts[0].drawButtonLabel(graphics, 15, rowY + 25, currentText);
                        }

                        menuStartY = rowY + (spacing + 1);
                        if (raceRecords[selectedCircuit][index] == -1) {
                            fonts[0].drawButtonLabel(graphics, 90, menuStartY + 25, "---");
                        } else {
                            fonts[0].drawButtonLabel(graphics, 90, menuStartY + 25, "" + raceRecords[selectedCircuit][index]);
                        }

                        if (selectedMenuItem == index) {
                            graphics.drawImage(images[1], 15 - images[1].getWidth() - 4, menuStartY - spacing + 25, 0);
                            graphics.drawImage(images[2], screenWidth - images[2].getWidth() - 2, menuStartY - spacing + 25, 0);
                        }

                        menuStartY += 2;
                    }
                    break;
                }
                case 90:
                    menuStartY = 35;
                    break;
                default:
                    break;
            }

            // Single-item pages draw one centred line around y 95. The left arrow shows unless
            // this is the first item and the right arrow unless it is the last.
            if (singleLine != 0) {
                int lineY = 95 + selectOffsetY;
                int textWidth;
                // Width is capped at 40 less than the screen, so the arrows stay in view.
                if ((textWidth = fonts[0].stringWidth(currentText)) > screenWidth - 40) {
                    textWidth = screenWidth - 40;
                }

                int left = (screenWidth >> 1) - (textWidth >> 1);
                fonts[0].drawWrapped(graphics, screenWidth >> 1, lineY - 1, currentText, screenWidth, true, false);
                if (selectedMenuItem != 0) {
                    graphics.drawImage(images[1], left - images[1].getWidth() - 5, lineY + 25, Graphics.TOP | Graphics.LEFT);
                }

                if (selectedMenuItem != def[7] - 1) {
                    graphics.drawImage(images[2], left + textWidth + 5, lineY + 25, Graphics.TOP | Graphics.LEFT);
                }
            } else if (listMode != 0) {
                for (int index = 0; index < def[7]; ++index) {
                    currentText = keyLabels[labelBase + def[9 + 2 * index]];
                    int entryY = menuStartY;
                    int textBottom = fonts[0].drawWrapped(graphics, screenWidth >> 1, menuStartY + 1, currentText, screenWidth, true, false);
                    System.out.println("_mWidth+_txtwid=>" + (screenWidth + 0) + " _tString==>" + currentText.length());
                    System.out.println(" _tString==>" + currentText);
                    // firstWidth is the width of the first line of the item, so wrapped items get
                    // arrows beside their first line.
                    int textWidth = fonts[0].firstWidth;
                    int left = (screenWidth >> 1) - (textWidth >> 1);
                    if (selectedMenuItem == index) {
                        graphics.drawImage(images[1], left - images[1].getWidth() - 5, entryY + 1 + 25, 0);
                        graphics.drawImage(images[2], left + textWidth + 5, entryY + 1 + 25, 0);
                    }

                    // The next item starts below the last line actually drawn.
                    menuStartY = textBottom + (2 + extraGap);
                }
            }
        }

        // Soft key labels sit on the bottom band at y 165, the right one aligned to the right
        // margin.
        if (def[2] != 0) {
            fonts[0].drawButtonLabel(graphics, menuLeftX, 165, keyLabels[def[2]]);
        }

        if (def[4] != 0) {
            currentText = keyLabels[def[4]];
            fonts[0].drawButtonLabel(graphics, screenWidth - fonts[0].stringWidth(currentText) - menuLeftX, 165, currentText);
        }

        // The heading uses the large font.
        fonts[1].drawButtonLabel(graphics, 2, 8, keyLabels[def[1]]);
        int subMenu;
        // Styles 22, 26 and 29 enable manual scrolling, style 18 auto-scrolling, and any other
        // style turns both off.
        if ((subMenu = def[6]) != 0) {
            if (subMenu != 22 && subMenu != 26 && subMenu != 29) {
                if (subMenu == 18) {
                    autoScroll = true;
                } else {
                    scrollable = false;
                    autoScroll = false;
                }
            } else {
                scrollable = true;
            }

            this.drawMenu(graphics, subMenu);
        }
    }

    /**
     * Finds the menu row for a page; with no match, currentMenuIndex keeps its old row.
     */
    private boolean selectMenu(byte page) {
        boolean found = false;
        int length = menuDefinitions.length;

        for (int index = 0; index < length; ++index) {
            if (menuDefinitions[index][0] == page) {
                currentMenuIndex = (byte) index;
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * A non-negative action is a page number: it saves the current position and opens that page. A
     * negative action is a command. Every path ends by asking for a redraw.
     */
    private void handleAction(int action) {
        if (action >= 0) {
            this.saveState();
            selectedMenuItem = 0;
            setScreen(action);
            // The credits restart low on the screen on every navigation.
            menuScrollY = screenHeight - 50;
        } else {
            switch (action) {
                // A championship that has started goes back to its race page, otherwise to the
                // circuit list.
                case -31:
                    if (currentRaceIndex > 0) {
                        setScreen(88);
                        break;
                    }
                    setScreen(59);
                    break;
                // Back from a race list to its car list, or to the main menu during a started
                // championship.
                case -30:
                    if (gameMode == 1 && currentRaceIndex > 0) {
                        this.handleAction(51);
                        break;
                    }
                    switch (circuitGroup) {
                        case 0:
                            this.handleAction(60);
                            break;
                        case 1:
                            this.handleAction(61);
                            break;
                        case 2:
                            this.handleAction(62);
                            break;
                        default:
                            this.restoreState();
                            break;
                    }
                    break;
                // The help, options, about and credits pages are not tied to any game mode.
                case -29:
                    gameMode = -1;
                    this.handleAction(65);
                    break;
                case -28:
                    gameMode = -1;
                    menuOffsetY = 0;
                    this.handleAction(90);
                    break;
                case -27:
                    gameMode = -1;
                    this.handleAction(52);
                    break;
                // Continues the career at the circuit list, or shows the career end once all
                // stages are done.
                case -26:
                    if (circuitStage >= 5) {
                        setScreen(87);
                        break;
                    }
                    this.handleAction(80);
                    break;
                // A new career clears every race score and saves before showing the circuit list.
                case -25:
                    this.initScores();
                    careerStarted = false;
                    saveGame();
                    this.handleAction(80);
                    break;
                // Toggling auto-accelerate is saved at once.
                case -24:
                    autoAccelerate = autoAccelerate == 0 ? (byte) 1 : (byte) 0;
                    saveSettings();
                    break;
                // A new championship resets the scores and race index and saves.
                case -23:
                    this.resetCounters();
                    championshipInProgress = false;
                    saveGame();
                    this.handleAction(59);
                    break;
                case -22: {
                    // the next circuit opens when the player ends the championship in the top three
                    int rank;
                    // Finds the player's place in the final standings; car 0 is the player.
                    for (rank = 0; rank < 8 && scoreRanking[rank] != 0; ++rank) {
                    }

                    if (rank < 3) {
                        circuitCleared[currentCircuit] = true;
                        ++currentCircuit;
                        // After the last circuit, currentCircuit stays at 2.
                        if (currentCircuit > 2) {
                            currentCircuit = 2;
                        }

                        // A newly opened circuit shows the unlock notice page 92 first.
                        if (circuitLocked[currentCircuit]) {
                            circuitLocked[currentCircuit] = false;
                            setScreen(92);
                        } else {
                            setScreen(59);
                        }
                    } else {
                        setScreen(59);
                    }

                    this.resetCounters();
                    championshipInProgress = false;
                    saveGame();
                    break;
                }
                case -21:
                    gameMode = -1;
                    menuOffsetY = 0;
                    this.handleAction(84);
                    break;
                // The highlighted help item picks both the help text and its heading.
                case -20: {
                    int[] def = menuDefinitions[currentMenuIndex];
                    helpTopic = selectedMenuItem;
                    menuOffsetY = 0;
                    helpTitleLabel = def[9 + 2 * selectedMenuItem];
                    setScreen(91);
                    break;
                }
                // Championship entry: with one in progress it goes straight to the next race's
                // page 96, otherwise to the circuit list.
                case -18:
                    gameMode = 1;
                    totalLaps = 1;
                    if (championshipInProgress) {
                        circuitGroup = (byte) currentCircuit;
                        currentRace = championshipRaces[currentCircuit][currentRaceIndex];
                        this.handleAction(96);
                        break;
                    }
                    this.handleAction(59);
                    break;
                // Career race pick: the triple at 3 + 3 * item gives the race and the car.
                case -17: {
                    int menuDefIndex = selectedMenuItem * 3;
                    selectedRace = selectedMenuItem;
                    currentRace = raceDefinitions[selectedCircuit][3 + menuDefIndex];
                    selectedCarIndex = raceDefinitions[selectedCircuit][3 + menuDefIndex + 1];
                    totalLaps = 1;
                    setScreen(83);
                    break;
                }
                // The item index picks a circuit from the current stage's group.
                case -16:
                    selectedCircuit = circuitRaceGroups[circuitStage][selectedMenuItem];
                    setScreen(82);
                    break;
                // Career entry: continue page 97 once a career has been started, else the circuit
                // list.
                case -15:
                    gameMode = 0;
                    if (careerStarted) {
                        setScreen(97);
                        break;
                    }
                    setScreen(80);
                    break;
                // Free race mode starts at the circuit list with the player last on the grid.
                case -14:
                    gameMode = 2;
                    playerPosition = 8;
                    this.handleAction(59);
                    break;
                // Circuit choice: in championship mode a locked circuit does nothing. In other
                // modes any circuit opens its car list.
                case -13: {
                    int proceed = 0;
                    if (gameMode == 1) {
                        // Only the championship sets currentCircuit; the other modes keep it.
                        if (!circuitLocked[selectedMenuItem]) {
                            circuitGroup = selectedMenuItem;
                            currentCircuit = circuitGroup;
                            proceed = 1;
                        }
                    } else {
                        circuitGroup = selectedMenuItem;
                        proceed = 1;
                    }

                    if (proceed != 0) {
                        switch (circuitGroup) {
                            case 0:
                                this.handleAction(60);
                                break;
                            case 1:
                                this.handleAction(61);
                                break;
                            case 2:
                                this.handleAction(62);
                                break;
                            default:
                                this.restoreState();
                                break;
                        }
                    }
                    break;
                }
                // Starts race loading with the player last on the grid.
                case -11:
                    playerPosition = 8;
                    setScreen(4);
                    break;
                // Leaves the paused race for the page chosen by pauseRace.
                case -10:
                    if (quitScreen >= 0) {
                        setScreen(quitScreen);
                    }
                    break;
                // Returns to the pause page.
                case -9:
                    setScreen(returnScreen);
                    break;
                // run exits the app after this tick.
                case -8:
                    finished = true;
                    break;
                // Back into the paused race.
                case -6:
                    this.resumeRace();
                    break;
                // Car pick: the item's value is the car index. The championship then goes to its
                // race page, and the other modes go to the race list of the circuit.
                case -4: {
                    int[] def = menuDefinitions[currentMenuIndex];
                    selectedCarIndex = def[9 + 2 * selectedMenuItem];
                    // The index is kept within the circuit's race list before the race is looked
                    // up.
                    if (gameMode == 1) {
                        if (currentRaceIndex > championshipRaces[currentCircuit].length - 1) {
                            currentRaceIndex = championshipRaces[currentCircuit].length - 1;
                        }

                        currentRace = championshipRaces[currentCircuit][currentRaceIndex];
                        setScreen(88);
                        break;
                    }

                    switch (circuitGroup) {
                        case 0:
                            setScreen(54);
                            break;
                        case 1:
                            setScreen(55);
                            break;
                        case 2:
                            setScreen(56);
                            break;
                        default:
                            this.restoreState();
                            break;
                    }
                    break;
                }
                // Race pick: in gameMode 2 a locked race cannot start; in other modes it always
                // starts.
                case -2: {
                    int[] def = menuDefinitions[currentMenuIndex];
                    currentRace = def[9 + 2 * selectedMenuItem];
                    if (gameMode == 2) {
                        if (!raceLocked[currentRace]) {
                            totalLaps = 1;
                            setScreen(4);
                        }
                        break;
                    }

                    totalLaps = 1;
                    setScreen(4);
                    break;
                }
                default:
                    break;
            }
        }

        // Any action redraws the menu on the next frame.
        redrawFlag = true;
    }

    /**
     * Runs every menu frame: scrolls text, moves the selection with one pending key press, fires
     * actions, and checks the main menu key sequence.
     */
    private void updateInput() {
        // The credits move 4 pixels up per frame and start again from the bottom after passing
        // -230.
        if (autoScroll) {
            menuScrollY -= 4;
            if (menuScrollY < -230) {
                menuScrollY = screenHeight;
            }

            redrawFlag = true;
        }

        // Up and down scroll paged text by 16, but only in a direction drawPagedText found more
        // text.
        if (scrollable) {
            if ((keyMask & 2) == 2 && canScrollDown) {
                menuOffsetY -= 16;
                redrawFlag = true;
            }

            if ((keyMask & 1) == 1 && canScrollUp) {
                menuOffsetY += 16;
                redrawFlag = true;
            }
        }

        int[] def = menuDefinitions[currentMenuIndex];
        int up = 1;
        int down = 2;
        int page = this.getPage();
        // Pages with one centred item use the left and right bits (4 and 8) instead of up and
        // down.
        switch (page) {
            case 53:
            case 54:
            case 55:
            case 56:
            case 80:
                up = 4;
                down = 8;
                break;
            default:
                break;
        }

        // Only one key press is handled per press; keyPressPending is cleared below.
        if (keyPressPending == 1) {
            if ((keyMask & up) == up) {
                if (selectedMenuItem != 0) {
                    selectedMenuItem--;
                }
            } else if ((keyMask & down) == down) {
                if (selectedMenuItem < menuDefinitions[currentMenuIndex][7] - 1) {
                    ++selectedMenuItem;
                }
            } else if ((keyMask & 0x10) == 16) {
                if (def[7] != 0) {
                    this.handleAction(def[10 + selectedMenuItem * 2]);
                } else if (def[2] != 0) {
                    if (def[3] != 0) {
                        this.handleAction(def[3]);
                    } else {
                        this.handleAction(def[10 + selectedMenuItem * 2]);
                    }
                }
            } else if ((keyMask & 0x100) == 256) {
                if (def[2] != 0) {
                    if (def[3] != 0) {
                        this.handleAction(def[3]);
                    } else {
                        this.handleAction(def[10 + selectedMenuItem * 2]);
                    }
                }
            } else if ((keyMask & 0x200) == 512 && def[4] != 0) {
                if (def[5] != 0) {
                    this.handleAction(def[5]);
                } else {
                    this.restoreState();
                }
            }

            redrawFlag = true;
            keyPressPending = 0;
        }

        // key sequence on the main menu that unlocks everything
        if (!cheatEnabled) {
            if (lastKeyCode != 0 && page == 51) {
                // Each matching key advances the sequence; any other key starts it over.
                if (secretCodeKeys[secretCodeIndex] == lastKeyCode) {
                    ++secretCodeIndex;
                    if (secretCodeIndex > secretCodeKeys.length - 1) {
                        secretCodeIndex = 0;
                        cheatEnabled = true;

                        for (int index = 0; index < raceLocked.length; ++index) {
                            raceLocked[index] = false;
                        }

                        for (int index = 0; index < circuitLocked.length; ++index) {
                            circuitLocked[index] = false;
                        }
                    }

                    secretCodeTime = System.currentTimeMillis();
                } else {
                    secretCodeIndex = 0;
                }

                // Each key code is looked at only once.
                lastKeyCode = 0;
            }

            // A half-typed sequence is dropped after 3 s without a matching key.
            if (System.currentTimeMillis() - secretCodeTime > 3000L && page == 51 && secretCodeIndex != 0) {
                secretCodeIndex = 0;
            }
        }
    }

    /**
     * Switches page and menu row, and resets the selection and the text scroll.
     */
    private void setScreen(int page) {
        pageNumber = page;
        this.selectMenu((byte) page);
        // The main menu preselects the item of the current mode: item 1 for championship and item
        // 2 for free races.
        if (page == 51) {
            if (gameMode == 1) {
                selectedMenuItem = 1;
            } else if (gameMode == 2) {
                selectedMenuItem = 2;
            }
        } else {
            selectedMenuItem = 0;
        }

        menuOffsetY = 0;
        redrawFlag = true;
    }

    /**
     * Two collection requests and a 500 ms pause on the calling thread, used between heavy loading
     * steps.
     */
    public final void sleepForGc() {
        try {
            System.gc();
            System.gc();
            Thread.sleep(500L);
        } catch (Exception _ex) {
        }
    }

    /**
     * Replaces the first '#' with first and the next with second; -1 means no value, and any
     * further '#' is dropped. Example: "Stage # of #" with 2 and 5 gives "Stage 2 of 5".
     */
    private static final String formatText(String text, int first, int second) {
        String result = "";

        for (int index = 0; index < text.length(); ++index) {
            if (text.charAt(index) == '#') {
                if (first != -1) {
                    result = result + first;
                    first = -1;
                } else if (second != -1) {
                    result = result + second;
                    second = -1;
                }
            } else {
                result = result + text.charAt(index);
            }
        }

        return result;
    }

    /**
     * The settings record is three bytes: language index, musicOn and autoAccelerate. An index
     * past the last language falls back to 0. A missing record keeps the defaults.
     */
    public static final void loadSettings() {
        // Stays null when the store is empty or cannot be opened, which keeps the defaults.
        byte[] settings = null;

        try {
            RecordStore store = RecordStore.openRecordStore("toca3s", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Only the first record is read.
            if (enumeration.numRecords() > 0) {
                settings = store.getRecord(enumeration.nextRecordId());
            }

            store.closeRecordStore();
        } catch (Exception _ex) {
        }

        try {
            if (settings == null) {
                return;
            }

            languageIndex = settings[0];
            musicOn = settings[1];
            autoAccelerate = settings[2];
            // A negative index is not checked here.
            if (languageIndex > languageNames.length - 1) {
                languageIndex = 0;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Replaces the settings store with one three-byte record: language, music and auto-accelerate.
     * Failures are ignored.
     */
    public static final void saveSettings() {
        try {
            // Deleting first leaves exactly one record after the add below.
            RecordStore.deleteRecordStore("toca3s");
        } catch (RecordStoreNotFoundException _ex) {
        } catch (RecordStoreException _ex) {
        }

        try {
            byte[] settings = new byte[3];
            settings[0] = languageIndex;
            settings[1] = musicOn;
            settings[2] = autoAccelerate;

            RecordStore store;
            (store = RecordStore.openRecordStore("toca3s", true)).addRecord(settings, 0, settings.length);
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Reads the saved progress record and applies it in the order saveGame writes. With
     * skipIfExists true and a record present, nothing is applied.
     */
    public static final void loadGame(boolean skipIfExists) {
        byte[] data = null;
        try {
            RecordStore store;
            RecordEnumeration enumeration;
            if ((enumeration = (store = RecordStore.openRecordStore("toca3g", true)).enumerateRecords(null, null, false)).numRecords() > 0) {
                data = store.getRecord(enumeration.nextRecordId());
            }

            store.closeRecordStore();
            // This check runs after reading, so true only matters when a record exists.
            if (skipIfExists && data != null) {
                return;
            }
        } catch (Exception _ex) {
        }

        try {
            if (data == null) {
                return;
            }

            String saveString = new String(data, 0, data.length);
            int count = 0;

            // Counts commas to size the values array; every number must end with a comma, and text
            // after the last comma is ignored.
            for (int index = 0; index < saveString.length(); ++index) {
                if (saveString.charAt(index) == ',') {
                    ++count;
                }
            }

            int[] values = new int[count];
            int start = 0;
            int valueIndex = 0;

            for (int index = 0; index < saveString.length(); ++index) {
                if (saveString.charAt(index) == ',') {
                    // A bad number throws and leaves all fields unchanged, since parsing happens
                    // before any field is set.
                    values[valueIndex] = Integer.parseInt(saveString.substring(start, index));
                    start = index + 1;
                    ++valueIndex;
                }
            }

            // pos counts values used; the first two are read by fixed index. A record shorter than
            // expected throws part way and keeps the fields set so far.
            int pos = 0;
            pos++;
            circuitStage = values[0];
            pos++;
            selectedCircuit = values[1];

            for (int circuit = 0; circuit < raceRecords.length; ++circuit) {
                for (int race = 0; race < raceRecords[circuit].length; ++race) {
                    raceRecords[circuit][race] = values[pos++];
                }
            }

            if (values[pos++] == 1) {
                careerStarted = true;
            } else {
                careerStarted = false;
            }

            currentCircuit = values[pos++];
            currentRaceIndex = values[pos++];

            for (int index = 0; index < circuitLocked.length; ++index) {
                if (values[pos++] == 1) {
                    circuitLocked[index] = true;
                } else {
                    circuitLocked[index] = false;
                }
            }

            for (int index = 0; index < circuitScores.length; ++index) {
                circuitScores[index] = values[pos++];
            }

            for (int index = 0; index < circuitCleared.length; ++index) {
                if (values[pos++] == 1) {
                    circuitCleared[index] = true;
                } else {
                    circuitCleared[index] = false;
                }
            }

            // The standings order is rebuilt from the loaded scores instead of being stored.
            for (int index = 0; index < 8; ++index) {
                scoreRanking[index] = index;
            }

            for (int pass = 0; pass < 8; ++pass) {
                for (int index = 0; index < 7; ++index) {
                    if (circuitScores[scoreRanking[index]] < circuitScores[scoreRanking[index + 1]]) {
                        int temp = scoreRanking[index];
                        scoreRanking[index] = scoreRanking[index + 1];
                        scoreRanking[index + 1] = temp;
                    }
                }
            }

            for (int index = 0; index < raceLocked.length; ++index) {
                if (values[pos++] == 1) {
                    raceLocked[index] = true;
                } else {
                    raceLocked[index] = false;
                }
            }

            if (values[pos++] == 1) {
                RaceCanvas.championshipInProgress = true;
            } else {
                RaceCanvas.championshipInProgress = false;
            }

            // The last value is read without moving pos.
            RaceCanvas.selectedCarIndex = values[pos];
        } catch (Exception _ex) {
        }
    }

    /**
     * The save is one record of comma-terminated decimal numbers in this order: circuitStage,
     * selectedCircuit, every raceRecords slot (21 with the current raceDefinitions),
     * careerStarted, currentCircuit, currentRaceIndex, 3 circuitLocked flags, 8 circuitScores,
     * 3 circuitCleared flags, 27 raceLocked flags, championshipInProgress and selectedCarIndex.
     * That makes 69 numbers. loadGame reads the same order, so any change here needs the same
     * change there, and older records then load only partly. Nothing is written while cheatEnabled
     * is set, so progress opened by the key sequence is never stored.
     */
    public static final void saveGame() {
        if (cheatEnabled) {
            return;
        }

        try {
            // Deleting first leaves exactly one record after the add below.
            RecordStore.deleteRecordStore("toca3g");
        } catch (RecordStoreNotFoundException _ex) {
        } catch (RecordStoreException _ex) {
        }

        try {
            RecordStore store = RecordStore.openRecordStore("toca3g", true);
            String data = "" + circuitStage + ",";
            data = data + selectedCircuit + ",";

            for (int circuit = 0; circuit < raceRecords.length; ++circuit) {
                for (int race = 0; race < raceRecords[circuit].length; ++race) {
                    data = data + raceRecords[circuit][race] + ",";
                }
            }

            if (careerStarted) {
                data = data + "1,";
            } else {
                data = data + "0,";
            }

            data = data + currentCircuit + ",";
            data = data + currentRaceIndex + ",";

            for (int index = 0; index < circuitLocked.length; ++index) {
                if (circuitLocked[index]) {
                    data = data + "1,";
                } else {
                    data = data + "0,";
                }
            }

            for (int index = 0; index < circuitScores.length; ++index) {
                data = data + circuitScores[index] + ",";
            }

            for (int index = 0; index < circuitCleared.length; ++index) {
                if (circuitCleared[index]) {
                    data = data + "1,";
                } else {
                    data = data + "0,";
                }
            }

            for (int index = 0; index < raceLocked.length; ++index) {
                if (raceLocked[index]) {
                    data = data + "1,";
                } else {
                    data = data + "0,";
                }
            }

            if (championshipInProgress) {
                data = data + "1,";
            } else {
                data = data + "0,";
            }

            data = data + selectedCarIndex + ",";
            // Only digits, minus signs and commas are written, so the encoding does not change the
            // bytes.
            byte[] bytes = data.getBytes();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception _ex) {
            return;
        }
    }
}
