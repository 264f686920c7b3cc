/*
 * Gathers the relative paths of changed files and, on a sync, copies them into the upload folder
 * through AntFileUtils. syncFiles checks the daily interval first, then asks for a non-empty
 * route, and stamps the upload time only after the copy. Every method locks the instance, so the
 * pending list and the time are shared between threads under one lock.
 */
package com.iv.ant;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * Keeps the files the core service wrote since the last sync, copies them into the upload folder
 * and hands them to the server route. With no route set (see AntServerRoute) they stay on the
 * phone.
 */
public class AntSyncService {
	private static final String TAG = "AntSyncService";
	private static final boolean DEBUG = AntConfig.DebugLog;

	static final String UPLOAD_FOLDER = "upload";
	/** A periodic sync uploads at most once a day; a forced one at once. */
	private static final long UPLOAD_INTERVAL_MS = 24L * 60 * 60 * 1000;

	final AntServerRoute mServerRoute = new AntServerRoute();
	private final Context mContext;
	/**
	 * Pending relative paths, kept unique and in arrival order, and cleared only after they are
	 * copied.
	 */
	private final ArrayList<String> mPaddingFiles = new ArrayList<String>();
	private long mLastUploadTime;

	public AntSyncService(Context context) {
		mContext = context;
	}

	public synchronized void updateLastUploadTime(long millis) {
		mLastUploadTime = millis;
	}

	/** relPath is relative to the agent's folder, such as "data/Daily/act_20140918_101010.txt". */
	public synchronized void notifyFileChanged(String relPath) {
		if (!mPaddingFiles.contains(relPath)) {
			mPaddingFiles.add(relPath);
		}
	}

	public synchronized void copyPaddingFilsToUploadDir() {
		for (String relPath : mPaddingFiles) {
			// For "data/Daily/act.txt" this gives folder "data/Daily" and name "act.txt". A path
			// without a slash gets a null folder and, since slash + 1 is 0, the whole path as its
			// name.
			int slash = relPath.lastIndexOf('/');
			String folder = slash < 0 ? null : relPath.substring(0, slash);
			AntFileUtils.copyFile(folder, relPath.substring(slash + 1), UPLOAD_FOLDER, false);
		}
		mPaddingFiles.clear();
	}

	public synchronized void syncFiles(boolean forceUpload) {
		long now = System.currentTimeMillis();
		// mLastUploadTime starts at 0, so the first periodic sync passes this check.
		if (!forceUpload && now - mLastUploadTime < UPLOAD_INTERVAL_MS) {
			return;
		}
		String route = mServerRoute.getUpdatedRoute();
		// Returning here keeps the pending list, so the files are copied on a later sync that has
		// a route.
		if (route == null || route.length() == 0) {
			if (DEBUG) Log.d(TAG, "no server route, " + mPaddingFiles.size() + " files kept");
			return;
		}
		copyPaddingFilsToUploadDir();
		mLastUploadTime = now;
	}
}
