/*
 * Draws the game through OpenGL ES 1.x as a process-wide singleton and manages its EGL context and
 * surface. The lifecycle calls startRendering, stopRendering, pause, resume and setSize only set
 * flags under the object's monitor. updateContext, run on the render thread, acts on those flags:
 * it finishes or starts the context through EglHelper and rebuilds the surface, textures and
 * shapes. The static gl and batch are shared with sprite drawing. Shape methods do nothing until
 * canDraw() holds; they move and scale prebuilt unit shapes into place and clip through a scissor
 * box kept from bounds, while presentFrame flushes the batch, swaps and clears.
 */
package platforms.Android;

import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceHolder;

import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import app.cupid.CupidCanvas;
import app.world.ViewTransform;
import platforms.Android.tools.BatchPainter;
import platforms.Android.tools.DeviceQuirks;
import platforms.Android.tools.EglHelper;
import platforms.Android.tools.GlShape;
import platforms.common.StringTable;

public final class GlRenderer extends Graphics {
    /**
     * Set again on every surface setup in updateContext and null before the first one, so code
     * outside should check canDraw() before using it.
     */
    public static GL10 gl;
    /**
     * The same object as gl, cast in updateContext.
     */
    public static GL11 gl11;
    /**
     * One batch for the whole process, flushed in presentFrame and before AnimatedSprite releases
     * its images.
     */
    public static BatchPainter batch;

    /**
     * Monitor for the double-checked creation in getInstance.
     */
    private static Object lock;
    /**
     * volatile lets the unsynchronized first check in getInstance see only a fully built object.
     */
    private static volatile GlRenderer instance;
    static {
        batch = new BatchPainter();
        lock = new Object();
        instance = null;
    }

    /**
     * Unit-sized shapes built in createShapes and scaled on each draw; they are rebuilt on every
     * surface setup.
     */
    private GlShape glowShape;
    private GlShape fillBox;
    private GlShape rectShape;
    private GlShape outlineBox;

    /**
     * Current clip box in game coordinates, before the screen offset; getLeft, getTop, getWidth
     * and getHeight report it, and applyScissor turns it into the GL scissor.
     */
    private Rect bounds;
    private int[] configAttribs;
    public boolean usesScissor;
    /**
     * Added to each shape's origin and taken off its size; set to 0 on devices that DeviceQuirks
     * flags.
     */
    private float halfPixelOffset;

    private int color;
    private boolean contextReady;
    /**
     * Starts true, so no context is made until resume.
     */
    private boolean paused;
	/**
	 * True only between a finished setup and either stopRendering or a context restart; canDraw
	 * requires it and stopRendering waits on it.
	 */
	private boolean drawing;
	private boolean surfaceCreated;

	/**
	 * needsSetup is raised by each new context and sizeChanged by setSize; either one makes
	 * updateContext rebuild the surface.
	 */
	private boolean needsSetup;
	private boolean sizeChanged;

	private EglHelper eglHelper;
    private Rect scissorRect;
    private Rect viewport;

    private GlRenderer() {
        this.bounds = new Rect();
        // no depth buffer
        this.configAttribs = new int[] {EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE};
        this.usesScissor = true;
        this.halfPixelOffset = 0.5F;
        this.contextReady = false;
		this.paused = true;
        this.drawing = false;
        this.surfaceCreated = false;

        this.needsSetup = true;
        this.sizeChanged = false;

        this.eglHelper = new EglHelper();
        this.scissorRect = new Rect();
        this.height = 0;
        this.width = 0;
        ViewTransform.canvas = this;
        this.viewport = new Rect(0, 0, 0, 0);
        // Device names matching this pattern turn the scissor flag off; Build.DEVICE is lowercased
        // first, so the match ignores case.
        if (Pattern.matches("(.*sapphire.*)", Build.DEVICE.toLowerCase())) {
            this.usesScissor = false;
        }
    }

