/*
 * Keeps a fixed-capacity sprite list plus static camera and view state, and paints sprites in two
 * ways. buildGrid files the listed sprites into a 32 by 32 grid of buckets sorted by draw order,
 * numbering unnumbered ones, then empties the list, so sprites added later form a new list.
 * renderCells merges the visible buckets in draw order and inserts a single renderSorted pass,
 * which paints the first drawCount list slots by ascending y + yOffset. buildGrid, and
 * setOccluders for drawCount, must run before renderCells.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Scene {
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Frames of shake left; each setViewPosition call while it is nonzero uses one.
     */
    public static int shakeFrames;
    /**
     * Six-slot buffer handed to BitmapFont to save and later restore the Graphics state around
     * renderCells.
     */
    protected int[] clipState = new int[6];
    protected int capacity;
    /**
     * Entries 0 to count-1 are the live list.
     */
    protected int count;
    protected Sprite[] items;
    /**
     * How many leading list slots renderSorted sorts and paints; set by setOccluders and
     * independent of count.
     */
    public int drawCount;
    public int[] occluderIndices;
    public int occluderCount;
    protected static int cellWidth;
    protected static int cellHeight;
    /**
     * Per-cell read cursor into cellBuckets during renderCells, indexed cx + cy * 32.
     */
    protected int[] cellCounts;
    /**
     * 1024 buckets for the 32 by 32 grid, indexed cx + cy * 32; null means no sprite was filed
     * there, and each bucket is sorted by ascending drawOrder.
     */
    protected Sprite[][] cellBuckets;

    public Scene(int capacity) {
        this.capacity = capacity;
        this.items = new Sprite[this.capacity];
        this.drawCount = 0;
    }

    public void add(Sprite i) {
        insert(i, this.count);
    }

    /**
     * Shifts entries index to count-1 up one slot to open a gap; index must be at most count and
     * count below capacity.
     */
    public void insert(Sprite i, int index) {
        for (int slot = this.count; slot > index; slot--) {
            this.items[slot] = this.items[(slot - 1)];
        }
        this.items[index] = i;
        this.count += 1;
    }

    /**
     * Overwrites a slot without changing count.
     */
    public void setAt(Sprite i, int index) {
        this.items[index] = i;
    }

    public void clear() {
        for (int slot = 0; slot < this.capacity; slot += 1) {
            this.items[slot] = null;
        }
        this.count = 0;
    }

    public void setViewPosition(int x, int y) {
        if (shakeFrames != 0) {
            Random rnd = new Random();
            // rnd.nextInt() % shakeFrames lies strictly between -shakeFrames and shakeFrames, so
            // the offset runs from -2*shakeFrames+1 to -1; with shakeFrames 3 the camera moves
            // left or up by 1 to 5 pixels.
            x = x - shakeFrames + rnd.nextInt() % shakeFrames;
            y = y - shakeFrames + rnd.nextInt() % shakeFrames;
            shakeFrames -= 1;
        }
        cameraX = x;
        cameraY = y;
    }

    public void renderCells(Graphics g) {
        int x = cameraX;
        int y = cameraY;
        // The last list entry is painted first, before the camera translation; count must be at
        // least 1.
        this.items[(count - 1)].paint(g);

        BitmapFont.saveGraphicsState(g, this.clipState);
        g.translate(-x, -y);
        g.setClip(x, y, viewWidth, viewHeight);

        // Limits the scan to grid cells that overlap the view, clamped to the 32-cell grid. For
        // example, cameraY = 100, viewHeight = 80 and cellHeight = 40 give rows 2 to 4 inclusive.
        int minRow = Math.max(cameraY / cellHeight, 0);
        // The +1 turns the last covered row into an exclusive loop bound.
        int maxRow = Math.min((cameraY + viewHeight) / cellHeight, 31) + 1;
        int minCol = Math.max(cameraX / cellWidth, 0);
        int maxCol = Math.min((cameraX + viewWidth) / cellWidth, 31) + 1;

        // Resets every cursor so each frame's merge starts at the head of every bucket.
        for (int i = 0; i < cellCounts.length; i++) {
            cellCounts[i] = 0;
        }

        // Merge the visible cell buckets, always painting the lowest pending draw order next
        boolean hasItems = true;
        boolean drewSorted = false;
        int lastOrder = -1;
        while (hasItems) {
            // Sentinel above any real order; the <= test below lets a later-scanned cell win a
            // tie.
            int bestOrder = 999999999;
            int bestCell = -1;
            int bestRank = -1;
            for (int cy = minRow; cy < maxRow; cy++) {
                for (int cx = minCol; cx < maxCol; cx++) {
                    int cell = cx + cy * 32;
                    int rank = cellCounts[cell];
                    Sprite[] bucket = cellBuckets[cell];
                    if ((bucket != null) && (rank < bucket.length)) {
                        int order = bucket[rank].drawOrder;
                        // A sprite touching several cells sits in each of their buckets with one
                        // draw order; once that order is painted, each head at or below lastOrder
                        // is stepped past, so the sprite is drawn once.
                        if (order <= lastOrder) {
                            cellCounts[cell] += 1;
                            rank++;
                            if (rank >= bucket.length) {
                                continue;
                            }
                            order = bucket[rank].drawOrder;
                        }
                        if (order <= bestOrder) {
                            bestOrder = order;
                            bestCell = cell;
                            bestRank = rank;
                        }
                    }
                }
            }
            // No visible bucket has an unpainted entry left, so the merge ends.
            if (bestCell == -1) {
                hasItems = false;
            } else {
                // The sorted list is painted just before the first grid sprite whose order exceeds
                // 9999, so grid sprites at 9999 or below lie behind it and higher ones in front;
                // if none exceeds 9999 it is painted after the merge.
                if ((!drewSorted) && (bestOrder > 9999)) {
                    drewSorted = true;
                    renderSorted(g);
                }
                cellBuckets[bestCell][bestRank].paint(g);
                lastOrder = bestOrder;
            }
        }
        if (!drewSorted) {
            renderSorted(g);
        }
        BitmapFont.restoreGraphicsState(g, this.clipState);
    }

    /**
     * Selection sort that sorts values ascending in place and returns the original indices in that
     * order; values {30, 10, 20} become {10, 20, 30} and the result is {1, 2, 0}.
     */
    public int[] sortIndices(int[] values, int num) {
        int[] sorted = new int[num];
        for (int inited = 0; inited < num; inited++) {
            sorted[inited] = inited;
        }
        for (int sorting = 0; sorting < num - 1; sorting++) {
            int min = sorting;
            for (int toCheck = sorting + 1; toCheck < num; toCheck++) {
                if (values[toCheck] < values[min]) {
                    min = toCheck;
                }
            }
            int temp = values[sorting];
            values[sorting] = values[min];
            values[min] = temp;
            temp = sorted[sorting];
            sorted[sorting] = sorted[min];
            sorted[min] = temp;
        }
        return sorted;
    }

    /**
     * Compares by identity against the list slots named in occluderIndices, in time linear in
     * occluderCount.
     */
    public boolean isOccluder(Sprite i) {
        for (int occluderSlot = 0; occluderSlot < this.occluderCount; occluderSlot++) {
            if (this.items[this.occluderIndices[occluderSlot]] == i) {
                return true;
            }
        }
        return false;
    }

    public void renderSorted(Graphics g) {
        int[] depths = new int[this.drawCount];
        // The portal is drawn before any list sprite, so every sorted sprite appears over it.
        LevelScreen.drawPortal(g);
        for (int drawSlot = 0; drawSlot < this.drawCount; drawSlot++) {
            // Null and occluder slots get depth 0, so they sort ahead of any sprite with a
            // positive y + yOffset and are painted first.
            if ((this.items[drawSlot] != null) && (!isOccluder(this.items[drawSlot]))) {
                depths[drawSlot] = (this.items[drawSlot].y + this.items[drawSlot].yOffset);
            } else {
                depths[drawSlot] = 0;
            }
        }
        int[] sorted = sortIndices(depths, this.drawCount);
        for (int spriteSlot = 0; spriteSlot < this.drawCount; spriteSlot++) {
            Sprite i = this.items[sorted[spriteSlot]];
            if (i != null) {
                i.paint(g);
            }
        }
    }

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Copies only the first occluderCount indices, so the passed array may be longer but not
     * shorter.
     */
    public void setOccluders(int drawCount, int occluderCount, int[] occluderIndices) {
        this.drawCount = drawCount;
        this.occluderCount = occluderCount;
        this.occluderIndices = new int[this.occluderCount];
        for (int index = 0; index < this.occluderCount; index++) {
            this.occluderIndices[index] = occluderIndices[index];
        }
    }

    /**
     * Files the sprites now in the list; afterwards they are reachable only through cellBuckets,
     * because the list is cleared at the end.
     */
    public void buildGrid(int cellWidth, int cellHeight) {
        Scene.cellWidth = cellWidth;
        Scene.cellHeight = cellHeight;
        this.cellCounts = new int[1024];
        this.cellBuckets = new Sprite[1024][];
        for (int i = 0; i < this.count; i++) {
            Sprite sprite = this.items[i];
            // Low 32 bits mark columns and high 32 bits mark rows, set for the cells holding the
            // left, right, top and bottom edges; with cellWidth 40, x 50 and width 40 the column
            // bits are 1 and 2. Edges must stay within 32 cells on each axis for the bits to stay
            // in their half.
            sprite.cellMask = 0L;
            int j = sprite.x / cellWidth;
            sprite.cellMask |= 1L << j;
            j = sprite.y / cellHeight;
            sprite.cellMask |= 1L << 32 + j;
            j = (sprite.x + sprite.width) / cellWidth;
            sprite.cellMask |= 1L << j;
            j = (sprite.y + sprite.height) / cellHeight;
            sprite.cellMask |= 1L << 32 + j;
        }
        // Sprites still at drawOrder 0 are numbered from 1 in the order first met, scanning each
        // column's rows in turn; preset orders are kept.
        int nextOrder = 1;
        for (int cx = 0; cx < 32; cx++) {
            for (int cy = 0; cy < 32; cy++) {
                // First pass counts sprites whose column and row bits both match this cell, so the
                // bucket is sized exactly.
                int num = 0;
                for (int k = 0; k < this.count; k++) {
                    if ((this.items[k] != null) && ((this.items[k].cellMask & 1L << cx) != 0L) && ((this.items[k].cellMask & 1L << 32 + cy) != 0L)) {
                        num++;
                    }
                }
                if (num > 0) {
                    int cell = cx + cy * 32;
                    Sprite[] bucket = this.cellBuckets[cell] = new Sprite[num];
                    int lastSlot = 0;
                    for (int i = 0; i < this.count; i++) {
                        if ((this.items[i] != null) && ((this.items[i].cellMask & 1L << cx) != 0L) && ((this.items[i].cellMask & 1L << 32 + cy) != 0L)) {
                            Sprite sprite = this.items[i];
                            int slot = lastSlot;
                            if (sprite.drawOrder == 0) {
                                sprite.drawOrder = (nextOrder++);
                            }
                            // Keep each bucket sorted by draw order
                            for (; (slot > 0) && (sprite.drawOrder < bucket[(slot - 1)].drawOrder); slot--) {
                                bucket[slot] = bucket[(slot - 1)];
                            }
                            bucket[slot] = sprite;
                            lastSlot++;
                        }
                    }
                }
            }
        }
        // Leaves the list empty; the filed sprites stay in cellBuckets.
        clear();
    }
}
