/*
 * Checks that game state survives in MIDP record stores by reading record 1 of a store directly
 * and decoding big-endian fields at fixed offsets. These values are compared with what the game
 * shows after a Continue in a fresh MIDlet or after Hero.load. The tests cover a full resume with
 * stats, an opened chest and purchases. They also check the New game question, which keeps the old
 * save until the next save point, and a round trip of every saved field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Saving and continuing: the game saves at stage changes and checkpoints ("djsave", the hero) and
 * after purchases ("djsmssave"); Continue in a new MIDlet puts it all back, and New game over a
 * save asks first.
 */
public class SaveTest extends GameDriver {
    private static final int FEET = 287;
    /** djsave: hp at byte 0, maxMp at 6, the stage at 248, the hero's x and y at 249 and 253. */
    private static final int HP = 0, MAX_MP = 6, STAGE = 248, X = 249;

    /**
     * Opens the store without creating it, so a missing store throws; the finally closes it even
     * when getRecord fails.
     */
    private static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(1);
        } finally {
            records.closeRecordStore();
        }
    }

    /**
     * Reads a big-endian signed 16-bit value: the high byte is shifted 8 and the low byte masked
     * to stay unsigned, then the cast to short restores the sign; bytes 0x01,0x1F give 287 and
     * 0xFF,0xFE give -2.
     */
    private static int shortAt(byte[] record, int at) {
        return (short) ((record[at] << 8) | (record[at + 1] & 0xFF));
    }

    /**
     * Joins two shorts into a big-endian 32-bit int, masking the low half so its sign does not
     * fill the top bits; bytes 00 00 01 1F give 287.
     */
    private static int intAt(byte[] record, int at) {
        return (shortAt(record, at) << 16) | (shortAt(record, at + 2) & 0xFFFF);
    }

    private static int heroX() {
        return sprites().getX(2, 0);
    }

    private static int heroY() {
        return sprites().getY(2, 0);
    }

    @Test
    public void continueInANewMidletResumesAtTheSavePointWithStatsChestsAndPurchases() throws Exception {
        toMenu();
        newGame();
        toStage(12); // the town, with a checkpoint (unit 50) and chests
        Hero hero = GameEngine.hero;
        hero.hp = 77;
        hero.maxMp = 130;
        hero.attackPower = 12;
        SmsShopScreen shop = GameEngine.shop;
        shop.saveLevel = 2; // bought: continues, all skills (purchase 7), all evolutions (8)
        shop.saveFlag6 = 1;
        shop.saveFlag7 = 1;
        // Writes the purchase flags set above now, so the Continue below finds them in the new
        // MIDlet.
        shop.saveProgress();

        int chest = slotOf(0, 57); // chest 1, which stays open
        sprites().setPosition(2, 0, sprites().getX(0, chest) - 25, FEET);
        waitFor("no message", () -> !GameEngine.shop.isTipsVisible(), 5000);
        press(RIGHT);
        waitFor("the hero at the chest", () -> Hero.targetRow == chest, 10000);
        release(RIGHT);
        tap(UP);
        waitFor("the chest open", () -> hero.chestFlags[1][0] == 1, 3000);
        // The checkpoint is reached (again) on the way back: the game saves where the hero is.
        hero.savedPoint = 0;
        sprites().setAction(0, slotOf(0, 50), (byte) 1);
        press(LEFT);
        waitFor("the checkpoint", () -> hero.savedPoint == 1, 5000);
        release(LEFT);
        waitFrames(2);
        byte[] save = record("djsave");
        int x = intAt(save, X);
        // This stage starts the hero at x 40, so a saved x above 100 shows the checkpoint recorded
        // the hero's current place; X + 4 is the y field at 253.
        assertTrue("saved at x " + x + ", away from the start (40)", x > 100);
        assertEquals(FEET, intAt(save, X + 4));

        // stop() ends this MIDlet, so the checks below see only what the new one loads; RIGHT then
        // FIRE picks Continue on the menu.
        stop();
        toMenu();
        tap(RIGHT); // Continue
        tap(FIRE);
        waitFor("play", () -> GameMain.state == 3, 20000);
        waitFrames(3);

        assertEquals(12, GameCanvas.level.getNumber());
        assertEquals(x, heroX());
        assertEquals(FEET, heroY());
        Hero resumed = GameEngine.hero;
        assertEquals(77, resumed.hp);
        assertEquals(130, resumed.maxMp);
        assertEquals(12, resumed.attackPower);
        assertEquals("chest 1 opened", 1, resumed.chestFlags[1][0]);
        assertEquals("and shown open", 2, sprites().getAction(0, chest));
        assertEquals("the bag holds chest 1's item", 1, GameEngine.shop.order.countOf(3));
        assertEquals(2, GameEngine.shop.saveLevel);
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 17, 18, 19, 20 }, resumed.equipSlots);
        assertArrayEquals(new byte[] { 1, 1, 1, 1 }, resumed.slotsOpened);
    }

    @Test
    public void newGameOverASaveAsksFirstThenStartsFreshAndReplacesTheSaveAtTheNextSavePoint() throws Exception {
        toMenu();
        newGame();
        GameEngine.hero.hp = 55;
        GameEngine.hero.maxMp = 140;
        toStage(4);
        stop();

        toMenu();
        tap(FIRE);
        // Menu stage 17 is the question, with strings[16] in the footer; the right soft key
        // declines and returns to stage 5 without touching djsave.
        waitFor("the question", () -> menu().stage == 17, 5000);
        assertEquals(menu().strings[16], new String(menu().footerBuffer.text));
        tap(RIGHT_SOFT);
        waitFor("back at the menu", () -> menu().stage == 5, 5000);
        assertEquals("the save is kept", 4, record("djsave")[STAGE]);

        tap(FIRE);
        waitFor("the question", () -> menu().stage == 17, 5000);
        tap(LEFT_SOFT);
        waitFor("the story", () -> menu().stage == 12, 5000);
        tap(RIGHT_SOFT);
        waitFor("play", () -> GameMain.state == 3, 20000);
        waitFrames(3);
        assertEquals(1, GameCanvas.level.getNumber());
        assertEquals(72, heroX());
        assertEquals(100, GameEngine.hero.hp);
        assertEquals(100, GameEngine.hero.maxMp);
        assertFalse(Hero.loadFromSave);
        // Starting fresh writes nothing; djsave still holds stage 4 until toStage(3) reaches a
        // save point and overwrites it with the fresh values.
        assertEquals("the old save until the next save point", 4, record("djsave")[STAGE]);

        toStage(3);
        byte[] save = record("djsave");
        assertEquals(3, save[STAGE]);
        assertEquals(100, shortAt(save, HP));
        assertEquals(100, shortAt(save, MAX_MP));
    }

    /**
     * Public fields that save writes, each filled with 101 + i so every field holds a different
     * value and any pair swapped in save or load fails; 101..125 also fit in a byte.
     */
    private static final String[] SAVED = { "hp", "maxHp", "mp", "maxMp", "attackPower", "defense", "speed",
            "experience", "evolveStage", "rank", "turnCount", "actionTimer", "bonusA", "bonusB", "bonusC",
            "bonusD", "nextLevelExp", "bonusE", "heroType", "bestScore", "bestStage", "savedA", "savedB",
            "savedC", "savedD" };

    @Test
    public void theSaveRecordIs285BytesAndLoadReadsBackEveryFieldSaveWrote() throws Exception {
        toMenu();
        newGame();
        Hero hero = GameEngine.hero;
        for (int i = 0; i < SAVED.length; i++) {
            set(hero, SAVED[i], 101 + i);
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 4; j++) {
                hero.monsterStats[i][j] = (short) (300 + 4 * i + j);
            }
        }
        for (int i = 0; i < 50; i++) {
            hero.chestFlags[i][0] = (byte) (i + 1);
            hero.chestFlags[i][1] = (byte) (i + 60);
        }
        for (int i = 0; i < 4; i++) {
            hero.heroLevels[i] = (byte) (5 + i);
        }
        sprites().setPosition(2, 0, 123, FEET);
        // One frame lets the placed position take effect before save reads it for savedX and
        // savedY.
        waitFrames(1);

        hero.save(22);
        assertEquals(285, record("djsave").length);

        Hero loaded = new Hero();
        for (int i = 19; i < SAVED.length; i++) {
            set(loaded, SAVED[i], 0); // the statics
        }
        loaded.load();
        for (int i = 0; i < SAVED.length; i++) {
            assertEquals(SAVED[i], 101 + i, ((Number) field(loaded, SAVED[i])).intValue());
        }
        for (int i = 0; i < 15; i++) {
            assertArrayEquals("monsterStats " + i, hero.monsterStats[i], loaded.monsterStats[i]);
        }
        for (int i = 0; i < 50; i++) {
            assertArrayEquals("chestFlags " + i, hero.chestFlags[i], loaded.chestFlags[i]);
        }
        assertArrayEquals(hero.heroLevels, loaded.heroLevels);
        assertEquals("the stage", 22, loaded.pendingStage);
        assertEquals("x", 123, loaded.savedX);
        assertEquals("y", FEET, loaded.savedY);
    }

    /**
     * Sets a public field by name, boxing the value as byte, short or int to match its type, since
     * Field.set widens but never narrows an Integer.
     */
    private static void set(Object target, String name, int value) throws Exception {
        Field f = target.getClass().getField(name);
        Class<?> type = f.getType();
        f.set(target, type == byte.class ? (Object) (byte) value : type == short.class ? (Object) (short) value : (Object) value);
    }
}
