/*
 * Plain data for one animation, filled by StringTable.finishLoad from an anims.txt line and looked
 * up by set id and index.
 */
package platforms.core;

/**
 * id equals the animation's index in its set; AnimatedSprite dispatches it as the event number
 * when a one-shot ends. frameDelay is in ms and must be above 0.
 */
public final class Animation {
    public int id;
    public int frameCount;
    public short frameDelay;
    public SpritePart[] parts;
}
