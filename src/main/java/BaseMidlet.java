/*
 * Connects the MIDlet lifecycle to the game. The first start calls initGame, which must assign
 * gameCanvas before it is shown, and then one low-priority thread runs the canvas loop. Pause and
 * resume forward to hideNotify and showNotify, and destroy nulls GameLoop.thread, which ends that
 * loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {

    public static MidletHolder gameCanvas;
    public static boolean destroyed;

    public abstract void initGame();

    public void startApp() {
        if (gameCanvas == null) {
            initGame();
            Display.getDisplay(this).setCurrent(gameCanvas);
        }

        Thread t = GameLoop.thread;
        MidletHolder c = gameCanvas;

        if (t == null) {
            GameLoop.thread = new Thread(c);
            // Priority 1 is Thread.MIN_PRIORITY.
            GameLoop.thread.setPriority(1);
            GameLoop.thread.start();
            GameLoop.lastTime = GameLoop.lastStepTime = System.currentTimeMillis();
        }

        gameCanvas.showNotify();
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        destroyed = true;

        if (gameCanvas != null) {
            gameCanvas.hideNotify();
            GameLoop.thread = null;
            gameCanvas = null;
        }

        notifyDestroyed();
    }
}
