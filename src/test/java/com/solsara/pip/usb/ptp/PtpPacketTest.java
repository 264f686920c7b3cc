/*
 * Unit tests of the PTP command classes that decode camera data. Each test builds a camera object
 * with a chosen set of property codes and runs a command against hand-made little-endian
 * containers through run(). It then checks the listener calls that a proxy records, the stored
 * property descriptions and the camera's command queue. run() takes the place of the USB IO: it
 * frames the data as a data container, follows it with a response container carrying the given
 * code, and drains the main looper. mapped() fixes the codes a camera knows and empties the queue
 * that registering them fills, so queue checks see only what the tested command adds.
 */
package com.solsara.pip.usb.ptp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solsara.pip.usb.ptp.commands.Command;
import com.solsara.pip.usb.ptp.commands.GetDevicePropDescCommand;
import com.solsara.pip.usb.ptp.commands.GetDevicePropValueCommand;
import com.solsara.pip.usb.ptp.commands.nikon.NikonEventCheckCommand;
import com.solsara.pip.usb.ptp.commands.panasonic.PanasonicDevicePropCommand;
import com.solsara.pip.usb.ptp.commands.sony.SonyGetAllDevicePropCommand;
import com.solsara.pip.usb.ptp.model.DevicePropDesc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The PTP packet rules: how commands read the data the camera sends and what they report. Each
 * command runs against an IO that hands it the camera's data container, then its response.
 */
