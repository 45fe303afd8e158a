/*
 * Keeps, per index, a queue of Scenario objects with a cursor that starts at -1, before the first
 * one. advance moves the cursor and, while it is still inside the queue, advances that scenario's
 * script and sends it event 16. getCurrent does no range check, so callers test isValid first.
 * unitCounts holds live unit totals by kind.
 */
import java.util.Vector;

public final class SequenceManager {
    static SequenceManager instance;
    Vector[] queues;
    int[] positions;
    int[] unitCounts;

    public SequenceManager(int count) {
        this.queues = new Vector[count];
        this.positions = new int[count];
        for (int i = 0; i < count; ++i) {
            this.queues[i] = new Vector();
            this.positions[i] = -1;
        }
        // unitCounts has a fixed 20 kinds regardless of count.
        this.unitCounts = new int[20];
    }

    public final boolean isValid(int index) {
        int position = this.positions[index];
        if (position >= 0 && position < this.queues[index].size()) {
            return true;
        }
        return false;
    }

    final void advance(int index) {
        ++this.positions[index];
        // Past the end of the queue the cursor still moves, but no scenario is notified.
        if (this.positions[index] < this.queues[index].size()) {
            Scenario scenario = this.getCurrent(index);
            scenario.advanceScript();
            scenario.onEvent(16, -1, -1);
        }
    }

    public final Scenario getCurrent(int index) {
        int position = this.positions[index];
        return (Scenario)this.queues[index].elementAt(position);
    }

    /**
     * Live units of a kind; kind -1 (a scenario without slots) counts 0.
     */
    public final int getUnitCount(int kind) {
        if (kind == -1) {
            return 0;
        }
        return this.unitCounts[kind];
    }
}
