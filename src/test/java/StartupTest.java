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
        toMenu();
        // The two frames let the menu draw before its pixel is read.
        waitFrames(2);

        assertEquals(rgb(40, 40, 120), pixel(5, 160));
        assertTrue(MusicPlayer.isPlaying());
    }
}
