/*
 * Tracks one pointer for the touch system. onInput, reached through TrackerManager.dispatch,
 * queues points of types 1, 2 and 4 in a five-entry ring, merging close or rapid events into the
 * newest entry. Each update polls at most one point, clamps it into world coordinates and derives
 * a phase: 1 when a type-1 point arrives while inactive, 2 for each tick a type-2 point is current
 * while active, and 4 when a type-4 point ends an active run. processPhase then scans the
 * context's surfaces from the highest index down and applies item class codes, and applyMode acts
 * on group 20. A modal screen pauses the slot after a type-4 point is injected.
 */
package app.cupid;

import app.world.GameData;
import app.world.Hotspot;
import app.world.IdList;
import app.world.Item;
import app.world.Placer;
import app.world.Renderer;
import app.world.ViewTransform;

import java.util.Vector;

/**
 * Per-pointer state written by onInput and update; only pollPoint is synchronized on the slot,
 * while TrackerManager serializes dispatch and update on itself.
 */
final class TrackSlot {
    /**
     * Squared distance in dp: each axis is converted with toDp before squaring, so
     * the thresholds 25 and 6400 in onInput are in these units and no square root is taken.
     */
    private static int distanceSq(int x, int y, Point3 p) {
        int dx = ViewTransform.toDp(Math.abs(p.x - x));
        int dy = ViewTransform.toDp(Math.abs(p.y - y));
        return dx * dx + dy * dy;
    }

    /**
     * The first code minus 6 indexes touchFlags, so code 6 reads touchFlags[0]; codes below 6 or
     * past the table give 0, and processPhase then skips the item. item.classes must not be empty.
     */
    private static int getTouchFlags(Item item) {
        int code = item.classes[0] - 6;
        return (code < TrackerManager.touchFlags.length && code >= 0) ? TrackerManager.touchFlags[code] : 0;
    }

    /**
     * The point that drives phases; it is kept across ticks when no new point is polled, so a
     * current type-2 point repeats phase 2 every tick.
     */
    private Point3 currentPoint;
    /**
     * Newest entry written to the ring; null until the first push and again after reset.
     */
    private Point3 activePoint;
    private boolean active;
    private boolean ready;
    private boolean paused;
    /**
     * Ring buffer of five reusable entries that pushPoint overwrites in place instead of
     * allocating.
     */
    private Point3[] points;
    /**
     * writeIndex and readIndex start at -1 so the first push and the first poll both use entry 0.
     */
    private int writeIndex;
    private int readIndex;
    private int queueSize;
    /**
     * Count of queued type-1 entries; onInput drops input while it exceeds 1 and the newest entry
     * is type 4.
     */
    private int queuedStarts;
    /**
     * Position of the latest type-1 entry, the reference for the 25 squared-dp re-tap test in
     * onInput.
     */
    private Point3 lastPoint;
    private int lastX;
    private int lastY;
    /**
     * Clamped world position of the current point; screenX and screenY add Almanac's offset to it
     * every tick.
     */
    private int baseX;
    private int baseY;
    private int screenX;
    private int screenY;
    private TrackerManager hub;
    private long[] offsets;
    private int[] indexes;
    /**
     * Stamp of the pending item, package-visible so TrackerManager.hasSlotFor can compare it
     * across slots.
     */
    int pendingStamp;
    private Item pendingItem;
    private Hotspot target;
    /**
     * A bit (1 or 4) set in cacheMask marks the same bit of cacheValue as already computed for
     * target.
     */
    private int cacheMask;
    private int cacheValue;
    private final int index;
    /**
     * Wall-clock milliseconds of the previous onInput call, used for the 8 ms re-tap window.
     */
    private long lastTime;

    public TrackSlot(TrackerManager manager, int slotIndex) {
        this.points = new Point3[5];
        this.lastPoint = new Point3();
        this.hub = manager;
        this.cacheMask = 0;
        this.cacheValue = 0;
        this.active = false;
        this.ready = false;
        this.writeIndex = -1;
        this.readIndex = -1;
        this.queueSize = 0;
        this.queuedStarts = 0;
        this.offsets = new long[0];
        this.indexes = new int[0];
        this.lastTime = 0L;
        this.index = slotIndex;
        for (int i = 0; i < this.points.length; ++i) {
            this.points[i] = new Point3();
        }
    }

