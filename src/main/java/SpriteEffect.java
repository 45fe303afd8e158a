/*
 * Short-lived projectiles and effects fired by a ChaseActor. setup copies the shooter's identity,
 * turns a packed direction into a velocity and sizes the collision box per action. update moves
 * and ages the effect, onCollision ends it or spawns a CountdownItem hit effect, and paint draws
 * an image, a beam or an animation. Actions 4 and 9 look the shooter up again by slot on every
 * update and end when it is missing or dead. The action 4 beam shares limit, active and lineX
 * across update, onCollision, computeScreenPosition and paint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Transient game-world effect whose behaviour in update, onCollision and paint is chosen by
 * actionId, the action passed to setup.
 */
public final class SpriteEffect extends Sprite {

    /**
     * Row index into CollisionTables.actionTable, and the switch key in every method.
     */
    int actionId;
    /**
     * The shooter's slot, kept to find it through SpriteManager and to ignore collisions with it.
     */
    int shooterSlot;
    int shooterKind;
    int damageScale;
    int shooterGroup;
    /**
     * Packed direction: the high 16 bits are the x part and the low 16 bits the y part.
     */
    private int direction;
    private Sprite homingTarget;
    private int[] velocity = new int[2];
    private int beamTime;
    /**
     * World x where the beam stops at the nearest hit; update resets it to an extreme each step.
     */
    private int limit;
    /**
     * Screen x of the beam's end, derived from limit.
     */
    private int lineX;
    /**
     * True once a collision since the last update has set limit.
     */
    private boolean active;
    /**
     * Action 5 stage: 0 counts down and 1 spawns the explosion.
     */
    private int phase;
    private int timer;
    /**
     * Action 5's vertical shift for the backing square, in view units.
     */
    private int offset;

    public SpriteEffect() {
        super(2);
    }

    public final void setup(int x, int y, int layer, int actionId, int dir, Sprite target, ChaseActor shooter) {
        // Actions 0 to 5 reset with first argument 1, and all others with 14.
        super.reset(actionId < 6 ? 1 : 14, x, y, layer);

        this.actionId = actionId;
        this.shooterSlot = shooter.getSlot();
        shooterKind = shooter.getKind();
        shooterGroup = shooter.unitGroup;
        damageScale = shooter.scales[10];
        direction = dir;
        homingTarget = target;
        // For dir 65536 the x part is 1, scaled to 1 << 10 = 1024 before it is multiplied by the
        // action's column 6, and the y part is 0.
        velocity[0] = BitHelper.mul(dir >> 16 << 10, CollisionTables.actionTable[actionId][6]);
        velocity[1] = BitHelper.mul((short) dir << 10, CollisionTables.actionTable[actionId][6]);

        // Only purely horizontal directions, with x part ±1 and y part 0, subtract the actor's
        // vertical velocity from the shot's.
        if (dir == -65536 || dir == 65536) {
            velocity[1] -= shooter.velocity[1];
        }

        int w;
        int h;

        switch (actionId) {
            case 4:
                beamTime = 0;
                limit = 0;

                // The beam box spans four screen widths on the facing side and is beamThickness
                // tall, centred vertically; any other direction leaves the box unset.
                w = GameScreen.screenWidth << 2;

                if (direction == -65536) {
                    setScaledBounds(-w, -GameConfig.beamThickness / 2, w, GameConfig.beamThickness);
                    setMargin(-w, -GameConfig.beamThickness / 2, w, GameConfig.beamThickness);
                } else if (direction == 65536) {
                    setScaledBounds(0, -GameConfig.beamThickness / 2, w, GameConfig.beamThickness);
                    setMargin(0, -GameConfig.beamThickness / 2, w, GameConfig.beamThickness);
                }
                break;

            case 5:
                phase = 0;
                // Held frozen until the countdown in update ends.
                frozen = true;
                timer = 0;
                offset = 0;

                w = GameScreen.instance.getFrameValue(CollisionTables.bombImage, 0, 0, 0);
                h = GameScreen.instance.getFrameValue(CollisionTables.bombImage, 0, 0, 1);

                // The collision box is four image widths by two heights around the centre, while
                // the margin is one image size.
                setScaledBounds(-w << 1, -h, w << 2, h << 1);
                setScaledMargin(-w / 2, -h / 2, w, h);
                break;

            case 0:
            case 1:
                w = GameScreen.instance.getFrameValue(CollisionTables.shotImage, 0, 0, 4);
                h = GameScreen.instance.getFrameValue(CollisionTables.shotImage, 0, 0, 5);

                setScaledBounds(-w / 2, -h / 2, w, h);
                setScaledMargin(-w / 2, -h / 2, w, h);
                break;

            case 7:
                // Uses the shared effect animation's frame 0 box, doubled.
                Sprite.scratch = CollisionTables.effectAnim.getFrameBounds(Sprite.scratch, 0);

                w = Sprite.scratch[2] << 1;
                h = Sprite.scratch[3] << 1;

                setScaledBounds(-w / 2, -h / 2, w, h);
                setScaledMargin(-w / 2, -h / 2, w, h);
                break;
        }
    }

