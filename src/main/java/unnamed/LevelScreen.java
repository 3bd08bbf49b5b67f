/*
 * Runs one room of the game. selectRoom reads a room header from the level table in
 * GameCanvas.primaryBuffer, then loadLevel builds the tile map, actors and exits from the room's
 * resource files, then initLevel wraps the room's texts and applies per-level setup; each step
 * reads fields the one before it set. Key presses arrive through move and setKeyState, which only
 * set flags, and isRunning consumes them once per frame, dispatching on roomType to the action,
 * puzzle, boss or ending logic, while render draws the matching screen. Most state is static and
 * shared between these paths, and the paused, transitionActive, introShown, messageShown and
 * hintShown flags decide which path runs. Leaving through an exit stores a pending room code,
 * plays a closing wipe and then hands control to the Hud loader.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import fensaro.Sphinx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class LevelScreen implements InputListener {
    /**
     * Scratch buffer for readWord; each call clears it before copying, so it only ever holds the
     * most recent word.
     */
    private static StringBuffer textBuffer = new StringBuffer(50);
    /**
     * True while the player touches a typeId 10 actor in a puzzle room. It stops a switch from
     * toggling again every tick until contact ends, and it also holds back the level 9 switch
     * toggles.
     */
    public boolean onSwitch = false;
    /**
     * Slots that must be stepped on in this order on level 7. orderIndex counts the correct steps
     * so far and maxOrder is the sequence length, so orderIndex equal to maxOrder is the state
     * puzzleSolved checks for.
     */
    public byte[] keyOrder = {14, 10, 13, 11, 12};
    public int orderIndex;
    public int maxOrder = 5;
    /**
     * Boss actor, set by initBoss to the actor in slot 19. Its speed field serves as its health
     * and drives healthLevel and the boss bar.
     */
    public Walker focusActor = null;
    /**
     * Set once updateBoss has run initBoss. After that, render draws the boss layer and isFacing
     * uses the boss geometry for typeId 30.
     */
    public static boolean bossReady = false;
    /**
     * Phase 0 to 7 shared by two methods: bobBoss advances it, and drawBossShadow reads it so the
     * shadow shrinks while the boss rises and grows while it sinks.
     */
    public int shakeStep = 0;
    public int bubbleSize = 8;
    /**
     * Boss damage stage, set in hitActor from the boss speed: 0 up to 100, 1 at 66 or less, 2 at
     * 33 or less. updateBoss uses it to pick the keyFlag band and to reveal actors.
     */
    public int healthLevel = 0;
    /**
     * Counts the boss charge while bubbleState is 1. From 0 to 20 converging dots are drawn, at 21
     * the hit on the player is checked, it keeps counting to 30, and then both fields return to 0.
     */
    public int bubbleTimer = 0;
    /**
     * Ticks spent in actionState 3 after a boss hit. The player is pushed for 24 ticks and regains
     * control when this reaches 25.
     */
    public int recoilTimer = 0;
    public int bubbleState = 0;
    /**
     * Next boss flash frame to draw. -1 means no flash, and hitActor resets it to 0 when the boss
     * is struck.
     */
    public int hitFlashFrame = 0;
    public boolean bossDefeated = false;
    /**
     * Falling-marker state for the boss room. markerX and markerY hold the world point recorded
     * when markerTimer reached 1, markerVisible is true while the timer is below 11, and the timer
     * wraps to 0 at 50.
     */
    public boolean markerVisible = false;
    public int markerX;
    public int markerY;
    public int markerTimer = 11;
    /**
     * Counts ticks of the fall in updateEnding. The player sinks from the fifth tick, and the game
     * ends at the eighth.
     */
    public int endingStep = 0;
    /**
     * flashCounter and flashOn pace drawDamageFlash: the border shows on every other frame for ten
     * frames.
     */
    public static int flashCounter = 0;
    public static boolean flashOn = false;
    /**
     * Zero-terminated text for drawAmmo: a prefix byte, two ASCII digits and a terminating 0.
     */
    private byte[] ammoText = new byte[4];
    /**
     * First line of the paged text now on screen. The intro, message and hint screens share it, so
     * each resets it to 0 when it opens or closes.
     */
    public static int revealIndex = 0;
    /**
     * Set by drawHint when some hint line did not fit, so the more label stays on the soft key.
     */
    public static boolean moreText = false;
    /**
     * Last direction passed to move. The release branch of setKeyState and updatePuzzle check
     * whether either part is nonzero.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Frame counters modulo GameState.frameStep and GameState.maxTime. Player steps in action
     * rooms wait for tickA to be 0, and enemy and boss steps wait for tickB to be 0.
     */
    public static int tickA;
    public static int tickB;
    /**
     * Scene that holds the tile grid and each actor sprite at the actor's index; loadLevel
     * rebuilds it for every room.
     */
    public static Scene viewport;
    public static TileMap tileGrid;
    /**
     * transitionActive blocks input and the per-frame update while a wipe, the end of a hint or
     * game over is in progress. wipeDone selects the closing wipe (true) or the opening wipe
     * (false) in render.
     */
    public static boolean transitionActive = true;
    public static boolean wipeDone = false;
    /**
     * Percent added or removed per frame by the wipes; a closing wipe ends at 50 percent.
     */
    public static int wipeSpeed = 20;
    public static int wipeProgress = 0;
    /**
     * Room code to load when the closing wipe ends. -1 means the wipe only covers the screen, as
     * it does after gameOver.
     */
    public static int pendingCode = -1;
    /**
     * GameState.continues when the room loaded. drawGameOver uses it to choose between the final
     * game over text and the continue prompt.
     */
    public static int startContinues = -1;
    /**
     * HUD sprites shared by all rooms, created once by loadSprites: the lives icon, a weapon strip
     * with one frame per weapon row, and a pickup strip.
     */
    public static AnimatedSprite livesSprite;
    public static AnimatedSprite weaponSprite;
    public static Image gemImage;
    public static Image[] iconImages;
    public static Image[] effectImages;
    public static int levelIndex;
    /**
     * Offsets of soft key texts in GameCanvas.secondaryBuffer. topTextId and bottomTextId are the
     * labels drawSoftKeys shows now; 0 in either hides that key and makes setKeyState ignore its
     * press.
     */
    private static int topTextId = 0;
    private static int bottomTextId = 0;
    private static int pauseRightLabel = 0;
    private static int mainRightLabel = 0;
    private static int mainLeftLabel = 0;
    private static int pauseLeftLabel = 0;
    private static int spareLabel = 0;
    private static int moreLabel = 0;
    private static int gameOverRightLabel = 0;
    private static int gameOverLeftLabel = 0;
    /**
     * paused opens the pause screen, and optionsShown, confirmShown and helpShown are its
     * sub-screens. A back press closes any open sub-screen before it ends the pause itself.
     */
    public static boolean paused;
    public static boolean optionsShown;
    public static boolean confirmShown;
    public static boolean helpShown;
    /**
     * Selected pause menu row. In setKeyState, 0 resumes, 1 opens helpShown, 2 opens optionsShown
     * and 3 opens confirmShown.
     */
    private static int menuIndex = 0;
    private static int pauseTitleText;
    /**
     * Text offsets of the pause menu rows that render draws; loadLabels fills the first four.
     */
    public static int[] textIds = new int[5];
    public static Walker portalActor = null;
    public static int stripeOffset = 0;
    public static boolean stripeOn = false;
    public static int stripeBase = 0;
    public static int stripeFlip = 0;
    /**
     * Which wrapped GameState message (5 to 8) drawMessage shows while messageShown is true;
     * collectItem opens these messages.
     */
    private static int messageIndex;
    private static boolean messageShown;
    public static AnimatedSprite pickupSprite;
    /**
     * Index of this level's hint text, set by loadHint. GameState.counts and GameState.cursorIndex
     * are read at this index minus GameState.offset.
     */
    private static int hintTextIndex = 0;
    public static boolean hintShown = false;
    /**
     * Milliseconds left on the hint screen; drawHint counts it down.
     */
    public static int hintTimer = 0;
    /**
     * Maximum value of the bar drawBar last drew; drawBar sets it before dividing by it.
     */
    private static int barMax = 0;
    /**
     * Set by readWord when a word ended at a newline or at the terminator. wrapText reads and
     * clears them after each word, so no other readWord call may come between the two.
     */
    private static boolean lineBreakFound = false;
    private static boolean textEndFound = false;
    /**
     * Every actor of the room, indexed as in the object file. Contact results elsewhere are these
     * indexes plus one, so that 0 can mean no contact.
     */
    public static Walker[] actors;
    public static int actorCount;
    /**
     * Actor that input moves and that collisions are checked for; loadLevel sets it, and
     * followedActor, to the player.
     */
    public static Walker targetWalker;
    public static Walker altPlayerActor;
    public static Walker playerActor;
    /**
     * Index of the last kind 0 actor seen while loading; findTarget skips it.
     */
    private static int playerIndex;
    /**
     * Player action: 0 free, 1 melee swing, 2 shot, 3 boss recoil, 4 pushed back in a puzzle room.
     * updateAction advances the timers, and the room updates act on the state.
     */
    public static int actionState;
    /**
     * actionStep counts melee ticks, shotStep counts shot ticks, and actionTimer counts push-back
     * ticks.
     */
    private static int actionStep;
    private static int shotStep;
    public static int actionTimer;
    /**
     * Index into GameState.levelPos for the gem counter: 0 in action rooms and 1 in puzzle rooms.
     * The debug key and the cheat only work while it is 0.
     */
    private static int gemSlot;
    /**
     * Set by hurtPlayer; drawDamageFlash clears it after ten frames.
     */
    public static boolean damageFlash;
    /**
     * Game over. While it is set, presses go only to onGameOverKey and moves are ignored.
     */
    public static boolean deadEnd;
    private static int frameCounter = 0;
    /**
     * Game over texts read by loadLabels and drawn by drawGameOver.
     */
    private static int[] gameOverTextIds = new int[4];
    /**
     * Actor that isRunning updates and render renders every frame, even while other updates are
     * held.
     */
    public static Walker followedActor;
    /**
     * Facing as a diagonal pair, each part -1 or 1, set from the last move by setDirection.
     * Swings, aiming and the shot line use it.
     */
    public static int dirX;
    public static int dirY;
    /**
     * Flags from the last getBlockFlags call, reduced to bits 2, 4 and 8, which the code treats as
     * solid.
     */
    private int blockedFlags;
    /**
     * Actor index plus one of the last contact found, or 0. isRunning reads it after the room
     * update to detect exits.
     */
    private int contactIndex;
    /**
     * Index of the aimed enemy from findTarget, or -1.
     */
    private static int aimIndex;
    /**
     * Slot arrays that loadLevel recreates and fills with -1 on each load.
     */
    public static int[] inventorySlots;
    public static int inventoryCount;
    public static int[] questSlots;
    public static int questCount;
    /**
     * Riding state: carryIndex is the platform being ridden, and carryDx and carryDy are the
     * player's offset from it. The offset is reapplied each tick so the player moves with the
     * platform.
     */
    private boolean onPlatform;
    private int carryDx;
    private int carryDy;
    private int carryIndex;
    /**
     * Puzzle room data: puzzleActors lists the actor indexes read from the puzzle file,
     * puzzleCount is their number, and puzzleValue is the header value.
     */
    public static int puzzleCount;
    public static int puzzleValue;
    public static int[] puzzleActors;
    /**
     * One-element holder for the value the player carries in a puzzle room (0 for none, or 1 or
     * 2); it is copied into the player's status every tick.
     */
    public static int[] carriedColor;
    private boolean quitRequested;
    private boolean moving;
    private boolean attackPressed;
    private boolean shootPressed;
    private boolean falling;
    /**
     * Set once the level 2 power-up has dropped, so no later enemy drops it.
     */
    public boolean powerupGiven = false;
    private static boolean resetFlag;
    /**
     * Hit effect state: hitIndex is the actor struck, hitPoint its centre at that moment, hitDirX
     * and hitDirY the direction, hitTimer the age in tickB cycles, and hitByShot 1 for shot hits.
     * The effect clears once hitTimer reaches 4.
     */
    private int hitIndex;
    private static int[] hitPoint = new int[2];
    private int hitDirX;
    private int hitDirY;
    private int hitTimer;
    private int hitByShot;
    /**
     * True while the attack key is held; it keeps the swing waiting at step 4.
     */
    private boolean attackHeld;
    /**
     * Room kind from the header: 0 action, 1 puzzle, 3 ending. The fall code switches it to 3.
     */
    public static int roomType;
    /**
     * exitActors holds the actor indexes of the room's exits in order, and exitTargets holds the
     * room code each one leads to. A target of -2 is never taken.
     */
    private static int exitCount;
    public static int[] exitActors;
    private static int[] exitTargets;
    /**
     * Resource numbers from the room header that name the tile, object and puzzle files.
     */
    private static int tileSetId;
    private static int objectSetId;
    private static int puzzleSetId;
    public static int levelId;
    /**
     * Intro state: introShown is true while the level intro is on screen, introIndex is the
     * message it shows, and introTextOffset is the message's start in secondaryBuffer.
     */
    private boolean introShown = false;
    private int introTextOffset = 0;
    private int introIndex = 0;
    /**
     * Text box for wrapping, as left, top, right, bottom; the wrap width is right minus left.
     */
    private int[] textArea = new int[4];
    private int introScroll = 0;
    private int introDelay = 0;
    private boolean introSkipped = false;
    /**
     * debugShown toggles drawDebug, and cheatToggle alternates the kill-all cheat.
     */
    private boolean debugShown = false;
    private boolean cheatToggle = false;
    /**
     * Values shown only by drawDebug, copied from the room header by selectRoom.
     */
    private static int levelNumber = 0;
    private static int roomNumber = 0;
    private static int trackId = 0;
    private static int objectId = 0;
    private static int puzzleId = 0;
    /**
     * Level 10 targets hit so far; the exits stay locked until it reaches 3.
     */
    public int killedTargets = 0;
    /**
     * 0 while loadLevel runs, and 1 once the actors and per-room state are set.
     */
    public static int loadState;
    /**
     * Set when pausing interrupts the playing warning sound, so that resuming restarts it.
     */
    public static boolean resumeMusic = false;
    public static Sound hurtSound = null;
    /**
     * Data for hurtSound, passed unchanged to the Sound constructor in createSounds; each of the
     * other three arrays feeds its own sound the same way.
     */
    public static byte[] hurtSoundData = {2, 74, 58, 64, 4, 0, 35, 28, 106, -123, -88, 106, -123, -88, 86, -124, 104,
            86, -124, 104, -125, -108, 49, 67, -108, 49, 67, -108, 49, 67, -108, 0};
    public static Sound enemyDeathSound = null;
    public static byte[] enemyDeathSoundData = {2, 74, 58, 64, 4, 0, 45, 28, -125, 84, 45, 67, 84, 45, 68, -110, -94,
            13, 81, 36, -88, -125, 84, 73, 90, 17, -95, 90, 17, -95, 90, 17, -95, 90, 0, 0};
    public static Sound fallSound = null;
    public static byte[] fallSoundData = {2, 74, 58, 64, 4, 0, 35, 28, 106, -123, -88, 106, -123, -88, 86, -124, 104,
            86, -124, 104, -125, -108, 49, 67, -108, 49, 67, -108, 49, 67, -108, 0};
    public static Sound warningSound = null;
    public static byte[] warningSoundData = {2, 74, 58, 64, 4, 0, 45, 28, -125, 84, 45, 67, 84, 45, 68, -110, -94, 13,
            81, 36, -88, -125, 84, 73, 90, 17, -95, 90, 17, -95, 90, 17, -95, 90, 0, 0};

    /**
     * Creates the four sounds. setPauseState and drawBar call warningSound.getState() with no null
     * check, so this must run before the room is paused or a bar is drawn.
     */
    public void createSounds() {
        hurtSound = new Sound(hurtSoundData, 1);
        enemyDeathSound = new Sound(enemyDeathSoundData, 1);
        fallSound = new Sound(fallSoundData, 1);
        warningSound = new Sound(warningSoundData, 1);
    }

    /**
     * Stops each of the four sounds; stopSound skips any that is null or not playing.
     */
    public static void stopAllSounds() {
        stopSound(hurtSound);
        stopSound(enemyDeathSound);
        stopSound(fallSound);
        stopSound(warningSound);
    }

    // Looks up the room in the level table and reads its header.
    public static void selectRoom(int roomId) {
        // entry walks a table of shorts at byte 216. Each short is an offset from byte 1173 to a
        // room record whose first byte is the room id. count ends as the 1-based position of the
        // matching room. The room id must be in the table, because nothing else ends the loop.
        int entry = 0;
        int offset = 0;
        int count = 0;
        int total = 0;
        int base;
        do {
            base = 1173 + BitmapFont.readShort(GameCanvas.primaryBuffer, 216 + entry++ * 2);
            levelId = GameCanvas.primaryBuffer[base + offset];
            count++;
        } while (roomId != levelId);
        // Turns that position into a level number by adding the per-level room counts in
        // GameState.blocks until they reach it. With blocks 3, 4, ... and count 5, level 0 gives a
        // total of 3 and level 1 gives 7, so levelNumber is 2. Setting level to 16 ends the loop.
        for (int level = 0; level < 16; level++) {
            total += GameState.blocks[level];
            if (total >= count) {
                levelNumber = level + 1;
                level = 16;
            }
        }
        roomNumber = roomInLevel() + 1;
        // Header layout after the id byte: byte 1 room type, 2 tile set, 3 object set, 4 puzzle
        // set, 5 target of the first exit, 6 exit count minus one, then the other exit targets
        // from byte 7.
        offset++;
        roomType = GameCanvas.primaryBuffer[base + offset++];
        tileSetId = GameCanvas.primaryBuffer[base + offset++];
        objectSetId = GameCanvas.primaryBuffer[base + offset++];
        puzzleSetId = GameCanvas.primaryBuffer[base + offset++];
        trackId = tileSetId;
        objectId = objectSetId;
        puzzleId = puzzleSetId;
        byte firstTarget = GameCanvas.primaryBuffer[base + offset++];
        // -2 in byte 5 marks the first room of a level, the same marker roomInLevel uses. Unless
        // the exit just taken was exit 0 (GameState.dirty), the eight saved entry slots are
        // cleared so the new level starts with no saved exits.
        if (!GameState.dirty && firstTarget == -2) {
            for (int i = 0; i < 8; i++) {
                GameState.dataBuffer[i] = -1;
            }
        }
        exitCount = GameCanvas.primaryBuffer[base + offset] + 1;
        // The exit arrays are reused when the count matches and reallocated otherwise, so
        // loadLevel can fill exitActors at this size.
        if (exitActors == null || exitActors.length != exitCount) {
            exitActors = new int[exitCount];
        }
        if (exitTargets == null || exitTargets.length != exitCount) {
            exitTargets = new int[exitCount];
        }
        // Exit 0 always leads to the target in byte 5; the loop reads the targets of the other
        // exits.
        exitTargets[0] = firstTarget;
        for (int i = 1; i < exitCount; i++) {
            exitTargets[i] = GameCanvas.primaryBuffer[base + offset + i];
        }
        // Odd room ids make exits 2 and 4 lead to the same target as exit 0, so an odd room's
        // header must list at least five exits.
        if (roomId % 2 == 1) {
            exitTargets[2] = firstTarget;
            exitTargets[4] = firstTarget;
        }
    }

    /**
     * Sets the gem icon on every call but builds each HUD sprite only the first time, since the
     * fields are static. Strip 52 is cut into 3 frames and strip 55 into 5, while image 49 is one
     * frame.
     */
    public void loadSprites() {
        gemImage = GameState.sprites[15];
        if (pickupSprite == null) {
            pickupSprite = new AnimatedSprite(GameState.sprites[52], GameState.sprites[52].getWidth() / 3,
                    GameState.sprites[52].getHeight(), 52);
        }
        if (weaponSprite == null) {
            weaponSprite = new AnimatedSprite(GameState.sprites[55], GameState.sprites[55].getWidth() / 5,
                    GameState.sprites[55].getHeight(), 55);
        }
        if (livesSprite == null) {
            livesSprite = new AnimatedSprite(GameState.sprites[49], GameState.sprites[49].getWidth(),
                    GameState.sprites[49].getHeight(), 49);
        }
    }

    /**
     * Linear search over 57 resource names. A table of shorts at byte 0 gives each name's offset
     * from byte 274, and byteLength gives its length. Each name is rebuilt byte by byte and
     * compared, and the method returns the index of the match or -1.
     */
    private static int findResourceIndex(String name) {
        for (int index = 0; index < 57; index++) {
            short nameOffset = BitmapFont.readShort(GameCanvas.primaryBuffer, 0 + index * 2);
            int length = BitmapFont.byteLength(GameCanvas.primaryBuffer, 274 + nameOffset);
            String candidate = "";
            for (int i = 0; i < length; i++) {
                candidate = new StringBuffer().append(candidate)
                        .append((char) GameCanvas.primaryBuffer[274 + nameOffset + i]).toString();
            }
            if (name.compareTo(candidate) == 0) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Needs selectRoom first for tileSetId, objectSetId, puzzleSetId, roomType, exitCount and the
     * exit arrays. It reads the tile map, then the object file, creates the actors and the scene,
     * resets the per-room state and places the player. A missing tile file returns early with
     * loadState still 0.
     */
    public void loadLevel() {
        try {
            loadState = 0;
            // File names are a letter plus two decimal digits, each made by adding 48 to the
            // digit: tileSetId 7 gives "/t07.bin". The id must be between 0 and 99 to produce two
            // digits.
            String tilePrefix = new StringBuffer().append("/t").append((char) (tileSetId / 10 + 48)).toString();
            String tileName = new StringBuffer().append(tilePrefix).append((char) (tileSetId % 10 + 48)).toString();
            String tilePath = new StringBuffer().append(tileName).append(".bin").toString();
            InputStream resourceAsStream = getClass().getResourceAsStream(tilePath);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            // The stream is wrapped before the null test; nothing reads from it on the early
            // return.
            if (resourceAsStream == null) {
                return;
            }
            // The file starts with three bytes whose sum is the number of shorts in a section
            // table. Only the first short, the map offset, is kept; the others are read just to
            // move past the table.
            int sectionCount = stream.readByte() + stream.readByte() + stream.readByte();
            short mapOffset = -1;
            for (int i = 0; i < sectionCount; i++) {
                short value = stream.readShort();
                if (i == 0) {
                    mapOffset = value;
                }
            }
            // The map offset counts from the end of that table and leads to the map's two size
            // bytes.
            stream.skipBytes(mapOffset);
            byte[] size = new byte[2];
            if (stream != null) {
                stream.read(size);
            }
            // The column and row counts are signed bytes, so each is at most 127.
            byte columns = size[0];
            byte rows = size[1];
            byte[] cells = new byte[columns * rows];
            // Unpacks columns times rows cells; the last argument, 7, is passed straight through
            // to readPacked.
            BitmapFont.readPacked(stream, cells, columns * rows, 7);
            stream.close();
            tileGrid = new TileMap(columns, rows, GameState.frameSets[0], 1, GameState.animSpeed,
                    GameState.animSpeed);
            tileGrid.setBaseIndex(16, 0);
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    // Cells are set by absolute value, so a negative cell selects the same tile as
                    // its positive value.
                    tileGrid.setTile(column, row, (byte) Math.abs(cells[row * columns + column]));
                }
            }
            // The tile grid goes into the scene before any actor; each actor's sprite is then
            // inserted at its own index.
            viewport = new Scene(200);
            viewport.buildGrid(GameState.animSpeed, GameState.animSpeed);
            viewport.add(tileGrid);
            String objectPrefix = new StringBuffer().append("/o").append((char) (objectSetId / 10 + 48)).toString();
            String objectName = new StringBuffer().append(objectPrefix).append((char) (objectSetId % 10 + 48))
                    .toString();
            String objectPath = new StringBuffer().append(objectName).append(".bin").toString();
            // Fixed 680-byte buffer: the whole object file must fit in it, and the same buffer is
            // reused for the puzzle file below.
            byte[] objectData = new byte[680];
            BitmapFont.loadResource(objectPath, objectData, false);
            // Header shorts, in order: type count, a value not read here, object count, then the
            // offsets of the name, placement and property tables.
            short typeCount = BitmapFont.readShort(objectData, 0);
            BitmapFont.readShort(objectData, 2);
            short objectCount = BitmapFont.readShort(objectData, 4);
            short nameTable = BitmapFont.readShort(objectData, 6);
            short placementTable = BitmapFont.readShort(objectData, 8);
            short propertyTable = BitmapFont.readShort(objectData, 10);
            int[] resourceIds = new int[typeCount];
            for (int i = 0; i < typeCount; i++) {
                // Each type name is found through the name table at its stored offset plus 8, then
                // mapped to a resource index by findResourceIndex, which gives -1 for a name not
                // in the resource table.
                int nameOffset = BitmapFont.readShort(objectData, nameTable + i * 2) + 8;
                int length = BitmapFont.byteLength(objectData, nameOffset);
                String name = "";
                for (int c = 0; c < length; c++) {
                    name = new StringBuffer().append(name).append((char) objectData[nameOffset + c]).toString();
                }
                resourceIds[i] = findResourceIndex(name);
            }
            actors = new Walker[objectCount];
            int platformCount = 0;
            int[] platforms = new int[50];
            // Actor i is loaded from record i and its sprite inserted at scene position i. Kind 1
            // actors are collected as platforms for setOccluders, up to 50 of them. Kind 0 is the
            // player; one with typeId 18 goes to altPlayerActor instead of playerActor, and
            // playerIndex keeps the last kind 0 actor seen.
            for (int i = 0; i < objectCount; i++) {
                actors[i] = new Walker();
                actors[i].load(i, objectData, nameTable, placementTable, propertyTable, resourceIds);
                viewport.insert(actors[i].currentSprite, i);
                if (actors[i].kind == 1) {
                    platforms[platformCount] = i;
                    platformCount++;
                } else if (actors[i].kind == 0) {
                    playerIndex = i;
                    if (actors[i].typeId == 18) {
                        altPlayerActor = actors[playerIndex];
                    } else {
                        playerActor = actors[playerIndex];
                    }
                }
            }
            // Actors of typeIds 26, 25, 39, 38 and 7 become exits in index order until exitCount
            // is reached; any further ones are not added.
            int exit = 0;
            for (int i = 0; i < objectCount; i++) {
                if (actors[i].typeId == 26 || actors[i].typeId == 25 || actors[i].typeId == 39
                        || actors[i].typeId == 38 || actors[i].typeId == 7) {
                    if (exit < exitCount) {
                        exitActors[exit] = i;
                        // The first exit, and in puzzle rooms the exits at indexes 15, 17 and 19,
                        // take their sprite yOffset from entry 5 of hit box 7.
                        if (exit == 0) {
                            actors[i].currentSprite.yOffset = Walker.hitBoxFor(7)[5];
                        }
                        if (roomType == 1 && (i == 15 || i == 17 || i == 19)) {
                            actors[i].currentSprite.yOffset = Walker.hitBoxFor(7)[5];
                        }
                        exit++;
                    }
                    // On level 10 every typeId 7 actor uses entry 1 instead, including ones past
                    // exitCount.
                    if (levelId == 10 && actors[i].typeId == 7) {
                        actors[i].currentSprite.yOffset = Walker.hitBoxFor(7)[1];
                    }
                }
            }
            // Level 6 routes exit 1 through actor 7, the portal that initLevel hides and that
            // isRunning checks for contact.
            if (levelId == 6) {
                exitActors[1] = 7;
            }
            // The player starts as both the controlled actor and the followed actor.
            followedActor = targetWalker = actors[playerIndex];
            actorCount = objectCount;
            // Per-room state is reset on every load, because most of these fields are static and
            // would otherwise carry over from the previous room.
            levelIndex = 0;
            quitRequested = false;
            moveDx = 0;
            moveDy = 0;
            actionState = 0;
            moving = false;
            attackPressed = false;
            shootPressed = false;
            blockedFlags = 0;
            contactIndex = 0;
            gemSlot = 0;
            inventorySlots = new int[10];
            questSlots = new int[5];
            transitionActive = true;
            wipeDone = false;
            pendingCode = -1;
            deadEnd = false;
            portalActor = null;
            // Snapshot of the continues left, used by drawGameOver to choose its text.
            startContinues = GameState.continues;
            resetFlag = false;
            resumeMusic = false;
            bossReady = false;
            revealIndex = 0;
            loadState = 1;
            aimIndex = -1;
            for (int i = 0; i < 10; i++) {
                inventorySlots[i] = -1;
            }
            for (int i = 0; i < 5; i++) {
                questSlots[i] = -1;
            }
            inventoryCount = 0;
            questCount = 0;
            carriedColor = new int[1];
            actionState = 0;
            // placePlayer reads actorCount, targetWalker and the saved entry for this room, so it
            // must come after the assignments above.
            placePlayer();
            // Puzzle rooms use gem slot 1 and read the puzzle file into the object buffer, which
            // is free now that every actor has been loaded.
            if (roomType == 1) {
                gemSlot = 1;
                String puzzlePrefix = new StringBuffer().append("/p").append((char) (puzzleSetId / 10 + 48))
                        .toString();
                String puzzleName = new StringBuffer().append(puzzlePrefix).append((char) (puzzleSetId % 10 + 48))
                        .toString();
                new StringBuffer().append(puzzleName).append(".bin").toString();
                byte[] puzzleData = objectData;
                BitmapFont.loadResource("/p20.bin", puzzleData, false);
                // Header shorts: entry count, a value kept as puzzleValue, the entry table offset,
                // and one value not read here. Each entry gives an actor index and a group number
                // that becomes that actor's state.
                short entryCount = BitmapFont.readShort(puzzleData, 0);
                short value = BitmapFont.readShort(puzzleData, 2);
                short entryTable = BitmapFont.readShort(puzzleData, 4);
                BitmapFont.readShort(puzzleData, 6);
                puzzleValue = value;
                puzzleCount = entryCount;
                puzzleActors = new int[entryCount];
                carriedColor = new int[1];
                for (int i = 0; i < entryCount; i++) {
                    short entryOffset = BitmapFont.readShort(puzzleData, entryTable + i * 2);
                    short actorIndex = BitmapFont.readShort(puzzleData, entryOffset);
                    short group = BitmapFont.readShort(puzzleData, entryOffset + 2);
                    puzzleActors[i] = actorIndex;
                    actors[actorIndex].setState(group);
                }
            }
            // The scene's occluders get every actor slot plus the platform list collected above.
            viewport.setOccluders(actorCount + levelIndex, platformCount, platforms);
            return;
        } catch (IOException e) {}
    }

    /**
     * Runs after loadLevel. It reads the labels and the hint, sizes the text box, wraps the texts
     * not yet wrapped, and applies per-level changes to actors and screens.
     */
    public void initLevel() {
        loadLabels();
        loadHint();
        // The text box is inset by 5 percent of the width on each side and starts at Hud.scrollY.
        textArea[0] = Hud.percentOfWidth(5);
        textArea[1] = Hud.scrollY;
        textArea[2] = Scene.viewWidth - textArea[0];
        textArea[3] = Scene.viewHeight - textArea[1];
        // Messages 5 to 8 are wrapped once and then cached, with a line count of 0 meaning not yet
        // wrapped. wrapText writes zero bytes into secondaryBuffer, so wrapping again would stop
        // at the zeros from the first pass. Message n starts at the short at byte 2n plus 238.
        if (GameState.messageLines[5] == 0) {
            int offset = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 10);
            GameState.messageLines[5] = wrapText(GameCanvas.secondaryBuffer, offset, 1, GameState.messageLineOffsets[5], null,
                    10, textArea[2] - textArea[0]);
        }
        if (GameState.messageLines[6] == 0) {
            int offset = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 12);
            GameState.messageLines[6] = wrapText(GameCanvas.secondaryBuffer, offset, 1, GameState.messageLineOffsets[6], null,
                    10, textArea[2] - textArea[0]);
        }
        if (GameState.messageLines[7] == 0) {
            int offset = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 14);
            GameState.messageLines[7] = wrapText(GameCanvas.secondaryBuffer, offset, 1, GameState.messageLineOffsets[7], null,
                    10, textArea[2] - textArea[0]);
        }
        if (GameState.messageLines[8] == 0) {
            int offset = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 16);
            GameState.messageLines[8] = wrapText(GameCanvas.secondaryBuffer, offset, 1, GameState.messageLineOffsets[8], null,
                    10, textArea[2] - textArea[0]);
        }
        // Odd level ids other than 11 hide actors 21 and 22 and remove their hit boxes, so nothing
        // collides with them.
        if (levelId % 2 != 0 && levelId != 11) {
            actors[21].currentSprite.visible = false;
            actors[21].hitBox = null;
            actors[22].currentSprite.visible = false;
            actors[22].hitBox = null;
        }
        // Levels 0, 4 and 8 open with intro messages 0, 1 and 2. Level 0 also clears
        // transitionActive, so key presses reach its intro at once.
        switch (levelId) {
            case 0:
                introTextOffset = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 0);
                introIndex = 0;
                if (GameState.messageLines[introIndex] == 0) {
                    GameState.messageLines[introIndex] = wrapText(GameCanvas.secondaryBuffer, introTextOffset, 1,
                            GameState.messageLineOffsets[introIndex], null, 10, textArea[2] - textArea[0]);
                }
                introShown = true;
                transitionActive = false;
                break;
            // Levels 3, 5, 7 and 9 put the player 10 pixels right of and 20 pixels below actor 17
            // or actor 19.
            case 3:
                targetWalker.currentSprite.x = actors[17].currentSprite.x + 10;
                targetWalker.currentSprite.y = actors[17].currentSprite.y + 20;
                break;
            case 4:
                introTextOffset = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 2);
                introIndex = 1;
                if (GameState.messageLines[introIndex] == 0) {
                    GameState.messageLines[introIndex] = wrapText(GameCanvas.secondaryBuffer, introTextOffset, 1,
                            GameState.messageLineOffsets[introIndex], null, 10, textArea[2] - textArea[0]);
                }
                introShown = true;
                break;
            case 5:
            case 7:
            case 9:
                targetWalker.currentSprite.x = actors[19].currentSprite.x + 10;
                targetWalker.currentSprite.y = actors[19].currentSprite.y + 20;
                break;
            // Level 6 keeps actor 7 as portalActor and hides its sprite; drawPortal paints the
            // portal in its place.
            case 6:
                portalActor = actors[7];
                portalActor.currentSprite.visible = false;
                break;
            case 8:
                introTextOffset = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 4);
                introIndex = 2;
                if (GameState.messageLines[introIndex] == 0) {
                    GameState.messageLines[introIndex] = wrapText(GameCanvas.secondaryBuffer, introTextOffset, 1,
                            GameState.messageLineOffsets[introIndex], null, 10, textArea[2] - textArea[0]);
                }
                introShown = true;
                break;
            // Level 10 hides actor 28, removes its hit box and moves it to the origin.
            case 10:
                actors[28].currentSprite.visible = false;
                actors[28].hitBox = null;
                actors[28].currentSprite.x = 0;
                actors[28].currentSprite.y = 0;
                break;
            default:
                break;
        }
        // Puzzle rooms lift the player 5 pixels.
        if (roomType == 1) {
            targetWalker.currentSprite.y -= 5;
        }
        // An empty saved entry for this room means a first visit, which shows the level hint for
        // 10 seconds. The timer starts frameDeltaMs above 10000 because drawHint subtracts one
        // frame's time before its first check.
        if (GameState.dataBuffer[roomInLevel()] == -1) {
            hintTimer = GameCanvas.frameDeltaMs + 10000;
            hintShown = true;
            topTextId = 0;
            bottomTextId = moreLabel;
            transitionActive = false;
        }
    }

    /**
     * Each label sits at the short stored at the given byte of secondaryBuffer, plus 238, where
     * the string area starts. After loading, the soft keys show the main labels.
     */
    public void loadLabels() {
        mainRightLabel = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 70);
        mainLeftLabel = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 80);
        pauseRightLabel = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 68);
        pauseLeftLabel = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 72);
        spareLabel = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 82);
        moreLabel = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 84);
        gameOverRightLabel = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 86);
        gameOverLeftLabel = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 88);
        pauseTitleText = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 54);
        textIds[0] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 44);
        textIds[1] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 98);
        textIds[2] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 58);
        textIds[3] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 56);
        gameOverTextIds[0] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 100);
        gameOverTextIds[1] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 106);
        gameOverTextIds[2] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 102);
        gameOverTextIds[3] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 104);
        topTextId = mainLeftLabel;
        bottomTextId = mainRightLabel;
    }

    /**
     * Levels 0 to 10 map to hint texts 10 to 19, with levels 0 and 4 sharing text 10; any other
     * level keeps the previous static value. The hint is wrapped once to 90 percent of the width,
     * and its line count is cached in GameState.counts.
     */
    public void loadHint() {
        switch (levelId) {
            case 0:
                hintTextIndex = 10;
                break;
            case 1:
                hintTextIndex = 11;
                break;
            case 2:
                hintTextIndex = 12;
                break;
            case 3:
                hintTextIndex = 13;
                break;
            case 4:
                hintTextIndex = 10;
                break;
            case 5:
                hintTextIndex = 14;
                break;
            case 6:
                hintTextIndex = 15;
                break;
            case 7:
                hintTextIndex = 16;
                break;
            case 8:
                hintTextIndex = 17;
                break;
            case 9:
                hintTextIndex = 18;
                break;
            case 10:
                hintTextIndex = 19;
                break;
            default:
                break;
        }
        if (hintTextIndex != -1 && GameState.counts[hintTextIndex - GameState.offset] == 0) {
            int textOffset = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 0 + hintTextIndex * 2);
            GameState.counts[hintTextIndex - GameState.offset] = wrapText(GameCanvas.secondaryBuffer, textOffset, 1,
                    GameState.cursorIndex[hintTextIndex - GameState.offset], null, 10, Hud.percentOfWidth(90));
        }
    }

    // Splits zero-terminated text into lines that fit the width; returns the line count.
    public static int wrapText(byte[] text, int start, int font, int[] lineStarts, int[] pageStarts, int lineLimit,
            int maxWidth) {
        // Each line start is stored in lineStarts, and also in pageStarts when that is given; the
        // caller's arrays must hold every line. The text is changed in place: the separator before
        // each new line becomes 0, so every line is zero-terminated for drawing.
        int lineCount = 0;
        int pageCount = 0;
        int pos = start;
        int done = 0;
        String line = new String();
        BitmapFont.setFontIndex(font);
        lineStarts[lineCount] = pos;
        lineCount++;
        if (pageStarts != null) {
            pageStarts[pageCount] = pos;
            pageCount++;
        }
        // Words come from readWord, which appends '\0', so word.length() is one more than the
        // letter count and pos += word.length() also steps over the separator; substring drops
        // that trailing zero from the kept line. Example: "AB CD" with enough width gives "AB\0",
        // which fits, so pos moves 3; then "CD\0" reaches the terminator, "AB CD" fits, and 1 line
        // is returned.
        while (done == 0) {
            String word = readWord(text, pos);
            if (word.length() != 0) {
                String candidate;
                if (line.length() == 0) {
                    candidate = word;
                } else {
                    candidate = new StringBuffer().append(line).append(" ").append(word).toString();
                }
                // The word fits and was not ended by a newline, so it joins the current line.
                if (BitmapFont.measureWidth(candidate.getBytes(), 0) < maxWidth && !lineBreakFound) {
                    line = candidate.substring(0, candidate.length() - 1);
                    pos += word.length();
                } else if (BitmapFont.measureWidth(candidate.getBytes(), 0) > maxWidth && lineBreakFound) {
                    lineBreakFound = false;
                    text[pos - 1] = 0;
                    lineStarts[lineCount] = pos;
                    pos += word.length();
                    lineCount++;
                    text[pos - 1] = 0;
                    lineStarts[lineCount] = pos;
                    if (pageStarts != null) {
                        pageStarts[pageCount] = pos;
                        pageCount++;
                    }
                    lineCount++;
                    line = "";
                } else if (lineBreakFound) {
                    lineBreakFound = false;
                    pos += word.length();
                    text[pos - 1] = 0;
                    lineStarts[lineCount] = pos;
                    if (pageStarts != null) {
                        pageStarts[pageCount] = pos;
                        pageCount++;
                    }
                    lineCount++;
                    line = "";
                } else {
                    // The word is too wide, so the line breaks before it and the word starts the
                    // next line.
                    text[pos - 1] = 0;
                    lineStarts[lineCount] = pos;
                    pos += word.length();
                    lineCount++;
                    line = word.substring(0, word.length() - 1);
                }
            }
            // The loop stops after the word that reached the terminator; clearing the flag leaves
            // it ready for the next call.
            if (textEndFound) {
                textEndFound = false;
                done = 1;
            }
        }
        return lineCount;
    }

    /**
     * Copies bytes from pos until a space, a 0 or a newline (10), and records a newline or 0 stop
     * in lineBreakFound or textEndFound. It returns the word with '\0' appended, so "CD" comes
     * back with length 3. The text must contain one of these stop bytes at or after pos.
     */
    public static String readWord(byte[] text, int pos) {
        textBuffer.setLength(0);
        byte ch;
        for (ch = text[pos]; ch != 32 && ch != 0 && ch != 10; ch = text[pos]) {
            textBuffer.append((char) ch);
            pos++;
        }
        if (ch == 10) {
            lineBreakFound = true;
        }
        if (ch == 0) {
            textEndFound = true;
        }
        textBuffer.append('\0');
        return textBuffer.toString();
    }

    /**
     * Lifecycle callbacks: start resumes play and pause pauses it, while reset and stop only
     * switch the canvas suspension.
     */
    public void start() {
        setPauseState(false);
    }

    public void pause() {
        setPauseState(true);
    }

    public void reset() {
        Sphinx.canvas.setSuspended(false, true);
    }

    public void stop() {
        Sphinx.canvas.setSuspended(true, true);
    }

    /**
     * Only true pauses; false leaves the pause state as it is.
     */
    public void setPressed(boolean flag) {
        if (flag) {
            setPauseState(true);
        }
    }

    /**
     * Pausing swaps in the pause labels, remembers whether the warning sound was playing (Sound
     * state 0), and stops every sound.
     */
    public void setPauseState(boolean flag) {
        if (flag) {
            topTextId = pauseLeftLabel;
            bottomTextId = pauseRightLabel;
            paused = true;
            if (warningSound.getState() == 0) {
                resumeMusic = true;
            }
            stopAllSounds();
        } else {
            // Resuming restores the main labels and clears held input through setKeyState(0,
            // false) and move(0, 0). If the warning sound was interrupted, it is restarted with
            // loop argument 0, which the Sound API treats as repeat until stopped.
            topTextId = mainLeftLabel;
            bottomTextId = mainRightLabel;
            paused = false;
            setKeyState(0, false);
            move(0, 0);
            if (resumeMusic) {
                resumeMusic = false;
                playSound(warningSound, 0);
            }
        }
    }

    /**
     * Turns a move into a diagonal facing: down gives (-1, 1), up (1, -1), left (-1, -1) and right
     * (1, 1). The horizontal test runs last, so dx wins when both are set; input (1, -1) gives (1,
     * 1). A zero move leaves the facing unchanged.
     */
    private void setDirection(int dx, int dy) {
        if (dy > 0) {
            dirX = -1;
            dirY = 1;
        } else if (dy < 0) {
            dirX = 1;
            dirY = -1;
        }
        if (dx < 0) {
            dirX = -1;
            dirY = -1;
        } else if (dx > 0) {
            dirX = 1;
            dirY = 1;
        }
    }

    /**
     * Ignored during a transition or after game over. While paused, vertical moves scroll the
     * options list, flip the confirm choice or move the menu cursor.
     */
    public void move(int dx, int dy) {
        if (!transitionActive && !deadEnd) {
            if (paused) {
                if (optionsShown) {
                    if (dx == 0 && dy == -1) {
                        Hud.listOffset = GameState.hud.clampIndex(Hud.listOffset, 18 - Hud.visibleCount, -1);
                    } else if (dx == 0 && dy == 1) {
                        Hud.listOffset = GameState.hud.clampIndex(Hud.listOffset, 18 - Hud.visibleCount, 1);
                    }
                } else if (confirmShown) {
                    if (dx == 0 && dy == -1) {
                        Hud.confirmChoice = GameState.hud.cycleIndex(Hud.confirmChoice, 1, -1);
                    } else if (dx == 0 && dy == 1) {
                        Hud.confirmChoice = GameState.hud.cycleIndex(Hud.confirmChoice, 1, 1);
                    }
                } else if (dx == 0 && dy == -1) {
                    menuIndex = GameState.hud.cycleIndex(menuIndex, 3, -1);
                } else if (dx == 0 && dy == 1) {
                    menuIndex = GameState.hud.cycleIndex(menuIndex, 3, 1);
                }
            }
            // The move is stored for the tick logic; a nonzero move also sets the facing and
            // moving.
            moveDx = dx;
            this.moveDy = dy;
            if (dx == 0 && dy == 0) {
                moving = false;
            } else {
                setDirection(dx, dy);
                moving = true;
            }
            return;
        }
    }

    /**
     * Key codes are compared as raw values. Presses and releases are ignored during a transition,
     * and every press first clears the attack and shot flags, so the case that follows sets only
     * the flags it needs.
     */
    public void setKeyState(int key, boolean pressed) {
        if (transitionActive) {
            return;
        }
        attackPressed = false;
        shootPressed = false;
        attackHeld = false;
        if (pressed) {
            // After game over, only onGameOverKey sees presses.
            if (deadEnd) {
                onGameOverKey(key);
                return;
            }
            switch (key) {
                case 16:
                    break;
                // Key 32 starts a swing and stops movement until the key is released.
                case 32:
                    moving = false;
                    attackPressed = true;
                    attackHeld = true;
                    shootPressed = false;
                    return;
                // Key 65536 while paused first runs the key 2097152 handling; with no break it
                // then runs the key 128 code as well.
                case 65536:
                    if (paused) {
                        setKeyState(2097152, true);
                    }
                // Key 128 requests a shot only when the current weapon row in GameState.gameStats
                // has ammo.
                case 128:
                    moving = false;
                    attackPressed = false;
                    if (GameState.gameStats[GameState.currentRow] == 0) {
                        shootPressed = false;
                        return;
                    }
                    shootPressed = true;
                    return;
                // Key 512 selects in the pause menu; otherwise it cycles the weapon row through 0,
                // 1, 2.
                case 512:
                    if (paused) {
                        setKeyState(2097152, true);
                        return;
                    }
                    GameState.currentRow++;
                    if (GameState.currentRow == 3) {
                        GameState.currentRow = 0;
                    }
                    return;
                // Key 8192 toggles the debug overlay when the cheat is enabled and gemSlot is 0,
                // that is, outside puzzle rooms.
                case 8192:
                    {
                        if (Hud.cheatEnabled && gemSlot == 0) {
                            if (debugShown) {
                                debugShown = false;
                                return;
                            }
                            debugShown = true;
                            return;
                        }
                        break;
                    }
                // Keys 16384 and 4194304 do nothing while the left label is hidden. In the pause
                // screens they close help, options or confirm, in that order of checks, or else
                // resume. Outside the pause screens, 4194304 does nothing and 16384 pauses
                // straight into the quit confirm, wrapping its text the first time.
                case 16384:
                case 4194304:
                    {
                        if (topTextId == 0) {
                            return;
                        }
                        if (paused) {
                            if (helpShown) {
                                helpShown = false;
                                topTextId = pauseLeftLabel;
                                bottomTextId = pauseRightLabel;
                                return;
                            }
                            if (optionsShown) {
                                optionsShown = false;
                                topTextId = pauseLeftLabel;
                                bottomTextId = pauseRightLabel;
                                return;
                            }
                            if (confirmShown) {
                                confirmShown = false;
                                topTextId = pauseLeftLabel;
                                bottomTextId = pauseRightLabel;
                                return;
                            }
                            menuIndex = 0;
                            setPauseState(false);
                            return;
                        }
                        if (key == 4194304) {
                            return;
                        }
                        setPauseState(true);
                        confirmShown = true;
                        if (Hud.levelCount == 0) {
                            Hud.levelCount = wrapText(GameCanvas.secondaryBuffer, Hud.helpItemId, 1,
                                    Hud.levelIds, null, 10, Hud.percentOfWidth(88));
                        }
                        menuIndex = 3;
                        return;
                    }
                // Keys 32768 and 2097152 do nothing while the right label is hidden or after game
                // over. Otherwise the first open screen in this order takes the press: message,
                // quit confirm, pause screens, intro, hint.
                case 32768:
                case 2097152:
                    if (bottomTextId == 0) {
                        return;
                    }
                    if (deadEnd) {
                        return;
                    }
                    // A message pages forward by linesPerPage + 1 lines while lines remain beyond
                    // the page; on the last page the press closes it and restores the main labels.
                    if (messageShown) {
                        int linesPerPage = Hud.textBottom(1) / BitmapFont.getHeight(1);
                        if (revealIndex + linesPerPage < GameState.messageLines[messageIndex]) {
                            revealIndex += linesPerPage + 1;
                            int nextLine = revealIndex;
                            if (nextLine + Hud.textBottom(1) >= GameState.messageLines[messageIndex]) {
                                bottomTextId = mainLeftLabel;
                                return;
                            }
                            bottomTextId = moreLabel;
                            return;
                        }
                        messageShown = false;
                        revealIndex = 0;
                        topTextId = mainLeftLabel;
                        bottomTextId = mainRightLabel;
                        return;
                    }
                    // Confirm choice 0 quits; any other choice returns to the pause menu.
                    if (confirmShown) {
                        if (Hud.confirmChoice == 0) {
                            quitGame();
                            return;
                        }
                        confirmShown = false;
                        topTextId = pauseLeftLabel;
                        bottomTextId = pauseRightLabel;
                        return;
                    }
                    if (paused) {
                        // Help pages forward by linesPerPage - 1 lines, keeping one line of
                        // overlap. At the end it shows only the left label, so further selects are
                        // ignored.
                        if (helpShown) {
                            int linesPerPage = Hud.textBottom(1) / BitmapFont.getHeight(1);
                            if (revealIndex + (linesPerPage - 1) < GameState.counts[hintTextIndex - GameState.offset]) {
                                revealIndex += linesPerPage - 1;
                            } else {
                                topTextId = mainLeftLabel;
                                bottomTextId = 0;
                            }
                            return;
                        }
                        // Menu rows: 0 resumes, 1 opens help at its first line, 2 opens the
                        // options list at its top, and 3 opens the quit confirm.
                        switch (menuIndex) {
                            case 0:
                                optionsShown = false;
                                setPauseState(false);
                                return;
                            case 1:
                                {
                                    Hud.computeVisibleRows(1);
                                    helpShown = true;
                                    revealIndex = 0;
                                    topTextId = pauseLeftLabel;
                                    bottomTextId = 0;
                                    return;
                                }
                            case 2:
                                {
                                    Hud.listOffset = 0;
                                    Hud.computeVisibleRows(1);
                                    optionsShown = true;
                                    topTextId = pauseLeftLabel;
                                    bottomTextId = 0;
                                    Hud.scrollEdge = 0;
                                    return;
                                }
                            case 3:
                                {
                                    if (Hud.levelCount == 0) {
                                        Hud.levelCount = wrapText(GameCanvas.secondaryBuffer, Hud.helpItemId, 1,
                                                Hud.levelIds, null, 10, Hud.percentOfWidth(88));
                                    }
                                    confirmShown = true;
                                    topTextId = pauseLeftLabel;
                                    bottomTextId = pauseRightLabel;
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                    // The intro pages like a message. Past its end it gives way to the level hint
                    // with a fresh 10-second timer.
                    if (introShown) {
                        int linesPerPage = Hud.textBottom(1) / BitmapFont.getHeight(1);
                        if (revealIndex + linesPerPage + 1 < GameState.messageLines[introIndex]) {
                            revealIndex += linesPerPage + 1;
                            int nextLine = revealIndex;
                            if (nextLine + Hud.textBottom(1) >= GameState.messageLines[introIndex]) {
                                bottomTextId = mainLeftLabel;
                            }
                            return;
                        }
                        introShown = false;
                        introSkipped = false;
                        hintShown = true;
                        hintTimer = GameCanvas.frameDeltaMs + 10000;
                        revealIndex = 0;
                        return;
                    }
                    // The hint pages like help and renews its 10-second timer on each page; past
                    // its end it closes.
                    if (hintShown) {
                        int linesPerPage = Hud.textBottom(1) / BitmapFont.getHeight(1);
                        if (revealIndex + (linesPerPage - 1) < GameState.counts[hintTextIndex - GameState.offset]) {
                            revealIndex += linesPerPage - 1;
                            int nextLine = revealIndex;
                            if (nextLine + Hud.textBottom(1) >= GameState.counts[hintTextIndex - GameState.offset]) {
                                bottomTextId = mainLeftLabel;
                            }
                            hintTimer = GameCanvas.frameDeltaMs + 10000;
                            return;
                        }
                        hintShown = false;
                        topTextId = mainLeftLabel;
                        bottomTextId = mainRightLabel;
                        return;
                    }
                    // With no screen open, key 2097152 does nothing and key 32768 pauses.
                    if (key == 2097152) {
                        return;
                    }
                    setPauseState(true);
                    return;
                default:
                    return;
            }
            // Only key 16 can arrive here with this condition true, because key 8192 breaks to
            // this point only when the condition is false. Every second press of key 16 hits all
            // enemies.
            if (Hud.cheatEnabled && gemSlot == 0) {
                if (cheatToggle) {
                    cheatToggle = false;
                } else {
                    cheatToggle = true;
                    hitAllEnemies();
                }
            }
        } else if (moveDx != 0 || moveDy != 0) {
            // Releases matter only while a direction is held: releasing key 32 lets the player
            // walk again.
            switch (key) {
                case 32:
                    moving = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only kind 0 changes pose: it swaps to subSprite with speed 4 and hit box 19, keeping the
     * same centre so a different sprite size does not shift it, and the new sprite takes its scene
     * slot. Every kind then faces (dx, dy).
     */
    public static void startAttack(Walker actor, int dx, int dy) {
        switch (actor.kind) {
            case 0:
                {
                    actor.speed = 4;
                    actor.hitBox = Walker.hitBoxFor(19);
                    int centerX = actor.currentSprite.centerX();
                    int centerY = actor.currentSprite.centerY();
                    actor.currentSprite = actor.subSprite;
                    actor.currentSprite.x = centerX - actor.currentSprite.width / 2;
                    actor.currentSprite.y = centerY - actor.currentSprite.height / 2;
                    viewport.setAt(actor.currentSprite, actor.slot);
                    actor.face(dx, dy);
                    return;
                }
            default:
                actor.face(dx, dy);
                return;
        }
    }

    /**
     * Restores the actor's own sprite and normal speed 12, centred on where the attack sprite was.
     */
    public static void endAttack(Walker actor, int dx, int dy) {
        // Other kinds only turn. Kind 0 also returns to hit box 18.
        switch (actor.kind) {
            case 0:
                {
                    actor.speed = 12;
                    actor.hitBox = Walker.hitBoxFor(18);
                    int centerX = actor.currentSprite.centerX();
                    int centerY = actor.currentSprite.centerY();
                    actor.currentSprite = actor.sprite;
                    actor.currentSprite.x = centerX - actor.currentSprite.width / 2;
                    actor.currentSprite.y = centerY - actor.currentSprite.height / 2;
                    viewport.setAt(actor.currentSprite, actor.slot);
                    actor.face(dx, dy);
                    return;
                }
            default:
                actor.face(dx, dy);
                return;
        }
    }

    /**
     * The shot pose uses the actor's own sprite; only the actor in slot 0 has its speed reset.
     */
    public void startShoot(Walker actor, int dx, int dy) {
        // Unlike startAttack, this runs for every kind, switching it to its base sprite and
        // leaving its hit box as it was.
        int centerX = actor.currentSprite.centerX();
        int centerY = actor.currentSprite.centerY();
        actor.currentSprite = actor.sprite;
        if (actor.slot == 0) {
            actor.speed = 12;
        }
        actor.currentSprite.x = centerX - actor.currentSprite.width / 2;
        actor.currentSprite.y = centerY - actor.currentSprite.height / 2;
        viewport.setAt(actor.currentSprite, actor.slot);
        actor.face(dx, dy);
    }

    // Nearest enemy in the facing direction between the two distances, or -1.
    public static int findTarget(int minDistance, int maxDistance) {
        // The first candidate must be farther than minDistance; a later one replaces it only when
        // it is also closer than the current best. Candidates are kinds 3 to 6 other than the
        // player, nearer than maxDistance and inside the view cone that isFacing gives for dirX
        // and dirY. updateAction calls this with 30 and 100.
        int best = -1;
        for (int i = 0; i < actorCount; i++) {
            if (i != playerIndex && actors[i].kind >= 3 && actors[i].kind <= 6
                    && targetWalker.distanceTo(actors[i]) < maxDistance && isFacing(targetWalker, actors[i], dirX, dirY)) {
                Walker candidate = actors[i];
                if (best == -1) {
                    if (targetWalker.distanceTo(actors[i]) > minDistance) {
                        best = i;
                    }
                } else {
                    Walker current = actors[best];
                    int bestDistance = targetWalker.distanceTo(current);
                    int distance = targetWalker.distanceTo(candidate);
                    if (distance > minDistance && distance < bestDistance) {
                        best = i;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Takes a point on each actor: the hit box's x offset (entry 2) and the middle of entries 3
     * and 7, or, with no box, the sprite centre and 5 pixels above its bottom. When the boss is
     * the origin it uses its centre plus 2 and 6 pixels above its bottom. The target counts as
     * faced when both offset signs equal (dx, dy) and the vertical distance lies between two
     * slopes.
     */
    public static boolean isFacing(Walker from, Walker to, int dx, int dy) {
        int[] toBox = to.hitBox;
        int toX;
        int toY;
        // A typeId 30 target is always measured from its sprite, whether it has a hit box or not.
        if (toBox != null && to.typeId != 30) {
            toX = to.currentSprite.x + toBox[2];
            toY = to.currentSprite.y + (toBox[7] - toBox[3]) / 2 + toBox[3];
        } else {
            toX = to.currentSprite.centerX();
            toY = to.currentSprite.y + to.currentSprite.height - 5;
        }
        int[] fromBox = from.hitBox;
        int offsetX;
        int offsetY;
        if (fromBox == null) {
            offsetX = toX - from.currentSprite.centerX();
            offsetY = toY - (from.currentSprite.y + from.currentSprite.height - 5);
        } else if (bossReady && from.typeId == 30) {
            offsetX = toX - (from.currentSprite.centerX() + 2);
            offsetY = toY - (from.currentSprite.y + from.currentSprite.height - 6);
        } else {
            offsetX = toX - (from.currentSprite.x + fromBox[2]);
            offsetY = toY - (from.currentSprite.y + (fromBox[7] - fromBox[3]) / 2 + fromBox[3]);
        }
        int signX = BitmapFont.sign(offsetX);
        int signY = BitmapFont.sign(offsetY);
        if (signX == dx && signY == dy) {
            int distX = Math.abs(offsetX);
            int distY = Math.abs(offsetY);
            int lowRun;
            int lowRise;
            int highRun;
            int highRise;
            // Slope pairs for the boss, for puzzle rooms and for all other rooms. With the last
            // pair and distX 70, the range is 9 * 70 / 70 = 9 up to 52 * 70 / 48 = 75, so distY 40
            // is in view and 5 is not; integer division rounds down.
            if (bossReady && from.typeId == 30) {
                lowRun = 68;
                lowRise = 20;
                highRun = 56;
                highRise = 42;
            } else if (roomType == 1) {
                lowRun = 64;
                lowRise = 30;
                highRun = 62;
                highRise = 34;
            } else {
                lowRun = 70;
                lowRise = 9;
                highRun = 48;
                highRise = 52;
            }
            int minY = lowRise * distX / lowRun;
            int maxY = highRise * distX / highRun;
            if (distY >= minY && distY <= maxY) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Horizontal direction from one actor to another, as the sign of the difference of their hit
     * box x offsets or sprite centres.
     */
    public static int directionX(Walker from, Walker to) {
        int fromX = from.hitBox == null ? from.currentSprite.centerX() : from.currentSprite.x + from.hitBox[2];
        return BitmapFont.sign((to.hitBox == null ? to.currentSprite.centerX() : to.currentSprite.x + to.hitBox[2]) - fromX);
    }

    /**
     * Vertical counterpart, using the middle of hit box entries 3 and 7 or the sprite centre.
     */
    public static int directionY(Walker from, Walker to) {
        int fromY = from.hitBox == null ? from.currentSprite.centerY()
                : from.currentSprite.y + from.hitBox[3] + (from.hitBox[7] - from.hitBox[3]) / 2;
        return BitmapFont.sign((to.hitBox == null ? to.currentSprite.centerY()
                : to.currentSprite.y + to.hitBox[3] + (to.hitBox[7] - to.hitBox[3]) / 2) - fromY);
    }

    /**
     * Only kind 3 attacks. Its state cycles 0 to 25: 0 to 8 wait, 9 stores the direction to the
     * target in waypointStep and spawnFlag and takes the attack pose, 10 to 24 charge two steps
     * per call in that direction, and 25 ends the pose. A zero direction is replaced by 1, so the
     * charge always moves diagonally.
     */
    public static void enemyAttack(Walker enemy, Walker target) {
        int dx = directionX(enemy, target);
        int dy = directionY(enemy, target);
        int stepX = dx != 0 ? dx : 1;
        int stepY = dy != 0 ? dy : 1;
        switch (enemy.kind) {
            case 3:
                enemy.state = (enemy.state + 1) % 26;
                if (enemy.state <= 8) {
                    break;
                }
                if (enemy.state == 9) {
                    enemy.waypointStep = stepX;
                    enemy.spawnFlag = stepY;
                    startAttack(enemy, stepX, stepY);
                    break;
                }
                if (enemy.state == 25) {
                    endAttack(enemy, stepX, stepY);
                    break;
                }
                if (enemy.state < 25) {
                    // blocker is an actor index plus one. Running into the player keeps moving and
                    // hurts it; any other actor or a solid block sets state -1, which the next
                    // call wraps to 0, restarting the wait.
                    int blocker = enemy.findCollidingEntity(enemy.waypointStep, enemy.spawnFlag);
                    int flags = enemy.getBlockFlags(enemy.waypointStep, enemy.spawnFlag);
                    int solid = flags & 2 | flags & 4 | flags & 8;
                    if (blocker == 0 && solid == 0) {
                        for (int i = 0; i < 2; i++) {
                            enemy.moveBy(enemy.waypointStep, enemy.spawnFlag);
                        }
                        break;
                    }
                    if (blocker != 0) {
                        if (actors[blocker - 1].kind == 0) {
                            for (int i = 0; i < 2; i++) {
                                enemy.moveBy(enemy.waypointStep, enemy.spawnFlag);
                            }
                            hurtPlayer();
                            break;
                        }
                        enemy.state = -1;
                        break;
                    }
                    if (solid != 0) {
                        enemy.state = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called each frame and always returns true. The game step runs only when no pause,
     * transition, intro or message is up, and followedActor updates either way.
     */
    public boolean isRunning() {
        try {
            Thread.sleep(1L);
        } catch (Exception e) {}
        if (!paused && !transitionActive && !introShown && !messageShown) {
            // Both counters wrap, at GameState.frameStep and GameState.maxTime; the ticks where
            // they are 0 gate the slower updates.
            tickA = (tickA + 1) % GameState.frameStep;
            tickB = (tickB + 1) % GameState.maxTime;
            // Type 0 rooms run the boss logic on level 10 until the boss is beaten, and the normal
            // room update otherwise.
            if (roomType == 1) {
                updatePuzzle();
            } else if (roomType == 0) {
                if (levelId == 10 && !bossDefeated) {
                    updateBoss();
                } else {
                    updateRoom();
                }
            } else if (roomType == 3) {
                updateEnding();
            }
            followedActor.update();
            // On level 10 the exits stay shut until three targets are killed.
            if (levelId == 10 && !allTargetsKilled()) {
                return true;
            }
            // Contact with an exit-type actor leaves through the exitActors entry that holds its
            // slot, unless exitBlocked says no or the target is -2. The exit is saved, its target
            // becomes pendingCode and the closing wipe starts; setting i to exitCount ends the
            // loop.
            if (contactIndex != 0) {
                if (actors[contactIndex - 1].typeId == 25 || actors[contactIndex - 1].typeId == 26
                        || actors[contactIndex - 1].typeId == 39 || actors[contactIndex - 1].typeId == 38
                        || actors[contactIndex - 1].typeId == 7 || actors[contactIndex - 1].typeId == 10
                        || actors[contactIndex - 1].typeId == 12) {
                    for (int i = 0; i < exitCount; i++) {
                        Walker exit = actors[contactIndex - 1];
                        if (exitActors[i] == exit.slot && !exitBlocked() && exitTargets[i] != -2) {
                            saveExit(exit.slot, i);
                            pendingCode = exitTargets[i];
                            i = exitCount;
                            transitionActive = true;
                            wipeDone = true;
                        }
                    }
                } else if (levelId == 6 && contactIndex - 1 == 7) {
                    // On level 6, touching actor 7 leaves through exit 1 without the checks above.
                    pendingCode = exitTargets[1];
                    transitionActive = true;
                    wipeDone = true;
                }
            }
            if (quitRequested) {
                quitGame();
            }
            return true;
        }
        followedActor.update();
        return true;
    }

    /**
     * Exit 0 sets GameState.dirty and any other exit clears it; selectRoom and placePlayer read it
     * in the next room. For a target other than -1 and -2, the exit's slot is saved at this room's
     * position in the level, so placePlayer can put the player beside it on a return.
     */
    public void saveExit(int slot, int exitIndex) {
        int target = exitTargets[exitIndex];
        if (exitIndex == 0) {
            GameState.dirty = true;
        } else {
            GameState.dirty = false;
        }
        if (target != -2 && target != -1) {
            int room = roomInLevel();
            GameState.dataBuffer[room] = (byte) slot;
        }
    }

    /**
     * Acts only in rooms with a saved exit. When dirty, the player goes 9 pixels left of that exit
     * and 24 above its bottom: an exit at y 100 with height 40 gives entryY 110 and a player y of
     * 116. In type 0 rooms, enemies of kinds 3, 4 and 6 are removed on every revisit, while kind 5
     * stays.
     */
    public void placePlayer() {
        int room = roomInLevel();
        int entryX = 0;
        int entryY = 0;
        int found = -1;
        if (GameState.dataBuffer[room] != -1) {
            if (GameState.dirty) {
                for (int i = 0; i < actorCount; i++) {
                    if (GameState.dataBuffer[room] == actors[i].slot) {
                        entryX = actors[i].currentSprite.x;
                        entryY = actors[i].currentSprite.y + actors[i].currentSprite.height - 30;
                        found = i;
                    }
                }
                if (found != -1) {
                    targetWalker.currentSprite.x = entryX - 9;
                    targetWalker.currentSprite.y = entryY + 6;
                }
            }
            for (int i = 0; i < actorCount; i++) {
                if (roomType == 0 && actors[i].kind >= 3 && actors[i].kind <= 6 && actors[i].kind != 5) {
                    actors[i].kind = -1;
                    actors[i].currentSprite.visible = false;
                    actors[i].hitBox = null;
                }
            }
            return;
        }
    }

    /**
     * Takes a life unless Hud.invincible, with the damage flash and hurt sound. Once lives are 0,
     * every call triggers gameOver, invincible or not.
     */
    public static void hurtPlayer() {
        if (GameState.lives > 0) {
            if (!Hud.invincible) {
                GameState.lives--;
                damageFlash = true;
                playSound(hurtSound, 1);
            }
        }
        if (GameState.lives == 0) {
            gameOver();
        }
    }

    /**
     * Starts the closing wipe with pendingCode unchanged, so at -1 the wipe ends without loading a
     * room. drawGameOver then shows the game over texts with their labels.
     */
    public static void gameOver() {
        deadEnd = true;
        transitionActive = true;
        wipeDone = true;
        topTextId = gameOverLeftLabel;
        bottomTextId = gameOverRightLabel;
        stopAllSounds();
    }

    // Counts the rooms since the start of the current level.
    public static int roomInLevel() {
        // Walks the same room table as selectRoom. The count resets to 0 at each room whose byte 5
        // is -2 and grows by one otherwise, so the first room of a level gives 0. With rooms A
        // (-2), B, C and levelId C, the result is 2. levelId must be in the table.
        int entry = 0;
        int rooms = 0;
        byte id;
        do {
            int base = 1173 + BitmapFont.readShort(GameCanvas.primaryBuffer, 216 + entry++ * 2);
            id = GameCanvas.primaryBuffer[base];
            if (GameCanvas.primaryBuffer[base + 5] == -2) {
                rooms = 0;
            } else {
                rooms++;
            }
        } while (id != levelId);
        return rooms;
    }

    public boolean allTargetsKilled() {
        if (killedTargets >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Returns true to block exits: on levels 0, 4 and 8 while any kind 3 enemy is left, on level 2
     * until GameState.busy is set by the frame 4 pickup, and on level 6 unless the contact is
     * actor 7.
     */
    public boolean exitBlocked() {
        switch (levelId) {
            case 0:
            case 4:
            case 8:
                for (int i = 0; i < actorCount; i++) {
                    if (actors[i].kind == 3) {
                        return true;
                    }
                }
                break;
            case 2:
                return !GameState.busy;
            case 6:
                if (contactIndex - 1 != 7) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Closes the pause screens. When no continues remain, it also deletes the save record store
     * and clears hasSavedGame, ignoring any failure. It then stops the sounds and hands over to
     * the Hud loader with this level id.
     */
    public void quitGame() {
        setPauseState(false);
        confirmShown = false;
        optionsShown = false;
        if (GameState.continues == 0) {
            RecordStore store = null;
            try {
                try {
                    GameState.hasSavedGame = false;
                    RecordStore.deleteRecordStore(GameState.dataFileName);
                } catch (Exception e) {
                    e.toString();
                } finally {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                }
            } catch (RecordStoreNotFoundException e) {} catch (RecordStoreFullException e) {} catch (Exception e) {
                try {
                    RecordStore.deleteRecordStore(GameState.dataFileName);
                } catch (RecordStoreException e2) {}
            }
        }
        stopAllSounds();
        menuIndex = 0;
        Hud.startLoad(false, levelId);
        Sphinx.canvas.setScreen(GameState.hud);
    }

    /**
     * Moves the player on every call, without the tickA gate of action rooms, then runs the puzzle
     * rules: forced statuses, the solve check, the carried value, switches and the level 7 order.
     */
    public void updatePuzzle() {
        // While pushed back (state 4), the player steps against its facing each call until
        // updateAction ends the state after 10 calls; touching a typeId 31 actor during this
        // starts the fall.
        if (actionState == 4) {
            updateAction();
            targetWalker.face(dirX, dirY);
            contactIndex = targetWalker.findCollidingEntity(-dirX, -dirY);
            if (contactIndex != 0) {
                if (actors[contactIndex - 1].typeId == 31) {
                    falling = true;
                    roomType = 3;
                    stopAllSounds();
                    playSound(fallSound, 1);
                }
            } else {
                blockedFlags = targetWalker.getBlockFlags(-dirX, -dirY);
                blockedFlags = blockedFlags & 8 | blockedFlags & 4 | blockedFlags & 2;
                if (blockedFlags == 0) {
                    targetWalker.moveBy(-dirX, -dirY);
                }
            }
        }
        // Contact cases: with no contact the player moves if free, or keeps riding its platform if
        // blocked. A state 5 actor is ridden, with the offset taken after the step. A kind 1 actor
        // is stepped onto, a pickup is collected, and an enemy of kind 3, 4 or 5 starts the
        // push-back.
        if (moveDx != 0 || moveDy != 0 && actionState != 4) {
            contactIndex = targetWalker.findCollidingEntity(dirX, dirY);
            blockedFlags = targetWalker.getBlockFlags(dirX, dirY);
            if (contactIndex == 0) {
                if ((blockedFlags & 8 | blockedFlags & 4 | blockedFlags & 2) == 0) {
                    onPlatform = false;
                    targetWalker.face(dirX, dirY);
                    targetWalker.moveBy(dirX, dirY);
                } else if (onPlatform) {
                    targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                    targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                }
            } else if (actors[contactIndex - 1].state == 5) {
                if (onPlatform) {
                    targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                    targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                }
                targetWalker.face(dirX, dirY);
                targetWalker.moveBy(dirX, dirY);
                carryIndex = contactIndex - 1;
                carryDx = targetWalker.currentSprite.x - actors[carryIndex].currentSprite.x;
                carryDy = targetWalker.currentSprite.y - actors[carryIndex].currentSprite.y;
                onPlatform = true;
            } else if (actors[contactIndex - 1].kind == 1) {
                targetWalker.face(dirX, dirY);
                targetWalker.moveBy(dirX, dirY);
                if (actors[contactIndex - 1].typeId == 31) {
                    falling = true;
                    roomType = 3;
                    stopAllSounds();
                    playSound(fallSound, 1);
                }
                if (levelId == 9 && !onSwitch) {
                    if (actors[contactIndex - 1].slot == 11) {
                        // Level 9 switches toggle the status of linked objects between 0 and 1, once
                        // a step onto the switch; each must start at 0 or 1 to stay in range.
                        actors[13].status = Math.abs(actors[13].status - 1);
                        actors[10].status = Math.abs(actors[10].status - 1);
                    }
                    if (actors[contactIndex - 1].slot == 13) {
                        actors[10].status = Math.abs(actors[10].status - 1);
                    }
                    if (actors[contactIndex - 1].slot == 14) {
                        actors[13].status = Math.abs(actors[13].status - 1);
                        actors[10].status = Math.abs(actors[10].status - 1);
                    }
                }
            } else if (actors[contactIndex - 1].kind == 7) {
                collectItem();
                targetWalker.face(dirX, dirY);
                targetWalker.moveBy(dirX, dirY);
            } else if (actors[contactIndex - 1].kind == 3 || actors[contactIndex - 1].kind == 4
                    || actors[contactIndex - 1].kind == 5) {
                actionState = 4;
                actionTimer = 0;
            }
        }
        // Levels 1, 3 and 7 hold some actors' status at 1 on every tick.
        switch (levelId) {
            case 1:
                actors[9].status = 1;
                break;
            case 3:
                actors[8].status = 1;
                break;
            case 7:
                actors[21].status = 1;
                actors[22].status = 1;
                break;
            default:
                break;
        }
        // For each puzzle actor in state 6, the level's rule is checked, and when it holds that
        // actor's status is set to 1. solved keeps the last result, which the exit check below
        // uses.
        boolean solved = false;
        for (int i = 0; i < puzzleCount; i++) {
            if (actors[puzzleActors[i]].state == 6) {
                solved = puzzleSolved(levelId);
                if (solved) {
                    actors[puzzleActors[i]].status = 1;
                }
            }
            actors[puzzleActors[i]].update();
        }
        // The carried value appears as the player's status, which drawHud draws as a bar.
        targetWalker.status = carriedColor[0];
        // With no contact, the switch latch is released.
        if (contactIndex == 0) {
            onSwitch = false;
            return;
        }
        Walker touched = actors[contactIndex - 1];
        // State 2 actors give value 1 when lit and are lit by a player carrying 1; state 0 actors
        // do the same with value 2. The player's status was copied before these checks, so
        // lighting uses the value held at the start of the tick.
        if (touched.state == 2) {
            if (touched.status == 1) {
                carriedColor[0] = 1;
            }
            if (targetWalker.status == 1) {
                touched.status = 1;
            }
        }
        if (touched.state == 0) {
            if (touched.status == 1) {
                carriedColor[0] = 2;
            }
            if (targetWalker.status == 2) {
                touched.status = 1;
            }
        }
        // An exit actor (typeId 7) counts as no contact until the puzzle is solved, so isRunning
        // cannot leave through it.
        if (touched.typeId == 7 && !solved) {
            contactIndex = 0;
        }
        // A state 1 switch toggles once per step onto it; onSwitch stops it toggling every tick
        // while the player stands on it.
        if (touched.typeId == 10) {
            if (!onSwitch && touched.state == 1) {
                touched.status = Math.abs(touched.status - 1);
            }
            onSwitch = true;
        }
        // Level 7 order: stepping on the next key in keyOrder advances only if that key is lit;
        // otherwise every key goes dark and the order restarts. Stepping on any other lit key that
        // was not already pressed in order also restarts it. keyOrder values serve both as slots
        // and as actor indexes.
        if (levelId == 7 && contactIndex != 0 && orderIndex < maxOrder) {
            Walker pressed = actors[contactIndex - 1];
            if (pressed.slot == keyOrder[orderIndex]) {
                if (actors[keyOrder[orderIndex]].status != 1) {
                    for (int i = 0; i < maxOrder; i++) {
                        actors[keyOrder[i]].status = 0;
                        orderIndex = 0;
                    }
                    return;
                }
                orderIndex++;
            } else if (pressed.status == 1) {
                int found = 0;
                for (int i = 0; i < orderIndex; i++) {
                    if (pressed.slot == keyOrder[i]) {
                        found = 1;
                    }
                }
                if (found == 0) {
                    for (int i = 0; i < maxOrder; i++) {
                        actors[keyOrder[i]].status = 0;
                        orderIndex = 0;
                    }
                    return;
                }
                return;
            }
        }
    }

    public boolean puzzleSolved(int level) {
        switch (level) {
            case 1:
                for (int i = 0; i < puzzleCount; i++) {
                    if (actors[puzzleActors[i]].state == 2 && actors[puzzleActors[i]].status != 1) {
                        return false;
                    }
                }
                return true;
            case 3:
                for (int i = 0; i < puzzleCount; i++) {
                    if (actors[puzzleActors[i]].state == 0 && actors[puzzleActors[i]].status != 1) {
                        return false;
                    }
                }
                return true;
            case 5:
            case 9:
                for (int i = 0; i < puzzleCount; i++) {
                    if (actors[puzzleActors[i]].state == 1 && actors[puzzleActors[i]].status != 1) {
                        return false;
                    }
                }
                for (int i = 0; i < puzzleCount; i++) {
                    if (actors[puzzleActors[i]].state == 1) {
                        actors[puzzleActors[i]].hitBox = null;
                    }
                }
                return true;
            case 7:
                if (orderIndex == maxOrder) {
                    for (int i = 0; i < puzzleCount; i++) {
                        if (actors[puzzleActors[i]].state == 1) {
                            actors[puzzleActors[i]].hitBox = null;
                        }
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Advances the player action by one call; states 1, 2 and 4 return to 0 once their counts run
     * out.
     */
    private void updateAction() {
        switch (actionState) {
            case 0:
                // In state 0 an attack press starts a swing. Otherwise the nearest enemy 30 to 100
                // away in the view cone is aimed at, and a shot starts only if something is aimed
                // at.
                if (attackPressed) {
                    targetWalker.animFrame = -1;
                    actionStep = 0;
                    aimIndex = -1;
                    actionState = 1;
                    break;
                }
                aimIndex = findTarget(30, 100);
                if (aimIndex != -1 && shootPressed) {
                    shotStep = 0;
                    actionState = 2;
                }
                break;
            case 1:
                // A fresh press restarts the swing, holding the key makes it wait at step 4, and
                // step 6 ends it. The room update looks for hits at step 1.
                if (attackPressed) {
                    attackPressed = false;
                    actionStep = 0;
                    targetWalker.animFrame = -1;
                } else if (actionStep != 4 || !attackHeld) {
                    actionStep++;
                }
                if (actionStep >= 6) {
                    actionState = 0;
                    attackPressed = false;
                    shootPressed = false;
                    actionStep = 0;
                    targetWalker.animFrame = -1;
                }
                break;
            case 2:
                // A shot lasts four calls: the room update takes ammo at step 0, holds the pose at
                // steps 0 to 2 and hits at step 3.
                shotStep++;
                if (shotStep >= 4) {
                    actionState = 0;
                    attackPressed = false;
                    actionStep = 0;
                    targetWalker.animFrame = -1;
                    shootPressed = false;
                }
                break;
            case 4:
                // Push-back lasts 10 calls and then also clears the stored move, so the player
                // stops.
                actionTimer++;
                if (actionTimer >= 10) {
                    actionTimer = 0;
                    actionState = 0;
                    attackPressed = false;
                    actionStep = 0;
                    targetWalker.animFrame = -1;
                    shootPressed = false;
                    moveDx = 0;
                    moveDy = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Affects only kinds 3, 4 and 6. The enemy ends its attack pose facing against (dx, dy) and
     * steps one unit along (dx, dy) if no actor and no solid block is there.
     */
    public void knockBack(int index, int dx, int dy) {
        Walker actor = actors[index];
        if (actor.kind >= 3 && actor.kind <= 6 && actor.kind != 5) {
            endAttack(actor, -dx, -dy);
            actor.face(-dx, -dy);
            int flags = actor.getBlockFlags(dx, dy);
            if (actor.findCollidingEntity(dx, dy) == 0 && (flags & 8 | flags & 4 | flags & 2) == 0) {
                actor.moveBy(dx, dy);
            }
            return;
        }
    }

    /**
     * Sets every kind 3, 4 and 6 enemy to speed 1, so the melee damage of 3 in hitActor takes it
     * to -2 and kills it.
     */
    public void hitAllEnemies() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].kind == 3 || actors[i].kind == 4 || actors[i].kind == 6) {
                actors[i].speed = 1;
                hitActor(i, false);
            }
        }
    }

    /**
     * Only kinds 3 to 6 take damage, with speed serving as health. A shot removes
     * GameState.counters for the current weapon row, a melee hit removes 3, and state -1 restarts
     * any attack in progress.
     */
    public void hitActor(int index, boolean byShot) {
        Walker actor = actors[index];
        if (actor.kind >= 3 && actor.kind <= 6) {
            // On level 10, typeIds 27 and 12 count as targets and vanish on their first hit.
            if (levelId == 10 && (actor.typeId == 27 || actor.typeId == 12)) {
                killedTargets++;
                actor.currentSprite.visible = false;
                actor.hitBox = null;
            }
            if (actor == focusActor) {
                hitFlashFrame = 0;
            }
            actor.state = -1;
            if (byShot) {
                actor.speed -= GameState.counters[GameState.currentRow];
            } else {
                actor.speed -= 3;
            }
            // Boss stages: 100 down to 67 is stage 0, 66 down to 34 stage 1, and 33 or less stage
            // 2; at 0 or less the boss is defeated.
            if (actor == focusActor) {
                if (actor.speed <= 33) {
                    healthLevel = 2;
                } else if (actor.speed <= 66) {
                    healthLevel = 1;
                } else if (actor.speed <= 100) {
                    healthLevel = 0;
                }
                if (actor.speed <= 0) {
                    defeatBoss();
                }
            }
            // A dead enemy becomes a pickup (kind 7) whose animFrame chooses what collectItem
            // gives: 0 to 2 ammo for that row, 3 lives, 4 the level 2 power-up, 5 gems, 6 an exit.
            // Kind 5 drops by nextRandom() % 4; other kinds drop gems.
            if (actor.speed <= 0) {
                if (actor.kind == 3 || actor.kind == 4 || actor.kind == 6) {
                    playSound(enemyDeathSound, 1);
                }
                actor.previousKind = actor.kind;
                actor.kind = 7;
                if (actor.previousKind == 5) {
                    actor.animFrame = BitmapFont.nextRandom() % 4;
                } else {
                    actor.animFrame = 5;
                }
                // On level 2, the first kind 5 death while GameState.busy is false drops the
                // power-up, and only once.
                if (levelId == 2 && actor.previousKind == 5) {
                    if (!GameState.busy && !this.powerupGiven) {
                        actor.animFrame = 4;
                        this.powerupGiven = true;
                    }
                }
                // On levels 61, 63 and 65, a kind 5 actor in slot 25, 32 or 15 becomes the last
                // exit instead of a pickup.
                if ((levelId == 61 || levelId == 63 || levelId == 65) && actor.previousKind == 5
                        && (actor.slot == 25 || actor.slot == 32 || actor.slot == 15)) {
                    exitActors[exitCount - 1] = actor.slot;
                    actor.animFrame = 6;
                    actor.kind = 2;
                }
                int boxId;
                // Each drop gets its sprite and hit box: frames 0 to 2 come from strip 55, 3 from
                // image 49, 4 from image 29, and 6 from image 12 with typeId 12 so isRunning
                // treats it as an exit; anything else uses the cursor image moved 4 pixels down.
                switch (actor.animFrame) {
                    case 0:
                    case 1:
                    case 2:
                        actor.subSprite = new AnimatedSprite(GameState.sprites[55],
                                GameState.sprites[55].getWidth() / 5, GameState.sprites[55].getHeight(), 50);
                        actor.subSprite.setFrame(actor.animFrame);
                        boxId = 15;
                        break;
                    case 3:
                        actor.subSprite = new AnimatedSprite(GameState.sprites[49], GameState.sprites[49].getWidth(),
                                GameState.sprites[49].getHeight(), 49);
                        actor.subSprite.setFrame(0);
                        boxId = 15;
                        break;
                    case 4:
                        actor.subSprite = new AnimatedSprite(GameState.sprites[29], GameState.sprites[29].getWidth(),
                                GameState.sprites[29].getHeight(), 29);
                        actor.subSprite.setFrame(0);
                        boxId = 29;
                        break;
                    case 6:
                        actor.subSprite = new AnimatedSprite(GameState.sprites[12], GameState.sprites[12].getWidth(),
                                GameState.sprites[12].getHeight(), 12);
                        actor.subSprite.setFrame(0);
                        boxId = 12;
                        actor.typeId = 12;
                        break;
                    default:
                        actor.subSprite = new AnimatedSprite(GameState.cursorImage, GameState.cursorImage.getWidth(),
                                GameState.cursorImage.getHeight(), 15);
                        actor.currentSprite.y += 4;
                        boxId = 15;
                        break;
                }
                // The new sprite is centred where the old one was and placed in the actor's scene
                // slot.
                int centerX = actor.currentSprite.centerX();
                int centerY = actor.currentSprite.centerY();
                actor.currentSprite = actor.subSprite;
                viewport.setAt(actor.currentSprite, actor.slot);
                actor.currentSprite.x = centerX - actor.currentSprite.width / 2;
                actor.currentSprite.y = centerY - actor.currentSprite.height / 2;
                actor.hitBox = Walker.hitBoxFor(boxId);
            }
            return;
        }
    }

    /**
     * Removes the boss by hiding it and setting its kind to 0, which hitActor no longer accepts,
     * and hides actor 28. Actors 23 to 26 are shown with hit box 10 if still hidden. Always
     * returns 0.
     */
    public int defeatBoss() {
        focusActor.currentSprite.visible = false;
        focusActor.hitBox = null;
        focusActor.kind = 0;
        bossDefeated = true;
        actors[28].currentSprite.visible = false;
        actors[28].kind = -1;
        if (!actors[23].currentSprite.visible) {
            actors[23].currentSprite.visible = true;
            actors[24].currentSprite.visible = true;
            actors[23].hitBox = Walker.hitBoxFor(10);
            actors[24].hitBox = Walker.hitBoxFor(10);
        }
        if (!actors[25].currentSprite.visible) {
            actors[25].currentSprite.visible = true;
            actors[26].currentSprite.visible = true;
            actors[25].hitBox = Walker.hitBoxFor(10);
            actors[26].hitBox = Walker.hitBoxFor(10);
        }
        return 0;
    }

    /**
     * Finds the boss in slot 19 and hides actors 23 to 26 until the boss's damage stages reveal
     * them.
     */
    public void initBoss() {
        for (int i = 0; i < actorCount; i++) {
            Walker actor = actors[i];
            switch (actor.slot) {
                case 19:
                    focusActor = actor;
                    break;
                case 23:
                case 24:
                case 25:
                case 26:
                    actor.hitBox = null;
                    actor.currentSprite.visible = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a circle 6 pixels below the boss's bottom edge, sized bubbleSize and changed by the
     * same eight-step pattern as bobBoss: 2 smaller and lower while the boss rises, 2 larger and
     * higher while it sinks.
     */
    public void drawBossShadow(Graphics graphics) {
        int shadowX = focusActor.currentSprite.centerX() - Scene.cameraX;
        int shadowY = focusActor.currentSprite.y + focusActor.currentSprite.height + 6 - Scene.cameraY;
        int size = bubbleSize;
        switch (shakeStep) {
            case 0:
            case 1:
            case 2:
                size -= 2;
                shadowY += 2;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                size += 2;
                shadowY -= 2;
                break;
            case 7:
                size -= 2;
                shadowY += 2;
                break;
            default:
                break;
        }
        graphics.setColor(0);
        graphics.fillArc(shadowX - size / 2, shadowY - size / 2, size, size, 0, 360);
    }

    /**
     * Moves the boss 2 pixels per call: up on steps 0 to 2 and 7, down on steps 3 to 6, so a full
     * cycle nets -6 + 8 - 2 = 0.
     */
    public void bobBoss() {
        shakeStep = (shakeStep + 1) % 8;
        switch (shakeStep) {
            case 0:
            case 1:
            case 2:
                focusActor.currentSprite.y -= 2;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                focusActor.currentSprite.y += 2;
                break;
            case 7:
                focusActor.currentSprite.y -= 2;
                break;
            default:
                break;
        }
    }

    /**
     * Draws nothing after defeat or game over. Otherwise it draws the health bar, the charge, the
     * falling marker and the hit flash.
     */
    public void drawBoss(Graphics graphics) {
        if (!bossDefeated && !deadEnd) {
            drawBar(graphics);
            int shadowX = focusActor.currentSprite.centerX() - Scene.cameraX;
            int shadowY = focusActor.currentSprite.y + focusActor.currentSprite.height + 6 - Scene.cameraY;
            // While charging, timer values 0 to 20 draw four dots closing in on the boss centre,
            // each 20 minus the timer away on both axes. At 21 and 22 it draws three parallel
            // lines from the centre and one from the shadow, each offset by (252, 128).
            if (bubbleState == 1) {
                int radius = 20;
                if (bubbleTimer <= radius) {
                    int centerX = focusActor.currentSprite.centerX() - Scene.cameraX;
                    int centerY = focusActor.currentSprite.centerY() - Scene.cameraY;
                    graphics.setColor(16777215);
                    graphics.fillArc(centerX - (radius - bubbleTimer) - 2, centerY - (radius - bubbleTimer) - 2, 4, 4, 0,
                            360);
                    graphics.fillArc(centerX - (radius - bubbleTimer) - 2, centerY + (radius - bubbleTimer) - 2, 4, 4, 0,
                            360);
                    graphics.fillArc(centerX + (radius - bubbleTimer) - 2, centerY + (radius - bubbleTimer) - 2, 4, 4, 0,
                            360);
                    graphics.fillArc(centerX + (radius - bubbleTimer) - 2, centerY - (radius - bubbleTimer) - 2, 4, 4, 0,
                            360);
                } else if (bubbleTimer <= 22) {
                    graphics.setColor(16777215);
                    int centerX = focusActor.currentSprite.centerX() - Scene.cameraX;
                    int centerY = focusActor.currentSprite.centerY() - Scene.cameraY;
                    graphics.drawLine(centerX, centerY, centerX + 252, centerY + 128);
                    graphics.drawLine(centerX - 1, centerY - 1, centerX - 1 + 252, centerY - 1 + 128);
                    graphics.drawLine(centerX + 1, centerY + 1, centerX + 1 + 252, centerY + 1 + 128);
                    graphics.setColor(0);
                    graphics.drawLine(shadowX, shadowY, shadowX + 252, shadowY + 128);
                }
            }
            // The marker draws a circle of radius markerTimer at the recorded point while a drop
            // moves down the screen. The drop's y is (viewHeight - screenY) / 10 times the timer,
            // so with viewHeight 200 and screenY 120 it goes 0, 8, 16 and so on up to 80.
            if (markerVisible && this.markerTimer <= 10) {
                int screenX = this.markerX - Scene.cameraX;
                int screenY = this.markerY - Scene.cameraY;
                int centerX = screenX;
                int centerY = screenY;
                int radius = this.markerTimer;
                graphics.setColor(3158064);
                graphics.fillArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
                int dropY = (Scene.viewHeight - screenY) / 10 * this.markerTimer;
                graphics.setColor(16757760);
                graphics.fillArc(centerX - 8, dropY - 8, 16, 16, 0, 360);
                graphics.setColor(16711680);
                graphics.fillArc(centerX - 6, dropY - 6, 12, 12, 0, 360);
                graphics.setColor(10485760);
                graphics.fillArc(centerX - 4, dropY - 4, 8, 8, 0, 360);
            }
            // The flash shows only while the boss speed is 0 or 1, drawing headSprite frames 0 and
            // 1 and then setting the frame to -1.
            if (hitFlashFrame != -1 && (focusActor.speed == 1 || focusActor.speed == 0)) {
                focusActor.headSprite.setFrame(hitFlashFrame);
                focusActor.headSprite.x = focusActor.currentSprite.centerX() - Scene.cameraX - focusActor.currentSprite.width / 2;
                focusActor.headSprite.y = focusActor.currentSprite.centerY() - Scene.cameraY - focusActor.currentSprite.height / 2;
                focusActor.headSprite.paint(graphics);
                hitFlashFrame++;
                if (hitFlashFrame >= 2) {
                    hitFlashFrame = -1;
                }
            }
            return;
        }
    }

    /**
     * Sets up the boss on the first call and does nothing during game over or the hint. The boss
     * and the hit effect advance on ticks where tickB is 0. The player action runs on every call
     * as in updateRoom, with the recoil state 3 added, and the falling marker runs last.
     */
    public void updateBoss() {
        if (!bossReady) {
            initBoss();
            bossReady = true;
        }
        if (deadEnd) {
            return;
        }
        if (hintShown) {
            return;
        }
        updateAction();
        if (tickB == 0) {
            // The hit effect ends after 4 slow ticks.
            if (hitTimer >= 4) {
                hitIndex = 0;
            } else {
                hitTimer++;
            }
            if (bubbleState == 0) {
                // keyFlag is kept within 1 to 2, 3 to 4 or 5 to 6 according to the damage stage.
                // Stages 1 and 2 also bring out actors 23 and 24, then 25 and 26.
                switch (healthLevel) {
                    case 0:
                        if (focusActor.keyFlag > 2) {
                            focusActor.keyFlag = 1;
                        }
                        if (focusActor.keyFlag < 1) {
                            focusActor.keyFlag = 2;
                        }
                        break;
                    case 1:
                        if (focusActor.keyFlag > 4) {
                            focusActor.keyFlag = 3;
                        }
                        if (focusActor.keyFlag < 3) {
                            focusActor.keyFlag = 4;
                        }
                        if (!actors[23].currentSprite.visible) {
                            actors[23].currentSprite.visible = true;
                            actors[24].currentSprite.visible = true;
                            actors[23].hitBox = Walker.hitBoxFor(10);
                            actors[24].hitBox = Walker.hitBoxFor(10);
                        }
                        break;
                    case 2:
                        if (focusActor.keyFlag > 6 || focusActor.keyFlag == 0) {
                            focusActor.keyFlag = 5;
                        }
                        if (focusActor.keyFlag < 5) {
                            focusActor.keyFlag = 6;
                        }
                        if (!actors[25].currentSprite.visible) {
                            actors[25].currentSprite.visible = true;
                            actors[26].currentSprite.visible = true;
                            actors[25].hitBox = Walker.hitBoxFor(10);
                            actors[26].hitBox = Walker.hitBoxFor(10);
                        }
                        break;
                    default:
                        break;
                }
                // With the player within 75 and in the boss's (1, 1) view cone, the boss starts
                // charging; otherwise it moves on along its path.
                if (targetWalker.distanceTo(focusActor) < 75 && isFacing(focusActor, targetWalker, 1, 1)) {
                    bubbleState = 1;
                } else {
                    focusActor.advanceWaypoint();
                }
            } else if (bubbleState == 1) {
                // At timer 21, a player still in view or within 25 is hit and thrown into state 3.
                // The timer then runs to 30 and the boss goes back to idle.
                if (bubbleTimer <= 20) {
                    bubbleTimer++;
                } else if (bubbleTimer == 21) {
                    if (isFacing(focusActor, targetWalker, 1, 1) || targetWalker.distanceTo(focusActor) <= 25) {
                        actionState = 3;
                        recoilTimer = 0;
                        attackPressed = false;
                        shootPressed = false;
                        moving = false;
                        onPlatform = false;
                    }
                    bubbleTimer++;
                } else if (bubbleTimer <= 30) {
                    bubbleTimer++;
                } else {
                    bubbleTimer = 0;
                    bubbleState = 0;
                }
            } else if (bubbleState == 3) {}
            bobBoss();
        }
        // Player action handling, the same as in updateRoom but with state 3 added.
        switch (actionState) {
            case 0:
                if (tickA == 0 && moving) {
                    targetWalker.face(dirX, dirY);
                    contactIndex = targetWalker.findCollidingEntity(dirX, dirY);
                    if (contactIndex == 0) {
                        blockedFlags = targetWalker.getBlockFlags(dirX, dirY);
                        blockedFlags = blockedFlags & 8 | blockedFlags & 4 | blockedFlags & 2;
                        if (blockedFlags == 0) {
                            onPlatform = false;
                            targetWalker.moveBy(dirX, dirY);
                            break;
                        }
                        if (onPlatform) {
                            targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                            targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                        }
                        break;
                    }
                    if (actors[contactIndex - 1].kind == 1) {
                        if (onPlatform) {
                            int platform = contactIndex - 1;
                            if (platform != carryIndex) {
                                carryDx = targetWalker.currentSprite.x - actors[platform].currentSprite.x;
                                carryDy = targetWalker.currentSprite.y - actors[platform].currentSprite.y;
                            }
                            carryIndex = platform;
                            targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                            targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                            targetWalker.moveBy(dirX, dirY);
                            carryDx = targetWalker.currentSprite.x - actors[carryIndex].currentSprite.x;
                            carryDy = targetWalker.currentSprite.y - actors[carryIndex].currentSprite.y;
                        } else {
                            carryIndex = contactIndex - 1;
                            targetWalker.moveBy(dirX, dirY);
                            carryDx = targetWalker.currentSprite.x - actors[carryIndex].currentSprite.x;
                            carryDy = targetWalker.currentSprite.y - actors[carryIndex].currentSprite.y;
                            onPlatform = true;
                        }
                        if (actors[contactIndex - 1].typeId == 31) {
                            falling = true;
                            roomType = 3;
                            stopAllSounds();
                            playSound(fallSound, 1);
                        }
                        break;
                    }
                    if (actors[contactIndex - 1].kind == 7) {
                        collectItem();
                        blockedFlags = targetWalker.getBlockFlags(dirX, dirY);
                        blockedFlags = blockedFlags & 8 | blockedFlags & 4 | blockedFlags & 2;
                        if (blockedFlags == 0) {
                            onPlatform = false;
                            targetWalker.moveBy(dirX, dirY);
                            break;
                        }
                        if (onPlatform) {
                            targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                            targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                        }
                    }
                    break;
                }
                if (onPlatform) {
                    targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                    targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                }
                break;
            case 1:
                if (actionStep < 4) {
                    startAttack(targetWalker, dirX, dirY);
                }
                if (actionStep == 1) {
                    contactIndex = targetWalker.findHit(dirX, dirY);
                    if (contactIndex == 0) {
                        contactIndex = targetWalker.findHit(-dirX, dirY);
                        if (contactIndex == 0) {
                            contactIndex = targetWalker.findHit(dirX, -dirY);
                        }
                    }
                    if (contactIndex != 0) {
                        Walker hit = actors[contactIndex - 1];
                        if (hit.kind >= 3 && hit.kind <= 6) {
                            hitPoint[0] = hit.currentSprite.centerX();
                            hitPoint[1] = hit.currentSprite.centerY();
                            hitIndex = contactIndex - 1;
                            hitTimer = 0;
                            hitDirX = dirX;
                            hitDirY = dirY;
                            hitByShot = 0;
                        }
                        hitActor(contactIndex - 1, false);
                    }
                    break;
                }
                if (actionStep >= 4 && !attackHeld) {
                    endAttack(targetWalker, dirX, dirY);
                }
                break;
            case 2:
                {
                    Walker aimed = actors[aimIndex];
                    if (shotStep == 0) {
                        GameState.gameStats[GameState.currentRow]--;
                    }
                    if (shotStep < 3) {
                        startShoot(targetWalker, dirX, dirY);
                        break;
                    }
                    if (shotStep == 3) {
                        hitPoint[0] = aimed.currentSprite.centerX();
                        hitPoint[1] = aimed.currentSprite.centerY();
                        hitIndex = aimIndex;
                        hitTimer = 0;
                        hitDirX = dirX;
                        hitDirY = dirY;
                        hitActor(aimIndex, true);
                        hitByShot = 1;
                    }
                    break;
                }
            case 3:
                // Recoil: the first call takes two lives and turns the player to (-1, -1); after
                // that the player slides (1, 1) each call and regains control after 25 calls.
                if (recoilTimer == 0) {
                    onPlatform = false;
                    attackPressed = false;
                    shootPressed = false;
                    moving = false;
                    for (int i = 0; i < 2; i++) {
                        hurtPlayer();
                    }
                    endAttack(targetWalker, -1, -1);
                    targetWalker.face(-1, -1);
                } else {
                    targetWalker.moveBy(1, 1);
                }
                recoilTimer++;
                if (recoilTimer >= 25) {
                    recoilTimer = 0;
                    endAttack(targetWalker, dirX, dirY);
                    actionState = 0;
                }
                break;
            default:
                break;
        }
        // Falling marker: while the player is more than 150 away, timer 1 records the player's
        // foot point, timers 1 to 10 show the marker, and at 11 a player still within 6 pixels of
        // the point is hurt. Closer in, the timer only runs on until 13. It wraps to 0 at 50,
        // restarting the cycle.
        if (targetWalker.distanceTo(focusActor) > 150) {
            markerTimer++;
            if (markerTimer == 1) {
                markerX = targetWalker.currentSprite.centerX();
                markerY = targetWalker.currentSprite.y + targetWalker.hitBox[1];
            }
            if (markerTimer == 11 && targetWalker.currentSprite.centerX() >= markerX - 6
                    && targetWalker.currentSprite.centerX() <= markerX + 6
                    && targetWalker.currentSprite.y + targetWalker.hitBox[1] >= markerY - 6
                    && targetWalker.currentSprite.y + targetWalker.hitBox[1] <= markerY + 6) {
                hurtPlayer();
            }
            if (markerTimer >= 11) {
                markerVisible = false;
            } else {
                markerVisible = true;
            }
        } else if (markerTimer >= 13) {
            markerVisible = false;
        } else {
            markerTimer++;
        }
        if (markerTimer >= 50) {
            markerTimer = 0;
        }
    }

    /**
     * Reads the touched pickup's animFrame: 0 to 2 add one ammo to that weapon row up to 99, 3
     * adds lives, 4 sets GameState.busy, and anything else adds 1 to 5 gems to the current gem
     * slot up to 100.
     */
    public void collectItem() {
        int[] counter = null;
        int lives = -1;
        int counterIndex = -1;
        int limit = 0;
        int amount = 1;
        switch (actors[contactIndex - 1].animFrame) {
            case 0:
                counter = GameState.gameStats;
                counterIndex = 0;
                limit = 99;
                break;
            case 1:
                counter = GameState.gameStats;
                counterIndex = 1;
                limit = 99;
                break;
            case 2:
                counter = GameState.gameStats;
                counterIndex = 2;
                limit = 99;
                break;
            case 3:
                lives = GameState.lives;
                limit = 3 * (2 + GameState.playerCount);
                break;
            case 4:
                GameState.busy = true;
                break;
            default:
                counter = GameState.levelPos;
                counterIndex = gemSlot;
                amount = Math.abs(BitmapFont.nextRandom()) % 5 + 1;
                limit = 100;
                break;
        }
        if (counter != null) {
            // The first gem pickup (frame 5) also shows message 5, once, with GameState.fullscreen
            // as the once flag.
            if (actors[contactIndex - 1].animFrame == 5 && !GameState.fullscreen) {
                GameState.fullscreen = true;
                messageShown = true;
                messageIndex = 5;
                revealIndex = 0;
                topTextId = 0;
                bottomTextId = 0;
            }
            // Below the cap, the amount is added and the pickup hidden. Otherwise the counter is
            // set to the cap and the pickup stays visible with no hit box. With 98 ammo, 98 < 99 -
            // 1 fails, so the count becomes 99 and the item stays in view.
            if (counter[counterIndex] < limit - amount) {
                counter[counterIndex] += amount;
                actors[contactIndex - 1].currentSprite.visible = false;
                actors[contactIndex - 1].hitBox = null;
            } else {
                actors[contactIndex - 1].hitBox = null;
                counter[counterIndex] = limit;
            }
        } else if (lives != -1) {
            // Lives are added only below the maximum, and addLives clamps the result.
            if (lives < limit) {
                addLives(3);
            }
            actors[contactIndex - 1].currentSprite.visible = false;
            actors[contactIndex - 1].hitBox = null;
        } else {
            actors[contactIndex - 1].currentSprite.visible = false;
            actors[contactIndex - 1].hitBox = null;
        }
        // When the two gem counters together reach 25, GameState.cursor counts the first three
        // times: each time, 25 gems are taken from the current slot and messages 6, 7 and 8 show
        // in turn.
        int bonusCost = 25;
        if (GameState.levelPos[0] + GameState.levelPos[1] >= bonusCost) {
            if (GameState.cursor == 0) {
                GameState.cursor++;
                GameState.levelPos[gemSlot] -= bonusCost;
                messageShown = true;
                messageIndex = 6;
                revealIndex = 0;
                topTextId = 0;
                bottomTextId = 0;
            } else if (GameState.cursor == 1) {
                GameState.cursor++;
                GameState.levelPos[gemSlot] -= bonusCost;
                messageShown = true;
                messageIndex = 7;
                revealIndex = 0;
                topTextId = 0;
                bottomTextId = 0;
            } else if (GameState.cursor == 2) {
                GameState.cursor++;
                GameState.levelPos[gemSlot] -= bonusCost;
                messageShown = true;
                messageIndex = 8;
                revealIndex = 0;
                topTextId = 0;
                bottomTextId = 0;
            }
        }
    }

    /**
     * Action room step: the player action runs on every call, and enemies and platforms move on
     * ticks where tickB is 0.
     */
    public void updateRoom() {
        updateAction();
        switch (actionState) {
            case 0:
                // The player steps only on ticks where tickA is 0. With no contact the player
                // moves if free or keeps following its platform if blocked. A platform (kind 1) is
                // ridden at a kept offset, recomputed on moving to a different platform, and a
                // typeId 31 platform starts the fall. A pickup is collected, then the move goes
                // ahead if free.
                if (tickA == 0 && moving) {
                    targetWalker.face(dirX, dirY);
                    contactIndex = targetWalker.findCollidingEntity(dirX, dirY);
                    if (contactIndex == 0) {
                        blockedFlags = targetWalker.getBlockFlags(dirX, dirY);
                        blockedFlags = blockedFlags & 8 | blockedFlags & 4 | blockedFlags & 2;
                        if (blockedFlags == 0) {
                            onPlatform = false;
                            targetWalker.moveBy(dirX, dirY);
                            break;
                        }
                        if (onPlatform) {
                            targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                            targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                        }
                        break;
                    }
                    if (actors[contactIndex - 1].kind == 1) {
                        if (onPlatform) {
                            int platform = contactIndex - 1;
                            if (platform != carryIndex) {
                                carryDx = targetWalker.currentSprite.x - actors[platform].currentSprite.x;
                                carryDy = targetWalker.currentSprite.y - actors[platform].currentSprite.y;
                            }
                            carryIndex = platform;
                            targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                            targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                            targetWalker.moveBy(dirX, dirY);
                            carryDx = targetWalker.currentSprite.x - actors[carryIndex].currentSprite.x;
                            carryDy = targetWalker.currentSprite.y - actors[carryIndex].currentSprite.y;
                        } else {
                            carryIndex = contactIndex - 1;
                            targetWalker.moveBy(dirX, dirY);
                            carryDx = targetWalker.currentSprite.x - actors[carryIndex].currentSprite.x;
                            carryDy = targetWalker.currentSprite.y - actors[carryIndex].currentSprite.y;
                            onPlatform = true;
                        }
                        if (actors[contactIndex - 1].typeId == 31) {
                            falling = true;
                            roomType = 3;
                            stopAllSounds();
                            playSound(fallSound, 1);
                        }
                        break;
                    }
                    if (actors[contactIndex - 1].kind == 7) {
                        collectItem();
                        blockedFlags = targetWalker.getBlockFlags(dirX, dirY);
                        blockedFlags = blockedFlags & 8 | blockedFlags & 4 | blockedFlags & 2;
                        if (blockedFlags == 0) {
                            onPlatform = false;
                            targetWalker.moveBy(dirX, dirY);
                            break;
                        }
                        if (onPlatform) {
                            targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                            targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                        }
                    }
                    break;
                }
                // Standing still on a platform follows it.
                if (onPlatform) {
                    targetWalker.currentSprite.x = carryDx + actors[carryIndex].currentSprite.x;
                    targetWalker.currentSprite.y = carryDy + actors[carryIndex].currentSprite.y;
                }
                break;
            case 1:
                // Swing: the pose holds for steps 0 to 3. At step 1, hits are looked for forward,
                // then with x mirrored, then with y mirrored; any contact goes to hitActor, and
                // enemies also start the hit effect. From step 4 the pose ends once the key is up.
                if (actionStep < 4) {
                    startAttack(targetWalker, dirX, dirY);
                }
                if (actionStep == 1) {
                    contactIndex = targetWalker.findHit(dirX, dirY);
                    if (contactIndex == 0) {
                        contactIndex = targetWalker.findHit(-dirX, dirY);
                        if (contactIndex == 0) {
                            contactIndex = targetWalker.findHit(dirX, -dirY);
                        }
                    }
                    if (contactIndex != 0) {
                        Walker hit = actors[contactIndex - 1];
                        if (hit.kind >= 3 && hit.kind <= 6) {
                            hitPoint[0] = hit.currentSprite.centerX();
                            hitPoint[1] = hit.currentSprite.centerY();
                            hitIndex = contactIndex - 1;
                            hitTimer = 0;
                            hitDirX = dirX;
                            hitDirY = dirY;
                            hitByShot = 0;
                        }
                        hitActor(contactIndex - 1, false);
                    }
                    break;
                }
                if (actionStep >= 4 && !attackHeld) {
                    endAttack(targetWalker, dirX, dirY);
                }
                break;
            case 2:
                {
                    // Shot: one ammo is taken at step 0, the pose holds at steps 0 to 2, and the
                    // aimed enemy is hit at step 3.
                    Walker aimed = actors[aimIndex];
                    if (shotStep == 0) {
                        GameState.gameStats[GameState.currentRow]--;
                    }
                    if (shotStep < 3) {
                        startShoot(targetWalker, dirX, dirY);
                        break;
                    }
                    if (shotStep == 3) {
                        hitPoint[0] = aimed.currentSprite.centerX();
                        hitPoint[1] = aimed.currentSprite.centerY();
                        hitIndex = aimIndex;
                        hitTimer = 0;
                        hitDirX = dirX;
                        hitDirY = dirY;
                        hitActor(aimIndex, true);
                        hitByShot = 1;
                    }
                    break;
                }
            default:
                break;
        }
        // Enemies: the one just hit is knocked back. Others keep to their path until the player
        // comes within 65, then attack while the player is within 75 or a charge is under way
        // (state not 0). Once the player leaves, they calm down and face away. Platforms also
        // advance on these ticks.
        if (tickB == 0) {
            if (hitTimer >= 4) {
                hitIndex = 0;
            } else {
                hitTimer++;
            }
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != targetWalker) {
                    Walker actor = actors[i];
                    if (actor.kind >= 3 && actor.kind <= 6 && actor.kind != 5) {
                        if (i == hitIndex) {
                            knockBack(i, hitDirX, hitDirY);
                        } else {
                            switch (actor.status) {
                                case 0:
                                    if (targetWalker.distanceTo(actor) < 65 && !deadEnd) {
                                        actor.status = 1;
                                        actor.state = -1;
                                        break;
                                    }
                                    actor.advanceWaypoint();
                                    break;
                                case 1:
                                    if (!deadEnd && (targetWalker.distanceTo(actor) <= 75 || actor.state != 0)) {
                                        enemyAttack(actor, targetWalker);
                                        break;
                                    }
                                    actor.status = 0;
                                    endAttack(actor, BitmapFont.sign(actor.currentSprite.centerX() - targetWalker.currentSprite.centerX()),
                                            BitmapFont.sign(actor.currentSprite.centerY()
                                                    - (targetWalker.currentSprite.y + targetWalker.currentSprite.height - 15)));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (actor.kind == 1) {
                        actor.advanceWaypoint();
                    }
                }
            }
            return;
        }
    }

    /**
     * During a fall, the player turns for 4 ticks, then drops a quarter of its height per tick
     * with clipSteps 1 to 4, and gameOver runs at tick 8. Otherwise only the contact is updated
     * for isRunning.
     */
    public void updateEnding() {
        if (falling) {
            endingStep++;
            targetWalker.face(dirX, dirY);
            if (endingStep > 4) {
                targetWalker.currentSprite.y += targetWalker.currentSprite.height / 4;
                targetWalker.currentSprite.clipSteps = endingStep - 4;
            }
            if (endingStep == 8) {
                gameOver();
            }
            return;
        }
        contactIndex = targetWalker.findCollidingEntity(targetWalker.deltaX, targetWalker.deltaY);
        switch (levelId) {
            default:
                return;
        }
    }

    /**
     * Draws one screen per frame, chosen in the same order the select key uses: pause, message,
     * intro, hint, or else the room with its overlays, then the HUD, the wipe, game over and debug
     * text on top.
     */
    public void render(Graphics graphics) {
        if (paused) {
            // Pause screens clear to black and draw the soft keys first. The pause menu centres
            // each row and puts the cursor image 5 pixels left of the selected row.
            int spacing = 10;
            int titleY = Hud.scrollY;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, Scene.viewWidth, Scene.viewHeight);
            drawSoftKeys(graphics);
            if (optionsShown) {
                GameState.hud.drawLevelList(graphics);
                return;
            }
            if (helpShown) {
                drawHint(graphics);
                return;
            }
            if (!confirmShown) {
                BitmapFont.setFontIndex(1);
                BitmapFont.drawString(graphics, GameCanvas.secondaryBuffer, pauseTitleText,
                        Scene.viewWidth / 2 - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, pauseTitleText) / 2, titleY,
                        0, 4 | 0x10);
                int itemY = titleY + (BitmapFont.getHeight(1) + spacing);
                for (int i = 0; i < 5; i++) {
                    BitmapFont.drawString(graphics, GameCanvas.secondaryBuffer, textIds[i],
                            Scene.viewWidth / 2 - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, textIds[i]) / 2, itemY, 0,
                            4 | 0x10);
                    if (menuIndex == i) {
                        Image cursor = Hud.cursorImage;
                        int textX = Scene.viewWidth / 2 - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, textIds[i]) / 2;
                        graphics.drawImage(cursor, textX - (Hud.cursorImage.getWidth() + 5), itemY, 0);
                    }
                    itemY += BitmapFont.getHeight(1);
                }
                return;
            }
            GameState.hud.drawList(graphics, Hud.levelIds, Hud.levelCount, Hud.confirmChoice);
            return;
        }
        if (messageShown) {
            drawMessage(graphics);
            drawSoftKeys(graphics);
            return;
        }
        if (introShown) {
            drawIntro(graphics);
            drawSoftKeys(graphics);
            return;
        }
        // The hint screen forces the more label and hides the left key.
        if (hintShown) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, Scene.viewWidth, Scene.viewHeight);
            topTextId = 0;
            bottomTextId = moreLabel;
            drawHint(graphics);
            drawSoftKeys(graphics);
            return;
        }
        // followedActor is rendered before the scene cells; the clip is then reset to the full
        // view for the overlays.
        followedActor.render();
        viewport.renderCells(graphics);
        graphics.setClip(0, 0, Scene.viewWidth, Scene.viewHeight);
        if (bossReady) {
            drawBoss(graphics);
        }
        if (focusActor != null && roomType == 3) {
            drawBossShadow(graphics);
        }
        // Hit effect: shot hits with weapon row 1 or 2 flash the target's tail or head sprite
        // while hitTimer is 0 to 2. Every hit draws a cross of four diagonal lines from hitPoint,
        // each hitTimer + 2 long.
        if (hitIndex != 0) {
            if (hitByShot == 1 && hitTimer <= 2) {
                Walker hit = actors[hitIndex];
                AnimatedSprite effect = null;
                switch (GameState.currentRow) {
                    case 1:
                        effect = hit.tailSprite;
                        break;
                    case 2:
                        effect = hit.headSprite;
                        break;
                    default:
                        break;
                }
                if (GameState.currentRow != 0) {
                    effect.setFrame(hitTimer % 2);
                    effect.x = hit.currentSprite.centerX() - Scene.cameraX - effect.width / 2;
                    effect.y = hit.currentSprite.centerY() - Scene.cameraY - effect.height / 2;
                    effect.paint(graphics);
                }
            }
            int size = hitTimer + 2;
            int cameraX = Scene.cameraX;
            int cameraY = Scene.cameraY;
            graphics.setColor(65280);
            graphics.drawLine(hitPoint[0] - cameraX, hitPoint[1] - cameraY, hitPoint[0] - cameraX + size,
                    hitPoint[1] - cameraY + size);
            graphics.drawLine(hitPoint[0] - cameraX, hitPoint[1] - cameraY, hitPoint[0] - cameraX - size,
                    hitPoint[1] - cameraY + size);
            graphics.drawLine(hitPoint[0] - cameraX, hitPoint[1] - cameraY, hitPoint[0] - cameraX + size,
                    hitPoint[1] - cameraY - size);
            graphics.drawLine(hitPoint[0] - cameraX, hitPoint[1] - cameraY, hitPoint[0] - cameraX - size,
                    hitPoint[1] - cameraY - size);
        }
        // Aim brackets show in action rooms while the current weapon has ammo.
        if (roomType == 0 && aimIndex != -1 && GameState.gameStats[GameState.currentRow] != 0) {
            drawTargetMarker(graphics, aimIndex);
        }
        // Shot line: built from steps of (2 dirX, dirY), starting 3 steps out and shotStep * 4
        // steps long. At step 2 facing (1, 1), it runs from centre + (6, 3) to centre + (22, 11),
        // with extraSprite frame 3 or 4 at its tip.
        if (actionState == 2 && shotStep >= 1 && shotStep <= 3) {
            if (GameState.currentRow == 0) {
                graphics.setColor(16776960);
            } else if (GameState.currentRow == 1) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(11206570);
            }
            int length = shotStep * 4;
            int stepX = 2 * dirX;
            int stepY = 1 * dirY;
            int startX = targetWalker.currentSprite.centerX() + 3 * stepX - Scene.cameraX;
            int startY = targetWalker.currentSprite.centerY() + 3 * stepY - Scene.cameraY;
            int endX = startX + length * stepX;
            int endY = startY + length * stepY;
            graphics.drawLine(startX, startY, endX, endY);
            targetWalker.extraSprite.x = endX + stepX;
            targetWalker.extraSprite.y = endY + stepY;
            int frame = dirX == dirY ? 3 : 4;
            targetWalker.extraSprite.setFrame(frame);
            targetWalker.extraSprite.paint(graphics);
        }
        // Alert kind 3 enemies with state 0 to 25 show their head sprite on level 8 and later and
        // their tail sprite before that, alternating frames with the state.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].kind == 3 && actors[i].status == 1 && actors[i].state <= 25 && actors[i].state != -1) {
                AnimatedSprite effect;
                if (levelId >= 8) {
                    effect = actors[i].headSprite;
                } else {
                    effect = actors[i].tailSprite;
                }
                int left = actors[i].currentSprite.centerX() - effect.width / 2;
                effect.x = left - Scene.cameraX;
                int top = actors[i].currentSprite.centerY() - effect.height / 2;
                effect.y = top - Scene.cameraY;
                effect.setFrame(actors[i].state % 2);
                effect.paint(graphics);
            }
        }
        drawHud(graphics);
        // wipeDone selects the closing wipe or the opening wipe.
        if (transitionActive) {
            if (wipeDone) {
                wipeClose(graphics);
            } else {
                wipeOpen(graphics);
            }
        }
        if (deadEnd) {
            drawGameOver(graphics);
        }
        if (debugShown) {
            drawDebug(graphics);
        }
    }

    /**
     * Draws only once the closing wipe has ended. It clears any fall clipping, blanks the screen,
     * shows player frame 3 and the texts below it, and in every case draws the player over the
     * rest.
     */
    public void drawGameOver(Graphics graphics) {
        if (!transitionActive) {
            if (falling) {
                targetWalker.currentSprite.clipSteps = 0;
                roomType = 0;
                falling = false;
            }
            BitmapFont.setFontIndex(1);
            GameState.hud.fillScreen(graphics, 0, 0, 0);
            targetWalker.currentSprite.setFrame(3);
            // The number is written into scratch space in primaryBuffer, at byte 1762 plus the
            // short at 272, which drawLives and drawGems also use. formatInt's result is taken as
            // the digit count, so a 0 placed after it ends the number.
            byte[] levelData = GameCanvas.primaryBuffer;
            byte[] text = GameCanvas.secondaryBuffer;
            int numberPos = 1762 + BitmapFont.readShort(levelData, 272);
            int playerTop = targetWalker.currentSprite.y;
            int textY = playerTop - Scene.cameraY + targetWalker.currentSprite.height;
            // If the room started with no continues, only the final text and the left key show.
            // Otherwise the continue text shows, then the count followed by text 2, or by text 3
            // when exactly one continue was left, skipping that text's first byte.
            if (startContinues == 0) {
                topTextId = mainLeftLabel;
                bottomTextId = 0;
                int width = BitmapFont.measureWidth(text, gameOverTextIds[1]);
                int textX = (Scene.viewWidth - width) / 2;
                BitmapFont.drawString(graphics, text, gameOverTextIds[1], textX, textY, 0, 0);
            } else {
                int variant = 0;
                if (startContinues == 1) {
                    variant = 1;
                }
                int width = BitmapFont.measureWidth(text, gameOverTextIds[0]);
                int textX = (Scene.viewWidth - width) / 2;
                BitmapFont.drawString(graphics, text, gameOverTextIds[0], textX, textY, 0, 0);
                levelData[numberPos + BitmapFont.formatInt(GameState.continues, levelData, numberPos)] = 0;
                int numberWidth = BitmapFont.measureWidth(levelData, numberPos);
                int totalWidth = numberWidth + BitmapFont.measureWidth(text, gameOverTextIds[2 + variant] + 1);
                int lineX = (Scene.viewWidth - totalWidth) / 2;
                int lineY = textY + BitmapFont.getHeight(1);
                BitmapFont.drawString(graphics, levelData, numberPos, lineX, lineY, 0, 0);
                BitmapFont.drawString(graphics, text, gameOverTextIds[2 + variant] + 1, lineX + numberWidth, lineY, 0, 0);
            }
            drawSoftKeys(graphics);
        }
        targetWalker.currentSprite.drawWithCamera(graphics, true);
    }

    public static void drawDebug(Graphics graphics) {
        String levelText = new String(new StringBuffer().append("Level:").append(levelNumber).toString());
        String roomText = new String(new StringBuffer().append("Room:").append(roomNumber).toString());
        String trackText = new String(new StringBuffer().append("TRK:").append(trackId).toString());
        String objectText = new String(new StringBuffer().append("OBJ:").append(objectId).toString());
        String puzzleText = new String(new StringBuffer().append("PUZ:").append(puzzleId).toString());
        String idText = new String(new StringBuffer().append("Level ID:").append(levelId).toString());
        graphics.setColor(255, 255, 255);
        graphics.drawString(levelText, 0, 30, 0);
        graphics.drawString(roomText, 0, 42, 0);
        graphics.drawString(trackText, 0, 54, 0);
        graphics.drawString(objectText, 0, 66, 0);
        graphics.drawString(puzzleText, 0, 78, 0);
        graphics.drawString(idText, 0, 90, 0);
    }

    /**
     * Only level 6 sets portalActor, so the swirl draws only there.
     */
    public static void drawPortal(Graphics graphics) {
        if (portalActor != null) {
            drawSwirl(graphics);
        }
    }

    /**
     * Draws 6-pixel corner brackets around the aimed actor's sprite, in the same per-weapon-row
     * colour as the shot line.
     */
    public void drawTargetMarker(Graphics graphics, int index) {
        int cornerLength = 6;
        if (GameState.currentRow == 0) {
            graphics.setColor(16776960);
        } else if (GameState.currentRow == 1) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(11206570);
        }
        int left = actors[aimIndex].currentSprite.centerX() - Scene.cameraX - actors[aimIndex].currentSprite.width / 2;
        int top = actors[aimIndex].currentSprite.centerY() - Scene.cameraY - actors[aimIndex].currentSprite.height / 2;
        int right = left + actors[aimIndex].currentSprite.width;
        int bottom = top + actors[aimIndex].currentSprite.height;
        graphics.drawLine(left, top, left, top + cornerLength);
        graphics.drawLine(left, top, left + cornerLength, top);
        graphics.drawLine(right, top, right - cornerLength, top);
        graphics.drawLine(right, top, right, top + cornerLength);
        graphics.drawLine(left, bottom, left, bottom - cornerLength);
        graphics.drawLine(left, bottom, left + cornerLength, bottom);
        graphics.drawLine(right, bottom, right, bottom - cornerLength);
        graphics.drawLine(right, bottom, right - cornerLength, bottom);
    }

    /**
     * Type 0 rooms show lives, the damage flash, ammo and, on level 2, the power-up once taken.
     * Type 1 rooms show the carried value's bar, or stop the warning sound when nothing is
     * carried. Type 3 rooms get letterbox bars. Gems show in every room type except 1 and 3.
     */
    public void drawHud(Graphics graphics) {
        if (roomType == 0) {
            drawLives(graphics);
            if (damageFlash) {
                drawDamageFlash(graphics);
            }
            drawAmmo(graphics);
            if (GameState.busy && levelId == 2) {
                drawPowerIcon(graphics);
            }
        } else if (roomType == 1) {
            if (targetWalker.status != 0) {
                drawBar(graphics);
            } else {
                stopSound(warningSound);
            }
        } else if (roomType == 3) {
            drawLetterbox(graphics);
        }
        if (roomType != 3 && roomType != 1) {
            drawGems(graphics);
        }
    }

    /**
     * Over ten frames, the border of thickness 5 shows on every other frame, starting with the
     * first; the eleventh call resets the flash.
     */
    public void drawDamageFlash(Graphics graphics) {
        int thickness = 5;
        if (flashCounter < 10) {
            if (flashOn) {
                flashOn = false;
            } else {
                flashOn = true;
                graphics.setColor(255, 0, 0);
                graphics.fillRect(0, 0, Scene.viewWidth, thickness);
                int bottomY = Scene.viewHeight - thickness;
                graphics.fillRect(0, bottomY, Scene.viewWidth, thickness);
                graphics.fillRect(0, 0, thickness, Scene.viewHeight);
                int rightX = Scene.viewWidth - thickness;
                graphics.fillRect(rightX, 0, thickness, Scene.viewHeight);
            }
            flashCounter++;
        } else {
            damageFlash = false;
            flashOn = false;
            flashCounter = 0;
        }
    }

    /**
     * Two bars, top and bottom, each half of 33 percent of the height.
     */
    public void drawLetterbox(Graphics graphics) {
        int barHeight = Hud.percentOfHeight(33) / 2;
        int width = Scene.viewWidth;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, barHeight);
        graphics.fillRect(0, Scene.viewHeight - barHeight, width, barHeight);
    }

    /**
     * Each label is drawn only when set; the boolean argument selects the side.
     */
    public void drawSoftKeys(Graphics graphics) {
        int font = 1;
        if (topTextId != 0) {
            BitmapFont.drawBubble(graphics, GameCanvas.secondaryBuffer, topTextId, font, false, 510414631, 417115249, 2);
        }
        if (bottomTextId != 0) {
            BitmapFont.drawBubble(graphics, GameCanvas.secondaryBuffer, bottomTextId, font, true, 510414631, 417115249, 2);
        }
    }

    /**
     * Carried value 1 shows countdown out of 200, value 2 shows timeout out of 150, and otherwise
     * the boss health shows out of 100, 10 pixels lower. With a bar 80 wide and countdown 50, the
     * fill is 80 * 50 / 200 = 20.
     */
    public void drawBar(Graphics graphics) {
        int barWidth = Hud.percentOfWidth(45);
        int value = 0;
        int active = 0;
        int barY = 10;
        if (targetWalker.status == 1) {
            barMax = 200;
            value = targetWalker.countdown;
            graphics.setColor(16711680);
            active = 1;
        } else if (targetWalker.status == 2) {
            barMax = 150;
            value = targetWalker.timeout;
            graphics.setColor(65535);
            active = 1;
        } else if (bossReady) {
            barMax = 100;
            value = focusActor.speed;
            graphics.setColor(8388608);
            barY += 10;
        }
        int fill = barWidth * value / barMax;
        // The player bars keep the warning sound looping while shown and stop it when the value
        // reaches 0.
        if (active != 0) {
            if (warningSound.getState() != 0) {
                playSound(warningSound, 0);
            }
            if (value == 0) {
                stopSound(warningSound);
            }
        }
        graphics.fillRect(5, barY - 5, fill, 5);
        graphics.setColor(510414631);
        graphics.drawRect(5, barY - 5, barWidth, 5);
    }

    /**
     * Writes prefix byte 120, the lives count and a 0 into the shared scratch text, then draws
     * icon 49 with the text after it.
     */
    public void drawLives(Graphics graphics) {
        int left = 5;
        byte[] levelData = GameCanvas.primaryBuffer;
        int textPos = 1762 + BitmapFont.readShort(levelData, 272);
        levelData[textPos] = 120;
        levelData[textPos + 1 + BitmapFont.formatInt(GameState.lives, levelData, textPos + 1)] = 0;
        BitmapFont.setFontIndex(1);
        BitmapFont.measureWidth(levelData, textPos);
        graphics.drawImage(GameState.sprites[49], left, 5, 0);
        BitmapFont.drawString(graphics, levelData, textPos, left + GameState.sprites[49].getWidth(), 5, 0, 4 | 0x10);
    }

    /**
     * Draws the gem count modulo 100 in the same scratch text, right-aligned 5 pixels from the
     * edge, with the gem icon before it.
     */
    public void drawGems(Graphics graphics) {
        byte[] levelData = GameCanvas.primaryBuffer;
        int textPos = 1762 + BitmapFont.readShort(levelData, 272);
        levelData[textPos + 1 + BitmapFont.formatInt(GameState.levelPos[gemSlot] % 100, levelData, textPos + 1)] = 0;
        levelData[textPos] = 120;
        BitmapFont.setFontIndex(1);
        int textWidth = BitmapFont.measureWidth(levelData, textPos);
        int left = Scene.viewWidth - (gemImage.getWidth() + textWidth + 5);
        graphics.drawImage(gemImage, left, 5, 0);
        BitmapFont.drawString(graphics, levelData, textPos, left + gemImage.getWidth(), 5, 0, 4 | 0x10);
    }

    /**
     * Shows ammo as two digits, which covers 0 to 99, the range collectItem caps it to, after the
     * current row's weapon icon centred near the bottom.
     */
    public void drawAmmo(Graphics graphics) {
        this.ammoText[0] = 120;
        int tens = GameState.gameStats[GameState.currentRow] / 10;
        int ones = GameState.gameStats[GameState.currentRow] - tens * 10;
        this.ammoText[1] = (byte) (tens + 48);
        this.ammoText[2] = (byte) (ones + 48);
        this.ammoText[3] = 0;
        weaponSprite.x = Scene.viewWidth / 2 - weaponSprite.width;
        weaponSprite.y = Scene.viewHeight - weaponSprite.height - 5;
        weaponSprite.setFrame(GameState.currentRow);
        weaponSprite.paint(graphics);
        BitmapFont.setFontIndex(1);
        BitmapFont.drawString(graphics, this.ammoText, 0, Scene.viewWidth / 2, weaponSprite.y, 0, 4 | 0x10);
    }

    public void drawPowerIcon(Graphics graphics) {
        int left = Scene.viewWidth / 2 - GameState.sprites[29].getWidth() / 2;
        graphics.drawImage(GameState.sprites[29], left, 5, 0);
    }

    /**
     * Shows the title only on the first page, then lines from revealIndex until they pass the
     * bottom, setting moreText when some did not fit. While hintShown, the timer counts down by
     * frame time; when it runs out, the hint closes and transitionActive starts the wipe that
     * wipeDone selects.
     */
    public void drawHint(Graphics graphics) {
        int row = 0;
        BitmapFont.setFontIndex(1);
        int titleX = Hud.scaledWidth(50) - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, textIds[1]) / 2;
        int titleY = Hud.scrollY;
        int bottom;
        if (revealIndex == 0) {
            BitmapFont.drawString(graphics, GameCanvas.secondaryBuffer, textIds[1], titleX, titleY, 0, 0);
            bottom = Hud.textBottom(1) - BitmapFont.getHeight(1);
        } else {
            bottom = Hud.textBottom(1);
        }
        BitmapFont.setFontIndex(1);
        int firstLineY = titleY + BitmapFont.getHeight(1);
        int textX = Hud.scaledWidth(5);
        if (hintTextIndex != -1) {
            for (int line = revealIndex; line < GameState.counts[hintTextIndex - GameState.offset]; line++) {
                int lineY = firstLineY + row++ * BitmapFont.getHeight(1);
                if (lineY <= bottom) {
                    BitmapFont.drawString(graphics, GameCanvas.secondaryBuffer,
                            GameState.cursorIndex[hintTextIndex - GameState.offset][line], textX, lineY, 0, 0);
                    if (line + 1 == GameState.counts[hintTextIndex - GameState.offset]) {
                        moreText = false;
                    }
                } else {
                    moreText = true;
                }
            }
        }
        if (hintShown) {
            bottomTextId = moreLabel;
        } else if (moreText) {
            bottomTextId = moreLabel;
        } else {
            bottomTextId = 0;
        }
        if (hintShown) {
            if (hintTimer > 0) {
                hintTimer -= GameCanvas.frameDeltaMs;
            } else {
                revealIndex = 0;
                hintShown = false;
                transitionActive = true;
                topTextId = mainLeftLabel;
                bottomTextId = mainRightLabel;
            }
        }
    }

    /**
     * Copies 33 rows of 9 signed bytes from primaryBuffer byte 760 into GameState.typeRows.
     */
    public static void loadTable() {
        int rows = 33;
        GameState.typeRows = new int[rows][9];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                GameState.typeRows[row][column] = GameCanvas.primaryBuffer[760 + row * 9 + column];
            }
        }
    }

    /**
     * Full lives are 3 * (2 + playerCount), so 9 with playerCount 1.
     */
    public static void resetLives() {
        GameState.lives = 3 * (2 + GameState.playerCount);
    }

    /**
     * Adds only while below full, and clamps an overshoot back to full, so 8 + 3 with a full of 9
     * gives 9.
     */
    public static void addLives(int amount) {
        if (GameState.lives < 3 * (2 + GameState.playerCount)) {
            GameState.lives += amount;
            if (GameState.lives > 3 * (2 + GameState.playerCount)) {
                resetLives();
            }
            return;
        }
    }

    /**
     * Keys 16384 and 4194304 quit. Keys 32768 and 2097152 spend a continue, refill lives and
     * reload this level, and do nothing when no continues are left.
     */
    public void onGameOverKey(int key) {
        switch (key) {
            case 16384:
            case 4194304:
                quitGame();
                break;
            case 32768:
            case 2097152:
                if (GameState.continues > 0) {
                    GameState.continues--;
                    Hud.setRunning(false);
                    resetLives();
                    Hud.continued = true;
                    Hud.startLoad(true, levelId);
                    Sphinx.canvas.setScreen(GameState.hud);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the portal oval, then draws four rings in two alternating colours, each ring's box a
     * quarter of the size smaller than the last. stripeOffset insets the rings one pixel more per
     * frame, and once past half a step it wraps and the colours swap. A portal 40 wide has stepX
     * 10, so the swap comes every 6 frames.
     */
    public static void drawSwirl(Graphics graphics) {
        int left = portalActor.currentSprite.x;
        int top = portalActor.currentSprite.y;
        int width = portalActor.currentSprite.width;
        int height = portalActor.currentSprite.height;
        int stepX = width / 4;
        int stepY = height / 4;
        int alternate = 0;
        if (stripeOn) {
            stripeBase = 13158655;
            stripeFlip = 6579400;
        } else {
            stripeFlip = 13158655;
            stripeBase = 6579400;
        }
        graphics.setColor(stripeBase);
        graphics.fillArc(left, top, width, height, 0, 360);
        for (int ring = 0; ring < 4; ring++) {
            if (alternate != 0) {
                graphics.setColor(stripeBase);
                alternate = 0;
            } else {
                graphics.setColor(stripeFlip);
                alternate = 1;
            }
            graphics.fillArc(left + stripeOffset, top + stripeOffset, width - 2 * stripeOffset,
                    height - 2 * stripeOffset, 0, 360);
            left += stepX / 2;
            top += stepY / 2;
            width -= stepX;
            height -= stepY;
        }
        stripeOffset++;
        if (stripeOffset > stepX / 2) {
            stripeOffset = 0;
            if (stripeOn) {
                stripeOn = false;
            } else {
                stripeOn = true;
            }
        }
    }

    /**
     * Bars from all four edges grow by 20 percent per frame, 20, 40, 60, so the third frame ends
     * the wipe and loads pendingCode if one is set.
     */
    private void wipeClose(Graphics graphics) {
        graphics.setColor(0);
        wipeProgress += wipeSpeed;
        graphics.fillRect(0, 0, Scene.viewWidth, Hud.percentOfHeight(wipeProgress));
        graphics.fillRect(0, Scene.viewHeight - Hud.scaleYEnd(wipeProgress), Scene.viewWidth,
                Hud.percentOfHeight(wipeProgress));
        graphics.fillRect(0, 0, Hud.percentOfWidth(wipeProgress), Scene.viewHeight);
        graphics.fillRect(Scene.viewWidth - Hud.scaledWidth(wipeProgress), 0, Hud.percentOfWidth(wipeProgress),
                Scene.viewHeight);
        if (wipeProgress >= 50) {
            transitionActive = false;
            wipeProgress = 0;
            if (pendingCode != -1) {
                changeRoom();
            }
        }
    }

    /**
     * The first frame starts from 50, then the bars shrink by 20 per frame: 50, 30, 10, -10,
     * ending the wipe on the fourth frame.
     */
    private void wipeOpen(Graphics graphics) {
        graphics.setColor(0);
        if (wipeProgress == 0) {
            wipeProgress = 50;
        } else {
            wipeProgress -= wipeSpeed;
        }
        graphics.fillRect(0, 0, Scene.viewWidth, Hud.percentOfHeight(wipeProgress));
        graphics.fillRect(0, Scene.viewHeight - Hud.scaleYEnd(wipeProgress), Scene.viewWidth,
                Hud.percentOfHeight(wipeProgress));
        graphics.fillRect(0, 0, Hud.percentOfWidth(wipeProgress), Scene.viewHeight);
        graphics.fillRect(Scene.viewWidth - Hud.scaledWidth(wipeProgress), 0, Hud.percentOfWidth(wipeProgress),
                Scene.viewHeight);
        if (wipeProgress <= 0) {
            transitionActive = false;
        }
    }

    /**
     * Stops the sounds and hands the pending room code to the Hud loader.
     */
    private void changeRoom() {
        stopAllSounds();
        Hud.startLoad(true, pendingCode);
        Sphinx.canvas.setScreen(GameState.hud);
    }

    /**
     * Draws lines from revealIndex down from the top until they pass Hud.textBottom(1), ending the
     * loop by setting line to the count. The soft keys become just the more label.
     */
    private void drawIntro(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, Scene.viewWidth, Scene.viewHeight);
        BitmapFont.setFontIndex(1);
        int row = 0;
        for (int line = revealIndex; line < GameState.messageLines[introIndex]; line++) {
            int textX = Hud.scaledWidth(5);
            int lineY = row++ * BitmapFont.getHeight(1);
            if (lineY <= Hud.textBottom(1)) {
                BitmapFont.drawString(graphics, GameCanvas.secondaryBuffer, GameState.messageLineOffsets[introIndex][line],
                        textX, lineY, 0, 0);
            } else {
                line = GameState.messageLines[introIndex];
            }
        }
        topTextId = 0;
        bottomTextId = moreLabel;
    }

    /**
     * Same layout as drawIntro, for the message chosen by messageIndex.
     */
    private void drawMessage(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, Scene.viewWidth, Scene.viewHeight);
        int row = 0;
        BitmapFont.setFontIndex(1);
        bottomTextId = moreLabel;
        for (int line = revealIndex; line < GameState.messageLines[messageIndex]; line++) {
            int textX = Hud.scaledWidth(5);
            int lineY = row++ * BitmapFont.getHeight(1);
            if (lineY <= Hud.textBottom(1)) {
                BitmapFont.drawString(graphics, GameCanvas.secondaryBuffer, GameState.messageLineOffsets[messageIndex][line],
                        textX, lineY, 0, 0);
            } else {
                line = GameState.messageLines[messageIndex];
                bottomTextId = moreLabel;
            }
        }
    }

    public static void playSound(Sound sound, int loops) {
        // Nothing plays while the menu has sound off.
        if (GameState.soundOff) {
            return;
        }
        if (sound != null) {
            // In the Sound API, state 0 is playing and 3 is uninitialised; both are skipped, so a
            // playing sound is not restarted.
            switch (sound.getState()) {
                case 0:
                case 3:
                    break;
                default:
                    sound.play(loops);
                    break;
            }
        }
    }

    public static void stopSound(Sound sound) {
        // Only a sound in state 0 is stopped, and never while sound is off.
        if (!GameState.soundOff && sound != null && sound.getState() == 0) {
            sound.stop();
        }
    }
}
