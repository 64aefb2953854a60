/*
 * Builds world items and keeps the fields that the Almanac and Hotspot read to draw, sort and
 * collide them. Every constructor call takes the next serial as the item's stamp. The create
 * methods size the box in world units, set up either a LevelLayer or an AnimatedSprite, and only
 * then place the box. The visible, removed and locked flags are kept in step by setVisible and
 * Almanac.remove.
 */
package app.world;

import platforms.Android.AnimatedSprite;

/**
 * One object of the world, kept by the Almanac. classes is its class list, [0] being its own
 * type; stamp is its serial, never given twice, which is not the Almanac id. hotspot is its box,
 * null for items that are neither drawn nor moved.
 */
public final class Item
{
    /**
     * Shared by all items and incremented before use, so the first stamp is 1. clear() does not
     * reset it.
     */
    private static int serial;

    public final short[] classes;
    public final int stamp;
    public final Hotspot hotspot;
    /**
     * Draw order: layer first, then depth; the greater is in front.
     */
    public int layer;
    public int depth;
    public boolean visible;
    /**
     * Set while the item is hidden or marked for removal: it then takes part in no collision.
     */
    public boolean locked;
    /**
     * Set once the item is marked for removal.
     */
    public boolean removed;

    private Item(final short[] classes, final Hotspot hotspot, final int layer, final int depth) {
        this.classes = classes;
        // Stamps rise in creation order, which is why the Almanac uses them to break draw-order
        // ties.
        this.stamp = ++Item.serial;
        this.hotspot = hotspot;
        this.layer = layer;
        this.depth = depth;
        this.visible = true;
    }

    /**
     * width and height are design pixels, x, y and depth world units. With recordTypes the item is
     * drawn by a LevelLayer of those records, otherwise by animation 0 of the type's set.
     */
    public static Item create(final short[] classes, final int type, final int layer, final int width, final int height, final int x, final int y, final int depth, final int[] recordTypes, final boolean mirrored) {
        final Item item = new Item(classes, new Hotspot(), layer, depth);
        if (recordTypes != null) {
            // Design pixels are multiplied by 2880, the same value as BaseCanvas.scaleBase. For
            // example, a 10 px wide item is 28800 units wide.
            item.hotspot.attach(null, width * 2880, height * 2880, new LevelLayer(), mirrored);
            // Loaded after attach, so the layer sees the item's hotspot already in place.
            item.hotspot.levelLayer.load(item, recordTypes);
        }
        else {
            item.hotspot.attach(new AnimatedSprite(), width * 2880, height * 2880, null, mirrored);
            // Starts animation 0 of the given type and passes the item in as well.
            item.hotspot.sprite.startAnimation(type, 0, item);
        }
        // Placed last, once the size is set, so the first snap offset is computed for the final
        // box.
        item.hotspot.setPosition(x, y);
        return item;
    }

    public static Item createSimple(final short[] classes, final int width, final int height, final int x, final int y, final int depth, final int[] recordTypes, final boolean mirrored) {
        // Uses the item's own type, classes[0], as its animation type and puts the item on layer
        // 4.
        return Item.create(classes, classes[0], 4, width, height, x, y, depth, recordTypes, mirrored);
    }

    public static Item createDefault(final short[] classes) {
        // Has no hotspot, so the Almanac keeps it in its slot and groups but never draws or moves
        // it.
        return new Item(classes, null, 0, 0);
    }

    public final boolean hasClass(final short flag) {
        for (int i = 0; i < this.classes.length; ++i) {
            if (this.classes[i] == flag) {
                return true;
            }
        }
        return false;
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
        // A removed item stays locked even when it is shown again.
        this.locked = !visible || this.removed;
    }
}
