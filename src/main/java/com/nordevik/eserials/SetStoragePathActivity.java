/*
 * Lets the user choose between the default storage folder and a custom one. The checkbox and the
 * other-path text are filled from EagleSharedReference. Ticking the box stores the flag. Tapping
 * the other-path row opens SelectStoragePathActivity with the current path, and its result is
 * stored, shown and clears the box. Every change ends in applyStorageFolder, which rereads the
 * stored flag and path and points FileUtils at the matching folder, so the preferences must be
 * written before it runs.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nordevik.utils.FileUtils;
import com.iv.ant.AntAgent;

/**
 * Where the app keeps the camera's files: the default folder, or another one picked with
 * SelectStoragePathActivity. The choice is kept and the storage folder follows it at once.
 */
public class SetStoragePathActivity extends Activity {
	private static final String TAG = "SetStoragePathActivity";
	/**
	 * Request code that onActivityResult matches to recognise the folder picker's answer.
	 */
	private static final int REQUEST_SELECT_PATH = 1;
	/**
	 * Extra key used both ways: the current path goes out to the picker and the chosen path is
	 * read back under it.
	 */
	private static final String KEY_SELECT_PATH = "intent.key.select.path";

	private EagleSharedReference mReference;
	private CheckBox mDefaultCb;
	private TextView mOtherPathTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowHomeEnabled(false);
		mReference = EagleSharedReference.getSharedReference(this);
		setContentView(R.layout.activity_set_storage_path);
		mOtherPathTv = (TextView) findViewById(R.id.storageOtherPathTv);
		mOtherPathTv.setText(mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER));
		mDefaultCb = (CheckBox) findViewById(R.id.storageDefaultCb);
		// Set before the listener is attached, so loading the stored state writes nothing and does
		// not re-apply the folder.
		mDefaultCb.setChecked(mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DEFAULT_STORAGE));
		mDefaultCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				mReference.setAppSharePreference(EagleSharedReference.REF_KEY_DEFAULT_STORAGE, isChecked);
				applyStorageFolder();
			}
		});
		findViewById(R.id.storageOtherContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetStoragePathActivity.this, SelectStoragePathActivity.class);
				intent.putExtra(KEY_SELECT_PATH, mOtherPathTv.getText().toString());
				AppActiveUtils.startActivityForResult(SetStoragePathActivity.this, intent, REQUEST_SELECT_PATH);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or missing data leaves the stored path and the active folder unchanged.
		if (requestCode == REQUEST_SELECT_PATH && resultCode == RESULT_OK && data != null) {
			String path = data.getStringExtra(KEY_SELECT_PATH);
			mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER, path);
			mOtherPathTv.setText(path);
			// Unticking the default makes the chosen path the one in use. If the box was ticked,
			// this also fires the listener, which stores false and applies the folder, and the
			// call below then applies the same values again.
			mDefaultCb.setChecked(false);
			applyStorageFolder();
		}
	}

	/** As HomeActivity sets the storage folder at start. */
	private void applyStorageFolder() {
		// The stored flag decides the folder: true uses FileUtils.DEFAULT_APP_ROOT_FOLDER with
		// true passed alongside, false uses the stored other path with false.
		if (mReference.getAppSharePreferenceBool(EagleSharedReference.REF_KEY_DEFAULT_STORAGE)) {
			FileUtils.setStorageFolder(FileUtils.DEFAULT_APP_ROOT_FOLDER, true);
		} else {
			FileUtils.setStorageFolder(mReference.getAppSharePreferenceString(
					EagleSharedReference.REF_KEY_OTHER_STORAGE_FOLDER), false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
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
}
