/*
 * Draws one cell of a sprite sheet at the sprite's position. The constructor wraps one image,
 * works out how many cells of the sprite's size it holds and builds an identity frame order; only
 * after that does it pick the vertical offset from the kind, which can need frameHeight.
 * setFrameOrder maps positions to sheet cells, advanceFrame and setFrame move currentFrame among
 * those positions, and paint turns frameOrder[currentFrame] into an image and a cell, translates
 * so that cell lands at x, y, clips to it and draws the whole image, mirrored when flipped is set.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {
    protected Image[] frames;
    /**
     * Holds the width of the whole first sheet image, not of one cell; the cell width is in
     * frameCols.
     */
    protected int frameWidth;
    protected int frameCols;
    protected int frameHeight;
    /**
     * Cells per sheet image; paint divides a cell number by it to pick the image.
     */
    protected int frameCount;
    /**
     * Maps animation positions to cell numbers counted across all images in frames.
     */
    protected int[] frameOrder;
    protected int orderLength;
    protected int currentFrame;
    /**
     * When nonzero, paint shows only the top (4 - clipSteps) quarters of the cell.
     */
    public int clipSteps;
    public int kind;
    public boolean flipped;

    private int frameCursor;
    protected int[] fallbackPixels = new int[6];

    public AnimatedSprite(Image image, int width, int height, int kind) {
        super(width, height);

        this.kind = kind;

        setFrames(new Image[] {
                image
        });
        setupKind(kind);
    }

    private int[] frameIndexes;
    private int initialized;

    private void setupKind(int kind) {
        // The row is looked up for every kind, but kind 0 ignores it and takes the current
        // screen's view height, so kind 0 needs GameState.currentScreen set.
        int[] row = Walker.hitBoxFor(kind);

        if (kind == 0) {
            this.yOffset = GameState.currentScreen.viewport.viewHeight;
        } else if (row == null) {
            this.yOffset = this.frameHeight;
        } else {
            this.yOffset = row[1];
        }
    }

    private void setFrames(Image[] frames) {
        setFrameImages(frames, this.width, this.height);
        setFrameOrder(null);

        this.initialized = 1;
    }

    public int centerX() {
        return this.x + this.width / 2;
    }

    public int centerY() {
        return this.y + this.height / 2;
    }

    /**
     * Wraps after the last position, e.g. with orderLength 6 position 5 goes back to 0.
     */
    public void advanceFrame() {
        this.currentFrame++;

        if (this.currentFrame >= this.orderLength)
            this.currentFrame = 0;
    }

    /**
     * For kinds 17 to 20 the frame is folded onto fewer cells plus a flip flag: kind 17 or 18
     * frame 4 gives 4 % 3 = 1, flipped, 2 - 1 = 1, and frame 7 gives 7 % 3 + 3 = 4 unflipped; kind
     * 19 frame 2 gives cell 1 flipped. Other kinds keep the frame as given and leave flipped as it
     * was, so the caller must keep it below orderLength for paint.
     */
    public void setFrame(int frame) {
        this.currentFrame = frame;
        if(kind == 17 || kind == 18)
        {
            if(this.currentFrame <=  5)
            {
                this.currentFrame = frame % 3;
                flipped = frame > 2;
                this.currentFrame = flipped ? 2 - this.currentFrame : this.currentFrame;
            }
            else
            {
                this.currentFrame = frame % 3 + 3;
                flipped = frame > 8;
                this.currentFrame = flipped ? 8 - this.currentFrame : this.currentFrame;
            }
        }
        if(kind == 19)
        {
            this.currentFrame = frame % 2;
            flipped = frame > 1;
            this.currentFrame = flipped ? 1 - this.currentFrame : this.currentFrame;
        }
        if(kind == 20)
        {
            // Kind 20 splits at frame 3: frame 5 gives 5 % 2 + 2 = 3 unflipped, while frame 6
            // gives 2, flipped, 5 - 2 = 3.
            if(this.currentFrame <= 3)
            {
                this.currentFrame = frame % 2;
                flipped = frame > 1;
                this.currentFrame = flipped ? 1 - this.currentFrame : this.currentFrame;
            }
            else
            {
                this.currentFrame = frame % 2 + 2;
                flipped = frame > 5;
                this.currentFrame = flipped ? 5 - this.currentFrame : this.currentFrame;
            }
        }
    }

    /**
     * With null the order becomes the identity over every cell of every image, e.g. six cells in
     * one image give 0 to 5; otherwise the given array is copied. The array is reallocated only
     * when its length changes, and the position always resets to 0.
     */
    public void setFrameOrder(int[] order) {
        if (order == null) {
            if (this.frameCount * this.frames.length != this.orderLength) {
                this.orderLength = this.frameCount * this.frames.length;
                this.frameOrder = new int[this.orderLength];
            }

            for (int i = 0; i < this.orderLength; i++)
                this.frameOrder[i] = i;
        } else {
            int orderLength = order.length;

            if (orderLength != this.orderLength) {
                this.orderLength = orderLength;
                this.frameOrder = new int[this.orderLength];
            }

            for (int i = 0; i < this.orderLength; i++)
                this.frameOrder[i] = order[i];
        }

        this.currentFrame = 0;
    }

    public void setFrameImages(Image[] frames, int frameWidth, int frameHeight) {
        int imageWidth = frames[0].getWidth();
        int imageHeight = frames[0].getHeight();

        this.frames = frames;
        this.frameWidth = imageWidth;

        this.frameCols = frameWidth;
        this.frameHeight = frameHeight;

        // E.g. a 96 by 64 sheet with 32 by 32 cells gives (96 / 32) * (64 / 32) = 6 cells; only
        // the first image is measured, so all images are taken to share its size.
        this.frameCount = (this.frameWidth / this.frameCols) * (imageHeight / this.frameHeight);
    }
    /**
     * Shifts the position into view coordinates only for the paint call and then restores it, so x
     * and y stay in world coordinates.
     */
    public final void drawWithCamera(Graphics g, boolean withCamera) {
    	if (withCamera) {
    		this.x -= Scene.cameraX;
    		this.y -= Scene.cameraY;
    		paint(g);
    		this.x += Scene.cameraX;
    		this.y += Scene.cameraY;
    	} else {
    		paint(g);
    	}

    }
    public final void paint(Graphics g) {
        if (!this.visible)
            return;

        // The negated translation is the scene origin in the current coordinate space, used for
        // culling and for the clip.
        int sceneX = -g.getTranslateX();
        int sceneY = -g.getTranslateY();

        int sceneW = Scene.viewWidth;
        int sceneH = Scene.viewHeight;

        // Never draw outside the scene frame region.
        if (this.x + this.width < sceneX || this.y + this.height < sceneY || this.x > (sceneX + sceneW) || this.y > (sceneY + sceneH)) {
            return;
        }

        g.setClip(sceneX, sceneY, sceneW, sceneH);

        if (this.frames == null) {
            // With no images a checkerboard of three columns of height / 8 squares is drawn,
            // clipped to the sprite's bounds.
            BitmapFont.saveGraphicsState(g, this.fallbackPixels);

            g.translate(this.x, this.y);

            g.setClip(0, 0, this.width, this.height);
            g.setColor(0x000000);

            int cellSize = this.height / 8;

            for (int y = 0; y < this.height; y++) {
                for (int x = 0; x < 3; x++) {
                    g.setColor((x + y) % 2 == 0 ? 0x000000 : 0xFFFFFF);
                    g.fillRect(x * cellSize, y * cellSize, cellSize, cellSize);
                }
            }

            BitmapFont.restoreGraphicsState(g, this.fallbackPixels);
            return;
        }

        if (this.frameIndexes != null) {
            this.currentFrame = this.frameIndexes[this.frameCursor + 1];
        }
        int index = this.frameOrder[this.currentFrame];

        // Cell numbers run across all images: cell 8 with 6 cells per image is cell 2 of image 1.
        int frameImage = index / this.frameCount;

        index %= this.frameCount;

        // Cells run row by row across the sheet width; cell 4 of a 96 wide sheet with 32 by 32
        // cells gives 128 % 96 = 32 and 128 / 96 * 32 = 32, the second cell of the second row.
        int baseX = index * this.width % this.frameWidth;
        int baseY = index * this.width / this.frameWidth * this.height;

        // Translating by position minus the cell origin puts the cell's top left corner at x, y
        // when the image is drawn at 0, 0.
        int offX = this.x - baseX;
        int offY = this.y - baseY;

        BitmapFont.saveGraphicsState(g, this.fallbackPixels);

        g.translate(offX, offY);

        // The clip keeps only the cell; with clipSteps 1 and height 32 just the top 32 / 4 * 3 =
        // 24 rows show.
        if (this.clipSteps == 0)
            g.clipRect(baseX, baseY, this.width, this.height);
        else
            g.clipRect(baseX, baseY, this.width, this.height / 4 * (4 - this.clipSteps));

        // Mirroring uses the Nokia DirectGraphics extension, since plain Graphics.drawImage has no
        // flip.
        if (this.flipped)
            DirectUtils.getDirectGraphics(g).drawImage(this.frames[frameImage], 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        else
            g.drawImage(this.frames[frameImage], 0, 0, Graphics.TOP | Graphics.LEFT);

        BitmapFont.restoreGraphicsState(g, this.fallbackPixels);

    }
}
