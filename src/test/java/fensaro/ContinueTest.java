/*
 * Saves by entering room 2, quits to the menu, lowers lives there and then continues. Lives must
 * come back as 4, the value held when the room was entered.
 */
package fensaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    private static final String STATE = "unnamed.GameState";

    @Test
    public void continueBringsBackTheSavedRoomAndState() {
        Emulator game = Emulator.start();
        game.newGame();
        // Killing guards 3 and 4 opens exit actor 2, which ExitTest shows to be shut while they
        // live.
        game.shootDead(3);
        game.shootDead(4);
        game.set(STATE, "lives", 4);
        game.walkInto(2, -12, -8, Emulator.RIGHT);
        game.waitForRoom(2);
        game.pageTexts();

        // STAR followed by '5' leaves the game for the main menu.
        game.tap(Emulator.STAR);
        game.tap('5');
        game.waitForMenu();
        // Lives are set to 1 only after the save, so the 4 read later can come only from the saved
        // state.
        game.set(STATE, "lives", 1);
        // DOWN selects the continue entry, which the menu offers only while a save exists.
        game.tap(Emulator.DOWN);
        game.tap('5');
        game.waitForRoom(2);
        assertEquals(4, game.intOf(STATE, "lives"));
    }
}
