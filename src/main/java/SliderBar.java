import javax.microedition.lcdui.Graphics;

public final class SliderBar
extends Sprite {
    private int frame;
    int actionId;

    public SliderBar() {
        super(7);
    }

    /**
     * The frame is drawn and measured; the action id is read on contact.
     */
    public final void layout(int kind, int x, int y, int frame, int actionId) {
        super.reset(kind, x, y, 30);
        this.frame = frame;
        this.actionId = actionId;
        // Bounds and margin both take the same frame rectangle, scaled.
        scratch = CollisionTables.sliderAnim.getFrameBounds(scratch, this.frame);
        this.setScaledBounds(scratch[0], scratch[1], scratch[2], scratch[3]);
        this.setScaledMargin(scratch[0], scratch[1], scratch[2], scratch[3]);
    }

    protected final void paint(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
        CollisionTables.sliderAnim.drawFrame(graphics, this.screenX, this.screenY, GameConfig.anchorLeft, this.frame, clipX, clipY, clipWidth, clipHeight);
        super.paint(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    @Override
    public final void onCollision(Sprite sprite) {
        // A collision freezes and hides the slider until the pooled slider is reset.
        this.frozen = true;
        this.hidden = true;
    }
}
