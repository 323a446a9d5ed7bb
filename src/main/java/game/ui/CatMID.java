package game.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas on the first start and shows it.
 */
public final class CatMID extends MIDlet {
    static CatMID midlet;
    static GameCanvas canvas;

    public CatMID() {
        midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
