/*
 * Drives the running game by key presses through the main menu and each of its entries, checking
 * menuCursor, screen pixels, named flags and screenState, where 100 is the main menu. Methods run
 * in name order on one game, so each begins where the previous one left the cursor. Entries run
 * from 0, new game, to 6, more games, as in strings[0] of the packed data.
 */
package game.ui;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The road from start to the main menu, and the main menu's entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {

    @Test
    public void a_startShowsTheMainMenuWithItsHighlight() {
        assertEquals(0, game.menuCursor);
        // the backdrop is the title layer's night blue, the first highlight gold
        assertEquals(0x203060, pixel(2, 2));
        assertEquals(0xFFD040, pixel(GameCanvas.screenWidth / 2 - 66, GameCanvas.screenHeight / 2 + 20));
    }

    @Test
    public void b_leftAndRightMoveTheHighlight() {
        press(RIGHT, RIGHT);
        assertEquals(2, game.menuCursor);
        assertEquals(0xFFD040, pixel(GameCanvas.screenWidth / 2 - 66 + 44, GameCanvas.screenHeight / 2 + 20));
        assertNotEquals(0xFFD040, pixel(GameCanvas.screenWidth / 2 - 66, GameCanvas.screenHeight / 2 + 20));
        press(LEFT, LEFT);
        assertEquals(0, game.menuCursor);
    }

    @Test
    public void c_soundPageTogglesAndReturns() {
        boolean before = flag("soundOn");
        press(RIGHT, RIGHT, FIRE);
        waitFor("the sound page", () -> flag("inSoundMenu"));
        // FIRE is pressed until the sound flag flips, then the right soft key until the page
        // closes, with the cursor still on entry 2.
        pressUntil(FIRE, "sound toggled", () -> flag("soundOn") != before);
        pressUntil(RIGHT_SOFT, "the main menu", () -> !flag("inSoundMenu"));
        assertEquals(2, game.menuCursor);
        // Back to entry 0 for the next test.
        press(LEFT, LEFT);
    }

    @Test
    public void d_helpAndAboutPagesShowAndReturn() {
        // Entry 3 is help; one step right, entry 4, is about.
        press(RIGHT, RIGHT, RIGHT, FIRE);
        waitFor("the help page", () -> flag("inHelp"));
        press(DOWN);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> !flag("inHelp") && screenState() == 100);
        press(RIGHT, FIRE);
        waitFor("the about page", () -> flag("inAbout"));
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> !flag("inAbout") && screenState() == 100);
        assertEquals(4, game.menuCursor);
    }

    @Test
    public void e_moreGamesLeavesTheMenuUsable() {
        // Entry 6 opens no page: half a second later the game is still on the main menu, and left
        // moves to entry 5, exit, for the next test.
        press(RIGHT, RIGHT, FIRE);
        sleep(500);
        assertEquals(100, screenState());
        press(LEFT);
        assertEquals(5, game.menuCursor);
    }

    @Test
    public void f_exitAsksFirstAndNoReturns() {
        // FIRE on exit asks first. The right soft key answers no and returns with the cursor at 0,
        // so five rights reach exit again and the left soft key confirms.
        press(FIRE);
        sleep(500);
        press(RIGHT_SOFT);
        sleep(500);
        assertFalse(flag("exitRequested"));
        assertEquals(100, screenState());
        assertEquals(0, game.menuCursor);
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        sleep(500);
        press(LEFT_SOFT);
        waitFor("the exit", () -> flag("exitRequested"));
        assertTrue(flag("exitRequested"));
    }
}
