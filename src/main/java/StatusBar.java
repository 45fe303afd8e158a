import javax.microedition.lcdui.Graphics;

public final class StatusBar extends Sprite {
    private int level;

    public StatusBar() {
        super(5);
    }

    /**
     * The maxHp argument is passed as the third reset value and as the second position coordinate.
     * The hp argument becomes the drawn level and selects the bounds.
     */
    public final void configure(int x, int y, int maxHp, int hp) {
        super.reset(x, y, maxHp, 20);
        this.level = hp;
        setPosition(y, maxHp);
        Sprite.scratch = CollisionTables.statusBarAnim.getFrameBounds(Sprite.scratch, hp);
        setScaledBounds(Sprite.scratch[0], Sprite.scratch[1], Sprite.scratch[2], Sprite.scratch[3]);
        setScaledMargin(Sprite.scratch[0], Sprite.scratch[1], Sprite.scratch[2], Sprite.scratch[3]);
    }

    public final void paint(Graphics g, int camX, int camY, int screenW, int screenH) {
        switch (this.kind) {
            case 8:
            case 17:
                // Only kinds 8 and 17 draw the level sprite, and it is drawn before the base
                // sprite.
                CollisionTables.statusBarAnim.drawFrame(g, this.screenX, this.screenY, GameConfig.anchorLeft, this.level, camX, camY, screenW, screenH);
                break;
        }
        super.paint(g, camX, camY, screenW, screenH);
    }
}
