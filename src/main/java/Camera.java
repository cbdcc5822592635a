/**
 * MoveHandler moves the view under this name.
 */
final class Camera extends Screen {

    /** Shakes the view for a few frames (a fall into a pit). */
    static void startEffect(int kind, int strength) {
        // Strength 2 gives 12 frames of shake.
        shakeTime = 6 * strength;
    }
}
