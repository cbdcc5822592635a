import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Scripted events: the stage's script loads with the stage, its entries ("scr4", "bossend") show
 * their messages and wait for the confirm key while the enemies and the hero's keys wait, and
 * they set the right limit and let boss 48 act.
 */
public class ScriptTest extends GameDriver {
    private static final int FEET = 287;

    /** The stage-3 sign plays "scr4" once: its message holds enemies and keys until confirmed, then the limit holds the hero; the exit does not play it again. */
    @Test
    public void theStage3SignPlaysScr4OnceAndItsRightLimitStopsTheHero() throws Exception {
        toMenu();
        newGame();
        toStage(3);
        // Stage 3 loads script "s3" into channel 0, holding the entry "scr4".
        assertEquals("s3", field(channel(), "name"));
        assertTrue(Arrays.asList((String[]) field(channel(), "strings")).contains("scr4"));
        GameEngine events = GameEngine.sceneManager;
        int boss = slotOf(1, 46);

        press(RIGHT);
        waitFor("the sign's event", () -> events.cutsceneId != -1, 5000);
        // The sign's message is text 1 of the script.
        assertEquals(scriptText(1), text((TextBox) field(scene(), "message")));
        assertTrue(events.paused);
        assertFalse(Game.inputEnabled);
        int heroX = sprites().getX(2, 0), bossX = sprites().getX(1, boss);
        // While the message waits, these keys and the held RIGHT must move nothing and start
        // neither action 2 nor 12.
        tap(RIGHT_SOFT);
        tap(DOWN);
        waitFrames(10);
        release(RIGHT);
        assertEquals(heroX, sprites().getX(2, 0));
        assertEquals(bossX, sprites().getX(1, boss));
        assertNotEquals(2, sprites().getAction(2, 0));
        assertNotEquals(12, sprites().getAction(2, 0));
        // rightLimit is set only when the event ends, so it is still -1 while the message waits.
        assertEquals("the event still waits", -1, events.rightLimit);

        tap(LEFT_SOFT);
        waitFor("the event's end", () -> events.cutsceneId == -1 && events.rightLimit == 640 && !events.paused && Game.inputEnabled, 3000);
        waitFrames(10);
        assertEquals("the sign plays it only once", -1, events.cutsceneId);
        // With the event spent, UP at the sign shows its plain text, and the second UP closes it.
        tap(UP);
        waitFor("the sign's text", () -> text(GameEngine.shop.texts[55]).equals(text(GameEngine.hero.textBox)), 2000);
        tap(UP);

        // Walking right from x 600 must stop with the hero's right edge at the limit of 640.
        sprites().setPosition(2, 0, 600, FEET);
        press(RIGHT);
        waitFrames(15);
        release(RIGHT);
        assertTrue(sprites().getX(2, 0) > 600);
        assertTrue(sprites().getRight(2, 0) <= 640);

        // Every interaction object plays "scr4" on its first touch; the event itself runs once.
        sprites().setPosition(2, 0, sprites().getX(0, slotOf(0, 62)) - 20, FEET);
        waitFrames(10);
        assertEquals("the exit does not replay the event", -1, events.cutsceneId);
    }

    /** In stage 3 the boss's death plays "bossend": its message waits, then the right limit is lifted. */
    @Test
    public void theStage3BossDeathLiftsTheRightLimitOnceItsMessageIsRead() throws Exception {
        toMenu();
        newGame();
        toStage(3);
        GameEngine events = GameEngine.sceneManager;
        sprites().setPosition(2, 0, sprites().getX(0, slotOf(0, 54)), FEET);
        waitFor("the sign's event", () -> events.cutsceneId != -1, 5000);
        // FIRE confirms the message as well as the left soft key.
        tap(FIRE);
        waitFor("the right limit", () -> events.rightLimit == 640, 3000);

        strikeDownTheBoss();
        assertEquals(scriptText(0), text((TextBox) field(scene(), "message")));
        int heroX = sprites().getX(2, 0);
        // While the message waits, the hero's keys do nothing and the limit stays.
        hold(LEFT, 300);
        assertEquals(heroX, sprites().getX(2, 0));
        assertEquals(640, events.rightLimit);
        // monsterStats[9][1] stays 0 for a boss killed below stage 12.
        assertEquals("no boss kill counts below stage 12", 0, GameEngine.hero.monsterStats[9][1]);

        tap(LEFT_SOFT);
        waitFor("the limit lifted", () -> events.cutsceneId == -1 && events.rightLimit == -1, 3000);
    }

    /** When boss 46 falls before the sign is touched, the sign no longer shuts the way: the hero walks on and leaves by the exit. */
    @Test
    public void theStage3BossFallingBeforeTheSignLeavesTheWayToTheExitOpen() throws Exception {
        toMenu();
        newGame();
        toStage(3);
        GameEngine events = GameEngine.sceneManager;
        strikeDownTheBoss();
        tap(LEFT_SOFT);
        waitFor("the message read", () -> events.cutsceneId == -1, 3000);

        sprites().setPosition(2, 0, sprites().getX(0, slotOf(0, 54)), FEET);
        waitFrames(10);
        assertEquals("the sign's event is over", -1, events.cutsceneId);
        assertEquals(-1, events.rightLimit);
        int exit = slotOf(0, 62);
        sprites().setPosition(2, 0, 600, FEET);
        press(RIGHT);
        waitFor("the hero at the exit", () -> Hero.targetRow == exit, 5000);
        release(RIGHT);
        tap(UP);
        waitFor("stage 4", () -> GameMain.state == 3 && GameCanvas.level.getNumber() == 4, 20000);
    }

