/*
 * End-to-end tests of PtpService against simulated cameras from PtpCameraPeer, which the service
 * reaches through the UsbPtpLink shadow as UvcPtpCamera2Activity would. open() plugs a peer in,
 * registers the listener, initializes the service and runs the main looper until every property in
 * LABELS has text. The listener stores each label as propertyToString words it and logs the start,
 * stop, frame, recording and error events in order. pick() sets a choice through its index in the
 * property's description and refreshes the labels, so a test can check both the label text and the
 * raw value the peer holds. The service is a singleton, so tearDown shuts it down, drops the
 * listener, runs the looper briefly and unplugs the peers.
 */
package com.solsara.pip.usb.ptp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.nordevik.eserials.controller.CameraControllerTest.idleUntil;

import android.content.Intent;

import com.solsara.pip.usb.ptp.model.DevicePropDesc;
import com.solsara.pip.usb.ptp.model.LiveViewData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.PtpCameraPeer;
import standin.UsbPtpLink;

/**
 * The USB monitor's still camera, driven as UvcPtpCamera2Activity drives it: PtpService finds it
 * on the bus and opens it, the labels show battery, aperture, shutter, ISO and exposure
 * compensation, and a pick from a property's choices sets it on the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPtpLink.Pipes.class)
public class PtpServiceTest {
    /** The properties the monitor's labels show and refresh. */
    static final Set<Integer> LABELS = Set.of(6, 2, 1, 14, 16);

    /**
     * One instance is shared by every test in the process, which is why tearDown resets it.
     */
    private final PtpService ptp = PtpService.Singleton.getInstance(RuntimeEnvironment.getApplication());
    final Map<Integer, String> labels = new HashMap<>();
    final List<String> events = new ArrayList<>();
    /**
     * Set in onPtpCameraStarted; onPropertyChanged reads it, so property calls are expected only
     * after the start callback.
     */
    IPtpCamera camera;

    final IPtpCamera.PtpCameraListener listener = new IPtpCamera.PtpCameraListener() {
        @Override
        public void onPtpCameraStarted(IPtpCamera c) {
            camera = c;
            events.add("started " + c.getDeviceName());
        }

        @Override
        public void onPtpCameraStopped(IPtpCamera c) {
            events.add("stopped");
        }

        @Override
        public void onNoPtpCameraFound() {
            events.add("none");
        }

        @Override
        public void onPropertyChanged(int property, int value) {
            // Labels keep the camera's wording, so tests compare text such as "ISO 400" rather
            // than raw values.
            labels.put(property, camera.propertyToString(property, value));
        }

        // Descriptions are read on demand through getPropertyDesc, so these calls are ignored.
        @Override
        public void onPropertyDescChanged(int property, int[] values) {
        }

        @Override
        public void onPropertyStateChanged(int property, boolean enabled) {
        }

        @Override
        public void onLiveViewData(LiveViewData data) {
            // A frame is logged by its bitmap width, for example "frame 64".
            events.add("frame " + data.bitmap.getWidth());
        }

        @Override
        public void onPtpStreamingOpen(boolean success) {
            events.add("recording " + success);
        }

        @Override
        public void onPtpStreamingClose(boolean success) {
            events.add("recording stopped " + success);
        }

        @Override
        public void onPtpError(String message) {
            events.add("error " + message);
        }
    };

    @After
    public void tearDown() {
        ptp.shutdown();
        ptp.setCameraListener(null);
        // The condition never holds, so the looper runs for the full 100 ms and work posted during
        // shutdown gets to run before the peers are removed.
        idleUntil(() -> false, 100);
        UsbPtpLink.unplugAll();
    }

    /** Runs the main looper until done, for at most ms. */
    /** The monitor screen's start: the camera is plugged in, PtpService opens it. */
    void open(PtpCameraPeer peer) {
        UsbPtpLink.plugIn(peer);
        ptp.setCameraListener(listener);
        // The Intent is empty, so the service has to find the camera on the bus by itself.
        ptp.initialize(RuntimeEnvironment.getApplication(), new Intent());
        // Opening counts as complete once every label has a value, and 5000 ms is the limit.
        idleUntil(() -> labels.keySet().containsAll(LABELS), 5000);
        // The start event has to come before any error or frame.
        assertEquals("started " + peer.model, events.get(0));
    }

    /** A tap on a label and a pick from its list, as the monitor's popup does. */
    void pick(int property, String choice) {
        DevicePropDesc desc = camera.getPropertyDesc(property);
        int position = Arrays.asList(desc.txtValues).indexOf(choice);
        // The choice becomes a raw value through the description: its index in txtValues picks the
        // entry at the same index in description, so "ISO 1600" on the sony() peer gives 1600.
        camera.setPtpProperty(desc.code, desc.description[position]);
        // The refresh rereads the label properties, so the new value comes back through
        // onPropertyChanged.
        camera.refreshPropertys(LABELS);
        idleUntil(() -> choice.equals(labels.get(property)), 5000);
        assertEquals(choice, labels.get(property));
    }

    @Test
    public void sony() {
        PtpCameraPeer peer = PtpCameraPeer.sony();
        open(peer);
        assertEquals(Map.of(6, "80%", 2, "F2.8", 1, "1/50", 14, "ISO 400", 16, "0.0"), labels);
        assertArrayEquals(new String[]{"1/4000", "1/1000", "1/250", "1/60", "1/50", "1/30", "1\"", "Bulb"},
                camera.getPropertyDesc(1).txtValues);
        pick(14, "ISO 1600");
        // The peer keeps raw values, so ISO 1600 is 1600 on 0xD21E.
        assertEquals(1600, peer.getProperty(0xD21E));
    }

    @Test
    public void panasonic() {
        PtpCameraPeer peer = PtpCameraPeer.panasonic();
        open(peer);
        assertEquals(Map.of(6, "70%", 2, "F2.8", 1, "1/50", 14, "ISO 800", 16, "0.0"), labels);
        assertEquals(Arrays.asList("-1.0", "-0.7", "-0.3", "0.0", "+0.3", "+0.7", "+1.0"),
                Arrays.asList(camera.getPropertyDesc(16).txtValues));
        pick(1, "1/250");
        // Shutter values on this peer are millionths of a second, so "1/250" is stored as 250000.
        assertEquals(250000, peer.getProperty(0x2000030));
        // movie recording on the body follows the monitor's "record both"
        camera.startStreaming();
        idleUntil(() -> events.contains("recording true"), 3000);
        assertTrue(peer.isRecording());
    }

    @Test
    public void nikon() {
        PtpCameraPeer peer = PtpCameraPeer.nikon();
        open(peer);
        // This peer also reports property 4 as "Auto"; the map comparison is exact, so any label
        // missing or extra would fail it.
        assertEquals(Map.of(6, "90%", 2, "F4", 1, "1/50", 14, "ISO 100", 16, "0.0", 4, "Auto"), labels);
        pick(2, "F5.6");
        assertEquals(560, peer.getProperty(0x5007));
        // a dial turned on the body reaches the label through the camera's event queue
        peer.changeProperty(0x500F, 3200);
        idleUntil(() -> "ISO 3200".equals(labels.get(14)), 5000);
        assertEquals("ISO 3200", labels.get(14));
    }

    @Test
    public void sonyWithAllPropertiesAtOnce() {
        PtpCameraPeer peer = PtpCameraPeer.sony();
        // With operation 0x9203 removed from the peer, opening must still fill the labels and a
        // pick must still reach the peer.
        peer.dropOperation(0x9203);
        open(peer);
        assertEquals("F2.8", labels.get(2));
        pick(16, "-0.7");
        // Exposure compensation is kept in thousandths, so "-0.7" is -700 on 0x5010.
        assertEquals(-700, peer.getProperty(0x5010));
    }

    @Test
    public void liveViewFrameInPieces() {
        // every container comes in pieces of 64 bytes; the camera is busy twice before its frame
        UsbPtpLink.packetLimit = 64;
        PtpCameraPeer peer = PtpCameraPeer.nikon();
        open(peer);
        // The first two live-view polls get a busy answer, so the command has to retry until the
        // frame comes.
        peer.setBusyPolls(2);
        camera.getLiveViewPicture(new LiveViewData());
        idleUntil(() -> events.contains("frame 64"), 5000);
        // Passing events.toString() as the message shows what did arrive if the frame never came.
        assertTrue(events.toString(), events.contains("frame 64"));
        assertTrue(peer.isLiveView());
    }

    @Test
    public void refusedSettingAndUnplugging() {
        open(PtpCameraPeer.nikon());
        DevicePropDesc battery = camera.getPropertyDesc(6);
        // The peer refuses 50 on the battery property, and the refusal reaches onPtpError with the
        // response's name.
        camera.setPtpProperty(battery.code, 50);
        idleUntil(() -> events.size() > 1, 3000);
        assertEquals("error Couldn't set BatteryLevel, error code \"InvalidDevicePropValue\"", events.get(1));
        UsbPtpLink.unplugAll();
        idleUntil(() -> events.contains("stopped"), 3000);
        // After unplugging, every bulk transfer returns -1; this is reported as a send error and
        // then the stop, so entries 2 and 3 follow the start and the refused setting.
        assertEquals(Arrays.asList("error Couldn't send to the camera", "stopped"), events.subList(2, 4));
        // The listener never clears camera on stop, so the reference outlives the session.
        assertNotNull(camera);
    }

    @Test
    public void noStillCamera() {
        // No peer is plugged in, so initialize must end with onNoPtpCameraFound and no other
        // event.
        ptp.setCameraListener(listener);
        ptp.initialize(RuntimeEnvironment.getApplication(), new Intent());
        idleUntil(() -> !events.isEmpty(), 1000);
        assertEquals(List.of("none"), events);
    }
}
