// Stand-in for the Nokia UI API's FullCanvas, written for this project: a Canvas that covers the
// whole screen, using MIDP 2.0 full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
