/*
 * Builds the list shown on the Wi-Fi screen from raw scan results. fromScanResults wraps each
 * result, drops those with no name, keeps one entry per name (the highest level wins), and sorts
 * by level. Entries never change once built.
 */
package com.nordevik.wifi;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One Wi-Fi network seen in a scan: its name, whether it asks for a password, and its signal level.
 */
public class WifiAccessPoint {
	private final String mSsid;
	private final boolean mSecured;
	private final int mLevel;

	private WifiAccessPoint(ScanResult result) {
		mSsid = removeDoubleQuotes(result.SSID);
		String caps = result.capabilities == null ? "" : result.capabilities;
		// Any of these capability markers means a password is needed. Matching is by substring, so
		// "[WPA2-PSK-CCMP]" counts as secured.
		mSecured = caps.contains("WEP") || caps.contains("PSK") || caps.contains("EAP") || caps.contains("SAE");
		// The level is in dBm, so a value nearer zero is stronger: -45 beats -70.
		mLevel = result.level;
	}

	/**
	 * The networks of a scan, one per name (the strongest of its access points), strongest first.
	 * Hidden networks, which have no name, are left out.
	 */
	public static List<WifiAccessPoint> fromScanResults(List<ScanResult> results) {
		List<WifiAccessPoint> points = new ArrayList<WifiAccessPoint>();
		if (results == null) {
			return points;
		}
		for (ScanResult result : results) {
			WifiAccessPoint point = new WifiAccessPoint(result);
			if (point.mSsid.length() == 0) {
				continue;
			}
			// Names are compared exactly and case-sensitively. On equal levels the entry seen
			// first stays.
			int same = indexOf(points, point.mSsid);
			if (same < 0) {
				points.add(point);
			} else if (points.get(same).mLevel < point.mLevel) {
				points.set(same, point);
			}
		}
		Collections.sort(points, new Comparator<WifiAccessPoint>() {
			@Override
			public int compare(WifiAccessPoint a, WifiAccessPoint b) {
				// Sorts in descending order of level. Levels are small negative numbers, so the
				// subtraction cannot overflow.
				return b.mLevel - a.mLevel;
			}
		});
		return points;
	}

	private static int indexOf(List<WifiAccessPoint> points, String ssid) {
		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).mSsid.equals(ssid)) {
				return i;
			}
		}
		return -1;
	}

	/** The platform reports a network's name in double quotes ("name"); this gives it bare. */
	public static String removeDoubleQuotes(String ssid) {
		if (ssid == null) {
			return "";
		}
		int length = ssid.length();
		// A lone quote character is kept as it is. Two quotes give an empty name, which
		// fromScanResults then skips.
		if (length > 1 && ssid.charAt(0) == '"' && ssid.charAt(length - 1) == '"') {
			return ssid.substring(1, length - 1);
		}
		return ssid;
	}

	public String getSsid() {
		return mSsid;
	}

	public boolean isSecured() {
		return mSecured;
	}

	/** The list shows the network by its name. */
	@Override
	public String toString() {
		return mSsid;
	}
}
