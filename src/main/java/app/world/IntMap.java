/*
 * Wraps a HashMap with Integer keys so callers can use plain int keys. keys() returns a snapshot
 * rather than a live view.
 */
package app.world;

import java.util.HashMap;

/**
 * Map from int keys to objects. Several callers use one only as a set of ids, through
 * contains/containsKey.
 */
public final class IntMap
{
    private final HashMap<Integer, Object> map;

    public IntMap() {
        this.map = new HashMap<Integer, Object>();
    }

    /**
     * The table grows by itself, so the increment is not needed.
     */
    public IntMap(final int capacity, final int increment) {
        this.map = new HashMap<Integer, Object>(capacity);
    }

    public Object get(final int key) {
        // Gives null both for a missing key and for a key stored with null.
        return this.map.get(key);
    }

    public void put(final int key, final Object value) {
        // An existing key has its value replaced, so the map never holds duplicate keys.
        this.map.put(key, value);
    }

    public void remove(final int key) {
        this.map.remove(key);
    }

    public void clear() {
        this.map.clear();
    }

    public boolean containsKey(final int key) {
        return this.map.containsKey(key);
    }

    /**
     * The keys are copied now, so the map may change while they are walked.
     */
    public KeyEnumerator keys() {
        // For example, removePending walks this copy and clears the map only after the walk.
        return new KeyEnumerator(this.map.keySet().toArray(new Integer[0]));
    }
}
