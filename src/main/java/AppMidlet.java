public class AppMidlet
extends BaseMidlet {
    @Override
    public final void initGame() {
        // The cast assumes GameScreen extends MidletHolder, so the canvas can reach this midlet.
        BaseMidlet.gameCanvas = new GameScreen();
        ((MidletHolder) BaseMidlet.gameCanvas).midlet = this;
    }
}
