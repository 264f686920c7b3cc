// Stand-in for CameraView's preview control (com.otaliastudios.cameraview.controls.Preview): the
// fork draws its preview with GL.
package com.otaliastudios.cameraview.controls;

/**
 * Only GL_SURFACE here; CameraView's Preview also has SURFACE and TEXTURE.
 */
public enum Preview {
    GL_SURFACE
}
