/*
 * Base for objects that move at a velocity over elapsed time and hand whole-unit steps to the
 * subclass through moveBy. update passes the time step through tick to advance, which keeps
 * per-axis fractional time between calls so slow velocities still move eventually. Positions can
 * be stored relative to Almanac.offsetX and offsetY in mirrored mode, and the getters add the
 * offset back. computeSnap derives a correction that, for a non-negative x, moves a coordinate
 * onto a multiple of 2304000 / BaseCanvas.width, and likewise for y with 1382400 /
 * BaseCanvas.height.
 */
package app.world;

import app.cupid.Almanac;
import app.cupid.BaseCanvas;

public abstract class Mover
{
    private int x;
    private int y;
    private int width;
    private int offsetX;
    private int offsetY;
    private boolean mirrored;
    private int velocityX;
    private int velocityY;
    /**
     * Leftover time per axis not yet turned into a whole unit of movement. Both are zeroed by
     * reset and whenever that axis's velocity is 0.
     */
    private long fracX;
    private long fracY;
    protected int snapX;
    protected int snapY;

    /**
     * reset(false) starts every mover unmirrored, with zero position, velocity and accumulated
     * time.
     */
    public Mover() {
        this.snapX = 0;
        this.snapY = 0;
        this.reset(false);
    }

    private int getVelocityX() {
        return this.velocityX;
    }

    // accumulates elapsed time per axis and reports whole units moved, keeping the remainder
    private final void advance(final long timeStep) {
        long dy;
        if (this.getVelocityY() != 0) {
            this.fracY += timeStep;
            final long totalY = this.fracY * this.getVelocityY();
            dy = totalY / 1000L;
            this.fracY = totalY % 1000L / this.getVelocityY();
        }
        else {
            this.fracY = 0L;
            dy = 0L;
        }
        long dx;
        if (this.getVelocityX() != 0) {
            // Example with velocityX 3 and a step of 500: totalX 1500 gives dx 1, and the 500 left over
            // is stored back as 500/3 = 166. The truncation loses a little time each step.
            this.fracX += timeStep;
            final long totalX = this.fracX * this.getVelocityX();
            dx = totalX / 1000L;
            this.fracX = totalX % 1000L / this.getVelocityX();
        }
        else {
            this.fracX = 0L;
            dx = 0L;
        }
        // moveBy fires only when at least one axis moved a whole unit; velocityY feeds the second
        // argument.
        if (dx != 0L || dy != 0L) {
            this.moveBy((int)dx, (int)dy);
        }
    }

    private void setMirrored(final boolean mirrored) {
        this.mirrored = mirrored;
    }

    private void tick(final long timeStep) {
        this.advance(timeStep);
    }

    private int getVelocityY() {
        return this.velocityY;
    }

    public final void setVelocityY(final int vy) {
        this.velocityY = vy;
    }

    protected final void setOffset(final int x, final int y) {
        this.offsetY = y;
        this.offsetX = x;
    }

    public final void update(final long timeStep) {
        this.tick(timeStep);
    }

    /**
     * Zeroes position, size, offsets, velocities and leftover time. Only the mirrored flag comes
     * from the argument.
     */
    public final void reset(final boolean mirrored) {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.fracX = 0L;
        this.fracY = 0L;
        this.offsetY = 0;
        this.offsetX = 0;
        this.setMirrored(mirrored);
        this.snapX = 0;
        this.snapY = 0;
    }

    public final void clearVelocityX() {
        this.velocityX = 0;
    }

    /**
     * In mirrored mode the stored value is relative to Almanac.offsetX, so a later change to that
     * offset moves the value getX returns.
     */
    protected final void setX(final int x) {
        if (!this.mirrored) {
            this.x = x;
        }
        else {
            this.x = x - Almanac.offsetX;
        }
    }

    public final void setVelocity(final int vx, final int vy) {
        this.velocityX = vx;
        this.velocityY = vy;
    }

    /**
     * Example with width 480 and x 5000: 5000*480*2880/2304000 is 3000, and modulo 2880 that
     * leaves 120. Since 120 is at most 1440 it becomes -120, and scaling back gives
     * -120*2304000/480/2880 = -200. Then x + snapX is 4800, a multiple of 2304000/480. Remainders
     * above 1440 give a positive snap toward the next multiple instead.
     */
    public final void computeSnap() {
        this.snapX = (int)((long)this.getX() * BaseCanvas.width * 2880L / 2304000L % 2880L);
        if (this.snapX > 1440) {
            this.snapX = 2880 - this.snapX;
        }
        else {
            this.snapX = -this.snapX;
        }
        this.snapY = (int)((long)this.getY() * BaseCanvas.height * 2880L / 1382400L % 2880L);
        if (this.snapY > 1440) {
            this.snapY = 2880 - this.snapY;
        }
        else {
            this.snapY = -this.snapY;
        }
        this.snapX = (int)((long)this.snapX * 2304000 / BaseCanvas.width / 2880);
        this.snapY = this.snapY * 1382400 / BaseCanvas.height / 2880;
    }

    protected final void setY(final int y) {
        if (!this.mirrored) {
            this.y = y;
        }
        else {
            this.y = y - Almanac.offsetY;
        }
    }

    /**
     * Called by advance with the whole units gained on each axis. It is only called when at least
     * one of them is nonzero.
     */
    public abstract void moveBy(final int dx, final int dy);

    public final int getX() {
        return this.mirrored ? (this.x + Almanac.offsetX) : this.x;
    }

    protected void setWidth(final int width) {
        this.width = width;
    }

    public final int getY() {
        return this.mirrored ? (this.y + Almanac.offsetY) : this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * In both modes this equals getX() minus Almanac.offsetX.
     */
    public final int getLeft() {
        return this.mirrored ? this.x : (this.x - Almanac.offsetX);
    }

    public final int getTop() {
        return this.mirrored ? this.y : (this.y - Almanac.offsetY);
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }
}
