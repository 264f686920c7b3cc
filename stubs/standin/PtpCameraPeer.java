/*
 * Stand-in for the still camera on the USB bus (a device, not a rebuild of any firmware): the
 * responder behind its PTP interface. The host writes containers to its bulk-out pipe (fromHost)
 * and reads the answers from its bulk-in pipe (toHost): for each command an optional data
 * container, then the response. A container is a 12-byte header (length, type 1 command / 2 data
 * / 3 response, code, transaction id) and its parameters or payload, little-endian.
 * It keeps a session, a set of exposure properties with the values each may take, and answers the
 * standard operations (device info, session, property description, value and set) and the vendor
 * ones the app's PTP layer sends: Sony's SDIO handshake, extended device info and property
 * descriptions (one, or all at once), Panasonic's property list, set, live view and movie
 * recording, Nikon's event check, live view start, ready check and live view image. The formats of
 * the vendor data are those com.solsara.pip.usb.ptp reads. Any other operation is not supported.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers each container written to fromHost by queuing a data container when there is payload,
 * then a response, for toHost to hand out piece by piece. It keeps the session, live view,
 * recording and property state that the camera-side methods read and change. Unlike a PTP camera
 * on USB, it has no interrupt pipe. So events queued by changeProperty or by a set reach the host
 * only through the event check of a body built by nikon().
 */
public class PtpCameraPeer {
    public static final int SONY = 0x054C, PANASONIC = 0x04DA, NIKON = 0x04B0;

    private static final int OK = 0x2001, NOT_SUPPORTED = 0x2005, PROP_NOT_SUPPORTED = 0x200A,
            BUSY = 0x2019, INVALID_VALUE = 0x201C, SESSION_OPEN = 0x201E, SESSION_NOT_OPEN = 0x2003,
            NOT_IN_LIVE_VIEW = 0xA00B;
    private static final int INT8 = 1, UINT8 = 2, INT16 = 3, UINT16 = 4, INT32 = 5, UINT32 = 6;

    /** A property: its datatype, whether it may be set, its value and the values it may take. */
    private static class Prop {
        final int code, type;
        final boolean writable;
        final int[] values;
        int value;

        Prop(int code, int type, boolean writable, int value, int... values) {
            this.code = code;
            this.type = type;
            this.writable = writable;
            this.value = value;
            this.values = values;
        }
    }

    public final int vendorId, productId;
    public final String manufacturer, model;
    private final List<Integer> mOperations = new ArrayList<>();
    private final List<Integer> mStandardProps = new ArrayList<>();
    private final Map<Integer, Prop> mProps = new LinkedHashMap<>();
    private final ArrayDeque<byte[]> mToHost = new ArrayDeque<>();
    private final ArrayDeque<int[]> mEvents = new ArrayDeque<>();
    private final List<String> mReceived = new ArrayList<>();
    private ByteBuffer mReading;
    private ByteBuffer mWaitingData;
    private boolean mSession, mLiveView, mRecording;
    private int mBusyPolls;

