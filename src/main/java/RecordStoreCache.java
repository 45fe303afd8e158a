/*
 * Saves and loads byte arrays in MIDP record stores, each named storePrefix plus the slot number
 * plus one. saveRecord puts the data in the records cache and then writeStore writes that cache
 * entry out. loadRecord reads the store directly and never uses the cache. writeStore adds the new
 * records before deleting the older ones, and if the save fails it deletes what it added.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class RecordStoreCache
extends BitHelper {
    private String storePrefix = "BRRS";
    /**
     * Indexed by store number, which is slot + 1, so the five entries allow slots 0 to 3.
     */
    private byte[][][] records = new byte[5][][];

    public final boolean saveRecord(byte[] data, int slot) {
        // Replaces the store's cached content with exactly one record.
        this.records[slot + 1] = new byte[][]{data};
        return this.writeStore(slot + 1);
    }

    public final byte[] loadRecord(int slot) {
        byte[][] recordList;
        // readStore gives null if the store is missing or reading fails. Only the first enumerated
        // record is used, which matches the single record saveRecord writes.
        if ((recordList = this.readStore(slot + 1)) == null || recordList.length == 0) {
            return null;
        }
        return recordList[0];
    }

    private boolean writeStore(int storeIndex) {
        int recIdx;
        boolean success = false;
        String storeName = new StringBuffer().append(this.storePrefix).append(storeIndex).toString();
        if (this.records[storeIndex] != null) {
            // The old records stay until the new ones are added, so a failed save keeps them.
            RecordStore rs = null;
            recIdx = 0;
            // Lowest ID added by this save. If it is still MAX_VALUE, nothing was added and there
            // is nothing to roll back.
            int firstRecordId = Integer.MAX_VALUE;
            try {
                RecordEnumeration en;
                int oldMaxId;
                if ((rs = RecordStore.openRecordStore(storeName, true)) != null) {
                    // Highest ID present before the save. MIDP record IDs grow with each add, so
                    // every ID above this one belongs to the new records.
                    oldMaxId = -1;
                    if (rs.getNumRecords() > 0 && (en = rs.enumerateRecords(null, null, false)) != null) {
                        while (en.hasNextElement()) {
                            int recordId;
                            if ((recordId = en.nextRecordId()) <= oldMaxId) continue;
                            oldMaxId = recordId;
                        }
                        en.destroy();
                    }
                    while (recIdx < this.records[storeIndex].length) {
                        int newId;
                        // Null entries in the cache are skipped and take no record ID.
                        if (this.records[storeIndex][recIdx] != null && (newId = rs.addRecord(this.records[storeIndex][recIdx], 0, this.records[storeIndex][recIdx].length)) < firstRecordId) {
                            firstRecordId = newId;
                        }
                        ++recIdx;
                    }
                    // Remove the records that were there before this save
                    if (oldMaxId != -1 && (en = rs.enumerateRecords(null, null, false)) != null) {
                        while (en.hasNextElement()) {
                            int recordId;
                            if ((recordId = en.nextRecordId()) > oldMaxId) continue;
                            rs.deleteRecord(recordId);
                        }
                    }
                    success = true;
                }
            } catch (Exception e) {
                new StringBuffer().append("ERROR: Problem saving out data ").append(storeIndex).append(" (index ").append(recIdx).append(", length ").append(recIdx < this.records[storeIndex].length ? this.records[storeIndex][recIdx].length : 0).append(") to recordstore").toString();
            }
            // On failure, roll back the records added by this save
            try {
                RecordEnumeration en;
                // Rollback deletes every record whose ID is at or above the first ID added, so the
                // older records survive a failed save.
                if (!success && firstRecordId != Integer.MAX_VALUE && (en = rs.enumerateRecords(null, null, false)) != null) {
                    while (en.hasNextElement()) {
                        int recordId;
                        if ((recordId = en.nextRecordId()) < firstRecordId) continue;
                        rs.deleteRecord(recordId);
                    }
                }
            } catch (Exception e) {
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    private byte[][] readStore(int storeIndex) {
        byte[][] result = null;
        String storeName = new StringBuffer().append(this.storePrefix).append(storeIndex).toString();
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore(storeName, false)) != null) {
                int idx = 0;
                RecordEnumeration en = rs.enumerateRecords(null, null, false);
                // The array is sized from the enumeration count and filled in enumeration order.
                result = new byte[en.numRecords()][];
                while (en.hasNextElement()) {
                    result[idx++] = en.nextRecord();
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
        return result;
    }
}
