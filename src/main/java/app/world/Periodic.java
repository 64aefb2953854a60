/*
 * Passes straight through to VectorMath, so Scheduler gets the same rounded components in the same
 * units of speed and angle.
 */
package app.world;

/**
 * VectorMath's components as Scheduler calls them: xComponent and yComponent pass straight on.
 */
public final class Periodic
{
    public static long xComponent(final long speed, final long angle) {
        return VectorMath.xComponent(speed, angle);
    }

    public static long yComponent(final long speed, final long angle) {
        return VectorMath.yComponent(speed, angle);
    }
}
