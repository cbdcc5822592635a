/*
 * These tests start a new game and move into stages with toStage, then place or move sprites
 * through sprites(). The first argument of each sprite call picks a group: objects are group 0,
 * enemies group 1, the hero group 2 at slot 0, and drops and the prompt marker group 4. slotOf
 * gives -1 when a unit is absent. After each move the tests wait some frames or poll with waitFor.
 * Then they read sprite actions, the shop's bag and tip, and hero fields such as hp, savedPoint,
 * monsterStats, turnCount and evolveStage. The helpers at the end share one y value and build each
 * step: stand at an object, strike an enemy, work a switch, or wait out a tip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Items, objects and progress: drops, chests, switches and gates, checkpoints and teleporters,
 * interaction points, hazards, and the achievements and turns the hero's fights count.
 */
public class ObjectTest extends GameDriver {
    /**
     * The y used for every placed sprite and every hero move in these tests, so the hero and
     * objects stand at the same height and can touch.
     */
    private static final int FEET = 287;

    /** Touching a drop puts its item in the bag with a message; a full bag leaves it lying. */
    @Test
    public void touchingADropPutsItsItemInTheBagUnlessTheBagIsFull() throws Exception {
        toMenu();
        newGame();
        // The bag is the shop's order Inventory; countOf gives how many of an item id it holds.
        Inventory bag = GameEngine.shop.order;
        int drop = dropItem(5);
        // Holding RIGHT walks the hero into the drop placed 40 to its right, and the key is
        // released only once item 5 is counted.
        press(RIGHT);
        waitFor("the pick-up", () -> bag.countOf(5) == 1, 5000);
        release(RIGHT);
        assertTrue(sprites().isRemoved(4, drop));
        // The pick-up tip is text 53 followed by the item's name.
        assertEquals(text(GameEngine.shop.texts[53]) + itemName(5), tipText());

        // Ids from 20 upward are added until itemCount reaches CAPACITY, leaving no room for item
        // 6.
        for (int item = 20; bag.itemCount < Inventory.CAPACITY; item++) {
            bag.addItem(item, 1);
        }
        // The pick-up tip has to close first, so the tip read below is the full-bag one (id 44)
        // and not the leftover tip.
        waitTipGone();
        int kept = dropItem(6);
        press(RIGHT);
        waitFor("the full-bag message", () -> GameEngine.shop.isTipsVisible() && GameEngine.shop.tipId == 44, 5000);
        release(RIGHT);
        // A few frames after release give a wrong pick-up time to happen before the bag is
        // checked.
        waitFrames(3);
        assertEquals(text(GameEngine.shop.texts[44]), tipText());
        assertEquals(0, bag.countOf(6));
        assertFalse("the drop stays", sprites().isRemoved(4, kept));
    }

    /** Chests open once with their item; on re-entry 56 is closed again and 57 stays open. */
    @Test
    public void chestsOpenOnceAndOnlyChest57StaysOpenWhenTheTownIsEnteredAgain() throws Exception {
        toTown();
        Inventory bag = GameEngine.shop.order;
        // Chest units 56 and 57 in the town are found by unit number in group 0.
        int closing = slotOf(0, 56), keeping = slotOf(0, 57);
        openChest(closing);
        assertEquals(1, bag.countOf(0));
        assertEquals(text(GameEngine.shop.texts[53]) + itemName(0), tipText());
        waitTipGone();
        // UP again at the opened chest 56 must leave the count of item 0 at 1.
        tap(UP);
        waitFrames(5);
        assertEquals("an open chest gives nothing more", 1, bag.countOf(0));
        openChest(keeping);
        assertEquals(1, bag.countOf(3));
        // chestFlags[1][0] records chest 57 as opened. After re-entry it stays 1 while
        // chestFlags[0][0] for chest 56 is back to 0.
        assertEquals(1, GameEngine.hero.chestFlags[1][0]);

        // Going to stage 22 and back to 12 re-enters the town. Action 0 means closed and 2 means
        // open.
        toStage(22);
        toStage(12);
        assertEquals(0, sprites().getAction(0, closing));
        assertEquals(2, sprites().getAction(0, keeping));
        assertEquals(0, GameEngine.hero.chestFlags[0][0]);
        assertEquals(1, GameEngine.hero.chestFlags[1][0]);
        openChest(closing);
        // Opening chest 56 again raises item 0's count from 1 to 2.
        assertEquals("chest 56 gives its item again", 2, bag.countOf(0));
    }

