/*
 * Keeps an append-only int list in which removal leaves holes and compaction closes them later,
 * together with counters for the slots, the live ids and the edits made since the last clear.
 */
package app.world;

import java.util.Arrays;

/**
 * Item ids in the order they were added. remove() leaves -1 in the id's slot, so a walk over the
 * slots keeps its place; compact() closes the holes once nothing walks the list. count is the
 * number of slots, holes included; liveCount counts the ids alone.
 */
public final class IdList
{
    public int[] ids = new int[8];
    public int count;
    public int liveCount;
    /**
     * Nonzero once an id was added or removed since the last clear().
     */
    public int changes;

    public void add(final int id) {
        if (this.count == this.ids.length) {
            this.ids = Arrays.copyOf(this.ids, this.count * 2);
        }
        this.ids[this.count] = id;
        // count grows by one slot and liveCount by one id, so the two stay apart only by the
        // number of holes.
        this.setCount(this.count + 1);
        this.liveCount++;
        this.changes++;
    }

    public void remove(final int id) {
        for (int i = 0; i < this.count; i++) {
            // Only the first match becomes a hole; further copies of the same id stay. An id that
            // is not present changes nothing.
            if (this.ids[i] == id) {
                this.ids[i] = -1;
                this.liveCount--;
                this.changes++;
                return;
            }
        }
    }

    /**
     * For example, [4, -1, 9] with count 3 becomes [4, 9] with count 2. liveCount does not change,
     * since holes were never counted in it.
     */
    public void compact() {
        int n = 0;
        for (int i = 0; i < this.count; i++) {
            if (this.ids[i] != -1) {
                this.ids[n++] = this.ids[i];
            }
        }
        this.setCount(n);
    }

    public void clear() {
        this.setCount(0);
        this.liveCount = 0;
        this.changes = 0;
    }

    private void setCount(final int n) {
        this.count = n;
    }
}
