/*
 * Stand-in for the maker's firmware release server, which can't be reached here: a small HTTP
 * server on 127.0.0.1 that serves a release list in the shape UpgradeManager parses (a root object
 * whose "Zcamera" array holds one entry a firmware, with Name, Model, Version, Md5, ReleaseDate,
 * Path and BinName) and the firmware files the list names, honouring Range. A push message carries
 * the list's address (fw_url); url() gives it. Tests publish the releases.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves a JSON release list and the firmware files it names on loopback, answering each accepted
 * connection on its own daemon thread. publish() must run after listen(), because it reads the
 * bound port to build each entry's Path. The list keeps one entry per model, replaced by the
 * latest publish. A dropAfter() count cuts only the next file transfer, and every file request's
 * Range header is recorded for ranges().
 */
public class FirmwareServer {
    public static final String LIST_PATH = "/firmware/list.json";

    private final int mPort;
    private ServerSocket mServer;
    private final Map<String, String> mEntries = new LinkedHashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, String> mLatest = new HashMap<>();
    private final List<String> mRanges = new ArrayList<>();
    private int mDropAfter = -1;

    /** port 0 takes a free port. */
    public FirmwareServer(int port) {
        mPort = port;
    }

    public FirmwareServer listen() throws IOException {
        mServer = CameraStandIn.bind(mPort);
        Thread t = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket s = mServer.accept();
                    Thread c = new Thread(() -> serve(s));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "firmware-server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
    }

    /** The release list's address. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getLocalPort() + LIST_PATH;
    }

    /** Releases a model's firmware: the list's entry of that model now names it, with the MD5 of data. */
    public synchronized void publish(String model, String version, String binName, byte[] data) {
        String path = "/firmware/" + model + "/" + version + "/" + binName;
        mFiles.put(path, data.clone());
        mLatest.put(model, path);
        mEntries.put(model, "{\"Name\":\"" + model + " firmware\",\"Model\":\"" + model + "\",\"Version\":\"" + version
                + "\",\"Md5\":\"" + md5(data) + "\",\"ReleaseDate\":\"" + LocalDate.now()
                + "\",\"Path\":\"http://127.0.0.1:" + mServer.getLocalPort() + path + "\",\"BinName\":\"" + binName + "\"}");
    }

    /** The model's latest file gets damaged on the server: its bytes no longer match the listed MD5. */
    public synchronized void damage(String model) {
        mFiles.get(mLatest.get(model))[0] ^= 0x5a;
    }

    /** The link drops during the next firmware transfer, after that many bytes of the file. */
    public synchronized void dropAfter(int bytes) {
        mDropAfter = bytes;
    }

    /** The Range header of each firmware request so far ("" for none). */
    public synchronized List<String> ranges() {
        return new ArrayList<>(mRanges);
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String line = CameraStandIn.readLine(in);
            if (line == null) return;
            Map<String, String> headers = CameraStandIn.readHeaders(in);
            String path = line.split(" ")[1];
            CameraStandIn.Reply r;
            int bodyBytes = Integer.MAX_VALUE;
            synchronized (this) {
                byte[] file = mFiles.get(path);
                if (path.equals(LIST_PATH)) {
                    r = new CameraStandIn.Reply("{\"Zcamera\":[" + String.join(",", mEntries.values()) + "]}");
                } else if (file != null) {
                    String range = headers.get("range");
                    mRanges.add(range == null ? "" : range);
                    r = CameraStandIn.data(file, "application/octet-stream", range);
                    if (mDropAfter >= 0) {
                        bodyBytes = mDropAfter;
                        mDropAfter = -1;
                    }
                } else {
                    r = CameraStandIn.notFound();
                }
            }
            CameraStandIn.send(socket.getOutputStream(), r, bodyBytes);
        } catch (IOException ignored) {
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
