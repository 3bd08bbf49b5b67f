/*
 * Starts through the cheat at 4, 10, opens the way out and walks the player into it. Then it taps
 * '5' through the story pages of world 4 until the map closes, and expects the menu with no saved
 * game left.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoryEndTest {
    @Test
    public void theWayOutShowsTheStoryPagesThenDeletesTheSave() throws Exception {
        Emulator game = Emulator.start();
        game.cheatStart(4, 10);
        BossRoomTest.openTheWayOut(game);
        game.walkInto(25, -12, -16, Emulator.RIGHT);
        game.waitFor("the story pages", () -> game.is("unnamed.Hud", "mapOpen"));
        assertEquals(4, game.intOf("unnamed.Hud", "worldIndex"));
        while (game.is("unnamed.Hud", "mapOpen")) {
            game.tap('5');
        }
        game.waitForMenu();
        assertFalse(game.is("unnamed.GameState", "hasSavedGame"));
        // MIDP's listRecordStores returns null when the suite owns no record stores, so this
        // checks that the save store is gone.
        assertTrue(RecordStore.listRecordStores() == null);
    }
}
