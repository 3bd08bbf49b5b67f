/*
 * Base type for scene drawables: a world box, depth offset, grid cell bits and draw order set by
 * Scene.buildGrid, with paint left to subclasses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int x, y, width, height;
    public boolean visible;
    public int yOffset = 0;
    public long cellMask;
    public int drawOrder;

    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
        this.visible = true;
    }

    public abstract void paint(Graphics g);
}
