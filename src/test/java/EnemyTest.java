import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Enemies and fights: the enemies' AI, hits, deaths and drops, capture and the ally, the special
 * at its four levels, and bosses 46, 47 (its symbol event) and 48 with their HP bar.
 */
public class EnemyTest extends GameDriver {
    /**
     * FEET is the y at which the tests place the hero and enemies. RED is the bar colour in
     * pixel()'s 0xRRGGBB form.
     */
    private static final int FEET = 287, RED = 0xFF0000;

    /** A stun wakes the enemies: one keeps to its band, notices a hero in reach, closes in and strikes (8 for 65). */
    @Test
    public void aWokenEnemyNoticesTheHeroClosesInAndStrikes() throws Exception {
        toMenu();
        newGame();
        toStage(4);
        Hero hero = GameEngine.hero;
        int enemy = slotOf(1, 65), home = x(enemy);
        heroAt(home - 50);
        waitFrames(20);
        // Before any stun, the enemy keeps its home x and action 0.
        assertEquals("asleep until a stun strike", home, x(enemy));
        assertEquals(0, action(enemy));

        stun(enemy);
        heroAt(home - 200);
        // Forcing action 0 ends the stun at once, so the loop below sees the enemy wander rather
        // than stand stunned.
        sprites().setAction(1, enemy, (byte) 0); // the stun's hold is over
        for (int i = 0; i < 40; i++) {
            waitFrames(1);
            // 52 pixels either side of home is the band this test allows.
            assertTrue("within its band: " + x(enemy), Math.abs(x(enemy) - home) <= 52);
            assertNotEquals("a hero out of reach goes unnoticed", 4, action(enemy));
        }
        sprites().setPosition(1, enemy, home, FEET);
        heroAt(home - 50);
        // hp is taken before the wind-up so the wait below checks for exactly 8 damage.
        int hp = hero.hp;
        waitFor("the wind-up", () -> action(enemy) == 4, 3000);
        // Direction 2 is the one it takes with the hero on its left.
        assertEquals("facing the hero", 2, sprites().getDirection(1, enemy));
        waitFor("the strike", () -> action(enemy) == 5, 10000);
        // A smaller x means it moved left, towards the hero.
        assertTrue("closed in to " + x(enemy), x(enemy) < home);
        waitFor("the hit", () -> hero.hp == hp - 8, 3000);
    }

    /** A type that picks its attack by weight takes the phase the roll falls in, the one before the last too. */
    @Test
    public void anAttackChosenByWeightIsThePhaseTheRollFallsIn() throws Exception {
        toMenu();
        newGame();
        toStage(4);
        int enemy = slotOf(1, 65), home = x(enemy);
        GameMap.CellType type = GameMap.types[65];
        GameMap.Phase light = type.phases[0], heavy = new GameMap.Phase();
        // heavy copies light's timing, code and box, so the two phases differ only in weight.
        heavy.duration = light.duration;
        heavy.code = light.code;
        heavy.offset = light.offset;
        heavy.size = light.size;
        heavy.weight = 100;
        light.weight = 0;
        // Three counters, as many as the new phases.
        GameMap.cells[1][enemy].counters = new int[3];
        // All 100 of the weight sits on index 1, the phase before the last.
        type.phases = new GameMap.Phase[] {light, heavy, light};
        type.phaseCount = 3;
        type.behaviour = 3;

        stun(enemy);
        sprites().setAction(1, enemy, (byte) 0);
        sprites().setPosition(1, enemy, home, FEET);
        heroAt(home - 50);
        waitFor("the strike", () -> action(enemy) == 5, 10000);
        assertEquals("all the weight is on phase 1", 1, GameMap.cells[1][enemy].phase);
    }

