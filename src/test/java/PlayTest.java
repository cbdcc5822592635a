/*
 * Plays stage 1 and stage 22 from the keys and reads the results back from sprite positions and
 * actions, hero fields, screen pixels and the purchase record store. Every test starts from the
 * menu with a new game. It then walks the hero to the case or places sprites directly to set it
 * up. The game keeps running while a test waits, so checks poll with waitFor and a timeout, or
 * count frames, rather than expecting a key to act at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing a stage: entering play, walking, riding the platform and the raft, the attack combo,
 * the pits, the stage exit and the hero's death, driven by keys in stages 1 and 22.
 * (The stage music is not checked: MicroEmulator cannot open a MIDI player without a sound card,
 * and the player it makes keeps nothing that names the file asked for.)
 */
public class PlayTest extends GameDriver {
    /**
     * FEET is the hero's y when standing on stage 1's ground, as the first test asserts; SKY and
     * BAR are the colours expected from pixel reads of the background and the HUD bars.
     */
    private static final int FEET = 287, SKY = rgb(96, 128, 192), BAR = rgb(230, 140, 40);

    private static int heroX() {
        return sprites().getX(2, 0);
    }

    private static int heroY() {
        return sprites().getY(2, 0);
    }

    private static int heroAction() {
        return sprites().getAction(2, 0);
    }

    /** Takes the platform of the first gap to the gap's far side, as it is after a ride. */
    private static void platformAway() {
        // Moving the platform to x 400 leaves the gap before it without one, so a hero walking
        // right from about x 290 falls in; both pit tests rely on this.
        sprites().setPosition(1, slotOf(1, 21), 400, FEET + 8);
    }

    @Test
    public void newGameStandsTheHeroOnTheGroundOfStageOneUnderTheHud() throws Exception {
        toMenu();
        newGame();

        assertEquals(1, GameCanvas.level.getNumber());
        assertEquals(FEET, heroY());
        assertEquals(0, heroAction());
        assertEquals(100, GameEngine.hero.hp);
        // Samples row 18 every 4 px: x runs 16 to 96, so the HP bar is checked over 16..96 and the
        // MP bar over 142..222.
        for (int x = 16; x < 100; x += 4) {
            assertEquals("HP bar at x " + x, BAR, pixel(x, 18));
            assertEquals("MP bar at x " + (x + 126), BAR, pixel(x + 126, 18));
        }
        assertEquals("between the bars", SKY, pixel(120, 18));
        assertEquals("the sky", SKY, pixel(120, 100));
    }

    @Test
    public void theHeroWalksIsStoppedByTheBlockAndRidesThePlatformAcrossTheFirstGap() throws Exception {
        toMenu();
        newGame();

        press(LEFT);
        // Walking is action 1; with LEFT still held, an x unchanged over five more frames shows
        // the block stopped the hero, not a released key.
        waitFor("the hero at the block", () -> heroX() < 60 && heroAction() == 1, 5000);
        int stopped = heroX();
        waitFrames(5);
        assertEquals("walking left into the block", stopped, heroX());
        assertTrue("stopped at x " + stopped + ", against the block (x 16..47)", stopped >= 56);
        release(LEFT);

        press(RIGHT);
        waitFor("the hero at x 200", () -> heroX() >= 200, 10000);
        // Screen.bounds[0][3] is read as the camera's x; after scrolling it must be positive, with
        // the hero less than 140 px into the view.
        int camera = Screen.bounds[0][3];
        assertTrue("the camera " + camera + " follows the hero at " + heroX(), camera > 0 && heroX() - camera < 140);

        int platform = slotOf(1, 21);
        waitFor("the hero on the platform", () -> GameEngine.hero.ridingIndex == platform, 10000);
        release(RIGHT);
        // Two frames let the release settle, so the x change over the next three frames comes from
        // the platform alone and must equal the platform's own change.
        waitFrames(2);
        int x = heroX(), platformX = sprites().getX(1, platform);
        waitFrames(3);
        assertEquals("still riding", platform, GameEngine.hero.ridingIndex);
        assertTrue("the platform moves", sprites().getX(1, platform) != platformX);
        assertEquals("the hero moves with the platform", sprites().getX(1, platform) - platformX, heroX() - x);

        press(RIGHT);
        waitFor("the hero on the far side", () -> heroX() > 420 && GameEngine.hero.ridingIndex == -1, 5000);
        release(RIGHT);
        assertEquals(FEET, heroY());
        assertEquals("no fall into the pit", 100, GameEngine.hero.hp);
    }

    @Test
    public void upJumpsTheHeroOffTheRaftOntoTheGroundBeyondTheSecondGap() throws Exception {
        toMenu();
        newGame();
        int raft = slotOf(0, 11);
        // Places the hero 12 px into the raft and 30 px above the ground, so it drops onto the
        // raft instead of walking there.
        sprites().setPosition(2, 0, sprites().getX(0, raft) + 12, FEET - 30); // dropped onto the raft

        waitFor("the hero on the raft", () -> GameEngine.hero.ridingIndex == raft, 3000);
        waitFor("the raft at the far end", () -> sprites().getX(0, raft) >= 672, 8000);
        assertEquals("carried by the raft", raft, GameEngine.hero.ridingIndex);
        press(UP);
        waitFor("the jump", () -> heroAction() == 6, 2000);
        release(UP);
        assertEquals(-1, GameEngine.hero.ridingIndex);

        waitFor("the landing", () -> heroAction() == 0 && heroY() == FEET, 3000);
        assertTrue("landed beyond the pit (x 576..671) at " + heroX(), heroX() > 672);
        assertFalse(GameEngine.hero.blinking);
        assertEquals(100, GameEngine.hero.hp);
    }

