import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu (left soft key in play) and its panels: the bag with its number picker and
 * quick slots, the warehouse that makes items from bag materials, and the tips and list popup
 * that answer on top of them.
 */
public class PanelTest extends GameDriver {

    /** Opens the in-game menu from play and the panel of menu row `row`. */
    private void openPanel(int row) {
        // The menu always opens with its cursor on row 0, so each DOWN moves one row: 0 is the
        // warehouse, 1 the bag, 2 the catalog.
        tap(LEFT_SOFT);
        for (int i = 0; i < row; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    private static boolean listPopupVisible() {
        // The cast assumes field returns the flag boxed, so a null here would throw on unboxing
        // rather than read as false.
        return (Boolean) field(GameEngine.shop, "listPopupVisible");
    }

    /** The menu: left soft key opens it, up and down wrap its rows, each row opens its panel. */
    @Test
    public void leftSoftKeyOpensTheMenuWhoseRowsOpenEachPanelWhileTheWorldStandsStill() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        // The enemy is set walking and seen to move first, so an x that then stays put shows the
        // menu froze it, not that it stood idle.
        final int enemy = slotOf(1, 29);
        sprites().setAction(1, enemy, (byte) 1); // walking
        final int start = sprites().getX(1, enemy);
        waitFor("the enemy to walk", () -> sprites().getX(1, enemy) != start, 3000);

        tap(LEFT_SOFT);
        assertEquals(1, GameEngine.screenMode);
        assertTrue(shop.menuVisible);
        assertEquals(0, shop.menuCursor);
        int frozenAt = sprites().getX(1, enemy);
        // Ten frames is long enough to see the walking enemy move if the menu did not freeze it.
        waitFrames(10);
        assertEquals("the enemy walks behind the menu", frozenAt, sprites().getX(1, enemy));

        // The menu has three rows and wraps both ways: up from row 0 goes to row 2, and down from
        // row 2 goes back to 0.
        tap(UP);
        assertEquals(2, shop.menuCursor);
        tap(DOWN);
        assertEquals(0, shop.menuCursor);
        // Each pass opens the row under the cursor, comes back to the menu on that same row, then
        // steps down to the next row.
        for (int row = 0; row < 3; row++) {
            tap(FIRE);
            assertFalse(shop.menuVisible);
            assertEquals("warehouse from row " + row, row == 0, shop.craftPanelVisible);
            assertEquals("bag from row " + row, row == 1, shop.bagPanelVisible);
            assertEquals("catalog from row " + row, row == 2, shop.shopPanelVisible);
            tap(RIGHT_SOFT);
            assertTrue("back from panel " + row + " shows the menu", shop.menuVisible);
            tap(DOWN);
        }
        assertEquals(frozenAt, sprites().getX(1, enemy));

        // Back on the menu itself leaves it and returns to play: screen mode 0 and state 3.
        tap(RIGHT_SOFT);
        assertEquals(0, GameEngine.screenMode);
        waitFor("the enemy to walk on", () -> sprites().getX(1, enemy) != frozenAt, 3000);
        assertFalse(shop.menuVisible);
        assertEquals(3, GameMain.state);
    }

    /** The bag: the cursor moves over its entries and the number picker picks how many to use. */
    @Test
    public void bagCursorAndNumberPickerUseTheChosenAmount() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        Inventory bag = shop.order;
        // Entries keep the order they were added, so item 1 is entry 0 and item 0, five of them,
        // is entry 1.
        bag.addItem(1, 1);
        bag.addItem(0, 5);
        // With hp 10, three heals of 20 give 70 and stay clear of the new game's maximum.
        GameEngine.hero.hp = 10;
        openPanel(1);
        assertTrue(shop.bagPanelVisible);

        // Unlike the menu, the bag's cursor does not wrap: the second DOWN stays on entry 1.
        tap(DOWN);
        tap(DOWN);
        assertEquals("the cursor stops at the last entry", 1, bag.cursorIndex);
        tap(FIRE);
        assertEquals(1, shop.bagPickerState);
        assertEquals("the picker starts at the amount held", 5, shop.pickerValue);
        // The picker cannot go above the amount held, so RIGHT at 5 stays at 5; 5 - 3 + 1 = 3.
        tap(RIGHT);
        assertEquals(5, shop.pickerValue);
        tap(LEFT);
        tap(LEFT);
        tap(LEFT);
        tap(RIGHT);
        assertEquals(3, shop.pickerValue);
        tap(FIRE);

        assertEquals(0, shop.bagPickerState);
        assertEquals("three heals of 20", 70, GameEngine.hero.hp);
        assertEquals(2, bag.countOf(0));
        // Reopens the picker on the same entry; its back key then closes only the picker.
        tap(FIRE);
        tap(RIGHT_SOFT);
        assertEquals("the picker's back key uses nothing", 2, bag.countOf(0));
        assertTrue(shop.bagPanelVisible);
        assertEquals(1, bag.countOf(1));
    }

