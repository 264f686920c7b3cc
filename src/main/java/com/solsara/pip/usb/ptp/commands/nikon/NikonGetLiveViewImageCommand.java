/*
 * Requests one live view frame with the vendor operation and decodes its JPEG into the shared
 * LiveViewData. Each frame that decodes is reported to the camera.
 */
package com.solsara.pip.usb.ptp.commands.nikon;

import android.graphics.BitmapFactory;

import com.solsara.pip.usb.ptp.NikonCamera;
import com.solsara.pip.usb.ptp.PtpCamera;
import com.solsara.pip.usb.ptp.model.LiveViewData;

import java.nio.ByteBuffer;

/**
 * Fetches one live view frame: a header whose size differs between models, then a JPEG, which
 * is found by its start marker. The frame goes to the camera as soon as it is read, since the
 * live view action hands this command straight to the IO.
 */
public class NikonGetLiveViewImageCommand extends NikonCommand {

    private final LiveViewData data;

    public NikonGetLiveViewImageCommand(NikonCamera camera, LiveViewData data) {
        super(camera);
        this.data = data;
        needDataReceived = true;
    }

    @Override
    public void exec(PtpCamera.IO io) {
        io.handleCommand(this);
    }

    @Override
    public void encodeCommand(ByteBuffer bb) {
        // Nikon GetLiveViewImg
        encodeCommand(bb, 0x9203);
    }

    @Override
    protected void decodeData(ByteBuffer bb, int length) {
        // Reads the backing array directly, so the buffer must be array-backed. The scan starts
        // where the container header ended.
        byte[] a = bb.array();
        for (int i = bb.position(); i + 1 < length; i++) {
            if ((a[i] & 0xff) == 0xff && (a[i + 1] & 0xff) == 0xd8) {
                // Decodes from the marker to the container's end. A failed decode leaves bitmap
                // null, and no frame is reported.
                data.bitmap = BitmapFactory.decodeByteArray(a, i, length - i);
                if (data.bitmap != null) {
                    camera.onLiveViewData(data);
                }
                return;
            }
        }
        // With no start marker found, the frame is dropped and nothing is reported.
        data.bitmap = null;
    }
}
