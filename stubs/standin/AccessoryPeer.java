/*
 * Stand-in for the camera's end of the USB accessory cable, a device. It reads the messages that
 * com.solsara.aoa writes to the accessory stream, opens a TCP connection to the camera for each new
 * channel (the channel's port through the given port map, e.g. 80 to the camera stand-in's 8080),
 * answers linkup, carries data both ways and sends linkdown when the camera closes a connection.
 * Message format: a 4-byte header (channel id and payload length, big-endian shorts), then the
 * payload; channel 0 carries control messages whose first byte is the type (1 new channel, 2 delete
 * channel, 3 session start, 5 linkup, 6 linkdown), followed by the channel id.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccessoryPeer {
    private final DataInputStream mIn;
    private final OutputStream mOut;
    private final String mCameraHost;
    private final Map<Integer, Integer> mPorts;
    private final Map<Integer, Socket> mChannels = new ConcurrentHashMap<>();
    private volatile int mSession = -1;

    /** in and out are the camera's side of the accessory stream. */
    public AccessoryPeer(InputStream in, OutputStream out, String cameraHost, Map<Integer, Integer> ports) {
        mIn = new DataInputStream(in);
        mOut = out;
        mCameraHost = cameraHost;
        mPorts = ports;
        Thread t = new Thread(this::read, "accessory-peer");
        t.setDaemon(true);
        t.start();
    }

    /** The last session flag the app sent: 1 started, 0 stopped, -1 none yet. */
    public int getSession() {
        return mSession;
    }

    public int openChannels() {
        return mChannels.size();
    }

    private void read() {
        try {
            while (true) {
                int channel = mIn.readUnsignedShort();
                byte[] payload = new byte[mIn.readUnsignedShort()];
                mIn.readFully(payload);
                if (channel != 0) {
                    Socket s = mChannels.get(channel);
                    if (s != null) {
                        s.getOutputStream().write(payload);
                    }
                    continue;
                }
                int type = payload[0];
                if (type == 3) {
                    mSession = payload[1];
                    continue;
                }
                int id = ((payload[1] & 0xff) << 8) | (payload[2] & 0xff);
                if (type == 1) {
                    int port = ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);
                    open(id, mPorts.getOrDefault(port, port));
                } else if (type == 2) {
                    Socket s = mChannels.remove(id);
                    if (s != null) s.close();
                }
            }
        } catch (IOException e) {
            for (Socket s : mChannels.values()) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void open(final int id, int port) throws IOException {
        final Socket s;
        try {
            s = new Socket(mCameraHost, port);
        } catch (IOException e) {
            send(id, 6, null, 0);
            return;
        }
        mChannels.put(id, s);
        send(id, 5, null, 0);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[16380];
            try {
                InputStream in = s.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    send(id, 100, buf, n);
                }
            } catch (IOException ignored) {
            }
            if (mChannels.remove(id) != null) {
                try {
                    send(id, 6, null, 0);
                } catch (IOException ignored) {
                }
            }
        }, "accessory-peer-" + id);
        t.setDaemon(true);
        t.start();
    }

    private void send(int id, int type, byte[] data, int len) throws IOException {
        byte[] msg;
        if (type == 100) {
            msg = new byte[4 + len];
            msg[0] = (byte) (id >> 8);
            msg[1] = (byte) id;
            System.arraycopy(data, 0, msg, 4, len);
        } else {
            len = 3;
            msg = new byte[]{0, 0, 0, 0, (byte) type, (byte) (id >> 8), (byte) id};
        }
        msg[2] = (byte) (len >> 8);
        msg[3] = (byte) len;
        synchronized (mOut) {
            mOut.write(msg);
            mOut.flush();
        }
    }
}
