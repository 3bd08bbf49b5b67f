/*
 * Tests the boss room through the headless Emulator, reaching game classes by name and reading or
 * setting their fields between frames. Both tests start with cheatStart(4, 10), which taps RIGHT
 * four times on the cheat screen, starts that level and waits for room 10 before paging past its
 * texts. The helpers move the player relative to the boss sprite (actor 19) and kill actors with
 * Emulator.shootDead, so the tests depend on the room's actor order: 1 to 3 are the target jars,
 * 19 the boss and 23 to 26 the exits.
 */
package fensaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossRoomTest {
    private static final String LS = "unnamed.LevelScreen";
    private static final String LIVES = "lives";

    /**
     * The actor array is read again through LevelScreen's static on every call, so the helper sees
     * the room that is current at that moment.
     */
    private static Object actor(Emulator game, int i) {
        return ((Object[]) game.get(LS, "actors"))[i];
    }

    /** Puts the player at dx, dy from the boss's top left corner. */
    private static void besideBoss(Emulator game, int dx, int dy) {
        Object boss = game.sprite(19);
        // The offsets add to the boss sprite's corner; for example, a boss at x = 100 with dx =
        // -60 puts the player at x = 40.
        game.put(game.sprite(0), "x", Emulator.at(boss, "x") + dx);
        game.put(game.sprite(0), "y", Emulator.at(boss, "y") + dy);
    }

    /** Defeats the boss (its health first cut to 4) and breaks the three target jars. */
    static void openTheWayOut(Emulator game) {
        // shootDead fails the test if the actor still has a kind from 3 to 6 after five volleys,
        // so the boss must fall within that many from here.
        game.put(actor(game, 19), "speed", 4);
        game.shootDead(19);
        for (int jar = 1; jar <= 3; jar++) {
            game.shootDead(jar);
        }
    }

    @Test
    public void theMarkerFallsOnAFarPlayerAndTheBeamHitsANearOne() {
        Emulator game = Emulator.start();
        game.cheatStart(4, 10);
        besideBoss(game, -60, 170);
        Object room = game.get("unnamed.GameState", "currentScreen");
        // The marker must land while the player stands far from the boss, and lives must then
        // equal exactly 5; any other starting count or damage makes the wait time out after 20
        // seconds.
        game.waitFor("the falling marker", () -> (Boolean) Emulator.fieldOf(room, "markerVisible"));
        game.waitFor("the marker to land", () -> game.intOf("unnamed.GameState", LIVES) == 5);

        // This spot is close below the boss's right side, where the beam, seen as actionState 3,
        // takes lives from 5 down to 3.
        besideBoss(game, 58, 36);
        game.waitFor("the beam", () -> game.intOf(LS, "actionState") == 3);
        game.waitFor("the recoil", () -> game.intOf("unnamed.GameState", LIVES) == 3);
    }

    @Test
    public void theBossPhasesEndInDefeatAndThreeTargetsOpenTheExits() {
        Emulator game = Emulator.start();
        game.cheatStart(4, 10);
        game.frames(2);
        // The first exit stays hidden until the fight is won.
        assertEquals(false, Emulator.fieldOf(game.sprite(23), "visible"));
        openTheWayOut(game);
        Object room = game.get("unnamed.GameState", "currentScreen");
        assertEquals(2, Emulator.at(room, "healthLevel"));
        assertTrue((Boolean) Emulator.fieldOf(room, "bossDefeated"));
        assertEquals(3, Emulator.at(room, "killedTargets"));
        // All four exit actors must be both shown and given a hit box.
        for (int exit = 23; exit <= 26; exit++) {
            assertEquals(true, Emulator.fieldOf(game.sprite(exit), "visible"));
            assertNotNull(Emulator.fieldOf(actor(game, exit), "hitBox"));
        }
    }
}
