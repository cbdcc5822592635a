/**
 * 全局对象: the splash shown while the game thread starts.
 */
final class Globals {
    /**
     * A single shared instance held in a static field.
     */
    static DialogRenderer splash;
}
