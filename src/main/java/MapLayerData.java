/**
 * SpriteMap sizes the AI cells here alongside its own per-sprite arrays.
 */
final class MapLayerData {

    static void allocateRows(int layers) {
        // Replaces every layer; each row stays null until allocateCells sizes it.
        GameMap.cells = new GameMap.Cell[layers][];
    }

    static void allocateCells(int layer, int size) {
        GameMap.cells[layer] = new GameMap.Cell[size];
    }

    static void clear() {
        GameMap.cells = null;
    }
}