    public final void update(int elapsed) {
        super.update(elapsed);

        // Elapsed milliseconds are scaled by 1 << 10 and divided by 1024000 to get the movement
        // factor.
        int step = BitHelper.div(elapsed << 10, 1024000);

        position[0] += BitHelper.mul(velocity[0], step);
        position[1] += BitHelper.mul(velocity[1], step);

        switch (actionId) {
            case 3:
                // Steers sideways once the effect drops below the target's top, and clamps the
                // horizontal velocity to the range between velocity[1] and -velocity[1].
                if (homingTarget != null && getBottom() > homingTarget.getTop()) {
                    int side = homingTarget.isLeftOf(this) ? -1 : 1;
                    int dx = -velocity[1] * side;
                    velocity[0] += BitHelper.mul(dx, step);
                    velocity[0] = Scenario.clamp(velocity[0], velocity[1], -velocity[1]);
                }
                break;

            case 4:
                // The beam's running time; it ends once this passes actionTable[4][3].
                this.beamTime += elapsed;

                ChaseActor actor = (ChaseActor) SpriteManager.getObject(shooterSlot);

                if (actor == null || actor.isDead()) {
                    finished = true;
                } else {
                    // The beam follows the shooter every step, offset to the side it faces.
                    position[0] = actor.position[0] + actor.getFaceOffset(direction);
                    position[1] = actor.position[1];

                    int duration = CollisionTables.actionTable[actionId][3];

                    if (this.beamTime > duration || actor.isDead()) {
                        finished = true;
                    }

                    // Clearing the hit point means only collisions after this update shorten the
                    // beam; limit starts at the far extreme in the beam's direction.
                    active = false;
                    limit = direction == -65536 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                }
                break;

            case 5:
                switch (phase) {
                    case 0:
                        timer += elapsed;
                        // The offset starts at one tile (9 px) and falls linearly to zero over 700 ms, then
                        // moves to phase 1, which spawns an explosion on layer 49 and finishes.
                        offset = TileMath.toViewUnits(1024) * (700 - timer) / 700;

                        // At timer 350 the offset is half its start. The first step past 700
                        // clamps the timer and leaves phase 0, so phase 1 runs on the next update.
                        if (timer > 700) {
                            timer = 700;
                            phase = 1;
                            frozen = false;
                        }
                        break;
                    case 1:
                        spawnEffect(position[0], position[1], 49);
                        finished = true;
                        break;
                }
                break;

            case 9:
                actor = (ChaseActor) SpriteManager.getObject(shooterSlot);

                if (actor == null || actor.isDead()) {
                    finished = true;
                } else {
                    position[1] = actor.position[1];
                    // Overwrites the velocity move from above with the shooter's position.
                    position[0] = actor.position[0];

                    // Kind 9 lives only while the actor is marked.
                    if (!actor.isMarked()) {
                        finished = true;
                    }
                }
                break;
        }
    }

    public final void computeScreenPosition(int ox, int oy) {
        super.computeScreenPosition(ox, oy);

        switch (actionId) {
            case 4:
                if (active) {
                    // Recomputed only while a hit exists, so lineX otherwise keeps its last value;
                    // paint draws the cross only when active.
                    int sx = ox + TileMath.toViewUnits(limit) - Camera.world.getViewX();
                    lineX = sx;
                }
                break;
        }
    }


    public final void onCollision(Sprite other) {
        super.onCollision(other);

        // Effects never react to their own shooter.
        if (other.getSlot() == shooterSlot) {
            return;
        }

        switch (actionId) {
            // Hit effects land six layers above the struck sprite. Kinds 0 and 1 place it at the
            // shot's own position, kind 2 at the target's position and kind 3 at the target's
            // centre.
            case 0:
            case 1:
                finished = true;
                spawnEffect(position[0], position[1], other.layer + 6);
                break;
            case 2:
                finished = true;
                spawnEffect(other.position[0], other.position[1], other.layer + 6);
                break;
            case 3:
                finished = true;
                spawnEffect(other.getCenterX(), other.getCenterY(), other.layer + 6);
                break;
            case 4:
                // The beam does not finish on a hit. A left beam keeps the largest right edge and
                // a right beam the smallest left edge, so limit ends at the obstacle closest to
                // the shooter.
                if (direction == -65536) {
                    limit = Math.max(other.position[0] + other.bounds[0] + other.bounds[2], limit);
                } else {
                    limit = Math.min(other.position[0] + other.bounds[0], limit);
                }
                active = true;
                break;
            case 8:
                if (other.isActor()) {
                    finished = true;
                    // Kind 8 only reacts to actors and passes layer - 6, where
                    // kinds 0 to 3 pass layer + 6.
                    spawnEffect(other.getCenterX(), other.getCenterY(), other.layer - 6);
                }
                break;
        }
    }

