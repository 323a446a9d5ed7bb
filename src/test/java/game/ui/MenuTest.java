/*
 * Drives the in-game menu pages, the trader's shop and exchange, and the purchase menu and dialog,
 * checking player fields after each key sequence. Tests share one game in name order: a starts it,
 * c equips the sword that e takes off, and each unpaid dialog must grant nothing.
 * GameMap.pendingInput gives the state (-1 play, 0 the menu, n page n), and the map's mode values
 * 6, 7 and 8 mean shop, exchange and purchase menu.
 */
package game.ui;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The in-game menu, the trader's shop, the exchange, the purchase menu and dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    @Test
    public void a_menuMovesOverItsPagesAndPlayResumes() {
        newGame();
        clearEnemies();
        press(LEFT_SOFT);
        waitFor("the in-game menu", () -> GameMap.pendingInput == 0);
        press(DOWN, DOWN);
        assertEquals(2, game.menuCursor);
        // From 2, three UPs go to 1, then 0, then wrap to 6, the last of seven entries.
        press(UP, UP, UP);
        assertEquals(6, game.menuCursor);
        press(RIGHT_SOFT);
        waitFor("play", () -> GameMap.pendingInput == -1);
        short x = player().position[0];
        press(RIGHT);
        holdUntil(RIGHT, () -> player().position[0] > x);
        assertTrue(player().position[0] > x);
    }

    @Test
    public void b_statusPageSpendsAFreePointOnAnAttribute() {
        // With one free point in stats[12], FIRE on the first attribute spends it for +1 to
        // stats[8] and +2 attack.
        player().stats[12] = 1;
        int strength = player().stats[8];
        int attack = player().stats[4];
        openPage(1);
        press(FIRE);
        assertEquals(0, player().stats[12]);
        assertEquals(strength + 1, player().stats[8]);
        assertEquals(attack + 2, player().stats[4]);
        // no point left: nothing moves
        press(FIRE);
        assertEquals(strength + 1, player().stats[8]);
        leaveMenu();
    }

    @Test
    public void c_bagUsesAConsumableAndEquipsAPiece() {
        player().addItem(RecordSet.records[0]);
        player().stats[0] = 10;
        openPage(2);
        // The first FIRE picks the consumable and the second uses it: hp goes from 10 to 40, and
        // the emptied slot becomes null.
        press(FIRE, FIRE);
        assertEquals(40, player().stats[0]);
        assertNull(player().slots[0]);
        // Code 3 is kind 0 (3 >> 12), row 3: a Monster piece. Its column 9, the attack bonus, is
        // added to stats[4] once the piece lands in equipped[2].
        Item sword = GameCanvas.createItem(3);
        player().addItem(sword);
        int attack = player().stats[4];
        press(FIRE);
        sleep(200);
        press(FIRE);
        assertSame(sword, SkillBar.equipped[2]);
        assertEquals(attack + sword.transfer(9, 0, null, false), player().stats[4]);
        assertNull(player().slots[0]);
        leaveMenu();
    }

    @Test
    public void d_stockBuysConsumablesAndSendsEquipmentToTheDialog() {
        int money = player().stats[14];
        openPage(3);
        // The first stock item costs 20 and lands in slot 0. With 5 money the second buy fails and
        // its count stays 1.
        press(FIRE, FIRE);
        assertEquals(money - 20, player().stats[14]);
        assertEquals(0, player().indexOfItem(4097));
        player().stats[14] = 5;
        press(FIRE, FIRE);
        waitForBox("金钱不足");
        press(FIRE);
        assertEquals(1, SkillBar.slotCounts[0]);
        // the equipment entry (the last) opens the purchase dialog
        press(LEFT, FIRE, FIRE);
        cancelDialog();
        assertEquals(5, player().stats[14]);
        leaveMenu();
    }

    @Test
    public void e_unequippingAsksAndPutsThePieceBack() {
        int attack = player().stats[4];
        Item sword = SkillBar.equipped[2];
        openPage(4);
        // Two DOWNs reach the third equipment slot, where c put the sword. Confirming takes its
        // attack bonus off and returns the sword to the bag.
        press(DOWN, DOWN, FIRE);
        waitForBox("卸下");
        press(FIRE);
        assertNull(SkillBar.equipped[2]);
        assertEquals(attack - sword.transfer(9, 0, null, false), player().stats[4]);
        assertTrue(player().indexOfItem(sword.getCode()) >= 0);
        leaveMenu();
    }

    @Test
    public void f_openingSkillOneGoesThroughTheDialog() {
        // stats[15] is raised for the attempt and set back to 1 afterwards. Cancelling the dialog
        // leaves skill 1's column 3 at 0.
        player().stats[15] = 8;
        openPage(5);
        press(RIGHT, FIRE);
        cancelDialog();
        assertEquals(0, player().skills[1][3]);
        player().stats[15] = 1;
        leaveMenu();
    }

    @Test
    public void g_systemSaveStaysShutWhileUnpaidAndQuitAsks() {
        // With no save and no unlock bit, the second system entry, save, goes to the dialog. The
        // unpaid answer writes no record.
        GameMap.deleteSaveRecord();
        openPage(7);
        press(DOWN, FIRE);
        waitFor("the purchase dialog", GameHarness::dialogShown);
        press(LEFT_SOFT);
        waitFor("the unpaid answer", () -> StateHolder.getCurrent() == 3);
        press(FIRE);
        waitFor("the game", () -> !dialogShown());
        press('0');
        assertFalse(GameMap.hasSaveRecord());
        assertEquals(0, GameCanvas.unlockFlags);
        // Three DOWNs from the second entry reach the fifth, quit. RIGHT_SOFT declines its
        // question, so play (101) goes on.
        press(DOWN, DOWN, DOWN, FIRE);
        waitForBox("退出");
        press(RIGHT_SOFT);
        waitFor("play", () -> GameMap.pendingInput == -1);
        assertEquals(101, screenState());
    }

    /** Walks into the trader below him and picks a choice: 0 leave, 1 trade, 2 exchange. */
    static void talkToTrader(int choice) {
        place(player(), 6, 4);
        press(UP);
        holdUntil(UP, () -> !box().isEmpty());
        waitForBox("客官");
        press(FIRE);
        waitForBox("请选择");
        // the box has room for the prompt and a line for each of the three choices
        assertTrue((Short)get("boxHeight") >= 5 * game.lineHeight);
        for (int i = 0; i < choice; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void h_tradersShopBuysAndSells() {
        talkToTrader(1);
        waitFor("the shop", () -> map().getStatValue(0, 0, false) == 6);
        // 100 money minus the 20 price is 80. Selling the potion back pays half its price, 10, for
        // 90, and takes one from its slot's count.
        player().stats[14] = 100;
        press(FIRE, FIRE);
        assertEquals(80, player().stats[14]);
        int slot = player().indexOfItem(4097);
        int count = SkillBar.slotCounts[slot];
        // down past the stock grid into the bag, then sell the first bag item for half its price
        for (int i = 0; i < (Integer)get("gridRows"); ++i) {
            press(DOWN);
        }
        press(FIRE, FIRE);
        assertEquals(90, player().stats[14]);
        assertEquals(count - 1, SkillBar.slotCounts[slot]);
        press(RIGHT_SOFT);
        waitFor("play", () -> map().getStatValue(0, 0, false) == 4);
    }

    @Test
    public void i_exchangeCraftsOnlyWhatTheBagHolds() {
        // learnt: recipe 1 (its big pill is not in the bag) and recipe 4 (shoes from two salves)
        EquipTable.records[1].transfer(7, 1, null, true);
        EquipTable.records[4].transfer(7, 1, null, true);
        // The two added items are records[4], code 4101. Only one line is craftable, the result's
        // name then "=". Crafting costs 50 of the 100 money, uses both items and bags code 5.
        player().addItem(RecordSet.records[4]);
        player().addItem(RecordSet.records[4]);
        player().stats[14] = 100;
        talkToTrader(2);
        waitFor("the exchange", () -> map().getStatValue(0, 0, false) == 7);
        sleep(300);
        press(FIRE);
        waitFor("the craftable list", () -> map().exchangeStep == 1);
        String[] lines = (String[])get("infoLines");
        assertEquals(1, lines.length);
        assertTrue(lines[0], lines[0].startsWith("布鞋="));
        press(FIRE);
        waitForBox("金钱");
        press(FIRE);
        waitForBox("制作成功");
        press(FIRE);
        assertEquals(50, player().stats[14]);
        assertEquals(-1, player().indexOfItem(4101));
        assertTrue(player().indexOfItem(5) >= 0);
        press(RIGHT_SOFT);
        waitFor("play", () -> map().getStatValue(0, 0, false) == 4);
    }

    @Test
    public void j_purchaseMenuEntriesOpenTheDialog() {
        press(RIGHT_SOFT);
        // RIGHT_SOFT in play opens the purchase menu, mode 8. Its first and second entries each
        // lead to the dialog.
        waitFor("the purchase menu", () -> map().getStatValue(0, 0, false) == 8);
        press(FIRE);
        cancelDialog();
        press(DOWN, FIRE);
        cancelDialog();
        press(RIGHT_SOFT);
        waitFor("play", () -> map().getStatValue(0, 0, false) == 4);
    }

    @Test
    public void k_dialogConfirmAnswersUnpaidAndGrantsNothing() {
        // The level column 6 of skills 0 and 1 must not change, and no unlock bit may be set, when
        // the dialog, which opens in state 0, answers unpaid.
        int[] levels = { player().skills[0][6], player().skills[1][6] };
        press(RIGHT_SOFT);
        waitFor("the purchase menu", () -> map().getStatValue(0, 0, false) == 8);
        press(FIRE);
        waitFor("the purchase dialog", GameHarness::dialogShown);
        assertEquals(0, StateHolder.getCurrent());
        press(LEFT_SOFT);
        waitFor("the unpaid answer", () -> StateHolder.getCurrent() == 3);
        assertTrue(dialogShown());
        press(FIRE);
        waitFor("the game", () -> !dialogShown());
        assertTrue(flag("paused"));
        press('0');
        assertEquals(levels[0], player().skills[0][6]);
        assertEquals(levels[1], player().skills[1][6]);
        assertEquals(0, GameCanvas.unlockFlags);
        press(RIGHT_SOFT);
        waitFor("play", () -> map().getStatValue(0, 0, false) == 4);
    }
}
