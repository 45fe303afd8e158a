/**
 * Holds tables of variable-length int entries and tracks which table and entry are current. select
 * switches the current table, records the previous one, picks the first entry matching a flag mask
 * and sets the softkey labels from the table's text entries. findRecord walks entries by their
 * length byte to turn an entry number into an array offset, which getRecordOffset and removeRecord
 * rely on.
 */
public abstract class ChunkTable
extends TableBase {
    public int[] records;
    public int tableId;
    public int selectedEntry;

    // Entries start at index 3; the low byte of an entry's first word is its length.
    public final void select(int index, int flagMask) {
        this.records = this.tables[index];
        if (this.tableId != index) {
            // On a switch, word 1 of the newly selected table records the table and entry that
            // were current, packed as tableId << 16 | selectedEntry. Reselecting the same table
            // leaves word 1 alone.
            this.records[1] = this.tableId << 16 | this.selectedEntry;
        }
        int primaryTextId = -1;
        int secondaryTextId = -1;
        this.tableId = index;
        this.selectedEntry = -1;
        int entry = 0;
        for (int i = 3; i < this.records.length; i += this.records[i] & 255) {
            // Entries whose top byte is zero carry a text id in word 1. Word 2 of 0 marks the
            // primary label and any other value marks the secondary one.
            if ((this.records[i] & 0xFF000000) == 0) {
                if (this.records[i + 2] == 0) {
                    primaryTextId = this.records[i + 1];
                } else {
                    secondaryTextId = this.records[i + 1];
                }
            } else if ((this.records[i] & flagMask) != 0 && this.selectedEntry == -1) {
                // Only the first entry with a bit of flagMask is chosen. The counter also counts
                // text entries, so with a text entry at offset 3 and a flagged entry after it, the
                // selection is 1.
                this.selectedEntry = entry;
            }
            ++entry;
        }
        if (this.selectedEntry == -1) {
            // With no flagged entry, the selection falls back to entry 0.
            this.selectedEntry = 0;
        }
        // A table without a text entry of a kind passes null for that label.
        ConfigStore.setSoftkeyLabels(primaryTextId != -1 ? TextRenderer.getString(primaryTextId) : null, secondaryTextId != -1 ? TextRenderer.getString(secondaryTextId) : null);
    }

    private int findRecord(int table, int entry) {
        int count = 0;
        int offset = 3;
        // Walks by length bytes up to the array end, not the header count, so an entry number past
        // the last entry returns -1.
        while (offset < this.tables[table].length) {
            if (count++ == entry) {
                return offset;
            }
            offset += this.tables[table][offset] & 255;
        }
        return -1;
    }

    public final int getRecordOffset(int entry) {
        return this.findRecord(this.tableId, entry);
    }

    /**
     * Returns the offset of the first text entry whose word 2 is 1 when secondary is set, or 0
     * otherwise. Returns -1 if there is none.
     */
    public final int findFlagged(boolean secondary) {
        int found = -1;
        for (int i = 3; i < this.records.length; i += this.records[i] & 255) {
            if ((this.records[i] & 0xFF000000) != 0 || this.records[i + 2] != (secondary ? 1 : 0)) continue;
            found = i;
            break;
        }
        return found;
    }

    /**
     * The header's three words are copied, then word 0, the record count, is decremented. An
     * out-of-range entry makes findRecord return -1 and the size lookup throws.
     */
    public final void removeRecord(int table, int entry) {
        int[] oldRecords = this.tables[table];
        int removedOffset = this.findRecord(table, entry);
        // The new array is shorter by the removed entry's length byte.
        this.tables[table] = new int[oldRecords.length - (oldRecords[removedOffset] & 0xFF)];
        System.arraycopy(oldRecords, 0, this.tables[table], 0, 3);
        this.tables[table][0]--;
        int src = 3;
        int dst = 3;
        int k = 0;
        while (k < oldRecords[0]) {
            int length = oldRecords[src] & 0xFF;
            // Entries are copied in order except the removed one, whose words are skipped by
            // advancing only src.
            if (k != entry) {
                for (int i = 0; i < length; ++i) {
                    this.tables[table][dst++] = oldRecords[src++];
                }
            } else {
                src += length;
            }
            ++k;
        }
    }
}
