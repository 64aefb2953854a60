/*
 * Keeps child ids together with the Item each id held when it was added. Comparing that Item by
 * identity with the Almanac's current one tells whether the child is still there, even after its
 * id was reused. lock and unlock count nested walks, and only the outermost unlock drops the slots
 * of gone items. clone gives an unlocked copy with its own arrays.
 */
package app.world;

import app.cupid.Almanac;

import java.util.Arrays;

/**
 * The child item ids of one object. A slot is occupied while the Almanac still holds the item that
 * was added there. Inside a walk, bracketed by lock()/unlock(),
 * every slot keeps its place; the slots of items gone by then are dropped when the outermost walk
 * ends. Callers replace a non-empty collection by its clone before adding to it, so a walk over the
 * old one is not disturbed.
 */
public final class Collection implements Cloneable
{
    private final Almanac almanac;
    private int[] ids = new int[4];
    /**
     * The item each id held when it was added; isOccupied compares it by identity.
     */
    private Item[] items = new Item[4];
    /**
     * Walk nesting level; lock raises it and unlock lowers it.
     */
    private int depth;
    /**
     * Slots in use, the ones of gone items included until the next walk ends.
     */
    public int count;

    public Collection(final Almanac almanac) {
        this.almanac = almanac;
    }

    public void add(final int id) {
        // Both arrays double together, so the same slot always pairs an id with its item.
        if (this.count == this.ids.length) {
            this.ids = Arrays.copyOf(this.ids, this.count * 2);
            this.items = Arrays.copyOf(this.items, this.count * 2);
        }
        this.ids[this.count] = id;
        // An id that holds no item at add time stores null. That slot then counts as occupied only
        // while the id stays empty.
        this.items[this.count] = this.almanac.getItem(id);
        this.count++;
    }

    public int size() {
        return this.count;
    }

    /**
     * False once the item is gone, also when its id was given to a new item.
     */
    public boolean isOccupied(final int slot) {
        return this.almanac.getItem(this.ids[slot]) == this.items[slot];
    }

    public int get(final int slot) {
        return this.ids[slot];
    }

    public void lock() {
        this.depth++;
    }

    public void unlock() {
        // Compaction waits for the outermost walk. For example, slots [3, 7, 9] with item 7 gone
        // become [3, 9] with count 2.
        if (--this.depth == 0) {
            int n = 0;
            for (int i = 0; i < this.count; i++) {
                if (this.isOccupied(i)) {
                    this.ids[n] = this.ids[i];
                    this.items[n++] = this.items[i];
                }
            }
            // Clears the item references past the new end, so dropped items are not kept reachable
            // through this array.
            Arrays.fill(this.items, n, this.count, null);
            this.count = n;
        }
    }

    @Override
    public Collection clone() {
        try {
            final Collection copy = (Collection) super.clone();
            copy.ids = this.ids.clone();
            copy.items = this.items.clone();
            // The copy starts unlocked, so a walk still running over the original does not hold
            // the copy's slots.
            copy.depth = 0;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
