/*
 * Runs the game's front-end menus. It loads menu images one step per render call, shows a
 * localized main menu and its sub-screens, and lets the player start, resume or configure a game,
 * after which it builds the level in a series of load steps and hands the canvas to a LevelScreen.
 * Nearly all state is static and shared with GameState, BitmapFont, GameCanvas and LevelScreen,
 * and screenMode selects both the key handler and the drawing branch. render picks one view per
 * call in a fixed priority: language options, splash loading, text map, level loading, then the
 * menu. move turns directions into list navigation and forwards a key code to setKeyState, which
 * dispatches by screenMode. Progress is kept in a record store of twelve records, written by
 * saveRecords and read back in the same order by loadRecords.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import fensaro.Sphinx;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Its state is held mostly in static fields, so every instance shares it, and a second
 * construction resets parts of it through initialize.
 */
public class Hud implements InputListener {

	/**
	 * Decides what stop() does: true ends the MIDlet and false only suspends the canvas. It starts
	 * true and becomes false once render sees all splash steps done or isRunning has run a queued
	 * reload.
	 */
	public static boolean quitToSystem = true;

	/**
	 * Values of screenMode. setKeyState maps each of them to a key handler, and drawMenu maps most
	 * of them to a drawing branch.
	 */
	public final static int MENU_STATE_SPLASH = 0;

	public final static int MENU_STATE_PROMPT = 1;

	public final static int MENU_STATE_MAIN = 2;

	public final static int MENU_STATE_LEVEL_SELECT = 3;

	public final static int MENU_STATE_RESUME_CONFIRM = 4;

	public final static int MENU_STATE_SUB_MENU = 5;

	public final static int MENU_STATE_HELP = 6;

	/**
	 * Scrolls through the 18 entries of levelNameIds and goes back to the sub menu through
	 * handleInfoKey.
	 */
	public final static int MENU_STATE_LEVEL_LIST = 7;

	/**
	 * Scrolls through the 32 entries of itemIds and goes back through handleRoomDone.
	 */
	public final static int MENU_STATE_ITEM_LIST = 8;

	/**
	 * Scrolls through the stageCount lines built by loadStageIds and goes back through
	 * handleLevelDone.
	 */
	public final static int MENU_STATE_OPTIONS_LIST = 9;

	/**
	 * Reached from main menu entry 5, which the menu only offers while cheatEnabled widens its
	 * wrap bound.
	 */
	public final static int MENU_STATE_CHEAT = 10;

	/**
	 * Number of splash steps that updateLoading runs, one loadSprite index each, 0..8. loadSprite
	 * has a case for each of these nine indexes.
	 */
	public static int loadSteps = 9;

	/**
	 * When set, the next isRunning call runs all nine splash steps at once. handleMapAction sets
	 * it when the map closes, and startLoad sets it when called with active false.
	 */
	public static boolean reloadPending = false;

	/**
	 * Deadline for the busy wait in toggleSound.
	 */
	public long timeMark = System.currentTimeMillis();

	/**
	 * Milliseconds that input is ignored after sound is switched back on.
	 */
	public long pauseDuration = 800;

	/**
	 * True only during toggleSound's wait. While it holds, move and setKeyState return before
	 * doing anything.
	 */
	private static boolean pausing = false;

	/**
	 * Number of splash steps done, 0..loadSteps. render uses it to decide whether anything is
	 * drawn, and handleIntroKey uses it to decide whether presses count.
	 */
	private static int loadProgress;

	public Hud() {
		initialize();
	}

	private void initialize() {
		GameState.ensureInit();

		// The language row must be set before loadLanguage reads it. Row 3 selects the Deutsch
		// data file.
		optionRow = 3;
		loadLanguage();
		// The cheat sequence has to be filled before the first press reaches checkCheat.
		initCheatCodes();

		// Restarting at 0 makes render run the nine splash steps again from the beginning.
		loadProgress = 0;
		progressPercent = 0;
	}

	/**
	 * Reads text entry textIndex from primaryBuffer. A table of shorts at the start of the buffer
	 * gives each entry's offset, counted from byte 274, and byteLength gives the entry's length.
	 * For example, textIndex 5 reads the short at bytes 10..11, and if that short is 100 the text
	 * starts at byte 374. Each byte is widened to a char on its own, with no charset decoding.
	 */
	private static String loadText(int textIndex) {
		short offset = BitmapFont.readShort(GameCanvas.primaryBuffer, textIndex * 2);
		int length = BitmapFont.byteLength(GameCanvas.primaryBuffer, 274 + offset);
		// The extra slot holding '\0' is not part of the result, because valueOf copies only
		// length chars.
		char[] charBuffer = new char[length + 1];
		for (int i = 0; i < length; i++)
			charBuffer[i] = (char) GameCanvas.primaryBuffer[274 + offset + i];
		charBuffer[length] = '\0';

		return String.valueOf(charBuffer, 0, length);
	}

