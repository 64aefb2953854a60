package app.world;

/**
 * Scheduler's names for VectorMath's components: phase is xComponent, cycles is yComponent.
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
