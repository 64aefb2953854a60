/*
 * Holds every world item in an id-indexed slot array and keeps the items that have a hotspot in a
 * draw order, which it sorts, steps and paints each frame. Each item also joins the static group
 * of every class in its list, and each class gets per-object data through SpriteLoader. Removal is
 * split into two calls: remove marks an item, and removePending frees it everywhere it is kept.
 * While advance walks the order, new items wait in pending until addPending moves them in. The
 * fields hold state across levels; clear, resetGroups, resetLayers and resetTimers each empty
 * their own share of it.
 */
package app.cupid;

import app.timer.TimerQueue;
import app.world.Hotspot;
import app.world.IdList;
import app.world.IntMap;
import app.world.Item;
import app.world.KeyEnumerator;
import app.world.LevelLayer;
import app.world.MapSource;
import platforms.Android.AnimatedSprite;
import platforms.Android.GlRenderer;
import platforms.Android.Graphics;
import platforms.Android.TileLayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * The world registry. An item's id is its slot here; a freed id is given to the next new item, so
 * ids stay small (PairStateScheduler packs two of them below 16384 into one key). Removal only
 * marks an id; removePending applies it when no walk is running. groups holds the live ids of each
 * class, groupDepth the walk depth per group, and removed the marked ids.
 */
public final class Almanac
{
    /**
     * Indexed by class number from 0 to 63. The static block fills every entry, so a lookup for a
     * class in that range never finds null.
     */
    public static final IdList[] groups = new IdList[64];
    /**
     * removePending compacts a group only while its depth is 0, so a group that is being walked
     * keeps its -1 holes and the walk keeps its place.
     */
    public static final int[] groupDepth = new int[64];
    /**
     * Maps each marked id to its item. Marking the same id twice leaves a single entry.
     * removePending drains it, and resetGroups empties it.
     */
    public static final IntMap removed = new IntMap();
    /**
     * Bit 4: the class has a setup script in SpriteLoader.runSpriteScript.
     */
    public static final int[] flagTable = new int[64];
    /**
     * World position of the view's top-left corner.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Created on the first getInstance call and then kept.
     */
    private static Almanac instance;

    public boolean pairsEnabled;
    /**
     * The shown items with a hotspot, back to front; rebuilt by update().
     */
    public Vector<Item> surfaces;
    /**
     * The level's fill colour (ARGB); 0 leaves the canvas colour.
     */
    public int background;
    /**
     * Set through setSource and dropped by resetLayers.
     */
    public MapSource source;
    /**
     * Built from source by Renderer.applyLayers, drawn behind the items.
     */
    public TileLayer tiles;
    /**
     * Slot id holds item id, and null marks a free id. The array only grows, by doubling, and
     * never shrinks.
     */
    private Item[] items;
    /**
     * Holds only items that have a hotspot, sorted by sort() before each update and paint.
     */
    private final Vector<Item> order;
    private final Vector<Item> pending;
    /**
     * True only while advance runs. It sends items added during the walk to pending, so the walked
     * vector does not grow under the loop.
     */
    private boolean walking;

    private Almanac() {
        this.pairsEnabled = true;
        this.surfaces = new Vector<Item>();
        this.items = new Item[64];
        this.order = new Vector<Item>();
        this.pending = new Vector<Item>();
    }

    public static Almanac getInstance() {
        if (Almanac.instance == null) {
            Almanac.instance = new Almanac();
        }
        return Almanac.instance;
    }

    /**
     * The class defaults are stored and the groups filled before this returns. An item added while
     * advance walks the items is drawn and moved from the next addPending on.
     */
    public final int addItem(final Item item) {
        // Takes the lowest free slot. For example, with ids 0 to 2 in use and id 1 freed, the next
        // item gets id 1.
        int id = 0;
        while (id < this.items.length && this.items[id] != null) {
            ++id;
        }
        // A full array doubles, from 64 slots to 128, and the new item takes the first new slot,
        // whose index equals the old length.
        if (id == this.items.length) {
            this.items = Arrays.copyOf(this.items, id * 2);
        }
        this.items[id] = item;
        // Every class in the list gets defaults and group membership, so an item with classes {5,
        // 1} joins both group 5 and group 1 under the same id.
        for (int i = 0; i < item.classes.length; ++i) {
            SpriteLoader.setObjectDefaults(item.classes[i], id);
            Almanac.groups[item.classes[i]].add(id);
        }
        // An item without a hotspot never enters order or pending, so it is never sorted, drawn or
        // advanced.
        if (item.hotspot != null) {
            (this.walking ? this.pending : this.order).addElement(item);
        }
        return id;
    }

