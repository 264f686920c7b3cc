/*
 * Static entry point that keeps one AntActivityCache per context class, installs a process-wide
 * crash handler, and detects app and OS version changes. getActivitycache first runs ensureInit,
 * which creates the cache map and chains a default uncaught-exception handler that writes an Error
 * event through one cached activity before delegating and exiting. Time events are routed through
 * the cache found for the calling context. The two upgrade checks share one lazily opened
 * SharedPreferences, compare a stored version with the current one, commit the new value, and
 * build an Upgrade event only when an earlier value was stored and differs.
 */
package com.iv.ant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.iv.reporter.ReportLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class AntAgent {
    private static final String TAG = "AntAgent";
    public static boolean DEBUG_ON = true;
    public static final boolean GLOBAL_DISABLE = true;

    /**
     * Map from a context's class string to its AntActivityCache, created on first use by
     * ensureInit; contexts of the same class share one cache.
     */
    private static HashMap<String, AntActivityCache> sActivityCache;
    /**
     * The default handler found before the custom one was installed, kept so the crash handler can
     * pass the exception on to it.
     */
    private static Thread.UncaughtExceptionHandler sDefaultUEH;

    public static final String EVENT_ATTRI_NOW = "Now"; // type: String. (GMT)
    public static final String EVENT_ATTRI_OS = "OS"; // type: String. (ubuntu, android, firefox, ...)
    public static final String EVENT_ATTRI_PLATFORM = "Platform"; // type: String. (ubuntu, android, firefox, ...)
    public static final String EVENT_ATTRI_CLICK = "Click"; // type: String
    public static final String EVENT_ATTRI_LOG = "Log"; // type: String
    public static final String EVENT_ATTRI_TYPE = "Type"; // type: String
    public static final String EVENT_ATTRI_SUB_TYPE = "SubType"; // type: String. System, Firmware, ... within UPGRADE
    public static final String EVENT_ATTRI_TIME_EVENT = "TimeEvent"; // type: String
    public static final String EVENT_ATTRI_EVENT_ID = "EventId";
    public static final String EVENT_ATTRI_SECONDS = "Seconds";
    public static final String EVENT_ATTRI_SIGNATURE = "Signature";
    public static final String EVENT_ATTRI_APP_KEY = "AppKey";
    public static final String EVENT_ATTRI_PACKAGE = "Package";
    public static final String EVENT_ATTRI_CHANNEL = "Channel";
    public static final String EVENT_ATTRI_ACTIVITY = "Activity";
    public static final String EVENT_ATTRI_VERSION_CODE = "VersionCode";
    public static final String EVENT_ATTRI_VERSION = "Version";
    public static final String EVENT_ATTRI_SDK_INT = "SDK_INT";
    public static final String EVENT_ATTRI_DEVICE_VERSION = "DeviceVersion";
    public static final String EVENT_ATTRI_GIT_COMMIT = "GitCommit";
    public static final String EVENT_ATTRI_MAC_ADDR = "MacAddr";
    public static final String EVENT_ATTRI_SERIAL_NUMBER = "SerialNumber";
    public static final String EVENT_ATTRI_ID_VENDOR = "IdVendor";
    public static final String EVENT_ATTRI_ID_PRODUCT = "IdProduct";
    public static final String EVENT_ATTRI_IMEI = "IMEI";
    public static final String EVENT_ATTRI_MANUFACTURER = "Manufacturer";
    public static final String EVENT_ATTRI_MODEL = "Model";

    public static final String EVENT_ATTRI_GPS_LATITUDE = "Latitude";
    public static final String EVENT_ATTRI_GPS_LONGITUDE = "Longtitude";
    public static final String EVENT_ATTRI_GPS_ALTITUDE = "Altitude";
    public static final String EVENT_ATTRI_GPS_ACCURACY = "Accuracy";
    public static final String EVENT_ATTRI_GPS_CORELATED = "CorelatedId";

    public static final String EVENT_TYPE_ERR = "Error";
    public static final String EVENT_TYPE_APP = "App";
    public static final String EVENT_TYPE_GPS = "Gps";
    public static final String EVENT_TYPE_CAMERA = "Camera";
    public static final String EVENT_TYPE_SETTINGS = "Settings";
    public static final String EVENT_TYPE_DEVICE = "Device";
    public static final String EVENT_TYPE_COLLECTION = "Collection";
    public static final String EVENT_TYPE_FIRMWARE = "Firmware";
    public static final String EVENT_TYPE_OTHERS = "Others";

    /**
     * Sub-type values reuse the same strings as some top-level types ("Firmware", "App"), so they
     * are told apart only by whether they sit under Type or SubType.
     */
    public static final String EVENT_TYPE_UPGRADE = "Upgrade";
    public static final String EVENT_TYPE_UPGRADE_FIRMWARE = "Firmware";
    public static final String EVENT_TYPE_UPGRADE_APP = "App";
    public static final String EVENT_TYPE_UPGRADE_SYSTEM = "System";

    public static final String EVENT_VALUE_PLATFORM_ANDROID = "android";
    public static final String EVENT_VALUE_PLATFORM_IOS = "ios";
    public static final String EVENT_VALUE_PLATFORM_UBUNTU = "ubuntu phone";
    public static final String EVENT_VALUE_PLATFORM_FIREFOX = "firefox phone";
    public static final String EVENT_VALUE_PLATFORM_WIN_PHONE = "win phone";
    public static final String ANT_OS_ANDROID = "android";
    public static final String ANT_OS_IOS = "ios";

    public static final String AntUploadToServerOnPause = "AntUploadToServerOnPause";
    public static final String ANT_SPECIAL_KEY_CHARS = ".";
    public static final String ANT_SPECIAL_KEY_CHARS_REPLACEMENT = "_";

    public static void onEvent(Context context, JSONObject jEvent)
    {
    }

    public static void onEvent(Context context, String eventId)
    {
    }

    public static void onEventBegin(Context context, String eventId) {
    }

    public static void onEventEnd(Context context, String eventId) {
    }

    /**
     * Drops calls with a null context or id; otherwise the event goes to the cache for this
     * context's class, which timestamps it and queues or forwards it.
     */
    private static void onTimeEvent(Context context, String eventId, boolean begin) {
        if (null == context ||
            null == eventId) {
            if (DEBUG_ON) {
                Log.w(TAG, "onTimeEvent params null!");
            }
            return;
        }

        getActivitycache(context).handleTimeEvent(eventId, begin);
    }

    public static void onResume(Context context)
    {
    }

    public static void onPause(Context context)
    {
    }

    /**
     * Lazily creates the cache map and, while no previous default handler has been saved, installs
     * a default uncaught-exception handler that chains to the previous one. Runs on every
     * getActivitycache call.
     */
    private static void ensureInit() {
        if (null == sActivityCache) {
            sActivityCache = new HashMap<String, AntActivityCache>();
        }
        if (null == sDefaultUEH) {
            sDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.UncaughtExceptionHandler customUEH = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    thread.getStackTrace().toString();
                    Log.d(TAG, "Thread.DefaultUncaughtExceptionHandler, threadId: " + thread.getId());
                    ex.printStackTrace();
                    // The error event is written before delegating, because the previous default
                    // handler normally ends the process.
                    handleErrorEvent();
                    sDefaultUEH.uncaughtException(thread, ex);
                    // Ends the process in case the delegated handler returns.
                    System.exit(10);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(customUEH);
        }
    }

    /**
     * Keys by Class.toString(), for example "class com.example.MainActivity", so the key includes
     * the "class " prefix and every instance of one activity class maps to the same cache.
     */
    private static AntActivityCache getActivitycache(Context context) {
        ensureInit();

        String cls = context.getClass().toString();
        AntActivityCache activityCache = sActivityCache.get(cls);
        if (null == activityCache) {
            activityCache = new AntActivityCache(cls);
            sActivityCache.put(cls, activityCache);
        }

        return activityCache;
    }

    private static void handleErrorEvent() {
        // Builds an Error event carrying the ReportLog text and a GMT timestamp; if any put fails,
        // nothing is sent.
        JSONObject jError = new JSONObject();
        try {
            jError.put(AntAgent.EVENT_ATTRI_TYPE, AntAgent.EVENT_TYPE_ERR);
            jError.put(AntAgent.EVENT_ATTRI_LOG, ReportLog.getLog());

            Date now = new Date(System.currentTimeMillis());
            jError.put(AntAgent.EVENT_ATTRI_NOW, now.toGMTString());
        } catch (JSONException ex) {
            if (DEBUG_ON) {
                ex.printStackTrace();
            }
            return;
        }

        // send to the first cached activity
        Iterator<String> iterator = sActivityCache.keySet().iterator();
        // HashMap iteration order is unspecified, so with several caches the one used is
        // arbitrary; with an empty map no error event is sent.
        if (iterator.hasNext()) {
            AntActivityCache activityCache = sActivityCache.get(iterator.next());
            activityCache.handleEvent((JSONObject)null); // save all data to service
            // forceWrite skips the queue and goes straight to the service held by that cache.
            activityCache.forceWrite(jError); // send it immediately
        }


    }

    /**
     * Name of the private SharedPreferences file shared by both upgrade checks; it holds
     * lastVersionCode, lastVersionName, lastSDK_INT and lastSDK_REL.
     */
    private static final String ANRDOID_UPGRADE_PREF_KEY = "AntAndroidUpgradePreferenceKey";
    private static SharedPreferences sUpgradePrefs;
    private static boolean sHasCheckAppUpgrade = false;
    private static boolean sHasCheckSystemUpgrade = false;

    /**
     * Compares the app's versionCode with the one saved on an earlier call. A stored 0, the
     * default when nothing is saved, marks a first install: the current version is recorded and no
     * event is built. Any other difference, upward or downward, records the new version and builds
     * an Upgrade/App event. Returns false only when the package lookup or a JSON put fails.
     */
    private static boolean checkAndroidAppUpgrade(Context context) {
        if (null == sUpgradePrefs) {
            sUpgradePrefs = context.getSharedPreferences(ANRDOID_UPGRADE_PREF_KEY, Context.MODE_PRIVATE);
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Error reading versionCode");
            ex.printStackTrace();
            return false;
        }
        long savedVersionCode = sUpgradePrefs.getLong("lastVersionCode", 0);
        Log.d(TAG, "lastVersionCode:" + savedVersionCode);
        // Example: stored 12 and installed 13 records 13 and builds an event with From "12" and To
        // "13"; stored 13 and installed 13 does nothing and returns true.
        if (savedVersionCode != packageInfo.versionCode) { // new install or upgrade
            String savedVersionName = sUpgradePrefs.getString("lastVersionName", "");
            // The new version is committed before the event is built, so if building fails the
            // change is still recorded and will not be seen again on the next call.
            SharedPreferences.Editor editor = sUpgradePrefs.edit();
            editor.putLong("lastVersionCode", (long) packageInfo.versionCode);
            editor.putString("lastVersionName", packageInfo.versionName);
            editor.commit();

            if (savedVersionCode != 0) { // upgrade
                JSONObject jUpgradeAppEvent = new JSONObject();
                try {
                    jUpgradeAppEvent.put(EVENT_ATTRI_TYPE, EVENT_TYPE_UPGRADE);
                    jUpgradeAppEvent.put(EVENT_ATTRI_PLATFORM, EVENT_VALUE_PLATFORM_ANDROID);
                    jUpgradeAppEvent.put(EVENT_ATTRI_SUB_TYPE, EVENT_TYPE_UPGRADE_APP);

                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Falls back to the Wi-Fi MAC address, prefixed "mac:", when no device id is
                    // available; the result goes under the key "Imei", not the EVENT_ATTRI_IMEI
                    // constant "IMEI", while MacAddr is left empty.
                    String device_id = tm.getDeviceId();
                    if (null == device_id) {
                        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wifi.getConnectionInfo();
                        device_id = "mac:" + info.getMacAddress();
                    }
                    jUpgradeAppEvent.put("Imei", device_id);
                    jUpgradeAppEvent.put(EVENT_ATTRI_MAC_ADDR, "");

                    jUpgradeAppEvent.put("From", String.valueOf(savedVersionCode));
                    jUpgradeAppEvent.put("To", String.valueOf(packageInfo.versionCode));
                    jUpgradeAppEvent.put("FromName", savedVersionName);
                    jUpgradeAppEvent.put("ToName", packageInfo.versionName);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                Log.d(TAG, context.getClass().toString() + "jUpgradeAppEvent");
                // The finished event is handed to onEvent with the same context.
                onEvent(context, jUpgradeAppEvent);
            }
        }

        return true;
    }

    /**
     * Same scheme as checkAndroidAppUpgrade but for the platform API level: a stored 0 only
     * records the current SDK_INT and RELEASE, while any change builds an Upgrade/System event.
     */
    private static boolean checkAndroidSdkUpgrade(Context context) {
        if (null == sUpgradePrefs) {
            sUpgradePrefs = context.getSharedPreferences(ANRDOID_UPGRADE_PREF_KEY, Context.MODE_PRIVATE);
        }
        long savedSdkInt = sUpgradePrefs.getLong("lastSDK_INT", 0);
        Log.d(TAG, "lastSDK_INT:" + savedSdkInt);
        if (savedSdkInt != Build.VERSION.SDK_INT) { // new install or upgrade
            String savedSdkRelease = sUpgradePrefs.getString("lastSDK_REL", "");
            SharedPreferences.Editor editor = sUpgradePrefs.edit();
            editor.putLong("lastSDK_INT", (long) Build.VERSION.SDK_INT);
            editor.putString("lastSDK_REL", Build.VERSION.RELEASE);
            // Committed before the event is built, as in the app check.
            editor.commit();

            // Example: stored 28 and current 29 gives From as the stored release string, To as
            // Build.VERSION.RELEASE, FromSDK_INT 28 and ToSDK_INT 29.
            if (savedSdkInt != 0) { // upgrade
                JSONObject jSystemUpgradeEvent = new JSONObject();
                try {
                    jSystemUpgradeEvent.put(EVENT_ATTRI_TYPE, EVENT_TYPE_UPGRADE);
                    jSystemUpgradeEvent.put(EVENT_ATTRI_PLATFORM, EVENT_VALUE_PLATFORM_ANDROID);
                    jSystemUpgradeEvent.put(EVENT_ATTRI_SUB_TYPE, EVENT_TYPE_UPGRADE_SYSTEM);

                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String device_id = tm.getDeviceId();
                    if (null == device_id) {
                        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wifi.getConnectionInfo();
                        device_id = "mac:" + info.getMacAddress();
                    }
                    jSystemUpgradeEvent.put("Imei", device_id);
                    jSystemUpgradeEvent.put(EVENT_ATTRI_MAC_ADDR, "");

                    jSystemUpgradeEvent.put("From", savedSdkRelease);
                    jSystemUpgradeEvent.put("To", Build.VERSION.RELEASE);
                    // FromSDK_INT is put as the long read from preferences and ToSDK_INT as the
                    // int from Build, so the two numbers come from different Java types.
                    jSystemUpgradeEvent.put("FromSDK_INT", savedSdkInt);
                    jSystemUpgradeEvent.put("ToSDK_INT", Build.VERSION.SDK_INT);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                Log.d(TAG, context.getClass().toString() + "jSystemUpgradeEvent");
                onEvent(context, jSystemUpgradeEvent);
            }
        }

        return true;
    }
}
