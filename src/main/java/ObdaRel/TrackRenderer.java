package ObdaRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The road of a race, drawn row by row below the horizon. Row d is horizonY + d on flat ground.
 * trackData holds the race: [0] the startGrid layout, [1] the groundData colour set, then one
 * segment per four values: length in 1500-unit sectors, curve, hill and scenery (0 none, 4 a
 * banner at its start, a wall state for walls on both sides). groundData holds [0] the length of
 * a colour band, then sets of six colours: grass, road and kerb, each light and dark. roadData
 * holds two values per row: the road's half width and the distance / 16 the row shows.
 */
public final class TrackRenderer {
    private static final int ROWS = 118;

    /**
     * Screen row of progress p, read as scaleTable[469 - p].
     */
    public static final int[] scaleTable = new int[470];

    public static final int[] curveOffsets = new int[ROWS];

    public static final int[] spriteOffsetY = new int[ROWS];

    public static final int[] heights = new int[ROWS];

    /**
     * [0] the left and [1] the right road edge per row, before the curve and camera shift.
     */
    public static final int[][] lanes = new int[2][ROWS];

    public static int cameraX;

    public static int horizonY;

    /**
     * Objects placed by resetRace, triples of state, distance / 16 and lane. -84 puts the lap line
     * at distance 0, just ahead of the grid.
     */
    public static final int[][] startGrid = new int[][]{{2, -84, 0}, {2, -84, 0, 4, -20, 0}, {2, -84, 0, 4, -40, 0, 4, 10, 0}};

    public int[] trackData;
    public int[] groundData;
    public int[] roadData;
    public final Image[] backdropImages = new Image[4];
    public final Image[] sideImages = new Image[4];

    public int drift, driftScale, steerDir, lapSectors, minVisibleY, heightOffset, hudOffset;

    public final int[] gridLayout = new int[1];

    private final int[] rowDistance = new int[ROWS];
    private final int[] rowY = new int[ROWS];

    // Player distance where the current lap's track starts, and where the next scenery goes.
    private int lapOrigin, spawnAt, position;

    // How far into its segment the distance last given to segmentAt lies.
    private int segmentOffset;

    public final void clear() {
        trackData = null;
        groundData = null;
        horizonY = 90;
        cameraX = -100;
        drift = 0;
        driftScale = 0;
        steerDir = 0;
        lapSectors = 0;
        minVisibleY = 0;
        heightOffset = 0;
        hudOffset = 0;
        gridLayout[0] = 0;
    }

    /**
     * Builds the row tables from roadData and reads the race's layout and lap length.
     */
    public final void setup(RaceCanvas canvas) {
        for (int row = 0; row < ROWS; ++row) {
            rowDistance[row] = roadData[2 * row + 1];
            lanes[0][row] = 175 - roadData[2 * row];
            lanes[1][row] = 175 + roadData[2 * row];
        }

        for (int index = 0; index < scaleTable.length; ++index) {
            int row = ROWS - 1;
            while (row > 0 && rowDistance[row] < 469 - index) {
                --row;
            }

            scaleTable[index] = row;
        }

        gridLayout[0] = trackData[0];
        lapSectors = 0;
        for (int seg = 2; seg < trackData.length; seg += 4) {
            lapSectors += trackData[seg];
        }

        drift = 0;
        steerDir = 0;
    }

    /**
     * The lap starts where the player stands on the grid.
     */
    public final void loadTrack() {
        lapOrigin = RaceCanvas.carDistances[0];
        spawnAt = lapOrigin + 1600;
    }

    /**
     * The lap wraps: the track starts again under the player, with the lap line ahead.
     */
    public final void reset(RaceCanvas canvas) {
        lapOrigin = RaceCanvas.carDistances[0];
        canvas.addObstacle(2, lapOrigin + 1336, 0);
    }

    private int segmentAt(int distance) {
        distance %= lapSectors * 1500;
        int seg = 2;
        while (seg + 4 < trackData.length && distance >= trackData[seg] * 1500) {
            distance -= trackData[seg] * 1500;
            seg += 4;
        }

        segmentOffset = distance;
        return seg;
    }