    /** 64 summons minions around its feet; one summoned in the ground rises out of it and flies to the hero. */
    @Test
    public void aMinionSummonedInTheGroundRisesOutOfItToTheHero() throws Exception {
        toMenu();
        newGame();
        toStage(4);
        MoveHandler.random = new Random(3); // the first summon puts one minion 21 pixels below the feet
        heroAt(x(slotOf(1, 64)) - 90);
        waitFor("a minion in the ground", () -> buried() != -1, 10000);
        int minion = buried();
        // A y back at FEET or above means the minion has risen out of the ground.
        waitFor("out of the ground", () -> sprites().getY(1, minion) <= FEET, 10000);
        waitFor("at the hero", () -> sprites().collides(1, minion, (byte) 2, 2, 0, (byte) 2), 10000);
    }

    /** Stage 1 blocks hits until a stun; a hit costs the attack power; a kill leaves flying coins (10 gold), from stage 12 an item. */
    @Test
    public void stage1BlocksHitsUntilAStunAndAKillLeavesCoinsAndLaterAnItem() throws Exception {
        toMenu();
        newGame();
        fixRolls(); // plain hits, no guard, the first item of the drop table (48)
        int enemy = slotOf(1, 29);
        heroAt(x(enemy) - 25);
        tap(FIRE);
        // The block shows as action 6 together with a layer-4 effect of type 49; hp stays at 40.
        waitFor("the block", () -> action(enemy) == 6 && slotOf(4, 49) != -1, 3000);
        assertEquals(40, hp(enemy));
        stun(enemy);
        assertTrue("the stun marker", slotOf(4, 73) != -1);
        heroAt(x(enemy) - 25);
        tap(FIRE);
        waitFor("the hit", () -> hp(enemy) == 40 - GameEngine.hero.attackPower, 3000);
        assertEquals(2, action(enemy));

        int gold = Inventory.gold, enemies = GameEngine.sceneManager.enemyCount;
        kill(enemy);
        waitFor("the coins", () -> sprites().isRemoved(1, enemy) && slotOf(4, 67) != -1, 5000);
        waitFor("the coins at the hero", () -> slotOf(4, 67) == -1, 5000);
        // Two coins of 10 each. The later kill brings three more, so gold + 20 + 30 = gold + 50.
        assertEquals(gold + 20, Inventory.gold);
        assertEquals(enemies - 1, GameEngine.sceneManager.enemyCount);
        assertEquals("no item below stage 12", -1, slotOf(4, 72));

        // Stage 22 is past stage 12, so this kill also drops an item; with fixRolls it is table
        // entry 48.
        toStage(22);
        waitFor("the checkpoint message to close", () -> !GameEngine.shop.isTipsVisible(), 5000);
        kill(slotOf(1, 63));
        waitFor("the item", () -> slotOf(4, 72) != -1, 5000);
        assertEquals(48, sprites().getFirstParam(4, slotOf(4, 72)));
        waitFor("three coins at the hero", () -> Inventory.gold == gold + 50, 5000);
    }

    /** The net's roll follows the capture chance: below every roll it fails and lets go, above every roll it holds. */
    @Test
    public void theNetFailsOrHoldsByTheCaptureChance() throws Exception {
        toMenu();
        newGame();
        toStage(4);
        Hero hero = GameEngine.hero;
        int enemy = slotOf(1, 65), score = Hero.captureScore;
        // -100 lies below every roll, so the net fails. The 100 below lies above every roll, so
        // the net holds.
        hero.captureChance = -100;
        int net = stunAndNet(enemy);
        // Net action 9 marks the failed roll.
        waitFor("the failed roll", () -> sprites().getAction(4, net) == 9, 4000);
        assertEquals(-1, Hero.capturedIndex);
        assertEquals(-1, Hero.netEffect);
        assertEquals(0, sprites().getProperty(1, enemy, 6));
        assertEquals(score, Hero.captureScore);
        waitFor("the net gone", () -> sprites().isRemoved(4, net), 3000);

        hero.captureChance = 100;
        // stunAndNet waits for action 7 again, so the enemy has to leave its earlier stun first.
        waitFor("the enemy free", () -> action(enemy) != 7, 6000);
        stunAndNet(enemy);
        waitFor("the held roll", () -> sprites().getProperty(1, enemy, 6) == 1, 4000);
        assertEquals(enemy, Hero.capturedIndex);
        assertEquals(score + Hero.captureBonus, Hero.captureScore);
    }

