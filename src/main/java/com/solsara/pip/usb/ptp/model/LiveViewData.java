/*
 * Carries one decoded live view bitmap from the frame reader to its listener.
 */
package com.solsara.pip.usb.ptp.model;

import android.graphics.Bitmap;

/**
 * One live view frame; the object is reused from frame to frame.
 */
public class LiveViewData {

    public Bitmap bitmap;
}
