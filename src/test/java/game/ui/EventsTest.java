/*
 * Plays map events, the save record and the ending through the running game: each test moves the
 * player by keys and placement, waits for box text, the purchase dialog or a screen state, then
 * reads game fields directly. Tests run in name order on one game, and later ones need earlier
 * ones: e checks the chest b opened and the quest c set, f needs the save e wrote, and the first g
 * test counts the records left in the stores.
 */
package game.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Map events, saving and continuing, the unlock record and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest extends GameHarness {

    /** Walks from (col, row) one step in a direction, into whatever stands there. */
    static void bump(int col, int row, int key) {
        // Placing also scrolls the view. A single press only turns the player, so the key is then
        // held until the bump has an effect: a box, the dialog, or the map's mode value leaving 4,
        // which is its value during play.
        place(player(), col, row);
        press(key);
        holdUntil(key, () -> !box().isEmpty() || dialogShown() || map().getStatValue(0, 0, false) != 4);
    }

    /** The system page's quit, which asks first. */
    static void quitToMainMenu() {
        // Four DOWNs from the first entry reach the fifth, quit. LEFT_SOFT confirms its question,
        // while MenuTest's RIGHT_SOFT declines it.
        openPage(7);
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForBox("退出");
        press(LEFT_SOFT);
        waitForMainMenu();
    }

    @Test
    public void a_continueWithoutASaveSaysSo() {
        GameMap.deleteSaveRecord();
        // Runs first, from the main menu that startGame leaves. RIGHT moves to continue and FIRE
        // picks it. Once the box is dismissed the screen is still the menu, 100.
        press(RIGHT, FIRE);
        waitForBox("没有存档");
        press(FIRE);
        assertEquals(100, screenState());
        press(LEFT);
    }

    @Test
    public void b_chestGivesItsRewardOnce() {
        newGame();
        clearEnemies();
        // The chest gives either money or an item, so the check accepts a rise of at least 190 or
        // exactly one filled bag slot. Tile flag 2 then marks the chest as opened.
        int money = player().stats[14];
        bump(2, 8, DOWN);
        waitForBox("获得");
        press(FIRE);
        assertEquals(2, map().getTileFlag(-1, 3, 0, false));
        int bagged = 0;
        for (Item item : player().slots) {
            bagged += item == null ? 0 : 1;
        }
        assertTrue(player().stats[14] >= money + 190 || bagged == 1);
        money = player().stats[14];
        // A second 800 ms bump into the opened chest must show no box and pay nothing.
        place(player(), 2, 8);
        hold(DOWN, 800);
        assertEquals("", box());
        assertEquals(money, player().stats[14]);
    }

    /** Opens the quest page, paints it and reads the title it draws. */
    static String questPageTitle() {
        openPage(6);
        // painted directly, so a throw fails the test: the host prints it and goes on
        game.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
        String[] title = { "" };
        // The page's title is column 0 of the quest list at row GameMap.currentScript. At -1,
        // before any quest, a placeholder title is expected.
        GameCanvas.accessValue((java.util.Vector)get("questList"), GameMap.currentScript, 0, 0, title, false);
        leaveMenu();
        return title[0];
    }

    @Test
    public void c_questPageBeforeAnyQuestThenTheSignSetsQuestFlagOne() {
        assertEquals(-1, GameMap.currentScript);
        assertEquals("暂无任务", questPageTitle());
        bump(8, 3, UP);
        waitForBox("石碑");
        press(FIRE);
        assertEquals(1, GameMap.currentScript);
        assertEquals("魔王的传闻", questPageTitle());
    }

    @Test
    public void d_gatedPassageAsksAndPushesBackWhileUnpaid() {
        // The dialog opens on choice 4, and LEFT_SOFT confirms it into the unpaid answer. Unpaid,
        // the player is pushed back to row 6 or below and no unlock bit is set.
        bump(13, 7, UP);
        waitFor("the purchase dialog", GameHarness::dialogShown);
        assertEquals(4, DialogCanvas.getInstance().choice);
        press(LEFT_SOFT);
        waitFor("the unpaid answer", () -> StateHolder.getCurrent() == 3);
        press(FIRE);
        waitFor("the game", () -> !dialogShown());
        press('0');
        assertTrue(player().state[1] >= 6);
        assertEquals(0, GameCanvas.unlockFlags);
    }

    @Test
    public void e_saveStoneSavesAndContinueRestores() throws Exception {
        // Recipe 2 is marked learnt before saving. Afterwards it is unlearnt, the money is raised
        // and the player is moved, so each restored value shows that continue read the save.
        EquipTable.records[2].transfer(7, 1, null, true);
        bump(2, 7, UP);
        waitForBox("进度已保存");
        press(FIRE);
        assertTrue(GameMap.hasSaveRecord());
        short[] position = { player().position[0], player().position[1] };
        int money = player().stats[14];
        // change what was saved, then quit and continue
        player().stats[14] = money + 500;
        EquipTable.records[2].transfer(7, 0, null, true);
        place(player(), 9, 9);
        quitToMainMenu();
        press(RIGHT, FIRE);
        waitFor("play", () -> screenState() == 101);
        waitFor("the restored map", () -> map().getStatValue(0, 0, false) == 4);
        assertEquals(position[0], player().position[0]);
        assertEquals(position[1], player().position[1]);
        assertEquals(money, player().stats[14]);
        assertEquals(1, EquipTable.records[2].transfer(7, 0, null, false));
        assertEquals(2, map().getTileFlag(-1, 3, 0, false));
        assertEquals(1, GameMap.currentScript);
    }

    @Test
    public void f_newGameOverASaveAsksAndNoKeepsIt() {
        quitToMainMenu();
        // quitToMainMenu leaves the cursor on new game. With e's save present FIRE asks to
        // overwrite, and RIGHT_SOFT declines, so the record stays.
        assertEquals(0, game.menuCursor);
        press(FIRE);
        waitForBox("覆盖");
        press(RIGHT_SOFT);
        waitForMainMenu();
        assertTrue(GameMap.hasSaveRecord());
    }

    @Test
    public void g_unlockRecordIsKeptInItsOwnStoreAndStaysEmptyUnpaid() throws Exception {
        // openRecordStore with create false fails on a missing store. The unlock store is
        // therefore expected to exist but hold no record, and the save store to hold exactly one.
        RecordStore unlocks = RecordStore.openRecordStore("tianlong", false);
        assertEquals(0, unlocks.getNumRecords());
        unlocks.closeRecordStore();
        RecordStore save = RecordStore.openRecordStore("game", false);
        assertEquals(1, save.getNumRecords());
        save.closeRecordStore();
    }

    @Test
    public void g_unlockRecordKeepsFlagsAndStatsAcrossReads() throws Exception {
        // Bits 2 and 8 (4 + 256 = 260) and stats[3] are saved, then zeroed. They are read back
        // through the private readSaveRecord, which must restore both.
        GameCanvas.unlockFlags = 1 << 2 | 1 << 8;
        DialogCanvas.stats[3] = 42;
        GameMap.saveGame();
        GameCanvas.unlockFlags = 0;
        DialogCanvas.stats[3] = 0;
        java.lang.reflect.Method read = GameMap.class.getDeclaredMethod("readSaveRecord");
        read.setAccessible(true);
        read.invoke(null);
        assertEquals(1 << 2 | 1 << 8, GameCanvas.unlockFlags);
        assertEquals(42, DialogCanvas.stats[3]);
    }

    @Test
    public void g_whenPaidTheSystemSaveGoesThroughWithoutTheDialog() {
        // the paid branch: unlock bit 2 is what a paid purchase of choice 5 sets
        GameCanvas.unlockFlags = 1 << 2;
        GameMap.deleteSaveRecord();
        newGame();
        openPage(7);
        press(DOWN, FIRE);
        waitForBox("保存成功");
        assertFalse(dialogShown());
        press(FIRE);
        assertTrue(GameMap.hasSaveRecord());
        // Clearing the bit and saving again leaves the stored flags at 0, so later tests run
        // unpaid.
        GameCanvas.unlockFlags = 0;
        GameMap.saveGame();
        quitToMainMenu();
    }

    @Test
    public void h_killingTheBossRunsTheEndingAndTheMenuReturns() {
        newGame();
        clearEnemies();
        bump(14, 7, RIGHT);
        waitFor("map 1", () -> map().getStatValue(2, 0, false) == 1);
        waitForBox("杀气");
        press(FIRE);
        Unit boss = enemies().get(0);
        // The boss on map 1 is kind 6. Its hp is cut to 1, and it is put back beside the player
        // before each '5' attack, for up to ten blows or until the script turns 100.
        assertEquals(6, boss.getKind());
        boss.stats[0] = 1;
        boss.state[11] = 100;
        place(player(), 3, 4);
        place(boss, 4, 4);
        press(RIGHT);
        for (int i = 0; i < 10 && GameMap.currentScript != 100; ++i) {
            boss.state[11] = 100;
            place(boss, 4, 4);
            press('5');
            sleep(300);
        }
        waitFor("the ending", () -> GameMap.currentScript == 100);
        // The exit prompt comes once the map's counter 0 passes 50. A new game afterwards must not
        // start in the ending's script.
        waitFor("the exit prompt", () -> map().counters[0] > 50);
        press(RIGHT_SOFT);
        waitForMainMenu();
        newGame();
        assertNotEquals(100, GameMap.currentScript);
        assertFalse(map().isRunning());
    }
}
