/*
 * Starts a new game and checks that it loads room 0 and writes a single record store. It then
 * quits to the menu and checks that continue is offered. Finally it checks that a second new game
 * asks for confirmation before loading over the save.
 */
package fensaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {
    private static final String HUD = "unnamed.Hud";

    @Test
    public void newGameLoadsTheFirstRoomAndSavesThenAsksFirstOverASave() throws Exception {
        Emulator game = Emulator.start();
        game.newGame();
        // loadStep reads 7 once loading is done.
        assertEquals(7, game.intOf(HUD, "loadStep"));
        assertEquals(0, game.intOf("unnamed.LevelScreen", "levelId"));
        assertArrayEquals(new String[] {"sphinx.dat"}, RecordStore.listRecordStores());

        game.tap(Emulator.STAR);
        game.tap('5');
        game.waitForMenu();
        assertTrue(game.is("unnamed.GameState", "hasSavedGame"));
        // With a save, DOWN from 0 stops at 1, the continue entry.
        game.tap(Emulator.DOWN);
        assertEquals(1, game.intOf(HUD, "menuIndex"));
        game.tap(Emulator.UP);
        game.tap('5');
        // Choosing new game over a save shows screenMode 3, and '5' there starts loading.
        assertEquals(3, game.intOf(HUD, "screenMode"));
        game.tap('5');
        assertTrue(game.is(HUD, "loadingActive"));
    }
}
