// Stand-in for the device's EGL display handle (android's com.google.android.gles_jni.EGLDisplayImpl,
// which wraps a native pointer). Test class path only.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Wraps a handle with no native display behind it.
 */
public class EGLDisplayImpl extends EGLDisplay {
    long mEGLDisplay;

    public EGLDisplayImpl(long display) {
        this.mEGLDisplay = display;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLDisplayImpl && ((EGLDisplayImpl) o).mEGLDisplay == this.mEGLDisplay;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.mEGLDisplay);
    }
}