    /**
     * Null for an id that holds no item.
     */
    public final Item getItem(final int id) {
        // Out-of-range ids, negative ones included, give null instead of throwing.
        return (id < 0 || id >= this.items.length) ? null : this.items[id];
    }

    public final int indexOf(final Item item) {
        // Linear search by identity. An item that removePending has freed, or one never added,
        // gives -1.
        for (int id = 0; id < this.items.length; ++id) {
            if (this.items[id] == item) {
                return id;
            }
        }
        return -1;
    }

    public final LevelLayer getLevelLayer(final int id) {
        // Expects the id to hold an item with a hotspot. For a sprite item the result is null.
        return this.items[id].hotspot.levelLayer;
    }

    /**
     * Marks the item for removal; it stays in the tables and groups until removePending.
     */
    public final void remove(final int id) {
        final Item item = this.items[id];
        item.removed = true;
        // Locking the item takes it out of collisions at once, although its slot and groups stay
        // until removePending.
        item.locked = true;
        Almanac.removed.put(id, item);
    }

    /**
     * Frees every marked id, with the clean-up of each part of the game that keeps state by id.
     */
    public final void removePending() {
        final KeyEnumerator ids = Almanac.removed.keys();
        // Returns early so that groups are compacted only when something was actually freed.
        if (!ids.hasMoreElements()) {
            return;
        }
        while (ids.hasMoreElements()) {
            final int id = ids.nextKey();
            final Item item = this.items[id];
            for (int i = 0; i < item.classes.length; ++i) {
                SpriteLoader.clearObjectData(item.classes[i], id);
                Almanac.groups[item.classes[i]].remove(id);
            }
            // Every part of the game that keeps state by id forgets this one before the slot is
            // cleared, because the next addItem may reuse the id.
            PairStateScheduler.clearPairsFor(id);
            RegionFlags.getInstance().forgetPrevious(id);
            TimerQueue.getInstance().removeEventsFor(id);
            ActivityTicker.lowLevelTimers.remove(id);
            ActivityTicker.highLevelTimers.remove(id);
            this.dispose(item);
            // An item sits in order or in pending, never in both, so pending is searched only when
            // order did not hold it. An item without a hotspot is in neither list, and both calls
            // then do nothing.
            if (!this.order.removeElement(item)) {
                this.pending.removeElement(item);
            }
            this.items[id] = null;
        }
        // Cleared only after the loop, because the enumeration walks a copy of the keys taken
        // before the loop.
        Almanac.removed.clear();
        // Only groups that no walk holds lose their holes here. Others keep them until a later
        // removePending finds their depth back at 0.
        for (int c = 0; c < Almanac.groups.length; ++c) {
            if (Almanac.groupDepth[c] == 0) {
                Almanac.groups[c].compact();
            }
        }
    }

    public final void addPending() {
        // Appended at the end; the next sort puts them in their place.
        this.order.addAll(this.pending);
        this.pending.removeAllElements();
    }

    private void dispose(final Item item) {
        final Hotspot hotspot = item.hotspot;
        // Items without a hotspot own nothing to release.
        if (hotspot == null) {
            return;
        }
        if (hotspot.sprite != null) {
            hotspot.sprite.dispose();
        }
        else {
            // An item with no sprite is drawn by its LevelLayer, so that layer is reset instead.
            hotspot.levelLayer.reset();
        }
    }

    /**
     * Layer, then depth, then creation order; the last is drawn in front.
     */
    private void sort() {
        // The stamp makes the order total. For example, two items with layer 4 and depth 0 and
        // stamps 7 and 9 sort 7 first, so stamp 9 is painted later and shows in front.
        Collections.sort(this.order, (a, b) -> a.layer != b.layer ? Integer.compare(a.layer, b.layer)
                : a.depth != b.depth ? Integer.compare(a.depth, b.depth) : Integer.compare(a.stamp, b.stamp));
    }

    /**
     * Frame start: the draw order and the touch surfaces follow this frame's changes.
     */
    public final void update() {
        this.sort();
        // A fresh vector is built each frame rather than editing the old one, so code that still
        // holds the previous surfaces keeps a list that does not change under it.
        final Vector<Item> shown = new Vector<Item>(this.order.size());
        for (int i = 0; i < this.order.size(); ++i) {
            final Item item = this.order.elementAt(i);
            if (item.visible && !item.removed) {
                shown.addElement(item);
            }
        }
        this.surfaces = shown;
    }

