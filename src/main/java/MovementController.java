/**
 * Produces the input flags of a ChaseActor, either from the keys (player mode) or from one of
 * several AI modes that press the same virtual keys.
 */
public final class MovementController {

    public static final int CONTROL_PLAYER = 0;
    public static final int CONTROL_FOLLOW = 1;
    public static final int CONTROL_FLEE = 2;
    public static final int CONTROL_PURSUIT = 3;
    public static final int CONTROL_WAIT_FOR_PLAYER = 4;
    public static final int CONTROL_MOVE_TO_END = 5;
    public static final int CONTROL_WAIT_FRONT_KEEP_DISTANCE = 7;
    public static final int CONTROL_ARRIVE = 8;
    public static final int CONTROL_WAIT_ENEMY_ARRIVES = 9;
    public static final int CONTROL_ATTACK = 10;
    public static final int CONTROL_BACK_CAMERA = 11;
    private Sprite entity;
    private int mode;
    private int distTimer;
    private int waitTimer;
    private boolean pressUp;
    private boolean pressDown;
    private boolean pressLeft;
    private boolean pressRight;
    private boolean pressAtk;
    private boolean pressAct;
    private boolean upWasPressed;
    private int downHoldTimer;
    private int upHoldTimer;
    private int hurtTimer;

    public MovementController() {
        int[] levels = { 0x90, 0x72, 0x8f, 0x91, 0x71, 0x99, 150, 0x73, 0x75, 0x95, 0x97, 120, 0x9a, 0x74, 0x70, 0x94, 0x76, 0x7b, 0x7c, 0x93, 0x7d, 0x7e, 0x98, 0x7f, 0x81, 130, 0x84, 0x83,
            0x85, 0x89, 0x8a, 0x87, 0x8b, 0x8d, 0x8e };
    }

    public final void attach(Sprite s, int m) {
        entity = s;
        mode = m;
    }

    /**
	 * Presses the direction keys that move the entity towards a point (x,y).
	 * 
	 * @param targetX
	 *            The destination X position.
	 * @param targetY
	 *            The destination Y position.
	 * @param yTolerance
	 *            The Y distance that still counts as reached.
	 * 
	 * @return True if the point (x,y) has been reached, false otherwise.
	 */
    private boolean steerTowards(int targetX, int targetY, int yTolerance) {
        // A flag is only set when the distance exceeds the dead zone; otherwise the cleared value
        // from update() stays. X uses a fixed 1024 dead zone and Y uses yTolerance. The method
        // returns true only when both axes are inside their dead zones.
        int dx = targetX - entity.position[0];
        int dy = targetY - entity.position[1];
        boolean arrive = true;
        if (Math.abs(dx) > 1024) {
            pressLeft = dx < 0;
            pressRight = !pressLeft;
            arrive = false;
        }
        if (Math.abs(dy) > yTolerance) {
            pressUp = dy < 0;
            pressDown = !pressUp;
            arrive = false;
        }
        return arrive;
    }

    /**
	 * Adjusts the left/right input from the scores of the actor's side sprites, enabling or
	 * disabling the first side sprite as the second one meets an obstacle.
	 */
    private void updateDirection() {
        Seeker s = ((ChaseActor) this.entity).getSideSprite(0);
        boolean scoreUsable = false;
        int dir;
        // Side sprite 0 is enabled only while side sprite 1 meets an obstacle. When it is first
        // enabled, its score is not used until the next update, because scoreUsable stays false on
        // this call.
        if (((ChaseActor) this.entity).getSideSprite(1).obstacleAhead) {
            if (s.enabled) {
                scoreUsable = true;
                dir = s.lastScore;
                // A score beyond ±256 picks a direction, and a non-positive score means right. The
                // second check, at ±128, only releases a flag whose sign matches the score. For
                // example, a score of 200 with right pressed releases right.
                if (Math.abs(dir) > 256) {
                    if (dir <= 0) {
                        pressRight = true;
                        pressLeft = false;
                    } else {
                        pressLeft = true;
                        pressRight = false;
                    }
                }
            } else {
                s.setEnabled(true);
            }
        } else {
            s.setEnabled(false);
        }
        if (scoreUsable && Math.abs(dir = ((ChaseActor) this.entity).getSideSprite(0).lastScore) > 128) {
            if (pressRight && dir > 0) {
                pressRight = false;
            }
            if (pressLeft && dir < 0) {
                pressLeft = false;
            }
        }
    }

    /**
	 * Returns true if the actor is near (x,y), within 2048 units on each axis.
	 * 
	 * @param x
	 *            The x point used for reference.
	 * @param y
	 *            The y point used for reference.
	 * 
	 * @return True if the actor is near (x,y), false otherwise.
	 */
    private boolean isInRange(int x, int y) {
        // The bounds are inclusive on every side, so the box is 4097 units wide and 4097 high,
        // centred on (x,y).
        return !(entity.position[0] < x - 0x800 || entity.position[0] > x + 0x800 || entity.position[1] < y - 0x800 || entity.position[1] > y + 2048);
    }

