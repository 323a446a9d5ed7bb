/*
 * Keeps a character's stat array, skill table, inventory slots and six equipment slots, and turns
 * key input into movement, attacks and skill use. init fills stats and skills from the canvas
 * tables and derives caps and secondary values. changeStat is the path through which every stat
 * change runs, carrying derived stats and level-ups along. onIdle turns keys into an action code
 * in state[10], which update then carries out step by step, while setDirection may wear down
 * equipment when a combat action starts. Slot counts, equipment and blocked flags are static
 * arrays replaced by each init or load, and save and load must keep the same field order.
 */
package game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * state[10] is read as the current action code and state[9] as the facing that is passed back into
 * setDirection.
 */
public final class SkillBar extends Unit
{
    /**
     * Taken from GameMap.game at construction; every table lookup in this class goes through it.
     */
    private GameCanvas canvas;
    /**
     * Inventory; slots[i] pairs with slotCounts[i], its stack size, and is set to null when that
     * count reaches zero.
     */
    public Item[] slots;
    /**
     * Static, so all code reading it sees the array that the latest init or load created.
     */
    public static byte[] slotCounts;
    /**
     * Six equipment slots; each non-null entry adds its bonuses through applyBonus, and the array
     * is static like slotCounts.
     */
    public static Item[] equipped;
    /**
     * One row per skill, filled from the flag-clear table columns in order; column 0 is shown as
     * the skill's name when it levels up.
     */
    static String[][] skillNames;
    /**
     * Indexes into slots bound to the star key (0) and the pound key (1); -1 means unbound.
     */
    public int[] quickSlots;
    /**
     * Equipment slot where the next wear check starts, kept in 0 to 5.
     */
    private int cursor;

    /**
     * canvas must be set before init, which reads all its tables through it.
     */
    public SkillBar(final GameMap mapRef)
    {
        super(mapRef, 0, 0);
        this.quickSlots = new int[] { -1, -1 };
        this.cursor = 0;
        this.canvas = GameMap.game;
        this.init();
    }

    /**
     * Value passed to attackAll. A skill adds level times skill level times column 0 of that skill
     * row: stats[4] 20, stats[15] 5, skills[i][6] 2 and skills[i][0] 3 give 20 + 30 = 50. A plain
     * attack uses stats[4] alone.
     */
    public final int getValue(final boolean useSkill, final int i)
    {
        if (useSkill)
        {
            return this.stats[4] + this.stats[15] * this.skills[i][6] * this.skills[i][0];
        }
        return this.stats[4];
    }

    /**
     * index must be 0 or 1; (index + 1) % 2 picks the other key, so binding slot 3 to key 0 while
     * key 1 holds 3 leaves key 1 at -1.
     */
    public final void setQuickSlot(final int index, final int n)
    {
        // a slot index may only be bound to one of the two quick keys
        if (this.quickSlots[(index + 1) % 2] == n)
        {
            this.quickSlots[(index + 1) % 2] = -1;
        }
        this.quickSlots[index] = n;
    }

    /**
     * Uses one item from the bound slot through removeSlot, which adds its restore values to stats
     * 0 and 2; n is 0 for the star key and 1 for the pound key.
     */
    private void useQuickSlot(final int n)
    {
        if (this.quickSlots[n] != -1)
        {
            final int n2 = this.quickSlots[n];
            this.removeSlot(n2, true);
            // Read after removeSlot, so the count already reflects the item just used; an emptied
            // stack unbinds the key.
            if (SkillBar.slotCounts[this.quickSlots[n]] == 0)
            {
                this.quickSlots[n] = -1;
            }
        }
    }

