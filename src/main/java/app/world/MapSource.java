/*
 * Stands for one tile map of the StringTable by number, and builds a TileLayer for that map on
 * demand.
 */
package app.world;

import platforms.Android.TileLayer;
import platforms.common.StringTable;

/**
 * A level's background: tile map n of the StringTable, every cell showing its first pattern.
 */
public final class MapSource
{
    public final int id;

    private MapSource(final int id) {
        this.id = id;
    }

    public static MapSource loadMap(final int n) {
        return new MapSource(n);
    }

    /**
     * Sized by the tile map's info: {rows, columns, tile width, tile height}.
     */
    public final TileLayer createLayer() {
        final TileLayer layer = new TileLayer(this.id);
        final int[] info = StringTable.getTileInfo(this.id);
        // x runs over the columns (info[1]) and y over the rows (info[0]). For example, 3 rows and
        // 4 columns make 12 setTile calls, each with pattern 1.
        for (int x = 0; x < info[1]; ++x) {
            for (int y = 0; y < info[0]; ++y) {
                layer.setTile(x, y, 1);
            }
        }
        return layer;
    }
}