    /** A captured ally walks to the nearest enemy on its row and hits it; when its time runs out it falls. */
    @Test
    public void aCapturedAllyFightsTheNearestEnemyUntilItsTimeRunsOut() throws Exception {
        toMenu();
        newGame();
        toStage(4);
        GameEngine.shop.saveFlag4 = 1; // the bought "sure capture"
        int ally = slotOf(1, 65), target = slotOf(1, 64);
        stunAndNet(ally);
        // 60 pixels to the ally's right, on the same row.
        sprites().setPosition(1, target, x(ally) + 60, FEET);
        waitFor("the ally let out", () -> Hero.netEffect == -1 && slotOf(4, 31) != -1, 6000);
        int marker = slotOf(4, 31);
        assertEquals(10, sprites().getAction(4, marker));
        assertEquals(1, sprites().getProperty(1, ally, 6));
        // Below its starting 70 means the ally's blow landed.
        waitFor("the ally's blow", () -> hp(target) < 70, 15000);
        assertTrue("it went to its target", Math.abs(x(ally) - x(target)) <= 40);

        // Leaves the ally's time nearly out, so it ends within the 3-second wait.
        sprites().setProperty(1, ally, 7, 2);
        waitFor("the end of its time", () -> Hero.capturedIndex == -1, 3000);
        assertEquals(0, hp(ally));
        assertEquals(0, sprites().getProperty(1, ally, 6));
        waitFor("the marker gone", () -> sprites().isRemoved(4, marker), 3000);
        waitFor("the fallen ally gone", () -> sprites().isRemoved(1, ally), 5000);
    }

    /** '5' needs a level and spends it: 1 bolts both ways, 2 hits all in view, 3 shot pairs, 4 homing shots; 10 a level per hit. */
    @Test
    public void theSpecialDiffersByLevel() throws Exception {
        toMenu();
        newGame();
        toStage(4);
        fixRolls();
        Hero hero = GameEngine.hero;
        int enemy = slotOf(1, 65), far = slotOf(1, 64);
        heroAt(x(enemy) - 40);
        tap('5');
        waitFrames(3);
        // At level 0 the hero never enters action 22, the special.
        assertNotEquals("no special at level 0", 22, sprites().getAction(2, 0));
        for (int level = 1; level <= 4; level++) {
            // hp goes back to 100 on each pass so the drop is exactly 10 × level; at level 3 the
            // enemy ends at 70.
            sprites().setProperty(1, enemy, 0, 100);
            hero.evolveStage = (byte) level;
            tap('5');
            StringBuilder shots = new StringBuilder(); // layer 6: type/action/direction/target@x - hero x
            // Samples every 5 ms until the enemy is hit or 5 seconds pass.
            for (long end = System.currentTimeMillis() + 5000; hp(enemy) == 100 && System.currentTimeMillis() < end; Thread.sleep(5)) {
                for (int i = 0; i < sprites().spriteIds[6].length; i++) {
                    if (!sprites().isRemoved(6, i)) {
                        shots.append(' ').append(sprites().getType(6, i) + "/" + sprites().getAction(6, i) + "/" + sprites().getDirection(6, i)
                                + "/" + sprites().getFirstParam(6, i) + "@" + (sprites().getX(6, i) - heroX()));
                    }
                }
            }
            // The trailing space ends every entry with a space, so the contains checks below match
            // whole entries.
            String seen = shots + " ";
            assertEquals("level " + level + ":" + seen, 100 - 10 * level, hp(enemy));
            if (level == 1) {
                assertTrue(seen, seen.contains(" 4/39/2/") && seen.contains(" 4/39/3/"));
            } else if (level == 2) {
                assertEquals("no shots", " ", seen);
            } else if (level == 3) {
                // Level 3 shots sit at -10 and -40 facing 2 and at +10 and +40 facing 3, relative
                // to the hero's x.
                for (String shot : new String[] {"2/0@-10 ", "3/0@10 ", "2/0@-40 ", "3/0@40 "}) {
                    assertTrue(shot + "in" + seen, seen.contains(" 31/6/" + shot));
                }
            } else {
                // The homing shot's first param is the target slot: the near enemy, never the far
                // one.
                assertTrue(seen, seen.contains(" 31/7/3/" + enemy + "@") && !seen.contains(" 31/7/3/" + far + "@"));
            }
            waitFor("the special's end", () -> sprites().getAction(2, 0) != 22, 6000);
            assertEquals("the level is spent", 0, hero.evolveStage);
            // The far enemy keeps 70 at every level, the hit-all level 2 included.
            assertEquals("out of view", 70, hp(far));
        }
    }

