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
        long last = first;
        for (int frames = 0; frames < 10; ) {
            long time = (Long) game.get("unnamed.GameCanvas", "lastFrameTime");
            if (time != last) {
                frames++;
                last = time;
            }
        }
        assertTrue("ten frames at a phone's pace", last - first >= 450);
    }
}