    /**
     * Moves every item by its velocity and steps its animation. A sprite showing one frame is
     * stepped only while a one-shot plays, since such animations may have no frame delay.
     */
    public final void advance(final long delta) {
        this.walking = true;
        // The size is read on every pass. It cannot change during the walk, because walking sends
        // new items to pending.
        for (int i = 0; i < this.order.size(); ++i) {
            final Item item = this.order.elementAt(i);
            // Marked items stay in order until removePending, so they are skipped here and neither
            // moved nor animated.
            if (item.removed) {
                continue;
            }
            // The hotspot is never null here, because order only holds items that have one.
            item.hotspot.update(delta);
            final AnimatedSprite sprite = item.hotspot.sprite;
            if (sprite != null && (sprite.playingOnce || sprite.getFrameCount() > 1)) {
                sprite.update(delta);
            }
        }
        this.walking = false;
    }

    /**
     * The level's fill, its tiles, then the shown items back to front. Sprites are queued in the
     * batch, which is flushed at the end so later drawing lands on top.
     */
    public final void paint(final Graphics g, final int backgroundColor) {
        // A level fill of 0 falls back to the colour the caller passes.
        g.setColor(this.background != 0 ? this.background : backgroundColor);
        // Fills the game area only, sized by BaseCanvas.width and height.
        g.fillRect(0, 0, BaseCanvas.width, BaseCanvas.height);
        if (this.tiles != null) {
            this.tiles.render();
        }
        // Sorted again so that layer or depth changes made after update are drawn in their new
        // order this same frame.
        this.sort();
        for (int i = 0; i < this.order.size(); ++i) {
            final Item item = this.order.elementAt(i);
            if (!item.visible || item.removed) {
                continue;
            }
            final Hotspot hotspot = item.hotspot;
            // A LevelLayer draws at its own positions. A sprite is moved to the hotspot's snapped
            // screen position each frame before it is queued.
            if (hotspot.levelLayer != null) {
                hotspot.levelLayer.draw(g);
            }
            else {
                hotspot.sprite.setPosition(hotspot.getScreenX(), hotspot.getScreenY());
                hotspot.sprite.draw();
            }
        }
        GlRenderer.batch.flush();
    }

    /**
     * Drops every item with its per-object data; the serials keep counting.
     */
    public final void clear() {
        // Only the items and their per-class data go here. Group lists, removal marks and
        // ActivityTicker timers are left to resetGroups and resetTimers.
        for (int id = 0; id < this.items.length; ++id) {
            final Item item = this.items[id];
            if (item != null) {
                for (int i = 0; i < item.classes.length; ++i) {
                    SpriteLoader.clearObjectData(item.classes[i], id);
                }
                this.dispose(item);
                this.items[id] = null;
            }
        }
        this.order.removeAllElements();
        this.pending.removeAllElements();
    }

    public final void resetGroups() {
        for (int c = 0; c < Almanac.groups.length; ++c) {
            // The depths go back to 0 as well, so the next removePending compacts every group.
            Almanac.groups[c].clear();
            Almanac.groupDepth[c] = 0;
        }
        Almanac.removed.clear();
        // Stays empty until the next update rebuilds it from order.
        this.surfaces = new Vector<Item>();
    }

    public final void resetLayers() {
        if (this.tiles != null) {
            // The tile layer's resources are released before the reference is dropped.
            this.tiles.dispose();
        }
        this.tiles = null;
        this.source = null;
        // Back to 0, so paint falls back to the caller's colour.
        this.background = 0;
    }

    /**
     * Labels live in the items' LevelLayers, which clear() has already dropped.
     */
    public final void resetLabels() {
    }

    /**
     * The per-item timers ActivityTicker keeps by id, since the next level reuses the ids.
     */
    public final void resetTimers() {
        ActivityTicker.lowLevelTimers.clear();
        ActivityTicker.highLevelTimers.clear();
    }

    public final void setSource(final MapSource source) {
        this.source = source;
    }

    static {
        // Filled once when the class loads, so all 64 groups exist before any item is added.
        for (int c = 0; c < Almanac.groups.length; ++c) {
            Almanac.groups[c] = new IdList();
        }
        // Each listed class gets flag value 4, and every class not listed keeps 0.
        final int[] scripted = { 1, 4, 5, 11, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 28, 32, 39, 40, 42, 43, 45, 46, 63 };
        for (int i = 0; i < scripted.length; ++i) {
            Almanac.flagTable[scripted[i]] = 4;
        }
    }
}
