/*
 * Sets options on the cheat screen, starts a new game with them and checks that they act in play.
 * The first test turns on the four rows from 2 to 5. The second test turns on row 5 alone, and its
 * scarab count must still apply. The row order comes from CheatTest: level, room, invincible,
 * gameStats, playerCount and levelPos.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatRoomTest {
    private static final String STATE = "unnamed.GameState";

    @Test
    public void cheatsActInTheGameAndNineShowsTheDebugOverlay() {
        Emulator game = Emulator.start();
        game.openCheatScreen();
        // One DOWN moves from the level row to row 1, and each pass of the loop goes down one row
        // and toggles it, so rows 2 to 5 are turned on.
        game.tap(Emulator.DOWN);
        for (int option = 2; option <= 5; option++) {
            game.tap(Emulator.DOWN);
            game.tap(Emulator.RIGHT);
        }
        game.tap(Emulator.SOFT_LEFT);
        // One DOWN in the main menu moves the selection so that the '5' in newGame starts the
        // game.
        game.tap(Emulator.DOWN);
        game.newGame();

        // With the cheats on, the game starts with 15 lives and a scarab count of 100.
        assertEquals(15, game.intOf(STATE, "lives"));
        assertEquals(100, ((int[]) game.get(STATE, "levelPos"))[0]);
        game.tap('9');
        assertTrue((Boolean) Emulator.fieldOf(game.get(STATE, "currentScreen"), "debugShown"));

        // After key 5 and a kill, gameStats[1] reads -2, where CheatTest reads -1 just after the
        // toggle.
        game.tap('5');
        game.shootDead(4);
        assertEquals(-2, ((int[]) game.get(STATE, "gameStats"))[1]);

        Object player = game.sprite(0);
        // A guard placed 10 right of and 8 below the player charges (state 20), and invincibility
        // keeps lives at 15.
        game.put(game.sprite(3), "x", Emulator.at(player, "x") + 10);
        game.put(game.sprite(3), "y", Emulator.at(player, "y") + 8);
        game.waitFor("a charge", () -> Emulator.at(((Object[]) game.get("unnamed.LevelScreen", "actors"))[3], "state") == 20);
        assertEquals(15, game.intOf(STATE, "lives"));
    }

    @Test
    public void allScarabsAloneStayInANewGame() {
        Emulator game = Emulator.start();
        game.openCheatScreen();
        // Five DOWNs reach row 5, so the single RIGHT toggles only the scarab option.
        for (int option = 1; option <= 5; option++) {
            game.tap(Emulator.DOWN);
        }
        game.tap(Emulator.RIGHT);
        game.tap(Emulator.SOFT_LEFT);
        game.tap(Emulator.DOWN);
        game.newGame();
        assertEquals(100, ((int[]) game.get(STATE, "levelPos"))[0]);
    }
}