    /**
     * Only mode 1 does anything. Ids in group 20 that are -1 or in Almanac.removed are skipped.
     * GameData.currentId is left at the last id visited, and shootAt runs only for the first
     * slot.
     */
    private void applyMode(int mode) {
        // Captured once so every shootAt call in the nested loop gets the same coordinates.
        int savedScreenX = this.screenX;
        int savedScreenY = this.screenY;
        // equals 2880 only for the first slot
        int slotMarker = (this.index + 1) * 2880;
        int i;
        IdList ids;
        // Modes other than 1 return before any group depth is touched.
        if (mode != 1) {
            return;
        }
        ids = Almanac.groups[20];
        // Each walk over a group raises its depth counter first and lowers it afterwards with a
        // floor of 0, so the nested walk over group 20 leaves the counter where the outer walk set
        // it.
        ++Almanac.groupDepth[20];
        for (i = 0; i < ids.count; ++i) {
            if (ids.ids[i] != -1 && !Almanac.removed.containsKey(ids.ids[i])) {
                GameData.currentId = ids.ids[i];
                if (slotMarker != 2880) {
                    continue;
                }
                IdList innerIds = Almanac.groups[20];
                ++Almanac.groupDepth[20];
                for (int j = 0; j < innerIds.count; ++j) {
                    if (innerIds.ids[j] == -1) {
                        continue;
                    }
                    GameData.otherId = innerIds.ids[j];
                    Scheduler.shootAt(GameData.otherId, savedScreenX, savedScreenY);
                }
                --Almanac.groupDepth[20];
                if (Almanac.groupDepth[20] < 0) {
                    Almanac.groupDepth[20] = 0;
                }
            }
        }
        --Almanac.groupDepth[20];
        if (Almanac.groupDepth[20] < 0) {
            Almanac.groupDepth[20] = 0;
        }
    }

