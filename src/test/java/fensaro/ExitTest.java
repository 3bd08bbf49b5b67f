/*
 * Checks that exits open only when their room's condition is met, that they wipe to the linked
 * room, and that the way back puts the player at the entry used. Room 0 needs both guards dead.
 * Room 2 needs its jar's power-up taken. The return to room 0 must place the player beside exit 2.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    private static final String LS = "unnamed.LevelScreen";

    @Test
    public void anOpenExitWipesToItsRoomAndTheWayBackKeepsTheEntry() {
        Emulator game = Emulator.start();
        game.newGame();
        game.walkInto(2, -12, -8, Emulator.RIGHT);
        // With guards 3 and 4 alive, walking into the exit starts no transition.
        assertFalse("shut while guards remain", game.is(LS, "transitionActive"));

        game.hold(Emulator.RIGHT, 1);
        game.shootDead(3);
        game.shootDead(4);
        game.walkInto(2, -12, -8, Emulator.RIGHT);
        game.waitForRoom(2);
        // dataBuffer[0] holds 2 once room 2 is loaded.
        assertEquals(2, ((byte[]) game.get("unnamed.GameState", "dataBuffer"))[0]);
        game.tap(Emulator.SOFT_RIGHT);

        // Room 2 holds its exits shut until the power-up from its jar is taken.
        game.walkInto(1, 14, 12, Emulator.LEFT);
        assertFalse(game.is(LS, "transitionActive"));
        Object player = game.sprite(0);
        game.put(game.sprite(3), "x", Emulator.at(player, "x") + 10);
        game.put(game.sprite(3), "y", Emulator.at(player, "y") + 14);
        // The player faces right before the melee key '1', which breaks the jar placed 10 right of
        // and 14 below the player (animFrame 4).
        game.hold(Emulator.RIGHT, 1);
        game.hold('1', 2);
        game.frames(3);
        assertEquals(4, Emulator.at(((Object[]) game.get(LS, "actors"))[3], "animFrame"));
        game.walkInto(3, -14, -20, Emulator.RIGHT);
        // Walking into the power-up sets GameState.busy.
        assertTrue(game.is("unnamed.GameState", "busy"));

        game.walkInto(1, 14, 12, Emulator.LEFT);
        game.waitForRoom(0);
        Object exit = game.sprite(2);
        // The player arrives 9 pixels left of exit 2; for example, an exit at x = 120 puts the
        // player at x = 111.
        assertEquals(Emulator.at(exit, "x") - 9, Emulator.at(game.sprite(0), "x"));
        assertEquals(-1, Emulator.at(((Object[]) game.get(LS, "actors"))[3], "kind"));
    }
}
