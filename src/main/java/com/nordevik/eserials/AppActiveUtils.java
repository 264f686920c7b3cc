/*
 * Decides whether a pause of an activity means the user left the app. Code that starts or finishes
 * an activity, or handles back, first sets sKeeyCameraSessionWhenPause. onActivityPause clears
 * that flag and returns false; if the flag is not set, it closes the camera and BLE sessions,
 * records a home or menu press and returns true. The next onActivityResume then resumes the BLE
 * session once.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordevik.ble.BleController;
import com.nordevik.eserials.controller.CameraController;

public class AppActiveUtils {

	private static final String TAG = "AppActiveUtils";
	private static final boolean DEBUG = false;
	private static boolean sKeeyCameraSessionWhenPause;
	private static boolean mIsPressHomeOrMenuKey;
	private static boolean mAcquireSessionWhenActivityResume;

	public static boolean getIsPressHomeOrMenuKeyValue() {
		return mIsPressHomeOrMenuKey;
	}

	public static void startActivity(Context context, Intent intent) {
		keepSessionOn();
		if (context == null || intent == null) {
			return;
		}
		context.startActivity(intent);
	}

	public static void startActivityForResult(Context context, Intent intent,
			int requestCode) {
		keepSessionOn();
		if (context == null || intent == null) {
			return;
		}
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	public static void finish(String tag) {
		keepSessionOn();
	}

	public static void keepSessionOn() {
		sKeeyCameraSessionWhenPause = true;
	}

	public static void onBackKeyPress(String tag) {
		sKeeyCameraSessionWhenPause = true;
	}

	public static boolean onActivityPause(String tag) {
		if (sKeeyCameraSessionWhenPause) {
			mIsPressHomeOrMenuKey = false;
			sKeeyCameraSessionWhenPause = false;
			return false;
		} else {
			Log.d(TAG, "CLOSE SESSION");
			mIsPressHomeOrMenuKey = true;
			// Set so that only the resume after this close calls resumeSession.
			mAcquireSessionWhenActivityResume = true;
			CameraController.getSharedCameraController().closeSession(null);
			BleController bleController = BleController.getSharedInstance();
			bleController.closeSession();
			bleController.setConnectedAndVerified(false);
			return true;
		}
	}

	public static void onActivityResume(String tag) {
		// Cleared on resume, so a flag left by a start that never paused this activity cannot keep
		// the sessions open on a later real exit.
		sKeeyCameraSessionWhenPause = false;
		if (mAcquireSessionWhenActivityResume) {
			BleController bleController = BleController.getSharedInstance();
			bleController.resumeSession();
			mAcquireSessionWhenActivityResume = false;
		}
	}

}
