/*
 * Shows a folder browser so the user can pick a writable storage directory, and offers a menu
 * action that creates a new folder in the folder being shown. The starting path comes from the
 * launching intent. onResume falls back to FileUtils' default path, with a toast, if that path no
 * longer exists. Confirming a writable folder returns it to the caller under the same intent key
 * the activity was launched with. The browser, context, current path and pause flag are static so
 * the static create-folder dialog, opened from CreateActionProvider, can reach them; each onCreate
 * or setUpUI points them at the newest instance.
 */
package com.nordevik.eserials;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.custom.CustomFileBrowser;
import com.nordevik.utils.FileUtils;
import com.iv.ant.AntAgent;

import java.io.File;
import java.io.FileFilter;

public class SelectStoragePathActivity extends Activity
	implements CustomFileBrowser.OnFileBrowserChangeListener {
	private static final String TAG = "SelectStoragePathActivity";
	
	private static CustomFileBrowser mFileBrowser;
	private static String mCurrentPath;
	private static SelectStoragePathActivity mActivity;
	private static Context mContext;
	private static String mDefaultFolderName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayShowHomeEnabled(false);
		
		mCurrentPath = getIntent().getStringExtra("intent.key.select.path");
		
		mDefaultFolderName = getString(R.string.contents_dialog_folder_default_name);
		mContext = this;
		setUpUI();
		
	}
	
	private void setUpUI() {
		setContentView(R.layout.activity_select_contents);
		mFileBrowser = (CustomFileBrowser) findViewById(R.id.dirListView);
		mFileBrowser.setOnFileBrowserChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mPause = false;
		if (!FileUtils.isFileExist(mCurrentPath)) {
			mCurrentPath = FileUtils.getDefaultPath();
			mFileBrowser.setPath(mCurrentPath);
			showToast(R.string.contents_dialog_folder_not_exit);
		} else {
			// A null browser path means the first resume, so the intent's path is loaded. On later
			// resumes, the browser keeps the folder the user navigated to, and only its listing is
			// refreshed.
			if (mFileBrowser.getPath() == null) {
				mFileBrowser.setPath(mCurrentPath);
			} else {
				mCurrentPath = mFileBrowser.getPath();
				mFileBrowser.refreshContents();
			}
		}
		AntAgent.onResume(this);
		AppActiveUtils.onActivityResume(TAG);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mPause = true;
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

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_browser_menu, menu);
		
		return true;
	}

	@Override
	public void onConfirm(String path, boolean isWriteable) {
		if (!isWriteable) {
			showToast(R.string.contents_dialog_folder_select_fail);
		} else {
			Intent intent = new Intent(mContext, SetStoragePathActivity.class);
			intent.putExtra("intent.key.select.path", path);
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private static void showCreateFolderDialog() {
		// The dialog is not opened while the activity is paused; the flag is set in onPause and
		// cleared in onResume.
		if (mPause) {
			return;
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_create_new_folder, null);
		final EditText et = (EditText) view.findViewById(R.id.folderName);
		String str = generateFolderName(mDefaultFolderName);
		et.setText(str);
		
		// The cursor is placed after the suggested name so the user can type straight on.
		int length = et.getText().toString().trim().length();
		
		et.setSelection(length);
		
		final CustomDialogBuilder ad = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
		ad.setView(view)
		.setTitle(R.string.contents_dialog_title)
		.setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String folderName = et.getText().toString().trim();
				// A blank name is ignored. mkdirs returns false when the folder already exists, so
				// an existing name also shows the failure toast. The browser is reset to its path
				// either way, which reloads the listing.
				if (folderName != null && !folderName.equals("")) {
					String currentPath = mFileBrowser.getPath();
					File folder = new File(currentPath + File.separator + folderName);
					if (folder.mkdirs()) {
					} else {
						showToast(R.string.contents_dialog_folder_create_fail);
					}
					mFileBrowser.setPath(currentPath);
				}				
			}
		})
		.setNegativeButton(R.string.dialog_confirm_cancel, null);
		
		ad.show();
	}

	public static class CreateActionProvider extends ActionProvider {
		private final Context mContext;
		
		public CreateActionProvider(Context context) {
			super(context);
			mContext = context;
		}
		
		@Override
		public View onCreateActionView() {
			View v = LayoutInflater.from(mContext).inflate(R.layout.file_browser_action_menu, null);
			ImageButton b = (ImageButton) v.findViewById(R.id.create_menu_button);
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showCreateFolderDialog();
				}
			});
			return v;
		}
		
		@Override
		public boolean onPerformDefaultAction() {
			// Returning true marks the default action as handled, so choosing the item does
			// nothing beyond what the action view's own button does.
			return true;
		}
	}

	private static boolean mPause = false;
	private static void showToast(int stringId) {
		Toast.makeText(mContext, stringId, Toast.LENGTH_SHORT).show();
	}
	
	// Appends the count of existing entries containing the base name, if any
	private static String generateFolderName(final String tag) {
		String currentPath = mFileBrowser.getPath();
		
		File[] files = new File(currentPath).listFiles(new FileFilter() {

			@Override
			public boolean accept(File arg0) {
				if (arg0.getName().contains(tag)) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		// Example: with base name "New" and entries "New" and "New1" present, the count is 2 and
		// the suggestion is "New2". The match is a substring test, so any entry containing the
		// base name counts. When listFiles returns null because the path cannot be listed as a
		// directory, the bare name is returned.
		String number = (files == null || files.length == 0) ? "" : ""+files.length;
			
		return tag + number; 
	}
	
}
