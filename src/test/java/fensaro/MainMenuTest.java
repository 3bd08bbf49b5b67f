package fensaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void arrowsWrapOverTheEntriesAndSkipContinueWithoutASave() {
        Emulator game = Emulator.start();
        assertEquals(0, game.intOf("unnamed.Hud", "menuIndex"));
        game.tap(Emulator.DOWN);
        assertEquals(2, game.intOf("unnamed.Hud", "menuIndex"));
        game.tap(Emulator.UP);
        assertEquals(0, game.intOf("unnamed.Hud", "menuIndex"));
        game.tap(Emulator.UP);
        assertEquals(4, game.intOf("unnamed.Hud", "menuIndex"));
        game.tap(Emulator.DOWN);
        assertEquals(0, game.intOf("unnamed.Hud", "menuIndex"));
    }
}
