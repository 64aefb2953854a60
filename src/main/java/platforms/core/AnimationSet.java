/*
 * Plain data filled from one anims.txt line, with id set to its slot.
 */
package platforms.core;

/**
 * One item type's animations; width and height are the drawn size in px.
 */
public final class AnimationSet {
    public int id;
    public int width;
    public int height;
}
