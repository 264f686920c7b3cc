/*
 * Checks how CameraFirmware turns version strings into one comparable number, and how needUpgrade
 * weighs the packaged firmware's version against the version a camera reports.
 */
package com.nordevik.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How firmware versions compare: major * 1000 + minor. */
public class CameraFirmwareTest {
    private static CameraFirmware firmware(String version) {
        // Only the version changes between cases. The name, model, file and empty fields stay
        // fixed.
        return new CameraFirmware("E2 firmware", "E2", version, "E2fw.zbin", "", "", "");
    }

    @Test
    public void versionsCompareAsMajorAndMinor() {
        assertEquals(4001, CameraFirmware.getVersion("4.1"));
        // Parts after the minor are dropped, so 1.2.7 gives 1*1000 + 2 = 1002.
        assertEquals(1002, CameraFirmware.getVersion("1.2.7"));
        // the minor is a number, not a decimal fraction: 0.1 is older than 0.09 and 0.10
        assertEquals(1, CameraFirmware.getVersion("0.1"));
        assertEquals(9, CameraFirmware.getVersion("0.09"));
        assertEquals(10, CameraFirmware.getVersion("0.10"));
        assertEquals(CameraFirmware.INVALID_VERSION, CameraFirmware.getVersion("1.x"));

        // 0.99 parses to 99, which is below the 1000 that 1.0 gives, so the upgrade is offered.
        assertTrue(firmware("1.0").needUpgrade("0.99"));
        assertFalse(firmware("1.0").needUpgrade("1.0"));
        assertFalse(firmware("1.0").needUpgrade("1.1"));
        // An unreadable reported version asks for the upgrade, while an unreadable packaged
        // version never offers one.
        assertTrue(firmware("1.0").needUpgrade("unknown"));
        assertFalse(firmware("beta").needUpgrade("0.1"));
    }
}
