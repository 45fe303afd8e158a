public final class ItemMenu
extends Sprite {
    private boolean handled;
    int slot2;

    public ItemMenu() {
        super(4);
    }

    public final void setup(int kind, int slot, int x, int y) {
        super.reset(kind, x, y, 20);
        this.slot2 = slot;
        this.handled = false;
        this.setMargin(-1, -1, 2, 2);
        this.setBounds(-1, -1, 2, 2);
    }

    @Override
    public final void onEnterView() {
        super.onEnterView();
        this.frozen = false;
        this.handled = false;
        CollisionTables.queueEvent(1, this.getSlot(), -1);
    }

    public final int dispatch(int[] record, int controlMode, int[] scales) {
        // Once a spawn has succeeded, further records are refused until onEnterView clears the flag.
        if (this.handled) {
            return -1;
        }
        Sprite spawned = null;
        int kind;
        switch (kind = record[0]) {
            case 3: 
            case 4: 
            case 9: {
                // Kind 4 falls through without spawning, so addObject receives null.
                if (kind != 4) {
                    // values of the spawn record, in the order configure takes most of them
                    int unitType = record[1];
                    int baseHealth = record[3];
                    int defaultActionA = record[4];
                    int defaultActionB = record[5];
                    boolean hasTrigger = record[7] == 1;
                    boolean showBar = record[8] == 1;
                    int killScore = record[9];
                    int runY = record[10];
                    int rangeMinY = record[11];
                    int rangeMaxY = record[12];
                    int jumpY = record[13];
                    int rangeX = record[14];
                    int accelUpY = record[15];
                    int accelDownY = record[16];
                    int accelUpX = record[17];
                    int accelDownX = record[18];
                    int unitGroup = record[19];
                    int hitScale = record[20];
                    int ramPower = record[21];
                    int mass = record[22];
                    // Kind 3 uses pool 0; kind 9 uses pool 1. A new actor is built only when the
                    // pool is empty.
                    int poolIndex = kind == 3 ? 0 : 1;
                    ChaseActor chaseActor;
                    if ((chaseActor = (ChaseActor)SpriteManager.takeFromPool(poolIndex)) == null) {
                        chaseActor = new ChaseActor(poolIndex);
                    }
                    int centerX = this.getCenterX();
                    int centerY = this.getCenterY();
                    // The trigger is forced off for these two stage and unit type pairings.
                    if (GameScreen.currentStage == 1 && unitType == 60) {
                        hasTrigger = false;
                    } else if (GameScreen.currentStage == 9 && unitType == 61) {
                        hasTrigger = false;
                    }
                    int layer = 50;
                    // Unit group 2 draws on layer 100 instead of 50.
                    if (unitGroup == 2) {
                        layer = 100;
                    }
                    chaseActor.configure(kind, centerX, centerY, layer, unitType, baseHealth, defaultActionA, defaultActionB, hasTrigger, showBar, killScore, runY, rangeMinY, rangeMaxY, jumpY, rangeX, accelUpY, accelDownY, accelUpX, accelDownX, mass, controlMode, scales, unitGroup, hitScale, ramPower);
                    spawned = chaseActor;
                }
                break;
            }
            default: {
                break;
            }
        }
        int spawnedSlot = SpriteManager.addObject(spawned);
        if (spawned != null) {
            // The spawned actor is marked in view even when addObject returns -1.
            spawned.onEnterView();
        }
        // Only a valid slot marks this menu handled and frozen.
        if (spawnedSlot != -1) {
            this.handled = true;
            this.frozen = true;
        }
        return spawnedSlot;
    }
}
