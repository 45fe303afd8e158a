/**
 * Decodes a record from readRecord into big-endian short or int arrays. A missing record gives
 * null, and trailing bytes that do not fill a whole value are dropped, so a 7-byte record yields 3
 * shorts or 1 int.
 */
public abstract class ResourceReader
extends ResourceLoader {
    public final short[] readShortArray(int index) {
        byte[] data = null;
        short[] values = null;
        if ((data = this.readRecord(index)) != null) {
            values = new short[data.length >> 1];
            for (int i = 0; i < values.length; ++i) {
                values[i] = ResourceReader.readShort(data, i << 1);
            }
        }
        return values;
    }

    public final int[] readIntArray(int index) {
        byte[] data = null;
        int[] values = null;
        if ((data = this.readRecord(index)) != null) {
            values = new int[data.length >> 2];
            for (int i = 0; i < values.length; ++i) {
                values[i] = ResourceReader.readInt(data, i << 2);
            }
        }
        return values;
    }
}