    public static GlRenderer getInstance() {
        // Double-checked: the lock is taken only while no instance exists, and the second check
        // stops two threads from both building one.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GlRenderer();
                }
            }
        }
        return instance;
    }

    /**
     * GL puts the scissor origin at the bottom left, while r is top-down, so y is flipped. With
     * height 480, screenOffsetY 0 and r.top 100 / r.bottom 150, the box is y 330, height 50. An empty
     * or inverted rect gives a 0x0 box, which hides everything rather than turning clipping off.
     */
    private void applyScissor(Rect r) {
        if (this.canDraw()) {
            gl.glEnable(GL10.GL_SCISSOR_TEST);
            if (r.width() > 0 && r.height() > 0) {
                gl.glScissor(CupidCanvas.screenOffsetX + r.left, this.height - (CupidCanvas.screenOffsetY + r.bottom), r.width(), r.height());
            } else {
                gl.glScissor(0, 0, 0, 0);
            }
        }
    }

    private void createShapes() {
        // Each old shape is released before its replacement is built, since this runs on every
        // surface setup. All four are 0 to 1 boxes that the draw methods translate and scale.
        if (rectShape != null) {
            rectShape.release();
        }
        rectShape = GlShape.createRect(false);
        rectShape.prepare();
        if (glowShape != null) {
            glowShape.release();
        }
        glowShape = GlShape.createRect(true);
        glowShape.prepare();
        if (fillBox != null) {
            fillBox.release();
        }
        fillBox = GlShape.createFillBox(0F, 0F, 1F, 1F);
        fillBox.prepare();
        if (outlineBox != null) {
            outlineBox.release();
        }
        outlineBox = GlShape.createOutlineBox(0F, 0F, 1F, 1F);
        outlineBox.prepare();
    }

    private void initGl() {
        // Fixed 2D state: no depth test or lighting, flat shading, textures on.
        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST);
        gl.glClearColor(0F, 0F, 0F, 1F);
        gl.glShadeModel(GL11.GL_FLAT);
        gl.glDisable(GL11.GL_DEPTH_TEST);
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glEnable(GL11.GL_DITHER);
        gl.glDisable(GL11.GL_LIGHTING);
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        // texture coordinates are given in 1/512 units
        gl.glScalef(0.001953125F, 0.001953125F, 1F);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        this.setupViewport();
        this.applyScissor(this.bounds);
        // Vertex arrays are enabled once here and left on for every shape draw.
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
    }

    private void setupViewport() {
        gl.glViewport(0, 0, this.width, this.height);
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadIdentity();
        // The orthographic projection has top 0 and bottom height, so y grows downward in pixels,
        // matching the top-down coordinates the draw methods take.
        gl.glOrthof(0F, this.width, this.height, 0F, 0F, 1F);
        gl.glShadeModel(GL11.GL_FLAT);
        gl.glEnable(GL11.GL_BLEND);
        // With GL_ONE as the source factor, colors are expected to be already multiplied by their
        // alpha.
        gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // glColor4x takes 16.16 fixed point, so 65536 is 1.0 and the color is opaque white.
        gl.glColor4x(65536, 65536, 65536, 65536);
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public final void setColor(int color) {
        // Alpha is forced to opaque: 0x336699 becomes 0xFF336699.
        this.color = 0xFF000000 | color;
    }

    /**
     * Only records the size. The next updateContext rebuilds the surface because sizeChanged is set.
     */
    public final synchronized void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.sizeChanged = true;
    }

    @Override
    public final void setRgb(int r, int g, int b) {
        // The channels are packed with no masking, so each must be 0 to 255: r 0x12, g 0x34 and b
        // 0x56 give 0x123456.
        this.color = (r << 16) | (g << 8) | b;
    }

    @Override
    public final void setClip(int x, int y, int w, int h) {
        // Intersects with the current bounds, so clipping can only shrink here, while setBounds
        // replaces the box. With bounds 0,0,320,480, setClip(100, -10, 500, 50) leaves
        // 100,0,320,40. A box with no overlap ends up inverted, which applyScissor turns into a
        // 0x0 scissor.
        this.bounds.set(
            Math.max(x, this.bounds.left),
            Math.max(y, this.bounds.top),
            Math.min(x + w, this.bounds.right),
            Math.min(y + h, this.bounds.bottom)
        );
        this.applyScissor(this.bounds);
    }

    @Override
    public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        if (this.canDraw()) {
            // A new shape is built and prepared on every call, and released once drawn. The arc
            // sizes are halved into corner radii.
            ViewTransform.setPlacement(x, y, w, h, arcW, arcH);
            GlShape shape = GlShape.createFilledRoundRect(
                ViewTransform.offsets[0] + this.halfPixelOffset,
                ViewTransform.offsets[1] + this.halfPixelOffset, 
                ViewTransform.offsets[2] - this.halfPixelOffset,
                ViewTransform.offsets[3] - this.halfPixelOffset,
                ViewTransform.offsets[4] / 2,
                ViewTransform.offsets[5] / 2
            );
            shape.prepare();
            shape.setColor(this.color);
            shape.bind();
            gl.glLoadIdentity();
            shape.draw();
            GlShape.unbind();
            shape.release();
        }
    }

    /**
     * Called on the render thread. With no surface, it wakes a thread waiting in stopRendering.
     * Pausing ends the context and resuming starts one; a new context always forces setup. Setup
     * needs a size above zero, and createSurface must come first because reloading textures,
     * building shapes and initGl all use gl. drawing is set before presentFrame because canDraw()
     * requires it.
     */
    public final synchronized void updateContext(SurfaceHolder holder) {
        if (!this.surfaceCreated) {
            notifyAll();
        } else {
            if (this.paused && this.contextReady) {
                this.eglHelper.finish();
                this.contextReady = false;
            }
            if (!this.paused && !this.contextReady) {
                this.eglHelper.start(this.configAttribs);
                this.contextReady = true;
				this.needsSetup = true;
				this.drawing = false;
            }
            // The surface is built only with a live context and a size from setSize, since
            // startRendering zeroes both dimensions.
            if ((this.needsSetup || this.sizeChanged) && this.contextReady && this.width > 0 && this.height > 0) {
                // Both casts need a context of that kind; otherwise they throw ClassCastException.
                gl = (GL10) this.eglHelper.createSurface(holder);
                gl11 = (GL11) gl;
                if (DeviceQuirks.noHalfPixelOffset()) {
                    this.halfPixelOffset = 0F;
                }
				StringTable.reloadTextures();
                this.createShapes();
                this.initGl();
				this.needsSetup = false;
				this.sizeChanged = false;
				this.drawing = true;
				// Three frames are presented right after setup, each flushing the batch, swapping
				// and clearing to black.
				this.presentFrame();
				this.presentFrame();
				this.presentFrame();
			}
		}
	}

    @Override
    public final int getHeight() {
        // Height of the clip bounds, not of the surface; the surface size is in the inherited
        // height field.
        return this.bounds.bottom - this.bounds.top;
    }

    public final void setViewport(int w, int h) {
        this.viewport.set(0, 0, w, h);
    }

    @Override
    public final void fillRect(int x, int y, int w, int h) {
        if (this.canDraw()) {
            this.fillBox.setColor(this.color);
            this.fillBox.bind();
            gl.glLoadIdentity();
            // Unit box placed at x plus screenOffsetX, then scaled. With x 10, w 20 and a 0.5 offset,
            // it spans 10.5 to 30.
            gl.glTranslatef(CupidCanvas.screenOffsetX + x + this.halfPixelOffset, CupidCanvas.screenOffsetY + y + this.halfPixelOffset, 0F);
            gl.glScalef(w - this.halfPixelOffset, h - this.halfPixelOffset, 0F);
            this.fillBox.draw();
            GlShape.unbind();
        }
    }

    /**
     * Outline counterpart of fillRoundRect, which also builds, prepares and releases a fresh shape
     * on every call.
     */
    @Override
    public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        if (this.canDraw()) {
            ViewTransform.setPlacement(x, y, w, h, arcW, arcH);
            GlShape shape = GlShape.createRoundRect(
                ViewTransform.offsets[0] + this.halfPixelOffset,
                ViewTransform.offsets[1] + this.halfPixelOffset, 
                ViewTransform.offsets[2] - this.halfPixelOffset,
                ViewTransform.offsets[3] - this.halfPixelOffset,
                ViewTransform.offsets[4] / 2,
                ViewTransform.offsets[5] / 2
            );
            shape.prepare();
            shape.setColor(this.color);
            shape.bind();
            gl.glLoadIdentity();
            shape.draw();
            GlShape.unbind();
            shape.release();
        }
    }

    @Override
    public final int getWidth() {
        // Width of the clip bounds, not of the surface.
        return this.bounds.right - this.bounds.left;
    }

    /**
     * Draws the prebuilt rect shape, moved and scaled exactly as fillRect moves fillBox.
     */
    @Override
    public final void drawRect(int x, int y, int w, int h) {
        if (this.canDraw()) {
            this.rectShape.setColor(this.color);
            this.rectShape.bind();
            gl.glLoadIdentity();
            gl.glTranslatef(CupidCanvas.screenOffsetX + x + this.halfPixelOffset,  CupidCanvas.screenOffsetY + y + this.halfPixelOffset, 0F);
            gl.glScalef(w - this.halfPixelOffset, h - this.halfPixelOffset, 0F);
            this.rectShape.draw();
            GlShape.unbind();
        }
    }

    @Override
    public final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (this.canDraw()) {
            Path tri = new Path();
            tri.moveTo(x1, y1);
            tri.lineTo(x2, y2);
            tri.lineTo(x3, y3);
            tri.lineTo(x1, y1);
        }
    }

    @Override
    public final int getLeft() {
        return this.bounds.left;
    }

    /**
     * Same placement as fillRect, but with the outline box.
     */
    @Override
    public final void drawFrame(int x, int y, int w, int h) {
        if (this.canDraw()) {
            this.outlineBox.setColor(this.color);
            this.outlineBox.bind();
            gl.glLoadIdentity();
            gl.glTranslatef(CupidCanvas.screenOffsetX + x + this.halfPixelOffset, CupidCanvas.screenOffsetY + y + this.halfPixelOffset, 0F);
            gl.glScalef(w - this.halfPixelOffset, h - this.halfPixelOffset, 0F);
            this.outlineBox.draw();
            GlShape.unbind();
        }
    }

    @Override
    public final int getTop() {
        return this.bounds.top;
    }

    /**
     * Same placement as drawRect, with the shape from createRect(true).
     */
    @Override
    public final void drawGlow(int x, int y, int w, int h) {
        if (this.canDraw()) {
            this.glowShape.setColor(this.color);
            this.glowShape.bind();
            gl.glLoadIdentity();
            gl.glTranslatef(CupidCanvas.screenOffsetX + x + this.halfPixelOffset, CupidCanvas.screenOffsetY + y + this.halfPixelOffset, 0F);
            gl.glScalef(w - this.halfPixelOffset, h - this.halfPixelOffset, 0F);
            this.glowShape.draw();
            GlShape.unbind();
        }
    }

    @Override
    public final int getColor() {
        return this.color;
    }

    @Override
    public final void setBounds(int x, int y, int w, int h) {
        // An unchanged box returns without touching GL. Otherwise the bounds are replaced
        // outright, unlike in setClip, and the scissor is set from them.
        if (x == this.bounds.left && x + w== this.bounds.right && y == this.bounds.top && y + h == this.bounds.bottom) {
        } else {
            this.bounds.left = x;
            this.bounds.top = y;
            this.bounds.right = x + w;
            this.bounds.bottom = y + h;
            this.applyScissor(this.bounds);
        }
    }

    public final void presentFrame() {
		// The scissor test is turned off before glClear so that the whole buffer is cleared, not
		// just the clip box, and applyScissor turns it back on for the next frame.
		if (this.canDraw()) {
			batch.flush();
			this.eglHelper.swapBuffers();
			gl.glDisable(GL10.GL_SCISSOR_TEST);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			this.applyScissor(this.bounds);
        }
    }

    /**
     * Read from both threads, so it is synchronized like the calls that change these flags.
     */
    public final synchronized boolean canDraw() {
        return !this.paused && this.surfaceCreated && this.contextReady && this.drawing && gl != null;
    }

    /**
     * Only sets the flag; the next updateContext finishes the context.
     */
    public final synchronized void pause() {
        this.paused = true;
    }

    /**
     * Only clears the flag; the next updateContext starts a context and forces setup.
     */
    public final synchronized void resume() {
        this.paused = false;
    }

    /**
     * While a frame is drawing, this blocks until updateContext sees surfaceCreated false and calls
     * notifyAll. An interrupt ends the wait early.
     */
    public final synchronized void stopRendering() {
        this.surfaceCreated = false;
        if (this.drawing) {
            try {
                this.wait();
            } catch (InterruptedException ie) {
            }
        }
        // drawing is cleared after the wait, so canDraw() is false from here on.
        this.drawing = false;
    }

    /**
     * Width and height are zeroed so that updateContext waits for a new setSize before building
     * the surface.
     */
    public final synchronized void startRendering() {
        this.surfaceCreated = true;
		this.drawing = false;
        this.width = 0;
        this.height = 0;
    }
}
