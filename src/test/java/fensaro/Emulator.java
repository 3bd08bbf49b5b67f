package fensaro;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as the start command does with a window. The
 * host loads the game's classes with its own class loader (the one that serves the resources), so
 * they are reached here by name.
 */
public class Emulator {
    /**
     * Negative codes are the host's arrow and soft keys; digits, STAR and POUND are sent as their
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = '*', POUND = '#';

    public final MIDlet midlet;
    private volatile Thread gameThread;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet and waits until the main menu is up. */
    public static Emulator start() {
        Headless.main(new String[] {"fensaro.Sphinx"});
        Emulator game = new Emulator(MIDletBridge.getCurrentMIDlet());
        game.waitFor("the main menu", () -> game.intOf("unnamed.Hud", "screenMode") == 2);
        return game;
    }

    /** A static field of a game class, read between two frames. */
    public Object get(String className, String fieldName) {
        Object[] value = new Object[1];
        // Static fields are read on the event thread, so a read never falls in the middle of a
        // frame.
        onGameThread(() -> value[0] = read(field(className, fieldName), null));
        return value[0];
    }

    public int intOf(String className, String fieldName) {
        return ((Number) get(className, fieldName)).intValue();
    }

    public boolean is(String className, String fieldName) {
        return (Boolean) get(className, fieldName);
    }

    public void set(String className, String fieldName, Object value) {
        onGameThread(() -> write(field(className, fieldName), null, value));
    }

    /** Starts a new game from the main menu and pages past its texts. */
    public void newGame() {
        tap('5');
        waitForRoom(0);
        pageTexts();
    }

    /** Types the cheat code in the main menu and opens the cheat entry it adds. */
    public void openCheatScreen() {
        for (char key : "07090103".toCharArray()) {
            tap(key);
        }
        tap(UP);
        tap('5');
    }

    /** Starts level 1 + levelIndex from the cheat screen. */
    public void cheatStart(int levelIndex, int levelId) {
        openCheatScreen();
        for (int i = 0; i < levelIndex; i++) {
            tap(RIGHT);
        }
        tap(DOWN);
        tap('5');
        waitForRoom(levelId);
        pageTexts();
    }

    /** Pages past the intro and the room hint with the right soft key. */
    public void pageTexts() {
        // Each SOFT_RIGHT pages one text, and the loop runs until the intro and the room hint are
        // both gone.
        while (is("unnamed.LevelScreen", "hintShown") || (Boolean) fieldOf(get("unnamed.GameState", "currentScreen"), "introShown")) {
            tap(SOFT_RIGHT);
        }
    }

    /** Waits until the menu is the canvas's screen again. */
    public void waitForMenu() {
        // Compared by identity: the canvas must show the very hud object GameState holds.
        waitFor("the main menu", () -> fieldOf(get("fensaro.Sphinx", "canvas"), "currentScreen") == get("unnamed.GameState", "hud"));
    }

    /** Waits until the room with this level id is loaded and shown. */
    public void waitForRoom(int levelId) {
        // Both must hold at once: the level screen is the canvas's screen and its level id
        // matches.
        waitFor("room " + levelId, () -> get("unnamed.GameState", "currentScreen") == fieldOf(get("fensaro.Sphinx", "canvas"),
                "currentScreen") && intOf("unnamed.LevelScreen", "levelId") == levelId);
    }

    /** The sprite that stands for actor i of the room. */
    public Object sprite(int i) {
        return fieldOf(((Object[]) get("unnamed.LevelScreen", "actors"))[i], "currentSprite");
    }

    /** Puts the player beside actor i's sprite at dx, dy from it and walks with the key. */
    public void walkInto(int i, int dx, int dy, int key) {
        Object player = sprite(0);
        Object target = sprite(i);
        put(player, "x", at(target, "x") + dx);
        put(player, "y", at(target, "y") + dy);
        hold(key, 6);
    }

