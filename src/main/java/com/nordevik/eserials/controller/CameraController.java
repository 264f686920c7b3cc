/*
 * Wraps a camera's HTTP control interface in one shared controller: each public call builds a
 * relative URL with query parameters, queues it on a static HttpRequestQueue, and turns the reply
 * into a result code, a "msg" string, a parsed object or the raw bytes before calling the caller's
 * CameraRequestListener. openSession starts a heartbeat that mHandler re-posts until closeSession
 * or a 409 reply clears mSessionTimerOn. getInfo fills the static cameraInfo, and its feature
 * flags decide whether later requests are sent at all and whether startEventMonitor uses a
 * websocket monitor or the raw-socket EventMonitor thread. EventMonitor reads length-prefixed
 * binary frames, and dispatch_async_event maps each frame's event id onto a CameraEventListener
 * callback posted through mHandler. The server address, the queue, cameraInfo and the shared
 * instance are static, so every caller shares them.
 */
package com.nordevik.eserials.controller;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.nordevik.httplib.HttpRequestQueue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton camera controller. Non-blocking calls, only post a request
 * then wait for event or respond.
 */
public class CameraController {
	/**
	 * Log tag used for every Log call in this class and its inner classes.
	 */
	private static final String TAG = "CameraController";
	private static final boolean DEBUG_ON = false;
	/**
	 * Playback status strings exposed for callers to compare against; nothing in this class reads
	 * them.
	 */
	public static final String PLAY_BACK_STATUS_RUNNING = "playback_running";
	public static final String PLAY_BACK_STATUS_PAUSE = "playback_pause";
	public static final String PLAY_BACK_STATUS_IDLE = "playback_idle";
	/**
	 * Shared camera description; the constructor creates it, getInfo overwrites its fields, and
	 * the request helpers, getConfig, setConfig and the record calls read it to decide what to
	 * send.
	 */
	public static CameraInfo cameraInfo = null;
	/**
	 * True while the heartbeat runnable is scheduled; openSession sets it, while closeSession and
	 * any 409 reply clear it.
	 */
	private boolean mSessionTimerOn = false;
	/**
	 * Created lazily by initHttpRequestQueue and re-pointed by setIp; every request method
	 * dereferences it, so the controller must be constructed first.
	 */
	private static HttpRequestQueue mHttpRequestQueue;
	/**
	 * Timeout used only by stopBurstCapture.
	 */
	public static final int HTTP_CAPTURE_BURST_TIMEOUT = 30000;

	/**
	 * Port chosen when the server address does not start with "127"; the same test is repeated in
	 * setIp, initHttpRequestQueue and EventMonitor.run.
	 */
	public static final int EAGLE_PORT = 80;
	/**
	 * Port chosen when the server address starts with "127".
	 */
	public static final int EAGLE_PORT_USB = 8080;

	public static String EAGLE_SERVER_DEFAULT_ADDR = "10.98.33.1";
	/**
	 * Current server address; setIp replaces it, and the queue, the websocket URL and the event
	 * socket are all built from it.
	 */
	public static String EAGLE_SERVER_ADDR = "10.98.33.1";

	public static String E2_SERVER_DEFAULT_ADDR = "10.98.33.1";

	/**
	 * Request timeouts in milliseconds, passed straight to HttpRequestQueue.request.
	 */
	public static final int HTTP_MIN_TIMEOUT = 700;
	public static final int HTTP_MIDDLE_SHORT_TIMEOUT = 750;
	public static final int HTTP_SHORT_TIMEOUT = 2000; // 2000ms
	public static final int HTTP_SHORT_SHORT_TIMEOUT = 1000;

	public static final int HTTP_START_OR_STOP_RECORD_TIMEOUT = 10000;
	public static final int HTTP_COMMAND_TIMEOUT = 5000;
	public static final int HTTP_CAPTURE_TIMEOUT = 35000;

	/**
	 * Directory listings use the longer list timeout rather than the command timeout.
	 */
	public static final int HTTP_LIST_TIMEOUT = 10000;
	public static final int HTTP_EXPOSURE_TIME_LONG_TIMEOUT = 12000;

	/********************************************************************************
	 * file (relative) uri define.
	 ********************************************************************************/
	public static final String URL_CTRL_SESSION = "/ctrl/session";
	/**
	 * Relative paths that are appended with "?action=..." style queries before being queued.
	 */
	public static final String URL_CTRL_MODE = "/ctrl/mode";
	public static final String URL_CTRL_REBOOT = "/ctrl/reboot";
	public static final String URL_CTRL_RECORDING = "/ctrl/rec";
	public static final String URL_CTRL_CAPTURE = "/ctrl/still";
	public static final String URL_CTRL_PLAYBACK = "/ctrl/pb";
	public static final String URL_CTRL_SHUTDOWN = "/ctrl/shutdown";
	public static final String URL_CTRL_AF = "/ctrl/af";
	public static final String URL_DCIM = "/DCIM/";
	public static final String URL_CTRL_RTMP = "/ctrl/rtmp";
	public static final String URL_CTRL_SEC_STREAM = "/ctrl/sec_stream";
	public static final String URL_CTRL_CARD = "/ctrl/card";
	public static final String URL_CTRL_GET = "/ctrl/get";
	public static final String URL_CTRL_SET = "/ctrl/set";
	public static final String URL_CTRL_TC = "/ctrl/tc";
	public static final String URL_CTRL_TEMPERATURE = "/ctrl/temperature";
	public static final String URL_CTRL_TIMELAPSE_STAT = "/ctrl/timelapse_stat";
	public static final String URL_CTRL_MAGNIFY = "/ctrl/mag";
	public static final String URL_CTRL_FACE = "/ctrl/face";
	public static final String URL_CTRL_PT = "/ctrl/pt";
	public static final String URL_DATE_TIME = "/datetime"; // time sync
	public static final String URL_INFO = "/info"; // feature

	/**
	 * Complete queries that standby sends as they are, with no further parameters added.
	 */
	public static final String URL_CTRL_EXIT_STANDBY = "/ctrl/mode?action=exit_standby";
	public static final String URL_CTRL_STANDBY = "/ctrl/mode?action=to_standby";
	public static final String URL_CTRL_UPGRADE = "/ctrl/upgrade";

	/*****************************************************************************
	 * control
	 ******************************************************************************/
	public static final int ASYNC_EVENT_RECORD_EOS = 2;
	/**
	 * Event ids compared against the "what" field of an EventMonitor frame in parse and
	 * dispatch_async_event.
	 */
	public static final int ASYNC_EVENT_CAPTURE_DONE = 3;
	public static final int ASYNC_EVENT_ZOOM_DONE = 4;
	public static final int ASYNC_EVENT_PLAYBACK_EOS = 5;

	public static final int ASYNC_EVENT_UPDATE_RECORD_INFO = 6;
	public static final int ASYNC_EVENT_UPDATE_PLAYBACK_INFO = 7;
	public static final int ASYNC_EVENT_UPDATE_BATTERY_LEVEL = 8;
	public static final int ASYNC_EVENT_UPDATE_LENS_ATTACHED = 9;
	public static final int ASYNC_EVENT_UPDATE_LENS_ZOOM = 10;
	public static final int ASYNC_EVENT_UPDATE_LENS_MF_SWITCH = 11;
	public static final int ASYNC_EVENT_UPDATE_AF_RESULT = 12;

	/**
	 * HDMI and SD card events occupy ids 0 and 1, below the record and capture ids.
	 */
	public static final int ASYNC_EVENT_HDMI_EVENT = 0;
	public static final int ASYNC_EVENT_SDCARD_EVENT = 1;
	public static final int EVENT_TYPE_RECORD_EOS = 15;

	/**
	 * The record, mode and config events occupy a separate high range starting at 0x01000000.
	 */
	public static final int ASYNC_EVENT_RECORD_STARTED = 0x01000000;
	public static final int ASYNC_EVENT_RECORD_STOPED = 0x01000001;
	public static final int ASYNC_EVENT_MODE_CHANGED = 0x01000002;
	public static final int ASYNC_EVENT_CONFIG_CHANGED = 0x01000003;
	public static final int ASYNC_EVENT_UPDATE_RECORD_REMAINING = 0x01000004;
	public static final int ASYNC_EVENT_UPDATE_STILL_REMAINING = 0x01000005;
	public static final int ASYNC_EVENT_ENTER_MAGNIFY = 0x01000007;
	public static final int ASYNC_EVENT_EXIT_MAGNIFY = 0x01000008;
	/**
	 * Its value falls between the remaining-count and magnify events, so the ids are not declared
	 * in numeric order.
	 */
	public static final int ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION = 0x01000006;
	public static final int ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED = 0x01000009;
	public static final int ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED = 0x0100000a;
	public static final int ASYNC_EVENT_PREF_CHANGED = 0x0100000b;

	/**
	 * Streaming, file, temperature and USB events use small hex ids in the 0xF2 to 0xF6 range.
	 */
	public static final int ASYNC_EVENT_STILL_STREAMING_READY = 0xf4;
	public static final int ASYNC_EVENT_NEW_FILE_CREATED = 0xf5;
	public static final int ASYNC_EVENT_TEMPERATURE_CHANGED = 0xF6;

	public static final int ASYNC_EVENT_PC_USB_CONNECTED = 0xF2;
	public static final int ASYNC_EVENT_USB_CABLE = 0xf3;

	/**
	 * Mode names a caller can pass to setModeBasedModeString, which builds "?action=to_" plus the
	 * name.
	 */
	public static final String WORKING_MODE_REC = "rec";
	public static final String WORKING_MODE_PLAYBACK = "pb";

