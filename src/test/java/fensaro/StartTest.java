/*
 * Checks the state after loading: progress at 100 percent, sprite slot 1 of GameState filled and
 * music state 0, which the Sound class reports while playing. It then times ten changes of
 * GameCanvas.lastFrameTime.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingEndsInTheMainMenuWithItsMusic() {
        Emulator game = Emulator.start();
        assertEquals(100, game.intOf("unnamed.Hud", "progressPercent"));
        assertNotNull(((Object[]) game.get("unnamed.GameState", "sprites"))[1]);
        assertEquals(0, game.musicState());
        long first = (Long) game.get("unnamed.GameCanvas", "lastFrameTime");
        // A one-element array lets the lambda store each new time, since captured locals must be
        // effectively final.
        long[] last = {first};
        for (int frames = 0; frames < 10; frames++) {
            long before = last[0];
            game.waitFor("a frame", () -> (last[0] = (Long) game.get("unnamed.GameCanvas", "lastFrameTime")) != before);
        }
        // Ten frames must span at least 450 ms, about 45 ms per frame on average.
        assertTrue("ten frames at a phone's pace", last[0] - first >= 450);
    }
}
