import java.util.Random;

/**
 * 数学工具
 */
final class MathUtil {
    private static Random random = new Random();

    /** True when point (px, py) lies inside the rectangle x, y, w, h. */
    static boolean overlaps(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are exclusive.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** A random value from lo up to, but not including, hi; lo when the range is empty. */
    static int randomInRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The remainder lies strictly between -(hi - lo) and hi - lo, so abs gives 0 to hi - lo -
        // 1: lo 3 and hi 7 give 3 to 6.
        return lo + Math.abs(random.nextInt() % (hi - lo));
    }

    static boolean withinRange(int value, int lo, int hi) {
        return lo <= value && value <= hi;
    }
}
