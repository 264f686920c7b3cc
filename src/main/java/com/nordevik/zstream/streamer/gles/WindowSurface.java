package com.nordevik.zstream.streamer.gles;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Recordable EGL window surface.
 * <p>
 * It's good practice to explicitly release() the surface, preferably from a "finally" block.
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when release() is
     * called.  This is convenient, but can interfere with framework classes that expect to
     * manage the Surface themselves (e.g. if you release a SurfaceView's Surface, the
     * surfaceDestroyed() callback won't fire).
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    /**
     * Associates an EGL surface with SurfaceTexture
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        // mSurface stays null here, so release() frees only the EGL surface and never touches the
        // SurfaceTexture.
        createWindowSurface(surfaceTexture);
    }

    /**
     * Create a window surface after EGL release()
     */
    public void recreate(EglCore egl) {
        // Only the first constructor keeps the Surface; the SurfaceTexture and offscreen
        // constructors leave mSurface null, so those surfaces cannot be recreated.
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        // Rebinds to the new core, then builds a fresh EGL surface on the same native Surface.
        mEglCore = egl;
        createWindowSurface(mSurface);
    }

    /**
     * Create an offscreen surface with given size
     */
    public WindowSurface(EglCore egl, int width, int height) {
        super(egl);
        createOffscreenSurface(width, height);
    }

    /**
     * Releases the EGL surface and (maybe) Surface.
     */
    public void release() {
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            // Clearing the field makes a second release() skip Surface.release(), and makes a
            // later recreate() throw.
            mSurface = null;
        }
    }
}
