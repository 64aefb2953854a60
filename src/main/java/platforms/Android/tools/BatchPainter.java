/*
 * Collects textured quads into two direct float buffers and a parallel texture array, then draws
 * them through GlRenderer.gl. draw works out each quad's mirrored and rotated corners and writes
 * six vertices and six texture coordinates at its slot. flush points GL at the buffers and binds
 * each run of same-texture quads before issuing one glDrawArrays for it. Queued quads reach the
 * screen only at flush, so anything drawn directly in GL before then ends up beneath them.
 */
package platforms.Android.tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import platforms.Android.GlRenderer;

/**
 * Queues textured quads and draws them in order on flush(), one draw call per run of quads that
 * share a texture. A full queue is flushed early.
 */
public final class BatchPainter {
    /**
     * 256 quads means 256 * 12 floats in each buffer.
     */
    private static final int CAPACITY = 256;

    private final Texture[] textures = new Texture[CAPACITY];
    // two triangles of three (x, y) vertices per quad, and their (u, v)
    private final FloatBuffer vertices = newBuffer(CAPACITY * 12);
    private final FloatBuffer uvs = newBuffer(CAPACITY * 12);
    private final float[] px = new float[4];
    private final float[] py = new float[4];
    private final float[] tu = new float[4];
    private final float[] tv = new float[4];
    private int count;

    static FloatBuffer newBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Queues the region (u, v, uw, vh in 1/512 of the texture, as GlRenderer's texture matrix
     * takes them) drawn w x h px. Flag 2 mirrors it left to right; then it turns by degrees
     * clockwise, and the turned box's top-left corner lands at (x, y).
     */
    public void draw(Texture texture, int x, int y, int w, int h, short u, short v, short uw, short vh, float degrees, int flags) {
        // Flushing before the slot is reused keeps draw order intact when a frame queues more than
        // CAPACITY quads.
        if (this.count == CAPACITY) {
            this.flush();
        }
        float left = u;
        float right = u + uw;
        // Swapping the u edges mirrors the image while keeping the quad's geometry unchanged.
        if ((flags & 2) != 0) {
            left = right;
            right = u;
        }
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        // Corners run 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. Each is rotated
        // about the quad's own top-left, and the minimum x and y are tracked.
        for (int i = 0; i < 4; i++) {
            float cx = (i == 1 || i == 2) ? w : 0;
            float cy = i >= 2 ? h : 0;
            this.px[i] = cx * cos - cy * sin;
            this.py[i] = cx * sin + cy * cos;
            minX = Math.min(minX, this.px[i]);
            minY = Math.min(minY, this.py[i]);
            this.tu[i] = (i == 1 || i == 2) ? right : left;
            this.tv[i] = i >= 2 ? v + vh : v;
        }
        // The rotated box is shifted by -minX and -minY, so its top-left lands on (x, y). For
        // example, w 10, h 20 at 90 degrees gives corners (0,0), (0,10), (-20,10), (-20,0). minX
        // is -20, so the quad spans x..x+20 and y..y+10.
        int at = this.count * 12;
        for (int k = 0; k < 6; k++) {
            // k 0..5 maps to corners 0,1,2,0,2,3, which makes the two triangles
            // top-left/top-right/bottom-right and top-left/bottom-right/bottom-left.
            int i = k < 3 ? k : (k == 3 ? 0 : k - 2);
            this.vertices.put(at + k * 2, x + this.px[i] - minX);
            this.vertices.put(at + k * 2 + 1, y + this.py[i] - minY);
            this.uvs.put(at + k * 2, this.tu[i]);
            this.uvs.put(at + k * 2 + 1, this.tv[i]);
        }
        this.textures[this.count++] = texture;
    }

    public void flush() {
        if (this.count == 0) {
            return;
        }
        GL10 gl = GlRenderer.gl;
        // Resets the current matrix, so the vertices are used as the pixel positions written in
        // draw.
        gl.glLoadIdentity();
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.uvs);
        int start = 0;
        // i runs up to count inclusive, so the final run is drawn too. A new run starts whenever
        // the texture differs from the run's first one.
        for (int i = 1; i <= this.count; i++) {
            if (i == this.count || this.textures[i] != this.textures[start]) {
                this.textures[start].bind(gl);
                // Each quad is six vertices, so quad start begins at vertex start * 6.
                gl.glDrawArrays(GL10.GL_TRIANGLES, start * 6, (i - start) * 6);
                start = i;
            }
        }
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Clears the used slots so that textures are not held after the frame.
        Arrays.fill(this.textures, 0, this.count, null);
        this.count = 0;
    }
}
