/*
 * Implements the worker listener with empty callbacks and ignores the given context.
 */
package com.solsara.pip.usb.ptp;

import android.content.Context;

public class WorkerNotifier implements IPtpCamera.WorkerListener {

	public WorkerNotifier(Context ctx) {
	}
	
	@Override
	public void onWorkerStarted() {
	}

	@Override
	public void onWorkerEnded() {
	}

}