    /** Boss 46 strikes a hero at hand, blocks a plain hit and answers it; after a stun a hit lands, and the bar shows it. */
    @Test
    public void boss46StrikesBlocksAndIsStaggeredAndTheBarShowsItsHp() throws Exception {
        toMenu();
        newGame();
        toStage(3);
        fixRolls();
        Hero hero = GameEngine.hero;
        int boss = slotOf(1, 46);
        assertEquals(boss, Hero.bossIndex);
        assertBar(300, 300);
        heroAt(x(boss) - 30);
        sprites().setProperty(1, boss, 5, 159); // the end of its wait
        // 100 - 15 = 85 from its strike.
        waitFor("its strike", () -> hero.hp == 85 && action(boss) == 7, 3000);

        calm(boss);
        tap(FIRE);
        waitFor("the block", () -> slotOf(4, 49) != -1 && action(boss) == 7, 3000);
        // Its answer costs another 15: 85 - 15 = 70.
        waitFor("its answer", () -> hero.hp == 70, 3000);
        assertEquals(300, hp(boss));

        calm(boss);
        // RIGHT_SOFT is the stun strike; action 8 is the boss's stagger.
        tap(RIGHT_SOFT);
        waitFor("the stagger", () -> action(boss) == 8, 3000);
        // Waits for the hero's action to drop to 1 or below before striking.
        ready();
        tap(FIRE);
        waitFor("the hit", () -> hp(boss) == 300 - hero.attackPower, 3000);
        assertBar(300 - hero.attackPower, 300);
    }

