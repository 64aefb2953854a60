package app.world;

/**
 * Scheduler's names for VectorMath's components: phase is xComponent, cycles is yComponent.
 */
public final class Periodic
{
    public static long phase(final long speed, final long angle) {
        return VectorMath.xComponent(speed, angle);
    }

    public static long cycles(final long speed, final long angle) {
        return VectorMath.yComponent(speed, angle);
    }
}
