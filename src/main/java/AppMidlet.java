/**
 * Creates the game screen as the shared canvas and links it back to this MIDlet.
 */
public class AppMidlet
extends BaseMidlet {
    @Override
    public final void initGame() {
        BaseMidlet.gameCanvas = new GameScreen();
        BaseMidlet.gameCanvas.midlet = this;
    }
}
