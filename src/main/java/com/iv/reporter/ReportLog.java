/*
 * Collects up to the last 500 logcat lines of this process into one string, one line per row, for
 * an error report.
 */
package com.iv.reporter;

import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The recent log of this process, attached to error reports.
 */
public final class ReportLog {
	private static final String TAG = "ReportLog";
	private static final int MAX_LINES = 500;

	/** The last lines this process logged, or "" when the log can't be read. */
	public static String getLog() {
		StringBuilder log = new StringBuilder();
		try {
			// -d dumps the buffer and exits, so the read loop ends; -t keeps only the last lines
			// and --pid limits them to this process.
			java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{
					"logcat", "-d", "-t", String.valueOf(MAX_LINES), "--pid=" + Process.myPid()});
			BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			Log.w(TAG, "log not readable: " + e.getMessage());
		}
		return log.toString();
	}
}
