/*
 * Runs the accessory link end to end over a loopback socket pair that serves as the cable. The
 * shadowed ParcelFileDescriptor hands the proxy the app end's descriptor. An AccessoryPeer serves
 * the camera end and forwards the camera's ports 80 and 81 to the local camera server on 18080 and
 * 18081. attach grants the accessory, starts AoaProxy and waits for the connected callback and the
 * peer's first session. tearDown stops the proxy and clears its singleton and the shared
 * descriptor, so each case starts from none.
 */
package com.solsara.aoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.nordevik.eserials.controller.CameraControllerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AccessoryPeer;
import standin.CameraStandIn;

/** The USB accessory link, with the accessory's stream on a socket whose other end is the camera's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AoaProxyTest.ShadowCableFd.class)
public class AoaProxyTest {

    /** The accessory's file descriptor is the app's end of the cable. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowCableFd extends ShadowParcelFileDescriptor {
        /**
         * Set by attach and cleared in tearDown; while it is null, the normal descriptor is
         * returned.
         */
        public static FileDescriptor sCable;

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return sCable != null ? sCable : super.getFileDescriptor();
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mCalls = new ArrayList<>();
    private CameraStandIn mCamera;
    private Socket mCameraEnd;
    private AccessoryPeer mPeer;

    @After
    public void tearDown() throws Exception {
        AoaProxy.getInstance(mContext).stop();
        AoaProxy.getInstance(mContext).deInit();
        // each test has its own Application, so each gets its own proxy
        Field instance = AoaProxy.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (mCameraEnd != null) mCameraEnd.close();
        if (mCamera != null) mCamera.stop();
        ShadowCableFd.sCable = null;
    }

    private static void idleUntil(BooleanSupplier done) {
        CameraControllerTest.idleUntil(done, 8000);
    }

    /**
     * True only if a TCP connect to the port on loopback succeeds; the socket is closed straight
     * away.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Attaches the camera's accessory: the camera stand-in on 18080/18081 behind a cable peer. */
    private AoaProxy attach() throws Exception {
        mCamera = new CameraStandIn(18080, 18081).listen();
        // Port 0 lets the system pick a free port. The connecting and accepted sockets are the
        // cable's two ends.
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        mCameraEnd = new Socket("127.0.0.1", server.socket().getLocalPort());
        SocketChannel appEnd = server.accept();
        // Reads the private fd field of the JDK's socket channel implementation, so the proxy's
        // reads and writes on the accessory descriptor go over this socket.
        Field fd = appEnd.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        ShadowCableFd.sCable = (FileDescriptor) fd.get(appEnd);
        // Camera ports, as the proxy asks for them, mapped to where the local server listens.
        Map<Integer, Integer> ports = new HashMap<>();
        ports.put(80, 18080);
        ports.put(81, 18081);
        mPeer = new AccessoryPeer(mCameraEnd.getInputStream(), mCameraEnd.getOutputStream(), "127.0.0.1", ports);

        // Attached and granted through the UsbManager shadow, so the proxy can open it without a
        // permission prompt.
        UsbAccessory accessory = new UsbAccessory("camera", "model", "", "1", "", "1");
        UsbManager usb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        AoaProxy proxy = AoaProxy.getInstance(mContext);
        proxy.setupCallback(new AoaProxy.ConnectionCallback() {
            @Override
            public void onAoaConnected() {
                mCalls.add("connected");
            }

            @Override
            public void onAaoDisconnected() {
                mCalls.add("disconnected");
            }
        });
        proxy.start();
        // Waits until both sides have seen the link: the connected callback, and the peer's
        // session count at 1.
        idleUntil(() -> mCalls.contains("connected") && mPeer.getSession() == 1);
        return proxy;
    }

    @Test
    public void applicationStartsProxyWithoutAccessory() {
        // EagleApplication has started the proxy; no accessory is attached
        AoaProxy proxy = AoaProxy.getInstance(mContext);
        // With no accessory, the proxy listens on neither local port.
        assertFalse(proxy.isConnceted());
        assertFalse(listening(8080));
        assertFalse(listening(8081));
    }

    @Test
    public void quietChannelClosesAfterItsTimeout() throws Exception {
        attach();
        Socket ws = new Socket("127.0.0.1", 8081);
        // A WebSocket upgrade on local port 8081 opens one channel over the cable. A reply is read
        // before waiting for that channel.
        ws.getOutputStream().write(("GET / HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
        InputStream in = ws.getInputStream();
        byte[] buf = new byte[512];
        assertTrue(in.read(buf) > 0);
        idleUntil(() -> mPeer.openChannels() == 1);
        // the channel's idle checks run on its own thread at 15 s and then every 20 s
        for (int i = 0; i < 40; i++) {
            // Each step moves the main looper's clock on by 1 s and sleeps 20 ms so the channel's
            // thread can run what is due. The 40 steps pass both 15 s and 35 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        ws.setSoTimeout(5000);
        // -1 means the proxy closed the socket; the 5 s timeout keeps the read from blocking
        // forever.
        assertEquals(-1, in.read(buf));
        idleUntil(() -> mPeer.openChannels() == 0);
        assertEquals(0, mPeer.openChannels());
    }

    @Test
    public void dataForALocalSocketItsPeerClosedClosesTheChannel() throws Exception {
        // the app's connection ends, then the camera's data for it still comes over the cable
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket app = new Socket("127.0.0.1", server.getLocalPort());
            Socket local = server.accept();
            // Channel id 2 for local port 80; the callback records each close report by its id.
            ConnectionChannel channel = new ConnectionChannel(local, 80);
            channel.setChannnelId(2);
            List<Integer> closed = new CopyOnWriteArrayList<>();
            channel.setSocketDataReadCallback(new ConnectionChannel.OnSocketDataReadCallback() {
                @Override
                public void OnScoketClose(int channelId) {
                    closed.add(channelId);
                }

                @Override
                public void OnSocketDataRead(byte[] buffer, int data_len, int offset, int packet_size, int channelId) {
                }
            });
            channel.startChannel();
            app.close();
            // the channel's reader sees the end, closes its socket and reports the close
            idleUntil(() -> closed.size() == 1);
            assertTrue(local.isClosed());
            // Writing to the closed socket reports a second close with the same id, so the list
            // becomes [2, 2].
            channel.sendDataToLocalSocket(new byte[]{1, 2, 3}, 0, 3);
            assertEquals(Arrays.asList(2, 2), closed);
        }
    }

    @Test
    public void streamStopsReadingWhenTheCableEnds() throws Exception {
        attach();
        // The stream ChanManager reads the cable from.
        UsbAccessoryStream stream = ChanManager.getInstance().mUsbStream;
        // the camera's end of the cable goes away: the app's reads see the stream's end
        mCameraEnd.close();
        // stopReading turns true once the stream's read sees the peer close.
        idleUntil(() -> stream.stopReading);
        assertTrue(stream.stopReading);
    }
}
