/*
 * Turns the engine's raw key bitmask into per-frame state. Each update advances a millisecond
 * clock, samples the mask and runs per-bit hold timers over it, leaving out the bits in
 * ViewTransform.ignoredKeys. While the current screen is modal it keeps enabled true and, on the
 * first modal frame, saves current|previous in mergedMask. Leaving the modal copies that value
 * back into previousMask. The constructor registers the single instance that getInstance returns.
 */
package app.cupid;

import app.world.Tickable;
import app.world.ViewTransform;

public final class KeyDebouncer implements Tickable {
    private static KeyDebouncer instance;
    private long totalTime;
    /**
     * One entry per mask bit: when that bit's current 100 ms hold window began, or -1 while the
     * bit is up.
     */
    private long[] timestamps;
    private int currentMask;
    private int previousMask;
    private int mergedMask;
    private int debounced;
    private boolean enabled;
    private boolean initialized;
    private CupidCanvas engine;
    private Almanac owner;
    private boolean overlayShown;
    private static int maskOut(int mask) {
        return mask & (~ViewTransform.ignoredKeys);
    }

    public static KeyDebouncer getInstance() {
        return KeyDebouncer.instance;
    }

    public KeyDebouncer(CupidCanvas engine, Almanac owner) {
        this.overlayShown = false;
        this.initialized = false;
        this.totalTime = 0L;
        this.enabled = true;
        this.owner = owner;
        this.engine = engine;
        this.timestamps = new long[32];
        // Every timer starts at -1, the up state, so the first frame a bit is seen down only
        // records a start time.
        for (int i = 0; i < 32; ++i) {
            this.timestamps[i] = -1L;
        }
        // The check runs after all fields are set, so a second construction throws while instance
        // keeps the first object.
        if (KeyDebouncer.instance != null) {
            throw new RuntimeException("Only one instance is allowed");
        }
        KeyDebouncer.instance = this;
    }

    private void sampleMask() {
        this.previousMask = this.currentMask;
        this.currentMask = this.engine.readMask();
    }

    private void clearMask() {
        this.previousMask = 0;
        this.currentMask = 0;
        this.debounced = -1;
    }

    private void mergeMasks() {
        this.mergedMask = (this.currentMask | this.previousMask);
    }

    private void restoreMask() {
        this.previousMask = this.mergedMask;
    }

    /**
     * Example for a bit first seen down at totalTime 16, with 16 ms ticks: the timer records 16;
     * at 32 through 112 the elapsed 16 to 96 sets the debounced bit; at 128 the elapsed 112 clears
     * the bit and moves the timer to 116; at 144 the bit is set again. A released bit resets its
     * timer to -1.
     */
    private void debounceBits(int mask) {
        for (int i = 0; i < 32; ++i) {
            if ((mask >> i) % 2 == 1) {
                if (this.timestamps[i] != -1L) {
                    if (this.totalTime - this.timestamps[i] >= 100L) {
                        this.debounced &= ~(1 << i);
                        this.timestamps[i] += 100L;
                    }
                    else {
                        this.debounced |= 1 << i;
                    }
                }
                else {
                    this.timestamps[i] = this.totalTime;
                }
            }
            else {
                this.timestamps[i] = -1L;
            }
        }
    }

    @Override
    public final void update(long delta) {
        this.totalTime += delta;
        // ignoredKeys is refreshed from nextIgnoredKeys before sampling, so a change staged during
        // a frame takes effect at the next update.
        ViewTransform.ignoredKeys = ViewTransform.nextIgnoredKeys;
        this.sampleMask();
        this.debounceBits(maskOut(this.currentMask));
        // Modal handling comes after debouncing, so the timers keep running while a modal screen
        // is up.
        if (this.engine.getCurrentScreen() != null && this.engine.getCurrentScreen().isModal()) {
            this.enabled = true;
            if (!this.overlayShown) {
                this.overlayShown = true;
                this.mergeMasks();
            }
            return;
        }
        if (this.overlayShown) {
            this.overlayShown = false;
            this.restoreMask();
        }
        if (!ViewTransform.visible) {
            this.enabled = true;
        }
        else {
            this.enabled = false;
        }
    }

    /**
     * After the canvas resets, clearMask empties the mask history and sets every debounced bit.
     */
    public final void reset() {
        CupidCanvas.instance.resetState();
        this.clearMask();
    }
}
