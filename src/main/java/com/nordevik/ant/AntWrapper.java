/*
 * Holds the shared constants for usage reporting (event name strings, manifest key names, channel
 * values and GPU preference keys) plus a set of static notify and sync entry points that callers
 * invoke from camera, gallery and firmware code. All state is static and class-wide, including a
 * SharedPreferences handle cached lazily by getGPUInfo. Because GLOBAL_DISABLE is a compile-time
 * true, every method that tests it returns at once, and notifyAppEvent and syncSettings return
 * unconditionally, so the public methods do no work and need no call order.
 */
package com.nordevik.ant;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.upgrade.CameraFirmware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;

public final class AntWrapper {

	/**
	 * Compile-time constant tested at the top of the notify methods; while true, those methods
	 * return before touching their arguments, so callers can invoke them from anywhere without
	 * side effects.
	 */
	public static final boolean GLOBAL_DISABLE = true;
	private static final String TAG = "AntWrapper";
	
	private static Location _lastLocation;
	
	private static String _IMEI = null;
	private static String _MAC = null;
	
	private static JSONObject _jAppEvent;
	private static JSONObject _jDeviceEvent;
	
	/**
	 * Name of the private SharedPreferences file that getGPUInfo reads, using one of the four
	 * GPU_* keys below as the lookup key.
	 */
	public static final String GPU_PREF_KEY = "AntWapperGpuInfo";
	public static final String GPU_VENDOR = "GPU_VENDOR";
	public static final String GPU_EXTENSIONS = "GPU_EXTENSIONS";
	public static final String GPU_VERSION = "GPU_VERSION";
	public static final String GPU_RENDERER = "GPU_RENDERER";
	
	/**
	 * Opened on the first getGPUInfo call from whatever Context arrives then, and reused
	 * afterwards even if a later call passes a different Context.
	 */
	private static SharedPreferences prefs;
	
	public static final String MANIFEST_ANT_APPKEY = "ANT_APPKEY";
	public static final String MANIFEST_ANT_CHANNEL = "ANT_CHANNEL";
	public static final String MANIFEST_ANT_SIGNATURE = "ANT_SIGNATURE";
	
	public static final String MANIFEST_ANT_CHANNEL_WDJ  = "wandoujia"; // 豌豆荚
	public static final String MANIFEST_ANT_CHANNEL_360  = "360";       // 360应用市场
	public static final String MANIFEST_ANT_CHANNEL_UMENG  = "umeng";
	public static final String MANIFEST_ANT_CHANNEL_GOOGLE  = "google";   // 谷歌市场
	public static final String MANIFEST_ANT_CHANNEL_BAIDU  = "baidu";  // 百度云市场
	public static final String MANIFEST_ANT_CHANNEL_ALIBABA  = "alibaba";  // 阿里云市场

	
	private static final String[] settings_boolean_keys = 
		{
			EagleSharedReference.REF_KEY_AUTO_SAVE_IMAGE,
		};
	

	/**
	 * Event names grouped by screen: camera control actions, gallery menu items, gallery tabs,
	 * gallery viewers and online firmware steps; the string values, not the constant names, are
	 * what identify each event.
	 */
	public static final String EV_CTRL_TO_PHOTO_MODE = "ctrl_mode_to_photo";
	public static final String EV_CTRL_TO_VIDEO_MODE = "ctrl_mode_to_video";
	public static final String EV_CTRL_CONT_SHOT = "ctrl_cont_shot";
	public static final String EV_CTRL_CAPTURE = "ctrl_capture";
	public static final String EV_CTRL_BURST = "ctrl_burst";
	public static final String EV_CTRL_BULB = "ctrl_bulb";
	public static final String EV_CTRL_TIMELAPSE = "ctrl_timelapse";
	public static final String EV_CTRL_ZOOM = "ctrl_zoom";
	public static final String EV_CTRL_SELFCAPTURE = "ctrl_selfcapture";
	public static final String EV_CTRL_TO_MF_FAR2 = "ctrl_mf_far2";
	public static final String EV_CTRL_TO_MF_FAR1 = "ctrl_mf_far1";
	public static final String EV_CTRL_TO_MF_NEAR1 = "ctrl_mf_near1";
	public static final String EV_CTRL_TO_MF_NEAR2 = "ctrl_mf_near2";
	public static final String EV_CTRL_TO_MF_AF = "ctrl_afmf";
	public static final String EV_CTRL_RECORDING = "ctrl_recording";
	public static final String EV_CTRL_TV = "ctrl_shutter_speed";
	public static final String EV_CTRL_AV = "ctrl_aperture";
	public static final String EV_CTRL_ISO = "ctrl_iso";
	public static final String EV_CTRL_EXPOSURE = "ctrl_exposure";
	public static final String EV_CTRL_WB = "ctrl_white_balance";
	public static final String EV_CTRL_JUMP_TO_GALLERY = "ctrl_jump_to_gallery";
	
