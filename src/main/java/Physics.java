/**
 * 移动碰撞: keeps a sprite's step for this paint out of walls, floors and ceilings.
 */
final class Physics {
    private static final int FALL = 6;

    static boolean isBlocked(int x, int y, int mask) {
        return TileCollision.pointHits(x, y, mask);
    }

    /**
     * Shortens the step (the velocity paintQueue adds after processMove) until the body box stops
     * at a wall on the side it moves to, or short of the ground below or a ceiling above. The
     * hero, when not rising and with no ground under either foot, falls FALL pixels a paint.
     */
    static void move(int layer, int index) {
        SpriteMap map = Game.sprites;
        int vx = map.getVelocityX(layer, index);
        int vy = map.getVelocityY(layer, index);
        int left = map.getBodyLeft(layer, index);
        int right = map.getBodyRight(layer, index);
        int top = map.getBodyTop(layer, index);
        int bottom = map.getBodyBottom(layer, index);
        // The probe row is one pixel below the body and inset one pixel at each side, so a wall
        // beside the feet does not count as ground.
        if (layer == Game.heroLayer && vy >= 0 && !TileCollision.rowHits(bottom + 1, left + 1, right - 1, 8, 2)) {
            vy = FALL;
        }
        // A step into a wall stops with the leading edge on the wall's first pixel, so the
        // platform's and the bosses' wall tests see the wall at their edge.
        while (vx < 0 && TileCollision.columnHits(left + vx + 1, bottom, top, 8, 4)) {
            vx++;
        }
        // Mirrors the left test at the right edge, using mask 8 instead of 4.
        while (vx > 0 && TileCollision.columnHits(right + vx - 1, bottom, top, 8, 8)) {
            vx--;
        }
        // Floors and ceilings are tested inside the edges, which may touch a wall. A body whose top
        // is already in the ground (a minion summoned below its summoner's feet) rises out of it.
        while (vy > 0 && TileCollision.rowHits(bottom + vy, left + vx + 1, right + vx - 1, 8, 2)) {
            // Each pass shortens the fall by one pixel until the row under the new bottom is
            // clear.
            vy--;
        }
        while (vy < 0 && !TileCollision.rowHits(top, left + vx + 1, right + vx - 1, 8, 1)
                && TileCollision.rowHits(top + vy, left + vx + 1, right + vx - 1, 8, 1)) {
            vy++;
        }
        // Velocities are stored as bytes, so they must stay within -128 to 127.
        map.setVelocity(layer, index, (byte) vx, (byte) vy);
    }
}