	/**
	 * Runs one splash step per call and returns false while steps remain, then true on every later
	 * call. The call that finishes the last step also switches to the main menu, resolves the menu
	 * text ids and starts menu music unless sound is off. progressPercent is
	 * loadProgress*100/loadSteps, so after 3 of 9 steps it is 33.
	 */
	private boolean updateLoading(Graphics g) {
		if (loadProgress < loadSteps) {
			loadSprite(loadProgress);
			loadProgress++;
			progressPercent = loadProgress * 100 / loadSteps;
			if (loadProgress >= loadSteps) {
				topTextId = backTextId;
				bottomTextId = hintTextId;
				screenMode = MENU_STATE_MAIN;
				// Reads its text ids from secondaryBuffer, so the language data loaded in
				// initialize must already be in place. drawMenu needs the menuY ids this fills.
				loadLayout();
				if (!GameState.soundOff) {
					initSound(GameState.menuPath);
					playSound();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Always returns true. A queued reload runs all splash steps in one call; step 0 calls
	 * releaseAssets, so this also frees the previous level screen's sprites. It then clears
	 * quitToSystem, so stop() suspends instead of exiting.
	 */
	public boolean isRunning() {
		if (reloadPending) {
			for (int i = 0; i < loadSteps; i++)
				loadSprite(i);
			reloadPending = false;
			quitToSystem = false;
		}
		// While a level load is active, each call advances one load step, unless GameState.vibrate
		// is set or the map is open.
		if (loadingActive && !GameState.vibrate && !mapOpen)
			updateLoadStep();
		return true;
	}

	/**
	 * Draws exactly one view per call. Each early return skips every view below it.
	 */
	public void render(Graphics g) {
		if (optionsOpen) {
			drawOptions(g);
			return;
		}
		// During the splash, render itself advances loading, so the splash moves forward one step
		// per drawn frame.
		if (!updateLoading(g)) {
			// Nothing is drawn until two steps have run. Step 0 loads the font image that
			// drawTitle writes with, and showHud, true at start, must also hold.
			if (loadProgress < 2 || !showHud)
				return;
			drawTitle(g);
			drawHint(g);
			return;
		}
		// Reaching this line means every splash step has finished.
		quitToSystem = false;
		if (mapOpen) {
			drawMap(g);
			return;
		}
		if (loadingActive) {
			drawDialog(g);
			return;
		}
		// Main menu view, drawn in this order: black fill, decorative tiles, logo and animated
		// cursor, the list for the current screenMode, and finally the hint bubbles on top.
		fillScreen(g, 0, 0, 0);
		drawBackground(g);
		drawFooter(g);
		drawMenu(g);
		drawHint(g);
	}

	/**
	 * Handles directional input. (0,-1) and (0,1) move the selection in the current list, and
	 * (-1,0) and (1,0) change a cheat option. Each of these four then forwards a key code to
	 * setKeyState. Any other dx/dy pair does nothing.
	 */
	public void move(int dx, int dy) {
		int cheatOffset = 0;

		// The cheat entry adds a sixth main menu row only while cheatEnabled is set, which raises
		// the wrap bound from 4 to 5.
		if (cheatEnabled) {
			cheatOffset = 1;
		}
		// All input is dropped while inputLocked or pausing is set.
		if (inputLocked || pausing) {
			return;
		}
		if (dx == 0 && dy == -1) {
			if (optionsOpen) {
				// Language rows wrap over 0..4, the five rows that drawOptions shows.
				optionRow = cycleIndex(optionRow, 4, -1);
				return;
			}
			switch (screenMode) {
			case MENU_STATE_MAIN:
				menuIndex = cycleIndex(menuIndex, 4 + cheatOffset, -1);
				// Row 1 is hidden when there is no saved game, so moving up onto it steps once
				// more, from 2 through 1 to 0.
				if (menuIndex == 1 && !GameState.hasSavedGame) {
					menuIndex--;
				}
				break;

			case MENU_STATE_LEVEL_SELECT:
				confirmChoice = cycleIndex(confirmChoice, 1, -1);
				break;

			case MENU_STATE_SUB_MENU:
				subMenuIndex = cycleIndex(subMenuIndex, 2, -1);
				break;

			case MENU_STATE_HELP:
				helpPage = cycleIndex(helpPage, 1, -1);
				break;

			case MENU_STATE_LEVEL_LIST:
				// clampIndex stops at the ends instead of wrapping. The largest offset leaves the
				// last visibleCount entries on screen, so 18 entries with 6 visible rows allow
				// offsets 0..12.
				listOffset = clampIndex(listOffset, 18 - visibleCount, -1);
				break;

			case MENU_STATE_ITEM_LIST:
				listOffset = clampIndex(listOffset, 32 - visibleCount, -1);
				break;

			case MENU_STATE_OPTIONS_LIST:
				listOffset = clampIndex(listOffset, stageCount - visibleCount, -1);
				break;

			case MENU_STATE_CHEAT:
				// optionIndex wraps over 0..6, the seven rows the cheat screen draws.
				optionIndex = cycleIndex(optionIndex, 6, -1);

				// Only the room row shows the level-set hint. handleCheatKey starts a level only
				// while bottomTextId is non-zero, so confirming works from that row alone.
				if (optionIndex == 1) {
					bottomTextId = levelSetTextId;
				} else {
					bottomTextId = 0;
				}
				break;
			}
			// The direction is also sent as a press, so the screen handlers and the cheat sequence
			// see it too.
			setKeyState(64, true);
		} else if (dx == 0 && dy == 1) {
			if (optionsOpen) {
				optionRow = cycleIndex(optionRow, 4, 1);
				return;
			}
			switch (screenMode) {
			case MENU_STATE_MAIN:
				menuIndex = cycleIndex(menuIndex, 4 + cheatOffset, 1);
				// Moving down onto the hidden row 1 skips to row 2.
				if (menuIndex == 1 && !GameState.hasSavedGame) {
					menuIndex++;
				}
				break;

			case MENU_STATE_LEVEL_SELECT:
				confirmChoice = cycleIndex(confirmChoice, 1, -1);
				break;

			case MENU_STATE_SUB_MENU:
				subMenuIndex = cycleIndex(subMenuIndex, 2, 1);
				break;

			case MENU_STATE_HELP:
				helpPage = cycleIndex(helpPage, 1, 1);
				break;

			case MENU_STATE_LEVEL_LIST:
				listOffset = clampIndex(listOffset, 18 - visibleCount, 1);
				break;

			case MENU_STATE_ITEM_LIST:
				listOffset = clampIndex(listOffset, 32 - visibleCount, 1);
				break;

			case MENU_STATE_OPTIONS_LIST:
				listOffset = clampIndex(listOffset, stageCount - visibleCount, 1);
				break;

			case MENU_STATE_CHEAT:
				optionIndex = cycleIndex(optionIndex, 6, 1);

				if (optionIndex == 1) {
					bottomTextId = levelSetTextId;
				} else {
					bottomTextId = 0;
				}
				break;
			}
			setKeyState(4096, true);
		} else if (dx == -1 && dy == 0) {
			// Only the cheat screen reacts to sideways input here, but the key code is forwarded
			// either way.
			switch (screenMode) {
			case MENU_STATE_CHEAT:
				changeCheatOption(-1);
				break;
			}
			setKeyState(256, true);
		} else if (dx == 1 && dy == 0) {
			switch (screenMode) {
			case MENU_STATE_CHEAT:
				changeCheatOption(1);
				break;
			}
			setKeyState(1024, true);
		}
	}

	/**
	 * Only presses are handled; with pressed false nothing happens. The options handler runs first
	 * but does not stop dispatch. An open map takes every press, and an active level load swallows
	 * them. Otherwise screenMode picks the handler.
	 */
	public void setKeyState(int keyCode, boolean pressed) {
		if (pressed) {
			if (inputLocked || pausing)
				return;
			if (optionsOpen) {
				handleOptionKey(keyCode);
			}
			if (mapOpen) {
				handleMapAction(keyCode);
				return;
			}
			if (loadingActive)
				return;
			switch (screenMode) {
			case MENU_STATE_SPLASH:
				handleIntroKey(keyCode);
				break;

			case MENU_STATE_PROMPT:
				handleExitKey(keyCode);
				break;

			case MENU_STATE_MAIN:
				handleMainMenu(keyCode);
				break;

			case MENU_STATE_LEVEL_SELECT:
				handleLevelSelect(keyCode);
				break;

			case MENU_STATE_SUB_MENU:
				handleSubMenuKey(keyCode);
				break;

			case MENU_STATE_HELP:
				handleHelpKey(keyCode);
				break;

			case MENU_STATE_LEVEL_LIST:
				handleInfoKey(keyCode);
				break;

			case MENU_STATE_ITEM_LIST:
				handleRoomDone(keyCode);
				break;

			case MENU_STATE_OPTIONS_LIST:
				handleLevelDone(keyCode);
				break;

			case MENU_STATE_CHEAT:
				handleCheatKey(keyCode);
				break;
			}
			// Runs after the screen handler, so one press can both act in a menu and advance the
			// cheat sequence.
			checkCheat(keyCode);
		}
	}

	public void start() {
		// Resumes menu music under the conditions checked in setPressed.
		setPressed(false);
	}

	public void pause() {
		// Stops menu music under the conditions checked in setPressed.
		setPressed(true);
	}

	public void reset() {
		Sphinx.canvas.setSuspended(false, true);
	}

	public void stop() {
		// While quitToSystem holds, which is true until the splash has finished, the whole MIDlet
		// is ended. After that the shared canvas is only suspended.
		if (quitToSystem) {
			BitmapFont.getMidlet().notifyDestroyed();
		} else
			Sphinx.canvas.setSuspended(true, true);
	}

	/**
	 * Controls menu music when the menu is hidden or shown. Hiding marks the menu hidden and stops
	 * the music if sound is on and GameState.visible is false. Showing restarts the music under
	 * the same conditions, unless a level load is running. In both cases GameState.visible is
	 * cleared afterwards, so the next call sees it false.
	 */
	public void setPressed(boolean hiding) {
		if (hiding) {
			hidden = true;
			if (!GameState.soundOff && !GameState.visible) {
				stopSound();
			}
		} else if (!GameState.soundOff && !GameState.visible && !loadingActive) {
			initSound(GameState.menuPath);
			playSound();
		}
		GameState.visible = false;
	}

	/**
	 * Steps value by one within 0..bail inclusive and wraps at both ends, so bail is the last
	 * valid index, not a count. With bail 4, dir 1 turns 4 into 0 and dir -1 turns 0 into 4. Any
	 * dir other than 1 counts as a step down.
	 */
	public int cycleIndex(int value, int bail, int dir) {
		if (dir == 1) {
			if (value == bail) {
				value = 0;
			} else {
				value++;
			}
		} else if (value == 0) {
			value = bail;
		} else {
			value--;
		}
		return value;
	}

	/**
	 * Steps value toward nval or toward 0 without wrapping and records the position in scrollEdge:
	 * 0 at the top, 2 at the bottom end, 1 in between. With nval 12, going down from 11 gives 12
	 * and scrollEdge 2, and going up from 12 gives 11 and scrollEdge 1.
	 */
	public int clampIndex(int value, int nval, int dir) {
		scrollEdge = 1;
		if (dir == 1) {
			if (value < nval) {
				value++;
			}
			if (value == nval) {
				scrollEdge = 2;
			}
		} else {
			if (value > 0) {
				value--;
			}
			if (value == 0) {
				scrollEdge = 0;
			}
		}
		return value;
	}

	/**
	 * Each confirm-type code pages the map text forward by rows+1 lines. When the next page would
	 * not start before the last line, the map closes instead. For example, with 40 lines and rows
	 * 9 the offset goes 0, 10, 20, 30, and at 30 the test 40 < 40 fails, so the next press closes
	 * the map.
	 */
	public void handleMapAction(int keyCode) {
		switch (keyCode) {
		case 512:
		case 32768:
		case 65536:
		case 2097152:
			// Number of whole lines that fit above textBottom. For example, a bottom of 100 with
			// 12-pixel lines gives 8, because of integer division.
			int rows = textBottom(1) / BitmapFont.getHeight(1);
			if (listOffset + (rows + 1) < GameState.messageLines[worldIndex]) {
				listOffset += rows + 1;
				if (listOffset + rows >= GameState.messageLines[worldIndex]) {
					bottomTextId = backTextId;
				}
			} else {
				// Closing clears the level choice, queues a splash reload for isRunning and
				// restores the menu hints.
				GameState.selectedIndex = -1;
				loadingActive = false;
				reloadPending = true;
				mapOpen = false;
				topTextId = backTextId;
				bottomTextId = hintTextId;
				// The saved game is dropped, so the main menu stops offering row 1 and the store
				// is removed below.
				GameState.hasSavedGame = false;
				try {
					// Any failure to delete, a missing store included, is ignored.
					RecordStore.deleteRecordStore(GameState.dataFileName);
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	/**
	 * Presses are ignored until more than two splash steps have run. The first two qualifying
	 * presses only count retries. The third moves to the exit prompt, records the step reached in
	 * continueFrom and resets the shown percentage. Because continueFrom then stays non-zero, the
	 * prompt is entered at most once.
	 */
	public void handleIntroKey(int keyCode) {
		if (loadProgress <= 2)
			return;
		switch (keyCode) {
		case 16384:
		case 32768:
		case 65536:
		case 2097152:
		case 4194304:
			if (retryCount < 2) {
				retryCount++;
				retryTimer = 0;
			} else if (continueFrom == 0) {
				continueFrom = loadProgress;
				progressPercent = 0;
				showHud = true;
				topTextId = backTextId;
				bottomTextId = 0;
				screenMode = MENU_STATE_PROMPT;
			}
			break;
		}
	}

	/**
	 * Either of these two codes ends the MIDlet and clears the canvas screen. Any other code
	 * leaves the prompt waiting.
	 */
	public void handleExitKey(int keyCode) {
		switch (keyCode) {
		case 16384:
		case 4194304:

			BitmapFont.getMidlet().notifyDestroyed();
			Sphinx.canvas.setScreen(null);
			break;
		}
	}

	/**
	 * Confirm-type codes act on menuIndex. The two back-type codes open the help box directly, the
	 * same as entry 4.
	 */
	public void handleMainMenu(int keyCode) {
		switch (keyCode) {
		case 512:
		case 32768:
		case 65536:
		case 2097152:
			switch (menuIndex) {
			case 0:
				// With a saved game, starting anew first asks for confirmation in LEVEL_SELECT.
				// The confirmation text is wrapped only on the first visit and cached in the 10
				// slots of levelIds, at 85% of the screen width.
				if (GameState.hasSavedGame) {
					screenMode = MENU_STATE_LEVEL_SELECT;
					if (levelCount == 0) {
						levelCount = LevelScreen.wrapText(GameCanvas.secondaryBuffer, helpItemId, 1, levelIds, null,
								10, scaledWidth(85));
					}
					break;
				}
				startGame();
				break;

			case 1:
				screenMode = MENU_STATE_RESUME_CONFIRM;
				screenMode = MENU_STATE_MAIN;
				// Resuming reads the records back, maxTime included because action is true, then
				// starts loading the saved level index and stops the menu music.
				loadRecords(true);
				startLoad(true, GameState.selectedIndex);
				stopSound();
				break;

			case 2:
				// Flips sound on or off; toggleSound also swaps the row 2 label.
				toggleSound();
				break;

			case 3:
				screenMode = MENU_STATE_SUB_MENU;
				topTextId = confirmTextId;
				break;

			case 4:
				// The help text is wrapped once and cached, in the same way as levelIds.
				if (helpFrameCount == 0) {
					helpFrameCount = LevelScreen.wrapText(GameCanvas.secondaryBuffer, restartItemId, 1, helpFrames,
							null, 10, scaledWidth(85));
				}
				screenMode = MENU_STATE_HELP;
				// Preselects choice 1 in the help box. In handleHelpKey, choice 1 returns to the
				// menu and choice 0 quits.
				helpPage = 1;
				topTextId = confirmTextId;
				break;

			case 5:
				// The row label drawn for this entry is the literal cheat text, not a menuY id.
				screenMode = MENU_STATE_CHEAT;
				bottomTextId = 0;
				topTextId = retryTextId;
				break;
			}
			break;

		case 16384:
		case 4194304:
			if (helpFrameCount == 0) {
				helpFrameCount = LevelScreen.wrapText(GameCanvas.secondaryBuffer, restartItemId, 1, helpFrames, null, 10,
						scaledWidth(85));
			}
			screenMode = MENU_STATE_HELP;
			helpPage = 1;
			topTextId = confirmTextId;
		}
	}

	/**
	 * Flips GameState.soundOff and swaps the text id of menu row 2 between two index entries,
	 * bytes 46 and 66, so the label matches the new state. Switching sound on also starts the menu
	 * music and then waits pauseDuration ms with pausing set.
	 */
	public void toggleSound() {
		if (!GameState.soundOff) {
			GameState.soundOff = true;
			menuY[2] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 66);
			stopSound();
		} else {
			GameState.soundOff = false;
			menuY[2] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 46);
			initSound(GameState.menuPath);
			pausing = true;
			playSound();
			// ignore input for pauseDuration milliseconds
			timeMark = System.currentTimeMillis() + pauseDuration;
			// The loop blocks the calling thread until the deadline passes. Any input that reaches
			// move or setKeyState meanwhile is dropped because pausing is true.
			while (timeMark > System.currentTimeMillis())
				;
			pausing = false;
		}
	}

	/**
	 * Resets the run for a fresh game and starts the level load at index 0. Values guarded by an
	 * active cheat are left alone: allLifes keeps playerCount, allScarabs keeps levelPos, and
	 * unlimitedDarts keeps gameStats.
	 */
	public void startGame() {
		screenMode = MENU_STATE_MAIN;
		if (!allLifes) {
			GameState.playerCount = 0;
		}
		if (!allScarabs) {
			GameState.levelPos[0] = 0;
			GameState.levelPos[1] = 0;
		}
		GameState.currentRow = 0;
		if (!unlimitedDarts) {
			// Starting stats, 20 and two zeros, unless unlimitedDarts holds the -1 values set by
			// changeCheatOption.
			GameState.gameStats[0] = 20;
			GameState.gameStats[1] = 0;
			GameState.gameStats[2] = 0;
		}
		LevelScreen.resetLives();
		GameState.maxTime = 12;
		GameState.cursor = 0;
		GameState.continues = 3;
		GameState.busy = false;
		LevelScreen.optionsShown = false;
		LevelScreen.paused = false;
		LevelScreen.confirmShown = false;
		GameState.fullscreen = false;
		stopSound();
		// Marks the first dataBuffer byte -1. saveRecords writes all eight bytes of dataBuffer as
		// record 7.
		GameState.dataBuffer[0] = -1;
		// Id 0 is not 100, so this starts the six-step level load rather than opening the map.
		startLoad(true, 0);
	}

	/**
	 * confirmChoice 0 starts a new game over the saved one. Any other choice, or a back-type code,
	 * returns to the main menu.
	 */
	public void handleLevelSelect(int keyCode) {
		switch (keyCode) {
		case 512:
		case 32768:
		case 65536:
		case 2097152:
			if (confirmChoice == 0) {
				startGame();
				break;
			}
			screenMode = MENU_STATE_MAIN;
			topTextId = backTextId;
			break;

		case 16384:
		case 4194304:
			screenMode = MENU_STATE_MAIN;
			topTextId = backTextId;
			break;
		}
	}

	/**
	 * Confirm-type codes open one of the three scrolling lists. Back-type codes return to the main
	 * menu.
	 */
	public void handleSubMenuKey(int keyCode) {
		switch (keyCode) {
		case 512:
		case 32768:
		case 65536:
		case 2097152:
			// visibleCount must be known before move clamps the list offsets, so it is computed
			// when a list is opened.
			computeVisibleRows(1);
			switch (subMenuIndex) {
			case 0:
				screenMode = MENU_STATE_LEVEL_LIST;
				topTextId = confirmTextId;
				bottomTextId = 0;
				// Each list opens at the top, with offset 0 and scrollEdge 0 so drawScrollBar
				// shows only the top-end arrow.
				listOffset = 0;
				scrollEdge = 0;
				return;

			case 1:
				screenMode = MENU_STATE_ITEM_LIST;
				topTextId = confirmTextId;
				bottomTextId = 0;
				listOffset = 0;
				scrollEdge = 0;
				return;

			case 2:
				screenMode = MENU_STATE_OPTIONS_LIST;
				topTextId = confirmTextId;
				bottomTextId = 0;
				listOffset = 0;
				scrollEdge = 0;
				return;
			}
			break;

		case 16384:
		case 4194304:
			screenMode = MENU_STATE_MAIN;
			topTextId = backTextId;
			break;
		}
	}

	/**
	 * Back-type codes return from the 32-entry item list to the sub menu. Scrolling is handled in
	 * move.
	 */
	public void handleRoomDone(int keyCode) {
		switch (keyCode) {
		case 16384:
		case 4194304:
			screenMode = MENU_STATE_SUB_MENU;
			topTextId = confirmTextId;
			bottomTextId = hintTextId;
			break;
		}
	}

	/**
	 * Drops the references held by the current level screen and most shared sprites so the garbage
	 * collector can reclaim them. Slots 49 and 52, which loadSprite turns into cursorImage and
	 * scrollArrow, are kept.
	 */
	public static void releaseAssets() {
		// Precondition: GameState.currentScreen must be non-null, or this first dereference
		// throws.
		GameState.currentScreen.gemImage = null;
		GameState.currentScreen.iconImages = null;
		GameState.currentScreen.effectImages = null;
		GameState.currentScreen.followedActor = null;
		GameState.currentScreen.weaponSprite = null;
		GameState.currentScreen.targetWalker = null;
		GameState.currentScreen.livesSprite = null;
		GameState.currentScreen.pickupSprite = null;
		GameState.currentScreen.playerActor = null;
		GameState.logo = null;
		GameState.background = null;
		// Only the first actorCount actor slots are cleared.
		for (int i = 0; i < GameState.currentScreen.actorCount; i++)
			GameState.currentScreen.actors[i] = null;
		for (int i = 0; i < 57; i++) {
			if (i == 49 || i == 52) {
				continue;
			}
			GameState.sprites[i] = null;
		}
		GameState.currentScreen = null;
		System.gc();
		GameState.currentScreen = null;
		System.gc();
	}

	/**
	 * Builds a fresh LevelScreen for GameState.selectedIndex. It clears the menu sprites and the
	 * shared slots, again keeping 49 and 52, loads the image set for that index, lets the new
	 * screen load its sprites, and saves the records. Because of that save, a later resume starts
	 * at this level.
	 */
	public void reloadAssets() {
		bubbleSprite = null;
		leftArrow = null;
		rightArrow = null;
		logoImage = null;
		cursorSprite = null;
		titleImage = null;
		GameState.logo = null;
		GameState.background = null;
		for (int i = 0; i < 57; i++) {
			if (i == 49 || i == 52) {
				continue;
			}
			GameState.sprites[i] = null;
		}
		GameState.currentScreen = null;
		System.gc();
		// The old screen reference is cleared and collected before the new one is built. The new
		// screen must exist before loadSprites is called on it.
		GameState.currentScreen = new LevelScreen();
		loadImageSet(GameState.selectedIndex);
		GameState.currentScreen.loadSprites();
		saveRecords();
	}

	/**
	 * Even indexes load one image set and odd indexes another. Index 10 is even and gets extra
	 * images on top of the even set. loadImage skips slots that are already filled, so repeated
	 * slots cost nothing. Slots 43 and 44 are loaded in every branch and become logo and
	 * background.
	 */
	public void loadImageSet(int index) {
		if (index % 2 == 0) {
			loadImage(18);
			loadImage(20);
			loadImage(43);
			loadImage(44);
			loadImage(19);
			loadImage(5);
			loadImage(31);
			loadImage(49);
			loadImage(55);
			loadImage(52);
			loadImage(7);
			loadImage(41);
			loadImage(27);
			loadImage(15);
			loadImage(29);
			// Only the even set assigns GameState.cursorImage here.
			GameState.cursorImage = GameState.sprites[15];
		} else {
			loadImage(17);
			loadImage(43);
			loadImage(44);
			loadImage(6);
			loadImage(10);
			loadImage(16);
			loadImage(49);
			loadImage(7);
			loadImage(41);
			loadImage(15);
			loadImage(52);
			loadImage(31);
			loadImage(55);
		}
		if (index == 10) {
			loadImage(10);
			loadImage(30);
			loadImage(5);
			loadImage(27);
			loadImage(49);
			loadImage(55);
			loadImage(43);
			loadImage(44);
			loadImage(7);
			loadImage(41);
		}
		GameState.logo = GameState.sprites[43];
		GameState.background = GameState.sprites[44];
	}

	/**
	 * Loads slot index only if it is empty, using text entry index of primaryBuffer as the
	 * resource path. An IOException leaves the slot null.
	 */
	public void loadImage(int index) {
		if (GameState.sprites[index] == null) {
			try {
				GameState.sprites[index] = Image.createImage(loadText(index));
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Advances the level load by one step per call. Step 1 rebuilds assets, 2 selects the room, 3
	 * loads the level, 4 initialises it, 5 creates sounds, and 6 hands the canvas to the level
	 * screen and unlocks input. Step 0 and steps past 6 only advance the counter. After the call
	 * that runs step 3, loadStep is 4 and loadPercent is 400/6 = 66.
	 */
	public void updateLoadStep() {
		switch (loadStep) {
		case 1:
			releaseAssets();
			reloadAssets();
			break;

		case 2:
			GameState.currentScreen.selectRoom(GameState.selectedIndex);
			break;

		case 3:
			GameState.currentScreen.loadLevel();
			break;

		case 4:
			GameState.currentScreen.initLevel();
			break;

		case 5:
			GameState.currentScreen.createSounds();
			break;

		case 6:
			Sphinx.canvas.setScreen(GameState.currentScreen);
			GameState.currentScreen.optionsShown = false;
			inputLocked = false;
			break;
		}
		loadStep++;
		loadPercent = loadStep * 100 / 6;
	}

	/**
	 * Back-type codes return from the stage text list to the sub menu.
	 */
	public void handleLevelDone(int keyCode) {
		switch (keyCode) {
		case 16384:
		case 4194304:
			screenMode = MENU_STATE_SUB_MENU;
			topTextId = confirmTextId;
			bottomTextId = hintTextId;
			break;
		}
	}

	/**
	 * Confirming with helpPage 0 ends the MIDlet. Confirming the other choice, or pressing a
	 * back-type code, returns to the main menu.
	 */
	public void handleHelpKey(int keyCode) {
		switch (keyCode) {
		case 512:
		case 32768:
		case 65536:
		case 2097152:
			if (helpPage == 0) {
				// Saving only when a game is already saved means quitting before any game does not
				// create a store.
				if (GameState.hasSavedGame)
					saveRecords();
				BitmapFont.getMidlet().notifyDestroyed();
				Sphinx.canvas.setScreen(null);
				break;
			}
			screenMode = MENU_STATE_MAIN;
			topTextId = backTextId;
			break;

		case 16384:
		case 4194304:
			screenMode = MENU_STATE_MAIN;
			topTextId = backTextId;
			break;
		}
	}

	/**
	 * Back-type codes return from the level name list to the sub menu.
	 */
	public void handleInfoKey(int keyCode) {
		switch (keyCode) {
		case 16384:
		case 4194304:
			screenMode = MENU_STATE_SUB_MENU;
			topTextId = confirmTextId;
			bottomTextId = hintTextId;
			break;
		}
	}

	/**
	 * Confirm-type codes start the chosen level only while bottomTextId is set, which move does
	 * only on the room row. The id comes from lookupLevelId, all eight dataBuffer bytes are reset
	 * to -1, and the load starts. Back-type codes return to the main menu.
	 */
	public void handleCheatKey(int keyCode) {
		switch (keyCode) {
		case 512:
		case 32768:
		case 65536:
		case 2097152:
			if (bottomTextId != 0) {
				GameState.selectedIndex = lookupLevelId();
				screenMode = MENU_STATE_MAIN;
				stopSound();
				menuIndex = 0;
				topTextId = backTextId;
				bottomTextId = hintTextId;
				for (int i = 0; i < 8; i++) {
					GameState.dataBuffer[i] = -1;
				}
				startLoad(true, GameState.selectedIndex);
			}
			break;

		case 16384:
		case 4194304:
			screenMode = MENU_STATE_MAIN;
			topTextId = backTextId;
			bottomTextId = hintTextId;
			break;
		}
	}

	/**
	 * Turns the cheat screen's level and room choice into a level id. The room counts of earlier
	 * levels are summed from GameState.blocks to give a flat room number. That number indexes a
	 * table of shorts at byte 216 of primaryBuffer, and each short is an offset from byte 1173 to
	 * the id byte. For example, levelIndex 2 with blocks 3 and 4 and roomIndex 1 gives room 8,
	 * whose short is read from bytes 232..233.
	 */
	private int lookupLevelId() {
		int total = 0;
		for (int i = 0; i < levelIndex; i++) {
			total += GameState.blocks[i];
		}
		int room = total + roomIndex;
		int pos = 1173 + BitmapFont.readShort(GameCanvas.primaryBuffer, 216 + room * 2);
		// The id byte is signed when it widens to the returned int.
		return GameCanvas.primaryBuffer[pos];
	}

	/**
	 * Handles left and right on the cheat screen. Level wraps over 0..11 and resets the room to 0,
	 * which keeps the room within the new level's count. Each toggle writes the matching GameState
	 * values at once, so they are already in place before startGame, which leaves them alone.
	 */
	public void changeCheatOption(int dir) {
		switch (optionIndex) {
		case 0:
			levelIndex = cycleIndex(levelIndex, 11, dir);
			roomIndex = 0;
			break;

		case 1:
			// The wrap bound of cycleIndex is inclusive, hence the -1: a level with 4 rooms wraps
			// over 0..3.
			roomIndex = cycleIndex(roomIndex, GameState.blocks[levelIndex] - 1, dir);
			break;

		case 2:
			if (invincible) {
				invincible = false;
			} else {
				invincible = true;
			}
			break;

		case 3:
			if (unlimitedDarts) {
				unlimitedDarts = false;
				// Turning unlimited darts off restores 5 in both stats. Turning it on stores -1 in
				// both.
				GameState.gameStats[1] = 5;
				GameState.gameStats[2] = 5;
			} else {
				unlimitedDarts = true;
				GameState.gameStats[1] = -1;
				GameState.gameStats[2] = -1;
			}
			break;

		case 4:
			if (allLifes) {
				allLifes = false;
				GameState.playerCount = 0;
			} else {
				allLifes = true;
				// Turning this on sets playerCount to 3 at once; turning it off sets it back to 0.
				GameState.playerCount = 3;
			}
			break;

		case 5:
			if (allScarabs) {
				allScarabs = false;
				GameState.levelPos[0] = 0;
				GameState.levelPos[1] = 0;
			} else {
				allScarabs = true;
				// Turning this on sets both levelPos entries to 100; turning it off resets both to
				// 0.
				GameState.levelPos[0] = 100;
				GameState.levelPos[1] = 100;
			}
			break;

		case 6:
			if (cheatEnabled) {
				cheatEnabled = false;
			} else {
				cheatEnabled = true;
			}
			break;
		}
	}

	/**
	 * Splash view, drawn in order: a title line just above the centre, a progress bar 80% of the
	 * width starting 10% in, the percentage inside the bar, and a literal line below. Literal
	 * strings are passed as byte arrays ending in '\0', the form used for every literal in this
	 * class.
	 */
	public void drawTitle(Graphics g) {
		BitmapFont.setFontIndex(1);
		int text_height = BitmapFont.getHeight(1);
		fillScreen(g, 0, 0, 0);
		// A text id is 238 plus a short read from the index table of secondaryBuffer; the title's
		// entry sits at byte 108.
		titleTextId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 108);
		int text_length = BitmapFont.measureWidth(GameCanvas.secondaryBuffer, titleTextId);
		// Centres the text horizontally. With a 176-pixel view and 60-pixel text, px is 88 - 30 =
		// 58.
		int px = Scene.viewWidth / 2 - text_length / 2;
		int py = Scene.viewHeight / 2 - text_height;
		BitmapFont.drawString(g, GameCanvas.secondaryBuffer, titleTextId, px, py, 0, 4 | 0x10);
		String s = String.valueOf(progressPercent);
		String text = new StringBuffer().append(s).append(" %\0").toString();
		text_length = BitmapFont.measureWidth(text.getBytes(), 0);
		px = Scene.viewWidth / 2 - text_length / 2;
		py = Scene.viewHeight / 2 + 2;
		drawProgressBar(g, percentOfWidth(10), py, scaledWidth(80), text_height + 4, progressPercent, 417115249,
				510414631);
		BitmapFont.drawString(g, text.getBytes(), 0, px, py + 4, 0, 4 | 0x10);
		String text_string = "| acme games 2004\0";
		text_length = BitmapFont.measureWidth(text_string.getBytes(), 0);
		px = Scene.viewWidth / 2 - text_length / 2;
		BitmapFont.drawString(g, text_string.getBytes(), 0, px, py + 15, 0, 4 | 0x10);
	}

	/**
	 * Fills percent of w first and outlines the full width second, so the border is drawn over the
	 * fill. For example, w 140 at 33% fills 4620/100 = 46 pixels.
	 */
	public void drawProgressBar(Graphics g, int x, int y, int w, int h, int percent, int borderColor, int fillColor) {
		int progressWidth = w * percent / 100;
		g.setColor(fillColor);
		g.fillRect(x, y, progressWidth, h);
		g.setColor(borderColor);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Lines are drawn until the next one would pass textBottom, and then the loop is ended.
	 */
	public void drawMap(Graphics g) {
		fillScreen(g, 0, 0, 0);
		int px = percentOfWidth(5);
		// Lines start scrollY pixels below the top, which is the same margin textBottom leaves at
		// the bottom.
		int py = scrollY;
		BitmapFont.setFontIndex(1);
		for (int i = listOffset; i < GameState.messageLines[worldIndex]; i++) {
			if (py <= textBottom(1)) {
				BitmapFont.drawString(g, GameCanvas.secondaryBuffer, GameState.messageLineOffsets[worldIndex][i], px, py, 0, 0);
				py += BitmapFont.getHeight(1);
			} else {
				i = GameState.messageLines[worldIndex];
			}
		}
		// The arrows follow scrollEdge as it was last set.
		drawScrollBar(g);
		drawHint(g);
	}

	/**
	 * Shown while a level loads: the title text placed at the bottom-right corner on black.
	 */
	public void drawDialog(Graphics g) {
		fillScreen(g, 0, 0, 0);
		BitmapFont.setFontIndex(1);
		int w = BitmapFont.measureWidth(GameCanvas.secondaryBuffer, titleTextId);
		int x = Scene.viewWidth - w;
		int y = Scene.viewHeight - BitmapFont.getHeight(1);
		BitmapFont.drawString(g, GameCanvas.secondaryBuffer, titleTextId, x, y, 0, 4 | 0x10);
	}

	public void fillScreen(Graphics g, int r, int gr, int b) {
		g.setColor(r, gr, b);
		g.fillRect(0, 0, Scene.viewWidth, Scene.viewHeight);
	}

	/**
	 * Paints decorative tiles from the bubble sprite in the bottom-right corner. It makes two
	 * passes, and each places six 32x32 frames in a staircase up to four columns wide and two rows
	 * high, with frames chosen by BitmapFont.getTableEntry. offset adds i*16, so the second pass
	 * is shifted 16 pixels down.
	 */
	public void drawBackground(Graphics g) {
		int offset = 0;
		for (int i = 0; i < 2; i++) {
			offset += i * 16;
			int tileW = 32;
			int tileH = 32;
			int px = Scene.viewWidth;
			int py = Scene.viewHeight;
			// Created here if no bubble sprite exists yet, for example after reloadAssets has
			// cleared it.
			if (bubbleSprite == null) {
				bubbleSprite = new AnimatedSprite(GameState.frameSets[0][0], GameState.frameSets[0][0].getWidth(),
						GameState.frameSets[0][0].getHeight() / 8, 0);
			}

			bubbleSprite.x = px - tileW;
			bubbleSprite.y = py - tileH + offset;
			bubbleSprite.setFrame(BitmapFont.getTableEntry(6, i));
			bubbleSprite.paint(g);

			bubbleSprite.x = px - tileW;
			bubbleSprite.y = py - 2 * tileH + offset;
			bubbleSprite.setFrame(BitmapFont.getTableEntry(1, i));
			bubbleSprite.paint(g);

			bubbleSprite.x = px - 2 * tileW;
			bubbleSprite.y = py - tileH + offset;
			bubbleSprite.setFrame(BitmapFont.getTableEntry(6, i));
			bubbleSprite.paint(g);

			bubbleSprite.x = px - 2 * tileW;
			bubbleSprite.y = py - 2 * tileH + offset;
			bubbleSprite.setFrame(BitmapFont.getTableEntry(0, i));
			bubbleSprite.paint(g);

			bubbleSprite.x = px - 3 * tileW;
			bubbleSprite.y = py - tileH + offset;
			bubbleSprite.setFrame(BitmapFont.getTableEntry(1, i));
			bubbleSprite.paint(g);

			bubbleSprite.x = px - 4 * tileW;
			bubbleSprite.y = py - tileH + offset;
			bubbleSprite.setFrame(BitmapFont.getTableEntry(0, i));
			bubbleSprite.paint(g);
		}
	}

	/**
	 * Draws the logo from mid-height at the right edge, with the title image inset 5,15 inside it
	 * and an arrow just below the title image. Sprite slot 16 is placed with its top-left at the
	 * horizontal centre, 32 pixels above the bottom, and the cursor sprite is centred over it.
	 * Needs logoImage, titleImage and cursorSprite from splash steps 3, 7 and 1; render calls this
	 * only after all steps have run.
	 */
	public void drawFooter(Graphics g) {
		int x = Scene.viewWidth - logoImage.getWidth();
		int y = Scene.viewHeight / 2;
		// tickA 0 selects the right arrow, and any other value selects the left one.
		AnimatedSprite arrow = LevelScreen.tickA == 0 ? rightArrow : leftArrow;
		g.drawImage(logoImage, x, y, 0);
		g.drawImage(titleImage, x + 5, y + 15, 0);
		g.drawImage(GameState.sprites[16], Scene.viewWidth / 2, Scene.viewHeight - 32, 0);
		cursorSprite.x = Scene.viewWidth / 2 + GameState.sprites[16].getWidth() / 2 - cursorSprite.width / 2;
		cursorSprite.y = Scene.viewHeight - 32 + GameState.sprites[16].getHeight() / 2 - cursorSprite.height;
		cursorSprite.paint(g);
		// The frame advances on every draw, so the animation speed follows the frame rate.
		cursorSprite.advanceFrame();
		arrow.x = x;
		arrow.y = y + titleImage.getHeight();
		arrow.paint(g);
	}

	/**
	 * Draws the list for the current screenMode. Main menu labels are centred, starting at y 10,
	 * one line plus 2 pixels apart, with the cursor image 5 pixels left of the selected label.
	 */
	public void drawMenu(Graphics g) {
		int centerX = Scene.viewWidth / 2;
		int top = 10;
		BitmapFont.setFontIndex(1);
		int lineH = BitmapFont.getHeight(1) + 2;
		if (screenMode == MENU_STATE_MAIN) {
			int index = 0;
			for (index = 0; index < 5; index++) {
				// Without a saved game row 1 is skipped, so only four labels are drawn and the
				// rows below it move up a line.
				if (index == 1 && !GameState.hasSavedGame) {
					index++;
				}
				BitmapFont.drawString(g, GameCanvas.secondaryBuffer, menuY[index],
						centerX - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, menuY[index]) / 2, top, 0, 0);
				if (menuIndex == index) {
					g.drawImage(cursorImage,
							centerX - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, menuY[index]) / 2
									- (cursorImage.getWidth() + 5),
							top, 0);
				}
				top += lineH;
			}
			// After the loop index is 5, which is the cheat entry's menuIndex, so the cursor check
			// below matches that row.
			if (cheatEnabled) {
				String text = "cheat\0";
				BitmapFont.drawString(g, text.getBytes(), 0, centerX - BitmapFont.measureWidth(text.getBytes(), 0) / 2,
						top, 0, 0);
				if (menuIndex == index) {
					g.drawImage(cursorImage,
							centerX - BitmapFont.measureWidth(text.getBytes(), 0) / 2 - (cursorImage.getWidth() + 5),
							top, 0);
				}
			}
		} else if (screenMode == MENU_STATE_LEVEL_SELECT) {
			drawList(g, levelIds, levelCount, confirmChoice);
		} else if (screenMode == MENU_STATE_SUB_MENU) {
			for (int i = 0; i < 3; i++) {
				BitmapFont.drawString(g, GameCanvas.secondaryBuffer, subMenuY[i],
						centerX - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, subMenuY[i]) / 2, top, 0, 0);
				if (subMenuIndex == i) {
					g.drawImage(cursorImage,
							centerX - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, subMenuY[i]) / 2
									- (cursorImage.getWidth() + 5),
							top, 0);
				}
				top += lineH;
			}
		} else if (screenMode == MENU_STATE_HELP) {
			drawList(g, helpFrames, helpFrameCount, helpPage);
		} else if (screenMode == MENU_STATE_LEVEL_LIST) {
			drawLevelList(g);
		} else if (screenMode == MENU_STATE_OPTIONS_LIST) {
			// Stage text list. Entry 0 is centred and the rest are indented 5%. Setting i to
			// stageCount ends the loop at the first line that would start below textBottom.
			int row = 0;
			BitmapFont.setFontIndex(1);
			for (int i = listOffset; i < stageCount; i++) {
				int px;
				if (i == 0) {
					px = percentOfWidth(50)
							- BitmapFont.measureWidth(GameCanvas.secondaryBuffer, stageIds[i]) / 2;
				} else {
					px = percentOfWidth(5);
				}
				int py = scrollY + row++ * BitmapFont.getHeight(1);
				if (py <= textBottom(1)) {
					BitmapFont.drawString(g, GameCanvas.secondaryBuffer, stageIds[i], px, py, 0, 0);
				} else {
					i = stageCount;
				}
			}
			drawScrollBar(g);
		} else if (screenMode == MENU_STATE_ITEM_LIST) {
			int row = 0;
			BitmapFont.setFontIndex(1);
			for (int i = listOffset; i < 32; i++) {
				int px;
				if (i == 0) {
					px = percentOfWidth(50)
							- BitmapFont.measureWidth(GameCanvas.secondaryBuffer, itemIds[i]) / 2;
				} else {
					px = percentOfWidth(5);
				}
				int py = scrollY + row++ * BitmapFont.getHeight(1);
				if (py <= textBottom(1)) {
					BitmapFont.drawString(g, GameCanvas.secondaryBuffer, itemIds[i], px, py, 0, 0);
				} else {
					i = 32;
				}
			}
			drawScrollBar(g);
		} else if (screenMode == MENU_STATE_CHEAT) {
			// Cheat screen: seven label and value rows at 10% and 70% of the width. drawSelection
			// paints the red bar behind optionIndex first, so the text is drawn over it.
			int labelX = percentOfWidth(10);
			int valueX = percentOfWidth(70);
			int py = scrollY;
			int fontIndex = 1;
			drawSelection(g, optionIndex, py, BitmapFont.getHeight(fontIndex));
			BitmapFont.setFontIndex(fontIndex);
			BitmapFont.drawString(g, "Level\0".getBytes(), 0, labelX, py, 0, 0);
			// Level and room are shown one-based, so levelIndex 0 reads as 1.
			BitmapFont.drawString(g, new StringBuffer().append(String.valueOf(levelIndex + 1)).append("\0").toString()
					.getBytes(), 0, valueX, py, 0, 0);
			py += BitmapFont.getHeight(fontIndex);
			BitmapFont.drawString(g, "Room\0".getBytes(), 0, labelX, py, 0, 0);
			BitmapFont.drawString(g, new StringBuffer().append(String.valueOf(roomIndex + 1)).append("\0").toString()
					.getBytes(), 0, valueX, py, 0, 0);
			py += BitmapFont.getHeight(fontIndex);
			BitmapFont.drawString(g, "Invincible\0".getBytes(), 0, labelX, py, 0, 0);
			String text = invincible ? "ON\0" : "OFF\0";
			BitmapFont.drawString(g, text.getBytes(), 0, valueX, py, 0, 0);
			py += BitmapFont.getHeight(fontIndex);
			BitmapFont.drawString(g, "Unlimited Darts\0".getBytes(), 0, labelX, py, 0, 0);
			text = unlimitedDarts ? "ON\0" : "OFF\0";
			BitmapFont.drawString(g, text.getBytes(), 0, valueX, py, 0, 0);
			py += BitmapFont.getHeight(fontIndex);
			BitmapFont.drawString(g, "All Lifes\0".getBytes(), 0, labelX, py, 0, 0);
			text = allLifes ? "ON\0" : "OFF\0";
			BitmapFont.drawString(g, text.getBytes(), 0, valueX, py, 0, 0);
			py += BitmapFont.getHeight(fontIndex);
			BitmapFont.drawString(g, "All Scarabs\0".getBytes(), 0, labelX, py, 0, 0);
			text = allScarabs ? "ON\0" : "OFF\0";
			BitmapFont.drawString(g, text.getBytes(), 0, valueX, py, 0, 0);
			py += BitmapFont.getHeight(fontIndex);
			BitmapFont.drawString(g, "Cheat Mode is\0".getBytes(), 0, labelX, py, 0, 0);
			text = cheatEnabled ? "ON\0" : "OFF\0";
			BitmapFont.drawString(g, text.getBytes(), 0, valueX, py, 0, 0);
			py += BitmapFont.getHeight(fontIndex);
		}
	}

	/**
	 * Draws a rounded box at 5% in from the left and top, 90% wide and itemCount+3 lines tall, for
	 * example 84 pixels for 4 lines of a 12-pixel font. The lines are drawn inside at a 5-pixel
	 * inset, with two centred choices below them: backItemId for selectedIndex 0 and exitItemId
	 * for any other value. The cursor sits 5 pixels left of the selected choice, raised 1 pixel.
	 */
	public void drawList(Graphics g, int[] itemTable, int itemCount, int selectedIndex) {
		BitmapFont.setFontIndex(1);
		int totalHeight = itemCount * BitmapFont.getHeight(1) + 3 * BitmapFont.getHeight(1);
		int xOffset = 5;
		int prev_index = 5;
		int percent = 90;
		int indent = totalHeight;
		int padding = 1;

		drawRoundedBox(g, percentOfWidth(xOffset), percentOfHeight(prev_index), scaledWidth(percent), indent, 417115249,
				510414631);

		int i;
		for (i = 0; i < itemCount; i++) {
			BitmapFont.drawString(g, GameCanvas.secondaryBuffer, itemTable[i],
					percentOfWidth(xOffset) + 5,
					percentOfHeight(prev_index) + i * BitmapFont.getHeight(1) + 5, 0, 0);
		}

		BitmapFont.drawString(g, GameCanvas.secondaryBuffer, backItemId,
				percentOfWidth(50) - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, backItemId) / 2,
				percentOfHeight(prev_index) + i * BitmapFont.getHeight(1) + percentOfHeight(5), 0, 0);
		BitmapFont.drawString(g, GameCanvas.secondaryBuffer, exitItemId,
				percentOfWidth(50) - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, exitItemId) / 2,
				percentOfHeight(prev_index) + (i + 1) * BitmapFont.getHeight(1) + percentOfHeight(5), 0, 0);

		if (selectedIndex == 0) {
			g.drawImage(cursorImage,
					percentOfWidth(50) - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, backItemId) / 2
							- (cursorImage.getWidth() + 5),
					percentOfHeight(prev_index) + i * BitmapFont.getHeight(1) + percentOfHeight(5) - padding,
					0);
		} else {
			g.drawImage(cursorImage,
					percentOfWidth(50) - BitmapFont.measureWidth(GameCanvas.secondaryBuffer, exitItemId) / 2
							- (cursorImage.getWidth() + 5),
					percentOfHeight(prev_index) + (i + 1) * BitmapFont.getHeight(1)
							+ percentOfHeight(5) - padding,
					0);
		}
	}

	/**
	 * Language picker: five rows centred vertically, a highlight bar behind optionRow, and the
	 * selected row's second and third text entries in the bottom corners. All ids point into
	 * primaryBuffer. With a 12-pixel font, the first row starts 5*12/2 = 30 pixels above the
	 * middle.
	 */
	public void drawOptions(Graphics g) {
		BitmapFont.setFontIndex(1);
		int text_height = BitmapFont.getHeight(1);
		int px = Scene.viewWidth / 2;
		int py = Scene.viewHeight / 2 - 5 * text_height / 2;
		fillScreen(g, 0, 0, 0);
		g.setColor(205, 74, 30);
		g.fillRect(0, py + optionRow * text_height, Scene.viewWidth, text_height);
		int text_length = BitmapFont.measureWidth(GameCanvas.primaryBuffer, optionTextIds[0][0]);
		// The x position is computed from row 0's width only, so every row shares that left edge.
		int px_2 = px - text_length / 2;
		for (int row = 0; row < 5; row++) {
			BitmapFont.drawString(g, GameCanvas.primaryBuffer, optionTextIds[row][0], px_2,
					py + row * text_height, 0, 0);
		}
		BitmapFont.drawString(g, GameCanvas.primaryBuffer, optionTextIds[optionRow][1],
				Scene.viewWidth - (BitmapFont.measureWidth(GameCanvas.primaryBuffer, optionTextIds[optionRow][1])
						+ percentOfWidth(5)),
				Scene.viewHeight - text_height, 0, 0);
		BitmapFont.drawString(g, GameCanvas.primaryBuffer, optionTextIds[optionRow][2], percentOfWidth(5),
				Scene.viewHeight - text_height, 0, 0);
	}

	/**
	 * Uses the same scrolling layout as the item and stage lists, over the 18 entries of
	 * levelNameIds.
	 */
	public void drawLevelList(Graphics g) {
		int row = 0;
		BitmapFont.setFontIndex(1);
		for (int i = listOffset; i < 18; i++) {
			int px;
			if (i == 0) {
				px = percentOfWidth(50)
						- BitmapFont.measureWidth(GameCanvas.secondaryBuffer, levelNameIds[i]) / 2;
			} else {
				px = percentOfWidth(5);
			}
			int py = scrollY + row++ * BitmapFont.getHeight(1);
			if (py <= textBottom(1)) {
				BitmapFont.drawString(g, GameCanvas.secondaryBuffer, levelNameIds[i], px, py, 0, 0);
			} else {
				i = 18;
			}
		}
		drawScrollBar(g);
	}

	/**
	 * Paints the scroll arrows scrollY pixels above the bottom. scrollEdge 0 draws frame 0 alone,
	 * centred, and 2 draws frame 1 alone. 1 draws both frames side by side around the centre. Any
	 * other value draws nothing.
	 */
	public void drawScrollBar(Graphics g) {
		scrollArrow.y = Scene.viewHeight - scrollY;
		switch (scrollEdge) {
		case 0:
			scrollArrow.x = Scene.viewWidth / 2 - scrollArrow.width / 2;
			scrollArrow.setFrame(0);
			scrollArrow.paint(g);
			break;

		case 1:
			scrollArrow.x = Scene.viewWidth / 2 - scrollArrow.width;
			scrollArrow.setFrame(0);
			scrollArrow.paint(g);
			scrollArrow.x = Scene.viewWidth / 2;
			scrollArrow.setFrame(1);
			scrollArrow.paint(g);
			break;

		case 2:
			scrollArrow.x = Scene.viewWidth / 2 - scrollArrow.width / 2;
			scrollArrow.setFrame(1);
			scrollArrow.paint(g);
			break;
		}
	}

	public static int percentOfWidth(int percent) {
		// Multiplies before dividing to keep precision. For example, 5% of 176 is 880/100 = 8.
		return percent * Scene.viewWidth / 100;
	}

	public static int percentOfHeight(int percent) {
		return percent * Scene.viewHeight / 100;
	}

	public static int scaledWidth(int value) {
		return percentOfWidth(value);
	}

	public static int scaleYEnd(int value) {
		return percentOfHeight(value);
	}

	/**
	 * Gives the lowest y at which a line may start: the view height minus the scrollY margin and
	 * one line. It also subtracts the padded height when the margin is smaller than a line. For
	 * example, height 208, scrollY 0, line height 12 and padded height 14 give 208 - 12 - 14 =
	 * 182.
	 */
	public static int textBottom(int fontIndex) {
		int pad = 0;
		if (scrollY < BitmapFont.getHeight(fontIndex)) {
			pad = BitmapFont.getPaddedHeight(fontIndex);
		}
		return Scene.viewHeight - scrollY - BitmapFont.getHeight(fontIndex) - pad;
	}

	public static void computeVisibleRows(int fontIndex) {
		// Counts the whole lines that fit between the top and bottom scrollY margins. For example,
		// (208 - 2*10)/12 = 15. move uses this count to bound the list offsets.
		visibleCount = (Scene.viewHeight - 2 * scrollY) / BitmapFont.getHeight(fontIndex);
	}

	public void drawHint(Graphics g) {
		int x = 1;
		// An id of 0 means no bubble, which is how a screen hides the top or bottom hint.
		if (topTextId != 0) {
			BitmapFont.drawBubble(g, GameCanvas.secondaryBuffer, topTextId, x, false, 510414631, 417115249, 2);
		}
		if (bottomTextId != 0) {
			BitmapFont.drawBubble(g, GameCanvas.secondaryBuffer, bottomTextId, x, true, 510414631, 417115249, 2);
		}
	}

	/**
	 * Fills the whole box in the border colour, then fills it again in the fill colour inset by 2
	 * pixels, which leaves a 2-pixel rim.
	 */
	public static void drawRoundedBox(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
		g.setColor(borderColor);
		g.fillRoundRect(x, y, w, h, 20, 20);
		g.setColor(fillColor);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 20, 20);
	}

	/**
	 * World 3 is used when the cursor is 3, otherwise world 4. The wrapped text is cached in
	 * messageLines, and 0 means not wrapped yet.
	 */
	public static void openMap() {
		// The map hides the top bubble and shows the info hint at the bottom.
		topTextId = 0;
		bottomTextId = infoTextId;
		mapOpen = true;
		computeVisibleRows(1);
		listOffset = 0;
		if (GameState.cursor == 3) {
			worldIndex = 3;
		} else {
			worldIndex = 4;
		}
		// The text id is read from the index entry at byte worldIndex*2, so world 3 uses bytes
		// 6..7.
		int textId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 0 + worldIndex * 2);
		if (GameState.messageLines[worldIndex] == 0) {
			GameState.messageLines[worldIndex] = LevelScreen.wrapText(GameCanvas.secondaryBuffer, textId, 1,
					GameState.messageLineOffsets[worldIndex], null, 30, scaledWidth(90));
		}
	}

