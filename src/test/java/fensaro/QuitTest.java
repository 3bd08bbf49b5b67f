/*
 * Walks the quit confirmation through the emulated game. The left soft key opens screen mode 6,
 * and '5' there goes back to mode 2 without ending the game. Three steps down and '5' reopen mode
 * 6, then up and a held '5' must end the MIDlet.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() throws InterruptedException {
        Emulator game = Emulator.start();
        game.tap(Emulator.SOFT_LEFT);
        assertEquals(6, game.intOf("unnamed.Hud", "screenMode"));
        game.tap('5');
        assertEquals(2, game.intOf("unnamed.Hud", "screenMode"));
        assertFalse(game.ended());
        for (int i = 0; i < 3; i++) {
            game.tap(Emulator.DOWN);
        }
        game.tap('5');
        assertEquals(6, game.intOf("unnamed.Hud", "screenMode"));
        game.tap(Emulator.UP);
        game.press('5');
        // Polls up to 50 times at 100 ms, so the MIDlet has about five seconds to end.
        for (int i = 0; i < 50 && !game.ended(); i++) {
            Thread.sleep(100);
        }
        assertTrue(game.ended());
    }
}
