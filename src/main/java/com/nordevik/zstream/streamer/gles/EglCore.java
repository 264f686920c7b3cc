/*
 * Builds an EGL display, an RGBA8888 config and a GLES context in the constructor. It tries GLES 3
 * first when asked, falls back to GLES 2, and throws if neither can be made. The config found
 * there is shared by every window or pbuffer surface it creates. release tears down the context
 * and display, and surfaces must be released through releaseSurface before that.
 */
package com.nordevik.zstream.streamer.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * An EGL display, config and context, optionally sharing objects with another context. Surfaces
 * made from it are made current on the calling thread.
 */
public class EglCore {
    private static final String TAG = "EglCore";

    /**
     * The surfaces may feed a video encoder.
     */
    public static final int FLAG_RECORDABLE = 0x01;
    /**
     * Ask for a GLES 3 context, falling back to GLES 2.
     */
    public static final int FLAG_TRY_GLES3 = 0x02;

    /**
     * Config attribute key added to the attribute list only when FLAG_RECORDABLE is set.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    /**
     * Null until makeContext succeeds; every surface is made with it.
     */
    private EGLConfig mEGLConfig;

    /**
     * A null sharedContext shares with nothing.
     */
    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // Major and minor versions land in version[0] and version[1]; on failure the display is
        // reset before throwing.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        boolean recordable = (flags & FLAG_RECORDABLE) != 0;
        // A failed GLES 3 attempt leaves mEGLContext at EGL_NO_CONTEXT, which the next check uses
        // to fall back. On a GLES 2-only device, FLAG_TRY_GLES3 therefore ends with a version 2
        // context.
        if ((flags & FLAG_TRY_GLES3) != 0) {
            makeContext(sharedContext, recordable, 3);
        }
        if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
            makeContext(sharedContext, recordable, 2);
        }
        if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create an EGL context");
        }
    }

    private void makeContext(EGLContext sharedContext, boolean recordable, int version) {
        int renderable = version == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        // When not recordable, the pair starts with EGL_NONE, which ends the list there, so the 1
        // and the final EGL_NONE are ignored.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config. If none is found the fields stay untouched, so the
        // caller can fall back.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] < 1) {
            Log.w(TAG, "no RGBA8888 config for GLES " + version);
            return;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
        EGLContext context = EGL14.eglCreateContext(mEGLDisplay, configs[0], sharedContext, contextAttribs, 0);
        // The context is kept only when eglGetError reports success, so one returned alongside an
        // error is dropped.
        if (context != null && context != EGL14.EGL_NO_CONTEXT && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
            mEGLConfig = configs[0];
            mEGLContext = context;
        }
    }

    /**
     * Drops the context and display. Surfaces made from this core must be released first.
     */
    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Nothing is made current before the context is destroyed. The thread's EGL state is
            // then released and the display terminated.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // Fields are reset even when no display was held, so a second release does nothing.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    /**
     * surface is a Surface or a SurfaceTexture.
     */
    public EGLSurface createWindowSurface(Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        // Uses the config chosen in the constructor, so the surface matches the context's version
        // and recordable flag.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, attribs, 0);
        if (eglSurface == null) {
            throw new RuntimeException("unable to create a window surface");
        }
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attribs, 0);
        if (eglSurface == null) {
            throw new RuntimeException("unable to create a " + width + "x" + height + " pbuffer surface");
        }
        return eglSurface;
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // Binds the same surface for drawing and reading, with this core's context, on the calling
        // thread.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        // Returns EGL's result instead of throwing.
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    /**
     * The time an encoder gives the next frame swapped on this surface.
     */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }
}
