/**
 * 背包: up to CAPACITY entries of an item id and its amount (at most 99 each), shown four rows at
 * a time in one column, with a cursor and two quick slots that name an item to use in play.
 */
final class Inventory {
    static final int CAPACITY = 20;
    static final int MAX_AMOUNT = 99;
    private static final int ROWS = 4;
    /** Gold earned from coins and purchases. */
    static int gold = 0;

    /**
     * -1 marks an empty quick slot; removeAmount puts it back when the item runs out.
     */
    int[] quickSlots = { -1, -1 };
    /** Entries in use. */
    int itemCount = 0;
    int columns = 1;
    /** The selected entry. */
    int cursorIndex = 0;
    /** The first entry shown. */
    private int scroll = 0;
    private int[] ids = new int[CAPACITY];
    private int[] amounts = new int[CAPACITY];

    static void addGold(int amount) {
        gold += amount;
    }

    /** Adds n of item id, to its entry or a new one; what does not fit is dropped. */
    void addItem(int id, int n) {
        int entry = find(id);
        if (entry == -1) {
            if (itemCount == CAPACITY) {
                return;
            }
            entry = itemCount++;
            ids[entry] = id;
            amounts[entry] = 0;
        }
        // Clamps at 99: 95 held plus 10 gives 99, and the extra 6 are lost.
        amounts[entry] = Math.min(MAX_AMOUNT, amounts[entry] + n);
    }

    /** How many of n more units of item id the bag has room for. */
    int getCount(int id, int n) {
        int entry = find(id);
        if (entry == -1) {
            return itemCount < CAPACITY ? n : 0;
        }
        // With 90 held, asking for 20 returns 9.
        return Math.min(n, MAX_AMOUNT - amounts[entry]);
    }

    int countOf(int id) {
        int entry = find(id);
        return entry == -1 ? 0 : amounts[entry];
    }

    /** Takes n of item id out; an entry that reaches 0 is removed, and so is its quick slot. */
    void removeAmount(int id, int n) {
        int entry = find(id);
        if (entry == -1) {
            return;
        }
        // Taking more than is held also removes the entry.
        amounts[entry] -= n;
        if (amounts[entry] > 0) {
            return;
        }
        // Shifting down keeps the entries in order with no gaps.
        for (int i = entry; i < itemCount - 1; i++) {
            ids[i] = ids[i + 1];
            amounts[i] = amounts[i + 1];
        }
        itemCount--;
        for (int slot = 0; slot < quickSlots.length; slot++) {
            if (quickSlots[slot] == id) {
                quickSlots[slot] = -1;
            }
        }
        // Re-clamps cursor and scroll after the bag has shrunk.
        moveCursor(0);
    }

    private int find(int id) {
        for (int i = 0; i < itemCount; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** The item shown at row `row` (column `col`), or -1. */
    int getItem(int col, int row) {
        int entry = scroll + row * columns + col;
        return entry < itemCount ? ids[entry] : -1;
    }

    /** The amount shown at row `row` (column `col`). */
    int getAmount(int row, int col) {
        // Arguments are row then column, the reverse of getItem.
        int entry = scroll + row * columns + col;
        return entry < itemCount ? amounts[entry] : 0;
    }

    /** The selected item, or -1 when the bag is empty. */
    int getSelectedItem() {
        return cursorIndex < itemCount ? ids[cursorIndex] : -1;
    }

    int getSelectedRow() {
        return (cursorIndex - scroll) / columns;
    }

    int getScrollRow() {
        return cursorIndex;
    }

    /** How many of the item in quick slot `slot` the bag holds. */
    int getSlotCount(int slot) {
        return countOf(quickSlots[slot]);
    }

    /** Moves the cursor by delta entries within the bag, scrolling to keep it in view. */
    void moveCursor(int delta) {
        // An empty bag gives min(-1, ...), which max raises to 0, so the cursor rests at 0 with
        // nothing selected.
        cursorIndex = Math.max(0, Math.min(itemCount - 1, cursorIndex + delta));
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
        if (cursorIndex < scroll) {
            scroll = cursorIndex;
        } else if (cursorIndex >= scroll + ROWS * columns) {
            // With four rows shown, a cursor of 6 gives scroll 3, showing entries 3 to 6.
            scroll = cursorIndex - ROWS * columns + 1;
        }
        // Stops blank rows at the bottom: with 6 entries, scroll is at most 2.
        if (scroll > Math.max(0, itemCount - ROWS * columns)) {
            scroll = Math.max(0, itemCount - ROWS * columns);
        }
    }

    /** Saves the bag with the game ("djbag"): gold, the quick slots, then each entry's id and amount. */
    void save() {
        // 4 bytes of gold, 2 quick slots, 1 count and 2 bytes per entry: 47 bytes.
        SaveFile.open("djbag", 7 + 2 * CAPACITY);
        SaveFile.writeInt(gold);
        // Each value is written as one byte, so ids and quick-slot values must fit in a byte.
        SaveFile.writeByte(quickSlots[0]);
        SaveFile.writeByte(quickSlots[1]);
        SaveFile.writeByte(itemCount);
        for (int i = 0; i < itemCount; i++) {
            SaveFile.writeByte(ids[i]);
            SaveFile.writeByte(amounts[i]);
        }
        SaveFile.close();
    }

    /** Reads the bag back in the order save() writes it; nothing changes when there is none. */
    void load() {
        if (!SaveFile.open("djbag")) {
            return;
        }
        gold = SaveFile.readInt();
        quickSlots[0] = SaveFile.readByte();
        quickSlots[1] = SaveFile.readByte();
        // The stored count must not exceed CAPACITY, or the loop runs past the arrays.
        itemCount = SaveFile.readByte();
        for (int i = 0; i < itemCount; i++) {
            ids[i] = SaveFile.readByte();
            amounts[i] = SaveFile.readByte();
        }
        SaveFile.close();
    }
}
