/*
 * Ends the game repeatedly to use up the continues, and checks the game-over screen once none are
 * left. It then checks that leaving to the menu keeps no record store and that a new game has
 * three continues again.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {
    private static final String LS = "unnamed.LevelScreen";
    private static final String STATE = "unnamed.GameState";
    private static final String FONT = "unnamed.BitmapFont";

    /** With one life left, a guard beside the player charges and ends the game. */
    private static void die(Emulator game) {
        // One life left means the guard's charge ends the game, and the wait also needs the
        // transition to be over before keys are sent.
        game.set(STATE, "lives", 1);
        Object player = game.sprite(0);
        game.put(game.sprite(3), "x", Emulator.at(player, "x") + 10);
        game.put(game.sprite(3), "y", Emulator.at(player, "y") + 8);
        game.waitFor("game over", () -> game.is(LS, "deadEnd") && !game.is(LS, "transitionActive"));
    }

    @Test
    public void continuesReloadTheRoomWithFullLivesUntilNoneAreLeftAndANewGameHasThreeAgain() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        // Each of three deaths is followed by SOFT_RIGHT, which reloads room 0 with 6 lives, and
        // continues counts down 2, 1, 0.
        for (int left = 2; left >= 0; left--) {
            die(game);
            game.tap(Emulator.SOFT_RIGHT);
            game.waitForRoom(0);
            game.pageTexts();
            assertEquals(6, game.intOf(STATE, "lives"));
            assertEquals(left, game.intOf(STATE, "continues"));
        }
        // A fourth death with no continues left keeps deadEnd after SOFT_RIGHT.
        die(game);
        game.tap(Emulator.SOFT_RIGHT);
        assertTrue(game.is(LS, "deadEnd"));
        int[] width = new int[1];
        // Inside onGameThread the nested get and callStatic calls run at once, because the current
        // thread is already the game thread. The font index is set and the second game-over text
        // is measured in that same step.
        game.onGameThread(() -> {
            game.callStatic(FONT, "setFontIndex", 1);
            width[0] = (Integer) game.callStatic(FONT, "measureWidth", game.get("unnamed.GameCanvas", "secondaryBuffer"),
                    ((int[]) game.get(LS, "gameOverTextIds"))[1]);
        });
        assertTrue(width[0] <= game.intOf("unnamed.Scene", "viewWidth"));
        game.tap(Emulator.SOFT_LEFT);
        game.waitForMenu();
        // listRecordStores may return null when there are none, so null and an empty array both
        // count as 0.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        game.newGame();
        assertEquals(3, game.intOf(STATE, "continues"));
    }
}
