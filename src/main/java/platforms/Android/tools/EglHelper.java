/*
 * Holds the EGL objects between calls, so one context survives several window surfaces. start must
 * run before createSurface, and swapBuffers needs a surface to exist. Only finish destroys the
 * context, and it terminates the display last.
 */
package platforms.Android.tools;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL display, config, context and window surface of GlRenderer. start makes the context,
 * createSurface puts a window surface on the view's holder and makes both current on the calling
 * thread, finish tears everything down.
 */
public final class EglHelper {
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;

    public void start(int[] configAttribs) {
        this.egl = (EGL10) EGLContext.getEGL();
        this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        this.egl.eglInitialize(this.display, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        // Takes only the first matching config into configs[0].
        this.egl.eglChooseConfig(this.display, configAttribs, configs, 1, new int[1]);
        this.config = configs[0];
        // EGL_NO_CONTEXT means no sharing with another context, and null means no extra
        // attributes.
        this.context = this.egl.eglCreateContext(this.display, this.config, EGL10.EGL_NO_CONTEXT, null);
        this.surface = null;
    }

    /**
     * Replaces the window surface (after a size change the old one is destroyed first) and
     * returns the context's GL, which is both a GL10 and a GL11.
     */
    public GL createSurface(SurfaceHolder holder) {
        // Destroying first ensures at most one window surface exists for this context.
        this.destroySurface();
        this.surface = this.egl.eglCreateWindowSurface(this.display, this.config, holder, null);
        // The context becomes current only on the calling thread, so GL calls must come from that
        // thread.
        this.egl.eglMakeCurrent(this.display, this.surface, this.surface, this.context);
        return this.context.getGL();
    }

    public void swapBuffers() {
        this.egl.eglSwapBuffers(this.display, this.surface);
    }

    public void finish() {
        this.destroySurface();
        this.egl.eglDestroyContext(this.display, this.context);
        this.egl.eglTerminate(this.display);
        // egl is kept, so start can initialise again later.
        this.context = null;
        this.display = null;
    }

    private void destroySurface() {
        if (this.surface != null) {
            // The surface is unbound before it is destroyed, so it is never destroyed while
            // current.
            this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.egl.eglDestroySurface(this.display, this.surface);
            this.surface = null;
        }
    }
}
