/*
 * Keeps one shared set of game sprites in a slot array and, on each frame, updates the ones near
 * the view, resolves their tile and sprite-to-sprite collisions, and builds a layer-sorted list
 * for drawing. Call initialize once to allocate the fixed buffers, then reset for each level to
 * size the slot arrays and pools from Camera.world. After that, call update every frame before
 * draw, because draw only walks the list that update builds. A removed sprite with a pool id is
 * pushed onto one of nine pools, and takeFromPool pops it again for reuse. All state is static, so
 * there is only one manager at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
    // vertical bounce factor applied after a tile hit (fixed-point)
    private static int dampingY;
    // horizontal bounce factor applied after a tile hit (fixed-point)
    private static int dampingX;

    // active objects list and insertion position (size)
    private static Sprite[] objects;
    /**
     * High-water mark of slots handed out. It is never lowered on removal, because freed slots go
     * onto the freeSlots stack instead.
     */
    private static int objectCount;

    // free slot tracking
    private static int[] freeSlots;
    /**
     * Stack height for freeSlots. The last freed slot is the first one addObject reuses.
     */
    private static int freeSlotCount = 0;

    // object pools indexed by pool id
    private static ObjectPool[] pools;

    // visible sprites buffers
    private static Sprite[] visibleObjects;
    /**
     * Number of entries filled this frame. Phase 1 fills the buffer, and phases 2 and 3 reorder it
     * and read from it.
     */
    private static int visibleCount;
    /**
     * Sprites that passed the exact camera test, sorted for draw. Entries beyond renderCount are
     * leftovers from earlier frames.
     */
    private static Sprite[] renderList;
    private static int renderCount;

    // references to player units
    private static ChaseActor activeUnit;
    /**
     * setActiveUnit also sets this field, while setTargetUnit alone changes only this one.
     */
    private static ChaseActor targetUnit;

    // screen margins (view borders) in fixed-point values
    private static int marginTop;
    private static int marginBottom;
    private static int marginLeft;
    private static int marginRight;

    // cached view bounds
    private static int[] viewBounds;

    // tile probe points: x, y and side (1 left, 2 right, 3 top) per point
    private static int[] probePoints;

    /**
     * Must run before the first update, because update writes into viewBounds and resolveCollision
     * reads probePoints without checking for null.
     */
    public static void initialize() {
        // apply bounce constants
        dampingY = 0x3CC;
        dampingX = 0x155;

        // initialize buffers
        visibleObjects = new Sprite[0xC8];
        renderList = new Sprite[0x64];
        // Layout is [left, top, width, height], with the margins already included, as filled at
        // the start of update.
        viewBounds = new int[4];

        // tile probe points
        probePoints = new int[15];
    }

    /**
     * Rebuilds all per-level storage, so every sprite, free slot and pooled object from before is
     * dropped. Camera.world must already be set, because the margins are derived from its size.
     */
    public static void reset(int maxObjects) {
        // setup view margins based on camera and screen dimensions
        marginTop = BitHelper.mul((GameConfig.marginTopPercent << 10) / 100, Camera.world.getViewHeightFixed());
        // Each margin, like the top one above, turns a whole percent into a 1024-scaled fraction
        // and applies it to the view size with BitHelper.mul. For example, 10 percent gives (10 <<
        // 10) / 100 = 102, because the integer division truncates.
        marginBottom = BitHelper.mul((GameConfig.marginBottomPercent << 10) / 100, Camera.world.getViewHeightFixed());
        marginLeft = BitHelper.mul((GameConfig.marginLeftPercent << 10) / 100, Camera.world.getViewWidthFixed());
        marginRight = BitHelper.mul((GameConfig.marginRightPercent << 10) / 100, Camera.world.getViewWidthFixed());

        // reset
        activeUnit = null;
        // Both counters restart, so slot numbers handed out before the reset no longer mean
        // anything.
        objectCount = 0;
        freeSlotCount = 0;
        // addObject stops when objectCount + 1 reaches this length, so at most maxObjects + 0xC7
        // slots are ever handed out.
        objects = new Sprite[maxObjects + 0xC8];
        freeSlots = new int[maxObjects + 0xC8];
        visibleObjects = new Sprite[0xC8];
        renderList = new Sprite[0x64];

        // initialize object pools
        pools = new ObjectPool[9];
        for (int i = 0; i < 9; i++) {
            // There are nine pools, so a sprite's poolId must be -1 or a value from 0 to 8, or
            // removeObjectAt will index out of range.
            pools[i] = new ObjectPool((byte) 0);
        }
    }

    /**
     * Releases all per-level arrays except viewBounds and probePoints. Until reset runs again,
     * update, draw and addObject would throw on the null arrays, but initialize does not need to
     * run again.
     */
    public static void clear() {
        visibleObjects = null;
        objects = null;
        renderList = null;
        freeSlots = null;
        visibleCount = 0;
        renderCount = 0;
        freeSlotCount = 0;
        objectCount = 0;
        activeUnit = null;
        freeSlots = null;
        pools = null;
    }

    /**
     * Runs five phases in a fixed order: cull and update, tile collisions, pair collisions, camera
     * culling, and sorting. Tile collisions come before pair collisions so that hitTile is already
     * set when anchors are chosen. Rendering is prepared last so that it sees the final positions.
     */
    public static void update(int deltaTime) {
        // compute current view bounds (including margins)
        viewBounds[0] = Camera.world.getCameraX() - marginLeft;
        viewBounds[1] = Camera.world.getCameraY() - marginTop;
        // The width and height grow by both margins, so the rectangle runs from camera minus the
        // left margin to camera plus the view width plus the right margin.
        viewBounds[2] = Camera.world.getViewWidthFixed() + marginLeft + marginRight;
        viewBounds[3] = Camera.world.getViewHeightFixed() + marginTop + marginBottom;

        // PHASE 1: update cycle

        // clear visible objects
        visibleCount = 0;

        // traverse active objects list
        int i = objects.length;
        // Walks every slot from the end, including empty slots and slots past objectCount. Removal
        // inside the loop only nulls the current slot, so the walk is not disturbed.
        while (--i >= 0) {
            // fetch active object
            final Sprite obj;
            if ((obj = objects[i]) == null) {
                continue;
            }

            // check if object is finished
            if (obj.finished) {
                // finished, remove
                removeObjectAt(obj.slot);
                // Finished sprites are dropped before any test, so they are neither updated nor
                // drawn in the frame in which they are removed.
                continue;
            }

            // compute visual bounds
            final int l = obj.position[0] + obj.margin[0];
            // (l, t) is the top-left corner of the visual rectangle, while margin[2] and margin[3]
            // give its width and height.
            final int t = obj.position[1] + obj.margin[1];

            // check if on view range
            if (l < viewBounds[0] + viewBounds[2] && t < viewBounds[1] + viewBounds[3]
                    && l + obj.margin[2] > viewBounds[0] && t + obj.margin[3] > viewBounds[1]) {
                // The enter and leave callbacks run only when inView differs from the test result.
                // Nothing in this loop changes inView itself.
                if (!obj.inView) {
                    obj.onEnterView();
                }

                // add
                visibleObjects[visibleCount++] = obj;
            } else {
                if (obj.inView) {
                    obj.onLeaveView();
                }
                // objects (except kind 7) that fell below the view range are finished
                if (!obj.finished && obj.kind != 7
                        && obj.position[1] + obj.bounds[1] > viewBounds[1] + viewBounds[3]) {
                    // This uses the collision box top, not the visual rectangle. Sprites beyond
                    // the sides or above the extended view stay alive. For example, with
                    // viewBounds top 0 and height 10240, a sprite at y 11000 with bounds[1] 0 is
                    // finished here and removed on the next frame.
                    obj.finished = true;
                }
            }
        }

        // update objects
        i = visibleCount;
        while (--i >= 0) {
            // Every visible sprite is updated, including frozen ones, and each receives the same
            // argument. The update runs from the last entry to the first.
            visibleObjects[i].update(83);
        }

        // PHASE 2: tile collisions

        int firedCount = 0;
        // Counts actors that hit a tile this frame and marks where the next one goes at the front
        // of the buffer. Both the entry swapped out and the sprite moved in sit at indexes that
        // have already been processed, so no sprite is skipped or handled twice.
        for (int index = 0; index < visibleCount; index++) {
            final Sprite sprite;
            // Frozen sprites skip both collision phases but still take part in culling and
            // drawing.
            if ((sprite = visibleObjects[index]).frozen) {
                // skip
                continue;
            }

            // only kinds that collide with tiles
            if (CollisionTables.tileCollidingKinds[sprite.kind] == 1) {
                // Kind 7 only gets onTileContact reports and is never pushed out of tiles.
                if (sprite.kind == 7) {
                    reportTiles(sprite);
                } else {
                    resolveCollision(sprite);

                    // keep actors inside the horizontal map edges
                    if (sprite.isActor()) {
                        final ChaseActor actor = (ChaseActor) sprite;
                        final int[] bounds = sprite.bounds;
                        final int left;
                        // left and right come from the collision box, not from the visual margins.
                        final int right = (left = actor.position[0] + bounds[0]) + bounds[2];

                        if (left < Camera.world.getBoundLeft()) {
                            // exceeded left map edge, move to compensate
                            actor.position[0] += Camera.world.getBoundLeft() - left;
                            // The actor is shifted back by exactly the amount it overshot the
                            // edge, and its horizontal motion is stopped.
                            actor.stopHorizontal();
                        } else if (right > Camera.world.getBoundRight()) {
                            // exceeded right map edge, move to compensate
                            actor.position[0] -= right - Camera.world.getBoundRight();
                            actor.stopHorizontal();
                        }
                    }

                    // move actors that hit a tile to the beginning of the list
                    if (sprite.isActor() && ((ChaseActor) sprite).hitTile) {
                        // Putting tile-hitting actors first makes them the earlier partner in
                        // phase 3 pairs.
                        final Sprite swapped = visibleObjects[firedCount];
                        visibleObjects[firedCount] = sprite;
                        visibleObjects[index] = swapped;
                        firedCount++;
                    }
                }
            }
        }

        // PHASE 3: object to object collisions
        for (int firstIndex = 0; firstIndex < visibleCount; firstIndex++) {
            // Each unordered pair is tested once, because the inner loop starts after the outer
            // index. A pair reacts only if the matrix allows it, the collision boxes overlap, and
            // shouldCollide agrees. The callbacks then run on the first sprite and then on the
            // second.
            final Sprite first;
            if ((first = visibleObjects[firstIndex]).frozen) {
                // skip
                continue;
            }

            final int firstKind = first.getKind();

            // check against all following objects
            for (int secondIndex = firstIndex + 1; secondIndex < visibleCount; secondIndex++) {
                final Sprite second;
                if ((second = visibleObjects[secondIndex]).frozen) {
                    // skip
                    continue;
                }

                final int secondKind = second.getKind();

                // The kind of the earlier entry selects the matrix row, so the result depends on
                // the matrix entry for that order of kinds.
                if (CollisionTables.collisionMatrix[firstKind][secondKind] == 1
                        && Scenario.rectsOverlap(first.getLeft(), first.getTop(), first.bounds[2], first.bounds[3],
                                second.getLeft(), second.getTop(), second.bounds[2], second.bounds[3])
                        && shouldCollide(first, second)) {
                    if (first.isActor() && second.isActor()) {
                        // the actor that hit a tile stays in place, the other one is pushed out
                        ChaseActor anchor = (ChaseActor) first;
                        // The anchor is first unless second hit a tile. If both hit a tile, second
                        // becomes the anchor. The anchor is never moved here, and only the mover
                        // is pushed out.
                        ChaseActor mover;
                        if ((mover = (ChaseActor) second).hitTile) {
                            anchor = (ChaseActor) second;
                            mover = (ChaseActor) first;
                        }

                        // If either actor is jumping, the pair gets no push, no speed exchange and
                        // no onCollision calls.
                        if (!anchor.isJumping() && !mover.isJumping()) {
                            // overlap depths
                            final int overlapX = (mover.bounds[2] + anchor.bounds[2]) / 2
                                    - Math.abs(anchor.getCenterX() - mover.getCenterX());
                            // Depth equals the half sum of the sizes minus the centre distance.
                            // For example, widths of 2048 and 2048 with centres 1500 apart give an
                            // overlapX of 548.
                            final int overlapY = (mover.bounds[3] + anchor.bounds[3]) / 2
                                    - Math.abs(anchor.getCenterY() - mover.getCenterY());
                            final ChaseActor actorA = (ChaseActor) first;
                            final ChaseActor actorB = (ChaseActor) second;

                            // The pair is separated along the axis with the smaller depth. On a
                            // tie, the y branch is used.
                            if (overlapX < overlapY) {
                                // realign on x-axis
                                final int velocityA = actorA.velocity[0];
                                // Speeds are read before the push and the callbacks, so the
                                // exchange below uses the earlier speeds and overwrites any speed
                                // set in onCollision.
                                final int velocityB = actorB.velocity[0];

                                // The mover moves away from the anchor by the full depth, which is
                                // enough to end the overlap on this axis.
                                if (mover.isRightOf(anchor)) {
                                    mover.setCenterX(mover.getCenterX() + overlapX);
                                    first.onCollision(second);
                                    second.onCollision(first);
                                } else {
                                    mover.setCenterX(mover.getCenterX() - overlapX);
                                    first.onCollision(second);
                                    second.onCollision(first);
                                }

                                // exchange x-speeds (actors that hit a tile act as very heavy)
                                final int massA = actorA.hitTile ? 768000000 : actorA.getMass();
                                // The fixed mass makes an actor that hit a tile behave almost like
                                // a wall in the exchange.
                                final int massB = actorB.hitTile ? 768000000 : actorB.getMass();
                                // Restitution e drops to 0 when either actor is in state 6. It
                                // enters the formulas below as e + 1024.
                                final int restitution = actorA.getState() != 6 && actorB.getState() != 6 ? 512 : 0;
                                // This is the one-dimensional collision formula with restitution:
                                // vA' = ((1 + e)·mB·vB + vA·(mA − e·mB)) / (mA + mB), with
                                // 1024-scaled products. For example, with e = 0 and equal masses,
                                // vA = 1000 and vB = 0 both become 500.
                                final int newVelocityA = BitHelper.div(
                                        BitHelper.mul(restitution + 1024, BitHelper.mul(massB, velocityB))
                                                + BitHelper.mul(velocityA, massA - BitHelper.mul(restitution, massB)),
                                        massA + massB);
                                final int newVelocityB = BitHelper.div(
                                        BitHelper.mul(restitution + 1024, BitHelper.mul(massA, velocityA))
                                                + BitHelper.mul(velocityB, massB - BitHelper.mul(restitution, massA)),
                                        massA + massB);

                                // apply new speeds
                                actorA.velocity[0] = newVelocityA;
                                actorB.velocity[0] = newVelocityB;
                            } else {
                                // realign on y-axis
                                final int velocityA = actorA.velocity[1];
                                // This mirrors the x branch on the vertical axis, using
                                // velocity[1] and the centre y values.
                                final int velocityB = actorB.velocity[1];

                                // The mover is pushed down by the depth if it is below the anchor,
                                // and up otherwise.
                                if (mover.isBelow(anchor)) {
                                    mover.setCenterY(mover.getCenterY() + overlapY);
                                    first.onCollision(second);
                                    second.onCollision(first);
                                } else {
                                    mover.setCenterY(mover.getCenterY() - overlapY);
                                    first.onCollision(second);
                                    second.onCollision(first);
                                }

                                // exchange y-speeds (actors that hit a tile act as very heavy)
                                final int massA = actorA.hitTile ? 768000000 : actorA.getMass();
                                final int massB = actorB.hitTile ? 768000000 : actorB.getMass();
                                final int restitution = actorA.getState() != 6 && actorB.getState() != 6 ? 512 : 0;
                                final int newVelocityA = BitHelper.div(
                                        BitHelper.mul(restitution + 1024, BitHelper.mul(massB, velocityB))
                                                + BitHelper.mul(velocityA, massA - BitHelper.mul(restitution, massB)),
                                        massA + massB);
                                final int newVelocityB = BitHelper.div(
                                        BitHelper.mul(restitution + 1024, BitHelper.mul(massA, velocityA))
                                                + BitHelper.mul(velocityB, massB - BitHelper.mul(restitution, massA)),
                                        massA + massB);

                                // apply new speeds
                                actorA.velocity[1] = newVelocityA;
                                actorB.velocity[1] = newVelocityB;
                            }
                        }
                    } else if (first.isActor() && second.getKind() == 19
                            || second.isActor() && first.getKind() == 19) {
                        // actor against a static block (kind 19)
                        final Sprite block;
                        // This branch is reached only when one sprite is kind 19 and the other is
                        // an actor. The block is never moved or sped up.
                        final ChaseActor actor;
                        if (first.getKind() == 19) {
                            block = first;
                            actor = (ChaseActor) second;
                        } else {
                            block = second;
                            actor = (ChaseActor) first;
                        }

                        // Only the actor's jumping state is checked here. A jumping actor passes
                        // over the block without callbacks.
                        if (!actor.isJumping()) {
                            // overlap depths
                            final int overlapX = (actor.bounds[2] + block.bounds[2]) / 2
                                    - Math.abs(block.getCenterX() - actor.getCenterX());
                            final int overlapY = (actor.bounds[3] + block.bounds[3]) / 2
                                    - Math.abs(block.getCenterY() - actor.getCenterY());

                            if (overlapX < overlapY) {
                                // realign on x-axis
                                final int velocity = actor.velocity[0];

                                if (actor.isRightOf(block)) {
                                    actor.setCenterX(actor.getCenterX() + overlapX);
                                    first.onCollision(second);
                                    second.onCollision(first);
                                } else {
                                    actor.setCenterX(actor.getCenterX() - overlapX);
                                    first.onCollision(second);
                                    second.onCollision(first);
                                }

                                // bounce off the block
                                final int mass = actor.getMass();
                                // This is the two-body formula with the block as a body of fixed
                                // large mass and zero speed. The zero product removes the first
                                // term, so the actor's speed is scaled by (mass − M) / (mass + M),
                                // where M = mul(1024, 1024000000). For a light actor, the sign of
                                // its speed flips.
                                final int newVelocity = BitHelper.div(
                                        BitHelper.mul(2048, BitHelper.mul(1024000000, 0))
                                                + BitHelper.mul(velocity, mass - BitHelper.mul(1024, 1024000000)),
                                        mass + 1024000000);
                                actor.velocity[0] = newVelocity;
                            } else {
                                // realign on y-axis
                                final int velocity = actor.velocity[1];

                                // As in the x branch, the actor is moved away from the block by
                                // the full depth and the callbacks then run in the usual order.
                                if (actor.isBelow(block)) {
                                    actor.setCenterY(actor.getCenterY() + overlapY);
                                    first.onCollision(second);
                                    second.onCollision(first);
                                } else {
                                    actor.setCenterY(actor.getCenterY() - overlapY);
                                    first.onCollision(second);
                                    second.onCollision(first);
                                }

                                // bounce off the block
                                final int mass = actor.getMass();
                                final int newVelocity = BitHelper.div(
                                        BitHelper.mul(2048, BitHelper.mul(1024000000, 0))
                                                + BitHelper.mul(velocity, mass - BitHelper.mul(1024, 1024000000)),
                                        mass + 1024000000);
                                actor.velocity[1] = newVelocity;
                            }
                        }
                    } else {
                        // direct collisions
                        first.onCollision(second);
                        second.onCollision(first);
                    }
                }
            }
        }

        // PHASE 4: apply view range culling

        // reset render list
        renderCount = 0;

        // traverse visible objects backwards
        int renderIndex = visibleCount;
        // The test here uses the exact camera rectangle without margins, and getOffsetY rather
        // than position plus margin for the top. This means a sprite can be updated and collide
        // while not being drawn.
        while (--renderIndex >= 0) {
            final Sprite sprite;
            // Hidden sprites still collide in earlier phases but never enter the render list.
            if ((sprite = visibleObjects[renderIndex]).hidden) {
                continue;
            }

            // keep objects that intersect the camera rectangle
            if (Scenario.rectsOverlap(sprite.position[0] + sprite.margin[0], sprite.getOffsetY(),
                    sprite.margin[2], sprite.margin[3], Camera.world.getCameraX(), Camera.world.getCameraY(),
                    Camera.world.getViewWidthFixed(), Camera.world.getViewHeightFixed())) {
                // compute screen position
                sprite.computeScreenPosition(0, Camera.world.getViewTopPx());

                // add to list of objects to render
                renderList[renderCount++] = sprite;
            }
        }

        // PHASE 5: sort by layer first, then by vertical offset
        if (renderCount > 0) {
            // quickSort reads sprites[lo] and sprites[hi] directly, so it is skipped when the list
            // is empty.
            quickSort(renderList, 0, renderCount - 1);
        }
    }

    /**
     * In-place quicksort ordered by layer, then by getOffsetY, so later entries are drawn on
     * top. It is not stable. It recurses on the left part and loops on the right part, which
     * bounds the recursion to the left partitions.
     */
    private static void quickSort(Sprite[] sprites, int lo, int hi) {
        while (true) {
            int i = lo;
            int j = hi;
            // The pivot is held as an object, not an index, so swaps that move it do not change
            // the key the scans compare against.
            Sprite pivot = sprites[(lo + hi) / 2];

            while (true) {
                // find element in left partition that needs to be swapped
                Sprite leftItem = sprites[i];
                // The comparison is strict, so an element equal to the pivot stops the scan. The
                // pivot itself therefore stops both scans and keeps i and j within the range.
                boolean leftBefore = leftItem.layer < pivot.layer
                        || leftItem.layer == pivot.layer && leftItem.getOffsetY() < pivot.getOffsetY();
                if (leftBefore) {
                    i++;
                    continue;
                }

                // find element in right partition that needs to be swapped
                while (true) {
                    Sprite rightItem = sprites[j];
                    boolean rightAfter = rightItem.layer > pivot.layer
                            || rightItem.layer == pivot.layer && rightItem.getOffsetY() > pivot.getOffsetY();
                    if (!rightAfter) {
                        break;
                    }
                    j--;
                }

                // For example, layers [2, 0, 1] with lo 0 and hi 2 use the layer-0 pivot. i stops
                // at 0, j stops at 1, and the swap gives [0, 2, 1] with i 1 and j 0. The next pass
                // on [1, 2] swaps to [0, 1, 2].
                if (i <= j) {
                    // swap
                    Sprite tmp = sprites[i];
                    sprites[i] = sprites[j];
                    sprites[j] = tmp;
                    i++;
                    j--;
                }

                // Once the scans cross, [lo, j] is sorted by recursion and [i, hi] by the next
                // turn of the outer loop. A part with a single element needs neither.
                if (i > j) {
                    if (lo < j) {
                        quickSort(sprites, lo, j);
                    }
                    if (i < hi) {
                        lo = i;
                        break;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Filters pairs that the collision matrix already allows. By default they collide. Actors with
     * unitGroup 2 form a group that only collides with its own group, and with kinds 10 and 15 it
     * never collides.
     */
    private static boolean shouldCollide(Sprite first, Sprite second) {
        // Defaults to true, so any pair that matches no branch below collides.
        boolean allowed = true;
        final int firstKind = first.getKind();
        final int secondKind = second.getKind();

        // Kinds 1 and 14 are handled as SpriteEffect through the rules table. All other pairs use
        // the group rules.
        if (firstKind != 1 && firstKind != 14 && secondKind != 1 && secondKind != 14) {
            // neither object is an effect (kinds 1 and 14)
            if (first.isActor() && second.isActor()) {
                final ChaseActor actorA = (ChaseActor) first;
                final ChaseActor actorB = (ChaseActor) second;
                // Two actors collide unless exactly one of them is in group 2.
                if (actorA.unitGroup != 2 && actorB.unitGroup != 2) {
                    allowed = true;
                } else if (actorA.unitGroup == 2 && actorB.unitGroup == 2) {
                    allowed = true;
                } else {
                    allowed = false;
                }
            } else if (first.isActor() && secondKind == 10) {
                // Kinds 10 and 15 follow the same rule as each other: a group-2 actor never
                // collides with them, and other actors keep the default.
                if (((ChaseActor) first).unitGroup == 2) {
                    allowed = false;
                }
            } else if (firstKind == 10 && second.isActor()) {
                if (((ChaseActor) second).unitGroup == 2) {
                    allowed = false;
                }
            } else if (first.isActor() && secondKind == 15) {
                allowed = ((ChaseActor) first).unitGroup != 2;
            } else if (second.isActor() && firstKind == 15) {
                allowed = ((ChaseActor) second).unitGroup != 2;
            } else if (first.isActor() && secondKind == 7 && ((Seeker) second).mode != 1) {
                // The cast to Seeker happens only after the kind-7 check, because && evaluates
                // left to right. Seekers in mode 1 skip this branch and keep the default of true.
                // Otherwise, the pair collides only if the actor and the seeker's owner are both
                // in group 2 or both outside it.
                final ChaseActor actor = (ChaseActor) first;
                final Seeker seeker = (Seeker) second;
                if (actor.unitGroup != 2 && seeker.owner.unitGroup == 2) {
                    allowed = false;
                } else if (actor.unitGroup == 2 && seeker.owner.unitGroup != 2) {
                    allowed = false;
                }
            } else if (firstKind == 7 && second.isActor() && ((Seeker) first).mode != 1) {
                // This mirrors the previous branch with the seeker as the first sprite.
                final ChaseActor actor = (ChaseActor) second;
                final Seeker seeker = (Seeker) first;
                if (actor.unitGroup != 2 && seeker.owner.unitGroup == 2) {
                    allowed = false;
                } else if (actor.unitGroup == 2 && seeker.owner.unitGroup != 2) {
                    allowed = false;
                }
            }
        } else {
            // one of the objects is an effect: look the result up in the rules table
            final SpriteEffect effect;
            // If both sprites are effects, first is taken as the effect and second as the other.
            final Sprite other;
            if (firstKind != 1 && firstKind != 14) {
                effect = (SpriteEffect) second;
                other = first;
            } else {
                effect = (SpriteEffect) first;
                other = second;
            }

            final int shooterKind = effect.shooterKind;
            final boolean shooterIsKind2 = shooterKind == 2;
            final boolean otherIsKind2 = other.getKind() == 2;
            boolean shooterNotGroup2 = true;
            boolean otherNotGroup2 = true;
            // The shooter's group is consulted only for shooter kinds 2, 3, 4 and 9. Any other
            // shooter counts as not being in group 2.
            if (shooterKind == 2 || shooterKind == 3 || shooterKind == 4 || shooterKind == 9) {
                shooterNotGroup2 = effect.shooterGroup != 2;
            }
            // Sprites that are not actors count as not being in group 2.
            if (other.isActor()) {
                otherNotGroup2 = ((ChaseActor) other).unitGroup != 2;
            }

            // When both the shooter and the other sprite are kind 2, kindRow stays -1, so no table
            // lookup happens and the pair keeps the default of true.
            int kindRow = -1;
            if (shooterIsKind2 && !otherIsKind2) {
                kindRow = 0;
            } else if (!shooterIsKind2 && otherIsKind2) {
                kindRow = 1;
            } else if (!shooterIsKind2 && !otherIsKind2) {
                kindRow = 2;
            }

            // The four branches cover every combination of the two flags, so ownerColumn is always
            // set.
            int ownerColumn = -1;
            if (shooterNotGroup2 && otherNotGroup2) {
                ownerColumn = 0;
            } else if (shooterNotGroup2 && !otherNotGroup2) {
                ownerColumn = 1;
            } else if (!shooterNotGroup2 && !otherNotGroup2) {
                ownerColumn = 2;
            } else if (!shooterNotGroup2 && otherNotGroup2) {
                ownerColumn = 3;
            }

            if (kindRow != -1 && ownerColumn != -1) {
                // Each row has 40 entries, holding four columns per actionId, so actionId 0 to 9
                // stays inside its row. For example, kindRow 2, actionId 3 and column 1 give 80 +
                // 12 + 1 = 93.
                final int ruleIndex = kindRow * 40 + (effect.actionId << 2) + ownerColumn;
                allowed = CollisionTables.effectRules[ruleIndex] == 1;
            }
        }

        return allowed;
    }

    public static void draw(Graphics g) {
        // Entries are drawn in sorted order, so a higher layer, or a larger getOffsetY within a
        // layer, is painted over earlier entries. The list is the one left by the last update.
        for (int i = 0; i < renderCount; i++) {
            renderList[i].render(g, 0, Camera.world.getViewTopPx(), Camera.world.getViewWidthPx(),
                    Camera.world.getViewHeightPx());
        }
    }

    /**
     * Reports every non-empty tile under the sprite's clipped box through onTileContact, without
     * moving the sprite. Kind 7 sprites take this path instead of resolveCollision.
     */
    private static void reportTiles(Sprite sprite) {
        // clip the object bounds to the map and visit every covered tile
        final int left = Math.max(sprite.getLeft(), Camera.world.getBoundLeft());
        final int right = Math.min(sprite.getRight(), Camera.world.getBoundRight());
        final int top = Math.max(sprite.getTop(), Camera.world.getBoundTop());
        final int bottom = Math.min(sprite.getBottom(), Camera.world.getBoundBottom());
        final int firstColumn = BitHelper.toInt(left);
        final int lastColumn = BitHelper.toInt(right);
        int row = BitHelper.toInt(top);
        final int lastRow = BitHelper.toInt(bottom);
        // The row and column ranges are inclusive, so both edge cells of the clipped box are
        // visited. A tile id of 0 counts as empty and is not reported.
        for (; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                final int tile;
                if ((tile = Camera.world.tileIdAt(column, row)) != 0) {
                    sprite.onTileContact(column, row, tile);
                }
            }
        }
    }

    /**
     * Pushes an actor out of solid tiles by testing the five probe points in order. Active actors
     * and actors with unitGroup 2 are left alone.
     */
    private static void resolveCollision(Sprite sprite) {
        // handle actor to tile collision
        if (sprite.isActor()) {
            final ChaseActor actor;
            // Jumping actors and group-2 actors pass through tiles without being pushed or
            // reported.
            if ((actor = (ChaseActor) sprite).isJumping() || actor.unitGroup == 2) {
                return;
            }

            // compute probe points
            computeProbePoints(actor);

            // The probes are tested in the order top centre, top left, top right, middle left and
            // middle right. A push from a side or corner probe ends the check. A push from the top
            // probe recomputes all points from the new position and continues with the next probe
            // without retesting earlier ones.
            for (int point = 0; point < 5; point++) {
                // get probe info (x, y, side)
                final int x = probePoints[point * 3];
                final int y = probePoints[point * 3 + 1];
                final int side = probePoints[point * 3 + 2];

                // get tile at probe
                final int tileX = Scenario.floorDiv9(TileMath.toViewUnits(x));
                final int tileY = Scenario.floorDiv9(TileMath.toViewUnits(y));
                final int tile;
                boolean moved;
                // Tile id 0 is empty, so nothing happens at that probe.
                if ((tile = Camera.world.tileIdAt(tileX, tileY)) == 0) {
                    moved = false;
                } else {
                    // origin of the tile cell
                    final int cellLeft = BitHelper.toInt(x) << 10;
                    // Adding 1024 to these origins gives the far edges of the cell, so one cell
                    // spans 1024 units in each direction here.
                    final int cellTop = BitHelper.toInt(y) << 10;
                    int newX = x;
                    int newY = y;
                    boolean resolve = true;

                    // 1: slope rising to the right, 2: floor, 3: slope rising to the left,
                    // 4: wall hit from the left, 8: wall hit from the right, 9: solid block
                    switch (tile) {
                        case 1: {
                            // The boundary is the line x + y = cellTop + cellLeft + 1024, and only
                            // probes with x + y below it are pushed. Right-side probes are
                            // ignored. For example, a cell at (0, 0) and a probe at (200, 300)
                            // give 1024 − 500 = 524 > 0, so the probe moves to (462, 562), which
                            // lies on the line.
                            int offset = 0;
                            if (side == 2) {
                                resolve = false;
                                break;
                            }
                            if (side == 3) {
                                offset = actor.bounds[2] / 2 + 1;
                            }
                            final int diagonal = cellTop + cellLeft + 1024;
                            if (-x + diagonal - y > 0) {
                                newX = x + (diagonal - y - x) / 2 + offset;
                                newY = -newX + diagonal;
                                // The speed set here is then reversed and damped by the common
                                // step below, so the final horizontal speed points the other way.
                                actor.velocity[0] = (actor.maxSpeed[0] << 1) / 3;
                                break;
                            }
                            resolve = false;
                            break;
                        }
                        case 2:
                            // Only y changes, and it moves one unit past cellTop + 1024, whatever
                            // the side of the probe.
                            newY = cellTop + 1024 + 1;
                            break;
                        case 3: {
                            // The boundary is the line y = x + cellTop − cellLeft, and only probes
                            // with y below it are pushed. Left-side probes are ignored. For
                            // example, a cell at (0, 0) and a probe at (700, 300) move the probe
                            // to (500, 500), which lies on the line.
                            int offset = 0;
                            if (side == 1) {
                                resolve = false;
                                break;
                            }
                            if (side == 3) {
                                // Unary minus binds before the division, so the offset is (−width)
                                // / 2 + 1.
                                offset = -actor.bounds[2] / 2 + 1;
                            }
                            final int diagonal = cellTop - cellLeft;
                            if (x + diagonal - y > 0) {
                                newX = x - (x - (y - diagonal)) / 2 + offset;
                                newY = newX + diagonal;
                                actor.velocity[0] = (actor.minSpeed[0] << 1) / 3;
                                break;
                            }
                            resolve = false;
                            break;
                        }
                        case 4:
                            // Left-side probes are ignored for id 4, and right-side probes for id
                            // 8. Other probes are moved one unit past the cell's left or right
                            // edge.
                            if (side == 1) {
                                resolve = false;
                                break;
                            }
                            newX = cellLeft - 1;
                            break;
                        case 8:
                            if (side == 2) {
                                resolve = false;
                                break;
                            }
                            newX = cellLeft + 1024 + 1;
                            break;
                        case 9:
                            // A top probe moves to the nearer vertical edge. For example, x =
                            // cellLeft + 300 is under the midpoint, so it goes to cellLeft − 1.
                            if (side == 3) {
                                newY = cellTop + 1024 + 1;
                                newX = x < cellLeft + 512 ? cellLeft - 1 : cellLeft + 1024 + 1;
                                break;
                            }
                            if (side == 2) {
                                newX = cellLeft - 1;
                                actor.velocity[0] = (actor.minSpeed[0] << 1) / 3;
                                break;
                            }
                            if (side == 1) {
                                newX = cellLeft + 1024 + 1;
                                actor.velocity[0] = (actor.maxSpeed[0] << 1) / 3;
                            }
                            break;
                        // Unknown ids leave resolve true with no movement, so the damping, the
                        // onTileContact call and moved = true still happen.
                        default:
                            break;
                    }

                    if (resolve) {
                        // apply new position
                        actor.position[0] += newX - x;
                        // The probe lies on the actor's edge, so its displacement is added to the
                        // actor's position as a whole.
                        actor.position[1] += newY - y;

                        // damp and reverse horizontal speed
                        actor.velocity[0] = -BitHelper.mul(dampingX, actor.velocity[0]);

                        // damp vertical speed
                        actor.velocity[1] = BitHelper.mul(dampingY, actor.velocity[1]);

                        // A top hit also stops vertical motion after the damping.
                        if (side == 3) {
                            actor.stopVertical();
                        }

                        // signal tile collision
                        actor.onTileContact(tileX, tileY, tile);
                    }
                    // moved mirrors resolve, so a probe that was ignored lets the loop go on to
                    // the next point.
                    moved = resolve;
                }

                if (moved) {
                    // only a top hit lets the remaining points be checked again
                    if (side != 3) {
                        return;
                    }
                    // Later probes must use the pushed position, so the points are rebuilt before
                    // the loop goes on.
                    computeProbePoints(actor);
                }
            }
        }
    }

    // compute probe points: top center, top left, top right, middle left, middle right
    private static void computeProbePoints(ChaseActor actor) {
        // compute x1 y1 p1
        probePoints[0] = actor.getCenterX();
        // Coordinates come from the actor's getters in the same units as position. Sides are 3 for
        // the top centre, 1 for left and 2 for right, which is what the tile cases test.
        probePoints[1] = actor.getTop();
        probePoints[2] = 3;

        // compute x2 y2 p2
        probePoints[3] = actor.getLeft();
        probePoints[4] = actor.getTop();
        probePoints[5] = 0x1;

        // compute x3 y3 p3
        probePoints[6] = actor.getRight();
        probePoints[7] = actor.getTop();
        probePoints[8] = 2;

        // compute x4 y4 p4
        probePoints[9] = actor.getLeft();
        probePoints[10] = actor.getCenterY();
        probePoints[11] = 1;

        // compute x5 y5 p5
        probePoints[12] = actor.getRight();
        probePoints[13] = actor.getCenterY();
        probePoints[14] = 0x2;
    }

    /**
     * Returns the slot given to the sprite, or -1 for a null sprite or when no slot is left.
     */
    public static int addObject(Sprite sprite) {
        if (sprite == null) {
            return -1;
        }

        // try reuse a freed slot; else allocate new
        final int slot;
        // Freed slots are reused before new slots are taken, so slot numbers stay compact.
        if (freeSlotCount > 0) {
            slot = freeSlots[--freeSlotCount];
        } else if ((objectCount + 1) < objects.length) {
            slot = objectCount++;
        } else {
            return -1;
        }

        // The slot is stored and the sprite placed in the array before onStart, so getObject and
        // removeObject already work during onStart.
        sprite.setSlot(slot);
        objects[slot] = sprite;
        sprite.onStart();

        return slot;
    }

    // remove an active object by slot; pool it if has pool id
    private static void removeObjectAt(int slot) {
        // -1 is the slot value that means the sprite is not stored, and it is ignored.
        if (slot == -1) {
            return;
        }

        final Sprite sprite = objects[slot];
        objects[slot] = null;
        // The slot becomes free immediately, so an addObject call from onStop below can reuse it.
        freeSlots[freeSlotCount++] = slot;

        // poolId -1 means the sprite is discarded instead of pooled.
        if (sprite.poolId != -1) {
            final ObjectPool pool = pools[sprite.poolId];
            final int needed = pool.size + 1;
            final int capacity = pool.elements.length;
            if (needed > capacity) {
                // grow the pool storage
                int newCapacity;
                // Capacity doubles, or grows just enough when doubling is too small. For example,
                // a capacity of 0 becomes 1 and a capacity of 4 becomes 8.
                if ((newCapacity = capacity << 1) < needed) {
                    newCapacity = needed;
                }
                final Object[] grown = new Object[newCapacity];
                System.arraycopy(pool.elements, 0, grown, 0, Math.min(pool.elements.length, newCapacity));
                for (int i = 0; i < pool.size; i++) {
                    // The old array is cleared after copying, so only the grown array holds the
                    // pooled sprites.
                    pool.elements[i] = null;
                }
                pool.elements = grown;
            }
            pool.elements[pool.size++] = sprite;
        }

        // onStop runs after the sprite has been unlinked and pooled.
        sprite.onStop();
    }

    /**
     * Relies on the slot stored by addObject. A sprite that was never added must report -1.
     */
    public static void removeObject(Sprite sprite) {
        // use slot to remove object quickly
        removeObjectAt(sprite.getSlot());
    }

    /**
     * Pops the most recently pooled sprite and clears its entry. The sprite is not in objects
     * again until it is passed to addObject.
     */
    public static Sprite takeFromPool(int poolId) {
        // return null if the pool is empty
        if (pools[poolId].size == 0) {
            return null;
        }
        // pop from the top of the pool
        final ObjectPool pool = pools[poolId];
        pool.size--;
        final Object item = pool.elements[pool.size];
        pool.elements[pool.size] = null;
        return (Sprite) item;
    }

    /**
     * Returns null for a slot that is free or was never used.
     */
    public static Sprite getObject(int slot) {
        return objects[slot];
    }

    public static ChaseActor getActiveUnit() {
        return activeUnit;
    }

    /**
     * Changing the active unit also retargets to it. Use setTargetUnit afterwards to aim at a
     * different unit.
     */
    public static void setActiveUnit(ChaseActor unit) {
        activeUnit = unit;
        setTargetUnit(unit);
    }

    public static void setTargetUnit(ChaseActor unit) {
        targetUnit = unit;
    }

    public static ChaseActor getTargetUnit() {
        return targetUnit;
    }
}
