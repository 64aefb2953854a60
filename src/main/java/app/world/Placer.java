/*
 * Static helpers over the Almanac's items, plus process-wide state: a spawn origin that setOrigin
 * and clearOrigin change and originX and originY read, and a random range set by setRange and
 * sampled by nextInRange. All state is static, so every caller shares one origin and one range.
 * nextInRange uses whatever setRange stored last; before any call both bounds are 0, and it
 * returns 0.
 */
package app.world;

import app.cupid.Almanac;

import java.util.Random;

/**
 * Reads item positions and sizes back, in world units (2880 per design pixel), keeps the spawn
 * position and draws the game's random values.
 */
public final class Placer
{
    /**
     * One shared generator, unseeded, so runs differ.
     */
    private static final Random random = new Random();
    private static long rangeLow;
    private static long rangeHigh;
    private static int originX;
    private static int originY;

    private Placer() {
    }

    /**
     * Top-left x of the item.
     */
    public static final int getX(Almanac almanac, int id) {
        return almanac.getItem(id).hotspot.getX();
    }

    /**
     * Top-left y of the item.
     */
    public static final int getY(Almanac almanac, int id) {
        return almanac.getItem(id).hotspot.getY();
    }

    public static final int getWidth(Almanac almanac, int id) {
        return almanac.getItem(id).hotspot.getWidth();
    }

    public static final int getHeight(Almanac almanac, int id) {
        return almanac.getItem(id).hotspot.getHeight();
    }

    /**
     * Spawn position handed to new items; every caller places the item afterwards, except the
     * hidden type 11.
     */
    public static final int originX() {
        return originX;
    }

    public static final int originY() {
        return originY;
    }

    /**
     * Spawns at the item's top-left until clearOrigin puts the spawn position back at 0,0.
     */
    public static final void setOrigin(Almanac almanac, int id) {
        originX = getX(almanac, id);
        originY = getY(almanac, id);
    }

    public static final void clearOrigin(Almanac almanac, int id) {
        originX = 0;
        originY = 0;
    }

    /**
     * Sets the bounds for nextInRange, both included.
     */
    public static final void setRange(long low, long high) {
        rangeLow = low;
        rangeHigh = high;
    }

    /**
     * low + 2880 * k, with k uniform over 0..(high - low) / 2880, so both ends can come out.
     */
    public static final int nextInRange() {
        // Integer division drops any remainder. Low 0 and high 5760 give 3 steps: 0, 2880 or 5760.
        // Low 0 and high 4000 give 2 steps: 0 or 2880, so high itself cannot come out.
        long steps = (rangeHigh - rangeLow) / 2880L + 1L;
        // nextDouble is below 1, so the truncated product stays within 0..steps - 1.
        return (int) (rangeLow + 2880L * (long) (random.nextDouble() * steps));
    }
}
