package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    private static final String LS = "unnamed.LevelScreen";

    private static int at(Object o, String f) {
        return (Integer) Emulator.fieldOf(o, f);
    }

    /** Puts the player beside actor i's sprite at dx, dy from it and walks with the key. */
    private static void walkInto(Emulator game, int i, int dx, int dy, int key) {
        Object player = game.sprite(0);
        Object target = game.sprite(i);
        game.put(player, "x", at(target, "x") + dx);
        game.put(player, "y", at(target, "y") + dy);
        game.hold(key, 4);
    }

    private static void shootDead(Emulator game, int i) {
        Object player = game.sprite(0);
        while (at(((Object[]) game.get(LS, "actors"))[i], "kind") == 3) {
            game.put(game.sprite(i), "x", at(player, "x") + 50);
            game.put(game.sprite(i), "y", at(player, "y") + 33);
            game.hold('3', 2);
            game.frames(6);
        }
    }

    @Test
    public void anOpenExitWipesToItsRoomAndTheWayBackKeepsTheEntry() {
        Emulator game = Emulator.start();
        game.newGame();
        walkInto(game, 2, -12, -8, Emulator.RIGHT);
        assertFalse("shut while guards remain", game.is(LS, "transitionActive"));

        game.hold(Emulator.RIGHT, 1);
        shootDead(game, 3);
        shootDead(game, 4);
        walkInto(game, 2, -12, -8, Emulator.RIGHT);
        game.waitForRoom(2);
        assertEquals(2, ((byte[]) game.get("unnamed.GameState", "dataBuffer"))[0]);
        game.tap(Emulator.SOFT_RIGHT);

        // Room 2 holds its exits shut until the power-up from its jar is taken.
        walkInto(game, 1, 14, 12, Emulator.LEFT);
        assertFalse(game.is(LS, "transitionActive"));
        Object player = game.sprite(0);
        game.put(game.sprite(3), "x", at(player, "x") + 10);
        game.put(game.sprite(3), "y", at(player, "y") + 14);
        game.hold(Emulator.RIGHT, 1);
        game.hold('1', 2);
        game.frames(3);
        assertEquals(4, at(((Object[]) game.get(LS, "actors"))[3], "animFrame"));
        walkInto(game, 3, -14, -20, Emulator.RIGHT);
        assertTrue(game.is("unnamed.GameState", "busy"));

        walkInto(game, 1, 14, 12, Emulator.LEFT);
        game.waitForRoom(0);
        Object exit = game.sprite(2);
        assertEquals(at(exit, "x") - 9, at(game.sprite(0), "x"));
        assertEquals(-1, at(((Object[]) game.get(LS, "actors"))[3], "kind"));
    }
}
