import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet as a phone would, answers the sound prompt with the left soft key (music on)
 * and checks that the main menu comes up with its navy background.
 */
public class StartupTest extends GameDriver {

    @Test
    public void leftSoftKeyOnTheSoundPromptOpensTheMainMenuWithMusicOn() throws Exception {
        start();
        waitFor("the sound prompt", () -> Globals.splash != null && Globals.splash.promptShown, 10000);

        tap(LEFT_SOFT);
        waitFor("the main menu", () -> GameMain.state == 2 && menu().stage == 5, 20000);
        waitFrames(2);

        assertEquals(rgb(40, 40, 120), pixel(5, 160));
        assertTrue(MusicPlayer.isPlaying());
    }
}
