/**
 * MoveHandler reaches the GameConfig globals under this name.
 */
final class Game extends GameConfig {
}
