/*
 * Builds a per-pixel opacity grid from ARGB sprite data, already mirrored or turned into the
 * orientation the part is drawn in, and tests two such grids for overlap at an offset. The
 * constructor sends each opaque pixel through Orientations.transformRect and marks it at its moved
 * position. overlaps then scans only the rectangle where both grids meet.
 */
package app.world;

/**
 * Which pixels of a sprite part are not fully transparent, laid out as the part is drawn in its
 * orientation (codes as Orientations; the quarter turns swap width and height).
 */
public final class PixelMask
{
    private final int width;
    private final int height;
    private final boolean[] opaque;

    public PixelMask(final int[] argb, final int w, final int h, final int orientation) {
        final boolean turned = Orientations.isQuarterTurn(orientation);
        this.width = turned ? h : w;
        this.height = turned ? w : h;
        // w * h equals width * height in either orientation. For example, w 3 and h 2
        // quarter-turned gives width 2, height 3, and 6 cells.
        this.opaque = new boolean[w * h];
        // Each pixel is moved as a 1x1 box in doubled coordinates about the centre (w, h); the
        // turned box then starts at 0,0.
        final int[] box = new int[5];
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // The unsigned shift isolates the alpha byte without sign extension, so any alpha
                // above 0 counts as opaque.
                if ((argb[y * w + x] >>> 24) != 0) {
                    box[0] = 0;
                    box[1] = x * 2;
                    box[2] = y * 2;
                    box[3] = 2;
                    box[4] = 2;
                    Orientations.transformRect(box, orientation, w, h, null);
                    // The transformed box lies in doubled coordinates, so halving its top-left
                    // corner gives the pixel index in the turned grid. Pixel 2,1 enters as box
                    // 4,2.
                    this.opaque[box[2] / 2 * this.width + box[1] / 2] = true;
                }
            }
        }
    }

    /**
     * True if an opaque pixel of this mask, at 0,0, meets one of other placed at dx, dy.
     */
    public final boolean overlaps(final PixelMask other, final int dx, final int dy) {
        // These bounds are the intersection of both grids in this mask's coordinates. When they do
        // not overlap, left >= right or top >= bottom, the loops never run, and the result is
        // false.
        final int left = Math.max(0, dx);
        final int right = Math.min(this.width, dx + other.width);
        final int top = Math.max(0, dy);
        final int bottom = Math.min(this.height, dy + other.height);
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                // The same cell in other's grid is found by subtracting the offset.
                if (this.opaque[y * this.width + x] && other.opaque[(y - dy) * other.width + x - dx]) {
                    return true;
                }
            }
        }
        return false;
    }
}
