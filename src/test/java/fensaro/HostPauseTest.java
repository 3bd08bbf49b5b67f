/*
 * Checks that pausing the MIDlet, or hiding the canvas behind another displayable, suspends the
 * canvas and stops the music. It also checks that resuming or showing the canvas again undoes
 * both. The canvas state is read as bits: 2 is set while suspended, and a plain 1 means running. A
 * music state of 0 means playing.
 */
package fensaro;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostPauseTest {
    @Test
    public void pauseAppAndHidingSuspendTheCanvasAndTheMusic() throws Exception {
        Emulator game = Emulator.start();
        Object canvas = game.get("fensaro.Sphinx", "canvas");

        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        // Only the two low bits are compared, so other bits set by the pause do not matter here.
        assertEquals(2, (int) Emulator.fieldOf(canvas, "state") & 3);
        assertEquals(1, game.musicState());
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        assertEquals(1, Emulator.fieldOf(canvas, "state"));
        assertEquals(0, game.musicState());

        Display display = Display.getDisplay(game.midlet);
        display.setCurrent(new Form("x"));
        // Hiding reaches the canvas through the display, so the state is polled between frames
        // until bit 2 is set.
        game.waitFor("the canvas to be hidden", () -> ((Integer) Emulator.fieldOf(canvas, "state") & 2) != 0);
        assertEquals(1, game.musicState());
        display.setCurrent((Displayable) canvas);
        game.waitFor("the canvas to be shown", () -> (Integer) Emulator.fieldOf(canvas, "state") == 1);
        assertEquals(0, game.musicState());
    }
}
