// Stand-in for CameraView's size (com.otaliastudios.cameraview.size.Size): a width and height,
// written "WxH".
package com.otaliastudios.cameraview.size;

/**
 * Unlike CameraView's Size, it is not Comparable, so sizes have no area ordering.
 */
public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** The same size turned a quarter: width and height swapped. */
    public Size flip() {
        return new Size(mHeight, mWidth);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).mWidth == mWidth && ((Size) o).mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mWidth * 31 + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
