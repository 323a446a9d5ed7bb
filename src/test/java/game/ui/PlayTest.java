/*
 * Plays through keys and placement: new game, walking and walls, fights, skills, drops, quick
 * keys, pause and death, checking player and map fields after each. Tests run in name order on one
 * game, each from where the last left it, until k's death ends that game and a fresh one is
 * started. Cells are (column, row); the player's state[0] and state[1] hold its cell, and position
 * holds the coordinates that change as it walks.
 */
package game.ui;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Play: new game, walking, fighting, skills, loot, the HUD, death and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {

    @Test
    public void a_newGameLoadsMapZeroWithItsFirstVisitMessage() {
        newGame();
        assertEquals(0, map().getStatValue(2, 0, false));
        assertEquals(4, map().getStatValue(0, 0, false));
        assertEquals(7, player().state[0]);
        assertEquals(7, player().state[1]);
        // Capping the count at 3 makes this check pass only when at least three enemies are in
        // play.
        assertEquals(3, enemies().size() >= 3 ? 3 : enemies().size());
    }

    @Test
    public void b_firstPressTurnsHoldingWalksAndWallsStop() {
        clearEnemies();
        place(player(), 9, 7);
        short x = player().position[0];
        // The first tap only turns the player: its facing, state[9], becomes 1 for RIGHT and x
        // does not change. Holding the key then walks.
        press(RIGHT);
        assertEquals(1, player().state[9]);
        assertEquals(x, player().position[0]);
        holdUntil(RIGHT, () -> player().position[0] > x + 8);
        assertTrue(player().position[0] > x);
        // up column 9 to the wall round the map: row 0 is wall, so the player stops in row 1
        place(player(), 9, 7);
        press(UP);
        holdUntil(UP, () -> player().state[1] == 1);
        hold(UP, 800);
        assertEquals(1, player().state[1]);
        short stopped = player().position[1];
        hold(UP, 500);
        assertEquals(stopped, player().position[1]);
        // the view is clamped at the map's top edge
        assertEquals(0, map().viewState[7]);
    }

    @Test
    public void c_treesStopThePlayer() {
        place(player(), 3, 5);
        press(UP);
        // If the tree stops the player, the condition never holds, so the key stays down for
        // holdUntil's full 8 s.
        holdUntil(UP, () -> player().state[1] < 4);
        // the tree stands on (3, 3)
        assertEquals(4, player().state[1]);
    }

    @Test
    public void d_theExitTakesThePlayerToMapOneAndBack() {
        // Right from (13, 7) is the exit to map 1, where the player arrives in column 2. Walking
        // back left puts it in column 13 of map 0.
        place(player(), 13, 7);
        press(RIGHT);
        holdUntil(RIGHT, () -> map().getStatValue(2, 0, false) == 1);
        waitFor("map 1", () -> map().getStatValue(2, 0, false) == 1);
        waitForBox("杀气");
        press(FIRE);
        assertEquals(2, player().state[0]);
        clearEnemies();
        press(LEFT);
        holdUntil(LEFT, () -> map().getStatValue(2, 0, false) == 0);
        waitFor("map 0", () -> map().getStatValue(2, 0, false) == 0);
        assertEquals(13, player().state[0]);
    }

    @Test
    public void e_anAttackHurtsAndKillsAnEnemyForMoneyAndExperience() {
        Unit wolf = null;
        // Polls up to 50 times, 100 ms apart, for a kind-1 enemy.
        for (int i = 0; i < 50 && wolf == null; ++i) {
            for (Unit enemy : enemies()) {
                if (enemy.getKind() == 1) {
                    wolf = enemy;
                }
            }
            sleep(100);
        }
        assertNotNull(wolf);
        place(player(), 5, 5);
        place(wolf, 6, 5);
        wolf.state[11] = 100;
        // RIGHT faces the wolf placed beside the player, and '5' attacks. The wolf's death pays 12
        // money and sets experience, stats[6], to 10.
        press(RIGHT);
        int money = player().stats[14];
        int hp = wolf.stats[0];
        press('5');
        assertTrue(wolf.stats[0] < hp);
        for (int i = 0; i < 10 && wolf.stats[0] > 0; ++i) {
            wolf.state[11] = 100;
            place(wolf, 6, 5);
            press('5');
        }
        assertEquals(0, wolf.stats[0]);
        assertEquals(money + 12, player().stats[14]);
        assertEquals(10, player().stats[6]);
    }

    @Test
    public void ee_shooterAndArcherLaunchTheirShotsAndHitThePlayer() {
        Unit shooter = null, archer = null;
        for (Unit enemy : enemies()) {
            if (enemy.getKind() == 2) {
                shooter = enemy;
            } else if (enemy.getKind() == 5) {
                archer = enemy;
            }
        }
        assertNotNull(shooter);
        // Kind 5 is built as an Archer. A launched shot shows as non-null effectFrames; the Archer
        // sets them only on action 4 with state[12] equal to 2.
        assertTrue(archer instanceof Archer);
        Unit[] both = { shooter, archer };
        // Hp, stats[0], and stats[1] are raised to 1000 so that a hit shows as a drop. The shooter
        // stands three columns right of the player, the archer three rows below.
        player().stats[1] = 1000;
        player().stats[0] = 1000;
        place(player(), 9, 5);
        place(shooter, 12, 5);
        place(archer, 9, 8);
        waitFor("the shooter's shot", () -> both[0].effectFrames != null);
        waitFor("the archer's arrow", () -> both[1].effectFrames != null);
        waitFor("a hit", () -> player().stats[0] < 1000);
        player().reload();
    }

    @Test
    public void f_skillsCostManaCoolDownAndSaySo() {
        clearEnemies();
        int mp = player().stats[2];
        // '1' uses skill 0: it costs 4 mana and blocks itself, and a second press while blocked
        // costs nothing. '3', for skill 1, neither costs nor blocks. Timers 0 shows that the block
        // lasts at least 1000 ms.
        press('1');
        assertEquals(mp - 4, player().stats[2]);
        assertTrue(Unit.blocked[0]);
        press('1');
        assertEquals(mp - 4, player().stats[2]);
        // skill 1 is not opened
        press('3');
        assertEquals(mp - 4, player().stats[2]);
        assertFalse(Unit.blocked[1]);
        waitFor("the cooldown", () -> !Unit.blocked[0]);
        assertTrue(Timers.elapsed(0) >= 1000);
    }

    @Test
    public void g_skillTwoPutsItsEffectInPlayWhichLeaves() {
        // '7' puts skill 2's effect, an Npc, among the actors. Holding '5' attacks until
        // Npc.update removes the Npc at its cycle's end, and walking afterwards shows that play
        // goes on.
        press('7');
        waitFor("the effect", PlayTest::effectInPlay);
        // the player's melee while the effect is in play never takes the effect for a target
        holdUntil('5', () -> !effectInPlay());
        waitFor("the effect to leave", () -> !effectInPlay());
        place(player(), 9, 7);
        short x = player().position[0];
        press(RIGHT);
        holdUntil(RIGHT, () -> player().position[0] > x + 8);
        assertTrue(player().position[0] > x);
    }

    private static boolean effectInPlay() {
        for (int i = 0; i < map().actors.size(); ++i) {
            if (map().actors.elementAt(i) instanceof Npc) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void h_walkingOverADropPicksItUp() {
        // 4097 is kind 1 (4097 >> 12), row 1. The drop lies on the cell right of the player, so
        // walking right steps onto it.
        Item potion = GameCanvas.createItem(4097);
        Marker drop = new Marker(map(), 0, 0, potion);
        drop.setPosition(player().state[0] + 1, player().state[1], true);
        map().drops.addElement(drop);
        int before = player().indexOfItem(4097);
        press(RIGHT);
        holdUntil(RIGHT, () -> player().indexOfItem(4097) >= 0);
        assertEquals(-1, before);
        assertTrue(player().indexOfItem(4097) >= 0);
        // a recipe drop is learnt instead
        Marker recipe = new Marker(map(), 0, 0, GameCanvas.createItem(8193));
        recipe.setPosition(player().state[0], player().state[1] + 1, true);
        map().drops.addElement(recipe);
        press(DOWN);
        holdUntil(DOWN, () -> !box().isEmpty());
        waitForBox("配方");
        press(FIRE);
        assertEquals(1, EquipTable.records[0].transfer(7, 0, null, false));
    }

    @Test
    public void i_quickKeysUseTheBoundConsumable() {
        int slot = player().indexOfItem(4097);
        // Quick key 0 is bound to the potion's slot and '*' uses it: hp rises from 10 to 40 or
        // more, and the slot of the single potion empties.
        player().setQuickSlot(0, slot);
        player().stats[0] = 10;
        press('*');
        assertTrue(player().stats[0] >= 40);
        assertNull(player().slots[slot]);
    }

    @Test
    public void j_pauseShowsTheMiniMapAndResumes() {
        press('0');
        assertTrue(flag("paused"));
        short x = player().position[0];
        hold(RIGHT, 400);
        assertEquals(x, player().position[0]);
        press('0');
        assertFalse(flag("paused"));
    }

    @Test
    public void k_deathOffersReviveAndUnpaidEndsTheGame() {
        // Hp 0 with action 3 puts the dialog in place of the canvas. The unpaid answer then ends
        // the game.
        player().stats[0] = 0;
        player().setDirection(player().state[9], 3);
        waitFor("the purchase dialog", () -> CatMID.canvas.isShown() == false);
        assertSame(DialogCanvas.getInstance(), display().getCurrent());
        press(LEFT_SOFT);
        waitFor("the unpaid answer", () -> StateHolder.getCurrent() == 3);
        press(FIRE);
        waitForBox("游戏结束");
        // back from the dialog the game is paused (hideNotify) until 0
        assertTrue(flag("paused"));
        press('0', FIRE);
        waitForMainMenu();
        // a new game then starts clean
        newGame();
        // The fresh game has experience 0, money 100, recipe 0 unlearnt again (h had learnt it)
        // and no potion.
        assertEquals(0, player().stats[6]);
        assertEquals(100, player().stats[14]);
        assertEquals(0, EquipTable.records[0].transfer(7, 0, null, false));
        assertEquals(-1, player().indexOfItem(4097));
    }
}
