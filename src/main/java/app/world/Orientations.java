/*
 * Forwards to LevelLayer so sprite-level code such as PixelMask can test and apply orientation
 * codes the same way LevelLayer does.
 */
package app.world;

/**
 * Orientation codes 1 to 7, a horizontal mirror and quarter turns, as LevelLayer applies them to
 * its records.
 */
public final class Orientations
{
    public static boolean isQuarterTurn(final int code) {
        return LevelLayer.isQuarterTurn(code);
    }

    /**
     * PixelMask passes null for patches and reads the transformed box back from the same rect
     * array.
     */
    public static void transformRect(final int[] rect, final int code, final int pivotX, final int pivotY, final int[][] patches) {
        LevelLayer.applyTransform(rect, code, pivotX, pivotY, patches);
    }
}
