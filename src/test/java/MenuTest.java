/*
 * These tests drive the game from its main menu with key taps through the inherited driver, then
 * check the menu's fields: the cursor in keyUpCtrl, the screen number in stage, and the footer
 * buffer's text and paging. They also check music, dialog mode and pause state. The stage values
 * seen here are 5 for the menu, 7 help, 6 music, 8 about, 11 exit, 12 story, 17 overwrite question
 * and 18 no-save notice. Helpers move the cursor to an item and fire it, wait for the MIDlet to
 * quit, and read the footer text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's items, driven by keys: the seven items with wrap-around, help, music, about,
 * exit, more games, new game, continue, and the pause screen.
 */
public class MenuTest extends GameDriver {

    /** Moves the menu cursor to `item` with the right key and chooses it with fire. */
    private void choose(int item) {
        // Stepping only RIGHT relies on the cursor wrapping, so every item from 0 to 6 is reached;
        // a value outside that range never matches and the loop does not end.
        while (menu().keyUpCtrl != item) {
            tap(RIGHT);
        }
        tap(FIRE);
    }

    /** Presses and releases a key that makes the MIDlet quit, which ends painting. */
    private void quitWith(int key) {
        press(key);
        release(key);
        // Polls until the emulator holds no context for the MIDlet, which these tests treat as the
        // MIDlet having quit.
        waitFor("the MIDlet to quit", () -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
    }

    private String text() {
        // Builds a String from the footer buffer so it can be compared with entries of the menu's
        // strings table.
        return new String(menu().footerBuffer.text);
    }

    @Test
    public void rightSoftKeyOnTheSoundPromptTurnsTheMusicOff() throws Exception {
        start();
        waitFor("the sound prompt", () -> Globals.splash != null && Globals.splash.promptShown, 10000);
        // Answering the sound prompt with the right soft key, then waiting for game state 2 with
        // menu stage 5, proves the menu was reached with music off.
        tap(RIGHT_SOFT);
        waitFor("the main menu", () -> GameMain.state == 2 && menu().stage == 5, 20000);
        assertFalse(MusicPlayer.isPlaying());
    }

    @Test
    public void leftAndRightWalkTheSevenItemsRoundInBothDirections() throws Exception {
        toMenu();
        // The cursor starts on item 0, so one LEFT wraps it to 6.
        tap(LEFT);
        assertEquals(6, menu().keyUpCtrl);
        // Seven RIGHT taps are one full turn, which brings the cursor back to 6; the next RIGHT
        // wraps 6 to 0.
        for (int i = 0; i < 7; i++) {
            tap(RIGHT);
        }
        assertEquals(6, menu().keyUpCtrl);
        tap(RIGHT);
        assertEquals(0, menu().keyUpCtrl);
    }

    @Test
    public void helpShowsTheHelpTextPagedAndTheRightSoftKeyGoesBack() throws Exception {
        toMenu();
        // Help is item 3 and opens stage 7 with strings[0] as its text.
        choose(3);
        assertEquals(7, menu().stage);
        assertEquals(menu().strings[0], text());
        int pages = menu().footerBuffer.lineCount;
        // Paging needs at least two pages; with one page the RIGHT and LEFT checks below would
        // prove nothing.
        assertTrue("the help text needs more than one page", pages > 1);
        tap(RIGHT);
        // The page counter starts at 1, so one RIGHT gives 2 and LEFT returns to 1.
        assertEquals(2, menu().footerBuffer.currentLine);
        tap(LEFT);
        assertEquals(1, menu().footerBuffer.currentLine);
        tap(RIGHT_SOFT);
        assertEquals(5, menu().stage);
    }

    /** Paged text counts the letter after a closing outline tag, and a page that starts at a word after a space starts at its first letter. */
    @Test
    public void pagedTextKeepsTheLetterAfterAnOutlineTagAndThePagesFirstLetter() throws Exception {
        // The game is brought to the menu before any TextWrapper is built here.
        toMenu();
        assertEquals(width("ab cd"), width("#s12ab#scd"));
        TextWrapper pages = new TextWrapper();
        String text = "aa bb cc dd";
        // The width allows the word "aa" plus 2 pixels, so only one word fits on a line, and the
        // height allows two lines per page. Page 1 then holds "aa" and "bb", and page 2 must begin
        // at "cc", offset 6. savedStates[0][0] is read by reflection as the start of page 2.
        pages.setText(text, TextWrapper.font.stringWidth("aa") + 2, 2 * TextWrapper.lineHeight, true, 0);
        assertEquals("page 2 starts at cc", text.indexOf("cc"), ((int[][]) field(pages, "savedStates"))[0][0]);
    }

    /** The width one line of text takes. */
    private static int width(String text) {
        TextWrapper line = new TextWrapper();
        // WIDTH and HEIGHT let the whole string fit on one line.
        line.setText(text, WIDTH, HEIGHT, false, 0);
        // lineWidth is read only after a render pass, which is given no Graphics.
        line.render(null, 0, 0);
        return line.lineWidth;
    }

    @Test
    public void theMusicItemTogglesTheMusicWithTheLeftSoftKey() throws Exception {
        toMenu();
        choose(4);
        assertEquals(6, menu().stage);
        // Music is item 4, stage 6. The left soft key toggles playback each time, and leaving with
        // the right soft key keeps the last setting.
        tap(LEFT_SOFT);
        assertFalse(MusicPlayer.isPlaying());
        tap(LEFT_SOFT);
        assertTrue(MusicPlayer.isPlaying());
        tap(RIGHT_SOFT);
        assertEquals(5, menu().stage);
        assertTrue(MusicPlayer.isPlaying());
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        toMenu();
        choose(5);
        assertEquals(8, menu().stage);
        assertTrue(text().contains("v1.0.0"));
        tap(RIGHT_SOFT);
        assertEquals(5, menu().stage);
    }

    @Test
    public void exitAsksFirstAndQuitsOnlyThroughItsPages() throws Exception {
        toMenu();
        choose(6);
        // Exit is item 6 and opens stage 11 with the dialog in mode 0. The left soft key answers
        // no.
        assertEquals(11, menu().stage);
        assertEquals(0, DialogRenderer.mode);
        tap(LEFT_SOFT);
        assertEquals("no goes back to the menu", 5, menu().stage);

        // FIRE chooses exit again because the cursor is still on item 6 after going back.
        tap(FIRE);
        tap(RIGHT_SOFT);
        assertEquals("yes turns to the more-games page", 1, DialogRenderer.mode);
        quitWith(RIGHT_SOFT);
    }

    @Test
    public void moreGamesVisitsTheChannelAndQuits() throws Exception {
        toMenu();
        // More games is item 2. choose() is not used, because FIRE on this item quits and quitWith
        // has to wait for that.
        while (menu().keyUpCtrl != 2) {
            tap(RIGHT);
        }
        quitWith(FIRE);
    }

    @Test
    public void newGameShowsTheStoryOrFirstAsksToOverwriteASave() throws Exception {
        toMenu();
        choose(0);
        assertEquals(12, menu().stage);
        assertEquals(menu().strings[13], text());
        // With no save, New Game goes straight to the story (stage 12, strings[13]) and does not
        // mark the hero to load from a save.
        assertFalse(Hero.loadFromSave);

        stop();
        // With the game stopped, a 285-byte record is written to the "djsave" store, so the next
        // run finds a save.
        RecordStore save = RecordStore.openRecordStore("djsave", true);
        save.addRecord(new byte[285], 0, 285);
        save.closeRecordStore();
        toMenu();
        choose(0);
        // With the save present, New Game first asks in stage 17 with strings[16], and FIRE
        // confirms on to the story.
        assertEquals(17, menu().stage);
        assertEquals(menu().strings[16], text());
        tap(FIRE);
        assertEquals("confirming goes on to the story", 12, menu().stage);
    }

    @Test
    public void continueWithNoSaveShowsTheNotice() throws Exception {
        toMenu();
        choose(1);
        // Continue is item 1. Without a save it shows stage 18 with strings[15] and builds no
        // scene.
        assertEquals(18, menu().stage);
        assertEquals(menu().strings[15], text());
        assertNull(scene());
    }

    @Test
    public void hidingTheAppPausesItAndFiveResumes() throws Exception {
        toMenu();
        // Hiding the canvas sets game state 0 and the paused flag.
        canvas.hideNotify();
        assertEquals(0, GameMain.state);
        assertTrue(game().paused);
        // Two frames are waited so the pause screen is painted before the pixel is sampled.
        waitFrames(2);
        assertEquals("the pause screen is black", rgb(0, 0, 0), pixel(5, 5));
        canvas.showNotify();
        // After showNotify, RIGHT must leave the game paused; only '5' moves it back to state 2.
        tap(RIGHT);
        assertEquals("only 5 or the centre key resumes", 0, GameMain.state);
        tap('5');
        assertEquals(2, GameMain.state);
        assertFalse(game().paused);
    }
}
