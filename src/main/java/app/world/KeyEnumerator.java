/*
 * Walks a fixed array of IntMap keys in order, either boxed through Enumeration or unboxed through
 * nextKey.
 */
package app.world;

import java.util.Enumeration;

/**
 * The keys of an IntMap, as Integer elements or as plain ints through nextKey().
 */
public final class KeyEnumerator implements Enumeration<Integer>
{
    private final Integer[] keys;
    private int next;

    KeyEnumerator(final Integer[] keys) {
        this.keys = keys;
    }

    @Override
    public boolean hasMoreElements() {
        // The keys are fixed when the enumerator is built, so later map changes never alter the
        // count.
        return this.next < this.keys.length;
    }

    @Override
    public Integer nextElement() {
        return this.keys[this.next++];
    }

    public int nextKey() {
        // Unboxed from nextElement. Reading past the end throws instead of giving a value.
        return this.nextElement();
    }
}