    /**
	 * Sets the input flags according to the current mode and passes them to the actor.
	 * 
	 * @param dt
	 *            The time elapsed between this and the last frame.
	 */
    public final void update(int dt) {
        // Flags are cleared every update, so a mode that leaves a flag untouched releases that
        // key. pressAct is not cleared here and is only rewritten in player mode, so the other
        // modes pass on its last value.
        pressAtk = false;
        pressRight = false;
        pressLeft = false;
        pressDown = false;
        pressUp = false;
        // The timers keep counting below zero. Checks use "< 0" or "<= 0", so an expired timer
        // stays expired until something reloads it.
        hurtTimer = hurtTimer - dt;
        waitTimer = waitTimer - dt;
        distTimer = distTimer - dt;
        // We use a switch for what kind of behavior will the entity have.
        switch(mode) {
            // Player: read the keys; cheat keys are handled when cheats are enabled.
            case CONTROL_PLAYER:
                {
                    downHoldTimer -= dt;
                    upHoldTimer -= dt;
                    // handle the cheats.
                    if (GameScreen.cheatsEnabled) {
                        if (GameScreen.wasKeyPressed(1)) {
                            MenuScreen.bonusTotal = 70000;
                            GameScreen.campaignScore += MenuScreen.bonusTotal;
                            CollisionTables.setFlag(512);
                        } else if (GameScreen.wasKeyPressed(2048)) {
                            CollisionTables.setFlag(2048);
                        } else if (GameScreen.wasKeyPressed(1024)) {
                            CollisionTables.setFlag(2);
                        }
                    }
                    pressRight = GameScreen.isKeyDown(131136);
                    pressLeft = GameScreen.isKeyDown(65552);
                    pressUp = GameScreen.isKeyDown(262148);
                    pressDown = GameScreen.isKeyDown(524544);
                    pressAtk = GameScreen.isKeyDown(1048608);
                    pressAct = GameScreen.wasKeyPressed(10);
                    if (pressUp) {
                        pressDown = false;
                        downHoldTimer = 0;
                        // keep up pressed for a while if it was already pressed last update.
                        upHoldTimer = upWasPressed ? 1500 : 0;
                    } else if (pressLeft || pressRight) {
                        pressUp = false;
                        upHoldTimer = 0;
                    } else if (pressDown) {
                        pressUp = false;
                        upHoldTimer = 0;
                        // Down is latched for 1500 ms. Pressing up clears the latch straight away.
                        downHoldTimer = 1500;
                    }
                    // remember whether up was pressed in this update.
                    upWasPressed = pressUp;
                    pressUp = upHoldTimer > 0;
                    pressDown = downHoldTimer > 0;
                }
                break;
            case CONTROL_FOLLOW:
                this.approachTarget();
                updateDirection();
                break;
            case CONTROL_FLEE:
                this.retreatFromTarget();
                updateDirection();
                break;
            case CONTROL_PURSUIT:
            case CONTROL_ATTACK:
                {
                    pressAtk = mode == CONTROL_ATTACK;
                    Sprite u = SpriteManager.getTargetUnit();
                    int distX = this.entity.position[0] - u.position[0];
                    int distY = this.entity.position[1] - u.position[1];
                    // distX is entity minus target, so left is pressed when the entity's X is
                    // below the target's. This only happens within 2048 units; further away, no
                    // horizontal key is pressed.
                    if (Math.abs(distX) < 2048) {
                        pressLeft = distX < 0;
                        pressRight = !pressLeft;
                    }
                    // Vertically within 5120 units, the attack flag is inverted: PURSUIT presses
                    // it and ATTACK releases it. Between 5120 and 7168 units, no vertical key is
                    // set.
                    if (Math.abs(distY) < 5 << 10) {
                        // vertically close to the target: press up.
                        pressUp = true;
                        pressDown = false;
                        pressAtk = mode != CONTROL_ATTACK;
                    } else if (Math.abs(distY) > 7 << 10) {
                        pressDown = true;
                    }
                    if (hurtTimer < 0) {
                        pressAtk = false;
                        // Each time the timer expires, attack is held off for that update, and the
                        // timer reloads to four times CollisionTables.actionTable[8][2].
                        hurtTimer = CollisionTables.actionTable[8][2] << 2;
                    }
                    updateDirection();
                }
                break;
            case CONTROL_WAIT_FOR_PLAYER:
                // hurtTimer is 3000 after a state-2 event, so the actor approaches for 3000 ms and
                // then retreats.
                if (hurtTimer < 0) {
                    this.retreatFromTarget();
                } else {
                    this.approachTarget();
                }
                updateDirection();
                break;
            case CONTROL_MOVE_TO_END:
                {
                    Sprite target = SpriteManager.getTargetUnit();
                    // The aim point is 6144 units above the target, at a smaller Y. Attack is
                    // pressed within 2048 units of that point on both axes.
                    int targetY = target.position[1] - (6 << 10);
                    int targetX = target.position[0];
                    int dx = targetX - this.entity.position[0];
                    int dy = targetY - this.entity.position[1];
                    if (dx != 0) {
                        pressLeft = dx < 0;
                        pressRight = !pressLeft;
                    }
                    if (dy != 0) {
                        pressUp = dy < 0;
                        pressDown = !pressUp;
                    }
                    pressAtk = Math.abs(dx) < 2048 && Math.abs(dy) < 2048;
                }
                break;
            case CONTROL_WAIT_FRONT_KEEP_DISTANCE:
                updateDirection();
                break;
            case CONTROL_ARRIVE:
                Sprite target = SpriteManager.getTargetUnit();
                // move towards a point below the target.
                pressAtk = steerTowards(target.position[0], target.position[1] + (4 << 10), 1024);
                updateDirection();
                break;
            case CONTROL_WAIT_ENEMY_ARRIVES:
                Sprite u = SpriteManager.getTargetUnit();
                ChaseActor ci = (ChaseActor) this.entity;
                // The switch happens once the target's Y is smaller than the actor's. It is
                // written through ci.steering rather than this.mode.
                if (u.position[1] < ci.position[1]) {
                    if (ci.unitGroup == 1) {
                        ci.steering.mode = CONTROL_ARRIVE;
                    } else {
                        ci.steering.mode = CONTROL_FOLLOW;
                    }
                } else {
                    ci.stopVertical();
                }
                break;
            case CONTROL_BACK_CAMERA:
                int dir = this.entity.position[1] - Camera.world.getBottom();
                // keep the entity between 4096 and 8192 units below the camera's bottom.
                if ((dir - (8 << 10)) > 0) {
                    pressUp = true;
                    pressDown = false;
                } else if ((dir - (4 << 10)) < 0) {
                    pressDown = true;
                    pressUp = false;
                }
                updateDirection();
                break;
            default:
                break;
        }
        ((ChaseActor) this.entity).setInputFlags(pressUp, pressDown, pressLeft, pressRight, pressAtk, pressAct);
    }