	/**
	 * resourceId 100 opens the text map, unless it is already open. Any other id starts the
	 * six-step level load for that id, with loadingActive set to active. When active is false a
	 * splash reload is also queued, which isRunning runs on its next call.
	 */
	public static void startLoad(boolean active, int resourceId) {
		if (resourceId != 100) {
			loadingActive = active;
			GameState.selectedIndex = resourceId;
			loadStep = 0;
		} else if (!mapOpen) {
			openMap();
		}
		if (!active) {
			reloadPending = true;
		}
	}

	public static void initSound(String id) {
		// Replaces GameState.music with a new Sound built from GameState.tableData. The 1 selects
		// the Sound.FORMAT_TONE data format.
		GameState.music = new Sound(GameState.tableData, 1);
	}

	/**
	 * play(0) repeats without end in the Nokia Sound API. GameState.music must already have been
	 * created by initSound.
	 */
	public static void playSound() {
		if (!GameState.soundOff)
			GameState.music.play(0);
	}

	/**
	 * Does nothing until a Sound has been created.
	 */
	public static void stopSound() {
		if (GameState.music != null)
			GameState.music.stop();
	}

	// key sequence that turns on the cheat mode
	private void initCheatCodes() {
		initialValue = 26;

		// The eight codes must arrive in this order with nothing in between.
		cheatCodes[0] = 16;
		cheatCodes[1] = 2048;

		cheatCodes[2] = 16;
		cheatCodes[3] = 8192;

		cheatCodes[4] = 16;
		cheatCodes[5] = 32;

		cheatCodes[6] = 16;
		cheatCodes[7] = 128;
	}

