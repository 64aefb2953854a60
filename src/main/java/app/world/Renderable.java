package app.world;

/**
 * Single-method contract that draws into the target passed on each call.
 */
public interface Renderable
{
    void paint(RenderTarget target);
}
