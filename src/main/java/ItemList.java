/*
 * Loads a short count and that many short values from the file at the given path, then serves them
 * through the inherited cursor: either the value at the cursor's current slot, or the value for a
 * grid cell mapped through lookupAt.
 */
import java.io.IOException;

public final class ItemList extends FrameCursor {
   public short count;
   private short[] values;

   final int resolve(int slot) {
      return ItemTable.getValue(this.values[slot], 0);
   }

   final int getTotal() {
      return this.count;
   }

   public ItemList(String path) throws IOException {
      DataReader reader;
      (reader = new DataReader()).open(path);
      try {
         this.count = reader.readShort();
         if(this.count > 0) {
            this.values = new short[this.count];

            for(int i = 0; i < this.count; ++i) {
               this.values[i] = reader.readShort();
            }
         }
      } finally {
         reader.close();
      }
      this.clearLookup();
   }

   public final void reset() {
      if(this.values != null) {
         this.values = null;
      }

      this.clearLookup();
   }

   public final int getCurrent() {
      return this.values[this.currentValue()];
   }

   public final int valueAtGrid(int column, int row) {
      int slot;
      // The cell index is column + row * perFrame, e.g. column 2, row 1, perFrame 4 gives 6; a
      // looked-up slot outside 0..count-1 yields -1.
      if((slot = this.lookupAt(column + row * this.perFrame)) >= 0 && slot < this.count) {
         return this.values[slot];
      } else {
         return -1;
      }
   }

   public final int getItem(int column, int row) {
      return this.valueAtGrid(column, row);
   }

   public final int getSelectedItem() {
      return this.getCurrent();
   }
}