    private PtpCameraPeer(int vendorId, int productId, String manufacturer, String model) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.manufacturer = manufacturer;
        this.model = model;
        ops(0x1001, 0x1002, 0x1003, 0x1014, 0x1015, 0x1016);
    }

    /** A Sony body: its properties come from the extended device info. */
    public static PtpCameraPeer sony() {
        PtpCameraPeer p = new PtpCameraPeer(SONY, 0x0C33, "Sony Corporation", "ILCE-7M3");
        p.ops(0x9201, 0x9202, 0x9203, 0x9209);
        p.prop(new Prop(0xD218, UINT8, false, 80));
        p.prop(new Prop(0x5007, UINT16, true, 280, 180, 280, 400, 560, 800, 1100));
        p.prop(new Prop(0xD20D, UINT32, true, 0x10032,
                0x10FA0, 0x103E8, 0x100FA, 0x1003C, 0x10032, 0x1001E, 0x10001, 0));
        p.prop(new Prop(0xD21E, UINT32, true, 400, 0xFFFFFF, 100, 200, 400, 800, 1600, 3200));
        p.prop(new Prop(0x5010, INT16, true, 0, -1000, -700, -300, 0, 300, 700, 1000));
        p.prop(new Prop(0x5005, UINT16, true, 2, 2, 4, 5, 6, 7));
        return p;
    }

    /** A Panasonic body: battery as a standard property, the exposure ones in its own list. */
    public static PtpCameraPeer panasonic() {
        PtpCameraPeer p = new PtpCameraPeer(PANASONIC, 0x2382, "Panasonic", "DC-S1H");
        p.ops(0x9107, 0x9108, 0x940C, 0x9412);
        p.prop(new Prop(0x5001, UINT8, false, 70)).mStandardProps.add(0x5001);
        p.prop(new Prop(0x2000020, UINT32, true, 800, -1, 100, 200, 400, 800, 1600, 3200));
        p.prop(new Prop(0x2000030, UINT32, true, 50000, 8000000, 250000, 100000, 60000, 50000,
                0x80000000 | 1000));
        p.prop(new Prop(0x2000040, UINT16, true, 28, 17, 28, 40, 56, 80));
        p.prop(new Prop(0x2000060, UINT16, true, 0, 0xFFFD, 0xFFFE, 0xFFFF, 0, 1, 2, 3));
        return p;
    }

    /** A Nikon body: the standard exposure properties and an event queue. */
    public static PtpCameraPeer nikon() {
        PtpCameraPeer p = new PtpCameraPeer(NIKON, 0x0442, "Nikon Corporation", "Z 6");
        p.ops(0x90C7, 0x90C8, 0x9201, 0x9202, 0x9203);
        p.prop(new Prop(0x5001, UINT8, false, 90));
        p.prop(new Prop(0x5005, UINT16, true, 2, 2, 4, 5, 6, 7));
        p.prop(new Prop(0x5007, UINT16, true, 400, 180, 280, 400, 560, 800, 1100));
        p.prop(new Prop(0x500D, UINT32, true, 200, 1, 40, 100, 200, 333, 10000, 0xFFFFFFFF));
        p.prop(new Prop(0x500F, UINT16, true, 100, 100, 200, 400, 800, 1600, 3200, 6400));
        p.prop(new Prop(0x5010, INT16, true, 0, -1000, -700, -300, 0, 300, 700, 1000));
        p.mStandardProps.addAll(p.mProps.keySet());
        return p;
    }

    private void ops(int... codes) {
        for (int c : codes) {
            mOperations.add(c);
        }
    }

    private PtpCameraPeer prop(Prop p) {
        mProps.put(p.code, p);
        return this;
    }

    // Camera side.

    public synchronized int getProperty(int code) {
        return mProps.get(code).value;
    }

    /** Turned on the body: the new value, queued as a change event (a Nikon is asked for those). */
    public synchronized void changeProperty(int code, int value) {
        mProps.get(code).value = value;
        mEvents.add(new int[]{0x4006, code});
    }

    /** The body stops answering an operation. */
    public synchronized void dropOperation(int code) {
        mOperations.remove(Integer.valueOf(code));
    }

    /** The ready check after a live view start answers busy this many times. */
    public synchronized void setBusyPolls(int polls) {
        mBusyPolls = polls;
    }

    public synchronized boolean isSessionOpen() {
        return mSession;
    }

    public synchronized boolean isLiveView() {
        return mLiveView;
    }

    public synchronized boolean isRecording() {
        return mRecording;
    }

    /** The operations received, as "0xCODE" and its first parameter, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(mReceived);
    }

    // The pipes.

    /** Bulk out: one whole container. */
    public synchronized int fromHost(byte[] buf, int off, int len) {
        ByteBuffer b = ByteBuffer.wrap(buf, off, len).slice().order(ByteOrder.LITTLE_ENDIAN);
        int type = b.getShort(4) & 0xffff;
        if (type == 2 && mWaitingData != null) {
            ByteBuffer command = mWaitingData;
            mWaitingData = null;
            b.position(12);
            answer(command, b);
        } else if (type == 1) {
            int code = b.getShort(6) & 0xffff;
            mReceived.add(String.format("0x%04X %s", code, len > 12 ? Integer.toHexString(b.getInt(12)) : ""));
            ByteBuffer command = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
            command.put(b).flip();
            if (code == 0x1016 || code == 0x9107) {
                mWaitingData = command;
            } else {
                answer(command, null);
            }
        }
        return len;
    }

    /** Bulk in: at most len bytes of the answer; -1 when there is none (a timeout). */
    public synchronized int toHost(byte[] buf, int off, int len) {
        if (mReading == null || !mReading.hasRemaining()) {
            byte[] next = mToHost.poll();
            if (next == null) {
                return -1;
            }
            mReading = ByteBuffer.wrap(next);
        }
        int n = Math.min(len, mReading.remaining());
        mReading.get(buf, off, n);
        return n;
    }

    private void answer(ByteBuffer c, ByteBuffer data) {
        int code = c.getShort(6) & 0xffff;
        int tid = c.getInt(8);
        int p1 = c.limit() > 12 ? c.getInt(12) : 0;
        if (!mOperations.contains(code)) {
            respond(NOT_SUPPORTED, tid);
            return;
        }
        if (!mSession && code != 0x1001 && code != 0x1002) {
            respond(SESSION_NOT_OPEN, tid);
            return;
        }
        ByteBuffer out = buffer();
        switch (code) {
            case 0x1001:
                deviceInfo(out);
                break;
            case 0x1002:
                if (mSession) {
                    respond(SESSION_OPEN, tid);
                    return;
                }
                mSession = true;
                break;
            case 0x1003:
                mSession = false;
                mLiveView = false;
                break;
            case 0x1014:
            case 0x1015:
            case 0x9203:
                if (code == 0x9203 && vendorId == NIKON) {
                    if (!mLiveView) {
                        respond(NOT_IN_LIVE_VIEW, tid);
                        return;
                    }
                    // The frame is always the same 64×48 grey JPEG behind a header of 384 zero
                    // bytes. Nothing in that header describes the picture, and no two frames
                    // differ.
                    out.put(new byte[384]).put(jpeg());
                    break;
                }
                Prop p = mProps.get(p1);
                if (p == null) {
                    respond(PROP_NOT_SUPPORTED, tid);
                    return;
                }
                if (code == 0x1015) {
                    put(out, p.type, p.value);
                } else {
                    desc(out, p, code == 0x9203);
                }
                break;
            case 0x1016:
            case 0x9107:
                int status = set(code == 0x1016 ? p1 : data.getInt(), data, code == 0x9107);
                if (status != OK) {
                    respond(status, tid);
                    return;
                }
                break;
            case 0x9201:
                if (vendorId == SONY) {
                    // The handshake answer is always eight zero bytes, whatever parameters the
                    // host sent.
                    out.putInt(0).putInt(0);
                } else {
                    mLiveView = true;
                }
                break;
            case 0x9202:
                if (vendorId == SONY) {
                    out.putShort((short) 200).putInt(mProps.size());
                    for (int prop : mProps.keySet()) {
                        out.putShort((short) prop);
                    }
                    out.putInt(0);
                } else {
                    mLiveView = false;
                }
                break;
            case 0x9209:
                out.putInt(mProps.size()).putInt(0);
                for (Prop prop : mProps.values()) {
                    desc(out, prop, true);
                }
                break;
            case 0x9108:
                Prop vendor = mProps.get(p1);
                if (vendor == null) {
                    respond(PROP_NOT_SUPPORTED, tid);
                    return;
                }
                int size = size(vendor.type);
                out.putInt(p1).putInt(2).putInt(p1).putInt(size);
                put(out, vendor.type, vendor.value);
                out.putInt(vendor.values.length);
                for (int v : vendor.values) {
                    put(out, vendor.type, v);
                }
                break;
            case 0x940C:
                mRecording = p1 == 1;
                break;
            case 0x9412:
                mLiveView = p1 == 0x0D000010;
                break;
            case 0x90C7:
                out.putShort((short) mEvents.size());
                for (int[] e; (e = mEvents.poll()) != null; ) {
                    out.putShort((short) e[0]).putInt(e[1]);
                }
                break;
            case 0x90C8:
                // The busy answers only count down the number given to setBusyPolls, one per call.
                // They do not depend on when or whether live view was started.
                if (mBusyPolls > 0) {
                    mBusyPolls--;
                    respond(BUSY, tid);
                    return;
                }
                break;
            default:
                respond(NOT_SUPPORTED, tid);
                return;
        }
        if (out.position() > 0) {
            send(2, code, tid, out);
        }
        respond(OK, tid);
    }

    /** A standard or vendor set; the value must be one of the property's values. */
    private int set(int code, ByteBuffer data, boolean panasonic) {
        Prop p = mProps.get(code);
        if (p == null) {
            return PROP_NOT_SUPPORTED;
        }
        if (panasonic && data.getInt() != size(p.type)) {
            return INVALID_VALUE;
        }
        int v = get(data, p.type);
        boolean allowed = false;
        for (int x : p.values) {
            allowed |= x == v;
        }
        if (!p.writable || !allowed) {
            return INVALID_VALUE;
        }
        p.value = v;
        mEvents.add(new int[]{0x4006, code});
        return OK;
    }

    private void deviceInfo(ByteBuffer out) {
        // Whatever the body, the device info gives an empty vendor extension description, no
        // capture formats, a single image format, and fixed version and serial strings.
        out.putShort((short) 100).putInt(vendorId == NIKON ? 0x0A : vendorId == SONY ? 0x11 : 0x1C)
                .putShort((short) 100);
        string(out, "");
        out.putShort((short) 0);
        array(out, mOperations);
        array(out, List.of(0x4002, 0x4006, 0x400D));
        array(out, mStandardProps);
        array(out, List.of());
        array(out, List.of(0x3801));
        string(out, manufacturer);
        string(out, model);
        string(out, "1.00");
        string(out, "0001");
    }

    /** A property description, standard or with Sony's extra enabled byte. */
    private void desc(ByteBuffer out, Prop p, boolean sony) {
        out.putShort((short) p.code).putShort((short) p.type).put((byte) (p.writable ? 1 : 0));
        if (sony) {
            out.put((byte) 1);
        }
        // The factory default in a description is always the first listed value, or the current
        // value when none are listed. It is not a default the body keeps.
        put(out, p.type, p.values.length > 0 ? p.values[0] : p.value);
        put(out, p.type, p.value);
        // A property created without listed values is always described as a range from 0 to 100 in
        // steps of 1, whatever the property. Set rejects every value for such a property, since
        // none is listed.
        if (p.values.length == 0) {
            out.put((byte) 1);
            put(out, p.type, 0);
            put(out, p.type, 100);
            put(out, p.type, 1);
        } else {
            out.put((byte) 2).putShort((short) p.values.length);
            for (int v : p.values) {
                put(out, p.type, v);
            }
        }
    }

    private static int size(int type) {
        return type <= UINT8 ? 1 : type <= UINT16 ? 2 : 4;
    }

    private static void put(ByteBuffer out, int type, int v) {
        int size = size(type);
        if (size == 1) {
            out.put((byte) v);
        } else if (size == 2) {
            out.putShort((short) v);
        } else {
            out.putInt(v);
        }
    }

    private static int get(ByteBuffer in, int type) {
        switch (type) {
            case INT8:
                return in.get();
            case UINT8:
                return in.get() & 0xff;
            case INT16:
                return in.getShort();
            case UINT16:
                return in.getShort() & 0xffff;
            default:
                return in.getInt();
        }
    }

    private static void string(ByteBuffer out, String s) {
        if (s.isEmpty()) {
            out.put((byte) 0);
            return;
        }
        out.put((byte) (s.length() + 1));
        for (char c : s.toCharArray()) {
            out.putChar(c);
        }
        out.putChar((char) 0);
    }

    private static void array(ByteBuffer out, List<Integer> codes) {
        out.putInt(codes.size());
        for (int c : codes) {
            out.putShort((short) c);
        }
    }

    private static ByteBuffer buffer() {
        return ByteBuffer.allocate(0x10000).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void respond(int code, int tid) {
        send(3, code, tid, buffer());
    }

    private void send(int type, int code, int tid, ByteBuffer payload) {
        ByteBuffer c = ByteBuffer.allocate(12 + payload.position()).order(ByteOrder.LITTLE_ENDIAN);
        c.putInt(c.capacity()).putShort((short) type).putShort((short) code).putInt(tid);
        c.put(payload.array(), 0, payload.position());
        mToHost.add(c.array());
    }

    /** A small frame of the live view: a plain grey picture. */
    private static byte[] jpeg() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
