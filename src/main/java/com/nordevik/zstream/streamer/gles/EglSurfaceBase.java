/*
 * Holds at most one EGLSurface made through an EglCore and forwards make-current, swap and
 * presentation-time calls to it. releaseEglSurface resets the field, so a new window or pbuffer
 * surface can be created afterwards.
 */
package com.nordevik.zstream.streamer.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One EGL surface of an EglCore: a window or an offscreen pbuffer.
 */
public class EglSurfaceBase {
    protected EglCore mEglCore;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(EglCore eglCore) {
        mEglCore = eglCore;
    }

    /**
     * surface is a Surface or a SurfaceTexture. Only one surface at a time.
     */
    public void createWindowSurface(Object surface) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = mEglCore.createWindowSurface(surface);
    }

    public void createOffscreenSurface(int width, int height) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        mEGLSurface = mEglCore.createOffscreenSurface(width, height);
    }

    /**
     * Resets to EGL_NO_SURFACE after releasing, which allows a create call again.
     */
    public void releaseEglSurface() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }
}
