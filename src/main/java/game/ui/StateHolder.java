package game.ui;

/**
 * DialogCanvas's screen state: 0 the agreement text, 1-3 a message in the middle, 4-5 a message
 * and a second line.
 */
public final class StateHolder {
    static int current = 0;

    /**
     * Enters state for owner; null would mean the dialog can't run.
     */
    static StateHolder create(DialogCanvas owner, int state) {
        current = state;
        return new StateHolder();
    }

    static int getCurrent() {
        return current;
    }

    static void reset() {
        current = 0;
    }
}
