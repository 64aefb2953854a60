package app.world;

import app.cupid.Almanac;

import java.util.Random;

/**
 * Reads item positions and sizes back, in world units (2880 per design pixel), keeps the spawn
 * position and draws the game's random values. Each file calls the same reading by its own name;
 * those names call the method that does the work.
 */
public final class Placer
{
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
        return almanac.getItem(id).hotspot.getWorldX();
    }

    public static final int computeX(Almanac almanac, int id) {
        return getX(almanac, id);
    }

    /**
     * Top-left y of the item.
     */
    public static final int getY(Almanac almanac, int id) {
        return almanac.getItem(id).hotspot.getWorldY();
    }

    public static final int computeY(Almanac almanac, int id) {
        return getY(almanac, id);
    }

    public static final int getStartTime(Almanac almanac, int id) {
        return getY(almanac, id);
    }

    public static final int getWidth(Almanac almanac, int id) {
        return almanac.getItem(id).hotspot.getWidth();
    }

    public static final int computeTime(Almanac almanac, int id) {
        return getWidth(almanac, id);
    }

    public static final int getPosX(Almanac almanac, int id) {
        return getWidth(almanac, id);
    }

    public static final int getHeight(Almanac almanac, int id) {
        return almanac.getItem(id).hotspot.getHeight();
    }

    public static final int getPosY(Almanac almanac, int id) {
        return getHeight(almanac, id);
    }

    /**
     * Spawn position handed to new items; every caller places the item afterwards, except the
     * hidden type 11.
     */
    public static final int getX() {
        return originX;
    }

    public static final int originX() {
        return getX();
    }

    public static final int getMaxWidth() {
        return getX();
    }

    public static final int getY() {
        return originY;
    }

    public static final int originY() {
        return getY();
    }

    public static final int getMaxHeight() {
        return getY();
    }

    /**
     * Spawns at the item's top-left until clearAt puts the spawn position back at 0,0.
     */
    public static final void placeAt(Almanac almanac, int id) {
        originX = getX(almanac, id);
        originY = getY(almanac, id);
    }

    public static final void clearAt(Almanac almanac, int id) {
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
        long steps = (rangeHigh - rangeLow) / 2880L + 1L;
        return (int) (rangeLow + 2880L * (long) (random.nextDouble() * steps));
    }
}
