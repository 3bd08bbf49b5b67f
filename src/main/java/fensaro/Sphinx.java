/*
 * Entry point of the MIDlet: the first startApp builds the canvas, gives it a new Hud as pending
 * screen, shows it and queues its run with callSerially to start the frame loop.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.Hud;

public class Sphinx extends MIDlet {
   
    public static GameCanvas canvas;
    public Sphinx() {
    	BitmapFont.setMidlet(this);
    }

    protected void startApp() {
        if(canvas == null) {
        	canvas = new GameCanvas();
        	GameState.hud = new Hud();
        	Hud.startLoad(false, 0);
        	canvas.setScreen(GameState.hud);
        	Display.getDisplay(this).setCurrent(canvas);
        	Display.getDisplay(this).callSerially(canvas);
        } else {
        	// canvas is static, so later starts only lift the suspension that pauseApp set with
        	// the same inMenu flag.
        	canvas.setSuspended(false, true);
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        canvas.setSuspended(true, true);
    }
}
