/*
 * Holds the game's shared state as static fields and loads the common data. ensureInit reaches
 * loadData only on its first call, and loadData itself returns early once dataLoaded is set.
 * loadData reads the common data resource into GameCanvas.primaryBuffer, rescales eight values in
 * each of 33 entries in place by a per-type ratio and offset, and then sets up the tables,
 * counters and arrays the rest of the game indexes.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Image;

public class GameState {
    public static final String dataFileName = "sphinx.dat";

    private static boolean dataLoaded;
    private static boolean initDone;

    public static int frameStep = 1;
    public static int level = 1;
    public static int score;

    public static boolean soundOff;
    public static boolean muted;

    public static LevelScreen currentScreen = null;
    public static Hud hud = null;

    public static boolean hasSavedGame;
    public static int selectedIndex;
    public static int playerCount = 0;
    public static int maxTime = 0;
    public static int cursor = 0;
    /**
     * Computed once at class load from playerCount, which is 0 then, giving (2 + 0) * 3 = 6; later
     * changes to playerCount do not update it.
     */
    public static int lives = (2 + playerCount) * 3;
    public static int[] levelPos = new int[2];
    public static int currentRow = 0;
    public static int[] gameStats = new int[3];

    public static byte[] dataBuffer = new byte[8];
    public static byte[] tempBuffer = new byte[8];

    public static boolean dirty;
    public static boolean busy;

    public static boolean vibrate;
    public static boolean fullscreen;

    public static int[][] tileGrid;

    public static final int COMMON_DATA_SIZE = 1772;
    public static final int[] counters = new int[3];
    public static Image[][] frameSets;
    public static Image[] sprites;
    public static Image logo;
    public static Image background;
    public static Image cursorImage;
    public static String menuRoot = "/menu";
    /**
     * Starts equal to menuRoot.
     */
    public static String menuPath = menuRoot;
    public static boolean visible = true;
    public static Sound music = null;
    public static final byte[] tableData = new byte[] {
                    2, 74, 58, 64, 4, 0, -121, 26, 69, 4, 24, 86, 37, -110, 101, -122, 26, 66,
                    5, 80, 89, 36, 24, 69, 4, 24, 86, 37, -112, 65, -122, 98, 66, -122, 16, 65,
                    -123, 98, 81, 36, 24, -125, -119, 73, 38, 19, 73, 118, 22, 65, 52, -112, 98, 14,
                    37, 36, -94, 77, -92, 32, 93, -92, 32, 89, -92, 32, 77, 4, -110, 65, -120, 56,
                    -108, -110, 97, 52, -107, -119, 100, 24, 65, -110, 28, 65, 6, 40, -108, 8, 64, -102,
                    8, 48, -85, 11, 32, -125, 12, 64, -124, 12, -92, 0
    };

    public static int[][] messageLineOffsets;
    public static int[] messageLines;

    public static int[][] typeRows;
    public static int continues = 3;
    public static int[][] cursorIndex;
    public static int[][] entries;
    public static int[] counts;
    public static int offset;

    public static int[] blocks;
    public static int frameIndex = 0;
    public static int animSpeed = 32;
    public static void ensureInit()
    {
        if(!initDone)
        {
            // Set before loading, so only the first call reaches loadData.
            initDone = true;
            loadData();
        }

    }
    public static void loadData() {
        if (dataLoaded)
            return;

        int count = 0;

        // Requests a buffer of COMMON_DATA_SIZE bytes for the common data, which the loop below
        // reads and rewrites in place.
        GameCanvas.allocateBuffer(1, COMMON_DATA_SIZE);
        BitmapFont.loadResource("/data-common.bin", GameCanvas.primaryBuffer, true);

        // Rescale eight values of each entry, depending on its type byte.
        count = 0x21;
        // 0x21 is 33 entries; their start positions come from a table of two-byte values at 0x74,
        // each taken relative to 0x2f8.
        for (int i = 0; i < count; i++) {
            int offset = 0x2f8 + BitmapFont.readShort(GameCanvas.primaryBuffer, 0x74 + i * 2);

            for (int k = 0; k < 8; k++) {
                // The defaults a = 1, b = 2, c = 0 halve each value, so an entry whose type has no
                // case is halved, and type 0x07 is halved before its offset.
                int a = 1;
                int b = 2;
                int c = 0;

                // The type byte sits right after the eight values at offset + 8, so the loop never
                // rewrites it and every pass over k sees the same type; even and odd k get
                // different factors or offsets.
                switch (GameCanvas.primaryBuffer[offset + 8]) {
                    case 0x06:
                        a = 3;
                        b = 2;

                        if (k % 2 == 0)
                            c = -8;
                        else
                            c = -40;
                        break;

                    case 0x07:
                        if (k % 2 == 0)
                            c = -4;
                        break;

                    case 0x10:
                        a = 2;
                        b = 3;

                        if (k % 2 == 0)
                            c = -6;
                        else
                            c = -10;
                        break;

                    // Types 0x11 and 0x12 scale the same way, by 3/5 for even k and 4/5 for odd k.
                    case 0x11:
                        if (k % 2 == 0) {
                            a = 3;
                            b = 5;
                        } else {
                            a = 4;
                            b = 5;
                        }
                        break;

                    case 0x12:
                        if (k % 2 == 0) {
                            a = 3;
                            b = 5;
                        } else {
                            a = 4;
                            b = 5;
                        }
                        break;

                    case 0x13:
                        if (k % 2 == 0) {
                            a = 36;
                            b = 55;
                        } else {
                            a = 3;
                            b = 4;
                        }
                        break;

                    case 0x14:
                        if (k % 2 == 0) {
                            a = 29;
                            b = 37;
                        } else {
                            a = 5;
                            b = 6;
                        }
                        break;

                    case 0x1e:
                        if (k % 2 == 0)
                            c = 6;
                        else
                            c = 10;

                        // After subtracting 6 the offset is 0 for even k and 4 for odd k, on top
                        // of the default halving.
                        c -= 6;
                        break;

                    case 0x1f:
                        a = 2;
                        b = 1;

                        if (k % 2 == 0)
                            c = -34;
                        else
                            c = -15;
                        break;

                    default:
                        break;
                }

                byte b2 = GameCanvas.primaryBuffer[offset + k];

                // The product is computed in int, the quotient truncates toward zero and is cut to
                // a byte, then c is added and the sum wraps to a byte again; e.g. type 0x06, even
                // k, value 40: 40 * 3 / 2 = 60, 60 - 8 = 52, and a default type with value -7
                // gives -7 / 2 = -3.
                b2 = (byte) ((byte) (b2 * a / b) + c);

                GameCanvas.primaryBuffer[offset + k] = b2;
            }
        }

        gameStats[0] = 0x14;
        gameStats[1] = 0x00;
        gameStats[2] = 0x00;

        // Only the first of the three frame sets is allocated here, with a single slot.
        GameState.frameSets = new Image[3][];
        GameState.frameSets[0] = new Image[1];

        // Room for 0x39 = 57 sprite images.
        GameState.sprites = new Image[0x39];

        // Runs only after the buffer has been loaded and rescaled.
        LevelScreen.loadTable();

        counters[0] = 3;
        counters[1] = 5;
        counters[2] = 11;

        messageLineOffsets = new int[9][30];
        messageLines = new int[9];

        offset = 10;

        // Both sizes follow from offset, here 20 - 10 = 10 rows.
        cursorIndex = new int[20 - offset][15];
        entries = new int[20 - offset][6];
        counts = new int[20 - offset];

        levelPos[0] = 0;
        levelPos[1] = 0;

        maxTime = 12;

        dataLoaded = true;

        // All twelve blocks start at 1.
        blocks = new int[12];
        for (int i = 0; i < 12; i++)
            blocks[i] = 1;
    }

}
