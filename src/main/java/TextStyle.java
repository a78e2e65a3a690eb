// ---------------------------------------------------------------
// Text styles selected by the ^ codes of BitmapFont.drawString
// ---------------------------------------------------------------
public final class TextStyle
{
	/**
	 * Static and single: a nested ^H, or ^H in two fonts, keeps only the last palette saved.
	 */
	private static int	keptPalette;		// palette to select again after ^h

	// pal is the palette index times 4, as handleEscape passes it
	public static void setPalette(BitmapFont font, int pal)
	{
		// Example: 8 selects palette 2.
		font.currentPalette = pal >> 2;
	}

	// highlight selects the font's last palette
	public static void setHighlight(BitmapFont font, boolean on)
	{
		if (on)
		{
			keptPalette = font.currentPalette;
			font.currentPalette = font.paletteCount - 1;
		}
		else
		{
			// ^h with no earlier ^H selects whatever was kept last, at first palette 0.
			font.currentPalette = keptPalette;
		}
	}

	// bold thickens the characters that the pic font draws
	public static void setBold(BitmapFont font, boolean on)
	{
		// Without a pic font, bold has no effect.
		if (BitmapFont.picFont != null)
			BitmapFont.picFont.applyEffect = on;
	}
}
