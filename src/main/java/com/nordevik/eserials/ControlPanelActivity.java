/*
 * Runs a landscape, title-less camera control panel: it shows camera status (battery, temperature,
 * recording time and remaining, card, Wi-Fi, format labels) and a row of control blocks that open
 * popup lists for changing settings through the shared CameraController. onCreate inflates the
 * views and builds two lookup maps, one from config key to status label and one from view key to
 * ControlBlockInfo. onResume opens a session, registers mListener, starts event monitoring and
 * sends one asynchronous request per key to fill the screen; onPause stops monitoring. A reply
 * counts as good only when error is 0, status is 200 and result is non-null; most failures are
 * just logged, but session and mode failures raise a dialog. After that, camera events pushed to
 * mListener keep labels and blocks current, and mStatusCameraMode, shared by the record button,
 * record callbacks and events, decides which controls are enabled.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevik.custom.CustomControlBlockView;
import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomSettingLayoutView;
import com.nordevik.custom.CustomSettingListViewAdapter;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.httplib.HttpError;
import com.nordevik.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlPanelActivity extends Activity implements
		OnClickListener, CustomSettingLayoutView.CameraSettingViewCallback{
	/**
	 * Log tag used by every log call in the class.
	 */
	private String TAG = "ControlPanelActivity";
	/**
	 * True only between onResume and onPause; AlertErrorDialog checks it so no dialog is built
	 * while the activity is in the background.
	 */
	boolean isForeGround;
	Context mContext;
	LinearLayout mContentContainer;
	/**
	 * Root view of the inflated layout, used as the anchor when the popup windows are shown
	 * centred.
	 */
	View mCenterViewContainer;
	/**
	 * Last error dialog shown, kept so a new error can dismiss it before showing its own.
	 */
	private Dialog mAlertDialog;

	CameraController mCameraController;
	LayoutInflater mInflater;
	/**
	 * Describes one control block: modeKey is the config shown as the block's mode line, valueKey
	 * the config shown as its value, name its label, and listKeys, when set, a group of configs
	 * offered in a first-level popup instead of a single option list.
	 */
	class ControlBlockInfo {
		ControlBlockInfo(String mode_key, String val_key, int name_res, List<String> keys) {
			modeKey = mode_key;
			valueKey = val_key;
			// A resource id of -1 means no label, so name stays null; the white-balance block uses
			// this and gets its label later from tint events.
			name = name_res != -1 ?  getString(name_res) : null;
			listKeys = keys;
		}
		public String modeKey;
		public String valueKey;
		public String name;
		public CustomControlBlockView mView;
		public List<String> listKeys;
	}

	/**
	 * Keyed by the same string given to each view's setViewKey, so onClick can find a block's info
	 * from the clicked view alone.
	 */
	Map<String, ControlBlockInfo> mControlBlockMap;

	private TextView mViewPower;
	private TextView mViewTemperature;
	private TextView mViewRecordingTime;
	private TextView mViewRecordRemaining;
	private TextView mViewFilcker;
	private TextView mViewFileExt;
	private TextView mViewTimeLapse;
	private TextView mViewWDR;
	private TextView mViewAudioEncoder;
	private TextView mViewAudioInput;
	private TextView mViewVideoEncoder;
	private TextView mViewProxyOn;
	private ImageView mWifi;

	CustomControlBlockView mControlMovieFormat;
	CustomControlBlockView mControlVfr;
	CustomControlBlockView mControlEv;
	CustomControlBlockView mControlIso;
	CustomControlBlockView mControlShutter;
	CustomControlBlockView mControlIris;
	CustomControlBlockView mControlWb;
	CustomControlBlockView mControlLut;
	CustomControlBlockView mControlHdmi;
	CustomControlBlockView mControlMore;
	CustomSettingLayoutView mSettingList;

	private PowerManager.WakeLock mWakeLock;
	private static String LOCK_TAG = "ZcamControlPanelScreeOn";
	/**
	 * Holds whatever mode value was last set; updateCamModeStatus compares it only with
	 * kCameraModeRecording, so every other value is treated as not recording.
	 */
	private int mStatusCameraMode;

	/**
	 * Keys offered together when the resolution/fps block is tapped; assigned in onCreate before
	 * initControlBlockInfor reads it.
	 */
	List<String> KEYS_RESOLUTION_FPS;
	List<String> KEYS_WB;

	private View mBtnStartStop;
	private View mCardView;
	private View mBackKey;
	/**
	 * Maps a config key to the status view it drives; updateAllDisplayViews walks these keys to
	 * fetch each value.
	 */
	Map<String, View> mDisplayViewByConfigMaps;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A partial wake lock keeps the CPU running; it is acquired in onResume and released in
		// onPause, so the two calls stay paired.
		mWakeLock = ((android.os.PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE)).
				newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);

		mContext = this;
		mCameraController = CameraController.getSharedCameraController();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// setupUi has to run first because initDisplayViewConfigs and initControlBlockInfor store
		// references to the views it looks up.
		setupUi();
		// Passing null shows the idle recording time until duration events arrive.
		mViewRecordingTime.setText(CameraHelper
				.formatRecordingTiming(null));

		// These two lists must be assigned before initControlBlockInfor runs; otherwise the
		// resolution and white-balance blocks would get a null listKeys and onClick would take the
		// single-config path.
		KEYS_RESOLUTION_FPS = Arrays.asList(new String[]{"resolution", "project_fps"});

		KEYS_WB=  Arrays.asList(new String[]{"wb", "mwb", "tint"});

		initDisplayViewConfigs();

		initControlBlockInfor();

		mCameraController.updateDateTimeWithCurrentTime();
	}

	/**
	 * Inflates the panel layout, finds every status view and control block, and wires the clicks
	 * that are not block-specific: More, record, back and shutter.
	 */
	private void setupUi() {
		View viewMain = mInflater.inflate(R.layout.activity_control_panel, null);
		setContentView(viewMain);
		mContentContainer = (LinearLayout)viewMain.findViewById(R.id.control_panel_all_container);

		mSettingList = (CustomSettingLayoutView)viewMain.findViewById(R.id.control_panel_setting_list);
		mSettingList.setOnCloseCb(this);
		// The settings list starts out configured for the full control-panel set; it is shown only
		// after More is tapped.
		mSettingList.setInitStatus(CustomSettingListViewAdapter.Type.CONTROL_PANAL_ALL, false);

		mViewPower = (TextView)viewMain.findViewById(R.id.control_panel_power);
		mViewTemperature = (TextView)viewMain.findViewById(R.id.control_panel_temperature);
		mViewRecordingTime = (TextView)viewMain.findViewById(R.id.control_panel_record_time);
		mViewRecordRemaining = (TextView)viewMain.findViewById(R.id.control_panel_record_remain);

		mViewFileExt = (TextView)viewMain.findViewById(R.id.control_panel_file_ext);
		mViewFilcker = (TextView)viewMain.findViewById(R.id.control_panel_flicker);
		mViewTimeLapse = (TextView)viewMain.findViewById(R.id.control_panel_timelapse);
		mViewWDR = (TextView)viewMain.findViewById(R.id.control_panel_wdr);
		mViewAudioEncoder = (TextView)viewMain.findViewById(R.id.control_panel_audio_encoder);
		mViewAudioInput = (TextView)viewMain.findViewById(R.id.control_panel_audio_input);
		mViewVideoEncoder = (TextView)viewMain.findViewById(R.id.control_panel_video_encoder);
		mViewProxyOn = (TextView)viewMain.findViewById(R.id.control_panel_proxy_on);
		mWifi = (ImageView)viewMain.findViewById(R.id.control_panel_wifi);
		mCardView = viewMain.findViewById(R.id.control_panel_card);

		mControlMovieFormat = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_resolution_fps);
		mControlVfr = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_vfr);
		mControlEv = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_EV);
		mControlShutter = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_shutter);
		mControlIso = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_iso);
		mControlIris = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_resolution_iris);
		mControlWb = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_wb);
		mControlLut = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_lut);
		mControlHdmi = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_hdmi);
		mControlMore = (CustomControlBlockView)viewMain.findViewById(R.id.control_panel_more);
		mControlMore.setDisplayValue(getString(R.string.config_group_more));

		// Swaps the main content for the settings list; onViewClose swaps them back when the list
		// closes.
		mControlMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mContentContainer.setVisibility(View.GONE);
				mSettingList.setVisibility(View.VISIBLE);
			}
		});

		// The shutter block gets its click handler here because it is not in mControlBlockMap
		// until syncCameraShutterStatus adds it.
		mControlShutter.setOnClickListener(this);

		mBtnStartStop = viewMain.findViewById(R.id.control_panel_record_btn);
		mBtnStartStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The same button toggles: it stops when the stored mode is recording, and starts
				// for any other mode value.
				if (mStatusCameraMode == CameraConfig.kCameraModeRecording)
					stopRecord();
				else
					startRecord();
			}
		});

		mBackKey = viewMain.findViewById(R.id.control_panel_back);
		mBackKey.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Kept as the anchor for both popup windows.
		mCenterViewContainer = viewMain;

		mViewTimeLapse.setText("Timelapse");

		mWifi.setImageResource(R.drawable.ic_wifi_signal_4);
	}

	/**
	 * Builds one ControlBlockInfo per fixed block, tags each view with its map key and routes its
	 * clicks to onClick. Blocks with a modeKey (iso, wb) show two configs, a mode and a value; the
	 * rest show only a value.
	 */
	void initControlBlockInfor() {
		mControlBlockMap = new HashMap<String, ControlBlockInfo>();

		// No mode key, so the block shows only the movfmt value, and taps offer the resolution and
		// fps pair from KEYS_RESOLUTION_FPS.
		ControlBlockInfo resolution_fps_info = new ControlBlockInfo(null,"movfmt", R.string.config_key_resolution, KEYS_RESOLUTION_FPS);
		resolution_fps_info.mView = mControlMovieFormat;
		resolution_fps_info.mView.setViewKey("movfmt");
		mControlBlockMap.put("movfmt", resolution_fps_info);

		ControlBlockInfo vfr_info = new ControlBlockInfo(null,"movvfr",R.string.config_key_vfr, null);
		vfr_info.mView = mControlVfr;
		vfr_info.mView.setViewKey("movvfr");
		mControlBlockMap.put("movvfr", vfr_info);

		ControlBlockInfo ev_info = new ControlBlockInfo(null,"ev",R.string.eagle_config_k_ev, null);
		ev_info.mView = mControlEv;
		ev_info.mView.setViewKey("ev");
		mControlBlockMap.put("ev", ev_info);

		// ISO shows the iso setting as its mode and the live_ae_iso reading as its value; taps
		// open the iso option list, because onClick prefers modeKey.
		ControlBlockInfo iso_info = new ControlBlockInfo("iso", "live_ae_iso", R.string.eagle_config_k_iso, null);
		iso_info.mView = mControlIso;
		iso_info.mView.setViewKey("iso");
		mControlBlockMap.put("iso", iso_info);

		ControlBlockInfo iris_info = new ControlBlockInfo(null, "iris", R.string.eagle_config_k_iris, null);
		iris_info.mView = mControlIris;
		iris_info.mView.setViewKey("iris");
		mControlBlockMap.put("iris", iris_info);

		// White balance shows wb as its mode and mwb as its value; taps offer wb, mwb and tint as
		// a group.
		ControlBlockInfo wb_info = new ControlBlockInfo("wb", "mwb", -1, KEYS_WB);
		wb_info.mView = mControlWb;
		wb_info.mView.setViewKey("wb");
		mControlBlockMap.put("wb", wb_info);

		ControlBlockInfo lut_info = new ControlBlockInfo(null, "lut", R.string.config_key_lut, null);
		lut_info.mView = mControlLut;
		lut_info.mView.setViewKey("lut");
		mControlBlockMap.put("lut", lut_info);

		ControlBlockInfo hdmi_info = new ControlBlockInfo(null, "hdmi_osd", R.string.eagle_config_k_hdmi_osd, null);
		hdmi_info.mView = mControlHdmi;
		hdmi_info.mView.setViewKey("hdmi_osd");
		mControlBlockMap.put("hdmi_osd", hdmi_info);

		// Iterates the map, so each block registered above (and only those) calls back into
		// onClick.
		for (Map.Entry<String,ControlBlockInfo> entry : mControlBlockMap.entrySet()) {
			entry.getValue().mView.setOnClickListener(this);
		}
	}

	/**
	 * Links each config key to the status view it updates; all views must already be set by
	 * setupUi.
	 */
	void initDisplayViewConfigs() {
		mDisplayViewByConfigMaps = new HashMap<String, View>();
		mDisplayViewByConfigMaps.put("record_file_format", mViewFileExt);
		mDisplayViewByConfigMaps.put("flicker", mViewFilcker);
		mDisplayViewByConfigMaps.put("video_encoder", mViewVideoEncoder);
		mDisplayViewByConfigMaps.put("compose_mode", mViewWDR);
		mDisplayViewByConfigMaps.put("audio_channel", mViewAudioInput);
		mDisplayViewByConfigMaps.put("primary_audio", mViewAudioEncoder);
		mDisplayViewByConfigMaps.put("wifi", mWifi);
		mDisplayViewByConfigMaps.put("record_mode", mViewTimeLapse);
		mDisplayViewByConfigMaps.put("rec_proxy_file", mViewProxyOn);

		// The WDR label text is fixed; its enabled state, not its text, reflects compose_mode.
		mViewWDR.setText("WDR");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Opens the session and reads the mode; the requests that follow are sent straight away,
		// without waiting for this reply.
		ensureCameraControl();
		// The listener is set before monitoring starts, so the first events already reach
		// mListener.
		mCameraController.setmEventListener(mListener);
		mCameraController.startEventMonitor();
		updateAllDisplayViews();
		// Adds the shutter block to mControlBlockMap when its reply arrives, possibly after the
		// loop over the map below has run.
		syncCameraShutterStatus();
		updateAllControlBlcokStatus();
		updateSystemStatus();
		updateRecordTiming();
		mWakeLock.acquire();
		isForeGround = true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Releases the wake lock acquired in onResume; monitoring stops, so no events reach this
		// screen while it is paused.
		mWakeLock.release();
		mCameraController.stopEventMonitor();
		isForeGround = false;
	}

	private void updateAllControlBlcokStatus() {
		for (Map.Entry<String,ControlBlockInfo> entry : mControlBlockMap.entrySet()) {
			updateControlBlock(entry.getValue());
		}
	}

	private void updateAllDisplayViews() {
		for (Map.Entry<String, View> node : mDisplayViewByConfigMaps.entrySet()) {
			updateDisplayViewByConfig(node.getKey());
		}
	}

	/**
	 * Fetches one config and updates its status view according to the key: compose_mode and
	 * record_mode change enabled state, wifi changes visibility, rec_proxy_file gets a prefix, and
	 * any other key shows its localized value as text.
	 */
	private void updateDisplayViewByConfig(final String key) {
		mCameraController.getConfig(key, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int status, Object result) {
				if (error == 0 && status == 200 && result != null) {
					CameraConfig config = (CameraConfig)result;
					if (config != null) {
						if (key.equalsIgnoreCase("compose_mode")){
							// WDR looks disabled when compose_mode is Off and enabled for any
							// other value.
							if ("Off".equalsIgnoreCase(config.mCurrentValue)) {
								mDisplayViewByConfigMaps.get(key).setEnabled(false);
							} else {
								mDisplayViewByConfigMaps.get(key).setEnabled(true);
							}
						} else if (key.equalsIgnoreCase("wifi")) {
							ImageView view = (ImageView)mDisplayViewByConfigMaps.get(key);
							// The Wi-Fi icon is hidden with INVISIBLE, so it keeps its space in
							// the layout.
							if (config.mCurrentValue.equalsIgnoreCase("On")) {
								view.setVisibility(View.VISIBLE);
							} else {
								view.setVisibility(View.INVISIBLE);
							}
						} else if (key.equalsIgnoreCase("record_mode")) {
							// The timelapse label is disabled for Normal recording and enabled for
							// any other record mode.
							if (config.mCurrentValue.equalsIgnoreCase("Normal")){
								mDisplayViewByConfigMaps.get(key).setEnabled(false);
							} else {
								mDisplayViewByConfigMaps.get(key).setEnabled(true);
							}
						} else if("rec_proxy_file".equals(key)){
						    mViewProxyOn.setText("Proxy : "+config.mCurrentValue);
                        }else {
							// Any key not handled above is assumed to map to a TextView.
							TextView view = (TextView)mDisplayViewByConfigMaps.get(key);
							view.setText(Utils.getLocaleStringForNetwork(mContext, config.mCurrentValue));
						}

					}
				} else {
					Log.d(TAG, "request for key " + key + " error ");
				}
			}
		});
	}
	/**
	 * Treats a value as a manual setting when it is digits, an optional slash, more digits and an
	 * optional degree sign, for example 800, 1/50 or 180°; words such as Auto fail. An empty
	 * string also matches, because each part is optional.
	 */
	public boolean isNumeric(String str){
		Pattern pattern = Pattern.compile("[0-9]*[/]*[0-9]*[°]*");
		Matcher isNum = pattern.matcher(str);
		if( !isNum.matches() ){
			return false;
		}
		return true;
	}
	/**
	 * Refreshes one block with up to two independent requests, one for the mode and one for the
	 * value; each updates its own line whenever it arrives, and the label is set at once, before
	 * either reply.
	 */
	private void updateControlBlock(final ControlBlockInfo info) {
		Log.d(TAG, "update control bloc " + info.name);
		if (info.modeKey != null) {
			mCameraController.getConfig(info.modeKey, new CameraController.CameraRequestListener() {
				@Override
				public void OnRequestFinish(int error, int status, Object result) {
					if (error == 0 && status == 200 && result != null) {
						CameraConfig config = (CameraConfig)result;
						if (config != null) {
							// A numeric mode such as 1/50 is shown as the manual label; a named
							// mode goes through Utils.getStringForMode.
							if (isNumeric(config.mCurrentValue)){
								info.mView.setDisplayMode(getString(R.string.eagle_v_wb_manual));
							} else {
								info.mView.setDisplayMode(Utils.getStringForMode(mContext, config.mCurrentValue));
							}
						} else {
							info.mView.setDisplayMode(null);
						}
					} else {
						Log.d(TAG, "request for key " + info.modeKey + " error ");
					}
				}
			});
		}

		if (info.valueKey != null) {
			mCameraController.getConfig(info.valueKey, new CameraController.CameraRequestListener() {
				@Override
				public void OnRequestFinish(int error, int status, Object result) {
					if (error == 0 && status == 200 && result != null) {
						CameraConfig config = (CameraConfig) result;
						Log.d(TAG, "request key " + config.mKey + " info : " + info.name);
						if (config != null) {
							// Values go through Utils.getOnOffString, so the same block handles
							// on/off settings and plain values.
							info.mView.setDisplayValue(Utils.getOnOffString(mContext, config.mCurrentValue));
						} else {
							info.mView.setDisplayValue(null);
						}
					} else {
						Log.d(TAG, "request for key " + info.valueKey + " error ");
					}
				}
			});
		}

		// A null name, as for white balance, is passed through as is.
		info.mView.setDisplayName(info.name);
	}
	/**
	 * Reads the remaining record time once; later changes come from asyncUpdateRecordRemaining.
	 */
	private void updateRecordTiming() {
		mCameraController.getRecordRemaining(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int status, Object result) {
				if (error == 0 && status == 200 && result != null) {
					String val = CameraHelper.formatRecordingRemain((String)result);
					mViewRecordRemaining.setText(val);
				} else {
					Log.d(TAG, "get record remaining error ");
				}
			}
		});
	}

	/**
	 * Sends two independent requests, temperature and card presence, so a failure of one does not
	 * stop the other.
	 */
	private void updateSystemStatus() {
		mCameraController.getTempereture(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int status, Object result) {
				if (error == 0 && status == 200 && result != null) {
					String tmp = (String)result;
					// The camera returns the temperature as a bare number string, and the unit is
					// added here.
					mViewTemperature.setText(tmp+ "°C");
				} else {
					Log.d(TAG, "temp read error ");
				}
			}
		});
		mCameraController.isCardPresent(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int status, Object result) {
				if (error == 0 && status == 200 && result != null) {
					int value = (Integer) result;
					Log.d(TAG, "isCardPresent:" + value);
					// A result of 0 hides the card warning and enables the record button; any
					// other value, for example 1, shows the warning and disables recording. The
					// card eject and mount events do the same later.
					if (value == 0) {
						mCardView.setVisibility(View.INVISIBLE);
						mBtnStartStop.setEnabled(true);
					} else {
						mCardView.setVisibility(View.VISIBLE);
						mBtnStartStop.setEnabled(false);
					}
				} else {
					Log.d(TAG, "card read error ");
				}
			}
		});
	}
	void getListKeysFromCamera(List<String> keys) {
		keys.size();
	}

	@Override
	public void onClick(View view) {
		// Only control blocks are handled here; other views wired to this listener are ignored.
		if (view instanceof CustomControlBlockView){
			// A view key without an entry in mControlBlockMap yet is ignored.
			final ControlBlockInfo info = mControlBlockMap.get((((CustomControlBlockView)view).getViewKey()));
			if (info == null) {
				return;
			}
			// Grouped blocks fetch every key in listKeys and open the group popup only once all of
			// them have replied well.
			if (info.listKeys != null) {
				// The popup opens when the count of good replies reaches this number; for white
				// balance that is 3. If any request fails, the count is never reached and no popup
				// opens.
				final int count = info.listKeys.size();
				final List<CameraConfig> configs = new ArrayList<CameraConfig>();
				for (final String key : info.listKeys) {
					mCameraController.getConfig(key, new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int error, int status, Object result) {
							if (error == 0 && status == 200 && result != null) {
								CameraConfig config = (CameraConfig) result;
								if (config != null) {
									// Configs are added in the order replies arrive, which is the
									// order the group popup lists them.
									configs.add(config);
								}
								if (configs.size() == count) {
									showConfigOptionWindowListWithCustomView(configs);
								}
							} else {
								Log.d(TAG, "request for key " + key + " error ");
							}
						}
					});
				}
			} else {
				// The list offered is for the mode config when there is one, as for iso and
				// shutter; otherwise it is the value config.
				final String modeKey;
				if (info.modeKey != null) {
					modeKey = info.modeKey;
				} else {
					modeKey = info.valueKey;
				}
				mCameraController.getConfig(modeKey, new CameraController.CameraRequestListener() {
					@Override
					public void OnRequestFinish(int error, int status, Object result) {
						if (error == 0 && status == 200 && result != null) {
							CameraConfig config = (CameraConfig) result;
							if (config != null) {
								showConfigOptionWindowList(config);
							}
						} else {
							Log.d(TAG, "request for key " + modeKey + " error ");
						}
					}
				});
			}
		}
	}
	/**
	 * While recording, the format, LUT, VFR and More blocks are disabled; any
	 * other mode re-enables them.
	 */
	private void updateCamModeStatus() {
		if (mStatusCameraMode == CameraConfig.kCameraModeRecording) {
			mBtnStartStop.setBackgroundResource(R.drawable.ctrl_record_stop_state_list);
			mViewRecordingTime.setTextColor(Color.RED);
			mControlMovieFormat.setEnabled(false);
			mControlLut.setEnabled(false);
			mControlVfr.setEnabled(false);
			mControlMore.setEnabled(false);
		} else{
			mBtnStartStop.setBackgroundResource(R.drawable.ctrl_record_start_state_list);
			mViewRecordingTime.setTextColor(Color.WHITE);
			mControlMovieFormat.setEnabled(true);
			mControlLut.setEnabled(true);
			mControlVfr.setEnabled(true);
			mControlMore.setEnabled(true);
		}
	}

	private void ensureCameraControl() {
		mCameraController.openSession(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int status, Object result) {
				if (error == 0 && status == 200 && result != null) {
					mCameraController.getMode(new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish(int error, int status, Object result) {
							if (error == 0 && status == 200 && result != null) {
								mStatusCameraMode = CameraHelper.toStdCameraMode((String)result);
								updateCamModeStatus();
							} else {
								AlertErrorDialog(error, status);
							}
						}
					});
				} else {
					AlertErrorDialog(error, status);
				}
			}
		});
	}

	private void stopRecord() {
		mCameraController.stopRecord(10000, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish (int error, int status, Object result) {
				if (error == 0 && status == 200 && result != null) {
					// Set locally on success, without waiting for a camera event; any value other
					// than kCameraModeRecording shows the idle controls.
					mStatusCameraMode = CameraConfig.kCameraModeRecIdle;
					mViewRecordingTime.setText(CameraHelper.formatRecordingTiming(null));
					updateCamModeStatus();
				} else {
					Log.d(TAG, "stop record failed ");
				}
			}
		});
	}

	private void startRecord() {
		mCameraController.startRecord(10000, new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish (int error, int status, Object result) {
				if (error == 0 && status == 200 && result != null) {
					// These four codes each show their own toast and leave the mode unchanged.
					// Any other value counts as a started recording.
					Integer value = (Integer)result;
					if (value == CameraConfig.EVENT_CODE_STOP_RECORD_BY_FILE_NUMBER_MAX){
						Utils.ShowErrorToast(getBaseContext(), error, status, R.string.ctrl_fail_to_action_file_number_max);
					} else if (value == CameraConfig.EVENT_CODE_STOP_RECORD_BY_TEMPERATURE) {
						Utils.ShowErrorToast(getBaseContext(), error, status, R.string.ctrl_stop_record_by_tempareture);
					} else if (value == CameraConfig.EVENT_CODE_START_RECORD_ERROR_BY_CARD_FULL){
						Utils.ShowErrorToast(getBaseContext(), error, status, R.string.ctrl_fail_to_action_card_full);
					} else if (value == CameraConfig.EVENT_CODE_START_RECORD_ERROR_BY_LIVE){
						Utils.ShowErrorToast(getBaseContext(), error, status, R.string.ctrl_fail_to_action_start_live);
					} else {
						Log.d(TAG, "start record sucessfully");
						mStatusCameraMode = CameraConfig.kCameraModeRecording;
						updateCamModeStatus();
					}
				} else {
					Log.d(TAG, "start record failed ");
				}
			}
		});
	}

	/**
	 * Receives camera events while monitoring runs and mirrors them onto the screen; events this
	 * panel has no view for have empty handlers.
	 */
	CameraController.CameraEventListener mListener = new CameraController.CameraEventListener() {
		@Override
		public void asyncRecordStarted() {
			mStatusCameraMode = CameraConfig.kCameraModeRecording;
			Log.d(TAG, "asyncRecordStarted");
			updateCamModeStatus();
		}
		@Override
		public void asyncRecordStoped(int reason) {
			Log.d(TAG, "asyncRecordStoped");
			// Any stop reason returns the controls to the idle state.
			mStatusCameraMode = CameraConfig.kCameraModeRecIdle;
			updateCamModeStatus();
		}
		@Override
		public void asyncCardEjected() {
			// Mirrors the nonzero-result case of isCardPresent: warning shown, recording disabled.
			mCardView.setVisibility(View.VISIBLE);
			mBtnStartStop.setEnabled(false);
		}
		@Override
		public void asyncCardMounted() {
			// Mirrors the zero-result case of isCardPresent: warning hidden, recording allowed.
			mCardView.setVisibility(View.INVISIBLE);
			mBtnStartStop.setEnabled(true);
		}
		@Override
		public void asyncUpdateRecordDuration(int seconds) {
			mViewRecordingTime.setText(CameraHelper.formatRecordingTiming(seconds));
		}

		@Override
		public void asyncUpdateRecordRemaining(int seconds) {
			mViewRecordRemaining.setText(CameraHelper.formatRecordingRemain(seconds));
		}

		@Override
		public void asyncTemparetureChanged(int level) {
			mViewTemperature.setText(level + "°C");
		}
		@Override
		public void asyncLiveFnoUpdate(String value) {
			mControlIris.setDisplayValue(value);
		}

		@Override
		public void asyncLiveIsoUpdate(String value) {
			mControlIso.setDisplayValue(value);
		}

		@Override
		public void asyncLiveEvUpdate(String value) {
			// The pushed value is not used; the ev config is read again and its current value
			// shown.
			mCameraController.getConfig("ev", new CameraController.CameraRequestListener() {
				@Override
				public void OnRequestFinish(int error, int status, Object result) {
					if (error == 0 && status == 200 && result != null) {
						CameraConfig config = (CameraConfig) result;
						mControlEv.setDisplayValue(config.mCurrentValue);
					}
				}
			});
		}

		@Override
		public void asyncMwbUpdate(String value) {
			mControlWb.setDisplayValue(value);
		}

		@Override
		public void asyncShutterUpdate(String value) {
			mControlShutter.setDisplayValue(value);
		}

		@Override
		public void asyncResolutionUpdate(String value) {
			// A resolution change refreshes the whole format block, both of whose keys come from
			// the camera.
			updateControlBlock(mControlBlockMap.get("movfmt"));
		}

		@Override
		public void asyncFpsUpdate(String value) {
			updateControlBlock(mControlBlockMap.get("movfmt"));
		}

		@Override
		public void asyncVfrUpdate(String value) {
			mControlVfr.setDisplayValue(Utils.getOnOffString(mContext, value));
		}

		@Override
		public void asyncConfigKeyUpdate(String conf, String value) {
			if ("battery_voltage".equals(conf)) {
				// The camera sends tenths of a volt: a value of 125 becomes 12.5 and is shown as
				// 12.5V.
				float seconds = Float.valueOf(value)/10;
				mViewPower.setText(String.valueOf(seconds)+"V");
			} else if ("iso".equals(conf)) {
				// Same rule as updateControlBlock: a numeric ISO is shown as manual and a named
				// mode is shown localized.
				if (isNumeric(value)){
					mControlIso.setDisplayMode(getString(R.string.eagle_v_wb_manual));
				} else {
					mControlIso.setDisplayMode(Utils.getLocaleStringForNetwork(mContext, value));
				}
			} else if ("shutter_time".equalsIgnoreCase(conf) || "shutter_angle".equals(conf)) {
				if (isNumeric(value)){
					mControlShutter.setDisplayMode(getString(R.string.eagle_v_wb_manual));
				} else {
					mControlShutter.setDisplayMode(Utils.getLocaleStringForNetwork(mContext, value));
				}
			} else if ("tint".equalsIgnoreCase(conf)) {
				// Tint updates the label line of the white-balance block, which starts without a
				// label.
				mControlWb.setDisplayName(value);
			} else if ("wb".equalsIgnoreCase(conf)) {
				mControlWb.setDisplayMode(Utils.getLocaleStringForNetwork(mContext, value));
			} else if ("record_mode".equalsIgnoreCase(conf)) {
				// This branch only enables the timelapse label; other record modes are picked up
				// by the next full update.
				if ("Timelapse".equalsIgnoreCase(value)) {
					mViewTimeLapse.setEnabled(true);
				}
			} else if ("lut".equalsIgnoreCase(conf)){
				mControlLut.setDisplayValue(value);
			} else if ("wifi".equalsIgnoreCase(conf)){
				if ("On".equalsIgnoreCase(value)){
					mWifi.setVisibility(View.VISIBLE);
				} else {
					mWifi.setVisibility(View.INVISIBLE);
				}
			} else if ("hdmi_osd".equalsIgnoreCase(conf)){
				mControlHdmi.setDisplayValue(Utils.getOnOffString(mContext, value));
			}else if ("sht_operation".equals(conf)){
				// A change of shutter operation rebuilds the shutter block, switching between time
				// and angle.
				syncCameraShutterStatus();
			}else if("rec_proxy_file".equals(conf)){
			    mViewProxyOn.setText("Proxy : "+value);
            }
		}

		// Events with no matching view on this screen; each handler does nothing.
		@Override
		public void asyncNewFileCreated(String s) {}
		@Override
		public void asyncModeUpdate(String s) {}

		@Override
		public void asyncPrefChanged(int i) {}
		@Override
		public void asyncConfigChanged(int i, int i1) {}
		@Override
		public void asyncModeChanged(int i) {
			Log.d(TAG, "asyncModeChanged "  + i);
			// The raw mode number is stored as is; kCameraModeRecording is the one value updateCamModeStatus treats
			// as recording.
			mStatusCameraMode = i;
			updateCamModeStatus();
		}

		@Override
		public void asyncEnterMagnify() {}
		@Override
		public void asyncExitMagnify() {}

		@Override
		public void asyncUpdatePlaybackDuration(int i) {}
		@Override
		public void asyncUpdateStillRemaining(int i) {}

		@Override
		public void asyncEventRecordEos(int i) {}
		@Override
		public void asyncUpdateAfArea() {}
		@Override
		public void asyncUpdateAfDone(String s) {}
		@Override
		public void asyncUpdateAfResult(boolean b, long l) {}

		@Override
		public void asyncUsbCable() {}
		@Override
		public void asyncHdmiEvent() {}

		@Override
		public void asyncStillStreamingReady() {}
		@Override
		public void localEventMonitorStoped() {}

		@Override
		public void asyncUpdateBatteryLevel(int i) {}

		@Override
		public void localSessionXXXXX() {}

		@Override
		public void asyncUpdatePhotoTimelapseDuration(int i) {}
		@Override
		public void asyncPcUsbConnected() {}

		@Override
		public void asyncTimelapseStarted() {}
		@Override
		public void asyncTimelapseStoped() {}
	};

	/**
	 * Shows a focusable, centred popup listing a config's choices with the current one selected;
	 * tapping a different choice sends setConfig for that key and closes the popup.
	 */
	private void showConfigOptionWindowList(final CameraConfig config) {
		final PopupWindow window = new PopupWindow(getBaseContext());
		window.setFocusable(true);
		window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		RelativeLayout popview = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.config_popup_option_list, null);
		window.setContentView(popview);

		final OptionConfigAdapter adapter = new OptionConfigAdapter(getBaseContext(), config, true);
		final ListView contentListViw = (ListView) popview.findViewById(R.id.popup_config_list);
		// Position of the current value in the choice list, or -1 when the camera's value is not
		// one of the choices.
		final int curPos = config.mChoices.indexOf(config.mCurrentValue);
		contentListViw.setAdapter(adapter);
		adapter.setSelection(curPos);
		contentListViw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickView, int position, long l) {
				// Tapping the choice that is already selected does nothing, and the popup stays
				// open.
				if (adapter.getSelection() != position) {
					String value;
					// For ev the value sent is derived from the row index by
					// CameraConfig.getActualEvByIndex rather than read from mChoices.
					if (config.mKey.equalsIgnoreCase("ev")) {
						value = CameraConfig.getActualEvByIndex(position);
					} else {
						value = config.mChoices.get(position);
					}
					final String key = config.mKey;
					// The reply is only checked for logging; the screen is refreshed by events or
					// the next full update, not here.
					mCameraController.setConfig(config.mKey, value, new CameraController.CameraRequestListener() {
						@Override
						public void OnRequestFinish (int error, int status, Object result) {
							if (error == 0 && status == 200 && result != null) {
							} else {
								Log.d(TAG, "set config key error " + config.mKey);
							}

						}
					});
					// The popup closes right after the request is sent, without waiting for the
					// reply.
					window.dismiss();
				}
			}
		});
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		// A spec of 0 is UNSPECIFIED, so the list reports its natural width and, for a ListView,
		// roughly one row's height.
		contentListViw.measure(0, 0);
		int width =  contentListViw.getMeasuredWidth();
		WindowManager wm = this.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Width is at least a third of the screen; on a 1920-pixel-wide display a list measuring
		// 400 is widened to 640.
		int minwith = outMetrics.widthPixels/3;
		if(width < minwith){
			width  = minwith;
		}
		// About eight rows tall: a measured height of 60 gives (60 + 10) × 8 = 560 pixels.
		int height = (contentListViw.getMeasuredHeight()+ 10)* 8;

		window.setWidth(width);
		window.setHeight(height);

		window.showAtLocation(mCenterViewContainer, Gravity.CENTER, 0, 0);
		// Scrolling is posted to run after the popup is shown, so the list has a layout to scroll
		// in.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contentListViw.smoothScrollToPosition(curPos);
				contentListViw.setSelection(curPos);
			}
		});
	}

	/**
	 * Shows the first-level popup for a grouped block, one row per config; tapping a row opens
	 * that config's own option list through showConfigOptionWindowList.
	 */
	private void showConfigOptionWindowListWithCustomView(List<CameraConfig> configs) {
		final PopupWindow window = new PopupWindow(getBaseContext());
		window.setFocusable(true);
		window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		RelativeLayout popview = (RelativeLayout) LayoutInflater.from(getBaseContext()).inflate(R.layout.config_popup_option_list, null);
		window.setContentView(popview);

		final OptionConfigAdapter adapter = new OptionConfigAdapter(getBaseContext(), configs, true);
		final ListView contentListViw = (ListView) popview.findViewById(R.id.popup_config_list);
		contentListViw.setAdapter(adapter);
		// No row is marked as selected, so any tap is treated as a change and opens the second
		// popup.
		adapter.setSelection(-1);
		contentListViw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickView, int position, long l) {
				if (adapter.getSelection() != position) {
					final CameraConfig config = (CameraConfig)adapter.getItem(position);
					showConfigOptionWindowList(config);
				}
				// Any tap closes this popup, whether or not a second one was opened.
				window.dismiss();
			}
		});
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		contentListViw.measure(0, 0);
		int width =  contentListViw.getMeasuredWidth();
		WindowManager wm = this.getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// This popup is at least half the screen wide; a 1920-pixel display gives 960.
		int minwith = outMetrics.widthPixels/2;
		if(width < minwith){
			width  = minwith;
		}
		int height = (contentListViw.getMeasuredHeight()+ 10)* 8;

		window.setWidth(width);
		window.setHeight(height);

		window.showAtLocation(mCenterViewContainer, Gravity.CENTER, 0, 0);
	}

	/**
	 * Reads sht_operation to decide whether the shutter block works in time or angle, then
	 * refreshes the block and puts it into mControlBlockMap; a sht_operation event triggers this
	 * again.
	 */
	private void syncCameraShutterStatus() {
		mCameraController.getConfig("sht_operation", new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int error, int status, Object result) {
				// A new info object is built on every call, starting as shutter time with
				// live_ae_shutter as the value.
				final ControlBlockInfo info = new ControlBlockInfo("shutter_time",
						"live_ae_shutter",
						R.string.eagle_config_k_shutter_speed,
                        null);
				info.mView = mControlShutter;
				info.mView.setViewKey("shutter_time");
				if (error == 0 && status == 200 && result != null) {
					CameraConfig config = (CameraConfig)result;
					// Only the value Angle switches the label and mode key to shutter angle; any
					// other value, or a failed request, keeps shutter time.
					if (config != null && config.mCurrentValue.equalsIgnoreCase("Angle")){
						info.name = getString(R.string.config_key_shutter_angle);
						info.modeKey = "shutter_angle";
					}
				}
				// Runs even when the request failed, so the block still shows the shutter-time
				// defaults.
				updateControlBlock(info);
				// Stored under shutter_time whatever the mode, because that is the view key set
				// just above and the key onClick looks up.
				mControlBlockMap.put("shutter_time", info);
			}
		});
	}

	/**
	 * Shows at most one dialog, and only while in the foreground. A nonzero error takes precedence
	 * over the HTTP status, and 409 is reported as the camera being occupied. The dialog cannot be
	 * cancelled, and OK closes the activity.
	 */
	private void AlertErrorDialog(int error, int status) {
		if (!isForeGround)
			return;
		// Replaces any earlier dialog, so errors arriving one after another do not stack.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (error != 0) {
			Log.d(TAG, "alert error>>" + HttpError.getMsg(error));
		}
		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(R.string.home_alert_title_error);
		if (error != 0) {
			builder.setMessage(HttpError.getMsgResId(error));
		} else if (status != 200) {
			// The status is checked only when error is 0; a reply with error 0 and status 200
			// reaches the generic failure message below.
			switch (status) {
				case 409:
					builder.setMessage(R.string.dialog_msg_camera_is_occupied);
					break;

				default:
					builder.setMessage(R.string.home_alert_msg_request_failed);
			}
		} else {
			builder.setMessage(R.string.home_alert_msg_request_failed);
		}
		mAlertDialog = builder
				.setPositiveButton(getString(R.string.dialog_confirm_ok),
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface arg0, int arg1) {
								// OK closes the activity, because the panel has no working session
								// or mode behind it.
								finish();
							}
						}
				)
				.setCancelable(false)
				.show();
	}

	/**
	 * Settings-list callbacks with nothing to do on this screen.
	 */
	@Override
	public void preImport() {

	}

	@Override
	public void postImport() {

	}

	/**
	 * Called when the settings list closes: everything is fetched again, since settings may have
	 * changed there, and then the main content is shown again.
	 */
	@Override
	public void onViewClose() {
		updateAllDisplayViews();
		updateAllControlBlcokStatus();
		mSettingList.setVisibility(View.GONE);
		mContentContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void preCheckForChangedKey(String key) {

	}

	@Override
	public void postCheckForChangedKey(String key) {

	}
}
