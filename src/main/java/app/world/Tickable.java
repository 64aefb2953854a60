package app.world;

/**
 * A per-frame component of the game loop.
 */
public interface Tickable
{
    /**
     * delta is the time since the previous frame, in ms.
     */
    void update(long delta);
}
