/*
 * Tests BitmapFont on fonts built byte by byte with Fonts.font, drawing each one on a fresh 40x30
 * white canvas and checking single pixels. The tests cover the loaded tables, palette formats,
 * seven encodings under the four flips, clipping, caching, text with anchors and ^ escapes,
 * measuring, wrapping and animation. startIndex, endIndex and picFont are static, so tearDown
 * resets them after each test. The device is installed once, before any Image exists.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest
{
	/**
	 * RED, GREEN and BLUE are entry 1 of the three palettes built in setUp; BROWN is the colour
	 * drawsText expects from the pic font glyph.
	 */
	static final int	RED		= 0xFFFF0000;
	static final int	GREEN	= 0xFF00FF00;
	static final int	BLUE	= 0xFF0000FF;
	static final int	BROWN	= 0xFF683C28;

	// 4x2 glyph: palette indices, and the same in each encoding (1-bit: PATTERN_1)
	static final int[]	PATTERN		= {1, 2, 3, 0, 0, 3, 2, 1};
	static final int[]	PATTERN_1	= {1, 0, 1, 1, 0, 0, 1, 0};
	/**
	 * glyphFont uses these as two palettes of four, so index i of palette p is SHADES[4 * p + i],
	 * and palette 1, index 1 is SHADES[5].
	 */
	static final int[]	SHADES		= {0xFF111111, 0xFF222222, 0xFF333333, 0xFF444444,
										0xFF555555, 0xFF666666, 0xFF777777, 0xFF888888};

	BitmapFont	text;
	Image		image;
	Graphics	g;

	@BeforeClass
	public static void device()
	{
		FontDemo.setUpDevice();
	}

	// glyph 0 (space) 2x3, 'A' 2x3, 'B' 3x3, all of colour index 1: red, green, blue by palette
	@Before
	public void setUp()
	{
		// Six colours at two per palette make three palettes whose entry 1 is RED, GREEN or BLUE.
		// The sizes are width, height pairs, and solid fills each glyph with index 1.
		text = Fonts.load(Fonts.font(0x8888, 2, new int[] {0, RED, 0, GREEN, 0, BLUE}, 0x5602,
			new int[] {2, 3, 2, 3, 3, 3}, solid(6), solid(6), solid(9)));
		text.charMap = new byte[256];
		text.charMap['A'] = 1;
		text.charMap['B'] = 2;
		fresh();
	}

	@After
	public void tearDown()
	{
		BitmapFont.startIndex = -1;
		BitmapFont.endIndex = -1;
		BitmapFont.picFont = null;
	}

	void fresh()
	{
		image = Fonts.canvas();
		g = image.getGraphics();
	}

	int px(int x, int y)
	{
		return Fonts.px(image, x, y);
	}

	static int[] solid(int n)
	{
		int[] pixels = new int[n];
		java.util.Arrays.fill(pixels, 1);
		return pixels;
	}

	static BitmapFont glyphFont(int compression, int[] data)
	{
		return Fonts.load(Fonts.font(0x8888, 4, SHADES, compression, new int[] {4, 2}, data));
	}

	// the 4x2 glyph drawn at (2, 3) with the flip bits, in palette 0
	void assertGlyph(int[] pattern, int flip, String what)
	{
		// Flip bit 1 mirrors x as 3 - i % 4 and bit 2 mirrors y as 1 - i / 4, so with flip 3,
		// pixel 0 belongs at (5, 4).
		for (int i = 0; i < 8; i++)
		{
			int x = (flip & 1) != 0 ? 3 - i % 4 : i % 4;
			int y = (flip & 2) != 0 ? 1 - i / 4 : i / 4;
			assertEquals(what + " flip " + flip + " pixel " + i, SHADES[pattern[i]], px(2 + x, 3 + y));
		}
	}

	@Test
	public void loadsFontTables()
	{
		// The values follow from the layout Fonts.font writes. Bytes 16 to 19 of frameData are the
		// second module of frame 1, glyph 0 at (4, 1), and frame 1 starts at module 3.
		// animFrames[6] is the 4 ticks of the second animation frame. Glyph 2 starts after 6 + 6
		// pixels, and all glyphs hold 6 + 6 + 9 = 21.
		assertEquals(3, text.glyphCount);
		assertEquals(3, text.glyphWidths[2]);
		assertArrayEquals(new byte[] {0, 4, 1, 0}, java.util.Arrays.copyOfRange(text.frameData, 16, 20));
		assertEquals(2, text.frameCounts[1]);
		assertEquals(3, text.frameOffsets[1]);
		assertEquals(6, text.frameRects[6]);
		assertEquals(4, text.animFrames[6]);
		assertEquals(2, text.animFrameCounts[0]);
		assertEquals(3, text.paletteCount);
		assertEquals(GREEN, text.palettes[1][1]);
		assertEquals(12, text.glyphOffsets[2]);
		assertEquals(21, text.pixelData.length);
	}

	@Test
	public void readsFourPaletteFormatsAndStopsWithoutModules()
	{
		BitmapFont f = Fonts.load(Fonts.font(0x8888, 2, new int[] {0x80112233, RED}, 0x5602, new int[] {1, 1}, new int[] {0}));
		assertArrayEquals(new int[] {0x80112233, RED}, f.palettes[0]);
		assertTrue(f.hasTransparency);
		// Each 4-bit field is repeated to fill a byte, so 0xF8C1 gives 0xFF88CC11; an alpha field
		// below 0xF makes the font transparent.
		f = Fonts.load(Fonts.font(0x4444, 1, new int[] {0xF8C1}, 0x5602, new int[] {1, 1}, new int[] {0}));
		assertArrayEquals(new int[] {0xFF88CC11}, f.palettes[0]);
		assertFalse(f.hasTransparency);
		f = Fonts.load(Fonts.font(0x4444, 1, new int[] {0x7123}, 0x5602, new int[] {1, 1}, new int[] {0}));
		assertArrayEquals(new int[] {0x77112233}, f.palettes[0]);
		assertTrue(f.hasTransparency);
		// A set top bit gives alpha 0xFF and a clear one gives 0, while the 5-bit fields shift
		// left by 3, so 0xFE01 gives 0xFFF88008.
		f = Fonts.load(Fonts.font(0x5515, 2, new int[] {0xFE01, 0x001F}, 0x5602, new int[] {1, 1}, new int[] {0}));
		assertArrayEquals(new int[] {0xFFF88008, 0x000000F8}, f.palettes[0]);
		assertTrue(f.hasTransparency);
		f = Fonts.load(Fonts.font(0x6505, 3, new int[] {0x07E0, 0x001F, 0xF81F}, 0x5602, new int[] {1, 1}, new int[] {0}));
		assertArrayEquals(new int[] {0xFF00FC00, 0xFF0000F8, 0x00F800F8}, f.palettes[0]);
		assertTrue(f.hasTransparency);

		// no modules: the tables end the file and nothing more is read
		f = Fonts.load(new Fonts().u8(0, 0, 0, 0, 0, 0).u16(0, 0, 0, 0, 0).bytes());
		assertEquals(0, f.glyphCount);
		assertNull(f.palettes);
	}

	@Test
	public void drawsGlyphModule()
	{
		// Index 0 pixels draw SHADES[0] rather than leaving the pixel clear, and the pixels just
		// right of and below the 4x2 glyph stay white.
		glyphFont(0x5602, PATTERN).drawGlyph(g, 0, 2, 3, 0);
		assertGlyph(PATTERN, 0, "raw");
		assertEquals(Fonts.WHITE, px(6, 3));
		assertEquals(Fonts.WHITE, px(2, 5));
	}

	@Test
	public void decodesSevenEncodingsWithFlips()
	{
		// Each row is a compression code followed by glyph data. Every code must give PATTERN,
		// except 0x0200, which gives PATTERN_1.
		int[][] encodings = {
			{0x5602, 1, 2, 3, 0, 0, 3, 2, 1},
			{0x64F0, 0x01, 0x02, 0x03, 0x04, 0x03, 0x02, 0x01},
			{0x27F1, 1, 2, 3, 0x82, 0, 3, 2, 1},
			{0x56F2, 0x83, 1, 2, 3, 2, 0, 0x83, 3, 2, 1},
			{0x1600, 0x12, 0x30, 0x03, 0x21},
			{0x0400, 0x6C, 0x39},
			{0x0200, 0xB2},
		};
		for (int[] e : encodings)
		{
			BitmapFont f = glyphFont(e[0], java.util.Arrays.copyOfRange(e, 1, e.length));
			int[] pattern = e[0] == 0x0200 ? PATTERN_1 : PATTERN;
			for (int flip = 0; flip < 4; flip++)
			{
				fresh();
				f.drawGlyph(g, 0, 2, 3, flip);
				assertGlyph(pattern, flip, Integer.toHexString(e[0]));
			}
		}
	}

	@Test
	public void clipsDirectDrawToClipRectangle()
	{
		BitmapFont f = glyphFont(0x5602, PATTERN);
		// The clip keeps only (3, 4) and (4, 4), which are glyph pixels 5 and 6, so they hold
		// SHADES[3] and SHADES[2].
		g.setClip(3, 4, 2, 1);			// cuts left, top and right
		f.drawGlyph(g, 0, 2, 3, 0);
		assertEquals(SHADES[3], px(3, 4));
		assertEquals(SHADES[2], px(4, 4));
		assertEquals(Fonts.WHITE, px(2, 4));
		assertEquals(Fonts.WHITE, px(5, 4));
		assertEquals(Fonts.WHITE, px(3, 3));

		fresh();
		g.setClip(0, 0, 4, 4);			// cuts right and bottom
		f.drawGlyph(g, 0, 2, 3, 0);
		assertEquals(SHADES[2], px(3, 3));
		assertEquals(Fonts.WHITE, px(4, 3));
		assertEquals(Fonts.WHITE, px(2, 4));

		fresh();
		g.setClip(20, 20, 5, 5);		// outside: nothing drawn
		f.drawGlyph(g, 0, 2, 3, 0);
		assertEquals(Fonts.WHITE, px(2, 3));
	}

	@Test
	public void cachesGlyphImages()
	{
		BitmapFont f = glyphFont(0x5602, PATTERN);
		// The palette 1 entry is expected to be the same image object as the palette 0 entry.
		// Drawing from the cache must then match direct drawing under every flip.
		f.cacheImages(0, 0, -1, -1);
		f.cacheImages(1, 0, -1, 0);
		assertNotNull(f.imageCache[0][0]);
		assertSame(f.imageCache[0][0], f.imageCache[1][0]);
		for (int flip = 0; flip < 4; flip++)
		{
			fresh();
			f.drawGlyph(g, 0, 2, 3, flip);
			assertGlyph(PATTERN, flip, "cached");
		}
		f.freeImages();
		assertNull(f.imageCache);
	}

	@Test
	public void cachesOnFirstDraw()
	{
		BitmapFont f = glyphFont(0x5602, PATTERN);
		f.cacheImages(0, 0, -1, -1);
		f.currentPalette = 1;
		f.drawGlyph(g, 0, 2, 3, 0);		// palette 1 has no cache and none is made: drawn directly
		assertEquals(SHADES[4 + 1], px(2, 3));
		f.cacheAll = true;
		fresh();
		f.drawGlyph(g, 0, 2, 3, 0);
		assertNotNull(f.imageCache[1][0]);
		assertEquals(SHADES[4 + 1], px(2, 3));

		f.freeImages();
		f.cacheImages(0, 0, -1, -1);
		f.cacheAll = false;
		f.cacheOnDemand = true;
		fresh();
		f.drawGlyph(g, 0, 2, 3, 1);		// mirrored: cached for palette 1 on this draw
		assertNotNull(f.imageCache[1][0]);
		// Flip 1 sends pixel 0, which has index 1, to x = 2 + 3 = 5.
		assertEquals(SHADES[4 + 1], px(5, 3));
		f.currentPalette = 0;
		f.drawGlyph(g, 0, 2, 3, 1);		// another palette drops the one cached on demand
		assertNull(f.imageCache[1]);
		assertEquals(SHADES[1], px(5, 3));
		f.currentPalette = 1;
		f.drawGlyph(g, 0, 2, 3, 0);		// unflipped on demand: drawn directly
		assertEquals(SHADES[4 + 1], px(2, 3));
	}

	@Test
	public void drawsText() throws Exception
	{
		// A is 2 wide and B follows after a 1-pixel gap, so B covers x 13 to 15 and x 12 stays
		// white.
		text.drawString(g, "AB", 10, 10, 0);
		assertEquals(RED, px(10, 10));
		assertEquals(Fonts.WHITE, px(12, 10));
		assertEquals(RED, px(15, 12));
		assertEquals(Fonts.WHITE, px(16, 10));

		fresh();
		// The pic font glyph is one pixel. After A's 2 pixels and the gap it lands at x 13 in
		// BROWN, and palette 2 is still selected after the call.
		BitmapFont.picFont = Fonts.loadPicFont(Fonts.picFont(1, "\u4E00", 1));
		text.currentPalette = 2;
		text.drawBytes(g, "A\u4E00".getBytes(StandardCharsets.UTF_8), 10, 10, 0);
		assertEquals(BLUE, px(10, 10));
		assertEquals(BROWN, px(13, 10));
		assertEquals(2, text.currentPalette);
	}

	@Test
	public void drawStringAnchorsNewlineAndSubstring()
	{
		// Each row holds an anchor and the expected top-left corner of the 6x3 text drawn at (20,
		// 20). The MIDP values are HCENTER 1, VCENTER 2, RIGHT 8 and BOTTOM 32, so RIGHT gives x
		// 14 and VCENTER gives y 20 - 3 / 2 = 19.
		int[][] anchors = {{8, 14, 20}, {1, 17, 20}, {32, 20, 17}, {2, 20, 19}, {8 | 32, 14, 17}};
		for (int[] a : anchors)
		{
			fresh();
			text.drawString(g, "AB", 20, 20, a[0]);
			assertEquals("anchor " + a[0], RED, px(a[1], a[2]));
			assertEquals("anchor " + a[0], Fonts.WHITE, px(a[1] - 1, a[2] - 1));
		}

		fresh();
		text.drawString(g, "A\nA", 10, 2, 0);
		assertEquals(RED, px(10, 14));
		assertEquals(Fonts.WHITE, px(10, 13));

		fresh();
		BitmapFont.startIndex = 1;
		BitmapFont.endIndex = 2;
		text.drawString(g, "ABA", 10, 10, 0);
		assertEquals(RED, px(12, 10));
		assertEquals(Fonts.WHITE, px(13, 10));
	}

	@Test
	public void stylesTextWithEscapes()
	{
		// ^1 selects green, ^H selects the last palette (blue) and ^h brings green back. The A
		// glyphs sit 3 pixels apart, and the palette is back to 0 after the call.
		text.drawString(g, "^1A^HA^hA^9A", 0, 0, 0);
		assertEquals(GREEN, px(0, 0));
		assertEquals(BLUE, px(3, 0));
		assertEquals(GREEN, px(6, 0));
		assertEquals(BLUE, px(9, 0));
		assertEquals(0, text.currentPalette);

		BitmapFont.picFont = new PicFont();
		BitmapFont.picFont.applyEffect = false;
		text.drawString(g, "^B", 0, 0, 0);
		assertTrue(BitmapFont.picFont.applyEffect);
		text.drawString(g, "^b", 0, 0, 0);
		assertFalse(BitmapFont.picFont.applyEffect);
	}

	@Test
	public void measuresText()
	{
		// measureText leaves out the gap after the last character, so AB is 2 + 1 + 3 = 6 and ABB
		// is 10. The range forms keep that gap, giving 3 for A alone and 4 for B alone.
		text.measureText("AB", false);
		assertEquals(6, BitmapFont.textWidth);
		assertEquals(3, BitmapFont.textHeight);
		text.measureBytes("ABB".getBytes(StandardCharsets.UTF_8), false);
		assertEquals(10, BitmapFont.textWidth);
		assertEquals(4, text.measureRange("AB", 1, 2));
		assertEquals(3, text.measureBytesRange("AB".getBytes(StandardCharsets.UTF_8), 0, 1, false, false));
	}

	@Test
	public void measuringRules()
	{
		// A B is 3 + 3 + 4, with the space glyph 2 wide, and the escape adds nothing. The 3 for
		// AB\nA is one A with its gap. With no pic font set, é and the CJK character count 12
		// each.
		assertEquals(10, text.measureRange("A B", 0, 3));
		assertEquals(3, text.measureRange("^1A", 0, 3));
		assertEquals(3, text.measureRange("AB\nA", 0, 4));
		assertEquals(3 + 12 + 12, text.measureRange("A\u00E9\u4E00", 0, 3));
	}

	@Test
	public void wrapsText()
	{
		// AB and the space take 3 + 4 + 3 = 10 pixels, and adding ABA would pass 16. The break
		// therefore falls after the space, which stays on the first line.
		String wrapped = text.wrapToWidth("AB ABA", 16);
		assertEquals("AB \nABA", wrapped);
		assertEquals(2, BitmapFont.countLines(wrapped));
		assertEquals(wrapped, text.wrapBytes("AB ABA".getBytes(StandardCharsets.UTF_8), 16));
		assertEquals("\u4E00A", BitmapFont.decodeUtf8("\u4E00A".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void wrappingRules()
	{
		assertEquals("ABA\nAB", text.wrapToWidth("ABA AB", 13));			// at a space
		// At width 8, AB takes 3 + 4 = 7 and another A would reach 10, so a word with no space is
		// cut every two characters.
		assertEquals("AB\nAB\nAB", text.wrapToWidth("ABABAB", 8));		// inside a long word
		assertEquals("AB\nA B", text.wrapToWidth("AB\rA\nB", 100));		// \r breaks, \n joins
		assertEquals("A \nABA", text.wrapToWidth("A\nABA", 13));		// at a word after a joined \n
	}

	@Test
	public void animatesSprites()
	{
		assertEquals(2, text.animFrameCount(0));
		assertEquals(30, text.frameTime(0, 0));
		assertEquals(10, text.frameTime(0, 1));

		// frame 1 moved by (1, 2): B at (11, 12), glyph 0 at (15, 13)
		text.drawPiece(g, 0, 0, 10, 10, 0, 0, 0);
		assertEquals(RED, px(11, 12));
		assertEquals(Fonts.WHITE, px(10, 12));
		assertEquals(RED, px(16, 15));
		assertEquals(Fonts.WHITE, px(15, 12));

		// the second animation frame is mirrored: B at (27, 10), glyph 0 at (24, 11)
		text.drawPiece(g, 0, 1, 30, 10, 0, 0, 0);
		assertEquals(RED, px(29, 10));
		assertEquals(Fonts.WHITE, px(30, 10));
		assertEquals(RED, px(24, 13));
		assertEquals(Fonts.WHITE, px(26, 11));

		int[] bounds = new int[4];
		// Bounds are in 8.8 fixed point. The 6x4 rectangle of frame 1, mirrored about x 10, spans
		// 4 to 10. Piece 0 of animation 0, moved by (1, 2), spans 11 to 17 across and 12 to 16
		// down.
		text.getFrameBounds(bounds, 1, 10 << 8, 10 << 8, 1, 0, 0);
		assertArrayEquals(new int[] {4 << 8, 10 << 8, 10 << 8, 14 << 8}, bounds);
		text.getPieceBounds(bounds, 0, 0, 10 << 8, 10 << 8, 0, 0, 0);
		assertArrayEquals(new int[] {11 << 8, 12 << 8, 17 << 8, 16 << 8}, bounds);
	}
}
