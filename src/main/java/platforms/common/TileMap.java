/*
 * StringTable.finishLoad fills it from a "map" block: "cells" sets the sizes, each "entry" appends
 * a TileEntry, and "indices" fills indices.
 */
package platforms.common;

/**
 * A tile is built from cellsPerTile cells of cellWidth x cellHeight px; indices gives the entry that
 * holds each cell, tile pattern by tile pattern.
 */
public final class TileMap {
    public TileEntry[] entries;
    public int cellsPerTile;
    public int cellWidth;
    public int cellHeight;
    public int[] indices;
}