    /**
     * Codes are applied from last to first. Mode 4 handles codes 6, 42, 43, 7, 8 and 13, and mode
     * 1 handles 32 and 31. Other modes match no case, leaving only GameData.currentId set. Every
     * case also needs the first slot.
     */
    private void applyCodes(Item item, int mode) {
        // savedScreenX takes screenX, and slotMarker equals 2880 only when index is 0.
        int savedScreenX = this.screenX;
        int slotMarker = (this.index + 1) * 2880;
        int i;
        IdList groupIds;
        IdList ids;
        IdList followUpIds;
        // The item's context index becomes currentId. The group loops below change only otherId,
        // so currentId still names this item when each case ends.
        GameData.currentId = this.hub.context.indexOf(item);
        for (int k = item.classes.length - 1; k >= 0; --k) {
            switch (item.classes[k]) {
                case 6: {
                    if (mode != 4 || slotMarker != 2880) {
                        continue;
                    }
                    Placer.setOrigin(this.hub.context, GameData.currentId);
                    Placer.clearOrigin(this.hub.context, GameData.currentId);
                    // Both maps must return an Integer for currentId because the result is cast
                    // and unboxed; the case proceeds only when both values equal 2880.
                    if (((Integer)GameData.levelMisc.get(GameData.currentId)).intValue() != 2880L || ((Integer)GameData.levelMarkers.get(GameData.currentId)).intValue() != 2880L) continue;
                    ids = Almanac.groups[32];
                    ++Almanac.groupDepth[32];
                    for (i = 0; i < ids.count; ++i) {
                        if (ids.ids[i] == -1) {
                            continue;
                        }
                        GameData.otherId = ids.ids[i];
                        // Every group-32 id gets marker 0 before this item's timer starts, so the
                        // marker gate above fails for those ids while the value stays 0.
                        GameData.levelMarkers.put(GameData.otherId, new Integer(0));
                    }
                    --Almanac.groupDepth[32];
                    if (Almanac.groupDepth[32] < 0) {
                        Almanac.groupDepth[32] = 0;
                    }
                    // currentItem is reloaded from currentId so the stamp given to startTimer is
                    // this item's, not that of the last group member visited.
                    GameData.currentItem = this.hub.context.getItem(GameData.currentId);
                    Renderer.startTimer(2, GameData.currentId, GameData.currentItem.stamp, 300, false);
                    continue;
                }
                // Codes 42 and 43 share case 6's gate, then call returnToMenu or restartGame for
                // each id in group 16, skipping -1 entries.
                case 42: {
                    if (mode != 4 || slotMarker != 2880) {
                        continue;
                    }
                    Placer.setOrigin(this.hub.context, GameData.currentId);
                    Placer.clearOrigin(this.hub.context, GameData.currentId);
                    if (((Integer)GameData.levelMisc.get(GameData.currentId)).intValue() != 2880L || ((Integer)GameData.levelMarkers.get(GameData.currentId)).intValue() != 2880L) continue;
                    groupIds = Almanac.groups[16];
                    ++Almanac.groupDepth[16];
                    for (i = 0; i < groupIds.count; ++i) {
                        if (groupIds.ids[i] == -1) {
                            continue;
                        }
                        GameData.otherId = groupIds.ids[i];
                        Scheduler.returnToMenu(GameData.otherId);
                    }
                    --Almanac.groupDepth[16];
                    if (Almanac.groupDepth[16] < 0) {
                        Almanac.groupDepth[16] = 0;
                    }
                    continue;
                }
                case 43: {
                    if (mode != 4 || slotMarker != 2880) {
                        continue;
                    }
                    Placer.setOrigin(this.hub.context, GameData.currentId);
                    Placer.clearOrigin(this.hub.context, GameData.currentId);
                    if (((Integer)GameData.levelMisc.get(GameData.currentId)).intValue() != 2880L || ((Integer)GameData.levelMarkers.get(GameData.currentId)).intValue() != 2880L) continue;
                    groupIds = Almanac.groups[16];
                    ++Almanac.groupDepth[16];
                    for (i = 0; i < groupIds.count; ++i) {
                        if (groupIds.ids[i] == -1) {
                            continue;
                        }
                        GameData.otherId = groupIds.ids[i];
                        Scheduler.restartGame(GameData.otherId);
                    }
                    --Almanac.groupDepth[16];
                    if (Almanac.groupDepth[16] < 0) {
                        Almanac.groupDepth[16] = 0;
                    }
                    continue;
                }
                case 32: {
                    if (mode != 1 || slotMarker != 2880) {
                        continue;
                    }
                    Placer.setOrigin(this.hub.context, GameData.currentId);
                    Placer.clearOrigin(this.hub.context, GameData.currentId);
                    // Unlike the mode-4 cases, this gate reads levelEffects instead of
                    // levelMarkers.
                    if (((Integer)GameData.levelMisc.get(GameData.currentId)).intValue() != 2880L || ((Integer)GameData.levelEffects.get(GameData.currentId)).intValue() != 2880L) continue;
                    // The marker is set before lowering, and raiseSlot runs only after every
                    // group-32 id is lowered, so this item ends raised even when it belongs to
                    // group 32.
                    GameData.levelMarkers.put(GameData.currentId, new Integer(2880));
                    groupIds = Almanac.groups[32];
                    ++Almanac.groupDepth[32];
                    for (i = 0; i < groupIds.count; ++i) {
                        if (groupIds.ids[i] == -1) {
                            continue;
                        }
                        GameData.otherId = groupIds.ids[i];
                        Scheduler.lowerSlot(GameData.otherId);
                    }
                    --Almanac.groupDepth[32];
                    if (Almanac.groupDepth[32] < 0) {
                        Almanac.groupDepth[32] = 0;
                    }
                    Scheduler.raiseSlot(GameData.currentId);
                    followUpIds = Almanac.groups[11];
                    ++Almanac.groupDepth[11];
                    int j = 0;
                    while (j < followUpIds.count) {
                        if (followUpIds.ids[j] == -1) {
                            ++j;
                            continue;
                        }
                        GameData.otherId = followUpIds.ids[j];
                        Scheduler.playRandomSound(GameData.otherId);
                        ++j;
                    }
                    --Almanac.groupDepth[11];
                    if (Almanac.groupDepth[11] < 0) {
                        Almanac.groupDepth[11] = 0;
                    }
                    continue;
                }
                // Code 31 has no map gate: after setOrigin and clearOrigin it moves every group-20
                // item to savedScreenX minus 144000, computed in long and cast back to int.
                case 31: {
                    if (mode != 1 || slotMarker != 2880) {
                        continue;
                    }
                    Placer.setOrigin(this.hub.context, GameData.currentId);
                    Placer.clearOrigin(this.hub.context, GameData.currentId);
                    ids = Almanac.groups[20];
                    ++Almanac.groupDepth[20];
                    for (i = 0; i < ids.count; ++i) {
                        if (ids.ids[i] == -1) {
                            continue;
                        }
                        GameData.otherId = ids.ids[i];
                        GameData.currentItem = this.hub.context.getItem(GameData.otherId);
                        Renderer.setX(GameData.currentItem, (int)(savedScreenX - 144000L));
                    }
                    --Almanac.groupDepth[20];
                    if (Almanac.groupDepth[20] < 0) {
                        Almanac.groupDepth[20] = 0;
                    }
                    continue;
                }
                // Same steps as case 6 up to the marker reset, then resetDefaults on group 5,
                // globalVars[2] set to 2880 and timer 3; case 8 differs only in 5760 and timer 9.
                case 7: {
                    if (mode != 4 || slotMarker != 2880) {
                        continue;
                    }
                    Placer.setOrigin(this.hub.context, GameData.currentId);
                    Placer.clearOrigin(this.hub.context, GameData.currentId);
                    if (((Integer)GameData.levelMisc.get(GameData.currentId)).intValue() != 2880L || ((Integer)GameData.levelMarkers.get(GameData.currentId)).intValue() != 2880L) continue;
                    IdList markerIds = Almanac.groups[32];
                    ++Almanac.groupDepth[32];
                    for (i = 0; i < markerIds.count; ++i) {
                        if (markerIds.ids[i] == -1) {
                            continue;
                        }
                        GameData.otherId = markerIds.ids[i];
                        GameData.levelMarkers.put(GameData.otherId, new Integer(0));
                    }
                    --Almanac.groupDepth[32];
                    if (Almanac.groupDepth[32] < 0) {
                        Almanac.groupDepth[32] = 0;
                    }
                    followUpIds = Almanac.groups[5];
                    ++Almanac.groupDepth[5];
                    i = 0;
                    while (i < followUpIds.count) {
                        if (followUpIds.ids[i] == -1) {
                            ++i;
                            continue;
                        }
                        GameData.otherId = followUpIds.ids[i];
                        Scheduler.resetDefaults(GameData.otherId);
                        ++i;
                    }
                    --Almanac.groupDepth[5];
                    if (Almanac.groupDepth[5] < 0) {
                        Almanac.groupDepth[5] = 0;
                    }
                    GameData.globalVars[2] = 2880;
                    GameData.currentItem = this.hub.context.getItem(GameData.currentId);
                    Renderer.startTimer(3, GameData.currentId, GameData.currentItem.stamp, 250, false);
                    continue;
                }
                case 8: {
                    if (mode != 4 || slotMarker != 2880) {
                        continue;
                    }
                    Placer.setOrigin(this.hub.context, GameData.currentId);
                    Placer.clearOrigin(this.hub.context, GameData.currentId);
                    if (((Integer)GameData.levelMisc.get(GameData.currentId)).intValue() != 2880L || ((Integer)GameData.levelMarkers.get(GameData.currentId)).intValue() != 2880L) continue;
                    IdList markerIds = Almanac.groups[32];
                    ++Almanac.groupDepth[32];
                    for (i = 0; i < markerIds.count; ++i) {
                        if (markerIds.ids[i] == -1) {
                            continue;
                        }
                        GameData.otherId = markerIds.ids[i];
                        GameData.levelMarkers.put(GameData.otherId, new Integer(0));
                    }
                    --Almanac.groupDepth[32];
                    if (Almanac.groupDepth[32] < 0) {
                        Almanac.groupDepth[32] = 0;
                    }
                    followUpIds = Almanac.groups[5];
                    ++Almanac.groupDepth[5];
                    i = 0;
                    while (i < followUpIds.count) {
                        if (followUpIds.ids[i] == -1) {
                            ++i;
                            continue;
                        }
                        GameData.otherId = followUpIds.ids[i];
                        Scheduler.resetDefaults(GameData.otherId);
                        ++i;
                    }
                    --Almanac.groupDepth[5];
                    if (Almanac.groupDepth[5] < 0) {
                        Almanac.groupDepth[5] = 0;
                    }
                    GameData.globalVars[2] = 5760;
                    GameData.currentItem = this.hub.context.getItem(GameData.currentId);
                    Renderer.startTimer(9, GameData.currentId, GameData.currentItem.stamp, 250, false);
                    continue;
                }
                // Code 13 only starts timer 11 once the gate passes; as the last case it needs no
                // continue.
                case 13: {
                    if (mode != 4 || slotMarker != 2880) {
                        continue;
                    }
                    Placer.setOrigin(this.hub.context, GameData.currentId);
                    Placer.clearOrigin(this.hub.context, GameData.currentId);
                    if (((Integer)GameData.levelMisc.get(GameData.currentId)).intValue() != 2880L || ((Integer)GameData.levelMarkers.get(GameData.currentId)).intValue() != 2880L) continue;
                    GameData.currentItem = this.hub.context.getItem(GameData.currentId);
                    Renderer.startTimer(11, GameData.currentId, GameData.currentItem.stamp, 250, false);
                }
            }
        }
    }

