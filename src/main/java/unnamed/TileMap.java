/*
 * Draws a grid of byte tiles that can be larger than the view, visiting only the cells the camera
 * rectangle covers. Cells are stored as tiles[col][row], and getTile turns empty and off-map cells
 * into tile 12. paint converts each cell to a one-based tile number, remaps numbers from baseIndex
 * on through byte pairs in GameCanvas.primaryBuffer that also carry a rotation and flips, and
 * draws each tile as two half-height strips whose source rows come from BitmapFont.getTableEntry.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends Sprite {
    public int cols;
    public int rows;

    protected byte[][] tiles;
    protected Image[] tileImages;

    protected int tileSets;

    protected int imageWidth;
    protected int imageHeight;
    protected int tileWidth;
    protected int tileHeight;

    protected int tilesPerImage;

    // Saved graphics state while drawing.
    protected int[] slots = new int[6];

    /**
     * Start of the remap pairs in GameCanvas.primaryBuffer, used together with baseIndex in paint.
     */
    protected int dataOffset;
    protected int baseIndex;

    public TileMap(int cols, int rows, Image[] images, int tileSets, int tileWidth, int tileHeight) {
        super(cols * tileWidth, rows * tileHeight);

        this.cols = cols;
        this.rows = rows;

        setTileImages(images, tileSets, tileWidth, tileHeight);

        // A new map is all zeros, which getTile reports as tile 12.
        this.tiles = new byte[this.cols][this.rows];
    }

    public void setBaseIndex(int baseIndex, int dataOffset) {
        this.baseIndex = baseIndex;
        this.dataOffset = dataOffset;
    }

    public byte getTile(int col, int row) {
        // Out-of-range coordinates and 0 both give 12, so callers may ask past the edges.
        return 0 <= col && col < this.cols && 0 <= row && row < this.rows ?
        this.tiles[col][row] == 0 ?
            12 : this.tiles[col][row] : 12;
    }

    public void setTile(int col, int row, byte tile) {
        // Unlike getTile, coordinates outside the grid throw ArrayIndexOutOfBoundsException.
        this.tiles[col][row] = tile;
    }

    public void setTileImages(Image[] images, int tileSets, int tileWidth, int tileHeight) {
        int imageWidth = images[0].getWidth();
        int imageHeight = images[0].getHeight();

        this.tileImages = images;
        this.tileSets = tileSets;

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        this.tilesPerImage = (this.imageWidth / this.tileWidth) * (this.imageHeight / this.tileHeight);
        // The computed count is replaced, so paint always takes 16 tiles per image when choosing
        // tileImages[tileNum / tilesPerImage].
        this.tilesPerImage = 16;
    }

    public void paint(Graphics g) {
        if (!this.visible)
            return;

        int sceneW = Scene.viewWidth;
        int sceneH = Scene.viewHeight;

        int sceneX = Scene.cameraX;
        int sceneY = Scene.cameraY;

        BitmapFont.saveGraphicsState(g, this.slots);

        // Extra tiles cover partly shown edges: 176 / 16 gives 11 + 1 = 12, and 170 / 16 gives 10
        // + 2 = 12.
        int tilesOnX = sceneW / this.tileWidth + (sceneW % this.tileWidth == 0 ? 1 : 2);
        int tilesOnY = sceneH / this.tileHeight + (sceneH % this.tileHeight == 0 ? 1 : 2);

        // Calculate the area to be drawn depending on the current scene
        // (camera) rectangle.
        int startY = BitmapFont.floorDiv(sceneY, this.tileHeight);
        int endY = startY + tilesOnY;

        int startX = BitmapFont.floorDiv(sceneX, this.tileWidth);
        int endX = startX + tilesOnX;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Draw only the visible tiles.
        for (int x = startX; x < endX; x++) {
            int x2 = x;

            for (int y = startY; y < endY; y++) {
                int tileNum = getTile(x2, y);

                // Only negative bytes are skipped, since getTile reports 0 as 12.
                if (tileNum <= 0)
                    continue;

                BitmapFont.restoreGraphicsState(g, this.slots);

                // Stored numbers are one-based.
                tileNum--;

                int trans = 0;

                // Tiles from the base index on are looked up in the shared
                // data buffer together with their transform.
                if (tileNum >= this.baseIndex) {
                    // Each remapped tile has a pair: the first byte is the tile to draw; in the
                    // second, the low two bits give quarter turns as ROTATE_90 times 1 to 3, bit 2
                    // adds a horizontal flip and bit 3 a vertical one, so 5 gives ROTATE_90 plus
                    // FLIP_HORIZONTAL.
                    tileNum = this.dataOffset + 2 * (tileNum - this.baseIndex);

                    int a = GameCanvas.primaryBuffer[tileNum];
                    int b = GameCanvas.primaryBuffer[tileNum + 1];

                    if ((b & 3) != 0)
                        trans = DirectGraphics.ROTATE_90 * (b & 3);

                    if ((b & 4) != 0)
                        trans += DirectGraphics.FLIP_HORIZONTAL;

                    if ((b & 8) != 0)
                        trans += DirectGraphics.FLIP_VERTICAL;

                    tileNum = a;
                }

                int originY = sceneY;

                // Draw the tile in two halves.
                for (int k = 0; k < 2; k++) {
                    // k 0 is the top half and k 1 the bottom; the table entry picks which
                    // half-tile row of the image is shown there.
                    int tileNum2 = BitmapFont.getTableEntry(tileNum, k);

                    // Moving the origin up by half a tile for k 1 places the bottom strip below
                    // the top one.
                    originY -= k * (this.tileHeight / 2);

                    int offX = 0;
                    // Shifting the image up by that many half-tiles lines the chosen row up with
                    // the clip: tileHeight 16, row 2, camera 0, k 1, entry 5 clip at 40 and draw
                    // the image at 32 - 40 + 8 = 0, so image rows 40 to 47 show. offX stays 0, so
                    // the image's left edge sits on the tile.
                    int offY = tileNum2 * (this.tileHeight / 2);

                    // Translate the current half of the current tile from
                    // logical to display coordinates.
                    int cX = x * this.tileWidth - offX;
                    int cY = y * this.tileHeight - offY;

                    int cX2 = cX - sceneX + offX;
                    int cY2 = cY - sceneY + offY;

                    // Skip halves that start past the view.
                    if (cX2 >= sceneW || cY2 >= sceneH)
                        continue;

                    // clipRect only narrows the current clip, so the clip is reset to the view for
                    // each half.
                    g.setClip(0, 0, sceneW, sceneH);

                    g.clipRect(cX + offX - sceneX, cY + offY - originY, this.tileWidth, this.tileHeight / 2);

                    if (trans != 0)
                        dg.drawImage(this.tileImages[tileNum / this.tilesPerImage], cX - sceneX, cY - originY, Graphics.TOP | Graphics.LEFT, trans);
                    else
                        g.drawImage(this.tileImages[tileNum / this.tilesPerImage], cX - sceneX, cY - originY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Restore the previous graphics state.
        BitmapFont.restoreGraphicsState(g, this.slots);
    }
}
