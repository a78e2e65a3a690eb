/**
 * The bold effect of PicFont: each clear pixel whose left neighbour is the glyph colour takes
 * that colour, so every stroke grows one pixel to the right.
 */
public final class ImageEffects {

    /**
     * rgb holds height rows of width pixels; column 0 has no left neighbour and never changes.
     */
    public static void apply(int[] rgb, int width, int height, int color) {
        for (int row = 0; row < height * width; row += width) {
            // Right to left, so a pixel set here is not read again as a left neighbour.
            for (int col = width - 1; col > 0; col--) {
                // Only exactly 0 counts as clear, so opaque black is never filled.
                if (rgb[row + col] == 0 && rgb[row + col - 1] == color) {
                    rgb[row + col] = color;
                }
            }
        }
    }
}
