/*
 * Drives a level's scripted events through static handlers. Each handler takes a slot index and
 * acts on that item and on the items tied to it. Per-slot numbers live in the GameData IntMaps,
 * child items live in per-slot Collections, and groups of slots are walked through Almanac.groups,
 * while placement, visibility, velocity, sound and timers go through Renderer, with sizes and
 * random draws coming from Placer. spawnEntry creates schedule entries through buildEntry or
 * buildAltEntry, and tag handlers such as startFall, releaseItems, showDoors, clearEntry,
 * scoreHitEntry and clearLinks later act only on the entry whose stored tag equals the one they
 * receive. damageContainer can reach endLevel, which clears globalVars[4], so shootAt and
 * spawnEntry stop acting, and then removes the entries and several groups. speedUp changes
 * globalVars 0, 1 and 3, with indexes 0 and 1 read as velocity inputs by startFall, releaseItems
 * and launchText, and resetDefaults or restoreDefaults put all three back.
 */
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
// (currentId, otherId, currentList), works on its slot and restores them on exit.
public final class Scheduler {

    /**
     * Holds the Scheduler built by the constructor. It is null until then, and because the
     * constructor throws when it is already set, a second Scheduler cannot be made while this
     * reference is in place.
     */
    private static Scheduler instance = null;

    private Almanac almanac;
    private CupidCanvas engine;

    /**
     * Stores engine and almanac first and checks the singleton afterwards. A second construction
     * therefore assigns its own fields and then throws RuntimeException, while instance keeps
     * pointing at the first object. The handlers are all static and fetch the game state through
     * CupidCanvas.instance rather than through an object of this class.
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
     * Plays sound 0. The slot is made current only for this call, and this method reads none of
     * the registers.
     */
    private static void playDefaultSound(int slotIndex) {
        // currentItem and parentId are not part of this three-register save. Nested blocks below
        // save and restore parentId themselves, but currentItem keeps whatever the last getItem
        // call stored, so a caller that reads currentItem after a handler sees the handler's last
        // item, not its own.
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;
        Renderer.playSound(0, 11, 0, false);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Builds the sky around a slot. The sun sits at the slot's left edge and the moon at its right
     * edge, and eight clouds follow in a row; all are vertically centered on the slot. Every item
     * touched is also stored in GameData.currentItem, which, unlike the other registers, is
     * never restored on exit.
     */
    private static void buildSky(int slotIndex) {
        // Every item lookup and size query in this method goes through this one state object, the
        // game state CupidCanvas.instance holds at the time of the call.
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        // spawnDay passes its freshly placed day item here. Within this method currentId is
        // therefore the day item, and the sun, moon and clouds are all laid out against its
        // position and size.
        GameData.currentId = slotIndex;

        // sun
        int sun = SpriteLoader.createSprite(60, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 19, true);
        // While a child sprite is being set up, parentId holds the parent slot and currentId
        // the child. Placer calls given parentId therefore read the parent, and those given
        // currentId read the child. Both registers are put back before the next child is made,
        // and every nested block in this class follows the same pattern.
        int savedId2 = GameData.currentId;
        int savedParent2 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = sun;
        // The y expression is parentY + parentH/2 - childH/2, written as 2880 * h / 5760 in long
        // arithmetic so the product cannot overflow int before the division. Example: a day item
        // at y 915840 with height 100000 and a sun 40000 high gives 915840 + 50000 - 20000 =
        // 945840. The x is the parent's x, so the sun's left edge matches the day item's.
        Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), Placer.getX(state, GameData.parentId),
                (int) (Placer.getY(state, GameData.parentId) + 2880L * Placer.getHeight(state, GameData.parentId) / 5760L
                        - 2880L * Placer.getHeight(state, GameData.currentId) / 5760L));
        // The sun's width minus 2880 is stored under the day item, not under the sun, and the
        // cloud loop adds it to the day item's x as its start offset. Example: a sun 57600 wide
        // stores 54720, so the first cloud starts 54720 to the right of the day item.
        GameData.levelMisc.put(GameData.parentId, new Integer((int) (Placer.getWidth(state, GameData.currentId) - 2880L)));
        // The sun's own levelMisc becomes 28800. showIfDue shows a list-57 member once its
        // levelMisc is at or below the phase value, so for any such member this number acts as its
        // showing threshold.
        GameData.levelMisc.put(GameData.currentId, new Integer(28800));
        // parentId and currentId go back before the moon is created, so the moon block again
        // starts with the day item as currentId and uses it as the parent.
        GameData.currentId = savedId2;
        GameData.parentId = savedParent2;

