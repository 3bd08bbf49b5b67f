/*
 * Two text flows in the emulated game. Entering room 0 from the menu shows the intro; one right
 * soft key advances revealIndex, a second closes it and brings a hint that must clear by itself.
 * In a new game with 24 scarabs, the next pickup shows bonus text 6, moves the GameState cursor to
 * 1 and lowers the count.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextsTest {
    private static final String LS = "unnamed.LevelScreen";

    @Test
    public void introPagesThenTheHintTimesOut() {
        Emulator game = Emulator.start();
        game.tap('5');
        game.waitForRoom(0);
        Object room = game.get("unnamed.GameState", "currentScreen");
        assertTrue((Boolean) Emulator.fieldOf(room, "introShown"));
        game.tap(Emulator.SOFT_RIGHT);
        assertTrue(game.intOf(LS, "revealIndex") > 0);
        game.tap(Emulator.SOFT_RIGHT);
        assertFalse((Boolean) Emulator.fieldOf(room, "introShown"));
        assertTrue(game.is(LS, "hintShown"));
        game.waitFor("the hint to time out", () -> !game.is(LS, "hintShown"));
    }

    @Test
    public void everyTwentyFiveScarabsBringABonusText() {
        Emulator game = Emulator.start();
        game.newGame();
        int[] scarabs = (int[]) game.get("unnamed.GameState", "levelPos");
        // The test treats levelPos[0] as the scarab count; 24 leaves it one short of 25, so the
        // next pickup crosses the threshold.
        scarabs[0] = 24;
        game.shootDead(4);
        game.walkInto(4, -14, -20, Emulator.RIGHT);
        assertTrue(game.is(LS, "messageShown"));
        game.tap(Emulator.SOFT_RIGHT);
        assertEquals(6, game.intOf(LS, "messageIndex"));
        assertEquals(1, game.intOf("unnamed.GameState", "cursor"));
        assertTrue(scarabs[0] < 24);
    }
}