	/**
	 * Callback for every request; on success status is an Integer code, a String, a parsed object
	 * or null depending on the helper used, and on a transport or HTTP failure it is usually the
	 * raw byte[] reply.
	 */
	public interface CameraRequestListener {
		// status may be a result code, a message or parsed data
		public void OnRequestFinish(int reason, int resCode, Object status);
	}

	/**
	 * Receiver for async events; dispatch_async_event drops events while it is null.
	 */
	private CameraEventListener mEventListener;

	/**
	 * Chooses the websocket monitor when true and EventMonitor when false; getInfo sets it from
	 * cameraInfo.webSocketSupport.
	 */
	private boolean useWSMonitor = true;
	/**
	 * Created by startEventMonitor only for a product camera when useWSMonitor is true.
	 */
	private CameraWSEventMonitor mWSMonitor;

	/**
	 * Passing null only clears the field and does not detach a running websocket monitor;
	 * otherwise the listener is also handed to the websocket monitor if one exists.
	 */
	public void setmEventListener(CameraEventListener mEventListener) {
		if (mEventListener == null) {
			this.mEventListener = null;
			return;
		}
		this.mEventListener = mEventListener;
		if (useWSMonitor && mWSMonitor != null)
			mWSMonitor.setEventListener(mEventListener);
	}

	/**
	 * Lazily created single instance returned by getSharedCameraController.
	 */
	private static CameraController sSharedInstance;

	// singleton
	public static CameraController getSharedCameraController() {
		// Unsynchronized fast path; only the first calls fall through to the synchronized creator.
		if (sSharedInstance != null) {
			return sSharedInstance;
		}
		return lockAndGetSharedCameraController();
	}

	/**
	 * True only when getInfo has stored a model equal to "Eagle" ignoring case; magnify and AF
	 * tile calls do nothing otherwise.
	 */
	public static boolean isEagleAPI() {
		if (cameraInfo != null) {
			return cameraInfo.model.equalsIgnoreCase("Eagle");
		}
		return false;
	}


	private static Integer sSyncObject = new Integer(0);

	/**
	 * Synchronized on the class, so two threads racing past the fast path still build only one
	 * controller.
	 */
	private static synchronized CameraController lockAndGetSharedCameraController() {
		if (sSharedInstance == null) {
			sSharedInstance = new CameraController();
		}

		return sSharedInstance;
	}

	/**
	 * Safe to call before the queue exists; it then does nothing.
	 */
	public void cancelAllRequest() {
		if (mHttpRequestQueue != null)
			mHttpRequestQueue.cancelAll();
	}

	/**
	 * Returns false, and leaves everything untouched, for null or for the address already in use;
	 * otherwise it drops queued requests, re-targets the queue and stops the event monitor, so the
	 * caller must start a new monitor for the new address.
	 */
	public boolean setIp(String ip) {
		if (ip == null || EAGLE_SERVER_ADDR.equals(ip)) {
			return false;
		}
		EAGLE_SERVER_ADDR = ip;
		mHttpRequestQueue.cancelAll();
		// An address starting with "127" gets EAGLE_PORT_USB (8080); any other gets EAGLE_PORT
		// (80).
		int port = EAGLE_SERVER_ADDR.startsWith("127") ? EAGLE_PORT_USB : EAGLE_PORT;
		mHttpRequestQueue.initWithIp(EAGLE_SERVER_ADDR, port);
		stopEventMonitor();
		return true;
	}

	/**
	 * Creates the queue on first use, so callers outside this class can get it before the
	 * controller exists.
	 */
	public static HttpRequestQueue getHttpRequestQueue() {
		initHttpRequestQueue();
		return mHttpRequestQueue;
	}

	/**
	 * Runs at most once per process; later address changes go through setIp, not through here.
	 */
	private static void initHttpRequestQueue() {
		if (mHttpRequestQueue != null) {
			return;
		}
		mHttpRequestQueue = new HttpRequestQueue();
		int port = EAGLE_SERVER_ADDR.startsWith("127") ? EAGLE_PORT_USB : EAGLE_PORT;
		mHttpRequestQueue.initWithIp(EAGLE_SERVER_ADDR, port);
	}

	/**
	 * new Handler() binds to the Looper of the calling thread, so all heartbeats and event
	 * callbacks run on the thread that first called getSharedCameraController.
	 */
	private CameraController() {
		initHttpRequestQueue();
		cameraInfo = new CameraInfo();
		mHandler = new Handler();
	}