    @Test
    public void fireAttacksAndFireAgainDuringTheHitChainsTheNextHit() throws Exception {
        toMenu();
        newGame();

        press(FIRE);
        waitFor("hit 13", () -> heroAction() == 13, 2000);
        release(FIRE);
        boolean chained = false;
        // Polls every 5 ms until the hero is back at action 0, noting whether the follow-up hit 14
        // ever showed while FIRE was held only once.
        while (heroAction() != 0) {
            chained |= heroAction() == 14;
            Thread.sleep(5);
        }
        assertFalse("one press is one hit", chained);

        tap(FIRE);
        waitFor("hit 13", () -> heroAction() == 13, 2000);
        tap(FIRE);
        waitFor("the chained hit 14", () -> heroAction() == 14, 2000);
    }

    @Test
    public void fallingIntoThePitCostsFiveHpAndPutsTheHeroBackAtTheLastSafePoint() throws Exception {
        toMenu();
        newGame();
        platformAway();
        sprites().setPosition(2, 0, 290, FEET);
        waitFrames(2);

        press(RIGHT);
        // Blinking marks the fall; one frame later hp is 100 - 5 = 95, and the recorded safe point
        // lies between the start at 290 and the pit.
        waitFor("the fall into the pit", () -> GameEngine.hero.blinking, 5000);
        release(RIGHT);
        waitFrames(1);
        assertEquals(95, GameEngine.hero.hp);
        int safeX = GameEngine.hero.safeX;
        assertTrue("the safe point " + safeX + " is left of the pit", safeX >= 290 && safeX < 320);
        assertEquals(FEET, GameEngine.hero.safeY);

        waitFor("the hero back at the safe point", () -> heroX() == safeX && heroY() == FEET, 3000);
        waitFor("the end of the blink", () -> !GameEngine.hero.blinking, 4000);
        assertEquals(safeX, heroX());
        assertEquals(0, heroAction());
        // Still 95 after the blink ends shows the fall was charged once, not on every frame the
        // hero spent in the pit.
        assertEquals("one fall, one loss", 95, GameEngine.hero.hp);
    }

    @Test
    public void upAtTheExitTakesTheHeroToTheStageItNames() throws Exception {
        toMenu();
        newGame();
        int exit = slotOf(0, 62);
        sprites().setPosition(2, 0, sprites().getX(0, exit) - 40, FEET);

        press(RIGHT);
        waitFor("the hero at the exit", () -> Hero.targetRow == exit, 5000);
        release(RIGHT);
        waitFrames(5);
        assertEquals("touching alone does not leave", 1, GameCanvas.level.getNumber());
        assertEquals(3, GameMain.state);

        tap(UP);
        // State 1 is the stage transition and state 3 is play; the new stage starts the hero at x
        // 40 on the ground.
        waitFor("the transition", () -> GameMain.state == 1, 3000);
        waitFor("stage 3", () -> GameMain.state == 3 && GameCanvas.level.getNumber() == 3, 20000);
        waitFrames(2);
        assertEquals(40, heroX());
        assertEquals(FEET, heroY());
    }

    @Test
    public void aLethalHitWithNoContinuesOffersThemAndDecliningReturnsToTheMenu() throws Exception {
        toMenu();
        newGame();
        toStage(22);
        assertEquals("no continues", 0, GameEngine.shop.saveLevel);
        GameEngine.hero.hp = 3;
        // Dropping the hero over the pit with only 3 hp makes the fall lethal.
        sprites().setPosition(2, 0, 1416, FEET); // over the pit (x 1392..1439)

        waitFor("the purchase screen and its offer",
                () -> GameMain.state == 4 && GameEngine.shop.smsMessage.text != null, 5000);
        assertEquals(2, GameEngine.screenMode);
        assertEquals("the offer is SMS item 6", 6, field(GameEngine.shop, "pendingAction"));
        String offer = new String(GameEngine.shop.smsMessage.text);
        assertTrue(offer, offer.contains(game().mSms.itemNames[6]));

        tap(RIGHT_SOFT);
        waitFor("the main menu", () -> GameMain.state == 2 && menu() != null, 20000);
    }

    @Test
    public void aLethalHitOnlyRefillsHpBelowStage12AndSpendsAContinueFromIt() throws Exception {
        toMenu();
        newGame();
        platformAway();
        GameEngine.hero.hp = 3;
        sprites().setPosition(2, 0, 340, FEET);
        // In stage 1 the lethal fall refills hp to maxHp and play goes on; stage 22, with two
        // continues stored, then shows the other branch.
        waitFor("the fall in stage 1", () -> GameEngine.hero.blinking, 5000);
        waitFrames(1);
        assertEquals(GameEngine.hero.maxHp, GameEngine.hero.hp);
        assertEquals(3, GameMain.state);
        waitFor("the end of the blink", () -> !GameEngine.hero.blinking, 4000);

        toStage(22);
        GameEngine.shop.saveLevel = 2;
        GameEngine.hero.hp = 3;
        sprites().setPosition(2, 0, 1416, FEET);
        waitFor("the fall in stage 22", () -> GameEngine.hero.blinking, 5000);
        waitFrames(3);
        assertEquals(3, GameMain.state);
        assertEquals(GameEngine.hero.maxHp, GameEngine.hero.hp);
        assertEquals("one continue spent", 1, GameEngine.shop.saveLevel);
        // Opened with false, so the store must already exist; byte 1 of record 1 is read as the
        // continue count written after spending one.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("djsmssave", false);
        assertEquals("and saved", 1, store.getRecord(1)[1]);
        store.closeRecordStore();
    }
}
