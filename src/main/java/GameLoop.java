public abstract class GameLoop extends KeyBindings implements Runnable{

    public static int flags;
    public static long startTime;
    public static long lastTime;
    public static Thread thread;

    public abstract void tick();


    public void run() {
        // Only the thread stored in GameLoop.thread loops. Setting thread to null ends the loop
        // after the current tick.
        if (Thread.currentThread() == thread) {
            do {
                tick();
            } while (thread != null);
        } else if ((flags & 0x10000000) != 0) {
            flags &= 0xefffffff;
        }
    }
}
