/*
 * Tests PicFont against files built by Fonts.picFont. The tests cover loading from a stream that
 * yields at most 4 bytes per read, the bold effect, 16-bit and 32-bit rows, row-by-row drawing and
 * truncated files. Each glyph is drawn at (5, 5) in COLOR on a white canvas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PicFontTest {

    static final int COLOR = 0xFF123456;
    static final int CLEAR = 0xFF000000;    // drawRGB leaves clear pixels black here

    @BeforeClass
    public static void device() {
        FontDemo.setUpDevice();
    }

    // two 3x3 glyphs; the second has rows 011, 001 and 100 (bit 0 leftmost), plus bits 14 and 15
    static byte[] narrowFont() throws Exception {
        return Fonts.picFont(3, "\u4E00\u4E01", 0, 0, 0, 0b011, 0b001, 0xC004);
    }

    Image draw(PicFont font, char c) {
        Image image = Fonts.canvas();
        Graphics g = image.getGraphics();
        g.setColor(COLOR);
        font.drawChar(g, c, 5, 5);
        return image;
    }

    @Test
    public void drawsCharBufferedWithEffect() throws Exception {
        PicFont font = new PicFont();
        font.load(new ByteArrayInputStream(narrowFont()) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 4));   // delivered in chunks
            }
        });
        assertTrue(font.loaded);
        // Row 0 sets columns 0 and 1 and grows to x 7. Row 1 sets column 0 and grows only to x 6.
        // Row 2 sets column 2 at x 7 and leaves x 5 clear.
        Image image = draw(font, '\u4E01');
        assertEquals(COLOR, Fonts.px(image, 5, 5));
        assertEquals(COLOR, Fonts.px(image, 7, 5));     // bold: the stroke grows right
        assertEquals(COLOR, Fonts.px(image, 6, 6));
        assertEquals(CLEAR, Fonts.px(image, 7, 6));     // but by one pixel only
        assertEquals(CLEAR, Fonts.px(image, 5, 7));
        assertEquals(COLOR, Fonts.px(image, 7, 7));
        // A character that is not in the font draws nothing.
        assertEquals(Fonts.WHITE, Fonts.px(draw(font, '\u4E02'), 5, 5));
    }

    @Test
    public void rowFormatsDrawModesAndTruncatedFile() throws Exception {
        // A glyphSize of 17 makes Fonts.picFont write 32-bit rows, and bits 1 and 16 of row 0 land
        // at x 6 and x 21.
        int[] rows = new int[17];
        rows[0] = 1 << 1 | 1 << 16;
        PicFont wide = Fonts.loadPicFont(Fonts.picFont(17, "\u4E00", rows));
        assertFalse(wide.narrow);
        wide.applyEffect = false;
        Image image = draw(wide, '\u4E00');
        assertEquals(CLEAR, Fonts.px(image, 5, 5));
        assertEquals(COLOR, Fonts.px(image, 6, 5));
        assertEquals(CLEAR, Fonts.px(image, 7, 5));     // no effect
        assertEquals(COLOR, Fonts.px(image, 21, 5));

        PicFont rowByRow = Fonts.loadPicFont(narrowFont());
        // Unbuffered drawing leaves unset pixels white rather than CLEAR. Bits 14 and 15 of row 2
        // draw as far as x 20.
        rowByRow.buffered = false;
        image = draw(rowByRow, '\u4E01');
        assertEquals(COLOR, Fonts.px(image, 6, 5));
        assertEquals(Fonts.WHITE, Fonts.px(image, 7, 5));
        assertEquals(COLOR, Fonts.px(image, 7, 7));
        assertEquals(COLOR, Fonts.px(image, 20, 7));    // a run up to the last column

        byte[] data = narrowFont();
        // Dropping the last byte, or cutting the file inside the 8-byte header, leaves loaded
        // false, and drawing then leaves the canvas white.
        PicFont truncated = Fonts.loadPicFont(Arrays.copyOf(data, data.length - 1));
        assertFalse(truncated.loaded);
        assertEquals(Fonts.WHITE, Fonts.px(draw(truncated, '\u4E01'), 5, 5));
        assertFalse(Fonts.loadPicFont(Arrays.copyOf(data, 6)).loaded);
    }
}
