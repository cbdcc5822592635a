/**
 * The shop screens reach the scene's objects under this name.
 */
final class SEPlay extends GameEngine {
}