    /** A reflected shot starts boss 47's symbol event: the shown digit wins a round, a wrong one ends it; four cut its hp to 2/3. */
    @Test
    public void boss47sSymbolEventTakesTheShownDigitAndEndsOnAWrongOne() throws Exception {
        toMenu();
        newGame();
        toStage(11);
        Hero hero = GameEngine.hero;
        int boss = slotOf(1, 47);
        assertEquals(boss, Hero.bossIndex);
        assertBar(900, 900);
        startSymbolEvent(boss);
        // Input stays off from the reflected shot until the event ends.
        assertFalse(Game.inputEnabled);
        waitFor("the hero before the boss", () -> Hero.bossEventState == 1, 3000);
        assertTrue("about 60 pixels before the boss", Math.abs(x(boss) - 60 - heroX()) <= 4);
        assertEquals("facing it", 3, sprites().getDirection(2, 0));
        Thread.sleep(2000);
        assertEquals("the event waits for the key", 1, Hero.bossEventState);
        assertEquals(-1, GameEngine.sceneManager.cutsceneId);
        assertEquals(Hero.bossSymbol, shownDigit());
        // '0' plus the digit is the raw code of that digit's key.
        tap('0' + shownDigit());
        waitFor("round 1", () -> Hero.bossRound == 1 && shownDigit() == Hero.bossSymbol, 2000);
        int hp = hero.hp;
        // (d + 1) % 10 always differs from d; for example, 9 gives 0.
        tap('0' + (shownDigit() + 1) % 10);
        waitFor("the event's end", () -> Hero.bossEventState == -1 && Game.inputEnabled && slotOf(4, 66) == -1, 2000);
        waitFor("its charge", () -> action(boss) == 7, 2000);
        // The charge costs 15.
        waitFor("the charge's hit", () -> hero.hp == hp - 15, 3000);
        assertEquals(900, hp(boss));

        startSymbolEvent(boss);
        waitFor("the hero before the boss", () -> Hero.bossEventState == 1, 3000);
        for (int round = 1; round <= 4; round++) {
            tap('0' + shownDigit());
            // After the fourth win bossRound wraps back to 0, and the digit check is then skipped.
            final int won = round % 4;
            waitFor("round " + round, () -> Hero.bossRound == won && (won == 0 || shownDigit() == Hero.bossSymbol), 2000);
        }
        // 900 × 2/3 = 600; bossPhase becomes 1.
        waitFor("2/3 hp", () -> hp(boss) == 600 && Hero.bossPhase == 1, 3000);
        assertBar(600, 900);
    }

    /** Boss 48 acts only once let in; then it has the bar, strikes near (20) and afar (8), is capped at 1500 hp and takes hits. */
    @Test
    public void boss48ActsOnlyOnceActiveThenStrikesAndTakesHits() throws Exception {
        toMenu();
        newGame();
        toStage(11);
        fixRolls();
        Hero hero = GameEngine.hero;
        int boss = slotOf(1, 48);
        sprites().setRemoved(1, slotOf(1, 47), true); // the first boss has fallen
        heroAt(x(boss) - 40);
        sprites().setProperty(1, boss, 5, 159);
        waitFrames(20);
        // While the boss is not active, its counter stays at 159 and the hero keeps 100 hp.
        assertEquals("it waits", 159, sprites().getProperty(1, boss, 5));
        assertEquals(100, hero.hp);

        GameEngine.sceneManager.bossActive = true;
        // The near blow costs 20: 100 - 20 = 80. The ground strike later costs 8: 80 - 8 = 72.
        waitFor("its blow", () -> hero.hp == 80, 3000);
        assertEquals(boss, Hero.bossIndex);
        heroAt(x(boss) - 160);
        sprites().setProperty(1, boss, 14, 204); // the end of its idle count to the ground strike
        waitFor("the ground strike", () -> hero.hp == 72, 4000);
        heroAt(x(boss) - 30);
        ready();
        tap(FIRE);
        waitFor("the hit", () -> hp(boss) == 800 - hero.attackPower, 3000);
        assertBar(800 - hero.attackPower, 800);
        sprites().setProperty(1, boss, 1, 2000);
        // Property 1 raised to 2000 is held at 1500, and hp follows it.
        waitFor("the cap", () -> sprites().getProperty(1, boss, 1) == 1500 && hp(boss) == 1500, 2000);
    }

    // ------------------------------------------------------------------ helpers

    /** The boss bar under play: red for hp/max of its 220 pixels, and no red past it. */
    private void assertBar(int hp, int max) {
        waitFrames(2);
        // Integer division; for example, 285 of 300 gives width 209, so red ends at x 218 on row
        // 282.
        int width = hp * 220 / max;
        assertEquals(RED, pixel(10 + width - 1, 282));
        // Only when width is below 218 is the pixel just past the red checked.
        if (width < 218) {
            assertNotEquals(RED, pixel(10 + width + 1, 282));
        }
    }

    /** The digit the symbol event shows over the boss. */
    private static int shownDigit() {
        // The digit is the action of the layer-4 sprite of type 66.
        return sprites().getAction(4, slotOf(4, 66));
    }

