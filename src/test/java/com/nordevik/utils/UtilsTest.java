package com.nordevik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.nordevik.eserials.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The input checks and display formatters that screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void inputChecks() {
        assertTrue(Utils.isIp("127.0.0.1"));
        assertTrue(Utils.isIp("255.255.255.0"));
        assertFalse(Utils.isIp("256.1.1.1"));
        assertFalse(Utils.isIp("1.2.3"));
        assertFalse(Utils.isIp("a.b.c.d"));

        assertTrue(Utils.isSSID("My Camera_01"));
        assertFalse(Utils.isSSID("caméra"));
        assertTrue(Utils.isSSIDPassCode("12345678"));
        assertFalse(Utils.isSSIDPassCode("1234567"));
        assertFalse(Utils.isSSIDPassCode(new String(new char[64]).replace('\0', 'a')));

        assertTrue(Utils.isNumOrLetter("CAM123"));
        assertFalse(Utils.isNumOrLetter("CAM-1"));
        assertTrue(Utils.isNumber("2000"));
        assertFalse(Utils.isNumber("20k"));
        assertFalse(Utils.isNumber(""));
    }

    @Test
    public void formatters() {
        Context c = RuntimeEnvironment.getApplication();
        assertArrayEquals(new int[]{16, 9}, Utils.simpleFraction(1920, 1080));
        assertArrayEquals(new int[]{3, 2}, Utils.simpleFraction(6000, 4000));
        assertEquals("512.0KB/2.0MB", Utils.formatDownloadProgress(512 * 1024, 2 * 1024 * 1024));

        assertEquals(c.getString(R.string.eagle_v_wb_sunny), Utils.getLocaleStringForNetwork(c, "Sunny"));
        assertEquals("5600K", Utils.getLocaleStringForNetwork(c, "5600K"));
        assertEquals(c.getString(R.string.setting_switch_on), Utils.getOnOffString(c, "On"));
        assertEquals(c.getString(R.string.eagle_config_k_white_balance), Utils.getStringForKey(c, "wb"));
        assertEquals("no_such_key", Utils.getStringForKey(c, "no_such_key"));
        assertEquals(Color.GREEN, Utils.mappingColorStringToColorId(R.string.color_green));
    }

    @Test
    public void lumaHistogram() {
        int[] argb = {0xFFFFFFFF, 0xFF000000, 0xFFFF0000, 0xFFFFFFFF};
        int[] y = new int[4];
        int[] hist = new int[256];
        hist[7] = 3;
        Utils.initYuvPointsRange(hist);
        Utils.formatArgb2YuvY(argb, y, 4);
        Utils.calculateYuvPointsRange(y, 3, hist);
        assertEquals(255, y[0]);
        assertEquals(0, y[1]);
        assertEquals(76, y[2]);
        assertEquals(1, hist[255]);
        assertEquals(1, hist[0]);
        assertEquals(0, hist[7]);
    }
}
