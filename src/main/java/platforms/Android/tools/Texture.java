/*
 * Tracks one GL texture name per image, where 0 means the image is not on the GPU. bind either
 * rebinds that name, or generates a name, sets nearest filtering with edge clamping and uploads
 * the pixels. release and reload delete the name, so the next bind uploads again. Asset textures
 * read only their size up front and decode the PNG on each upload, recycling the decoded bitmap
 * afterwards. Bitmap textures upload their own bitmap and keep it.
 */
package platforms.Android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import platforms.Android.GlRenderer;
import platforms.Android.SolonGame;

/**
 * An image as a GL texture: a PNG asset, decoded again for each upload, or a bitmap kept here. It
 * is uploaded on the first bind on the GL thread, and again on the first bind after reload() or
 * release().
 */
public class Texture {
    private final String assetPath;
    private final Bitmap bitmap;
    private final int width;
    private final int height;
    /**
     * 0 means no GL texture exists yet.
     */
    private int name;

    /**
     * Only the size is read here. A missing asset throws a RuntimeException.
     */
    public Texture(String assetPath) {
        this.assetPath = assetPath;
        this.bitmap = null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding fills only outWidth and outHeight and allocates no
        // pixels.
        bounds.inJustDecodeBounds = true;
        try {
            InputStream in = SolonGame.openAsset(assetPath);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
        } catch (IOException e) {
            // The checked exception is wrapped, so a missing asset fails at construction.
            throw new RuntimeException(e);
        }
        this.width = bounds.outWidth;
        this.height = bounds.outHeight;
    }

    public Texture(Bitmap bitmap) {
        this.assetPath = null;
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * A fresh copy of the pixels, which the caller recycles.
     */
    public Bitmap loadBitmap() throws IOException {
        if (this.bitmap != null) {
            // The copy is immutable and separate, so the caller can recycle it without touching
            // the kept bitmap.
            return this.bitmap.copy(this.bitmap.getConfig(), false);
        }
        InputStream in = SolonGame.openAsset(this.assetPath);
        Bitmap decoded = BitmapFactory.decodeStream(in);
        in.close();
        return decoded;
    }

    /**
     * Called after a new surface or context, before anything is drawn: the old name is deleted
     * (on a new context it names nothing yet) and the next bind uploads again.
     */
    public void reload() {
        this.release();
    }

    public void release() {
        if (this.name != 0) {
            // Runs through GlRenderer.gl, so it belongs on the GL thread.
            GlRenderer.gl.glDeleteTextures(1, new int[] {this.name}, 0);
            this.name = 0;
        }
    }

    void bind(GL10 gl) {
        if (this.name != 0) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.name);
            return;
        }
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        this.name = names[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.name);
        // Only level 0 is uploaded. A non-mipmap min filter such as GL_NEAREST is what lets the
        // texture be used without mipmaps. Clamping keeps samples at a region's border from
        // wrapping in the opposite edge.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        Bitmap pixels = this.bitmap;
        if (pixels == null) {
            try {
                pixels = this.loadBitmap();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, pixels, 0);
        // Only the decoded copy is recycled; the kept bitmap stays for later re-uploads.
        if (pixels != this.bitmap) {
            pixels.recycle();
        }
    }
}
