/*
 * Renders text from bitmap fonts and provides shared helpers: a random generator, integer math,
 * saving and restoring graphics state, reading bit-packed data and resources, and decimal
 * formatting. loadFont puts an image atlas and a metrics offset into one of four slots.
 * setFontIndex selects a slot, and measureWidth, drawString, mapChar and findGlyph then read the
 * selected font. Strings are byte arrays that end at the first zero byte. Each byte is mapped
 * either to a lower-case, upper-case or digit block or to an extra lookup table, and gives a
 * source x position and an advance width. All fonts read their metrics from a single static
 * fontData array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BitmapFont 
{
    
    private static MIDlet midlet = null;
    /**
     * Holds one 48-bit state value; setting it to null makes the next nextRandom call reseed from
     * the clock.
     */
    public static long[] rngState = null;
    
    public static void setMidlet(MIDlet midlet) 
    {
        // Only the first non-null MIDlet is kept; a null argument leaves the slot open for a later
        // call.
        if (BitmapFont.midlet == null) 
        {
            BitmapFont.midlet = midlet;
        }
    }
    
    public static MIDlet getMidlet() 
    {
        return midlet;
    }
    
    private static Image[] fontImages;
    
    /**
     * Each font header starts at its slot's offset: height, vertical padding, flags (1 lower, 2
     * upper, 4 digits, 8 extra table), row count, the row sizes, then two-byte (x, advance)
     * entries per standard character, then three-byte (code, x, advance) records ended by 255.
     */
    private static byte[] fontData;
    
    private static int[] fontOffsets;
    
    /**
     * Stays -1 until setFontIndex runs, and measuring, drawing and lookups index fontOffsets with
     * it, so a font must be selected first.
     */
    private static int fontIndex = -1;
    
    private static int fontCount = 4;
    
    /**
     * Pixels added after every drawn glyph.
     */
    private static int spacing = 1;
    
    static 
    {
        fontImages = new Image[fontCount];
        fontOffsets = new int[fontCount];
    }
    
    public static int getTableEntry(int index, int offset) 
    {
        // Entries sit two per index from a fixed start, so index 3 with offset 1 reads element
        // 1616.
        return GameCanvas.primaryBuffer[1609 + index * 2 + offset];
    }
    
    // 48-bit linear congruential generator, seeded with the current time on first use
    public static int nextRandom() 
    {
        // The first call seeds with the time and returns its low 32 bits without stepping; later
        // calls step the 48-bit state and return its low 32 bits. It is independent of the random
        // field.
        if (rngState == null) 
        {
            rngState = new long[1];
            rngState[0] = System.currentTimeMillis();
        } 
        else 
        {
            rngState[0] = (rngState[0] * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        }
        return (int) rngState[0];
    }
    
    // integer square root of x*x + y*y, found by summing odd numbers
    public static int approxHypot(int x, int y) 
    { 
        x = Math.abs(x);
        y = Math.abs(y); 
        // After k passes square is (k+1)^2 and step is 2k+3, so the result is floor(sqrt(sum)):
        // for 3,4 the sum is 25, the loop stops at square 36 and step 13, and it returns 5; a zero
        // sum returns 0.
        int sumSquares = x * x + y * y;
        int square = 1;
        int step = 3;
        while (square <= sumSquares) 
        {
            square += step;
            step += 2;
        }
        return step / 2 - 1;
    }
    
    public static int sign(int x) 
    {
        return x > 0 ? 1 : x < 0 ? -1 : 0;
    }
    
    public static int floorDiv(int x, int y) 
    {
        // For -7/2 the quotient is -3, the remainder is nonzero and the signs differ, giving -4;
        // 7/2 stays 3; a zero y throws ArithmeticException.
        int quotient = x / y;
        // Java division truncates toward zero, so the quotient is lowered when the signs differ
        // and the division leaves a remainder.
        if (x % y != 0 && (x ^ y) < 0) 
        {
            --quotient;
        }
        return quotient;
    }
    
    public static Random random = new Random(System.currentTimeMillis());
    
    public static void saveGraphicsState(Graphics g, int[] state) 
    {
        // state needs at least six elements: translation x and y, then clip x, y, width and
        // height.
        state[0] = g.getTranslateX();
        state[1] = g.getTranslateY();
        state[2] = g.getClipX();
        state[3] = g.getClipY();
        state[4] = g.getClipWidth();
        state[5] = g.getClipHeight();
    }
    
    public static void restoreGraphicsState(Graphics g, int[] state) 
    {
        // translate is relative, so it moves by the difference; it runs before setClip because
        // clip coordinates are read against the current translation, as they were when saved.
        g.translate(state[0] - g.getTranslateX(), state[1] - g.getTranslateY());
        g.setClip(state[2], state[3], state[4], state[5]);
    }
    
    public static int getPaddedHeight(int index) 
    {
        return getHeight(index) + 2;
    }
    
    private static StringBuffer textBuffer = new StringBuffer(25);
    
    public static void drawBubble(Graphics g, byte[] text, int textOffset, int fontIdx, boolean rtl, int textColor, int bgColor, int padding) 
    {
        int boxWidth = 0;
        int marginX = 10;
        int marginY = 2;
        int boxX = 0;
        // The box rests on the bottom edge of the view, and both rectangles are made taller by
        // marginX so their lower rounded corners fall below it.
        int boxY = Scene.viewHeight - getHeight(fontIdx) - marginY;
        int boxHeight = getHeight(fontIdx) + marginY;     
        g.setColor(bgColor);
        // Must precede measureWidth, which measures with the current font; the font stays selected
        // afterwards.
        setFontIndex(fontIdx);
        if (rtl) 
        {
            // With a view 176 wide and text 40 wide, boxX is 126 and boxWidth is 50, so the text
            // is drawn at x 131.
            boxX = Scene.viewWidth - measureWidth(text, textOffset) - marginX;
            boxWidth = measureWidth(text, textOffset) + marginX;
            // The outer rectangle uses bgColor and the inset one uses textColor, so textColor
            // fills the inner panel.
            g.fillRoundRect(boxX, boxY, boxWidth + marginX, boxHeight + marginX, 20, 20);           
            g.setColor(textColor);
            g.fillRoundRect(boxX + padding, boxY + padding, boxWidth - padding * 2 + marginX, boxHeight - padding * 2 + marginX, 20, 20);
        } 
        else 
        {
            boxWidth = measureWidth(text, textOffset) + marginX;
            // The left-edge box starts marginX left of zero, pushing its left corners off-screen.
            g.fillRoundRect(boxX - marginX, boxY, boxWidth + marginX, boxHeight + marginX, 20, 20);            
            g.setColor(textColor);
            g.fillRoundRect(boxX + padding - marginX, boxY + padding, boxWidth - padding * 2 + marginX, boxHeight - padding * 2 + marginX, 20, 20);
        }
        drawString(g, text, textOffset, boxX + (boxWidth / 2 - measureWidth(text, textOffset) / 2), boxY + (boxHeight / 2 - getHeight(fontIdx) / 2 + marginY), 0, 4|16);
    }
    
    public static void loadFont(Image image, byte[] data, int offset, int index) 
    {
        // The old image reference is dropped and gc requested before the new one is stored.
        if (fontImages[index] != null) 
        {
            fontImages[index] = null;
            System.gc();
        }
        fontImages[index] = image;
        // This replaces the data array for every slot, so all fonts' offsets must point into the
        // same array.
        fontData = data;
        fontOffsets[index] = offset;
    }
    
    public static void setFontIndex(int index) 
    {
        fontIndex = index;
    }
    
    public static int getHeight(int index) 
    {
        // Reads the height byte of the given slot, whatever font is selected.
        return fontData[fontOffsets[index]];
    }
    
    // returns the advance width of a character in the current font
    private static int mapChar(byte ch) 
    {
        
        // The advance is the second byte of a two-byte entry, hence the +1; for extra records
        // glyph is the record's byte offset and +2 reaches its advance.
        int base = fontOffsets[fontIndex];
        int flags = fontData[base + 2];
        int tableStart = 4 + fontData[base + 3];
        int glyph = 0;
        byte width = 0;
        int code = 0xff & ch;
        if (code != 0) 
        {
            boolean hasLower = (flags & 1) != 0;
            boolean hasUpper = (flags & 2) != 0;
            boolean hasDigits = (flags & 4) != 0;
            boolean hasExtra = (flags & 8) != 0;
            int lowerCount = hasLower ? 26 : 0;
            int upperCount = hasUpper ? 26 : 0;
            int charCount = lowerCount + upperCount + (hasDigits ? 10 : 0);            
            glyph = findGlyph(code, tableStart + 2 * charCount);
            // Relative to 'a', 'A'..'Z' become -32..-7, '0'..'9' become -49..-40 and space becomes
            // -65; the standard blocks are checked before the extra table.
            code -= 97;
            boolean isLower = hasLower && code >= 0 && code < 26;
            boolean isUpper = hasUpper && code >= -32 && code < -6;
            boolean isDigit = hasDigits && code >= -49 && code <= -40;
            if (isLower || isUpper || isDigit || hasExtra && glyph != -1) 
            {
                int entry;
                if (isLower) 
                {
                    entry = 2 * code + 1;
                } 
                else if (isUpper) 
                {
                    // Blocks follow each other only when flagged: with lower case present, 'C'
                    // gives code -30 and entry 2*(26+2)+1 = 57.
                    entry = 2 * (lowerCount + code + 32) + 1;
                } 
                else if (isDigit) 
                {
                    entry = 2 * (lowerCount + upperCount + code + 49) + 1;
                } 
                else 
                {
                    entry = 2 * charCount + glyph + 2;
                }
                width = fontData[base + tableStart + entry];
            } 
            else if (code == -65) 
            {
                // A space is 4 wide; any other unmapped byte has width 0.
                width = 4;
            }
        }
        return width;
    }
    
    public static int byteLength(byte[] s, int offset) 
    {
        int length;
        byte ch = s[offset];
        // Counts bytes before the zero terminator, so "ab" followed by 0 gives 2.
        for (length = 1; ch != 0; ch = s[offset]) 
        {
            ++length;
            ++offset;
        }
        return length - 1;
    }
    
    public static int measureWidth(byte[] s, int offset) 
    {
        int lastNonSpace;
        int width = 0;
        byte ch = s[offset];
        for (lastNonSpace = 1; ch != 0; ch = s[offset]) 
        {
            // A glyph adds its advance plus spacing; a space adds 4 + 1 - 2 = 3.
            width += mapChar(ch) + spacing;
            lastNonSpace = (ch != 32) ? 1 : 0;
            if (lastNonSpace == 0) 
            {
                width -= 2 * spacing;
            }
            ++offset;
        }
        // The trailing gap is dropped unless the last byte was a space or the width is not
        // positive: advances 5 and 6 give 13 - 1 = 12.
        return width - (lastNonSpace == 0 || width <= 0 ? 0 : spacing);
    }
    
    public static void drawString(Graphics g, byte[] s, int offset, int x, int y, int style, int anchor) 
    {   
        // Saved so the per-glyph clipping can be undone at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        int base = fontOffsets[fontIndex];
        Image image = fontImages[fontIndex];
        // Each glyph cell is glyphHeight + 2*padY tall.
        byte glyphHeight = fontData[base];
        byte padY = fontData[base + 1];
        byte flags = fontData[base + 2];
        byte rowCount = fontData[base + 3];
        int tableStart = 4 + rowCount;
        boolean hasLower = (flags & 1) != 0;
        boolean hasUpper = (flags & 2) != 0;
        boolean hasDigits = (flags & 4) != 0;
        boolean hasExtra = (flags & 8) != 0;
        int lowerCount = hasLower ? 26 : 0;
        int upperCount = hasUpper ? 26 : 0;
        int charCount = lowerCount + upperCount + (hasDigits ? 10 : 0);
        boolean afterGlyph = false;
        // Bytes are read unsigned; bytes that are neither mapped nor space are skipped without
        // moving x.
        for (int code = s[offset] & 255; code != 0; code = s[offset] & 255) 
        {
            // The lookup uses the unshifted byte value, before code is made relative to 'a'.
            int glyph = findGlyph(code, tableStart + 2 * charCount);
            code -= 97;
            boolean isLower = hasLower && code >= 0 && code < 26;
            boolean isUpper = hasUpper && code >= -32 && code < -6;
            boolean isDigit = hasDigits && code >= -49 && code <= -40;
            if (isLower || isUpper || isDigit || (hasExtra && glyph != -1)) 
            {
                int cell;
                int entry;
                if (isLower) 
                {
                    cell = code;
                    entry = 2 * cell;
                } 
                else if (isUpper) 
                {
                    cell = lowerCount + code + 32;
                    entry = 2 * cell;
                } 
                else if (isDigit) 
                {
                    cell = lowerCount + upperCount + code + 49;
                    entry = 2 * cell;
                } 
                else 
                {
                    // Extra records are three bytes, so glyph/3 is the record number, counted
                    // after the standard cells; entry points at the record's x byte.
                    cell = charCount + glyph / 3;
                    entry = 2 * charCount + glyph + 1;
                }
                // find the image row that holds this glyph
                int row = 0;
                // cell is reduced by each row's size until it fits in a row; past the last row,
                // row ends at rowCount.
                for (int r = 0; r < rowCount; ++r) 
                {
                    byte rowSize = fontData[base + 4 + r];
                    if (cell < rowSize) 
                    {
                        break;
                    }
                    ++row;
                    cell -= rowSize;
                }
                int srcX = 0xff & fontData[base + tableStart + entry];
                // With height 8 and padding 1 the cell is 10 tall, so style 1 and row 1 give srcY
                // (2+1)*10 = 30.
                int srcY = (2 * style + row) * (glyphHeight + 2 * padY);
                byte advance = fontData[base + tableStart + entry + 1];
                // Clipping to one cell and offsetting the whole atlas so that (srcX, srcY) lands
                // at (x, y - padY) leaves only that glyph visible.
                g.setClip(x, y - padY, advance, glyphHeight + 2 * padY);
                g.drawImage(image, x - srcX, y - padY - srcY, 4 | 16);
                x += advance + spacing;
                afterGlyph = true;
            } 
            else if (code == -65) 
            {
                // After a glyph the spacing was already added, so 3 more keeps the gap at 4; at
                // the start or after a space the move is 4.
                x += afterGlyph ? 3 : 4;
                afterGlyph = false;
            }
            offset++;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    private static int findGlyph(int c, int tableOffset) 
    {
        int base = fontOffsets[fontIndex];
        int position = tableOffset;
        int entry = 0;
        // Records are three bytes; the match is returned as a byte offset from tableOffset, and
        // 255 ends the table so it can never match.
        while ((entry = 255 & fontData[base + position]) != 255) 
        {
            if (c == entry) 
            {
                return position - tableOffset;
            }
            position += 3;
        }
        return -1;
    }
    
    public static void readPacked(InputStream is, byte[] buffer, int count, int bitDepth) 
    {
        // Type 1 stores into a byte array, so values wider than 8 bits keep only their low 8 bits.
        unpackBits(is, 1, buffer, count, bitDepth);
    }
    
    // reads count values of bit_depth bits each from the stream into a byte, short or int array
    private static void unpackBits(InputStream is, int type, Object buffer, int count, int bit_depth) 
    {
        // The window holds bit_depth bits starting at any bit offset 0 to 7; for depths up to 24
        // it is at most four bytes and fits an int.
        int windowBytes = (bit_depth + 7) / 8 + 1;
        int windowBits = 8 * windowBytes;
        byte[] bytes = null;
        short[] shorts = null;
        int[] ints = null;
        switch (type) 
        {
        case 1:
            bytes = (byte[]) buffer;
            break;
        case 2:
            shorts = (short[]) buffer;
            break;
        case 3:
            ints = (int[]) buffer;
            break;
        default:
            return;
        }
        
        // An IOException ends reading silently, leaving the values filled so far.
        try 
        {
            int mask = (1 << bit_depth) - 1;
            int[] window = new int[windowBytes];
            int start = 0;
            int bitPos = 0;
            int bitsLoaded = 0;
            for (int n = 0; n < count; ++n) 
            {
                // The window is circular: whole bytes already consumed are dropped and only the
                // bit offset within the next byte is kept.
                start = (start + bitPos / 8) % windowBytes;
                bitsLoaded -= bitPos / 8 * 8;
                bitPos %= 8;
                while (bitsLoaded < bitPos + bit_depth) 
                {
                    window[(start + bitsLoaded / 8) % windowBytes] = is.read();
                    bitsLoaded += 8;
                }
                int value = 0;
                for (int k = 0; k < windowBytes; ++k) 
                {
                    // Bytes are joined big-endian from start; stale slots only supply bits below
                    // the value, which the shift and mask remove.
                    value = (value << 8) + window[(start + k) % windowBytes];
                }
                // At depth 4 the window is 16 bits: the first value shifts by 12 for the high
                // nibble of the first byte, the second by 8 for its low nibble, then start
                // advances a byte.
                value = value >> windowBits - bitPos - bit_depth & mask;
                bitPos = (bitPos + bit_depth) % windowBits;
                // Writes past the buffer's end are ignored while the stream is still read for all
                // count values.
                try 
                {
                    switch (type) 
                    {
                    case 1:
                        bytes[n] = (byte) value;
                        break;
                    case 2:
                        shorts[n] = (short) value;
                        break;
                    case 3:
                        ints[n] = value;
                        break;
                    }
                } 
                catch (ArrayIndexOutOfBoundsException e) {}
            }
        } 
        catch (IOException e) {}
    }
    
    public static void loadResource(String path, byte[] buffer, boolean useSize) 
    {
        InputStream input = path.getClass().getResourceAsStream(path);
        DataInputStream dataInput = new DataInputStream(input);
        // Any exception, such as a missing resource or a buffer that is too short, ends reading
        // silently with the bytes filled so far.
        try 
        {
            int size = 0;
            if (useSize) 
            {
                // The leading big-endian size counts its own four bytes, hence size - 4 bytes
                // follow.
                size = dataInput.readInt();
            }
            // With useSize false or a size of zero, bytes are read until the stream ends.
            if (size != 0) 
            {
                int remaining = size - 4;
                for (int i = 0; i < remaining; ++i) 
                {
                    buffer[i] = (byte) input.read();
                }
            } 
            else 
            {
                int value = 0;
                for (int i = 0; value != -1; ++i) 
                {
                    value = input.read();
                    if (value != -1) 
                    {
                        buffer[i] = (byte) value;
                    }
                }
            }
        } 
        catch (Exception e) {}
        try 
        {
            dataInput.close();
        } 
        catch (Exception e) {}
    }
    
    public static short readShort(byte[] buffer, int offset) 
    {
        // Big-endian signed: 0x12 0x34 gives 4660, and 0xFF 0xFE gives -2.
        return (short) (256 * (buffer[offset] & 255) + (buffer[offset + 1] & 255));
    }
    
    public static int formatInt(int value, byte[] out, int offset) 
    {
        // Zero writes "0"; a negative value writes nothing and returns 0; no terminator is added.
        int digits = value == 0 ? 1 : 0;
        for (int rest = value; rest > 0; rest /= 10) 
        {
            ++digits;
        }
        int remaining = value;
        for (int i = digits - 1; i >= 0; --i) 
        {
            // Digits fill from the last position backward, so 407 writes '4','0','7' and returns
            // 3.
            out[offset + i] = (byte) (48 + remaining % 10);
            remaining /= 10;
        }
        return digits;
    }
    
}
