// Stand-in for the device's GL context (android's com.google.android.gles_jni.EGLContextImpl)
// and, in getGL(), for the GPU itself: a GL10/GL11 proxy that draws nothing, hands out texture
// and buffer names from 1 up and answers every other call with 0, false or null. Test class
// path only.
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Calls that fill output arrays, such as glGetIntegerv, leave them untouched here, unlike a real
 * driver, which writes the queried values into them.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;
    private GL gl;
    private int nextName = 1;

    public EGLContextImpl(long context) {
        this.mEGLContext = context;
    }

    @Override
    public synchronized GL getGL() {
        if (this.gl == null) {
            this.gl = (GL) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class},
                    (proxy, method, args) -> {
                        String name = method.getName();
                        if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
                            int n = (Integer) args[0];
                            if (args[1] instanceof int[]) {
                                for (int i = 0; i < n; i++) {
                                    ((int[]) args[1])[(Integer) args[2] + i] = this.nextName++;
                                }
                            } else {
                                IntBuffer names = (IntBuffer) args[1];
                                for (int i = 0; i < n; i++) {
                                    names.put(names.position() + i, this.nextName++);
                                }
                            }
                            return null;
                        }
                        if (name.equals("equals")) {
                            return proxy == args[0];
                        }
                        if (name.equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        }
                        if (name.equals("toString")) {
                            return "GL stand-in";
                        }
                        // glGetError falls through to here and answers 0, which is GL_NO_ERROR, so
                        // GL errors never show.
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) {
                            return false;
                        }
                        if (type == int.class) {
                            return 0;
                        }
                        return null;
                    });
        }
        return this.gl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == this.mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.mEGLContext);
    }
}