	/**
	 * Advances cheatProgress on each matching press and resets it to 0 on any other press. A wrong
	 * press is not checked again against the first code, so it cannot begin a new attempt. After
	 * eight matches cheat mode turns on, and later presses are no longer checked.
	 */
	private void checkCheat(int action) {
		if (cheatEnabled) {
			return;
		}
		if (cheatCodes[cheatProgress] == action) {
			cheatProgress++;
		} else {
			cheatProgress = 0;
		}
		if (cheatProgress == 8) {
			cheatProgress = 0;
			cheatEnabled = true;
		}
	}

	public void drawSelection(Graphics g, int index, int py, int h) {
		g.setColor(255, 0, 0);
		g.fillRect(0, py + index * h, Scene.viewWidth, h);
	}

	/**
	 * Reads records 1..12 in the order saveRecords wrote them. hasSavedGame becomes true only if every
	 * read succeeds, and the main menu uses it to decide whether the second entry is offered. A
	 * failure part-way leaves hasSavedGame false, but the fields already read keep their new values.
	 */
	public static void loadRecords(boolean action) {
		// Ten bytes hold the largest record, the eight bytes of dataBuffer.
		byte[] buffer = new byte[10];
		RecordStore record = null;

		try {
			try {
				GameState.hasSavedGame = false;
				record = RecordStore.openRecordStore(GameState.dataFileName, false);
				record.getRecord(1, buffer, 0);
				// Bytes are signed, so a stored -1, as written for dataBuffer, reads back as -1.
				GameState.selectedIndex = buffer[0];
				record.getRecord(2, buffer, 0);
				GameState.lives = buffer[0];
				record.getRecord(3, buffer, 0);
				GameState.playerCount = buffer[0];
				record.getRecord(4, buffer, 0);
				GameState.levelPos[0] = buffer[0];
				GameState.levelPos[1] = buffer[1];
				record.getRecord(5, buffer, 0);
				GameState.currentRow = buffer[0];
				record.getRecord(6, buffer, 0);
				GameState.gameStats[0] = buffer[0];
				GameState.gameStats[1] = buffer[1];
				GameState.gameStats[2] = buffer[2];
				record.getRecord(7, buffer, 0);
				for (int i = 0; i < 8; i++) {
					GameState.dataBuffer[i] = buffer[i];
				}

				record.getRecord(8, buffer, 0);
				if (buffer[0] == 0)
					GameState.busy = false;
				else
					GameState.busy = true;

				// The soundOff flag is taken from the store only once, guarded by muted. Later loads
				// keep the in-game setting.
				record.getRecord(9, buffer, 0);
				if (!GameState.muted) {
					GameState.muted = true;
					if (buffer[0] == 0) {
						GameState.soundOff = false;
					} else {
						GameState.soundOff = true;
					}
				}

				// maxTime is restored only when action is true. Otherwise record 10 is still read,
				// which keeps the order of the records that follow.
				record.getRecord(10, buffer, 0);
				if (action) {
					GameState.maxTime = buffer[0];
				}

				record.getRecord(11, buffer, 0);
				GameState.cursor = buffer[0];

				record.getRecord(12, buffer, 0);
				if (buffer[0] == 0)
					GameState.fullscreen = false;
				else
					GameState.fullscreen = true;

				GameState.hasSavedGame = true;
			} catch (Exception e) {
				e.toString();
			} finally {
				if (record != null)
					record.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException rsnfe) {
		} catch (RecordStoreFullException rsfe) {
		} catch (Exception rse) {
			try {
				RecordStore.deleteRecordStore(GameState.dataFileName);
			} catch (RecordStoreException exp) {
			}
		}
	}

	/**
	 * Rewrites the whole store. It deletes the store, then adds twelve records in a fixed order; a
	 * new store numbers its records from 1, which gives the ids 1..12 that loadRecords reads. Each
	 * int is narrowed to one byte, so values outside -128..127 wrap, and 200 reads back as -56.
	 * hasSavedGame is set only after every add has succeeded, and all errors are swallowed.
	 */
	public static void saveRecords() {
		byte[] buffer = new byte[10];
		RecordStore record = null;
		try {
			// A missing store is the normal case on the first save.
			RecordStore.deleteRecordStore(GameState.dataFileName);
		} catch (RecordStoreNotFoundException rse) {
		} catch (Exception rse) {
		}
		try {
			try {
				record = RecordStore.openRecordStore(GameState.dataFileName, true);
				buffer[0] = (byte) GameState.selectedIndex;
				record.addRecord(buffer, 0, 1);

				buffer[0] = (byte) GameState.lives;
				record.addRecord(buffer, 0, 1);

				buffer[0] = (byte) GameState.playerCount;
				record.addRecord(buffer, 0, 1);

				buffer[0] = (byte) GameState.levelPos[0];
				buffer[1] = (byte) GameState.levelPos[1];
				record.addRecord(buffer, 0, 2);

				buffer[0] = (byte) GameState.currentRow;
				record.addRecord(buffer, 0, 1);

				buffer[0] = (byte) GameState.gameStats[0];
				buffer[1] = (byte) GameState.gameStats[1];
				buffer[2] = (byte) GameState.gameStats[2];
				record.addRecord(buffer, 0, 3);

				for (int i = 0; i < 8; i++) {
					buffer[i] = GameState.dataBuffer[i];
				}

				// Record 7 holds all eight bytes of dataBuffer.
				record.addRecord(buffer, 0, 8);

				if (GameState.busy) {
					buffer[0] = 1;
				} else {
					buffer[0] = 0;
				}

				record.addRecord(buffer, 0, 1);

				if (GameState.soundOff) {
					buffer[0] = 1;
				} else {
					buffer[0] = 0;
				}

				record.addRecord(buffer, 0, 1);
				buffer[0] = (byte) GameState.maxTime;
				record.addRecord(buffer, 0, 1);
				buffer[0] = (byte) GameState.cursor;

				record.addRecord(buffer, 0, 1);
				if (GameState.fullscreen) {
					buffer[0] = 1;
				} else {
					buffer[0] = 0;
				}

				record.addRecord(buffer, 0, 1);
				GameState.hasSavedGame = true;
			} catch (RecordStoreFullException rsfe) {
			} catch (RecordStoreException rse) {
			} catch (Exception rse) {
			} finally {
				if (record != null)
					record.closeRecordStore();
			}
		} catch (Exception exp) {
		}
	}

	/**
	 * Closes the language options and loads the data file for optionRow into secondaryBuffer,
	 * after calling allocateBuffer(2, ...) with a size given for each language. Rows 1..4 pick a
	 * language, and any other value picks English.
	 */
	private void loadLanguage() {
		optionsOpen = false;

		switch (optionRow) {
		case 1: { // Français
			GameCanvas.allocateBuffer(2, 4696);
			BitmapFont.loadResource("/data-fr.bin", GameCanvas.secondaryBuffer, true);
			break;
		}

		case 2: { // Italiano
			GameCanvas.allocateBuffer(2, 4553);
			BitmapFont.loadResource("/data-it.bin", GameCanvas.secondaryBuffer, true);
			break;
		}

		case 3: { // Deutsch
			GameCanvas.allocateBuffer(2, 4730);
			BitmapFont.loadResource("/data-de.bin", GameCanvas.secondaryBuffer, true);
			break;
		}

		case 4: { // Español
			GameCanvas.allocateBuffer(2, 4600);
			BitmapFont.loadResource("/data-es.bin", GameCanvas.secondaryBuffer, true);
			break;
		}

		default: { // English
			GameCanvas.allocateBuffer(2, 4272);
			BitmapFont.loadResource("/data-en.bin", GameCanvas.secondaryBuffer, true);
			break;
		}
		}
	}

	/**
	 * Resolves every menu text id from the index table of secondaryBuffer. Each id is 238 plus the
	 * short at a fixed byte offset; menu row 0, for example, uses bytes 42..43. The ids point into
	 * whichever language data is currently loaded.
	 */
	public static void loadLayout() {
		menuY = new int[5];
		menuY[0] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 42);
		menuY[1] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 44);
		// Row 2 shows one of two labels depending on soundOff. toggleSound swaps between the same
		// two.
		if (!GameState.soundOff) {
			menuY[2] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 46);
		} else {
			menuY[2] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 66);
		}
		menuY[3] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 48);
		menuY[4] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 50);
		subMenuY = new int[3];
		subMenuY[0] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 58);
		subMenuY[1] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 60);
		subMenuY[2] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 62);
		hintTextId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 68);
		backTextId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 74);
		confirmTextId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 72);
		retryTextId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 76);
		levelSetTextId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 78);
		infoTextId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 84);
		restartItemId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 90);
		helpItemId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 92);
		backItemId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 94);
		exitItemId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 96);
		topTextId = backTextId;
		bottomTextId = hintTextId;
		levelNameIds = new int[18];
		for (int i = 0; i < 18; i++) {
			// Level names come from index entries 55..72, at bytes 110..145.
			levelNameIds[i] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 0 + (55 + i) * 2);
		}
		loadStageIds();
		itemIds = new int[32];
		for (int i = 0; i < 32; i++) {
			// Item names come from index entries 77..108, at bytes 154..217.
			itemIds[i] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 0 + (77 + i) * 2);
		}
		titleTextId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 108);
	}

	/**
	 * Builds the stage text list: the intro line first, then for each of seven texts its wrapped
	 * lines followed by the entry read from byte 236. rowCap is also the length of each grid row.
	 * start counts all entries: 1 for the intro plus count+1 for each group. Seven groups of 3
	 * lines give 1 + 7*4 = 29.
	 */
	public static void loadStageIds() {
		int groupCount = 7;
		int[] counts = new int[groupCount];
		int introId = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 220);
		int start = 1;
		int rowCap = 60;
		int[][] grids = new int[groupCount][rowCap];
		int rowWidth = scaledWidth(90);

		int textId0 = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 222);
		start += (counts[0] = LevelScreen.wrapText(GameCanvas.secondaryBuffer, textId0, 1, grids[0], null, rowCap, rowWidth));
		start++;

		int textId1 = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 224);
		start += (counts[1] = LevelScreen.wrapText(GameCanvas.secondaryBuffer, textId1, 1, grids[1], null, rowCap, rowWidth));
		start++;

		int textId2 = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 226);
		start += (counts[2] = LevelScreen.wrapText(GameCanvas.secondaryBuffer, textId2, 1, grids[2], null, rowCap, rowWidth));
		start++;

		int textId3 = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 228);
		start += (counts[3] = LevelScreen.wrapText(GameCanvas.secondaryBuffer, textId3, 1, grids[3], null, rowCap, rowWidth));
		start++;

		int textId4 = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 230);
		start += (counts[4] = LevelScreen.wrapText(GameCanvas.secondaryBuffer, textId4, 1, grids[4], null, rowCap, rowWidth));
		start++;

		int textId5 = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 232);
		start += (counts[5] = LevelScreen.wrapText(GameCanvas.secondaryBuffer, textId5, 1, grids[5], null, rowCap, rowWidth));
		start++;

		int textId6 = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 234);
		start += (counts[6] = LevelScreen.wrapText(GameCanvas.secondaryBuffer, textId6, 1, grids[6], null, rowCap, rowWidth));
		start++;

		stageIds = new int[start];
		int index = 0;
		stageIds[index] = introId;
		index++;
		for (int group = 0; group < groupCount; group++) {
			for (int j = 0; j < counts[group]; j++) {
				stageIds[index] = grids[group][j];
				index++;
			}
			stageIds[index] = 238 + BitmapFont.readShort(GameCanvas.secondaryBuffer, 236);
			index++;
		}
		stageCount = start;
	}

	/**
	 * Runs one splash step. Each index names a sprite slot to load, and some steps do extra work.
	 * Step 0 releases the previous level's assets. Step 1 builds the bubble sprite from /B.png.
	 * Step 7 reads the saved records and, when a save exists, lets the current screen select its
	 * room. After the switch the slot is loaded if empty, then wrapped in the object the menu
	 * draws with.
	 */
	public static void loadSprite(int index) {
		try {
			int id = 0;
			switch (index) {
			case 0: {
				releaseAssets();
				id = 1;
				break;
			}

			case 1: {
				if (GameState.frameSets[0][0] == null) {
					GameState.frameSets[0][0] = Image.createImage("/B.png");
				}
				bubbleSprite = new AnimatedSprite(GameState.frameSets[0][0], GameState.frameSets[0][0].getWidth(),
						GameState.frameSets[0][0].getHeight() / 8, 0);
				id = 43;
				break;
			}

			case 2: {
				id = 16;
				break;
			}

			case 3: {
				id = 7;
				break;
			}

			case 4: {
				id = 17;
				break;
			}

			case 5: {
				id = 18;
				break;
			}

			case 6: {
				id = 49;
				break;
			}

			case 7: {
				id = 41;
				loadRecords(true);
				if (GameState.hasSavedGame)
					GameState.currentScreen.selectRoom(GameState.selectedIndex);
				break;
			}

			case 8: {
				id = 52;
				break;
			}
			}
			// The image path is text entry id of primaryBuffer, the same lookup loadImage uses.
			String path = loadText(id);
			if (GameState.sprites[id] == null) {
				GameState.sprites[id] = Image.createImage(path);
			}

			// Only these ids get a wrapper or a field; all others just stay loaded in
			// GameState.sprites.
			switch (id) {
			case 1: {
				// Slot 1 is handed to BitmapFont as font 1, together with data at byte 1294 of
				// primaryBuffer.
				BitmapFont.loadFont(GameState.sprites[id], GameCanvas.primaryBuffer, 1294, 1);
				break;
			}

			case 7: {
				logoImage = GameState.sprites[id];
				break;
			}

			case 17: {
				// The arrow sheets are cut into 3 columns and 2 rows of frames.
				leftArrow = new AnimatedSprite(GameState.sprites[id], GameState.sprites[id].getWidth() / 3,
						GameState.sprites[id].getHeight() / 2, 17);
				break;
			}

			case 18: {
				rightArrow = new AnimatedSprite(GameState.sprites[id], GameState.sprites[id].getWidth() / 3,
						GameState.sprites[id].getHeight() / 2, 18);
				break;
			}

			case 41: {
				titleImage = GameState.sprites[id];
				break;
			}

			case 43: {
				GameState.logo = GameState.sprites[id];
				// The logo sheet gives the cursor two frames side by side.
				cursorSprite = new AnimatedSprite(GameState.logo, GameState.logo.getWidth() / 2,
						GameState.logo.getHeight(), 43);
				break;
			}

			case 49: {
				cursorImage = GameState.sprites[id];
				break;
			}

			case 52: {
				// The sheet is cut into three frames across; drawScrollBar uses frames 0 and 1.
				scrollArrow = new AnimatedSprite(GameState.sprites[52], GameState.sprites[52].getWidth() / 3,
						GameState.sprites[52].getHeight(), 52);
				break;
			}

			default:
				break;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Confirm-type codes load the language of the highlighted row and close the options. Back-type
	 * codes end the MIDlet.
	 */
	public void handleOptionKey(int keyCode) {
		switch (keyCode) {
		case 512:
		case 32768:
		case 65536:
		case 2097152:
			loadLanguage();
			break;

		case 16384:
		case 4194304:
			BitmapFont.getMidlet().notifyDestroyed();
			Sphinx.canvas.setScreen(null);
			break;
		}
	}

	/**
	 * Current level load step. startLoad resets it to 0, and updateLoadStep advances it.
	 */
	public static int loadStep;

	/**
	 * Level load progress, 0..100 once step 6 has run.
	 */
	public static int loadPercent;

	public static int pendingAction = 0;

	/**
	 * Splash progress shown by drawTitle, 0..100.
	 */
	private static int progressPercent;

	/**
	 * While true, render draws the text map and setKeyState sends every press to handleMapAction.
	 */
	public static boolean mapOpen;

	private static boolean showHud = true;

	/**
	 * While true, isRunning advances the level load and render shows the loading dialog.
	 */
	public static boolean loadingActive;

	/**
	 * Counts the first two qualifying presses on the splash; see handleIntroKey.
	 */
	private static int retryCount = 0;

	private static int retryTimer = 0;

	/**
	 * The messageLines entry the map shows, either 3 or 4.
	 */
	public static int worldIndex;

	/**
	 * Top and bottom margin for scrolling text. drawScrollBar also uses it to place the arrows.
	 */
	public static int scrollY = 0;

	private static AnimatedSprite rightArrow;

	private static AnimatedSprite leftArrow;

	private static AnimatedSprite cursorSprite;

	public static Image cursorImage;

	private static AnimatedSprite bubbleSprite;

	private static Image logoImage;

	private static Image titleImage;

	/**
	 * Text ids of the five main menu labels, drawn in this order; they are not y coordinates.
	 */
	private static int[] menuY;

	/**
	 * Text ids of the three sub menu labels.
	 */
	private static int[] subMenuY;

	/**
	 * A value of 0 hides the matching bubble in drawHint.
	 */
	private static int topTextId = 0;

	private static int bottomTextId = 0;

	private static int hintTextId;

	private static int confirmTextId;

	private static int backTextId;

	private static int retryTextId;

	private static int levelSetTextId;

	private static int infoTextId;

	private static int titleTextId;

	public static int restartItemId;

	public static int helpItemId;

	private static int backItemId;

	private static int exitItemId;

	/**
	 * The splash step at which the exit prompt opened. Once it is non-zero, the prompt cannot be
	 * reopened.
	 */
	private static int continueFrom = 0;

	/**
	 * While set, move and setKeyState drop all input. Load step 6 clears it.
	 */
	public static boolean inputLocked;

	private static int screenMode = MENU_STATE_SPLASH;

	private static int menuIndex = 0;

	private static int subMenuIndex = 0;

	/**
	 * Selected choice in the help box, 0 or 1.
	 */
	public static int helpPage = 0;

	/**
	 * Selected choice in the new-game confirmation box, 0 or 1.
	 */
	public static int confirmChoice = 0;

	/**
	 * Wrapped line ids of the help text. helpFrameCount 0 means the text has not been wrapped yet.
	 */
	public static int[] helpFrames = new int[10];

	public static int helpFrameCount = 0;

	/**
	 * Wrapped line ids of the confirmation text. levelCount 0 means it has not been wrapped yet.
	 */
	public static int[] levelIds = new int[10];

	public static int levelCount = 0;

	private static int[] levelNameIds;

	private static int[] stageIds;

	private static int stageCount = 0;

	private static int[] itemIds;

	/**
	 * Index of the first visible line in the current scrolling list or in the map.
	 */
	public static int listOffset;

	public static int visibleCount = 0;

	/**
	 * Scroll position for the arrows: 0 at the top, 1 in between, 2 at the bottom end.
	 */
	public static int scrollEdge;

	private static AnimatedSprite scrollArrow;

	private boolean hidden;

	/**
	 * While true, render shows only the language picker, and presses go to handleOptionKey first.
	 */
	private static boolean optionsOpen;

	private static int[][] optionTextIds = new int[5][3];

	/**
	 * Highlighted language row, 0..4; loadLanguage also uses it to pick the data file.
	 */
	private static int optionRow = 0;

	private static int initialValue = 0;

	/**
	 * Number of cheat codes matched so far, from 0 up to 7.
	 */
	private static int cheatProgress = 0;

	private static int[] cheatCodes = new int[8];

	public static boolean cheatEnabled = false;

	public static boolean continued;

	/**
	 * Game over hands the game back to the menu with running false: stop() then suspends the
	 * canvas instead of ending the MIDlet.
	 */
	public static void setRunning(boolean running) {
		quitToSystem = running;
	}

	/**
	 * Selected row on the cheat screen, 0..6.
	 */
	private static int optionIndex = 0;

	/**
	 * Zero-based cheat level, 0..11; it also indexes GameState.blocks.
	 */
	private static int levelIndex = 0;

	/**
	 * Zero-based room within levelIndex, below blocks[levelIndex].
	 */
	private static int roomIndex = 0;

	/**
	 * Toggled by cheat row 2.
	 */
	public static boolean invincible;

	/**
	 * This flag and the two after it each protect their GameState values from the reset in
	 * startGame.
	 */
	private static boolean unlimitedDarts;

	private static boolean allLifes;

	private static boolean allScarabs;
}
