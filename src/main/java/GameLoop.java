/**
 * run calls tick repeatedly, but only on the thread stored in thread, until that field becomes
 * null; any other thread running it just clears bit 0x10000000 of gameState.
 */
public abstract class GameLoop extends KeyBindings implements Runnable{

    public static int gameState;
    public static long lastStepTime;
    public static long lastTime;
    public static Thread thread;

    public abstract void tick();


    public void run() {
        if (Thread.currentThread() == thread) {
            do {
                tick();
            } while (thread != null);
        } else if ((gameState & 0x10000000) != 0) {
            gameState &= 0xefffffff;
        }
    }
}
