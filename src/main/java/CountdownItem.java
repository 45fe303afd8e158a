/*
 * Plays the explosion animation once as a sprite. init sizes the bounds and margin from frame 0,
 * and update steps a counter that paint draws, centered, as the frame number. The item marks
 * itself finished once the counter passes the animation's frame count or when it leaves the view.
 */
import javax.microedition.lcdui.Graphics;

public final class CountdownItem
extends Sprite {
    private int count;

    public CountdownItem() {
        super(3);
    }

    public final void init(int x, int y, int layer) {
        super.reset(12, x, y, layer);
        this.count = 0;
        scratch = CollisionTables.explosionAnim.getFrameBounds(scratch, 0);
        this.setScaledBounds(scratch[0], scratch[1], scratch[2], scratch[3]);
        this.setScaledMargin(scratch[0], scratch[1], scratch[2], scratch[3]);
    }

    @Override
    public final void update(int time) {
        // With a frame count of 4, finished is set on the sixth update, when count is already 5.
        if (this.count > Camera.frameCounts[CollisionTables.explosionAnim.animId]) {
            this.finished = true;
        }
        ++this.count;
    }

    @Override
    protected final void paint(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
        CollisionTables.explosionAnim.drawFrame(graphics, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER, this.count, clipX, clipY, clipWidth, clipHeight);
        super.paint(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    @Override
    public final void onLeaveView() {
        super.onLeaveView();
        // Leaving the view ends the countdown at once.
        this.finished = true;
    }
}
