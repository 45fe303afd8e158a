/*
 * Holds a sprite with health that finishes and leaves a wreck when hit: a non-jumping actor
 * destroys it outright, while a shot of kind 1 removes damage scaled from the action table.
 * configure must run before use, since it sets health and the collision bounds from an animation
 * frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Building extends Sprite {

    private int health;
    int crashDamage;
    private int frame;

    protected Building() {
        super(6);
    }

    public final void configure(int kind, int x, int y, int frame, int crashDamage, int health) {
        super.reset(kind, x, y, 20);
        this.health = health;
        this.crashDamage = crashDamage;
        this.frame = frame;
        // Sprite.scratch is shared, so its four frame bounds are used at once, for both the bounds
        // and the margin.
        Sprite.scratch = CollisionTables.buildingAnim.getFrameBounds(Sprite.scratch, frame);
        setScaledBounds(Sprite.scratch[0], Sprite.scratch[1], Sprite.scratch[2], Sprite.scratch[3]);
        setScaledMargin(Sprite.scratch[0], Sprite.scratch[1], Sprite.scratch[2], Sprite.scratch[3]);
    }

    public final void onCollision(Sprite other) {
        if (other.isActor()) {
            if (!((ChaseActor) other).isJumping()) {
                // Damage equals the remaining health, so such contact always drops it to zero;
                // jumping actors pass with no effect.
                takeDamage(health);
                if (health <= 0) {
                    finished = true;
                    spawnWreck();
                }
            }
            return;
        }
        // Sprites that are neither actors nor kind 1 leave the building unchanged.
        if (other.getKind() == 1) {
            SpriteEffect shot = (SpriteEffect) other;
            // Damage is the action's base damage in column 5, times the shooter's damage scale.
            int baseDamage = CollisionTables.actionTable[shot.actionId][5] << 10;
            // The base damage is shifted left 10 bits before BitHelper.mul with damageScale, and
            // fromFixed turns the product back into whole health.
            int scaledDamage = BitHelper.mul(shot.damageScale, baseDamage);
            int damage = BitHelper.fromFixed(scaledDamage);
            takeDamage(damage);
            if (health <= 0) {
                finished = true;
                spawnWreck();
            }
        }
    }

    protected final void paint(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        CollisionTables.buildingAnim.drawFrame(g, screenX, screenY, GameConfig.anchorLeft, frame, clipX, clipY, clipW, clipH);
        super.paint(g, clipX, clipY, clipW, clipH);
    }

    private void takeDamage(int amount) {
        health -= amount;
    }

    private void spawnWreck() {
        // Takes a wreck from pool 3 or makes one. It draws 6 layers above this building.
        CountdownItem wreck = (CountdownItem) SpriteManager.takeFromPool(3);
        if (wreck == null) wreck = new CountdownItem();
        wreck.init(getCenterX(), getCenterY(), layer + 6);
        SpriteManager.addObject(wreck);
    }
}
