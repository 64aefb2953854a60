/*
 * Static facade the game logic calls to act on the world, and Renderer keeps no fields of its own.
 * Each method forwards to an item's hotspot or sprite, the Almanac, the CupidCanvas singleton or
 * the StringTable sound player. Item moves write the hotspot directly. Timers wait as TimerEvents
 * on the canvas until the next frame. changeState is the single hand-off point for stage switches.
 * setSize, bindAlmanac and resetLevel have empty bodies, so calling them has no effect.
 */
package app.world;

import app.cupid.Almanac;
import app.cupid.CupidCanvas;
import app.timer.TimerEvent;
import platforms.common.StringTable;

/**
 * The world operations of the game code: place, move, show, animate, layer, remove and time its
 * items, play its sounds and change its stage. Positions are world units (2880 per design pixel,
 * top-left corner), velocities world units per second with +y down, times ms.
 */
public final class Renderer
{
    private Renderer() {
    }

    /**
     * Moves the item's top-left corner to x, y.
     */
    public static final void place(Item item, int x, int y) {
        item.hotspot.setPosition(x, y);
    }

    public static final void setX(Item item, int x) {
        // Reads the current y from the hotspot, so only x changes.
        place(item, x, item.hotspot.getY());
    }

    public static final void setY(Item item, int y) {
        // Reads the current x from the hotspot, so only y changes.
        place(item, item.hotspot.getX(), y);
    }

    public static final void setVelocity(Item item, int vx, int vy) {
        item.hotspot.setVelocity(vx, vy);
    }

    /**
     * Sets the vertical velocity only; the horizontal one is kept.
     */
    public static final void setVelocityY(Item item, int vy) {
        item.hotspot.setVelocityY(vy);
    }

    /**
     * A hidden item is neither drawn nor touched nor collided with; it keeps moving and animating.
     */
    public static final void setVisible(Item item, boolean visible) {
        item.setVisible(visible);
    }

    /**
     * Mirrors the item's sprite left to right (orientation 2).
     */
    public static final void mirror(Item item) {
        item.hotspot.sprite.setOrientation(2);
    }

    /**
     * Plays animation n once, then returns to the animation it interrupted. When it ends,
     * CupidCanvas.dispatchItemEffects(n, item) runs; until then no other animation replaces it,
     * so that end is not lost.
     */
    public static final void playAnimation(Almanac almanac, Item item, int n) {
        item.hotspot.sprite.play(n, false);
    }

    /**
     * Shows animation n in a loop.
     */
    public static final void loopAnimation(Almanac almanac, Item item, int n) {
        item.hotspot.sprite.setAnimation(n);
    }

    /**
     * Depth within the item's layer, in world units like the depths items are created with. The
     * Almanac re-sorts its draw order.
     */
    public static final void setDepth(Almanac almanac, Item item, int depth) {
        // Only the item's field is written here; the almanac argument is not touched.
        item.depth = depth;
    }

    /**
     * Draw layer, which orders before depth does. The Almanac re-sorts its draw order.
     */
    public static final void setLayer(Almanac almanac, Item item, int layer) {
        item.layer = layer;
    }

    /**
     * Marks the item for removal; the Almanac drops it at the start of the next frame.
     */
    public static final void removeItem(Almanac almanac, int id) {
        // Goes by id, not by Item, so an id whose item is already marked is handed on as it is.
        almanac.remove(id);
    }

    /**
     * Runs TimerQueue's handler type for item target after time ms, if the item there still has
     * this stamp. The event waits in CupidCanvas.pendingEvents until the next frame hands it over.
     */
    public static final void startTimer(int type, int target, int stamp, int time, boolean flagged) {
        // The event is only queued here, so a timer started during a frame cannot fire in that
        // same frame.
        CupidCanvas.instance.pendingEvents.push(new TimerEvent(type, target, stamp, time, flagged));
    }

    /**
     * Plays sound id, repeating it when loop is set. a and b are not used: only the id and loop
     * reach the player.
     */
    public static final void playSound(int id, int a, int b, boolean loop) {
        // Both arguments that reach StringTable are passed unchanged.
        StringTable.playEffect(id, loop);
    }

    public static final void stopSound(int id) {
        StringTable.stopEffect(id);
    }

    /**
     * Whether sound id can be played. It cannot mean "is sounding now": Scheduler plays a sound
     * only when this is true.
     */
    public static final boolean hasSound(int id) {
        return StringTable.hasEffect(id);
    }

    /**
     * The only way into a stage. currentStage is set first, since enterState reads it.
     */
    public static final void changeState(int stage) {
        CupidCanvas canvas = CupidCanvas.instance;
        // The old stage is read before currentStage is overwritten, so enterState receives both.
        // For example, going from stage 3 to 5 calls enterState(5, 3) with currentStage already 5.
        int previous = canvas.currentStage;
        canvas.currentStage = stage;
        canvas.enterState(stage, previous);
    }

    /**
     * Level fill colour (ARGB).
     */
    public static final void setBackground(int argb) {
        // Goes through Almanac.getInstance(), since this method is given no Almanac.
        Almanac.getInstance().background = argb;
    }

    /**
     * Builds the level's tiles from the map setSource gave, if any.
     */
    public static final void applyLayers(Almanac almanac) {
        // A null source sets tiles to null, so a level without a map drops any tiles left from the
        // previous one.
        almanac.tiles = almanac.source == null ? null : almanac.source.createLayer();
    }

    /**
     * Nothing follows the level size: the view stays on the 800x480 design screen, which every
     * level covers, and RegionFlags and the builders' centring assume it.
     */
    public static final void setSize(int width, int height) {
    }

    /**
     * There is one Almanac, and every operation here is given it or the item it acts on.
     */
    public static final void bindAlmanac(Almanac almanac) {
    }

    /**
     * A new run: Renderer keeps no state of its own, and enterState has already cleared the
     * Almanac, the timers and the music.
     */
    public static final void resetLevel() {
    }
}
