/*
 * Walks through the pause menu opened with POUND: resume, help, options and quit. Each screen sets
 * its own LevelScreen flag, and SOFT_LEFT clears it again. The selection stays where it was after
 * a sub-screen closes, so each further DOWN reaches the next entry.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    private static final String LS = "unnamed.LevelScreen";

    @Test
    public void resumeHelpOptionsAndQuitWithConfirm() {
        Emulator game = Emulator.start();
        game.newGame();
        game.tap(Emulator.POUND);
        assertTrue(game.is(LS, "paused"));
        // '5' on the first entry resumes play.
        game.tap('5');
        assertFalse(game.is(LS, "paused"));

        game.tap(Emulator.POUND);
        game.tap(Emulator.DOWN);
        game.tap('5');
        assertTrue(game.is(LS, "helpShown"));
        game.tap(Emulator.SOFT_LEFT);
        assertFalse(game.is(LS, "helpShown"));

        game.tap(Emulator.DOWN);
        game.tap('5');
        assertTrue(game.is(LS, "optionsShown"));
        game.tap(Emulator.DOWN);
        // The options list scrolls through Hud.listOffset, the same field the info lists use.
        assertEquals(1, game.intOf("unnamed.Hud", "listOffset"));
        game.tap(Emulator.SOFT_LEFT);
        assertFalse(game.is(LS, "optionsShown"));

        game.tap(Emulator.DOWN);
        game.tap('5');
        assertTrue(game.is(LS, "confirmShown"));
        // The second confirm choice declines and leaves the game paused.
        game.tap(Emulator.DOWN);
        game.tap('5');
        assertFalse(game.is(LS, "confirmShown"));
        assertTrue(game.is(LS, "paused"));
        // '5' opens the confirm again, and UP then '5' picks its first choice, which quits to the
        // main menu.
        game.tap('5');
        game.tap(Emulator.UP);
        game.tap('5');
        game.waitForMenu();
    }
}