    /** In stage 11 the first boss's death opens the way for boss 48; the second death ends the stage. */
    @Test
    public void theStage11FirstBossDeathLetsBoss48ActAndTheSecondWinsTheStage() throws Exception {
        toMenu();
        newGame();
        toStage(11);
        assertEquals("s11", field(channel(), "name"));
        GameEngine events = GameEngine.sceneManager;
        int first = slotOf(1, 47), last = slotOf(1, 48);
        // the last round of the symbol event: hp 0 and the stunned action 8
        sprites().setProperty(1, first, 0, 0);
        sprites().setAction(1, first, (byte) 8);
        waitFor("bossend", () -> events.cutsceneId != -1, 12000);
        assertEquals(scriptText(1), text((TextBox) field(scene(), "message")));
        waitFrames(5);
        assertFalse(events.bossActive);
        // Property 5 of boss 48 stays 0 until the message is read, and rises once it acts.
        assertEquals("boss 48 waits", 0, sprites().getProperty(1, last, 5));

        tap(LEFT_SOFT);
        waitFor("boss 48 let in", () -> events.bossActive && events.cutsceneId == -1, 3000);
        waitFor("boss 48 to act", () -> sprites().getProperty(1, last, 5) > 0, 3000);

        // Hp 1, so one hit from 40 pixels to the left kills it.
        sprites().setProperty(1, last, 0, 1);
        sprites().setPosition(2, 0, sprites().getX(1, last) - 40, FEET);
        waitFrames(2);
        tap(FIRE);
        waitFor("the second bossend", () -> events.cutsceneId != -1, 5000);
        assertEquals(scriptText(0), text((TextBox) field(scene(), "message")));
        tap(FIRE);
        waitFor("the message read", () -> events.cutsceneId == -1, 3000);
    }

    /** Ending the game while a script keeps yielding releases the script runner, and its worker ends. */
    @Test
    public void aScriptThatKeepsYieldingDoesNotHoldUpTheGamesEnd() throws Exception {
        toMenu();
        newGame();
        // The worker is read before stop, which is what should end it.
        Thread worker = (Thread) field(scene().sound, "worker");
        setField(channel(), "data", new byte[] {5, 0x15, 5, 6, 0, 0, 0, 0}); // yield, then back to the start
        scene().sound.play("bossend");
        waitFrames(5);
        // An activeCount of 1 shows the script is still looping when the game ends.
        assertEquals("the script runs on", 1, ScriptRunner.activeCount);
        stop();
        worker.join(2000);
        assertFalse("the script's worker ended", worker.isAlive());
    }

    /** The runner goes idle after a script step that fails, and after the message track of an unloaded script is woken. */
    @Test
    public void theScriptRunnerGoesIdleAfterAFailedStepAndAfterWakingATrackOfAnUnloadedScript() throws Exception {
        toMenu();
        newGame();
        ScriptRunner runner = scene().sound;
        // The real script is kept so it can be put back after the short one.
        byte[] bossend = (byte[]) field(channel(), "data");
        setField(channel(), "data", new byte[] {5}); // a step cut short
        runner.play("bossend");
        waitFor("the failed voice stopped", () -> ScriptRunner.activeCount == 0, 2000);

        setField(channel(), "data", bossend);
        runner.play("bossend");
        waitFor("the message", () -> scene().cutsceneId != -1, 3000);
        // Unloads the script while its message waits; confirming then wakes the message track of a
        // script that is gone.
        runner.releaseChannel(0);
        tap(LEFT_SOFT);
        waitFor("the message read", () -> scene().cutsceneId == -1, 3000);
        waitFrames(2);
        assertEquals("no voice runs", 0, ScriptRunner.activeCount);
    }

    // ------------------------------------------------------------------ helpers

    /** Strikes stage 3's boss down from beside it, and waits for its "bossend" message. */
    private void strikeDownTheBoss() {
        int boss = slotOf(1, 46);
        // Hp 1, so a hit that gets through kills it; up to five tries, stopping once the boss
        // shows action 10.
        sprites().setProperty(1, boss, 0, 1);
        for (int i = 0; i < 5 && sprites().getAction(1, boss) != 10; i++) {
            sprites().setPosition(2, 0, sprites().getX(1, boss) - 30, FEET);
            tap(RIGHT_SOFT); // the stun strike staggers the boss, so the next hit is not blocked
            // Action 2 is the stun strike; FIRE before it ends would not strike.
            waitFor("the strike's end", () -> sprites().getAction(2, 0) != 2, 3000);
            tap(FIRE);
            waitFrames(8);
        }
        waitFor("bossend", () -> GameEngine.sceneManager.cutsceneId != -1, 5000);
    }

    /** The stage's script, loaded in the scene's script runner. */
    private Object channel() {
        // Channel 0 holds the stage's script.
        return ((Object[]) field(scene().sound, "channels"))[0];
    }

    private String scriptText(int index) {
        // Row index of shortTable is the script's text index.
        return text(((short[][]) field(channel(), "shortTable"))[index]);
    }
}
