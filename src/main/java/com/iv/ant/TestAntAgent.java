/*
 * Sends sample analytics events through AntAgent.onEvent, one method per event category, using the
 * caller's Context. Each JSON-based method builds a fresh JSONObject whose "Type" key names the
 * category and fills it with fixed sample values before passing it on. The click method instead
 * passes plain event-name strings. The methods share no state apart from the log tag, so they can
 * be called in any order.
 */
package com.iv.ant;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TestAntAgent {

	private static final String TAG = "TestAntAgent";

	public void TestDeviceEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		// If any put throws, the stack trace is printed and the body is still sent, carrying only
		// the keys added before the failure.
		try {
			Body.put("Type", "Device");
			Body.put("Model", "Nexus 5");
			Body.put("OS", "Android");
			Body.put("Version", "2.3");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);
	}
	
	public void TestErrorEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		JSONObject App = new JSONObject();
		JSONObject Camera = new JSONObject();
		JSONObject Device = new JSONObject();
		try {
			Body.put("Type", "Error");
			// App and Camera are attached before they are filled. JSONObject.put stores the object
			// reference, so the later puts still show up inside Body. Device is never filled, so
			// the event carries an empty "Device" object.
			Body.put("App", App);
			Body.put("Camera", Camera);
			Body.put("Device", Device);
			Body.put("Log", "xxxxx");
			
			App.put("Type", "App");
			App.put("Version", "1.0.4");
			App.put("VersionCode", "11");
			App.put("Channel", "google");
			App.put("Signature", "xxxxxx");
			App.put("Package", "com.nordevik.weyefeye");

			Camera.put("Type", "Camera");
			Camera.put("TBD_xxx", "camera_xxx_info");
			// This value contains a literal double quote. JSONObject.toString escapes it as \",
			// which makes this event exercise embedded quotes in serialised values.
			Camera.put("TBD_str_in_str", "camera_str_\"_info");
			Camera.put("IdVendor", "04b0");
			Camera.put("IdProduct", "042a");
			Camera.put("Model", "D800");
			Camera.put("Manufacturer", "Nikon Corporation");
			Camera.put("DeviceVersion", "V1.02");
		} catch (JSONException e) {
			Log.e(TAG, "TestErrorEvent failed!");
			e.printStackTrace();
			// Returning here skips onEvent, so a half-built error body is never sent. Most other
			// methods here send it anyway.
			return;
		}
		AntAgent.onEvent(context, Body);
		return;
	}
	
	public void TestCameraEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		try {
			Body.put("Type", "Camera");
			Body.put("IdVendor", "04b0");
			Body.put("IdProduct", "042a");
			Body.put("Model", "D800");
			Body.put("Manufacturer", "Nikon Corporation");
			Body.put("DeviceVersion", "V1.02");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);
	}
	
	public void TestFirmwareEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		try {
			Body.put("Type", "Firmware");
			Body.put("Version", "0.10.8");
			Body.put("MacAddr", "11:22:33:44:55:66");
			Body.put("GitCommit", "8bfccf4");
			Body.put("TBD_xxx", "wf1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);
	}
	
	public void TestAppEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		try {
			Body.put("Type", "App");
			Body.put("Platform", "android");
			Body.put("Version", "1.0.4");
			Body.put("VersionCode", "11");
			Body.put("Channel", "google");
			Body.put("Signature", "xxxxxx");
			Body.put("Package", "com.nordevik.weyefeye");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);
	}
	
	public void TestSettingsEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		try {
			Body.put("Type", "Settings");
			// The flags are stored as the string "true" through String.valueOf, so they serialise
			// as quoted strings rather than JSON booleans.
			Body.put("sound_key_capture_on", String.valueOf(true));
			Body.put("historgam_on", String.valueOf(true));
			Body.put("recording_line_16_9_on", String.valueOf(true));
			Body.put("upgrade_notify_off", String.valueOf(true));
			Body.put("auto_save_off", String.valueOf(true));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);
	}

	
	public void TestUpgradeEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		try {
			Body.put("Type", "Upgrade");
			// Three Upgrade events are sent in turn (System, Firmware, App), distinguished only by
			// SubType and the version fields.
			Body.put("SubType", "System");
			Body.put("Platform", "android");
			Body.put("From", "6.0");
			Body.put("To", "7.0");
			Body.put("FromName", "iPhone 5");
			Body.put("ToName", "iPhone 5C");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);

		// A new object is created for each event, so the body already handed to onEvent is not
		// changed afterwards.
		Body = new JSONObject();
		try {
			Body.put("Type", "Upgrade");
			Body.put("SubType", "Firmware");
			Body.put("Platform", "android");
			Body.put("From", "0.10.4");
			Body.put("To", "0.10.5");
			Body.put("FromName", "wf1");
			Body.put("ToName", "wf1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);
		
		Body = new JSONObject();
		try {
			Body.put("Type", "Upgrade");
			Body.put("Platform", "android");
			Body.put("SubType", "App");
			Body.put("From", "1.0.4");
			Body.put("To", "1.0.5");
			Body.put("FromName", "wf_android_1.0.4");
			Body.put("ToName", "wf_android_1.0.5");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);

	}

	public void TestOtherEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		try {
			Body.put("Type", "Others");
			Body.put("AnyThing0", "*");
			Body.put("AnyThing1", "*");
			Body.put("AnyThing2", "*");
			Body.put("AnyThing3", "*");
			Body.put("AnyThing4", "*");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AntAgent.onEvent(context, Body);
	}
	
	public void TesGpsEvent(Context context)
	{
		JSONObject Body = new JSONObject();
		try {
			Body.put("Type", "Gps");
			// Unlike the other methods, these values are JSON numbers, not strings: two doubles,
			// an int for Accuracy, and a negative double for Altitude.
			Body.put("Latitude", 22.58737393);
			Body.put("Longtitude", 113.94025436);
			Body.put("Accuracy", 247);
			Body.put("Altitude", -29.0);
			Body.put("CorelatedId", "capture");
		} catch (JSONException e) {
			Log.e(TAG, "TestGpsEvent failed!");
			e.printStackTrace();
			// Like TestErrorEvent, a put failure logs and returns without sending anything.
			return;
		}
		AntAgent.onEvent(context, Body);
	}	

	public void TestClickEvent(Context context)
	{
		// Uses the onEvent overload that takes a name string instead of a body. Eleven events are
		// sent in total: "test.capture" 7 times, "test.av" 2 times and "test.tv" 2 times.
		AntAgent.onEvent(context, "test.capture");
		AntAgent.onEvent(context, "test.av");
		AntAgent.onEvent(context, "test.tv");
		AntAgent.onEvent(context, "test.capture");
		AntAgent.onEvent(context, "test.capture");
		AntAgent.onEvent(context, "test.av");
		AntAgent.onEvent(context, "test.tv");
		AntAgent.onEvent(context, "test.capture");
		AntAgent.onEvent(context, "test.capture");
		AntAgent.onEvent(context, "test.capture");
		AntAgent.onEvent(context, "test.capture");
	}
}
