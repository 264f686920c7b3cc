/*
 * Builds the settings hub from parallel tables. Each ENTRY_IDS row opens the ENTRY_SCREENS class
 * at the same index, and each SWITCH_IDS checkbox mirrors the SWITCH_KEYS boolean at the same
 * index. Two more rows open single-choice dialogs that store an int for orientation or preview
 * quality, and two checkboxes go to UpgradeManager instead of the preferences. onCreate fills
 * every control from storage before attaching listeners, refreshChoices redraws the two choice
 * labels, and onResume and onPause tell JPushReceiveAction whether the hub is showing.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nordevik.jpush.JPushReceiveAction;
import com.nordevik.upgrade.UpgradeManager;
import com.iv.ant.AntAgent;

/**
 * The app's settings hub: entries to the camera address, camera Wi-Fi, firmware, storage folder,
 * live and about screens, and the app preferences the other screens read.
 */
public class SettingActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "SettingActivity";

	/**
	 * Same length and order as ENTRY_SCREENS. onClick finds the tapped id here and opens the class
	 * at that index, so a new entry must be added to both arrays.
	 */
	private static final int[] ENTRY_IDS = {R.id.settingCameraIp, R.id.settingCameraWifi,
			R.id.settingFirmware, R.id.settingStorage, R.id.settingLiveWeibo, R.id.settingLiveWeiboRtmp,
			R.id.settingLiveYizhibo, R.id.settingLiveRtmp, R.id.settingAbout};
	private static final Class<?>[] ENTRY_SCREENS = {IPAddrSettingActivity.class,
			WiFiHistoryActivity.class, ModelsActivity.class, SetStoragePathActivity.class,
			LiveWbActivity.class, LiveWbRtmpActivity.class, LiveYzbActivity.class,
			LiveRtmpSettingActivity.class, AboutActivity.class};

	/** Switches kept in the preferences, read where they are used with getAppSharePreferenceBool. */
	private static final int[] SWITCH_IDS = {R.id.settingE2Wifi, R.id.settingPreviewOn,
			R.id.settingMonitorNoControl, R.id.settingLowLatency, R.id.settingRecordProxy,
			R.id.settingWithAudio, R.id.settingPlayProxy, R.id.settingAutoSaveImage,
			R.id.settingWeiboDeveloper};
	/**
	 * Index-paired with SWITCH_IDS: entry i is the preference key for checkbox i, read in onCreate
	 * and written in onCheckedChanged.
	 */
	private static final String[] SWITCH_KEYS = {EagleSharedReference.REF_KEY_E2_WIFI,
			EagleSharedReference.REF_KEY_CONTROLLER_PREVIEW_ON,
			EagleSharedReference.REF_KEY_CONTROLLER_MONIOTR_NO_CONTROL,
			EagleSharedReference.REF_KEY_LOW_LATENCY_MODE,
			EagleSharedReference.REF_KEY_RECORD_PROXY_IN_PHONE,
			EagleSharedReference.REF_KEY_WITH_AUDIO, EagleSharedReference.REF_KEY_PLAY_PROXY,
			EagleSharedReference.REF_KEY_AUTO_SAVE_IMAGE,
			EagleSharedReference.REF_KEY_WEIBO_LIVE_DEVELOPER_MODE};

	/**
	 * The stored values are the ActivityInfo constants themselves, passed straight to
	 * setRequestedOrientation. ORIENTATION_NAMES holds the label for each at the same index.
	 */
	private static final int[] ORIENTATIONS = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR};
	private static final int[] ORIENTATION_NAMES = {R.string.setting_orientation_landscape,
			R.string.setting_orientation_portrait, R.string.setting_orientation_sensor};
	/** The preview quality is kept as the id of its name, as the control screen compares it. */
	private static final int[] PREVIEW_QUALITIES = {R.string.eagle_config_caf_sensitivity_high,
			R.string.eagle_config_caf_sensitivity_middle, R.string.eagle_config_caf_sensitivity_low};

	private EagleSharedReference mReference;
	private UpgradeManager mUpgradeManager;
	private CheckBox mAutoDownloadCb;
	private CheckBox mCellularCb;
	private TextView mOrientationTv;
	private TextView mPreviewQualityTv;
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowHomeEnabled(false);
		mReference = EagleSharedReference.getSharedReference(this);
		mUpgradeManager = UpgradeManager.getInstance(this);
		setContentView(R.layout.activity_setting);
		for (int id : ENTRY_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		// Each checkbox gets its stored state before this activity becomes its listener, so
		// filling the screen writes nothing back.
		for (int i = 0; i < SWITCH_IDS.length; i++) {
			CheckBox cb = (CheckBox) findViewById(SWITCH_IDS[i]);
			cb.setChecked(mReference.getAppSharePreferenceBool(SWITCH_KEYS[i]));
			cb.setOnCheckedChangeListener(this);
		}
		mAutoDownloadCb = (CheckBox) findViewById(R.id.settingAutoDownload);
		mAutoDownloadCb.setChecked(mUpgradeManager.getAutoDownloadStatus());
		mAutoDownloadCb.setOnCheckedChangeListener(this);
		mCellularCb = (CheckBox) findViewById(R.id.settingCellular);
		mCellularCb.setChecked(mUpgradeManager.getUseCellularDataStatus());
		mCellularCb.setOnCheckedChangeListener(this);
		mOrientationTv = (TextView) findViewById(R.id.settingOrientationTv);
		findViewById(R.id.settingOrientation).setOnClickListener(this);
		mPreviewQualityTv = (TextView) findViewById(R.id.settingPreviewQualityTv);
		findViewById(R.id.settingPreviewQuality).setOnClickListener(this);
		refreshChoices();
		// Applies the stored orientation value to this screen as soon as it opens.
		setRequestedOrientation(mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION));

		// Opened from a firmware push's "set" button: show the download settings.
		if (getIntent().getBooleanExtra("download", false)) {
			final ScrollView scroll = (ScrollView) findViewById(R.id.settingScroll);
			// Posted so the scroll runs after layout, when the checkbox's top holds its real
			// offset. Read directly in onCreate, before layout, it would still be 0.
			scroll.post(new Runnable() {
				@Override
				public void run() {
					scroll.scrollTo(0, mAutoDownloadCb.getTop());
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setJPushSettingShown(true);
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setJPushSettingShown(false);
		AntAgent.onPause(this);
		AppActiveUtils.onActivityPause(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppActiveUtils.onBackKeyPress(TAG);
	}

	@Override
	public void finish() {
		AppActiveUtils.finish(TAG);
		super.finish();
	}

	/** While the hub shows, a firmware push's "set" button opens no second one. */
	private void setJPushSettingShown(boolean shown) {
		// The null check covers getInstance(null) giving no instance; the flag is then simply not
		// passed on.
		JPushReceiveAction action = JPushReceiveAction.getInstance(null);
		if (action != null) {
			action.setIsSettingActivityValue(shown);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The two choice rows are checked first. Any other id is looked up in ENTRY_IDS, and an id
		// found in neither opens nothing.
		if (id == R.id.settingOrientation) {
			showChoiceDialog(R.string.setting_orientation, EagleSharedReference.REF_KEY_ORIENTATION,
					ORIENTATIONS, ORIENTATION_NAMES);
		} else if (id == R.id.settingPreviewQuality) {
			// For preview quality the same array serves as values and names, because the stored
			// value is the string id that is shown.
			showChoiceDialog(R.string.setting_preview_quality, EagleSharedReference.REF_KEY_PREVIEW_QUALITY,
					PREVIEW_QUALITIES, PREVIEW_QUALITIES);
		} else {
			for (int i = 0; i < ENTRY_IDS.length; i++) {
				if (ENTRY_IDS[i] == id) {
					AppActiveUtils.startActivity(this, new Intent(this, ENTRY_SCREENS[i]));
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		int id = button.getId();
		// The two upgrade switches are handled by UpgradeManager. Any other id is matched against
		// SWITCH_IDS, and an unknown id stores nothing.
		if (id == R.id.settingAutoDownload) {
			mUpgradeManager.setAutoDownloadStatus(isChecked);
		} else if (id == R.id.settingCellular) {
			mUpgradeManager.setUseCellularDataStatus(isChecked);
		} else {
			for (int i = 0; i < SWITCH_IDS.length; i++) {
				if (SWITCH_IDS[i] == id) {
					mReference.setAppSharePreference(SWITCH_KEYS[i], isChecked);
				}
			}
		}
	}

	private void showChoiceDialog(int title, final String key, final int[] values, int[] names) {
		// Only one choice dialog is open at a time: a still-showing one is dismissed before the
		// new one replaces the field.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		CharSequence[] items = new CharSequence[names.length];
		for (int i = 0; i < names.length; i++) {
			items[i] = getString(names[i]);
		}
		// A stored value missing from values gives -1, which opens the list with no row checked.
		int checked = indexOf(values, mReference.getAppSharePreferenceInt(key));
		mAlertDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
				.setTitle(title)
				.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking stores values[which]; for example, the second orientation row
						// stores SCREEN_ORIENTATION_PORTRAIT. Both labels are then redrawn, and
						// for orientation only the value is applied at once.
						mReference.setAppSharePreference(key, values[which]);
						refreshChoices();
						if (key.equals(EagleSharedReference.REF_KEY_ORIENTATION)) {
							setRequestedOrientation(values[which]);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.dialog_confirm_cancel, null)
				.show();
	}

	private void refreshChoices() {
		int orientation = indexOf(ORIENTATIONS, mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION));
		// An orientation value not found in ORIENTATIONS shows an empty label.
		mOrientationTv.setText(orientation < 0 ? "" : getString(ORIENTATION_NAMES[orientation]));
		int quality = indexOf(PREVIEW_QUALITIES, mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_PREVIEW_QUALITY));
		// The control screen takes any other value as the middle quality.
		mPreviewQualityTv.setText(PREVIEW_QUALITIES[quality < 0 ? 1 : quality]);
	}

	/**
	 * Linear search that returns the first index holding value, or -1 when none does. Both callers
	 * rely on -1 for the unmatched case.
	 */
	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
