package app.cupid;

import app.world.Collection;
import app.world.GameData;
import app.world.IdList;
import app.world.IntMap;
import app.world.Item;
import app.world.Periodic;
import app.world.Placer;
import app.world.Renderer;
import app.world.ViewTransform;

// Scripted level events. Every handler saves the global script registers
// (levelIndex, coinCount, currentLevel), works on its slot and restores them on exit.
public final class Scheduler {

    /**
     * Set once by the constructor and never cleared, so only one Scheduler can be built while this
     * class is loaded. The handlers are static and reach the game through
     * CupidCanvas.instance.gameState, not through this object's fields.
     */
    private static Scheduler instance = null;

    private Almanac almanac;
    private CupidCanvas engine;

    /**
     * The fields are assigned before the duplicate check. A rejected second construction therefore
     * fills its own fields but throws before replacing instance, which leaves the first Scheduler
     * registered.
     */
    public Scheduler(CupidCanvas engine, Almanac almanac) {
        this.almanac = almanac;
        this.engine = engine;
        if (instance != null) {
            throw new RuntimeException("Only one instance is allowed");
        }
        instance = this;
    }

    /**
     * Enqueues 11 on Renderer index 0. The slot is made current only for this call, and this
     * method reads none of the registers.
     */
    private static void clearSlot(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;
        Renderer.playSound(0, 11, 0, false);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Builds the sky around a slot. The sun sits at the slot's left edge and the moon at its right
     * edge, and eight clouds follow in a row; all are vertically centered on the slot. Every item
     * touched is also stored in GameData.currentScreen, which, unlike the other registers, is
     * never restored on exit.
     */
    private static void scheduleDay(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        // sun
        int sun = SpriteLoader.createSprite(60, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 19, true);
        // While a child sprite is being set up, scoreValue holds the parent slot and levelIndex
        // the child. Placer calls given scoreValue therefore read the parent, and those given
        // levelIndex read the child. Both registers are put back before the next child is made,
        // and every nested block in this class follows the same pattern.
        int savedIndex2 = GameData.levelIndex;
        int savedScore2 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = sun;
        // 2880 / 5760 halves a size, so this is parentY + parentHeight / 2 - childHeight / 2,
        // which centers the child vertically on the parent. For a parent 57600 high and a child
        // 28800 high, the child sits 28800 - 14400 = 14400 below the parent's top. The products
        // are taken in long because a height above about 745600 times 2880 would not fit an int.
        Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), Placer.getX(state, GameData.scoreValue),
                (int) (Placer.getY(state, GameData.scoreValue) + 2880L * Placer.getHeight(state, GameData.scoreValue) / 5760L
                        - 2880L * Placer.getHeight(state, GameData.levelIndex) / 5760L));
        // Stores the sun's width minus 2880 on the parent slot, not on the sun. The cloud loop
        // reads it back as the x offset of the first cloud, so this step has to run before that
        // loop.
        GameData.levelMisc.put(GameData.scoreValue, new Integer((int) (Placer.getWidth(state, GameData.levelIndex) - 2880L)));
        GameData.levelMisc.put(GameData.levelIndex, new Integer(28800));
        GameData.levelIndex = savedIndex2;
        GameData.scoreValue = savedScore2;