    /** applyItem by item type; a use that has no effect shows tip 35 and keeps the item. */
    @Test
    public void itemsTakeEffectByTypeAndAUselessOneStaysInTheBag() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        Hero hero = GameEngine.hero;
        Inventory bag = shop.order;
        // Start values are set so the caps come into play: the second of each +5 item stops short
        // of its full gain.
        hero.maxHp = 300;
        hero.hp = 10;
        hero.attackPower = 92;
        hero.speed = 42;
        int[] items = { 1, 2, 7, 3, 5, 6 };
        for (int item : items) {
            // Two of items 5 and 6, so the second use of each meets its cap: attack 92 + 5 = 97,
            // then 100 rather than 102.
            bag.addItem(item, item == 5 || item == 6 ? 2 : 1);
        }
        openPanel(1);
        // Each use takes every unit of its entry, so the next item moves up under the cursor and
        // getSelectedItem follows the list above.
        for (int item : items) {
            assertEquals(item, bag.getSelectedItem());
            tap(FIRE); // the picker, at the amount held
            tap(FIRE);
        }
        assertEquals("heals of 50 and 100", 160, hero.hp);
        assertEquals(320, hero.maxHp);
        assertEquals(150, hero.maxMp);
        assertEquals("+5 then up to the defense", 100, hero.attackPower);
        assertEquals("+5 then up to the experience", 50, hero.speed);
        assertEquals(0, bag.itemCount);

