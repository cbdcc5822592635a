/**
 * 音效状态: 0 normal, 1 the special state of a level exit or an achievement tip.
 */
final class Sound {
    static byte state = 0;

    /**
     * Only stores the state; setState makes the same call.
     */
    static void play(byte newState) {
        state = newState;
    }

    static void setState(byte newState) {
        play(newState);
    }
}