    /**
     * Rebuilds all state from the tables, discarding inventory, equipment and skill progress; the
     * static arrays are replaced as well.
     */
    private void init()
    {
        // Slot count comes from constantList column 5.
        this.slots = new Item[Unit.firstRowValue(this.canvas.constantList, 5)];
        SkillBar.slotCounts = new byte[this.slots.length];
        SkillBar.equipped = new Item[6];
        this.stats = new int[17];

        // Row 1 of playerList fixes the column count. Each column that is not flag-clear lands one
        // index lower in stats, so column 1 fills stats[0]; column 0 must be flag-clear or
        // stats[-1] would be written.
        final int length = ((int[])this.canvas.playerList.elementAt(1)).length;
        for (int i = 0; i < length; ++i)
        {
            if (!GameCanvas.isFlagClear(this.canvas.playerList, i))
            {
                this.stats[i - 1] = Unit.firstRowValue(this.canvas.playerList, i);
            }
        }
        // Exp threshold for the starting level.
        this.stats[7] = this.calcExpNeeded(this.stats[15]);
        // Each cap is raised before its current value, so the clamp in changeStat uses the new
        // cap: stats[1] gains stats[10] times constant 3, then stats[0] gains the whole cap and is
        // clipped to it, so it starts full. stats[3] and stats[2] follow the same pattern.
        this.changeStat(this.stats[10] * Unit.firstRowValue(this.canvas.constantList, 3), 1, false);
        this.changeStat(this.stats[1], 0, false);
        this.changeStat(this.stats[11] * Unit.firstRowValue(this.canvas.constantList, 4), 3, false);
        this.changeStat(this.stats[3], 2, false);
        // stats[4] and stats[5] gain stats[8] and stats[9] times constants 1 and 2.
        this.changeStat(this.stats[8] * Unit.firstRowValue(this.canvas.constantList, 1), 4, false);
        this.changeStat(this.stats[9] * Unit.firstRowValue(this.canvas.constantList, 2), 5, false);
        // A skillList size of 10 gives 4 skill rows; row 1 supplies the column count.
        final int rowCount = (this.canvas.skillList.size() - 2) / 2;
        final int columnCount = ((int[])this.canvas.skillList.elementAt(1)).length;
        // Every skill starts ready.
        Unit.blocked = new boolean[rowCount];
        // Each row is two columns narrower than the table because exactly two columns, the
        // flag-clear ones, go into skillNames. A third such column would overrun skillNames[j].
        this.skills = new short[rowCount][columnCount - 2];
        SkillBar.skillNames = new String[rowCount][2];

        for (int j = 0; j < rowCount; ++j)
        {
            int nameColumn = 0;
            int valueColumn = 0;
            Unit.blocked[j] = false;
            for (int k = 0; k < columnCount; ++k)
            {
                if (GameCanvas.isFlagClear(this.canvas.skillList, k))
                {
                    // One-element array receives the string from accessValue.
                    final String[] array = {
                        ""
                    };
                    GameCanvas.accessValue(this.canvas.skillList, j, k, 0, array, false);
                    SkillBar.skillNames[j][nameColumn] = array[0];
                    ++nameColumn;
                }
                else
                {
                    this.skills[j][valueColumn] = (short)GameCanvas.accessValue(this.canvas.skillList, j, k, 0, null, false);
                    // k - 1 == 1 holds only for table column 2, whose value is scaled by 1000 (3
                    // becomes 3000); since the product is narrowed to short, the table value must
                    // stay at or below 32.
                    if (k - 1 == 1)
                    {
                        this.skills[j][valueColumn] *= 1000;
                    }
                    else if (valueColumn == 6)
                    {
                        // The seventh numeric column starts at 1 whatever the table holds; onIdle
                        // and getValue read it as the skill level, which rises to at most 10.
                        this.skills[j][valueColumn] = 1;
                    }
                    ++valueColumn;
                }
            }
        }
    }

