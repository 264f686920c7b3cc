/*
 * Stand-in for the UVC camera library's ChipInfoUtil (the library and its native driver can't be
 * had here): only the type of an unused field of UvcPtpCamera2Activity.
 */
package com.serenegiant.usb;

public class ChipInfoUtil {
}
