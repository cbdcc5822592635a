import javax.microedition.media.Player;

/**
 * 音乐开关与播放请求: GameMain.playMusic starts players[i] once flags[i * 3] asks for it.
 */
final class MusicPlayer {
    static Player[] players;
    /** Three bytes per player: start request, loop count, unused. */
    static byte[] flags;
    /** Two bytes per player: enabled, level. */
    static byte[] volumes;
    /** The music setting chosen on the sound prompt or in the music menu. */
    private static boolean musicOn = false;

    static int getValue(int player, int field) {
        // Player 2, field 1 reads flags[7].
        return flags[player * 3 + field];
    }

    static boolean isPlaying() {
        // Reports the setting, not whether any player is running.
        return musicOn;
    }

    static void setEnabled(boolean on) {
        musicOn = on;
    }
}