    /** Has the boss shoot and reflects the shot with a hit (up to three tries). */
    private void startSymbolEvent(int boss) {
        // Up to three tries; the loop stops as soon as bossEventState leaves -1.
        for (int attempt = 0; attempt < 3 && Hero.bossEventState == -1; attempt++) {
            waitFor("the boss at rest", () -> action(boss) <= 1 && slotOf(4, 47) == -1, 8000);
            heroAt(x(boss) - 90);
            sprites().setProperty(1, boss, 5, 159);
            // FIRE is only tapped once the shot of type 47 is within 52 pixels of the hero.
            waitFor("its shot", () -> slotOf(4, 47) != -1 && sprites().getX(4, slotOf(4, 47)) - heroX() <= 52, 5000);
            tap(FIRE);
            waitFor("the shot's end", () -> Hero.bossEventState != -1 || slotOf(4, 47) == -1, 5000);
        }
        // A reflected shot leaves the boss in action 8.
        assertEquals(8, action(boss));
    }

    /** The boss standing again, the hero ready 30 pixels before it. */
    private void calm(int boss) {
        ready();
        sprites().setAction(1, boss, (byte) 0);
        heroAt(x(boss) - 30);
    }

    private void ready() {
        waitFor("the hero ready", () -> sprites().getAction(2, 0) <= 1, 3000);
    }

    /** Every roll of the fight code's Random gives 0. */
    private static void fixRolls() {
        // Only the no-argument nextInt() returns 0. nextInt(bound) and the other Random methods
        // still give varying values.
        MoveHandler.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
    }

    /** A living minion whose top is below the ground's top, or -1. */
    private static int buried() {
        for (int i = 0; i < sprites().spriteIds[1].length; i++) {
            // A type-60 minion counts as buried when its y is more than 12 below FEET.
            if (!sprites().isRemoved(1, i) && sprites().getType(1, i) == 60 && sprites().getY(1, i) > FEET + 12) {
                return i;
            }
        }
        return -1;
    }

    private static int x(int enemy) {
        return sprites().getX(1, enemy);
    }

    private static int heroX() {
        return sprites().getX(2, 0);
    }

    private static int action(int enemy) {
        return sprites().getAction(1, enemy);
    }

    private static int hp(int enemy) {
        return sprites().getProperty(1, enemy, 0);
    }

    private void heroAt(int x) {
        sprites().setPosition(2, 0, x, FEET);
        // Two frames let the game loop pick up the new position.
        waitFrames(2);
    }

    /** The stun strike from 25 pixels to the enemy's left; it wakes the stage's enemies. */
    private void stun(int enemy) {
        heroAt(x(enemy) - 25);
        ready();
        tap(RIGHT_SOFT);
        // spawnFlag is set once the stun has woken the stage's enemies.
        waitFor("the stun", () -> action(enemy) == 7 && MoveHandler.spawnFlag, 3000);
        // Waits until the hero leaves the strike action 2, so the next tap is not lost to it.
        waitFor("the strike's end", () -> sprites().getAction(2, 0) != 2, 3000);
    }

    /** Stuns the enemy and throws the net from 70 pixels to its left; returns the net once it holds. */
    private int stunAndNet(int enemy) {
        stun(enemy);
        heroAt(x(enemy) - 70);
        ready();
        tap(DOWN);
        waitFor("the net", () -> Hero.capturedIndex == enemy, 3000);
        // Once the net holds, netEffect is the net's slot in layer 4.
        return Hero.netEffect;
    }

    /** Leaves the enemy 1 hp and no guard, and strikes it from the left. */
    private void kill(int enemy) {
        sprites().setProperty(1, enemy, 0, 1);
        sprites().setProperty(1, enemy, 11, 1);
        heroAt(x(enemy) - 25);
        ready();
        tap(FIRE);
    }
}