    protected final void paint(Graphics g, int cx, int cy, int cw, int ch) {
        // The clip is widened to the whole screen, so every kind except 7 ignores the clip passed
        // in.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        int d;
        int d2;

        switch (actionId) {
            case 4:
                int third = GameConfig.beamThickness / 3;
                int two = third << 1;
                int color1 = 0;
                int color2 = 0;
                int color3 = 0;
                // The three colours rotate every 83 ms of beam time: at 200 ms the index is 200 /
                // 83 % 3 = 2.
                switch ((beamTime / 83) % 3) {
                    case 0:
                        color1 = 16737792;
                        color2 = 13382400;
                        color3 = 11141120;
                        break;
                    case 1:
                        color1 = 11141120;
                        color2 = 16737792;
                        color3 = 13382400;
                        break;
                    case 2:
                        color1 = 13382400;
                        color2 = 11141120;
                        color3 = 16737792;
                        break;
                }

                // Bands of full, two-thirds and one-third beamThickness are drawn widest first so
                // that each narrower band sits on top. They run between the screen edge and the
                // beam origin.
                if (direction == -65536) {
                    int fw = screenX;
                    int fh = GameConfig.beamThickness;
                    g.setColor(color3);
                    g.fillRect(0, screenY - fh / 2, fw, fh);
                    fh = two;
                    g.setColor(color2);
                    g.fillRect(0, screenY - fh / 2, fw, fh);
                    fh = third;
                    g.setColor(color1);
                    g.fillRect(0, screenY - fh / 2, fw, fh);
                } else if (direction == 65536) {
                    int fw = GameScreen.screenWidth - screenX;
                    int fh = GameConfig.beamThickness;
                    g.setColor(color3);
                    g.fillRect(screenX, screenY - fh / 2, fw, fh);
                    fh = two;
                    g.setColor(color2);
                    g.fillRect(screenX, screenY - fh / 2, fw, fh);
                    fh = third;
                    g.setColor(color1);
                    g.fillRect(screenX, screenY - fh / 2, fw, fh);
                }

                d = GameConfig.crossArmSize;
                d2 = GameConfig.crossDiagonalSize;

                // While a hit is recorded, a cross of vertical, horizontal and two diagonal lines
                // marks lineX.
                if (active) {
                    g.setColor(color3);
                    g.drawLine(lineX, screenY - d / 2, lineX, screenY + d / 2);
                    g.setColor(color2);
                    g.drawLine(lineX - d / 2, screenY, lineX + d / 2, screenY);
                    g.setColor(color1);
                    g.drawLine(lineX - d2 / 2, screenY - d2 / 2, lineX + d2 / 2, screenY + d2 / 2);
                    g.drawLine(lineX - d2 / 2, screenY + d2 / 2, lineX + d2 / 2, screenY - d2 / 2);
                }
                break;

            case 5:
                g.setColor(0);
                // A black backing square under the bomb, shifted down by half the margin height
                // plus the shrinking offset.
                g.fillRect(
                        screenX - GameConfig.bombBackingSize / 2,
                        screenY + TileMath.toViewUnits(margin[3]) / 2 + offset - GameConfig.bombBackingSize / 2,
                        GameConfig.bombBackingSize,
                        GameConfig.bombBackingSize
                );
                GameScreen.instance.drawAnchored(g, CollisionTables.bombImage, 0, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 3:
                GameScreen.instance.drawAnchored(g, CollisionTables.homingShotImage, 0, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 0:
            case 1:
                GameScreen.instance.drawAnchored(g, CollisionTables.shotImage, 0, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                GameScreen.instance.drawAnchored(g, CollisionTables.shotKind2Image, 0, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 8:
                GameScreen.instance.drawAnchored(g, CollisionTables.shotKind8Image, 0, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 7:
                // Three copies of the shared animation's current frame form a triangle, a quarter
                // of the box size apart. They stop once that shared player reports finished, and
                // this class never advances or resets it.
                int sx = TileMath.toViewUnits(bounds[2]) / 4;
                int sy = TileMath.toViewUnits(bounds[3]) / 4;

                if (!CollisionTables.effectAnim.finished) {
                    CollisionTables.effectAnim.drawFrame(g, screenX, screenY - sy, Graphics.HCENTER | Graphics.VCENTER, cx, cy, cw, ch);
                    CollisionTables.effectAnim.drawFrame(g, screenX - sx, screenY + sy, Graphics.HCENTER | Graphics.VCENTER, cx, cy, cw, ch);
                    CollisionTables.effectAnim.drawFrame(g, screenX + sx, screenY + sy, Graphics.HCENTER | Graphics.VCENTER, cx, cy, cw, ch);
                }
                break;
        }

        // Base painting runs after the effect's own drawing.
        super.paint(g, cx, cy, cw, ch);
    }

    public final void onLeaveView() {
        super.onLeaveView();
        // An effect that leaves the view is always discarded.
        finished = true;
    }

    private static void spawnEffect(int x, int y, int layer) {
        // Reuses a CountdownItem from pool 3 when one is free, otherwise allocates a new one, then
        // registers it with SpriteManager.
        CountdownItem e = (CountdownItem) SpriteManager.takeFromPool(3);
        if (e == null) {
            e = new CountdownItem();
        }
        e.init(x, y, layer);
        SpriteManager.addObject(e);
    }
}
