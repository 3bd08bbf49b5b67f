package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingEndsInTheMainMenuWithItsMusic() {
        Emulator game = Emulator.start();
        assertEquals(100, game.intOf("unnamed.Hud", "progressPercent"));
        assertNotNull(((Object[]) game.get("unnamed.GameState", "sprites"))[1]);
        assertEquals(0, game.musicState());
    }
}
