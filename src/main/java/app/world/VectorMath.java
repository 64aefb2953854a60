/*
 * Turns a speed and a fixed-point angle into rounded x and y components. For example, speed 100 at
 * angle 259200 (90 degrees) gives x 0 and y 100.
 */
package app.world;

/**
 * The x and y components of a speed along an angle in degrees x 2880, 0 pointing right and 90 up
 * (callers negate y for the y-down world). Rounded, so the quarter turns give exact zeros.
 */
public final class VectorMath
{
    public static long xComponent(final long speed, final long angle) {
        return Math.round(speed * Math.cos(Math.toRadians(angle / 2880.0)));
    }

    public static long yComponent(final long speed, final long angle) {
        return Math.round(speed * Math.sin(Math.toRadians(angle / 2880.0)));
    }
}
