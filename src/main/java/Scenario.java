// Runs a level script: plays its waves in order, keeps a set of spawn slots
// filled and fires trigger commands on game events.
public final class Scenario {
    private int[] script; // [flags, waveCount, loopBack, waves..., slotCount, slot entries..., commands...]
    boolean done;         // set once the script has nothing more to play
    SequenceManager owner; // counts live units by type
    int[] slots;          // spawned unit IDs (-1 = free, -2 = used up)
    private int[] carriedHealth; // health carried over to the next spawn in each slot
    int freeSlots;        // spawns still available
    int slotType;         // unit type counted for spawn limits and looping
    private int waveIndex; // index of the next wave
    int totalLength;      // sum of the lengths of all wave segments, in rows
    int lengthPassed;     // length of the wave segments already passed
    boolean timed;        // set when a timer command has started
    long startTime;       // time the timer started
    int timeoutMs;        // timer length in milliseconds

    // ========== Math/bit helpers ==========

    public Scenario() {
    }

    public static int clamp(int val, int lo, int hi) {
        if (val < lo) {
            return lo;
        }
        return val > hi ? hi : val;
    }

    public static int wrapIndex(int val, int length) {
        int r = val % length;
        return r >= 0 ? r : r + length;
    }

    public static int mod9(int value) {
        return (value %= 9) >= 0 ? value : value + 9;
    }

    public static int floorDiv9(int value) {
        // Rounds toward negative infinity. Example: -1 gives 0 + (-1) = -1, and 17 gives 1.
        return value / 9 + ((value %= 9) < 0 ? -1 : 0);
    }

    public static int ceilDiv(int value, int divisor) {
        // Rounds up only for positive remainders. Example: 7/2 gives 4, and -7/2 gives -3.
        return value / divisor + (value % divisor > 0 ? 1 : 0);
    }

    public static int packPair(int high, int low) {
        // The low half is masked, so a negative low value does not corrupt the high half. The high
        // half loses any bits above 16.
        return high << 16 | low & 0xFFFF;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
    }

    // ========== Array helpers ==========

