/*
 * The one operation shared by both kinds of drawable is reset().
 */
package platforms.core;

/**
 * What the Almanac draws an item with: an AnimatedSprite or a LevelLayer.
 */
public interface Sprite {
    void reset();
}
