/*
 * Holds one image's cells in a TileMap; finishLoad fills it from an "entry" line of tilemaps.txt.
 */
package platforms.common;

/**
 * One image of a tile map: its cells are numbered from firstIndex, and cells[k] is {u, v, uw, vh}
 * in 1/512 of the image.
 */
public final class TileEntry {
    public String imageName;
    public int count;
    public int firstIndex;
    public short[][] cells;
}
