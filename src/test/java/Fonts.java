import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ---------------------------------------------------------------
// Test helper: font files as bytes, and a white canvas to draw on
// ---------------------------------------------------------------
final class Fonts
{
	static final int	WHITE	= 0xFFFFFFFF;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Fonts u8(int... values)
	{
		// ByteArrayOutputStream.write keeps only the low 8 bits, so callers may pass v >> 8
		// unmasked.
		for (int v : values)
			out.write(v);
		return this;
	}

	/**
	 * Little-endian, low byte first, unlike the big-endian pic font file.
	 */
	Fonts u16(int... values)
	{
		for (int v : values)
			u8(v, v >> 8);
		return this;
	}

	byte[] bytes()
	{
		return out.toByteArray();
	}

	// A sprite font: frame 0 holds one module per glyph at (0, 0); frame 1 is the last glyph at
	// (0, 0) and glyph 0 at (4, 1); animation 0 shows frame 1 moved by (1, 2) for 12 ticks, then
	// mirrored for 4. colors: paletteSize entries per palette, in the format's width.
	static byte[] font(int format, int paletteSize, int[] colors, int compression, int[] sizes, int[]... glyphs)
	{
		int n = glyphs.length;
		// Six zero header bytes, the glyph count, then a width and height per glyph.
		Fonts f = new Fonts().u8(0, 0, 0, 0, 0, 0).u16(n);
		for (int i = 0; i < 2 * n; i++)
			f.u8(sizes[i]);
		// Module count: n for frame 0 plus 2 for frame 1.
		f.u16(n + 2);
		for (int i = 0; i < n; i++)
			f.u8(i, 0, 0, 0);
		f.u8(n - 1, 0, 0, 0, 0, 4, 1, 0);
		f.u16(2).u8(n, 0).u16(0).u8(2, 0).u16(n);
		f.u8(0, 0, 3, 3, 0, 0, 6, 4);
		f.u16(2).u8(1, 12, 1, 2, 0, 1, 4, 0, 0, 1);
		f.u16(1).u8(2, 0).u16(0);
		f.u16(format).u8(colors.length / paletteSize, paletteSize);
		for (int c : colors)
		{
			if (format == 0x8888)
				f.u16(c, c >>> 16);
			else
				f.u16(c);
		}
		f.u16(compression);
		for (int[] g : glyphs)
			f.u16(g.length).u8(g);
		return f.bytes();
	}

	static BitmapFont load(byte[] data)
	{
		BitmapFont font = new BitmapFont();
		font.load(data, 0);
		return font;
	}

	static PicFont loadPicFont(byte[] data)
	{
		PicFont font = new PicFont();
		font.load(new ByteArrayInputStream(data));
		return font;
	}

	// A pic font file: glyphSize, the chars, then glyphSize rows a char (16 or 32 bits each)
	static byte[] picFont(int glyphSize, String chars, int... rows) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(glyphSize);
		out.writeInt(chars.length());
		// writeChars writes UTF-16 code units high byte first, like every field here.
		out.writeChars(chars);
		for (int row : rows)
		{
			// Rows up to 16 pixels wide take a short, wider ones an int; PicFont reads by the same
			// rule.
			if (glyphSize <= 16)
				out.writeShort(row);
			else
				out.writeInt(row);
		}
		return bytes.toByteArray();
	}

	static Image canvas()
	{
		// Untouched pixels read back as WHITE, which the tests use to see that nothing was drawn.
		Image image = Image.createImage(40, 30);
		Graphics g = image.getGraphics();
		g.setColor(WHITE);
		g.fillRect(0, 0, 40, 30);
		return image;
	}

	static int px(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
