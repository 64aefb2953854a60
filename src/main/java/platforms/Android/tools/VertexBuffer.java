/*
 * Holds quads whose positions and texture coordinates are written straight into direct buffers at
 * each quad's slot. addQuad fills the position half and returns the index that setUv then fills.
 * draw sends every quad added since the last clear in one glDrawArrays call, using texture
 * coordinates enabled by begin.
 */
package platforms.Android.tools;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import platforms.Android.GlRenderer;

/**
 * Textured quads in client memory, drawn with the texture bound just before (TileImage.draw), so
 * they outlive a lost GL context. Draw them between the static begin() and end().
 */
public final class VertexBuffer {
    private FloatBuffer vertices;
    private FloatBuffer uvs;
    private int count;

    /**
     * Room for capacity quads. TileLayer passes kind 0 only, and every buffer here is of that
     * kind: textured quads.
     */
    public VertexBuffer(int capacity, byte kind) {
        // Each quad is two triangles of three x,y pairs, so 12 floats. Capacity is not checked
        // later, so an absolute put past the limit throws.
        this.vertices = BatchPainter.newBuffer(capacity * 12);
        this.uvs = BatchPainter.newBuffer(capacity * 12);
    }

    /**
     * Adds an x, y, w, h box in px and returns its quad index for setUv.
     */
    public int addQuad(int x, int y, int w, int h) {
        put(this.vertices, this.count, x, y, x + w, y + h);
        // The post-increment returns the slot just written.
        return this.count++;
    }

    /**
     * u, v, uw, vh in 1/512 of the texture, as GlRenderer's texture matrix takes them.
     */
    public void setUv(int quad, short u, short v, short uw, short vh) {
        put(this.uvs, quad, u, v, u + uw, v + vh);
    }

    private static void put(FloatBuffer b, int quad, float left, float top, float right, float bottom) {
        // Triangles top-left/top-right/bottom-right and top-left/bottom-right/bottom-left, the
        // same split as BatchPainter.
        float[] corners = {left, top, right, top, right, bottom, left, top, right, bottom, left, bottom};
        for (int i = 0; i < 12; i++) {
            // Absolute puts leave the buffer position at 0, where GL reads from. Quad 2, for
            // example, fills floats 24 to 35.
            b.put(quad * 12 + i, corners[i]);
        }
    }

    public void draw() {
        GL10 gl = GlRenderer.gl;
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.uvs);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.count * 6);
    }

    public void clear() {
        // The buffers are kept, and new quads overwrite old slots from index 0.
        this.count = 0;
    }

    public void release() {
        // Once released, addQuad or draw would meet null buffers.
        this.vertices = null;
        this.uvs = null;
        this.count = 0;
    }

    public static void begin() {
        GlRenderer.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    public static void end() {
        GlRenderer.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
}
