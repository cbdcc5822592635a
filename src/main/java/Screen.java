/**
 * 视口: bounds[axis] holds, for x (0) and y (1), the camera position, the view size, the world
 * size and the scroll offset drawing uses (the position plus any shake).
 */
class Screen {
    /**
     * Starts as a 240 by 320 view on a world of the same size.
     */
    static final int[][] bounds = { { 0, 240, 240, 0 }, { 0, 320, 320, 0 } };
    /** SpriteMap and Hero read the same view under these names. */
    static final int[][] regions = bounds;
    static final int[][] view = bounds;
    /** Frames of shake left. */
    static int shakeTime = 0;

    static int toScreenX(int worldX) {
        return worldX - bounds[0][3];
    }

    static int toScreenY(int worldY) {
        return worldY - bounds[1][3];
    }

    /** A new stage of size width by height, viewed from its left and top edge. */
    static void setWorld(int width, int height) {
        bounds[0][2] = width;
        bounds[1][2] = height;
        bounds[0][0] = 0;
        bounds[1][0] = 0;
        shakeTime = 0;
    }

    /**
     * Centres the view on world point x, y inside the world, then applies the shake.
     */
    static void follow(int x, int y) {
        for (int axis = 0; axis < 2; axis++) {
            // Centring, e.g. x 500 with view 240 gives 380; in a world 600 wide it is then clamped
            // to 360.
            int position = (axis == 0 ? x : y) - bounds[axis][1] / 2;
            if (position > bounds[axis][2] - bounds[axis][1]) {
                position = bounds[axis][2] - bounds[axis][1];
            }
            // Checked after the upper clamp, so a world smaller than the view pins the position to
            // 0.
            if (position < 0) {
                position = 0;
            }
            bounds[axis][0] = position;
            bounds[axis][3] = position;
        }
        if (shakeTime > 0) {
            // Only the y offset shakes, +2 when shakeTime is even and -2 when odd; bounds[1][0]
            // keeps the unshaken position.
            bounds[1][3] += (shakeTime % 2 == 0) ? 2 : -2;
            shakeTime--;
        }
    }

    /** Puts the view back on the hero at once after its respawn. */
    static void refresh(int width, int height) {
        // width and height are not read; the view follows the hero's current position.
        follow(Game.sprites.getX(Game.heroLayer, Game.heroIndex), Game.sprites.getY(Game.heroLayer, Game.heroIndex));
    }
}
