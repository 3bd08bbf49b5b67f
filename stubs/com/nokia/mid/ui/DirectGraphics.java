// Stand-in for the Nokia UI API's DirectGraphics, written for this project: draws an image
// flipped and turned in quarter turns through MIDP 2.0 transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    /** Quarter turns add up: ROTATE_90 * k turns the image k quarters clockwise. */
    int ROTATE_90 = 90;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
