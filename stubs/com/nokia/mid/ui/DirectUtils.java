// Stand-in for the Nokia UI API's DirectUtils, written for this project: hands out a
// DirectGraphics that draws through the given MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // MIDP transforms by mirror (row) and clockwise quarter turns (column).
    private static final int[][] TRANSFORMS = {
        {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
        {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean v = (manipulation & FLIP_VERTICAL) != 0;
                // A vertical flip is a mirror turned half way round.
                int turns = ((manipulation & 0x1FFF) / ROTATE_90 + (v ? 2 : 0)) % 4;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        TRANSFORMS[h != v ? 1 : 0][turns], x, y, anchor);
            }
        };
    }
}
