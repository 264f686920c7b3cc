/*
 * Carries a media file's width, height, duration and time scale and turns them into display
 * labels; a fake instance yields null for both labels.
 */
package com.nordevik.eserials.controller;

import java.util.Locale;

public class CameraMediaInfo {
    private static final String TAG = "CameraMediaInfo";
    public int w;
    public int h;
    /**
     * Whole units left after CameraRespond.getCameraMediaInfo divides the raw duration by vts;
     * durationText treats it as seconds.
     */
    public int dur;
    public int vts;
    public boolean fake = false;

    public Boolean compatibleWithAndroid() {
        return true;
    }

    public String resolutionText() {
        if (this.fake == true) {
            return null;
        }
        String resolution;
        // Height is checked before width, so 3840x2160 gives 4K but 1920x1080 gives 1080P; an
        // unmatched size prints its height, for example 480.
        if (this.h == 1080) {
            resolution = "1080P";
        } else if (this.h == 1440) {
            resolution = "1440P";
        } else if (this.h == 720) {
            resolution = "720P";
        } else if (this.w == 1920) {
            resolution = "1920P";
        } else if (this.w == 2880) {
            resolution = "2160P";
        } else if (this.w == 4096) {
            resolution = "4096P";
        } else if (this.w == 3840) {
            resolution = "4K";
        } else if (this.w == 848) {
            resolution = "WVGA";
        } else {
            resolution = String.format(Locale.US, "%s", this.h);
        }
        return resolution;
    }

    public String durationText() {
        if (this.fake == true) {
            return null;
        }

        // Minutes are not capped, so 3725 prints as 62:05.
        int min = this.dur / 60;
        int sec = this.dur % 60;

        return String.format(Locale.US, "%02d:%02d", min, sec);
    }
}
