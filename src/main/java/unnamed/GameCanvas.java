/*
 * Drives the frame loop on a full-screen Nokia canvas. Sphinx queues run with callSerially. run
 * swaps in any pending screen, waits out the rest of the 50 ms frame, sets frameDeltaMs, flushes
 * queued keys and requests a repaint. paint clears to black, renders the current screen and queues
 * run again. Key presses and releases are turned into game actions and queued on the KeyState
 * between frames, while a bit-field state tracks running, suspension and shutdown.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
    private KeyState input;
    private InputListener currentScreen;
    private InputListener pendingScreen;
    /**
     * Bit field: 1 running, 2 suspended, with 32 and 64 recording a pause made with inMenu false
     * or true; set to 3 once destruction is requested.
     */
    private int state = 0;
    public static byte[] primaryBuffer;
    public static byte[] secondaryBuffer;
    public static int frameDeltaMs;
    public static long lastFrameTime;

    public GameCanvas() {
        init();
    }

    private void init() {
        this.input = new KeyState();
        this.state = 1;
        Scene.setViewSize(getWidth(), getHeight());
    }

    protected void showNotify() {
        if (this.currentScreen != null) {
            this.currentScreen.reset();
        }
    }

    protected void hideNotify() {
        if (this.currentScreen != null) {
            this.currentScreen.stop();
        }
    }

    /**
     * A suspension lasts until every source that paused has resumed: setSuspended(true, false)
     * gives 2|32 = 34, then (true, true) gives 98, (false, true) leaves 34 and still suspended,
     * and (false, false) leaves 2 with no source bits, so state returns to 1.
     */
    public void setSuspended(boolean pause, boolean inMenu) {
        if (pause) {
            if ((this.state & 0x2) == 0) {
                this.state = 2;
                if (this.currentScreen != null) {
                    this.currentScreen.setPressed(true);
                }
            }
            this.state |= (inMenu ? 64 : 32);
        } else if ((this.state & 0x2) != 0) {
            // -65 and -33 are ~64 and ~32, clearing only the bit of the caller that resumes.
            this.state &= (inMenu ? -65 : -33);
            if ((this.state & 0x60) == 0) {
                this.state = 1;
                if (this.currentScreen != null) {
                    this.currentScreen.setPressed(false);
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int actionCode = 0;
        try {
            // getGameAction can throw IllegalArgumentException for a key code it rejects; the key
            // is then queued with action 0.
            actionCode = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        this.input.queueKeyOn(keyCode, actionCode);
    }

    protected void keyReleased(int keyCode) {
        int actionCode = 0;
        try {
            actionCode = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        this.input.queueKeyOff(keyCode, actionCode);
    }

    public void setScreen(InputListener newMode) {
        this.pendingScreen = newMode;
    }

    public void run() {
        // The switch happens here on the frame thread, not in setScreen; pendingScreen must be
        // non-null before the first run.
        if (this.currentScreen != this.pendingScreen) {
            if (this.currentScreen != null) {
                this.currentScreen.pause();
                // Dropping the reference before System.gc lets the old screen become unreachable
                // before the new one starts.
                this.currentScreen = null;
            }
            System.gc();
            this.currentScreen = this.pendingScreen;
            this.currentScreen.start();
            this.input.setListener(this.currentScreen);
        }
        long now = lastFrameTime;
        // A frame lasts 50 ms at least: on a faster host the rest of it is waited out.
        try {
            Thread.sleep(Math.max(now + 50L - System.currentTimeMillis(), 0L));
        } catch (InterruptedException e) {}
        lastFrameTime = System.currentTimeMillis();
        // Clamped so a clock step backwards never gives a negative delta; the first frame has none.
        frameDeltaMs = now == 0 ? 0 : Math.max((int) (lastFrameTime - now), 0);

        this.input.flushKeys();
        boolean goOn = true;
        // isRunning is polled only while state is exactly 1, so a suspended screen cannot end the
        // app.
        if (this.state == 1) {
            goOn = this.currentScreen.isRunning();
        }
        if (!goOn) {
            this.state = 3;
            BitmapFont.getMidlet().notifyDestroyed();
        }
        super.repaint();
    }

    /**
     * Each paint queues the next run, so run and paint alternate as the loop; with no screen yet
     * it only requeues.
     */
    protected synchronized void paint(Graphics g) {
        if (this.currentScreen == null) {
            Display.getDisplay(BitmapFont.getMidlet()).callSerially(this);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, Scene.viewWidth, Scene.viewHeight);

        this.currentScreen.render(g);
        Display.getDisplay(BitmapFont.getMidlet()).callSerially(this);
    }

    public static void allocateBuffer(int level, int bytes) {
        // Level 1 replaces primaryBuffer; any other level replaces secondaryBuffer.
        if (level == 1) {
            primaryBuffer = new byte[bytes];
        } else {
            secondaryBuffer = new byte[bytes];
        }
    }
}
