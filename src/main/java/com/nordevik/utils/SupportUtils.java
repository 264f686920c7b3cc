/*
 * Decides from a camera's firmware version whether a feature is supported, using the number that
 * CameraFirmware.getVersion derives from softwareVersion.
 */
package com.nordevik.utils;

import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.upgrade.CameraFirmware;

public class SupportUtils {

    private static final String TAG = SupportUtils.class.getName();

    public static final int SUPPORT_LIVE = 1;

    private static final int SUPPORT_LIVE_MIN_VERSION = 29; //支持的最低版本

    /**
     * 机身版本是否支持某些功能
     */
    public static boolean support(int what, CameraInfo cameraInfo) {
        // Missing camera info counts as supported, and an unknown feature code falls through the
        // switch to false. Live needs version 29 or above: 28 gives false, 29 gives true.
        if (cameraInfo == null) {
            return true;
        }

        int version = getVersion(cameraInfo);
        switch (what) {
            case SUPPORT_LIVE:
                return version >= SUPPORT_LIVE_MIN_VERSION;
        }
        return false;
    }

    private static int getVersion(CameraInfo cameraInfo) {
        return CameraFirmware.getVersion(cameraInfo.softwareVersion);
    }
}
