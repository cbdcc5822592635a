/*
 * Loads rows of shorts from a resource through DataReader and reads single cells by row and
 * column.
 */
import java.io.IOException;

public final class ShortTable {
    String[] names;
    short[][] table;
    public short[][] values;

    public final void load(final String path) throws IOException {
        final DataReader reader = new DataReader();
        reader.open(path);
        try {
            final short count = reader.readVarShort();
            this.table = new short[count][];
            for (int i = 0; i < count; ++i) {
                // Each stored count is one more than its row's length, so 4 gives three values; a
                // count of 0 or 1 leaves the row null.
                final int n = reader.readVarShort() - 1;
                if (n > 0) {
                    this.table[i] = new short[n];
                    for (int j = 0; j < n; ++j) {
                        this.table[i][j] = reader.readVarShort();
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Throws on a null row or an index outside the row.
     */
    public final int get(final int row, final int column) {
        return this.table[row][column];
    }
}
