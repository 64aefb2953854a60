package app.world;

/**
 * Single-method contract that receives the soft-key command chosen on a screen.
 */
public interface Renderable
{
    void onCommand(Command command);
}
