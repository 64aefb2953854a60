/*
 * Extends Mover with a height and the visual that draws the item, and turns the box's position
 * into snapped screen pixels. Every position change goes through setPosition, so the snap offset
 * is recomputed before the next screen read. Collision first compares the boxes and then, when
 * asked, the sprites' pixels.
 */
package app.world;

import platforms.Android.AnimatedSprite;

/**
 * An item's box in world units, its motion (Mover) and its visual: an AnimatedSprite or a
 * LevelLayer. getX/getY are world units; getScreenX/getScreenY are game-area pixels.
 */
public final class Hotspot extends Mover
{
    /**
     * Only the height is kept here; the width goes to Mover through setWidth.
     */
    private int height;
    public AnimatedSprite sprite;
    public LevelLayer levelLayer;

    public final void attach(final AnimatedSprite sprite, final int width, final int height, final LevelLayer levelLayer, final boolean mirrored) {
        // Mover is reset first, so a reused hotspot starts from a fresh motion state before its
        // new visual and size are set.
        this.reset(mirrored);
        this.sprite = sprite;
        this.levelLayer = levelLayer;
        this.setWidth(width);
        this.height = height;
    }

    public final void setPosition(final int x, final int y) {
        this.setX(x);
        this.setY(y);
        // Recomputed on every position change, so getScreenX and getScreenY never use a stale
        // snap.
        this.computeSnap();
    }

    @Override
    public final void moveBy(final int dx, final int dy) {
        // Routed through setPosition so that moves also update the snap offset.
        this.setPosition(this.getX() + dx, this.getY() + dy);
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Rounded to the nearest pixel through the snap offset computeSnap keeps.
     */
    public final int getScreenX() {
        return ViewTransform.toScreenX(this.getLeft() + this.snapX, false);
    }

    public final int getScreenY() {
        return ViewTransform.toScreenY(this.getTop() + this.snapY, false);
    }

    /**
     * Box overlap; with pixel set and a sprite on both sides, the sprites' opaque pixels decide.
     */
    public final boolean overlaps(final Hotspot other, final boolean pixel) {
        // The intervals are half-open, so boxes that only touch do not overlap. For example, x 0
        // with width 10 against x 10 gives false.
        if (this.getX() >= other.getX() + other.getWidth() || other.getX() >= this.getX() + this.getWidth()
                || this.getY() >= other.getY() + other.getHeight() || other.getY() >= this.getY() + this.getHeight()) {
            return false;
        }
        if (!pixel || this.sprite == null || other.sprite == null) {
            return true;
        }
        // collidesWith compares the sprites where they are placed, so both are moved to their
        // current screen positions first; the sprites keep these new positions afterwards.
        this.sprite.setPosition(this.getScreenX(), this.getScreenY());
        other.sprite.setPosition(other.getScreenX(), other.getScreenY());
        return this.sprite.collidesWith(other.sprite);
    }
}
