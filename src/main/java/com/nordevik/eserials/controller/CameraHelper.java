/*
 * Translates camera mode and record settings between the camera's text form (tags such as rec,
 * cap, pb and ing) and integer codes, and formats second and minute counts as clock-style text.
 * The string predicates test for substrings. The int predicates test the family bit of a mode
 * code: 0x10 for record, 0x20 for playback, 0x40 for capture. toStdCameraMode and toCameraModeName
 * map back and forth, so a name made by one returns its code through the other. All members are
 * static and share no state.
 */
package com.nordevik.eserials.controller;

import java.util.Locale;

public class CameraHelper {
    /**
     * Each mode code holds its family in the high bits and its sub-state in the low bits, so 0x21
     * is playback (0x20) in state 1; the int predicates below rely on this layout.
     */
    public static final int kCameraModePlaybackIdle = 0x20;
    public static final int kCameraModePlaybacking  = 0x21;
    public static final int kCameraModePlaybackPaused = 0x22;

    public static final int kCameraModeRecording    = 0x11;
    public static final int kCameraModeRecIdle      = 0x10;
    public static final int kCameraModeCaptureIdle  = 0x40;
    public static final int kCameraModeCaptureTimelapseIdle = 0x41;
    public static final int kCameraModeCaptureTimelapsing   = 0x42;
    public static final int kCameraModeBusy                 = 0x80;
    public static final int kCameraModeUnknown              = 0x00;

    public static final int kRecordModeNormal       = 1;
    public static final int kRecordModeTimeLapse    = 2;

    /**
     * Substring test, so pb, pb_ing and pb_paused all match; mode must not be null, since contains
     * is called on it directly.
     */
    public static boolean isPlaybackMode(String mode) {
        if (mode.contains("pb")) {
            return true;
        }
        return false;
    }

    public static boolean isCaptureMode(String mode) {
        if (mode.contains("cap")) {
            return true;
        }
        return false;
    }