    /**
	 * Lets the controller react to a contact between its actor and another actor.
	 * 
	 * @param a
	 *            The other actor.
	 */
    public final void onActorContact(ChaseActor a) {
        // This is the same switch as in CONTROL_WAIT_ENEMY_ARRIVES, triggered by the contact
        // instead of position.
        if (this.mode == CONTROL_WAIT_ENEMY_ARRIVES && a.getState() == 2) {
            if (a.unitGroup == 1) {
                this.mode = CONTROL_ARRIVE;
            } else {
                this.mode = CONTROL_FOLLOW;
            }
        }
        if (a.getState() == 2) {
            // The 3000 value drives the WAIT_FOR_PLAYER approach phase and the pursuit attack
            // delay. The 900 value restarts the retreat dwell count.
            this.hurtTimer = 3000;
            this.distTimer = 900;
        }
    }

    private void approachTarget() {
        Sprite u = SpriteManager.getTargetUnit();
        int targetX = u.position[0];
        int targetY = u.getBottom();
        // The X aim is offset by 3072 units: to the right when u.isLeftOf(entity), otherwise to
        // the left. Y uses the target's bottom with a tolerance of 341.
        targetX += u.isLeftOf(this.entity) ? 0x0c << 8 : (-3 << 10);
        steerTowards(targetX, targetY, 341);
        pressAtk = isInRange(targetX, targetY);
    }

    /**
	 * Moves the object to a point beside the target and keeps it there for a while.
	 */
    private void retreatFromTarget() {
        Sprite u = SpriteManager.getTargetUnit();
        int targetX = u.position[0];
        int targetY = u.getBottom();
        // While waitTimer runs, the offset is skipped, so the actor heads for the target's own X.
        if (waitTimer <= 0) {
            targetX += u.isBeside(this.entity) ? 0x0c << 8 : (-3 << 10);
            // This range check uses position[1], but the movement goes towards getBottom().
            // distTimer is reset to 900 whenever the actor is out of range. waitTimer is therefore
            // only set after about 900 ms continuously in range, and it is then re-armed to 2000
            // every update while the actor stays in range.
            if (isInRange(targetX, u.position[1])) {
                // stay here for some time.
                if (distTimer <= 0) {
                    waitTimer = 2000;
                }
            } else {
                distTimer = 900;
            }
        }
        steerTowards(targetX, targetY, 341);
    }
}
