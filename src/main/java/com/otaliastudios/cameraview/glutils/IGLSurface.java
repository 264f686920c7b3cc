/*
 * Supplies a texture id and its texture matrix, which GLDrawer2D.draw(IGLSurface) passes to a draw
 * on unit 0.
 */
package com.otaliastudios.cameraview.glutils;

/**
 * A texture that a drawer can draw: its id and the matrix that maps its coordinates.
 */
public interface IGLSurface {
    int getTexId();

    float[] getTexMatrix();
}
