/*
 * Loads binary game data from JAR resources. Packs named "pk" plus an id are read in slices
 * described by groupTable and kept in cache. readRecord then copies a record out of its cached
 * group, or, for a record not in a group, reads a standalone resource named "ur" plus the record
 * index. Multi-byte table values are big-endian, read and written by the static helpers. A grouped
 * record is only available between loadPack and unloadPack for its group.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class ResourceLoader
extends RecordStoreCache {
    // index tables hold 9 bytes per entry: pack id, offset, length
    public static byte[] entryTable;
    public static byte[] groupTable;
    /**
     * One slot per group, filled by loadPack and cleared by unloadPack or by a failed or short
     * load.
     */
    public static byte[][] cache;
    public static byte[] stringFileNames;
    public int[][] tables;
    public static int[] keyPairs;
    private static Class ownerClass;

    public static short readShort(byte[] data, int offset) {
        return (short)((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
    }

    /**
     * Big-endian, so bytes 12 34 56 78 give 0x12345678.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    /**
     * Returns the offset just past the four bytes written, so calls can be chained.
     */
    public static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte)(value >> 24);
        data[offset++] = (byte)(value >> 16);
        data[offset++] = (byte)(value >> 8);
        data[offset++] = (byte)value;
        return offset;
    }

    private DataInputStream openStream(String name) {
        // The class of the first caller is kept and used for every later lookup. The leading slash
        // makes the name absolute from the JAR root.
        if (ownerClass == null) {
            ownerClass = this.getClass();
        }
        return new DataInputStream(ownerClass.getResourceAsStream("/" + name));
    }

    public final byte[] readResource(String name, int length) {
        DataInputStream stream = null;
        byte[] data = null;
        if ((stream = this.openStream(name)) != null) {
            try {
                int read;
                // A length of -1 means the size is unknown, so the stream is read to its end in 1
                // KB chunks. Otherwise exactly length bytes are read.
                if (length == -1) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    while ((read = stream.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                    data = output.toByteArray();
                    output.close();
                } else {
                    data = new byte[length];
                    stream.readFully(data);
                }
                stream.close();
            }
            catch (Exception e) {
                // Read errors are swallowed after the stream is closed.
                try {
                    stream.close();
                }
                catch (Exception e2) {
                }
            }
        }
        return data;
    }

    public final void loadPack(int index) {
        byte packId;
        // A group that is already loaded is not read again.
        if (cache[index] != null) {
            return;
        }
        // Group index 2 uses bytes 18 to 26: the pack id at 18, the skip offset from 19 and the
        // length from 23.
        if ((packId = groupTable[index * 9]) != -1) {
            String name = "pk" + packId;
            int skip = ResourceLoader.readInt(groupTable, index * 9 + 1);
            int length = ResourceLoader.readInt(groupTable, index * 9 + 5);
            DataInputStream stream = null;
            if ((stream = this.openStream(name)) != null) {
                try {
                    int offset = 0;
                    stream.skip(skip);
                    cache[index] = new byte[length];
                    int bytesRead = 0;
                    // read may return fewer bytes than asked for, so reading loops until length is
                    // filled or the stream ends.
                    while ((bytesRead = stream.read(cache[index], offset, length - offset)) > 0) {
                        offset += bytesRead;
                    }
                    // A pack that ends early is not kept as loaded.
                    if (offset < length) {
                        cache[index] = null;
                    }
                    stream.close();
                }
                catch (IOException e) {
                    cache[index] = null;
                    try {
                        stream.close();
                    }
                    catch (IOException e2) {
                    }
                }
            }
        }
        // Collection runs after each load attempt, even for a group with no pack.
        System.gc();
    }

    public static void unloadPack(int index) {
        if (cache[index] != null) {
            cache[index] = null;
            System.gc();
        }
    }

    public final byte[] readRecord(int index) {
        byte[] data = null;
        // entryTable byte 0 is signed, so -1 marks a record stored as its own resource rather than
        // inside a group.
        int groupIndex = entryTable[index * 9];
        int length = ResourceLoader.readInt(entryTable, index * 9 + 5);
        if (groupIndex != -1) {
            int start = ResourceLoader.readInt(entryTable, index * 9 + 1);
            // Returns null if the record's group has not been loaded yet.
            if (cache[groupIndex] != null) {
                data = new byte[length];
                System.arraycopy(cache[groupIndex], start, data, 0, length);
            }
        } else {
            String name = "ur" + index;
            data = this.readResource(name, length);
        }
        return data;
    }
}
