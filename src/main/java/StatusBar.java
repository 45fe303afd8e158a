import javax.microedition.lcdui.Graphics;

public final class StatusBar extends Sprite {
    private int frame;

    public StatusBar() {
        super(5);
    }

    /**
     * The frame is drawn over the base sprite and selects the bounds.
     */
    public final void configure(int kind, int x, int y, int frame) {
        super.reset(kind, x, y, 20);
        this.frame = frame;
        setPosition(x, y);
        Sprite.scratch = CollisionTables.statusBarAnim.getFrameBounds(Sprite.scratch, frame);
        setScaledBounds(Sprite.scratch[0], Sprite.scratch[1], Sprite.scratch[2], Sprite.scratch[3]);
        setScaledMargin(Sprite.scratch[0], Sprite.scratch[1], Sprite.scratch[2], Sprite.scratch[3]);
    }

    public final void paint(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        switch (this.kind) {
            case 8:
            case 17:
                // Only kinds 8 and 17 draw the frame, and it is drawn before the base
                // sprite.
                CollisionTables.statusBarAnim.drawFrame(g, this.screenX, this.screenY, GameConfig.anchorLeft, this.frame, clipX, clipY, clipW, clipH);
                break;
        }
        super.paint(g, clipX, clipY, clipW, clipH);
    }
}