    /** A switch opens its gate while pressed and closes it when left; in stage 4 the first press only latches. */
    @Test
    public void switchesDriveTheirGatesAndInStage4TheFirstPressOnlyLatches() throws Exception {
        toMenu();
        newGame();
        int x = heroX() + 100;
        // The gate (unit 33) is placed 200 and the button (unit 55) 100 to the right of the hero,
        // both in group 0.
        int gate = sprites().addSprite(0, x + 100, FEET, (short) 33, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 7, (short) 0);
        int button = sprites().addSprite(0, x, FEET, (short) 55, (byte) 1, (byte) 3, (byte) 7, (byte) 0, (byte) 0, (short) 0);
        waitFrames(2);
        // Standing on the new button gives button action 0 and gate action 2, open.
        pressSwitch(button, gate, 0, 2);

        toStage(4);
        int latching = slotOf(0, 55), stage4Gate = slotOf(0, 33);
        // In stage 4 the first press leaves the gate at 0. Leaving sets the button to 1, the
        // second press opens the gate, and leaving closes it again.
        pressSwitch(latching, stage4Gate, 0, 0);
        leaveSwitch(latching, stage4Gate);
        pressSwitch(latching, stage4Gate, 0, 2);
        leaveSwitch(latching, stage4Gate);
        // Enemy unit 65 is moved onto the button, so a non-hero body on it also opens the gate.
        sprites().setPosition(1, slotOf(1, 65), sprites().getX(0, latching), FEET);
        waitFor("an enemy on the switch opens the gate", () -> sprites().getAction(0, stage4Gate) == 2, 3000);
    }

    /** Checkpoints and teleporters act in the listed stages (12, 22) and nowhere else. */
    @Test
    public void checkpointsAndTeleportersActOnlyInTheStagesTheCodeLists() throws Exception {
        toMenu();
        newGame();
        // Unit 53 is placed at the hero in stage 1. UP then sets no target, shows no prompt marker
        // 66 and keeps level 1.
        sprites().addSprite(0, heroX(), FEET, (short) 53, (byte) 0, (byte) 3, (byte) 12, (byte) 1, (byte) 0, (short) 0);
        waitFrames(3);
        tap(UP);
        waitFrames(5);
        assertEquals(-1, Hero.targetRow);
        assertEquals(-1, slotOf(4, 66));
        assertEquals(1, GameCanvas.level.getNumber());

        // Entering the town sets savedPoint 1 and shows texts 68 and 78.
        toStage(12);
        assertEquals(1, GameEngine.hero.savedPoint);
        assertEquals(text(GameEngine.shop.texts[68]) + text(GameEngine.shop.texts[78]), tipText());
        waitTipGone();
        // Unit 51 in the town asks texts 69 and 77 on UP. The right soft key cancels and the hero
        // stays in stage 12; the left soft key confirms and moves to stage 22 in game state 3.
        standAt(slotOf(0, 51));
        String question = text(GameEngine.shop.texts[69]) + text(GameEngine.shop.texts[77]);
        tap(UP);
        waitFor("the question", () -> question.equals(text(GameEngine.hero.textBox)), 2000);
        tap(RIGHT_SOFT);
        waitFrames(5);
        assertFalse("another key cancels", GameEngine.hero.textBox.hasText());
        assertEquals(12, GameCanvas.level.getNumber());
        tap(UP);
        waitFor("the question", () -> question.equals(text(GameEngine.hero.textBox)), 2000);
        tap(LEFT_SOFT);
        waitFor("stage 22", () -> GameMain.state == 3 && GameCanvas.level.getNumber() == 22, 20000);
        waitFrames(3);

        // Arriving in stage 22 sets savedPoint 2 with texts 69 and 78.
        assertEquals(2, GameEngine.hero.savedPoint);
        assertEquals(text(GameEngine.shop.texts[69]) + text(GameEngine.shop.texts[78]), tipText());
        waitTipGone();
        // Unit 53 in stage 22 takes the hero back to the town. There savedPoint stays 2 and no tip
        // is shown, unlike the first entry.
        standAt(slotOf(0, 53));
        tap(UP);
        waitFor("the town", () -> GameMain.state == 3 && GameCanvas.level.getNumber() == 12, 20000);
        waitFrames(3);
        assertEquals("an earlier checkpoint does not move the saved point back", 2, GameEngine.hero.savedPoint);
        assertFalse(GameEngine.shop.isTipsVisible());
    }

