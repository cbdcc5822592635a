import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * SMS purchases through the billing stand-in (stubs/Sms.java): the catalog panel and the
 * continues offer open the purchase screen, an unpaid answer grants nothing, and a paid one (only
 * when a test calls answerPaid) grants the offer's reward and saves it in "djsmssave".
 */
public class SmsTest extends GameDriver {

    private Sms sms() {
        return game().mSms;
    }

    /** The in-game menu's catalog (row 2), its cursor moved down `row` offers. */
    private void openCatalogAt(int row) {
        // The left soft key opens the in-game menu, and two DOWN taps move to the catalog row
        // before FIRE.
        tap(LEFT_SOFT);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        // The count starts at the pager's current position, so the cursor only ever moves down: a
        // row at or above it taps nothing.
        for (int i = GameEngine.shop.smsPager.getPosition(); i < row; i++) {
            tap(DOWN);
        }
    }

    /** On the purchase screen: pages to the confirm state and sends. */
    private void pageAndSend() {
        tap(FIRE);
        assertEquals("the last page leads to the confirm state", 1, sms().SMS_State);
        // With keyLayout 0 the left soft key is the send key.
        tap(LEFT_SOFT);
    }

    /** The "djsmssave" record, or null when there is none. */
    private static byte[] smsRecord() throws Exception {
        // listRecordStores gives null when the MIDlet has no stores yet, and opening a missing
        // store without create would throw.
        String[] names = recordStores().listRecordStores();
        if (names == null || !Arrays.asList(names).contains("djsmssave")) {
            return null;
        }
        RecordStore store = recordStores().openRecordStore("djsmssave", false);
        try {
            // Record ID 1 is the first record ever added to the store.
            return store.getRecord(1);
        } finally {
            // Closing in finally keeps the store's open count balanced even when getRecord throws.
            store.closeRecordStore();
        }
    }

    /** A catalog offer opens the purchase screen; the unpaid answer grants and saves nothing. */
    @Test
    public void catalogOfferOpensThePurchaseScreenAndAnUnpaidAnswerGrantsNothing() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        // The gold is taken before the purchase so the checks below compare against it.
        int gold = Inventory.gold;
        openCatalogAt(0);
        tap(FIRE);

        assertEquals(2, GameEngine.screenMode);
        String text = new String(shop.smsMessage.text);
        assertTrue(text, text.contains("金币礼包") && text.contains("合计4元"));
        pageAndSend();
        // The sender thread polls for up to 40 × 25 ms = 1 s for the sending state, so a 3 s wait
        // covers it.
        waitFor("the unpaid answer", () -> sms().SMS_State == 3, 3000);
        // The answer arrives on the sender thread, so two frames let the game loop react before
        // the checks.
        waitFrames(2);

        assertEquals(gold, Inventory.gold);
        assertEquals(0, shop.points);
        assertEquals(0, shop.saveFlag1);
        assertEquals(0, shop.order.itemCount);
        assertNull("nothing is saved as bought", smsRecord());
        tap(RIGHT_SOFT);
        assertEquals(0, GameEngine.screenMode);
        assertEquals(3, GameMain.state);
        // The panel hides only after the next frames run.
        waitFrames(2);
        assertFalse(shop.shopPanelVisible);
    }

    /**
     * The continues offer, as Hero.hurt opens it (GameMain.stop, then the offer on state 4):
     * declined, it puts back the state it came from (3) and goes on to the main menu.
     */
    @Test
    public void declinedContinuesOfferInState4ReturnsFromPlayToTheMainMenu() throws Exception {
        toMenu();
        newGame();
        game().stop();
        // This follows the same order as Hero.hurt: stop first, then open the offer while the
        // state is 4.
        GameEngine.hud.open(0, 6);
        assertEquals(4, GameMain.state);
        assertTrue(new String(GameEngine.shop.smsMessage.text).contains("五次续命"));
        pageAndSend();
        waitFor("the unpaid answer", () -> sms().SMS_State == 3, 3000);

        tap(RIGHT_SOFT);
        assertEquals("the state before the menu's transition", (byte) 3, field(game(), "prevState"));
        // Going back to the main menu runs a timed transition, hence the long wait.
        waitFor("the main menu", () -> GameMain.state == 2 && menu().stage == 5, 20000);
        assertEquals(0, GameEngine.screenMode);
        // Declining still writes the record, as 12 zero bytes.
        assertArrayEquals("no continues bought", new byte[12], smsRecord());
    }

    /** Paid catalog offers 0, 5, 7 and 8 grant their rewards and save them in "djsmssave". */
    @Test
    public void paidCatalogOffersGrantTheirRewardsAndAreSaved() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        Hero hero = GameEngine.hero;
        int gold = Inventory.gold;
        // This is set before the first send, so every purchase in this test is answered as paid.
        sms().answerPaid();

        openCatalogAt(0);
        tap(FIRE);
        pageAndSend();
        // Each wait keys on that offer's own flag or total, so an earlier reward cannot satisfy a
        // later wait.
        waitFor("offer 0's reward", () -> shop.saveFlag1 == 1, 3000);
        assertEquals(gold + 1000, Inventory.gold);
        assertEquals(6, shop.order.countOf(0));
        tap(FIRE);
        assertEquals("the success message closes back to play", 0, GameEngine.screenMode);

        openCatalogAt(5);
        tap(FIRE);
        pageAndSend();
        // The total is cumulative: 1000 from offer 0 plus 10000 from offer 5.
        waitFor("offer 5's reward", () -> Inventory.gold == gold + 11000, 3000);
        tap(FIRE);
        assertEquals("offer 5 closes back to the catalog", 1, GameEngine.screenMode);
        assertTrue(shop.shopPanelVisible);

        tap(DOWN); // offer 7
        tap(FIRE);
        pageAndSend();
        waitFor("offer 7's reward", () -> shop.saveFlag6 == 1, 3000);
        assertArrayEquals(new byte[] { 17, 18, 19, 20 }, Arrays.copyOfRange(hero.equipSlots, 4, 8));
        tap(FIRE);

        openCatalogAt(7);
        tap(FIRE);
        pageAndSend();
        waitFor("offer 8's reward", () -> shop.saveFlag7 == 1, 3000);
        assertArrayEquals(new byte[] { 1, 1, 1, 1 }, hero.slotsOpened);
        tap(FIRE);
        assertEquals(0, GameEngine.screenMode);

        // saveFlag1, saveLevel, saveFlag2-5, points (11000 = 0x2AF8), saveFlag6, saveFlag7
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0x2A, (byte) 0xF8, 1, 1 }, smsRecord());
    }

    /** A paid continues offer sets 5 continues and shows the save-level prompt on closing. */
    @Test
    public void paidContinuesOfferShowsTheContinuesLeftOnClosing() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        sms().answerPaid();
        game().stop();
        GameEngine.hud.open(0, 6);
        pageAndSend();
        waitFor("the continues", () -> shop.saveLevel == 5, 3000);
        // Byte 1 of the record is saveLevel.
        assertArrayEquals(new byte[] { 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, smsRecord());

        tap(FIRE);
        assertEquals("the success message closes back to play's state", 3, GameMain.state);
        assertEquals(3, GameEngine.screenMode);
        assertEquals("你还有5次续命机会。", text(shop.sendPrompt));
        // DOWN leaves the prompt open, and the '5' key below closes it.
        tap(DOWN);
        assertEquals(3, GameEngine.screenMode);
        tap('5');
        assertEquals(0, GameEngine.screenMode);
    }
}
