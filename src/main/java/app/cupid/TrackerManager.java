/*
 * Owns eight TrackSlot objects, routes each pointer event to the slot its index names, ticks every
 * slot in order, and on reset picks a touch-area size and resets all slots. dispatch, update and
 * reset are synchronized on the manager, so input handling never interleaves with a tick. The
 * static block reads its two tables from GameData when the class loads, so those tables must be
 * filled before first use; TrackSlot reads touchFlags. The constructor overwrites instance without
 * a check, and touchArea stays null until reset first runs.
 */
package app.cupid;

import app.world.GameData;
import app.world.Hotspot;
import app.world.Item;
import app.world.Tickable;
import app.world.ViewTransform;
import platforms.Android.AnimatedSprite;
import platforms.common.StringTable;

public final class TrackerManager implements Tickable {
    private static final int[][] touchAreas;
    private static TrackerManager instance;
    static int[] touchFlags;
    private final int columns;
    private final int rows;
    TrackSlot[] slots;
    Almanac context;
    Hotspot touchArea;
    CupidCanvas game;
    int centerX;
    int centerY;

    /**
     * True when any slot, the caller included, holds this item's stamp as pending; a different
     * item with an equal stamp also matches.
     */
    boolean hasSlotFor(Item item) {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].pendingStamp == item.stamp) {
                return true;
            }
        }
        return false;
    }

    public static TrackerManager getInstance() {
        return TrackerManager.instance;
    }

    /**
     * Picks the touchAreas row whose scaled width or height comes closest to 690 pixels. Columns 1
     * and 2 start the animation, and columns 3 and 4 give the size.
     */
    private void selectTouchArea() {
        // Example: a row whose whole-unit size is 500 by 800, at a scale equal to scaleBase, gives
        // distances 190 and 110 and scores 110. The strict comparison keeps the earlier row on
        // ties.
        int[] best = TrackerManager.touchAreas[0];
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < TrackerManager.touchAreas.length; ++i) {
            int rawW = ViewTransform.toWhole((long)TrackerManager.touchAreas[i][3]);
            int rawH = ViewTransform.toWhole((long)TrackerManager.touchAreas[i][4]);
            int w = rawW * (int)ViewTransform.scaleX / BaseCanvas.scaleBase;
            int h = rawH * (int)ViewTransform.scaleY / BaseCanvas.scaleBase;
            int dW = Math.abs(690 - w);
            int dH = Math.abs(690 - h);
            int dist = Math.min(dW, dH);
            if (dist < bestDist) {
                best = TrackerManager.touchAreas[i];
                bestDist = dist;
            }
        }
        AnimatedSprite anim = (AnimatedSprite)StringTable.getTouchObject(1);
        anim.startAnimation(best[1], best[2], null);
        this.touchArea = (Hotspot)StringTable.getTouchObject(0);
        this.touchArea.attach(anim, best[3], best[4], null, false);
        // The half-sizes come from the unconverted columns 3 and 4; TrackSlot uses them for its
        // view rectangle and for placing touchArea.
        this.centerX = best[3] / 2;
        this.centerY = best[4] / 2;
    }

    public TrackerManager(CupidCanvas game, Almanac context) {
        this.columns = 2;
        this.rows = 4;
        this.slots = new TrackSlot[8];
        this.context = context;
        this.game = game;
        TrackerManager.instance = this;
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new TrackSlot(this, i);
        }
    }

    /**
     * A slot index at or past the slot count is ignored; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public final synchronized void dispatch(int x, int y, int mode, int slot) {
        if (this.slots.length == 1) {
            this.slots[0].onInput(x, y, mode);
        }
        else if (slot < this.slots.length) {
            this.slots[slot].onInput(x, y, mode);
        }
    }

    @Override
    public final synchronized void update(long delta) {
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].update(delta);
        }
    }

    public final synchronized void reset() {
        // Runs first so that touchArea and the half-sizes exist before any slot tests visibility.
        this.selectTouchArea();
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].reset();
        }
    }

    static {
        touchAreas = GameData.intTables[18];
        TrackerManager.touchFlags = GameData.intLists[13];
    }
}