    /**
     * A nonzero flag selects the overlap test against hub.touchArea; zero selects the rectangle
     * test. Each result is cached in bit 4 or bit 1 of cacheValue until setSurface changes the
     * target.
     */
    private boolean checkVisible(int flags) {
        boolean inside = flags != 0;
        if (!inside) {
            if ((this.cacheMask & 1) != 0) {
                inside = (this.cacheValue & 1) != 0;
            }
            else {
                int targetLeft = this.target.getX();
                int targetRight = this.target.getWidth() + targetLeft;
                int targetTop = this.target.getY();
                int targetBottom = this.target.getHeight() + targetTop;
                // The view rectangle spans twice the half-size around the slot position plus
                // offset. Example: baseX 1000, offsetX 0 and centerX 100 give viewLeft 900 and
                // viewRight 1100.
                int viewLeft = this.baseX + Almanac.offsetX - this.hub.centerX;
                int viewTop = this.baseY + Almanac.offsetY - this.hub.centerY;
                int viewRight = this.hub.centerX * 2 + viewLeft;
                int viewBottom = this.hub.centerY * 2 + viewTop;
                // Every comparison is inclusive, so rectangles that only share an edge count as
                // inside.
                inside = (viewRight >= targetLeft) && (viewLeft <= targetRight) && (viewTop <= targetBottom) && (viewBottom >= targetTop);
                this.cacheMask |= 1;
                if (inside) {
                    this.cacheValue |= 1;
                }
            }
        }
        else if ((this.cacheMask & 4) != 0) {
            inside = (this.cacheValue & 4) != 0;
        }
        else {
            this.cacheValue |= 4;
            // hub.touchArea is shared by all slots and is repositioned, top-left at the screen point
            // minus the centre, on every uncached call.
            this.hub.touchArea.setPosition(this.screenX - this.hub.centerX, this.screenY - this.hub.centerY);
            inside = this.target.overlaps(this.hub.touchArea, true);
            if (inside) {
                this.cacheValue |= 4;
            }
        }
        return inside;
    }