	public static final String EV_GALLERY_MENU_SHARE = "gallery_menu_share";
	public static final String EV_GALLERY_MENU_TETHERING = "gallery_menu_tethering";
	public static final String EV_GALLERY_MENU_DOWNLOAD = "gallery_menu_download";
	public static final String EV_GALLERY_MENU_SAVE = "gallery_menu_save";
	public static final String EV_GALLERY_MENU_DELETE = "gallery_menu_delete";

	public static final String EV_GALLERY_TAB_IMAGE = "gallery_tab_image";
	public static final String EV_GALLERY_TAB_RAW = "gallery_tab_raw";
	public static final String EV_GALLERY_TAB_VIDEO = "gallery_tab_video";

	public static final String EV_GALLERY_VIEW_IMAGE = "gallery_view_image";
	public static final String EV_GALLERY_VIEW_RAW = "gallery_view_raw";
	public static final String EV_GALLERY_VIEW_VIDEO = "gallery_view_video";
	
	public static final String WEYEFEYE_FIRMWARE_ONLINE_UPLOAD = "weyefeye_firmware_online_upload";
	public static final String WEYEFEYE_FIRMWARE_ONLINE_UPGRADE = "weyefeye_firmware_online_upgrade";	

	
	/**
	 * Builds a text dump whose first line is "abi: " plus Build.CPU_ABI, followed by every line of
	 * /proc/cpuinfo, each ending in a newline. If the file is absent only the abi line is
	 * returned; on an IOException the lines read so far are kept and the stack trace is printed.
	 */
	private static String getCPUInfo() {
		
		StringBuffer sb = new StringBuffer(); 
		sb.append("abi: ").append(Build.CPU_ABI).append("\n"); 
		if(new File("/proc/cpuinfo").exists()) { 
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo"))); 
				String line; 
				while((line = br.readLine()) != null) { 
					sb.append(line + "\n"); 
				} 
				br.close(); 
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
		return sb.toString(); 
		
	};
	
	/**
	 * The Context is used only to open prefs on the first call; a key that was never written
	 * yields the empty string rather than null.
	 */
	private static String getGPUInfo(final Context activity, final String key)
	{
		if (prefs == null) prefs = activity.getSharedPreferences(GPU_PREF_KEY, Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}
	
	/**
	 * Returns immediately while GLOBAL_DISABLE is true.
	 */
	public static void notifyDeviceEvent(final Context activity) {
		if (GLOBAL_DISABLE) return;
	}
	
	/**
	 * Same guard as the other notify methods; cFirm, cInfo and action are not read.
	 */
	public static void notifyFirmwareUpgradeEvent(final Context activity, final CameraFirmware cFirm, final CameraInfo cInfo, String action) {

		if (GLOBAL_DISABLE) return;
	}
	
	public static void notifyEagleFirmwareEvent(final Context activity, final CameraInfo cInfo) {
		if (GLOBAL_DISABLE) return;
	}

	
	/**
	 * Returns unconditionally, without consulting GLOBAL_DISABLE.
	 */
	public static void notifyAppEvent(final Context activity) {
		return;
	}
	
	/**
	 * Returns unconditionally; eSharedRef is not read.
	 */
	public static void syncSettings(final Context activity,final EagleSharedReference eSharedRef) {
		return;
	}
	
	/**
	 * Returns before anything runs; loc and provider are not stored in _lastLocation.
	 */
	public static void  notifyGpsEvent(final Context activity, Location loc, String provider) {
		
		if (GLOBAL_DISABLE) return;
		
	}

	
}
