/*
 * Copies float arrays into direct, native-order buffers that GL calls can read, as FullFrameRect
 * and GLDrawer2D do for their quads.
 */
package com.otaliastudios.cameraview.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Buffers in the layout GL reads: direct and in native byte order.
 */
public class BufferHelper {
    private BufferHelper() {
    }

    /**
     * A direct buffer holding the floats, positioned at 0. A null array gives an empty buffer.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        int count = coords != null ? coords.length : 0;
        // Four bytes a float, so 8 floats allocate 32 bytes; the FloatBuffer view keeps the native
        // order set on the byte buffer.
        FloatBuffer buffer = ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        if (count > 0) {
            buffer.put(coords);
        }
        // put moved the position to the end, so it is rewound for the reader.
        buffer.position(0);
        return buffer;
    }
}
