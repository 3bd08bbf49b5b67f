package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightRoomTest {
    private static final String LS = "unnamed.LevelScreen";

    @Test
    public void shootMeleeCollectAndGetHurt() {
        Emulator game = Emulator.start();
        game.newGame();
        Object[] actors = (Object[]) game.get(LS, "actors");
        Object player = game.sprite(0);
        Object enemy = game.sprite(4);
        // The player faces right first, toward where the enemy is put.
        game.hold(Emulator.RIGHT, 2);
        // An enemy ahead to the lower right of the player is aimed at and shot twice.
        game.put(enemy, "x", Emulator.at(player, "x") + 50);
        game.put(enemy, "y", Emulator.at(player, "y") + 33);
        game.hold('3', 2);
        game.frames(6);
        // One shot brings gameStats[0] to 19 and leaves the enemy's speed field at 2.
        assertEquals(19, ((int[]) game.get("unnamed.GameState", "gameStats"))[0]);
        assertEquals(2, Emulator.at(actors[4], "speed"));
        game.hold('3', 2);
        game.frames(6);
        // The second shot kills it, turning kind into 7.
        assertEquals(7, Emulator.at(actors[4], "kind"));
        // The dead enemy left a scarab; walking into it counts it and shows the first-scarab text.
        Object scarab = game.sprite(4);
        // Placed 14 left of and 20 above the scarab, so walking right picks it up.
        game.put(player, "x", Emulator.at(scarab, "x") - 14);
        game.put(player, "y", Emulator.at(scarab, "y") - 20);
        game.hold(Emulator.RIGHT, 4);
        int[] scarabs = (int[]) game.get("unnamed.GameState", "levelPos");
        assertTrue(scarabs[0] > 0);
        assertEquals(5, game.intOf(LS, "messageIndex"));
        game.tap(Emulator.SOFT_RIGHT);
        assertEquals(false, game.is(LS, "messageShown"));

        // A melee blow on an enemy right ahead costs it 3 of its 5 health.
        Object other = game.sprite(3);
        game.put(other, "x", Emulator.at(player, "x") + 10);
        game.put(other, "y", Emulator.at(player, "y") + 8);
        game.hold('1', 2);
        game.frames(3);
        // 5 minus 3 leaves 2.
        assertEquals(2, Emulator.at(actors[3], "speed"));

        // Left beside the player, the enemy wakes, charges and costs a life.
        game.waitFor("a hit on the player", () -> game.intOf("unnamed.GameState", "lives") < 6);
        // The hit costs one of the 6 starting lives and sets the damage flash.
        assertTrue(game.is(LS, "damageFlash"));

        // The map's first tile is the view's edge over the tile size, rounded down, left of 0 too.
        assertEquals(-2, game.callStatic("unnamed.BitmapFont", "floorDiv", -64, 32));
        // -64 / 32 is exactly -2, and 70000 / 40000 = 1.75 rounds down to 1.
        assertEquals(1, game.callStatic("unnamed.BitmapFont", "floorDiv", 70000, 40000));
    }
}
