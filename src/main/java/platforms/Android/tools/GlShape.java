/*
 * Stores a shape as a fixed array of 2D points plus a GL primitive mode: line loop for outlines
 * and triangle fan for fills, with both built from the same point lists. To use it, call prepare
 * once to copy the points into a direct buffer, then setColor and bind, then draw as often as
 * needed, and finally the static unbind. unbind is required because bind turns texturing off for
 * everything drawn after it.
 */
package platforms.Android.tools;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import platforms.Android.GlRenderer;

/**
 * An untextured outline or filled shape in GlRenderer's pixel coordinates (y down). The boxes are
 * built at the size given (GlRenderer makes unit boxes and scales them); round rects take their
 * corner radii. prepare() fills the vertex buffer, which lives in client memory, so a shape
 * outlives a lost GL context.
 */
public final class GlShape {
    /**
     * Six steps give seven points per corner and 28 points for a round rect.
     */
    private static final int CORNER_STEPS = 6;

    private final float[] points;
    private final int mode;
    private FloatBuffer buffer;
    private float red;
    private float green;
    private float blue;
    private float alpha;

    private GlShape(float[] points, int mode) {
        this.points = points;
        this.mode = mode;
    }

    /**
     * glow is GlRenderer.drawGlow's shape, a filled box; otherwise drawRect's outline.
     */
    public static GlShape createRect(boolean glow) {
        // A unit box at 0,0 with size 1x1.
        return glow ? createFillBox(0F, 0F, 1F, 1F) : createOutlineBox(0F, 0F, 1F, 1F);
    }

    public static GlShape createFillBox(float x, float y, float w, float h) {
        return new GlShape(box(x, y, w, h), GL10.GL_TRIANGLE_FAN);
    }

    public static GlShape createOutlineBox(float x, float y, float w, float h) {
        return new GlShape(box(x, y, w, h), GL10.GL_LINE_LOOP);
    }

    public static GlShape createRoundRect(float x, float y, float w, float h, int rx, int ry) {
        return new GlShape(roundBox(x, y, w, h, rx, ry), GL10.GL_LINE_LOOP);
    }

    public static GlShape createFilledRoundRect(float x, float y, float w, float h, int rx, int ry) {
        return new GlShape(roundBox(x, y, w, h, rx, ry), GL10.GL_TRIANGLE_FAN);
    }

    private static float[] box(float x, float y, float w, float h) {
        // Points run top-left, top-right, bottom-right, bottom-left. This one order works both as
        // a line loop and as a fan.
        return new float[] {x, y, x + w, y, x + w, y + h, x, y + h};
    }

    /**
     * The corners run clockwise on screen from the top-left one, each a quarter ellipse.
     */
    private static float[] roundBox(float x, float y, float w, float h, int rx, int ry) {
        // Each corner's ellipse centre is inset by the radii from that corner of the box.
        float[] centres = {x + rx, y + ry, x + w - rx, y + ry, x + w - rx, y + h - ry, x + rx, y + h - ry};
        // 4 corners * 7 points * 2 floats = 56 floats.
        float[] p = new float[4 * (CORNER_STEPS + 1) * 2];
        int n = 0;
        for (int corner = 0; corner < 4; corner++) {
            for (int step = 0; step <= CORNER_STEPS; step++) {
                // Corner c sweeps from (2 + c) * 90 degrees to (3 + c) * 90 degrees. Corner 0 goes
                // from 180 to 270 degrees: cos -1 gives the left edge, and sin -1 with y down
                // gives the top edge. Each arc ends where the next one's straight edge begins.
                double angle = Math.PI * (2 + corner + (double) step / CORNER_STEPS) / 2;
                p[n++] = centres[corner * 2] + (float) (rx * Math.cos(angle));
                p[n++] = centres[corner * 2 + 1] + (float) (ry * Math.sin(angle));
            }
        }
        return p;
    }

    public void prepare() {
        // position(0) after the relative put lets GL read from the first float.
        this.buffer = BatchPainter.newBuffer(this.points.length);
        this.buffer.put(this.points).position(0);
    }

    public void release() {
        // prepare must run again before the next bind.
        this.buffer = null;
    }

    /**
     * ARGB, multiplied into premultiplied alpha for GlRenderer's ONE / ONE_MINUS_SRC_ALPHA
     * blending. Alpha 0 counts as opaque: GlRenderer.setRgb leaves the alpha byte 0.
     */
    public void setColor(int color) {
        // The unsigned shift reads the alpha byte. For example, 0x80FF0000 gives alpha 128/255,
        // about 0.5, and red also about 0.5 after premultiplying.
        int a = color >>> 24;
        if (a == 0) {
            a = 255;
        }
        this.alpha = a / 255F;
        // The shift sign-extends, but the mask keeps only one colour byte.
        this.red = ((color >> 16) & 255) * this.alpha / 255F;
        this.green = ((color >> 8) & 255) * this.alpha / 255F;
        this.blue = (color & 255) * this.alpha / 255F;
    }

    public void bind() {
        GL10 gl = GlRenderer.gl;
        // Texturing is switched off so that the flat colour is used; unbind restores it.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(this.red, this.green, this.blue, this.alpha);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.buffer);
    }

    public void draw() {
        // 4 vertices for a box and 28 for a round rect.
        GlRenderer.gl.glDrawArrays(this.mode, 0, this.points.length / 2);
    }

    /**
     * Back to the textured drawing state the rest of GlRenderer expects: texturing on, white.
     */
    public static void unbind() {
        GL10 gl = GlRenderer.gl;
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1F, 1F, 1F, 1F);
    }
}
