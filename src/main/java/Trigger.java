public final class Trigger extends Sprite {
    private int sourceId;
    private int groupId;

    public Trigger() {
        super(8);
    }

    public final void init(int x, int y, int aux1, int aux2, int aux3, int sourceId, int groupId) {
        // Collision with kind 2 queues event sourceId with argument groupId, then the trigger removes itself.
        super.reset(x, y, aux1, 20);
        this.sourceId = sourceId;
        this.groupId = groupId;
        setMargin(0, 0, aux2, aux3);
        setBounds(0, 0, aux2, aux3);
        hidden = true;
    }

    public final void onCollision(Sprite other) {
        super.onCollision(other);

        if (other.getKind() == 2) {
            CollisionTables.queueEvent(sourceId, groupId, -1);
            finished = true;
        }
    }
}
