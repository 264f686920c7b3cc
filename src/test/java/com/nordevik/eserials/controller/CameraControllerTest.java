/*
 * Exercises the shared CameraController against a CameraStandIn camera on 127.0.0.1. Each request
 * runs through call, which waits on the main looper for its listener and returns the three values
 * passed to it. setUp starts the camera, points the shared controller at it and does one /info
 * exchange first. tearDown closes any session and the event monitor, then idles before stopping
 * the camera, because the shared controller carries over from test to test.
 */
package com.nordevik.eserials.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.CameraStandIn;

/** CameraController's jobs, as the screens call them, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    private CameraStandIn mCamera;
    private CameraController mController;

    @Before
    public void setUp() throws Exception {
        mCamera = CameraStandIn.start();
        mController = CameraController.getSharedCameraController();
        mController.setIp("127.0.0.1");
        call(mController::getInfo);
    }

    @After
    public void tearDown() {
        mController.closeSession(null);
        mController.stopEventMonitor();
        // 300 ms of looper time lets the close and stop run while the camera can still answer.
        idleUntil(() -> false, 300);
        mCamera.stop();
    }

    /** Runs the main looper until done holds or ms have passed (the live screens' test uses it too). */
    public static void idleUntil(BooleanSupplier done, long ms) {
        // Bounded by wall-clock time. It returns when done holds or time runs out and never fails
        // on its own, so callers assert on what they waited for. An interrupt ends the wait early.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs a request and returns {reason, resCode, status} from its listener. */
    private static Object[] call(Consumer<CameraController.CameraRequestListener> request) {
        // Stays null if the listener is not called within 8 s; call then returns null.
        Object[][] result = {null};
        request.accept((reason, resCode, status) -> result[0] = new Object[]{reason, resCode, status});
        idleUntil(() -> result[0] != null, 8000);
        return result[0];
    }

    @Test
    public void cameraInfo() {
        Object[] r = call(mController::getInfo);
        assertEquals(0, r[0]);
        CameraInfo info = (CameraInfo) r[2];
        assertEquals("E2", info.model);
        assertTrue(info.isProductCamera());
        assertTrue(info.webSocketSupport);
    }

    @Test
    public void sessionOpenQuitAndBusy() {
        // A session opens and closes with reason 0, HTTP code 200 and status 0.
        assertEquals(Arrays.asList(0, 200, 0), Arrays.asList(call(mController::openSession)));
        assertEquals(Arrays.asList(0, 200, 0), Arrays.asList(call(mController::closeSession)));
        mCamera.holdSession("another controller");
        // When the camera holds a session for another controller, the open still gets reason 0,
        // but HTTP 409 and status -1.
        assertEquals(Arrays.asList(0, 409, -1), Arrays.asList(call(mController::openSession)));
    }

    @Test
    public void readAndSetSetting() {
        CameraConfig iso = (CameraConfig) call(l -> mController.getConfig("iso", l))[2];
        assertEquals("Auto", iso.mCurrentValue);
        assertTrue(iso.mChoices.contains("800"));
        assertEquals(0, call(l -> mController.setConfig("iso", "800", l))[2]);
        assertEquals("800", ((CameraConfig) call(l -> mController.getConfig("iso", l))[2]).mCurrentValue);
        // a value the camera refuses comes back as its failure code, and nothing changes
        assertEquals(CameraRespond.RSP_FAIL, call(l -> mController.setConfig("iso", "7", l))[2]);
        // The camera's own value stays at 800 after the refused one.
        assertEquals("800", mCamera.getSetting("iso"));
    }

    @Test
    public void switchMode() {
        assertEquals(0, call(mController::toCaptureMode)[2]);
        assertEquals("cap", call(mController::getMode)[2]);
        assertEquals(0, call(mController::toRecMode)[2]);
        assertEquals("rec", call(mController::getMode)[2]);
    }

    @Test
    public void recordAndEvents() {
        List<String> events = new ArrayList<>();
        // The proxy records every listener call as its method name followed by Arrays.toString of
        // its arguments, for example asyncConfigKeyUpdate[wb, Cloudy]. Calls without arguments
        // record the name alone.
        mController.setmEventListener((CameraController.CameraEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CameraController.CameraEventListener.class},
                (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : Arrays.toString(args)))));
        mController.startEventMonitor();
        // Recording starts only once the camera sees the event client, so the record-started event
        // is not missed.
        idleUntil(mCamera::hasEventClient, 5000);

        assertEquals(0, call(mController::startRecord)[2]);
        assertTrue(mCamera.isRecording());
        assertEquals("rec_ing", call(mController::getMode)[2]);
        // Only reason and HTTP code are compared; the status is not checked.
        assertEquals(Arrays.asList(0, 200), Arrays.asList(call(mController::stopRecord)).subList(0, 2));
        assertFalse(mCamera.isRecording());
        mCamera.changeSetting("wb", "Cloudy");
        idleUntil(() -> events.contains("asyncConfigKeyUpdate[wb, Cloudy]"), 3000);
        assertEquals("asyncRecordStarted", events.get(0));
        assertTrue(events.toString(), events.contains("asyncRecordStoped[0]"));
        assertTrue(events.toString(), events.contains("asyncConfigKeyUpdate[wb, Cloudy]"));
    }

    @Test
    public void unreachableCamera() {
        mCamera.stop();
        Object[] r = call(mController::getInfo);
        // With the camera stopped the request fails: the reason is nonzero and no CameraInfo comes
        // back.
        assertNotEquals(0, r[0]);
        assertEquals(null, r[2]);
    }
}
