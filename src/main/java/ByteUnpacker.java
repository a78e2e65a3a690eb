/**
 * Unpacks the glyph rows of a PicFont file, high byte first, as the DataInputStream that reads
 * the rest of the file.
 */
public final class ByteUnpacker {

    /**
     * A trailing odd byte is ignored: five bytes give two shorts.
     */
    public static short[] toShorts(byte[] data) {
        short[] result = new short[data.length / 2];
        for (int i = 0; i < result.length; i++) {
            // The high byte needs no mask; its sign bits fall above the 16 bits the cast keeps.
            result[i] = (short) ((data[2 * i] << 8) | (data[2 * i + 1] & 0xFF));
        }
        return result;
    }

    public static int[] toInts(byte[] data) {
        // A length that is not a multiple of four loses its last one to three bytes.
        int[] result = new int[data.length / 4];
        for (int i = 0; i < result.length; i++) {
            int p = 4 * i;
            result[i] = (data[p] << 24) | ((data[p + 1] & 0xFF) << 16)
                    | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
        }
        return result;
    }
}
