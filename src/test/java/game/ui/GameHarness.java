package game.ui;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host, as the start command
 * does in its window, and drives it by keys sent to the current displayable.
 */
public abstract class GameHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        if (game != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.ui.CatMID" });
        waitFor("the sound question", () -> CatMID.canvas != null && screenState() == 6);
        game = CatMID.canvas;
        // the pause key before the game's state exists pauses and resumes; the keys still answer
        press('0', '0');
        press(RIGHT_SOFT);
        waitForMainMenu();
    }

    /** Waits for the main menu's loop to tick: it clears any key pressed before it starts. */
    static void waitForMainMenu() {
        waitFor("the main menu", () -> screenState() == 100 && get("menuLabels") != null && map().counters[3] > 0);
    }

    /** A private field of the canvas, read as the paint code reads it. */
    static Object get(String name) {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(CatMID.canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of the message box on screen, or "" when none shows. */
    static String box() {
        String[] lines = (String[])get("wrapLines");
        return lines == null ? "" : String.join("", lines);
    }

    /** Waits for a message box and for it to finish sliding in, when it starts taking keys. */
    static void waitForBox(String text) {
        waitFor("a box saying " + text, () -> box().contains(text));
        sleep(300);
    }

    static int screenState() {
        return ((Byte)get("screenState")).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean)get(name)).booleanValue();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A tap: the game polls every 50 ms and sees a press once. */
    static void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            sleep(120);
            display().keyReleased(key);
            sleep(300);
        }
    }

    /**
     * Presses a key again until what it should do is seen: a loop that clears its input after
     * every poll (the sound page) can drop a press that lands between the two.
     */
    static void pressUntil(int key, String what, BooleanSupplier done) {
        for (int i = 0; i < 5 && !done.getAsBoolean(); ++i) {
            press(key);
        }
        waitFor(what, done);
    }

    /** Holds a key until what it should do is seen, or for at most 8 s. */
    static void holdUntil(int key, BooleanSupplier done) {
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        display().keyReleased(key);
        sleep(300);
    }

    static void hold(int key, long ms) {
        display().keyPressed(key);
        sleep(ms);
        display().keyReleased(key);
        sleep(300);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    /** The screen as the host paints it now. */
    static int[] screen() {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        display().paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    static int pixel(int x, int y) {
        return screen()[y * GameCanvas.screenWidth + x] & 0xFFFFFF;
    }

    /** From the main menu: a new game (over the save, if any), past the first-visit message. */
    static void newGame() {
        game.menuCursor = 0;
        boolean saved = GameMap.hasSaveRecord();
        press(FIRE);
        if (saved) {
            waitForBox("覆盖");
            press(LEFT_SOFT);
        }
        waitForBox("山谷");
        press(FIRE);
        waitForBox("商人");
        press(FIRE);
        waitFor("play", () -> box().isEmpty());
    }

    /** Opens page 1-7 of the in-game menu (status, bag, stock, equipment, skills, quests, system). */
    static void openPage(int page) {
        press(LEFT_SOFT);
        waitFor("the in-game menu", () -> GameMap.pendingInput == 0);
        for (int i = 1; i < page; ++i) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("page " + page, () -> GameMap.pendingInput == page);
    }

    /** Back from a page and out of the menu, into play. */
    static void leaveMenu() {
        press(RIGHT_SOFT, RIGHT_SOFT);
        waitFor("play", () -> GameMap.pendingInput == -1);
    }

    static boolean dialogShown() {
        return display().getCurrent() == DialogCanvas.getInstance();
    }

    /** Cancels the purchase dialog and unpauses the game it leaves paused. */
    static void cancelDialog() {
        waitFor("the purchase dialog", GameHarness::dialogShown);
        press(RIGHT_SOFT);
        waitFor("the game", () -> !dialogShown());
        press('0');
    }

    static GameMap map() {
        return game.gameState;
    }

    static SkillBar player() {
        return game.gameState.player;
    }

    /** The enemies in play on the current map. */
    static java.util.List<Unit> enemies() {
        java.util.List<Unit> enemies = new java.util.ArrayList<Unit>();
        for (int i = 0; i < map().actors.size(); ++i) {
            Unit unit = (Unit)map().actors.elementAt(i);
            if (unit.frames != null && unit.state[7] >= 0 && unit.getKind() > 0 && unit.getKind() < 10) {
                enemies.add(unit);
            }
        }
        return enemies;
    }

    /** Takes the enemies out of play as their death does, so a job is tried without their blows. */
    static void clearEnemies() {
        for (Unit enemy : enemies()) {
            enemy.state[7] = -1;
            enemy.state[10] = 3;
        }
        map().dirtyFlags |= 2;
        sleep(200);
    }

    /** Puts a unit on a cell, as the map does when it places one. */
    static void place(Unit unit, int col, int row) {
        unit.setPosition(col, row, true);
        map().dirtyFlags |= 2;
        if (unit == player()) {
            map().scrollTo(unit.position[0], unit.position[1], false, true);
        }
    }
}