        // moon
        int moon = SpriteLoader.createSprite(60, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 19, true);
        int savedIndex3 = GameData.levelIndex;
        int savedScore3 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = moon;
        // Right-aligns the moon: its x is the parent's right edge minus its own width. The sum is
        // widened to long first, so x + width cannot overflow before the final cast.
        Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                (int) ((long) Placer.getX(state, GameData.scoreValue) + Placer.getWidth(state, GameData.scoreValue)
                        - Placer.getWidth(state, GameData.levelIndex)),
                (int) (Placer.getY(state, GameData.scoreValue) + 2880L * Placer.getHeight(state, GameData.scoreValue) / 5760L
                        - 2880L * Placer.getHeight(state, GameData.levelIndex) / 5760L));
        // Depth 20 is set on the moon only; the sun and the clouds keep what their creation gave
        // them.
        Renderer.setLayer(state, GameData.currentScreen, 20);
        // 288000 is above every value the clouds receive below and equals the phase at which
        // checkClock requests a pending state.
        GameData.levelMisc.put(GameData.levelIndex, new Integer(288000));
        GameData.levelIndex = savedIndex3;
        GameData.scoreValue = savedScore3;

        // clouds, each one placed after the previous
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(0));
        // Clouds are registered straight from tileData[1], and coinCount is pointed at each cloud
        // as well as levelIndex.
        for (int clouds = 0; clouds < 8; clouds++) {
            int cloud = state.addItem(Item.create(GameData.tileData[1], 61, 4, 41, 18,
                    Placer.originX(), Placer.originY(), Integer.MAX_VALUE, null, false));
            int savedIndex4 = GameData.levelIndex;
            int savedScore4 = GameData.scoreValue;
            int savedCoin2 = GameData.coinCount;
            GameData.scoreValue = GameData.levelIndex;
            GameData.levelIndex = cloud;
            GameData.coinCount = cloud;
            // Cloud x = parentX + levelMisc[parent] + cloudWidth * marker / 2880. Because marker /
            // 2880 is the cloud's place in the row, cloud n starts n widths past the first. For a
            // cloud 40000 wide, the third cloud (marker 5760) sits 80000 beyond the first. The
            // width * marker product is formed in long because 20160 times a width above about
            // 106500 would not fit an int.
            Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                    (int) ((long) Placer.getX(state, GameData.scoreValue) + ((Integer) GameData.levelMisc.get(GameData.scoreValue)).intValue()
                            + (long) Placer.getWidth(state, GameData.levelIndex) * ((Integer) GameData.levelMarkers.get(GameData.scoreValue)).intValue() / 2880L),
                    (int) (Placer.getY(state, GameData.scoreValue) + 2880L * Placer.getHeight(state, GameData.scoreValue) / 5760L
                            - 2880L * Placer.getHeight(state, GameData.levelIndex) / 5760L));
            // Gives each cloud (marker + 5760) * 28800 / 2880, which is (marker + 5760) * 10. That
            // is 57600 for the first cloud, 86400 for the second and 259200 for the eighth. All of
            // these lie between the sun's 28800 and the moon's 288000.
            GameData.levelMisc.put(GameData.levelIndex,
                    new Integer((int) ((((Integer) GameData.levelMarkers.get(GameData.scoreValue)).intValue() + 5760L) * 28800L / 2880L)));
            GameData.levelIndex = savedIndex4;
            GameData.scoreValue = savedScore4; GameData.coinCount = savedCoin2;
            // Runs after levelIndex has been restored, so it advances the parent's counter rather
            // than the cloud's.
            GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue() + 2880));
        }

        // Stops animation on every member of list 57; entries equal to -1 are empty and skipped.
        // coinCount follows the member being handled and is only restored at method exit.
        IdList list57 = Almanac.groups[57];
        // The list's depth counter is raised for the whole pass and lowered after it, and the
        // clamp keeps it from going below zero. Every list pass in this class uses the same
        // bracket.
        Almanac.groupDepth[57]++;
        for (int n = 0; n < list57.count; n++) {
            if (list57.values[n] != -1) {
                GameData.coinCount = list57.values[n];
                Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
            }
        }
        Almanac.groupDepth[57]--;
        if (Almanac.groupDepth[57] < 0) Almanac.groupDepth[57] = 0;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Puts timeScales 0 and 1 back to 288000 and index 3 back to 8640000, undoing any speedUp
     * calls. restoreDefaults writes the same three values, and indexes 2 and 4 are left untouched.
     */
    public static final void resetDefaults(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;
        GameData.timeScales[0] = 288000;
        GameData.timeScales[1] = 288000;
        GameData.timeScales[3] = 8640000;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Runs updateMarks on list 40 and updateLinks on list 39 with the same delay, then stops and
     * attaches this slot. It has the same body as refreshLinks.
     */
    public static final void refreshSlot(int slotIndex, long delay) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        IdList list40 = Almanac.groups[40];
        Almanac.groupDepth[40]++;
        for (int n = 0; n < list40.count; n++) {
            if (list40.values[n] != -1) {
                // The long delay is narrowed to int and then widened again for updateMarks, so
                // only its low 32 bits take part in the match. For example, a delay of 4294967296
                // + 2880 matches entries holding 2880.
                updateMarks(GameData.coinCount = list40.values[n], (int) delay);
            }
        }
        Almanac.groupDepth[40]--;
        if (Almanac.groupDepth[40] < 0) Almanac.groupDepth[40] = 0;

        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.values[n] != -1) {
                updateLinks(GameData.coinCount = list39.values[n], (int) delay);
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        // Runs after both passes, so the slot is stopped only once the listed entries have been
        // handled.
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        Renderer.removeItem(state, GameData.levelIndex);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Spawns a sign centered on (messageX, messageY) and then wakes list 11 and reports this slot.
     */
    public static final void adjustWindow(int slotIndex, long messageX, long messageY) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        // Fires only while timeScales[4] is 2880 and this slot's levelMarkers entry is 0.
        // reportSlot then sets the entry to 2880, so a repeated call on the same slot spawns
        // nothing until the entry is zeroed again. Once endLevel sets timeScales[4] to 0, this
        // branch never runs.
        if (GameData.timeScales[4] == 2880L && ((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue() == 0L) {
            int sign = state.addItem(Item.create(GameData.tileData[18], 45, 4, 50, 50,
                    Placer.originX(), Placer.originY(), Integer.MAX_VALUE, null, false));
            int savedIndex2 = GameData.levelIndex;
            int savedScore2 = GameData.scoreValue;
            int savedCoin2 = GameData.coinCount;
            GameData.scoreValue = GameData.levelIndex;
            GameData.levelIndex = sign;
            GameData.coinCount = sign;
            // Placement follows runSpriteScript, so the centering uses the sign's size as it
            // stands after the script.
            SpriteLoader.runSpriteScript(sign);
            // center the sign on the given point
            Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                    (int) (messageX - 2880L * Placer.getWidth(state, GameData.levelIndex) / 5760L),
                    (int) (messageY - 2880L * Placer.getHeight(state, GameData.levelIndex) / 5760L));
            // Restoring levelIndex puts the original slot back, and that slot is what reportSlot
            // below receives. The sign itself is not passed on.
            GameData.levelIndex = savedIndex2;
            GameData.scoreValue = savedScore2;
            GameData.coinCount = savedCoin2;

            IdList list11 = Almanac.groups[11];
            Almanac.groupDepth[11]++;
            for (int n = 0; n < list11.count; n++) {
                if (list11.values[n] != -1) {
                    // wakeSlot enqueues on Renderer index 3 only when that index is already
                    // playing.
                    wakeSlot(GameData.coinCount = list11.values[n]);
                }
            }
            Almanac.groupDepth[11]--;
            if (Almanac.groupDepth[11] < 0) Almanac.groupDepth[11] = 0;
            // reportSlot sets this slot's levelMarkers to 2880, which keeps the sign branch above
            // from firing again.
            reportSlot(GameData.levelIndex);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Writes startDelay into levelObjects and periodTarget into levelTiles, but only when the
     * slot's levelEffects value equals phaseValue; otherwise the slot is left alone.
     */
    private static void setValuesIfMatch(int slotIndex, long phaseValue, long startDelay, long periodTarget) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        // Requires a levelEffects entry for the slot; if get returns null, the unboxing throws.
        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == phaseValue) {
            GameData.levelObjects.put(GameData.levelIndex, new Integer((int) startDelay));
            GameData.levelTiles.put(GameData.levelIndex, new Integer((int) periodTarget));
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Each tick, while timeScales[4] is 2880, raises the slot's levelMisc by 2880. It then draws a
     * marker in 2880..5760 and an effect in 0..2880 and spawns one schedule entry. A marker of
     * exactly 5760 takes the alternate path with sprite 40; any other draw takes sprite 39.
     */
    public static final void tickCounters(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (GameData.timeScales[4] == 2880L) {
            IntMap misc = GameData.levelMisc;
            int miscIndex = GameData.levelIndex;
            // Read, add and write back. The raised value is what the spawned child receives below
            // as its first argument.
            int miscValue = ((Integer) GameData.levelMisc.get(GameData.levelIndex)).intValue() + 2880;
            misc.put(miscIndex, new Integer(miscValue));
            IntMap markers = GameData.levelMarkers;
            int markerIndex = GameData.levelIndex;
            // Placer's range is set through a static call, so each nextInRange follows its own
            // setRange. The second setRange replaces the first.
            Placer.setRange(2880L, 5760L);
            int markerValue = (int) (Placer.nextInRange() + 0L);
            markers.put(markerIndex, new Integer(markerValue));
            IntMap effects = GameData.levelEffects;
            int effectIndex = GameData.levelIndex;
            Placer.setRange(0L, 2880L);
            int effectValue = (int) (Placer.nextInRange() + 0L);
            effects.put(effectIndex, new Integer(effectValue));
            // Compares the value stored just above, so the branch is decided by this tick's draw
            // and not by an earlier one.
            if (((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue() == 5760L) {
                // Unlike the sign in adjustWindow, coinCount is not moved to the spawned entry
                // here.
                int spawned = SpriteLoader.createSpriteSimple(40, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
                int savedIndex2 = GameData.levelIndex;
                int savedScore2 = GameData.scoreValue;
                GameData.scoreValue = GameData.levelIndex;
                GameData.levelIndex = spawned;
                SpriteLoader.runSpriteScript(spawned);
                // scoreValue still points at the parent here, so the child receives the parent's
                // levelMisc and levelEffects as they stand after this tick's updates.
                buildAltSchedule(GameData.levelIndex, ((Integer) GameData.levelMisc.get(GameData.scoreValue)).intValue(),
                        ((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue());
                GameData.levelIndex = savedIndex2;
                GameData.scoreValue = savedScore2;
            } else {
                int spawned = SpriteLoader.createSpriteSimple(39, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
                int savedIndex2 = GameData.levelIndex;
                int savedScore2 = GameData.scoreValue;
                GameData.scoreValue = GameData.levelIndex;
                GameData.levelIndex = spawned;
                SpriteLoader.runSpriteScript(spawned);
                buildSchedule(GameData.levelIndex, ((Integer) GameData.levelMisc.get(GameData.scoreValue)).intValue(),
                        ((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue());
                GameData.levelIndex = savedIndex2;
                GameData.scoreValue = savedScore2;
            }
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Acts only when the slot's levelEffects equals phaseValue. It freezes the slot, its portals
     * and its enemies and stops the portals. It then realigns and repositions the traps, animates
     * them, and refreshes traps, slot and enemies with one set of inputs.
     */
    public static final void processEntries(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == phaseValue) {
            // markSlot refreshes the slot, its portals and its enemies with zero inputs before the
            // portals are stopped below.
            markSlot(GameData.levelIndex);
            int savedCoin2 = GameData.coinCount;
            Collection portals = (Collection) GameData.levelPortals.get(GameData.levelIndex);
            portals.lock();
            for (int n = 0; n < portals.size(); n++) {
                if (portals.isOccupied(n)) {
                    GameData.coinCount = portals.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            portals.unlock();
            GameData.coinCount = savedCoin2;
            Collection traps = (Collection) GameData.levelTraps.get(GameData.levelIndex);
            traps.lock();
            for (int n = 0; n < traps.size(); n++) {
                if (traps.isOccupied(n)) {
                    // alignTrapLinks can write levelObjects and levelTiles for list-39 slots, and
                    // the placement loops below read those two maps for this slot. This pass
                    // therefore has to finish before any trap is moved.
                    alignTrapLinks(GameData.coinCount = traps.get(n));
                }
            }
            traps.unlock();
            GameData.coinCount = savedCoin2;
            // With levelSounds 0, each trap goes to the slot's bottom-right corner minus the
            // stored offsets. Any other value keeps the slot's x and only raises the trap by
            // levelTiles. For a slot at x 100000 and width 200000 with levelObjects 40000, the
            // trap's x is 260000.
            if (((Integer) GameData.levelSounds.get(GameData.levelIndex)).intValue() == 0L) {
                int savedCoin3 = GameData.coinCount;
                Collection traps2 = (Collection) GameData.levelTraps.get(GameData.levelIndex);
                traps2.lock();
                for (int n = 0; n < traps2.size(); n++) {
                    if (traps2.isOccupied(n)) {
                        GameData.coinCount = traps2.get(n);
                        Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount),
                                (int) ((long) Placer.getX(state, GameData.levelIndex) + Placer.getWidth(state, GameData.levelIndex)
                                        - ((Integer) GameData.levelObjects.get(GameData.levelIndex)).intValue()),
                                (int) ((long) Placer.getY(state, GameData.levelIndex) + Placer.getHeight(state, GameData.levelIndex)
                                        - ((Integer) GameData.levelTiles.get(GameData.levelIndex)).intValue()));
                    }
                }
                traps2.unlock();
                GameData.coinCount = savedCoin3;
            } else {
                int savedCoin3 = GameData.coinCount;
                Collection traps2 = (Collection) GameData.levelTraps.get(GameData.levelIndex);
                traps2.lock();
                for (int n = 0; n < traps2.size(); n++) {
                    if (traps2.isOccupied(n)) {
                        GameData.coinCount = traps2.get(n);
                        Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount), Placer.getX(state, GameData.levelIndex),
                                (int) ((long) Placer.getY(state, GameData.levelIndex) + Placer.getHeight(state, GameData.levelIndex)
                                        - ((Integer) GameData.levelTiles.get(GameData.levelIndex)).intValue()));
                    }
                }
                traps2.unlock();
                GameData.coinCount = savedCoin3;
            }
            int savedCoin3 = GameData.coinCount;
            Collection traps3 = (Collection) GameData.levelTraps.get(GameData.levelIndex);
            traps3.lock();
            for (int n = 0; n < traps3.size(); n++) {
                if (traps3.isOccupied(n)) {
                    GameData.coinCount = traps3.get(n);
                    // Traps are only made animated after they have been moved.
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), true);
                }
            }
            traps3.unlock();
            GameData.coinCount = savedCoin3;
            // The slot, its traps and its enemies all receive identical inputs built from
            // timeScales[0] and 777600.
            Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex),
                    (int) Periodic.phase(GameData.timeScales[0], 777600L), -(int) Periodic.cycles(GameData.timeScales[0], 777600L));
            int savedCoin4 = GameData.coinCount;
            Collection traps4 = (Collection) GameData.levelTraps.get(GameData.levelIndex);
            traps4.lock();
            for (int n = 0; n < traps4.size(); n++) {
                if (traps4.isOccupied(n)) {
                    GameData.coinCount = traps4.get(n);
                    Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount),
                            (int) Periodic.phase(GameData.timeScales[0], 777600L), -(int) Periodic.cycles(GameData.timeScales[0], 777600L));
                }
            }
            traps4.unlock();
            GameData.coinCount = savedCoin4;
            Collection enemies = (Collection) GameData.levelPaths.get(GameData.levelIndex);
            enemies.lock();
            for (int n = 0; n < enemies.size(); n++) {
                if (enemies.isOccupied(n)) {
                    GameData.coinCount = enemies.get(n);
                    Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount),
                            (int) Periodic.phase(GameData.timeScales[0], 777600L), -(int) Periodic.cycles(GameData.timeScales[0], 777600L));
                }
            }
            enemies.unlock();
            GameData.coinCount = savedCoin4;
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Sets up a newly spawned schedule entry. spawnDelay goes to its levelEffects and crossTime to
     * its levelSounds. The entry is placed on the left or right band with its bottom edge at y 0.
     * Portal, trap, block, item, door, layer and trigger children are then filed in the entry's
     * own collections. launchPortals finally starts the portals and adds one enemy.
     */
    private static void buildSchedule(int slotIndex, long spawnDelay, long crossTime) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        GameData.levelEffects.put(GameData.levelIndex, new Integer((int) spawnDelay));
        GameData.levelSounds.put(GameData.levelIndex, new Integer((int) crossTime));
        // A crossTime of exactly 2880 picks a start x in 0..720000. Any other value picks
        // 1641600..2304000 minus the entry's width, which keeps its right edge at or inside
        // 2304000. For a width above 662400 the lower bound of that second range exceeds the upper
        // one.
        if (((Integer) GameData.levelSounds.get(GameData.levelIndex)).intValue() == 2880L) {
            Item item = GameData.currentScreen = state.getItem(GameData.levelIndex);
            Placer.setRange(0L, 720000L);
            // A y of 0 minus the height leaves the entry's bottom edge at 0.
            Renderer.place(item, (int) (0L + Placer.nextInRange()), (int) (0L - Placer.getHeight(state, GameData.levelIndex)));
        } else {
            Item item = GameData.currentScreen = state.getItem(GameData.levelIndex);
            Placer.setRange(1641600L, 2304000L - Placer.getWidth(state, GameData.levelIndex));
            Renderer.place(item, (int) (0L + Placer.nextInRange()), (int) (0L - Placer.getHeight(state, GameData.levelIndex)));
        }

        // portal
        int portal = SpriteLoader.createSprite(22, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex2 = GameData.levelIndex;
        int savedScore2 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = portal;
        SpriteLoader.runSpriteScript(portal);
        Collection portals = (Collection) GameData.levelPortals.get(GameData.scoreValue);
        if (portals.count > 0) {
            // A non-empty collection is replaced in the map by its clone() before the add. The map
            // is then read again so the add lands on whatever instance is now stored. An empty
            // collection is added to where it is. Every collection that gains a member in this
            // class goes through the same step.
            GameData.levelPortals.put(GameData.scoreValue, portals.clone());
            portals = (Collection) GameData.levelPortals.get(GameData.scoreValue);
        }
        portals.add(GameData.levelIndex);
        // Each child is tagged in levelMarkers with the entry's levelEffects value. alignTrapLinks
        // and alignItemLinks pass that tag to setValuesIfMatch, which only touches list-39 slots
        // whose levelEffects equal it.
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue()));
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        // Only a crossTime of 0 anchors the portal and puts it at the entry's bottom-right corner.
        // Otherwise it keeps the entry's x and is only bottom-aligned.
        if (((Integer) GameData.levelSounds.get(GameData.scoreValue)).intValue() == 0L) {
            Renderer.mirror(GameData.currentScreen = state.getItem(GameData.levelIndex));
            Renderer.place(GameData.currentScreen,
                    (int) ((long) Placer.getX(state, GameData.scoreValue) + Placer.getWidth(state, GameData.scoreValue) - Placer.getWidth(state, GameData.levelIndex)),
                    (int) ((long) Placer.getY(state, GameData.scoreValue) + Placer.getHeight(state, GameData.scoreValue) - Placer.getHeight(state, GameData.levelIndex)));
        } else {
            Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), Placer.getX(state, GameData.scoreValue),
                    (int) ((long) Placer.getY(state, GameData.scoreValue) + Placer.getHeight(state, GameData.scoreValue) - Placer.getHeight(state, GameData.levelIndex)));
        }
        // currentScreen is set to the portal again, so setDepth acts on it whichever branch
        // ran.
        GameData.currentScreen = state.getItem(GameData.levelIndex);
        // Portal, trap, block, item and door each get 25920, which is 9 × 2880. Layer, trigger and
        // key get 34560, which is 12 × 2880.
        Renderer.setDepth(state, GameData.currentScreen, 25920);
        GameData.levelIndex = savedIndex2;
        GameData.scoreValue = savedScore2;

        // trap
        int trap = SpriteLoader.createSprite(24, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex3 = GameData.levelIndex;
        int savedScore3 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = trap;
        SpriteLoader.runSpriteScript(trap);
        Collection traps = (Collection) GameData.levelTraps.get(GameData.scoreValue);
        if (traps.count > 0) {
            GameData.levelTraps.put(GameData.scoreValue, traps.clone());
            traps = (Collection) GameData.levelTraps.get(GameData.scoreValue);
        }
        traps.add(GameData.levelIndex);
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue()));
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        // The trap is not positioned here; processEntries moves it once the entry's effect value
        // comes up.
        Renderer.setDepth(state, GameData.currentScreen, 25920);
        if (((Integer) GameData.levelSounds.get(GameData.scoreValue)).intValue() == 0L) {
            Renderer.mirror(GameData.currentScreen = state.getItem(GameData.levelIndex));
        }
        GameData.levelIndex = savedIndex3;
        GameData.scoreValue = savedScore3;

        // block
        int block = SpriteLoader.createSprite(21, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex4 = GameData.levelIndex;
        int savedScore4 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = block;
        SpriteLoader.runSpriteScript(block);
        Collection blocks = (Collection) GameData.levelEnemies.get(GameData.scoreValue);
        if (blocks.count > 0) {
            GameData.levelEnemies.put(GameData.scoreValue, blocks.clone());
            blocks = (Collection) GameData.levelEnemies.get(GameData.scoreValue);
        }
        blocks.add(GameData.levelIndex);
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue()));
        // ActivityTicker places the blocks when the entry lands.
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        Renderer.setDepth(state, GameData.currentScreen, 25920);
        if (((Integer) GameData.levelSounds.get(GameData.scoreValue)).intValue() == 0L) {
            Renderer.mirror(GameData.currentScreen = state.getItem(GameData.levelIndex));
        }
        GameData.levelIndex = savedIndex4;
        GameData.scoreValue = savedScore4;

        // item
        int item = SpriteLoader.createSprite(25, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex5 = GameData.levelIndex;
        int savedScore5 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = item;
        SpriteLoader.runSpriteScript(item);
        Collection items = (Collection) GameData.levelItems.get(GameData.scoreValue);
        if (items.count > 0) {
            GameData.levelItems.put(GameData.scoreValue, items.clone());
            items = (Collection) GameData.levelItems.get(GameData.scoreValue);
        }
        items.add(GameData.levelIndex);
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue()));
        // The item is not positioned here; releaseItems moves it.
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        Renderer.setDepth(state, GameData.currentScreen, 25920);
        if (((Integer) GameData.levelSounds.get(GameData.scoreValue)).intValue() == 0L) {
            Renderer.mirror(GameData.currentScreen = state.getItem(GameData.levelIndex));
        }
        GameData.levelIndex = savedIndex5;
        GameData.scoreValue = savedScore5;

        // door
        int door = SpriteLoader.createSprite(23, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex6 = GameData.levelIndex;
        int savedScore6 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = door;
        SpriteLoader.runSpriteScript(door);
        Collection doors = (Collection) GameData.levelDoors.get(GameData.scoreValue);
        if (doors.count > 0) {
            GameData.levelDoors.put(GameData.scoreValue, doors.clone());
            doors = (Collection) GameData.levelDoors.get(GameData.scoreValue);
        }
        doors.add(GameData.levelIndex);
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue()));
        // The door is not positioned here; stopRow moves it onto the entry.
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        Renderer.setDepth(state, GameData.currentScreen, 25920);
        if (((Integer) GameData.levelSounds.get(GameData.scoreValue)).intValue() == 0L) {
            Renderer.mirror(GameData.currentScreen = state.getItem(GameData.levelIndex));
        }
        GameData.levelIndex = savedIndex6;
        GameData.scoreValue = savedScore6;

        // layer
        int layer = SpriteLoader.createSprite(17, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex7 = GameData.levelIndex;
        int savedScore7 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = layer;
        SpriteLoader.runSpriteScript(layer);
        Collection layers = (Collection) GameData.levelLayers.get(GameData.scoreValue);
        if (layers.count > 0) {
            GameData.levelLayers.put(GameData.scoreValue, layers.clone());
            layers = (Collection) GameData.levelLayers.get(GameData.scoreValue);
        }
        layers.add(GameData.levelIndex);
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue()));
        // The layer is not positioned here; updateLinks moves it on the layer path.
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        Renderer.setDepth(state, GameData.currentScreen, 34560);
        GameData.levelMisc.put(GameData.levelIndex, new Integer(2880));
        GameData.levelIndex = savedIndex7;
        GameData.scoreValue = savedScore7;

        // trigger
        int trigger = SpriteLoader.createSprite(26, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex8 = GameData.levelIndex;
        int savedScore8 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = trigger;
        SpriteLoader.runSpriteScript(trigger);
        Collection triggers = (Collection) GameData.levelTriggers.get(GameData.scoreValue);
        if (triggers.count > 0) {
            GameData.levelTriggers.put(GameData.scoreValue, triggers.clone());
            triggers = (Collection) GameData.levelTriggers.get(GameData.scoreValue);
        }
        triggers.add(GameData.levelIndex);
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue()));
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        Renderer.setDepth(state, GameData.currentScreen, 34560);
        // The trigger is not positioned here; updateLinks moves it on the trigger path.
        GameData.levelMisc.put(GameData.levelIndex, new Integer(2880));
        GameData.levelIndex = savedIndex8;
        GameData.scoreValue = savedScore8;

        // Runs after all seven children exist, so the portal collection already holds the new
        // portal.
        launchPortals(GameData.levelIndex);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Speeds the schedule up: timeScales[3] falls by 144000 down to a floor, and indexes 0 and 1
     * rise by 28800 with no cap.
     */
    public static final void speedUp(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;
        // Each call shortens timeScales[3] by 144000. From the default 8640000, the floor of
        // 1440000 is reached after (8640000 - 1440000) / 144000 = 50 calls.
        GameData.timeScales[3] = -144000 + GameData.timeScales[3];
        // Clamped rather than refused, so later calls leave index 3 at 1440000 while indexes 0 and
        // 1 keep growing. After the first 50 calls from the defaults, those two stand at 288000 +
        // 50 × 28800 = 1728000.
        if (GameData.timeScales[3] < 1440000L) GameData.timeScales[3] = 1440000;

        GameData.timeScales[0] = GameData.timeScales[0] + 28800;
        GameData.timeScales[1] = GameData.timeScales[1] + 28800;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Acts only when the slot's levelEffects equals phaseValue. It freezes blocks and realigns
     * items through alignItemLinks. Items are then placed the way processEntries places traps,
     * refreshed from timeScales[1] and animated.
     */
    public static final void releaseItems(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == phaseValue) {
            int savedCoin2 = GameData.coinCount;
            Collection blocks = (Collection) GameData.levelEnemies.get(GameData.levelIndex);
            blocks.lock();
            for (int n = 0; n < blocks.size(); n++) {
                if (blocks.isOccupied(n)) {
                    GameData.coinCount = blocks.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            blocks.unlock();
            GameData.coinCount = savedCoin2;
            Collection items = (Collection) GameData.levelItems.get(GameData.levelIndex);
            items.lock();
            for (int n = 0; n < items.size(); n++) {
                if (items.isOccupied(n)) {
                    alignItemLinks(GameData.coinCount = items.get(n));
                }
            }
            items.unlock();
            GameData.coinCount = savedCoin2;
            if (((Integer) GameData.levelSounds.get(GameData.levelIndex)).intValue() == 0L) {
                int savedCoin3 = GameData.coinCount;
                Collection items2 = (Collection) GameData.levelItems.get(GameData.levelIndex);
                items2.lock();
                for (int n = 0; n < items2.size(); n++) {
                    if (items2.isOccupied(n)) {
                        GameData.coinCount = items2.get(n);
                        Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount),
                                (int) ((long) Placer.getX(state, GameData.levelIndex) + Placer.getWidth(state, GameData.levelIndex)
                                        - ((Integer) GameData.levelObjects.get(GameData.levelIndex)).intValue()),
                                (int) ((long) Placer.getY(state, GameData.levelIndex) + Placer.getHeight(state, GameData.levelIndex)
                                        - ((Integer) GameData.levelTiles.get(GameData.levelIndex)).intValue()));
                        // The bottom-right branch refreshes with 518400 as the second Periodic
                        // input and the other branch with 0. launchText pairs the same two
                        // constants with its own side test.
                        Renderer.setVelocity(GameData.currentScreen, (int) Periodic.phase(GameData.timeScales[1], 518400L),
                                -(int) Periodic.cycles(GameData.timeScales[1], 518400L));
                    }
                }
                items2.unlock();
                GameData.coinCount = savedCoin3;
            } else {
                int savedCoin3 = GameData.coinCount;
                Collection items2 = (Collection) GameData.levelItems.get(GameData.levelIndex);
                items2.lock();
                for (int n = 0; n < items2.size(); n++) {
                    if (items2.isOccupied(n)) {
                        GameData.coinCount = items2.get(n);
                        Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount), Placer.getX(state, GameData.levelIndex),
                                (int) ((long) Placer.getY(state, GameData.levelIndex) + Placer.getHeight(state, GameData.levelIndex)
                                        - ((Integer) GameData.levelTiles.get(GameData.levelIndex)).intValue()));
                        Renderer.setVelocity(GameData.currentScreen, (int) Periodic.phase(GameData.timeScales[1], 0L),
                                -(int) Periodic.cycles(GameData.timeScales[1], 0L));
                    }
                }
                items2.unlock();
                GameData.coinCount = savedCoin3;
            }
            int savedCoin3 = GameData.coinCount;
            Collection items3 = (Collection) GameData.levelItems.get(GameData.levelIndex);
            items3.lock();
            for (int n = 0; n < items3.size(); n++) {
                if (items3.isOccupied(n)) {
                    GameData.coinCount = items3.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), true);
                }
            }
            items3.unlock();
            GameData.coinCount = savedCoin3;
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Sets up an alternate entry. markerValue goes to levelMarkers and effectValue to
     * levelEffects. The entry is placed at y 748800 just outside the left or right edge and gets
     * text, link and key children; launchText then starts the text.
     */
    private static void buildAltSchedule(int slotIndex, long markerValue, long effectValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        GameData.levelMarkers.put(GameData.levelIndex, new Integer((int) markerValue));
        GameData.levelEffects.put(GameData.levelIndex, new Integer((int) effectValue));
        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == 2880L) {
            // Puts the entry fully left of x 0, with its right edge at 0. The other branch puts
            // its left edge one width beyond 2304000.
            Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) (0L - Placer.getWidth(state, GameData.levelIndex)), 748800);
        } else {
            Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) (2304000L + Placer.getWidth(state, GameData.levelIndex)), 748800);
        }

        // text
        int text = SpriteLoader.createSprite(19, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex2 = GameData.levelIndex;
        int savedScore2 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = text;
        SpriteLoader.runSpriteScript(text);
        Collection texts = (Collection) GameData.levelText.get(GameData.scoreValue);
        if (texts.count > 0) {
            GameData.levelText.put(GameData.scoreValue, texts.clone());
            texts = (Collection) GameData.levelText.get(GameData.scoreValue);
        }
        texts.add(GameData.levelIndex);
        // Children of the alternate entry are tagged with the entry's levelMarkers value, where
        // buildSchedule uses levelEffects.
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelMarkers.get(GameData.scoreValue)).intValue()));
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        // Only an effect value of 0 anchors the text and puts it at the entry's bottom-right
        // corner. Otherwise it keeps the entry's x and is only bottom-aligned.
        if (((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue() == 0L) {
            Renderer.mirror(GameData.currentScreen = state.getItem(GameData.levelIndex));
            Renderer.place(GameData.currentScreen,
                    (int) ((long) Placer.getX(state, GameData.scoreValue) + Placer.getWidth(state, GameData.scoreValue) - Placer.getWidth(state, GameData.levelIndex)),
                    (int) ((long) Placer.getY(state, GameData.scoreValue) + Placer.getHeight(state, GameData.scoreValue) - Placer.getHeight(state, GameData.levelIndex)));
        } else {
            Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), Placer.getX(state, GameData.scoreValue),
                    (int) ((long) Placer.getY(state, GameData.scoreValue) + Placer.getHeight(state, GameData.scoreValue) - Placer.getHeight(state, GameData.levelIndex)));
        }
        GameData.currentScreen = state.getItem(GameData.levelIndex);
        Renderer.setDepth(state, GameData.currentScreen, 25920);
        GameData.levelIndex = savedIndex2;
        GameData.scoreValue = savedScore2;

        // link
        int link = SpriteLoader.createSprite(18, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex3 = GameData.levelIndex;
        int savedScore3 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = link;
        SpriteLoader.runSpriteScript(link);
        Collection links = (Collection) GameData.levelPickups.get(GameData.scoreValue);
        if (links.count > 0) {
            GameData.levelPickups.put(GameData.scoreValue, links.clone());
            links = (Collection) GameData.levelPickups.get(GameData.scoreValue);
        }
        links.add(GameData.levelIndex);
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelMarkers.get(GameData.scoreValue)).intValue()));
        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        if (((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue() == 0L) {
            Renderer.mirror(GameData.currentScreen = state.getItem(GameData.levelIndex));
        }
        // Placed at the entry's top-left whether or not it was anchored above.
        Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), Placer.getX(state, GameData.scoreValue), Placer.getY(state, GameData.scoreValue));
        Renderer.setDepth(state, GameData.currentScreen, 25920);
        GameData.levelIndex = savedIndex3;
        GameData.scoreValue = savedScore3;

        // key
        int key = SpriteLoader.createSprite(17, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedIndex4 = GameData.levelIndex;
        int savedScore4 = GameData.scoreValue;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = key;
        SpriteLoader.runSpriteScript(key);
        Collection keys = (Collection) GameData.levelBlocks.get(GameData.scoreValue);
        if (keys.count > 0) {
            GameData.levelBlocks.put(GameData.scoreValue, keys.clone());
            keys = (Collection) GameData.levelBlocks.get(GameData.scoreValue);
        }
        keys.add(GameData.levelIndex);
        GameData.levelMarkers.put(GameData.levelIndex, new Integer(((Integer) GameData.levelMarkers.get(GameData.scoreValue)).intValue()));
        // The key gets 5760 in levelMisc and is placed at the entry's top-left before it is
        // stopped.
        GameData.levelMisc.put(GameData.levelIndex, new Integer(5760));
        Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), Placer.getX(state, GameData.scoreValue), Placer.getY(state, GameData.scoreValue));
        Renderer.setVisible(GameData.currentScreen, false);
        Renderer.setDepth(state, GameData.currentScreen, 34560);
        GameData.levelIndex = savedIndex4;
        GameData.scoreValue = savedScore4;

        // Runs last, so the text collection already holds the new text.
        launchText(GameData.levelIndex);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Sets depth 5 on the slot; lowerSlot sets 4.
     */
    public static final void raiseSlot(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        GameData.currentScreen = state.getItem(GameData.levelIndex);
        Renderer.setLayer(state, GameData.currentScreen, 5);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Acts only when the slot's levelEffects equals phaseValue. The slot, blocks and items are
     * refreshed with zero inputs and blocks and items are stopped; doors are then moved onto the
     * slot, animated and shifted by 4.
     */
    public static final void stopRow(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == phaseValue) {
            // Both Periodic inputs are 0 here, the same form markSlot, updateLinks, updateMarks
            // and stopAltRow use.
            Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
            int savedCoin2 = GameData.coinCount;
            Collection blocks = (Collection) GameData.levelEnemies.get(GameData.levelIndex);
            blocks.lock();
            for (int n = 0; n < blocks.size(); n++) {
                if (blocks.isOccupied(n)) {
                    GameData.coinCount = blocks.get(n);
                    Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
                }
            }
            blocks.unlock();
            GameData.coinCount = savedCoin2;
            Collection items = (Collection) GameData.levelItems.get(GameData.levelIndex);
            items.lock();
            for (int n = 0; n < items.size(); n++) {
                if (items.isOccupied(n)) {
                    GameData.coinCount = items.get(n);
                    Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
                }
            }
            items.unlock();
            GameData.coinCount = savedCoin2;
            Collection blocks2 = (Collection) GameData.levelEnemies.get(GameData.levelIndex);
            blocks2.lock();
            for (int n = 0; n < blocks2.size(); n++) {
                if (blocks2.isOccupied(n)) {
                    GameData.coinCount = blocks2.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            blocks2.unlock();
            GameData.coinCount = savedCoin2;
            Collection items2 = (Collection) GameData.levelItems.get(GameData.levelIndex);
            items2.lock();
            for (int n = 0; n < items2.size(); n++) {
                if (items2.isOccupied(n)) {
                    GameData.coinCount = items2.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            items2.unlock();
            GameData.coinCount = savedCoin2;
            Collection doors = (Collection) GameData.levelDoors.get(GameData.levelIndex);
            doors.lock();
            for (int n = 0; n < doors.size(); n++) {
                if (doors.isOccupied(n)) {
                    GameData.coinCount = doors.get(n);
                    Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount), Placer.getX(state, GameData.levelIndex), Placer.getY(state, GameData.levelIndex));
                    Renderer.setVisible(GameData.currentScreen, true);
                    // The door is moved and animated before it is shifted.
                    Renderer.playAnimation(state, GameData.currentScreen, 4);
                }
            }
            doors.unlock();
            GameData.coinCount = savedCoin2;
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Sets depth 4 on the slot; raiseSlot sets 5.
     */
    public static final void lowerSlot(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        GameData.currentScreen = state.getItem(GameData.levelIndex);
        Renderer.setLayer(state, GameData.currentScreen, 4);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Acts only when the slot's levelEffects equals phaseValue. It runs resetTimers on list 16 and
     * stops the doors. It then attaches all eight child collections and the slot and enqueues 39
     * on Renderer index 5.
     */
    public static final void clearRow(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == phaseValue) {
            IdList list16 = Almanac.groups[16];
            Almanac.groupDepth[16]++;
            for (int n = 0; n < list16.count; n++) {
                if (list16.values[n] != -1) {
                    // resetTimers can reach endLevel, which clears timeScales[4] and attaches list
                    // contents. That can happen before this method's own attach passes below have
                    // run.
                    resetTimers(GameData.coinCount = list16.values[n]);
                }
            }
            Almanac.groupDepth[16]--;
            if (Almanac.groupDepth[16] < 0) Almanac.groupDepth[16] = 0;

            int savedCoin2 = GameData.coinCount;
            Collection doors = (Collection) GameData.levelDoors.get(GameData.levelIndex);
            doors.lock();
            for (int n = 0; n < doors.size(); n++) {
                if (doors.isOccupied(n)) {
                    GameData.coinCount = doors.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            doors.unlock();
            GameData.coinCount = savedCoin2;
            Collection portals = (Collection) GameData.levelPortals.get(GameData.levelIndex);
            portals.lock();
            for (int n = 0; n < portals.size(); n++) {
                if (portals.isOccupied(n)) {
                    GameData.coinCount = portals.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            portals.unlock();
            GameData.coinCount = savedCoin2;
            Collection traps = (Collection) GameData.levelTraps.get(GameData.levelIndex);
            traps.lock();
            for (int n = 0; n < traps.size(); n++) {
                if (traps.isOccupied(n)) {
                    GameData.coinCount = traps.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            traps.unlock();
            GameData.coinCount = savedCoin2;
            Collection blocks = (Collection) GameData.levelEnemies.get(GameData.levelIndex);
            blocks.lock();
            for (int n = 0; n < blocks.size(); n++) {
                if (blocks.isOccupied(n)) {
                    GameData.coinCount = blocks.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            blocks.unlock();
            GameData.coinCount = savedCoin2;
            Collection items = (Collection) GameData.levelItems.get(GameData.levelIndex);
            items.lock();
            for (int n = 0; n < items.size(); n++) {
                if (items.isOccupied(n)) {
                    GameData.coinCount = items.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            items.unlock();
            GameData.coinCount = savedCoin2;
            Collection doors2 = (Collection) GameData.levelDoors.get(GameData.levelIndex);
            doors2.lock();
            for (int n = 0; n < doors2.size(); n++) {
                if (doors2.isOccupied(n)) {
                    GameData.coinCount = doors2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            doors2.unlock();
            GameData.coinCount = savedCoin2;
            Collection layers = (Collection) GameData.levelLayers.get(GameData.levelIndex);
            layers.lock();
            for (int n = 0; n < layers.size(); n++) {
                if (layers.isOccupied(n)) {
                    GameData.coinCount = layers.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            layers.unlock();
            GameData.coinCount = savedCoin2;
            Collection triggers = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
            triggers.lock();
            for (int n = 0; n < triggers.size(); n++) {
                if (triggers.isOccupied(n)) {
                    GameData.coinCount = triggers.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            triggers.unlock();
            GameData.coinCount = savedCoin2;
            Collection enemies = (Collection) GameData.levelPaths.get(GameData.levelIndex);
            enemies.lock();
            for (int n = 0; n < enemies.size(); n++) {
                if (enemies.isOccupied(n)) {
                    GameData.coinCount = enemies.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            enemies.unlock();
            GameData.coinCount = savedCoin2;
            // The slot is attached after all of its children.
            Renderer.removeItem(state, GameData.levelIndex);
            Renderer.playSound(5, 39, 0, false);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Records this slot's width and height on every list-39 slot whose levelEffects equals this
     * slot's levelMarkers. alignItemLinks and alignTrapLinks have the same body.
     */
    public static final void alignLinks(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.values[n] != -1) {
                setValuesIfMatch(GameData.coinCount = list39.values[n], ((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue(),
                        Placer.getWidth(state, GameData.levelIndex), Placer.getHeight(state, GameData.levelIndex));
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Acts only when levelEffects equals phaseValue. With levelSprites 0, layers and triggers are
     * stopped, and layers, triggers, enemies and the slot are attached. Otherwise layers are
     * stopped and attached, while the slot, triggers and enemies are refreshed with 1728000 and
     * 259200.
     */
    public static final void clearLayers(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == phaseValue) {
            if (((Integer) GameData.levelSprites.get(GameData.levelIndex)).intValue() == 0L) {
                int savedCoin2 = GameData.coinCount;
                Collection layers = (Collection) GameData.levelLayers.get(GameData.levelIndex);
                layers.lock();
                for (int n = 0; n < layers.size(); n++) {
                    if (layers.isOccupied(n)) {
                        GameData.coinCount = layers.get(n);
                        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                    }
                }
                layers.unlock();
                GameData.coinCount = savedCoin2;
                Collection triggers = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
                triggers.lock();
                for (int n = 0; n < triggers.size(); n++) {
                    if (triggers.isOccupied(n)) {
                        GameData.coinCount = triggers.get(n);
                        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                    }
                }
                triggers.unlock();
                GameData.coinCount = savedCoin2;
                Collection layers2 = (Collection) GameData.levelLayers.get(GameData.levelIndex);
                layers2.lock();
                for (int n = 0; n < layers2.size(); n++) {
                    if (layers2.isOccupied(n)) {
                        GameData.coinCount = layers2.get(n);
                        Renderer.removeItem(state, GameData.coinCount);
                    }
                }
                layers2.unlock();
                GameData.coinCount = savedCoin2;
                Collection triggers2 = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
                triggers2.lock();
                for (int n = 0; n < triggers2.size(); n++) {
                    if (triggers2.isOccupied(n)) {
                        GameData.coinCount = triggers2.get(n);
                        Renderer.removeItem(state, GameData.coinCount);
                    }
                }
                triggers2.unlock();
                GameData.coinCount = savedCoin2;
                Collection enemies = (Collection) GameData.levelPaths.get(GameData.levelIndex);
                enemies.lock();
                for (int n = 0; n < enemies.size(); n++) {
                    if (enemies.isOccupied(n)) {
                        GameData.coinCount = enemies.get(n);
                        Renderer.removeItem(state, GameData.coinCount);
                    }
                }
                enemies.unlock();
                GameData.coinCount = savedCoin2;
                Renderer.removeItem(state, GameData.levelIndex);
            } else {
                int savedCoin2 = GameData.coinCount;
                Collection layers = (Collection) GameData.levelLayers.get(GameData.levelIndex);
                layers.lock();
                for (int n = 0; n < layers.size(); n++) {
                    if (layers.isOccupied(n)) {
                        GameData.coinCount = layers.get(n);
                        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                        Renderer.removeItem(state, GameData.coinCount);
                    }
                }
                layers.unlock();
                GameData.coinCount = savedCoin2;
                Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex),
                        (int) Periodic.phase(1728000L, 259200L), -(int) Periodic.cycles(1728000L, 259200L));
                int savedCoin3 = GameData.coinCount;
                Collection triggers = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
                triggers.lock();
                for (int n = 0; n < triggers.size(); n++) {
                    if (triggers.isOccupied(n)) {
                        GameData.coinCount = triggers.get(n);
                        Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount),
                                (int) Periodic.phase(1728000L, 259200L), -(int) Periodic.cycles(1728000L, 259200L));
                    }
                }
                triggers.unlock();
                GameData.coinCount = savedCoin3;
                Collection enemies = (Collection) GameData.levelPaths.get(GameData.levelIndex);
                enemies.lock();
                for (int n = 0; n < enemies.size(); n++) {
                    if (enemies.isOccupied(n)) {
                        GameData.coinCount = enemies.get(n);
                        Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount),
                                (int) Periodic.phase(1728000L, 259200L), -(int) Periodic.cycles(1728000L, 259200L));
                    }
                }
                enemies.unlock();
                GameData.coinCount = savedCoin3;
            }
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * When timeScales[2] is 5760, scales the slot's levelMisc and levelMarkers by 4320 / 2880,
     * that is by one and a half. Any other value leaves both untouched.
     */
    public static final void scaleTimers(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (GameData.timeScales[2] == 5760L) {
            // The product is formed in long before dividing, so a large entry cannot overflow int
            // partway through. The quotient truncates toward zero, so 2880 becomes 4320, 5 becomes
            // 7 and -5 becomes -7. Results above int range wrap in the final cast; that starts for
            // entries past about 1431655764.
            GameData.levelMisc.put(GameData.levelIndex,
                    new Integer((int) (((Integer) GameData.levelMisc.get(GameData.levelIndex)).intValue() * 4320L / 2880L)));
            GameData.levelMarkers.put(GameData.levelIndex,
                    new Integer((int) (((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue() * 4320L / 2880L)));
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Matches on levelMarkers, not levelEffects, before calling stopAltRow.
     */
    public static final void stopIfMarked(int slotIndex, long phaseValue) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue() == phaseValue) {
            stopAltRow(GameData.levelIndex);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Refreshes the slot, its portals and its enemies with zero inputs, without a phase check.
     */
    public static final void markSlot(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
        int savedCoin2 = GameData.coinCount;
        Collection portals = (Collection) GameData.levelPortals.get(GameData.levelIndex);
        portals.lock();
        for (int n = 0; n < portals.size(); n++) {
            if (portals.isOccupied(n)) {
                GameData.coinCount = portals.get(n);
                Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
            }
        }
        portals.unlock();
        GameData.coinCount = savedCoin2;
        Collection enemies = (Collection) GameData.levelPaths.get(GameData.levelIndex);
        enemies.lock();
        for (int n = 0; n < enemies.size(); n++) {
            if (enemies.isOccupied(n)) {
                GameData.coinCount = enemies.get(n);
                Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
            }
        }
        enemies.unlock();
        GameData.coinCount = savedCoin2;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Acts only when the slot's levelMarkers equals phaseValue. It runs resetTimers on list 16 and
     * stops the links. It then attaches texts, links, keys and the slot and enqueues 40 on
     * Renderer index 5.
     */
    public static final void clearLinks(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue() == phaseValue) {
            IdList list16 = Almanac.groups[16];
            Almanac.groupDepth[16]++;
            for (int n = 0; n < list16.count; n++) {
                if (list16.values[n] != -1) {
                    resetTimers(GameData.coinCount = list16.values[n]);
                }
            }
            Almanac.groupDepth[16]--;
            if (Almanac.groupDepth[16] < 0) Almanac.groupDepth[16] = 0;

            int savedCoin2 = GameData.coinCount;
            Collection links = (Collection) GameData.levelPickups.get(GameData.levelIndex);
            links.lock();
            for (int n = 0; n < links.size(); n++) {
                if (links.isOccupied(n)) {
                    GameData.coinCount = links.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            links.unlock();
            GameData.coinCount = savedCoin2;
            Collection texts = (Collection) GameData.levelText.get(GameData.levelIndex);
            texts.lock();
            for (int n = 0; n < texts.size(); n++) {
                if (texts.isOccupied(n)) {
                    GameData.coinCount = texts.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            texts.unlock();
            GameData.coinCount = savedCoin2;
            Collection links2 = (Collection) GameData.levelPickups.get(GameData.levelIndex);
            links2.lock();
            for (int n = 0; n < links2.size(); n++) {
                if (links2.isOccupied(n)) {
                    GameData.coinCount = links2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            links2.unlock();
            GameData.coinCount = savedCoin2;
            Collection keys = (Collection) GameData.levelBlocks.get(GameData.levelIndex);
            keys.lock();
            for (int n = 0; n < keys.size(); n++) {
                if (keys.isOccupied(n)) {
                    GameData.coinCount = keys.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            keys.unlock();
            GameData.coinCount = savedCoin2;
            Renderer.removeItem(state, GameData.levelIndex);
            Renderer.playSound(5, 40, 0, false);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Like scaleTimers, but only levelMisc is scaled.
     */
    public static final void scaleMisc(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (GameData.timeScales[2] == 5760L) {
            GameData.levelMisc.put(GameData.levelIndex,
                    new Integer((int) (((Integer) GameData.levelMisc.get(GameData.levelIndex)).intValue() * 4320L / 2880L)));
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Acts only when the slot's levelMarkers equals phaseValue: each key is stopped and attached,
     * and then the slot is attached.
     */
    public static final void clearKeys(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue() == phaseValue) {
            int savedCoin2 = GameData.coinCount;
            Collection keys = (Collection) GameData.levelBlocks.get(GameData.levelIndex);
            keys.lock();
            for (int n = 0; n < keys.size(); n++) {
                if (keys.isOccupied(n)) {
                    GameData.coinCount = keys.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            keys.unlock();
            GameData.coinCount = savedCoin2;
            Renderer.removeItem(state, GameData.levelIndex);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Enqueues sprite entry 7 for the slot with its span and 250.
     */
    public static final void playStartAnimation(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        GameData.currentScreen = state.getItem(GameData.levelIndex);
        Renderer.startTimer(7, GameData.levelIndex, GameData.currentScreen.span, 250, false);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Same body as refreshSlot; phaseValue is narrowed to int in the same way.
     */
    public static final void refreshLinks(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        IdList list40 = Almanac.groups[40];
        Almanac.groupDepth[40]++;
        for (int n = 0; n < list40.count; n++) {
            if (list40.values[n] != -1) {
                updateMarks(GameData.coinCount = list40.values[n], (int) phaseValue);
            }
        }
        Almanac.groupDepth[40]--;
        if (Almanac.groupDepth[40] < 0) Almanac.groupDepth[40] = 0;

        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.values[n] != -1) {
                updateLinks(GameData.coinCount = list39.values[n], (int) phaseValue);
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), false);
        Renderer.removeItem(state, GameData.levelIndex);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Enqueues sprite entry 8 for the slot and then resets timeScales through restoreDefaults.
     */
    public static final void playResetAnimation(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        GameData.currentScreen = state.getItem(GameData.levelIndex);
        Renderer.startTimer(8, GameData.levelIndex, GameData.currentScreen.span, 250, false);
        restoreDefaults(GameData.levelIndex);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Animates each list-57 member whose levelMisc is at or below phaseValue. Because the test is
     * <=, a member that passed its threshold earlier is set animated again on every later call.
     */
    public static final void checkClock(int slotIndex, long phaseValue) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        IdList list57 = Almanac.groups[57];
        Almanac.groupDepth[57]++;
        for (int n = 0; n < list57.count; n++) {
            if (list57.values[n] != -1) {
                animateIfDue(GameData.coinCount = list57.values[n], (int) phaseValue);
            }
        }
        Almanac.groupDepth[57]--;
        if (Almanac.groupDepth[57] < 0) Almanac.groupDepth[57] = 0;

        // Only an exact 288000 requests the pending state; larger or smaller phase values skip it.
        // 288000 is also the value scheduleDay gives the moon in levelMisc.
        if (phaseValue == 288000L) {
            CupidCanvas.instance.setPendingState(ViewTransform.toTile(5760L), false);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Stops Renderer indexes 1, 2 and 3, then 0.
     */
    public static final void stopAll(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        Renderer.stopSound(1);
        Renderer.stopSound(2);
        Renderer.stopSound(3);
        Renderer.stopSound(0);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Acts only when the slot's levelEffects equals phaseValue. It bumps the list-15 counters,
     * stops and attaches portals, traps, blocks, items and doors. It then plays the layer or
     * trigger path, which moves the children, adds a bonus to each counter and shows it in a
     * label. Finally every list-11 member is rolled.
     */
    private static void updateLinks(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == phaseValue) {
            IdList list15 = Almanac.groups[15];
            Almanac.groupDepth[15]++;
            for (int n = 0; n < list15.count; n++) {
                if (list15.values[n] != -1) {
                    int id = GameData.coinCount = list15.values[n];
                    // Each list-15 counter gains 2880 in levelSounds, and event 3 names that
                    // counter.
                    int before = (Integer) GameData.levelSounds.get(GameData.coinCount);
                    int after = ((Integer) GameData.levelSounds.get(GameData.coinCount)).intValue() + 2880;
                    GameData.levelSounds.put(GameData.coinCount, new Integer(after));
                    if (before != after) {
                        CupidCanvas.instance.dispatchStateEvent(3, id);
                    }
                }
            }
            Almanac.groupDepth[15]--;
            if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

            Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
            int savedCoin2 = GameData.coinCount;
            Collection portals = (Collection) GameData.levelPortals.get(GameData.levelIndex);
            portals.lock();
            for (int n = 0; n < portals.size(); n++) {
                if (portals.isOccupied(n)) {
                    GameData.coinCount = portals.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            portals.unlock();
            GameData.coinCount = savedCoin2;
            Collection traps = (Collection) GameData.levelTraps.get(GameData.levelIndex);
            traps.lock();
            for (int n = 0; n < traps.size(); n++) {
                if (traps.isOccupied(n)) {
                    GameData.coinCount = traps.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            traps.unlock();
            GameData.coinCount = savedCoin2;
            Collection blocks = (Collection) GameData.levelEnemies.get(GameData.levelIndex);
            blocks.lock();
            for (int n = 0; n < blocks.size(); n++) {
                if (blocks.isOccupied(n)) {
                    GameData.coinCount = blocks.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            blocks.unlock();
            GameData.coinCount = savedCoin2;
            Collection items = (Collection) GameData.levelItems.get(GameData.levelIndex);
            items.lock();
            for (int n = 0; n < items.size(); n++) {
                if (items.isOccupied(n)) {
                    GameData.coinCount = items.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            items.unlock();
            GameData.coinCount = savedCoin2;
            Collection doors = (Collection) GameData.levelDoors.get(GameData.levelIndex);
            doors.lock();
            for (int n = 0; n < doors.size(); n++) {
                if (doors.isOccupied(n)) {
                    GameData.coinCount = doors.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            doors.unlock();
            GameData.coinCount = savedCoin2;
            Collection portals2 = (Collection) GameData.levelPortals.get(GameData.levelIndex);
            portals2.lock();
            for (int n = 0; n < portals2.size(); n++) {
                if (portals2.isOccupied(n)) {
                    GameData.coinCount = portals2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            portals2.unlock();
            GameData.coinCount = savedCoin2;
            Collection traps2 = (Collection) GameData.levelTraps.get(GameData.levelIndex);
            traps2.lock();
            for (int n = 0; n < traps2.size(); n++) {
                if (traps2.isOccupied(n)) {
                    GameData.coinCount = traps2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            traps2.unlock();
            GameData.coinCount = savedCoin2;
            Collection blocks2 = (Collection) GameData.levelEnemies.get(GameData.levelIndex);
            blocks2.lock();
            for (int n = 0; n < blocks2.size(); n++) {
                if (blocks2.isOccupied(n)) {
                    GameData.coinCount = blocks2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            blocks2.unlock();
            GameData.coinCount = savedCoin2;
            Collection items2 = (Collection) GameData.levelItems.get(GameData.levelIndex);
            items2.lock();
            for (int n = 0; n < items2.size(); n++) {
                if (items2.isOccupied(n)) {
                    GameData.coinCount = items2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            items2.unlock();
            GameData.coinCount = savedCoin2;
            Collection doors2 = (Collection) GameData.levelDoors.get(GameData.levelIndex);
            doors2.lock();
            for (int n = 0; n < doors2.size(); n++) {
                if (doors2.isOccupied(n)) {
                    GameData.coinCount = doors2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            doors2.unlock();
            GameData.coinCount = savedCoin2;
            // A levelSprites value of 0 takes the layer path; any other value takes the trigger
            // path.
            if (((Integer) GameData.levelSprites.get(GameData.levelIndex)).intValue() == 0L) {
                int savedCoin3 = GameData.coinCount;
                Collection layers = (Collection) GameData.levelLayers.get(GameData.levelIndex);
                layers.lock();
                for (int n = 0; n < layers.size(); n++) {
                    if (layers.isOccupied(n)) {
                        GameData.coinCount = layers.get(n);
                        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), true);
                    }
                }
                layers.unlock();
                GameData.coinCount = savedCoin3;
                // If this slot is itself a member of list 15, the pass above has already raised
                // its levelSounds, and this test sees the raised value.
                if (((Integer) GameData.levelSounds.get(GameData.levelIndex)).intValue() == 2880L) {
                    int savedCoin4 = GameData.coinCount;
                    Collection layers2 = (Collection) GameData.levelLayers.get(GameData.levelIndex);
                    layers2.lock();
                    for (int n = 0; n < layers2.size(); n++) {
                        if (layers2.isOccupied(n)) {
                            GameData.coinCount = layers2.get(n);
                            Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount),
                                    Placer.getX(state, GameData.levelIndex), Placer.getY(state, GameData.levelIndex));
                        }
                    }
                    layers2.unlock();
                    GameData.coinCount = savedCoin4;
                } else {
                    int savedCoin4 = GameData.coinCount;
                    Collection layers2 = (Collection) GameData.levelLayers.get(GameData.levelIndex);
                    layers2.lock();
                    for (int n = 0; n < layers2.size(); n++) {
                        if (layers2.isOccupied(n)) {
                            GameData.coinCount = layers2.get(n);
                            // When levelSounds is not 2880, layers are moved 144000 right of the
                            // slot.
                            Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount),
                                    (int) (Placer.getX(state, GameData.levelIndex) + 144000L), Placer.getY(state, GameData.levelIndex));
                        }
                    }
                    layers2.unlock();
                    GameData.coinCount = savedCoin4;
                }
                int savedCoin4 = GameData.coinCount;
                Collection layers3 = (Collection) GameData.levelLayers.get(GameData.levelIndex);
                layers3.lock();
                for (int n = 0; n < layers3.size(); n++) {
                    if (layers3.isOccupied(n)) {
                        GameData.coinCount = layers3.get(n);
                        GameData.currentScreen = state.getItem(GameData.coinCount);
                        Renderer.playAnimation(state, GameData.currentScreen, 4);
                    }
                }
                layers3.unlock();
                GameData.coinCount = savedCoin4;

                IdList counters = Almanac.groups[15];
                Almanac.groupDepth[15]++;
                for (int n = 0; n < counters.count; n++) {
                    if (counters.values[n] != -1) {
                        int id = GameData.coinCount = counters.values[n];
                        int before = (Integer) GameData.levelText.get(GameData.coinCount);
                        // The bonus comes from the handled slot's levelMisc, not from the counter.
                        // A bonus of 0 leaves the counter unchanged, and then no event 2 is sent.
                        int bonus = (Integer) GameData.levelMisc.get(GameData.levelIndex);
                        int after = ((Integer) GameData.levelText.get(GameData.coinCount)).intValue() + bonus;
                        GameData.levelText.put(GameData.coinCount, new Integer(after));
                        if (before != after) {
                            CupidCanvas.instance.dispatchStateEvent(2, id);
                        }
                    }
                }
                Almanac.groupDepth[15]--;
                if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

                // label showing the gained amount
                int label = SpriteLoader.createSpriteSimple(46, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
                int savedIndex2 = GameData.levelIndex;
                int savedScore2 = GameData.scoreValue;
                GameData.scoreValue = GameData.levelIndex;
                GameData.levelIndex = label;
                SpriteLoader.runSpriteScript(label);
                // Both text lines show ViewTransform.toTile of the same bonus the counters just
                // received.
                state.getLevelLayer(GameData.levelIndex).setLabel(0,
                        Integer.toString(ViewTransform.toTile((long) ((Integer) GameData.levelMisc.get(GameData.scoreValue)).intValue())));
                state.getLevelLayer(GameData.levelIndex).setLabel(1,
                        Integer.toString(ViewTransform.toTile((long) ((Integer) GameData.levelMisc.get(GameData.scoreValue)).intValue())));
                // A levelSounds of 2880 shifts the label 172800 left; both branches put it 86400
                // below the slot's y.
                if (((Integer) GameData.levelSounds.get(GameData.scoreValue)).intValue() == 2880L) {
                    Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                            (int) (Placer.getX(state, GameData.scoreValue) - 172800L), (int) (Placer.getY(state, GameData.scoreValue) + 86400L));
                } else {
                    Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                            Placer.getX(state, GameData.scoreValue), (int) (Placer.getY(state, GameData.scoreValue) + 86400L));
                }
                GameData.levelIndex = savedIndex2;
                GameData.scoreValue = savedScore2;
            } else {
                int savedCoin3 = GameData.coinCount;
                Collection enemies = (Collection) GameData.levelPaths.get(GameData.levelIndex);
                enemies.lock();
                for (int n = 0; n < enemies.size(); n++) {
                    if (enemies.isOccupied(n)) {
                        GameData.coinCount = enemies.get(n);
                        Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
                    }
                }
                enemies.unlock();
                GameData.coinCount = savedCoin3;
                Collection triggers = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
                triggers.lock();
                for (int n = 0; n < triggers.size(); n++) {
                    if (triggers.isOccupied(n)) {
                        GameData.coinCount = triggers.get(n);
                        Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), true);
                    }
                }
                triggers.unlock();
                GameData.coinCount = savedCoin3;
                if (((Integer) GameData.levelSounds.get(GameData.levelIndex)).intValue() == 2880L) {
                    int savedCoin4 = GameData.coinCount;
                    Collection triggers2 = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
                    triggers2.lock();
                    for (int n = 0; n < triggers2.size(); n++) {
                        if (triggers2.isOccupied(n)) {
                            GameData.coinCount = triggers2.get(n);
                            Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount),
                                    Placer.getX(state, GameData.levelIndex), (int) (Placer.getY(state, GameData.levelIndex) + 144000L));
                        }
                    }
                    triggers2.unlock();
                    GameData.coinCount = savedCoin4;
                } else {
                    int savedCoin4 = GameData.coinCount;
                    Collection triggers2 = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
                    triggers2.lock();
                    for (int n = 0; n < triggers2.size(); n++) {
                        if (triggers2.isOccupied(n)) {
                            GameData.coinCount = triggers2.get(n);
                            Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount),
                                    (int) (Placer.getX(state, GameData.levelIndex) + 172800L),
                                    (int) (Placer.getY(state, GameData.levelIndex) + 144000L));
                        }
                    }
                    triggers2.unlock();
                    GameData.coinCount = savedCoin4;
                }
                int savedCoin4 = GameData.coinCount;
                Collection triggers3 = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
                triggers3.lock();
                for (int n = 0; n < triggers3.size(); n++) {
                    if (triggers3.isOccupied(n)) {
                        GameData.coinCount = triggers3.get(n);
                        GameData.currentScreen = state.getItem(GameData.coinCount);
                        Renderer.playAnimation(state, GameData.currentScreen, 4);
                    }
                }
                triggers3.unlock();
                GameData.coinCount = savedCoin4;

                IdList counters = Almanac.groups[15];
                Almanac.groupDepth[15]++;
                for (int n = 0; n < counters.count; n++) {
                    if (counters.values[n] != -1) {
                        int id = GameData.coinCount = counters.values[n];
                        int before = (Integer) GameData.levelText.get(GameData.coinCount);
                        // On the trigger path the bonus is the slot's levelMarkers value; the
                        // layer path uses levelMisc instead.
                        int bonus = (Integer) GameData.levelMarkers.get(GameData.levelIndex);
                        int after = ((Integer) GameData.levelText.get(GameData.coinCount)).intValue() + bonus;
                        GameData.levelText.put(GameData.coinCount, new Integer(after));
                        if (before != after) {
                            CupidCanvas.instance.dispatchStateEvent(2, id);
                        }
                    }
                }
                Almanac.groupDepth[15]--;
                if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

                // label showing the gained amount
                int label = SpriteLoader.createSpriteSimple(46, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
                int savedIndex2 = GameData.levelIndex;
                int savedScore2 = GameData.scoreValue;
                GameData.scoreValue = GameData.levelIndex;
                GameData.levelIndex = label;
                SpriteLoader.runSpriteScript(label);
                state.getLevelLayer(GameData.levelIndex).setLabel(0,
                        Integer.toString(ViewTransform.toTile((long) ((Integer) GameData.levelMarkers.get(GameData.scoreValue)).intValue())));
                state.getLevelLayer(GameData.levelIndex).setLabel(1,
                        Integer.toString(ViewTransform.toTile((long) ((Integer) GameData.levelMarkers.get(GameData.scoreValue)).intValue())));
                if (((Integer) GameData.levelSounds.get(GameData.scoreValue)).intValue() == 2880L) {
                    Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                            (int) (Placer.getX(state, GameData.scoreValue) - 172800L), (int) (Placer.getY(state, GameData.scoreValue) + 86400L));
                } else {
                    Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                            Placer.getX(state, GameData.scoreValue), (int) (Placer.getY(state, GameData.scoreValue) + 86400L));
                }
                GameData.levelIndex = savedIndex2;
                GameData.scoreValue = savedScore2;
            }

            // Every list-11 member gets a fresh roll once the counters and label are done.
            IdList list11 = Almanac.groups[11];
            Almanac.groupDepth[11]++;
            for (int n = 0; n < list11.count; n++) {
                if (list11.values[n] != -1) {
                    rollSignal(GameData.coinCount = list11.values[n]);
                }
            }
            Almanac.groupDepth[11]--;
            if (Almanac.groupDepth[11] < 0) Almanac.groupDepth[11] = 0;
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Draws a value in 2880..8640 into the slot's levelMisc. Exactly 2880 enqueues 11 on Renderer
     * index 1 if that index is playing, and exactly 5760 does the same on index 2. Every other
     * draw, and any idle index, goes through clearSlot instead.
     */
    public static final void rollSignal(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        IntMap misc = GameData.levelMisc;
        int miscIndex = GameData.levelIndex;
        Placer.setRange(2880L, 8640L);
        int miscValue = (int) (0L + Placer.nextInRange());
        misc.put(miscIndex, new Integer(miscValue));
        // The draw is stored before it is tested, so the slot keeps the rolled value after the
        // call.
        if (((Integer) GameData.levelMisc.get(GameData.levelIndex)).intValue() == 2880L) {
            if (Renderer.hasSound(1)) {
                Renderer.playSound(1, 11, 0, false);
            } else {
                clearSlot(GameData.levelIndex);
            }
        } else if (((Integer) GameData.levelMisc.get(GameData.levelIndex)).intValue() == 5760L) {
            if (Renderer.hasSound(2)) {
                Renderer.playSound(2, 11, 0, false);
            } else {
                clearSlot(GameData.levelIndex);
            }
        } else {
            clearSlot(GameData.levelIndex);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * The alternate-entry counterpart of updateLinks, matched on levelMarkers. It bumps the
     * list-15 counters and stops and attaches links and texts. It then animates, moves and shifts
     * the keys, adds the slot's levelMisc to each counter, shows it in a label and rolls list 11.
     */
    private static void updateMarks(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue() == phaseValue) {
            IdList list15 = Almanac.groups[15];
            Almanac.groupDepth[15]++;
            for (int n = 0; n < list15.count; n++) {
                if (list15.values[n] != -1) {
                    int id = GameData.coinCount = list15.values[n];
                    int before = (Integer) GameData.levelSounds.get(GameData.coinCount);
                    int after = ((Integer) GameData.levelSounds.get(GameData.coinCount)).intValue() + 2880;
                    GameData.levelSounds.put(GameData.coinCount, new Integer(after));
                    if (before != after) {
                        CupidCanvas.instance.dispatchStateEvent(3, id);
                    }
                }
            }
            Almanac.groupDepth[15]--;
            if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

            Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
            int savedCoin2 = GameData.coinCount;
            Collection links = (Collection) GameData.levelPickups.get(GameData.levelIndex);
            links.lock();
            for (int n = 0; n < links.size(); n++) {
                if (links.isOccupied(n)) {
                    GameData.coinCount = links.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            links.unlock();
            GameData.coinCount = savedCoin2;
            Collection texts = (Collection) GameData.levelText.get(GameData.levelIndex);
            texts.lock();
            for (int n = 0; n < texts.size(); n++) {
                if (texts.isOccupied(n)) {
                    GameData.coinCount = texts.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), false);
                }
            }
            texts.unlock();
            GameData.coinCount = savedCoin2;
            Collection links2 = (Collection) GameData.levelPickups.get(GameData.levelIndex);
            links2.lock();
            for (int n = 0; n < links2.size(); n++) {
                if (links2.isOccupied(n)) {
                    GameData.coinCount = links2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            links2.unlock();
            GameData.coinCount = savedCoin2;
            Collection texts2 = (Collection) GameData.levelText.get(GameData.levelIndex);
            texts2.lock();
            for (int n = 0; n < texts2.size(); n++) {
                if (texts2.isOccupied(n)) {
                    GameData.coinCount = texts2.get(n);
                    Renderer.removeItem(state, GameData.coinCount);
                }
            }
            texts2.unlock();
            GameData.coinCount = savedCoin2;
            Collection keys = (Collection) GameData.levelBlocks.get(GameData.levelIndex);
            keys.lock();
            for (int n = 0; n < keys.size(); n++) {
                if (keys.isOccupied(n)) {
                    GameData.coinCount = keys.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), true);
                }
            }
            keys.unlock();
            GameData.coinCount = savedCoin2;
            // An effect value of 2880 keeps keys at the slot's x; otherwise they go 201600 to the
            // right.
            if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == 2880L) {
                int savedCoin3 = GameData.coinCount;
                Collection keys2 = (Collection) GameData.levelBlocks.get(GameData.levelIndex);
                keys2.lock();
                for (int n = 0; n < keys2.size(); n++) {
                    if (keys2.isOccupied(n)) {
                        GameData.coinCount = keys2.get(n);
                        Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount),
                                Placer.getX(state, GameData.levelIndex), Placer.getY(state, GameData.levelIndex));
                    }
                }
                keys2.unlock();
                GameData.coinCount = savedCoin3;
            } else {
                int savedCoin3 = GameData.coinCount;
                Collection keys2 = (Collection) GameData.levelBlocks.get(GameData.levelIndex);
                keys2.lock();
                for (int n = 0; n < keys2.size(); n++) {
                    if (keys2.isOccupied(n)) {
                        GameData.coinCount = keys2.get(n);
                        Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount),
                                (int) (Placer.getX(state, GameData.levelIndex) + 201600L), Placer.getY(state, GameData.levelIndex));
                    }
                }
                keys2.unlock();
                GameData.coinCount = savedCoin3;
            }
            int savedCoin3 = GameData.coinCount;
            Collection keys3 = (Collection) GameData.levelBlocks.get(GameData.levelIndex);
            keys3.lock();
            for (int n = 0; n < keys3.size(); n++) {
                if (keys3.isOccupied(n)) {
                    GameData.coinCount = keys3.get(n);
                    GameData.currentScreen = state.getItem(GameData.coinCount);
                    Renderer.playAnimation(state, GameData.currentScreen, 4);
                }
            }
            keys3.unlock();
            GameData.coinCount = savedCoin3;

            IdList counters = Almanac.groups[15];
            Almanac.groupDepth[15]++;
            for (int n = 0; n < counters.count; n++) {
                if (counters.values[n] != -1) {
                    int id = GameData.coinCount = counters.values[n];
                    int before = (Integer) GameData.levelText.get(GameData.coinCount);
                    int bonus = (Integer) GameData.levelMisc.get(GameData.levelIndex);
                    int after = ((Integer) GameData.levelText.get(GameData.coinCount)).intValue() + bonus;
                    GameData.levelText.put(GameData.coinCount, new Integer(after));
                    if (before != after) {
                        CupidCanvas.instance.dispatchStateEvent(2, id);
                    }
                }
            }
            Almanac.groupDepth[15]--;
            if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

            // label showing the gained amount
            int label = SpriteLoader.createSpriteSimple(46, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
            int savedIndex2 = GameData.levelIndex;
            int savedScore2 = GameData.scoreValue;
            GameData.scoreValue = GameData.levelIndex;
            GameData.levelIndex = label;
            SpriteLoader.runSpriteScript(label);
            state.getLevelLayer(GameData.levelIndex).setLabel(0,
                    Integer.toString(ViewTransform.toTile((long) ((Integer) GameData.levelMisc.get(GameData.scoreValue)).intValue())));
            state.getLevelLayer(GameData.levelIndex).setLabel(1,
                    Integer.toString(ViewTransform.toTile((long) ((Integer) GameData.levelMisc.get(GameData.scoreValue)).intValue())));
            // This label sits 172800 below the slot, where updateLinks uses 86400.
            if (((Integer) GameData.levelEffects.get(GameData.scoreValue)).intValue() == 2880L) {
                Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                        (int) (Placer.getX(state, GameData.scoreValue) - 172800L), (int) (Placer.getY(state, GameData.scoreValue) + 172800L));
            } else {
                Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                        Placer.getX(state, GameData.scoreValue), (int) (Placer.getY(state, GameData.scoreValue) + 172800L));
            }
            GameData.levelIndex = savedIndex2;
            GameData.scoreValue = savedScore2;

            IdList list11 = Almanac.groups[11];
            Almanac.groupDepth[11]++;
            for (int n = 0; n < list11.count; n++) {
                if (list11.values[n] != -1) {
                    rollSignal(GameData.coinCount = list11.values[n]);
                }
            }
            Almanac.groupDepth[11]--;
            if (Almanac.groupDepth[11] < 0) Almanac.groupDepth[11] = 0;
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Registers the day item from tileData[2] and centers it at y 915840, then lays out the sky
     * against it.
     */
    public static final void spawnDay(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        int day = state.addItem(Item.create(GameData.tileData[2], 62, 4, 405, 18,
                Placer.originX(), Placer.originY(), Integer.MAX_VALUE, null, false));
        int savedIndex2 = GameData.levelIndex;
        int savedScore2 = GameData.scoreValue;
        int savedCoin2 = GameData.coinCount;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = day;
        GameData.coinCount = day;
        // 1152000 is half of 2304000, the right bound used when placing schedule entries.
        // Subtracting half the width centers the day item on that midpoint; a width of 200000 puts
        // its left edge at 1052000.
        Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex),
                (int) (1152000L - 2880L * Placer.getWidth(state, GameData.levelIndex) / 5760L), 915840);
        // scheduleDay receives the day item, so the sun, moon and clouds are placed relative to
        // it.
        scheduleDay(GameData.levelIndex);
        GameData.levelIndex = savedIndex2;
        GameData.scoreValue = savedScore2;
        GameData.coinCount = savedCoin2;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Animates the slot once its levelMisc is at or below phaseValue.
     */
    private static void animateIfDue(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (((Integer) GameData.levelMisc.get(GameData.levelIndex)).intValue() <= phaseValue) {
            Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.levelIndex), true);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Same body as alignLinks.
     */
    private static void alignItemLinks(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.values[n] != -1) {
                setValuesIfMatch(GameData.coinCount = list39.values[n], ((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue(),
                        Placer.getWidth(state, GameData.levelIndex), Placer.getHeight(state, GameData.levelIndex));
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Same body as alignLinks.
     */
    private static void alignTrapLinks(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.values[n] != -1) {
                setValuesIfMatch(GameData.coinCount = list39.values[n], ((Integer) GameData.levelMarkers.get(GameData.levelIndex)).intValue(),
                        Placer.getWidth(state, GameData.levelIndex), Placer.getHeight(state, GameData.levelIndex));
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Tags the slot with 2880 in levelMarkers and 864000 in levelEffects. It then sets that value
     * as the slot's timer and enqueues sprite entry 4 with 50.
     */
    private static void reportSlot(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        GameData.levelMarkers.put(GameData.levelIndex, new Integer(2880));
        GameData.levelEffects.put(GameData.levelIndex, new Integer(864000));
        // The timer value is read back from levelEffects, so it equals the 864000 stored just
        // above.
        Renderer.setVelocityY(GameData.currentScreen = state.getItem(GameData.levelIndex),
                ((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() + 0);
        Renderer.startTimer(4, GameData.levelIndex, GameData.currentScreen.span, 50, true);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Animates and shifts the entry's portals and refreshes the entry and its portals with 1152000
     * and 777600. It then adds one enemy below the entry.
     */
    private static void launchPortals(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        int savedCoin2 = GameData.coinCount;
        Collection portals = (Collection) GameData.levelPortals.get(GameData.levelIndex);
        portals.lock();
        for (int n = 0; n < portals.size(); n++) {
            if (portals.isOccupied(n)) {
                GameData.coinCount = portals.get(n);
                Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), true);
                Renderer.playAnimation(state, GameData.currentScreen, 4);
            }
        }
        portals.unlock();
        GameData.coinCount = savedCoin2;
        Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex),
                (int) Periodic.phase(1152000L, 777600L), -(int) Periodic.cycles(1152000L, 777600L));
        int savedCoin3 = GameData.coinCount;
        Collection portals2 = (Collection) GameData.levelPortals.get(GameData.levelIndex);
        portals2.lock();
        for (int n = 0; n < portals2.size(); n++) {
            if (portals2.isOccupied(n)) {
                GameData.coinCount = portals2.get(n);
                Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount),
                        (int) Periodic.phase(1152000L, 777600L), -(int) Periodic.cycles(1152000L, 777600L));
            }
        }
        portals2.unlock();
        GameData.coinCount = savedCoin3;

        // The enemy is registered straight from tileData[10] rather than through SpriteLoader, and
        // it lives 23040, which is 8 × 2880.
        int enemy = state.addItem(Item.create(GameData.tileData[10], 34, 4, 20, 518,
                Placer.originX(), Placer.originY(), Integer.MAX_VALUE, null, false));
        int savedIndex2 = GameData.levelIndex;
        int savedScore2 = GameData.scoreValue;
        int savedCoin4 = GameData.coinCount;
        GameData.scoreValue = GameData.levelIndex;
        GameData.levelIndex = enemy;
        GameData.coinCount = enemy;
        SpriteLoader.runSpriteScript(enemy);
        Collection enemies = (Collection) GameData.levelPaths.get(GameData.scoreValue);
        if (enemies.count > 0) {
            GameData.levelPaths.put(GameData.scoreValue, enemies.clone());
            enemies = (Collection) GameData.levelPaths.get(GameData.scoreValue);
        }
        enemies.add(GameData.levelIndex);
        GameData.currentScreen = state.getItem(GameData.levelIndex);
        Renderer.setDepth(state, GameData.currentScreen, 23040);
        if (((Integer) GameData.levelSounds.get(GameData.scoreValue)).intValue() == 2880L) {
            // With levelSounds 2880 the enemy sits 57600 right of the entry's x; otherwise it sits
            // 230400 right. In both cases its bottom edge is at the entry's y + 259200.
            Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) (Placer.getX(state, GameData.scoreValue) + 57600L),
                    (int) (Placer.getY(state, GameData.scoreValue) + 259200L - Placer.getHeight(state, GameData.levelIndex)));
        } else {
            Renderer.place(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) (Placer.getX(state, GameData.scoreValue) + 230400L),
                    (int) (Placer.getY(state, GameData.scoreValue) + 259200L - Placer.getHeight(state, GameData.levelIndex)));
        }
        // The enemy gets the same refresh inputs as the entry and its portals.
        Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex),
                (int) Periodic.phase(1152000L, 777600L), -(int) Periodic.cycles(1152000L, 777600L));
        GameData.levelIndex = savedIndex2;
        GameData.scoreValue = savedScore2;
        GameData.coinCount = savedCoin4;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Attaches all eight child collections of a list-39 entry and then the entry; endLevel is its
     * only caller.
     */
    private static void attachEntry(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        int savedCoin2 = GameData.coinCount;
        Collection portals = (Collection) GameData.levelPortals.get(GameData.levelIndex);
        portals.lock();
        for (int n = 0; n < portals.size(); n++) {
            if (portals.isOccupied(n)) {
                GameData.coinCount = portals.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        portals.unlock();
        GameData.coinCount = savedCoin2;
        Collection traps = (Collection) GameData.levelTraps.get(GameData.levelIndex);
        traps.lock();
        for (int n = 0; n < traps.size(); n++) {
            if (traps.isOccupied(n)) {
                GameData.coinCount = traps.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        traps.unlock();
        GameData.coinCount = savedCoin2;
        Collection blocks = (Collection) GameData.levelEnemies.get(GameData.levelIndex);
        blocks.lock();
        for (int n = 0; n < blocks.size(); n++) {
            if (blocks.isOccupied(n)) {
                GameData.coinCount = blocks.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        blocks.unlock();
        GameData.coinCount = savedCoin2;
        Collection items = (Collection) GameData.levelItems.get(GameData.levelIndex);
        items.lock();
        for (int n = 0; n < items.size(); n++) {
            if (items.isOccupied(n)) {
                GameData.coinCount = items.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        items.unlock();
        GameData.coinCount = savedCoin2;
        Collection doors = (Collection) GameData.levelDoors.get(GameData.levelIndex);
        doors.lock();
        for (int n = 0; n < doors.size(); n++) {
            if (doors.isOccupied(n)) {
                GameData.coinCount = doors.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        doors.unlock();
        GameData.coinCount = savedCoin2;
        Collection layers = (Collection) GameData.levelLayers.get(GameData.levelIndex);
        layers.lock();
        for (int n = 0; n < layers.size(); n++) {
            if (layers.isOccupied(n)) {
                GameData.coinCount = layers.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        layers.unlock();
        GameData.coinCount = savedCoin2;
        Collection triggers = (Collection) GameData.levelTriggers.get(GameData.levelIndex);
        triggers.lock();
        for (int n = 0; n < triggers.size(); n++) {
            if (triggers.isOccupied(n)) {
                GameData.coinCount = triggers.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        triggers.unlock();
        GameData.coinCount = savedCoin2;
        Collection enemies = (Collection) GameData.levelPaths.get(GameData.levelIndex);
        enemies.lock();
        for (int n = 0; n < enemies.size(); n++) {
            if (enemies.isOccupied(n)) {
                GameData.coinCount = enemies.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        enemies.unlock();
        GameData.coinCount = savedCoin2;
        Renderer.removeItem(state, GameData.levelIndex);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Animates the entry's texts. It then refreshes entry and texts from timeScales[1], using 0 as
     * the second Periodic input when levelEffects is 2880 and 518400 otherwise.
     */
    private static void launchText(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        int savedCoin2 = GameData.coinCount;
        Collection texts = (Collection) GameData.levelText.get(GameData.levelIndex);
        texts.lock();
        for (int n = 0; n < texts.size(); n++) {
            if (texts.isOccupied(n)) {
                GameData.coinCount = texts.get(n);
                Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), true);
            }
        }
        texts.unlock();
        GameData.coinCount = savedCoin2;
        if (((Integer) GameData.levelEffects.get(GameData.levelIndex)).intValue() == 2880L) {
            Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex),
                    (int) Periodic.phase(GameData.timeScales[1], 0L), -(int) Periodic.cycles(GameData.timeScales[1], 0L));
            int savedCoin3 = GameData.coinCount;
            Collection texts2 = (Collection) GameData.levelText.get(GameData.levelIndex);
            texts2.lock();
            for (int n = 0; n < texts2.size(); n++) {
                if (texts2.isOccupied(n)) {
                    GameData.coinCount = texts2.get(n);
                    Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount),
                            (int) Periodic.phase(GameData.timeScales[1], 0L), -(int) Periodic.cycles(GameData.timeScales[1], 0L));
                }
            }
            texts2.unlock();
            GameData.coinCount = savedCoin3;
        } else {
            Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex),
                    (int) Periodic.phase(GameData.timeScales[1], 518400L), -(int) Periodic.cycles(GameData.timeScales[1], 518400L));
            int savedCoin3 = GameData.coinCount;
            Collection texts2 = (Collection) GameData.levelText.get(GameData.levelIndex);
            texts2.lock();
            for (int n = 0; n < texts2.size(); n++) {
                if (texts2.isOccupied(n)) {
                    GameData.coinCount = texts2.get(n);
                    Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount),
                            (int) Periodic.phase(GameData.timeScales[1], 518400L), -(int) Periodic.cycles(GameData.timeScales[1], 518400L));
                }
            }
            texts2.unlock();
            GameData.coinCount = savedCoin3;
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Freezes and stops the slot's texts, then moves each link onto the slot, animates it and
     * shifts it by 4.
     */
    private static void stopAltRow(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.levelIndex), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
        int savedCoin2 = GameData.coinCount;
        Collection texts = (Collection) GameData.levelText.get(GameData.levelIndex);
        texts.lock();
        for (int n = 0; n < texts.size(); n++) {
            if (texts.isOccupied(n)) {
                GameData.coinCount = texts.get(n);
                Renderer.setVelocity(GameData.currentScreen = state.getItem(GameData.coinCount), (int) Periodic.phase(0L, 0L), -(int) Periodic.cycles(0L, 0L));
                Renderer.setVisible(GameData.currentScreen, false);
            }
        }
        texts.unlock();
        GameData.coinCount = savedCoin2;
        Collection links = (Collection) GameData.levelPickups.get(GameData.levelIndex);
        links.lock();
        for (int n = 0; n < links.size(); n++) {
            if (links.isOccupied(n)) {
                GameData.coinCount = links.get(n);
                Renderer.place(GameData.currentScreen = state.getItem(GameData.coinCount), Placer.getX(state, GameData.levelIndex), Placer.getY(state, GameData.levelIndex));
                Renderer.setVisible(GameData.currentScreen, true);
                Renderer.playAnimation(state, GameData.currentScreen, 4);
            }
        }
        links.unlock();
        GameData.coinCount = savedCoin2;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Attaches the texts, links and keys of a list-40 entry and then the entry; endLevel is its
     * only caller.
     */
    private static void attachAltEntry(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        int savedCoin2 = GameData.coinCount;
        Collection texts = (Collection) GameData.levelText.get(GameData.levelIndex);
        texts.lock();
        for (int n = 0; n < texts.size(); n++) {
            if (texts.isOccupied(n)) {
                GameData.coinCount = texts.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        texts.unlock();
        GameData.coinCount = savedCoin2;
        Collection links = (Collection) GameData.levelPickups.get(GameData.levelIndex);
        links.lock();
        for (int n = 0; n < links.size(); n++) {
            if (links.isOccupied(n)) {
                GameData.coinCount = links.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        links.unlock();
        GameData.coinCount = savedCoin2;
        Collection keys = (Collection) GameData.levelBlocks.get(GameData.levelIndex);
        keys.lock();
        for (int n = 0; n < keys.size(); n++) {
            if (keys.isOccupied(n)) {
                GameData.coinCount = keys.get(n);
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        keys.unlock();
        GameData.coinCount = savedCoin2;
        Renderer.removeItem(state, GameData.levelIndex);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Raises the slot's levelMisc by 2880 and sends event 1. At the limit it ends the level;
     * otherwise, on the branch below, it shifts the texts by 8 and animates and shifts the links
     * by 4.
     */
    private static void resetTimers(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        int before = (Integer) GameData.levelMisc.get(GameData.levelIndex);
        int after = ((Integer) GameData.levelMisc.get(GameData.levelIndex)).intValue() + 2880;
        GameData.levelMisc.put(GameData.levelIndex, new Integer(after));
        if (before != after) {
            CupidCanvas.instance.dispatchStateEvent(1, slotIndex);
        }
        // 31680 is 11 × 2880, so a slot whose levelMisc starts at 0 ends the level on its eleventh
        // call. Because the test is >=, every later call on that slot ends the level again.
        if (((Integer) GameData.levelMisc.get(GameData.levelIndex)).intValue() >= 31680L) {
            endLevel(GameData.levelIndex);
        } else if (((Integer) GameData.levelTraps.get(GameData.levelIndex)).intValue() == 0L) {
            GameData.levelTraps.put(GameData.levelIndex, new Integer(5760));
            int savedCoin2 = GameData.coinCount;
            Collection texts = (Collection) GameData.levelText.get(GameData.levelIndex);
            texts.lock();
            for (int n = 0; n < texts.size(); n++) {
                if (texts.isOccupied(n)) {
                    GameData.coinCount = texts.get(n);
                    GameData.currentScreen = state.getItem(GameData.coinCount);
                    Renderer.playAnimation(state, GameData.currentScreen, 8);
                }
            }
            texts.unlock();
            GameData.coinCount = savedCoin2;
            Collection links = (Collection) GameData.levelPickups.get(GameData.levelIndex);
            links.lock();
            for (int n = 0; n < links.size(); n++) {
                if (links.isOccupied(n)) {
                    GameData.coinCount = links.get(n);
                    Renderer.setVisible(GameData.currentScreen = state.getItem(GameData.coinCount), true);
                    Renderer.playAnimation(state, GameData.currentScreen, 4);
                }
            }
            links.unlock();
            GameData.coinCount = savedCoin2;
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Ends the level. It switches off adjustWindow and tickCounters and attaches every schedule
     * entry through its helpers. It then attaches the members of lists 21, 23, 17, 25, 18, 19, 22,
     * 24, 26, 34 and 38, and finally enqueues sprite entry 6 with 1000.
     */
    private static void endLevel(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        // Cleared first, so adjustWindow and tickCounters are already switched off while the
        // attach passes below run.
        GameData.timeScales[4] = 0;

        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.values[n] != -1) {
                attachEntry(GameData.coinCount = list39.values[n]);
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        IdList list40 = Almanac.groups[40];
        Almanac.groupDepth[40]++;
        for (int n = 0; n < list40.count; n++) {
            if (list40.values[n] != -1) {
                attachAltEntry(GameData.coinCount = list40.values[n]);
            }
        }
        Almanac.groupDepth[40]--;
        if (Almanac.groupDepth[40] < 0) Almanac.groupDepth[40] = 0;

        IdList list21 = Almanac.groups[21];
        Almanac.groupDepth[21]++;
        for (int n = 0; n < list21.count; n++) {
            if (list21.values[n] != -1) {
                GameData.coinCount = list21.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[21]--;
        if (Almanac.groupDepth[21] < 0) Almanac.groupDepth[21] = 0;

        IdList list23 = Almanac.groups[23];
        Almanac.groupDepth[23]++;
        for (int n = 0; n < list23.count; n++) {
            if (list23.values[n] != -1) {
                GameData.coinCount = list23.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[23]--;
        if (Almanac.groupDepth[23] < 0) Almanac.groupDepth[23] = 0;

        IdList list17 = Almanac.groups[17];
        Almanac.groupDepth[17]++;
        for (int n = 0; n < list17.count; n++) {
            if (list17.values[n] != -1) {
                GameData.coinCount = list17.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[17]--;
        if (Almanac.groupDepth[17] < 0) Almanac.groupDepth[17] = 0;

        IdList list25 = Almanac.groups[25];
        Almanac.groupDepth[25]++;
        for (int n = 0; n < list25.count; n++) {
            if (list25.values[n] != -1) {
                GameData.coinCount = list25.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[25]--;
        if (Almanac.groupDepth[25] < 0) Almanac.groupDepth[25] = 0;

        IdList list18 = Almanac.groups[18];
        Almanac.groupDepth[18]++;
        for (int n = 0; n < list18.count; n++) {
            if (list18.values[n] != -1) {
                GameData.coinCount = list18.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[18]--;
        if (Almanac.groupDepth[18] < 0) Almanac.groupDepth[18] = 0;

        IdList list19 = Almanac.groups[19];
        Almanac.groupDepth[19]++;
        for (int n = 0; n < list19.count; n++) {
            if (list19.values[n] != -1) {
                GameData.coinCount = list19.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[19]--;
        if (Almanac.groupDepth[19] < 0) Almanac.groupDepth[19] = 0;

        IdList list22 = Almanac.groups[22];
        Almanac.groupDepth[22]++;
        for (int n = 0; n < list22.count; n++) {
            if (list22.values[n] != -1) {
                GameData.coinCount = list22.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[22]--;
        if (Almanac.groupDepth[22] < 0) Almanac.groupDepth[22] = 0;

        IdList list24 = Almanac.groups[24];
        Almanac.groupDepth[24]++;
        for (int n = 0; n < list24.count; n++) {
            if (list24.values[n] != -1) {
                GameData.coinCount = list24.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[24]--;
        if (Almanac.groupDepth[24] < 0) Almanac.groupDepth[24] = 0;

        IdList list26 = Almanac.groups[26];
        Almanac.groupDepth[26]++;
        for (int n = 0; n < list26.count; n++) {
            if (list26.values[n] != -1) {
                GameData.coinCount = list26.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[26]--;
        if (Almanac.groupDepth[26] < 0) Almanac.groupDepth[26] = 0;

        IdList list34 = Almanac.groups[34];
        Almanac.groupDepth[34]++;
        for (int n = 0; n < list34.count; n++) {
            if (list34.values[n] != -1) {
                GameData.coinCount = list34.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[34]--;
        if (Almanac.groupDepth[34] < 0) Almanac.groupDepth[34] = 0;

        IdList list38 = Almanac.groups[38];
        Almanac.groupDepth[38]++;
        for (int n = 0; n < list38.count; n++) {
            if (list38.values[n] != -1) {
                GameData.coinCount = list38.values[n];
                Renderer.removeItem(state, GameData.coinCount);
            }
        }
        Almanac.groupDepth[38]--;
        if (Almanac.groupDepth[38] < 0) Almanac.groupDepth[38] = 0;

        GameData.currentScreen = state.getItem(GameData.levelIndex);
        // Sent only after every list above has been attached.
        Renderer.startTimer(6, GameData.levelIndex, GameData.currentScreen.span, 1000, true);

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Same three writes as resetDefaults; playResetAnimation is its only caller.
     */
    private static void restoreDefaults(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        GameData.timeScales[0] = 288000;
        GameData.timeScales[1] = 288000;
        GameData.timeScales[3] = 8640000;

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }

    /**
     * Enqueues 11 on Renderer index 3 only while that index is playing; otherwise it does nothing.
     */
    private static void wakeSlot(int slotIndex) {
        int savedIndex = GameData.levelIndex;
        int savedCoin = GameData.coinCount;
        IdList savedLevel = GameData.currentLevel;

        GameData.levelIndex = slotIndex;

        if (Renderer.hasSound(3)) {
            Renderer.playSound(3, 11, 0, false);
        }

        GameData.levelIndex = savedIndex; GameData.coinCount = savedCoin; GameData.currentLevel = savedLevel;
    }
}
