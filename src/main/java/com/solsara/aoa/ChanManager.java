/*
 * Multiplexes local TCP connections over one USB accessory stream, tagging every message with a
 * channel id. Each connection reported through newLocalConnectionAccpeted becomes a
 * ConnectionChannel with a fresh id, and a new-channel message carrying that id and a mapped port
 * is written to USB. Messages decoded from USB are routed by id: data goes to the matching local
 * socket, linkup starts that channel's reader, and linkdown closes it. Bytes read from a local
 * socket get a header and go back to USB. A connection from the 9999 port is kept alone in
 * sspChannel, and all others live in mChannelMap.
 */
package com.solsara.aoa;

import android.util.Log;

import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChanManager implements AoaLocalSocket.LocalSocketCallback, UsbAccessoryStream.UsbCamMessageCallback, ConnectionChannel.OnSocketDataReadCallback {

    private static final String TAG = "ChanManager";

    /**
     * Set lazily by getInstance on first use and never reset.
     */
    static ChanManager mInstance = null;

    /**
     * Holds the channels from the non-9999 ports, keyed by id. It is touched from the USB reading
     * thread in OnCamMessageGot and from channel reader threads through OnScoketClose, so a
     * concurrent map is used.
     */
    Map<Integer, ConnectionChannel> mChannelMap = new ConcurrentHashMap<>();

    AoaLocalSocket mControlServerSocket;
    AoaLocalSocket mStreamServerSocket;
    AoaLocalSocket mNotifyServerSocket;

    UsbAccessoryStream mUsbStream;


    /**
     * Holds the single channel from port 9999, kept outside the map. A new connection on that port
     * replaces it, and a linkdown or socket close for its id clears it.
     */
    ConnectionChannel sspChannel;

    /**
     * Supplies the next channel id, starting at 2 and rising by one for each accepted connection
     * on any port. The stream channel and the mapped channels draw from this one counter, so no id
     * is reused and an id matches at most one channel.
     */
    private int channel_id_count = 2;
    Lock mlock = new ReentrantLock();

    private ChanManager() {
        Log.d(TAG, "ChanManager created");
    }

    /**
     * The channel ports announced to the peer are derived in newLocalConnectionAccpeted: 8080
     * becomes 80, 8081 becomes 81, and 9999 stays 9999.
     */
    public void startLocalListening() {
        Log.d(TAG, "start local listening");
        mControlServerSocket = new AoaLocalSocket(8080, this);
        mStreamServerSocket = new AoaLocalSocket(9999, this);
        mNotifyServerSocket = new AoaLocalSocket(8081, this);
    }

    /**
     * Becomes true once setmUsbStream has received a non-null stream. Every USB write in this
     * class is skipped while it is false.
     */
    public boolean ifUsbConnectionPresent() {
        return mUsbStream != null;
    }

    public void stopLocalListening() {
        Log.d(TAG, "stop local listening");
        if (mControlServerSocket != null) {
            mControlServerSocket.stopListen();
        }

        if (mStreamServerSocket != null) {
            mStreamServerSocket.stopListen();
        }
        if (mNotifyServerSocket != null) {
            mNotifyServerSocket.stopListen();
        }
        mControlServerSocket = null;
        mStreamServerSocket = null;
        mNotifyServerSocket = null;
    }

    /**
     * Passing null detaches the stream, so later announcements and data are dropped. A non-null
     * stream gets this manager as its message callback.
     */
    public void setmUsbStream(UsbAccessoryStream usbStream) {
        this.mUsbStream = usbStream;
        if (this.mUsbStream != null) {
            this.mUsbStream.setUsbCamMessageCallback(this);
        }
    }

    public static ChanManager getInstance() {
        if (mInstance == null) {
            mInstance = new ChanManager();
        }
        return mInstance;
    }

    /**
     * Encodes the new-channel message into a 16-byte buffer, and len is the encoded size. Without
     * a USB stream the peer never learns of the channel, so it never sends the linkup that starts
     * reading.
     */
    private void addNewChannel(ConnectionChannel channel) {
        byte[] buffer = new byte[16];
        int len = CamMessage.icam_message_encode_new_channel(buffer, 16, channel.getChannnelId(), channel.getPort());
        Log.d(TAG, "send new channel to usb channel: " + channel.getChannnelId() + " port : " + channel.getPort());
        if (mUsbStream != null) {
            // write data to usb
            mUsbStream.writeToUsb(buffer, 0, len);
        }
    }

    @Override
    public void newLocalConnectionAccpeted(Socket socket, int port) {
        // the stream port keeps its number, other ports are mapped to port - 8000
        int channel_port;
        // For example, port 8081 gives channel_port 81, while port 9999 keeps 9999.
        if(port == 9999){
            channel_port = port;
        }else{
            channel_port = port - 8000;
        }
        ConnectionChannel channel = new ConnectionChannel(socket, channel_port);
        if (port == 9999) {
            // The old stream channel is taken out of sspChannel before it is stopped and closed,
            // so routing on the USB thread stops reaching it. A delete message then tells the peer
            // that its id is gone.
            ConnectionChannel old = sspChannel;
            sspChannel = null;
            if(old!=null){
                old.stopChannel();
                old.finalize();
                removeRemotePeerChannel(old.channnelId);
            }
            // The id is read and incremented under the lock so that two accepts cannot receive the
            // same id. This channel is not put in the map.
            mlock.lock();
            channel.setChannnelId(channel_id_count);
            channel_id_count += 1;
            mlock.unlock();
            sspChannel = channel;
        } else {
            mlock.lock();
            // The map entry, the id and the counter change together under the lock.
            mChannelMap.put(channel_id_count, channel);
            channel.setChannnelId(channel_id_count);
            channel_id_count += 1;
            mlock.unlock();
        }
        // The callback is set before the announcement, and reading only begins on the peer's
        // linkup. So every chunk the channel reads reaches OnSocketDataRead.
        channel.setSocketDataReadCallback(this);
        addNewChannel(channel);
    }

    /**
     * Formats length bytes from offset as hex. For example, {0x0A, 0xFF} gives "[ 0x0A 0xFF ]". It
     * needs offset + length to be no more than buffer.length.
     */
    public static String printHex(byte[] buffer, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        builder.append("[ ");
        for (int i = offset; i < offset + length; i++) {
            builder.append(String.format("0x%02X ", buffer[i]));
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void OnCamMessageGot(CamMessage message) {

        if (message == null)
            return;

        switch (message.type) {
            case CamMessage.TYPE_DATA:
                // send

                ConnectionChannel channel;
                channel = mChannelMap.get(message.channel);
                // The map is checked first, and the stream channel is used instead when its id
                // matches. Ids are unique, so only one of the two can match.
                ConnectionChannel ssp = sspChannel;
                if(ssp!=null){
                    if(message.channel == ssp.channnelId){
                        channel = ssp;
                    }
                }
                if (channel != null) {
                    // The write to the local socket happens synchronously on the USB thread. If it
                    // fails, the channel reports the close and shuts itself down.
                    channel.sendDataToLocalSocket(message.transport_data, message.transport_offset, message.payload_size);
                } else {
                    Log.e(TAG, "channel not present " + message.channel);
                }
                break;
            case CamMessage.TYPE_LINKUP:
                // new channel
                channel = mChannelMap.get(message.channel);
                Log.d(TAG, "linkup message with id: " + message.channel);
                if (channel != null) {
                    // do start, so peer can send data to channel
                    channel.startChannel();
                } else {
                    ConnectionChannel sspUp = sspChannel;
                    if(sspUp!=null){
                        if(sspUp.channnelId == message.channel){
                            sspUp.startChannel();
                        }else{
                            Log.e(TAG, "linkup message with no channel, id: " + message.channel);
                        }
                    }else{
                        Log.e(TAG, "linkup message with no channel, id: " + message.channel);
                    }
                }

                break;
            case CamMessage.TYPE_LINKDOWN:
                // remove channel
                channel = mChannelMap.get(message.channel);
                Log.d(TAG, "linkdown message with id: " + message.channel);

                if (channel != null) {
                    // remove channel from channelmap
                    Log.d(TAG,"channel map remove " + message.channel);
                    // The removal was started by the peer, so no delete message is sent back. The
                    // channel is only dropped and closed.
                    mChannelMap.remove(message.channel);
                    channel.finalize();
                } else {
                    ConnectionChannel sspDown = sspChannel;
                    if(sspDown!=null){
                        if(sspDown.channnelId == message.channel){
                            sspChannel = null;
                            sspDown.finalize();
                        }else{
                            Log.e(TAG, "linkdown message with no channel, id: " + message.channel);
                        }
                    }else{
                        Log.e(TAG, "linkdown message with no channel, id: " + message.channel);
                    }
                }
                break;
            default:
                Log.d(TAG, "get message not handled, type " + message.type + " channel " + message.channel);
        }

    }

    /**
     * Called by a channel when its socket ends or a write fails. It sends a delete to the peer and
     * forgets the channel, but it does not close the channel. socketStreamReading can call it
     * twice for one channel, and the second call finds nothing and only logs.
     */
    public void OnScoketClose(int channelId) {

        if (mChannelMap.containsKey(channelId)) {
            removeRemotePeerChannel(channelId);
            Log.d(TAG,"channel map remove " + channelId);
            mChannelMap.remove(channelId);
        } else {
            ConnectionChannel ssp = sspChannel;
            if (ssp != null && channelId == ssp.channnelId) {
                removeRemotePeerChannel(channelId);
                Log.d(TAG,"ssp channel remove " + channelId);
                sspChannel = null;
            } else {
                Log.d(TAG, "socket close of no already removed channel "  + channelId);
            }
        }
    }

    /**
     * The channel's buffer carries its payload after the header space, so the header is written in
     * front of the payload in place. For example, a 100-byte read sends HEADER_SIZE + 100 bytes.
     * writeToUsb copies the buffer, so the reader can refill it right away.
     */
    public void OnSocketDataRead(byte[] buffer, int data_len, int offset, int packet_size, int channelId) {
        // send to usb     offset is 4( payload header size)
        CamMessage.icam_message_encode_header(buffer, packet_size, channelId, data_len);
        if (mUsbStream != null) {
            mUsbStream.writeToUsb(buffer, 0, CamMessage.HEADER_SIZE + data_len);
        }

    }

    /**
     * Encodes a delete-channel message for the given id into 16 bytes. Nothing is sent if no USB
     * stream is attached.
     */
    public void removeRemotePeerChannel(int id_count) {
        byte[] buffer = new byte[16];
        int len = CamMessage.icam_message_encode_delete_channel(buffer, 16, id_count);
        Log.d(TAG, "send remove channel to usb channel: " + id_count + " port : ");
        if (mUsbStream != null) {
            // write data to usb
            mUsbStream.writeToUsb(buffer, 0, len);
        }
    }

    /**
     * Closes each mapped channel and sends a delete for its id, then empties the map. The stream
     * channel is cleared the same way, and it is detached before closing.
     */
    public void clearAllChannels() {
        // send stop channel to peer for each channel
        // close local socket for each channel
        for (Map.Entry<Integer, ConnectionChannel> entry : mChannelMap.entrySet()) {
            entry.getValue().finalize();
            removeRemotePeerChannel(entry.getValue().channnelId);
        }
        mChannelMap.clear();
        ConnectionChannel ssp = sspChannel;
        sspChannel = null;
        if (ssp != null) {
            ssp.finalize();
            removeRemotePeerChannel(ssp.channnelId);
        }
        Log.d(TAG, "remove channels all in channel map");
    }

    /**
     * Old channels are cleared, with their deletes sent, before the session-start flag 1 goes out.
     * So the peer gets the removals before the new session begins.
     */
    public void startSession() {
        clearAllChannels();

        byte[] buffer = new byte[16];
        int len = CamMessage.icam_message_encode_session_start(buffer, 16, (byte) 1);

        if (mUsbStream != null) {
            // write data to usb
            mUsbStream.writeToUsb(buffer, 0, len);
        }

    }

    /**
     * Sends session flag 0 first, then clears the channels. So the delete messages follow the stop
     * message on the USB stream.
     */
    public void stopSession() {
        byte[] buffer = new byte[16];
        int len = CamMessage.icam_message_encode_session_start(buffer, 16, (byte) 0);

        if (mUsbStream != null) {
            // write data to usb
            mUsbStream.writeToUsb(buffer, 0, len);
        }
        clearAllChannels();
    }


}