    /** Shoots actor i (a guard, jar or the boss), brought ahead of the player, until it dies. */
    public void shootDead(int i) {
        Object player = sprite(0);
        Object actor = ((Object[]) get("unnamed.LevelScreen", "actors"))[i];
        // The player faces right first, toward the spot the actor is moved to.
        hold(RIGHT, 1);
        // The loop runs while kind is 3 to 6; a kill changes kind (to 7 in FightRoomTest), which
        // ends it, and five rounds are allowed at most.
        for (int shots = 0; at(actor, "kind") >= 3 && at(actor, "kind") <= 6; shots++) {
            assertTrue("actor " + i + " survives", shots < 5);
            // The actor is placed again every round, since it may move between shots; 50 right and
            // 33 down is where the shot lands.
            put(sprite(i), "x", at(player, "x") + 50);
            put(sprite(i), "y", at(player, "y") + 33);
            hold('3', 2);
            frames(6);
        }
    }

    /** Holds a key down for n frames. */
    public void hold(int keyCode, int n) {
        press(keyCode);
        frames(n);
        release(keyCode);
        // One frame after the release, so the game sees it before the next key.
        frames(1);
    }

    /** A field of a game object, such as the canvas's state, declared in its class or above. */
    public static Object fieldOf(Object target, String fieldName) {
        return read(declared(target, fieldName), target);
    }

    /** An int field of a game object, such as a sprite's x. */
    public static int at(Object target, String fieldName) {
        return (Integer) fieldOf(target, fieldName);
    }

    /** Sets a field of a game object between two frames, such as a sprite's x. */
    public void put(Object target, String fieldName, Object value) {
        onGameThread(() -> write(declared(target, fieldName), target, value));
    }

    private static Object read(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object target, Object value) {
        try {
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field declared(Object target, String fieldName) {
        // Walks up the superclasses, because getDeclaredField sees only fields of its own class.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException(fieldName);
    }

    /** Calls a method without arguments on a game object, such as Sound.getState. */
    public static Object call(Object target, String method) {
        try {
            // getMethod finds public methods only, inherited ones included.
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of a game class by name, such as BitmapFont.measureWidth. */
    public Object callStatic(String className, String method, Object... args) {
        try {
            // The first method with a matching name and argument count is taken; overloads with
            // the same count are not told apart.
            for (Method m : midlet.getClass().getClassLoader().loadClass(className).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The state of the music that Hud plays; 0 is playing. */
    public int musicState() {
        return (Integer) call(get("unnamed.GameState", "music"), "getState");
    }

    /** True once the MIDlet has ended itself and the host has dropped its context. */
    public boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    private Field field(String className, String fieldName) {
        try {
            // The class is loaded through the MIDlet's own loader, since a test-side copy would
            // hold other statics.
            Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key through the host's display, and waits a few frames. */
    public void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        frames(3);
    }

    public void press(int keyCode) {
        onGameThread(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode));
    }

    public void release(int keyCode) {
        onGameThread(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode));
    }

    /** Runs r in the host's event thread, between frames, and waits for it. */
    public void onGameThread(Runnable r) {
        // Already on the event thread, as when a waitFor condition calls get, the runnable runs at
        // once; queuing it and waiting would block until the timeout.
        if (Thread.currentThread() == gameThread) {
            r.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            // Stored on every call, so nested calls made from inside r are recognised.
            gameThread = Thread.currentThread();
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // Ten seconds without the event thread reaching r fails the test.
            assertTrue("the game loop stopped", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets n frames of the game loop pass. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each empty call waits one turn of the event thread, which is counted as a frame.
            onGameThread(() -> { });
        }
    }

    /** Checks the condition between frames until it holds, for 20 seconds at the most. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        boolean[] met = new boolean[1];
        // The condition runs on the event thread; its own get calls run inline there, and it is
        // checked once before any deadline test.
        for (onGameThread(() -> met[0] = condition.getAsBoolean()); !met[0];
                onGameThread(() -> met[0] = condition.getAsBoolean())) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }
}
