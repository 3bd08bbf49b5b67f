/*
 * Opens the sub-menu from the main menu and checks each of its three lists in turn. Each list gets
 * its own screenMode, scrolls, stops at the top and returns to the sub-menu.
 */
package fensaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InfoScreensTest {
    private static final String HUD = "unnamed.Hud";

    @Test
    public void subMenuOpensTheThreeListsThatScrollAndGoBack() {
        Emulator game = Emulator.start();
        // Two DOWNs from entry 0 reach the entry that opens screenMode 5.
        game.tap(Emulator.DOWN);
        game.tap(Emulator.DOWN);
        game.tap('5');
        assertEquals(5, game.intOf(HUD, "screenMode"));
        for (int entry = 0; entry < 3; entry++) {
            game.tap('5');
            // Entries 0, 1 and 2 open screenModes 7, 8 and 9.
            assertEquals(7 + entry, game.intOf(HUD, "screenMode"));
            game.tap(Emulator.DOWN);
            assertEquals(1, game.intOf(HUD, "listOffset"));
            game.tap(Emulator.UP);
            // Two UPs from offset 1 give 0, so scrolling stops at the top instead of going
            // negative.
            game.tap(Emulator.UP);
            assertEquals(0, game.intOf(HUD, "listOffset"));
            game.tap(Emulator.SOFT_LEFT);
            assertEquals(5, game.intOf(HUD, "screenMode"));
            game.tap(Emulator.DOWN);
        }
        game.tap(Emulator.SOFT_LEFT);
        assertEquals(2, game.intOf(HUD, "screenMode"));
    }
}
