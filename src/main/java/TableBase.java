import javax.microedition.lcdui.Display;

/**
 * Layer in the class chain between ConfigStoreBase and ChunkTable. Its vibrate is the call that
 * GameScreen.vibrate gates.
 */
public abstract class TableBase extends ConfigStoreBase {

    /**
     * Vibrates the Display of midlet for ms milliseconds; the boolean result of Display.vibrate is
     * dropped.
     */
    public void vibrate(int ms) {
        Display.getDisplay(midlet).vibrate(ms);
    }
}
