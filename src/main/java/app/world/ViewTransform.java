/*
 * Converts between the game's world units and screen coordinates, using scale factors derived from
 * BaseCanvas.width and height in init. It also holds shared view state: zoom and visibility flags,
 * key-ignore masks, the current Graphics canvas, a six-slot offsets array, and the uuid string
 * that GameData stores with and checks against its saved record. All the conversion methods read
 * the static scales, so init must run before them.
 */
package app.world;

import app.cupid.BaseCanvas;
import platforms.Android.Graphics;

public final class ViewTransform
{
    private static int unitsPerPixelX;
    private static int unitsPerPixelY;
    public static long scaleX;
    public static long scaleY;
    public static int zoom;
    public static boolean visible;

    public static int ignoredKeys;
    public static int nextIgnoredKeys;

    public static Graphics canvas;

    /**
     * Slots 0 and 1 hold a position, 2 and 3 a size, and 4 and 5 an anchor, written by setOffset,
     * setRect and setPlacement.
     */
    public static final int[] offsets;

    private static boolean ready;
    private static int phase;

    public static String uuid;

    public ViewTransform() {
    }

    public static final int fromScreenX(int value) {
        return ViewTransform.unitsPerPixelX * value;
    }

    /**
     * With width 480 (scaleX 1728), a value of 4800 gives 4800*1728/8294400 = 1, the inverse of
     * fromScreenX(1). With scale set, 2879 is added first.
     */
    public static final int toScreenX(int value, boolean scale) {
        return (int)((scale ? (value + 2879) : value) * ViewTransform.scaleX / 8294400L);
    }

    // rounds to the nearest multiple of 2880, halves away from zero
    public static final int toWhole(long x) {
        // Example: 4320 becomes (4320+1440)/2880 = 2, and -4320 becomes -2.
        return (int)(((x > 0L) ? (x + 1440L) : (x - 1440L)) / 2880L);
    }

    /**
     * Run after BaseCanvas.width and height are set; a zero dimension throws ArithmeticException.
     * Example: width 480 gives unitsPerPixelX 4800 and scaleX 8294400*480/2304000 = 1728.
     */
    public static final void init() {
        ViewTransform.unitsPerPixelX = 2304000 / BaseCanvas.width;
        ViewTransform.unitsPerPixelY = 1382400 / BaseCanvas.height;
        ViewTransform.scaleX = 8294400L * BaseCanvas.width / 2304000L;
        ViewTransform.scaleY = 8294400L * BaseCanvas.height / 1382400L;
    }

    /**
     * Stores the position relative to the canvas offset, while setRect adds that offset instead.
     * Without a canvas, only slots 0 and 1 are zeroed.
     */
    public static final void setOffset(final int x, final int y) {
        if (ViewTransform.canvas == null) {
            ViewTransform.offsets[0] = 0;
            ViewTransform.offsets[1] = 0;
        }
        else {
            ViewTransform.offsets[0] = x - ViewTransform.canvas.offsetX;
            ViewTransform.offsets[1] = y - ViewTransform.canvas.offsetY;
        }
    }

    /**
     * With no canvas, slots 2 and 3 keep their previous values.
     */
    private static void setRect(final int x, final int y, final int w, final int h) {
        if (ViewTransform.canvas == null) {
            ViewTransform.offsets[0] = 0;
            ViewTransform.offsets[1] = 0;
        }
        else {
            ViewTransform.offsets[0] = x;
            ViewTransform.offsets[1] = y;
            ViewTransform.offsets[2] = w;
            ViewTransform.offsets[3] = h;
            ViewTransform.offsets[0] += ViewTransform.canvas.offsetX;
            ViewTransform.offsets[1] += ViewTransform.canvas.offsetY;
        }
    }

    public static final void setPlacement(final int x, final int y, final int w, final int h, final int anchorX, final int anchorY) {
        setRect(x, y, w, h);
        ViewTransform.offsets[4] = anchorX;
        ViewTransform.offsets[5] = anchorY;
    }

    public static final int fromScreenY(int value) {
        return unitsPerPixelY * value;
    }

    public static final int toScreenY(int value, boolean scale) {
        return (int)((scale ? (value + 2879) : value) * ViewTransform.scaleY / 8294400L);
    }

    /**
     * Ceiling of value*160/dpi: value 1 with dpi 16 gives (160+15)/16 = 10. dpi
     * must be nonzero.
     */
    public static int toDp(int value) {
        return (value * 160 + BaseCanvas.dpi - 1) / BaseCanvas.dpi;
    }

    static {
        ViewTransform.zoom = 0;
        ViewTransform.visible = true;
        ViewTransform.ignoredKeys = 0;
        ViewTransform.nextIgnoredKeys = 0;
        ViewTransform.canvas = null;
        offsets = new int[6];
        ViewTransform.ready = false;
        ViewTransform.phase = 0;
        ViewTransform.uuid = "8838636f-72e8-4b50-99e2-372294537ac4";
    }
}
