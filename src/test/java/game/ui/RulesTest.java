package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, called on the running game's own objects. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends GameHarness {

    @Test
    public void accessValueReadsAndWritesPackedFields() {
        // The table holds four elements: column names, one descriptor per column, then record 0's
        // string slots and its int slots. An int column's descriptor packs width << 24 | bit
        // offset << 16 | int slot << 8 | 1, while the string column's is just its slot << 8 with
        // the low bit 0.
        Vector table = new Vector();
        table.addElement(new String[] { "name", "low", "high", "whole", "nibble" });
        // a string in slot 0; 8 bits at offset 0 and 16 bits at offset 8 of int slot 0; all 32
        // bits of int slot 1; 4 bits at offset 4 of int slot 0
        table.addElement(new int[] { 0, 8 << 24 | 0 << 16 | 0 << 8 | 1, 16 << 24 | 8 << 16 | 0 << 8 | 1,
                32 << 24 | 0 << 16 | 1 << 8 | 1, 4 << 24 | 4 << 16 | 0 << 8 | 1 });
        table.addElement(new String[] { "a" });
        // Int slot 0 is 0x12345FF: bits 0-7 hold 0xFF, bits 8-23 hold 0x2345, and bits 4-7 hold
        // 0xF, so the nibble overlaps the low byte.
        table.addElement(new int[] { 0x12345 << 8 | 0xFF, 0x89ABCDEF });
        String[] text = { "" };
        GameCanvas.accessValue(table, 0, 0, 0, text, false);
        assertEquals("a", text[0]);
        // 0xFF in the 8-bit field reads back as -1, while the 4-bit field's 0xF reads back as 15.
        assertEquals(-1, GameCanvas.accessValue(table, 0, 1, 0, null, false));
        assertEquals(0x2345, GameCanvas.accessValue(table, 0, 2, 0, null, false));
        assertEquals(0x89ABCDEF, GameCanvas.accessValue(table, 0, 3, 0, null, false));
        assertEquals(0xF, GameCanvas.accessValue(table, 0, 4, 0, null, false));
        // Writing 0x105 to the 8-bit field keeps only its low 8 bits, 5, and leaves the 16-bit
        // field beside it unchanged.
        GameCanvas.accessValue(table, 0, 1, 0x105, null, true);
        assertEquals(5, GameCanvas.accessValue(table, 0, 1, 0, null, false));
        assertEquals(0x2345, GameCanvas.accessValue(table, 0, 2, 0, null, false));
        text[0] = "b";
        // A write on the string column stores text[0] into record 0's string slots, element 2 of
        // the table.
        GameCanvas.accessValue(table, 0, 0, 0, text, true);
        assertEquals("b", ((String[])table.elementAt(2))[0]);
        // a record or field past the end reads 0 and writes nothing
        assertEquals(0, GameCanvas.accessValue(table, 1, 1, 0, null, false));
        assertEquals(0, GameCanvas.accessValue(table, 0, 5, 0, null, false));
        // isFlagClear answers true for record 0 and false for index 1, past the only record.
        assertTrue(GameCanvas.isFlagClear(table, 0));
        assertFalse(GameCanvas.isFlagClear(table, 1));
    }

    @Test
    public void writeArrayAndReadArrayRoundTripItemsAndArrays() throws Exception {
        // records[2] is the consumable with code 0x1003; sword is a new equipment item from code
        // 7, with its field 9 set to 11.
        Item potion = RecordSet.records[2];
        Item sword = GameCanvas.createItem(7);
        sword.transfer(9, 11, null, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each writeArray call names the element kind (4 items, 0 strings, 1 ints, 2 shorts, 5
        // booleans), and readArray must be given the same kinds in the same order to read the
        // arrays back.
        game.writeArray(out, new Item[] { potion, null, sword }, 4);
        game.writeArray(out, new String[] { "x", "y" }, 0);
        game.writeArray(out, new int[] { -7, 70000 }, 1);
        game.writeArray(out, new short[0], 2);
        game.writeArray(out, new boolean[] { true, false }, 5);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Item[] items = (Item[])game.readArray(in, 0, 4);
        // A consumable reads back as the same shared record and a null entry stays null. Equipment
        // comes back as a new Monster carrying its code, its field 9 and its row's name.
        assertSame(potion, items[0]);
        assertNull(items[1]);
        assertTrue(items[2] instanceof Monster);
        assertEquals(7, items[2].getCode());
        assertEquals(11, items[2].transfer(9, 0, null, false));
        assertEquals("铁剑", items[2].getLabels()[0]);
        assertArrayEquals(new String[] { "x", "y" }, (String[])game.readArray(in, 0, 0));
        assertArrayEquals(new int[] { -7, 70000 }, (int[])game.readArray(in, 0, 1));
        // An empty array reads back as null, not as an empty array.
        assertNull(game.readArray(in, 0, 2));
        assertTrue(((boolean[])game.readArray(in, 0, 5))[0]);
    }

    @Test
    public void createItemFollowsTheCodesKinds() {
        // 0x1001 is records[0] and 0x1003 is records[2]; 0x2001 (8193) is the shared equipment
        // record 0. A small code n makes a new equipment item from row n - 1 of data set 0 (1 the
        // cap, 7 the sword), and codes 0 and 0x3001 give null.
        assertSame(RecordSet.records[2], GameCanvas.createItem(0x1003));
        assertSame(EquipTable.records[0], GameCanvas.createItem(8193));
        assertEquals(8193, EquipTable.records[0].getCode());
        assertEquals(4097, RecordSet.records[0].getCode());
        Item cap = GameCanvas.createItem(1);
        assertEquals(1, cap.getCode());
        // 80 matches the cap row's price column in data set 0.
        assertEquals(80, cap.getLevel());
        assertNull(GameCanvas.createItem(0));
        assertNull(GameCanvas.createItem(0x3001));
    }

    @Test
    public void timersCountOnlyStoppedTime() {
        // Timer 0 of five is reset. The checks show it counting while just reset or stopped, and
        // holding still between start and stop.
        Timers.init(5);
        Timers.reset(0);
        sleep(120);
        long before = Timers.elapsed(0);
        assertTrue(before >= 100);
        Timers.start(0);
        sleep(120);
        // After 120 ms started, the elapsed value stays within 20 ms of where it was.
        assertEquals(before, Timers.elapsed(0), 20);
        Timers.stop(0);
        sleep(50);
        // After stop it counts again: 50 ms later it has grown by at least 40 and less than 120.
        assertTrue(Timers.elapsed(0) < before + 120);
        assertTrue(Timers.elapsed(0) >= before + 40);
    }

    @Test
    public void statValuesPackIntoTheirFields() {
        GameMap map = map();
        // The packed counters are copied here and put back at the end, so these writes don't leak
        // into later tests.
        int[] saved = map.counters.clone();
        // Reading 7, 200, 1000 and 65535 back from fields 0, 2, 4 and 5 shows those fields are at
        // least 3, 8, 10 and 16 bits wide.
        map.getStatValue(0, 7, true);
        map.getStatValue(2, 200, true);
        map.getStatValue(4, 1000, true);
        map.getStatValue(5, 65535, true);
        assertEquals(7, map.getStatValue(0, 0, false));
        assertEquals(200, map.getStatValue(2, 0, false));
        assertEquals(1000, map.getStatValue(4, 0, false));
        assertEquals(65535, map.getStatValue(5, 0, false));
        // Rewriting field 0 leaves field 2 untouched, so the two fields don't overlap.
        map.getStatValue(0, 3, true);
        assertEquals(200, map.getStatValue(2, 0, false));
        map.counters = saved;
    }

    @Test
    public void statsCapDeriveAndLevelUp() {
        SkillBar player = player();
        // Stats are indexed as the int columns of data set 1: 0 hp, 1 hp max, 3 mp max, 4 attack,
        // 7 next-level experience, 8-11 strength, agility, vitality, intellect, 12 points, 15
        // level.
        player.reload();
        // start row: hp max 50 + vitality 5 x 4, mp max 20 + intellect 5 x 2, attack 5 + 5 x 2
        assertEquals(70, player.stats[1]);
        assertEquals(70, player.stats[0]);
        assertEquals(30, player.stats[3]);
        assertEquals(15, player.stats[4]);
        // Next-level experience for level L is L x (L + 1) x 20 / 2 with experience factor 20, so
        // level 1 needs 1 x 2 x 20 / 2 = 20.
        assertEquals(20, player.stats[7]);
        // Adding 500 hp stops at hp max 70.
        player.changeStat(500, 0, false);
        assertEquals(70, player.stats[0]);
        // A point of strength adds attackPer 2 attack, so 15 becomes 17.
        player.changeStat(1, 8, false);
        assertEquals(17, player.stats[4]);
        // a point of vitality or intellect adds what it adds at the start: 4 hp, 2 mp
        player.changeStat(1, 10, false);
        assertEquals(74, player.stats[1]);
        assertEquals(74, player.stats[0]);
        player.changeStat(1, 11, false);
        assertEquals(32, player.stats[3]);
        // level 2 needs 60 experience in all: 2 x 3 x 20 / 2
        player.stats[15] = 2;
        player.stats[0] = 5;
        player.changeStat(59, 6, false);
        assertEquals(2, player.stats[15]);
        player.changeStat(1, 6, false);
        assertEquals(3, player.stats[15]);
        // The level-up refills hp to the new max of 84, moves next-level experience to 3 x 4 x 20
        // / 2 = 120, and gives 3 points, the levelPoints column of data set 2.
        assertEquals(84, player.stats[1]);
        assertEquals(84, player.stats[0]);
        assertEquals(120, player.stats[7]);
        assertEquals(3, player.stats[12]);
        player.reload();
    }

    @Test
    public void wrapReopensAColourSpanOnlyOnTheLinesItReaches() {
        // Three 'a' characters wide in the game's font, so each wrapped line holds at most three
        // letters.
        int width = 3 * ((javax.microedition.lcdui.Font)get("font")).charWidth('a');
        // The '$1' span cut after three letters is closed with '$' at the line end and reopened
        // with '$1' on the next line, where it ends after one more 'a'. Later lines carry no
        // markers, and markers take no width.
        assertArrayEquals(new String[] { "$1aaa$", "$1a$aa", "aaa", "a" }, game.wrapMarkup("$1aaaa$aaaaaa", '|', width));
        // '|' forces a break: the span is closed there and 'aa' starts a new unmarked line.
        assertArrayEquals(new String[] { "$1aaa$", "$1a$", "aa" }, game.wrapMarkup("$1aaaa|aa", '|', width));
    }

    @Test
    public void anglesWrapIntoTheSineTable() {
        // Negative angles wrap by 360: -360 reads as 0 and -90 reads as 270.
        assertEquals(0, GameCanvas.sinDeg(-360));
        assertEquals(GameCanvas.sinDeg(270), GameCanvas.sinDeg(-90));
    }

    @Test
    public void damageLessDefenceIsAtLeastOneAndAtMostWhatIsLeft() {
        // A wolf, unit kind 1, takes row 1 of the enemy data set: 30 hp, attack 8, defence 1.
        Unit wolf = Unit.create(1, 0);
        wolf.loadStats(1);
        assertEquals(30, wolf.stats[7]);
        // Damage minus defence, 10 - 1 = 9, takes hp from 30 to 21. Damage 0 still takes the
        // minimum of 1, and 100 stops at 0 hp instead of going below.
        wolf.takeDamage(10);
        assertEquals(21, wolf.stats[0]);
        wolf.takeDamage(0);
        assertEquals(20, wolf.stats[0]);
        wolf.takeDamage(100);
        assertEquals(0, wolf.stats[0]);
        SkillBar player = player();
        player.reload();
        // Damage 3 against the player's defence takes one point: 70 becomes 69.
        player.takeDamage(3);
        assertEquals(69, player.stats[0]);
    }

    @Test
    public void skillCostsGrowWithTheLevelAndCooldownsAreInMilliseconds() {
        SkillBar player = player();
        player.reload();
        assertEquals(2, player.calcCost(1, 0));
        assertEquals(5, player.calcCost(1, 1));
        assertEquals(45, player.calcCost(3, 2));
        // skills[i][1] is the cooldown, turned from 1 s and 6 s in data set 4 into 1000 and 6000
        // ms. skills[i][3] is the enabled column: skill 0 starts enabled, skill 1 does not.
        assertEquals(1000, player.skills[0][1]);
        assertEquals(6000, player.skills[3][1]);
        assertEquals(1, player.skills[0][3]);
        assertEquals(0, player.skills[1][3]);
    }

    @Test
    public void lootRollsPickARowOfTheCategory() {
        SkillBar player = player();
        // A chance of 0 drops nothing; at 100 each roll gives one of the three loot rows of
        // category 3.
        assertNull(player.findTarget(0, 3));
        for (int i = 0; i < 20; ++i) {
            Item item = player.findTarget(100, 3);
            String name = item.getLabels()[0];
            assertTrue(name, name.equals("菊花茶") || name.equals("玉佩") || name.equals("布衣"));
            // Dropped equipment gets field 10 rolled at least field 5 and below field 6.
            if (item instanceof Monster) {
                int bonus = item.transfer(10, 0, null, false);
                assertTrue(bonus >= item.transfer(5, 0, null, false) && bonus < item.transfer(6, 0, null, false));
            }
        }
    }

    @Test
    public void bagStacksConsumablesToNineAndEquipmentNot() {
        SkillBar player = player();
        player.reload();
        for (int i = 0; i < 10; ++i) {
            // records[0] is the 30-hp pill. Ten adds fill slot 0 to the stack limit of 9 and put
            // the tenth pill in slot 1.
            assertTrue(player.addItem(RecordSet.records[0]));
        }
        assertEquals(9, SkillBar.slotCounts[0]);
        assertEquals(1, SkillBar.slotCounts[1]);
        // Two caps take slots 2 and 3, one each, since equipment doesn't stack.
        assertTrue(player.addItem(GameCanvas.createItem(1)));
        assertTrue(player.addItem(GameCanvas.createItem(1)));
        assertEquals(1, SkillBar.slotCounts[3]);
        // Robes fill the remaining slots until isFull holds and a further add is refused.
        for (int i = 4; i < player.slots.length; ++i) {
            player.addItem(GameCanvas.createItem(2));
        }
        assertTrue(player.isFull());
        assertFalse(player.addItem(GameCanvas.createItem(2)));
        // using one restores its hp and empties the slot at its last
        player.stats[0] = 1;
        // 1 + 30 = 31 from the pill's hp column. removeSlot(0, false) below takes one from the
        // stack of 9 without using it.
        player.removeSlot(1, true);
        assertEquals(31, player.stats[0]);
        assertNull(player.slots[1]);
        player.removeSlot(0, false);
        assertEquals(8, SkillBar.slotCounts[0]);
        player.reload();
    }

    @Test
    public void equippingSwapsPiecesAndTheirBonuses() {
        SkillBar player = player();
        player.reload();
        // The cap adds defence 2 and the jade pendant mp 10, per their rows in data set 0.
        Item cap = GameCanvas.createItem(1);
        Item jade = GameCanvas.createItem(6);
        player.addItem(cap);
        int defence = player.stats[5];
        // With equipment slot 0 empty, the piece from bag slot 0 is equipped there and its bonus
        // is added.
        player.swapSlots(0, 0);
        assertSame(cap, SkillBar.equipped[0]);
        assertNull(player.slots[0]);
        assertEquals(defence + 2, player.stats[5]);
        player.addItem(jade);
        int mpMax = player.stats[3];
        // With the slot taken, the pieces trade places: the cap returns to bag slot 0, its defence
        // comes off, and the jade's mp goes on.
        player.swapSlots(0, 0);
        assertSame(jade, SkillBar.equipped[0]);
        assertSame(cap, player.slots[0]);
        assertEquals(defence, player.stats[5]);
        assertEquals(mpMax + 10, player.stats[3]);
        // unequip removes the bonus and puts the piece in the first free bag slot, 1, since the
        // cap holds slot 0.
        player.unequip(0);
        assertNull(SkillBar.equipped[0]);
        assertEquals(mpMax, player.stats[3]);
        assertEquals(jade, player.slots[1]);
        player.reload();
    }

    @Test
    public void zNewGameThenWallsTreesAndOpenGroundCollide() {
        newGame();
        clearEnemies();
        // Cells are 24 px, so pixel 84 lies in cell 3, 132 in row 5 and 228 in column 9.
        GameMap map = map();
        Unit probe = new Unit(map, 0, 0);
        // the wall ring: column 0; a tree on (3, 3); open ground on (9, 5)
        assertSame(probe, map.findFreeSpot((short)30, (short)132, 8, 8, probe, true));
        Unit tree = map.findFreeSpot((short)84, (short)84, 8, 8, probe, true);
        assertNotNull(tree);
        // Kind 4 is the tree kind in the packed unit table.
        assertEquals(4, tree.getKind());
        place(player(), 9, 7);
        assertNull(map.findFreeSpot((short)228, (short)132, 8, 8, probe, true));
        // map edges count as walls
        assertSame(probe, map.findFreeSpot((short)4, (short)132, 8, 8, probe, true));
    }

    @Test
    public void zScriptsMatchTheirTypeAndFilterAndSetFlags() {
        GameMap map = map();
        String[] none = { "" };
        // type 4, filter 2 on the index: action 3 sets slot 5 of this map to 6
        int[] codes = { 4 << 28 | 2 << 24 | 3 << 20 | 5 << 4 | 6 };
        // Index 1 misses filter 2, so runScript returns false and the flag keeps its start value
        // 1; index 2 matches and the action runs.
        assertFalse(map.runScript(codes, 4, 1, 0, none, null));
        assertEquals(1, map.getTileFlag(-1, 5, 0, false));
        assertTrue(map.runScript(codes, 4, 2, 0, none, null));
        assertEquals(6, map.getTileFlag(-1, 5, 0, false));
        // bit 27 filters on extra instead; action 10 sets a flag and remembers it
        int[] onExtra = { 5 << 28 | 1 << 27 | 3 << 24 | 10 << 20 | 70 << 1 | 1 };
        int before = GameMap.currentScript;
        // With bit 27 set, filter 3 is compared with extra: extra 1 misses, while extra 3 matches
        // and sets currentScript to 70 from the arguments shifted right by one.
        map.runScript(onExtra, 5, 3, 1, none, null);
        assertEquals(before, GameMap.currentScript);
        map.runScript(onExtra, 5, 1, 3, none, null);
        assertEquals(70, GameMap.currentScript);
        // indices above 7 never match
        assertFalse(map.runScript(codes, 4, 8, 0, none, null));
        // the flag array: one slot per script block plus one, all 1; past its end reads 8
        assertEquals(8, map.getTileFlag(-1, 100, 0, false));
        // A write past the end is dropped, so the read still gives 8.
        map.getTileFlag(-1, 100, 3, true);
        assertEquals(8, map.getTileFlag(-1, 100, 0, false));
        assertEquals(1, map.getTileFlag(1, 1, 0, false));
    }
}
