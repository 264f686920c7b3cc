/*
 * Contract for a camera action that runs against PtpCamera.IO and can be reset.
 */
package com.solsara.pip.usb.ptp;

public interface PtpAction {
	public void exec(PtpCamera.IO io);
	public void reset();
}