    public static boolean isRecordMode(String mode) {
        if (mode.contains("rec")) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty formats are rejected before the case-sensitive substring test, so a lower-case
     * normal returns false.
     */
    public static boolean isRecordNormal(String fmt) {
        if (fmt == null || fmt.equals("")) {
            return false;
        }
        if (fmt.contains("Normal")) {
            return true;
        }
        return false;
    }

    public static boolean isRecordTimeLapse(String fmt) {
        if (fmt == null || fmt.equals("")) {
            return false;
        }
        if (fmt.contains("Timelapse")) {
            return true;
        }
        return false;
    }

    /**
     * Checks only for ing, so it is true for every running state name, including rec_ing, pb_ing
     * and cap_tl_ing.
     */
    public static boolean isRecording(String mode) {
        if (mode.contains("ing")) {
            return true;
        }
        return false;
    }

    /**
     * The family is chosen in the order rec, cap, pb, so a string holding more than one tag takes
     * the first. For example, cap_tl_ing gives 0x42, and a plain cap matches none of the
     * sub-states and falls through to 0x40.
     */
    public static int toStdCameraMode(String str) {
        if (str == null) {
            return CameraHelper.kCameraModeUnknown;
        }

        if (str.contains("rec")) {
            if (str.contains("ing")) {
                return CameraHelper.kCameraModeRecording;
            }
            else {
                return CameraHelper.kCameraModeRecIdle;
            }
        }
        else if (str.contains("cap")) {
            if (str.contains("cap_tl_ing")) {
                return CameraHelper.kCameraModeCaptureTimelapsing;
            }
            if (str.contains("cap_tl_idle")) {
                return CameraHelper.kCameraModeCaptureTimelapseIdle;
            }
            if (str.contains("cap_idle")) {
                return CameraHelper.kCameraModeCaptureIdle;
            }
            // cap_burst yields 0x43, the unnamed code that toCameraModeName turns back into
            // cap_burst.
            if (str.contains("cap_burst")) {
                return 0x43;
            }
            return CameraHelper.kCameraModeCaptureIdle;
        }
        else if (str.contains("pb")) {
            // ing is checked before pb_paused, and pb_paused contains no ing, so the two states
            // never collide.
            if (str.contains("ing")) {
                return kCameraModePlaybacking;
            }
            else if (str.contains("pb_paused")) {
                return kCameraModePlaybackPaused;
            }
            else {
                return CameraHelper.kCameraModePlaybackIdle;
            }
        }
        return CameraHelper.kCameraModeUnknown;
    }

    /**
     * Unparsable text makes Integer.valueOf throw; the exception is swallowed and the zero clock
     * is returned, the same as for null.
     */
    public static String formatRecordingTiming(String str) {
        if (str == null) {
            return "00:00:00";
        }

        try {
            return CameraHelper.formatRecordingTiming(Integer.valueOf(str));
        }
        catch (Exception e) {
        }
        return "00:00:00";
    }

    /**
     * Splits the seconds into hours, minutes and seconds, so 3725 gives 1, 2 and 5, printed as
     * 01:02:05. Hours are not capped, so 360000 prints as 100:00:00.
     */
    public static String formatRecordingTiming(int seconds) {
        int h = seconds / 3600;
        int ss = seconds % 3600;
        int m = ss / 60;
        int s = ss % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Minutes are not folded into hours, so 3725 seconds prints as 62:05.
     */
    public static String formatTimelapseTiming(int seconds) {
        int m = seconds / 60;
        int s = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }
    /**
     * Takes minutes rather than seconds: 125 gives 02h05m.
     */
    public static String formatRecordingRemain(int minute) {
        int h = minute / 60;
        int m = minute % 60;

        return String.format(Locale.getDefault(), "%02dh%02dm", h, m);
    }

    public static String formatRecordingRemain(String str){
        if(str == null) {
            return "00h00m";
        }
        try {
            return CameraHelper.formatRecordingRemain(Integer.valueOf(str));
        }
        catch (Exception e) {
        }
        return "00h00m";
    }

    /**
     * Any code with the 0x40 bit set counts, which covers 0x40 through 0x43; 0x4400 and 0x4500
     * lack that bit, so they are listed explicitly.
     */
    public static boolean isCaptureMode(int cameraMode) {
        if ((cameraMode & kCameraModeCaptureIdle) > 0) {
            return true;
        }
        if (cameraMode == 0x4400 || cameraMode == 0x4500) {
            return true;
        }
        return false;
    }

    public static boolean isPlaybackMode(int cameraMode) {
        if ((cameraMode & kCameraModePlaybackIdle) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: 0x11 & 0x10 is 0x10, so recording counts as record mode; busy (0x80) and unknown
     * (0x00) fail every family test.
     */
    public static boolean isRecordMode(int cameraMode) {
        if ((cameraMode & kCameraModeRecIdle) > 0) {
            return true;
        }

        return false;
    }

    public static boolean isRecordNormal(int recordMode) {
        return (recordMode == kRecordModeNormal);
    }

    public static boolean isRecordTimeLapse(int recordMode) {
        return (recordMode == kRecordModeTimeLapse);
    }

    /**
     * Reverses toStdCameraMode for the named codes and 0x43; busy, unknown and every other code
     * fall through to the default text.
     */
    public static String toCameraModeName(int cameraMode) {
        switch (cameraMode) {
            case CameraHelper.kCameraModePlaybackIdle:
                return "pb";
            case CameraHelper.kCameraModePlaybacking:
                return "pb_ing";
            case CameraHelper.kCameraModePlaybackPaused:
                return "pb_paused";

            case CameraHelper.kCameraModeRecording:
                return "rec_ing";
            case CameraHelper.kCameraModeRecIdle:
                return "rec";

            case CameraHelper.kCameraModeCaptureIdle:
                return "cap";
            case CameraHelper.kCameraModeCaptureTimelapseIdle:
                return "cap_tl_idle";
            case CameraHelper.kCameraModeCaptureTimelapsing:
                return "cap_tl_ing";
            case 0x43:
                return "cap_burst";
        }
        return "unkonwn";
    }

}
