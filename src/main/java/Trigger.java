/**
 * Hidden sensor sprite on layer 20 whose bounds and margin are a width-by-height box at its
 * origin. The first collision with a kind-2 sprite queues its stored event and argument with -1,
 * then marks the sensor finished.
 */
public final class Trigger extends Sprite {
    private int eventType;
    private int eventArg;

    public Trigger() {
        super(8);
    }

    public final void init(int kind, int x, int y, int width, int height, int eventType, int eventArg) {
        // Collision with kind 2 queues event eventType with argument eventArg, then the trigger
        // removes itself.
        super.reset(kind, x, y, 20);
        this.eventType = eventType;
        this.eventArg = eventArg;
        setMargin(0, 0, width, height);
        setBounds(0, 0, width, height);
        hidden = true;
    }

    public final void onCollision(Sprite other) {
        super.onCollision(other);

        if (other.getKind() == 2) {
            CollisionTables.queueEvent(eventType, eventArg, -1);
            finished = true;
        }
    }
}
