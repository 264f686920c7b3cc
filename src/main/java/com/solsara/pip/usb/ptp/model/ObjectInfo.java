package com.solsara.pip.usb.ptp.model;

/**
 * The PTP ObjectInfo dataset of a stored picture. It only names the type of
 * IPtpCamera.RetrieveImageInfoListener: the app retrieves no image infos, so none is read.
 */
public class ObjectInfo {
}
