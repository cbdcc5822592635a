import java.io.IOException;

/**
 * 片头动画数据: per row of the intro, the sprite sets to draw and their offsets from the
 * screen centre.
 */
final class MapData {
    /** Row being shown. */
    int loadCount;
    /** Number of rows. */
    int width = 1;
    /**
     * Starts with one empty row, so drawing before a load finds row 0 with no pieces.
     */
    byte[][] tileTypes = new byte[1][0];
    short[][] layer1 = new short[1][0];
    short[][] layer2 = new short[1][0];
    ImageSet[] sprites;

    /**
     * Layout: a little-endian row count, then per row a piece count byte and per piece a sprite
     * set byte and little-endian x and y offsets.
     */
    void loadMapEtc(String path) throws IOException {
        DataReader reader = new DataReader();
        reader.open(path);
        try {
            int rows = reader.readShort();
            byte[][] types = new byte[rows][];
            short[][] xs = new short[rows][];
            short[][] ys = new short[rows][];
            for (int row = 0; row < rows; row++) {
                // The piece count sizes all three arrays of this row.
                int count = reader.readByte();
                types[row] = new byte[count];
                xs[row] = new short[count];
                ys[row] = new short[count];
                for (int i = 0; i < count; i++) {
                    types[row][i] = reader.readByte();
                    xs[row][i] = reader.readShort();
                    ys[row][i] = reader.readShort();
                }
            }
            // Fields are replaced only after the whole file has parsed, so a failed read leaves
            // the previous intro data in place.
            width = rows;
            tileTypes = types;
            layer1 = xs;
            layer2 = ys;
        } catch (RuntimeException e) {
            // Runtime errors from short or malformed data become an IOException naming the file.
            throw new IOException(path + ": " + e);
        } finally {
            reader.close();
        }
    }
}