    public static void clearSlots(int[] array) {
        int i = array.length;
        while (--i >= 0) {
            array[i] = -1;
        }
    }

    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != value) {
                continue;
            }
            return i;
        }
        return -1;
    }

    public static int peekLast(int[] array) {
        // The last element is treated as a 1-based index into the array.
        return array[array[array.length - 1] - 1];
    }

    public static int[][] readRange(MidletHolder resources, int startId, int count) {
        int[][] data = new int[count][];
        for (int i = startId; i < count + startId; ++i) {
            data[i - startId] = resources.readIntArray(i);
        }
        return data;
    }

    // ========== Script ==========

    // Sets up the spawn slots and the total wave duration from the script.
    public Scenario(int[] cmds) {
        int k;
        noSlots: {
            this.script = cmds;
            // The slot count sits right after the flag, wave count, loop-back and wave entries.
            k = 3 + this.script[1];
            this.freeSlots = this.script[k];
            this.slots = new int[this.freeSlots];
            this.carriedHealth = new int[this.freeSlots];
            Scenario.clearSlots(this.slots);
            if (this.freeSlots != 0) break noSlots;
            this.slotType = -1;
            this.computeTotalLength();
            return;
        }
        int firstUnitId = this.script[k + 1];
        // Uses the first slot's type for the spawn limit.
        this.slotType = CollisionTables.unitStats[firstUnitId][0];
        this.computeTotalLength();
    }

    // Handles a game event: runs the matching trigger commands, then updates the spawn slots.
    //
    // Script layout:
    //   [flags, waveCount, loopBack, waves(waveCount), slotCount,
    //    slot entries(slotCount * 3: unit id, control mode, scale row),
    //    commands(4 each: event, param, action, actionParam)]
    public final void onEvent(int eventType, int eventData, int result) {
        // Trigger commands run before the slot changes, so events 5, 10, 13 and 14 still see the
        // unit in its slot.
        int slotStart = 3 + this.script[1] + 1; // first spawn slot entry
        int slotCount = this.script[slotStart - 1];
        // Trigger commands follow the slot entries up to the end of the script
        for (int i = slotStart + slotCount * 3; i < this.script.length; i += 4) {
            if (this.script[i] != eventType) continue;

            // Some events only match the unit in the command's slot
            boolean match = true;
            switch (eventType) {
                case 5:  match = this.slots[this.script[i + 1]] == eventData; break;
                case 10:
                case 13:
                // These events carry the unit ID in the high 16 bits of eventData.
                case 14: match = this.slots[this.script[i + 1]] == eventData >> 16; break;
            }

            if (match) {
                int action = this.script[i + 2];
                int actionParam = this.script[i + 3];
                switch (action) {
                    case 0: CollisionTables.queueEvent(4, -1, -1); break;
                    case 1: CollisionTables.queueEvent(11, -1, -1); break;
                    case 2: Camera.world.syncScroll(); break;
                    case 3: SpriteManager.setTargetUnit(
                        (ChaseActor) SpriteManager.getObject(this.slots[actionParam])); break;
                    case 4:
                        this.timeoutMs = actionParam * 1000;         // timer length in seconds
                        this.startTime = GameScreen.getElapsedTime();
                        this.timed = true;
                        CollisionTables.setTimeLeft(this.timeoutMs);
                        break;
                }
            }
        }

        switch (eventType) {
            case 15: this.advanceScript(); break;
        }

        // Update the spawn slots
        switch (eventType) {
            case 1: { // try to spawn a unit from a slot
                if (this.freeSlots <= 0) break;
                boolean isEnemy = this.slotType == 3;
                int maxUnits = Camera.world.segmentUnitCap(isEnemy ? 0 : 1);
                if (this.owner.getUnitCount(this.slotType) < maxUnits) {
                    ItemMenu spawner = (ItemMenu) SpriteManager.getObject(eventData);
                    int slotIndex;
                    if ((this.script[0] & 4) != 0) {
                        // Random pick among the slots of the wanted control mode
                        boolean wantsWaitMode = spawner.slot2 == 1;
                        int count = 0;
                        for (int i = 0; i < this.slots.length; ++i) {
                            boolean waitSlot = this.script[slotStart + i * 3 + 1] == MovementController.CONTROL_WAIT_ENEMY_ARRIVES;
                            // Slots with control mode 9 serve spawners whose slot2 is 1, and all
                            // other slots serve the rest. Random mode picks among the free ones.
                            if (this.slots[i] == -1 && (wantsWaitMode && waitSlot || !wantsWaitMode && !waitSlot)) ++count;
                        }
                        slotIndex = -1;
                        if (count != 0) {
                            int target = BitHelper.random(count);
                            for (int i = 0; i < this.slots.length; ++i) {
                                boolean waitSlot = this.script[slotStart + i * 3 + 1] == MovementController.CONTROL_WAIT_ENEMY_ARRIVES;
                                if (this.slots[i] != -1 || (!wantsWaitMode || !waitSlot) && (wantsWaitMode || waitSlot)) continue;
                                if (target-- <= 0) { slotIndex = i; break; }
                            }
                        }
                    } else {
                        // First free slot of the wanted control mode
                        boolean wantsWaitMode = spawner.slot2 == 1;
                        slotIndex = -1;
                        for (int i = 0; i < this.slots.length; ++i) {
                            if (this.slots[i] != -1) continue;
                            int slotMode = this.script[slotStart + i * 3 + 1];
                            if (wantsWaitMode && slotMode != MovementController.CONTROL_WAIT_ENEMY_ARRIVES || !wantsWaitMode && slotMode == MovementController.CONTROL_WAIT_ENEMY_ARRIVES) continue;
                            slotIndex = i;
                            break;
                        }
                    }

                    if (slotIndex != -1) {
                        int statsRow = this.script[slotStart + slotIndex * 3];
                        int controlMode = this.script[slotStart + slotIndex * 3 + 1];
                        int scaleRow = this.script[slotStart + slotIndex * 3 + 2];
                        int[] scales = CollisionTables.scaleTable[scaleRow];
                        int unitId = spawner.dispatch(CollisionTables.unitStats[statsRow], controlMode, scales);
                        // A failed dispatch stores -1, which leaves the slot free.
                        this.slots[slotIndex] = unitId;
                        if (unitId != -1) {
                            ChaseActor unit = (ChaseActor) SpriteManager.getObject(unitId);
                            if ((this.script[0] & 256) != 0) {
                                int health = this.carriedHealth[slotIndex];
                                // A carried health of 0 means nothing was kept, so the unit keeps
                                // its default health.
                                if (health != 0) {
                                    unit.setHealth(health);
                                }
                            }
                            unit.checkTrigger();
                            --this.freeSlots;
                            // The unit's slot is packed in the high half and its kind in the low
                            // half.
                            CollisionTables.fireEvent(14, Scenario.packPair(unit.getSlot(), unit.getKind()));
                        }
                    }
                }
                break;
            }
            case 5: {
                int idx = Scenario.indexOf(this.slots, eventData);
                if (idx != -1) {
                    // flag bit 3: the slot can be used again
                    if ((this.script[0] & 8) != 0) {
                        // A free slot (-1) can spawn again, while -2 marks it used up for good.
                        // Every path that frees a slot also restores freeSlots.
                        this.slots[idx] = -1;
                        ++this.freeSlots;
                    } else {
                        this.slots[idx] = -2;
                    }
                    this.carriedHealth[idx] = 0;
                }
                break;
            }
            case 13: {
                int idx = Scenario.indexOf(this.slots, eventData >> 16);
                if (idx != -1) {
                    // flag bit 7 clear and result 2: the slot is used up
                    boolean blocked = (this.script[0] & 128) == 0 && ((short) result) == 2;
                    if (blocked) {
                        this.slots[idx] = -2;
                    } else {
                        this.slots[idx] = -1;
                        ++this.freeSlots;
                    }
                    this.carriedHealth[idx] = 0;
                }
                break;
            }
            case 10: {
                int idx = Scenario.indexOf(this.slots, eventData >> 16);
                if (idx != -1) {
                    boolean evict = (this.script[0] & 64) != 0;
                    // Only the low 16 bits of result carry the outcome.
                    boolean isKill = (short) result == 2;
                    if (evict || !isKill) {
                        this.slots[idx] = -1;
                        ++this.freeSlots;
                    } else {
                        this.slots[idx] = -2;
                    }
                    this.carriedHealth[idx] = 0;
                }
                break;
            }
            case 6: {
                int idx = Scenario.indexOf(this.slots, eventData);
                if (idx != -1) {
                    // flag bit 4: free the slot and keep the unit's health for the next spawn
                    if ((this.script[0] & 16) != 0) {
                        this.slots[idx] = -1;
                        ++this.freeSlots;
                        ChaseActor unit = (ChaseActor) SpriteManager.getObject(eventData);
                        this.carriedHealth[idx] = unit.getHealth();
                    } else {
                        this.slots[idx] = -2;
                        this.carriedHealth[idx] = 0;
                    }
                }
                break;
            }
            case 8: {
                // flag bit 5: free the slot and keep the unit's health for the next spawn
                int idx = Scenario.indexOf(this.slots, eventData);
                if (idx != -1) {
                    if ((this.script[0] & 32) != 0) {
                        this.slots[idx] = -1;
                        ++this.freeSlots;
                        ChaseActor unit = (ChaseActor) SpriteManager.getObject(eventData);
                        this.carriedHealth[idx] = unit.getHealth();
                    } else {
                        this.slots[idx] = -2;
                        this.carriedHealth[idx] = 0;
                    }
                }
                break;
            }
        }
    }

    // ========== Internal ==========

    private void computeTotalLength() {
        int waveCount = this.script[1];
        int segmentsStart = 3;
        int sum = 0;
        for (int i = 0; i < waveCount; ++i) {
            int segment = this.script[i + segmentsStart];
            sum += Camera.world.segmentLengthAt(segment);
        }
        this.totalLength = sum;
        this.lengthPassed = 0;
    }

    // Starts the next wave, or loops back while units or spawns remain;
    // otherwise marks the script done.
    //   flag bit 0 = waves enabled
    //   flag bit 1 = loop mode
    final void advanceScript() {
        // Wave playback needs flag bit 0 and at least one wave.
        boolean canAdvance = (this.script[0] & 1) != 0 && this.script[1] != 0;
        if (!canAdvance) {
            return;
        }
        boolean moreWaves = this.waveIndex < this.script[1];
        if (moreWaves) {
            int waveSegment = this.script[3 + this.waveIndex];
            // Adds the duration of the wave that was playing, but not on the first wave.
            if (Camera.world.segmentCount() > 0 && this.waveIndex != 0) {
                this.lengthPassed += Camera.world.segmentLengthAt(Camera.world.currentSegment());
            }
            Camera.world.selectSegment(waveSegment);
            ++this.waveIndex;
            return;
        } else if ((this.script[0] & 2) != 0 && (this.owner.getUnitCount(this.slotType) > 0 || this.freeSlots > 0)) {
            // Example: with 4 waves and loopBack 2, the script repeats waves 2 and 3. A loopBack
            // larger than the wave count makes the index negative.
            this.waveIndex -= this.script[2]; // jump back N entries
            int waveSegment = this.script[3 + this.waveIndex];
            if (Camera.world.segmentCount() > 0 && this.waveIndex != 0) {
                this.lengthPassed += Camera.world.segmentLengthAt(Camera.world.currentSegment());
            }
            Camera.world.selectSegment(waveSegment);
            ++this.waveIndex;
            return;
        } else {
            this.done = true;
        }
    }
}
