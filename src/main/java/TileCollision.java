/**
 * 碰撞地图: the stage as a grid of 16-pixel tiles, each holding a code (0 air, 1 ground, 2 solid
 * block, 5 pit). The static tests look up the collision flags of a code: 1 ceiling, 2 ground under
 * foot, 4 wall on the left, 8 wall on the right, 16 floor ahead, 32 landing, 64 and 128 obstacle.
 */
final class TileCollision {
    /**
     * Indexed by tile code: codes 1 and 2 have every flag bit set, while codes 0, 3, 4 and 5 have
     * none.
     */
    private static final int[] FLAGS = { 0, 255, 255, 0, 0, 0 };
    private byte[] codes;
    private int columns;
    private int rows;

    TileCollision(int columns, int rows, byte[] codes) {
        this.columns = columns;
        this.rows = rows;
        this.codes = codes;
    }

    /** The code of the tile under world point x, y; beyond the left, right or bottom edge it is solid. */
    int get(int x, int y) {
        // Points above the top edge are air (0); only the left, right and bottom edges count as
        // solid.
        if (y < 0) {
            return 0;
        }
        // columns << 4 is the width in pixels; 20 columns give 320.
        if (x < 0 || x >= columns << 4 || y >= rows << 4) {
            return 2;
        }
        // For example, point (37, 20) on a 20-column map is row 1, column 2, so index 22.
        return codes[(y >> 4) * columns + (x >> 4)];
    }

    int getTile(int x, int y) {
        return get(x, y);
    }

    static boolean pointHits(int x, int y, int mask) {
        // Reads the static GameConfig.blockMap, not any one instance.
        return (FLAGS[GameConfig.blockMap.get(x, y)] & mask) != 0;
    }

    /** True when a point from x1 to x2 at height y, every `step` pixels, hits. */
    static boolean rowHits(int y, int x1, int x2, int step, int mask) {
        // step must be positive. If x1 >= x2, only x2 is tested.
        for (int x = x1; x < x2; x += step) {
            if (pointHits(x, y, mask)) {
                return true;
            }
        }
        // The end x2 is always tested even when the steps miss it; x1 0, x2 10, step 4 tests 0, 4,
        // 8 and 10.
        return pointHits(x2, y, mask);
    }

    /** True when a point from y1 to y2 at x, every `step` pixels, hits; either end may be the top. */
    static boolean columnHits(int x, int y1, int y2, int step, int mask) {
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);
        // Walks from the bottom upwards. The top is always tested, and when top equals bottom it
        // is the only point tested.
        for (int y = bottom; y > top; y -= step) {
            if (pointHits(x, y, mask)) {
                return true;
            }
        }
        return pointHits(x, top, mask);
    }
}
