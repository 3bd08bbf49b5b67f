/*
 * Tests two puzzle rooms reached from the cheat screen. In room 1 of the third level, fire is
 * carried from actor 9 to bowls 3 and 4, which clears barrier 5 and lets exit 2 lead to room 9. In
 * room 9 of the fourth level, switches 12 and 14 turn on, 14 also turns on platform 10, and the
 * moving platform then carries the player. Each check reads an actor's status, where 1 is the
 * state set by a switch or a lit bowl.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleRoomTest {
    private static final String LS = "unnamed.LevelScreen";

    /**
     * The actor array is read again on each call, so the helper sees the current room.
     */
    private static Object actor(Emulator game, int i) {
        return ((Object[]) game.get(LS, "actors"))[i];
    }

    @Test
    public void fireCarriedToBothBowlsOpensTheBarrierAndTheExit() {
        Emulator game = Emulator.start();
        game.cheatStart(2, 1);
        game.walkInto(2, -12, -8, Emulator.RIGHT);
        // The exit stays shut until the puzzle is solved.
        assertFalse("shut before the puzzle is solved", game.is(LS, "transitionActive"));

        game.walkInto(9, -12, -16, Emulator.RIGHT);
        // Taking the fire sets carriedColor[0] to 1.
        assertEquals(1, ((int[]) game.get(LS, "carriedColor"))[0]);
        game.frames(5);
        // Within five frames the countdown on actor 0 falls below 200, and the warning sound plays
        // (state 0).
        assertTrue(Emulator.at(actor(game, 0), "countdown") < 200);
        assertEquals(0, Emulator.call(game.get(LS, "warningSound"), "getState"));

        game.walkInto(3, -12, -16, Emulator.RIGHT);
        // Lighting bowl 3 alone leaves barrier 5 at status 0, and both bowls are needed to set it
        // to 1 and remove its hit box.
        assertEquals(1, Emulator.at(actor(game, 3), "status"));
        assertEquals(0, Emulator.at(actor(game, 5), "status"));
        game.walkInto(4, -12, -16, Emulator.RIGHT);
        game.frames(2);
        assertEquals(1, Emulator.at(actor(game, 5), "status"));
        assertNull(Emulator.fieldOf(actor(game, 5), "hitBox"));

        game.walkInto(2, -12, -8, Emulator.RIGHT);
        game.waitForRoom(9);
    }

    @Test
    public void switchesTurnOnceEachAndTheMovingPlatformCarriesThePlayer() {
        Emulator game = Emulator.start();
        game.cheatStart(3, 9);
        game.walkInto(12, -12, -16, Emulator.RIGHT);
        assertEquals(1, Emulator.at(actor(game, 12), "status"));
        game.walkInto(14, -12, -16, Emulator.RIGHT);
        // Switch 14 turns on both actor 13 and platform 10.
        assertEquals(1, Emulator.at(actor(game, 13), "status"));
        assertEquals(1, Emulator.at(actor(game, 10), "status"));

        Object platform = game.sprite(10);
        // With status 1, ten frames must move the platform's sprite to the right.
        game.put(actor(game, 10), "status", 1);
        int x = Emulator.at(platform, "x");
        game.frames(10);
        assertTrue(Emulator.at(platform, "x") > x);
        Object player = game.sprite(0);
        // The player is set 12 left of and 24 above the platform. RIGHT is pressed without
        // release, so the key stays held through the whole wait.
        game.put(player, "x", Emulator.at(platform, "x") - 12);
        game.put(player, "y", Emulator.at(platform, "y") - 24);
        game.press(Emulator.RIGHT);
        game.waitFor("the player on the platform",
                () -> (Boolean) Emulator.fieldOf(game.get("unnamed.GameState", "currentScreen"), "onPlatform"));
        game.release(Emulator.RIGHT);
    }
}
