import javax.microedition.lcdui.Display;

/**
 * Layer in the class chain between ConfigStoreBase and ChunkTable. keyDown is the vibrate call
 * that GameScreen.keyDown gates.
 */
public abstract class TableBase extends ConfigStoreBase {

    public void keyDown(int ms) {
        Display.getDisplay(midlet).vibrate(ms);
    }
}
