/*
 * Runs one steerable actor in a chase: it eases its velocity toward target speeds picked from held
 * inputs, moves, and switches between default, jump, drop and death states. setInputFlags latches
 * the inputs and update consumes them each frame: it runs the state logic, the boost gauge, the
 * velocity easing, the facing frame and then both weapon tracks. Tile contacts and sprite
 * collisions deal damage, and any hit that empties health sends the actor to state 4. Each of the
 * two tracks is a small state machine stored in trackData, which fires actions through
 * triggerEvent and spawnHit into pooled SpriteEffect objects. configure must run before update or
 * paint, and the boost rates are static fields shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

// 可控角色(步态控制,血条,buff槽)
public final class ChaseActor extends Sprite{
    /**
     * Movement group. Group 2 (isFlying) ignores tile contacts and actor damage, and it gets the
     * slash overlay drawn. Group 1 jumps over kind 17 objects and fires action 1 from both sides.
     */
    protected int unitGroup;
    /**
     * Multipliers applied in configure and on building hits. Index 0 scales cruise speed, 1 and 2
     * the vertical min and max, 3 boost, 4 the horizontal range, 5 to 8 the accelerations, 9
     * health and 11 crash damage. The caller's array is stored by reference.
     */
    protected int[] scales;
    protected int killScore;
    /**
     * Body animation; setFacing picks its frame index and paintBody mirrors it for negative
     * facing.
     */
    private AnimationPlayer bodyAnim;
    /**
     * Drawn and advanced only while boostActive is set.
     */
    private AnimationPlayer shadowAnim;
    /**
     * 0 is straight, 1 is a left target and -1 a right target (same frame, mirrored). 2 is used
     * while jumping and 3 while dying or halted.
     */
    private int facing;
    /**
     * Animation entry passed to Camera.resetEntry. Values 61, 63, 64, 65 and -1 also change
     * drawing, facing or attacker tracking below.
     */
    private int type;
    private int[] cruiseSpeed;// 待机目标速度([0]横坐标，[1]纵坐标)
    private int[] baseAccel;// 加速度基准
    private int[] baseDecel;// 减速度基准
    private int[] accel;// 实际加速度
    private int[] decel;// 实际减速度
    private int[] baseCruiseSpeed;
    private int[] baseMinSpeed;
    private int[] baseMaxSpeed;
    private int[] baseBoostSpeed; 
    private int[] targetSpeed;// 目标移动速度
    protected int[] minSpeed;
    protected int[] maxSpeed;
    private int[] boostSpeed;
    /**
     * Index 0 is added to position[0]. Index 1 is subtracted from position[1], so a positive
     * vertical speed lowers the Y value. getVelocity hands out this live array.
     */
    protected int[] velocity;
    /**
     * Last per-axis step applied by the easing loop; the stop methods clear it.
     */
    private int[] accelStep;
    private int mass;
    /**
     * Milliseconds spent in drop state 6. The actor leaves that state at 1000.
     */
    private int waitElapsed;
    /**
     * -1 until configure ends, 0 default, 1 to 3 the jump phases, 4 dying, 5 dead and 6 the timed
     * drop. 8 blocks contacts and 9 halts the actor.
     */
    private int state;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean boostHeld;
    private boolean prevBoostHeld;
    private boolean brakeHeld;
    private boolean primaryHeld;
    private boolean secondaryHeld;
    /**
     * While true, takeDamage ignores every hit; update clears it once markedTime passes 5000 ms.
     */
    private boolean marked;
    private int markedTime;
    /**
     * While positive after a kind 2 contact, tile and building damage credit the recorded
     * attacker. On entering state 4 or 9 a kind 2 actor reuses it as the delay before state 5.
     */
    private int attackTimer;
    private int attackerSlot;
    private int attackerKind;
    /**
     * Target Y for the jump, set on entering state 1 and checked in state 2.
     */
    private int landY;
    /**
     * Blocks takeScaledHit for 1000 ms after each scaled hit.
     */
    private int hitCooldown;
    private int facingCooldown;//转向冷却计时器
    protected MovementController steering;
    private int maxHealth;//血量上限
    private int health;//当前血量
    private int configuredHealth;
    private boolean showHealthBar;
    /**
     * Fallback action for each track, restored by resetTrack and by picking up the default.
     */
    private int[] defaultActions;
    /**
     * Two blocks of nine ints, one per track, laid out as described on stepTrack.
     */
    private int[] trackData;
    private int burstCount;// 连发计数
    private int burstTimer;// 连发计时器
    /**
     * Kind 2 actors register this with SpriteManager; spawnHit aims shots at its target while it
     * is enabled.
     */
    private Seeker tetherSprite;
    private int boostCharge;
    /**
     * Charge needed to arm boost; derived from maxBoost in configure.
     */
    private int boostThreshold;
    /**
     * Static and set only in initConstants, so it is one cap for every actor.
     */
    private static int maxBoost;
    private static int boostDrain;
    private static int boostGain;
    /**
     * Drives the shadow drawing. Only a kind 2 actor can have it set.
     */
    private boolean boostActive;
    /**
     * Selects boostSpeed over maxSpeed while boost is held. It is cleared when the charge is empty
     * or the actor is dying.
     */
    private boolean boostArmed;
    /**
     * Distances that getY subtracts from position[1], chosen by which target speed is active.
     */
    private int lookAheadOther;
    private int lookAheadFull;
    private int lookAheadCruise;
    private int lookAheadBraking;
    /**
     * Set by the first tile contact that passes the state checks, and reset only by configure.
     */
    protected boolean hitTile;
    /**
     * Divisor of maxHealth in takeScaledHit; higher values make each hit smaller.
     */
    private int hitScale;
    /**
     * Base amount this actor deals to others through takeScaledHit when ramming.
     */
    private int ramPower;
    /**
     * -1 means no trigger effect. checkTrigger sets it to 0, and paint then draws the effect.
     */
    private int triggerFrame;
    /**
     * Non-kind-2 actors register these two seekers, sized around the actor in configure.
     */
    private Seeker[] sideSprites;
    private boolean hasTrigger;

    //攻击斜线帧
    private static final int[][] slashLines = {
        { -30, -14, 30, 14, 0, 30 },
        { -17, -22, 36, 0, -17, -22 },
        { 0, -29, -33, 17, 33, 17 },
        { -34, 0, 17, -22, 17, 22 }
    };

    //标记选框帧
    private static final int[][] markerLines = {
        { 0, 12, 10, 6, 10, -5, 0, -12, -10, -6, -10, 6 }, 
        { 0, 16, 13, 8, 13, -7, 0, -16, -13, -8, -13, 8 }, 
        { 0, 20, 17, 10, 17, -9, 0, -20, -17, -10, -17, 10 } 
    };

    private int slashFrame;
    private int markerFrame;

    /**
     * Sets the shared gauge constants. configure fills boostCharge from maxBoost, so this must run
     * before any actor is configured.
     */
    public static void initConstants() {
        //加速气槽
        maxBoost = 102400;
        boostDrain = 35840;
        boostGain = 10240;
    }

    /**
     * Allocates every array once, so configure can reinitialise the same instance repeatedly
     * without new allocations.
     */
    public ChaseActor(int slot) {
        super(slot);
        bodyAnim = new AnimationPlayer();
        shadowAnim = new AnimationPlayer();
        cruiseSpeed = new int[2];
        baseAccel = new int[2];
        baseDecel = new int[2];
        accel = new int[2];
        decel = new int[2];
        baseCruiseSpeed = new int[2];
        baseMinSpeed = new int[2];
        baseMaxSpeed = new int[2];
        baseBoostSpeed = new int[2];
        targetSpeed = new int[2];
        minSpeed = new int[2];
        maxSpeed = new int[2];
        boostSpeed = new int[2];
        velocity = new int[2];
        accelStep = new int[2];
        steering = new MovementController();
        defaultActions = new int[2];
        trackData = new int[18];
        tetherSprite = new Seeker();
        sideSprites = new Seeker[2];
        for (int i = 0; i < sideSprites.length; i++) {
            sideSprites[i] = new Seeker();
        }
    }

    //初始化角色参数
    public final void configure(int spriteKind, int x, int y, int layer, int type, int baseHealth, int defaultActionA, int defaultActionB, boolean hasTriggerValue, boolean showBar, int killScoreValue,
            int runY, int rangeMinY, int rangeMaxY, int jumpY, int rangeX, int accelUpY, int accelDownY, int accelUpX,
            int accelDownX, int massValue, int controlMode, int[] scaleValues,
            int unitGroupValue, int hitScaleValue, int ramPowerValue) {
        // Parameters go into the base arrays. runY is the vertical cruise speed, rangeMinY and
        // rangeMaxY the vertical limits, jumpY the boost speed and rangeX a symmetric horizontal
        // limit. The live arrays are zeroed first and filled by scaling near the end.
        reset(spriteKind, x, y, layer);
        attackTimer = 0;
        this.unitGroup = unitGroupValue;
        this.scales = scaleValues;
        this.killScore = killScoreValue;
        this.hasTrigger = hasTriggerValue;
        this.type = type;
        this.facing = 0;
        // The player returned by resetEntry replaces the field.
        this.bodyAnim = Camera.resetEntry(this.type, this.bodyAnim);
        if (getKind() == 2) {
            this.shadowAnim = Camera.resetEntry(56, this.shadowAnim);
        }
        // Frame 0 bounds are read into the inherited scratch buffer and used for both the
        // collision bounds and the margin.
        scratch = this.bodyAnim.getFrameBounds(scratch, 0);// 获取帧边界
        setScaledBounds(scratch[0], scratch[1], scratch[2], scratch[3]);
        setScaledMargin(scratch[0], scratch[1], scratch[2], scratch[3]);
        this.cruiseSpeed[0] = 0;
        this.cruiseSpeed[1] = 0;
        this.accel[0] = 0;
        this.accel[1] = 0;
        this.decel[0] = 0;
        this.decel[1] = 0;
        this.baseCruiseSpeed[0] = 0;
        this.baseCruiseSpeed[1] = runY;
        this.baseMinSpeed[0] = -rangeX;
        this.baseMinSpeed[1] = rangeMinY;
        this.baseMaxSpeed[0] = rangeX;
        this.baseMaxSpeed[1] = rangeMaxY;
        this.baseAccel[0] = accelUpX;
        this.baseAccel[1] = accelUpY;
        this.baseDecel[0] = accelDownX;
        this.baseDecel[1] = accelDownY;
        this.baseBoostSpeed[0] = 0;
        this.baseBoostSpeed[1] = jumpY;
        this.targetSpeed[0] = 0;
        this.targetSpeed[1] = 0;
        this.minSpeed[0] = 0;
        this.minSpeed[1] = 0;
        this.maxSpeed[0] = 0;
        this.maxSpeed[1] = 0;
        this.boostSpeed[0] = 0;
        this.boostSpeed[1] = 0;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.accelStep[0] = 0;
        this.accelStep[1] = 0;
        this.mass = massValue;
        this.waitElapsed = 0;
        this.state = -1;
        this.leftHeld = false;
        this.rightHeld = false;
        this.boostHeld = false;
        this.primaryHeld = false;
        this.secondaryHeld = false;
        this.brakeHeld = false;
        this.marked = false;
        this.markedTime = 0;
        this.attackTimer = 0;
        this.landY = 0;
        // Steering is attached only after the movement fields and input flags are reset.
        this.steering.attach(this, controlMode);
        this.maxHealth = baseHealth;
        this.health = baseHealth;
        this.configuredHealth = baseHealth;
        if (showBar) {
            this.showHealthBar = true;
        } else {
            this.showHealthBar = false;
        }
        // trackData survives between configure calls, so this enable state comes from the previous
        // track 0 action. The resetTrack calls below then correct it, because changeTrack disables
        // the tether when leaving action 3 and enables it when entering 3.
        this.tetherSprite.attach(1, this);
        updateTether();
        if (this.trackData[0] == 3) {
            this.tetherSprite.setEnabled(true);
        } else {
            this.tetherSprite.setEnabled(false);
        }
        this.defaultActions[0] = defaultActionA;
        // Both tracks restart on their default actions with unlimited charges (-1), and any burst
        // in progress is dropped.
        resetTrack(0);
        this.burstCount = 0;
        this.defaultActions[1] = defaultActionB;
        resetTrack(1);
        // The gauge starts full.
        this.boostCharge = maxBoost;
        this.boostThreshold = BitHelper.divFixed(maxBoost, 9216);
        // These are the static rates shared by every actor. The last actor configured sets them
        // for all, and other spriteKind values keep whatever rates were already set.
        switch (spriteKind) {
            case 2:
                boostDrain = 35840;
                boostGain = 10240;
                break;
            case 3:
                boostDrain = 25600;
                boostGain = 5120;
                break;
        }
        // Percentages of the view height. A view height of 1000 gives -30, 60, 120 and 250.
        this.lookAheadOther = -3 * Camera.world.getViewHeightFixed() / 100;
        this.lookAheadFull = 6 * Camera.world.getViewHeightFixed() / 100;
        this.lookAheadCruise = 12 * Camera.world.getViewHeightFixed() / 100;
        this.lookAheadBraking = 25 * Camera.world.getViewHeightFixed() / 100;
        this.hitTile = false;
        this.hitScale = hitScaleValue;
        this.ramPower = ramPowerValue;
        // Side seeker 0 pads the actor's box by 1024 on the left and top and is 2048 wider. Its
        // height grows by 1024 plus 512 for the bounds but only 1024 for the margin. Seeker 1 pads
        // by 512 on each side.
        this.sideSprites[0].attach(3, this);
        this.sideSprites[0].setBounds(this.bounds[0] - 1024, this.bounds[1] - 1024, this.bounds[2] + 2048, 1024 + this.bounds[3] + 512);
        this.sideSprites[0].setMargin(this.bounds[0] - 1024, this.bounds[1] - 1024, this.bounds[2] + 2048, 1024 + this.bounds[3]);
        this.sideSprites[1].attach(2, this);
        this.sideSprites[1].setBounds(this.bounds[0] - 512, this.bounds[1] - 1024, this.bounds[2] + 1024, 1024 + this.bounds[3]);
        this.sideSprites[1].setMargin(this.bounds[0] - 512, this.bounds[1] - 1024, this.bounds[2] + 1024, 1024 + this.bounds[3]);
        this.triggerFrame = -1;

        //按参数表缩放步态
        cruiseSpeed[0] = BitHelper.mulFixed(baseCruiseSpeed[0], scales[0]);
        cruiseSpeed[1] = BitHelper.mulFixed(baseCruiseSpeed[1], scales[0]);
        accel[0] = BitHelper.mulFixed(baseAccel[0], scales[7]);
        accel[1] = BitHelper.mulFixed(baseAccel[1], scales[5]);
        decel[0] = BitHelper.mulFixed(baseDecel[0], scales[8]);
        decel[1] = BitHelper.mulFixed(baseDecel[1], scales[6]);
        minSpeed[0] = BitHelper.mulFixed(baseMinSpeed[0], scales[4]);
        minSpeed[1] = BitHelper.mulFixed(baseMinSpeed[1], scales[1]);
        maxSpeed[0] = BitHelper.mulFixed(baseMaxSpeed[0], scales[4]);
        maxSpeed[1] = BitHelper.mulFixed(baseMaxSpeed[1], scales[2]);
        boostSpeed[0] = BitHelper.mulFixed(baseBoostSpeed[0], scales[3]);
        boostSpeed[1] = BitHelper.mulFixed(baseBoostSpeed[1], scales[3]);

        //按参数表缩放血量
        int ratio = (health << 10) / maxHealth;
        maxHealth = BitHelper.mulFixed(configuredHealth << 10, scales[9]);
        health = BitHelper.mulFixed(ratio, maxHealth);
        maxHealth = BitHelper.fromFixed(maxHealth);
        health = Math.min(BitHelper.fromFixed(health) + 1, maxHealth);

        // Starting from rest with the cruise speed as target, the easing in update brings the
        // actor up to cruise over the first frames.
        this.velocity[1] = 0;
        this.velocity[0] = 0;
        this.targetSpeed[0] = this.cruiseSpeed[0];
        this.targetSpeed[1] = this.cruiseSpeed[1];
        setState(0);
    }

    //每帧更新
    public final void update(int dt) {
        // The base sprite updates before any of this actor's logic.
        super.update(dt);
        // Frame time shifted left by 10 and passed through mulFixed. Every rate below is
        // multiplied by it, so speed and gauge changes follow dt.
        int scaled = BitHelper.mulFixed(dt << 10, 1);

        this.prevBoostHeld = this.boostHeld;
        // These timers are allowed to go negative; the checks use < 0 or > 0.
        this.attackTimer -= dt;
        this.hitCooldown -= dt;
        facingCooldown -= dt;
        // Steering runs before the state switch reads the held flags.
        this.steering.update(dt);
        switch (state) {
            case 0:// 默认
                // A held key sends event 1 to its track and a released key event 2, each followed
                // by any transition the event queued.
                if (primaryHeld) {
                    stepTrack(0, 1, -1);
                } else {
                    stepTrack(0, 2, -1);
                }
                if (secondaryHeld) {
                    stepTrack(1, 1, -1);
                } else {
                    stepTrack(1, 2, -1);
                }
                // Boost takes priority over brake, and brake over cruise. Horizontally, left wins
                // over right.
                if (boostHeld) {
                    targetSpeed[1] = boostArmed ? boostSpeed[1] : maxSpeed[1];
                } else if (brakeHeld) {
                    targetSpeed[1] = minSpeed[1];
                } else {
                    targetSpeed[1] = cruiseSpeed[1];
                }
                if (leftHeld) {
                    targetSpeed[0] = minSpeed[0];
                } else if (rightHeld) {
                    targetSpeed[0] = maxSpeed[0];
                } else {
                    targetSpeed[0] = 0;
                }
                break;
            // State 1 lasts a single update. Its entry work happened in setState.
            case 1:// 起跳
                setState(2);
                break;
            case 2:// 跳跃上升
                // The actor rises until it passes landY, then snaps onto it. In stage 3, a kind 2
                // actor that gets close to the map top freezes instead. Closer than 7 rows, it
                // fires a scripted action and returns to the default state.
                if (this.position[1] < this.landY) {
                    if (GameScreen.currentStage == 3) {
                        if (kind == 2) {
                            int dist = Camera.world.mapRowAt(position[1] >> 10);
                            if (dist < 12) {
                                frozen = true;
                                if (dist < 7) {
                                    setState(0);
                                    CollisionTables.queueEvent(2, 6, -1);
                                }
                                break;
                            }
                        }
                    }

                    this.position[1] = this.landY;
                    setState(3);
                }
                break;
            case 3:
                setState(0);// 跳跃落地
                break;
            case 4:// 死亡
                // Kind 2 waits out the 2000 ms set on entry. Other kinds leave as soon as whatever
                // remains of attackTimer runs out.
                if (this.attackTimer < 0) {
                    setState(5);
                }
                break;
            // Targets drop to zero so the easing loop slows the actor to a stop. Only kind 2 moves
            // on to state 5.
            case 9:
                this.targetSpeed[0] = 0;
                this.targetSpeed[1] = 0;
                if (this.kind == 2) {
                    if (this.attackTimer < 0) {
                        setState(5);
                    }
                }
                break;
            case 6:// 下降
                // Checked first, so damage taken during the drop still ends in the death state.
                if (isDead()) {
                    setState(4);
                    break;
                }
                // Target and velocity are set together each frame, so the drop speed never eases.
                // The negative value raises position[1].
                this.targetSpeed[1] = this.velocity[1] = -2048;
                stopHorizontal();
                this.waitElapsed += dt;
                if (this.waitElapsed >= 1000) {
                    setState(0);
                    break;
                }
                break;
        }

        //marked状态循环
        if (marked) {
            if (markedTime > 5000) {
                setMarked(false);
            } else {
                markedTime += dt;
            }
        }

        // The gauge drains only while boost is both held and armed, and recovers otherwise. A
        // non-kind-2 actor still drains but never shows the shadow.
        if (boostHeld && boostArmed) {
            boostCharge -= BitHelper.mulFixed(scaled, boostDrain);
            boostActive = kind == 2;
        } else {
            boostCharge += BitHelper.mulFixed(scaled, boostGain);
            boostActive = false;
        }

        // Clamped after the change, so the gauge reaches exactly 0, which the disarm check below
        // relies on.
        boostCharge = Scenario.clamp(boostCharge, 0, maxBoost);

        if (!this.prevBoostHeld && boostHeld && boostCharge > boostThreshold) {
            boostArmed = true;
        }

        // An empty gauge or a dying actor drops boost at once, even with the key still held.
        if (boostCharge == 0 || state == 4 || state == 5) {
            boostArmed = false;
            boostActive = false;
        }

        // The shadow animation is paused while not active.
        if (boostActive) {
            this.shadowAnim.advance();
        }
        switch (state) {
            // Dying and dead actors skip the easing and movement, so they stay where they fell.
            case 4:
            case 5:
                break;
            default:
                // Each axis eases toward its target and is clamped so it never overshoots. On the
                // x axis the step sign flips for leftward targets, so accel drives a left push
                // and decel brakes it.
                for (int i = 0; i < 2; i++) {
                    if (velocity[i] < targetSpeed[i]) {
                        accelStep[i] = i == 0 && targetSpeed[i] < 0 ? -decel[i] : accel[i];
                        velocity[i] += BitHelper.mulFixed(accelStep[i], scaled);
                        if (velocity[i] > targetSpeed[i]) {
                            velocity[i] = targetSpeed[i];
                        }
                    } else if (velocity[i] > targetSpeed[i]) {
                        accelStep[i] = i == 0 && targetSpeed[i] <= 0 ? -accel[i] : decel[i];
                        velocity[i] += BitHelper.mulFixed(accelStep[i], scaled);
                        if (velocity[i] < targetSpeed[i]) {
                            velocity[i] = targetSpeed[i];
                        }
                    }
                }
                // Only the horizontal speed is clamped to its range. The vertical speed can exceed
                // maxSpeed[1], for example in the drop.
                velocity[0] = Scenario.clamp(velocity[0], minSpeed[0], maxSpeed[0]);
                this.position[0] += BitHelper.mulFixed(velocity[0], scaled);
                // Positive vertical velocity lowers position[1], which is the direction getY looks
                // ahead in.
                this.position[1] -= BitHelper.mulFixed(velocity[1], scaled);

        }
        // Facing follows the target speed, not the current velocity, so the turn frame shows as
        // soon as a key is pressed (subject to the 200 ms cooldown).
        switch (state) {
            case 0:// 默认
            case 6:// 下降
                if (targetSpeed[0] < 0) {
                    setFacing(1);
                } else if (targetSpeed[0] > 0) {
                    setFacing(-1);
                } else {
                    setFacing(0);
                }
                break;
            case 1:// 起跳
                setFacing(2);
                break;
            case 2:// 上升
                setFacing(2);
                break;
            case 3:// 落地时
                setFacing(2);
                break;
            case 4:// 死亡
                setFacing(3);
                break;
            case 9:
                setFacing(3);
                break;
        }

        // Time ticks run after movement for both tracks. A track that reached state 3 (charges
        // used up) falls back to its default action with unlimited charges.
        for (int i = 0; i < 2; i++) {
            stepTrack(i, 0, dt);// 更新轨道状态
            if (this.trackData[i * 9 + 1] == 3) {
                resetTrack(i);
            }
        }

    }

    //对地块接触作出响应，isDead()则进入状态4，以判定角色死亡
    public final void onTileContact(int x, int y, int tile) {
        // The base handler runs even when this actor ignores the contact.
        super.onTileContact(x, y, tile);
        if (this.unitGroup == 2) {
            return;
        }
        // Tile contacts are ignored while airborne, dying, dropping or in states 8 and 9, and also
        // for flying units.
        switch (this.state) {
            case 8:
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                return;
        }
        if (!this.hitTile) {
            this.hitTile = true;
        }
        switch (tile) {
            case 1:
                // While an attacker is recorded, damage from the tile credits it. Otherwise the
                // death is reported as self-caused.
                if (this.attackTimer > 0) {
                    // Event 13 carries the packed slot and kind of this actor and of the recorded
                    // attacker. Event 5 below carries only this actor's slot.
                    takeDamage(2, 13, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(this.attackerSlot, this.attackerKind));
                } else {
                    takeDamage(2, 5, getSlot(), -1);
                }
                if (isDead()) {
                    setState(4);
                    return;
                }
                break;
            // Zero damage, so in practice this tile only sets hitTile.
            case 8:
                if (this.attackTimer > 0) {
                    takeDamage(0, 13, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(this.attackerSlot, this.attackerKind));
                } else {
                    takeDamage(0, 5, getSlot(), -1);
                }
                if (isDead()) {
                    setState(4);
                    return;
                }
                break;
            case 2:
                if (this.attackTimer > 0) {
                    takeDamage(40, 13, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(this.attackerSlot, this.attackerKind));
                } else {
                    takeDamage(40, 5, getSlot(), -1);
                }
                if (isDead()) {
                    setState(4);
                    return;
                }
                // Tile 2 costs 40 health and, if the actor survives, starts the timed drop.
                setState(6);
                return;
            case 3:
                if (this.attackTimer > 0) {
                    takeDamage(2, 13, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(this.attackerSlot, this.attackerKind));
                } else {
                    takeDamage(2, 5, getSlot(), -1);
                }
                if (isDead()) {
                    setState(4);
                    return;
                }
                break;
            case 4:
                if (this.attackTimer > 0) {
                    takeDamage(0, 13, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(this.attackerSlot, this.attackerKind));
                } else {
                    takeDamage(0, 5, getSlot(), -1);
                }
                if (isDead()) {
                    setState(4);
                    return;
                }
                break;
        }
    }

    //碰撞事件
    public final void onCollision(Sprite other) {
        // This local holds the other sprite's kind and hides the field of the same name in this
        // method. The kind == 2 test further down refers to the other sprite.
        int kind = other.getKind();
        switch (this.state) {
            case 4:
            case 5:
            case 8:
            case 9:
                return;
            default:
                break;
        }
        switch (kind) {
            case 6:
                // Column 0 of the action row selects the weapon track and column 4 holds the
                // charges granted. Other rows are handled by the id switch below.
                int actionId = ((SliderBar) other).actionId;
                if (CollisionTables.actionTable[actionId][0] == 0) {
                    addPickup(0, actionId, CollisionTables.actionTable[actionId][4]);
                    CollisionTables.flashPrimarySlot();
                    return;
                }
                if (CollisionTables.actionTable[actionId][0] == 1) {
                    addPickup(1, actionId, CollisionTables.actionTable[actionId][4]);
                    CollisionTables.flashSecondarySlot();
                    return;
                }
                switch (actionId) {
                    case 10:
                        this.boostCharge = maxBoost;
                        return;
                    case 11:
                        // The total is capped at the clamped health plus maxHealth. With maxHealth
                        // 75 and health 60, health becomes 135 and the cap is 150, so it stays;
                        // from health 100 it becomes 175 and is cut to 150.
                        health += maxHealth;
                        if (health > getClampedHealth() + maxHealth) {
                            health = getClampedHealth() + maxHealth;
                            break;
                        }
                        break;
                }
                return;
            case 8:
                // Kind 8 launches a jump unless one is already running.
                if (!isJumping()) {
                    setState(1);// 起跳
                    return;
                }
                break;
            case 15:
                if (!isJumping()) {
                    // Kind 15 cuts vertical speed to the minimum at once, with no easing.
                    targetSpeed[1] = velocity[1] = minSpeed[1];
                    return;
                }
                break;
            case 14:
                SpriteEffect eff = (SpriteEffect) other;
                // An actor's own shots never hurt it. Action 6 deals no damage, while 7 and 8 deal
                // scaled hits of 3 and 12.
                if (eff.shooterSlot != getSlot()) {
                    switch (eff.actionId) {
                        case 6:
                            return;
                        case 7:
                            takeScaledHit(3, false, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(eff.shooterSlot, eff.shooterKind));
                            if (isDead()) {
                                setState(4);
                                return;
                            }
                            break;
                        case 8:
                            takeScaledHit(12, false, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(eff.shooterSlot, eff.shooterKind));
                            if (isDead()) {
                                setState(4);
                                return;
                            }
                            break;
                    }
                    break;
                }
                break;
            case 1:
                SpriteEffect hitEff = (SpriteEffect) other;
                if (this.state != 3 && this.state != 5 && hitEff.shooterSlot != getSlot()) {
                    // Column 5 of the shot's action row, converted by << 10 and multiplied by the
                    // shot's damageScale, gives the damage.
                    int power = CollisionTables.actionTable[hitEff.actionId][5] << 10;
                    takeDamage(
                            BitHelper.fromFixed(BitHelper.mulFixed(hitEff.damageScale, power)),
                            10,
                            Scenario.packPair(getSlot(), getKind()),
                            Scenario.packPair(hitEff.shooterSlot, hitEff.shooterKind));
                    if (isDead()) {
                        setState(4);
                        return;
                    }
                    break;
                }
                break;
            case 17:
                // Group 1 jumps over it. Any other group hides the object, leaves a CountdownItem
                // and takes 60 damage reported as self-caused.
                if (!isJumping()) {
                    if (this.unitGroup == 1) {
                        setState(1);// 起跳
                    } else {
                        other.hidden = true;

                        // Pool 3 holds CountdownItem objects; a new one is created when the pool
                        // is empty.
                        CountdownItem item = (CountdownItem) SpriteManager.takeFromPool(3);
                        if (item == null) {
                            item = new CountdownItem();
                        }
                        item.init(other.position[0], other.position[1], this.layer + 6);
                        SpriteManager.addObject(item);
                        takeDamage(60, 5, getSlot(), -1);
                        if (isDead()) {
                            setState(4);
                        }
                    }
                    return;
                }
                break;
            case 10:
                if (!isJumping()) {
                    int amount;
                    Building building = (Building) other;
                    // A positive amount is flat damage. A negative amount is a percentage of
                    // maxHealth, so -20 with maxHealth 75 gives 15; zero deals none.
                    amount = BitHelper.fromFixed(BitHelper.mulFixed(building.crashDamage << 10, this.scales[11]));
                    int damage;
                    if (amount > 0) {
                        damage = amount;
                    } else {
                        damage = -(this.maxHealth * amount / 100);
                    }

                    if (this.attackTimer > 0) {
                        takeDamage(damage, 13, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(this.attackerSlot, this.attackerKind));
                    } else {
                        takeDamage(damage, 5, getSlot(), -1);
                    }
                    if (isDead()) {
                        setState(4);
                        return;
                    }
                    break;
                }
                break;
            case 2:
            case 9:
            case 3:
            case 4:
                // Steering is told about every actor contact before the jumping and flying
                // checks. Only the damage logic below is skipped in those cases.
                this.steering.onActorContact((ChaseActor) other);
                if (isJumping() || this.unitGroup == 2) {
                    return;
                }
                // Only a kind 3 actor, other than type 65, records a kind 2 attacker, and it keeps
                // that record for 4500 ms.
                if (kind == 2) {
                    if (getKind() == 3 && this.type != 65) {
                        this.attackTimer = 4500;
                        this.attackerSlot = other.getSlot();
                        this.attackerKind = other.getKind();
                    }
                }
                ChaseActor otherActor = (ChaseActor) other;
                // This applies when the other actor is beside this one, or this one is to its
                // right and within its vertical span. Once that holds, the method returns here
                // whether or not damage was dealt.
                if (isBeside(other) || (this.position[0] > other.position[0] && this.position[1] >= other.getTop() && this.position[1] <= other.getBottom())) {
                    // Damage needs the other actor moving fast horizontally toward this one.
                    // Halving applies when this actor is also moving fast toward it, so a head-on
                    // clash costs half.
                    if (otherActor.isTurningHard() && ((otherActor.isRightOf(this) && otherActor.isMovingLeft()) || (otherActor.isLeftOf(this) && otherActor.isMovingRight()))) {
                        boolean halve = false;
                        if (isTurningHard() && ((otherActor.isRightOf(this) && isMovingRight()) || (otherActor.isLeftOf(this) && isMovingLeft()))) {
                            halve = true;
                        }
                        takeScaledHit(otherActor.ramPower, halve, Scenario.packPair(getSlot(), getKind()), Scenario.packPair(otherActor.getSlot(), otherActor.getKind()));
                        if (isDead()) {
                            setState(4);
                        }
                    }
                    return;
                }
                break;
        }
    }

    //绘制步态动画
    protected final void paint(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        // Dying, dead and halted actors draw only the body, with no overlays.
        switch (this.state) {
            case 4:
            case 5:
            case 9:
                paintBody(g, clipX, clipY, clipW, clipH);
                break;
            default:
                // Type 61 draws the shadow over its body; every other type draws it underneath.
                if (this.type == 61) {
                    paintBody(g, clipX, clipY, clipW, clipH);
                    paintShadow(g, clipX, clipY, clipW, clipH);
                } else {
                    paintShadow(g, clipX, clipY, clipW, clipH);
                    paintBody(g, clipX, clipY, clipW, clipH);
                }
                if (this.unitGroup == 2) {
                    int[] lines = slashLines[this.slashFrame];
                    // The clip is reset to the whole screen so overlay lines are not cut by the
                    // sprite's clip area.
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(8947848);
                    for (int j = 0; j < lines.length; j += 2) {
                        g.drawLine(this.screenX, this.screenY - 10, this.screenX + lines[j], this.screenY + lines[j + 1] - 10);
                    }
                    // One slash row per paint call, cycling through the four rows.
                    this.slashFrame++;
                    if (this.slashFrame >= slashLines.length) {
                        this.slashFrame = 0;
                    }
                }
                // Drawn each paint once checkTrigger has set triggerFrame.
                if (this.triggerFrame != -1) {
                    CollisionTables.effectAnim.drawFrame(g, this.screenX, this.screenY, Graphics.HCENTER | Graphics.VCENTER, clipX, clipY, clipW, clipH);
                }
                if (this.showHealthBar) {
                    // Ten cells, rounded up. Health 37 of 75 gives ceilDiv(370, 75) = 5 lit cells.
                    // Over-health lights all ten and zero lights none.
                    int count = Scenario.ceilDiv(this.health * 10, this.maxHealth);

                    // A 41 by 5 black box holds ten 3 by 3 cells at a 4 px pitch starting 1 px in,
                    // so 1 + 10 × 4 = 41.
                    int x = this.screenX - 20;
                    int y = this.screenY - 2;
                    g.setColor(0);
                    g.fillRect(x, y, 41, 5);
                    x++;
                    y++;
                    for (int i = 0; i < 10; i++) {
                        int color;
                        if (i < count) {
                            color = 16711680;
                        } else {
                            color = 5570560;
                        }
                        g.setColor(color);
                        g.fillRect(x, y, 3, 3);
                        x += 4;
                    }
                }
                if (this.marked) {
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.setColor(16776960);
                    int[] lines2 = markerLines[this.markerFrame];
                    // Joins each point to the previous one, drawing five edges; the call after the
                    // loop closes the hexagon from point 0 to point 5.
                    for (int j = 2; j < lines2.length; j += 2) {
                        g.drawLine(
                                lines2[j] + this.screenX,
                                lines2[j + 1] + this.screenY,
                                lines2[j - 2] + this.screenX,
                                lines2[j - 1] + this.screenY);
                    }
                    g.drawLine(
                            lines2[0] + this.screenX,
                            lines2[1] + this.screenY,
                            lines2[10] + this.screenX,
                            lines2[11] + this.screenY);
                    // In the even 332 ms windows of markedTime the marker pulses and paintShadow
                    // skips the shadow, so both blink in step.
                    if (this.markedTime / 332 % 2 == 0) {
                        this.markerFrame++;
                        if (this.markerFrame >= markerLines.length) {
                            this.markerFrame = 0;
                        }
                    }
                    break;
                }
                break;
        }
        super.paint(g, clipX, clipY, clipW, clipH);
    }

    public final void onStart() {
        super.onStart();
        // Kind 2 registers only the tether and other kinds only the side seekers; onStop removes
        // the same set.
        if (this.kind == 2) {
            SpriteManager.addObject(this.tetherSprite);
        }
        if (this.kind != 2) {
            for (int i = 0; i < 2; i++) {
                SpriteManager.addObject(this.sideSprites[i]);
            }
        }
    }

    public final void onStop() {
        super.onStop();
        if (this.kind != 2) {
            for (int i = 0; i < 2; i++) {
                SpriteManager.removeObject(this.sideSprites[i]);
            }
        }
        if (this.kind == 2) {
            SpriteManager.removeObject(this.tetherSprite);
        }
    }

    //恢复时，根据角色相对视野中线的位置排队动作
    public final void onLeaveView() {
        super.onLeaveView();
        // Marked finished even when dead. A live actor reports which side of the view's middle it
        // left by, and one exactly on the line queues nothing.
        this.finished = true;
        if (!isDead()) {
            int midSplitLine = Camera.world.getCameraY() + Camera.world.getViewHeightFixed() / 2;
            if (this.position[1] < midSplitLine) {
                CollisionTables.queueEvent(8, getSlot(), -1);
            } else if (this.position[1] > midSplitLine) {
                CollisionTables.queueEvent(6, getSlot(), -1);
            }
        }
    }

    /**
     * Type 63 and type -1 always face forward. The 200 ms facingCooldown keeps rapid input changes
     * from flickering the body frame.
     */
    private void setFacing(int v) {
        if (this.type == 63 || this.type == -1) {
            v = 0;
        }
        if (this.facingCooldown > 0 || this.facing == v) {
            return;
        }
        this.facing = v;
        // The frame index is |v|, so facing 1 and -1 share frame 1 and paintBody tells them apart
        // by mirroring.
        this.bodyAnim.frameCounter = Math.abs(v);
        this.facingCooldown = 200;
    }

    private void paintBody(Graphics g, int x, int y, int w, int h) {
        // Transform 4 is applied when facing is negative, which is the right-target case.
        this.bodyAnim.drawFrame(g, this.screenX, super.screenY, Graphics.HCENTER | Graphics.VCENTER, this.bodyAnim.frameCounter, this.facing < 0 ? 4 : 0, x, y, w, h);
    }

    private boolean isMovingLeft() {
        return this.velocity[0] < 0;
    }

    private boolean isMovingRight() {
        return this.velocity[0] > 0;
    }

    /**
     * Clears the horizontal target as well, so the easing loop does not restart horizontal motion.
     */
    public final void stopHorizontal() {
        this.accelStep[0] = 0;
        this.targetSpeed[0] = 0;
        this.velocity[0] = 0;
    }

    public final void stopVertical() {
        this.accelStep[1] = 0;
        this.velocity[1] = 0;
        this.targetSpeed[1] = 0;
    }

    /**
     * Returns the live array, so callers that write to it change this actor's motion.
     */
    public final int[] getVelocity() {
        return this.velocity;
    }

    public final int getMass() {
        return this.mass;
    }

    private boolean isTurningHard() {
        // Compares horizontal speed, not turning rate, against a fraction of the horizontal range.
        return Math.abs(this.velocity[0]) > BitHelper.mulFixed(Math.abs(this.maxSpeed[0]), 341);
    }

    /**
     * Only entry work is done here; per-frame behaviour for each state lives in update.
     */
    private void setState(int newState) {
        this.state = newState;
        switch (this.state) {
            case 1:
                // Horizontal motion is cleared so the jump goes straight ahead.
                int[] vel = this.velocity;
                int[] target = this.targetSpeed;
                this.accelStep[0] = 0;
                target[0] = 0;
                vel[0] = 0;
                this.targetSpeed[0] = 0;
                // A braking actor jumps at no less than the minimum vertical speed.
                if (this.targetSpeed[1] < this.minSpeed[1]) {
                    this.targetSpeed[1] = this.minSpeed[1];
                }
                // The jump length is a fixed 4096 plus a term that grows with how far velocity[1]
                // is above minSpeed[1], relative to maxSpeed[1]. Faster actors therefore travel
                // further before landing in state 2.
                this.landY = this.position[1] - (BitHelper.mulFixed(
                        BitHelper.divFixed(this.velocity[1] - this.minSpeed[1], this.maxSpeed[1]),
                        2048) + 4096);
                return;
            // The actor is frozen, both tracks get forced-stop event 3 (only a track in state 2
            // reacts), a CountdownItem is left at the spot and the body moves to layer 40.
            case 4:
                this.frozen = true;
                if (this.kind == 2) {
                    this.attackTimer = 2000;
                }
                stepTrack(0, 3, -1);
                stepTrack(1, 3, -1);
                CountdownItem item = (CountdownItem) SpriteManager.takeFromPool(3);
                if (item == null) {
                    item = new CountdownItem();
                }
                item.init(this.position[0], this.position[1], this.layer + 6);
                SpriteManager.addObject(item);
                this.layer = 40;
                stopHorizontal();
                stopVertical();
                // Kinds 3, 4 and 9 are finished at once; others stay to run state 4 in update.
                switch (this.kind) {
                    case 3:
                    case 4:
                    case 9:
                        this.finished = true;
                        return;
                    default:
                        return;
                }
            case 5:
                // Kind 2 stays in state 5 instead of being finished; respawn can bring it back.
                if (this.kind != 2) {
                    this.finished = true;
                    return;
                }
                return;
            // The drop starts at the minimum vertical speed, and update then forces -2048 each
            // frame.
            case 6:
                this.velocity[1] = this.targetSpeed[1] = this.minSpeed[1];
                stopHorizontal();
                this.waitElapsed = 0;
                return;
            case 8:
                return;
            // Unlike state 4, this neither freezes the actor nor stops its tracks. Only kinds 3, 4
            // and 9 leave a CountdownItem, and they are finished at once.
            case 9:
                if (this.kind == 2) {
                    this.attackTimer = 2000;
                }
                stopHorizontal();
                stopVertical();
                switch (this.kind) {
                    case 3:
                    case 4:
                    case 9:
                        this.finished = true;
                        CountdownItem item2 = (CountdownItem) SpriteManager.takeFromPool(3);
                        if (item2 == null) {
                            item2 = new CountdownItem();
                        }
                        item2.init(this.position[0], this.position[1], this.layer + 6);
                        SpriteManager.addObject(item2);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isJumping() {
        // Collisions with jump pads, walls and actors are ignored while this holds.
        return this.state == 1 || this.state == 2 || this.state == 3;
    }

    /**
     * The flags persist until the next call; update reads them every frame.
     */
    public final void setInputFlags(boolean boost, boolean brake, boolean left, boolean right, boolean primary, boolean secondary) {
        this.boostHeld = boost;
        this.brakeHeld = brake;
        this.leftHeld = left;
        this.rightHeld = right;
        this.primaryHeld = primary;
        this.secondaryHeld = secondary;
    }

    public final Seeker getSideSprite(int idx) {
        return this.sideSprites[idx];
    }

    /**
     * While marked, all damage is ignored. A negative amount heals. Health is clamped to 0 and the
     * death event queued only on the hit that kills; event -1 skips the queue.
     */
    private void takeDamage(int amount, int deathEvent, int eventArg, int eventExtra) {
        if (marked) {
            return;
        }
        this.health -= amount;
        if (isDead()) {
            // Clamped to 0 so the health bar and the health ratio never go negative. The death
            // event fires only on the hit that crosses to 0, because a dead actor is in a state
            // that ignores further contacts.
            this.health = 0;
            if (deathEvent != -1) {
                CollisionTables.queueEvent(deathEvent, eventArg, eventExtra);
            }
        }
    }

    public final int getClampedHealth() {
        // Health above the maximum, from the health pickup, is reported as maxHealth.
        int result = this.health;
        if (result > this.maxHealth) {
            result = this.maxHealth;
        }
        return result;
    }

    public final int getOverHealth() {
        // Health 100 with maxHealth 75 gives 25.
        int over = 0;
        if (this.health > this.maxHealth) {
            over = this.health - this.maxHealth;
        }
        return over;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    public final int getMaxHealthCopy() {
        return maxHealth;
    }

    protected final void setHealth(int h) {
        // No clamping; any value, including one above maxHealth, is stored.
        this.health = h;
    }

    protected final int getHealth() {
        return this.health;
    }

    /**
     * Hit damage scales with this actor's maximum health. For example, amount 3, maxHealth 75 and
     * hitScale 10 give 3 * ceil(75 / 10) = 24, halved to 12. The 1000 ms hitCooldown blocks
     * stacked hits from overlapping contacts.
     */
    private void takeScaledHit(int amount, boolean halve, int eventArg, int eventExtra) {
        if (this.hitCooldown > 0) {
            return;
        }
        // hitCooldown is set even when a marked actor ignores the damage, so a hit during immunity
        // still blocks the next one for 1000 ms.
        int scaledAmount = amount * Scenario.ceilDiv(maxHealth, hitScale);
        if (halve) {
            scaledAmount /= 2;
        }
        takeDamage(scaledAmount, 13, eventArg, eventExtra);
        this.hitCooldown = 1000;
    }

    public final boolean isDead() {
        // Zero health counts as dead.
        return this.health <= 0;
    }

    /**
     * Picking up an action for a track has three outcomes. If it matches the track's default
     * target, the track goes back to that default. If it matches the current action, its charges
     * grow by charges, capped at the table's maximum in column 1. Otherwise the track switches to the
     * new action with that many charges.
     */
    private void addPickup(int track, int actionId, int charges) {
        int slot = track * 9;
        int current = this.trackData[slot];
        if (actionId == this.defaultActions[track]) {
            if (actionId != current) {
                resetTrack(track);
                return;
            }
            return;
        }
        if (actionId == current) {
            // With 5 charges left, picking up 3 more and a table cap of 6 leaves 6.
            this.trackData[slot + 5] += charges;
            this.trackData[slot + 5] = Math.min(this.trackData[slot + 5], CollisionTables.actionTable[current][1]);
            return;
        }
        changeTrack(track, actionId);
        this.trackData[slot + 5] = charges;
    }

    private void resetTrack(int index) {
        changeTrack(index, this.defaultActions[index]);
        // -1 marks the default action as unlimited, so isOutOfCharges never ends it.
        this.trackData[(index * 9) + 5] = -1;
    }

    private void changeTrack(int track, int actionId) {
        // Leaving action 3 disables the tether and entering 3 enables it. The action id, charges,
        // cooldown, delay, state and pending flag are cleared, while the pending state, argument
        // and shot count are left as they were.
        int slot = track * 9;
        switch (this.trackData[slot]) {
            case 3:
                this.tetherSprite.setEnabled(false);
                break;
        }
        this.trackData[slot] = actionId;
        this.trackData[slot + 5] = 0;
        this.trackData[slot + 6] = 0;
        this.trackData[slot + 7] = 0;
        this.trackData[slot + 1] = 0;
        this.trackData[slot + 2] = 0;
        stepTrack(track, -2, -1);
        switch (actionId) {
            case 3:
                this.tetherSprite.setEnabled(true);
                break;
        }
    }

    /**
     * Each track owns nine ints at trackData[track * 9]: [0] action id, [1] track state, [2]
     * pending-transition flag, [3] pending state, [4] pending argument, [5] remaining charges (-1
     * means unlimited), [6] repeat cooldown, [7] start delay, [8] shots fired in state 2. After
     * the event runs, a pending transition is applied in three steps: an exit call with -1, the
     * state switch, then an entry call with -2. That order lets the old state clean up before the
     * new one starts.
     */
    private void stepTrack(int track, int event, int elapsed) {
        // The event runs first. Transitions it queued through setTrackState are applied in the
        // same call, so the new state is active before the next event.
        int slot = track * 9;
        updateTrack(track, event, elapsed);
        if (this.trackData[slot + 2] == 1) {
            updateTrack(track, -1, -1);
            this.trackData[slot + 1] = this.trackData[slot + 3];
            this.trackData[slot + 2] = 0;
            updateTrack(track, -2, this.trackData[slot + 4]);
        }
    }

    /**
     * Track state machine. State 0 is idle, 1 fires on its cooldown, 2 fires a counted run, and 3
     * is finished. The event is 0 for a time tick, 1 while the key is held, 2 while it is not, 3
     * for forced stop, -1 for exit and -2 for enter. The elapsed argument is the time only on
     * ticks. Transitions are only queued through setTrackState, never applied in place.
     */
    private void updateTrack(int track, int event, int elapsed) {
        int slot = track * 9;
        switch (this.trackData[slot + 1]) {
            case 0:
                switch (event) {
                    case -2:
                        return;
                    case 0:
                        // The start delay in [7] counts down first. Only after it does the idle
                        // track check for empty charges and run down the cooldown in [6].
                        if (this.trackData[slot + 7] <= 0) {
                            if (isOutOfCharges(track)) {
                                setTrackState(track, 3);
                            } else if (this.trackData[slot + 6] > 0) {
                                this.trackData[slot + 6] -= elapsed;
                            }
                        } else {
                            this.trackData[slot + 7] -= elapsed;
                        }
                        tickTrack(this.trackData[slot], elapsed);
                        return;
                    case 1:
                        // Pressing the key starts firing only once the cooldown has expired.
                        if (this.trackData[slot + 6] <= 0) {
                            setTrackState(track, 1);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                switch (event) {
                    case -2:
                        return;
                    case 0:
                        if (this.trackData[slot + 7] <= 0) {
                            if (isOutOfCharges(track)) {
                                setTrackState(track, 3);
                            } else if (this.trackData[slot + 6] <= 0) {
                                consumeCharge(track);
                                this.trackData[slot + 7] = CollisionTables.actionTable[this.trackData[slot]][3];
                                // After each shot, the start delay comes from column 3 and the
                                // cooldown from column 2, times 4 for non-kind-2 actors. Column 2
                                // = 300 gives 300 ms for kind 2 and 1200 ms otherwise.
                                this.trackData[slot + 6] = CollisionTables.actionTable[this.trackData[slot]][2] * (getKind() == 2 ? 1 : 4);
                            } else {
                                this.trackData[slot + 6] -= elapsed;
                            }
                        } else {
                            this.trackData[slot + 7] -= elapsed;
                        }
                        tickTrack(this.trackData[slot], elapsed);
                        return;
                    case 2:
                        // On release, a kind 2 actor whose action has column 11 = 1 keeps firing a
                        // counted run in state 2; otherwise the track goes idle.
                        int value = this.trackData[slot];
                        if (this.kind == 2 && CollisionTables.actionTable[value][11] == 1) {
                            setTrackState(track, 2);
                            return;
                        } else {
                            setTrackState(track, 0);
                            return;
                        }
                    default:
                        return;
                }
            case 2:
                switch (event) {
                    case -2:
                        // Entering state 2 restarts its shot count.
                        this.trackData[slot + 8] = 0;
                        return;
                    case 0:
                        if (this.trackData[slot + 7] <= 0) {
                            if (isOutOfCharges(track)) {
                                setTrackState(track, 3);
                            } else if (this.trackData[slot + 8] >= CollisionTables.actionTable[this.trackData[slot]][12]) {
                                if (this.kind == 2) {
                                    setTrackState(track, 0);
                                } else {
                                    setTrackState(track, 5);
                                }
                            }
                            if (this.trackData[slot + 6] <= 0) {
                                consumeCharge(track);
                                this.trackData[slot + 8]++;
                                this.trackData[slot + 7] = CollisionTables.actionTable[this.trackData[slot]][3];
                                this.trackData[slot + 6] = CollisionTables.actionTable[this.trackData[slot]][2] * (getKind() == 2 ? 1 : 4);
                            } else {
                                this.trackData[slot + 6] -= elapsed;
                            }
                        } else {
                            this.trackData[slot + 7] -= elapsed;
                        }
                        tickTrack(this.trackData[slot], elapsed);
                        return;
                    case 1:
                        // Pressing again during a counted run returns to plain held firing.
                        setTrackState(track, 1);
                        return;
                    case 3:
                        // Forced stop (event 3) only changes state 2; idle and held-firing tracks
                        // ignore it.
                        setTrackState(track, 0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Only queues the change for stepTrack to apply; the argument slot is always -1 here.
     */
    private void setTrackState(int track, int newState) {
        int slot = track * 9;
        this.trackData[slot + 2] = 1;
        this.trackData[slot + 3] = newState;
        this.trackData[slot + 4] = -1;
    }

    private void consumeCharge(int track) {
        int slot = track * 9;
        // The action fires first, and the charge is then spent unless it is unlimited (-1).
        triggerEvent(this.trackData[slot]);
        if (this.trackData[slot + 5] != -1) {
            this.trackData[slot + 5]--;
        }
    }

    private boolean isOutOfCharges(int track) {
        // True for 0 or any negative other than -1. Charges 0 ends the track; -1 and 3 do not.
        return !(this.trackData[(track * 9) + 5] == -1 || this.trackData[(track * 9) + 5] > 0);
    }

    private void tickTrack(int actionId, int elapsed) {
        switch (actionId) {
            case 3:
                // The tether area is resized every tick while action 3 is on the track.
                updateTether();
                return;
            case 5:
                // Fires one volley from columns 14 onward whenever the timer goes negative, then
                // waits 250 ms until burstCount is used up.
                if (this.burstCount > 0) {
                    this.burstTimer -= elapsed;
                    if (this.burstTimer < 0) {
                        for (int i = 14; i < CollisionTables.actionTable[actionId].length; i++) {
                            spawnHit(actionId, CollisionTables.actionTable[actionId][i]);
                        }
                        this.burstCount--;
                        this.burstTimer = 250;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void triggerEvent(int actionId) {
        // Columns 14 onward of an action row are spawnTable rows, and each one becomes a shot.
        switch (actionId) {
            case 0:
            case 2:
                for (int i = 14; i < CollisionTables.actionTable[actionId].length; i++) {
                    spawnHit(actionId, CollisionTables.actionTable[actionId][i]);
                }
                return;
            case 1:
                if (this.kind == 2 || this.unitGroup == 1) {
                    for (int column = 14; column < 16; column++) {
                        spawnHit(actionId, CollisionTables.actionTable[actionId][column]);
                    }
                    return;
                }
                // For kinds other than kind 2 and unitGroup other than 1, action 1 fires one pair of
                // entries by target side. A target to the left uses 16–17, otherwise 18–19.
                int sideColumn = 14 + ((SpriteManager.getTargetUnit().position[0] < this.position[0] ? 1 : 2) << 1);
                int endColumn = sideColumn + 2;
                while (sideColumn < endColumn) {
                    spawnHit(actionId, CollisionTables.actionTable[actionId][sideColumn]);
                    sideColumn++;
                }
                return;
            case 3:
            case 4:
                for (int column = 14; column < CollisionTables.actionTable[actionId].length; column++) {
                    spawnHit(actionId, CollisionTables.actionTable[actionId][column]);
                }
                return;
            case 5:
                // Four volleys in all. A timer of -1 makes tickTrack, which runs right after
                // consumeCharge in the same tick, fire the first one at once.
                this.burstCount = 4;
                this.burstTimer = -1;
                return;
            case 6:
            case 7:
            case 8:
                for (int column = 14; column < CollisionTables.actionTable[actionId].length; column++) {
                    spawnHit(actionId, CollisionTables.actionTable[actionId][column]);
                }
                return;
            case 9:
                // Marking also makes the actor immune to damage until the mark expires.
                setMarked(true);
                for (int column = 14; column < CollisionTables.actionTable[actionId].length; column++) {
                    spawnHit(actionId, CollisionTables.actionTable[actionId][column]);
                }
                return;
            default:
                return;
        }
    }

    public final int getFaceOffset(int d) {
        // Maps -65536 to the left half-width offset and any other value to the right one.
        return computeOffset(d == -65536 ? 7 : 8);
    }

    /**
     * Dead actors spawn nothing. The shot's draw layer is this actor's layer plus the offset in
     * column 7. If the tether has a target, the hit is aimed at it.
     */
    private void spawnHit(int actionId, int spawnRow) {
        if (isDead()) {
            return;
        }
        // Column 7 of the action row is the layer offset. Each spawnTable row gives an offset code
        // in [0] and a shot direction in [1].
        int layerOffset = CollisionTables.actionTable[actionId][7];
        int shotDirection = CollisionTables.spawnTable[spawnRow][1];
        int offsetCode = CollisionTables.spawnTable[spawnRow][0];
        int spawnX = this.position[0] + computeOffset(offsetCode);
        int spawnY = this.position[1];
        int yOffset = 0;
        // Codes 3 and 5 raise the spawn point by a quarter of the height, and 4 and 6 lower it.
        // Code 9 moves it by a quarter of the width.
        switch (offsetCode) {
            case 3:
                yOffset -= this.bounds[3] / 4;
                break;
            case 4:
                yOffset += this.bounds[3] / 4;
                break;
            case 5:
                yOffset -= this.bounds[3] / 4;
                break;
            case 6:
                yOffset += this.bounds[3] / 4;
                break;
            case 9:
                yOffset += this.bounds[2] / 4;
                break;
        }
        if (this.type == 61) {
            // Type 61 spawns shots a further half height up.
            yOffset -= this.bounds[3] / 2;
        }
        int spawnY2 = spawnY + yOffset;
        Sprite target = null;
        if (this.tetherSprite.enabled && this.tetherSprite.targetSlot != -1) {
            target = SpriteManager.getObject(this.tetherSprite.targetSlot);
        }
        // Pool 2 holds SpriteEffect objects; a new one is created when the pool is empty.
        SpriteEffect hit = (SpriteEffect) SpriteManager.takeFromPool(2);
        if (hit == null) {
            hit = new SpriteEffect();
        }
        hit.setup(spawnX, spawnY2, this.layer + layerOffset, actionId, shotDirection, target, this);
        SpriteManager.addObject(hit);
    }

    /**
     * Codes 1, 3 and 4 give a quarter width left and 2, 5 and 6 a quarter width right. 7 and 8
     * give half a width; other codes give 0.
     */
    private int computeOffset(int d) {
        int result = 0;
        switch (d) {
            case 1:
                result = 0 - (this.bounds[2] / 4);
                break;
            case 2:
                result = 0 + (this.bounds[2] / 4);
                break;
            case 3:
            case 4:
                result = 0 - (this.bounds[2] / 4);
                break;
            case 5:
            case 6:
                result = 0 + (this.bounds[2] / 4);
                break;
            case 7:
                result = 0 - (this.bounds[2] / 2);
                break;
            case 8:
                result = 0 + (this.bounds[2] / 2);
                break;
        }
        return result;
    }

    private void updateTether() {
        // Spans the full view width centred on the actor, from the camera's Y down to the actor's
        // top bound, in coordinates relative to the actor.
        if (this.tetherSprite.enabled) {
            int width = Camera.world.getViewWidthFixed();
            int height = Math.abs(Camera.world.getCameraY() - (this.position[1] + this.bounds[1]));
            int left = -(width / 2);
            int top = Camera.world.getCameraY() - this.position[1];
            this.tetherSprite.setBounds(left, top, width, height);
            this.tetherSprite.setMargin(left, top, width, height);
        }
    }

    public final int getPrimaryAction() {
        // The four getters read the action and charge slots at the start of each nine-int track
        // block (indices 0, 5, 9 and 14).
        return this.trackData[0];
    }

    public final int getPrimaryCharges() {
        return this.trackData[5];
    }

    public final int getSecondaryAction() {
        return this.trackData[9];
    }

    public final int getSecondaryCharges() {
        return this.trackData[14];
    }

    private void setMarked(boolean b) {
        this.marked = b;
        // Setting or clearing the mark restarts its timer.
        this.markedTime = 0;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    private void paintShadow(Graphics g, int x, int y, int w, int h) {
        if (!this.boostActive) {
            return;
        }
        if (this.marked && this.markedTime / 332 % 2 == 0) {
            return;
        }
        // Types -1 and 64 place the shadow a quarter of the body height below centre; others a
        // third.
        int shadowDivisor = (this.type == -1 || this.type == 64) ? 4 : 3;
        // For type 61 the shadow is shifted by half the width difference between body frame 0 and
        // the shadow frame.
        this.shadowAnim.drawFrame(g, (this.screenX - (this.type == 61 ? (this.bodyAnim.getFrameWidthAt(0) - this.shadowAnim.getFrameWidth()) / 2 : 0)), super.screenY + (this.bodyAnim.getFrameHeight() / shadowDivisor), GameConfig.anchorCenter, x, y, w, h);
    }

    public final int getBoostCharge() {
        return this.boostCharge;
    }

    public static int getMaxBoost() {
        return maxBoost;
    }

    /**
     * createUnit may overwrite slot, so the slot is restored afterwards. Action 9 then marks the
     * actor, giving a short immune window.
     */
    public final void respawn() {
        // State 0 comes first so a dead actor leaves states 4 and 5, and health returns to full.
        setState(0);
        this.health = this.maxHealth;
        int originalSlot = super.slot;
        TileMath.createUnit(TileMath.playerUnitId, this.position[0], this.position[1], this);
        super.slot = originalSlot;
        triggerEvent(9);
    }

    public final void checkTrigger() {
        // The effect starts only if this type claims the trigger, so a type can show it only while
        // claim grants it.
        if (this.hasTrigger && CollisionTables.claim(this.type)) {
            this.triggerFrame = 0;
        }
    }

    public final int getY() {
        // The dying actor reports its real Y. Otherwise the look-ahead grows from full speed (6%)
        // to cruise (12%) to braking (25%), and any other target uses -3%.
        switch (this.state) {
            case 4:
                return this.position[1];
            default:
                if (this.targetSpeed[1] == this.minSpeed[1]) {
                    return this.position[1] - this.lookAheadBraking;
                }
                if (this.targetSpeed[1] == this.cruiseSpeed[1]) {
                    return this.position[1] - this.lookAheadCruise;
                }
                if (this.targetSpeed[1] == this.maxSpeed[1]) {
                    return this.position[1] - this.lookAheadFull;
                }
                return this.position[1] - this.lookAheadOther;
        }
    }

    public final boolean isFlying() {
        // Group 2 is the flying group referred to in onTileContact and onCollision.
        return this.unitGroup == 2;
    }

    public final int getType() {
        return this.type;
    }

}