        // moon
        int moon = SpriteLoader.createSprite(60, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 19, true);
        int savedId3 = GameData.currentId;
        int savedParent3 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = moon;
        // x is parentX + parentW - moonW, which puts the moon's right edge on the day item's right
        // edge. Example: a day item at x 952000 and width 400000 with a moon 60000 wide gives
        // 952000 + 400000 - 60000 = 1292000. The y uses the same half-height centering as the sun.
        Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                (int) ((long) Placer.getX(state, GameData.parentId) + Placer.getWidth(state, GameData.parentId)
                        - Placer.getWidth(state, GameData.currentId)),
                (int) (Placer.getY(state, GameData.parentId) + 2880L * Placer.getHeight(state, GameData.parentId) / 5760L
                        - 2880L * Placer.getHeight(state, GameData.currentId) / 5760L));
        // Layer 20 is set on the moon only; the sun and the clouds keep what their creation gave
        // them.
        Renderer.setLayer(state, GameData.currentItem, 20);
        // The moon's levelMisc is 288000, ten times the sun's 28800, and the values the clouds
        // receive below fall between the two.
        GameData.levelMisc.put(GameData.currentId, new Integer(288000));
        GameData.currentId = savedId3;
        GameData.parentId = savedParent3;

        // clouds, each one placed after the previous
        GameData.levelMarkers.put(GameData.currentId, new Integer(0));
        // Clouds are registered straight from shortLists[1], and otherId is pointed at each cloud
        // as well as currentId.
        for (int clouds = 0; clouds < 8; clouds++) {
            // Each pass registers a new cloud with addItem, and the returned index becomes the
            // cloud's slot. The day item's levelMarkers was set to 0 just before the loop and
            // serves as the cloud's position index scaled by 2880.
            int cloud = state.addItem(Item.create(GameData.shortLists[1], 61, 4, 41, 18,
                    Placer.originX(), Placer.originY(), Integer.MAX_VALUE, null, false));
            int savedId4 = GameData.currentId;
            int savedParent4 = GameData.parentId;
            int savedOther2 = GameData.otherId;
            GameData.parentId = GameData.currentId;
            GameData.currentId = cloud;
            GameData.otherId = cloud;
            // x = dayX + sunOffset + cloudW * counter / 2880, and the counter rises by 2880 per
            // cloud, so cloud n sits n of its own widths past the offset. Example: dayX 952000,
            // offset 54720 and clouds 40000 wide put cloud 0 at 1006720, cloud 1 at 1046720 and
            // cloud 7 at 1286720. Clouds of equal width therefore touch edge to edge.
            Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                    (int) ((long) Placer.getX(state, GameData.parentId) + ((Integer) GameData.levelMisc.get(GameData.parentId)).intValue()
                            + (long) Placer.getWidth(state, GameData.currentId) * ((Integer) GameData.levelMarkers.get(GameData.parentId)).intValue() / 2880L),
                    (int) (Placer.getY(state, GameData.parentId) + 2880L * Placer.getHeight(state, GameData.parentId) / 5760L
                            - 2880L * Placer.getHeight(state, GameData.currentId) / 5760L));
            // The cloud's levelMisc is (counter + 5760) * 28800 / 2880, which equals (counter +
            // 5760) * 10. Cloud 0 gets 57600, cloud 1 gets 86400 and cloud 7 gets (20160 + 5760) *
            // 10 = 259200. That is a 28800 step between neighbours, keeping all eight between the
            // sun's 28800 and the moon's 288000.
            GameData.levelMisc.put(GameData.currentId,
                    new Integer((int) ((((Integer) GameData.levelMarkers.get(GameData.parentId)).intValue() + 5760L) * 28800L / 2880L)));
            // The three registers changed for the cloud are restored before the counter update,
            // because that update has to address the day item.
            GameData.currentId = savedId4;
            GameData.parentId = savedParent4; GameData.otherId = savedOther2;
            // Runs after currentId has been restored, so it advances the parent's counter rather
            // than the cloud's.
            GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue() + 2880));
        }

        // Hides every member of list 57; entries equal to -1 are empty and skipped.
        // otherId follows the member being handled and is only restored at method exit.
        IdList list57 = Almanac.groups[57];
        // The walk is bracketed by raising groupDepth for the list and lowering it afterwards,
        // clamped so it does not go below zero. Every group walk in this class uses the same
        // bracket.
        Almanac.groupDepth[57]++;
        for (int n = 0; n < list57.count; n++) {
            // ids can contain -1 holes, and count is the bound of the walk, so holes are skipped
            // in place rather than ending the walk early.
            if (list57.ids[n] != -1) {
                GameData.otherId = list57.ids[n];
                // The member id goes into otherId before the lookup, and otherId stays on the last
                // live member until the final restore.
                Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
            }
        }
        Almanac.groupDepth[57]--;
        if (Almanac.groupDepth[57] < 0) Almanac.groupDepth[57] = 0;

        // currentItem is left on the last list-57 member handled, or on the last cloud when list
        // 57 has no live ids.
        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Puts globalVars 0 and 1 back to 288000 and index 3 back to 8640000, undoing any speedUp
     * calls. restoreDefaults writes the same three values, and indexes 2 and 4 are left untouched.
     */
    public static final void resetDefaults(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        // The body writes only globalVars, so the slot index has no effect here beyond the
        // register switch.
        GameData.currentId = slotIndex;
        GameData.globalVars[0] = 288000;
        GameData.globalVars[1] = 288000;
        GameData.globalVars[3] = 8640000;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Runs scoreHitAltEntry on list 40 and scoreHitEntry on list 39 with the same tag, then hides
     * and removes this slot. It has the same body as scoreShotHit.
     */
    public static final void scoreHit(int slotIndex, long tag) {
        // state is used only for the final hide and remove of this slot; the two group passes
        // fetch their own state inside the helpers.
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // List 40 is handled before list 39. scoreHitAltEntry compares the tag with levelMarkers
        // and scoreHitEntry compares it with levelEffects, so one tag can score an alternate entry
        // and a normal entry in the same call.
        IdList list40 = Almanac.groups[40];
        Almanac.groupDepth[40]++;
        for (int n = 0; n < list40.count; n++) {
            if (list40.ids[n] != -1) {
                // The long tag is narrowed to int and then widened again for scoreHitAltEntry, so
                // only its low 32 bits take part in the match. For example, a tag of 4294967296
                // + 2880 matches entries holding 2880.
                scoreHitAltEntry(GameData.otherId = list40.ids[n], (int) tag);
            }
        }
        // The counter is lowered and clamped before list 39 is walked, so the two brackets do not
        // overlap.
        Almanac.groupDepth[40]--;
        if (Almanac.groupDepth[40] < 0) Almanac.groupDepth[40] = 0;

        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.ids[n] != -1) {
                scoreHitEntry(GameData.otherId = list39.ids[n], (int) tag);
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        // Runs after both passes, so the slot is hidden only once the listed entries have been
        // handled.
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        // currentId still holds slotIndex here, because both passes only moved otherId and the
        // helpers restore every register they change.
        Renderer.removeItem(state, GameData.currentId);

        // otherId was left on the last list-39 member; this restore puts the caller's value back.
        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Spawns a sign centered on (messageX, messageY), plays list 11's shot sound and starts this
     * slot's recoil.
     */
    public static final void shootAt(int slotIndex, long messageX, long messageY) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Fires only while globalVars[4] is 2880 and this slot's levelMarkers entry is 0.
        // startRecoil then sets the entry to 2880, so a repeated call on the same slot spawns
        // nothing until the entry is zeroed again. Once endLevel sets globalVars[4] to 0, this
        // branch never runs.
        if (GameData.globalVars[4] == 2880L && ((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue() == 0L) {
            // The sign is built from shortLists[18] and registered with addItem instead of
            // SpriteLoader.createSprite, and the slot addItem returns is the one used from here
            // on.
            int sign = state.addItem(Item.create(GameData.shortLists[18], 45, 4, 50, 50,
                    Placer.originX(), Placer.originY(), Integer.MAX_VALUE, null, false));
            int savedId2 = GameData.currentId;
            int savedParent2 = GameData.parentId;
            int savedOther2 = GameData.otherId;
            GameData.parentId = GameData.currentId;
            GameData.currentId = sign;
            GameData.otherId = sign;
            // runSpriteScript runs before placement, so the width and height used to center the
            // sign are read after the script. Example: a sign 100000 wide and 40000 high aimed at
            // (500000, 300000) gets its top-left at (450000, 280000), because 2880 * w / 5760 is w
            // / 2.
            SpriteLoader.runSpriteScript(sign);
            // center the sign on the given point
            Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                    (int) (messageX - 2880L * Placer.getWidth(state, GameData.currentId) / 5760L),
                    (int) (messageY - 2880L * Placer.getHeight(state, GameData.currentId) / 5760L));
            // Restoring currentId puts the original slot back, and that slot is what startRecoil
            // below receives. The sign itself is not passed on.
            GameData.currentId = savedId2;
            // parentId and otherId go back to their values from before the sign was made, so the
            // sign is not left in them during the list-11 pass.
            GameData.parentId = savedParent2;
            GameData.otherId = savedOther2;

            // The sound pass and the recoil run inside the same branch as the sign, so a call that
            // spawns no sign also plays no sound and starts no recoil.
            IdList list11 = Almanac.groups[11];
            Almanac.groupDepth[11]++;
            for (int n = 0; n < list11.count; n++) {
                // -1 entries are empty and skipped. otherId is set to each member before
                // playShotSound switches currentId to it.
                if (list11.ids[n] != -1) {
                    // playShotSound plays sound 3 only when Renderer.hasSound says it can be
                    // played.
                    playShotSound(GameData.otherId = list11.ids[n]);
                }
            }
            Almanac.groupDepth[11]--;
            if (Almanac.groupDepth[11] < 0) Almanac.groupDepth[11] = 0;
            // startRecoil sets this slot's levelMarkers to 2880, which keeps the sign branch above
            // from firing again.
            startRecoil(GameData.currentId);
        }

        // currentItem is left on this slot's item after startRecoil, or unchanged from the caller
        // when the branch did not run.
        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Writes width into levelObjects and height into levelTiles, but only when the
     * slot's levelEffects value equals tag; otherwise the slot is left alone.
     */
    private static void setValuesIfMatch(int slotIndex, long tag, long width, long height) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The stored int is widened to long for the comparison, so a tag outside the int range
        // matches no slot.
        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == tag) {
            // Both writes sit under the same test, so within one call the two maps receive the
            // width and height of the same item.
            GameData.levelObjects.put(GameData.currentId, new Integer((int) width));
            GameData.levelTiles.put(GameData.currentId, new Integer((int) height));
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Each tick, while globalVars[4] is 2880, raises the slot's levelMisc by 2880. It then draws a
     * marker in 2880..5760 and an effect in 0..2880 and spawns one schedule entry. A marker of
     * exactly 5760 takes the alternate path with sprite 40; any other draw takes sprite 39.
     */
    public static final void spawnEntry(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // globalVars[4] gates the whole tick. After endLevel writes 0, a call does nothing but
        // switch and restore the registers.
        if (GameData.globalVars[4] == 2880L) {
            IntMap misc = GameData.levelMisc;
            int miscIndex = GameData.currentId;
            // levelMisc rises by 2880 on each live tick and is passed to the new entry as its tag.
            // Example: starting from 0, the first entry gets tag 2880 and the next gets 5760. As
            // long as nothing else writes this slot's levelMisc, each entry's tag differs from the
            // earlier ones, and that lets the tag handlers pick out a single entry.
            int miscValue = ((Integer) GameData.levelMisc.get(GameData.currentId)).intValue() + 2880;
            misc.put(miscIndex, new Integer(miscValue));
            IntMap markers = GameData.levelMarkers;
            int markerIndex = GameData.currentId;
            // setRange is called right before each draw with that draw's own bounds. The + 0L only
            // widens the result before the int cast.
            Placer.setRange(2880L, 5760L);
            int markerValue = (int) (Placer.nextInRange() + 0L);
            markers.put(markerIndex, new Integer(markerValue));
            IntMap effects = GameData.levelEffects;
            int effectIndex = GameData.currentId;
            // The effect draw becomes the new entry's side argument. buildEntry and buildAltEntry
            // test the side for exactly 2880 and exactly 0, so a draw of, say, 1000 takes the
            // right-band path and is not mirrored.
            Placer.setRange(0L, 2880L);
            int effectValue = (int) (Placer.nextInRange() + 0L);
            effects.put(effectIndex, new Integer(effectValue));
            // The marker just stored is read back and compared as long; this test alone chooses
            // between the two kinds of entry.
            if (((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue() == 5760L) {
                // Unlike the sign in shootAt, otherId is not moved to the spawned entry
                // here.
                int spawned = SpriteLoader.createSpriteSimple(40, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
                // This child block follows the class's parent/child register pattern. otherId is
                // not saved because nothing in this branch changes it.
                int savedId2 = GameData.currentId;
                int savedParent2 = GameData.parentId;
                GameData.parentId = GameData.currentId;
                GameData.currentId = spawned;
                // The spawned item's script runs before buildAltEntry, so the tag, side and
                // children are added to the item after its script has run.
                SpriteLoader.runSpriteScript(spawned);
                // parentId still points at the parent here, so the child receives the parent's
                // levelMisc and levelEffects as they stand after this tick's updates.
                buildAltEntry(GameData.currentId, ((Integer) GameData.levelMisc.get(GameData.parentId)).intValue(),
                        ((Integer) GameData.levelEffects.get(GameData.parentId)).intValue());
                GameData.currentId = savedId2;
                GameData.parentId = savedParent2;
            } else {
                // Every marker below 5760 ends up here and builds a normal entry from sprite 39.
                int spawned = SpriteLoader.createSpriteSimple(39, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
                int savedId2 = GameData.currentId;
                int savedParent2 = GameData.parentId;
                GameData.parentId = GameData.currentId;
                GameData.currentId = spawned;
                SpriteLoader.runSpriteScript(spawned);
                // As in the other branch, the entry receives the spawner's updated levelMisc as
                // its tag and the effect draw as its side.
                buildEntry(GameData.currentId, ((Integer) GameData.levelMisc.get(GameData.parentId)).intValue(),
                        ((Integer) GameData.levelEffects.get(GameData.parentId)).intValue());
                GameData.currentId = savedId2;
                GameData.parentId = savedParent2;
            }
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Acts only when the slot's levelEffects equals tag. It stops the slot, its portals and
     * its enemies and hides the portals. It then records the traps' sizes, places and shows the
     * traps, and sets the velocity of slot, traps and enemies from one set of inputs.
     */
    public static final void startFall(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The int tag that buildEntry stored is widened for the comparison. Entries with a
        // different tag are left untouched, though the registers are still switched and restored.
        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == tag) {
            // stopEntry sets the velocity of the slot, its portals and its enemies to zero before
            // the portals are hidden below.
            stopEntry(GameData.currentId);
            // savedOther2 is reused to restore otherId after the portal pass and again after the
            // size pass.
            int savedOther2 = GameData.otherId;
            Collection portals = (Collection) GameData.levelPortals.get(GameData.currentId);
            // Each pass brackets its walk with lock and unlock and skips every position for which
            // isOccupied is false, so size() can be larger than the number of children handled.
            portals.lock();
            for (int n = 0; n < portals.size(); n++) {
                if (portals.isOccupied(n)) {
                    GameData.otherId = portals.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            portals.unlock();
            GameData.otherId = savedOther2;
            // Trap sizes are recorded before anything is moved. storeTrapSize passes the trap's
            // levelMarkers, which buildEntry set to this entry's tag, so if this entry is a
            // list-39 member its levelObjects and levelTiles take the trap's width and height.
            // With several traps, the last one handled wins.
            Collection traps = (Collection) GameData.levelTraps.get(GameData.currentId);
            traps.lock();
            for (int n = 0; n < traps.size(); n++) {
                if (traps.isOccupied(n)) {
                    // storeTrapSize can write levelObjects and levelTiles for list-39 slots, and
                    // the placement loops below read those two maps for this slot. This pass
                    // therefore has to finish before any trap is moved.
                    storeTrapSize(GameData.otherId = traps.get(n));
                }
            }
            traps.unlock();
            GameData.otherId = savedOther2;
            // With levelSounds 0, each trap goes to the slot's bottom-right corner minus the
            // stored offsets. Any other value keeps the slot's x and only raises the trap by
            // levelTiles. For a slot at x 100000 and width 200000 with levelObjects 40000, the
            // trap's x is 260000.
            if (((Integer) GameData.levelSounds.get(GameData.currentId)).intValue() == 0L) {
                // This saved value covers only the placement pass; the show pass below saves
                // otherId again.
                int savedOther3 = GameData.otherId;
                Collection traps2 = (Collection) GameData.levelTraps.get(GameData.currentId);
                traps2.lock();
                for (int n = 0; n < traps2.size(); n++) {
                    if (traps2.isOccupied(n)) {
                        GameData.otherId = traps2.get(n);
                        // The y works the same way. A slot at y -300000 and height 300000 with
                        // levelTiles 60000 puts the trap at y -60000, so the trap's bottom meets
                        // the slot's bottom when levelTiles equals the trap's height.
                        Renderer.place(GameData.currentItem = state.getItem(GameData.otherId),
                                (int) ((long) Placer.getX(state, GameData.currentId) + Placer.getWidth(state, GameData.currentId)
                                        - ((Integer) GameData.levelObjects.get(GameData.currentId)).intValue()),
                                (int) ((long) Placer.getY(state, GameData.currentId) + Placer.getHeight(state, GameData.currentId)
                                        - ((Integer) GameData.levelTiles.get(GameData.currentId)).intValue()));
                    }
                }
                traps2.unlock();
                GameData.otherId = savedOther3;
            } else {
                // Here x is the slot's own x and only y is offset. levelObjects is not read on
                // this path.
                int savedOther3 = GameData.otherId;
                Collection traps2 = (Collection) GameData.levelTraps.get(GameData.currentId);
                traps2.lock();
                for (int n = 0; n < traps2.size(); n++) {
                    if (traps2.isOccupied(n)) {
                        GameData.otherId = traps2.get(n);
                        Renderer.place(GameData.currentItem = state.getItem(GameData.otherId), Placer.getX(state, GameData.currentId),
                                (int) ((long) Placer.getY(state, GameData.currentId) + Placer.getHeight(state, GameData.currentId)
                                        - ((Integer) GameData.levelTiles.get(GameData.currentId)).intValue()));
                    }
                }
                traps2.unlock();
                GameData.otherId = savedOther3;
            }
            // Showing runs as a separate pass, after every trap has been placed.
            int savedOther3 = GameData.otherId;
            Collection traps3 = (Collection) GameData.levelTraps.get(GameData.currentId);
            traps3.lock();
            for (int n = 0; n < traps3.size(); n++) {
                if (traps3.isOccupied(n)) {
                    GameData.otherId = traps3.get(n);
                    // Traps are only made visible after they have been moved.
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), true);
                }
            }
            traps3.unlock();
            GameData.otherId = savedOther3;
            // The slot, its traps and its enemies all receive identical inputs built from
            // globalVars[0] and 777600.
            Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId),
                    (int) Periodic.xComponent(GameData.globalVars[0], 777600L), -(int) Periodic.yComponent(GameData.globalVars[0], 777600L));
            // The same inputs go to the traps and then the enemies below. Periodic receives the
            // pair unchanged, and the y component is negated before it is passed to setVelocity.
            int savedOther4 = GameData.otherId;
            Collection traps4 = (Collection) GameData.levelTraps.get(GameData.currentId);
            traps4.lock();
            for (int n = 0; n < traps4.size(); n++) {
                if (traps4.isOccupied(n)) {
                    GameData.otherId = traps4.get(n);
                    Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId),
                            (int) Periodic.xComponent(GameData.globalVars[0], 777600L), -(int) Periodic.yComponent(GameData.globalVars[0], 777600L));
                }
            }
            traps4.unlock();
            GameData.otherId = savedOther4;
            // The enemies are the items launchPortals filed under levelPaths, and they receive the
            // slot's velocity as well.
            Collection enemies = (Collection) GameData.levelPaths.get(GameData.currentId);
            enemies.lock();
            for (int n = 0; n < enemies.size(); n++) {
                if (enemies.isOccupied(n)) {
                    GameData.otherId = enemies.get(n);
                    Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId),
                            (int) Periodic.xComponent(GameData.globalVars[0], 777600L), -(int) Periodic.yComponent(GameData.globalVars[0], 777600L));
                }
            }
            enemies.unlock();
            GameData.otherId = savedOther4;
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Sets up a newly spawned schedule entry. tag goes to its levelEffects and side to its
     * levelSounds. The entry is placed on the left or right band with its bottom edge at y 0.
     * Portal, trap, block, item, door, layer and trigger children are then filed in the entry's
     * own collections. launchPortals finally starts the portals and adds one enemy.
     */
    private static void buildEntry(int slotIndex, long tag, long side) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The tag becomes the entry's levelEffects, the value that startFall, releaseItems,
        // showDoors, clearEntry, clearLayers and scoreHitEntry compare against. The side goes to
        // levelSounds and decides placement and mirroring below.
        GameData.levelEffects.put(GameData.currentId, new Integer((int) tag));
        GameData.levelSounds.put(GameData.currentId, new Integer((int) side));
        // A side of exactly 2880 picks a start x in 0..720000. Any other value picks
        // 1641600..2304000 minus the entry's width, which keeps its right edge at or inside
        // 2304000. For a width above 662400 the lower bound of that second range exceeds the upper
        // one.
        if (((Integer) GameData.levelSounds.get(GameData.currentId)).intValue() == 2880L) {
            // setRange comes right before the draw. The y is 0 minus the entry's height, so the
            // entry's bottom edge sits at y 0.
            Item item = GameData.currentItem = state.getItem(GameData.currentId);
            Placer.setRange(0L, 720000L);
            Renderer.place(item, (int) (0L + Placer.nextInRange()), (int) (0L - Placer.getHeight(state, GameData.currentId)));
        } else {
            Item item = GameData.currentItem = state.getItem(GameData.currentId);
            // The upper bound subtracts the entry's width. Example: a width of 200000 gives
            // 1641600..2104000, and a start of 2104000 puts the right edge exactly at 2304000.
            Placer.setRange(1641600L, 2304000L - Placer.getWidth(state, GameData.currentId));
            Renderer.place(item, (int) (0L + Placer.nextInRange()), (int) (0L - Placer.getHeight(state, GameData.currentId)));
        }

        // portal
        int portal = SpriteLoader.createSprite(22, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        // Each child block saves currentId and parentId, makes the entry the parent and the new
        // sprite current, and restores both at its end, so the next block again starts with the
        // entry as currentId.
        int savedId2 = GameData.currentId;
        int savedParent2 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = portal;
        SpriteLoader.runSpriteScript(portal);
        // When the stored Collection already has members, the map entry is replaced by
        // portals.clone() and the add goes to that new object. When count is 0, the add goes to
        // the object already stored. The same replace-then-add step is used for every child kind
        // here, in buildAltEntry and in launchPortals.
        Collection portals = (Collection) GameData.levelPortals.get(GameData.parentId);
        if (portals.count > 0) {
            GameData.levelPortals.put(GameData.parentId, portals.clone());
            portals = (Collection) GameData.levelPortals.get(GameData.parentId);
        }
        portals.add(GameData.currentId);
        // Each child is tagged in levelMarkers with the entry's levelEffects value. storeTrapSize
        // and storeItemSize pass that tag to setValuesIfMatch, which only touches list-39 slots
        // whose levelEffects equal it.
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelEffects.get(GameData.parentId)).intValue()));
        // The portal starts hidden; launchPortals, called at the end of this method, shows it and
        // plays animation 4 on it.
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        // Only a side of 0 anchors the portal and puts it at the entry's bottom-right corner.
        // Otherwise it keeps the entry's x and is only bottom-aligned.
        if (((Integer) GameData.levelSounds.get(GameData.parentId)).intValue() == 0L) {
            // Example for side 0: an entry at x 1700000 and width 300000 with a portal 60000 wide
            // puts the portal at x 1940000, its right edge on the entry's right edge, and y aligns
            // both bottoms in the same way.
            Renderer.mirror(GameData.currentItem = state.getItem(GameData.currentId));
            Renderer.place(GameData.currentItem,
                    (int) ((long) Placer.getX(state, GameData.parentId) + Placer.getWidth(state, GameData.parentId) - Placer.getWidth(state, GameData.currentId)),
                    (int) ((long) Placer.getY(state, GameData.parentId) + Placer.getHeight(state, GameData.parentId) - Placer.getHeight(state, GameData.currentId)));
        } else {
            // For any other side the portal keeps the entry's left x and is neither mirrored nor
            // shifted right.
            Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), Placer.getX(state, GameData.parentId),
                    (int) ((long) Placer.getY(state, GameData.parentId) + Placer.getHeight(state, GameData.parentId) - Placer.getHeight(state, GameData.currentId)));
        }
        // currentItem is set to the portal again, so setDepth acts on it whichever branch
        // ran.
        GameData.currentItem = state.getItem(GameData.currentId);
        // Portal, trap, block, item, door, text and link children get depth 25920, while layer,
        // trigger and key children get 34560.
        Renderer.setDepth(state, GameData.currentItem, 25920);
        GameData.currentId = savedId2;
        GameData.parentId = savedParent2;

        // trap
        int trap = SpriteLoader.createSprite(24, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedId3 = GameData.currentId;
        int savedParent3 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = trap;
        SpriteLoader.runSpriteScript(trap);
        // Traps are filed under levelTraps, the collection startFall sizes, places and shows.
        Collection traps = (Collection) GameData.levelTraps.get(GameData.parentId);
        if (traps.count > 0) {
            GameData.levelTraps.put(GameData.parentId, traps.clone());
            traps = (Collection) GameData.levelTraps.get(GameData.parentId);
        }
        traps.add(GameData.currentId);
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelEffects.get(GameData.parentId)).intValue()));
        // The trap starts hidden like the portal; startFall makes it visible after moving it.
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        // The trap is not positioned here; startFall moves it once the entry's effect value
        // comes up.
        Renderer.setDepth(state, GameData.currentItem, 25920);
        // For the trap, only the mirror depends on side; its position is left to startFall.
        if (((Integer) GameData.levelSounds.get(GameData.parentId)).intValue() == 0L) {
            Renderer.mirror(GameData.currentItem = state.getItem(GameData.currentId));
        }
        GameData.currentId = savedId3;
        GameData.parentId = savedParent3;

        // block
        int block = SpriteLoader.createSprite(21, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedId4 = GameData.currentId;
        int savedParent4 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = block;
        SpriteLoader.runSpriteScript(block);
        // Blocks are filed under levelEnemies, while the item launchPortals adds goes under
        // levelPaths. clearEntry and removeEntry walk both maps.
        Collection blocks = (Collection) GameData.levelEnemies.get(GameData.parentId);
        if (blocks.count > 0) {
            GameData.levelEnemies.put(GameData.parentId, blocks.clone());
            blocks = (Collection) GameData.levelEnemies.get(GameData.parentId);
        }
        blocks.add(GameData.currentId);
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelEffects.get(GameData.parentId)).intValue()));
        // ActivityTicker places the blocks when the entry lands.
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        Renderer.setDepth(state, GameData.currentItem, 25920);
        // Blocks follow the same side-0 mirror rule as the trap.
        if (((Integer) GameData.levelSounds.get(GameData.parentId)).intValue() == 0L) {
            Renderer.mirror(GameData.currentItem = state.getItem(GameData.currentId));
        }
        GameData.currentId = savedId4;
        GameData.parentId = savedParent4;

        // item
        int item = SpriteLoader.createSprite(25, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedId5 = GameData.currentId;
        int savedParent5 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = item;
        SpriteLoader.runSpriteScript(item);
        // Items go to levelItems, which releaseItems places and shows and which showDoors stops
        // and hides.
        Collection items = (Collection) GameData.levelItems.get(GameData.parentId);
        if (items.count > 0) {
            GameData.levelItems.put(GameData.parentId, items.clone());
            items = (Collection) GameData.levelItems.get(GameData.parentId);
        }
        items.add(GameData.currentId);
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelEffects.get(GameData.parentId)).intValue()));
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        Renderer.setDepth(state, GameData.currentItem, 25920);
        if (((Integer) GameData.levelSounds.get(GameData.parentId)).intValue() == 0L) {
            Renderer.mirror(GameData.currentItem = state.getItem(GameData.currentId));
        }
        GameData.currentId = savedId5;
        GameData.parentId = savedParent5;

        // door
        int door = SpriteLoader.createSprite(23, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedId6 = GameData.currentId;
        int savedParent6 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = door;
        SpriteLoader.runSpriteScript(door);
        // Doors go to levelDoors; showDoors places them on the entry, and clearEntry hides and
        // removes them.
        Collection doors = (Collection) GameData.levelDoors.get(GameData.parentId);
        if (doors.count > 0) {
            GameData.levelDoors.put(GameData.parentId, doors.clone());
            doors = (Collection) GameData.levelDoors.get(GameData.parentId);
        }
        doors.add(GameData.currentId);
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelEffects.get(GameData.parentId)).intValue()));
        // The door is not positioned here; showDoors moves it onto the entry.
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        Renderer.setDepth(state, GameData.currentItem, 25920);
        if (((Integer) GameData.levelSounds.get(GameData.parentId)).intValue() == 0L) {
            Renderer.mirror(GameData.currentItem = state.getItem(GameData.currentId));
        }
        GameData.currentId = savedId6;
        GameData.parentId = savedParent6;

        // layer
        int layer = SpriteLoader.createSprite(17, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedId7 = GameData.currentId;
        int savedParent7 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = layer;
        SpriteLoader.runSpriteScript(layer);
        // Layers go to levelLayers. scoreHitEntry's layer path shows and moves them, and
        // clearLayers hides and removes them.
        Collection layers = (Collection) GameData.levelLayers.get(GameData.parentId);
        if (layers.count > 0) {
            GameData.levelLayers.put(GameData.parentId, layers.clone());
            layers = (Collection) GameData.levelLayers.get(GameData.parentId);
        }
        layers.add(GameData.currentId);
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelEffects.get(GameData.parentId)).intValue()));
        // The layer is not positioned here; scoreHitEntry moves it on the layer path.
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        // The layer and the trigger get depth 34560, and unlike the five children before them they
        // are not mirrored for side 0.
        Renderer.setDepth(state, GameData.currentItem, 34560);
        // This 2880 is the layer's own levelMisc. The bonus scoreHitEntry adds to the counters is
        // read from the entry's levelMisc, not from this value.
        GameData.levelMisc.put(GameData.currentId, new Integer(2880));
        GameData.currentId = savedId7;
        GameData.parentId = savedParent7;

        // trigger
        int trigger = SpriteLoader.createSprite(26, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        int savedId8 = GameData.currentId;
        int savedParent8 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = trigger;
        SpriteLoader.runSpriteScript(trigger);
        // Triggers go to levelTriggers. scoreHitEntry's trigger path shows and moves them, and
        // clearLayers removes them or sets their velocity.
        Collection triggers = (Collection) GameData.levelTriggers.get(GameData.parentId);
        if (triggers.count > 0) {
            GameData.levelTriggers.put(GameData.parentId, triggers.clone());
            triggers = (Collection) GameData.levelTriggers.get(GameData.parentId);
        }
        triggers.add(GameData.currentId);
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelEffects.get(GameData.parentId)).intValue()));
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        Renderer.setDepth(state, GameData.currentItem, 34560);
        // The trigger is not positioned here; scoreHitEntry moves it on the trigger path.
        GameData.levelMisc.put(GameData.currentId, new Integer(2880));
        GameData.currentId = savedId8;
        GameData.parentId = savedParent8;

        // currentId is back to slotIndex here, so launchPortals acts on the entry and not on the
        // last child made.
        launchPortals(GameData.currentId);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Speeds the schedule up: globalVars[3] falls by 144000 down to a floor, and indexes 0 and 1
     * rise by 28800 with no cap.
     */
    public static final void speedUp(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;
        // Each call shortens globalVars[3] by 144000. From the default 8640000, the floor of
        // 1440000 is reached after (8640000 - 1440000) / 144000 = 50 calls.
        GameData.globalVars[3] = -144000 + GameData.globalVars[3];
        // Example: the default 8640000 becomes 8496000 after one call. Once the subtraction drops
        // below 1440000, the value is set to exactly 1440000.
        if (GameData.globalVars[3] < 1440000L) GameData.globalVars[3] = 1440000;

        // Indexes 0 and 1 rise together with no upper bound. Example: from the default 288000, ten
        // calls give 576000. startFall reads index 0, and releaseItems and launchText read index
        // 1, as their first Periodic input.
        GameData.globalVars[0] = GameData.globalVars[0] + 28800;
        GameData.globalVars[1] = GameData.globalVars[1] + 28800;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Acts only when the slot's levelEffects equals tag. It hides blocks and records the item
     * sizes through storeItemSize. Items are then placed the way startFall places traps, given a
     * velocity from globalVars[1] and shown.
     */
    public static final void releaseItems(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Entries with a different levelEffects are left alone, and the stored int is widened for
        // the comparison.
        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == tag) {
            int savedOther2 = GameData.otherId;
            // Blocks are only hidden here, not stopped; showDoors is the handler that also zeroes
            // their velocity.
            Collection blocks = (Collection) GameData.levelEnemies.get(GameData.currentId);
            blocks.lock();
            for (int n = 0; n < blocks.size(); n++) {
                if (blocks.isOccupied(n)) {
                    GameData.otherId = blocks.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            blocks.unlock();
            GameData.otherId = savedOther2;
            // Item sizes are recorded before any item is moved, in the same order startFall uses
            // for traps. When this entry matches, the last item handled sets levelObjects and
            // levelTiles.
            Collection items = (Collection) GameData.levelItems.get(GameData.currentId);
            items.lock();
            for (int n = 0; n < items.size(); n++) {
                if (items.isOccupied(n)) {
                    storeItemSize(GameData.otherId = items.get(n));
                }
            }
            items.unlock();
            GameData.otherId = savedOther2;
            // levelSounds holds the side buildEntry stored. Example for side 0: an entry at
            // (100000, -300000) sized 200000 by 300000, with levelObjects 40000 and levelTiles
            // 30000, places each item at (260000, -30000).
            if (((Integer) GameData.levelSounds.get(GameData.currentId)).intValue() == 0L) {
                int savedOther3 = GameData.otherId;
                Collection items2 = (Collection) GameData.levelItems.get(GameData.currentId);
                items2.lock();
                for (int n = 0; n < items2.size(); n++) {
                    if (items2.isOccupied(n)) {
                        GameData.otherId = items2.get(n);
                        Renderer.place(GameData.currentItem = state.getItem(GameData.otherId),
                                (int) ((long) Placer.getX(state, GameData.currentId) + Placer.getWidth(state, GameData.currentId)
                                        - ((Integer) GameData.levelObjects.get(GameData.currentId)).intValue()),
                                (int) ((long) Placer.getY(state, GameData.currentId) + Placer.getHeight(state, GameData.currentId)
                                        - ((Integer) GameData.levelTiles.get(GameData.currentId)).intValue()));
                        // The bottom-right branch sets the velocity with 518400 as the second
                        // Periodic input and the other branch with 0. launchText pairs the same
                        // two constants with its own side test.
                        Renderer.setVelocity(GameData.currentItem, (int) Periodic.xComponent(GameData.globalVars[1], 518400L),
                                -(int) Periodic.yComponent(GameData.globalVars[1], 518400L));
                    }
                }
                items2.unlock();
                GameData.otherId = savedOther3;
            } else {
                // Any side other than 0 keeps the entry's x and offsets only y by levelTiles.
                int savedOther3 = GameData.otherId;
                Collection items2 = (Collection) GameData.levelItems.get(GameData.currentId);
                items2.lock();
                for (int n = 0; n < items2.size(); n++) {
                    if (items2.isOccupied(n)) {
                        GameData.otherId = items2.get(n);
                        Renderer.place(GameData.currentItem = state.getItem(GameData.otherId), Placer.getX(state, GameData.currentId),
                                (int) ((long) Placer.getY(state, GameData.currentId) + Placer.getHeight(state, GameData.currentId)
                                        - ((Integer) GameData.levelTiles.get(GameData.currentId)).intValue()));
                        Renderer.setVelocity(GameData.currentItem, (int) Periodic.xComponent(GameData.globalVars[1], 0L),
                                -(int) Periodic.yComponent(GameData.globalVars[1], 0L));
                    }
                }
                items2.unlock();
                GameData.otherId = savedOther3;
            }
            // Items are shown only after every item has been placed and given its velocity.
            int savedOther3 = GameData.otherId;
            Collection items3 = (Collection) GameData.levelItems.get(GameData.currentId);
            items3.lock();
            for (int n = 0; n < items3.size(); n++) {
                if (items3.isOccupied(n)) {
                    GameData.otherId = items3.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), true);
                }
            }
            items3.unlock();
            GameData.otherId = savedOther3;
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Sets up an alternate entry. tag goes to levelMarkers and side to
     * levelEffects. The entry is placed at y 748800 just outside the left or right edge and gets
     * text, link and key children; launchText then starts the text.
     */
    private static void buildAltEntry(int slotIndex, long tag, long side) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Alternate entries keep their tag in levelMarkers and their side in levelEffects, the
        // reverse of buildEntry. stopIfMarked, clearLinks, clearKeys and scoreHitAltEntry
        // therefore match on levelMarkers.
        GameData.levelMarkers.put(GameData.currentId, new Integer((int) tag));
        GameData.levelEffects.put(GameData.currentId, new Integer((int) side));
        // Side 2880 puts the entry's right edge on x 0. Any other side puts its left edge one
        // entry width past 2304000. Example: a 100000-wide entry lands at x -100000 on the left or
        // at x 2404000 on the right, in both cases at y 748800.
        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == 2880L) {
            Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), (int) (0L - Placer.getWidth(state, GameData.currentId)), 748800);
        } else {
            Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), (int) (2304000L + Placer.getWidth(state, GameData.currentId)), 748800);
        }

        // text
        int text = SpriteLoader.createSprite(19, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        // The text block uses the same parent/child register pattern as buildEntry's children.
        int savedId2 = GameData.currentId;
        int savedParent2 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = text;
        SpriteLoader.runSpriteScript(text);
        // levelText holds a Collection for an alternate entry's slot, while scoreHitEntry and
        // scoreHitAltEntry read and write it as an Integer for list-15 counter slots; which of the
        // two a key holds depends on the slot.
        Collection texts = (Collection) GameData.levelText.get(GameData.parentId);
        if (texts.count > 0) {
            GameData.levelText.put(GameData.parentId, texts.clone());
            texts = (Collection) GameData.levelText.get(GameData.parentId);
        }
        texts.add(GameData.currentId);
        // Children of the alternate entry are tagged with the entry's levelMarkers value, where
        // buildEntry uses levelEffects.
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelMarkers.get(GameData.parentId)).intValue()));
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        // Side 0 mirrors the text and puts it at the entry's bottom-right corner. Any other side
        // keeps the entry's x with the bottoms aligned, the same rule buildEntry applies to its
        // portal.
        if (((Integer) GameData.levelEffects.get(GameData.parentId)).intValue() == 0L) {
            Renderer.mirror(GameData.currentItem = state.getItem(GameData.currentId));
            Renderer.place(GameData.currentItem,
                    (int) ((long) Placer.getX(state, GameData.parentId) + Placer.getWidth(state, GameData.parentId) - Placer.getWidth(state, GameData.currentId)),
                    (int) ((long) Placer.getY(state, GameData.parentId) + Placer.getHeight(state, GameData.parentId) - Placer.getHeight(state, GameData.currentId)));
        } else {
            Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), Placer.getX(state, GameData.parentId),
                    (int) ((long) Placer.getY(state, GameData.parentId) + Placer.getHeight(state, GameData.parentId) - Placer.getHeight(state, GameData.currentId)));
        }
        // currentItem is set to the text again, so setDepth acts on it whichever branch ran.
        GameData.currentItem = state.getItem(GameData.currentId);
        Renderer.setDepth(state, GameData.currentItem, 25920);
        GameData.currentId = savedId2;
        GameData.parentId = savedParent2;

        // link
        int link = SpriteLoader.createSprite(18, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        // The link block repeats the register pattern, with the entry as parent.
        int savedId3 = GameData.currentId;
        int savedParent3 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = link;
        SpriteLoader.runSpriteScript(link);
        // Links are filed under levelPickups. stopAltEntry moves, shows and animates them, and
        // damageContainer shows and animates the links of its own slot.
        Collection links = (Collection) GameData.levelPickups.get(GameData.parentId);
        if (links.count > 0) {
            GameData.levelPickups.put(GameData.parentId, links.clone());
            links = (Collection) GameData.levelPickups.get(GameData.parentId);
        }
        links.add(GameData.currentId);
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelMarkers.get(GameData.parentId)).intValue()));
        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        if (((Integer) GameData.levelEffects.get(GameData.parentId)).intValue() == 0L) {
            Renderer.mirror(GameData.currentItem = state.getItem(GameData.currentId));
        }
        // The link is placed at the entry's top-left after the optional mirror, whatever the side.
        Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), Placer.getX(state, GameData.parentId), Placer.getY(state, GameData.parentId));
        Renderer.setDepth(state, GameData.currentItem, 25920);
        GameData.currentId = savedId3;
        GameData.parentId = savedParent3;

        // key
        int key = SpriteLoader.createSprite(17, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, 4, true);
        // The key block repeats the register pattern once more.
        int savedId4 = GameData.currentId;
        int savedParent4 = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = key;
        SpriteLoader.runSpriteScript(key);
        // Keys go to levelBlocks. scoreHitAltEntry shows, moves and animates them, and clearKeys
        // removes them.
        Collection keys = (Collection) GameData.levelBlocks.get(GameData.parentId);
        if (keys.count > 0) {
            GameData.levelBlocks.put(GameData.parentId, keys.clone());
            keys = (Collection) GameData.levelBlocks.get(GameData.parentId);
        }
        keys.add(GameData.currentId);
        GameData.levelMarkers.put(GameData.currentId, new Integer(((Integer) GameData.levelMarkers.get(GameData.parentId)).intValue()));
        // The key gets 5760 in levelMisc and is placed at the entry's top-left before it is
        // hidden.
        GameData.levelMisc.put(GameData.currentId, new Integer(5760));
        Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), Placer.getX(state, GameData.parentId), Placer.getY(state, GameData.parentId));
        Renderer.setVisible(GameData.currentItem, false);
        Renderer.setDepth(state, GameData.currentItem, 34560);
        GameData.currentId = savedId4;
        GameData.parentId = savedParent4;

        // launchText receives the entry, because currentId was restored after the key block.
        launchText(GameData.currentId);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Sets layer 5 on the slot; lowerSlot sets 4.
     */
    public static final void raiseSlot(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        GameData.currentItem = state.getItem(GameData.currentId);
        Renderer.setLayer(state, GameData.currentItem, 5);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Acts only when the slot's levelEffects equals tag. The slot, blocks and items are
     * stopped (zero velocity) and blocks and items are hidden; doors are then moved onto the
     * slot, shown and made to play animation 4.
     */
    public static final void showDoors(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The stored int is widened for the comparison, and entries with another tag are left
        // alone.
        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == tag) {
            // Both Periodic inputs are 0 here, the same form stopEntry, scoreHitEntry,
            // scoreHitAltEntry and stopAltEntry use.
            Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
            // One saved otherId serves all five passes and is restored after each of them.
            int savedOther2 = GameData.otherId;
            Collection blocks = (Collection) GameData.levelEnemies.get(GameData.currentId);
            blocks.lock();
            for (int n = 0; n < blocks.size(); n++) {
                if (blocks.isOccupied(n)) {
                    GameData.otherId = blocks.get(n);
                    Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
                }
            }
            blocks.unlock();
            GameData.otherId = savedOther2;
            Collection items = (Collection) GameData.levelItems.get(GameData.currentId);
            items.lock();
            for (int n = 0; n < items.size(); n++) {
                if (items.isOccupied(n)) {
                    GameData.otherId = items.get(n);
                    Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
                }
            }
            items.unlock();
            GameData.otherId = savedOther2;
            // Hiding starts only after every block and item has been stopped.
            Collection blocks2 = (Collection) GameData.levelEnemies.get(GameData.currentId);
            blocks2.lock();
            for (int n = 0; n < blocks2.size(); n++) {
                if (blocks2.isOccupied(n)) {
                    GameData.otherId = blocks2.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            blocks2.unlock();
            GameData.otherId = savedOther2;
            Collection items2 = (Collection) GameData.levelItems.get(GameData.currentId);
            items2.lock();
            for (int n = 0; n < items2.size(); n++) {
                if (items2.isOccupied(n)) {
                    GameData.otherId = items2.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            items2.unlock();
            GameData.otherId = savedOther2;
            // Each door is placed at the entry's top-left corner within the same iteration that
            // shows and animates it.
            Collection doors = (Collection) GameData.levelDoors.get(GameData.currentId);
            doors.lock();
            for (int n = 0; n < doors.size(); n++) {
                if (doors.isOccupied(n)) {
                    GameData.otherId = doors.get(n);
                    Renderer.place(GameData.currentItem = state.getItem(GameData.otherId), Placer.getX(state, GameData.currentId), Placer.getY(state, GameData.currentId));
                    Renderer.setVisible(GameData.currentItem, true);
                    // The door is moved and shown before animation 4 plays.
                    Renderer.playAnimation(state, GameData.currentItem, 4);
                }
            }
            doors.unlock();
            GameData.otherId = savedOther2;
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Sets layer 4 on the slot; raiseSlot sets 5.
     */
    public static final void lowerSlot(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        GameData.currentItem = state.getItem(GameData.currentId);
        Renderer.setLayer(state, GameData.currentItem, 4);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Acts only when the slot's levelEffects equals tag. It runs damageContainer on list 16 and
     * hides the doors. It then removes all eight child collections and the slot and plays sound 5.
     */
    public static final void clearEntry(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == tag) {
            // Every live list-16 member gets damageContainer before any of this entry's children
            // are touched. Each call raises that member's levelMisc by 2880, so a member already
            // at 28800 reaches the 31680 limit during this pass and ends the level.
            IdList list16 = Almanac.groups[16];
            Almanac.groupDepth[16]++;
            for (int n = 0; n < list16.count; n++) {
                if (list16.ids[n] != -1) {
                    // damageContainer can reach endLevel, which clears globalVars[4] and removes
                    // list contents. That can happen before this method's own remove passes below
                    // have run.
                    damageContainer(GameData.otherId = list16.ids[n]);
                }
            }
            Almanac.groupDepth[16]--;
            if (Almanac.groupDepth[16] < 0) Almanac.groupDepth[16] = 0;

            // Doors are hidden first and removed later in the same call, after the portals, traps,
            // blocks and items.
            int savedOther2 = GameData.otherId;
            Collection doors = (Collection) GameData.levelDoors.get(GameData.currentId);
            doors.lock();
            for (int n = 0; n < doors.size(); n++) {
                if (doors.isOccupied(n)) {
                    GameData.otherId = doors.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            doors.unlock();
            GameData.otherId = savedOther2;
            // The removal order is portals, traps, blocks, items, doors, layers, triggers and then
            // the items filed under levelPaths, the same order removeEntry uses.
            Collection portals = (Collection) GameData.levelPortals.get(GameData.currentId);
            portals.lock();
            for (int n = 0; n < portals.size(); n++) {
                if (portals.isOccupied(n)) {
                    GameData.otherId = portals.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            portals.unlock();
            GameData.otherId = savedOther2;
            // Each removal pass restores otherId from the same savedOther2 taken before the door
            // pass.
            Collection traps = (Collection) GameData.levelTraps.get(GameData.currentId);
            traps.lock();
            for (int n = 0; n < traps.size(); n++) {
                if (traps.isOccupied(n)) {
                    GameData.otherId = traps.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            traps.unlock();
            GameData.otherId = savedOther2;
            Collection blocks = (Collection) GameData.levelEnemies.get(GameData.currentId);
            blocks.lock();
            for (int n = 0; n < blocks.size(); n++) {
                if (blocks.isOccupied(n)) {
                    GameData.otherId = blocks.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            blocks.unlock();
            GameData.otherId = savedOther2;
            Collection items = (Collection) GameData.levelItems.get(GameData.currentId);
            items.lock();
            for (int n = 0; n < items.size(); n++) {
                if (items.isOccupied(n)) {
                    GameData.otherId = items.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            items.unlock();
            GameData.otherId = savedOther2;
            Collection doors2 = (Collection) GameData.levelDoors.get(GameData.currentId);
            doors2.lock();
            for (int n = 0; n < doors2.size(); n++) {
                if (doors2.isOccupied(n)) {
                    GameData.otherId = doors2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            doors2.unlock();
            GameData.otherId = savedOther2;
            Collection layers = (Collection) GameData.levelLayers.get(GameData.currentId);
            layers.lock();
            for (int n = 0; n < layers.size(); n++) {
                if (layers.isOccupied(n)) {
                    GameData.otherId = layers.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            layers.unlock();
            GameData.otherId = savedOther2;
            Collection triggers = (Collection) GameData.levelTriggers.get(GameData.currentId);
            triggers.lock();
            for (int n = 0; n < triggers.size(); n++) {
                if (triggers.isOccupied(n)) {
                    GameData.otherId = triggers.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            triggers.unlock();
            GameData.otherId = savedOther2;
            Collection enemies = (Collection) GameData.levelPaths.get(GameData.currentId);
            enemies.lock();
            for (int n = 0; n < enemies.size(); n++) {
                if (enemies.isOccupied(n)) {
                    GameData.otherId = enemies.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            enemies.unlock();
            GameData.otherId = savedOther2;
            // The slot is removed after all of its children.
            Renderer.removeItem(state, GameData.currentId);
            // Sound 5 is played with 39 as its second argument here, while clearLinks plays the
            // same sound with 40.
            Renderer.playSound(5, 39, 0, false);
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Records this slot's width and height on every list-39 slot whose levelEffects equals this
     * slot's levelMarkers. storeItemSize and storeTrapSize have the same body.
     */
    public static final void storeChildSize(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The loop rereads this slot's levelMarkers, width and height for every member, so each
        // matching list-39 slot gets the same values. Example: a child tagged 8640 and sized 50000
        // by 20000 writes 50000 and 20000 into every list-39 slot whose levelEffects is 8640.
        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.ids[n] != -1) {
                setValuesIfMatch(GameData.otherId = list39.ids[n], ((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue(),
                        Placer.getWidth(state, GameData.currentId), Placer.getHeight(state, GameData.currentId));
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Acts only when levelEffects equals tag. With levelSprites 0, layers and triggers are
     * hidden, and layers, triggers, enemies and the slot are removed. Otherwise layers are
     * hidden and removed, while the slot, triggers and enemies get velocities from 1728000 and
     * 259200.
     */
    public static final void clearLayers(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The tag has to equal levelEffects; entries with another tag are left alone.
        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == tag) {
            // This method and scoreHitEntry both branch on levelSprites being exactly 0, and no
            // handler in this class writes it.
            if (((Integer) GameData.levelSprites.get(GameData.currentId)).intValue() == 0L) {
                int savedOther2 = GameData.otherId;
                Collection layers = (Collection) GameData.levelLayers.get(GameData.currentId);
                layers.lock();
                for (int n = 0; n < layers.size(); n++) {
                    if (layers.isOccupied(n)) {
                        GameData.otherId = layers.get(n);
                        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                    }
                }
                layers.unlock();
                GameData.otherId = savedOther2;
                Collection triggers = (Collection) GameData.levelTriggers.get(GameData.currentId);
                triggers.lock();
                for (int n = 0; n < triggers.size(); n++) {
                    if (triggers.isOccupied(n)) {
                        GameData.otherId = triggers.get(n);
                        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                    }
                }
                triggers.unlock();
                GameData.otherId = savedOther2;
                // Layers and triggers are removed in separate passes, after both have been hidden.
                Collection layers2 = (Collection) GameData.levelLayers.get(GameData.currentId);
                layers2.lock();
                for (int n = 0; n < layers2.size(); n++) {
                    if (layers2.isOccupied(n)) {
                        GameData.otherId = layers2.get(n);
                        Renderer.removeItem(state, GameData.otherId);
                    }
                }
                layers2.unlock();
                GameData.otherId = savedOther2;
                Collection triggers2 = (Collection) GameData.levelTriggers.get(GameData.currentId);
                triggers2.lock();
                for (int n = 0; n < triggers2.size(); n++) {
                    if (triggers2.isOccupied(n)) {
                        GameData.otherId = triggers2.get(n);
                        Renderer.removeItem(state, GameData.otherId);
                    }
                }
                triggers2.unlock();
                GameData.otherId = savedOther2;
                Collection enemies = (Collection) GameData.levelPaths.get(GameData.currentId);
                enemies.lock();
                for (int n = 0; n < enemies.size(); n++) {
                    if (enemies.isOccupied(n)) {
                        GameData.otherId = enemies.get(n);
                        Renderer.removeItem(state, GameData.otherId);
                    }
                }
                enemies.unlock();
                GameData.otherId = savedOther2;
                // On this path the entry itself is removed last.
                Renderer.removeItem(state, GameData.currentId);
            } else {
                // On this path each layer is hidden and removed in the same iteration, while the
                // triggers and levelPaths items are kept and given a velocity.
                int savedOther2 = GameData.otherId;
                Collection layers = (Collection) GameData.levelLayers.get(GameData.currentId);
                layers.lock();
                for (int n = 0; n < layers.size(); n++) {
                    if (layers.isOccupied(n)) {
                        GameData.otherId = layers.get(n);
                        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                        Renderer.removeItem(state, GameData.otherId);
                    }
                }
                layers.unlock();
                GameData.otherId = savedOther2;
                // The entry, its triggers and its levelPaths items all receive the fixed inputs
                // 1728000 and 259200, which do not depend on globalVars.
                Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId),
                        (int) Periodic.xComponent(1728000L, 259200L), -(int) Periodic.yComponent(1728000L, 259200L));
                int savedOther3 = GameData.otherId;
                Collection triggers = (Collection) GameData.levelTriggers.get(GameData.currentId);
                triggers.lock();
                for (int n = 0; n < triggers.size(); n++) {
                    if (triggers.isOccupied(n)) {
                        GameData.otherId = triggers.get(n);
                        Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId),
                                (int) Periodic.xComponent(1728000L, 259200L), -(int) Periodic.yComponent(1728000L, 259200L));
                    }
                }
                triggers.unlock();
                GameData.otherId = savedOther3;
                Collection enemies = (Collection) GameData.levelPaths.get(GameData.currentId);
                enemies.lock();
                for (int n = 0; n < enemies.size(); n++) {
                    if (enemies.isOccupied(n)) {
                        GameData.otherId = enemies.get(n);
                        Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId),
                                (int) Periodic.xComponent(1728000L, 259200L), -(int) Periodic.yComponent(1728000L, 259200L));
                    }
                }
                enemies.unlock();
                GameData.otherId = savedOther3;
            }
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * When globalVars[2] is 5760, scales the slot's levelMisc and levelMarkers by 4320 / 2880,
     * that is by one and a half. Any other value leaves both untouched.
     */
    public static final void scaleBonuses(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Only an exact 5760 in globalVars[2] triggers the scaling, and no handler in this class
        // writes index 2.
        if (GameData.globalVars[2] == 5760L) {
            // The product is formed in long before the division, so it cannot overflow int, and
            // the result is narrowed back. Example: 28800 becomes 28800 * 4320 / 2880 = 43200, and
            // 2881 becomes 4321 because the division truncates.
            GameData.levelMisc.put(GameData.currentId,
                    new Integer((int) (((Integer) GameData.levelMisc.get(GameData.currentId)).intValue() * 4320L / 2880L)));
            // levelMarkers is scaled by the same factor in the same call, so both values grow
            // together.
            GameData.levelMarkers.put(GameData.currentId,
                    new Integer((int) (((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue() * 4320L / 2880L)));
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Matches on levelMarkers, not levelEffects, before calling stopAltEntry.
     */
    public static final void stopIfMarked(int slotIndex, long tag) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The int stored in levelMarkers is widened for the comparison; on a mismatch nothing
        // happens.
        if (((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue() == tag) {
            stopAltEntry(GameData.currentId);
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Sets the velocity of the slot, its portals and its enemies to zero, without a tag check.
     */
    public static final void stopEntry(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Both Periodic inputs are 0, and the y result is negated as in every velocity call in
        // this class.
        Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
        // One saved otherId is restored after the portal pass and again after the levelPaths pass.
        int savedOther2 = GameData.otherId;
        Collection portals = (Collection) GameData.levelPortals.get(GameData.currentId);
        portals.lock();
        for (int n = 0; n < portals.size(); n++) {
            if (portals.isOccupied(n)) {
                GameData.otherId = portals.get(n);
                Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
            }
        }
        portals.unlock();
        GameData.otherId = savedOther2;
        // Only the entry, its portals and its levelPaths items are zeroed here; traps, blocks and
        // the other children keep their velocities.
        Collection enemies = (Collection) GameData.levelPaths.get(GameData.currentId);
        enemies.lock();
        for (int n = 0; n < enemies.size(); n++) {
            if (enemies.isOccupied(n)) {
                GameData.otherId = enemies.get(n);
                Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
            }
        }
        enemies.unlock();
        GameData.otherId = savedOther2;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Acts only when the slot's levelMarkers equals tag. It runs damageContainer on list 16 and
     * hides the links. It then removes texts, links, keys and the slot and plays sound 5.
     */
    public static final void clearLinks(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The tag is matched against levelMarkers, where alternate entries keep it.
        if (((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue() == tag) {
            // This is the same list-16 damage pass clearEntry runs, and it also finishes before
            // any link is touched.
            IdList list16 = Almanac.groups[16];
            Almanac.groupDepth[16]++;
            for (int n = 0; n < list16.count; n++) {
                if (list16.ids[n] != -1) {
                    damageContainer(GameData.otherId = list16.ids[n]);
                }
            }
            Almanac.groupDepth[16]--;
            if (Almanac.groupDepth[16] < 0) Almanac.groupDepth[16] = 0;

            // Links are hidden first and removed after the texts, so the removal order is texts,
            // links, keys and then the slot.
            int savedOther2 = GameData.otherId;
            Collection links = (Collection) GameData.levelPickups.get(GameData.currentId);
            links.lock();
            for (int n = 0; n < links.size(); n++) {
                if (links.isOccupied(n)) {
                    GameData.otherId = links.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            links.unlock();
            GameData.otherId = savedOther2;
            Collection texts = (Collection) GameData.levelText.get(GameData.currentId);
            texts.lock();
            for (int n = 0; n < texts.size(); n++) {
                if (texts.isOccupied(n)) {
                    GameData.otherId = texts.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            texts.unlock();
            GameData.otherId = savedOther2;
            Collection links2 = (Collection) GameData.levelPickups.get(GameData.currentId);
            links2.lock();
            for (int n = 0; n < links2.size(); n++) {
                if (links2.isOccupied(n)) {
                    GameData.otherId = links2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            links2.unlock();
            GameData.otherId = savedOther2;
            Collection keys = (Collection) GameData.levelBlocks.get(GameData.currentId);
            keys.lock();
            for (int n = 0; n < keys.size(); n++) {
                if (keys.isOccupied(n)) {
                    GameData.otherId = keys.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            keys.unlock();
            GameData.otherId = savedOther2;
            Renderer.removeItem(state, GameData.currentId);
            // Same sound as clearEntry, with 40 as the second argument instead of 39.
            Renderer.playSound(5, 40, 0, false);
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Like scaleBonuses, but only levelMisc is scaled.
     */
    public static final void scaleMisc(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Same exact-5760 gate as scaleBonuses. Example: 57600 becomes 86400.
        if (GameData.globalVars[2] == 5760L) {
            GameData.levelMisc.put(GameData.currentId,
                    new Integer((int) (((Integer) GameData.levelMisc.get(GameData.currentId)).intValue() * 4320L / 2880L)));
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Acts only when the slot's levelMarkers equals tag: each key is hidden and removed, and
     * then the slot is removed.
     */
    public static final void clearKeys(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Matched on levelMarkers, like the other alternate-entry handlers.
        if (((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue() == tag) {
            int savedOther2 = GameData.otherId;
            Collection keys = (Collection) GameData.levelBlocks.get(GameData.currentId);
            keys.lock();
            for (int n = 0; n < keys.size(); n++) {
                if (keys.isOccupied(n)) {
                    GameData.otherId = keys.get(n);
                    // Each key is hidden and removed in the same iteration, and the entry is
                    // removed after the pass ends.
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            keys.unlock();
            GameData.otherId = savedOther2;
            Renderer.removeItem(state, GameData.currentId);
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Starts timer 7 for the slot with its stamp and 250 ms.
     */
    public static final void returnToMenu(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The item is fetched first because startTimer takes its stamp together with the slot
        // index.
        GameData.currentItem = state.getItem(GameData.currentId);
        // Timer 7 uses 250 and false; restartGame uses timer 8 with the same 250 and false.
        Renderer.startTimer(7, GameData.currentId, GameData.currentItem.stamp, 250, false);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Same body as scoreHit; tag is narrowed to int in the same way.
     */
    public static final void scoreShotHit(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The same two passes as scoreHit run here, list 40 first and then list 39.
        IdList list40 = Almanac.groups[40];
        Almanac.groupDepth[40]++;
        for (int n = 0; n < list40.count; n++) {
            if (list40.ids[n] != -1) {
                scoreHitAltEntry(GameData.otherId = list40.ids[n], (int) tag);
            }
        }
        Almanac.groupDepth[40]--;
        if (Almanac.groupDepth[40] < 0) Almanac.groupDepth[40] = 0;

        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.ids[n] != -1) {
                scoreHitEntry(GameData.otherId = list39.ids[n], (int) tag);
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), false);
        Renderer.removeItem(state, GameData.currentId);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Starts timer 8 for the slot and then resets globalVars through restoreDefaults.
     */
    public static final void restartGame(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The timer starts before the defaults are restored. restoreDefaults writes only
        // globalVars, so the order does not change the timer's arguments.
        GameData.currentItem = state.getItem(GameData.currentId);
        Renderer.startTimer(8, GameData.currentId, GameData.currentItem.stamp, 250, false);
        // currentId is still slotIndex here, and restoreDefaults uses the slot for nothing beyond
        // its register switch.
        restoreDefaults(GameData.currentId);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Shows each list-57 member whose levelMisc is at or below phaseValue. Because the test is
     * <=, a member that passed its threshold earlier is set visible again on every later call.
     */
    public static final void checkClock(int slotIndex, long phaseValue) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // showIfDue only ever sets visibility to true, so this pass shows members and does not
        // hide any.
        IdList list57 = Almanac.groups[57];
        Almanac.groupDepth[57]++;
        for (int n = 0; n < list57.count; n++) {
            if (list57.ids[n] != -1) {
                // phaseValue is narrowed to int for showIfDue and widened again at its parameter,
                // so only its low 32 bits take part in the comparison.
                showIfDue(GameData.otherId = list57.ids[n], (int) phaseValue);
            }
        }
        Almanac.groupDepth[57]--;
        if (Almanac.groupDepth[57] < 0) Almanac.groupDepth[57] = 0;

        // Only an exact 288000 requests the pending state; larger or smaller phase values skip it.
        // 288000 is also the value buildSky gives the moon in levelMisc.
        if (phaseValue == 288000L) {
            // The pending-state request comes after the list-57 pass, so members due at 288000
            // have already been shown when it is made.
            CupidCanvas.instance.setPendingState(ViewTransform.toWhole(5760L), false);
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Stops sounds 1, 2 and 3, then 0.
     */
    public static final void stopAll(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Sounds are stopped in the order 1, 2, 3 and then 0, and the slot index plays no part in
        // it.
        Renderer.stopSound(1);
        Renderer.stopSound(2);
        Renderer.stopSound(3);
        Renderer.stopSound(0);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Acts only when the slot's levelEffects equals tag. It bumps the list-15 counters, stops
     * the slot, hides and removes portals, traps, blocks, items and doors. It then takes the layer
     * or trigger path, which moves the children, adds a bonus to each counter and shows it in a
     * label. Finally every list-11 member plays a random sound.
     */
    private static void scoreHitEntry(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Entries with a different levelEffects are untouched, along with their children and the
        // counters.
        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == tag) {
            // Each live list-15 member has its levelSounds raised by 2880, so on these slots
            // levelSounds is a running total, separate from the side values the same map holds for
            // entries.
            IdList list15 = Almanac.groups[15];
            Almanac.groupDepth[15]++;
            for (int n = 0; n < list15.count; n++) {
                if (list15.ids[n] != -1) {
                    int id = GameData.otherId = list15.ids[n];
                    int before = (Integer) GameData.levelSounds.get(GameData.otherId);
                    int after = ((Integer) GameData.levelSounds.get(GameData.otherId)).intValue() + 2880;
                    GameData.levelSounds.put(GameData.otherId, new Integer(after));
                    // before and after differ by 2880 even if the int addition wraps, so event 3
                    // is dispatched for every live member.
                    if (before != after) {
                        CupidCanvas.instance.dispatchStateEvent(3, id);
                    }
                }
            }
            Almanac.groupDepth[15]--;
            if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

            // The entry is stopped before any of its children is hidden.
            Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
            // All five hide passes finish before any removal starts, so none of these children is
            // removed while still visible.
            int savedOther2 = GameData.otherId;
            Collection portals = (Collection) GameData.levelPortals.get(GameData.currentId);
            portals.lock();
            for (int n = 0; n < portals.size(); n++) {
                if (portals.isOccupied(n)) {
                    GameData.otherId = portals.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            portals.unlock();
            GameData.otherId = savedOther2;
            Collection traps = (Collection) GameData.levelTraps.get(GameData.currentId);
            traps.lock();
            for (int n = 0; n < traps.size(); n++) {
                if (traps.isOccupied(n)) {
                    GameData.otherId = traps.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            traps.unlock();
            GameData.otherId = savedOther2;
            Collection blocks = (Collection) GameData.levelEnemies.get(GameData.currentId);
            blocks.lock();
            for (int n = 0; n < blocks.size(); n++) {
                if (blocks.isOccupied(n)) {
                    GameData.otherId = blocks.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            blocks.unlock();
            GameData.otherId = savedOther2;
            Collection items = (Collection) GameData.levelItems.get(GameData.currentId);
            items.lock();
            for (int n = 0; n < items.size(); n++) {
                if (items.isOccupied(n)) {
                    GameData.otherId = items.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            items.unlock();
            GameData.otherId = savedOther2;
            Collection doors = (Collection) GameData.levelDoors.get(GameData.currentId);
            doors.lock();
            for (int n = 0; n < doors.size(); n++) {
                if (doors.isOccupied(n)) {
                    GameData.otherId = doors.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            doors.unlock();
            GameData.otherId = savedOther2;
            // Portals, traps, blocks, items and doors are removed in that order, while layers,
            // triggers and levelPaths items are kept for the branch below.
            Collection portals2 = (Collection) GameData.levelPortals.get(GameData.currentId);
            portals2.lock();
            for (int n = 0; n < portals2.size(); n++) {
                if (portals2.isOccupied(n)) {
                    GameData.otherId = portals2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            portals2.unlock();
            GameData.otherId = savedOther2;
            Collection traps2 = (Collection) GameData.levelTraps.get(GameData.currentId);
            traps2.lock();
            for (int n = 0; n < traps2.size(); n++) {
                if (traps2.isOccupied(n)) {
                    GameData.otherId = traps2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            traps2.unlock();
            GameData.otherId = savedOther2;
            Collection blocks2 = (Collection) GameData.levelEnemies.get(GameData.currentId);
            blocks2.lock();
            for (int n = 0; n < blocks2.size(); n++) {
                if (blocks2.isOccupied(n)) {
                    GameData.otherId = blocks2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            blocks2.unlock();
            GameData.otherId = savedOther2;
            Collection items2 = (Collection) GameData.levelItems.get(GameData.currentId);
            items2.lock();
            for (int n = 0; n < items2.size(); n++) {
                if (items2.isOccupied(n)) {
                    GameData.otherId = items2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            items2.unlock();
            GameData.otherId = savedOther2;
            Collection doors2 = (Collection) GameData.levelDoors.get(GameData.currentId);
            doors2.lock();
            for (int n = 0; n < doors2.size(); n++) {
                if (doors2.isOccupied(n)) {
                    GameData.otherId = doors2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            doors2.unlock();
            GameData.otherId = savedOther2;
            // A levelSprites of 0 takes the layer path, and any other value takes the trigger
            // path.
            if (((Integer) GameData.levelSprites.get(GameData.currentId)).intValue() == 0L) {
                int savedOther3 = GameData.otherId;
                // Layers are shown before they are moved.
                Collection layers = (Collection) GameData.levelLayers.get(GameData.currentId);
                layers.lock();
                for (int n = 0; n < layers.size(); n++) {
                    if (layers.isOccupied(n)) {
                        GameData.otherId = layers.get(n);
                        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), true);
                    }
                }
                layers.unlock();
                GameData.otherId = savedOther3;
                // Side 2880 puts each layer on the entry's top-left; any other side puts it 144000
                // to the right of that point.
                if (((Integer) GameData.levelSounds.get(GameData.currentId)).intValue() == 2880L) {
                    int savedOther4 = GameData.otherId;
                    Collection layers2 = (Collection) GameData.levelLayers.get(GameData.currentId);
                    layers2.lock();
                    for (int n = 0; n < layers2.size(); n++) {
                        if (layers2.isOccupied(n)) {
                            GameData.otherId = layers2.get(n);
                            Renderer.place(GameData.currentItem = state.getItem(GameData.otherId),
                                    Placer.getX(state, GameData.currentId), Placer.getY(state, GameData.currentId));
                        }
                    }
                    layers2.unlock();
                    GameData.otherId = savedOther4;
                } else {
                    int savedOther4 = GameData.otherId;
                    Collection layers2 = (Collection) GameData.levelLayers.get(GameData.currentId);
                    layers2.lock();
                    for (int n = 0; n < layers2.size(); n++) {
                        if (layers2.isOccupied(n)) {
                            GameData.otherId = layers2.get(n);
                            Renderer.place(GameData.currentItem = state.getItem(GameData.otherId),
                                    (int) (Placer.getX(state, GameData.currentId) + 144000L), Placer.getY(state, GameData.currentId));
                        }
                    }
                    layers2.unlock();
                    GameData.otherId = savedOther4;
                }
                // Animation 4 plays only after every layer has been shown and placed.
                int savedOther4 = GameData.otherId;
                Collection layers3 = (Collection) GameData.levelLayers.get(GameData.currentId);
                layers3.lock();
                for (int n = 0; n < layers3.size(); n++) {
                    if (layers3.isOccupied(n)) {
                        GameData.otherId = layers3.get(n);
                        GameData.currentItem = state.getItem(GameData.otherId);
                        Renderer.playAnimation(state, GameData.currentItem, 4);
                    }
                }
                layers3.unlock();
                GameData.otherId = savedOther4;

                // Each live counter's levelText grows by the entry's levelMisc. Example: a counter
                // at 20000 and an entry with levelMisc 8640 ends at 28640 and dispatches event 2,
                // while a levelMisc of 0 leaves the counter unchanged and sends no event.
                IdList counters = Almanac.groups[15];
                Almanac.groupDepth[15]++;
                for (int n = 0; n < counters.count; n++) {
                    if (counters.ids[n] != -1) {
                        int id = GameData.otherId = counters.ids[n];
                        int before = (Integer) GameData.levelText.get(GameData.otherId);
                        // currentId is still the entry here, since only otherId moves during the
                        // walk.
                        int bonus = (Integer) GameData.levelMisc.get(GameData.currentId);
                        int after = ((Integer) GameData.levelText.get(GameData.otherId)).intValue() + bonus;
                        GameData.levelText.put(GameData.otherId, new Integer(after));
                        if (before != after) {
                            CupidCanvas.instance.dispatchStateEvent(2, id);
                        }
                    }
                }
                Almanac.groupDepth[15]--;
                if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

                // label showing the gained amount
                int label = SpriteLoader.createSpriteSimple(46, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
                // The label is created once per call, not once per counter, and shows the same
                // bonus.
                int savedId2 = GameData.currentId;
                int savedParent2 = GameData.parentId;
                GameData.parentId = GameData.currentId;
                GameData.currentId = label;
                // The label's script runs before its two text lines are set.
                SpriteLoader.runSpriteScript(label);
                // Both text lines show ViewTransform.toWhole of the same bonus the counters just
                // received.
                state.getLevelLayer(GameData.currentId).setLabel(0,
                        Integer.toString(ViewTransform.toWhole(((Integer) GameData.levelMisc.get(GameData.parentId)).intValue())));
                state.getLevelLayer(GameData.currentId).setLabel(1,
                        Integer.toString(ViewTransform.toWhole(((Integer) GameData.levelMisc.get(GameData.parentId)).intValue())));
                // Side 2880 puts the label 172800 left of the entry's x with 86400 added to its y;
                // any other side keeps the entry's x with the same y offset.
                if (((Integer) GameData.levelSounds.get(GameData.parentId)).intValue() == 2880L) {
                    Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                            (int) (Placer.getX(state, GameData.parentId) - 172800L), (int) (Placer.getY(state, GameData.parentId) + 86400L));
                } else {
                    Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                            Placer.getX(state, GameData.parentId), (int) (Placer.getY(state, GameData.parentId) + 86400L));
                }
                GameData.currentId = savedId2;
                GameData.parentId = savedParent2;
            } else {
                // On the trigger path the levelPaths items are stopped rather than removed, and
                // clearLayers later removes them or sets their velocity.
                int savedOther3 = GameData.otherId;
                Collection enemies = (Collection) GameData.levelPaths.get(GameData.currentId);
                enemies.lock();
                for (int n = 0; n < enemies.size(); n++) {
                    if (enemies.isOccupied(n)) {
                        GameData.otherId = enemies.get(n);
                        Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
                    }
                }
                enemies.unlock();
                GameData.otherId = savedOther3;
                // Triggers are shown before they are moved.
                Collection triggers = (Collection) GameData.levelTriggers.get(GameData.currentId);
                triggers.lock();
                for (int n = 0; n < triggers.size(); n++) {
                    if (triggers.isOccupied(n)) {
                        GameData.otherId = triggers.get(n);
                        Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), true);
                    }
                }
                triggers.unlock();
                GameData.otherId = savedOther3;
                // Side 2880 puts each trigger at the entry's x with 144000 added to y; any other
                // side also adds 172800 to x.
                if (((Integer) GameData.levelSounds.get(GameData.currentId)).intValue() == 2880L) {
                    int savedOther4 = GameData.otherId;
                    Collection triggers2 = (Collection) GameData.levelTriggers.get(GameData.currentId);
                    triggers2.lock();
                    for (int n = 0; n < triggers2.size(); n++) {
                        if (triggers2.isOccupied(n)) {
                            GameData.otherId = triggers2.get(n);
                            Renderer.place(GameData.currentItem = state.getItem(GameData.otherId),
                                    Placer.getX(state, GameData.currentId), (int) (Placer.getY(state, GameData.currentId) + 144000L));
                        }
                    }
                    triggers2.unlock();
                    GameData.otherId = savedOther4;
                } else {
                    int savedOther4 = GameData.otherId;
                    Collection triggers2 = (Collection) GameData.levelTriggers.get(GameData.currentId);
                    triggers2.lock();
                    for (int n = 0; n < triggers2.size(); n++) {
                        if (triggers2.isOccupied(n)) {
                            GameData.otherId = triggers2.get(n);
                            Renderer.place(GameData.currentItem = state.getItem(GameData.otherId),
                                    (int) (Placer.getX(state, GameData.currentId) + 172800L),
                                    (int) (Placer.getY(state, GameData.currentId) + 144000L));
                        }
                    }
                    triggers2.unlock();
                    GameData.otherId = savedOther4;
                }
                // Animation 4 plays after every trigger has been shown and placed.
                int savedOther4 = GameData.otherId;
                Collection triggers3 = (Collection) GameData.levelTriggers.get(GameData.currentId);
                triggers3.lock();
                for (int n = 0; n < triggers3.size(); n++) {
                    if (triggers3.isOccupied(n)) {
                        GameData.otherId = triggers3.get(n);
                        GameData.currentItem = state.getItem(GameData.otherId);
                        Renderer.playAnimation(state, GameData.currentItem, 4);
                    }
                }
                triggers3.unlock();
                GameData.otherId = savedOther4;

                // On this path the bonus is the entry's levelMarkers instead of its levelMisc.
                // Example: a counter at 20000 and a levelMarkers of 5760 ends at 25760, and a
                // bonus of 0 dispatches nothing.
                IdList counters = Almanac.groups[15];
                Almanac.groupDepth[15]++;
                for (int n = 0; n < counters.count; n++) {
                    if (counters.ids[n] != -1) {
                        int id = GameData.otherId = counters.ids[n];
                        int before = (Integer) GameData.levelText.get(GameData.otherId);
                        int bonus = (Integer) GameData.levelMarkers.get(GameData.currentId);
                        int after = ((Integer) GameData.levelText.get(GameData.otherId)).intValue() + bonus;
                        GameData.levelText.put(GameData.otherId, new Integer(after));
                        if (before != after) {
                            CupidCanvas.instance.dispatchStateEvent(2, id);
                        }
                    }
                }
                Almanac.groupDepth[15]--;
                if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

                // label showing the gained amount
                int label = SpriteLoader.createSpriteSimple(46, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
                // This label shows levelMarkers as the gained amount and is placed by the same
                // rule as the layer path's label.
                int savedId2 = GameData.currentId;
                int savedParent2 = GameData.parentId;
                GameData.parentId = GameData.currentId;
                GameData.currentId = label;
                SpriteLoader.runSpriteScript(label);
                state.getLevelLayer(GameData.currentId).setLabel(0,
                        Integer.toString(ViewTransform.toWhole(((Integer) GameData.levelMarkers.get(GameData.parentId)).intValue())));
                state.getLevelLayer(GameData.currentId).setLabel(1,
                        Integer.toString(ViewTransform.toWhole(((Integer) GameData.levelMarkers.get(GameData.parentId)).intValue())));
                if (((Integer) GameData.levelSounds.get(GameData.parentId)).intValue() == 2880L) {
                    Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                            (int) (Placer.getX(state, GameData.parentId) - 172800L), (int) (Placer.getY(state, GameData.parentId) + 86400L));
                } else {
                    Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                            Placer.getX(state, GameData.parentId), (int) (Placer.getY(state, GameData.parentId) + 86400L));
                }
                GameData.currentId = savedId2;
                GameData.parentId = savedParent2;
            }

            // Every list-11 member plays a random sound once the counters and label are done.
            IdList list11 = Almanac.groups[11];
            // This sound pass runs on either path, after the label.
            Almanac.groupDepth[11]++;
            for (int n = 0; n < list11.count; n++) {
                if (list11.ids[n] != -1) {
                    playRandomSound(GameData.otherId = list11.ids[n]);
                }
            }
            Almanac.groupDepth[11]--;
            if (Almanac.groupDepth[11] < 0) Almanac.groupDepth[11] = 0;
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Draws a value in 2880..8640 into the slot's levelMisc. Exactly 2880 plays sound 1 if
     * Renderer.hasSound(1), and exactly 5760 does the same with sound 2. Every other draw, and
     * any sound that cannot be played, goes through playDefaultSound instead.
     */
    public static final void playRandomSound(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The draw overwrites the slot's levelMisc on every call, so a list-11 member's levelMisc
        // holds only its latest draw.
        IntMap misc = GameData.levelMisc;
        int miscIndex = GameData.currentId;
        // The range is 2880..8640, and only draws of exactly 2880 or exactly 5760 can pick sound 1
        // or sound 2.
        Placer.setRange(2880L, 8640L);
        int miscValue = (int) (0L + Placer.nextInRange());
        misc.put(miscIndex, new Integer(miscValue));
        // The value is read back from the map and compared as long.
        if (((Integer) GameData.levelMisc.get(GameData.currentId)).intValue() == 2880L) {
            if (Renderer.hasSound(1)) {
                Renderer.playSound(1, 11, 0, false);
            } else {
                playDefaultSound(GameData.currentId);
            }
        } else if (((Integer) GameData.levelMisc.get(GameData.currentId)).intValue() == 5760L) {
            if (Renderer.hasSound(2)) {
                Renderer.playSound(2, 11, 0, false);
            } else {
                playDefaultSound(GameData.currentId);
            }
        } else {
            // Draws such as 3000 or 8640 land here and play sound 0 through playDefaultSound.
            playDefaultSound(GameData.currentId);
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * The alternate-entry counterpart of scoreHitEntry, matched on levelMarkers. It bumps the
     * list-15 counters, stops the slot and hides and removes links and texts. It then shows, moves
     * and animates the keys, adds the slot's levelMisc to each counter, shows it in a label and
     * plays a random sound on list 11.
     */
    private static void scoreHitAltEntry(int slotIndex, long tag) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Matched on levelMarkers, where buildAltEntry stored the tag.
        if (((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue() == tag) {
            // Same counter bump as scoreHitEntry: each live member's levelSounds rises by 2880 and
            // event 3 is dispatched.
            IdList list15 = Almanac.groups[15];
            Almanac.groupDepth[15]++;
            for (int n = 0; n < list15.count; n++) {
                if (list15.ids[n] != -1) {
                    int id = GameData.otherId = list15.ids[n];
                    int before = (Integer) GameData.levelSounds.get(GameData.otherId);
                    int after = ((Integer) GameData.levelSounds.get(GameData.otherId)).intValue() + 2880;
                    GameData.levelSounds.put(GameData.otherId, new Integer(after));
                    if (before != after) {
                        CupidCanvas.instance.dispatchStateEvent(3, id);
                    }
                }
            }
            Almanac.groupDepth[15]--;
            if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

            // Only the entry is stopped here; its texts keep whatever velocity launchText gave
            // them until they are removed below.
            Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
            // Links and texts are hidden in two passes and then removed in two more, links first
            // each time.
            int savedOther2 = GameData.otherId;
            Collection links = (Collection) GameData.levelPickups.get(GameData.currentId);
            links.lock();
            for (int n = 0; n < links.size(); n++) {
                if (links.isOccupied(n)) {
                    GameData.otherId = links.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            links.unlock();
            GameData.otherId = savedOther2;
            Collection texts = (Collection) GameData.levelText.get(GameData.currentId);
            texts.lock();
            for (int n = 0; n < texts.size(); n++) {
                if (texts.isOccupied(n)) {
                    GameData.otherId = texts.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), false);
                }
            }
            texts.unlock();
            GameData.otherId = savedOther2;
            Collection links2 = (Collection) GameData.levelPickups.get(GameData.currentId);
            links2.lock();
            for (int n = 0; n < links2.size(); n++) {
                if (links2.isOccupied(n)) {
                    GameData.otherId = links2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            links2.unlock();
            GameData.otherId = savedOther2;
            Collection texts2 = (Collection) GameData.levelText.get(GameData.currentId);
            texts2.lock();
            for (int n = 0; n < texts2.size(); n++) {
                if (texts2.isOccupied(n)) {
                    GameData.otherId = texts2.get(n);
                    Renderer.removeItem(state, GameData.otherId);
                }
            }
            texts2.unlock();
            GameData.otherId = savedOther2;
            // Keys are shown first and moved in a separate pass afterwards.
            Collection keys = (Collection) GameData.levelBlocks.get(GameData.currentId);
            keys.lock();
            for (int n = 0; n < keys.size(); n++) {
                if (keys.isOccupied(n)) {
                    GameData.otherId = keys.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), true);
                }
            }
            keys.unlock();
            GameData.otherId = savedOther2;
            // For alternate entries levelEffects holds the side. Side 2880 puts each key on the
            // entry's top-left, and any other side adds 201600 to x.
            if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == 2880L) {
                int savedOther3 = GameData.otherId;
                Collection keys2 = (Collection) GameData.levelBlocks.get(GameData.currentId);
                keys2.lock();
                for (int n = 0; n < keys2.size(); n++) {
                    if (keys2.isOccupied(n)) {
                        GameData.otherId = keys2.get(n);
                        Renderer.place(GameData.currentItem = state.getItem(GameData.otherId),
                                Placer.getX(state, GameData.currentId), Placer.getY(state, GameData.currentId));
                    }
                }
                keys2.unlock();
                GameData.otherId = savedOther3;
            } else {
                int savedOther3 = GameData.otherId;
                Collection keys2 = (Collection) GameData.levelBlocks.get(GameData.currentId);
                keys2.lock();
                for (int n = 0; n < keys2.size(); n++) {
                    if (keys2.isOccupied(n)) {
                        GameData.otherId = keys2.get(n);
                        Renderer.place(GameData.currentItem = state.getItem(GameData.otherId),
                                (int) (Placer.getX(state, GameData.currentId) + 201600L), Placer.getY(state, GameData.currentId));
                    }
                }
                keys2.unlock();
                GameData.otherId = savedOther3;
            }
            // Animation 4 follows once every key has been shown and placed.
            int savedOther3 = GameData.otherId;
            Collection keys3 = (Collection) GameData.levelBlocks.get(GameData.currentId);
            keys3.lock();
            for (int n = 0; n < keys3.size(); n++) {
                if (keys3.isOccupied(n)) {
                    GameData.otherId = keys3.get(n);
                    GameData.currentItem = state.getItem(GameData.otherId);
                    Renderer.playAnimation(state, GameData.currentItem, 4);
                }
            }
            keys3.unlock();
            GameData.otherId = savedOther3;

            // The bonus is the entry's levelMisc. buildAltEntry does not write that value, so the
            // bonus is whatever the entry's levelMisc holds when the hit arrives.
            IdList counters = Almanac.groups[15];
            Almanac.groupDepth[15]++;
            for (int n = 0; n < counters.count; n++) {
                if (counters.ids[n] != -1) {
                    int id = GameData.otherId = counters.ids[n];
                    int before = (Integer) GameData.levelText.get(GameData.otherId);
                    int bonus = (Integer) GameData.levelMisc.get(GameData.currentId);
                    int after = ((Integer) GameData.levelText.get(GameData.otherId)).intValue() + bonus;
                    GameData.levelText.put(GameData.otherId, new Integer(after));
                    if (before != after) {
                        CupidCanvas.instance.dispatchStateEvent(2, id);
                    }
                }
            }
            Almanac.groupDepth[15]--;
            if (Almanac.groupDepth[15] < 0) Almanac.groupDepth[15] = 0;

            // label showing the gained amount
            int label = SpriteLoader.createSpriteSimple(46, Placer.originX(), Placer.originY(), Integer.MAX_VALUE, false, true);
            int savedId2 = GameData.currentId;
            int savedParent2 = GameData.parentId;
            GameData.parentId = GameData.currentId;
            GameData.currentId = label;
            // The label text comes from the entry's levelMisc, the same value just added to the
            // counters.
            SpriteLoader.runSpriteScript(label);
            state.getLevelLayer(GameData.currentId).setLabel(0,
                    Integer.toString(ViewTransform.toWhole(((Integer) GameData.levelMisc.get(GameData.parentId)).intValue())));
            state.getLevelLayer(GameData.currentId).setLabel(1,
                    Integer.toString(ViewTransform.toWhole(((Integer) GameData.levelMisc.get(GameData.parentId)).intValue())));
            // This label sits 172800 below the slot, where scoreHitEntry uses 86400.
            if (((Integer) GameData.levelEffects.get(GameData.parentId)).intValue() == 2880L) {
                Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                        (int) (Placer.getX(state, GameData.parentId) - 172800L), (int) (Placer.getY(state, GameData.parentId) + 172800L));
            } else {
                Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                        Placer.getX(state, GameData.parentId), (int) (Placer.getY(state, GameData.parentId) + 172800L));
            }
            GameData.currentId = savedId2;
            GameData.parentId = savedParent2;

            // The same random-sound pass as in scoreHitEntry runs after the label.
            IdList list11 = Almanac.groups[11];
            Almanac.groupDepth[11]++;
            for (int n = 0; n < list11.count; n++) {
                if (list11.ids[n] != -1) {
                    playRandomSound(GameData.otherId = list11.ids[n]);
                }
            }
            Almanac.groupDepth[11]--;
            if (Almanac.groupDepth[11] < 0) Almanac.groupDepth[11] = 0;
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Registers the day item from shortLists[2] and centers it at y 915840, then lays out the sky
     * against it.
     */
    public static final void spawnDay(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The day item comes from shortLists[2] through addItem, and otherId is also pointed at it
        // while it is set up.
        int day = state.addItem(Item.create(GameData.shortLists[2], 62, 4, 405, 18,
                Placer.originX(), Placer.originY(), Integer.MAX_VALUE, null, false));
        int savedId2 = GameData.currentId;
        int savedParent2 = GameData.parentId;
        int savedOther2 = GameData.otherId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = day;
        GameData.otherId = day;
        // The x centers the item on 1152000, half of 2304000. Example: a day item 400000 wide
        // lands at x 952000, with y fixed at 915840.
        Renderer.place(GameData.currentItem = state.getItem(GameData.currentId),
                (int) (1152000L - 2880L * Placer.getWidth(state, GameData.currentId) / 5760L), 915840);
        // buildSky receives the day item, so the sun, moon and clouds are placed relative to
        // it.
        buildSky(GameData.currentId);
        GameData.currentId = savedId2;
        GameData.parentId = savedParent2;
        GameData.otherId = savedOther2;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Shows the slot once its levelMisc is at or below phaseValue.
     */
    private static void showIfDue(int slotIndex, long phaseValue) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The comparison is inclusive: a member with levelMisc 28800 is shown when the phase is
        // 28800 and at any higher phase. A false result leaves visibility as it was.
        if (((Integer) GameData.levelMisc.get(GameData.currentId)).intValue() <= phaseValue) {
            Renderer.setVisible(GameData.currentItem = state.getItem(GameData.currentId), true);
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Same body as storeChildSize.
     */
    private static void storeItemSize(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Walks list 39 exactly as storeChildSize does, passing this item's levelMarkers as the
        // tag. releaseItems calls it once per item before moving any item.
        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.ids[n] != -1) {
                setValuesIfMatch(GameData.otherId = list39.ids[n], ((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue(),
                        Placer.getWidth(state, GameData.currentId), Placer.getHeight(state, GameData.currentId));
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Same body as storeChildSize.
     */
    private static void storeTrapSize(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Same walk once more; startFall calls it once per trap before moving any trap.
        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.ids[n] != -1) {
                setValuesIfMatch(GameData.otherId = list39.ids[n], ((Integer) GameData.levelMarkers.get(GameData.currentId)).intValue(),
                        Placer.getWidth(state, GameData.currentId), Placer.getHeight(state, GameData.currentId));
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Tags the slot with 2880 in levelMarkers and 864000 in levelEffects. It then sets that value
     * as the slot's vertical velocity and starts timer 4 with 50 ms.
     */
    private static void startRecoil(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Setting levelMarkers to 2880 is what makes shootAt skip this slot until the marker is
        // zero again.
        GameData.levelMarkers.put(GameData.currentId, new Integer(2880));
        // The value is written before it is read back for the vertical velocity, so the map and
        // the velocity agree.
        GameData.levelEffects.put(GameData.currentId, new Integer(864000));
        // The velocity is read back from levelEffects, so it equals the 864000 stored just
        // above.
        Renderer.setVelocityY(GameData.currentItem = state.getItem(GameData.currentId),
                ((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() + 0);
        // Timer 4 uses 50 and true, and the stamp comes from the item just fetched for
        // setVelocityY.
        Renderer.startTimer(4, GameData.currentId, GameData.currentItem.stamp, 50, true);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Shows the entry's portals and plays animation 4 on them, and sets the velocity of the entry
     * and its portals from 1152000 and 777600. It then adds one enemy below the entry.
     */
    private static void launchPortals(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Portals are shown and animated in one pass before any velocity is set.
        int savedOther2 = GameData.otherId;
        Collection portals = (Collection) GameData.levelPortals.get(GameData.currentId);
        portals.lock();
        for (int n = 0; n < portals.size(); n++) {
            if (portals.isOccupied(n)) {
                GameData.otherId = portals.get(n);
                Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), true);
                Renderer.playAnimation(state, GameData.currentItem, 4);
            }
        }
        portals.unlock();
        GameData.otherId = savedOther2;
        // The entry and each portal get the fixed inputs 1152000 and 777600, which do not depend
        // on globalVars.
        Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId),
                (int) Periodic.xComponent(1152000L, 777600L), -(int) Periodic.yComponent(1152000L, 777600L));
        int savedOther3 = GameData.otherId;
        Collection portals2 = (Collection) GameData.levelPortals.get(GameData.currentId);
        portals2.lock();
        for (int n = 0; n < portals2.size(); n++) {
            if (portals2.isOccupied(n)) {
                GameData.otherId = portals2.get(n);
                Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId),
                        (int) Periodic.xComponent(1152000L, 777600L), -(int) Periodic.yComponent(1152000L, 777600L));
            }
        }
        portals2.unlock();
        GameData.otherId = savedOther3;

        // The enemy is registered straight from shortLists[10] rather than through SpriteLoader, and
        // its depth is 23040, which is 8 × 2880.
        int enemy = state.addItem(Item.create(GameData.shortLists[10], 34, 4, 20, 518,
                Placer.originX(), Placer.originY(), Integer.MAX_VALUE, null, false));
        // The enemy block points otherId at the enemy as well as currentId, and it saves and
        // restores all three registers it touches.
        int savedId2 = GameData.currentId;
        int savedParent2 = GameData.parentId;
        int savedOther4 = GameData.otherId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = enemy;
        GameData.otherId = enemy;
        SpriteLoader.runSpriteScript(enemy);
        Collection enemies = (Collection) GameData.levelPaths.get(GameData.parentId);
        // Same replace-then-add step as buildEntry's children.
        if (enemies.count > 0) {
            GameData.levelPaths.put(GameData.parentId, enemies.clone());
            enemies = (Collection) GameData.levelPaths.get(GameData.parentId);
        }
        enemies.add(GameData.currentId);
        GameData.currentItem = state.getItem(GameData.currentId);
        Renderer.setDepth(state, GameData.currentItem, 23040);
        // Side 2880 puts the enemy 57600 right of the entry's x and any other side 230400 right,
        // with y = entryY + 259200 - enemyH. Example: an entry at (300000, -260000) with side 2880
        // and an enemy 50000 high gives (357600, -50800).
        if (((Integer) GameData.levelSounds.get(GameData.parentId)).intValue() == 2880L) {
            Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), (int) (Placer.getX(state, GameData.parentId) + 57600L),
                    (int) (Placer.getY(state, GameData.parentId) + 259200L - Placer.getHeight(state, GameData.currentId)));
        } else {
            Renderer.place(GameData.currentItem = state.getItem(GameData.currentId), (int) (Placer.getX(state, GameData.parentId) + 230400L),
                    (int) (Placer.getY(state, GameData.parentId) + 259200L - Placer.getHeight(state, GameData.currentId)));
        }
        // The enemy gets the same velocity inputs as the entry and its portals.
        Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId),
                (int) Periodic.xComponent(1152000L, 777600L), -(int) Periodic.yComponent(1152000L, 777600L));
        GameData.currentId = savedId2;
        GameData.parentId = savedParent2;
        GameData.otherId = savedOther4;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Removes all eight child collections of a list-39 entry and then the entry; endLevel is its
     * only caller.
     */
    private static void removeEntry(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Removal order is the same as in clearEntry, but without the tag test, the damage pass,
        // the door hiding and the sound.
        int savedOther2 = GameData.otherId;
        Collection portals = (Collection) GameData.levelPortals.get(GameData.currentId);
        portals.lock();
        for (int n = 0; n < portals.size(); n++) {
            if (portals.isOccupied(n)) {
                GameData.otherId = portals.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        portals.unlock();
        GameData.otherId = savedOther2;
        Collection traps = (Collection) GameData.levelTraps.get(GameData.currentId);
        traps.lock();
        for (int n = 0; n < traps.size(); n++) {
            if (traps.isOccupied(n)) {
                GameData.otherId = traps.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        traps.unlock();
        GameData.otherId = savedOther2;
        Collection blocks = (Collection) GameData.levelEnemies.get(GameData.currentId);
        blocks.lock();
        for (int n = 0; n < blocks.size(); n++) {
            if (blocks.isOccupied(n)) {
                GameData.otherId = blocks.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        blocks.unlock();
        GameData.otherId = savedOther2;
        Collection items = (Collection) GameData.levelItems.get(GameData.currentId);
        items.lock();
        for (int n = 0; n < items.size(); n++) {
            if (items.isOccupied(n)) {
                GameData.otherId = items.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        items.unlock();
        GameData.otherId = savedOther2;
        Collection doors = (Collection) GameData.levelDoors.get(GameData.currentId);
        doors.lock();
        for (int n = 0; n < doors.size(); n++) {
            if (doors.isOccupied(n)) {
                GameData.otherId = doors.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        doors.unlock();
        GameData.otherId = savedOther2;
        Collection layers = (Collection) GameData.levelLayers.get(GameData.currentId);
        layers.lock();
        for (int n = 0; n < layers.size(); n++) {
            if (layers.isOccupied(n)) {
                GameData.otherId = layers.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        layers.unlock();
        GameData.otherId = savedOther2;
        Collection triggers = (Collection) GameData.levelTriggers.get(GameData.currentId);
        triggers.lock();
        for (int n = 0; n < triggers.size(); n++) {
            if (triggers.isOccupied(n)) {
                GameData.otherId = triggers.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        triggers.unlock();
        GameData.otherId = savedOther2;
        Collection enemies = (Collection) GameData.levelPaths.get(GameData.currentId);
        enemies.lock();
        for (int n = 0; n < enemies.size(); n++) {
            if (enemies.isOccupied(n)) {
                GameData.otherId = enemies.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        enemies.unlock();
        GameData.otherId = savedOther2;
        // The entry is removed last, after all eight collections.
        Renderer.removeItem(state, GameData.currentId);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Shows the entry's texts. It then sets the velocity of entry and texts from globalVars[1],
     * using 0 as the second Periodic input when levelEffects is 2880 and 518400 otherwise.
     */
    private static void launchText(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Texts are shown before any velocity is set.
        int savedOther2 = GameData.otherId;
        Collection texts = (Collection) GameData.levelText.get(GameData.currentId);
        texts.lock();
        for (int n = 0; n < texts.size(); n++) {
            if (texts.isOccupied(n)) {
                GameData.otherId = texts.get(n);
                Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), true);
            }
        }
        texts.unlock();
        GameData.otherId = savedOther2;
        // Side 2880 uses 0 as the second Periodic input and other sides use 518400. Both take
        // globalVars[1] as the first input, so speedUp's changes to index 1 reach them.
        if (((Integer) GameData.levelEffects.get(GameData.currentId)).intValue() == 2880L) {
            Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId),
                    (int) Periodic.xComponent(GameData.globalVars[1], 0L), -(int) Periodic.yComponent(GameData.globalVars[1], 0L));
            int savedOther3 = GameData.otherId;
            Collection texts2 = (Collection) GameData.levelText.get(GameData.currentId);
            texts2.lock();
            for (int n = 0; n < texts2.size(); n++) {
                if (texts2.isOccupied(n)) {
                    GameData.otherId = texts2.get(n);
                    Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId),
                            (int) Periodic.xComponent(GameData.globalVars[1], 0L), -(int) Periodic.yComponent(GameData.globalVars[1], 0L));
                }
            }
            texts2.unlock();
            GameData.otherId = savedOther3;
        } else {
            Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId),
                    (int) Periodic.xComponent(GameData.globalVars[1], 518400L), -(int) Periodic.yComponent(GameData.globalVars[1], 518400L));
            int savedOther3 = GameData.otherId;
            Collection texts2 = (Collection) GameData.levelText.get(GameData.currentId);
            texts2.lock();
            for (int n = 0; n < texts2.size(); n++) {
                if (texts2.isOccupied(n)) {
                    GameData.otherId = texts2.get(n);
                    Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId),
                            (int) Periodic.xComponent(GameData.globalVars[1], 518400L), -(int) Periodic.yComponent(GameData.globalVars[1], 518400L));
                }
            }
            texts2.unlock();
            GameData.otherId = savedOther3;
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Stops the slot and its texts and hides the texts, then moves each link onto the slot, shows
     * it and plays animation 4 on it.
     */
    private static void stopAltEntry(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // The entry stops first, then each text is stopped and hidden in the same iteration.
        Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.currentId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
        int savedOther2 = GameData.otherId;
        Collection texts = (Collection) GameData.levelText.get(GameData.currentId);
        texts.lock();
        for (int n = 0; n < texts.size(); n++) {
            if (texts.isOccupied(n)) {
                GameData.otherId = texts.get(n);
                Renderer.setVelocity(GameData.currentItem = state.getItem(GameData.otherId), (int) Periodic.xComponent(0L, 0L), -(int) Periodic.yComponent(0L, 0L));
                Renderer.setVisible(GameData.currentItem, false);
            }
        }
        texts.unlock();
        GameData.otherId = savedOther2;
        // Each link is placed at the entry's top-left, shown and then animated, one link at a
        // time.
        Collection links = (Collection) GameData.levelPickups.get(GameData.currentId);
        links.lock();
        for (int n = 0; n < links.size(); n++) {
            if (links.isOccupied(n)) {
                GameData.otherId = links.get(n);
                Renderer.place(GameData.currentItem = state.getItem(GameData.otherId), Placer.getX(state, GameData.currentId), Placer.getY(state, GameData.currentId));
                Renderer.setVisible(GameData.currentItem, true);
                Renderer.playAnimation(state, GameData.currentItem, 4);
            }
        }
        links.unlock();
        GameData.otherId = savedOther2;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Removes the texts, links and keys of a list-40 entry and then the entry; endLevel is its
     * only caller.
     */
    private static void removeAltEntry(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Removes texts, links and keys in that order with no tag check, and the entry itself is
        // removed last.
        int savedOther2 = GameData.otherId;
        Collection texts = (Collection) GameData.levelText.get(GameData.currentId);
        texts.lock();
        for (int n = 0; n < texts.size(); n++) {
            if (texts.isOccupied(n)) {
                GameData.otherId = texts.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        texts.unlock();
        GameData.otherId = savedOther2;
        Collection links = (Collection) GameData.levelPickups.get(GameData.currentId);
        links.lock();
        for (int n = 0; n < links.size(); n++) {
            if (links.isOccupied(n)) {
                GameData.otherId = links.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        links.unlock();
        GameData.otherId = savedOther2;
        Collection keys = (Collection) GameData.levelBlocks.get(GameData.currentId);
        keys.lock();
        for (int n = 0; n < keys.size(); n++) {
            if (keys.isOccupied(n)) {
                GameData.otherId = keys.get(n);
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        keys.unlock();
        GameData.otherId = savedOther2;
        Renderer.removeItem(state, GameData.currentId);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Raises the slot's levelMisc by 2880 and sends event 1. At the limit it ends the level;
     * otherwise, on the branch below, it plays animation 8 on the texts and shows the links and
     * plays animation 4 on them.
     */
    private static void damageContainer(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // before and after differ by 2880, so event 1 is dispatched on every call.
        int before = (Integer) GameData.levelMisc.get(GameData.currentId);
        int after = ((Integer) GameData.levelMisc.get(GameData.currentId)).intValue() + 2880;
        GameData.levelMisc.put(GameData.currentId, new Integer(after));
        if (before != after) {
            CupidCanvas.instance.dispatchStateEvent(1, slotIndex);
        }
        // The limit is 31680, which is 11 × 2880. Example: a member starting at 0 reaches it on
        // its eleventh call, and each later call reaches endLevel again because the test is >=.
        if (((Integer) GameData.levelMisc.get(GameData.currentId)).intValue() >= 31680L) {
            endLevel(GameData.currentId);
        } else if (((Integer) GameData.levelTraps.get(GameData.currentId)).intValue() == 0L) {
            GameData.levelTraps.put(GameData.currentId, new Integer(5760));
            int savedOther2 = GameData.otherId;
            // Texts play animation 8 first; links are then shown and play animation 4.
            Collection texts = (Collection) GameData.levelText.get(GameData.currentId);
            texts.lock();
            for (int n = 0; n < texts.size(); n++) {
                if (texts.isOccupied(n)) {
                    GameData.otherId = texts.get(n);
                    GameData.currentItem = state.getItem(GameData.otherId);
                    Renderer.playAnimation(state, GameData.currentItem, 8);
                }
            }
            texts.unlock();
            GameData.otherId = savedOther2;
            Collection links = (Collection) GameData.levelPickups.get(GameData.currentId);
            links.lock();
            for (int n = 0; n < links.size(); n++) {
                if (links.isOccupied(n)) {
                    GameData.otherId = links.get(n);
                    Renderer.setVisible(GameData.currentItem = state.getItem(GameData.otherId), true);
                    Renderer.playAnimation(state, GameData.currentItem, 4);
                }
            }
            links.unlock();
            GameData.otherId = savedOther2;
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Ends the level. It switches off shootAt and spawnEntry and removes every schedule
     * entry through its helpers. It then removes the members of lists 21, 23, 17, 25, 18, 19, 22,
     * 24, 26, 34 and 38, and finally starts timer 6 with 1000 ms.
     */
    private static void endLevel(int slotIndex) {
        Almanac state = CupidCanvas.instance.gameState;

        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Cleared first, so shootAt and spawnEntry are already switched off while the
        // remove passes below run.
        GameData.globalVars[4] = 0;

        // Normal entries are removed before alternate entries, and both before the plain lists
        // below.
        IdList list39 = Almanac.groups[39];
        Almanac.groupDepth[39]++;
        for (int n = 0; n < list39.count; n++) {
            if (list39.ids[n] != -1) {
                removeEntry(GameData.otherId = list39.ids[n]);
            }
        }
        Almanac.groupDepth[39]--;
        if (Almanac.groupDepth[39] < 0) Almanac.groupDepth[39] = 0;

        IdList list40 = Almanac.groups[40];
        Almanac.groupDepth[40]++;
        for (int n = 0; n < list40.count; n++) {
            if (list40.ids[n] != -1) {
                removeAltEntry(GameData.otherId = list40.ids[n]);
            }
        }
        Almanac.groupDepth[40]--;
        if (Almanac.groupDepth[40] < 0) Almanac.groupDepth[40] = 0;

        // From here on, every live id of each list is passed straight to removeItem, with no
        // per-item helper.
        IdList list21 = Almanac.groups[21];
        Almanac.groupDepth[21]++;
        for (int n = 0; n < list21.count; n++) {
            if (list21.ids[n] != -1) {
                GameData.otherId = list21.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[21]--;
        if (Almanac.groupDepth[21] < 0) Almanac.groupDepth[21] = 0;

        IdList list23 = Almanac.groups[23];
        Almanac.groupDepth[23]++;
        for (int n = 0; n < list23.count; n++) {
            if (list23.ids[n] != -1) {
                GameData.otherId = list23.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[23]--;
        if (Almanac.groupDepth[23] < 0) Almanac.groupDepth[23] = 0;

        IdList list17 = Almanac.groups[17];
        Almanac.groupDepth[17]++;
        for (int n = 0; n < list17.count; n++) {
            if (list17.ids[n] != -1) {
                GameData.otherId = list17.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[17]--;
        if (Almanac.groupDepth[17] < 0) Almanac.groupDepth[17] = 0;

        IdList list25 = Almanac.groups[25];
        Almanac.groupDepth[25]++;
        for (int n = 0; n < list25.count; n++) {
            if (list25.ids[n] != -1) {
                GameData.otherId = list25.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[25]--;
        if (Almanac.groupDepth[25] < 0) Almanac.groupDepth[25] = 0;

        IdList list18 = Almanac.groups[18];
        Almanac.groupDepth[18]++;
        for (int n = 0; n < list18.count; n++) {
            if (list18.ids[n] != -1) {
                GameData.otherId = list18.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[18]--;
        if (Almanac.groupDepth[18] < 0) Almanac.groupDepth[18] = 0;

        IdList list19 = Almanac.groups[19];
        Almanac.groupDepth[19]++;
        for (int n = 0; n < list19.count; n++) {
            if (list19.ids[n] != -1) {
                GameData.otherId = list19.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[19]--;
        if (Almanac.groupDepth[19] < 0) Almanac.groupDepth[19] = 0;

        IdList list22 = Almanac.groups[22];
        Almanac.groupDepth[22]++;
        for (int n = 0; n < list22.count; n++) {
            if (list22.ids[n] != -1) {
                GameData.otherId = list22.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[22]--;
        if (Almanac.groupDepth[22] < 0) Almanac.groupDepth[22] = 0;

        IdList list24 = Almanac.groups[24];
        Almanac.groupDepth[24]++;
        for (int n = 0; n < list24.count; n++) {
            if (list24.ids[n] != -1) {
                GameData.otherId = list24.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[24]--;
        if (Almanac.groupDepth[24] < 0) Almanac.groupDepth[24] = 0;

        IdList list26 = Almanac.groups[26];
        Almanac.groupDepth[26]++;
        for (int n = 0; n < list26.count; n++) {
            if (list26.ids[n] != -1) {
                GameData.otherId = list26.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[26]--;
        if (Almanac.groupDepth[26] < 0) Almanac.groupDepth[26] = 0;

        IdList list34 = Almanac.groups[34];
        Almanac.groupDepth[34]++;
        for (int n = 0; n < list34.count; n++) {
            if (list34.ids[n] != -1) {
                GameData.otherId = list34.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[34]--;
        if (Almanac.groupDepth[34] < 0) Almanac.groupDepth[34] = 0;

        IdList list38 = Almanac.groups[38];
        Almanac.groupDepth[38]++;
        for (int n = 0; n < list38.count; n++) {
            if (list38.ids[n] != -1) {
                GameData.otherId = list38.ids[n];
                Renderer.removeItem(state, GameData.otherId);
            }
        }
        Almanac.groupDepth[38]--;
        if (Almanac.groupDepth[38] < 0) Almanac.groupDepth[38] = 0;

        // The stamp comes from currentId, the list-16 slot damageContainer passed in.
        GameData.currentItem = state.getItem(GameData.currentId);
        // Sent only after every list above has been removed.
        Renderer.startTimer(6, GameData.currentId, GameData.currentItem.stamp, 1000, true);

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Same three writes as resetDefaults; restartGame is its only caller.
     */
    private static void restoreDefaults(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // Writes the same three values as resetDefaults and leaves indexes 2 and 4 alone, so
        // restartGame does not bring globalVars[4] back to 2880 after endLevel cleared it.
        GameData.globalVars[0] = 288000;
        GameData.globalVars[1] = 288000;
        GameData.globalVars[3] = 8640000;

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }

    /**
     * Plays sound 3 only when Renderer.hasSound(3) is true; otherwise it does nothing.
     */
    private static void playShotSound(int slotIndex) {
        int savedId = GameData.currentId;
        int savedOther = GameData.otherId;
        IdList savedList = GameData.currentList;

        GameData.currentId = slotIndex;

        // currentId is switched to the member, but only sound number 3 and constants are passed to
        // playSound.
        if (Renderer.hasSound(3)) {
            Renderer.playSound(3, 11, 0, false);
        }

        GameData.currentId = savedId; GameData.otherId = savedOther; GameData.currentList = savedList;
    }
}