    /**
     * Linear scan by item code; empty slots are skipped.
     */
    private boolean hasItem(final int n)
    {
        for (int i = 0; i < this.slots.length; ++i)
        {
            if (this.slots[i] != null && this.slots[i].getCode() == n)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Incoming n is reduced by stats[5], then held between 1 and stats[0]: with stats[5] 12, a hit
     * of 30 deals 18 and a hit of 10 still deals 1, and with stats[0] at 5 no hit deals more than
     * 5, so this never drives stats[0] below zero; at 0 it deals 0.
     */
    final void takeDamage(final int n)
    {
        int damage;
        if ((damage = n - this.stats[5]) <= 0)
        {
            damage = 1;
        }
        if (damage > this.stats[0])
        {
            damage = this.stats[0];
        }
        this.changeStat(-damage, 0, false);
    }

    /**
     * Besides the Unit change of facing and action, entering action 2, 3, 5, 6, 7 or 8 wears one
     * equipped item when randomInt(100) is below 50.
     */
    final void setDirection(final int direction, final int action)
    {
        super.setDirection(direction, action);
        if (this.frames != null && (this.state[10] == 2 || this.state[10] == 3 || this.state[10] == 5
                || this.state[10] == 6 || this.state[10] == 7 || this.state[10] == 8)
                && this.map.randomInt(100) < 50)
        {
            // wear down the next equipped item
            int tries = 0;
            // Skips empty equipment slots from cursor, wrapping at 6; the tries counter ends the
            // scan when all slots are empty, leaving cursor on an empty slot that the null check
            // below skips.
            while (SkillBar.equipped[this.cursor] == null)
            {
                this.cursor++;
                if (this.cursor >= 6)
                {
                    this.cursor = 0;
                }
                if (tries++ >= 6)
                {
                    break;
                }
            }
            if (SkillBar.equipped[this.cursor] != null)
            {
                // The cast requires equipped entries to be Monster instances. Transfer value 4 is
                // lowered by 1 to 5; once it is 0 or less the item name followed by 已损坏 ("is
                // broken") is shown, its bonuses are removed and the slot is cleared.
                final Monster equipment = (Monster)SkillBar.equipped[this.cursor];
                equipment.transfer(4, equipment.transfer(4, 0, null, false) - (1 + this.map.randomInt(5)), null, true);
                if (equipment.transfer(4, 0, null, false) <= 0)
                {
                    FloatText.addLines(new StringBuffer(String.valueOf(equipment.describe())).append("已损坏").toString(), 2);
                    // Bonuses are removed before the slot is cleared, because applyBonus needs the
                    // item.
                    this.applyBonus(SkillBar.equipped[this.cursor], true);
                    SkillBar.equipped[this.cursor] = null;
                }
            }
            // Advancing after each wear spreads it across the equipped items in turn.
            this.cursor++;
            if (this.cursor >= 6)
            {
                this.cursor = 0;
            }
        }
    }

    /**
     * absolute sets the value, otherwise it is added. Changes to 8 to 11 carry into 4, 5, 1/0 and
     * 3/2 by recursive calls, and exp carries into level. Index 7 and indexes above 15 fall to
     * default and change nothing; stats[7] is written only directly.
     */
    final void changeStat(final int value, final int index, final boolean absolute)
    {
        switch (index)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            {
                if (absolute)
                {
                    this.stats[index] = value;
                }
                else
                {
                    this.stats[index] += value;
                }
                // Only upper limits apply: stats[0] is clipped to stats[1] and stats[2] to
                // stats[3], and nothing here stops either going below zero.
                if (index == 0 && this.stats[index] > this.stats[1])
                {
                    this.stats[index] = this.stats[1];
                }
                if (index == 2 && this.stats[index] > this.stats[3])
                {
                    this.stats[index] = this.stats[3];
                    return;
                }
                break;
            }
            case 6:
            {
                if (absolute)
                {
                    this.stats[index] = value;
                }
                else
                {
                    this.stats[index] += value;
                }
                // stats[6] is total experience and is not reduced on level-up, because thresholds
                // are cumulative: with factor 100, 350 exp at level 1 passes 100 and 300 and stops
                // at level 3, whose threshold is 600. Each step runs the full level-up, dialogs
                // included.
                while (this.stats[6] >= this.calcExpNeeded(this.stats[15]))
                {
                    this.changeStat(1, 15, false);
                }
                return;
            }
            case 8:
            {
                if (absolute)
                {
                    this.stats[index] = value;
                }
                else
                {
                    this.stats[index] += value;
                }
                // Only the change, times the constantList factor, is passed on to the derived stat.
                this.changeStat(value * Unit.firstRowValue(this.canvas.constantList, 1), 4, false);
                return;
            }
            case 9:
            {
                if (absolute)
                {
                    this.stats[index] = value;
                }
                else
                {
                    this.stats[index] += value;
                }
                this.changeStat(value * Unit.firstRowValue(this.canvas.constantList, 2), 5, false);
                return;
            }
            case 10:
            {
                if (absolute)
                {
                    this.stats[index] = value;
                }
                else
                {
                    this.stats[index] += value;
                }
                // The cap rises before the current value so the increase is not clipped by the old
                // cap; 10 points at a factor of 5 add 50 to both stats[1] and stats[0].
                this.changeStat(value * Unit.firstRowValue(this.canvas.constantList, 3), 1, false);
                this.changeStat(value * Unit.firstRowValue(this.canvas.constantList, 3), 0, false);
                return;
            }
            case 11:
            {
                if (absolute)
                {
                    this.stats[index] = value;
                }
                else
                {
                    this.stats[index] += value;
                }
                // Same pattern for the stats[3] cap and stats[2].
                this.changeStat(value * Unit.firstRowValue(this.canvas.constantList, 4), 3, false);
                this.changeStat(value * Unit.firstRowValue(this.canvas.constantList, 4), 2, false);
                return;
            }
            // Plain stats with no derived effects.
            case 12:
            case 13:
            case 14:
            {
                if (absolute)
                {
                    this.stats[index] = value;
                    return;
                }
                this.stats[index] += value;
                return;
            }
            case 15:
            {
                // Checked before the level changes, so message 28 shows only when leaving level 1.
                if (this.stats[15] == 1)
                {
                    this.canvas.showMessage(this.canvas.getDataString(28, -1), null);
                }
                if (absolute)
                {
                    this.stats[index] = value;
                }
                else
                {
                    this.stats[index] += value;
                }
                // Each level adds 10 to the cap stats[1], refills stats[0] and stats[2] to their
                // caps and recomputes the next threshold; stats[12] then grows by constantList row
                // 0 column 12.
                this.changeStat(this.stats[1] + 10, 1, true);
                this.changeStat(this.stats[1], 0, true);
                this.changeStat(this.stats[3], 2, true);
                this.stats[7] = this.calcExpNeeded(this.stats[15]);
                this.changeStat(GameCanvas.accessValue(this.canvas.constantList, 0, 12, 0, null, false), 12, false);
                // Shows 升至N级 ("reached level N").
                FloatText.addLines(new StringBuffer("升至").append(this.stats[15]).append("级").toString(), 2);
                // At levels 8 and 13, while bit 4 of unlockFlags is clear and the dialog returns
                // true, skill 1 is enabled through skills[1][3].
                if ((this.stats[15] == 8 || this.stats[15] == 13) && (GameCanvas.unlockFlags >> 4 & 1) == 0
                        && DialogCanvas.getInstance().show(CatMID.canvas, 0, GameCanvas.skipLines(CatMID.canvas.strings[35], 12), GameCanvas.skipLines(CatMID.canvas.strings[35], 13), 7))
                {
                    this.canvas.showMessage(this.canvas.getDataString(21, -1), null);
                    this.skills[1][3] = 1;
                }
                // From level 15 on, every fifth level (15, 20, 25 and so on) offers dialog 8 while
                // bit 5 of unlockFlags is clear, and a true answer enables skill 3.
                if (this.stats[15] >= 15 && (this.stats[15] - 15) % 5 == 0 && (GameCanvas.unlockFlags >> 5 & 1) == 0
                        && DialogCanvas.getInstance().show(CatMID.canvas, 0, GameCanvas.skipLines(CatMID.canvas.strings[35], 12), GameCanvas.skipLines(CatMID.canvas.strings[35], 13), 8))
                {
                    this.canvas.showMessage(this.canvas.getDataString(22, -1), null);
                    this.skills[3][3] = 1;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The byte cast keeps only the low 8 bits, so n should lie in -128 to 127.
     */
    final void setPhase(final int n)
    {
        this.state[5] = (byte)n;
    }

    /**
     * The result is a cumulative total compared with stats[6]; multiplying before dividing keeps
     * it exact, since level times level + 1 is always even.
     */
    private int calcExpNeeded(final int level)
    {
        // The threshold is level(level + 1)/2 times the factor. With a factor of 100, levels 1, 2
        // and 3 need 100, 300 and 600.
        return level * ((level + 1) * Unit.firstRowValue(this.canvas.constantList, 0)) / 2;
    }

    /**
     * Handles revival after retreat and periodic regeneration.
     */
    final void autoRecover()
    {
        // retreat sets state[7] to -1; dialog 3 then decides. A false answer shows 游戏结束 ("game
        // over") and releases map resources, a true one refills stats[0] and stats[2], resets
        // timer 4 and returns to action 0 facing the map player's direction.
        if (this.state[7] == -1)
        {
            if (!DialogCanvas.getInstance().show(CatMID.canvas, 0, GameCanvas.skipLines(CatMID.canvas.strings[35], 12), GameCanvas.skipLines(CatMID.canvas.strings[35], 13), 3))
            {
                this.canvas.showMessage("游戏结束", null);
                this.map.releaseResources();
                return;
            }
            this.changeStat(this.stats[1], 0, true);
            this.changeStat(this.stats[3], 2, true);
            Timers.reset(4);
            this.setDirection(this.map.player.state[9], 0);
        }

        // Every constantList[8] ticks, stats[0] regains a percentage of its cap. For example, a cap of
        // 200 at 6% gives 12.
        if (this.map.counters[0] % Unit.firstRowValue(this.canvas.constantList, 8) == 0)
        {
            this.changeStat(this.stats[1] * Unit.firstRowValue(this.canvas.constantList, 6) / 100, 0, false);
        }
        // stats[2] regains constant 7 percent of stats[3] every constant 9 counts of counters[0];
        // both periods are divisors and must be non-zero.
        if (this.map.counters[0] % Unit.firstRowValue(this.canvas.constantList, 9) == 0)
        {
            this.changeStat(this.stats[3] * Unit.firstRowValue(this.canvas.constantList, 7) / 100, 2, false);
        }
    }

    /**
     * Rerunning init resets stats, inventory, equipment and skill progress to the table values.
     */
    final void reload()
    {
        this.init();
    }

    /**
     * Marks the unit for revival handling in autoRecover; update calls this when action 3 ends.
     */
    final void retreat()
    {
        this.state[7] = -1;
    }

    final void load(final DataInputStream dataInputStream) throws IOException
    {
        super.load(dataInputStream);
        // The row count comes from the current skills array, so init must have run on the same
        // table before load. Fields must be read in the same order save writes them.
        for (int i = 0; i < this.skills.length; ++i)
        {
            this.skills[i] = (short[])GameMap.game.readArray(dataInputStream, 0, 2);
        }

        // The static arrays are replaced, so references taken earlier to the old arrays no longer
        // reflect this unit.
        SkillBar.slotCounts = (byte[])GameMap.game.readArray(dataInputStream, 0, 3);
        this.slots = (Item[])GameMap.game.readArray(dataInputStream, 0, 4);
        SkillBar.equipped = (Item[])GameMap.game.readArray(dataInputStream, 0, 4);
        Unit.blocked = (boolean[])GameMap.game.readArray(dataInputStream, 0, 5);
    }

    /**
     * Writes the Unit part, then skill rows, slot counts, slots, equipment and blocked flags; each
     * trailing number must match the one load gives readArray for the same array.
     */
    final void save(final DataOutputStream dataOutputStream) throws IOException
    {
        super.save(dataOutputStream);
        for (int i = 0; i < this.skills.length; ++i)
        {
            GameMap.game.writeArray(dataOutputStream, this.skills[i], 2);
        }
        GameMap.game.writeArray(dataOutputStream, SkillBar.slotCounts, 3);
        GameMap.game.writeArray(dataOutputStream, this.slots, 4);
        GameMap.game.writeArray(dataOutputStream, SkillBar.equipped, 4);
        GameMap.game.writeArray(dataOutputStream, Unit.blocked, 5);
    }

    /**
     * Uses needed to pass a skill level: level squared times constant 10, so 45 for level 3 at a
     * factor of 5. Skills 0 and 2 need only 2 at level 1. onIdle compares the running use count,
     * which is never reset, against this.
     */
    public final int calcCost(final int level, final int skill)
    {
        final int cost = level * level * Unit.firstRowValue(this.canvas.constantList, 10);
        if ((skill == 0 || skill == 2) && level == 1)
        {
            return 2;
        }
        return cost;
    }

    /**
     * True when both codes sit in any slots; when n equals n2 one slot satisfies both.
     */
    public final boolean hasBoth(final int n, final int n2)
    {
        if (this.hasItem(n) && this.hasItem(n2))
        {
            return true;
        }
        return false;
    }

    /**
     * A key code of 0 ends any action other than 0, and only when b is true. While state[10] is 9
     * all keys are ignored. Direction keys set n2, which is applied after the switch.
     */
    final void onIdle(final int n, final boolean b)
    {
        if (n == 0)
        {
            if (b && this.state[10] != 0)
            {
                this.setDirection(this.state[9], 0);
            }
            return;
        }
        if (this.state[10] != 9)
        {
            int n2 = -1;
            switch (n)
            {
                // The negative codes are handled alongside the digit keys.
                case Canvas.KEY_NUM5:
                case -5:
                {
                    // The attack key silences sound and starts action 4.
                    GameCanvas.setSoundPlaying(false);
                    this.setDirection(this.state[9], 4);
                    break;
                }
                // Keys 6, 4, 8 and 2 give directions 1, 3, 0 and 2.
                case Canvas.KEY_NUM6:
                case -4:
                {
                    n2 = 1;
                    break;
                }
                case Canvas.KEY_NUM4:
                case -3:
                {
                    n2 = 3;
                    break;
                }
                case Canvas.KEY_NUM8:
                case -2:
                {
                    n2 = 0;
                    break;
                }
                case Canvas.KEY_NUM2:
                case -1:
                {
                    n2 = 2;
                    break;
                }
                // resetInput clears the key, so one press uses one item.
                case Canvas.KEY_POUND:
                {
                    this.useQuickSlot(1);
                    this.canvas.resetInput();
                    break;
                }
                case Canvas.KEY_STAR:
                {
                    this.useQuickSlot(0);
                    this.canvas.resetInput();
                    break;
                }
                // Corner keys 1, 3, 7 and 9 pick skills 0 to 3 in that order.
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM9:
                {
                    int n3 = 0;
                    switch (n)
                    {
                        case Canvas.KEY_NUM1:
                            n3 = 0;
                            break;
                        case Canvas.KEY_NUM3:
                            n3 = 1;
                            break;
                        case Canvas.KEY_NUM7:
                            n3 = 2;
                            break;
                        case Canvas.KEY_NUM9:
                            n3 = 3;
                            break;
                        default:
                            break;
                    }
                    // Checks run in order: enabled, ready, enough stats[2]. Failures show 技能没开启
                    // ("skill not enabled"), 技能准备中 ("skill preparing") or 内力不足 ("not enough inner
                    // energy").
                    if (this.skills[n3][3] != 0)
                        if (!Unit.blocked[n3])
                            if (this.stats[2] >= this.skills[n3][2]) {
                                // skills[n3][2] is the cost in stats[2]; skills[n3][5] counts
                                // uses.
                                this.stats[2] -= this.skills[n3][2];
                                ++this.skills[n3][5];

                                // skill levels up with use
                                while (this.skills[n3][5] >= this.calcCost(this.skills[n3][6], n3)) {
                                    // Message 26 shows when skill 0 or 2 is about to rise while
                                    // both are still at level 1.
                                    if ((n3 == 0 || n3 == 2) && this.skills[0][6] == 1 && this.skills[2][6] == 1)
                                    {
                                        this.canvas.showMessage(this.canvas.getDataString(26, -1), null);
                                    }
                                    // Level 10 is the cap; the loop leaves with uses still above
                                    // the threshold, so this check repeats on later uses.
                                    if (this.skills[n3][6] == 10) {
                                        break;
                                    }
                                    ++this.skills[n3][6];
                                    FloatText.addLines(String.valueOf(new StringBuffer().append(SkillBar.skillNames[n3][0]).append("升至").append(this.skills[n3][6]).append("级")), 2);
                                }
                                // blocked and timer n3 start the cooldown that draw shows; action
                                // n3 + 5 is 5 to 8, which update maps back to the skill.
                                Unit.blocked[n3] = true;
                                Timers.reset(n3);
                                this.setDirection(this.state[9], n3 + 5);
                            }
                            else
                            {
                                FloatText.addLines("内力不足", 2);
                            }
                        else
                        {
                            FloatText.addLines("技能准备中", 2);
                        }
                    else
                    {
                        FloatText.addLines("技能没开启", 2);
                    }
                    this.canvas.resetInput();
                    break;
                }
                default:
                    break;
            }
            // A new direction only turns; pressing the facing direction starts action 1 unless
            // already walking, sets state[6] and marks dirty bit 0x1.
            if (n2 >= 0) {
                if (this.state[9] != n2) {
                    this.setDirection(n2, this.state[10]);
                    return;
                }
                if (this.state[10] != 1) {
                    this.setDirection(n2, 1);
                    this.state[6] = 1;
                    this.map.dirtyFlags |= 0x1;
                }
            }
        }
    }

    /**
     * Runs one step of the action in state[10]. Returns true only for action 1 when n is 0 and the
     * next position is held by a unit without frames or by one whose moveOrAttack(4, 0) returns
     * true; every other path returns false.
     */
    final boolean update(final int n, final boolean b)
    {
        switch (this.state[10])
        {
            case 0:
            {
                // Action 0 counts state[4] down; if b is true while it is still positive, action 9
                // continues the wait.
                if (this.state[4] > 0)
                {
                    --this.state[4];
                }
                if (b && this.state[4] > 0)
                {
                    this.setDirection(this.state[9], 9);
                }
                break;
            }
            case 1:
            {
                if (this.frames != null)
                {
                    // Speed is bits 10 to 15 of flags; bits 16 to 23 and 24 to 31 go to
                    // findFreeSpot.
                    final int speed = this.flags >> 10 & 0x3F;
                    final short[] array = this.map.offsetByDirection(this.position[0], this.position[1], speed, this.state[9]);
                    final short n5 = array[0];
                    final short n6 = array[1];
                    // state[7] combines facing and action: with a directionOffsets length of 4,
                    // facing 2 in action 1 gives 6.
                    this.state[7] = (byte)(this.state[9] + Unit.directionOffsets.length * this.state[10]);
                    Unit unit;
                    if ((unit = this.map.findFreeSpot(n5, n6, this.flags >> 16 & 0xFF, this.flags >>> 24, this, true)) != null && unit != this)
                    {
                        // With n other than 0 and map.player in the way, the unit turns toward it
                        // and, within 70 and when canAttack allows, either attacks (action 4) or
                        // waits 8 steps in action 9, even odds.
                        if (n == 0)
                        {
                            if (unit.frames == null)
                            {
                                return true;
                            }
                            if (unit.moveOrAttack(4, 0))
                            {
                                return true;
                            }
                        }
                        else if (unit == this.map.player)
                        {
                            this.chooseDirections(new byte[4], this.map.player.position[0], this.map.player.position[1]);
                            if (this.distanceTo(this.map.player) < 70 && this.canAttack(this.map.player, this.state[9], false))
                            {
                                if (this.map.randomInt(100) < 50)
                                {
                                    this.setDirection(this.state[9], 4);
                                }
                                else
                                {
                                    this.setDirection(this.state[9], 9);
                                    this.state[4] = 8;
                                }
                            }
                        }
                        // A blocker without frames does not stop the move.
                        if (unit.frames == null)
                        {
                            unit = null;
                        }
                    }
                    if (unit == null)
                    {
                        this.position[0] = n5;
                        this.position[1] = n6;
                        // The cell is stored as bytes in state[0] and state[1]; the map scrolls
                        // only when n is 0, and dirty bit 0x2 is set.
                        final short[] resolvePosition = this.map.pixelToCell(this.position[0], this.position[1], null, true);
                        this.state[0] = (byte)resolvePosition[0];
                        this.state[1] = (byte)resolvePosition[1];
                        if (n == 0)
                        {
                            this.map.scrollTo(this.position[0], this.position[1], false, false);
                        }
                        this.map.dirtyFlags |= 0x2;
                    }
                }
                break;
            }
            case 2:
            {
                // When b is true, action 2 returns to idle and sets state[14] to 10.
                if (b)
                {
                    this.setDirection(this.state[9], 0);
                    this.state[14] = 10;
                    if (b)
                    {
                        this.setDirection(this.state[9], 0);
                    }
                }
                break;
            }
            case 3:
            {
                // Action 3 ends in retreat, which autoRecover then handles.
                if (b)
                {
                    this.retreat();
                }
                break;
            }
            case 4:
            {
                // A plain attack uses stats[4] alone.
                this.attackAll(true, this.getValue(false, 0));
                if (b)
                {
                    this.setDirection(this.state[9], 0);
                }
                break;
            }
            case 5:
            case 6:
            {
                // Actions 5 and 6 use skills 0 and 1; enabled stays false until b ends the action.
                this.enabled = false;
                this.attackAll(true, this.getValue(true, this.state[10] - 5));
                if (b)
                {
                    this.setDirection(this.state[9], 0);
                    this.enabled = true;
                }
                break;
            }
            case 7:
            case 8:
            {
                this.enabled = false;
                // Actions 7 and 8 set state[7] to 28 and 29.
                this.state[7] = (byte)(28 + (this.state[10] - 7));
                if (b)
                {
                    this.enabled = true;
                    // Looks in tileIdLists[1] for a tile whose layerIds bits 4 to 9 equal 11 or
                    // 12; if none matches, n7 keeps 11 or 12 and is used directly as the layer
                    // index.
                    int n7 = 11 + (this.state[10] - 7);
                    for (int i = 0; i < this.map.tileIdLists[1].length; ++i)
                    {
                        if ((this.canvas.layerIds[this.map.tileIdLists[1][i]] >> 4 & 0x3F) == n7)
                        {
                            n7 = this.map.tileIdLists[1][i];
                            break;
                        }
                    }
                    final int n8 = this.canvas.layerIds[n7];
                    final short[][] array2 = this.canvas.tileLayers[n7];
                    final Unit unit2;
                    ((Npc)(unit2 = Unit.create(7, 0))).setType(this.state[10] - 5);
                    unit2.init(this.state[0], this.state[1], array2, n8, 0, 2);
                    unit2.setDirection(0, 0);
                    this.map.actors.addElement(unit2);
                    this.map.addSprite(unit2);
                    this.setDirection(this.state[9], 0);
                }
                break;
            }
            case 9:
            {
                // Action 9 waits state[4] steps, then returns to idle.
                if (this.state[4] > 0)
                {
                    --this.state[4];
                    break;
                }
                this.setDirection(this.state[9], 0);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * True only when no slot is null; an empty slots array also counts as full.
     */
    public final boolean isFull()
    {
        for (int i = 0; i < this.slots.length; ++i)
        {
            if (this.slots[i] == null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Codes 4096 to 8191 (id >> 12 == 1) join a stack of fewer than nine. Returns false only when
     * the item neither joins a stack nor finds an empty slot; a joined slot's reference is
     * replaced by the new item, which has the same code.
     */
    public final boolean addItem(final Item item)
    {
        final int id = item.getCode();
        int index = -1;
        // stackable items join an existing stack of fewer than nine
        if (id >> 12 == 1)
        {
            for (int j = 0; j < this.slots.length; ++j)
            {
                if (this.slots[j] != null && this.slots[j].getCode() == id && SkillBar.slotCounts[j] < 9)
                {
                    index = j;
                    break;
                }
            }
        }
        int i = 0;
        if (index == -1)
        {
            for (; i < this.slots.length; ++i)
            {
                if (this.slots[i] == null)
                {
                    ++SkillBar.slotCounts[i];
                    this.slots[i] = item;
                    return true;
                }
            }
        }
        else
        {
            ++SkillBar.slotCounts[index];
            this.slots[index] = item;
        }
        // After a stack is joined i is still 0, so this returns true.
        if (i < this.slots.length)
        {
            return true;
        }
        return false;
    }

    /**
     * slots[n] must be non-null. With b, the item's transfer values 4 and 5 are added to stats 0
     * and 2, capped by changeStat; this must come before the slot may be cleared.
     */
    public final void removeSlot(final int n, final boolean b)
    {
        --SkillBar.slotCounts[n];
        if (b)
        {
            this.changeStat(this.slots[n].transfer(4, 0, null, false), 0, false);
            this.changeStat(this.slots[n].transfer(5, 0, null, false), 2, false);
        }
        if (SkillBar.slotCounts[n] == 0)
        {
            this.slots[n] = null;
        }
    }

    /**
     * First slot holding code n, or -1 when none does.
     */
    public final int indexOfItem(final int n)
    {
        for (int i = 0; i < this.slots.length; ++i)
        {
            if (this.slots[i] != null && this.slots[i].getCode() == n)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves slot n2 into equipment slot n. Old bonuses are removed before new ones are added; the
     * old item takes slot n2 with the count unchanged, and with nothing equipped the count drops
     * by one and slot n2 becomes null.
     */
    public final void swapSlots(final int n, final int n2)
    {
        Item item = null;
        this.applyBonus(SkillBar.equipped[n], true);
        this.applyBonus(this.slots[n2], false);
        if (SkillBar.equipped[n] != null)
        {
            item = SkillBar.equipped[n];
        }
        else
        {
            --SkillBar.slotCounts[n2];
        }
        SkillBar.equipped[n] = this.slots[n2];
        this.slots[n2] = null;
        this.slots[n2] = item;
    }

    /**
     * Equipment slot n must hold an item: applyBonus ignores null, but addItem reads its code.
     */
    public final void unequip(final int n)
    {
        final Item item = SkillBar.equipped[n];
        this.applyBonus(item, true);
        this.addItem(item);
        SkillBar.equipped[n] = null;
    }

    /**
     * Transfer values 7 to 10 map to stats 1, 3, 4 and 5; b true subtracts, false adds. Lowering a
     * cap also clips the current value through changeStat. Null changes nothing.
     */
    private void applyBonus(final Item item, final boolean b)
    {
        if (item != null)
        {
            if (b)
            {
                this.changeStat(-item.transfer(7, 0, null, false), 1, false);
                this.changeStat(-item.transfer(8, 0, null, false), 3, false);
                this.changeStat(-item.transfer(9, 0, null, false), 4, false);
                this.changeStat(-item.transfer(10, 0, null, false), 5, false);
                return;
            }
            this.changeStat(item.transfer(7, 0, null, false), 1, false);
            this.changeStat(item.transfer(8, 0, null, false), 3, false);
            this.changeStat(item.transfer(9, 0, null, false), 4, false);
            this.changeStat(item.transfer(10, 0, null, false), 5, false);
        }
    }

    /**
     * Draws the panel centred at the bottom, quick-slot icons in cells 4 and 5, three bars,
     * cooldown overlays for four skills and six labels; nothing is drawn while frames is null.
     */
    final void draw(final Graphics graphics)
    {
        if (this.frames == null)
        {
            return;
        }
        final short panelWidth = this.canvas.getSpriteWidth(this.canvas.iconSprites, 10, 1);
        final short panelHeight = this.canvas.getSpriteHeight(this.canvas.iconSprites, 10, 1);
        final short cellWidth = this.canvas.getSpriteWidth(this.canvas.iconSprites, 10, 5);
        final short cellHeight = this.canvas.getSpriteHeight(this.canvas.iconSprites, 10, 5);
        final short iconWidth = this.canvas.getSpriteWidth(this.canvas.iconSprites, 5, 4);
        final short iconHeight = this.canvas.getSpriteHeight(this.canvas.iconSprites, 5, 4);
        final int top = GameCanvas.screenHeight - panelHeight;
        final int left = (GameCanvas.screenWidth - panelWidth) / 2;
        final short labelWidth = this.canvas.getSpriteWidth(this.canvas.iconSprites, 7, 40);
        final short labelHeight = this.canvas.getSpriteHeight(this.canvas.iconSprites, 7, 40);
        // Each label sits at the lower-right corner of the icon centred in its cell.
        final int labelX = left + cellWidth - (cellWidth - iconWidth) / 2 - labelWidth;
        final int labelY = top + cellHeight - (cellHeight - iconHeight) / 2 - labelHeight;
        this.canvas.drawLayer(graphics, this.canvas.iconSprites, 0, 0, 10, 0);
        this.canvas.drawLayer(graphics, this.canvas.iconSprites, left, top, 10, 1);
        for (int i = 0; i < this.quickSlots.length; ++i)
        {
            if (this.quickSlots[i] != -1 && this.slots[this.quickSlots[i]] != null)
            {
                this.canvas.drawLayer(graphics, this.canvas.iconSprites, left + (i + 4) * cellWidth, top, 6, this.slots[this.quickSlots[i]].getKind() + 1);
            }
        }
        // hp, mp and exp bars: black out the missing part
        final short[] rect = new short[4];
        this.canvas.drawVectorSprite(0, 0, this.canvas.iconSprites, 10, rect, 2);
        // The black gap is the missing fraction of the bar width: width 100, cap 200 and current
        // 150 give 25 pixels. stats[1], stats[3] and stats[7] are divisors and must be non-zero.
        final int hpGap = (rect[2] - rect[0]) * (this.stats[1] - this.stats[0]) / this.stats[1];
        graphics.setColor(0);
        graphics.fillRect(rect[2] - hpGap, rect[1], hpGap, rect[3] - rect[1]);
        this.canvas.drawVectorSprite(0, 0, this.canvas.iconSprites, 10, rect, 3);
        final int mpGap = (rect[2] - rect[0]) * (this.stats[3] - this.stats[2]) / this.stats[3];
        graphics.setColor(0);
        graphics.fillRect(rect[2] - mpGap, rect[1], mpGap, rect[3] - rect[1]);
        this.canvas.drawVectorSprite(0, 0, this.canvas.iconSprites, 10, rect, 4);
        final int expGap = (rect[2] - rect[0]) * (this.stats[7] - this.stats[6]) / this.stats[7];
        graphics.setColor(0);
        graphics.fillRect(rect[2] - expGap, rect[1], expGap, rect[3] - rect[1]);
        // skill cooldown overlays
        for (int i = 0; i < 4; ++i)
        {
            if (this.skills[i][3] != 0)
            {
                // During a cooldown the overlay's top edge moves down with elapsed time; a
                // cooldown of 3000 with 1500 elapsed moves it halfway, so the covered part shrinks
                // to nothing.
                if (Unit.blocked[i] && Timers.elapsed(i) < this.skills[i][1])
                {
                    this.canvas.drawVectorSprite(left + i * cellWidth, top, this.canvas.iconSprites, 5, rect, 4);
                    rect[1] = (short)(rect[1] + (rect[3] - rect[1]) * Timers.elapsed(i) / this.skills[i][1]);
                    this.canvas.drawLayerClipped(graphics, this.canvas.iconSprites, left + i * cellWidth, top, 5, 4, rect);
                }
            }
            else
            {
                // A skill that is not enabled gets the whole overlay.
                this.canvas.drawVectorSprite(left + i * cellWidth, top, this.canvas.iconSprites, 5, rect, 4);
                this.canvas.drawLayerClipped(graphics, this.canvas.iconSprites, left + i * cellWidth, top, 5, 4, rect);
            }
        }
        // Label sprite indexes for the six cells.
        final int[] labels = {31, 33, 37, 39, 40, 41};
        for (int i = 0; i < 6; ++i)
        {
            this.canvas.drawLayer(graphics, this.canvas.iconSprites, labelX + i * cellWidth, labelY, 7, labels[i]);
        }
    }

    /**
     * Targeting follows Unit unchanged.
     */
    public final boolean isTargetable(final Unit unit)
    {
        return super.isTargetable(unit);
    }

    /**
     * Refreshing does nothing for this unit.
     */
    final void refresh()
    {
    }
}
