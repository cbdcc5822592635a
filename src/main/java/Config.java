/**
 * 游戏配置: mode 0 lets the first lethal hit only knock the hero back; any other mode spends a
 * continue, or offers them for sale when none are left.
 */
final class Config {
    /**
     * Starts at 1, so by default a lethal hit spends a continue.
     */
    static byte mode = 1;
}
