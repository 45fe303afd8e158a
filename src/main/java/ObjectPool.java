public final class ObjectPool {
    Object[] elements = new Object[10];
    int size = 0;

    public ObjectPool(byte tag) {
        this('\u0000');
    }

    private ObjectPool(char tag) {
        this();
    }

    private ObjectPool() {
    }
}
