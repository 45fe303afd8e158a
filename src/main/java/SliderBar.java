import javax.microedition.lcdui.Graphics;

public final class SliderBar
extends Sprite {
    private int maxValue;
    int value;

    public SliderBar() {
        super(7);
    }

    /**
     * The slider frame drawn and measured is chosen by maxValue, not by value.
     */
    public final void layout(int kind, int x, int y, int maxValue, int value) {
        super.reset(kind, x, y, 30);
        this.maxValue = maxValue;
        this.value = value;
        // Bounds and margin both take the same frame rectangle, scaled.
        scratch = CollisionTables.sliderAnim.getFrameBounds(scratch, this.maxValue);
        this.setScaledBounds(scratch[0], scratch[1], scratch[2], scratch[3]);
        this.setScaledMargin(scratch[0], scratch[1], scratch[2], scratch[3]);
    }

    protected final void paint(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
        CollisionTables.sliderAnim.drawFrame(graphics, this.screenX, this.screenY, GameConfig.anchorLeft, this.maxValue, clipX, clipY, clipWidth, clipHeight);
        super.paint(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    @Override
    public final void onCollision(Sprite sprite) {
        // A collision freezes and blocks the slider for good; nothing shown clears either flag.
        this.frozen = true;
        this.hidden = true;
    }
}
