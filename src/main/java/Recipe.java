/**
 * 配方表: per recipe row, column 1 the item it makes, column 5 the number of materials, then the
 * (item, amount) pairs from column 6 (TableList's layout).
 */
final class Recipe {
    static TableList table;

    /**
     * Column numbers follow the row layout in the class comment, e.g. 5 gives the number of
     * materials.
     */
    static int getProperty(int recipe, int column) {
        return table.getValue(recipe, column);
    }

    static int getMaterial(int recipe, int material) {
        return table.getPairId(recipe, material);
    }

    static int getMaterialCount(int recipe, int material) {
        return table.getPairAmount(recipe, material);
    }
}
