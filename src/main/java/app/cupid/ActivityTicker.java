/*
 * Each tick, drops the keys of group 5 items from activeSet, then checks the Y position of each
 * group 39 item that is neither -1 nor in Almanac.removed against two vertical thresholds. For
 * each threshold, a static map stores the elapsed time at which an item was last stamped. The
 * first tick at or past the threshold fires event 0. Later ticks fire event 1 once more than 100
 * has passed since the stamp, and falling back below fires event 2 and clears the stamp. Before
 * each handler call, update sets GameData.currentId, and the handlers use GameData.otherId as a
 * loop cursor over linked items, restoring it after each loop.
 */
package app.cupid;

import app.world.Collection;
import app.world.GameData;
import app.world.IntMap;
import app.world.Placer;
import app.world.Renderer;
import app.world.Tickable;
import app.world.VectorMath;

/**
 * Tracks when items of a group pass two vertical thresholds and applies
 * the matching reactions to them and their linked items.
 */
public final class ActivityTicker
    implements Tickable
{
    /**
     * Static and shared by every instance; update only removes keys of group 5 items from it.
     */
    public static IntMap activeSet = new IntMap();

    /**
     * Looked up by item key in the handlers and passed to Placer to read positions and sizes.
     */
    private Almanac world;

    private CupidCanvas game;

    /**
     * Sum of every delta passed to update; timer stamps are compared against it, so both must use
     * the same time unit.
     */
    private long elapsed = 0;

    /**
     * Maps an item key to the elapsed value at its last low-threshold event 0 or 1; the key is
     * removed when the item is next seen below the threshold.
     */
    public static IntMap lowLevelTimers
    = new IntMap();

    /**
     * Same scheme as lowLevelTimers, kept separately for the high threshold, so an item can hold a
     * stamp in both maps.
     */
    public static IntMap highLevelTimers
    = new IntMap();

    public ActivityTicker(CupidCanvas game, Almanac world)
    {
        this.world = world;
        this.game = game;
    }

    /**
     * Event 0 is the first arrival at the low threshold, 1 is a re-fire and 2 is leaving. Only 0
     * acts: stopEntry stops currentId and its portals and paths.
     */
    private static void onLowLevel(int event)
    {
        switch (event)
        {
            case 0:
                // Reads currentId from GameData, so update must set it to the crossing item before
                // calling.
                Scheduler.stopEntry(
                    GameData.currentId);
                break;

            default:
                break;
        }
    }

    /**
     * Uses the same event numbers for the high threshold, and only 0 acts. currentId is the item.
     * It needs entries in levelPaths, levelPortals, levelTraps, levelEnemies and levelSounds; a
     * missing Collection or Integer throws NullPointerException.
     */
    private void onHighLevel(int event)
    {
        switch (event)
        {
            case 0:
                // currentItem is the shared handle each Renderer call acts on, so it is set before
                // every call and looked up again after linked loops overwrite it.
                GameData.currentItem = world
                                         .getItem(GameData.currentId);
                // A zero magnitude gives zero components, so the item stops; as with every
                // velocity here, the Y component is negated.
                Renderer.setVelocity(GameData.currentItem, (int) VectorMath
                                    .xComponent(0L,
                                            0L),
                                    -(int) VectorMath
                                    .yComponent(0L,
                                            0L));
                // otherId is saved here because each loop below uses it as the current linked
                // item.
                int oldOtherId = GameData.otherId;
                Collection linked = (Collection) GameData.levelPaths
                                  .get(GameData.currentId);
                // Each Collection is locked while its slots are walked and unlocked after; size
                // counts slots, and isOccupied skips the empty ones.
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.otherId = linked
                                             .get(slot);
                        GameData.currentItem = world
                                                 .getItem(GameData.otherId);
                        // Each path item gets the velocity built from 1728000 and 259200, while
                        // the main item was just stopped.
                        Renderer.setVelocity(GameData.currentItem,
                                   (int) VectorMath.xComponent(1728000L,
                                             259200L),
                                   -(int) VectorMath.yComponent(1728000L,
                                              259200L));
                    }
                }

                linked.unlock();
                // otherId is restored after each loop, so the next list starts from the caller's
                // value.
                GameData.otherId = oldOtherId;
                linked = (Collection) GameData.levelPortals
                       .get(GameData.currentId);
                linked.lock();

                // Portals and traps are stopped here and hidden in the later loops.
                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.otherId = linked
                                             .get(slot);
                        GameData.currentItem = world
                                                 .getItem(GameData.otherId);
                        Renderer.setVelocity(GameData.currentItem,
                                   (int) VectorMath.xComponent(0L,
                                             0L),
                                   -(int) VectorMath.yComponent(0L,
                                              0L));
                    }
                }

                linked.unlock();
                GameData.otherId = oldOtherId;
                linked = (Collection) GameData.levelTraps
                       .get(GameData.currentId);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.otherId = linked
                                             .get(slot);
                        GameData.currentItem = world
                                                 .getItem(GameData.otherId);
                        Renderer.setVelocity(GameData.currentItem,
                                   (int) VectorMath.xComponent(0L,
                                             0L),
                                   -(int) VectorMath.yComponent(0L,
                                              0L));
                    }
                }

                linked.unlock();
                GameData.otherId = oldOtherId;
                linked = (Collection) GameData.levelPortals
                       .get(GameData.currentId);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.otherId = linked
                                             .get(slot);
                        GameData.currentItem = world
                                                 .getItem(GameData.otherId);
                        Renderer.setVisible(GameData.currentItem, false);
                    }
                }

                linked.unlock();
                GameData.otherId = oldOtherId;
                linked = (Collection) GameData.levelTraps
                       .get(GameData.currentId);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.otherId = linked
                                             .get(slot);
                        GameData.currentItem = world
                                                 .getItem(GameData.otherId);
                        Renderer.setVisible(GameData.currentItem, false);
                    }
                }

                linked.unlock();
                GameData.otherId = oldOtherId;
                // currentItem still points at the last linked trap, so it is fetched again before
                // the main item is moved to Y 835200.
                GameData.currentItem = world
                                         .getItem(GameData.currentId);
                Renderer.setY(GameData.currentItem,
                           835200);
                oldOtherId = GameData.otherId;
                linked = (Collection) GameData.levelEnemies.get(
                           GameData.currentId);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.otherId = linked
                                             .get(slot);
                        // storeChildSize runs for every enemy before any of them is placed or
                        // moved in the branches below.
                        Scheduler.storeChildSize(GameData.otherId);
                    }
                }

                linked.unlock();
                GameData.otherId = oldOtherId;

                // A zero levelSounds entry picks the branch that offsets enemies by the item's
                // width; any other value places them at the item's left X.
                if (((Integer) GameData.levelSounds
                        .get(GameData.currentId)).intValue() == 0)
                {
                    oldOtherId = GameData.otherId;
                    linked = (Collection) GameData.levelEnemies
                           .get(GameData.currentId);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.otherId = linked
                                                 .get(slot);
                            GameData.currentItem = world
                                                     .getItem(GameData.otherId);
                            // X is the item's X plus its width minus its levelObjects entry, and Y
                            // is its Y plus its height minus its levelTiles entry, so those two
                            // maps also need entries. With X 100000, width 40000 and entry 15000,
                            // the enemy X is 125000. The sums are done in long before the cast
                            // back to int.
                            Renderer.place(
                                GameData.currentItem,
                                (int)
                                ((long) Placer
                                 .getX(world,
                                    GameData.currentId)
                                 + Placer.getWidth(world,
                                         GameData.currentId)
                                 - ((Integer) GameData.levelObjects
                                    .get(
                                        GameData.currentId)).intValue()),
                                (int)
                                ((long) Placer
                                 .getY(world,
                                    GameData.currentId)
                                 + Placer.getHeight(world,
                                         GameData.currentId)
                                 - ((Integer) GameData.levelTiles
                                    .get(
                                        GameData.currentId)).intValue()));
                        }
                    }

                    linked.unlock();
                    GameData.otherId = oldOtherId;
                    GameData.currentItem = world
                                             .getItem(GameData.currentId);
                    // The item, then each enemy, gets the same velocity from globalVars[1] and
                    // 518400, so the enemies keep their offset from the item while moving.
                    Renderer.setVelocity(GameData.currentItem,
                               (int) VectorMath.xComponent(
                                   GameData.globalVars[1],
                                   518400L),
                               -(int) VectorMath.yComponent(
                                   GameData.globalVars[1],
                                   518400L));
                    oldOtherId = GameData.otherId;
                    linked = (Collection) GameData.levelEnemies.get(
                               GameData.currentId);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.otherId = linked
                                                 .get(slot);
                            GameData.currentItem = world
                                                     .getItem(GameData.otherId);
                            Renderer.setVelocity(
                                GameData.currentItem,
                                (int) VectorMath.xComponent(
                                    GameData.globalVars[1],
                                    518400L),
                                -(int) VectorMath.yComponent(
                                    GameData.globalVars[1],
                                    518400L));
                        }
                    }

                    linked.unlock();
                    GameData.otherId = oldOtherId;
                }
                else
                {
                    oldOtherId = GameData.otherId;
                    linked = (Collection) GameData.levelEnemies.get(
                               GameData.currentId);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.otherId = linked
                                                 .get(slot);
                            GameData.currentItem = world
                                                     .getItem(GameData.otherId);
                            // X is the item's own X with no width offset; Y uses the same
                            // height-minus-levelTiles formula as the other branch.
                            Renderer.place(
                                GameData.currentItem,
                                Placer.getX(world,
                                         GameData.currentId),
                                (int)
                                ((long) Placer
                                 .getY(world,
                                    GameData.currentId)
                                 + Placer.getHeight(world,
                                         GameData.currentId)
                                 - ((Integer) GameData.levelTiles
                                    .get(
                                        GameData.currentId)).intValue()));
                        }
                    }

                    linked.unlock();
                    GameData.otherId = oldOtherId;
                    GameData.currentItem = world
                                             .getItem(GameData.currentId);
                    // This branch passes 0 instead of 518400 as the second argument, for the item
                    // and then for each enemy.
                    Renderer.setVelocity(GameData.currentItem,
                               (int) VectorMath.xComponent(
                                   GameData.globalVars[1],
                                   0L),
                               -(int) VectorMath.yComponent(
                                   GameData.globalVars[1],
                                   0L));
                    oldOtherId = GameData.otherId;
                    linked = (Collection) GameData.levelEnemies.get(
                               GameData.currentId);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.otherId = linked
                                                 .get(slot);
                            GameData.currentItem = world
                                                     .getItem(GameData.otherId);
                            Renderer.setVelocity(
                                GameData.currentItem,
                                (int) VectorMath.xComponent(
                                    GameData.globalVars[1],
                                    0L),
                                -(int) VectorMath.yComponent(
                                    GameData.globalVars[1],
                                    0L));
                        }
                    }

                    linked.unlock();
                    GameData.otherId = oldOtherId;
                }

                // Enemies are shown and play animation 4 only after their position and velocity
                // are set.
                oldOtherId = GameData.otherId;
                linked = (Collection) GameData.levelEnemies.get(
                           GameData.currentId);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.otherId = linked.get(
                                                 slot);
                        GameData.currentItem = world
                                                 .getItem(GameData.otherId);
                        Renderer.setVisible(GameData.currentItem, true);
                        Renderer.playAnimation(world,
                                   GameData.currentItem,
                                   4);
                    }
                }

                linked.unlock();
                GameData.otherId = oldOtherId;
                // The item's levelSprites entry is set to 0 only after all linked items are
                // handled.
                GameData.levelSprites.put(
                    GameData.currentId, new Integer(0));

            // Case 0 has no break and falls into default, which only breaks, so the outcome is
            // unchanged.
            default:
                break;
        }
    }

    @Override
    public final void update(long delta)
    {
        // delta is added before either pass, so every stamp taken this tick equals the new total.
        elapsed += delta;
        // First pass: each group 5 key that is present is dropped from activeSet.
        GameData.currentList = Almanac.groups[5];

        // A liveCount of 0 skips the group; otherwise the loop runs to count, so slots holding -1
        // or removed ids are skipped rather than ending it.
        if (GameData.currentList.liveCount != 0)
        {
            for (int index = 0;
                    index < GameData.currentList.count;
                    ++index)
            {
                if (GameData.currentList.ids[index] == -1
                        || Almanac.removed
                        .containsKey(GameData.currentList.ids[index]))
                {
                    continue;
                }

                // The key is set in both globals: the handlers read currentId and the timers use
                // otherId.
                GameData.currentId = GameData.otherId = GameData.currentList.ids[index];
                ((Integer) GameData.levelMarkers
                 .get(GameData.currentId)).intValue();

                if (ActivityTicker.activeSet.containsKey(GameData.otherId))
                {
                    ActivityTicker.activeSet.remove(
                        GameData.otherId);
                }
            }
        }

        // Low pass against Y 230400. Example: an item at Y 300000 first seen at elapsed 1000 is
        // stamped 1000 and fires event 0. At 1100 the gap is exactly 100, which is not above 100,
        // so nothing fires; at 1101 it fires event 1 and is stamped 1101.
        GameData.currentList = Almanac.groups[39];

        if (GameData.currentList.liveCount != 0)
        {
            for (int index = 0;
                    index < GameData.currentList.count;
                    ++index)
            {
                if (GameData.currentList.ids[index] == -1
                        || Almanac.removed
                        .containsKey(GameData.currentList.ids[index]))
                {
                    continue;
                }

                GameData.currentId = GameData.otherId = GameData.currentList.ids[index];

                if (Placer.getY(world,
                             GameData.currentId) >= 230400L)
                {
                    if (!lowLevelTimers
                            .containsKey(GameData.otherId))
                    {
                        lowLevelTimers.put(GameData.otherId,
                                           new Long(elapsed));
                        // The stamp is stored before the handler runs, so the event 0 branch is
                        // not taken again while the item stays past the threshold.
                        onLowLevel(0);
                    }
                    else if (elapsed
                             - (Long) lowLevelTimers
                             .get(GameData.otherId) > 100L)
                    {
                        lowLevelTimers.put(GameData.otherId,
                                           new Long(elapsed));
                        onLowLevel(1);
                    }
                }
                else if (lowLevelTimers.containsKey(GameData.otherId))
                {
                    lowLevelTimers.remove(GameData.otherId);
                    onLowLevel(2);
                }
            }
        }

        // Second pass uses the high threshold. Because it runs after the low pass, an item
        // crossing both in one tick gets onLowLevel(0) before onHighLevel(0).
        GameData.currentList = Almanac.groups[39];

        if (GameData.currentList.liveCount != 0)
        {
            for (int index = 0;
                    index < GameData.currentList.count;
                    ++index)
            {
                if (GameData.currentList.ids[index] == -1
                        || Almanac.removed
                        .containsKey(GameData.currentList.ids[index]))
                {
                    continue;
                }

                GameData.currentId = GameData.otherId = GameData.currentList.ids[index];

                // An item at or past 777600 also passes the 230400 low check, so it holds stamps
                // in both maps.
                if (Placer.getY(world,
                             GameData.currentId) >= 777600L)
                {
                    if (!highLevelTimers
                            .containsKey(GameData.otherId))
                    {
                        highLevelTimers.put(GameData.otherId,
                                            new Long(elapsed));
                        // onHighLevel(0) moves the item to Y 835200, still past 777600, so it
                        // keeps its stamp here and later ticks fire event 1.
                        this.onHighLevel(0);
                    }
                    else if (elapsed
                             - (Long) highLevelTimers
                             .get(GameData.otherId) > 100L)
                    {
                        highLevelTimers.put(GameData.otherId,
                                            new Long(elapsed));
                        this.onHighLevel(1);
                    }
                }
                else if (highLevelTimers.containsKey(GameData.otherId))
                {
                    // Only an item that still holds a high stamp fires event 2, once, when it
                    // drops below.
                    highLevelTimers.remove(GameData.otherId);
                    this.onHighLevel(2);
                }
            }
        }
    }
}
