/*
 * Calls BleController's static reply parser and its notification handler directly with hand-built
 * frames, with no link or peer involved. parse turns int varargs into bytes so frames can be
 * written with values above 127. The notification test records every listener call through a
 * dynamic proxy. tearDown nulls the static shared controller that test installs a listener on.
 */
package com.nordevik.ble;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** How BleController reads the camera's replies and notifications. */
@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
    private static final UUID MCU = BleController.EagleUuidRequestMcu, A9 = BleController.EagleUuidRequestA9;

    @After
    public void tearDown() throws Exception {
        Field f = BleController.class.getDeclaredField("sSharedBleController");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static int parse(UUID uuid, int... frame) {
        byte[] b = new byte[frame.length];
        // The (byte) cast keeps the low eight bits, so 0x81 or 200 become negative bytes; the
        // parser must read them unsigned to return 200 for the battery frame.
        for (int i = 0; i < frame.length; i++) b[i] = (byte) frame[i];
        return BleController.helpParseCommonSimpleCode(uuid, b);
    }

    @Test
    public void repliesAreReadPerCommand() {
        assertEquals(5, parse(MCU, 0x81, 5, 0));                 // power: the status byte
        assertEquals(-99999, parse(MCU, 0x82, 0, 3));            // status: raw bytes
        assertEquals(1, parse(MCU, 0x84, 0, 1));                 // passcode: the result byte
        assertEquals(0xFF, parse(MCU, 0x8b, 0, 0));         // unknown command
        // Worked: after status 0, bytes 0,0,1,2 read big-endian give 1*256+2 = 258; one byte
        // fewer, in the next frame, gives -1.
        assertEquals(258, parse(A9, 0x96, 0, 0, 0, 1, 2));       // remaining: int32 after the status
        assertEquals(-1, parse(A9, 0x97, 0, 0, 1, 2));           // remaining cut short
        assertEquals(-99999, parse(A9, 0x8f, 0, 3, 7));          // setting: raw bytes
        assertEquals(200, parse(A9, 0x92, 0, 200));              // battery: unsigned result byte
        assertEquals(-99999, parse(A9, 0x92, 0));                // no result byte
        // 0x87 with only its status byte gives -99999; with one more byte, 0, it gives that byte.
        assertEquals(-99999, parse(A9, 0x87, 0));
        assertEquals(0, parse(A9, 0x87, 0, 0));
    }

    @Test
    public void notificationsAreReadPerCharacteristicAndId() {
        final List<String> heard = new ArrayList<>();
        BleController controller = BleController.getSharedInstance();
        // The proxy answers every BleEventListener method by logging its name and arguments, so
        // the list shows which callbacks fired and in what order.
        controller.setBleEventListener((BleController.BleEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BleController.BleEventListener.class},
                (proxy, method, args) -> heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)))));
        String mcu = GattUtil.EAGLE_RESPOND_MCU, a9 = GattUtil.EAGLE_RESPOND_A9;
        controller.handleNotifyData(mcu, new byte[]{1});
        controller.handleNotifyData(a9, new byte[]{1, (byte) 200});
        // Worked: id 5 with setting byte 3 and value bytes 0,0,1,0 big-endian gives [3, 256]; the
        // same frame one byte short, next, yields no call.
        controller.handleNotifyData(a9, new byte[]{5, 3, 0, 0, 1, 0});
        controller.handleNotifyData(a9, new byte[]{5, 3, 0, 0, 1});
        controller.handleNotifyData(a9, new byte[]{6, 0, 0, 0, 61});
        controller.handleNotifyData(a9, new byte[]{8, 0, 2, 1, 0});
        controller.handleNotifyData(a9, new byte[]{8, 0, 2, 0, 0});
        controller.handleNotifyData(a9, new byte[]{8, 0, 3, 1, 0});
        controller.handleNotifyData(a9, new byte[]{0x14});
        controller.handleNotifyData(GattUtil.EAGLE_OTHER5, new byte[]{1});
        // Ten frames give seven calls. The short config frame produces none, and of the last three
        // frames only one fires, as onCameraTimeLapseStarted.
        assertEquals(Arrays.asList("OnCameraOffline", "OnCameraBatteryChanged[200]",
                "OnCameraConfigChanged[3, 256]", "OnCameraRecordInfo[61]", "OnCameraCardEvent[true]",
                "OnCameraCardEvent[false]", "onCameraTimeLapseStarted"), heard);
    }
}
