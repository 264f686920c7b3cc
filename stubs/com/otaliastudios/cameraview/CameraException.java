// Stand-in for CameraView's error (com.otaliastudios.cameraview.CameraException): why the phone
// camera could not be used.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    /** The camera could not be opened: the app may not use it. */
    public static final int REASON_FAILED_TO_CONNECT = 1;

    private final int mReason;

    CameraException(int reason) {
        super("camera error " + reason);
        mReason = reason;
    }

    public int getReason() {
        return mReason;
    }
}
