/*
 * Turns device key events into bit masks, queues them and replays them to an InputListener on
 * flushKeys. Each queued int has bit 31 set for a press; flushing maps number keys 2, 4, 6 and 8
 * onto the direction bits, tracks held keys in state, and sends directions to move and all other
 * keys to setKeyState. setListener must be called before the first flush, and at most 30 events
 * fit between flushes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
    /**
     * Bits treated as directions: 1 up, 2 down, 4 left, 8 right, as the moves in flushKeys show.
     */
    public int activeMask = 0xF;
    // Bits of the number keys 2, 4, 6 and 8.
    public int flags = 5440;

    private InputListener listener;

    private int state;
    private int[] queue = new int[30];
    private int queueSize;

    public void setListener(InputListener listener)
    {
        this.listener = listener;
    }
    public final void queueKeyOn(int gameKey, int gameAction) {
        int keyBit = keyBit(gameAction, gameKey);

        // Soft keys.
        switch (gameKey) {
            case -7:
                keyBit = 1 << (22 - 1);
                break;

            case -6:
                keyBit = 1 << (23 - 1);
                break;
        }

        // An unmapped key is queued as 0 and skipped on flush; a 31st event before a flush throws
        // ArrayIndexOutOfBoundsException.
        this.queue[this.queueSize++] = 0x80000000 | keyBit;
    }

    public void queueKeyOff(int gameKey, int gameAction) {
        int keyBit = keyBit(gameAction, gameKey);

        // Soft keys.
        switch (gameKey) {
            case -7:
                keyBit = 1 << (22 - 1);
                break;

            case -6:
                keyBit = 1 << (23 - 1);
                break;
        }

        this.queue[this.queueSize++] = 0x00000000 | keyBit;
    }

    // Applies the queued key events to the key state and passes them on to
    // the listener, directions as a move and everything else as a key state.
    public void flushKeys() {
        for (int i = 0; i < this.queueSize; i++) {
            int gameAction = this.queue[i] & 0x7FFFFFFF;
            boolean p = (this.queue[i] & 0x80000000) != 0;

            if (gameAction == 0)
                continue;

            // The number keys 2, 8, 4 and 6 act as up, down, left and right.
            switch (gameAction) {
                case 64:   gameAction = 1; break;
                case 256:  gameAction = 4; break;
                case 1024: gameAction = 8; break;
                case 4096: gameAction = 2; break;
            }

            if (p)
                this.state |= gameAction;
            else
                this.state &= ~gameAction;

            // A released direction still calls move, with 0, 0.
            if ((gameAction & this.activeMask) != 0) {
                int dX = 0;
                int dY = 0;

                if (p) {
                    switch (gameAction & this.activeMask) {
                        case 1:
                            dY = -1;
                            break;

                        case 2:
                            dY = 1;
                            break;

                        case 4:
                            dX = -1;
                            break;

                        case 8:
                            dX = 1;
                            break;
                    }
                }

                this.listener.move(dX, dY);
            } else {
                this.listener.setKeyState(gameAction, p);
            }
        }

        this.queueSize = 0;
    }

    /**
     * Codes -1 to -4 map to bits 0 to 3, number keys to bits 4 to 13 (KEY_NUM2 gives 64), star and
     * pound to bits 14 and 15, and game actions FIRE to GAME_D to bits 16 to 20; anything else
     * gives 0.
     */
    private final int keyBit(int gameAction, int gameKey) {
        switch (gameKey) {
            case -4:
            case -3:
            case -2:
            case -1:
                return 1 << (-gameKey - 1);

            default:
                if (gameKey >= Canvas.KEY_NUM0 && gameKey <= Canvas.KEY_NUM9)
                    return 1 << ((gameKey - Canvas.KEY_NUM0) + 4);
                if (gameKey == Canvas.KEY_STAR)
                    return 1 << (15 - 1);
                if (gameKey == Canvas.KEY_POUND)
                    return 1 << (16 - 1);

                if (gameAction >= Canvas.FIRE && gameAction <= Canvas.GAME_D)
                    return 1 << (gameAction + 8);
        }

        return 0;
    }
}
