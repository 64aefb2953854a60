// Stand-in for the device's EGL surface handle (android's com.google.android.gles_jni.EGLSurfaceImpl,
// which wraps a native pointer). Test class path only.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLSurface;

/**
 * Wraps a handle with no native surface behind it.
 */
public class EGLSurfaceImpl extends EGLSurface {
    long mEGLSurface;

    public EGLSurfaceImpl() {
    }

    public EGLSurfaceImpl(long surface) {
        this.mEGLSurface = surface;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLSurfaceImpl && ((EGLSurfaceImpl) o).mEGLSurface == this.mEGLSurface;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.mEGLSurface);
    }
}
