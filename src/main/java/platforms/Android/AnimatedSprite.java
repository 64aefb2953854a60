/*
 * Plays a multi-part animated sprite on the Android GL renderer. startAnimation fetches an
 * animation set and loads one animation's parts, each with its texture and an offset that
 * setOrientation turns. update advances frames by elapsed time. For a one-shot started by play,
 * update returns to the saved animation and dispatches item effects when it ends. draw queues each
 * part's current region into the shared GlRenderer batch, and collidesWith compares cached
 * per-part pixel masks. Images taken from StringTable in loadAnimation are given back in
 * loadAnimation, reset and dispose, so one of those must follow every load.
 */
package platforms.Android;

import app.cupid.CupidCanvas;
import app.world.Item;
import app.world.Orientations;
import app.world.PixelMask;
import platforms.core.Animation;
import platforms.core.AnimationSet;
import platforms.core.Sprite;
import platforms.core.SpritePart;
import platforms.common.StringTable;
import platforms.Android.tools.BatchPainter;
import platforms.Android.tools.Texture;

import android.graphics.Bitmap;

import java.io.IOException;

public final class AnimatedSprite implements Sprite {
    /**
     * Set while a one-shot from play runs; at the end update resumes savedAnimation instead of
     * looping.
     */
    public boolean playingOnce;

    private AnimationSet animationSet;
    /**
     * Parallel to parts: textures[i] is the image fetched for parts[i].
     */
    private Texture[] textures;
    private SpritePart[] parts;
    private int frameIndex;
    private int orientation;
    private Animation animation;
    /**
     * The animation a one-shot returns to; when several play calls are chained, it keeps the one
     * from the first call.
     */
    private Animation savedAnimation;

    /**
     * Each part's offset from the sprite's position, as turned by the orientation.
     */
    private int[] offsetsY;
    private int[] offsetsX;
    /**
     * When false, play and setAnimation do nothing until update ends the current one-shot and sets
     * this back to true.
     */
    private boolean interruptible;
    private int x;
    private int y;
    private Item item;
    /**
     * Sprite size for the current orientation; quarter turns swap the set's width and height.
     */
    private int width;
    private int height;
    /**
     * Time gathered toward the next frame step, in the units of update's delta and the animation's
     * frameDelay.
     */
    private long elapsed;

    public AnimatedSprite() {
        this.interruptible = true;
    }

