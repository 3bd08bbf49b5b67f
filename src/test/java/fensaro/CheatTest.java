/*
 * Checks that the key code typed in the main menu adds the cheat screen, and that each of its rows
 * changes its own value. The cheat screen's rows are visited in order with DOWN and toggled with
 * RIGHT. SOFT_LEFT then leaves the cheat screen.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    private static final String HUD = "unnamed.Hud";

    @Test
    public void theKeySequenceAddsTheCheatScreenWhoseOptionsAllChange() {
        Emulator game = Emulator.start();
        for (char key : "07090103".toCharArray()) {
            // cheatEnabled must stay false before every key, so only the whole sequence of eight
            // keys turns it on.
            assertFalse(game.is(HUD, "cheatEnabled"));
            game.tap(key);
        }
        assertTrue(game.is(HUD, "cheatEnabled"));
        // UP from entry 0 wraps to entry 5, which the cheat adds.
        game.tap(Emulator.UP);
        assertEquals(5, game.intOf(HUD, "menuIndex"));
        game.tap('5');
        assertEquals(10, game.intOf(HUD, "screenMode"));

        // LEFT from level 0 wraps to 11, and two RIGHTs go 11 to 0 to 1, so the level index wraps
        // at 12.
        game.tap(Emulator.LEFT);
        assertEquals(11, game.intOf(HUD, "levelIndex"));
        game.tap(Emulator.RIGHT);
        game.tap(Emulator.RIGHT);
        assertEquals(1, game.intOf(HUD, "levelIndex"));
        game.tap(Emulator.DOWN);
        game.tap(Emulator.RIGHT);
        assertEquals(0, game.intOf(HUD, "roomIndex"));
        game.tap(Emulator.DOWN);
        game.tap(Emulator.RIGHT);
        assertTrue(game.is(HUD, "invincible"));
        game.tap(Emulator.DOWN);
        game.tap(Emulator.RIGHT);
        assertEquals(-1, ((int[]) game.get("unnamed.GameState", "gameStats"))[1]);
        game.tap(Emulator.DOWN);
        game.tap(Emulator.RIGHT);
        assertEquals(3, game.intOf("unnamed.GameState", "playerCount"));
        game.tap(Emulator.DOWN);
        game.tap(Emulator.RIGHT);
        assertEquals(100, ((int[]) game.get("unnamed.GameState", "levelPos"))[0]);
        game.tap(Emulator.DOWN);
        game.tap(Emulator.RIGHT);
        // The last row turns the cheat off again, and the DOWN after it wraps optionIndex from 6
        // to 0, so there are seven rows.
        assertFalse(game.is(HUD, "cheatEnabled"));
        game.tap(Emulator.DOWN);
        assertEquals(0, game.intOf(HUD, "optionIndex"));

        game.tap(Emulator.SOFT_LEFT);
        // screenMode 2 is the main menu, which Emulator.start also waits for.
        assertEquals(2, game.intOf(HUD, "screenMode"));
    }
}
