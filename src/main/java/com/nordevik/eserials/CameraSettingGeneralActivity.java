/*
 * Drives the camera's general-settings screen, where each row is bound to one config key. On every
 * resume the code opens a camera session, reads the camera info, and then starts one getConfig
 * request per key. Each reply adds a CameraConfig to the shared mConfigList, or disables that
 * key's row if the request fails. The auto_off_lcd reply hides the progress dialog and redraws
 * every row from the list. A tap on a row is routed by its view tag: some keys open their own
 * dialogs, and choice-type entries open a list whose pick is sent with setConfig and, on success,
 * written back into the list. mActivityPause keeps dialogs from being shown while the screen is
 * paused, and the single mAlertDialog field lets each new alert dismiss the previous one.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraController.CameraRequestListener;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.eserials.controller.CameraInfo;
import com.nordevik.httplib.HttpError;
import com.nordevik.upgrade.CameraFirmware;
import com.nordevik.utils.SupportUtils;
import com.nordevik.utils.Utils;
import com.nordevik.wifi.WifiAccessPoint;
import com.nordevik.zstream.monitor.SspStreamMonitorActivity;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class CameraSettingGeneralActivity extends Activity {

	/**
	 * Besides tagging log lines, this name is what the activity passes to AppActiveUtils on back
	 * press, pause, resume and finish.
	 */
	private static final String TAG = "CameraSettingActivity";

	/**
	 * Handler.postDelayed takes milliseconds, so the progress dialog stays up half a second after
	 * the date-time reply arrives.
	 */
	private static final int DELAY_DISMISS_PROGRESS_DIALOG = 500;

	private static final String xConfigKeyApSsid = "AP_SSID";
	/**
	 * Keys that start with an underscore tag rows that never get a getConfig request. The click
	 * listener handles clear-setting, date-time and firmware directly, and the format-card entry
	 * is built locally in startLoadCameraConfigData.
	 */
	private static final String xConfigKeyClearSetting = "_clear_setting";
	private static final String xConfigKeyDateTime = "_date_time";
	private static final String xConfigKeyFirmware = "_firmware";
	private static final String xConfigKeyFormatCard = "_format_card";

	LayoutInflater mInflater;

	private Context mContext;

	/**
	 * Filled by asynchronous callbacks, so entries appear in reply order rather than request
	 * order. It is cleared at the start of each load. The click listener takes the first entry
	 * matching a key, while updateConfig updates every matching entry.
	 */
	private ArrayList<CameraConfig> mConfigList;
	/**
	 * Fetched only when mSupportLive is true, and set to null if that request fails. Its current
	 * value decides whether the Wi-Fi rows are enabled ("sta" disables them) and whether the SSID
	 * text is shown (only "ap" shows it).
	 */
	private CameraConfig mWiFiMode;
	/**
	 * Local entry holding the phone's current Wi-Fi SSID, not a value read from the camera. It
	 * also supplies the preference key used to look up the stored Wi-Fi password.
	 */
	private CameraConfig mApSsidConfig;
	private boolean mSupportLive;
	/**
	 * One dialog is shared by every operation, so whichever call hides it closes it even if a
	 * different operation showed it.
	 */
	private ProgressDialog mProgressDialog;
	private CameraController mCameraController;
	private String mZCameraVersion;
	private String mSsid;
	private View mViewContainer;
	private AlertDialog mAlertDialog;
	private AlertDialog mPasswordAlertDialog;
	private TextView mTvFirmware;
	private CameraInfo mCameraInfo;
	private AlertDialog mOptionDialog;
	/**
	 * Set in onPause and cleared in onResume. The alert and password dialogs, as well as
	 * updateConfig, return early while it is true.
	 */
	private boolean mActivityPause;
	private AlertDialog mScreenSwitchDialog;

	private EagleSharedReference mSharePrefer;

	/**
	 * Together with the two fields below, this holds the state of the two-step password entry: the
	 * first typed value, the stored old value, and how many times OK has been pressed (0, 1 or 2).
	 * All three are reset after step two, or after step one when the value equals the old one.
	 */
	private String mWiFiPassCodeOne;
	private String mWiFiPassCodeOld;
	private int mWiFiPassCodeConfirmTime = 0;
	/**
	 * Created with no looper argument while the activity is being constructed, so the delayed
	 * runnables it posts run on that same thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Maps each row key to its value TextView (null for rows without one) and to its container
	 * view id. Both are filled by setupUiSubitem and read when rows are refreshed or disabled.
	 */
	private HashMap<String, TextView> mConfigKeyTextViewMap;
	private HashMap<String, Integer> mConfigKeyContainerMap;

	WifiManager mWifiManager;

	@Override
	public void onBackPressed() {
		// The controller comes from getSharedCameraController, so this cancels requests through
		// that shared instance before the screen closes. Activity.onBackPressed calls finish(),
		// which this class overrides, so AppActiveUtils.finish runs before onBackKeyPress.
		mCameraController.cancelAllRequest();
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the fullscreen state for the current orientation before any content is set.
		updateSystemWindowStatus();
		getActionBar().setDisplayShowHomeEnabled(false);

		// Both maps must exist before setupUi, because setupUiSubitem writes into them for every
		// row.
		mConfigKeyTextViewMap = new HashMap<String, TextView>();
		mConfigKeyContainerMap = new HashMap<String, Integer>();

		setupUi();

		mCameraController = CameraController.getSharedCameraController();
		mProgressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
		mProgressDialog.setCanceledOnTouchOutside(false);

		mConfigList = new ArrayList<CameraConfig>();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSharePrefer = EagleSharedReference.getSharedReference(CameraSettingGeneralActivity.this);

		mContext = this;

		// WifiInfo.getSSID can return the name wrapped in double quotes, so the quotes are
		// stripped before the name is used as a display value and as the password preference key.
		mWifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = WifiAccessPoint.removeDoubleQuotes(info.getSSID());
		mSsid = ssid;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the window flags whenever the orientation changes while the activity stays
		// alive.
		updateSystemWindowStatus();
		super.onConfigurationChanged(newConfig);
	}

	private void updateSystemWindowStatus() {
		int orientation = this.getResources().getConfiguration().orientation;
		// setFlags only changes the bits named in the mask. Since the mask is FLAG_FULLSCREEN in
		// both branches, landscape sets that bit and every other orientation clears it.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void setupUi() {
		// Runs before setContentView, so the views inflated next are created after the default
		// typefaces have been replaced.
		setDefaultFont();

		setContentView(R.layout.activity_camera_setting_general);
		setupUiSubitem("ssid", R.id.setApSsidContainer, R.id.setApSsidTv);
		// Passing -1 for the text id stores a null TextView. updateUiByConfig then skips these
		// rows, and they show no value.
		setupUiSubitem("ap_key", R.id.setApPasswordContainer, -1);
		setupUiSubitem(xConfigKeyFormatCard, R.id.setFormatCardContainer, -1);
		setupUiSubitem(xConfigKeyClearSetting, R.id.setClearSettingContainer, -1);
		setupUiSubitem(xConfigKeyDateTime, R.id.setDateTimeContainer, -1);
		setupUiSubitem("flicker", R.id.setFilckerContainer, R.id.setFilckerTv);
		setupUiSubitem("F2", R.id.setPowerBtnContainer, R.id.setPowerBtnTv);
		setupUiSubitem("Fn", R.id.setFnBtntFunContainer, R.id.setFnBtnFunTv);
		setupUiSubitem("lcd_backlight", R.id.setBackLightContainer, R.id.setBackLightTv);
		setupUiSubitem("grid_display", R.id.setDisplayGridContainer, R.id.setDisplayGridTv);
		setupUiSubitem("file_number", R.id.setFileNumContainer, R.id.setFileNumTv);
		setupUiSubitem("video_system", R.id.setVideoSystemContainer, R.id.setVideoSystemTv);
		setupUiSubitem("video_output", R.id.setVideoOutputContainer, R.id.setVideoOutputTv);
		setupUiSubitem("hdmi_osd", R.id.setHDMIOsdContainer, R.id.setHDMIOsdTv);
		setupUiSubitem("hdmi_fmt", R.id.setHDMIFmtContainer, R.id.setHDMIFmtTv);
		setupUiSubitem("beep", R.id.setBeepContainer, R.id.setBeepTv);
		setupUiSubitem("led", R.id.setLedContainer, R.id.setLedTv);
		setupUiSubitem("lcd", R.id.setLcdContainer, R.id.setLcdTv);
		setupUiSubitem("auto_off", R.id.setAutoPowerOffContainer, R.id.setAutoPowerOffTv);
		setupUiSubitem("auto_off_lcd", R.id.setLcdAutoOffContainer, R.id.setLcdAutoOffTv);
		setupUiSubitem("multiple_mode", R.id.setMultipleModeContainer,
				R.id.setMultipleModeTv);

		// default disable firmware
		enableRelativeLayoutAndChilddren((RelativeLayout) findViewById(R.id.setFirmwareContainer), false);
		// The firmware row was disabled just above, and the click listener also returns early for
		// this key. The returned TextView is kept so refreshUi can write the camera's software
		// version into it.
		mTvFirmware = setupUiSubitem(xConfigKeyFirmware, R.id.setFirmwareContainer, R.id.setFirmwareTv);
	}

	/**
	 * Registers one row. The container's tag carries the key for mConfigOnClickListener, and both
	 * maps are keyed by it, so a repeated key would overwrite the earlier row's entries.
	 * mViewContainer is overwritten on every call and ends up holding the last row registered.
	 */
	private TextView setupUiSubitem(String key, int containerId, int textId) {
		mViewContainer = findViewById(containerId);
		mViewContainer.setTag(key);
		mViewContainer.setOnClickListener(mConfigOnClickListener);
		TextView tv = null;
		if (textId != -1) {
			tv = (TextView) findViewById(textId);
		}
		mConfigKeyTextViewMap.put(key, tv);
		mConfigKeyContainerMap.put(key, containerId);
		return tv;
	}

	/**
	 * Replaces the static Typeface.DEFAULT and MONOSPACE fields through reflection. The change
	 * therefore affects every later use of those fields in the process, not just this screen. Any
	 * failure, including a missing asset, is printed and ignored, and the system fonts stay in
	 * place.
	 */
	private void setDefaultFont() {
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");
			Field f = Typeface.class.getDeclaredField("DEFAULT");
			f.setAccessible(true);
			f.set(null, tf);

			f = Typeface.class.getDeclaredField("MONOSPACE");
			f.setAccessible(true);
			f.set(null, tf);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AntAgent.onPause(this);
		// Set before AppActiveUtils is notified, so dialog helpers called from callbacks that
		// arrive after this point already see the pause.
		mActivityPause = true;
		AppActiveUtils.onActivityPause(TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
		mActivityPause = false;
		Log.d(TAG, "onResume");
		// Each resume starts the full reload: openSession, then getInfo, then
		// startLoadCameraConfigData. Returning to this screen therefore always refetches every
		// value. If openSession fails, its callback does nothing, so no error is shown and the
		// rows keep their previous state.
		ensureCameraConnected();
		AppActiveUtils.onActivityResume(TAG);
	}

	private void ensureCameraConnected() {
		mCameraController.openSession(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errcode, int httpcode, Object result) {
				// Only a reply with error code 0, HTTP 200 and a non-null result continues the
				// chain to getInfo.
				if (errcode == 0 && httpcode == 200 && result != null) {
					getZCameraVersion();
				}
			}
		});
	}

	/**
	 * Stores the camera info and software version, and works out live support. All three must be
	 * set before startLoadCameraConfigData, which uses the version to build the format-card
	 * choices and the live flag to decide whether to request WIFI_MODE. A failed reply goes to
	 * AlertError, which closes the screen.
	 */
	private void getZCameraVersion() {
		mCameraController.getInfo(new CameraController.CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errcode, int httpcode, Object result) {
				if (errcode == 0 && httpcode == 200 && result != null) {
					mCameraInfo = (CameraInfo) result;
					mZCameraVersion = mCameraInfo.softwareVersion;
					mSupportLive = SupportUtils.support(1, mCameraInfo);

					startLoadCameraConfigData();
				} else {
					AlertError(errcode, httpcode);
				}
			}
		});
	}

	private void showProgressDialog(int resId) {
		// getText takes a string resource id, so callers pass R.string values only.
		mProgressDialog.setMessage(getText(resId));
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		mProgressDialog.dismiss();
	}

	private void startLoadCameraConfigData() {
		// The progress dialog stays up until the auto_off_lcd reply arrives, which is the only
		// request here whose callback hides it.
		showProgressDialog(R.string.loading);
		mConfigList.clear();

		mApSsidConfig = new CameraConfig();
		mApSsidConfig.mKey = "ssid";
		// Shows the phone's connected SSID rather than a value read from the camera. mType 3 is
		// neither 1 nor 2, so after showApSsidDialog the click listener's generic branch simply
		// returns for this key.
		mApSsidConfig.mCurrentValue = mSsid;
		mApSsidConfig.mType = 3;
		mConfigList.add(mApSsidConfig);

		// create card format option
		{
			// mType 1 sends this entry to the choice dialog, and the adapter then routes the
			// picked value to ShowFormatCardDialog instead of setConfig.
			CameraConfig fc = new CameraConfig();
			fc.mKey = xConfigKeyFormatCard;
			final ArrayList<String> choices = new ArrayList<String>();
			fc.mType = 1;

			// The version string is converted to a number. Below 28, the only choice is "Format",
			// which doFormatCard sends to formatCard. From 28 upward, "FAT32" and "exFAT" are
			// offered with FAT32 preselected, so a version of 30 gives two rows in the dialog.
			if (CameraFirmware.getVersion(mZCameraVersion) < 28) {
				fc.mCurrentValue = "Format";
				choices.add("Format");
			} else {
				fc.mCurrentValue = "FAT32";
				choices.add("FAT32");
				choices.add("exFAT");
			}
			fc.mChoices = choices;
			mConfigList.add(fc);
		}

		mCameraController.getConfig("flicker", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					// Every getConfig callback below follows the same pattern: append the reply to
					// mConfigList on success, or disable that key's row on failure.
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("flicker");
				}
			}
		});

		if (mSupportLive) {
			// The Wi-Fi mode is kept in its own field rather than in mConfigList, because it has
			// no row of its own. A failure disables both the SSID and the password rows.
			mCameraController.getConfig("WIFI_MODE", new CameraRequestListener() {
				@Override
				public void OnRequestFinish(int errCode, int httpCode, Object result) {
					if (errCode == 0 && httpCode == 200 && result != null) {
						CameraConfig conf = (CameraConfig) result;
						mWiFiMode = conf;
					} else {
						disableLayoutReqFail("ssid");
						disableLayoutReqFail("ap_key");
						mWiFiMode = null;
					}
				}
			});
		}

		// Passed as the extra integer argument of the getConfig overload that some of the requests
		// below use; requests without it call the shorter overload.
		int sysBusyDelay = 750;

		mCameraController.getConfig("F2", sysBusyDelay, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("F2");
				}
			}
		});

		mCameraController.getConfig("Fn", sysBusyDelay, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("Fn");
				}
			}
		});

		mCameraController.getConfig("lcd_backlight", sysBusyDelay, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("lcd_backlight");
				}
			}
		});

		mCameraController.getConfig("grid_display", sysBusyDelay, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("grid_display");
				}
			}
		});

		mCameraController.getConfig("file_number", sysBusyDelay, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("file_number");
				}
			}
		});

		mCameraController.getConfig("video_system", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("video_system");
				}
			}
		});

		mCameraController.getConfig("video_output", sysBusyDelay, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("video_output");
				}
			}
		});

		mCameraController.getConfig("hdmi_osd", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("hdmi_osd");
				}
			}
		});

		mCameraController.getConfig("hdmi_fmt", sysBusyDelay, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("hdmi_fmt");
				}
			}
		});

		mCameraController.getConfig("beep", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("beep");
				}
			}
		});

		mCameraController.getConfig("led", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("led");
				}
			}
		});

		mCameraController.getConfig("lcd", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("lcd");
				}
			}
		});

		mCameraController.getConfig("auto_off", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("auto_off");
				}
			}
		});

		// load LCD auto off time, last request finishes the loading
		mCameraController.getConfig("auto_off_lcd", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;
					mConfigList.add(conf);
				} else {
					disableLayoutReqFail("auto_off_lcd");
				}

				// Runs on both success and failure, so the progress dialog always closes once this
				// reply arrives. Entries whose replies come later are added to the list but stay
				// undrawn until the next refreshUi, which updateConfig also triggers.
				finishLoadCameraConfigData();
			}
		});

	}

	private void disableLayoutReqFail(String key) {
		// Keys that were never registered with setupUiSubitem are ignored. Registered containers
		// are assumed to be RelativeLayouts.
		Integer layoutIdInt = mConfigKeyContainerMap.get(key);
		if (layoutIdInt == null) {
			return;
		}

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(layoutIdInt);
		enableRelativeLayoutAndChilddren(relativeLayout, false);
	}

	private void finishLoadCameraConfigData() {
		// The progress dialog is dismissed before the rows are redrawn from the current list
		// contents.
		hideProgressDialog();
		refreshUi();
	}

	private void refreshUi() {
		// Each entry sets both its row's value text and its row's enabled state. Rows with no
		// entry keep whatever state they had before.
		for (int i = 0; i < mConfigList.size(); i++) {
			CameraConfig conf = mConfigList.get(i);
			updateUiByConfig(conf);
			updateEnableByConfig(conf);
		}

		// The version is null until getInfo succeeds. The format string only copies it and adds
		// nothing.
		if (mZCameraVersion != null) {
			mTvFirmware.setText(String.format(Locale.ENGLISH, "%s", mZCameraVersion));
		}
	}

	/**
	 * Only the layout and its direct children change state; views nested deeper keep their own
	 * enabled flag.
	 */
	private void enableRelativeLayoutAndChilddren(RelativeLayout layout, boolean b) {
		layout.setEnabled(b);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			view.setEnabled(b);
		}
	}

	private void updateEnableByConfig(CameraConfig conf) {
		if (conf == null) {
			return;
		}

		// Entries whose key has no registered row are skipped.
		Integer layoutIdInt = mConfigKeyContainerMap.get(conf.mKey);
		if (layoutIdInt == null) {
			return;
		}

		switch (layoutIdInt) {
		// WIFI
		case R.id.setApPasswordContainer:
		case R.id.setApSsidContainer: {
			RelativeLayout layoutApSsid = (RelativeLayout) findViewById(R.id.setApSsidContainer);
			RelativeLayout layoutApPassword = (RelativeLayout) findViewById(R.id.setApPasswordContainer);

			// Only the "ssid" entry reaches this case, since no "ap_key" entry is ever added to
			// the list. The entry still sets both Wi-Fi rows together: they are disabled when the
			// entry is read-only, or when live is supported and the mode is "sta". Otherwise both
			// rows are enabled.
			if (conf.mIsReadOnly || (mSupportLive && mWiFiMode != null && mWiFiMode.mCurrentValue.equals("sta"))) {
				enableRelativeLayoutAndChilddren(layoutApSsid, false);
				enableRelativeLayoutAndChilddren(layoutApPassword, false);
			} else {
				enableRelativeLayoutAndChilddren(layoutApSsid, true);
				enableRelativeLayoutAndChilddren(layoutApPassword, true);
			}
		}
			break;
		case R.id.setFormatCardContainer:
			// The format-card row's enabled state is left unchanged.
			break;
		case R.id.setFilckerContainer:
		case R.id.setBackLightContainer:
		case R.id.setFileNumContainer:

		case R.id.setPowerBtnContainer:
		case R.id.setFnBtntFunContainer:
		case R.id.setDisplayGridContainer:
		case R.id.setVideoSystemContainer:
		case R.id.setVideoOutputContainer:
		case R.id.setHDMIOsdContainer:
		case R.id.setHDMIFmtContainer:

		case R.id.setBeepContainer:
		case R.id.setLedContainer:
		case R.id.setLcdContainer:
		case R.id.setAutoPowerOffContainer:
		case R.id.setLcdAutoOffContainer: {
			RelativeLayout layout = (RelativeLayout) findViewById(layoutIdInt);
			// For all other listed rows, the camera's read-only flag alone decides whether the row
			// and its children are enabled.
			if (conf.mIsReadOnly) {
				enableRelativeLayoutAndChilddren(layout, false);
			} else {
				enableRelativeLayoutAndChilddren(layout, true);
			}
		}
			break;
		default:
			break;
		}
	}

	private void updateUiByConfig(CameraConfig conf) {
		if (conf == null) {
			return;
		}

		TextView view = mConfigKeyTextViewMap.get(conf.mKey);
		// Rows registered with -1 map to null here, so they get no text.
		if (view != null) {

			if (conf.mKey.equals("flicker") || conf.mKey.equals("hdmi_fmt")) {
				view.setText(formatLocaleAuto(conf.mCurrentValue));

			} else if (conf.mKey.equals("auto_off")) {
				view.setText(formatLocalAutoPowerOff(conf.mCurrentValue));

			} else if (conf.mKey.equals("Fn")) {
				view.setText(formatLocalFnBtnFun(conf.mCurrentValue));

			} else if (conf.mKey.equals("lcd_backlight")) {

				// The backlight label is built from the entry's integer value through
				// CameraConfig.valueOf, not from mCurrentValue as the other keys are.
				view.setText(CameraConfig.valueOf(conf, conf.mIntValue));

			} else if (conf.mKey.equals("grid_display")) {
				view.setText(formatLocalGridDisplay(conf.mCurrentValue));

			} else if (conf.mKey.equals("file_number")) {
				view.setText(formatLocalFileNumber(conf.mCurrentValue));

			} else if (conf.mKey.equals("video_output")) {
				view.setText(getEnableDisableString(conf.mCurrentValue));

			} else if (conf.mKey.equals("hdmi_osd")) {
				view.setText(getEnableString(conf.mCurrentValue));

			} else if (conf.mKey.equals("beep") || conf.mKey.equals("led")
					|| conf.mKey.equals("lcd")) {
				view.setText(getOnOffString(conf.mCurrentValue));

			} else if (conf.mKey.equals("F2")) {
				view.setText(formatLocalPowerBtnFun(conf.mCurrentValue));

			} else if (conf.mKey.equals("auto_off_lcd")) {
				view.setText(formatLocalLcdAutoOff(conf.mCurrentValue));
			} else if (conf.mKey.equals("ssid")) {
				// May show an empty string; see formatLocalSSID.
				view.setText(formatLocalSSID(conf.mCurrentValue));
			} else {
				// Keys without a formatter, such as video_system, are shown exactly as the camera
				// reported them.
				view.setText(conf.mCurrentValue);
			}
		}
	}

	/**
	 * Used when the chain that loads this screen fails, and treated as fatal. It cancels pending
	 * requests, replaces any open alert, and shows a dialog that cannot be cancelled; its OK
	 * button finishes the activity. Nothing is shown while the activity is paused. A zero error
	 * code gives the same generic message whatever the HTTP code.
	 */
	private void AlertError(int errCode, int httpCode) {
		if (mActivityPause) {
			return;
		}
		mCameraController.cancelAllRequest();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (errCode != 0) {
			Log.d(TAG, "alert error>>" + HttpError.getMsg(errCode));
		}

		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(R.string.home_alert_title_error);
		if (errCode != 0) {
			builder.setMessage(HttpError.getMsgResId(errCode));
		} else if (httpCode != 200) {
			builder.setMessage(R.string.home_alert_msg_request_failed);
		} else {
			builder.setMessage(R.string.home_alert_msg_request_failed);
		}

		mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CameraSettingGeneralActivity.this.finish();
			}
		}).setCancelable(false).show();
	}

	private void showSwitchScreenDialog() {
		// Reads the current "oled" value first so the dialog can mark the active choice. If the
		// request fails, no dialog appears.
		mCameraController.getConfig("oled", new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					CameraConfig conf = (CameraConfig) result;

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
					final View view = mInflater.inflate(R.layout.setting_dialog_screen_switch_config, null);
					builder.setView(view);
					final ImageView iv = (ImageView) view.findViewById(R.id.switchLcdIv);
					final ImageView iv_oled = (ImageView) view.findViewById(R.id.switchLcdOledIv);

					// "On" puts the check mark on the OLED option; any other value puts it on the
					// LCD option.
					if (conf.mCurrentValue.equals("On")) {
						iv.setVisibility(View.INVISIBLE);
						iv_oled.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.VISIBLE);
						iv_oled.setVisibility(View.INVISIBLE);
					}

					view.findViewById(R.id.switchLcdContainer).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Either choice sends the new value, closes this dialog, and also
							// closes the option list that led here.
							switchOled(false);
							mScreenSwitchDialog.dismiss();
							hideOptionDialog();
						}
					});

					view.findViewById(R.id.switchLcdOledContainer).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switchOled(true);
							mScreenSwitchDialog.dismiss();
							hideOptionDialog();
						}
					});

					mScreenSwitchDialog = builder.create();
					mScreenSwitchDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					mScreenSwitchDialog.show();
				}
			}
		});
	}

	private void switchOled(boolean bOled) {
		String oled = bOled ? "On" : "Off";
		// The reply is not checked, so the screen shows nothing whether the camera accepts the new
		// value or rejects it.
		mCameraController.setConfig("oled", oled, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
			}
		});
	}

	/**
	 * flicker F2 Fn lcd_backlight grid_display file_number video_system AUTO_OFF
	 * BEEP LED LCD
	 */
	private void showChoiceOptionDialog(CameraConfig conf) {

		// The list rows come from conf.mChoices through ConfigChoicesAdapter. The dialog is kept
		// in mOptionDialog so that hideOptionDialog can close it from any request callback.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		final View dialogView = mInflater.inflate(R.layout.setting_dialog_config, null);
		builder.setView(dialogView);
		ListView listView = (ListView) dialogView.findViewById(R.id.setingDialogList);
		TextView tv = (TextView) dialogView.findViewById(R.id.setingDialogTvTitle);
		tv.setText(formatLocaleStringForConfigKey(conf.mKey));
		ConfigChoicesAdapter adapter = new ConfigChoicesAdapter(this, conf);
		listView.setAdapter(adapter);

		mOptionDialog = builder.create();
		mOptionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mOptionDialog.show();
	}

	private void updateConfig(String key, String value) {
		// While the activity is paused, this returns before changing the list or closing the
		// option dialog.
		if (mActivityPause) {
			return;
		}
		if (mConfigList != null) {
			for (int i = 0; i < mConfigList.size(); i++) {
				CameraConfig conf = mConfigList.get(i);
				// Changes only the local copy, and only after the camera has accepted the value.
				// The redraw that follows then shows the new label.
				if (conf.mKey.equals(key)) {
					conf.mCurrentValue = value;
				}
			}
			refreshUi();
		}
		hideOptionDialog();
	}

	private void hideOptionDialog() {
		if (mOptionDialog != null) {
			mOptionDialog.dismiss();
			// Clearing the field makes a repeated call harmless, since several callbacks can each
			// ask to hide the same dialog.
			mOptionDialog = null;
		}

	}

	private class ConfigChoicesAdapter extends BaseAdapter {
		CameraConfig mConfig;
		ArrayList<String> mList;

		public ConfigChoicesAdapter(Context context, CameraConfig conf) {
			mConfig = conf;
			// The adapter holds the entry's own choices list rather than a copy, so it shows
			// whatever that list contains when rows are drawn.
			mList = conf.mChoices;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused, and every field below is rewritten so that nothing from
			// the previous item remains.
			if (row == null) {
				LayoutInflater inflater = mInflater;
				row = inflater.inflate(R.layout.setting_dialog_item, parent, false);
			}

			TextView tvName = (TextView) row.findViewById(R.id.setingTvItemName);
			ImageView ivValue = (ImageView) row.findViewById(R.id.setingTvItemValue);

			String item = mList.get(position);

			// The label is translated by key in the same way as updateUiByConfig. The format-card
			// key is also handled here, so that choice appears as a localized label.
			if (mConfig.mKey.equals("flicker") || mConfig.mKey.equals("hdmi_fmt")) {
				tvName.setText(formatLocaleAuto(item));

			} else if (mConfig.mKey.equals("F2")) {
				tvName.setText(formatLocalPowerBtnFun(item));

			} else if (mConfig.mKey.equals("Fn")) {
				tvName.setText(formatLocalFnBtnFun(item));

			} else if (mConfig.mKey.equals("grid_display")) {
				tvName.setText(formatLocalGridDisplay(item));

			} else if (mConfig.mKey.equals("file_number")) {
				tvName.setText(formatLocalFileNumber(item));

			} else if (mConfig.mKey.equals("video_output")) {
				tvName.setText(getEnableDisableString(item));

			} else if (mConfig.mKey.equals("hdmi_osd")) {
				tvName.setText(getEnableString(item));

			} else if (mConfig.mKey.equals("beep") || mConfig.mKey.equals("led")
					|| mConfig.mKey.equals("lcd")) {
				tvName.setText(getOnOffString(item));

			} else if (mConfig.mKey.equals("auto_off")) {
				tvName.setText(formatLocalAutoPowerOff(item));

			} else if (mConfig.mKey.equals("auto_off_lcd")) {
				tvName.setText(formatLocalLcdAutoOff(item));

			} else if (mConfig.mKey.equals(xConfigKeyFormatCard)) {
				tvName.setText(formatLocalFormatCard(item));

			} else {
				tvName.setText(item);
			}

			// The check icon marks the choice equal to the entry's current value, compared
			// exactly.
			if (mConfig.mCurrentValue.equals(item)) {
				ivValue.setVisibility(View.VISIBLE);
			} else {
				ivValue.setVisibility(View.INVISIBLE);
			}
			// The raw, untranslated value is stored on the row, and that value is what gets sent
			// to the camera.
			row.setTag(item);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For these two keys, the list closes and a progress dialog covers the
					// request; the callback hides it again.
					if (mConfig.mKey.equals("lcd") || mConfig.mKey.equals("video_system")) {
						hideOptionDialog();
						showProgressDialog(R.string.setting);
					}
					final String value = (String) (v.getTag());
					// Picking "onoff_lcd" also opens the screen-switch dialog. It does not return,
					// so the value is still sent with setConfig below.
					if (value.equals("onoff_lcd")) {
						showSwitchScreenDialog();
					}

					// Formatting never goes through setConfig. The value (for example "exFAT") is
					// passed to the confirmation dialog instead.
					if (mConfig.mKey.equals(xConfigKeyFormatCard)) {
						ShowFormatCardDialog(value);
						return;
					}

					mCameraController.setConfig(mConfig.mKey, value, new CameraRequestListener() {
						@Override
						public void OnRequestFinish(int errCode, int httpCode, Object result) {
							if (mConfig.mKey.equals("lcd") || mConfig.mKey.equals("video_system")) {
								hideProgressDialog();
							}

							if (errCode == 0 && httpCode == 200 && result != null) {
								// Even on HTTP success the result is an integer status code. Any
								// non-zero status counts as a rejection, triggers an error alert
								// and closes the list. A status of 0 updates the local entry,
								// which also redraws and closes the list.
								int code = (Integer) result;
								if (code != 0) {
									AlertUpdateDialog(errCode, httpCode, -1);
									hideOptionDialog();
								} else {
									updateConfig(mConfig.mKey, value);
								}
							} else {
								AlertUpdateDialog(errCode, httpCode, -1);
								hideOptionDialog();
							}
						}
					});
				}
			});
			return row;
		}
	}

	/**
	 * Shows a non-fatal message. Unlike AlertError, it does not cancel requests, and its OK button
	 * only closes the dialog. Passing -1 for msgResId gives a generic error title with a message
	 * chosen from the codes; any other id is shown alone, with no title.
	 */
	private void AlertUpdateDialog(int errCode, int httpCode, int msgResId) {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (errCode != 0) {
			Log.d(TAG, "alert error>>" + HttpError.getMsg(errCode));
		}

		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);

		if (msgResId != -1) {
			builder.setMessage(msgResId);
		} else {
			builder.setTitle(R.string.home_alert_title_error);
			if (errCode != 0) {
				builder.setMessage(HttpError.getMsgResId(errCode));
			} else if (httpCode != 200) {
				builder.setMessage(R.string.home_alert_msg_request_failed);
			} else {
				builder.setMessage(R.string.home_alert_msg_request_failed);
			}
		}

		mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setCancelable(true).show();
	}

	private void ShowFormatCardDialog(final String value) {
		if (mActivityPause) {
			return;
		}
		// Only one alert is kept at a time; the previous one is dismissed before this dialog
		// replaces it.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setMessage(R.string.setting_format_card);
		AlertDialog alertDialog0 = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				doFormatCard(value);
				mAlertDialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAlertDialog.dismiss();
			}
		}).setCancelable(true).create();
		// Assigned before show so that both button handlers, which dismiss through mAlertDialog,
		// refer to this dialog.
		mAlertDialog = alertDialog0;
		alertDialog0.show();
	}

	private void ShowClearSettingsDialog() {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
		builder.setMessage(R.string.setting_clear_settings);

		// OK starts the mode check and reset in doClearCameraSetting; Cancel only closes the
		// dialog.
		mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				doClearCameraSetting();
				mAlertDialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.dialog_confirm_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAlertDialog.dismiss();
			}
		}).setCancelable(true).show();
	}

	private void showApSsidDialog() {
		if (mActivityPause) {
			return;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

		final CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);

		final View autoFocusInputView = LayoutInflater.from(mContext).inflate(R.layout.dialog_wifi_name_layout, null);
		final EditText etName = (EditText) autoFocusInputView.findViewById(R.id.dialog_wifi_ssid_name);
		final TextView tvFix = (TextView) autoFocusInputView.findViewById(R.id.dialog_wifi_ssid_name_final);

		builder.setView(autoFocusInputView)
				.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is checked again here. If it is not made only of digits and
						// letters, the dialog closes without sending anything.
						String ssid = etName.getText().toString();
						if (Utils.isNumOrLetter(ssid)) {
							doUpdateApSsid(ssid);
						}

					}
				}).setNegativeButton(R.string.dialog_confirm_cancel, null);

		// The dialog's buttons exist only after show, which is why OK is looked up and disabled
		// after this call.
		final AlertDialog tAlertDialog = builder.show();
		final Button btn = tAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		btn.setEnabled(false);

		etName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = etName.getText().toString();
				// Only names of 1 to 6 characters made of digits and letters enable OK. For
				// example, "cam123" enables it, while a seventh character shows a too-long toast
				// and disables it again.
				if (content.length() >= 7) {
					Toast.makeText(mContext, R.string.setting_input_too_long, Toast.LENGTH_SHORT).show();
					btn.setEnabled(false);
					return;
				}

				if (content.length() == 0) {
					btn.setEnabled(false);
					return;
				}

				if (!Utils.isNumOrLetter(content)) {
					btn.setEnabled(false);
					return;
				} else {
					btn.setEnabled(true);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private void showPasswordDialog(final String ssid, int dlgTitleRes, boolean withOldPassCode) {
		// Any open password dialog is dismissed before the pause check, so even a paused call
		// closes the old dialog.
		if (mPasswordAlertDialog != null) {
			mPasswordAlertDialog.dismiss();
		}
		if (mActivityPause) {
			return;
		}
		CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);

		final View autoFocusInputView = LayoutInflater.from(this).inflate(R.layout.dialog_password_layout, null);

		final EditText et = (EditText) autoFocusInputView.findViewById(R.id.passwordEditText);

		// The field starts as plain text; the checkbox switches it between plain and masked.
		et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		final TextView tipTv = (TextView) autoFocusInputView.findViewById(R.id.tipTextView);
		tipTv.setVisibility(View.INVISIBLE);

		CheckBox checkViewbox = (CheckBox) autoFocusInputView.findViewById(R.id.passwordCheck);

		checkViewbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					et.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		builder.setView(autoFocusInputView).setTitle(dlgTitleRes).setPositiveButton(R.string.dialog_confirm_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String password = et.getText().toString();
						// The first OK stores the value. If the value differs from the stored old
						// password, a second dialog asks for it again, without prefill. If it
						// equals the old password, the state resets and nothing is sent. The
						// second OK sends the value only when both entries match, and otherwise
						// shows a toast. Either way, the state resets.
						mWiFiPassCodeConfirmTime++;
						if (mWiFiPassCodeConfirmTime == 1) {
							mWiFiPassCodeOne = password;
							if (!password.equals(mWiFiPassCodeOld)) {
								showPasswordDialog(ssid, R.string.modify_passcode_again, false);
							} else {
								mWiFiPassCodeOne = null;
								mWiFiPassCodeOld = null;
								mWiFiPassCodeConfirmTime = 0;
							}

						} else if (mWiFiPassCodeConfirmTime == 2) {
							if (mWiFiPassCodeOne.equals(password)) {
								doUpdatePassword(password);
							} else {
								Toast.makeText(CameraSettingGeneralActivity.this, R.string.modify_passcode_again_tip,
										Toast.LENGTH_SHORT).show();
							}
							mWiFiPassCodeOne = null;
							mWiFiPassCodeOld = null;
							mWiFiPassCodeConfirmTime = 0;
						}

					}
				}).setNegativeButton(R.string.dialog_confirm_cancel, null);

		mPasswordAlertDialog = builder.show();

		// Buttons exist only after show, so OK is fetched and disabled here.
		final Button positiveBtn = mPasswordAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveBtn.setEnabled(false);

		if (withOldPassCode) {
			// The stored password for this SSID is prefilled. The text watcher is added after
			// setText and so does not see the prefill, which is why a prefilled value of 8 or more
			// characters enables OK here by hand.
			String passcode = mSharePrefer.getWifiPassword(ssid);
			mWiFiPassCodeOld = passcode;
			if (passcode != null) {
				et.setText(passcode);
				et.setSelection(passcode.length());
				if (passcode.length() >= 8) {
					positiveBtn.setEnabled(true);
				}
			}
		}

		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				String newString = s.toString();
				// An empty field counts as valid, so the tip stays hidden, but OK still needs at
				// least 8 characters, all digits or letters.
				if (!isPassCodeText(newString)) {
					tipTv.setText(R.string.setting_wifi_security_num_or_letter);
					tipTv.setVisibility(View.VISIBLE);
				} else {
					tipTv.setVisibility(View.INVISIBLE);
				}

				if (newString.length() >= 8 && isPassCodeText(newString)) {
					positiveBtn.setEnabled(true);
				} else {
					positiveBtn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Returns true for null or empty input. Otherwise it returns false as soon as it finds a byte
	 * outside ASCII 0-9, A-Z and a-z; "abc12345" passes and "abc 1234" fails at the space.
	 */
	private boolean isPassCodeText(String string) {
		if (string == null || string.length() == 0) {
			return true;
		}

		byte[] wpasebytes = string.getBytes();
		for (int i = 0; i < string.length(); i++) {
			if ((wpasebytes[i] >= '0' && wpasebytes[i] <= '9') || (wpasebytes[i] >= 'A' && wpasebytes[i] <= 'Z')
					|| (wpasebytes[i] >= 'a' && wpasebytes[i] <= 'z')) {
				continue;
			}
			return false;
		}

		return true;
	}

	private String formatLocaleAuto(String orig) {
		// Null or empty input gives null rather than an "unknown" label, unlike the other
		// formatters.
		if (orig == null || orig.equals("")) {
			return null;
		}

		if (orig.equalsIgnoreCase("Auto")) {
			return getString(R.string.eagle_config_auto);
		} else {
			return orig;
		}
	}

	/**
	 * Gives the dialog title for a key, matched without regard to case. Unknown keys are returned
	 * unchanged as the title.
	 */
	private String formatLocaleStringForConfigKey(String key) {
		if (key == null) {
			return null;
		}
		if (key.equalsIgnoreCase("flicker")) {
			return getString(R.string.eagle_config_k_flicker);
		} else if (key.equalsIgnoreCase("F2")) {
			return getString(R.string.eagle_config_k_power_btn_fun);
		} else if (key.equalsIgnoreCase("Fn")) {
			return getString(R.string.eagle_config_k_fn_btn_fun);
		} else if (key.equalsIgnoreCase("grid_display")) {
			return getString(R.string.eagle_config_k_display_grid);
		} else if (key.equalsIgnoreCase("file_number")) {
			return getString(R.string.eagle_config_k_file_number);
		} else if (key.equalsIgnoreCase("video_system")) {
			return getString(R.string.eagle_config_k_video_system);
		} else if (key.equalsIgnoreCase("video_output")) {
			return getString(R.string.eagle_config_k_video_output);
		} else if (key.equalsIgnoreCase("hdmi_osd")) {
			return getString(R.string.eagle_config_k_hdmi_osd);
		} else if (key.equalsIgnoreCase("hdmi_fmt")) {
			return getString(R.string.eagle_config_k_hdmi_fmt);
		} else if (key.equalsIgnoreCase("beep")) {
			return getString(R.string.eagle_config_k_beep);
		} else if (key.equalsIgnoreCase("led")) {
			return getString(R.string.eagle_config_k_led);
		} else if (key.equalsIgnoreCase("lcd")) {
			return getString(R.string.eagle_config_k_lcd);
		} else if (key.equalsIgnoreCase("auto_off")) {
			return getString(R.string.eagle_config_k_power_auto_off);
		} else if (key.equalsIgnoreCase("auto_off_lcd")) {
			return getString(R.string.eagle_config_k_lcd_auto_off);
		} else if (key.equalsIgnoreCase(xConfigKeyFormatCard)) {
			return getString(R.string.eagle_config_ap_format_card);
		} else {
			return key;
		}
	}

	private void doUpdateApSsid(String ssid) {
		showProgressDialog(R.string.update);

		mCameraController.setConfig("ssid", ssid, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					// On success only a notice is shown, using that string resource; the local
					// SSID entry is not changed.
					AlertUpdateDialog(0, 200, R.string.setting_ssid_enable_on_reboot);
				} else {
					AlertUpdateDialog(errCode, httpCode, R.string.setting_update_ap_ssid_fail);
				}

				hideProgressDialog();
			}
		});
	}

	private void doUpdatePassword(final String password) {

		showProgressDialog(R.string.update);
		// The password is passed through Uri.encode, which percent-encodes any character outside
		// the URI unreserved set before it is sent.
		mCameraController.setConfig("ap_key", android.net.Uri.encode(password), new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					AlertUpdateDialog(0, 200, R.string.setting_password_enable_on_reboot);
				} else {
					Log.d(TAG, "code:" + result);
					AlertUpdateDialog(errCode, httpCode, R.string.setting_update_password_fail);
				}

				hideProgressDialog();
			}
		});
	}

	private void doFormatCard(final String value) {
		// Reads the camera mode first, so a format never starts while the mode maps to 17 under
		// toStdCameraMode.
		mCameraController.getMode(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					String mode = (String) result;
					int cameraMode = CameraHelper.toStdCameraMode(mode);
					// 17: camera is recording
					if (cameraMode == 17) {
						AlertUpdateDialog(errCode, httpCode, R.string.setting_format_card_error);
						hideProgressDialog();
					} else {
						showProgressDialog(R.string.formating);

						// Comparison ignores case. Any value other than FAT32 or exFAT, such as
						// the older "Format" choice, uses the plain formatCard request.
						if (value.equalsIgnoreCase("FAT32")) {
							formatCardFAT32();

						} else if (value.equalsIgnoreCase("exFAT")) {
							formatCardEXFAT();

						} else {
							formatCard();
						}

					}
				} else {
					AlertUpdateDialog(errCode, httpCode, R.string.setting_clear_setting_get_mode_fail);
					hideProgressDialog();
				}

			}
		});
	}

	private void formatCardFAT32() {
		mCameraController.formatCardFAT32(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					// Only a status of -1 is reported as a failure; any other status ends
					// silently. The list and the progress dialog are closed in every case.
					int code = (Integer) result;

					if (code == -1) {
						AlertUpdateDialog(errCode, httpCode, R.string.setting_format_card_fail);
					}
				} else {
					AlertUpdateDialog(errCode, httpCode, R.string.setting_format_card_fail);
				}
				hideOptionDialog();
				hideProgressDialog();
			}
		});

	}

	private void formatCardEXFAT() {
		mCameraController.formatCardEXFAT(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					int code = (Integer) result;

					if (code == -1) {
						AlertUpdateDialog(errCode, httpCode, R.string.setting_format_card_fail);
					}
				} else {
					AlertUpdateDialog(errCode, httpCode, R.string.setting_format_card_fail);
				}
				hideOptionDialog();
				hideProgressDialog();
			}
		});
	}

	private void formatCard() {
		mCameraController.formatCard(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					int code = (Integer) result;

					if (code == -1) {
						AlertUpdateDialog(errCode, httpCode, R.string.setting_format_card_fail);
					}
				} else {
					AlertUpdateDialog(errCode, httpCode, R.string.setting_format_card_fail);
				}
				hideOptionDialog();
				hideProgressDialog();
			}
		});
	}

	private void doClearCameraSetting() {
		// The same mode check as formatting guards the reset.
		mCameraController.getMode(new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				if (errCode == 0 && httpCode == 200 && result != null) {
					String mode = (String) result;
					int cameraMode = CameraHelper.toStdCameraMode(mode);
					// 17: camera is recording
					if (cameraMode == 17) {
						AlertUpdateDialog(errCode, httpCode, R.string.setting_clear_setting_recording);
						hideProgressDialog();
					} else {
						showProgressDialog(R.string.clear_settings);

						mCameraController.clearSettings(new CameraRequestListener() {
							@Override
							public void OnRequestFinish(int errCode, int httpCode, Object result) {
								if (errCode == 0 && httpCode == 200 && result != null) {
									// After a successful reset, the whole screen reloads. The load
									// shows its own progress dialog, which the auto_off_lcd reply
									// later hides.
									startLoadCameraConfigData();
								} else {
									AlertUpdateDialog(errCode, httpCode, R.string.setting_clear_setting_fail);
									hideProgressDialog();
								}
							}
						});
					}
				} else {
					AlertUpdateDialog(errCode, httpCode, R.string.setting_clear_setting_get_mode_fail);
					hideProgressDialog();
				}

			}
		});

	}

	private void updateDateTime() {

		showProgressDialog(R.string.update);

		Calendar c = Calendar.getInstance();
		// Locale.US keeps the digits ASCII. Calendar.MONTH is zero-based, hence the +1, so month
		// index 2 is sent as "03". Fields are zero-padded, so hour 9 becomes "09".
		String year = String.format(Locale.US, "%04d", c.get(Calendar.YEAR));
		String month = String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1);
		String date = String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH));

		String hourOfDay = String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY));
		String minute = String.format(Locale.US, "%02d", c.get(Calendar.MINUTE));
		String second = String.format(Locale.US, "%02d", c.get(Calendar.SECOND));
		String time = hourOfDay + ":" + minute + ":" + second;

		String dateString = year + "-" + month + "-" + date;

		mCameraController.setDatetime(dateString, time, new CameraRequestListener() {
			@Override
			public void OnRequestFinish(int errCode, int httpCode, Object result) {
				// A failure alert appears at once, but in both cases the progress dialog is hidden
				// only after the delayed runnable runs.
				if (!(errCode == 0 && httpCode == 200 && result != null)) {
					AlertUpdateDialog(errCode, httpCode, R.string.setting_sync_date_time_fail);
				}
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						hideProgressDialog();
					}
				}, DELAY_DISMISS_PROGRESS_DIALOG);
			}
		});
	}

	private View.OnClickListener mConfigOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The key is the tag set by setupUiSubitem.
			String key = (String) v.getTag();
			if (key == null) {
				return;
			}

			// The SSID and password branches do not return, so they fall through to the lookup
			// below. For "ssid", the lookup finds the local type-3 entry and returns. For
			// "ap_key", no entry exists, so the lookup logs "config not found" and returns.
			if (key.equals("ssid")) {
				showApSsidDialog();
			} else if (key.equals("ap_key")) {
				if (mApSsidConfig != null) {
					showPasswordDialog(mApSsidConfig.mCurrentValue, R.string.password_hint, true);
				} else {
					// Used only when no SSID entry exists yet; "SSID" then becomes the preference
					// key for the stored password.
					showPasswordDialog("SSID", R.string.password_hint, true);
				}
			} else if (key.equals(xConfigKeyClearSetting)) {
				ShowClearSettingsDialog();
				return;
			} else if (key.equals(xConfigKeyDateTime)) {
				updateDateTime();
				return;
			} else if (key.equals(xConfigKeyFirmware)) {
				return;
			}

			CameraConfig conf = null;
			for (int i = 0; i < mConfigList.size(); i++) {
				if (key.equals(mConfigList.get(i).mKey)) {
					conf = mConfigList.get(i);
					break;
				}
			}

			if (conf == null) {
				Log.d(TAG, "config not found for key:" + key);
				return;
			} else if (conf.mType == 1) {
				showChoiceOptionDialog(conf);
			} else if (conf.mType == 2) {
				// Type 2 entries are shown elsewhere. The entry is handed to MainStatus, the
				// stream monitor activity is started with CLEAR_TOP, and this screen finishes.
				MainStatus.getSharedMainStatus().setmConfigToBeShow(conf);
				Intent intent = new Intent(mContext, SspStreamMonitorActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AppActiveUtils.startActivity(mContext, intent);
				finish();
			} else {
				return;
			}

			Log.d(TAG, "key: " + key);
		}
	};

	@Override
	public void finish() {
		// Reports the finish to AppActiveUtils before the framework closes the activity; this also
		// runs when back is pressed.
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	/**
	 * Maps "On" and "Off" to on/off labels. getEnableDisableString maps the same inputs to
	 * enable/disable labels instead, and getEnableString does that for "1" and "0". Unmatched
	 * values are returned unchanged.
	 */
	private String getOnOffString(String value) {
		if (value.equals("On")) {
			return getString(R.string.eagle_config_on);
		} else if (value.equals("Off")) {
			return getString(R.string.eagle_config_off);
		} else {
			return value;
		}
	}

	private String getEnableString(String value) {
		if (value.equals("1")) {
			return getString(R.string.eagle_config_enable);
		} else if (value.equals("0")) {
			return getString(R.string.eagle_config_disable);
		} else {
			return value;
		}
	}

	private String getEnableDisableString(String value) {
		if (value.equals("On")) {
			return getString(R.string.eagle_config_enable);
		} else if (value.equals("Off")) {
			return getString(R.string.eagle_config_disable);
		} else {
			return value;
		}
	}

	/**
	 * Values are in seconds: "0" gives the manual label, preset values give minutes (so "240"
	 * becomes "4" plus the minute label), and any other value, such as "30", gets the seconds
	 * label. Null or empty input gives the unknown label.
	 */
	private String formatLocalAutoPowerOff(String orig) {
		if (orig == null || orig.equals("")) {
			return getString(R.string.common_unknwon);
		}

		if (orig.equals("0")) {
			return getString(R.string.eagle_v_wb_manual);
		} else if (orig.equals("60")) {
			return "1" + getString(R.string.setting_time_minute);
		} else if (orig.equals("120")) {
			return "2" + getString(R.string.setting_time_minute);
		} else if (orig.equals("240")) {
			return "4" + getString(R.string.setting_time_minute);
		} else if (orig.equals("480")) {
			return "8" + getString(R.string.setting_time_minute);
		} else if (orig.equals("900")) {
			return "15" + getString(R.string.setting_time_minute);
		} else {
			return orig + getString(R.string.setting_time_seconds);
		}
	}

	/**
	 * Same scheme as auto power-off, but with the LCD presets 60, 180, 300, 420 and 900 seconds,
	 * so "180" becomes "3" plus the minute label.
	 */
	private String formatLocalLcdAutoOff(String orig) {
		if (orig == null || orig.equals("")) {
			return getString(R.string.common_unknwon);
		}

		if (orig.equals("0")) {
			return getString(R.string.eagle_v_wb_manual);
		} else if (orig.equals("60")) {
			return "1" + getString(R.string.setting_time_minute);
		} else if (orig.equals("180")) {
			return "3" + getString(R.string.setting_time_minute);
		} else if (orig.equals("300")) {
			return "5" + getString(R.string.setting_time_minute);
		} else if (orig.equals("420")) {
			return "7" + getString(R.string.setting_time_minute);
		} else if (orig.equals("900")) {
			return "15" + getString(R.string.setting_time_minute);
		} else {
			return orig + getString(R.string.setting_time_seconds);
		}
	}

	private String formatLocalFormatCard(String orig) {
		if (orig == null || orig.equals("")) {
			return getString(R.string.common_unknwon);
		}

		// Only the single "Format" choice is translated; FAT32 and exFAT are shown as they are.
		if (orig.equals("Format")) {
			return getString(R.string.eagle_config_ap_format_card);
		} else {
			return orig;
		}
	}

	private String formatLocalSSID(String orig) {
		// When live is supported, the SSID is shown only in "ap" mode. If the mode is unknown
		// (null) or anything else, the text is blank.
		if (mSupportLive) {
			if (mWiFiMode != null && mWiFiMode.mCurrentValue.equals("ap")) {
				return orig;
			}
			return "";
		} else {
			return orig;
		}
	}

	private String formatLocalGridDisplay(String orig) {
		// "0" gives the off label; any other value n is shown as "nxn", except that "1" is shown
		// as "3x3". So "4" becomes "4x4".
		if (orig.equalsIgnoreCase("0")) {
			return this.getString(R.string.eagle_grid_display_off);
		}
		if (orig.equals("1")) {
			orig = "3";
		}
		return orig + "x" + orig;
	}

	private String formatLocalFileNumber(String orig) {
		if (orig.equalsIgnoreCase("Continuous")) {
			return this.getString(R.string.eagle_file_number_continuous);
		}
		if (orig.equalsIgnoreCase("Auto reset")) {
			return this.getString(R.string.eagle_file_number_auto_reset);
		}
		return orig;
	}

	private String formatLocalPowerBtnFun(String orig) {
		if (orig.equalsIgnoreCase("none")) {
			return this.getString(R.string.eagle_power_btn_none);
		} else if (orig.equalsIgnoreCase("switch_mode")) {
			return this.getString(R.string.eagle_power_btn_switch_mode);
		} else if (orig.equalsIgnoreCase("onoff_lcd")) {
			return this.getString(R.string.eagle_power_btn_switch_screen);
		} else if (orig.equalsIgnoreCase("magnify")) {
			return this.getString(R.string.eagle_power_btn_mf_assistant);
		}
		return orig;
	}

	private String formatLocalFnBtnFun(String orig) {
		if (orig.equalsIgnoreCase("setting")) {
			return this.getString(R.string.eagle_fn_btn_fun_setting);
		} else if (orig.equalsIgnoreCase("magnify")) {
			return this.getString(R.string.eagle_fn_btn_fun_magnify);
		} else if (orig.equalsIgnoreCase("ev")) {
			return this.getString(R.string.eagle_fn_btn_fun_ev);

		} else if (orig.equalsIgnoreCase("focus")) {
			return this.getString(R.string.eagle_fn_btn_fun_focus);

		} else if (orig.equalsIgnoreCase("iris")) {
			return this.getString(R.string.eagle_fn_btn_fun_iris);

		} else if (orig.equalsIgnoreCase("grid")) {
			return this.getString(R.string.eagle_fn_btn_fun_grid);

		} else if (orig.equalsIgnoreCase("wifi")) {
			return this.getString(R.string.eagle_fn_btn_fun_wifi);
		}
		return orig;

	}

	@Override
	protected void onDestroy() {

		// Both maps are emptied when the activity is destroyed.
		mConfigKeyTextViewMap.clear();
		mConfigKeyContainerMap.clear();
		super.onDestroy();
	}

}