	/**
	 * animationSet must be set first. Images of the previous parts are released before the new
	 * ones are fetched, so each getImage is matched by a releaseImage.
	 */
	private void loadAnimation(int animationIndex) {
		Animation anim = StringTable.getAnimation(this.animationSet.id, animationIndex);
		if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
    			StringTable.releaseImage(this.parts[i].imageId);
		    }
        }
		this.animation = anim;
        this.parts = this.animation.parts;
        // Offsets are first copied unturned from the parts; setOrientation below recomputes them
        // for the current orientation.
        this.textures = new Texture[this.parts.length];
		this.offsetsX = new int[this.parts.length];
		this.offsetsY = new int[this.parts.length];
        int i;
        for (i = 0; i < this.parts.length; i++) {
            this.textures[i] = StringTable.getImage(this.parts[i].imageId, "images");
			this.offsetsX[i] = this.parts[i].offsetX;
            this.offsetsY[i] = this.parts[i].offsetY;
        }
		// Size is reset to the set's unturned size before setOrientation, which swaps it for
		// quarter turns.
		this.width = this.animationSet.width;
        this.height = this.animationSet.height;
		this.setOrientation(this.orientation);
		// The frame goes back to 0, but elapsed is left as is; setAnimation clears it.
		this.setFrameIndex(0);
    }

	/**
	 * Recomputes one part's turned offset from the part's own offsets, not from offsetsX/offsetsY,
	 * so calling setOrientation again never compounds turns.
	 */
	private void updatePartOffset(int partIndex) {
		SpritePart part = this.parts[partIndex];
		// A part at 0,0 that covers the whole set keeps the 0,0 offsets copied in loadAnimation,
		// without calling transformRect.
		if (this.parts[partIndex].offsetX == 0 && this.parts[partIndex].offsetY == 0 && part.width == this.animationSet.width && part.height == this.animationSet.height) {
		} else {
			// Offsets and sizes are doubled before transformRect and the returned offsets halved
			// after. offsetX 3 goes in as 6, and a returned 10 becomes offset 5. Integer division
			// truncates toward zero, so 7 gives 3 and -7 gives -3.
			int scale = 2;
			int[] rect = new int[] {0, this.parts[partIndex].offsetX * scale, this.parts[partIndex].offsetY * scale, part.width * scale, part.height * scale};
			Orientations.transformRect(rect, this.orientation, this.animationSet.width, this.animationSet.height, null);
			rect[1] /= scale;
			rect[2] /= scale;
			this.offsetsX[partIndex] = rect[1];
			this.offsetsY[partIndex] = rect[2];
		}
	}

    private void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * Returns the collision mask for one part at the current frame and orientation, building it
     * once and caching it in StringTable by part, region and orientation.
     */
    private final PixelMask getPartMask(int partIndex) {
        SpritePart part = this.parts[partIndex];
        int regionIndex;
        // Parts with several region indices pick one per frame, so regionIndices needs an entry
        // for every frame index; a part with a single index uses it for all frames.
        if (part.regionIndices.length > 1) {
            regionIndex = part.regionIndices[this.frameIndex];
        } else {
            regionIndex = part.regionIndices[0];
        }
        PixelMask cached = StringTable.getCachedMask(part, regionIndex, this.orientation);
        if (cached == null) {
            Texture image = StringTable.getImage(part.imageId, "images");
            int[] buffer = new int[part.width * part.height];
            // regions are given in 1/512 units of the texture size
            int x0 = image.getWidth() * part.regions[regionIndex][0] / 512;
            // The same conversion is used for y. For x, a 256-pixel-wide image and region x 128
            // give x0 = 256 * 128 / 512 = 64.
            int y0 = image.getHeight() * part.regions[regionIndex][1] / 512;
            int width = part.width;
            int height = part.height;
            Bitmap bmp;
            try {
                // The full bitmap is loaded, its part rectangle is copied into buffer with stride
                // width, the bitmap is recycled, and the image taken by getImage just above is
                // released again.
                bmp = image.loadBitmap();
            } catch (IOException ioe) {
                // A failed load becomes an unchecked exception, so callers such as collidesWith
                // need no throws clause.
                throw new RuntimeException();
            }
            bmp.getPixels(buffer, 0, width, x0, y0, width, height);
            bmp.recycle();
            StringTable.releaseImage(part.imageId);
            cached = new PixelMask(buffer, part.width, part.height, this.orientation);
            StringTable.putCachedMask(part, regionIndex, this.orientation, cached);
        }
        return cached;
    }

    /**
     * Returns the sprite to its constructed state so it can be reused through startAnimation; x
     * and y are left as they are.
     */
    @Override
    public final void reset() {
        // The images taken in loadAnimation are released, as in loadAnimation and dispose.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                StringTable.releaseImage(this.parts[i].imageId);
            }
        }
        this.playingOnce = false;
        this.item = null;
        this.orientation = 0;
        this.animationSet = null;
        this.textures = null;
		this.parts = null;
		this.animation = null;
        this.elapsed = 0;
        this.frameIndex = 0;
		this.interruptible = true;
		this.savedAnimation = null;
        this.width = 0;
        this.height = 0;
        this.offsetsY = null;
        this.offsetsX = null;
    }

    /**
     * Needs parts loaded. Quarter-turn orientations swap width and height.
     */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
        for (int i = 0; i < this.parts.length; i++) {
            this.updatePartOffset(i);
        }
        if (Orientations.isQuarterTurn(orientation)) {
            this.width = this.animationSet.height;
            this.height = this.animationSet.width;
        } else {
            this.width = this.animationSet.width;
            this.height = this.animationSet.height;
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
		this.y = y;
    }

    /**
     * Binds the sprite to an animation set slot and an item, then loads the animation. Orientation
     * is zeroed first because loadAnimation applies the current orientation, so the new animation
     * starts unturned.
     */
    public final void startAnimation(int slot, int animation, Item item) {
		this.animationSet = StringTable.getAnimationSet(slot);
        this.item = item;
		this.orientation = 0;
        this.setPosition(0, 0);
		this.loadAnimation(animation);
    }

    /**
     * Starts a one-shot if the sprite is interruptible. The running animation is saved only when
     * no one-shot is already playing, so chained one-shots all resume to the first looping
     * animation. Passing false locks out play and setAnimation until update finishes this one.
     */
    public final void play(int animation, boolean interruptible) {
		if (this.interruptible) {
            Animation oldAnimation = this.animation;
			if (!this.playingOnce) {
                this.savedAnimation = oldAnimation;
            }
			this.setAnimation(animation);
			this.playingOnce = true;
            this.interruptible = interruptible;
        }
    }

    public final boolean update(long delta) {
        boolean animating = true;
        this.elapsed += delta;
        short frameDelay = this.animation.frameDelay;
        // frameDelay must be above zero because it divides elapsed below; the cast applies to
        // elapsed before the division. Frames advance by whole delays and any remainder is
        // dropped: with frameDelay 100 and elapsed 250, frameIndex rises by 2 and elapsed returns
        // to 0.
        if (frameDelay <= this.elapsed) {
            this.frameIndex += (int) this.elapsed / frameDelay;
            this.elapsed = 0L;
            if (this.frameIndex >= this.animation.frameCount) {
                if (this.playingOnce) {
                    if (this.savedAnimation == null) {
                        throw new RuntimeException("Finished running once with no animation to resume to!");
                    }
                    // The finished animation's id is kept for dispatchItemEffects, because
                    // setAnimation replaces this.animation.
                    int animation = this.animation.id;
                    // interruptible must be true before setAnimation, which does nothing
                    // otherwise.
                    this.interruptible = true;
					this.setAnimation(this.savedAnimation.id);
					this.savedAnimation = null;
					this.playingOnce = false;
					// update returns false when the resumed animation has a single frame.
					animating = this.getFrameCount() > 1;
                    CupidCanvas.dispatchItemEffects(animation, this.item);
                } else {
                    // Looping wraps the index, so frameCount 4 and index 5 give 1. In the one-shot
                    // branch, loadAnimation has already reset frameIndex to 0.
                    this.frameIndex %= this.animation.frameCount;
                }
            }
            this.setFrameIndex(this.frameIndex);
        }
        return animating;
    }

    /**
     * Tests every part of this sprite against every part of other by pixel masks and returns true
     * at the first overlap. Each test runs on the mask further left, with the other mask's
     * position relative to it, so the x offset is never negative. For currentX 30 and otherX 10,
     * other's mask tests this one at dx 20 and dy currentY - otherY, which may be negative.
     */
    public final boolean collidesWith(AnimatedSprite other) {
        for (int i = 0; i < this.parts.length; i++) {
            PixelMask current = this.getPartMask(i);
            int currentX = this.x + this.offsetsX[i];
            int currentY = this.y + this.offsetsY[i];
            for (int j = 0; j < other.parts.length; j++) {
                int otherX = other.x + other.offsetsX[j];
                int otherY = other.y + other.offsetsY[j];
                PixelMask toTest = other.getPartMask(j);
                if (currentX > otherX) {
                    if (toTest.overlaps(current, currentX - otherX, currentY - otherY)) {
                        return true;
                    }
                } else if (current.overlaps(toTest, otherX - currentX, otherY - currentY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears playingOnce, so callers that want a one-shot must set it afterwards, as play does.
     */
    public final void setAnimation(int animation) {
        if (this.interruptible) {
            this.loadAnimation(animation);
            this.elapsed = 0L;
            this.playingOnce = false;
        }
    }

    public final boolean isInterruptible() {
        return this.interruptible;
    }

    public final int getFrameCount() {
        return this.animation.frameCount;
    }

    /**
     * Gives back the part images like reset but leaves animationSet set; update, draw and
     * collidesWith need a new startAnimation afterwards. Pending batch draws are flushed before
     * the release.
     */
    public final void dispose() {
        GlRenderer.batch.flush();
		for (int i = 0; i < this.parts.length; i++) {
			StringTable.releaseImage(this.parts[i].imageId);
        }
        this.animation = null;
        this.offsetsX = null;
        this.offsetsY = null;
        this.parts = null;
        this.parts = null;
        this.textures = null;
        this.item = null;
    }

    public final void draw() {
        // The modelview matrix is reset once; after that, each part is placed by its position
        // alone.
        GlRenderer.gl.glLoadIdentity();
        BatchPainter batch = GlRenderer.batch;
        int i;
        for (i = 0; i < this.parts.length; i++) {
            SpritePart part = this.parts[i];
            Texture texture = this.textures[i];
            int regionIndex;
            // The region is chosen per frame exactly as in getPartMask.
            if (part.regionIndices.length > 1) {
                regionIndex = part.regionIndices[this.frameIndex];
            } else {
                regionIndex = part.regionIndices[0];
            }
            // Each part's position is the sprite's position plus the screen offset plus the part's
            // turned offset.
            int newX = this.x + CupidCanvas.screenOffsetX + this.offsetsX[i];
            int newY = this.y + CupidCanvas.screenOffsetY + this.offsetsY[i];
            // Region values are in 1/512 units of the texture, the scale that GlRenderer.initGl
            // sets on the texture matrix.
            short[] croppedRegion = part.regions[regionIndex];
            // Each orientation value maps to an angle and a final flag passed to batch.draw; 0 and
            // any value outside 1 to 7 draw unturned with flag 0.
            switch (this.orientation) {
            case 2:
                batch.draw(texture, newX, newY, part.width, part.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 0.0F, 2);
                break;
            case 3:
                batch.draw(texture, newX, newY, part.width, part.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 180f, 0);
                break;
            case 1:
                batch.draw(texture, newX, newY, part.width, part.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 180f, 2);
                break;
            case 4:
                batch.draw(texture, newX, newY, part.width, part.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 270F, 2);
                break;
            case 5:
                batch.draw(texture, newX, newY, part.width, part.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 90F, 0);
                break;
            case 6:
                batch.draw(texture, newX, newY, part.width, part.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 270F, 0);
                break;
            case 7:
                batch.draw(texture, newX, newY, part.width, part.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 90F, 2);
                break;
            default:
                batch.draw(texture, newX, newY, part.width, part.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 0f, 0);
            }
        }
    }
}
