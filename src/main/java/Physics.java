/**
 * 移动碰撞: keeps a sprite's step for this paint out of walls, floors and ceilings.
 */
final class Physics {

    static boolean isBlocked(int x, int y, int mask) {
        return TileCollision.pointHits(x, y, mask);
    }

    /**
     * Shortens the step (the velocity paintQueue adds after processMove) until the body box stops
     * short of a wall on the side it moves to, of the ground below or of a ceiling above.
     */
    static void move(int layer, int index) {
        GameMap2 map = Game.sprites;
        int vx = map.getVelocityX(layer, index);
        int vy = map.getVelocityY(layer, index);
        int left = map.getBodyLeft(layer, index);
        int right = map.getBodyRight(layer, index);
        int top = map.getBodyTop(layer, index);
        int bottom = map.getBodyBottom(layer, index);
        while (vx < 0 && TileCollision.columnHits(left + vx, bottom, top, 8, 4)) {
            vx++;
        }
        while (vx > 0 && TileCollision.columnHits(right + vx, bottom, top, 8, 8)) {
            vx--;
        }
        while (vy > 0 && TileCollision.rowHits(bottom + vy, left + vx, right + vx, 8, 2)) {
            vy--;
        }
        while (vy < 0 && TileCollision.rowHits(top + vy, left + vx, right + vx, 8, 1)) {
            vy++;
        }
        map.setVelocity(layer, index, (byte) vx, (byte) vy);
    }
}
