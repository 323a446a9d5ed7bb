package game.ui;

/**
 * STAND-IN for the SMS billing service that DialogCanvas sends a purchase through. It sends
 * nothing and always answers unpaid: the dialog shows the unpaid answer (strings[35] line 20)
 * in state 3, confirmed stays false and the dialog's wait ends.
 */
public final class BattleField implements Runnable {
    private DialogCanvas dialog;

    public BattleField(DialogCanvas dialog) {
        this.dialog = dialog;
    }

    public void run() {
        this.dialog.setMessage(GameCanvas.skipLines(CatMID.canvas.strings[35], 20));
        StateHolder.current = 3;
        DialogCanvas.confirmed = false;
        DialogCanvas.busy = false;
    }
}
