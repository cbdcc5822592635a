/**
 * Reads item data from the shared `items` table, which must be set first; `getText` uses a cell's
 * value as an index into the table's values.
 */
public final class ItemTable {
   public static ShortTable items;

   public static int getValue(int row, int col) {
      return items.get(row, col);
   }

   public static short[] getText(int row, int col) {
      ShortTable table = items;
      return table.values[table.table[row][col]];
   }
}
