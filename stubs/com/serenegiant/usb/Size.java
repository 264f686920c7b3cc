/*
 * Stand-in for the UVC camera library's Size (saki4510t UVCCamera; the library and its native
 * driver can't be had here): one frame size a UVC camera streams.
 */
package com.serenegiant.usb;

public class Size {
    public int type;
    public int frame_type;
    public int index;
    public int width;
    public int height;

    public Size(int type, int frameType, int index, int width, int height) {
        this.type = type;
        this.frame_type = frameType;
        this.index = index;
        this.width = width;
        this.height = height;
    }
}
