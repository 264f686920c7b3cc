/*
 * Reads /system/build.prop once into a lazily created singleton and answers property lookups from
 * it. The constructor stores each "key=value" line, other than comment or import lines, in a map
 * and in a joined text copy. getValue checks that text for the key before reading the map, and
 * answers the model key from Build.MODEL instead. If reading fails, mDeviceInfo stays null and
 * every lookup except the model returns null.
 */
package com.nordevik.utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DeviceManager {
	
	private static final String TAG = DeviceManager.class.getName();

	private 	static DeviceManager mManager;
	private 	static final String	DEVICE_INFO_PATH = "/system/build.prop";
	
	public static final String DEVICE_BUILD_ID = "ro.build.id";
	public static final String DEVICE_BUILD_DISPLAY_ID = "ro.build.display.id";
	public static final String DEVICE_BUILD_DATE = "ro.build.date";
	public static final String DEVICE_BUILD_DATE_UTC = "ro.build.date.utc";
	public static final String DEVICE_BUILD_RELEASE = "ro.build.version.release";
	public static final String DEVICE_BUILD_VERSION_SDK = "ro.build.version.sdk";
	public static final String DEVICE_BUILD_VERSION_INCREMENTAL = "ro.build.version.incremental";
	public static final String DEVICE_PRODUCT_LOCALE_LANGUAGE = "ro.product.locale.language";
	public static final String DEVICE_PRODUCT_LOCALE = "ro.product.locale";
	public static final String DEVICE_PRODUCT_MODEL = "ro.product.model";
	public static final String DEVICE_PRODUCT_CPU_ABI = "ro.product.cpu.abi";
	public static final String DEVICE_OPENGLES_VERSION = "ro.opengles.version";
	
	/**
	 * The kept lines joined with CRLF; getValue uses this text only for a substring pre-check.
	 */
	private String 	mDeviceInfo;
	private	Map<String,String>	mDeviceKeyMap;
	
	private DeviceManager(Context context) {

		BufferedReader reader = null;
		
		try {
			//read the device properties from DEVICE_INFO_PATH file
			StringBuilder 	sb = new StringBuilder();
			
			String aline;
			mDeviceKeyMap = new HashMap<String, String>();
			
			reader = new BufferedReader(new FileReader(DEVICE_INFO_PATH));
			
			while ((aline = reader.readLine()) != null) {
				// Lines starting with "#" or "import" are skipped, and lines without "=" are
				// dropped.
				if (aline.startsWith("#") || aline.startsWith("import")) {
					continue;
				} else if (aline.contains("=")) {
					//parse key and value
					String key = aline.substring(0, aline.indexOf("="));
					String value = aline.substring(aline.indexOf("=") + 1);
					
					mDeviceKeyMap.put(key, value);
					
					sb.append(aline);
					sb.append("\r\n");
				}
			}
			
			mDeviceInfo = sb.toString();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Returns the shared instance, creating it on the first call with a non-null context
	 */
	public static DeviceManager getInstance (Context context) {
		// A null context on the first call returns null and leaves the instance unset, so a later
		// call with a context still creates it.
		if (mManager == null) {
			if (context != null) {
				mManager = new DeviceManager(context);
			}
			return mManager;
		}
		return mManager;
	}
	
	/**
	 * get the device properties by key
	 * @param key	reference DEVICE_*
	 * @return		value by key
	 */
	public  String getValue(String key) {
		// The model is answered from Build.MODEL, not from the file.
		if (DeviceManager.DEVICE_PRODUCT_MODEL.equals(key)) {
			return Build.MODEL;
		}
		
		// The contains check is a substring match over all lines, so the map lookup decides the
		// result and yields null unless the key matches exactly.
		if (mDeviceInfo != null && mDeviceInfo.contains(key))
			return mDeviceKeyMap.get(key);
		
		return null;
	}
}