        bag.addItem(0, 3);
        // 290 of 320: the first heal gives 310, the second stops at 320, and the third would heal
        // nothing, so that one is kept and tip 35 shows.
        hero.hp = 290;
        tap(FIRE);
        tap(FIRE);
        assertEquals(320, hero.hp);
        assertEquals("the use that would not heal is kept", 1, bag.countOf(0));
        assertTrue(shop.isTipsVisible());
        assertEquals(35, shop.tipId);
        // The tip takes this key, so the bag underneath must still be open.
        tap(RIGHT_SOFT);
        assertFalse("any key closes the tip", shop.isTipsVisible());
        assertTrue("the key only closed the tip", shop.bagPanelVisible);
    }

    /** Quick slots: '4' and '6' in the bag fill them, and in play use their item. */
    @Test
    public void quickSlotsFilledInTheBagUseTheirItemInPlay() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        Inventory bag = shop.order;
        bag.addItem(0, 2);
        bag.addItem(4, 2);
        openPanel(1);
        // '6' puts the entry under the cursor in slot 1, and '4' puts it in slot 0.
        tap('6');
        tap(DOWN);
        tap('4');
        assertEquals(4, bag.quickSlots[0]);
        assertEquals(0, bag.quickSlots[1]);
        // Two backs: bag to menu, then menu to play.
        tap(RIGHT_SOFT);
        tap(RIGHT_SOFT);
        assertEquals(0, GameEngine.screenMode);

        GameEngine.hero.hp = 50;
        // In play '6' uses slot 1's item 0, a heal of 20: 50 + 20 = 70.
        tap('6');
        assertEquals(70, GameEngine.hero.hp);
        assertEquals(1, bag.countOf(0));
        // Slot 0 holds item 4, the return item, which takes the hero to the town, stage 12.
        tap('4');
        waitFor("the town", () -> GameMain.state == 3 && GameCanvas.level.getNumber() == 12, 20000);
        assertEquals(1, bag.countOf(4));
        // The town's checkpoint shows a tip, and a key pressed while it is up would only close it.
        waitFor("the checkpoint's tip to go", () -> !shop.isTipsVisible(), 5000);
        tap('4');
        assertEquals("the return item is refused in the town", 35, shop.tipId);
        assertEquals(1, bag.countOf(4));
        assertEquals(12, GameCanvas.level.getNumber());
    }

    /** A return item takes the hero to the town once, so picking two of them uses only one. */
    @Test
    public void pickingTwoReturnItemsUsesOnlyOne() throws Exception {
        toMenu();
        newGame();
        Inventory bag = GameEngine.shop.order;
        bag.addItem(4, 2);
        openPanel(1);
        // The picker starts at the 2 held; choosing both still spends one, since the first use
        // already leaves the stage.
        tap(FIRE);
        assertEquals(2, GameEngine.shop.pickerValue);
        tap(FIRE);
        waitFor("the town", () -> GameMain.state == 3 && GameCanvas.level.getNumber() == 12, 20000);
        assertEquals(1, bag.countOf(4));
    }

    /** The warehouse lists store.dat and makes an item from the bag's materials, or says what it needs. */
    @Test
    public void warehouseMakesAnItemFromBagMaterialsOrListsWhatItNeeds() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        Inventory bag = shop.order;
        bag.addItem(13, 2); // recipe 1: item 7 from 2 of item 13 and 1 of item 12
        bag.addItem(12, 1);
        bag.addItem(48, 2); // recipe 2: item 3 from 3 of item 48
        openPanel(0);
        assertTrue(shop.craftPanelVisible);
        // Row 0 of craftList lists the items each recipe makes, in recipe order, and -1 ends the
        // list.
        assertEquals(2, shop.craftList.getItem(0, 0));
        assertEquals(7, shop.craftList.getItem(0, 1));
        assertEquals(3, shop.craftList.getItem(0, 2));
        assertEquals(-1, shop.craftList.getItem(0, 3));

        // DOWN selects recipe 1, and FIRE asks for confirmation before anything is made.
        tap(DOWN);
        tap(FIRE);
        assertTrue(listPopupVisible());
        assertEquals("确定合成吗？", text(shop.listPopupBox));
        // Confirming uses up exactly the 2 of item 13 and the 1 of item 12 and adds one item 7.
        tap(FIRE);
        assertEquals(1, bag.countOf(7));
        assertEquals(0, bag.countOf(13));
        assertEquals(0, bag.countOf(12));
        assertEquals(99, shop.tipId);
        assertEquals("获得：体力丹", text(shop.tipsBox));
        tap(RIGHT_SOFT); // closes the tip

        // Recipe 2 needs three of item 48 but the bag holds two, so nothing is made, the materials
        // stay, tip 99 lists the need, and the panel stays open.
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        assertEquals(0, bag.countOf(3));
        assertEquals(2, bag.countOf(48));
        assertEquals(99, shop.tipId);
        assertEquals("需要：材料483个", text(shop.tipsBox));
        assertTrue(shop.craftPanelVisible);
    }

    /** Making an item the full bag has no room for keeps its materials and says the bag is full. */
    @Test
    public void aFullBagKeepsTheMaterialsOfAnItemItHasNoRoomFor() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        Inventory bag = shop.order;
        // Three and two leave materials over after the recipe, so their entries stay and making
        // item 7 frees no room in the bag.
        bag.addItem(13, 3); // materials of item 7, with some left over
        bag.addItem(12, 2);
        // Each new item number takes a new entry until the bag holds CAPACITY entries.
        for (int item = 20; bag.itemCount < Inventory.CAPACITY; item++) {
            bag.addItem(item, 1);
        }
        openPanel(0);
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        assertEquals(3, bag.countOf(13));
        assertEquals(2, bag.countOf(12));
        // Tip 44 reports the full bag, and neither material count changes.
        assertEquals(44, shop.tipId);
    }

    /** handleListPopupKey and handleTipsKey: which keys answer and close them. */
    @Test
    public void listPopupAndTipsAnswerOnlyTheKeysTheyCheck() throws Exception {
        toMenu();
        newGame();
        SmsShopScreen shop = GameEngine.shop;
        Inventory bag = shop.order;
        bag.addItem(0, 2); // recipe 0: item 2 from 2 of item 0 and 1 of item 9
        bag.addItem(9, 1);
        openPanel(0);
        // FIRE on recipe 0 opens the confirmation; DOWN neither answers it nor moves the list.
        tap(FIRE);
        tap(DOWN);
        assertTrue("down does not answer the popup", listPopupVisible());
        assertEquals(0, shop.craftList.getPosition());
        // The right soft key answers 1, no: the popup closes and nothing is made.
        tap(RIGHT_SOFT);
        assertFalse(listPopupVisible());
        assertEquals(1, shop.listPopupAnswer);
        assertEquals("no answer, no item", 0, bag.countOf(2));
        assertTrue(shop.craftPanelVisible);
        tap(FIRE);
        // The left soft key answers 0, yes, and the item is made.
        tap(LEFT_SOFT);
        assertEquals(0, shop.listPopupAnswer);
        assertEquals(1, bag.countOf(2));
        tap(RIGHT_SOFT); // the tip
        tap(RIGHT_SOFT); // the panel
        tap(RIGHT_SOFT); // the menu
        assertEquals(0, GameEngine.screenMode);

        // Tip 120 is shown straight over play, with no panel beneath it.
        shop.showTips((byte) 120, shop.texts[52]);
        tap(FIRE);
        // Action 13 is the hero's first attack hit, so FIRE did not reach play under the tip.
        assertNotEquals("no attack behind tip 120", 13, sprites().getAction(2, 0));
        // Only '0' closes tip 120, so the left soft key neither closes it nor opens the menu.
        tap(LEFT_SOFT);
        assertTrue("tip 120 waits for '0'", shop.isTipsVisible());
        assertEquals(0, GameEngine.screenMode);
        tap('0');
        assertFalse(shop.isTipsVisible());
        tap(LEFT_SOFT);
        assertEquals(1, GameEngine.screenMode);
    }
}
