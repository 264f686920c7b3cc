/*
 * Stand-in for the UVC camera library's RecordParams (AndroidUSBCamera's encoder, which can't be
 * had here): what a recording or SSP push is asked for. isSsp pushes the stream to the LAN
 * instead of writing recordPath.
 */
package com.serenegiant.usb.encoder;

/**
 * It has setters only, unlike the library's RecordParams, so nothing reads the settings back.
 */
public class RecordParams {
    private String recordPath;
    private int recordDuration;
    private boolean voiceClose;
    private boolean isAutoSave;
    private boolean isSupportOverlay;
    public boolean isSsp;

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public void setRecordDuration(int recordDuration) {
        this.recordDuration = recordDuration;
    }

    public void setVoiceClose(boolean voiceClose) {
        this.voiceClose = voiceClose;
    }

    public void setAutoSave(boolean autoSave) {
        isAutoSave = autoSave;
    }

    public void setSupportOverlay(boolean supportOverlay) {
        isSupportOverlay = supportOverlay;
    }
}
