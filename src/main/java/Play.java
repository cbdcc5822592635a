/**
 * Hero reaches the scene's HUD and app under this name.
 */
final class Play extends GameEngine {
}
