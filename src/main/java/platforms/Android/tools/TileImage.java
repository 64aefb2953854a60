/*
 * Exposes the package-private Texture.bind through a no-argument bind that uses GlRenderer.gl, for
 * callers that have no GL10 at hand.
 */
package platforms.Android.tools;

import platforms.Android.GlRenderer;

/**
 * A tile layer's image.
 */
public final class TileImage extends Texture {
    public TileImage(String assetPath) {
        super(assetPath);
    }

    /**
     * Binds the image for the VertexBuffer drawn next.
     */
    public void bind() {
        this.bind(GlRenderer.gl);
    }
}