    /**
     * Runs the phase chosen by update. Phase 1 looks for items with flag bit 1 or 8. Phase 4 first
     * releases the pending item, then looks for bit 4. Phase 2 only re-applies the pending item
     * with mode 8; its check stays 0, so the scan loop never runs.
     */
    private void processPhase(int phase) {
        Vector surfaces = this.hub.context.surfaces;
        int max = surfaces.size();
        int check = 0;
        switch (phase) {
            case 1: {
                check = 9;
                break;
            }
            case 2: {
                if (this.pendingItem == null) {
                    break;
                }
                // A changed stamp or a removal means the item no longer matches what phase 1
                // captured, so it is dropped instead of applied.
                if (this.pendingStamp != this.pendingItem.stamp || this.pendingItem.removed) {
                    this.pendingItem = null;
                    break;
                }
                this.applyCodes(this.pendingItem, 8);
                break;
            }
            case 4: {
                this.releasePending();
                check = 4;
                break;
            }
        }
        // The scan runs from the last surface to the first and stops once check is 0. Each hit
        // clears its bit from check, so at most one item is taken per bit.
        for (int i = max - 1; i >= 0 && check != 0; --i) {
            Item item = (Item)surfaces.elementAt(i);
            Hotspot surface = item.hotspot;
            if (surface == null || item.removed) {
                continue;
            }
            int value = TrackSlot.getTouchFlags(item);
            // high half selects the visibility test, low half the phases the item reacts to
            int visibility = value >> 16;
            // Example: value 0x00010009 in phase 1 gives visibility 1 and flags 9, so bit 1 uses
            // the overlap test and bit 8 the rectangle test.
            int flags = value & 65535 & check;
            if (flags == 0) {
                continue;
            }
            // Changing target clears both caches, so a result computed for one item never carries
            // over to the next.
            this.setSurface(surface);
            switch (phase) {
                case 4: {
                    if ((flags & 4) == 0) {
                        continue;
                    }
                    if (this.checkVisible(visibility & 4)) {
                        this.applyCodes(item, 4);
                        // -5 equals ~4 and clears bit 4; likewise -2 clears bit 1 and -9 clears
                        // bit 8 below.
                        check &= -5;
                        continue;
                    }
                    continue;
                }
                case 1: {
                    if ((flags & 1) != 0 && this.checkVisible(visibility & 1)) {
                        this.applyCodes(item, 1);
                        check &= -2;
                    }
                    if ((flags & 8) == 0) {
                        continue;
                    }
                    if (!this.checkVisible(visibility & 8)) {
                        continue;
                    }
                    // An item already pending in any slot, this one included, is not made pending
                    // again.
                    if (this.hub.hasSlotFor(item)) {
                        continue;
                    }
                    this.setPending(item);
                    check &= -9;
                    continue;
                }
                case 2: {
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        // Dropping target after the scan leaves no Hotspot held between ticks.
        this.setSurface(null);
    }

    /**
     * Returns the ring entry itself, not a copy, so it stays valid only until pushPoint writes
     * that index again five pushes later. An empty queue gives null and leaves readIndex
     * unchanged.
     */
    private synchronized Point3 pollPoint() {
        Point3 point = null;
        if (this.queueSize == 0) {
            point = null;
        }
        else {
            this.readIndex = (this.readIndex + 1) % this.points.length;
            point = this.points[this.readIndex];
            --this.queueSize;
            if (point.type == 1) {
                --this.queuedStarts;
            }
            point = this.points[this.readIndex];
        }
        return point;
    }

    /**
     * activePoint always ends as the newest written entry. lastPoint and queuedStarts follow only
     * type 1 points.
     */
    private void pushPoint(int x, int y, int type) {
        this.lastX = x;
        this.lastY = y;
        // The write index wraps modulo 5, and queueSize rises by one on every push.
        this.writeIndex = (this.writeIndex + 1) % this.points.length;
        this.activePoint = this.points[this.writeIndex];
        this.activePoint.set(x, y, type);
        if (type == 1) {
            this.lastPoint.x = x;
            this.lastPoint.y = y;
        }
        ++this.queueSize;
        if (type == 1) {
            ++this.queuedStarts;
        }
    }

    /**
     * Edits the newest entry in place when anything is queued; the ring is FIFO, so a nonzero
     * queueSize means that entry has not been polled yet. With override false the entry keeps its
     * type, and lastPoint follows it only while that type is 1. An empty queue falls back to
     * pushPoint.
     */
    private void updateLast(int x, int y, int type, boolean override) {
        if (this.queueSize > 0) {
            this.activePoint.x = x;
            this.activePoint.y = y;
            if (override) {
                this.activePoint.type = type;
            }
            if (this.activePoint.type == 1) {
                this.lastPoint.x = this.activePoint.x;
                this.lastPoint.y = this.activePoint.y;
            }
        }
        else {
            this.pushPoint(x, y, type);
        }
    }

    private void setSurface(Hotspot surface) {
        this.target = surface;
        this.cacheValue = 0;
        this.cacheMask = 0;
    }

    /**
     * Null clears the item but leaves pendingStamp unchanged.
     */
    private void setPending(Item item) {
        this.pendingItem = item;
        if (item != null) {
            this.pendingStamp = item.stamp;
        }
    }

    private void releasePending() {
        // Mode 16 is applied only while the item still matches pendingStamp and is not done. Otherwise
        // it stays pending.
        if (this.pendingItem != null && this.pendingItem.stamp == this.pendingStamp && !this.pendingItem.removed) {
            this.applyCodes(this.pendingItem, 16);
            this.pendingItem = null;
            this.pendingStamp = -1;
        }
    }

    private void resetSlots() {
        for (int i = 0; i < this.offsets.length; ++i) {
            this.offsets[i] = 0L;
            // indexes must hold at least twice as many entries as offsets, since entry i*2 is
            // written.
            this.indexes[i * 2] = -1;
        }
    }

    private void advanceOffsets(long delta) {
        for (int i = 0; i < this.offsets.length; ++i) {
            this.offsets[i] += delta;
        }
    }

    /**
     * Polls at most one queued point per tick and converts it with ViewTransform.fromScreenX and
     * fromScreenY, clamping to 0..2304000 and 0..1382400.
     */
    private void refreshPosition() {
        Point3 point = this.pollPoint();
        if (point != null) {
            this.baseX = Math.min(2304000, Math.max(ViewTransform.fromScreenX(point.x), 0));
            this.baseY = Math.min(1382400, Math.max(ViewTransform.fromScreenY(point.y), 0));
            this.currentPoint = point;
        }
        // Rebuilt every tick even without a new point, so screenX and screenY follow changes to
        // Almanac's offset.
        this.screenX = this.baseX + Almanac.offsetX;
        this.screenY = this.baseY + Almanac.offsetY;
    }

    /**
     * Types other than 1 are ignored until a first push sets activePoint, and all input is dropped
     * while the slot is paused or backlogged.
     */
    public final void onInput(int x, int y, int type) {
        long now = System.currentTimeMillis();
        // lastTime starts at 0, so the first call sees a huge elapsed value and never takes the 8
        // ms merge.
        long elapsed = now - this.lastTime;
        this.lastTime = now;
        // queuedStarts is tested first. It only exceeds 1 after pushes, so activePoint is set when
        // its type is read.
        final boolean backlogged = this.queuedStarts > 1 && this.activePoint.type == 4;
        if (!backlogged && !this.paused) {
            if (type == 1) {
                if (this.activePoint == null) {
                    this.pushPoint(x, y, type);
                }
                else if (this.activePoint.type == 4) {
                    // With a single slot, a new start that comes within 8 ms and under 25 squared
                    // dp of the last start, while the end is still queued, rewrites that end entry
                    // into a type-2 move at the new position, so a quick lift and re-tap reads as
                    // one drag. Example: dx 3 dp and dy 4 dp give 25, which is not below 25, so a
                    // new start is pushed.
                    if (this.hub.slots.length != 1 || this.queueSize <= 0 || elapsed >= 8L || TrackSlot.distanceSq(x, y, this.lastPoint) >= 25) {
                        this.pushPoint(x, y, type);
                    }
                    else {
                        this.activePoint.type = 2;
                        this.activePoint.x = x;
                        this.activePoint.y = y;
                    }
                }
                else if (this.activePoint.type == 1) {
                    // A second start while the newest entry is a start only moves that entry,
                    // keeping type 1, unless the queue is empty, in which case a type-2 point is
                    // pushed.
                    this.updateLast(x, y, 2, false);
                }
            }
            else if (this.activePoint != null) {
                if (type == 2) {
                    if (this.activePoint.type <= 2) {
                        // freeEntries counts free entries below 4; 2 or more means at most 2 points
                        // are queued. Example: queueSize 1 gives 3. With a single slot, a jump beyond
                        // 6400 then splits into an end at the old position and a new start.
                        int freeEntries = 4 - this.queueSize;
                        if (this.hub.slots.length != 1 || freeEntries < 2 || TrackSlot.distanceSq(x, y, this.activePoint) <= 6400) {
                            // Consecutive moves coalesce into one queued type-2 entry, while a
                            // move after a start is queued separately so the start is still
                            // polled.
                            if (this.activePoint.type == 2) {
                                this.updateLast(x, y, type, false);
                            }
                            else {
                                this.pushPoint(x, y, 2);
                            }
                        }
                        else {
                            this.updateLast(this.activePoint.x, this.activePoint.y, 4, true);
                            this.pushPoint(x, y, 1);
                        }
                    }
                    else if (this.activePoint.type == 4) {
                        if (this.activePoint.type == 2) {
                            this.updateLast(x, y, type, false);
                        }
                        else {
                            this.pushPoint(x, y, 2);
                        }
                    }
                }
                else if (type == 4 && this.activePoint.type <= 4) {
                    this.pushPoint(x, y, type);
                }
            }
        }
    }

    public final void update(long delta) {
        int state = 0;
        // On a modal screen the slot injects one type-4 point at the current position, then
        // ignores input until the modal closes and the queue is drained.
        if (this.hub.game.getCurrentScreen() != null && this.hub.game.getCurrentScreen().isModal()) {
            if (!this.paused && this.currentPoint != null) {
                this.onInput(this.currentPoint.x, this.currentPoint.y, 4);
            }
            this.paused = true;
            return;
        }
        // This is checked before polling, so the tick that empties the queue still leaves the slot
        // paused until the next tick.
        if (this.paused && this.queueSize == 0) {
            this.paused = false;
        }
        this.refreshPosition();
        if (this.currentPoint == null) {
            return;
        }
        // The active flag makes phases 1 and 4 fire once per run even though currentPoint can stay
        // the same across ticks, while phase 2 repeats on every tick that a type-2 point is
        // current.
        if (this.currentPoint.type == 1) {
            if (!this.active) {
                this.active = true;
                this.resetSlots();
                state = 1;
            }
        }
        else if (this.currentPoint.type == 2) {
            this.advanceOffsets(delta);
            if (this.active) {
                state = 2;
            }
        }
        if (this.currentPoint.type == 4) {
            if (this.active) {
                state = 4;
            }
            this.active = false;
        }
        if (state != 0) {
            // processPhase runs before applyMode. lastX and lastY then take the clamped world
            // position, replacing the raw values that pushPoint stored.
            this.processPhase(state);
            this.applyMode(state);
            this.lastX = this.baseX;
            this.lastY = this.baseY;
        }
    }

    /**
     * paused, lastTime and pendingStamp are left unchanged.
     */
    public final void reset() {
        this.active = false;
        this.currentPoint = null;
        this.activePoint = null;
        this.writeIndex = -1;
        this.readIndex = -1;
        this.queuedStarts = 0;
        this.queueSize = 0;
        this.activePoint = null;
        this.setPending(null);
        this.setSurface(null);
    }
}
