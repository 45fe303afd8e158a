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
    public final void pause() {
        super.pause();
        this.frozen = false;
        this.handled = false;
        CollisionTables.queueEvent(1, this.getSlot(), -1);
    }

    public final int dispatch(int[] record, int index, int[] extra) {
        // Once a spawn has succeeded, further records are refused until pause clears the flag.
        if (this.handled) {
            return -1;
        }
        Sprite spawned = null;
        int type;
        switch (type = record[0]) {
            case 3: 
            case 4: 
            case 9: {
                // Type 4 falls through without spawning, so addObject receives null.
                if (type != 4) {
                    // values of the spawn record, named by their position
                    int field1 = record[1];
                    int field3 = record[3];
                    int field4 = record[4];
                    int field5 = record[5];
                    boolean flag7 = record[7] == 1;
                    boolean flag8 = record[8] == 1;
                    int field9 = record[9];
                    int field10 = record[10];
                    int field11 = record[11];
                    int field12 = record[12];
                    int field13 = record[13];
                    int field14 = record[14];
                    int field15 = record[15];
                    int field16 = record[16];
                    int field17 = record[17];
                    int field18 = record[18];
                    int field19 = record[19];
                    int field20 = record[20];
                    int field21 = record[21];
                    int field22 = record[22];
                    // Type 3 uses pool 0; type 9 uses pool 1. A new actor is built only when the
                    // pool is empty.
                    int poolIndex = type == 3 ? 0 : 1;
                    ChaseActor chaseActor;
                    if ((chaseActor = (ChaseActor)SpriteManager.takeFromPool(poolIndex)) == null) {
                        chaseActor = new ChaseActor(poolIndex);
                    }
                    int centerX = this.getCenterX();
                    int centerY = this.getCenterY();
                    // Flag 7 is forced off for these two sound and field1 pairings.
                    if (GameScreen.currentStage == 1 && field1 == 60) {
                        flag7 = false;
                    } else if (GameScreen.currentStage == 9 && field1 == 61) {
                        flag7 = false;
                    }
                    int speed = 50;
                    // Field 19 of value 2 doubles the speed from 50 to 100.
                    if (field19 == 2) {
                        speed = 100;
                    }
                    chaseActor.configure(type, centerX, centerY, speed, field1, field3, field4, field5, flag7, flag8, field9, field10, field11, field12, field13, field14, field15, field16, field17, field18, field22, index, extra, field19, field20, field21);
                    spawned = chaseActor;
                }
                break;
            }
            default: {
                break;
            }
        }
        int slot = SpriteManager.addObject(spawned);
        if (spawned != null) {
            // The spawned actor is paused even when addObject returns -1.
            spawned.pause();
        }
        // Only a valid slot marks this menu handled and frozen.
        if (slot != -1) {
            this.handled = true;
            this.frozen = true;
        }
        return slot;
    }
}
