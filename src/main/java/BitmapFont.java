/*
 * Loads a packed sprite-font resource from a byte array and draws it with MIDP Graphics, either by
 * decoding palette-indexed glyph pixels to ARGB on each draw or through per-palette Image caches.
 * load must run first, since it fills the glyph, module, frame, animation and palette tables that
 * the drawing and measuring methods index into. Text goes from drawString through drawFrame, which
 * either recurses via drawChar into nested frames or reaches drawGlyph, which uses a cached Image
 * or pixels from decodeGlyph; animation pieces enter the same path through drawPiece. Measuring
 * and word-wrapping reuse the per-character widths from charWidth, and '^' pairs inside strings
 * switch palette or style through handleEscape. Substring bounds, measured metrics and the decode
 * buffer are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
	/**
	 * Decoded glyph images indexed [palette][glyph]; each row is created lazily with glyphCount
	 * slots, and cacheImages can fill a row with Image references taken from another palette's
	 * row.
	 */
	public Image[][]	imageCache;
	/**
	 * When set and cacheOnDemand is not, drawGlyph turns each glyph it draws into a cached Image,
	 * but only once imageCache has been allocated; otherwise glyphs are decoded on every draw.
	 */
	public boolean		cacheAll;
	/**
	 * When set, only flipped glyphs are cached, and drawing a different glyph or palette drops the
	 * row recorded in cachedPalette.
	 */
	public boolean		cacheOnDemand;
	/**
	 * Index of each animation's first 5-byte record in animFrames; animFrameCounts holds how many
	 * records follow it.
	 */
	public short[]		animFrameStarts;
	public byte[]		animFrameCounts;
	public byte[]		frameData;				// 4 bytes per module: glyph, x, y, flags
	public byte[]		glyphWidths;
	public byte[]		glyphHeights;
	public int			glyphCount;
	public int[]		glyphOffsets;			// start of each glyph in pixelData
	public byte[]		pixelData;
	public int			paletteCount;
	public short		compression;
	public int			currentPalette;
	public int[][]		palettes;
	/**
	 * Shared by all fonts: decodeGlyph writes into it and returns it, so its contents only last
	 * until the next decode, and glyphs over 8192 pixels cannot be decoded.
	 */
	public static int[] scratchPixels = new int[8192];
	public boolean		hasTransparency;
	/**
	 * For each frame, the index of its first 4-byte module record in frameData; frameCounts holds
	 * how many modules follow.
	 */
	public short[]		frameOffsets;
	/**
	 * Four bytes per frame: signed x and y offsets, then unsigned width and height, read by
	 * getFrameBounds.
	 */
	public byte[]		frameRects;
	public byte[]		frameCounts;
	public byte[]		charMap;				// ASCII -> frame module index
	public byte[]		animFrames;				// 5 bytes per animation frame
	/**
	 * Used only by the 0x64F0 packing: the low bitShift bits of a byte, taken with bitMask, are
	 * the palette index, and the bits above are the run length minus one.
	 */
	public int			bitMask;
	public int			bitShift;
	/**
	 * Glyph and palette last cached under cacheOnDemand; drawGlyph compares against them to decide
	 * when the cached row must be dropped.
	 */
	public int			cachedIndex;
	public int			cachedPalette;

	public static PicFont picFont = null;     // renderer for characters above U+00FF

	// ---------------------------------------------------------------
	// static text metrics
	// ---------------------------------------------------------------
	public static int	startIndex		= -1;		// substring start
	/**
	 * Negative values mean the start or end of the string, and the end is clamped to the string
	 * length; drawString and measureText both read them, while measureRange takes its own bounds.
	 */
	public static int	endIndex		= -1;		// substring end
	public static int	wideCharSize	= 12;		// width of chars above 0x7F, also added to line advance
	/**
	 * Extra pixels added to wideCharSize to get the line advance when drawString meets a line
	 * break.
	 */
	public int			lineSpacing		= 0;
	/**
	 * Added after every glyph by charWidth; measureText removes the final one so the width ends at
	 * the last glyph.
	 */
	public int			charSpacing		= 1;

	public static int	textWidth;					// output of measureText
	public static int	textHeight;					// output of measureText

	// ---------------------------------------------------------------
	// Load font from byte array
	// ---------------------------------------------------------------
	public final void load(byte[] data, int pos)
	{
		// Every count below is a 16-bit little-endian value, and the sections must be read in this
		// order because each begins where the previous one ended.
		pos += 6;	// skip header

		// --- glyph dimensions ---
		glyphCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
		if (glyphCount > 0)
		{
			glyphWidths = new byte[glyphCount];
			glyphHeights = new byte[glyphCount];
			int glyphIndex = 0;
			while (glyphIndex < this.glyphCount)
			{
				this.glyphWidths[glyphIndex] = data[pos++];
				this.glyphHeights[glyphIndex] = data[pos++];
				glyphIndex++;
			}
		}

		// --- frame modules (4 bytes per entry) ---
		int frameDataLen = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
		if (frameDataLen > 0)
		{
			// The count is in 4-byte module records, so the byte size is frameDataLen × 4.
			this.frameData = new byte[frameDataLen << 2];
			System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
			pos += this.frameData.length;
		}

		// --- frame counts & offsets / frame rects ---
		int frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
		if (frameCount > 0)
		{
			this.frameCounts = new byte[frameCount];
			this.frameOffsets = new short[frameCount];
			int fc = 0;
			while (fc < frameCount)
			{
				// Each frame record is 4 bytes: module count, one ignored byte, then the 16-bit
				// index of the frame's first module.
				this.frameCounts[fc] = data[pos++];
				pos++;	// skip 1 byte
				this.frameOffsets[fc] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				fc++;
			}
			// The rect table follows all frame records, 4 bytes per frame.
			int rectCount = frameCount << 2;
			this.frameRects = new byte[rectCount];
			int ri = 0;
			while (ri < rectCount)
			{
				this.frameRects[ri] = data[pos++];
				ri++;
			}
		}

		// --- animation frames (5 bytes per entry) ---
		int pieceCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
		if (pieceCount > 0)
		{
			// Each piece is 5 bytes: frame index, duration, signed x offset, signed y offset, flip
			// flags; drawPiece, getPieceBounds and frameTime read them.
			this.animFrames = new byte[pieceCount * 5];
			System.arraycopy(data, pos, this.animFrames, 0, this.animFrames.length);
			pos += this.animFrames.length;
		}

		// --- animations: frame count + first frame ---
		int animCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
		if (animCount > 0)
		{
			this.animFrameCounts = new byte[animCount];
			this.animFrameStarts = new short[animCount];
			int anim = 0;
			while (anim < animCount)
			{
				// Animation records match the frame records: count, an ignored byte, then the
				// 16-bit index of the first piece.
				this.animFrameCounts[anim] = data[pos++];
				pos++;	// skip 1
				this.animFrameStarts[anim] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
				anim++;
			}
		}

		// --- palettes (skip if there are no glyphs) ---
		if (glyphCount <= 0)
			return;

		// Palette header: 16-bit format code, palette count, entries per palette; all palettes in
		// the resource share this format and size.
		short paletteFormat = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
		paletteCount = data[pos++] & 0xFF;
		int paletteSize = data[pos++] & 0xFF;
		if (paletteSize == 0)
			paletteSize = 256;

		// Sixteen slots are reserved; only the first paletteCount are filled.
		this.palettes = new int[16][];

		int pal = 0;
		while (pal < this.paletteCount)
		{
			this.palettes[pal] = new int[paletteSize];

			// The format codes are read as little-endian 16-bit values and cast to short, so 0x8888
			// is compared as a short too.
			if (paletteFormat == (short) 0x8888)	// ARGB8888
			{
				// 4 bytes per color (B, G, R, A)
				int colorIdx = 0;
				while (colorIdx < paletteSize)
				{
					int color = (data[pos++] & 0xFF)
							  + ((data[pos++] & 0xFF) << 8)
							  + ((data[pos++] & 0xFF) << 16);
					color += (data[pos++] & 0xFF) << 24;
					// A single colour that is not fully opaque marks the whole font as needing
					// alpha when drawRGB is used.
					if ((color & 0xFF000000) != 0xFF000000)
						this.hasTransparency = true;
					this.palettes[pal][colorIdx] = color;
					colorIdx++;
				}
			}
			else if (paletteFormat == 0x4444)	// ARGB4444
			{
				// 2 bytes per color (A, R, G, B at 4-bit each)
				int colorIdx = 0;
				while (colorIdx < paletteSize)
				{
					int color = data[pos++] & 0xFF;
					color += (data[pos++] & 0xFF) << 8;
					// Alpha below 0xF counts as transparency; each nibble is copied into both
					// halves of its byte, so 0xF84C expands to 0xFF8844CC.
					if ((color & 0xF000) != 0xF000)
						this.hasTransparency = true;
					// Expand 4-bit channels to 8-bit by duplicating nibbles
					this.palettes[pal][colorIdx] =
						((color & 0xF000) << 16) | ((color & 0xF000) << 12) |
						((color & 0x0F00) << 12) | ((color & 0x0F00) << 8) |
						((color & 0x00F0) << 8)  | ((color & 0x00F0) << 4) |
						((color & 0x000F) << 4)  | (color & 0x000F);
					colorIdx++;
				}
			}
			else if (paletteFormat == 0x5515)	// ARGB1555
			{
				// 2 bytes per color (A1 R5 G5 B5 = 5 bits each, 1-bit alpha)
				int colorIdx = 0;
				while (colorIdx < paletteSize)
				{
					int color = data[pos++] & 0xFF;
					color += (data[pos++] & 0xFF) << 8;
					int alpha = 0xFF000000;
					// Bit 15 is all-or-nothing alpha; each 5-bit channel moves into the top of its
					// byte, so 0xFFFF becomes 0xFFF8F8F8 and the low three bits of every channel
					// stay zero.
					if ((color & 0x8000) != 0x8000)
					{
						alpha = 0x00000000;
						this.hasTransparency = true;
					}
					// Expand 5-bit channels to 8-bit
					color = alpha | ((color & 0x7C00) << 9)
							|       ((color & 0x03E0) << 6)
							|       ((color & 0x001F) << 3);
					this.palettes[pal][colorIdx] = color;
					colorIdx++;
				}
			}
			else if (paletteFormat == 0x6505)	// RGB565 (transparent = 0xF81F)
			{
				// 2 bytes per color (R5 G6 B5, no alpha channel)
				int colorIdx = 0;
				while (colorIdx < paletteSize)
				{
					int color = data[pos++] & 0xFF;
					color += (data[pos++] & 0xFF) << 8;
					int alpha = 0xFF000000;
					// Only the exact value 0xF81F becomes alpha 0, and its RGB bits are still
					// expanded; any other value is opaque, e.g. 0xFFFF becomes 0xFFF8FCF8.
					if (color == 0xF81F)
					{
						alpha = 0x00000000;
						this.hasTransparency = true;
					}
					// Expand R5 G6 B5 to R8 G8 B8
					color = alpha | ((color & 0xF800) << 8)
							|       ((color & 0x07E0) << 5)
							|       ((color & 0x001F) << 3);
					this.palettes[pal][colorIdx] = color;
					colorIdx++;
				}
			}
			pal++;
		}

		// --- compression ---
		this.compression = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

		// Derives the packing from paletteSize: 16 entries give bits 15, the loop ends with
		// bitShift 4 and bitMask 16 - 1 = 0xF, so each byte is a 4-bit index plus a 4-bit run
		// length; 256 entries give bitShift 8, making every run length 1.
		if (this.compression == 0x64F0)	// indexed, bit-packed
		{
			// bitShift = bits needed for a palette index, bitMask selects them
			int bits = paletteSize - 1;
			this.bitMask = 1;
			int bit = 0;
			while (true)
			{
				this.bitShift = bit;
				if (bits == 0)
					break;
				bits >>= 1;
				this.bitMask <<= 1;
				bit = this.bitShift + 1;
			}
			this.bitMask--;
		}

		// --- glyph pixel data: sizes table + raw pixel chunks ---
		if (glyphCount > 0)
		{
			// First pass: read per-glyph sizes and build offset table
			this.glyphOffsets = new int[glyphCount];
			int totalPixelBytes = 0;
			// scanPos runs ahead to size every chunk so pixelData can be allocated once, while pos
			// stays at the start of the table for the copy pass.
			int scanPos = pos;
			int gi = 0;
			while (true)
			{
				if (gi >= this.glyphCount)
				{
					// Second pass: read actual pixel arrays
					this.pixelData = new byte[totalPixelBytes];
					int copyIdx = 0;
					while (copyIdx < this.glyphCount)
					{
						int chunkLen = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						System.arraycopy(data, pos,
							this.pixelData, this.glyphOffsets[copyIdx], chunkLen);
						pos += chunkLen;
						copyIdx++;
					}
					// The pixel section is the last one, so load ends here.
					return;
				}
				int chunkLen = (data[scanPos++] & 0xFF) + ((data[scanPos++] & 0xFF) << 8);
				this.glyphOffsets[gi] = totalPixelBytes;
				scanPos += chunkLen;
				totalPixelBytes += chunkLen;
				gi++;
			}
		}
	}

	// ---------------------------------------------------------------
	// Cache glyph images for a palette, optionally sharing them from
	// another palette
	// ---------------------------------------------------------------
	public final void cacheImages(int targetPalette, int fromIndex, int toIndex, int sourcePalette)
	{
		if (this.glyphCount == 0)
			return;

		// Both bounds are inclusive; toIndex -1 means through the last glyph.
		if (toIndex == -1)
			toIndex = this.glyphCount - 1;

		// The outer array has paletteCount rows, so both palette arguments must be below
		// paletteCount.
		if (this.imageCache == null)
			this.imageCache = new Image[this.paletteCount][];
		if (this.imageCache[targetPalette] == null)
			this.imageCache[targetPalette] = new Image[this.glyphCount];

		// Sharing copies Image references only; imageCache[sourcePalette] must already exist, and
		// glyphs not cached there are copied as null.
		if (sourcePalette >= 0)
		{
			// copy from existing source palette
			int idx = fromIndex;
			while (idx <= toIndex)
			{
				this.imageCache[targetPalette][idx] = this.imageCache[sourcePalette][idx];
				idx++;
			}
		}
		else
		{
			// decode and cache new images
			int idx = fromIndex;
			while (idx <= toIndex)
			{
				this.cacheImage(targetPalette, idx);
				idx++;
			}
		}
	}

	// ---------------------------------------------------------------
	// Free all cached images
	// ---------------------------------------------------------------
	public final void freeImages()
	{
		// Once the cache is null, drawGlyph decodes pixels on every draw until cacheImages
		// allocates a new cache.
		if (this.imageCache != null)
		{
			int pi = 0;
			while (pi < this.imageCache.length)
			{
				if (this.imageCache[pi] != null)
				{
					int ii = 0;
					while (ii < this.imageCache[pi].length)
					{
						this.imageCache[pi][ii] = null;	// release reference for GC
						ii++;
					}
				}
				pi++;
			}
			this.imageCache = null;	// release full array reference
		}
	}

	// ---------------------------------------------------------------
	// Cache a single image
	// ---------------------------------------------------------------
	private void cacheImage(int palette, int index)
	{
		if (this.glyphCount == 0)
			return;

		if (this.imageCache == null)
			this.imageCache = new Image[this.paletteCount][];
		if (this.imageCache[palette] == null)
			this.imageCache[palette] = new Image[this.glyphCount];
		// Glyphs already cached are left alone, so calling again for the same range does no
		// decoding.
		if (this.imageCache[palette][index] != null)
			return;

		int imgWidth  = this.glyphWidths[index] & 0xFF;
		int imgHeight = this.glyphHeights[index] & 0xFF;
		boolean hasTransparency = false;

		if (imgWidth > 0 && imgHeight > 0)
		{
			// decodeGlyph takes its palette from currentPalette, so that field is switched to the
			// target palette for the decode and then restored, leaving the caller's drawing state
			// unchanged.
			int oldPalette = this.currentPalette;
			this.currentPalette = palette;
			// Decoded unflipped, because drawGlyph applies flips to cached images through
			// drawRegion transforms.
			int[] pixels = this.decodeGlyph(index, 0);
			this.currentPalette = oldPalette;

			if (pixels != null)
			{
				// Alpha is checked per glyph, so a fully opaque glyph becomes an image without
				// alpha processing.
				int pi = 0;
				int totalPixels = imgWidth * imgHeight;
				while (pi < totalPixels)
				{
					if ((pixels[pi] & 0xFF000000) != 0xFF000000)
					{
						hasTransparency = true;
						break;
					}
					pi++;
				}
				this.imageCache[palette][index] =
					Image.createRGBImage(pixels, imgWidth, imgHeight, hasTransparency);
			}
		}
	}

	public final String toString()
	{
		return "";
	}

	/**
	 * Reads the duration byte of the piece record and scales it by 30/12 with integer division: a
	 * stored 6 gives 15, and a stored 5 gives 150 / 12 = 12.
	 */
	public final int frameTime(int animIndex, int frameIndex)
	{
		int rec = this.animFrameStarts[animIndex] + frameIndex;
		int pos = rec * 5;
		return (this.animFrames[pos + 1] & 0xFF) * 30 / 12;
	}

	public final int animFrameCount(int animIndex)
	{
		return this.animFrameCounts[animIndex] & 0xFF;
	}

	/**
	 * The piece record sits at (animFrameStarts[anim] + piece) × 5. Its x and y offsets are added
	 * when the matching flip bit is set and subtracted otherwise, so a flipped piece lands
	 * mirrored about the anchor.
	 */
	public final void drawPiece(Graphics gfx, int animIndex, int pieceIndex, int baseX, int baseY, int flipFlags, int offsetX, int offsetY)
	{
		int rec = this.animFrameStarts[animIndex] + pieceIndex;
		int pos = rec * 5;
		int cellIndex = this.animFrames[pos] & 0xFF;

		if ((flipFlags & 1) != 0)
			offsetX += this.animFrames[pos + 2];
		else
			offsetX -= this.animFrames[pos + 2];

		if ((flipFlags & 2) != 0)
			offsetY += this.animFrames[pos + 3];
		else
			offsetY -= this.animFrames[pos + 3];

		// & binds tighter than ^, so only the low nibble of the piece's flags is XORed in; a piece
		// mirrored in the data flips back when the whole animation is mirrored.
		int combinedFlip = flipFlags ^ this.animFrames[pos + 4] & 0x0F;
		this.drawChar(gfx, cellIndex, baseX - offsetX, baseY - offsetY, combinedFlip, offsetX, offsetY);
	}

	/**
	 * Uses the same offset and flip arithmetic as drawPiece but returns the bounds of the piece's
	 * frame instead of drawing it, so the two must be changed together.
	 */
	public final void getPieceBounds(int[] outBounds, int animIndex, int pieceIndex, int x, int y, int flipFlags, int offX, int offY)
	{
		int rec = this.animFrameStarts[animIndex] + pieceIndex;
		int pos = rec * 5;
		int frameIndex = this.animFrames[pos] & 0xFF;

		if ((flipFlags & 1) != 0)
			offX += this.animFrames[pos + 2];
		else
			offX -= this.animFrames[pos + 2];

		if ((flipFlags & 2) != 0)
			offY += this.animFrames[pos + 3];
		else
			offY -= this.animFrames[pos + 3];

		int combinedFlip = flipFlags ^ this.animFrames[pos + 4] & 0x0F;
		this.getFrameBounds(outBounds, frameIndex, x, y, combinedFlip, offX, offY);
	}

	/**
	 * x and y are in 1/256-pixel units, so pixel values are shifted left by 8; outBounds gets
	 * left, top, right, bottom. With ox -2, pw 8, offX 0 and no flip, startX is 2, left is x - 512
	 * and right is left + 2048; with bit 1 set, startX is -2 + 8 = 6, mirroring the rect about x.
	 */
	public final void getFrameBounds(int[] outBounds, int frameIndex, int x, int y, int flipFlags, int offX, int offY)
	{
		int rec = frameIndex << 2;
		int ox  = this.frameRects[rec++];
		int oy  = this.frameRects[rec++];
		int pw  = this.frameRects[rec++] & 0xFF;
		int ph  = this.frameRects[rec]   & 0xFF;

		int startX;
		if ((flipFlags & 1) != 0)
			startX = offX + (ox + pw);
		else
			startX = offX - ox;

		int startY;
		if ((flipFlags & 2) != 0)
			startY = offY + (oy + ph);
		else
			startY = offY - oy;

		outBounds[0] = x - (startX << 8);
		outBounds[1] = y - (startY << 8);
		outBounds[2] = outBounds[0] + (pw << 8);
		outBounds[3] = outBounds[1] + (ph << 8);
	}

	/**
	 * Draws every module of frame charIndex in order, so later modules cover earlier ones; flags
	 * and offsets are passed on unchanged.
	 */
	public final void drawChar(Graphics gfx, int charIndex, int screenX, int screenY, int flipFlags, int offX, int offY)
	{
		int numFrames = this.frameCounts[charIndex] & 0xFF;
		int n = 0;
		while (n < numFrames)
		{
			this.drawFrame(gfx, charIndex, n, screenX, screenY, flipFlags, offX, offY);
			n++;
		}
	}

	private void drawFrame(Graphics gfx, int charIndex, int frameIndex, int screenX, int screenY, int flipFlags, int offX, int offY)
	{
		// Module record at (frameOffsets[frame] + n) × 4: glyph or frame index, signed dx, signed
		// dy, flags.
		int offset = this.frameOffsets[charIndex] + frameIndex;
		int fi  = offset << 2;
		int ff  = this.frameData[fi + 3] & 0xFF;
		int imgIndex = this.frameData[fi] & 0xFF;

		int fx;
		if ((flipFlags & 1) != 0)
			fx = screenX - this.frameData[fi + 1];
		else
			fx = screenX + this.frameData[fi + 1];

		int fy;
		if ((flipFlags & 2) != 0)
			fy = screenY - this.frameData[fi + 2];
		else
			fy = screenY + this.frameData[fi + 2];

		// Flag 0x10 marks a nested frame: the index names a frame, drawn recursively with the
		// flips combined by XOR.
		if ((ff & 0x10) != 0)
		{
			this.drawChar(gfx, imgIndex, fx, fy, flipFlags ^ (ff & 0x0F), offX, offY);
			return;
		}

		// Under a flip the offset marks the glyph's far edge, so its size is subtracted to get the
		// top-left corner: dx 3 and width 5, mirrored at screenX 100, gives 97 and then 92.
		if ((flipFlags & 1) != 0)
			fx -= this.glyphWidths[imgIndex] & 0xFF;
		if ((flipFlags & 2) != 0)
			fy -= this.glyphHeights[imgIndex] & 0xFF;

		this.drawGlyph(gfx, imgIndex, fx, fy, flipFlags ^ (ff & 0x0F));
	}

	public final void drawGlyph(Graphics gfx, int index, int x, int y, int flipFlags)
	{
		// invalidate cache on index change
		if (this.cacheOnDemand &&
			(index != this.cachedIndex || this.cachedPalette != this.currentPalette) &&
			this.imageCache != null &&
			this.currentPalette < this.imageCache.length &&
			this.imageCache[this.currentPalette] != null)
		{
			// Drops the row of the palette recorded at the last on-demand cache, so the next
			// cached glyph gets a new row.
			this.imageCache[this.cachedPalette] = null;
		}

		// An index past the last glyph is clamped to the last glyph.
		if (index > this.glyphWidths.length - 1)
			index = this.glyphWidths.length - 1;

		int imgWidth  = this.glyphWidths[index] & 0xFF;
		int imgHeight = this.glyphHeights[index] & 0xFF;

		if (imgWidth <= 0 || imgHeight <= 0)
			return;

		Image img = null;
		if (this.imageCache != null &&
			this.currentPalette < this.imageCache.length &&
			this.imageCache[this.currentPalette] != null)
		{
			img = this.imageCache[this.currentPalette][index];
		}

		// Without an image, glyphs wholly outside the clip are rejected before any decoding is
		// done.
		if (img == null)
		{
			// check visibility clip
			int clipLeft   = gfx.getClipX();
			int clipTop    = gfx.getClipY();
			int clipRight  = clipLeft + gfx.getClipWidth();
			int clipBottom = clipTop  + gfx.getClipHeight();

			if (x > clipRight || y > clipBottom ||
				x + imgWidth < clipLeft || y + imgHeight < clipTop)
				return;

			// no cached image and none to be made on this draw: draw the decoded pixels directly
			if (this.imageCache == null ||
				this.currentPalette >= this.imageCache.length ||
				(this.cacheOnDemand ? (flipFlags & 3) == 0 : !this.cacheAll))
			{
				// On this path decodeGlyph applies the flips to the pixels, because drawRGB has no
				// transform.
				int pixelOffset = 0;

				int[] pixels = this.decodeGlyph(index, flipFlags);
				if (pixels == null)
					return;

				// screen bounds check
				if (x + imgWidth < 0 || x > 240 ||
					y + imgHeight < 0 || y > 320)
					return;

				// scanLength keeps the full glyph width so rows still step correctly after
				// clipping: x -3 with clipLeft 0 and width 10 gives start offset 3 and 7 columns
				// drawn at x 0.
				int scanLength = imgWidth;

				// clip to the graphics clip rectangle
				if (x < clipLeft)
				{
					int offset = clipLeft - x;
					imgWidth  -= offset;
					pixelOffset = offset;
					x = clipLeft;
				}
				if (x + imgWidth > clipRight)
					imgWidth = clipRight - x;

				if (y < clipTop)
				{
					int offset = clipTop - y;
					imgHeight -= offset;
					pixelOffset += offset * scanLength;
					y = clipTop;
				}
				if (y + imgHeight > clipBottom)
					imgHeight = clipBottom - y;

				// Any exception from drawRGB is swallowed and the glyph is not drawn.
				try
				{
					gfx.drawRGB(pixels, pixelOffset,
								scanLength, x, y,
								imgWidth, imgHeight, this.hasTransparency);
				}
				catch (Exception e) {}
				return;
			}

			// decide whether to cache-on-demand or cache-all
			if (this.cacheOnDemand && (flipFlags & 3) != 0)
			{
				// Records the glyph and palette just cached so that drawing a different one drops
				// this row.
				this.cacheImages(this.currentPalette, index, index, -1);
				img = this.imageCache[this.currentPalette][index];
				this.cachedIndex = index;
				this.cachedPalette = this.currentPalette;
			}
			else if (this.cacheAll && !this.cacheOnDemand)
			{
				// Under cacheAll, each decoded glyph stays cached until freeImages.
				this.cacheImages(this.currentPalette, index, index, -1);
				img = this.imageCache[this.currentPalette][index];
			}
		}

		// Still null when caching produced nothing, e.g. for a glyph that decodeGlyph rejected.
		if (img == null)
			return;

		int imgW = img.getWidth();
		int imgH = img.getHeight();

		// clip check
		if (x + imgW < 0 || x > 240 ||
			y + imgH < 0 || y > 320)
			return;

		// map flipFlags to MIDP TRANS_* constant
		if ((flipFlags & 1) != 0)
		{
			// Bit 1 mirrors horizontally and bit 2 vertically; both together equal a 180°
			// rotation, and vertical alone is a mirror plus a 180° rotation.
			if ((flipFlags & 2) != 0)
				gfx.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_ROT180, x, y, 0);
			else
				gfx.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR, x, y, 0);
		}
		else if ((flipFlags & 2) != 0)
		{
			gfx.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
		}
		else
		{
			gfx.drawRegion(img, 0, 0, imgW, imgH, Sprite.TRANS_NONE, x, y, 0);
		}
	}

	// ---------------------------------------------------------------
	// Decode glyph pixels from palette indices to ARGB
	// ---------------------------------------------------------------
	private int[] decodeGlyph(int index, int flipFlags)
	{
		// Returns scratchPixels filled row by row with width × height ARGB values, or null if
		// nothing is loaded, the size is zero or over 8192, or the current palette slot is empty.
		if (this.pixelData == null || this.glyphOffsets == null)
			return null;

		int imgWidth  = this.glyphWidths[index] & 0xFF;
		int imgHeight = this.glyphHeights[index] & 0xFF;

		if (imgWidth <= 0 || imgHeight <= 0 || imgWidth * imgHeight > scratchPixels.length)
		{
			System.out.println("ERROR: sizeX x sizeY > temp.length ("
				+ imgWidth + " x " + imgHeight + " = " + (imgWidth * imgHeight)
				+ " > " + scratchPixels.length + ") !!!");
			return null;
		}

		int[] result = scratchPixels;
		int[] palette = this.palettes[this.currentPalette];
		if (palette == null)
			return null;

		byte[] srcData = this.pixelData;
		int srcPos  = this.glyphOffsets[index];
		int dstPos  = 0;
		int totalPixels = imgWidth * imgHeight;

		if (this.compression == 0x64F0)	// indexed + bit-packed
		{
			// The low bits of each byte pick the colour and the high bits are the run minus one:
			// with bitShift 4, 0x35 writes palette[5] four times.
			while (dstPos < totalPixels)
			{
				int packed = srcData[srcPos++] & 0xFF;
				int color  = palette[packed & this.bitMask];
				int count  = (packed >> this.bitShift) + 1;
				while (count-- != 0)
					result[dstPos++] = color;
			}
		}
		else if (this.compression == 0x27F1)	// RLE single-byte
		{
			// A byte up to 127 is one pixel of that index; a larger byte is a run of (byte - 128)
			// copies of the next byte's index, so 0x83 0x05 gives three pixels of palette[5].
			while (dstPos < totalPixels)
			{
				int b = srcData[srcPos++] & 0xFF;
				if (b <= 127)
				{
					result[dstPos++] = palette[b];
				}
				else
				{
					int color = palette[srcData[srcPos++] & 0xFF];
					b -= 128;
					while (b-- != 0)
						result[dstPos++] = color;
				}
			}
		}
		else if (this.compression == 0x56F2)	// RLE run-length
		{
			// The reverse scheme: a byte up to 127 repeats the next index that many times, while a
			// larger byte is followed by (byte - 128) literal indices, so 0x82 0x07 0x09 gives
			// palette[7], palette[9].
			while (dstPos < totalPixels)
			{
				int b = srcData[srcPos++] & 0xFF;
				if (b <= 127)
				{
					int color = palette[srcData[srcPos++] & 0xFF];
					while (b-- != 0)
						result[dstPos++] = color;
				}
				else
				{
					b -= 128;
					while (b-- != 0)
						result[dstPos++] = palette[srcData[srcPos++] & 0xFF];
				}
			}
		}
		else if (this.compression == 0x1600)	// 4-bit indexed
		{
			// Two pixels per byte, high nibble first; the 2-bit and 1-bit forms below also read
			// the most significant bits first.
			while (dstPos < totalPixels)
			{
				result[dstPos++] = palette[srcData[srcPos] >> 4 & 0xF];
				result[dstPos++] = palette[srcData[srcPos] & 0xF];
				srcPos++;
			}
		}
		else if (this.compression == 0x0400)	// 2-bit indexed
		{
			while (dstPos < totalPixels)
			{
				result[dstPos++] = palette[srcData[srcPos] >> 6 & 3];
				result[dstPos++] = palette[srcData[srcPos] >> 4 & 3];
				result[dstPos++] = palette[srcData[srcPos] >> 2 & 3];
				result[dstPos++] = palette[srcData[srcPos] & 3];
				srcPos++;
			}
		}
		else if (this.compression == 0x0200)	// 1-bit indexed
		{
			while (dstPos < totalPixels)
			{
				result[dstPos++] = palette[srcData[srcPos] >> 7 & 1];
				result[dstPos++] = palette[srcData[srcPos] >> 6 & 1];
				result[dstPos++] = palette[srcData[srcPos] >> 5 & 1];
				result[dstPos++] = palette[srcData[srcPos] >> 4 & 1];
				result[dstPos++] = palette[srcData[srcPos] >> 3 & 1];
				result[dstPos++] = palette[srcData[srcPos] >> 2 & 1];
				result[dstPos++] = palette[srcData[srcPos] >> 1 & 1];
				result[dstPos++] = palette[srcData[srcPos] & 1];
				srcPos++;
			}
		}
		else if (this.compression == 0x5602)	// raw palette indices
		{
			while (dstPos < totalPixels)
				result[dstPos++] = palette[srcData[srcPos++] & 0xFF];
		}

		// apply flip transforms
		if ((flipFlags & 1) != 0)	// horizontal mirror
		{
			// Swaps column left with column right in every row, moving inward from both edges.
			int left  = 0;
			int right = imgWidth - 1;
			while (left < right)
			{
				int y = 0;
				while (y < totalPixels)
				{
					int tmp = result[y + left];
					result[y + left]  = result[y + right];
					result[y + right] = tmp;
					y += imgWidth;
				}
				left++;
				right--;
			}
		}

		if ((flipFlags & 2) != 0)	// vertical mirror
		{
			// Swaps whole rows from top and bottom inward, with y2 as the start of the lower row;
			// when both bits are set the glyph ends up rotated 180°.
			int top = 0;
			int y2  = (imgHeight - 1) * imgWidth;
			while (top < y2)
			{
				int x = 0;
				while (x < imgWidth)
				{
					int tmp = result[top + x];
					result[top + x] = result[y2 + x];
					result[y2 + x]  = tmp;
					x++;
				}
				top += imgWidth;
				y2  -= imgWidth;
			}
		}

		return result;
	}

	// ---------------------------------------------------------------
	// Measure text dimensions and store results in textWidth / textHeight
	// ---------------------------------------------------------------
	public final void measureText(String text, boolean unused)
	{
		// textHeight is always the height of glyph 0, however many lines the text has.
		textWidth = 0;
		textHeight = this.glyphHeights[0] & 0xFF;

		// measureRange starts again from zero at each line break, so this is the width of the text
		// after the last break.
		int totalWidth = this.measureRange(
			text,
			startIndex >= 0 ? startIndex : 0,
			endIndex >= 0 ? Math.min(endIndex, text.length()) : text.length());

		if (totalWidth > textWidth)
			textWidth = totalWidth;

		// Removes the spacing added after the final glyph: three glyphs of width 6 with spacing 1
		// and no module offset measure 21 - 1 = 20.
		if (textWidth > 0)
			textWidth -= this.charSpacing;
	}

	// ---------------------------------------------------------------
	// Measure pixel width of a string range (no rendering)
	// ---------------------------------------------------------------
	public final int measureRange(String text, int startPos, int endPos)
	{
		int result = 0;
		// Negative bounds fall back to the whole string; endPos is clamped to the string length.
		int pos = startPos >= 0 ? startPos : 0;
		int end = endPos   >= 0 ? Math.min(endPos, text.length()) : text.length();

		int i = pos;
		while (i < end)
		{
			char ch = text.charAt(i);
			if (ch != '\n' && ch != '\r')
			{
				// '^' and the code character after it add no width, matching drawString, which
				// consumes both.
				if (ch == '^')		// skip escape sequence (^ + code char)
				{
					i++;
				}
				else
				{
					result += this.charWidth(ch);
				}
			}
			else
			{
				result = 0;
			}
			i++;
		}
		return result;
	}

	// ---------------------------------------------------------------
	// Map palette index (0..5) to RGB color
	// ---------------------------------------------------------------
	private static int colorForIndex(int index)
	{
		// The index is the current palette number, and values outside 0..5 keep the default; the
		// alpha byte is zero, which Graphics.setColor ignores.
		int color = 0x00FFFFFF;
		switch (index)
		{
			case 0:  color = 0x00FFFFFF; break;	// white
			case 1:  color = 0x00FFFFFF; break;	// white
			case 2:  color = 0x00683C28; break;	// brown
			case 3:  color = 0x00F8C018; break;	// gold
			case 4:  color = 0x00788890; break;	// slate grey
			case 5:  color = 0x00FF5D00; break;	// orange
		}
		return color;
	}

	// ---------------------------------------------------------------
	// Draw byte array text (UTF-8)
	// ---------------------------------------------------------------
	public final void drawBytes(Graphics gfx, byte[] data, int x, int y, int align)
	{
		// decodeUtf8 yields null when decoding fails, and drawString then draws nothing.
		this.drawString(gfx, decodeUtf8(data), x, y, align);
	}

	// ---------------------------------------------------------------
	// Measure byte array text
	// ---------------------------------------------------------------
	public final void measureBytes(byte[] data, boolean unused)
	{
		this.measureText(decodeUtf8(data), unused);
	}

	// ---------------------------------------------------------------
	// Measure byte array text range
	// ---------------------------------------------------------------
	public final int measureBytesRange(byte[] data, int startPos, int endPos, boolean unused1, boolean unused2)
	{
		return this.measureRange(decodeUtf8(data), startPos, endPos);
	}

	// ---------------------------------------------------------------
	// Main text drawing routine
	// ---------------------------------------------------------------
	public final void drawString(Graphics gfx, String text, int x, int y, int align)
	{
		if (text == null)
			return;

		// Subtracts the y offset of the first module record, which drawFrame adds back for glyphs
		// with that offset, so those glyphs land on y.
		int yCell = y - this.frameData[2];	// vertical base from first frame module

		// debug: print a stack trace when drawing this specific text
		try
		{
			if (text.indexOf("\u8FDB\u5EA6") > -1)
				throw new Exception("" + x + ", " + yCell);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// calculate alignment offset
		if ((align & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
		{
			this.measureText(text, false);

			if ((align & Graphics.RIGHT) != 0)
				x -= textWidth;
			else if ((align & Graphics.HCENTER) != 0)
				x -= textWidth >> 1;

			if ((align & Graphics.BOTTOM) != 0)
				yCell -= textHeight;
			else if ((align & Graphics.VCENTER) != 0)
				yCell -= textHeight >> 1;
		}

		int curX = x;
		int curY = yCell;
		// Escapes change currentPalette, and wide characters change the Graphics colour, so both
		// are saved here and restored after the loop.
		int savedPalette = this.currentPalette;
		int savedColor = gfx.getColor();

		int pos = startIndex >= 0 ? startIndex : 0;
		int end = endIndex >= 0 ? Math.min(endIndex, text.length()) : text.length();

		int i = pos;
		while (i < end)
		{
			char ch = text.charAt(i);

			if (ch == '\n' || ch == '\r')	// newline
			{
				curX = x;
				// The line advance comes from wideCharSize plus lineSpacing, not from glyph
				// heights.
				curY += this.lineSpacing + wideCharSize;
				i++;
				continue;
			}

			if (ch == '^')	// escape / palette change
			{
				// The character after '^' is cut to a byte and passed to handleEscape, and both
				// characters are consumed.
				i++;
				this.handleEscape((byte) (text.charAt(i) & 0xFF));
				i++;
				continue;
			}

			if (ch == 0)	// null terminator
			{
				i++;
				continue;
			}

			// Every character gets an advance, including spaces and control characters that draw
			// nothing.
			int charW = this.charWidth(ch);

			if (ch > 255)	// unicode: use pic font
			{
				// Characters above U+00FF go to picFont, which must be set before such text is
				// drawn, using the colour mapped from the current palette number.
				gfx.setColor(colorForIndex(this.currentPalette));
				picFont.drawChar(gfx, ch, curX, curY);
			}
			else if (ch > 32)	// printable ASCII: draw from BitmapFont
			{
				// charMap gives a module index within frame 0, so the glyph is drawn unflipped
				// through frame 0's module list.
				int frame = charMap[ch] & 0xFF;
				this.drawFrame(gfx, 0, frame, curX, curY, 0, 0, 0);
			}

			curX += charW;
			i++;
		}

		this.currentPalette = savedPalette;	// restore palette
		gfx.setColor(savedColor);
	}

	// ---------------------------------------------------------------
	// Measure pixel width of a single character
	// ---------------------------------------------------------------
	private int charWidth(char ch)
	{
		int spacing = this.charSpacing;

		if (ch > 32)
		{
			// Every character from U+0080 upward advances by the fixed wideCharSize, with no
			// charSpacing added.
			if (ch > 127)
				return wideCharSize;
			if (charMap == null)
			{
				System.out.println("ERROR: _map_char is null !!!");
				return 0;
			}
			// From here ch is used as a module record index into frameData.
			ch = (char) (charMap[ch] & 0xFF);
		}
		else
		{
			if (ch == ' ')
				return (this.glyphWidths[0] & 0xFF) + spacing;
			if (ch == '\n' || ch == '\r' || ch == 0)
				return 0;
		}

		int frameIdx = ch;
		// A nested-frame module is measured by the glyph of that frame's first module, minus this
		// module's dx, plus spacing: glyph width 7, dx 1, spacing 1 gives 7.
		if ((this.frameData[(ch << 2) + 3] & 0x10) != 0)
			frameIdx = this.frameOffsets[this.frameData[ch << 2] & 0xFF];
		return (this.glyphWidths[this.frameData[frameIdx << 2] & 0xFF] & 0xFF)
				- this.frameData[(ch << 2) + 1] + spacing;
	}

	// ---------------------------------------------------------------
	// Punctuation character classification
	// ---------------------------------------------------------------
	private static boolean isFullWidthPunct(char ch)
	{
		// Full-width marks that wrapWords keeps off the start of a line by moving the character
		// before them down with them.
		char[] chars = new char[]{
			'\uFF1A',	// ：
			'\uFF0C',	// ，
			'\u3002',	// 。
			'\uFF1B',	// ；
			'\uFF1F',	// ？
			'\uFF01',	// ！
			'\uFF09',	// ）
			'\u3001',	// 、
			'\u201D'	// ”
		};
		for (int i = 0; i < chars.length; i++)
			if (chars[i] == ch)
				return true;
		return false;
	}

	private static boolean isAsciiPunct(char ch)
	{
		char[] chars = new char[]{':', ',', '.', ';', '?', '!', ')'};
		for (int i = 0; i < chars.length; i++)
			if (chars[i] == ch)
				return true;
		return false;
	}

	private boolean isPunct(char ch)
	{
		// Above U+00FF only the full-width list is checked, so an ASCII mark and its full-width
		// form are matched by separate lists.
		if (ch > 255)
			return isFullWidthPunct(ch);
		return isAsciiPunct(ch);
	}

	private static boolean isAlnum(char ch)
	{
		// ASCII letters and digits only, so findWordStart lets a line break right before any other
		// character, including CJK text.
		return (ch >= '0' && ch <= '9')
			|| (ch >= 'a' && ch <= 'z')
			|| (ch >= 'A' && ch <= 'Z');
	}

	private int widthOf(char ch)
	{
		return this.charWidth(ch);
	}

	private int findWordStart(StringBuffer text, int pos, int minStart)
	{
		// Walks back from pos over alphanumerics and '^', stopping at a newline or at minStart,
		// the previous break. Returns how far the break must move back to the word's first
		// character, or 0 when pos is not alphanumeric, a newline is met, or the word reaches back
		// to minStart, so an over-long word is split. "ab cd" with pos 4 stops at the space (p 2)
		// and returns 4 - 3 = 1, moving the break to 'c'.
		char start = '\n';
		int p = pos - 1;

		if (isAlnum(text.charAt(pos)))
		{
			while ((start = text.charAt(p)) != '\n'
					&& (isAlnum(start) || start == '^'))
			{
				p--;
				if (p <= minStart)
					break;
			}
		}

		if (p > minStart && start != '\n')
			return pos - (p + 1);
		return 0;
	}

	private String wrapWords(String text, int position, int maxWidth, boolean replaceNewlines)
	{
		if (text == null)
			return null;

		try
		{
			// At most 50 breaks are recorded; once full, the scan stops and the rest of the text
			// is not wrapped.
			int[] breaks = new int[50];
			StringBuffer buf = new StringBuffer(text);
			int breakCount = 0;
			int lineWidth = 0;

			// replace \n with ' ' and \r with '\n' if replaceNewlines
			if (replaceNewlines)
			{
				// Done before the scan, so '\r' becomes a hard break and '\n' becomes a space that
				// can itself become a break.
				int idx = buf.length() - 1;
				while (idx >= 0)
				{
					if (buf.charAt(idx) == '\n')
						buf.setCharAt(idx, ' ');
					else if (buf.charAt(idx) == '\r')
						buf.setCharAt(idx, '\n');
					idx--;
				}
			}

			// scan for line-break points
			int idx = 0;
			while (idx < buf.length())
			{
				char ch = buf.charAt(idx);
				if (ch == '\n')
				{
					lineWidth = 0;
				}
				else if (ch == '^')	// escape code: skip next
				{
					idx++;
				}
				else
				{
					lineWidth += this.widthOf(ch);
					// The character that reaches maxWidth starts the next line: a space there
					// becomes the newline itself, otherwise a break is recorded before its word.
					if (lineWidth >= maxWidth)
					{
						if (breakCount >= breaks.length)
							break;

						// An overflowing punctuation mark takes the character before it, and an
						// escape pair between them, onto the next line, so no line starts with the
						// mark.
						if (this.isPunct(ch))
						{
							if (idx > 2 && buf.charAt(idx - 2) == '^')
								idx -= 2;
							idx--;
						}

						int minBound = breakCount > 0
							? breaks[breakCount - 1] : 0;
						// findWordStart reads buf, where the newlines stand as they will be drawn.
						idx -= this.findWordStart(buf, idx, minBound);

						// A space at the break becomes the newline in place, so no later index
						// shifts.
						if (buf.charAt(idx) == ' ')
						{
							buf.setCharAt(idx, '\n');
						}
						else
						{
							// Other breaks are inserted afterwards; the step back lets the loop's
							// increment resume scanning at the break character with the width
							// counted from zero.
							breaks[breakCount++] = idx;
							idx--;	// back up so the next line starts at the break
						}
						lineWidth = 0;
					}
				}
				idx++;
			}

			// insert newlines at break points (reverse order)
			idx = breakCount - 1;
			// Inserting from the last break backwards keeps every earlier recorded index valid,
			// since an insertion only shifts the characters after it.
			while (idx >= 0)
			{
				if (breaks[idx] < buf.length())
					buf.insert(breaks[idx], '\n');
				idx--;
			}

			return buf.toString();
		}
		catch (Exception ex)
		{
			// Any exception during wrapping, such as an index leaving the buffer, gives null
			// instead of text.
			System.out.println("fitToFixedWidth: " + ex);
			return null;
		}
	}

	// ---------------------------------------------------------------
	// UTF-8 decode
	// ---------------------------------------------------------------
	public static String decodeUtf8(byte[] data)
	{
		String result;
		try
		{
			// Null input or an unsupported encoding throws, which is caught and gives null.
			result = new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}

	// ---------------------------------------------------------------
	// Fit byte text to fixed width (wrap lines)
	// ---------------------------------------------------------------
	public final String wrapBytes(byte[] data, int width)
	{
		return this.wrapToWidth(decodeUtf8(data), width);
	}

	// ---------------------------------------------------------------
	// Fit text to fixed width (wrap lines)
	// ---------------------------------------------------------------
	public final String wrapToWidth(String text, int width)
	{
		// Always converts line breaks: '\r' becomes a hard break and '\n' a space.
		return this.wrapWords(text, 0, width, true);
	}

	// ---------------------------------------------------------------
	// Count lines in a text
	// ---------------------------------------------------------------
	public static int countLines(String text)
	{
		// Counts '\n' plus one, so null and empty text both count as one line, and '\r' is not
		// counted.
		int lines = 1;
		if (text != null)
		{
			for (int i = 0; i < text.length(); i++)
			{
				if (text.charAt(i) == '\n')
					lines++;
			}
		}
		return lines;
	}

	// ---------------------------------------------------------------
	// Handle ^ escape code (palette or style)
	// ---------------------------------------------------------------
	public final void handleEscape(byte code)
	{
		// Digits select a palette, clamped to the last one, and the number is passed to TextStyle
		// multiplied by 4: '7' with 3 palettes gives 2 << 2 = 8. Codes not listed here are
		// ignored.
		if (code >= '0' && code <= '9')	// digit = palette selection
		{
			code -= '0';
			int pal;
			if (code < this.paletteCount)
			{
				pal = code << 2;
			}
			else
			{
				pal = (this.paletteCount - 1) << 2;
			}
			TextStyle.setPalette(this, pal);
		}
		else if (code == 'H') TextStyle.setHighlight(this, true);
		else if (code == 'h') TextStyle.setHighlight(this, false);
		else if (code == 'B') TextStyle.setBold(this, true);
		else if (code == 'b') TextStyle.setBold(this, false);
	}
}