	/**
	 * If the heartbeat is already running it reports success (code 0) at once without contacting
	 * the camera.
	 */
	public void openSession(final CameraRequestListener listener) {
		if (mSessionTimerOn) {
			if (listener != null) {
				listener.OnRequestFinish(0, 200, 0);

			}
			return;
		}

		mHttpRequestQueue.request(URL_CTRL_SESSION, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						// On success the listener gets 0 as status; on any failure it gets -1
						// instead of the raw bytes.
						if (reason == 0 && resCode == 200) {
							// Checking the flag first keeps two overlapping openSession replies
							// from scheduling the heartbeat twice.
							if (!mSessionTimerOn) {
								mHandler.postDelayed(mSessionTimerRunnable,
										SESSION_TIMER);
							}
							mSessionTimerOn = true;
							if (listener != null) {
								listener.OnRequestFinish(reason, resCode, 0);
							}
						} else {
							// A 409 reply clears the flag so that a later openSession sends a real
							// request; other failures leave it unchanged.
							if (resCode == 409) {
								mSessionTimerOn = false;
							}
							if (listener != null) {
								listener.OnRequestFinish(reason, resCode, -1);
							}
						}
					}
				});
	}

	/**
	 * Bound in the constructor; posts session heartbeats, EventMonitor's stop notice and every
	 * dispatched event.
	 */
	private Handler mHandler;
	public static String SESSION_HEARTBEAT = "heart_x_beat";
	/**
	 * Delay in milliseconds between heartbeats; public and non-final, so changing it affects the
	 * next scheduling.
	 */
	public static int SESSION_TIMER = 10000; // delay 10 seconds
	/**
	 * Re-posts itself after each heartbeat while mSessionTimerOn is true, so clearing the flag
	 * ends the chain after at most one more run.
	 */
	private Runnable mSessionTimerRunnable = new Runnable() {

		@Override
		public void run() {
			if (mSessionTimerOn) {
				heartBeatSession();
				mHandler.postDelayed(mSessionTimerRunnable, SESSION_TIMER);
			}
		}
	};

	/**
	 * Sends "/ctrl/session?action=heart_x_beat"; its only effect on state is clearing
	 * mSessionTimerOn on a 409 reply, which stops the runnable at its next run.
	 */
	public void heartBeatSession() {
		String uri = URL_CTRL_SESSION + "?action=" + SESSION_HEARTBEAT;
		mHttpRequestQueue.request(uri, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason != 0 || resCode != 200) {
							if (resCode == 409) {
								mSessionTimerOn = false;
							}
						}
					}
				});
	}

	/**
	 * Removes the pending heartbeat first, then returns without any request if no session is
	 * active, so the listener is not called in that case.
	 */
	public void closeSession(final CameraRequestListener listener) {
		if (mSessionTimerOn) {
			if (mHandler != null) {
				mHandler.removeCallbacks(mSessionTimerRunnable);
			}
		}

		if (!mSessionTimerOn) {
			return;
		}
		// Cleared before the quit request is sent, so a heartbeat racing with this call does not
		// reschedule itself.
		mSessionTimerOn = false;

		mHttpRequestQueue.request(URL_CTRL_SESSION + "?action=quit",
				HTTP_COMMAND_TIMEOUT, new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (listener != null) {
							// Reports 0 on success and -1 otherwise, matching openSession.
							if (reason == 0 && resCode == 200) {
								listener.OnRequestFinish(reason, resCode, 0);
							} else {
								listener.OnRequestFinish(reason, resCode, -1);
							}
						}
						mSessionTimerOn = false;
					}
				});
	}

	public void reqUpgrade(final CameraRequestListener listener) {
		// Sends the upgrade check; the listener receives the parsed response code.
		commonRequestForCode(URL_CTRL_UPGRADE + "?action=ui_check", listener);
	}

	/**
	 * Fetches "/info" with the short timeout; with a null listener the reply is ignored entirely
	 * and cameraInfo is not updated.
	 */
	public void getInfo(final CameraRequestListener listener) {

		mHttpRequestQueue.request(URL_INFO, HTTP_SHORT_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (listener == null) {
							return;
						}
						// Only a successful reply with a body is parsed; otherwise the raw bytes
						// are passed on and cameraInfo stays as it was.
						if (reason == 0 && resCode == 200 && data != null) {

							if (cameraInfo == null) {
								cameraInfo = new CameraInfo();
							}

							// Each byte is widened to one char, so the body is read byte for byte
							// rather than decoded with a charset.
							StringBuilder sb = new StringBuilder();

							for (int i = 0; i < data.length; i++) {
								sb.append((char) data[i]);
							}
							String jsonstring = sb.toString();
							Log.i(TAG, jsonstring);
							try {
								JSONObject jObject = (JSONObject) new JSONTokener(
										jsonstring).nextValue();
								// "model", "sw" and "feature" are read with
								// getString/getJSONObject, which throw if the key is missing; that
								// jumps to the catch and leaves the later fields at their previous
								// values.
								cameraInfo.model = jObject.getString("model");
								Log.d(TAG, "camera mode " + cameraInfo.model);
								cameraInfo.softwareVersion = jObject
										.getString("sw");

								// Optional keys are tested with contains on the whole JSON text,
								// so a key name appearing anywhere, even inside a value, counts as
								// present.
								if (jsonstring.contains("hw"))
									cameraInfo.hardwareVersion = jObject
											.getString("hw");

								if (jsonstring.contains("ble"))
									cameraInfo.bleVersion = jObject
											.getString("ble");

								if (jsonstring.contains("bt_mac"))
									cameraInfo.btMac = jObject
											.getString("bt_mac");

								JSONObject feature = jObject
										.getJSONObject("feature");
								Log.d(TAG, feature.toString());

								// Feature flags arrive as integers; only the value 1 counts as
								// supported.
								if (jsonstring.contains("wsSupport")) {
									cameraInfo.webSocketSupport = feature
											.getInt("wsSupport") == 1;
									Log.d(TAG, "ws support "
											+ cameraInfo.webSocketSupport);
								}

								if (jsonstring.contains("photoSupport")) {
									cameraInfo.stillPhotoSupport = feature
											.getInt("photoSupport") == 1;
									Log.d(TAG, "still photo support "
											+ cameraInfo.stillPhotoSupport);
								}

								if (jsonstring.contains("product_catalog")) {
									cameraInfo.productCatalog = feature
											.getString("product_catalog");
								}

								// Chooses the event monitor type for the next startEventMonitor
								// call; a running monitor is not restarted here.
								if (cameraInfo.webSocketSupport) {
									useWSMonitor = true;
								} else {
									useWSMonitor = false;
								}

								// The "buddy" object must contain "connected" and "model" once
								// present; its support flags are each optional.
								if (jsonstring.contains("buddy")) {
									JSONObject bJsonObject = jObject
											.getJSONObject("buddy");
									cameraInfo.buddyConnected = bJsonObject
											.getBoolean("connected");
									cameraInfo.buddyModel = bJsonObject
											.getString("model");
									if (jsonstring.contains("support_af")) {
										cameraInfo.buddySupportAf = bJsonObject
												.getBoolean("support_af");
									}
									if (jsonstring.contains("support_aperture")) {
										cameraInfo.buddySupportApture = bJsonObject
												.getBoolean("support_aperture");
									}
									if (jsonstring.contains("support_ev")) {
										cameraInfo.buddySupportEv = bJsonObject
												.getBoolean("support_ev");
									}
									if (jsonstring.contains("support_iso")) {
										cameraInfo.buddySupportIso = bJsonObject
												.getBoolean("support_iso");
									}
									if (jsonstring
											.contains("support_photograph")) {
										cameraInfo.buddySupportPhoto = bJsonObject
												.getBoolean("support_photograph");
									}
									if (jsonstring.contains("support_video")) {
										cameraInfo.buddySupportVideo = bJsonObject
												.getBoolean("support_video");
									}
									if (jsonstring
											.contains("support_shutter_speed")) {
										cameraInfo.buddySupportShutter = bJsonObject
												.getBoolean("support_shutter_speed");
									}
									if (jsonstring
											.contains("support_whitebalance")) {
										cameraInfo.buddySupportWb = bJsonObject
												.getBoolean("support_whitebalance");
									}
								}
							} catch (JSONException e) {
								// Parse errors are only printed, and the listener below still
								// receives cameraInfo with whatever fields were set before the
								// failure.
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

							// On success the status is the shared cameraInfo object itself, not a
							// copy.
							listener.OnRequestFinish(reason, resCode, cameraInfo);
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/**
	 * Resets the timecode; on success the listener gets the parsed response code, otherwise the
	 * raw reply.
	 */
	public void resetTimecode(final CameraRequestListener listener) {
		mHttpRequestQueue.request(URL_CTRL_TC + "?action=reset",
				HTTP_COMMAND_TIMEOUT, new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							if (reason == 0 && resCode == 200) {
								CameraRespond crs = CameraRespond
										.parseCameraResponse(data);
								listener.OnRequestFinish(reason, resCode, crs.code);
							} else {
								listener.OnRequestFinish(reason, resCode, data);
							}
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/**
	 * Sends the four fields joined by colons with no zero padding, so 1, 2, 3, 4 becomes
	 * "?action=set&tc=1:2:3:4".
	 */
	public void setTimecodeToTime(final CameraRequestListener listener,
			int hour, int min, int second, int frame) {

		String action = String.valueOf(hour) + ":" + String.valueOf(min) + ":"
				+ String.valueOf(second) + ":" + String.valueOf(frame);
		String url = URL_CTRL_TC + "?action=set&tc=" + action;

		mHttpRequestQueue.request(url, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							if (reason == 0 && resCode == 200) {
								CameraRespond crs = CameraRespond
										.parseCameraResponse(data);
								listener.OnRequestFinish(reason, resCode, crs.code);
							} else {
								listener.OnRequestFinish(reason, resCode, data);
							}
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/**
	 * Formats the phone's local time and pushes it with setDatetime; failures are only logged.
	 */
	public void updateDateTimeWithCurrentTime() {
		Calendar c = Calendar.getInstance();
		String curYearStr = String.format(Locale.US, "%04d", c.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, so 1 is added; March gives 2 + 1 = 3, written "03".
		String curMonthStr = String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1);
		String curDayStr = String.format(Locale.US, "%02d", c.get(Calendar.DATE));
		String curDateStr = curYearStr + "-" + curMonthStr + "-" + curDayStr;

		// HOUR_OF_DAY gives a 24-hour value, so 3 pm is sent as "15".
		String curHOURStr = String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY));
		String curMinStr = String.format(Locale.US, "%02d", c.get(Calendar.MINUTE));
		String curSecondStr = String.format(Locale.US, "%02d", c.get(Calendar.SECOND));
		String curTimeStr = curHOURStr + ":" + curMinStr + ":" + curSecondStr;

		setDatetime(curDateStr, curTimeStr, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int reason, int resCode, Object status) {
				if (reason != 0 || resCode != 200 || status == null) {
					Log.d(TAG, "update date time failed.");
				}
			}
		});
	}

	/**
	 * Asks the camera to set its timecode from its own current time; the listener gets the parsed
	 * code.
	 */
	public void setTimeCodeCurrentTime(final CameraRequestListener listener) {
		mHttpRequestQueue.request(URL_CTRL_TC + "?action=current_time",
				HTTP_COMMAND_TIMEOUT, new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							if (reason == 0 && resCode == 200) {
								CameraRespond crs = CameraRespond
										.parseCameraResponse(data);
								listener.OnRequestFinish(reason, resCode, crs.code);
							} else {
								listener.OnRequestFinish(reason, resCode, data);
							}
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	// format example: 1970-01-01", "05:48:47
	// Nonblocking
	public void setDatetime(String date, String time,
			final CameraRequestListener listener) {
		// date and time are appended as given, so they must already be in the "yyyy-MM-dd" and
		// "HH:mm:ss" form built by updateDateTimeWithCurrentTime.
		String req = URL_DATE_TIME + "?date=" + date + "&time=" + time;
		mHttpRequestQueue.request(req, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							if (reason == 0 && resCode == 200) {
								CameraRespond crs = CameraRespond
										.parseCameraResponse(data);
								listener.OnRequestFinish(reason, resCode, crs.code);
							} else {
								listener.OnRequestFinish(reason, resCode, data);
							}
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});

	}

	/**
	 * Requests "/3dlut/" and hands back the "files" field as one String, not as a list.
	 */
	public void getLutLists(final CameraRequestListener listener) {
		String req = "/3dlut/";
		mHttpRequestQueue.request(req, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							if (reason == 0 && resCode == 200) {
								CameraRespond crs = CameraRespond
										.parseCameraResponse(data);

								// A reply with no JSON object, or without "files", gives the
								// listener null.
								if (crs.jObject != null) {
									try {
										String result = crs.jObject
												.getString("files");
										listener.OnRequestFinish(reason, resCode,
												result);
									} catch (JSONException e) {
										e.printStackTrace();
										listener.OnRequestFinish(reason, resCode,
												null);
									}
								} else {
									listener.OnRequestFinish(reason, resCode, null);
								}
							} else {
								listener.OnRequestFinish(reason, resCode, data);
							}
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});

	}

	/**
	 * Thin wrappers around setConfig/getConfig for the "lens_zoom" key.
	 */
	public void setLensZoomConfig(String string,
			CameraRequestListener listener) {
		setConfig("lens_zoom", string, listener);
	}

	public void getLensZoomConfig(CameraRequestListener listener) {
		getConfig("lens_zoom", listener);
	}

	/**
	 * The stream URL is appended without encoding, so any "&" or "?" in it changes the query the
	 * camera sees.
	 */
	public void startLive(String url, final CameraRequestListener listener) {
		String req = CameraController.URL_CTRL_RTMP + "?action=start&url="
				+ url;

		mHttpRequestQueue.request(req, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						// Unlike the shared helpers, this also requires a non-null body before
						// parsing; an empty success reply passes the null data through.
						if (reason == 0 && resCode == 200 && data != null) {
							CameraRespond crs = CameraRespond
									.parseCameraResponse(data);
							listener.OnRequestFinish(reason, resCode, crs.code);
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/**
	 * Listener receives the reply's "msg" string, or null when the code is not RSP_OK.
	 */
	public void queryRtmp(final CameraRequestListener listener) {
		commonRequestForMsg(URL_CTRL_RTMP + "?action=query", listener);
	}

	public void stopLive(final CameraRequestListener listener) {
		mHttpRequestQueue.request(URL_CTRL_RTMP + "?action=stop",
				HTTP_COMMAND_TIMEOUT, new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200 && data != null) {
							CameraRespond crs = CameraRespond
									.parseCameraResponse(data);
							listener.OnRequestFinish(reason, resCode, crs.code);
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	// align focus rectangle to (x, y) specified.
	public void setAfFocusTargetPos(int x, int y,
			final CameraRequestListener listener) {
		// Sends the coordinates unchanged as the x and y query values; the listener gets the
		// parsed code.
		String req = URL_CTRL_AF + "?action=update_roi" + "&x=" + String.valueOf(x) + "&y="
				+ String.valueOf(y);
		commonRequestForCode(req, listener);
	}

	/**
	 * Get current stream setting
	 * 
	 * @param index
	 *            : stream setting index
	 */
	public void getStreamInformation(final String index,
			final CameraRequestListener listener) {
		// The index is lower-cased before sending, so "A" and "a" query the same stream.
		String req = "/ctrl/stream_setting" + "?index=" + index.toLowerCase() + "&action=query";
		mHttpRequestQueue.request(req, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							// Any 200 reply is handed to the parser; the fps log line that follows
							// dereferences its result.
							CameraConfig.StreamInfo streamInfo = CameraConfig
									.parseResponseStringToStreamInfo(data);
							Log.d(TAG, "stream reading correct config fps: " + streamInfo.fps);
							listener.OnRequestFinish(reason, resCode, streamInfo);
						} else {
							Log.d(TAG, "stream reading error " + reason + " status " + resCode);
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/**
	 * Set stream setting
	 * 
	 * @param index
	 *            : stream setting index
	 * @param width
	 *            : stream video width
	 * @param height
	 *            : stream video height
	 * @param bitrate
	 *            : stream video bitrate in Mbps
	 * @param listener
	 *            : request result listener
	 */
	public void setStreamInfo(final String index, int width, int height,
                              int bitrate, final CameraRequestListener listener) {
		// Non-product cameras get no request and the listener is never called.
		if (cameraInfo.isProductCamera()) {
			// bitrate is given in Mbps and multiplied out to bits per second, so 10 becomes
			// "&bitrate=10000000"; the codec is always h264.
			String req = "/ctrl/stream_setting" + "?index=" + index.toLowerCase() + "&width="
					+ width + "&height=" + height + "&bitrate=" + bitrate * 1000 * 1000
					+ "&codec=h264";
			Log.d(TAG, "set stream url: " + req);
			commonRequestForCode(req, listener);
		}
	}

	/**
	 * Callbacks for camera-pushed events; EventMonitor delivers only the subset mapped in
	 * dispatch_async_event, always on mHandler's thread.
	 */
	public interface CameraEventListener {
		public void asyncHdmiEvent();

		public void localEventMonitorStoped();

		public void asyncCardMounted();

		public void asyncCardEjected();

		public void asyncModeChanged(int mode);

		public void asyncConfigChanged(int key, int value);

		public void asyncFpsUpdate(String fps);

		public void asyncVfrUpdate(String vfr);

		public void asyncMwbUpdate(String mwb);

		public void asyncShutterUpdate(String shutter);

		public void asyncLiveIsoUpdate(String iso);

		public void asyncLiveFnoUpdate(String fno);

		public void asyncLiveEvUpdate(String ev);

		public void asyncModeUpdate(String mode);

		public void asyncUpdateAfResult(boolean isSuccess, long info);

		public void asyncUpdateAfDone(String msg);

		public void asyncEventRecordEos(int reason);

		public void asyncUpdateAfArea();

		// a little complicated event
		public void asyncUpdateRecordDuration(int duration);

		public void asyncUpdateRecordRemaining(int seconds);

		public void asyncRecordStarted();

		public void asyncRecordStoped(int reason);

		public void asyncTimelapseStarted();

		public void asyncTimelapseStoped();

		public void asyncUpdateStillRemaining(int seconds);

		public void asyncUpdatePlaybackDuration(int duration);

		public void asyncUpdateBatteryLevel(int lv);

		public void asyncResolutionUpdate(String resolution);

		public void asyncConfigKeyUpdate(String key, String value);

		public void asyncEnterMagnify();

		public void asyncExitMagnify();

		public void asyncUpdatePhotoTimelapseDuration(int duratin);

		public void asyncStillStreamingReady();

		public void asyncNewFileCreated(String fullUri);

		public void asyncPrefChanged(int perferenceEnum);

		public void asyncPcUsbConnected();

		public void asyncTemparetureChanged(int temperature);

		public void asyncUsbCable();

		public void localSessionXXXXX();
	}

	/**
	 * Sends "/ctrl/get?k=key" (plus "&buddy=true" when a buddy is connected) only if the camera is
	 * a product camera or the buddy supports this key; otherwise nothing is sent and the listener
	 * is never called.
	 */
	public void getConfig(String key, int timeout,
			final CameraRequestListener listener) {
		String req = URL_CTRL_GET + "?k=" + key;

		if (cameraInfo.buddyConnected) {
			req = req + "&buddy=true";
		}

		if (cameraInfo.isProductCamera() || cameraInfo.ifBuddyKeySupport(key)) {
			mHttpRequestQueue.request(req, timeout,
					new HttpRequestQueue.RequestListener() {
						@Override
						public void OnRequestFinish(int reason, int resCode,
                                                    byte[] data) {
							// Parsed as UTF-8 here, unlike the other calls, which use
							// parseCameraResponse.
							if (reason == 0 && resCode == 200) {
								CameraRespond crs = CameraRespond
										.parseCameraRespond(data, "UTF-8");

								// A non-OK code yields null instead of a CameraConfig.
								if (crs.code == CameraRespond.RSP_OK) {
									CameraConfig config = CameraConfig
											.parseJsonConfig(crs.jObject);
									// For "sharpness" and "lens_focus_spd" a type-2 range is
									// expanded into explicit choices and retyped as 1; with min 0,
									// max 10, step 5 the loop adds "0" and "5" and exits at i =
									// 10, which equals max, so "10" is appended too.
									if (config != null
											&& config.mKey != null
											&& config.mType == 2
											&& config.mKey.equals("sharpness")) {
										int i;
										config.mChoices = new ArrayList<String>();
										for (i = config.mMin; i < config.mMax; i += config.mStep) {
											if (config.mChoices == null) {
												config.mChoices = new ArrayList<String>();
											}
											config.mChoices.add(String.valueOf(i));
										}
										// Max is added only when the steps land on it exactly;
										// with step 3 the loop adds "0", "3", "6", "9" and ends at
										// 12, so "10" is not offered.
										if (i == config.mMax) {
											config.mChoices.add(String.valueOf(config.mMax));
										}
										config.mType = 1;
									} else if (config != null
											&& config.mKey != null
											&& config.mType == 2
											&& config.mKey.equals("lens_focus_spd")) {
										int i;
										config.mChoices = new ArrayList<String>();
										for (i = config.mMin; i < config.mMax; i += config.mStep) {
											if (config.mChoices == null) {
												config.mChoices = new ArrayList<String>();
											}
											config.mChoices.add(String.valueOf(i));
										}
										if (i == config.mMax) {
											config.mChoices.add(String.valueOf(config.mMax));
										}
										config.mType = 1;
									}
									Log.d(TAG, "config>>" + config.toString());
									listener.OnRequestFinish(reason, resCode, config);
								} else {
									listener.OnRequestFinish(reason, resCode, null);
								}
							} else {
								listener.OnRequestFinish(reason, resCode, data);
							}
						}
					});

		}

	}

	/**
	 * Applies the same support test as the timed overload, then uses the command timeout.
	 */
	public void getConfig(String key, final CameraRequestListener listener) {
		if (cameraInfo.isProductCamera() || cameraInfo.ifBuddyKeySupport(key)) {
			getConfig(key, HTTP_COMMAND_TIMEOUT, listener);
		}
	}

	/**
	 * Sends the reboot command; the listener gets the parsed code.
	 */
	public void rebootCamera(final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_REBOOT, listener);
	}

	public void getTimeLapseStat(final CameraRequestListener listener) {
		commonRequestForMsg(URL_CTRL_TIMELAPSE_STAT, listener);
	}

	/**
	 * The listener receives the "msg" field of the reply.
	 */
	public void getTempereture(final CameraRequestListener listener) {
		commonRequestForMsg(URL_CTRL_TEMPERATURE, listener);
	}

	/**
	 * Builds "/ctrl/set?key=val" with val unencoded, adding "&buddy=true" when a buddy is
	 * connected; unsupported keys send nothing and never call the listener.
	 */
	public void setConfig(String key, String val,
			final CameraRequestListener listener) {
		StringBuilder sb = new StringBuilder();

		if (cameraInfo.isProductCamera() || cameraInfo.ifBuddyKeySupport(key)) {
			sb.append(URL_CTRL_SET);
			sb.append("?");
			sb.append(key);
			sb.append("=");
			sb.append(val);

			if (cameraInfo.buddyConnected) {
				sb.append("&buddy=true");
			}

			commonRequestForCode(sb.toString(), listener);
		}
	}

	/**
	 * Name and password are URL-encoded before sending; only the name is logged unmasked.
	 */
	public void setTranmitterWifiRouter(String passwd, String name,
			final CameraRequestListener listener) {
		Log.i(TAG, "setTranmitterWifiRouter " + name);
		StringBuilder sb = new StringBuilder();
		sb.append("/ctrl/wifi_ctrl?action=sta_ctrl&passwd=");
		sb.append(Uri.encode(passwd));
		sb.append("&name=");
		sb.append(Uri.encode(name));
		// the password is masked in the log
		Log.d(TAG, "setTranmitterWifiRouter:" + "/ctrl/wifi_ctrl?action=sta_ctrl&passwd=***&name=" + name);
		commonRequestForCode(sb.toString(), listener);
	}

	public void setTranmitterWifiRouterScan(String passwd, String name,
                                            final CameraRequestListener listener) {
		// Sends the fixed scan command; the passwd and name arguments do not affect the request.
		String req = "/ctrl/wifi_ctrl?action=sta_ctrl&cmd=scan";
		commonRequestForCode(req, listener);
	}

	/**
	 * Width and height are sent as given to the secondary stream endpoint.
	 */
	public void setSecStreamSize(String width, String height,
			final CameraRequestListener listener) {
		commonRequestForCode("/ctrl/sec_stream?width=" + width + "&height="
				+ height, listener);
	}

	/**
	 * Card queries and formats all go through commonRequestForCode, so the listener gets the
	 * parsed response code.
	 */
	public void isCardPresent(final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_CARD + "?action=present", listener);
	}

	public void formatCard(final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_CARD + "?action=format", listener);
	}

	public void formatCardFAT32(final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_CARD + "?action=fat32", listener);
	}

	public void formatCardEXFAT(final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_CARD + "?action=exfat", listener);
	}


    /**
     * Sends "/ctrl/set?action=clear" without the support check that setConfig applies.
     */
    public void clearSettings(final CameraRequestListener listener) {
        commonRequestForCode(URL_CTRL_SET + "?action=clear", listener);
    }

	// magnify position is conveyed via a query parameter "pos":
	// x in bits [16:31], y in bits [0:15]
	public void magnifyPosition(Point p, final CameraRequestListener listener) {
		// Only for the "Eagle" model; other cameras get no request and no callback.
		if (isEagleAPI()) {
			// x is shifted into the high 16 bits and y added below it, so x = 3, y = 5 gives 3 *
			// 65536 + 5 = 196613.
			int pos = (p.x << 16) + p.y;
			commonRequestForCode(URL_CTRL_MAGNIFY + "?action=enable&pos="
					+ String.valueOf(pos), listener);
		}
	}

	/**
	 * Magnify disable and query are also limited to the "Eagle" model.
	 */
	public void exitMagnify(final CameraRequestListener listener) {
		if (isEagleAPI())
			commonRequestForCode(URL_CTRL_MAGNIFY + "?action=disable",
					listener);
	}

	public void queryMagnify(final CameraRequestListener listener) {
		if (isEagleAPI())
			commonRequestForCode(URL_CTRL_MAGNIFY + "?action=query", listener);
	}

	// autofocus at the given tile: /ctrl/af?pos=xxx
	public void doAFAtTile(int tile, final CameraRequestListener listener) {
		// The tile number is sent as "pos"; non-"Eagle" cameras get nothing.
		if (isEagleAPI())
			commonRequestForCode(URL_CTRL_AF + "?pos=" + String.valueOf(tile),
					listener);
	}

	public void doAFNormal(final CameraRequestListener listener) {
		if (isEagleAPI())
			commonRequestForCode(URL_CTRL_AF, listener);
	}

	/**
	 * Pan/tilt commands pass speed through unchanged as a string.
	 */
	public void panLeftAtSpeed(String speed, final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_PT + "?action=left&speed=" + speed, listener);
	}

	public void panRightAtSpeed(String speed,
			final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_PT + "?action=right&speed=" + speed, listener);
	}

	public void tilUpAtSpeed(String speed, final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_PT + "?action=up&speed=" + speed, listener);
	}

	public void tilDownAtSpeed(String speed,
			final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_PT + "?action=down&speed=" + speed, listener);
	}

	public void stopPanTilAtSpeed(String speed,
			final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_PT + "?action=stop&speed=" + speed, listener);
	}

	/**
	 * Mode query with the 12-second exposure timeout; it goes through the timed msg helper, which
	 * sends only for product cameras.
	 */
	public void getMode(final CameraRequestListener listener) {
		switchMode(URL_CTRL_MODE + "?action=query",
                HTTP_EXPOSURE_TIME_LONG_TIMEOUT, listener);
	}

    /**
     * Same query with a caller-chosen timeout and the same product-camera condition.
     */
    public void getMode(int timeout, final CameraRequestListener listener) {
        switchMode(URL_CTRL_MODE + "?action=query", timeout, listener);
    }

	/**
	 * Builds "?action=to_" plus mode and returns the reply's "msg" string rather than the code.
	 */
	public void setModeBasedModeString(String mode,
			final CameraRequestListener listener) {
		switchMode(URL_CTRL_MODE + "?action=to_" + mode, listener);
	}

	/**
	 * The fixed mode switches return the parsed code instead of the message.
	 */
	public void toRecMode(final CameraRequestListener listener) {
		switchModeForCode(URL_CTRL_MODE + "?action=to_rec", listener);
	}

	public void toCaptureMode(final CameraRequestListener listener) {
		switchModeForCode(URL_CTRL_MODE + "?action=to_cap", listener);
	}

	public void toPlayBackMode(final CameraRequestListener listener) {
		switchModeForCode(URL_CTRL_MODE + "?action=to_pb", listener);
	}

	/**
	 * Uses the command timeout and, unlike the timed overload, has no product-camera condition.
	 */
	private void switchMode(String query, final CameraRequestListener listener) {
		commonRequestForMsg(query, listener);
	}

	/**
	 * Listener receives the "msg" field with the AF rectangle position.
	 */
	public void getAFRectPos(final CameraRequestListener listener) {
		commonRequestForMsg(URL_CTRL_AF + "?action=query", listener);
	}

	private void switchModeForCode(String query,
			final CameraRequestListener listener) {
		commonRequestForCode(query, listener);
	}

	/**
	 * Timed variant; commonRequestForMsg with a timeout sends only for product cameras.
	 */
	private void switchMode(String query, int timeout,
			final CameraRequestListener listener) {
		commonRequestForMsg(query, timeout, listener);
	}

	/*
	 * /ctrl/rec?action=start /ctrl/rec?action=stop /ctrl/rec?action=remain
	 */
	public void startRecord(final CameraRequestListener listener) {
		// The "&buddy=true" suffix is added when cameraInfo reports a connected buddy, so
		// recording starts on both.
		String cmd = null;
		if (cameraInfo.buddyConnected) {
			StringBuilder sb = new StringBuilder();
			sb.append(URL_CTRL_RECORDING);
			sb.append("?action=start");
			sb.append("&buddy=true");
			cmd = sb.toString();
		} else {
			cmd = URL_CTRL_RECORDING + "?action=start";
		}
		commonRequestForCode(cmd, listener);
	}

	/**
	 * Same URL as the untimed overload, sent with the caller's timeout.
	 */
	public void startRecord(int timeout, final CameraRequestListener listener) {
		String cmd = null;
		if (cameraInfo.buddyConnected) {
			StringBuilder sb = new StringBuilder();
			sb.append(URL_CTRL_RECORDING);
			sb.append("?action=start");
			sb.append("&buddy=true");
			cmd = sb.toString();
		} else {
			cmd = URL_CTRL_RECORDING + "?action=start";
		}
		commonRequestForCode(cmd, timeout, listener);
	}

	/**
	 * Returns the reply's "msg" string, while the timed overload below returns the parsed code for
	 * the same URL.
	 */
	public void stopRecord(final CameraRequestListener listener) {

		String cmd = null;
		if (cameraInfo.buddyConnected) {
			StringBuilder sb = new StringBuilder();
			sb.append(URL_CTRL_RECORDING);
			sb.append("?action=stop");
			sb.append("&buddy=true");
			cmd = sb.toString();
		} else {
			cmd = URL_CTRL_RECORDING + "?action=stop";
		}
		commonRequestForMsg(cmd, listener);
	}

	public void stopRecord(int timeout, final CameraRequestListener listener) {
		String cmd = null;
		if (cameraInfo.buddyConnected) {
			StringBuilder sb = new StringBuilder();
			sb.append(URL_CTRL_RECORDING);
			sb.append("?action=stop");
			sb.append("&buddy=true");
			cmd = sb.toString();
		} else {
			cmd = URL_CTRL_RECORDING + "?action=stop";
		}
		commonRequestForCode(cmd, timeout, listener);
	}

	// returns the msg field, which contains the record remaining time.
	public void getRecordRemaining(final CameraRequestListener listener) {
		// The "msg" field carries the remaining record time.
		commonRequestForMsg(URL_CTRL_RECORDING + "?action=remain", listener);
	}

	/*
	 * /ctrl/still?action=cap /ctrl/still?action=cancel_burst
	 * /ctrl/still?action=remain /ctrl/still?action=single
	 */
	public void capture(final CameraRequestListener listener) {
		// Uses HTTP_CAPTURE_TIMEOUT (35 s) rather than the command timeout, leaving room for a
		// slow capture.
		commonRequestForCode(URL_CTRL_CAPTURE + "?action=cap", HTTP_CAPTURE_TIMEOUT,
				listener);
	}

	public void capture(int timeout, final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_CAPTURE + "?action=cap", timeout, listener);
	}

	/**
	 * The "msg" field carries the remaining still count.
	 */
	public void getStillRemaining(final CameraRequestListener listener) {
		commonRequestForMsg(URL_CTRL_CAPTURE + "?action=remain", listener);
	}

	/**
	 * Single capture returns the "msg" string with the command timeout.
	 */
	public void captureSingle(final CameraRequestListener listener) {
		commonRequestForMsg(URL_CTRL_CAPTURE + "?action=single", listener);
	}

	/**
	 * Cancelling a burst waits up to HTTP_CAPTURE_BURST_TIMEOUT.
	 */
	public void stopBurstCapture(final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_CAPTURE + "?action=cancel_burst",
				HTTP_CAPTURE_BURST_TIMEOUT, listener);
	}

	// list the DCIM root
	public void listDcim(final CameraRequestListener listener) {
		// A null folder lists "/DCIM/" itself; the mode is then ignored.
		handleListFolder(null, 0, listener);
	}

	// for folder, files within one folder
	public void listFolder(String folder, int mode,
			final CameraRequestListener listener) {
		// Mode 1 appends "/?v=1", mode 2 "/?p=1", any other value just "/".
		handleListFolder(folder, mode, listener);
	}

	private void handleListFolder(String folder, int mode,
			final CameraRequestListener listener) {
		// Example: folder "100MEDIA" with mode 2 gives "/DCIM/100MEDIA/?p=1".
		StringBuilder sb = new StringBuilder();
		sb.append(URL_DCIM);
		if (folder != null) {
			if (mode == 1) {
				sb.append(folder);
				sb.append("/?v=1");
			} else if (mode == 2) {
				sb.append(folder);
				sb.append("/?p=1");
			} else {
				sb.append(folder);
				sb.append("/");
			}
		}
		String cmd = sb.toString();
		mHttpRequestQueue.request(cmd, HTTP_LIST_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							CameraRespond respond = CameraRespond
									.parseCameraResponse(data);

							// On RSP_OK the listener gets the "files" array as an ArrayList of
							// String; other codes give null.
							if (respond.code == CameraRespond.RSP_OK) {
								ArrayList<String> result = respond
										.getStringArrayList("files");
								listener.OnRequestFinish(reason, resCode, result);
							} else {
								listener.OnRequestFinish(reason, resCode, null);
							}
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});

	}

	/**
	 * Deletes by appending "?act=rm" to the item's DCIM path; item must have mFolder and mFileName
	 * set.
	 */
	public void removeMediaItem(CameraMediaItem item,
			final CameraRequestListener listener) {
		String file = URL_DCIM + item.mFolder + "/" + item.mFileName + "?act=rm";
		commonRequestForCode(file, listener);
	}

	public void getMediaItemInfo(CameraMediaItem item,
			final CameraRequestListener listener) {
		// Same path with "?act=info"; on RSP_OK the listener gets a CameraMediaInfo built from the
		// reply.
		String file = URL_DCIM + item.mFolder + "/" + item.mFileName
				+ "?act=info";
		mHttpRequestQueue.request(file, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							CameraRespond respond = CameraRespond
									.parseCameraResponse(data);

							if (respond.code == CameraRespond.RSP_OK) {
								CameraMediaInfo cameraMediaInfo = respond
										.getCameraMediaInfo();
								listener.OnRequestFinish(reason, resCode,
										cameraMediaInfo);
							} else {
								listener.OnRequestFinish(reason, resCode, null);
							}

						} else {

							listener.OnRequestFinish(reason, resCode, data);
						}

					}

				});
	}

	/**
	 * On RSP_OK the listener gets a Rect array from the reply; other codes give null.
	 */
	public void getFaces(final CameraRequestListener listener) {
		mHttpRequestQueue.request(URL_CTRL_FACE, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							CameraRespond respond = CameraRespond
									.parseCameraResponse(data);
							if (respond.code == CameraRespond.RSP_OK) {
								Rect[] result = respond.getFaceRect();
								listener.OnRequestFinish(reason, resCode, result);
							} else {
								listener.OnRequestFinish(reason, resCode, null);
							}

						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/*
	 * /ctrl/pb?action=start&file=xxx&opt=yyy&speed=zzz&offset=vvv
	 * /ctrl/pb?action=stop /ctrl/pb?action=pause /ctrl/pb?action=resume
	 * /ctrl/pb?action=seek&pos=xxx /ctrl/pb?action=query
	 */
	public void startPlaybackFile(String filePath, String opt, String speed,
			int offset, final CameraRequestListener listener) {
		// All parts are appended unencoded, so filePath must already be URL-safe.
		String url = URL_CTRL_PLAYBACK + "?action=start&file=" + filePath + "&opt=" + opt
				+ "&speed=" + speed + "&offset=" + offset;
		commonRequestForCode(url, listener);
	}

	/**
	 * The playback URL is appended without encoding.
	 */
	public void setUrlPlayback(String url, final CameraRequestListener listener) {
		String req = URL_CTRL_PLAYBACK + "?action=set_url" + "&url=" + url;
		commonRequestForCode(req, listener);
	}

	public void startPlayback(final CameraRequestListener listener) {
		String url = URL_CTRL_PLAYBACK + "?action=start";
		commonRequestForCode(url, listener);
	}

	/**
	 * Adds "&opt=" only when opt is non-null.
	 */
	public void stopPlayback(String opt, final CameraRequestListener listener) {
		String url;
		if (opt != null) {
			url = URL_CTRL_PLAYBACK + "?action=stop&opt=" + opt;
		} else {
			url = URL_CTRL_PLAYBACK + "?action=stop";
		}
		commonRequestForCode(url, listener);
	}

	public void pausePlayback(final CameraRequestListener listener) {
		String url = URL_CTRL_PLAYBACK + "?action=pause";
		commonRequestForCode(url, listener);
	}

	/**
	 * opt is not included in the request; resume always sends the bare action.
	 */
	public void resumePlayback(String opt, final CameraRequestListener listener) {
		String url = URL_CTRL_PLAYBACK + "?action=resume";
		commonRequestForCode(url, listener);
	}

	/**
	 * pos is sent as a decimal integer.
	 */
	public void seekPlayback(int pos, final CameraRequestListener listener) {
		String url = URL_CTRL_PLAYBACK + "?action=seek&pos=" + pos;
		commonRequestForCode(url, listener);
	}

	/**
	 * The "msg" field carries the playback state.
	 */
	public void queryPlayback(final CameraRequestListener listener) {
		commonRequestForMsg(URL_CTRL_PLAYBACK + "?action=query", listener);
	}

	// private helper
	private void commonRequestForCode(String requestType,
                                      final CameraRequestListener listener) {
        // For a transmitter, requests not accepted by isValidForTransmitter are dropped: nothing
        // is sent and the listener is never called.
        if(cameraInfo != null && cameraInfo.isTransimitter() && !cameraInfo.isValidForTransmitter(requestType)) {
            Log.i(TAG, "not valid request: " + requestType);
            return;
        }

		mHttpRequestQueue.request(requestType, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						// A null listener is allowed here; the reply is then simply discarded.
						if (listener == null) {
						    return;
                        }

						// Success yields the integer code parsed from the body; failure passes the
						// raw bytes, so callers must check the status type.
						if (reason == 0 && resCode == 200) {
							CameraRespond crs = CameraRespond
									.parseCameraResponse(data);
							listener.OnRequestFinish(reason, resCode, crs.code);
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/**
	 * Same as the untimed helper but with a caller timeout and no log for dropped requests.
	 */
	private void commonRequestForCode(String requestType, int timeout,
			final CameraRequestListener listener) {
        if(cameraInfo != null && cameraInfo.isTransimitter() && !cameraInfo.isValidForTransmitter(requestType)) {
            return;
        }
		mHttpRequestQueue.request(requestType, timeout,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (listener == null) {
						    return;
                        }
						if (reason == 0 && resCode == 200) {
							CameraRespond crs = CameraRespond
									.parseCameraResponse(data);
							listener.OnRequestFinish(reason, resCode, crs.code);
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/**
	 * Returns the reply's "msg" on RSP_OK and null otherwise; unlike the code helpers it calls the
	 * listener without a null check.
	 */
	private void commonRequestForMsg(String requestType,
			final CameraRequestListener listener) {
        if(cameraInfo != null && cameraInfo.isTransimitter() && !cameraInfo.isValidForTransmitter(requestType)) {
            return;
        }
		mHttpRequestQueue.request(requestType, HTTP_COMMAND_TIMEOUT,
				new HttpRequestQueue.RequestListener() {
					@Override
					public void OnRequestFinish(int reason, int resCode, byte[] data) {
						if (reason == 0 && resCode == 200) {
							CameraRespond crs = CameraRespond
									.parseCameraResponse(data);
							String msg = null;
							if (crs.code == CameraRespond.RSP_OK) {
								msg = crs.getString("msg");
							}

							listener.OnRequestFinish(reason, resCode, msg);
						} else {
							listener.OnRequestFinish(reason, resCode, data);
						}
					}
				});
	}

	/**
	 * Adds a product-camera condition on top of the transmitter filter; other cameras get no
	 * request and no callback.
	 */
	private void commonRequestForMsg(String requestType, int timeout,
			final CameraRequestListener listener) {
        if(cameraInfo != null && cameraInfo.isTransimitter() && !cameraInfo.isValidForTransmitter(requestType)) {
            return;
        }
        if(cameraInfo != null && cameraInfo.isProductCamera()) {
            mHttpRequestQueue.request(requestType, timeout,
                    new HttpRequestQueue.RequestListener() {
                        @Override
                        public void OnRequestFinish(int reason, int resCode, byte[] data) {
                            if (reason == 0 && resCode == 200) {

                                CameraRespond crs = CameraRespond
                                        .parseCameraResponse(data);
                                String msg = null;

                                if (crs.code == CameraRespond.RSP_OK) {
                                    msg = crs.getString("msg");
                                }

                                listener.OnRequestFinish(reason, resCode, msg);
                            } else {
                                listener.OnRequestFinish(reason, resCode, data);
                            }
                        }
                    });
        }
	}

	/**
	 * Shutdown and standby go through the code helper, so a transmitter can filter them too.
	 */
	public void shutdown(final CameraRequestListener listener) {
		commonRequestForCode(URL_CTRL_SHUTDOWN, listener);
	}

	public void standby(final CameraRequestListener listener,
			boolean isGoStandby) {
		if (isGoStandby) {
			commonRequestForCode(URL_CTRL_STANDBY, listener);
		} else {
			commonRequestForCode(URL_CTRL_EXIT_STANDBY, listener);
		}
	}

	/**
	 * Non-websocket mode stops any previous EventMonitor and starts a new one on its own thread;
	 * websocket mode connects only for product cameras.
	 */
	public void startEventMonitor() {
		if (!useWSMonitor) {
			stopEventMonitor();
			mEventMonitor = new EventMonitor();
			Thread t = new Thread(mEventMonitor);
			t.setName("event_monitor");
			t.start();
		} else {
			if (cameraInfo.isProductCamera()) {
				// The websocket port is 8081 for a "127" address and 81 otherwise, one above the
				// matching HTTP port.
				String url = "ws://" + EAGLE_SERVER_ADDR
						+ (EAGLE_SERVER_ADDR.startsWith("127") ? ":8081" : ":81");
				mWSMonitor = new CameraWSEventMonitor(url);
				if (mEventListener != null)
					mWSMonitor.setEventListener(mEventListener);
				mWSMonitor.startMonitor();
			}
		}
	}

	/**
	 * Stops whichever monitor type useWSMonitor currently selects, so changing that flag in
	 * getInfo between start and stop changes which monitor this reaches.
	 */
	public void stopEventMonitor() {
		if (useWSMonitor) {
			if (mWSMonitor != null) {
				mWSMonitor.stopMonitor();
			}
		} else {
			if (mEventMonitor != null) {
				mEventMonitor.stop();
				mEventMonitor = null;
			}
		}
	}

	/**
	 * Current raw-socket monitor; replaced by each startEventMonitor in non-websocket mode.
	 */
	private CameraController.EventMonitor mEventMonitor;

	/**
	 * Reads framed events from the HTTP port: each frame is a 4-byte big-endian size, then that
	 * many bytes starting with the event id, usually followed by data0 and data1 ints.
	 */
	class EventMonitor implements Runnable {
		SocketChannel mSocketChannel;
		/**
		 * The pipe lets another thread wake the selector in run: closing the sink makes the source
		 * readable, which ends the loop.
		 */
		Pipe.SinkChannel mPipeSink;
		Pipe.SourceChannel mPipeSource;
		/**
		 * Holds bytes carried over between reads; mLen is the number of unconsumed bytes starting
		 * at buffer offset 0.
		 */
		private ByteBuffer mBuff;
		private int mLen;
		/**
		 * Bounds a single frame: the size field may be at most MAX_LEN - 4 = 124 so that a whole
		 * frame fits in the buffer.
		 */
		private static final int MAX_LEN = 128;

		public EventMonitor() {
			Pipe mPipe = null;
			try {
				// If the pipe cannot be opened the sink stays null, stop() does nothing and run
				// later fails on the null source.
				mPipe = Pipe.open();
				mPipeSink = mPipe.sink();
				mPipeSource = mPipe.source();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mBuff = ByteBuffer.allocate(MAX_LEN);
			// Frames use network byte order, so getInt reads the most significant byte first.
			mBuff.order(ByteOrder.BIG_ENDIAN);
			mLen = 0;
		}

		/**
		 * Closing the sink is the only stop signal; the socket is closed by run itself once its
		 * loop ends.
		 */
		public void stop() {
			if (mPipeSink == null) {
				return ;
			}
			try {
				mPipeSink.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Appends len new bytes after the leftover mLen bytes, then consumes every complete frame
		 * from the start and moves any partial frame back to offset 0 for the next read; offset is
		 * not used.
		 */
		public void parse(byte[] data, int offset, int len) {
			int what;
			int what_size;
			int msg_size;
			int data1;
			int data0;
			try {
				((Buffer) mBuff).position(mLen);
				// run limits each read to MAX_LEN - mLen bytes, so this put stays within the
				// 128-byte buffer.
				mBuff.put(data, 0, len);
				mLen += len;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "dump>>mLen:" + mLen + " len" + len);
			}
			((Buffer) mBuff).rewind();
			// Each pass consumes one frame; mLen always counts the bytes left from the current
			// buffer position.
			while (mLen > 0) {
				data0 = data1 = -1;
				// Fewer than 4 bytes cannot hold the size field; the leftover bytes are copied
				// from the current position down to offset 0 and parsing waits for more input.
				if (mLen < 4) {
					// size field not complete yet, move it to buf[0]
					int offsetS = mBuff.position();
					if (offsetS > 0) {
						((Buffer) mBuff).rewind();
						int k = 0;
						while (k < mLen) {
							mBuff.put(mBuff.get(k + offsetS));
							k++;
						}
					}
					break;
				}
				what_size = mBuff.getInt();
				// An out-of-range size means the stream is out of step, so all buffered bytes are
				// dropped rather than guessing where the next frame begins.
				if (what_size < 0 || what_size > MAX_LEN - 4) {
					Log.d(TAG, "dump>>what_size:" + what_size + " mLen:" + mLen);
					mLen = 0;
					break;
				}
				// full message length including the size field
				msg_size = what_size + 4;
				// Only a frame that is fully buffered is decoded; otherwise the else branch keeps
				// it for the next call.
				if (mLen >= msg_size) {
					if (what_size >= 4) {
						what = mBuff.getInt();
						// For AF results every byte after the id is passed on raw for
						// dispatch_async_event to unpack.
						if (ASYNC_EVENT_UPDATE_AF_RESULT == what) {
							byte[] rcts = new byte[what_size - 4];
							mBuff.get(rcts, 0, what_size - 4);
							dispatch_async_event(what, data0, data1, rcts);
						} else if (ASYNC_EVENT_NEW_FILE_CREATED == what) {
							if (what_size == 4) {
								Log.d(TAG, "what:" + what + " data0:"
										+ data0 + " data1:" + data1);
								data0 = 0;
								data1 = 0;
								dispatch_async_event(what, data0, data1, null);
							} else if (what_size > 4) {
								byte[] rcts = new byte[what_size - 4];
								mBuff.get(rcts, 0, what_size - 4);
								data0 = 0;
								data1 = 0;
								dispatch_async_event(what, data0, data1, rcts);
							}
						} else {
							// data0 and data1 stay -1 when the frame is too short to carry them.
							if (what_size >= 8) {
								data0 = mBuff.getInt();
							}
							if (what_size >= 12) {
								data1 = mBuff.getInt();
							}
							// Extra ints beyond data1 are read and discarded so the position lands
							// on the next frame; a size of 20 skips (20 - 12) / 4 = 2 ints, while
							// sizes below 16 skip none.
							int l = (what_size - 12) / 4;
							while (l > 0) {
								mBuff.getInt();
								l--;
							}
							Log.d(TAG, "what:" + what + " data0:" + data0
									+ " data1:" + data1);
							dispatch_async_event(what, data0, data1, null);
						}
					}
					// Frame consumed; the loop continues with the next frame at the current
					// position.
					mLen -= msg_size;
				} else {
					// The size field has already been read, so the frame starts 4 bytes back;
					// example: after one 16-byte frame, 4 remaining bytes give pos 20 and offsetS
					// 16, and those bytes are copied to offsets 0 to 3.
					int pos = mBuff.position();
					int offsetS = pos - 4;
					if (offsetS > 0) { // need to dump to buf[0]
						((Buffer) mBuff).rewind();
						int k = 0;
						while (k < mLen) {
							mBuff.put(mBuff.get(k + offsetS));
							k++;
						}
					}
					break;
				}
			}
			Log.d(TAG, "all msg done. mLen:" + mLen);
		}

		@Override
		public void run() {
			try {
				// Scratch buffer for socket reads; its limit is set per read so it never holds
				// more than parse can accept.
				ByteBuffer buff = ByteBuffer.allocate(256);
				Selector sel = Selector.open();
				String msg = null;
				int len;

				mSocketChannel = SocketChannel.open();
				int port = EAGLE_SERVER_ADDR.startsWith("127") ? EAGLE_PORT_USB : EAGLE_PORT;
				mSocketChannel.connect(new InetSocketAddress(EAGLE_SERVER_ADDR, port));

				// Sends a bare GET request over the raw socket; everything that comes back is fed
				// to parse as event frames.
				msg = "GET " + "/ctrl/event" + " HTTP/1.1\r\n\r\n";
				mSocketChannel.write(ByteBuffer.wrap(msg.getBytes()));
				// Non-blocking mode is switched on after the blocking connect and write, as the
				// selector requires.
				mSocketChannel.configureBlocking(false);
				mPipeSource.configureBlocking(false);
				boolean stop = false;
				while (!stop) {
					// Both channels are registered again on every pass before select.
					mPipeSource.register(sel, SelectionKey.OP_READ);
					mSocketChannel.register(sel, SelectionKey.OP_READ);
					// Blocks until the socket has data or the pipe sink is closed; a zero or
					// negative count ends the loop.
					int num = sel.select();
					if (num <= 0) {
						stop = true;
						break;
					}

					Iterator<SelectionKey> it = sel.selectedKeys().iterator();
					while (it.hasNext()) {
						SelectionKey sk = it.next();
						// Socket data is parsed; a read of zero or less, including -1 at end of
						// stream, marks the monitor to stop.
						if (sk.channel().equals(mSocketChannel)) {
							if (sk.isReadable()) {
								((Buffer) buff).clear();
								((Buffer) buff).limit(MAX_LEN - mLen);
								len = mSocketChannel.read(buff);
								if (len > 0) {
									Log.d(TAG, "read event, len:" + len);
									// buff is heap-allocated, so array() exposes its backing bytes
									// from index 0.
									parse(buff.array(), 0, len);
								} else {
									stop = true;
								}

							}
						} else if (sk.channel().equals(mPipeSource)) {
							// Pipe readability only happens after stop() closes the sink, so it
							// always means shut down.
							if (sk.isReadable()) {
								stop = true;
								break;
							}
						}
					}
					// clean up
					it.remove();
				}

				// Reached on any loop exit; an IOException skips the close and goes straight to
				// the stop notice below.
				mSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// here is the stop
			if (mEventListener != null) {
				// The stop notice is posted to mHandler so the listener receives it on the same
				// thread as other events.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mEventListener.localEventMonitorStoped();
					}
				});
			}
		}
	};

	/**
	 * Runs the mapping on mHandler's thread, so listener methods never run on the monitor thread;
	 * events arriving while no listener is set are dropped.
	 */
	private void dispatch_async_event(final int what, final int data0,
                                      final int data1, final byte[] data) {
		if (mEventListener == null) {
			return;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (what) {
				case CameraController.ASYNC_EVENT_HDMI_EVENT:
					Log.d(TAG, "ASYNC_EVENT_HDMI_EVENT");
					break;
				case CameraController.ASYNC_EVENT_SDCARD_EVENT:
					Log.d(TAG, "ASYNC_EVENT_SDCARD_EVENT");
					// Only data0 equal to 2 is handled; data1 of 256 reports a mounted card and 2
					// an ejected one, other values are ignored.
					if (data0 == 2) {
						if (data1 == 256) {
							mEventListener.asyncCardMounted();
						} else if (data1 == 2) {
							mEventListener.asyncCardEjected();
						}
					}
					break;
				case CameraController.ASYNC_EVENT_RECORD_EOS:
					Log.d(TAG, "ASYNC_EVENT_RECORD_EOS");
					// data0 from the frame is passed as the reason argument.
					mEventListener.asyncEventRecordEos(data0);
					break;
				case CameraController.ASYNC_EVENT_CAPTURE_DONE:
					Log.d(TAG, "ASYNC_EVENT_CAPTURE_DONE");
					break;
				case CameraController.ASYNC_EVENT_ZOOM_DONE:
					Log.d(TAG, "ASYNC_EVENT_ZOOM_DONE");
					break;
				case CameraController.ASYNC_EVENT_PLAYBACK_EOS:
					Log.d(TAG, "ASYNC_EVENT_PLAYBACK_EOS");
					break;
				case CameraController.ASYNC_EVENT_UPDATE_RECORD_INFO:
					Log.d(TAG, "ASYNC_EVENT_UPDATE_RECORD_INFO");
					mEventListener.asyncUpdateRecordDuration(data0);
					break;
				case CameraController.ASYNC_EVENT_UPDATE_PLAYBACK_INFO:
					Log.d(TAG, "ASYNC_EVENT_UPDATE_PLAYBACK_INFO");
					mEventListener.asyncUpdatePlaybackDuration(data0);
					break;
				case CameraController.ASYNC_EVENT_UPDATE_BATTERY_LEVEL:
					Log.d(TAG, "ASYNC_EVENT_UPDATE_BATTERY_LEVEL");
					mEventListener.asyncUpdateBatteryLevel(data0);
					break;

				case CameraController.ASYNC_EVENT_ENTER_MAGNIFY:
					Log.d(TAG, "ASYNC_EVENT_ENTER_MAGNIFY");
					mEventListener.asyncEnterMagnify();
					break;

				case CameraController.ASYNC_EVENT_EXIT_MAGNIFY:
					Log.d(TAG, "ASYNC_EVENT_EXIT_MAGNIFY");
					mEventListener.asyncExitMagnify();
					break;

				case CameraController.ASYNC_EVENT_UPDATE_AF_RESULT:
					Log.d(TAG, "ASYNC_EVENT_UPDATE_AF_RESULT");
					// The unpacking reads up to index 7, and payloads shorter than 12 bytes are
					// skipped.
					if (data == null || data.length < 12) {
						break;
					}
					// Success is taken from the fourth byte being exactly 1.
					boolean isSuccess = data[3] == 1 ? true : false;
					// Builds a 40-bit value from bytes 6 and 7 as the top two and bytes 0 to 2 as
					// the low three; if only data[6] is 1 the result is 1 << 32 = 4294967296.
					long rects = (((long) (data[6] & 0xFF)) << 32)
							| (((long) (data[7] & 0xFF)) << 24)
							| (((long) (data[0] & 0xFF)) << 16)
							| (((long) (data[1] & 0xFF)) << 8)
							| ((long) (data[2] & 0xFF));
					mEventListener.asyncUpdateAfResult(isSuccess, rects);
					break;

				case CameraController.ASYNC_EVENT_RECORD_STARTED:
					Log.d(TAG, "ASYNC_EVENT_RECORD_STARTED");
					mEventListener.asyncRecordStarted();
					break;

				case CameraController.ASYNC_EVENT_RECORD_STOPED:
					Log.d(TAG, "ASYNC_EVENT_RECORD_STOPED");
					mEventListener.asyncRecordStoped(data0);
					break;

				case CameraController.ASYNC_EVENT_MODE_CHANGED:
					Log.d(TAG, "ASYNC_EVENT_MODE_CHANGED");
					mEventListener.asyncModeChanged(data0);
					break;

				case CameraController.ASYNC_EVENT_CONFIG_CHANGED:
					Log.d(TAG, "ASYNC_EVENT_CONFIG_CHANGED");
					// Both ints are forwarded, data0 as the key and data1 as the value.
					mEventListener.asyncConfigChanged(data0, data1);
					break;

				case CameraController.ASYNC_EVENT_UPDATE_RECORD_REMAINING:
					Log.d(TAG, "ASYNC_EVENT_UPDATE_RECORD_REMAINING");
					mEventListener.asyncUpdateRecordRemaining(data0);
					break;

				case CameraController.ASYNC_EVENT_UPDATE_STILL_REMAINING:
					Log.d(TAG, "ASYNC_EVENT_UPDATE_STILL_REMAINING");
					mEventListener.asyncUpdateStillRemaining(data0);
					break;

				case CameraController.ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION:
					Log.d(TAG,
							"ASYNC_EVENT_UPDATE_PHOTO_TIMELAPSE_DURATION");
					mEventListener.asyncUpdatePhotoTimelapseDuration(data0);
					break;

				case CameraController.ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED:
					Log.d(TAG, "ASYNC_EVENT_PHOTO_TIMELAPSE_STARTED");
					mEventListener.asyncTimelapseStarted();
					break;

				case CameraController.ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED:
					Log.d(TAG, "ASYNC_EVENT_PHOTO_TIMElAPSE_STOPED");
					mEventListener.asyncTimelapseStoped();
					break;
				case CameraController.ASYNC_EVENT_NEW_FILE_CREATED:
					Log.d(TAG, "ASYNC_EVENT_NEW_FILE_CREATED");
					String nfp = null;
					if (data != null) {
						// Decoded with the platform default charset; a payload-less event passes
						// null as the path.
						String file = new String(data);
						nfp = file;
					}
					Log.d(TAG, "what:" + what + " file path:" + nfp);
					mEventListener.asyncNewFileCreated(nfp);
					break;
				case CameraController.ASYNC_EVENT_STILL_STREAMING_READY:
					Log.d(TAG, "ASYNC_EVENT_STILL_STREAMING_READY");
					mEventListener.asyncStillStreamingReady();
					break;

				case CameraController.ASYNC_EVENT_PC_USB_CONNECTED:
					Log.d(TAG, "ASYNC_EVENT_PC_USB_CONNECTED");
					mEventListener.asyncPcUsbConnected();
					break;

				case CameraController.ASYNC_EVENT_TEMPERATURE_CHANGED:
					Log.d(TAG, "ASYNC_EVENT_TEMPERATURE_CHANGED");
					mEventListener.asyncTemparetureChanged(data0);
					Log.d(TAG, "default ASYNC_ what:" + what);
					break;

				case CameraController.ASYNC_EVENT_USB_CABLE:
					Log.d(TAG, "ASYNC_EVENT_USB_CABLE");
					mEventListener.asyncUsbCable();
					break;

				case CameraController.ASYNC_EVENT_PREF_CHANGED:
					Log.d(TAG, "ASYNC_EVENT_PREF_CHANGED");
					mEventListener.asyncPrefChanged(data0);
					break;
				// another group
				case CameraController.ASYNC_EVENT_UPDATE_LENS_ATTACHED:
				case CameraController.ASYNC_EVENT_UPDATE_LENS_ZOOM:
				case CameraController.ASYNC_EVENT_UPDATE_LENS_MF_SWITCH:
				default:
					Log.d(TAG, "default ASYNC_ what:" + what);
					break;
				}
			}
		});
	}

	/**
	 * Each byte value v, masked to 0 to 255, selects the two table characters at 2v and 2v + 1, so
	 * the result has exactly 2 * len characters; len must not exceed b.length.
	 */
	public static String getHexString(byte[] b, int len) {
		char[] chars = new char[len << 1];
		int l = 0;
		int index = 0;

		while (l < len) {
			chars[index] = BYTE2HEX[(b[l] & 255) << 1];
			chars[index + 1] = BYTE2HEX[((b[l] & 255) << 1) + 1];
			l++;
			index += 2;
		}
		return new String(chars);
	}

	/**
	 * Returns null for a null array instead of throwing.
	 */
	public static String getHexString(byte[] b) {
		if (b == null) {
			return null;
		}
		return getHexString(b, b.length);
	}

	/**
	 * 512 characters, two for each of the 256 byte values, in byte-value order.
	 */
	private static final char[] BYTE2HEX = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF"
			.toCharArray();
}
