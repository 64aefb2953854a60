/*
 * Static helpers that give the new x and y of a point after a quarter turn about the origin.
 */
package app.world;

/**
 * Quarter turns of a point about the origin. angle is 90, 180 or 270 degrees, turning clockwise on
 * the y-down screen: 90 takes (1, 0) to (0, 1). Any other angle leaves the point as it is.
 */
public final class Geometry
{
    public static int rotateX(final int x, final int y, final int angle) {
        switch (angle) {
            case 90:
                return -y;
            case 180:
                // For example, 180 takes (3, 2) to (-3, -2), and 270 takes (1, 0) to (0, -1).
                return -x;
            case 270:
                return y;
            default:
                return x;
        }
    }

    public static int rotateY(final int x, final int y, final int angle) {
        switch (angle) {
            case 90:
                return x;
            case 180:
                return -y;
            case 270:
                return -x;
            default:
                return y;
        }
    }
}