    public final void prepare(RaceCanvas canvas) {
        position = RaceCanvas.carDistances[0] - lapOrigin;

        // Scenery every 1600 units (one wall quad) up to the far end of the view.
        while (spawnAt < RaceCanvas.carDistances[0] + 4800) {
            int seg = segmentAt(spawnAt - lapOrigin);
            int scenery = trackData[seg + 3];
            if (scenery == 4) {
                if (segmentAt(spawnAt - lapOrigin - 1600) != seg) {
                    canvas.addObstacle(4, spawnAt, 0);
                }
            } else if (scenery != 0) {
                canvas.addObstacle(scenery, spawnAt, -360);
                canvas.addObstacle(scenery, spawnAt, 360);
            }

            spawnAt += 1600;
        }

        // The curve under the car pushes it outwards, building up over the first sector.
        int seg = segmentAt(position);
        drift = -3 * trackData[seg + 1];
        driftScale = segmentOffset * 110 / 1500;
        if (driftScale > 110) {
            driftScale = 110;
        }

        steerDir = 0;
        int ahead = trackData[segmentAt(position + 3200) + 1];
        if (drift == 0 && ahead != 0) {
            steerDir = ahead < 0 ? -1 : 1;
        }

        // Curve and hill are bends of the road relative to the car, summed per 16 units ahead and
        // put in perspective for each row.
        int dx = 0, x = 0, dy = 0, y = 0, step = 0;
        for (int row = ROWS - 1; row >= 0; --row) {
            int distance = rowDistance[row];
            while (step < distance) {
                int at = segmentAt(position + (step << 4));
                dx += trackData[at + 1];
                x += dx;
                dy += trackData[at + 2];
                y += dy;
                ++step;
            }

            int depth = distance < 0 ? 92 : distance + 92;
            curveOffsets[row] = x * 84 / depth / 1000;
            heights[row] = -y * 84 / depth / 1000;
            spriteOffsetY[row] = heights[row];
        }
    }

    public final void render(Graphics g, RaceCanvas canvas) {
        int width = canvas.getScreenWidth();
        int top = canvas.getScreenHeight();
        int set = 1 + 6 * trackData[1];
        int band = groundData[0];
        g.setColor(groundData[set + 1]);
        g.fillRect(0, horizonY, width, top - horizonY);

        // Far scenery along the horizon, moving with the road.
        int far = cameraX + curveOffsets[0];
        for (int tile = 0; tile < 10; ++tile) {
            Image image = backdropImages[tile & 3];
            if (image != null) {
                int tileX = ((far + tile * 40) % 400 + 400) % 400 - 134;
                g.drawImage(image, tileX, horizonY + heights[0], Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Near rows first; a row that does not rise above the last one is behind a crest.
        minVisibleY = 0;
        for (int row = ROWS - 1; row >= 0; --row) {
            int y = horizonY + row + heights[row];
            rowY[row] = -1;
            if (y >= top) {
                if (top < canvas.getScreenHeight() && minVisibleY == 0) {
                    minVisibleY = row + 1;
                }
                continue;
            }

            int shade = ((position + (rowDistance[row] << 4)) / band) & 1;
            int centre = 175 + cameraX + curveOffsets[row];
            int half = 175 - lanes[0][row];
            int kerb = (half >> 4) + 1;
            g.setColor(groundData[set + shade]);
            g.fillRect(0, y, width, top - y);
            g.setColor(groundData[set + 4 + shade]);
            g.fillRect(centre - half - kerb, y, (half + kerb) << 1, top - y);
            g.setColor(groundData[set + 2 + shade]);
            g.fillRect(centre - half, y, half << 1, top - y);
            if (shade == 0) {
                g.setColor(groundData[set + 4]);
                g.fillRect(centre - (half >> 5) - 1, y, (half >> 4) + 2, top - y);
            }

            rowY[row] = y;
            top = y;
        }

        // Roadside posts where a colour band starts, far ones first.
        for (int row = 8; row < ROWS; ++row) {
            if (rowY[row] >= 0 && ((position + (rowDistance[row] << 4)) / band & 7) == 0
                    && ((position + (rowDistance[row - 1] << 4)) / band & 7) != 0) {
                Image image = sideImages[row & 3];
                if (image != null) {
                    int centre = 175 + cameraX + curveOffsets[row];
                    int half = 175 - lanes[0][row] + (row >> 2);
                    g.drawImage(image, centre - half, rowY[row], Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(image, centre + half, rowY[row], Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }
}
