// Stand-in for the device's EGL config handle (android's com.google.android.gles_jni.EGLConfigImpl,
// which wraps a native pointer). Test class path only.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Holds a config handle with no native config behind it.
 */
public class EGLConfigImpl extends EGLConfig {
    private long mEGLConfig;

    EGLConfigImpl(long config) {
        this.mEGLConfig = config;
    }

    long get() {
        return this.mEGLConfig;
    }
}
