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

/**
 * Sprite drawn as several parts, each with its own texture and offset. frameIndex picks the region
 * each part shows.
 */
public final class AnimatedSprite implements Sprite {
    public boolean playing;

    private AnimationSet animationSet;
    private Texture[] animSet;
    private SpritePart[] frames;
    private int frameIndex;
    private int orientation;
    private Animation animation;
    private Animation savedAnimation;

    /**
     * offsetsY holds each part's horizontal offset and offsetsX its vertical one; draw and
     * collidesWith read them that way.
     */
    private int[] offsetsX;
    private int[] offsetsY;
    private boolean interruptible;
    private int x;
    private int y;
    private Item sequence;
    private int width;
    private int height;
    private long elapsed;

    public AnimatedSprite() {
        this.interruptible = true;
    }

	/**
	 * animationSet must be set first. Images of the previous frames are released before the new
	 * ones are fetched, so each getImage is matched by a releaseImage.
	 */
	private void loadAnimation(int animationIndex) {
		Animation anim = StringTable.getAnimation(this.animationSet.id, animationIndex);
		if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
    			StringTable.releaseImage(this.frames[i].imageId);
		    }
        }
		this.animation = anim;
        this.frames = this.animation.frames;
        this.animSet = new Texture[this.frames.length];
		this.offsetsY = new int[this.frames.length];
		this.offsetsX = new int[this.frames.length];
        int i;
        for (i = 0; i < this.frames.length; i++) {
            this.animSet[i] = StringTable.getImage(this.frames[i].imageId, "images");
			this.offsetsY[i] = this.frames[i].offsetX;
            this.offsetsX[i] = this.frames[i].offsetY;
        }
		this.width = this.animationSet.width;
        this.height = this.animationSet.height;
		this.setOrientation(this.orientation);
		this.setFrameIndex(0);
    }

	/**
	 * Parts with no offset that fill the whole set keep their stored values. Others are doubled
	 * before transformRect and halved after, with integer division truncating: 7 becomes 3.
	 */
	private void updateFrameOffset(int frameIndex) {
		SpritePart frame = this.frames[frameIndex];
		if (this.frames[frameIndex].offsetX == 0 && this.frames[frameIndex].offsetY == 0 && frame.width == this.animationSet.width && frame.height == this.animationSet.height) {
		} else {
			int scale = 2;
			int[] offsetPoint = new int[] {0, this.frames[frameIndex].offsetX * scale, this.frames[frameIndex].offsetY * scale, frame.width * scale, frame.height * scale};
			Orientations.transformRect(offsetPoint, this.orientation, this.animationSet.width, this.animationSet.height, null);
			offsetPoint[1] /= scale;
			offsetPoint[2] /= scale;
			this.offsetsY[frameIndex] = offsetPoint[1];
			this.offsetsX[frameIndex] = offsetPoint[2];
		}
	}

    private void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * The pixel mask is built on first use and cached by part, region and orientation. Region
     * origins are in 1/512 of the texture, so x 128 on a 256-wide texture is pixel 64. An
     * IOException becomes an unchecked RuntimeException.
     */
    private final PixelMask getFrameBitmap(int frameIndex) {
        SpritePart frame = this.frames[frameIndex];
        int spriteFrmIndex;
        if (frame.regionIndices.length > 1) {
            spriteFrmIndex = frame.regionIndices[this.frameIndex];
        } else {
            spriteFrmIndex = frame.regionIndices[0];
        }
        PixelMask cached = StringTable.getCachedMask(frame, spriteFrmIndex, this.orientation);
        if (cached == null) {
            Texture image = StringTable.getImage(frame.imageId, "images");
            int[] buffer = new int[frame.width * frame.height];
            // regions are given in 1/512 units of the texture size
            int x0 = image.getWidth() * frame.regions[spriteFrmIndex][0] / 512;
            int y0 = image.getHeight() * frame.regions[spriteFrmIndex][1] / 512;
            int width = frame.width;
            int height = frame.height;
            Bitmap bmp;
            try {
                bmp = image.loadBitmap();
            } catch (IOException ioe) {
                throw new RuntimeException();
            }
            bmp.getPixels(buffer, 0, width, x0, y0, width, height);
            bmp.recycle();
            StringTable.releaseImage(frame.imageId);
            cached = new PixelMask(buffer, frame.width, frame.height, this.orientation);
            StringTable.putCachedMask(frame, spriteFrmIndex, this.orientation, cached);
        }
        return cached;
    }

    @Override
    public final void reset() {
        // The images taken in loadAnimation are released, as in loadAnimation and dispose.
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                StringTable.releaseImage(this.frames[i].imageId);
            }
        }
        this.playing = false;
        this.sequence = null;
        this.orientation = 0;
        this.animationSet = null;
        this.animSet = null;
		this.frames = null;
		this.animation = null;
        this.elapsed = 0;
        this.frameIndex = 0;
		this.interruptible = true;
		this.savedAnimation = null;
        this.width = 0;
        this.height = 0;
        this.offsetsX = null;
        this.offsetsY = null;
    }

    /**
     * Needs frames loaded. Flip orientations swap width and height.
     */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
        for (int i = 0; i < this.frames.length; i++) {
            this.updateFrameOffset(i);
        }
        if (Orientations.isFlipTransform(orientation)) {
            this.width = this.animationSet.height;
            this.height = this.animationSet.width;
        } else {
            this.width = this.animationSet.width;
            this.height = this.animationSet.height;
        }
    }

    public final void setOffset(int x, int y) {
        this.x = x;
		this.y = y;
    }

    /**
     * animationSet is assigned before loadAnimation, which reads its id and size.
     */
    public final void startAnimation(int slot, int animation, Item sequence) {
		this.animationSet = StringTable.getAnimationSet(slot);
        this.sequence = sequence;
		this.orientation = 0;
        this.setOffset(0, 0);
		this.loadAnimation(animation);
    }

    /**
     * Ignored while the current animation is not interruptible. The resume target is saved only
     * when no one-shot is playing, so chained plays return to the first one. interruptible is set
     * after setAnimation, which refuses to run while it is false.
     */
    public final void play(int animation, boolean interruptible) {
		if (this.interruptible) {
            Animation oldAnimation = this.animation;
			if (!this.playing) {
                this.savedAnimation = oldAnimation;
            }
			this.setAnimation(animation);
			this.playing = true;
            this.interruptible = interruptible;
        }
    }

    /**
     * Advances by whole frame delays and drops the rest: with delay 100 and elapsed 250, it moves
     * 2 frames and the 50 is lost. A zero delay throws ArithmeticException. Returns false only
     * when a one-shot ends into a single-frame animation.
     */
    public final boolean update(long delta) {
        boolean animating = true;
        this.elapsed += delta;
        short frameDelay = this.animation.frameDelay;
        if (frameDelay <= this.elapsed) {
            this.frameIndex += (int) this.elapsed / frameDelay;
            this.elapsed = 0L;
            if (this.frameIndex >= this.animation.frameCount) {
                if (this.playing) {
                    if (this.savedAnimation == null) {
                        throw new RuntimeException("Finished running once with no animation to resume to!");
                    }
                    // interruptible must be true before setAnimation or the switch is skipped.
                    // Effects are dispatched with the finished animation's id.
                    int animation = this.animation.id;
                    this.interruptible = true;
					this.setAnimation(this.savedAnimation.id);
					this.savedAnimation = null;
					this.playing = false;
					animating = this.getFrameCount() > 1;
                    CupidCanvas.dispatchItemEffects(animation, this.sequence);
                } else {
                    // Looping wraps around: with 4 frames, index 5 becomes 1.
                    this.frameIndex %= this.animation.frameCount;
                }
            }
            this.setFrameIndex(this.frameIndex);
        }
        return animating;
    }

    /**
     * Tests every pair of parts. The mask further left calls overlaps, so the x offset passed is
     * never negative; the y offset can be.
     */
    public final boolean collidesWith(AnimatedSprite other) {
        for (int i = 0; i < this.frames.length; i++) {
            PixelMask current = this.getFrameBitmap(i);
            int currentX = this.x + this.offsetsY[i];
            int currentY = this.y + this.offsetsX[i];
            for (int j = 0; j < other.frames.length; j++) {
                int otherX = other.x + other.offsetsY[j];
                int otherY = other.y + other.offsetsX[j];
                PixelMask toTest = other.getFrameBitmap(j);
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
     * Clears playing, so callers that want a one-shot must set it afterwards, as play does.
     */
    public final void setAnimation(int animation) {
        if (this.interruptible) {
            this.loadAnimation(animation);
            this.elapsed = 0L;
            this.playing = false;
        }
    }

    public final boolean isInterruptible() {
        return this.interruptible;
    }

    public final int getFrameCount() {
        return this.animation.frameCount;
    }

    public final void dispose() {
        // Flushed first so queued draws that use these textures are drawn before the images are
        // released.
        GlRenderer.batch.flush();
		for (int i = 0; i < this.frames.length; i++) {
			StringTable.releaseImage(this.frames[i].imageId);
        }
        this.animation = null;
        this.offsetsY = null;
        this.offsetsX = null;
        this.frames = null;
        this.frames = null;
        this.animSet = null;
        this.sequence = null;
    }

    public final void draw() {
        // Needs GlRenderer.gl to be set. Parts are only queued here and reach the screen when the
        // batch flushes.
        GlRenderer.gl.glLoadIdentity();
        BatchPainter batch = GlRenderer.batch;
        int i;
        for (i = 0; i < this.frames.length; i++) {
            SpritePart frame = this.frames[i];
            Texture sprite = this.animSet[i];
            int spriteFrmIndex;
            if (frame.regionIndices.length > 1) {
                spriteFrmIndex = frame.regionIndices[this.frameIndex];
            } else {
                spriteFrmIndex = frame.regionIndices[0];
            }
            int newX = this.x + CupidCanvas.soundLevel + this.offsetsY[i];
            int newY = this.y + CupidCanvas.musicLevel + this.offsetsX[i];
            short[] croppedRegion = frame.regions[spriteFrmIndex];
            switch (this.orientation) {
            case 2:
                batch.draw(sprite, newX, newY, frame.width, frame.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 0.0F, 2);
                break;
            case 3:
                batch.draw(sprite, newX, newY, frame.width, frame.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 180f, 0);
                break;
            case 1:
                batch.draw(sprite, newX, newY, frame.width, frame.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 180f, 2);
                break;
            case 4:
                batch.draw(sprite, newX, newY, frame.width, frame.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 270F, 2);
                break;
            case 5:
                batch.draw(sprite, newX, newY, frame.width, frame.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 90F, 0);
                break;
            case 6:
                batch.draw(sprite, newX, newY, frame.width, frame.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 270F, 0);
                break;
            case 7:
                batch.draw(sprite, newX, newY, frame.width, frame.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 90F, 2);
                break;
            default:
                batch.draw(sprite, newX, newY, frame.width, frame.height, croppedRegion[0], croppedRegion[1], croppedRegion[2],
                        croppedRegion[3], 0f, 0);
            }
        }
    }
}
