/*
 * Checks main-menu selection and the sound entry. Without a save, the continue entry (1) is
 * skipped, and the five entries wrap. Toggling sound changes soundOff, the music state and the
 * label.
 */
package fensaro;

import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void arrowsWrapOverTheEntriesAndSkipContinueWithoutASave() {
        Emulator game = Emulator.start();
        assertEquals(0, game.intOf("unnamed.Hud", "menuIndex"));
        game.tap(Emulator.DOWN);
        // DOWN from 0 lands on 2 because continue is skipped without a save.
        assertEquals(2, game.intOf("unnamed.Hud", "menuIndex"));
        game.tap(Emulator.UP);
        assertEquals(0, game.intOf("unnamed.Hud", "menuIndex"));
        game.tap(Emulator.UP);
        // UP from 0 wraps to 4, and DOWN from 4 wraps back to 0.
        assertEquals(4, game.intOf("unnamed.Hud", "menuIndex"));
        game.tap(Emulator.DOWN);
        assertEquals(0, game.intOf("unnamed.Hud", "menuIndex"));
    }

    @Test
    public void soundEntryTogglesItsLabelAndTheMusic() {
        Emulator game = Emulator.start();
        // menuY[2] is compared as the sound entry's label; its value is taken before the toggle.
        int[] labels = (int[]) game.get("unnamed.Hud", "menuY");
        int soundOnLabel = labels[2];
        game.tap(Emulator.DOWN);
        game.tap('5');
        // Sound off stops the music (state 1), and a second '5' sets it back to playing (0).
        assertTrue(game.is("unnamed.GameState", "soundOff"));
        assertEquals(1, game.musicState());
        assertNotEquals(soundOnLabel, ((int[]) game.get("unnamed.Hud", "menuY"))[2]);
        game.tap('5');
        assertFalse(game.is("unnamed.GameState", "soundOff"));
        assertEquals(0, game.musicState());
        assertEquals(soundOnLabel, ((int[]) game.get("unnamed.Hud", "menuY"))[2]);
    }
}
