/*
 * Computes a 16-bit mask describing where an item's hotspot lies against the fixed world bounds
 * and the viewport, and reports only the bits that were not set in the item's previous mask.
 * update walks groups 34, 20, 38 and 39 and acts on newly set bits: it removes items, clamps group
 * 20 items to the left or right world edge, and also removes a group 39 item's linked triggers and
 * paths. Masks computed during a tick are cached in flagCache, then moved to previousFlags at the
 * end of update. Items marked dirty report nothing until flushDirty computes them with flushing
 * set.
 */
package app.cupid;

import app.world.Collection;
import app.world.GameData;
import app.world.Hotspot;
import app.world.IntMap;
import app.world.Item;
import app.world.KeyEnumerator;
import app.world.Placer;
import app.world.Renderer;
import app.world.Tickable;
import app.world.VectorMath;

/**
 * Computes bit flags describing where an item's bounds lie relative to the
 * world edges and the viewport edges, and removes or clamps items of some
 * groups when they leave the world.
 */
public final class RegionFlags
    implements Tickable
{
    /**
     * Returns the most recently constructed instance, or null before any is built.
     */
    public static RegionFlags getInstance()
    {
        return instance;
    }

    /**
     * Bits 8 to 15 describe the world edges and bits 0 to 7 the viewport edges, so a whole mask
     * fits below bit 16 and leaves the high half of a cache entry free for the delta.
     */
    private final int BIT_15 = 32768;

    private final int BIT_14 = 16384;

    private final int BIT_13 = 8192;

    private final int BIT_12 = 4096;

    private final int BIT_11 = 2048;

    private final int BIT_10 = 1024;

    private final int BIT_9 = 512;

    private final int BIT_8 = 256;

    private final int BIT_7 = 128;

    private final int BIT_6 = 64;

    private final int BIT_5 = 32;

    private final int BIT_4 = 16;

    private final int BIT_3 = 8;

    private final int BIT_2 = 4;

    private final int BIT_1 = 2;

    private final int BIT_0 = 1;

    /**
     * Source of items and their hotspots, and passed to Placer for widths.
     */
    private Almanac world;

    private CupidCanvas game;

    /**
     * Holds each item's packed cache entry from earlier ticks; only its low 16 bits matter when
     * masking, because a fresh result never sets the high half.
     */
    private IntMap previousFlags;

    /**
     * Flags computed this tick: the raw flags in the low 16 bits and the
     * newly set flags in the high 16 bits.
     */
    private static IntMap flagCache = new IntMap();

    /**
     * Keys of items whose delta is held at 0 until flushDirty; only the key's presence matters,
     * and the stored value is a marker.
     */
    private IntMap dirtyItems;

    private static RegionFlags instance = null;

    private static Object lock = new Object();

    /**
     * Each construction replaces the static instance; flagCache is static and is not cleared here.
     */
    public RegionFlags(CupidCanvas game, Almanac world)
    {
        this.world = world;
        this.game = game;
        previousFlags = new IntMap();
        dirtyItems = new IntMap();
        instance = this;
    }

    /**
     * Returns the flags newly set for the item since its last entry in previousFlags. A dirty item
     * yields 0 and nothing is cached, unless flushing is set. With flushing, an item with no
     * previous entry reports 0, so its starting position triggers nothing. Without flushing,
     * all of its current flags count as new.
     */
    private int computeFlags(final int itemKey, final boolean flushing)
    {
        // A dirty item returns 0 before the cache is read, so no cached delta reaches it while it
        // stays dirty.
        if (dirtyItems.containsKey(itemKey) && !flushing)
        {
            return 0;
        }
        else
        {
            Integer cachedFlags = (Integer)flagCache.get(itemKey);

            // A hit means the item was already computed this tick, for example in an earlier group
            // pass. The high half holds the delta, and the unsigned shift keeps a delta with bit
            // 15 from turning negative.
            if (cachedFlags != null)
            {
                return cachedFlags.intValue() >>> 16;
            }
            else
            {
                // The item must exist and have a hotspot; otherwise this throws and update
                // rethrows with the item's id.
                Hotspot rect = world.getItem(itemKey).hotspot;
                int screenX = rect.getScreenX();
                int screenY = rect.getScreenY();
                int worldX = rect.getX();
                int worldY = rect.getY();
                int collW = rect.getWidth();
                int collH = rect.getHeight();
                // The viewport size is read from the shared CupidCanvas instance, not from the
                // game field.
                int viewportRight = CupidCanvas.instance.viewWidth;
                int viewportBottom = CupidCanvas.instance.viewHeight;
                int result = 0;

                // Each edge sets one bit when the hotspot crosses it and a second when it lies
                // wholly past it. Example: worldY -60000 with collH 50000 sets BIT_12, and since
                // -10000 is still below 0 also BIT_8, giving 4352.
                if (worldX < 0)
                {
                    result |= BIT_14;

                    if (worldX + collW < 0)
                    {
                        // Lying wholly left of X 0 adds BIT_10 to the BIT_14 already set, so both
                        // bits end up in the mask.
                        result |= BIT_14 + BIT_10;
                    }
                }

                if (worldY < 0)
                {
                    result |= BIT_12;

                    if (worldY + collH < 0)
                    {
                        result |= BIT_8;
                    }
                }

                // The right and bottom world edges are fixed at 2304000 and 1382400, and the tests
                // use >=, so touching an edge counts.
                if (worldX + collW >= 2304000)
                {
                    result |= BIT_13;

                    if (worldX >= 2304000)
                    {
                        result |= BIT_9;
                    }
                }

                if (worldY + collH >= 1382400)
                {
                    result |= BIT_15;

                    if (worldY >= 1382400)
                    {
                        result |= BIT_11;
                    }
                }

                // The viewport tests use screen coordinates with the same width and height, with
                // the left and top edges at 0 and the right and bottom edges at viewWidth and
                // viewHeight.
                if (screenX < 0)
                {
                    result |= BIT_6;

                    if (screenX + collW < 0)
                    {
                        result |= BIT_2;
                    }
                }

                if (screenY < 0)
                {
                    result |= BIT_4;

                    if (screenY + collH < 0)
                    {
                        result |= BIT_0;
                    }
                }

                if (screenX + collW >= viewportRight)
                {
                    result |= BIT_5;

                    if (screenX >= viewportRight)
                    {
                        result |= BIT_1;
                    }
                }

                if (collH + screenY >= viewportBottom)
                {
                    result |= BIT_7;

                    if (screenY >= viewportBottom)
                    {
                        result |= BIT_3;
                    }
                }

                Integer prevFlags = (Integer)previousFlags.get(
                                        itemKey);
                int delta;

                // Only bits absent from the previous mask count. Example: a previous mask of 4096
                // and a result of 4352 give delta 256; on the next tick the previous mask is 4352,
                // so the delta is 0 while the item stays put.
                if (prevFlags != null)
                {
                    delta = result & ~prevFlags.intValue();
                }
                else if (flushing)
                {
                    delta = 0;
                }
                else
                {
                    delta = result;
                }

                // The raw mask and its delta are packed into one entry, so a later call during the
                // same tick returns the same delta without recomputing.
                flagCache.put(itemKey,
                              new Integer(result | (delta << 16)));
                return delta;
            }
        }
    }

    public final void markDirty(final int itemKey)
    {
        // Missing items and items without a hotspot are ignored, so they are not added for
        // flushDirty to compute.
        Item item = world.getItem(itemKey);

        if (item == null
                || item.hotspot == null)
        {
            return;
        }

        dirtyItems.put(itemKey, this);
    }

    @Override
    public final void update(long delta)
    {
        // Group 34: an item is removed only on the tick BIT_8 first appears, because computeFlags
        // reports newly set bits only.
        GameData.currentList = Almanac.groups[34];

        if (GameData.currentList.liveCount != 0)
        {
            for (int index = 0; index < GameData.currentList.count; ++index)
            {
                if (GameData.currentList.ids[index] == -1)
                {
                    continue;
                }

                GameData.currentId = GameData.currentList.ids[index];

                // Ids with no world entry are skipped before computeFlags, which would throw on
                // them.
                if (world.getItem(GameData.currentId) == null)
                {
                    continue;
                }

                int flags;
                String groupList = "";

                try
                {
                    flags = this.computeFlags(GameData.currentId, false);
                }
                catch (Exception e)
                {
                    // The catch appends the item's class values to the message and throws a new
                    // RuntimeException carrying the id in place of the caught exception.
                    for (int groupIndex = 0; groupIndex < world
                            .getItem(GameData.currentId).classes.length;
                            ++groupIndex)
                    {
                        groupList = groupList + ", "
                               + (int) world.getItem(GameData.currentId)
                               .classes[groupIndex];
                    }

                    throw new RuntimeException("Position issue - "
                                + GameData.currentId + " groups - "
                                + groupList);
                }

                if ((flags & BIT_8) != 0)
                {
                    Renderer.removeItem(world, GameData.currentId);
                    // currentId is read again from the slot, so any later step in this iteration
                    // uses the slot's key.
                    GameData.currentId = GameData.currentList.ids[index];
                }
            }
        }

        // Group 20 items are clamped instead of removed: newly crossing the left edge puts X at 0,
        // newly reaching the right edge puts X at 2304000 minus the width, and both stop the item.
        GameData.currentList = Almanac.groups[20];

        if (GameData.currentList.liveCount != 0)
        {
            for (int index = 0; index < GameData.currentList.count; ++index)
            {
                if (GameData.currentList.ids[index] == -1)
                {
                    continue;
                }

                GameData.currentId = GameData.currentList.ids[index];

                if (world.getItem(GameData.currentId) == null)
                {
                    continue;
                }

                int flags;
                String groupList = "";

                try
                {
                    flags = this.computeFlags(GameData.currentId, false);
                }
                catch (Exception e)
                {
                    for (int groupIndex = 0; groupIndex < world
                            .getItem(GameData.currentId).classes.length;
                            ++groupIndex)
                    {
                        groupList = groupList + ", "
                               + (int) world.getItem(GameData.currentId)
                               .classes[groupIndex];
                    }

                    throw new RuntimeException("Position issue - "
                                + GameData.currentId + " groups - "
                                + groupList);
                }

                if ((flags & BIT_14) != 0)
                {
                    GameData.currentItem = world
                                             .getItem(GameData.currentId);
                    Renderer.setX(GameData.currentItem,
                               0);
                    Renderer.setVelocity(GameData.currentItem, (int) VectorMath
                                        .xComponent(0L,
                                                0L),
                                        -(int) VectorMath
                                        .yComponent(0L,
                                                0L));
                    GameData.currentId = GameData.currentList.ids[index];
                }

                if ((flags & BIT_13) != 0)
                {
                    GameData.currentItem = world
                                             .getItem(GameData.currentId);
                    // Example: a width of 90000 puts X at 2214000, so the right edge sits exactly
                    // on 2304000.
                    Renderer.setX(GameData.currentItem,
                               (int) (2304000L
                                      - Placer.getWidth(
                                          world,
                                          GameData.currentId)));
                    Renderer.setVelocity(GameData.currentItem, (int) VectorMath
                                        .xComponent(0L,
                                                0L),
                                        -(int) VectorMath
                                        .yComponent(0L,
                                                0L));
                    GameData.currentId = GameData.currentList.ids[index];
                }
            }
        }

        // Group 38 follows the same rule as group 34 and is removed on a newly set BIT_8.
        GameData.currentList = Almanac.groups[38];

        if (GameData.currentList.liveCount != 0)
        {
            for (int index = 0; index < GameData.currentList.count; ++index)
            {
                if (GameData.currentList.ids[index] == -1)
                {
                    continue;
                }

                GameData.currentId = GameData.currentList.ids[index];

                if (world.getItem(GameData.currentId) == null)
                {
                    continue;
                }

                int flags;
                String groupList = "";

                try
                {
                    flags = this.computeFlags(GameData.currentId, false);
                }
                catch (Exception e)
                {
                    for (int groupIndex = 0; groupIndex < world
                            .getItem(GameData.currentId).classes.length;
                            ++groupIndex)
                    {
                        groupList = groupList + ", "
                               + (int) world.getItem(GameData.currentId)
                               .classes[groupIndex];
                    }

                    throw new RuntimeException("Position issue - "
                                + GameData.currentId + " groups - "
                                + groupList);
                }

                if ((flags & BIT_8) != 0)
                {
                    Renderer.removeItem(world, GameData.currentId);
                    GameData.currentId = GameData.currentList.ids[index];
                }
            }
        }

        // Group 39: on a newly set BIT_8, the levelTriggers items are removed first, then the
        // levelPaths items, then the item itself; both maps need a Collection for its key.
        GameData.currentList = Almanac.groups[39];

        if (GameData.currentList.liveCount != 0)
        {
            for (int index = 0; index < GameData.currentList.count; ++index)
            {
                if (GameData.currentList.ids[index] == -1)
                {
                    continue;
                }

                GameData.currentId = GameData.currentList.ids[index];

                if (world.getItem(GameData.currentId) == null)
                {
                    continue;
                }

                int flags;
                String groupList = "";

                try
                {
                    flags = this.computeFlags(GameData.currentId, false);
                }
                catch (Exception e)
                {
                    for (int groupIndex = 0; groupIndex < world
                            .getItem(GameData.currentId).classes.length;
                            ++groupIndex)
                    {
                        groupList = groupList + ", "
                               + (int) world.getItem(GameData.currentId)
                               .classes[groupIndex];
                    }

                    throw new RuntimeException("Position issue - "
                                + GameData.currentId + " groups - "
                                + groupList);
                }

                if ((flags & BIT_8) != 0)
                {
                    // otherId is a shared global used as the loop cursor, so it is saved here
                    // and restored after each loop.
                    int savedOther = GameData.otherId;
                    Collection linked = (Collection) GameData.levelTriggers.get(
                                          GameData.currentId);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.otherId = linked
                                                 .get(slot);
                            Renderer.removeItem(world,
                                       GameData.otherId);
                        }
                    }

                    linked.unlock();
                    GameData.otherId = savedOther;
                    linked = (Collection) GameData.levelPaths.get(
                               GameData.currentId);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.otherId = linked
                                                 .get(slot);
                            Renderer.removeItem(world,
                                       GameData.otherId);
                        }
                    }

                    linked.unlock();
                    GameData.otherId = savedOther;
                    Renderer.removeItem(world,
                               GameData.currentId);
                    GameData.currentId = GameData.currentList.ids[index];
                }
            }
        }

        // Every mask computed this tick becomes the previous mask; items not computed this tick
        // keep their older entry.
        KeyEnumerator keyIteration = flagCache.keys();

        while (keyIteration.hasMoreElements())
        {
            int currentKey = keyIteration.nextKey();
            previousFlags.put(currentKey, flagCache.get(currentKey));
        }

        // Clearing the cache makes the next tick recompute each item from its current position.
        flagCache.clear();
    }

    /**
     * Drops all history, so the next computation without flushing reports every current bit as
     * new.
     */
    public final void reset()
    {
        previousFlags = new IntMap();
        flagCache = new IntMap();
        dirtyItems = new IntMap();
    }

    /**
     * The item's next computation without flushing reports all of its current flags as new.
     */
    public final void forgetPrevious(int itemKey)
    {
        previousFlags.remove(itemKey);
    }

    /**
     * Computes each dirty item with flushing set, so its current mask is cached and moves to
     * previousFlags at the end of the next update; an item with no previous entry gets delta 0.
     * dirtyItems is cleared only after the loop, and flushing bypasses the dirty check meanwhile.
     */
    public final void flushDirty()
    {
        KeyEnumerator keys = dirtyItems.keys();

        while (keys.hasMoreElements())
        {
            this.computeFlags(keys.nextKey(), true);
        }

        dirtyItems.clear();
    }
}