    /** An interaction point shows the prompt marker while the hero is at it, and its text on UP. */
    @Test
    public void aSignShowsThePromptMarkerAndItsTextOnUp() throws Exception {
        toTown();
        int sign = slotOf(0, 32);
        // The hero is put 20 to the right of sign unit 32. The target row becomes the sign's slot,
        // and marker 66 appears in group 4 with action 5.
        sprites().setPosition(2, 0, sprites().getX(0, sign) + 20, FEET);
        waitFor("the prompt", () -> Hero.targetRow == sign && slotOf(4, 66) != -1, 3000);
        assertEquals(5, sprites().getAction(4, slotOf(4, 66)));
        tap(UP);
        waitFor("the sign's text", () -> text(GameEngine.shop.texts[54]).equals(text(GameEngine.hero.textBox)), 2000);
        tap(RIGHT_SOFT);
        waitFrames(3);
        assertFalse(GameEngine.hero.textBox.hasText());
        // The right soft key that closed the text must not also have set the hero's action to 2.
        assertNotEquals("the key only closed the text", 2, sprites().getAction(2, 0));

        // Moving the hero to x 100, away from the sign, clears both the target and the marker.
        sprites().setPosition(2, 0, 100, FEET);
        waitFor("the prompt to go", () -> Hero.targetRow == -1 && slotOf(4, 66) == -1, 3000);
    }

    /** Unit 10 falls on a hero passing under it (15 damage); unit 24 scatters when touched and leaves. */
    @Test
    public void aHazardFallsOnTheHeroAndAScatteringObjectFleesWhenTouched() throws Exception {
        toMenu();
        newGame();
        toStage(22);
        int hazard = slotOf(0, 10), fleeing = slotOf(0, 24);
        // The hazard's starting y is kept, so a larger y later shows it fell downward.
        int top = sprites().getY(0, hazard);
        assertEquals("it waits while the hero is away", 0, sprites().getAction(0, hazard));
        standAt(hazard);
        // hp reaches 85 after the 15-point hit, and the hero's action is then 8.
        waitFor("the hit", () -> GameEngine.hero.hp == 85, 5000);
        assertTrue(sprites().getY(0, hazard) > top);
        assertEquals(8, sprites().getAction(2, 0));
        waitFor("the fallen object to go", () -> sprites().isRemoved(0, hazard), 5000);

        // Placing the hero 12 to the left of unit 24 counts as touching it; action 1 follows, then
        // removal.
        sprites().setPosition(2, 0, sprites().getX(0, fleeing) - 12, FEET);
        waitFor("the scatter", () -> sprites().getAction(0, fleeing) == 1, 3000);
        waitFor("it to leave the world", () -> sprites().isRemoved(0, fleeing), 10000);
    }

    /** A kill that reaches its goal in stage 22 gives the reward and tip 120, which only '0' closes. */
    @Test
    public void aKillReachingItsGoalGivesItsRewardAndATipThatOnlyKeyZeroCloses() throws Exception {
        toMenu();
        newGame();
        toStage(22);
        waitTipGone();
        Hero hero = GameEngine.hero;
        // Index 1 is the kill count, so one more kill reaches the goal and index 0 becomes 1.
        hero.monsterStats[6][1] = 59; // row 6: 60 kills of unit 29
        // One hit makes turn 40, and in stage 22 that sets evolveStage to 1.
        hero.turnCount = 39;
        int speed = hero.speed;
        kill(slotOf(1, 29));
        waitFor("tip 120", () -> GameEngine.shop.isTipsVisible() && GameEngine.shop.tipId == 120, 5000);
        assertEquals(1, hero.monsterStats[6][0]);
        assertEquals(speed + 1, hero.speed);
        // The reward tip begins with texts 52 and 10, and the hero's speed goes up by 1.
        assertTrue(tipText().startsWith(text(GameEngine.shop.texts[52]) + text(GameEngine.shop.texts[10])));
        assertEquals("the hit was turn 40", 40, hero.turnCount);
        assertEquals("which evolves the hero from stage 13 on", 1, hero.evolveStage);

        // FIRE and '5' are tapped while tip 120 is up. The tip must stay, and the hero must not
        // take action 22.
        tap(FIRE);
        tap('5');
        waitFrames(3);
        assertTrue(GameEngine.shop.isTipsVisible());
        assertNotEquals("no special while the tip waits", 22, sprites().getAction(2, 0));
        tap('0');
        waitFrames(2);
        assertFalse(GameEngine.shop.isTipsVisible());
    }

    /** Below stage 12 kills are not counted, and below stage 13 turns do not evolve the hero. */
    @Test
    public void belowTheTownKillsDoNotCountAndTurnsDoNotEvolve() throws Exception {
        toMenu();
        newGame();
        toStage(4);
        Hero hero = GameEngine.hero;
        // Same setup in stage 4: the count stays 49 and no tip shows. turnCount still reaches 40,
        // but evolveStage stays 0.
        hero.monsterStats[2][1] = 49; // row 2: 50 kills of unit 65
        hero.turnCount = 39;
        int enemy = slotOf(1, 65);
        kill(enemy);
        waitFor("the kill", () -> sprites().isRemoved(1, enemy), 5000);
        waitFrames(3);
        assertEquals(49, hero.monsterStats[2][1]);
        assertFalse(GameEngine.shop.isTipsVisible());
        assertEquals(40, hero.turnCount);
        assertEquals(0, hero.evolveStage);
    }