@RunWith(RobolectricTestRunner.class)
public class PtpPacketTest {
    /**
     * Every listener call in order, as the method name plus its arguments, for example
     * "onPropertyChanged[16, -1]".
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * A dynamic proxy lets one lambda record every method of the listener interface without
     * writing each override.
     */
    private final IPtpCamera.PtpCameraListener listener = (IPtpCamera.PtpCameraListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{IPtpCamera.PtpCameraListener.class},
            (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : Arrays.toString(args))));

    /**
     * PTP fields are little-endian, so every buffer the tests write uses this byte order.
     */
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Runs the command with data (null: none) and then the response code. */
    private void run(Command command, ByteBuffer data, int response) {
        // The lambda acts as the command's IO and delivers the containers straight into
        // receivedRead on the calling thread, with no USB in between.
        command.exec(cmd -> {
            if (data != null) {
                // The container length is the 12-byte head plus the bytes written so far, so 8
                // data bytes give 20.
                ByteBuffer c = le(12 + data.position());
                // The head holds the total length, type 2 for data, code 0 and transaction id 1.
                c.putInt(c.capacity()).putShort((short) 2).putShort((short) 0).putInt(1);
                // Only the written part of the backing array is copied, and the container is then
                // flipped so it can be read.
                c.put(data.array(), 0, data.position()).flip();
                cmd.receivedRead(c);
            }
            // Type 3 marks the response, and its code field carries the response code under test.
            ByteBuffer r = le(12).putInt(12).putShort((short) 3).putShort((short) response).putInt(1);
            r.flip();
            cmd.receivedRead(r);
        });
        // Drains the main looper so that anything the command posted there has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * onPropertyCodesReceived can queue commands for the new codes, and clearing the queue leaves
     * later queue checks with only what the tested command adds.
     */
    private <T extends PtpCamera> T mapped(T camera, Integer... codes) {
        camera.onPropertyCodesReceived(new HashSet<>(Arrays.asList(codes)));
        camera.queue.clear();
        return camera;
    }

    @Test
    public void valuesByDatatype() {
        // The calls below show that 0x5010 is reported as property 16.
        NikonCamera nikon = mapped(new NikonCamera(null, listener, null), 0x5010);
        // Four 0xFF bytes, of which each datatype reads as many as its width needs.
        ByteBuffer ff = le(4).putInt(-1);
        // the same bytes read as INT8, UINT8, INT16, UINT16: the sign follows the datatype
        for (int type = 1; type <= 4; type++) {
            // One byte of 0xFF reads -1 as INT8 and 255 as UINT8, and two bytes of 0xFF read -1 as
            // INT16 and 65535 as UINT16.
            run(new GetDevicePropValueCommand(nikon, 0x5010, type), ff, 0x2001);
        }
        assertEquals(Arrays.asList("onPropertyChanged[16, -1]", "onPropertyChanged[16, 255]",
                "onPropertyChanged[16, -1]", "onPropertyChanged[16, 65535]"), calls);

        // a busy camera: nothing is reported, the command goes to the back of the queue to be sent again
        calls.clear();
        GetDevicePropValueCommand busy = new GetDevicePropValueCommand(nikon, 0x5010, 3);
        // No data container is sent here, only the response 0x2019, which the command treats as
        // busy.
        run(busy, null, 0x2019);
        assertTrue(calls.isEmpty());
        // The same command object goes back into the queue; no new command is made.
        assertTrue(nikon.queue.contains(busy));
    }

    @Test
    public void descriptions() {
        // standard: a read-only INT16 enumeration keeps its signs, and the values are worded
        NikonCamera nikon = mapped(new NikonCamera(null, listener, null), 0x5010);
        // The layout is code 0x5010, datatype 3, a read-only flag of 0, default 0, current -333,
        // form 2 (enumeration), count 3, and then the values -1000, -333 and 1000.
        ByteBuffer d = le(64).putShort((short) 0x5010).putShort((short) 3).put((byte) 0)
                .putShort((short) 0).putShort((short) -333).put((byte) 2).putShort((short) 3)
                .putShort((short) -1000).putShort((short) -333).putShort((short) 1000);
        run(new GetDevicePropDescCommand(nikon, 0x5010), d, 0x2001);
        DevicePropDesc ev = nikon.getPropertyDesc(16);
        assertArrayEquals(new int[]{-1000, -333, 1000}, ev.description);
        // The values are worded as thousandths with one decimal and a sign on positives: -333
        // becomes "-0.3" and 1000 becomes "+1.0".
        assertArrayEquals(new String[]{"-1.0", "-0.3", "+1.0"}, ev.txtValues);
        assertTrue(ev.readOnly);
        // The current value -333 sits at index 1 of the enumeration.
        assertEquals(1, ev.getCurrentValueIdx());
        assertTrue(calls.get(0).startsWith("onPropertyDescChanged[16, "));
        // The description is reported before the current value.
        assertEquals("onPropertyChanged[16, -333]", calls.get(1));

        // Sony, all at once: back to back after an 8-byte head, no more than the camera has properties
        SonyCamera sony = mapped(new SonyCamera(null, listener, null), 0xD21E, 0x5007);
        // The 8-byte head is a count of 2 and a second int of 0, and the entries follow it back to
        // back.
        ByteBuffer all = le(128).putInt(2).putInt(0);
        // The entry is code 0x5007, datatype 4, two flag bytes, default 280, current 400, form 2,
        // count 2, and then the values 280 and 400.
        all.putShort((short) 0x5007).putShort((short) 4).put((byte) 1).put((byte) 1)
                .putShort((short) 280).putShort((short) 400).put((byte) 2).putShort((short) 2)
                .putShort((short) 280).putShort((short) 400);
        // The entry is code 0xD21E, datatype 6 with 4-byte values, default and current 0xFFFFFF,
        // form 1 (range), minimum 100, maximum 3200 and step -1.
        all.putShort((short) 0xD21E).putShort((short) 6).put((byte) 1).put((byte) 1)
                .putInt(0xFFFFFF).putInt(0xFFFFFF).put((byte) 1).putInt(100).putInt(3200).putInt(-1);
        // Only 0x5007 is supported, so the 0xD21E entry in the same data is not stored and
        // getPropertyDesc(14) stays null.
        sony.supportedProperties = Set.of(0x5007);
        run(new SonyGetAllDevicePropCommand(sony), all, 0x2001);
        // Apertures are hundredths: 280 reads "F2.8" and 400 reads "F4".
        assertArrayEquals(new String[]{"F2.8", "F4"}, sony.getPropertyDesc(2).txtValues);
        assertEquals(null, sony.getPropertyDesc(14));
        // The same data runs again, now with both codes supported.
        sony.supportedProperties = Set.of(0x5007, 0xD21E);
        run(new SonyGetAllDevicePropCommand(sony), all, 0x2001);
        // a range, with the step of -1 taken as none
        DevicePropDesc iso = sony.getPropertyDesc(14);
        // The step of -1 comes back as 0, and a range carries no enumerated values.
        assertEquals(Arrays.asList(100, 3200, 0, 0), Arrays.asList(iso.mini, iso.maxi, iso.step, iso.description.length));

        // Panasonic: 4-byte values for ISO, and a list longer than the data is cut to what came
        PanasonicCamera pana = mapped(new PanasonicCamera(null, listener, null));
        // The 10 before 400 and 800 claims more list entries than follow, so the description keeps
        // only the two that came; 800 is also the current value.
        ByteBuffer p = le(64).putInt(0x2000020).putInt(1).putInt(0).putInt(800).putInt(10)
                .putInt(400).putInt(800);
        PanasonicDevicePropCommand isoCommand = new PanasonicDevicePropCommand(pana, 0x2000020);
        // The command is encoded first, as it would be before being sent, and its output is not
        // checked.
        isoCommand.encodeCommand(le(32));
        run(isoCommand, p, 0x2001);
        // The description is stored under property 14, and the current value 800 is at index 1.
        DevicePropDesc panaIso = pana.getPropertyDesc(14);
        assertArrayEquals(new int[]{400, 800}, panaIso.description);
        assertEquals(1, panaIso.getCurrentValueIdx());
    }

    @Test
    public void nikonEvents() {
        NikonCamera nikon = mapped(new NikonCamera(null, listener, null), 0x5007);
        // The event data is a count of 3, then three events, each a 16-bit code and an int
        // parameter: 0x4006 with 0x5007, 0x4006 with the unmapped 0xD100, and 0x4002 with 7.
        ByteBuffer e = le(64).putShort((short) 3).putShort((short) 0x4006).putInt(0x5007)
                .putShort((short) 0x4006).putInt(0xD100).putShort((short) 0x4002).putInt(7);
        run(new NikonEventCheckCommand(nikon), e, 0x2001);
        // the aperture is read again, an unmapped property is not; the new object is reported
        assertEquals(1, nikon.queue.size());
        assertTrue(nikon.queue.peek() instanceof GetDevicePropDescCommand);
        assertEquals(List.of("onObjectAdded[7, 0]"), calls);
        // a count with its top bit set reads as negative: no events
        nikon.queue.clear();
        // Read as a signed 16-bit count, 0x8001 is -32767, so the event that follows is never
        // read.
        run(new NikonEventCheckCommand(nikon), le(8).putShort((short) 0x8001).putShort((short) 0x4006).putInt(0x5007), 0x2001);
        assertFalse(nikon.queue.iterator().hasNext());
    }
}
