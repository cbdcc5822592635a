/**
 * MoveHandler and Hero reach the scene's objects under this name.
 */
final class World extends GameEngine {
}
