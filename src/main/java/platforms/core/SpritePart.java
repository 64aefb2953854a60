/*
 * Plain data. StringTable.finishLoad builds one per animation set with a single full-image region,
 * and all of that set's animations share it; with no equals of its own, it works as a cache key
 * only by identity.
 */
package platforms.core;

/**
 * One textured part of an animation. regions holds {u, v, uw, vh} in 1/512 of the image, and
 * regionIndices picks the region for each frame (a single entry keeps the part still).
 */
public final class SpritePart {
    public int imageId;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public short[][] regions;
    public int[] regionIndices;
}
