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
     * Group 5 items are removed from this set each tick. Only key presence is checked here.
     */
    public static IntMap activeSet = new IntMap();

    private Almanac world;

    private CupidCanvas game;

    /**
     * The sum of every delta passed to update(). The timers store readings of it.
     */
    private long elapsed = 0;

    /**
     * Maps an item to the elapsed reading taken when it reached y 230400 or last re-fired.
     */
    public static IntMap lowLevelTimers
    = new IntMap();

    public static IntMap highLevelTimers
    = new IntMap();

    public ActivityTicker(CupidCanvas game, Almanac world)
    {
        this.world = world;
        this.game = game;
    }

    /**
     * Event 0 is the first arrival at the low threshold, 1 is a re-fire and 2 is leaving. Only 0
     * acts: it releases the scheduler slot for levelIndex.
     */
    private static void onLowLevel(int event)
    {
        switch (event)
        {
            case 0:
                Scheduler.markSlot(
                    GameData.levelIndex);
                break;

            default:
                break;
        }
    }

    /**
     * Uses the same event numbers for the high threshold, and only 0 acts. levelIndex is the item.
     * It needs entries in levelPaths, levelPortals, levelTraps, levelEnemies and levelSounds; a
     * missing Collection or Integer throws NullPointerException.
     */
    private void onHighLevel(int event)
    {
        switch (event)
        {
            case 0:
                GameData.currentScreen = world
                                         .getItem(GameData.levelIndex);
                Renderer.setVelocity(GameData.currentScreen, (int) VectorMath
                                    .xComponent(0L,
                                            0L),
                                    -(int) VectorMath
                                    .yComponent(0L,
                                            0L));
                // coinCount is saved here because each loop below uses it as the current linked
                // item.
                int oldCoinCount = GameData.coinCount;
                Collection linked = (Collection) GameData.levelPaths
                                  .get(GameData.levelIndex);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.coinCount = linked
                                             .get(slot);
                        GameData.currentScreen = world
                                                 .getItem(GameData.coinCount);
                        // Paths get the velocity built from 1728000 and 259200. Every y component
                        // here is negated before use.
                        Renderer.setVelocity(GameData.currentScreen,
                                   (int) VectorMath.xComponent(1728000L,
                                             259200L),
                                   -(int) VectorMath.yComponent(1728000L,
                                              259200L));
                    }
                }

                linked.unlock();
                GameData.coinCount = oldCoinCount;
                linked = (Collection) GameData.levelPortals
                       .get(GameData.levelIndex);
                linked.lock();

                // Portals and traps are stopped here and deactivated in the later loops.
                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.coinCount = linked
                                             .get(slot);
                        GameData.currentScreen = world
                                                 .getItem(GameData.coinCount);
                        Renderer.setVelocity(GameData.currentScreen,
                                   (int) VectorMath.xComponent(0L,
                                             0L),
                                   -(int) VectorMath.yComponent(0L,
                                              0L));
                    }
                }

                linked.unlock();
                GameData.coinCount = oldCoinCount;
                linked = (Collection) GameData.levelTraps
                       .get(GameData.levelIndex);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.coinCount = linked
                                             .get(slot);
                        GameData.currentScreen = world
                                                 .getItem(GameData.coinCount);
                        Renderer.setVelocity(GameData.currentScreen,
                                   (int) VectorMath.xComponent(0L,
                                             0L),
                                   -(int) VectorMath.yComponent(0L,
                                              0L));
                    }
                }

                linked.unlock();
                GameData.coinCount = oldCoinCount;
                linked = (Collection) GameData.levelPortals
                       .get(GameData.levelIndex);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.coinCount = linked
                                             .get(slot);
                        GameData.currentScreen = world
                                                 .getItem(GameData.coinCount);
                        Renderer.setVisible(GameData.currentScreen, false);
                    }
                }

                linked.unlock();
                GameData.coinCount = oldCoinCount;
                linked = (Collection) GameData.levelTraps
                       .get(GameData.levelIndex);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.coinCount = linked
                                             .get(slot);
                        GameData.currentScreen = world
                                                 .getItem(GameData.coinCount);
                        Renderer.setVisible(GameData.currentScreen, false);
                    }
                }

                linked.unlock();
                GameData.coinCount = oldCoinCount;
                GameData.currentScreen = world
                                         .getItem(GameData.levelIndex);
                // y 835200 is still past the 777600 threshold. The item keeps its highLevelTimers
                // entry, so later ticks only re-fire event 1, which does nothing.
                Renderer.setY(GameData.currentScreen,
                           835200);
                oldCoinCount = GameData.coinCount;
                linked = (Collection) GameData.levelEnemies.get(
                           GameData.levelIndex);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.coinCount = linked
                                             .get(slot);
                        Scheduler.alignLinks(GameData.coinCount);
                    }
                }

                linked.unlock();
                GameData.coinCount = oldCoinCount;

                // levelSounds selects the layout: 0 places enemies against the right edge, any
                // other value against the left.
                if (((Integer) GameData.levelSounds
                        .get(GameData.levelIndex)).intValue() == 0)
                {
                    oldCoinCount = GameData.coinCount;
                    linked = (Collection) GameData.levelEnemies
                           .get(GameData.levelIndex);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.coinCount = linked
                                                 .get(slot);
                            GameData.currentScreen = world
                                                     .getItem(GameData.coinCount);
                            // The sum is computed in long and then narrowed to int. Example: x
                            // 100000, width 50000 and levelObjects 20000 give x 130000.
                            Renderer.place(
                                GameData.currentScreen,
                                (int)
                                ((long) Placer
                                 .getX(world,
                                    GameData.levelIndex)
                                 + Placer.getWidth(world,
                                         GameData.levelIndex)
                                 - ((Integer) GameData.levelObjects
                                    .get(
                                        GameData.levelIndex)).intValue()),
                                (int)
                                ((long) Placer
                                 .getY(world,
                                    GameData.levelIndex)
                                 + Placer.getHeight(world,
                                         GameData.levelIndex)
                                 - ((Integer) GameData.levelTiles
                                    .get(
                                        GameData.levelIndex)).intValue()));
                        }
                    }

                    linked.unlock();
                    GameData.coinCount = oldCoinCount;
                    GameData.currentScreen = world
                                             .getItem(GameData.levelIndex);
                    // The item and its enemies get the same velocity, so they move together.
                    Renderer.setVelocity(GameData.currentScreen,
                               (int) VectorMath.xComponent(
                                   GameData.timeScales[1],
                                   518400L),
                               -(int) VectorMath.yComponent(
                                   GameData.timeScales[1],
                                   518400L));
                    oldCoinCount = GameData.coinCount;
                    linked = (Collection) GameData.levelEnemies.get(
                               GameData.levelIndex);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.coinCount = linked
                                                 .get(slot);
                            GameData.currentScreen = world
                                                     .getItem(GameData.coinCount);
                            Renderer.setVelocity(
                                GameData.currentScreen,
                                (int) VectorMath.xComponent(
                                    GameData.timeScales[1],
                                    518400L),
                                -(int) VectorMath.yComponent(
                                    GameData.timeScales[1],
                                    518400L));
                        }
                    }

                    linked.unlock();
                    GameData.coinCount = oldCoinCount;
                }
                else
                {
                    oldCoinCount = GameData.coinCount;
                    linked = (Collection) GameData.levelEnemies.get(
                               GameData.levelIndex);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.coinCount = linked
                                                 .get(slot);
                            GameData.currentScreen = world
                                                     .getItem(GameData.coinCount);
                            // Enemies are aligned to the item's left x. y uses the same bottom
                            // offset as the other branch.
                            Renderer.place(
                                GameData.currentScreen,
                                Placer.getX(world,
                                         GameData.levelIndex),
                                (int)
                                ((long) Placer
                                 .getY(world,
                                    GameData.levelIndex)
                                 + Placer.getHeight(world,
                                         GameData.levelIndex)
                                 - ((Integer) GameData.levelTiles
                                    .get(
                                        GameData.levelIndex)).intValue()));
                        }
                    }

                    linked.unlock();
                    GameData.coinCount = oldCoinCount;
                    GameData.currentScreen = world
                                             .getItem(GameData.levelIndex);
                    Renderer.setVelocity(GameData.currentScreen,
                               (int) VectorMath.xComponent(
                                   GameData.timeScales[1],
                                   0L),
                               -(int) VectorMath.yComponent(
                                   GameData.timeScales[1],
                                   0L));
                    oldCoinCount = GameData.coinCount;
                    linked = (Collection) GameData.levelEnemies.get(
                               GameData.levelIndex);
                    linked.lock();

                    for (int slot = 0; slot < linked.size(); ++slot)
                    {
                        if (linked.isOccupied(slot))
                        {
                            GameData.coinCount = linked
                                                 .get(slot);
                            GameData.currentScreen = world
                                                     .getItem(GameData.coinCount);
                            Renderer.setVelocity(
                                GameData.currentScreen,
                                (int) VectorMath.xComponent(
                                    GameData.timeScales[1],
                                    0L),
                                -(int) VectorMath.yComponent(
                                    GameData.timeScales[1],
                                    0L));
                        }
                    }

                    linked.unlock();
                    GameData.coinCount = oldCoinCount;
                }

                // Enemies are activated and set to state 4 only after their position and velocity
                // are set.
                oldCoinCount = GameData.coinCount;
                linked = (Collection) GameData.levelEnemies.get(
                           GameData.levelIndex);
                linked.lock();

                for (int slot = 0; slot < linked.size(); ++slot)
                {
                    if (linked.isOccupied(slot))
                    {
                        GameData.coinCount = linked.get(
                                                 slot);
                        GameData.currentScreen = world
                                                 .getItem(GameData.coinCount);
                        Renderer.setVisible(GameData.currentScreen, true);
                        Renderer.playAnimation(world,
                                   GameData.currentScreen,
                                   4);
                    }
                }

                linked.unlock();
                GameData.coinCount = oldCoinCount;
                GameData.levelSprites.put(
                    GameData.levelIndex, new Integer(0));

            // Case 0 falls through to default, which only breaks.
            default:
                break;
        }
    }

    @Override
    public final void update(long delta)
    {
        elapsed += delta;
        // Each tick drops group 5 items from activeSet.
        GameData.currentLevel = Almanac.groups[5];

        if (GameData.currentLevel.liveCount != 0)
        {
            for (int index = 0;
                    index < GameData.currentLevel.slotCount;
                    ++index)
            {
                // Excluded items are skipped entirely, and their timer entries stay as they are.
                if (GameData.currentLevel.slots[index] == -1
                        || Almanac.removed
                        .containsKey(GameData.currentLevel.slots[index]))
                {
                    continue;
                }

                // The key is set in both globals: the handlers read levelIndex and the timers use
                // coinCount.
                GameData.levelIndex = GameData.coinCount = GameData.currentLevel.slots[index];
                ((Integer) GameData.levelMarkers
                 .get(GameData.levelIndex)).intValue();

                if (ActivityTicker.activeSet.containsKey(GameData.coinCount))
                {
                    ActivityTicker.activeSet.remove(
                        GameData.coinCount);
                }
            }
        }

        // First pass over group 39 uses the low threshold. Example: arrival at elapsed 1000 fires
        // 0, a reading of 1101 fires 1 and stores 1101, and the next re-fire needs more than 1201.
        GameData.currentLevel = Almanac.groups[39];

        if (GameData.currentLevel.liveCount != 0)
        {
            for (int index = 0;
                    index < GameData.currentLevel.slotCount;
                    ++index)
            {
                if (GameData.currentLevel.slots[index] == -1
                        || Almanac.removed
                        .containsKey(GameData.currentLevel.slots[index]))
                {
                    continue;
                }

                GameData.levelIndex = GameData.coinCount = GameData.currentLevel.slots[index];

                // Reaching exactly 230400 counts as reached.
                if (Placer.getY(world,
                             GameData.levelIndex) >= 230400L)
                {
                    if (!lowLevelTimers
                            .containsKey(GameData.coinCount))
                    {
                        lowLevelTimers.put(GameData.coinCount,
                                           new Long(elapsed));
                        onLowLevel(0);
                    }
                    else if (elapsed
                             - (Long) lowLevelTimers
                             .get(GameData.coinCount) > 100L)
                    {
                        lowLevelTimers.put(GameData.coinCount,
                                           new Long(elapsed));
                        onLowLevel(1);
                    }
                }
                else if (lowLevelTimers.containsKey(GameData.coinCount))
                {
                    lowLevelTimers.remove(GameData.coinCount);
                    onLowLevel(2);
                }
            }
        }

        // Second pass uses the high threshold. Because it runs after the low pass, an item
        // crossing both in one tick gets onLowLevel(0) before onHighLevel(0).
        GameData.currentLevel = Almanac.groups[39];

        if (GameData.currentLevel.liveCount != 0)
        {
            for (int index = 0;
                    index < GameData.currentLevel.slotCount;
                    ++index)
            {
                if (GameData.currentLevel.slots[index] == -1
                        || Almanac.removed
                        .containsKey(GameData.currentLevel.slots[index]))
                {
                    continue;
                }

                GameData.levelIndex = GameData.coinCount = GameData.currentLevel.slots[index];

                if (Placer.getY(world,
                             GameData.levelIndex) >= 777600L)
                {
                    if (!highLevelTimers
                            .containsKey(GameData.coinCount))
                    {
                        highLevelTimers.put(GameData.coinCount,
                                            new Long(elapsed));
                        this.onHighLevel(0);
                    }
                    else if (elapsed
                             - (Long) highLevelTimers
                             .get(GameData.coinCount) > 100L)
                    {
                        highLevelTimers.put(GameData.coinCount,
                                            new Long(elapsed));
                        this.onHighLevel(1);
                    }
                }
                else if (highLevelTimers.containsKey(GameData.coinCount))
                {
                    highLevelTimers.remove(GameData.coinCount);
                    this.onHighLevel(2);
                }
            }
        }
    }
}
