/*
 * Checks that stepping onto the falling platform in room 2 of the second level sinks the player
 * (clipSteps rising above 0). It also checks that this ends the game through deadEnd while lives
 * are still above zero.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FallingPlatformTest {
    private static final String LS = "unnamed.LevelScreen";

    @Test
    public void steppingOnItSinksThePlayerAndEndsTheGame() {
        Emulator game = Emulator.start();
        game.cheatStart(1, 2);
        game.walkInto(4, -12, -16, Emulator.RIGHT);
        assertEquals(3, game.intOf(LS, "roomType"));
        Object player = game.sprite(0);
        game.waitFor("the sinking", () -> Emulator.at(player, "clipSteps") > 0);
        game.waitFor("game over", () -> game.is(LS, "deadEnd"));
        assertTrue(game.intOf("unnamed.GameState", "lives") > 0);
    }
}
