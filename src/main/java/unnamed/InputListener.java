/*
 * Callbacks a game screen implements: lifecycle control, rendering, and the moves and key states
 * KeyState.flushKeys delivers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface InputListener {

    public abstract void start();

    public abstract void pause();

    public abstract boolean isRunning();

    public abstract void render(Graphics g);

    public abstract void move(int dx, int dy);

    public abstract void setKeyState(int action, boolean pressed);

    public abstract void reset();

    public abstract void stop();

    public abstract void setPressed(boolean pressed);
}
