package com.solsara.pip.usb.ptp;

/**
 * A focus point of the live view. Only the type of IPtpCamera.getFocusPoints: the cameras here
 * report none.
 */
public class FocusPoint {
}
