/*
 * Keeps a fixed array with a read offset at the next undecoded message and a write offset after
 * the last byte received. handleInput advances both offsets, and alignBuffer compacts the array so
 * that later reads have room.
 */
package com.solsara.aoa;

/**
 * Rebuilds CamMessages from the bytes read off the accessory stream, which may split a message
 * across reads or carry several in one. Bytes are read into getBuffer() at getWriteOffset().
 */
public class CamStreamBuffer {

    private final byte[] mBuffer;
    private int mReadOffset;
    private int mWriteOffset;

    public CamStreamBuffer(int capacity) {
        mBuffer = new byte[capacity];
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getWriteOffset() {
        return mWriteOffset;
    }

    /**
     * Takes bytesJustRead more bytes and returns the next complete message, or null. A message
     * points into the buffer, so it is valid until alignBuffer runs.
     */
    public CamMessage handleInput(int bytesJustRead) {
        // Each call returns at most one message; to drain several already buffered, call
        // handleInput(0) until it returns null.
        mWriteOffset += bytesJustRead;
        CamMessage message = CamMessage.decode(mBuffer, mReadOffset, mWriteOffset);
        if (message != null) {
            mReadOffset = message.transport_offset + message.payload_size;
        }
        return message;
    }

    /** Moves the bytes not yet taken to the front of the buffer. */
    public void alignBuffer() {
        // Room left is the capacity minus getWriteOffset. A message longer than capacity - 4 never
        // completes.
        System.arraycopy(mBuffer, mReadOffset, mBuffer, 0, mWriteOffset - mReadOffset);
        mWriteOffset -= mReadOffset;
        mReadOffset = 0;
    }
}