    /** A capture in stage 22 counts toward row 13, whose goal raises the attack. */
    @Test
    public void aCaptureCountsTowardItsGoal() throws Exception {
        toMenu();
        newGame();
        toStage(22);
        waitTipGone();
        GameEngine.shop.saveFlag4 = 1; // the bought "sure capture"
        Hero hero = GameEngine.hero;
        // One capture takes row 13 from 199 to its goal of 200.
        hero.monsterStats[13][1] = 199;
        int attack = hero.attackPower;
        int enemy = slotOf(1, 65); // away from the falling hazard
        // From 25 to the left, the right soft key stuns: enemy action 7 while the hero's action is
        // back to 0.
        sprites().setPosition(2, 0, sprites().getX(1, enemy) - 25, FEET);
        waitFrames(2);
        tap(RIGHT_SOFT);
        waitFor("the stun", () -> sprites().getAction(1, enemy) == 7 && sprites().getAction(2, 0) == 0, 3000);
        // The hero steps back to 70 to the left before DOWN throws the net; capturedIndex then
        // holds the enemy's slot.
        sprites().setPosition(2, 0, sprites().getX(1, enemy) - 70, FEET);
        waitFrames(1);
        tap(DOWN);
        waitFor("the net", () -> Hero.capturedIndex == enemy, 3000);
        waitFor("tip 120", () -> GameEngine.shop.isTipsVisible() && GameEngine.shop.tipId == 120, 6000);
        assertEquals(200, hero.monsterStats[13][1]);
        assertEquals(attack + 1, hero.attackPower);
    }

    // ------------------------------------------------------------------ helpers

    private void toTown() throws Exception {
        toMenu();
        newGame();
        toStage(12);
        // The wait also covers the town's checkpoint message.
        waitTipGone(); // the town's checkpoint message
    }

    private int dropItem(int item) {
        // Adds unit 72 to group 4 at 40 to the right of the hero; the item id goes in the seventh
        // argument, and the new slot is returned.
        return sprites().addSprite(4, heroX() + 40, FEET, (short) 72, (byte) 0, (byte) 3, (byte) item, (byte) 0, (byte) 0, (short) 0);
    }

    private void openChest(int chest) {
        standAt(chest);
        // UP is tapped only once the hero's target is the chest, so the tap lands while the chest
        // is targeted.
        waitFor("the chest's prompt", () -> Hero.targetRow == chest, 3000);
        tap(UP);
        waitFor("the chest to open", () -> sprites().getAction(0, chest) == 2, 3000);
    }

    private void pressSwitch(int button, int gate, int buttonAction, int gateAction) {
        // Puts the hero on the button's x, waits three frames, then checks the expected button and
        // gate actions.
        sprites().setPosition(2, 0, sprites().getX(0, button), FEET);
        waitFrames(3);
        assertEquals(buttonAction, sprites().getAction(0, button));
        assertEquals(gateAction, sprites().getAction(0, gate));
    }

    private void leaveSwitch(int button, int gate) {
        // Moving 60 to the left of the button must give button action 1 and gate action 0.
        sprites().setPosition(2, 0, sprites().getX(0, button) - 60, FEET);
        waitFrames(3);
        assertEquals(1, sprites().getAction(0, button));
        assertEquals(0, sprites().getAction(0, gate));
    }

    /** Leaves the enemy 1 hp and no guard, and strikes it from the left. */
    private void kill(int enemy) {
        sprites().setProperty(1, enemy, 0, 1);
        sprites().setProperty(1, enemy, 11, 1);
        // Strikes with FIRE from 25 to the left, the same distance used for the stun in the
        // capture test.
        sprites().setPosition(2, 0, sprites().getX(1, enemy) - 25, FEET);
        waitFrames(2);
        tap(FIRE);
    }

    private void standAt(int object) {
        // Three frames pass after the move so the game registers the hero's new position.
        sprites().setPosition(2, 0, sprites().getX(0, object), FEET);
        waitFrames(3);
    }

    private void waitTipGone() {
        waitFor("the message to close", () -> !GameEngine.shop.isTipsVisible(), 5000);
    }

    private static int heroX() {
        // The hero is slot 0 of group 2.
        return sprites().getX(2, 0);
    }

    private static String itemName(int item) {
        // Column 1 of the item table supplies the name used in the pick-up tip.
        return text(ItemTable.getText(item, 1));
    }

    private static String tipText() {
        // The shop's tip box is read by reflection through field().
        return text((TextBox) field(GameEngine.shop, "tipsBox"));
    }
}
