/*
 * Encodes the control messages sent to the camera and decodes any message from a byte range.
 * decode returns a view into the caller's array rather than a copy of the payload.
 */
package com.solsara.aoa;

/**
 * One message on the accessory stream. Every message starts with a 4-byte header: the channel id
 * (2 bytes, big-endian) and the payload length (2 bytes, big-endian), then the payload. Channel 0
 * carries control messages whose first payload byte is their type: to the camera new channel,
 * delete channel and session start; from the camera linkup (5) and linkdown (6). Any other channel
 * carries data for that channel (type 100).
 */
public class CamMessage {

    public static final int HEADER_SIZE = 4;
    public static final int CONTROL_CHANNEL = 0;

    public static final int TYPE_NEW_CHANNEL = 1;
    public static final int TYPE_DELETE_CHANNEL = 2;
    public static final int TYPE_SESSION_START = 3;
    public static final int TYPE_LINKUP = 5;
    public static final int TYPE_LINKDOWN = 6;
    public static final int TYPE_DATA = 100;

    public int type;
    public int channel;
    /**
     * This is the decoded buffer itself: the payload is transport_data from transport_offset for
     * payload_size bytes.
     */
    public byte[] transport_data;
    public int transport_offset;
    public int payload_size;

    /**
     * Writes the header for payload_size bytes on channelId at buf[0..3]. packet_size is the size
     * of the buffer the payload was read into, so data_len never passes packet_size - 4.
     */
    public static int icam_message_encode_header(byte[] buf, int packet_size, int channelId, int data_len) {
        // Only the low 16 bits of the id and length are kept. For example, channelId 0x0102 gives
        // bytes 0x01, 0x02, and a length of 70000 wraps to 4464.
        buf[0] = (byte) (channelId >> 8);
        buf[1] = (byte) channelId;
        buf[2] = (byte) (data_len >> 8);
        buf[3] = (byte) data_len;
        return HEADER_SIZE;
    }

    public static int icam_message_encode_new_channel(byte[] buf, int bufLen, int channelId, int port) {
        // The 5-byte payload is the type, the channel id (2 bytes) and the port (2 bytes), so buf
        // needs 9 bytes; port 8080 encodes as 0x1F, 0x90.
        icam_message_encode_header(buf, bufLen, CONTROL_CHANNEL, 5);
        buf[4] = TYPE_NEW_CHANNEL;
        buf[5] = (byte) (channelId >> 8);
        buf[6] = (byte) channelId;
        buf[7] = (byte) (port >> 8);
        buf[8] = (byte) port;
        return HEADER_SIZE + 5;
    }

    public static int icam_message_encode_delete_channel(byte[] buf, int bufLen, int channelId) {
        // The 3-byte payload is the type and the channel id, 7 bytes in all.
        icam_message_encode_header(buf, bufLen, CONTROL_CHANNEL, 3);
        buf[4] = TYPE_DELETE_CHANNEL;
        buf[5] = (byte) (channelId >> 8);
        buf[6] = (byte) channelId;
        return HEADER_SIZE + 3;
    }

    public static int icam_message_encode_session_start(byte[] buf, int bufLen, byte flag) {
        // The 2-byte payload is the type and the caller's flag, 6 bytes in all.
        icam_message_encode_header(buf, bufLen, CONTROL_CHANNEL, 2);
        buf[4] = TYPE_SESSION_START;
        buf[5] = flag;
        return HEADER_SIZE + 2;
    }

    /**
     * Reads the message that starts at buf[offset], or returns null when fewer than its bytes lie
     * between offset and end. A control message's type is its first payload byte and its channel
     * the id that follows; its payload is what comes after them.
     */
    public static CamMessage decode(byte[] buf, int offset, int end) {
        if (end - offset < HEADER_SIZE) {
            return null;
        }
        // Masking with 0xff undoes Java's signed bytes, so 0x80 0x00 reads as 32768 rather than a
        // negative value.
        int channel = ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
        int len = ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
        // A partial message gives null without consuming anything, so the caller can retry from
        // the same offset once more bytes arrive.
        if (end - offset < HEADER_SIZE + len) {
            return null;
        }
        CamMessage message = new CamMessage();
        message.transport_data = buf;
        if (channel == CONTROL_CHANNEL) {
            // An empty control payload gives type -1, and a 1- or 2-byte payload leaves the
            // channel at 0. At most three bytes are skipped, so a 5-byte new-channel payload
            // leaves the 2-byte port.
            message.type = len > 0 ? buf[offset + HEADER_SIZE] & 0xff : -1;
            message.channel = len > 2 ? ((buf[offset + 5] & 0xff) << 8) | (buf[offset + 6] & 0xff) : 0;
            message.transport_offset = offset + HEADER_SIZE + Math.min(len, 3);
            message.payload_size = len - Math.min(len, 3);
        } else {
            message.type = TYPE_DATA;
            message.channel = channel;
            message.transport_offset = offset + HEADER_SIZE;
            message.payload_size = len;
        }
        return message;
    }
}
