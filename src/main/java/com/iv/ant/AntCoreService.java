/*
 * A bound Android service that gathers usage events from in-process clients into in-memory JSON
 * arrays and maps, then writes them to disk and hands the files to AntSyncService. onCreate
 * allocates the containers and starts a worker HandlerThread. It then posts workerInit to restore
 * the last snapshot and config, and schedules a sync that repeats every five minutes. Clients feed
 * data through handleEvent and handleTimeEvent. beforeUnbind stamps the current time and posts a
 * save to the worker, which writes the collection, recovery, config and daily files, notifies the
 * sync service and clears the per-session buffers. mReady, read through IsReady, is false until
 * workerInit finishes and again while a save posted by beforeUnbind is running.
 */
package com.iv.ant;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntCoreService extends Service {

	private static final String TAG = "AntCoreService";
	private static final boolean DEBUG = AntConfig.DebugLog;
	
	/**
	 * 5*60*1000 = 300000 ms. The same value is the first delay and the repeat interval, so the
	 * first periodic sync happens five minutes after onCreate, not at once.
	 */
	private final int SYNC_FILE_INTERVAL_MS = 5*60*1000; // per 5 mins
	
	/**
	 * Holds LastUploadTimeMillis, AccountDate, Route, Country and any keys posted through
	 * workerPostConfigEvent. It is read in workerInit and rewritten on every save.
	 */
	private static final String ANT_SERVICE_CONFIG_FILE = "config.txt";
	/**
	 * Holds the latest App, Device, Settings, Camera and Firmware snapshot. Each save rewrites it
	 * and workerInit reads it back, so these values survive a service restart.
	 */
	private static final String ANT_SERVICE_RECOVER_FILE = "col_last.txt";
	
	/**
	 * The last upload time is stored as a string and parsed with Long.parseLong on load.
	 */
	public static final String CONFIG_ATRI_LAST_UPLOAD_TIME = "LastUploadTimeMillis";
	public static final String CONFIG_ATRI_ACCOUNT_DATE = "AccountDate";
	public static final String CONFIG_ATRI_ROUTE = "Route";
	public static final String CONFIG_ATRI_COUNTRY = "Country";
	
	public static final boolean DEBUG_ACCOUNT_DATE_AUTO_ADD = false; // debug only
	public static final String DEBUG_ACCOUNT_DATE_BEGIN = "20140918";
	
	private Handler mHandler;
	private HandlerThread mWorkerThread;
	private Handler mWorkerHandler;
	
	private Runnable mTestTimerRunnable;
	private Runnable mWorkerTimerSyncRunnable;
	
	/**
	 * Names the collection file col_<yyyyMMdd>.txt, so all saves within one day overwrite the same
	 * file.
	 */
	private String mAccountDate; // yyyyMMdd
	/**
	 * Names the act_ and err_ files. forceWrite may append uptime digits to it, which persist
	 * until updateServiceTime resets it.
	 */
	private String mAccountDateTime; // yyyyMMdd_HHmmss
	/**
	 * Camera and Firmware are kept across saves and recovered on start. Gps, Upgrade and TimeEvent
	 * are replaced with empty arrays after each save.
	 */
	private JSONArray mCameraJArray;
	private JSONArray mFirmwareJArray;
	private JSONArray mUpgradeJArray;
	private JSONArray mGpsJArray;
	private JSONArray mTimeEventJArray;
	/**
	 * Click name mapped to its count since the last save.
	 */
	private HashMap<String, Integer> mClickEventMap;
	/**
	 * Begin entries keyed by eventId, waiting for their matching end entry.
	 */
	private HashMap<String, AntActivityCache.TimeEventEntry> mTimeEventMap;
	private String mActivityName;
	private JSONObject mAppEvent;
	private JSONObject mDeviceEvent;
	/**
	 * Merged key by key in handleSettingsEvent, not replaced wholesale.
	 */
	private JSONObject mSettingsEvent; // json dynamic update!
	
	private AntSyncService mSyncService;
	
    public class LocalBinder extends Binder {
		/**
		 * Hands the service instance to in-process clients, which then call handleEvent,
		 * beforeUnbind and the other public methods directly.
		 */
		AntCoreService getService() {
            // Return this instance so clients can call public methods
			if(DEBUG) Log.d(TAG, "getService");
            return AntCoreService.this;
        }
    }
	
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		if(DEBUG) Log.d(TAG, "onBind");
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		if(DEBUG) Log.d(TAG, "onCreate");
		super.onCreate();
		
		mCameraJArray = new JSONArray();
		mFirmwareJArray = new JSONArray();
		mUpgradeJArray = new JSONArray();
		mGpsJArray = new JSONArray();
		mTimeEventJArray = new JSONArray();
		mClickEventMap = new HashMap<String, Integer>();
		mTimeEventMap = new HashMap<String, AntActivityCache.TimeEventEntry>();
		mSettingsEvent = new JSONObject();
		
		// HandlerThread.getLooper blocks until the thread's looper exists, so the worker handler
		// built from it is valid once the thread has started.
		mWorkerThread = new HandlerThread(ThreadName);
		mWorkerThread.start();
		// A no-argument Handler binds to the looper of the current thread, which is the main
		// thread in onCreate.
		mHandler = new Handler();
		mTestTimerRunnable = new Runnable() {
			int times = 0;
			@Override
			public void run() {
				if(DEBUG){
					Log.v(TAG, "thread name:" + mHandler.getLooper().getThread().getName());
					Log.v(TAG, "mTestTimerRunnable:" + (times++) + " in thread: main");
				}
			}
		};
		mHandler.post(mTestTimerRunnable); // start post to App main thread
		// mJsonConfig is still null here, so only the two date strings are set.
		updateServiceTime();
		
		// Must be created before workerInit runs, because workerInit calls updateLastUploadTime on
		// it.
		mSyncService = new AntSyncService(this);

		// worker thread event loop
		mWorkerHandler = new Handler(mWorkerThread.getLooper());
		// Posted first on the worker queue, so it runs before any save or config task posted
		// later.
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				workerInit();
			}
		});
		
		mWorkerTimerSyncRunnable = new Runnable() {
			@Override
			public void run() {
				mSyncService.syncFiles(false);
				// Reposting at the end makes the interval count from when a sync finishes, not
				// from a fixed schedule.
				mWorkerHandler.postDelayed(this, SYNC_FILE_INTERVAL_MS); // periodly
			}
		};
		mWorkerHandler.postDelayed(mWorkerTimerSyncRunnable, SYNC_FILE_INTERVAL_MS); // add a sync task per 5 mins
		
		
	}
	
	private JSONObject mJsonConfig;
	private static final String ThreadName = "AntCoreWorker";
	private String CONFIG_TYPE = "Config";
	private boolean mOnce = false;
	private boolean mReady = false;
	private boolean mUploadToServerOnPause = false;
	public boolean IsReady(){
		return mReady;
	}
	private void workerInit(){
		// recovery
		String jsonPath = AntFileUtils.buildAbsolutePath(null, ANT_SERVICE_RECOVER_FILE);
		if(DEBUG) Log.d(TAG, "recovery file: " + jsonPath);
		AntJsonFileParser jParser = new AntJsonFileParser(jsonPath);
		// If the recovery file isn't ready, the empty containers from onCreate stay in place and
		// mAppEvent and mDeviceEvent remain null.
		if(jParser.ready) {
			mCameraJArray = jParser.getJsonArray("Camera");
			mFirmwareJArray = jParser.getJsonArray("Firmware");
			mAppEvent = jParser.getJsonObject("App");
			mDeviceEvent = jParser.getJsonObject("Device");
			mSettingsEvent = jParser.getJsonObject("Settings");
		}
		
		// read config
		String cfg = AntFileUtils.buildAbsolutePath(null, ANT_SERVICE_CONFIG_FILE);
		if(DEBUG) Log.d(TAG, "config file: " + cfg);
		AntJsonFileParser jParser2 = new AntJsonFileParser(cfg);
		if(jParser2.ready) {
			mJsonConfig = jParser2.getSelf();
			// Stays 0 when the key is absent, because getString throws JSONException and the catch
			// keeps the default.
			long millis = 0;
			try {
				millis = Long.parseLong(mJsonConfig.getString(CONFIG_ATRI_LAST_UPLOAD_TIME));
			} catch (JSONException e) {e.printStackTrace();}
			mSyncService.updateLastUploadTime(millis);
		}
		
		mReady = true;
		if(DEBUG) Log.d(TAG, "asyncInitialize done");
	}
	
	/**
	 * jPaddingError, when non-null, adds an error file and a copy of padding files. beforeUnbind
	 * calls this on the worker thread, while forceWrite calls it on the caller's thread.
	 */
	private void workerSaveActivityData(JSONObject jPaddingError){
		if(DEBUG) Log.d(TAG, "asyncSaveActivityData start");
		
		// save json to disk
		JSONObject jCol = new JSONObject();
		try {
			// With org.json, putting a null value removes the key, so App or Device is missing
			// until a matching event arrives.
			jCol.put("App", mAppEvent);
			jCol.put("Device", mDeviceEvent);
			jCol.put("Settings", mSettingsEvent);
			jCol.put("Camera", mCameraJArray);
			jCol.put("Firmware", mFirmwareJArray);
		} catch (JSONException e) {
			if(DEBUG){
				Log.e(TAG, "failed to format json data!");
				e.printStackTrace();
			}
		}
		String collectionFileName = "col_"+mAccountDate+".txt";
		AntFileUtils.writeDisk("data/Collection", collectionFileName, jCol.toString().getBytes());
		AntFileUtils.writeDisk(null, ANT_SERVICE_RECOVER_FILE, jCol.toString().getBytes());
		
		// Config is created fresh when no config file was read and no config event was posted.
		if(mJsonConfig == null)
			mJsonConfig = new JSONObject();
		try {
			mJsonConfig.put(CONFIG_ATRI_ACCOUNT_DATE, mAccountDate);
			mJsonConfig.put(CONFIG_ATRI_ROUTE, mSyncService.mServerRoute.getUpdatedRoute());
			mJsonConfig.put(CONFIG_ATRI_COUNTRY, mSyncService.mServerRoute.getCountry());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		AntFileUtils.writeDisk(null, ANT_SERVICE_CONFIG_FILE, mJsonConfig.toString().getBytes());	
		mSyncService.notifyFileChanged("data/Collection/" + collectionFileName);
		
		// The error file embeds the full collection snapshot under "Collection".
		if(jPaddingError != null){
			try {
				if(DEBUG) Log.d(TAG,"log error adb with all infomation!!!");
				jPaddingError.put("Collection", jCol);
				String fileName = "err_" + mAccountDateTime + ".txt";
				AntFileUtils.writeDisk("data/Error", fileName, jPaddingError.toString().getBytes());
				mSyncService.notifyFileChanged("data/Error/" + fileName);
			} catch (JSONException e) {e.printStackTrace();}
		}
		
		JSONObject jDaily = new JSONObject();
		JSONObject jClickEvent = new JSONObject();
		for(String key : mClickEventMap.keySet()){
			int value = mClickEventMap.get(key);
			try {
				jClickEvent.put(key, value);
			} catch (JSONException e) {
				if(DEBUG){
					Log.e(TAG, "failed to format json click event!");
					e.printStackTrace();
				}
			}
		}
		try {
			jDaily.put("Click", jClickEvent);
			jDaily.put("Now", mAccountDateTime);
			jDaily.put("TimeEvent", mTimeEventJArray);
			jDaily.put("Gps", mGpsJArray);
			jDaily.put("Upgrade", mUpgradeJArray);
		} catch (JSONException e) {
			if(DEBUG){
				Log.e(TAG, "failed to format json data!");
				e.printStackTrace();
			}
		}
		
		// Assuming no forceWrite suffix, two saves within the same second share this name and the
		// later one overwrites the earlier.
		String fileName = "act_" + mAccountDateTime + ".txt";
		AntFileUtils.writeDisk("data/Daily", fileName, jDaily.toString().getBytes());
		mSyncService.notifyFileChanged("data/Daily/" + fileName);
		
		if(jPaddingError != null)
			mSyncService.copyPaddingFilsToUploadDir();

		// clear cached array
		mGpsJArray = new JSONArray();
		mUpgradeJArray = new JSONArray();
		mTimeEventJArray = new JSONArray();
		mTimeEventMap.clear();
		mClickEventMap.clear();
	}
	
	@Override
	public void onDestroy() {
		if(DEBUG) Log.d(TAG, "onDestroy");
		// The callback is removed here and again on the worker, to cover a sync that was running
		// and reposted itself between the two removals. quit then drops any pending messages.
		mWorkerHandler.removeCallbacks(mWorkerTimerSyncRunnable);
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				mWorkerHandler.removeCallbacks(mWorkerTimerSyncRunnable);
				mWorkerThread.quit();
			}
		});
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		if(DEBUG) Log.d(TAG, "onRebind");
		super.onRebind(intent);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		if(DEBUG) Log.d(TAG, "onStart startId:"+ startId);
		super.onStart(intent, startId);
		// mOnce limits onStart to one extra post of the logging runnable.
		if(!mOnce) {
			mHandler.post(mTestTimerRunnable);
			mOnce = true;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DEBUG) Log.d(TAG, "onStartCommand "+"flags:"+flags +" startId:"+ startId);
		super.onStartCommand(intent, Service.START_STICKY, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		if(DEBUG) Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}
	
	private void updateServiceTime(){
		// Both formats use the default locale and time zone, and updateServiceTime builds them
		// from the same Date so the two strings agree.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date curr = new Date();
		mAccountDateTime = dateTimeFormat.format(curr);
		mAccountDate = dateFormat.format(curr);
		
		// Writes the date into config only when a config object exists. Otherwise the save creates
		// the object and sets the date itself.
		if(mJsonConfig != null) {
			try {
				mJsonConfig.put(CONFIG_ATRI_ACCOUNT_DATE, mAccountDate);
			} catch (JSONException e) {e.printStackTrace();}
		}
		
		if(DEBUG) Log.d(TAG, "mAccountDate:"+mAccountDate);
	}
	
	public void beforeUnbind(String reason){
		if(DEBUG) Log.d(TAG, "beforeUnbind");
		// The time is taken on the caller's thread before posting, so the file names reflect the
		// time of the unbind.
		updateServiceTime();
		mReady = false;
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				workerSaveActivityData(null);
				// A one-shot flag set by the click event "AntUploadToServerOnPause". It is cleared
				// after a single sync(true).
				if(mUploadToServerOnPause){
					if(DEBUG) Log.d(TAG, "mUploadToServerOnPause!");
					mSyncService.syncFiles(true);
					mUploadToServerOnPause = false;
				} else {
					mSyncService.syncFiles(false);
				}
				mReady = true;
			}
		});
	}
	
	public boolean forceWrite(JSONObject jPaddingError) {
		if(DEBUG) Log.i(TAG, "forceWrite! "+jPaddingError.toString());
		// Appending uptime milliseconds, for example "_HHmmss" followed by "98765", keeps err_ and
		// act_ names from colliding with the last save.
		mAccountDateTime += SystemClock.uptimeMillis();
		workerSaveActivityData(jPaddingError);
		return true;
	}
	
	/**
	 * Returns 0 for null, a handled type or "Others", and -1 when "Type" is missing or unknown.
	 * App and Device events replace the stored object outright.
	 */
	public int handleEvent(JSONObject jEvent){
		if(jEvent == null) return 0;
		String type = null;
		try {
			type = jEvent.getString("Type");
		} catch (JSONException e) {
			if(DEBUG) e.printStackTrace();
			return -1;
		}
		if(DEBUG) Log.v(TAG, "handle: jEvent type: " + type + "\n>>>" +jEvent.toString());
		
		if(type.equals("Camera")){
			handleCameraEvent(jEvent);
		} else if(type.equals("App")) {
			mAppEvent = jEvent;
		} else if(type.equals("Device")) {
			mDeviceEvent = jEvent;
		}else if(type.equals("Firmware")){
			handleFirmwareEvent(jEvent);
		} else if(type.equals("Settings")){
			handleSettingsEvent(jEvent);
		} else if(type.equals("Upgrade")) {
			handleUpgradeEvent(jEvent);
		} else if(type.equals("Gps")) {
			handleGpsEvent(jEvent);
		} else if(type.equals("Others")) {
			if(DEBUG) Log.w(TAG, "unhandle: not implement others event: "+jEvent.toString());
		} else {
			if(DEBUG) Log.w(TAG, "unhandle: not implement event type:" + type);
			return -1;
		}
		return 0;
	}
	
	public int handleEvent(String clickEvent){
		if(clickEvent == null) return 0;
		
		if(DEBUG) Log.v(TAG, "handle clickEvent: " + clickEvent);
		// The special name "AntUploadToServerOnPause" sets the upload flag and is never counted.
		if(clickEvent.equals("AntUploadToServerOnPause")) {
			mUploadToServerOnPause = true;
			return 0;
		} 
		
		// Counts occurrences. For example, "X" clicked twice gives the entry X=2 in the next daily
		// file.
		if(mClickEventMap.containsKey(clickEvent)){
			int count = mClickEventMap.get(clickEvent);
			count++;
			mClickEventMap.put(clickEvent, count);
		} else {
			mClickEventMap.put(clickEvent, 1);
		}
		return 0;
	}

	public int handleTimeEvent(AntActivityCache.TimeEventEntry entry){
		if(DEBUG) Log.v(TAG, "handle timeEvent: " + entry.eventId);
		// With DEBUG on, a second begin for the same id is only logged. With DEBUG off, the check
		// is skipped and the newer begin entry replaces the stored one.
		if(entry.begin){
			if(DEBUG && mTimeEventMap.containsKey(entry.eventId)){
				Log.e(TAG, "time event begin twice. id:" + entry.toString());
			} else {
				mTimeEventMap.put(entry.eventId, entry);
			}
		} else { // end time
			// An end with no stored begin is ignored and returns 0.
			if(!mTimeEventMap.containsKey(entry.eventId)){
				if(DEBUG) Log.w(TAG, "time event no begin. id:" + entry.toString());
			} else {
				AntActivityCache.TimeEventEntry beginEntry = mTimeEventMap.remove(entry.eventId);
				JSONObject jTimeEvent = new JSONObject();
				try {
					// The duration is cut to whole seconds. For example, 2500 ms gives 2. "Now"
					// takes entry.uptime as epoch milliseconds formatted in GMT.
					jTimeEvent.put("Seconds", (int)((entry.uptime - beginEntry.uptime)/1000));
					jTimeEvent.put("EventId", entry.eventId);
					jTimeEvent.put("Now", (new Date(entry.uptime)).toGMTString());
				} catch (JSONException e) {
					if(DEBUG) e.printStackTrace();
					return -1;
				}
				mTimeEventJArray.put(jTimeEvent);
			}
		}
		return 0;
	}
	
	private void handleFirmwareEvent(JSONObject jEvent){
		// Firmware entries are keyed by MacAddr. A match is replaced in place, otherwise the event
		// is appended, and the first event is appended with no lookup.
		if(mFirmwareJArray.length() > 0){
			try{
				String macAddr = jEvent.getString("MacAddr");
				for(int i=0; i<mFirmwareJArray.length(); i++){
					JSONObject entry = mFirmwareJArray.getJSONObject(i);
					String mac = entry.getString("MacAddr");
					if(macAddr.equals(mac)){
						if(DEBUG) Log.d(TAG, "override jFirmware:" + jEvent.toString());
						mFirmwareJArray.put(i, jEvent);
						return;
					}
				}
			} catch (JSONException e){
				if(DEBUG){
					e.printStackTrace();
					Log.d(TAG, "skiped jFirmware:" + jEvent.toString());
					return;
				}
			}
		}

		if(DEBUG) Log.d(TAG, "insert jFirmware:" + jEvent.toString());
		mFirmwareJArray.put(jEvent);
	}
	
	private void handleCameraEvent(JSONObject jEvent){
		// Cameras are identified by IdVendor, IdProduct and SerialNumber together. If any of these
		// is missing from the event or an entry, the event is dropped. With an empty array the
		// event is appended unchecked.
		if(mCameraJArray.length() > 0){
			try {
				String idVendor = jEvent.getString("IdVendor");
				String idProduct = jEvent.getString("IdProduct");
				String serialNumber = jEvent.getString("SerialNumber");
				for(int i=0;i<mCameraJArray.length(); i++){
					JSONObject entry = mCameraJArray.getJSONObject(i);
					String entryIdVendor = entry.getString("IdVendor");
					String entryIdProduct = entry.getString("IdProduct");
					String entrySerialNumber = entry.getString("SerialNumber");
					if(entryIdVendor.equals(idVendor) && entryIdProduct.equals(idProduct) && serialNumber.equals(entrySerialNumber)){
						if(DEBUG) Log.d(TAG, "force update jCamera:" + jEvent.toString());
						mCameraJArray.put(i, jEvent);
						return;
					}	
				}
			} catch (JSONException e) {
				if(DEBUG){
					e.printStackTrace();
					Log.d(TAG, "skiped jCamera:" + jEvent.toString());
				}
				return;
			}	
		}
		if(DEBUG) Log.d(TAG, "insert jCamera:" + jEvent.toString());
		mCameraJArray.put(jEvent);
	}
	
	private void handleSettingsEvent(JSONObject jEvent){
		// Each incoming key is stored as its string form, overwriting the old value. Keys the
		// event leaves out keep their earlier values.
		Iterator<String> it = jEvent.keys();
		while(it.hasNext()){ // for each
			String key = it.next();
			String value = null;
			try {
				value = jEvent.getString(key);
				mSettingsEvent.put(key, value); // update new value
			} catch (JSONException e) {
				if(DEBUG) {
					Log.d(TAG, "update jSettings failed key:" + key + " value:" +value);
					e.printStackTrace();
				}
			}
		}
		
		if(DEBUG) Log.d(TAG, "update jSettings:" + mSettingsEvent.toString());
	}
	
	private void handleUpgradeEvent(JSONObject jEvent){
		if(DEBUG) Log.d(TAG, "handleUpgradeEvent:" + jEvent.toString());
		mUpgradeJArray.put(jEvent);
	}
	
	private void handleGpsEvent(JSONObject jEvent){
		if(DEBUG) Log.d(TAG, "handleGpsEvent:" + jEvent.toString());
		mGpsJArray.put(jEvent);
	}
	
	public void workerPostConfigEvent(final String eventKey, final String eventValue){
		// A null value is ignored. Otherwise the change is applied on the worker, after
		// workerInit, and reaches disk at the next save.
		if(eventValue == null) return;
		if(DEBUG) Log.v(TAG, "handle handleConfigEvent: " + eventKey+":"+eventValue);
		mWorkerHandler.post(new Runnable() {
			@Override
			public void run() {
				// no config file has been read or written yet
				if(mJsonConfig == null)
					mJsonConfig = new JSONObject();
				try {
					mJsonConfig.put(eventKey, eventValue);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
