/*
 * Loads a bitmap font from a stream and draws single characters with MIDP Graphics. load reads the
 * glyph size, the character table and one packed bit row per pixel line of each glyph, keeping
 * 16-bit rows for glyphs up to 16 pixels and 32-bit rows otherwise. drawChar finds the character's
 * first row and then either fills runs of set bits as one-pixel-high rectangles or, when buffered,
 * paints a shared ARGB buffer, optionally passes it through ImageEffects and blits it. Nothing is
 * drawn until load has succeeded.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class PicFont {

    /**
     * Glyphs are square: this is both the number of rows per glyph and the pixel width drawn in
     * buffered mode.
     */
    public int glyphSize;
    public char[] chars;
    public boolean narrow;          // glyphSize <= 16 → 16 columns per row
    public int rowBits;             // 16 or 32
    public short[] shortRows;       // used when narrow == true
    public int[] intRows;           // used when narrow == false
    public boolean loaded;
    /**
     * Must be set before load, because rgbBuffer is only allocated there when this is true.
     */
    public boolean buffered = true;
    public int[] rgbBuffer;
    public boolean applyEffect = true;

    public final void load(InputStream in) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(in);
            glyphSize = dis.readInt();
            int charCount = dis.readInt();
            chars = new char[charCount];
            for (int i = 0; i < charCount; i++) {
                chars[i] = dis.readChar();
            }
            narrow = glyphSize <= 16;
            rowBits = narrow ? 16 : 32;
            // Example: 10 characters of size 12 are narrow, so 10 * 12 * 2 = 240 bytes.
            byte[] rawData = new byte[charCount * glyphSize * (narrow ? 2 : 4)];
            // The font counts as loaded only once the whole buffer is read; a short file throws
            // and leaves nothing to draw.
            dis.readFully(rawData);
            loaded = true;
            if (narrow) {
                shortRows = ByteUnpacker.toShorts(rawData);
            } else {
                intRows = ByteUnpacker.toInts(rawData);
            }
            if (buffered) {
                rgbBuffer = new int[glyphSize * glyphSize];
            }
        } catch (Exception ex) {
            System.out.println("PicFont load failed.");
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the offset of c's first row in the row arrays, or -1 when c is absent; the third
     * character with glyphSize 12 gives 2 * 12 = 24.
     */
    private int indexOf(char c) {
        int index = -1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                index = i;
                break;
            }
        }
        if (index > 0) {
            index *= glyphSize;
        }
        return index;
    }

    /**
     * Bit col maps to pixel x + col, with the lowest bit leftmost; bits 0b0110 give one rectangle
     * at x + 1, two pixels wide.
     */
    private void drawRow(Graphics g, int bits, int x, int py) {
        int startX = 0;
        int runLength = 0;
        for (int col = 0; col < rowBits; col++) {
            if ((bits & (1 << col)) == 0) {
                if (runLength > 0) {
                    g.fillRect(x + startX, py, runLength, 1);
                }
                runLength = 0;
            } else {
                if (runLength++ == 0) {
                    startX = col;
                }
                // A run reaching the last column has no clear bit after it to flush it, so it is
                // drawn here.
                if (col >= rowBits - 1) {
                    g.fillRect(x + startX, py, runLength, 1);
                }
            }
        }
    }

    private void drawRows(Graphics g, int startRow, int x, int y) {
        for (int i = startRow; i < startRow + glyphSize; i++) {
            int bits = narrow ? shortRows[i] : intRows[i];
            drawRow(g, bits, x, y++);
        }
    }

    private void drawBuffered(Graphics g, int startRow, int x, int y) {
        // Set pixels are forced opaque while clear ones stay 0, which drawRGB with alpha
        // processing leaves transparent.
        int color = g.getColor() | 0xFF000000;
        int idx = 0;
        for (int i = startRow; i < startRow + glyphSize; i++) {
            int bits = narrow ? shortRows[i] : intRows[i];
            // Only the low glyphSize bits of each row are read.
            for (int col = 0; col < glyphSize; col++) {
                rgbBuffer[idx + col] = (bits & (1 << col)) != 0 ? color : 0;
            }
            idx += glyphSize;
        }
        if (applyEffect) {
            ImageEffects.apply(rgbBuffer, glyphSize, glyphSize, color);
        }
        g.drawRGB(rgbBuffer, 0, glyphSize, x, y, glyphSize, glyphSize, true);
    }

    public final void drawChar(Graphics g, char c, int x, int y) {
        if (!loaded) {
            return;
        }
        int startRow = indexOf(c);
        if (startRow < 0) {
            return;
        }
        try {
            if (buffered) {
                drawBuffered(g, startRow, x, y);
            } else {
                drawRows(g, startRow, x, y);
            }
        } catch (Exception ex) {
            // drawing errors are ignored
        }
    }
}
