/*
 * Loads a ShortTable from a path and reads its rows as records of short values. Column 5 of a row
 * holds a pair count, and pairs of id and amount follow from column 6; fitsInto checks that an
 * Inventory holds every amount, and applyTo removes them. Tile lookups go through the inherited
 * lookupAt, and clear drops the table.
 */
import java.io.IOException;

public final class TableList extends FrameCursor
 {
   private ShortTable data = new ShortTable();
 
   public TableList(String path)
     throws IOException
   {
     this.data.load(path);
     clearLookup();
   }
 
   /**
    * Nulls every row and then the table itself; afterwards data is null, so the accessors that
    * read it throw.
    */
   public final void clear()
   {
     if (this.data != null)
     {
       ShortTable source;
       if ((source = this.data).names != null)
       {
         for (int i = 0; i < source.names.length; ++i)
           if (source.names[i] != null)
           {
             source.names[i] = null;
           }
 
         source.names = null;
       }
       if (source.values != null)
       {
         for (int i = 0; i < source.values.length; ++i)
           if (source.values[i] != null)
           {
             source.values[i] = null;
           }
 
         source.values = null;
       }
       if (source.table != null)
       {
         for (int i = 0; i < source.table.length; ++i)
           if (source.table[i] != null)
           {
             source.table[i] = null;
           }
 
         source.table = null;
       }
       this.data = null;
     }
     clearLookup();
   }
 
   final int resolve(int index)
   {
     return this.data.get(index, 0);
   }
 
   final int getTotal()
   {
     return this.data.table.length;
   }
   public final int getValue(int index, int position)
   {
     return this.data.get(index, position);
   }
   public final int getPairId(int index, int position)
   {
     // Pair p sits at columns 6+2p and 7+2p; pair 2 uses columns 10 and 11.
     return this.data.get(index, 6 + (position << 1));
   }
 
   public final int getPairAmount(int index, int position)
   {
     return this.data.get(index, 6 + (position << 1) + 1);
   }
 
   public final int getSelectedEntry()
   {
     return currentValue();
   }
 
   public final int getTileAt(int index, int position)
   {
     // With perFrame 4, index 3 and position 2 look up entry 11.
     return lookupAt(index + position * perFrame);
   }
 
   /**
    * Returns true when the row has no pairs.
    */
   public final boolean fitsInto(Inventory slot, int index, int offset)
   {
     for (int i = 0; i < getValue(index, 5); ++i)
     {
       if (getPairAmount(index, i) > slot.countOf(getPairId(index, i)))
       {
         return false;
       }
     }
     return true;
   }
 
   /**
    * Removes each amount without checking counts; fitsInto is the matching check.
    */
   public final void applyTo(Inventory slot, int index, int offset)
   {
     for (int i = 0; i < getValue(index, 5); ++i)
     {
       slot.removeAmount(getPairId(index, i), getPairAmount(index, i));
     }
   }
 
   public final int getTotalCount()
   {
     return this.data.table.length;
   }
 

   public final int getIndex(int index, int position)
   {
     return getTileAt(index, position);
   }
 
   public final int getEntry(int index, int position)
   {
     return getValue(index, position);
   }
 
   public final int getCount()
   {
     return getTotalCount();
   }
}
