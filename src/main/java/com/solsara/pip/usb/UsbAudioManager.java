package com.solsara.pip.usb;

/**
 * The USB audio (UAC) input of the camera. Only the type of a field of UvcPtpCamera2Activity,
 * which never sets it: the UAC sound reaches the app through the texture view's volume callback.
 */
public class UsbAudioManager {
}
