public final class MapHolder {
   public static ShortTable map;

   public static int getMapValue(int row, int col) {
      return map.get(row, col);
   }

   public static short[] getTileData(int row, int col) {
      ShortTable table = map;
      // The cell holds an index into values, and the row of shorts at that index is returned.
      return table.values[table.table[row][col]];
   }
}
