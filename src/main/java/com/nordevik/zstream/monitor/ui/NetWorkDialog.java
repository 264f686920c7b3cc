/*
 * Shows a two-page dialog: page 0 lists the access points in reach whose SSIDs start with one of
 * two prefixes, and page 1 lists the cameras found by network service discovery along with the
 * address the app uses. onCreate builds the views. onStart fills them, starts a Wi-Fi scan and,
 * one second later, discovery. onStop undoes all of this, so the scan receiver and the pending
 * discovery exist only between onStart and onStop. Taps become ItemClickListener calls, and a
 * camera row with no address yet is resolved before the main camera is reported.
 */
package com.nordevik.zstream.monitor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.NsdServicesManager;
import com.nordevik.zstream.monitor.SspWifiNetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSP monitor's network dialog. Page 0 shows the phone's Wi-Fi network and the cameras' own
 * access points in reach, to join one. Page 1 shows the camera address the app talks to and the
 * cameras found on the network: a tap picks the main camera; the side camera is the one
 * CameraAdapter reports checked.
 */
public class NetWorkDialog extends Dialog implements NsdServicesManager.OnNsdServicesChangeListener,
        CameraAdapter.AdapterActionListener {
    private static final String TAG = NetWorkDialog.class.getName();
    /** Discovery starts this long after the dialog shows, as on the discovery screen. */
    private static final long DISCOVERY_DELAY = 1000L;

    /**
     * Receives what the user picks, from list taps, a check box or a finished resolve.
     */
    public interface ItemClickListener {
        void onMainCameraClick(String ip);

        /** ip is "" when the side camera is taken away. */
        void onSideCameraClick(String ip);

        void onWifiClick(ScanResult scanResult);
    }

    /**
     * Created on the thread that builds the dialog, so mDiscoveryRunnable runs on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler();
    private final NsdServicesManager mNsdManager;
    private final SspWifiNetworkUtils mNetworkUtils;
    private final WifiManager mWifiManager;
    private final CameraAdapter mCameraAdapter;
    /**
     * Kept in the same order as the rows of mWifiAdapter, so a list position picks the matching
     * ScanResult.
     */
    private final List<ScanResult> mWifis = new ArrayList<>();
    private ArrayAdapter<String> mWifiAdapter;
    private ItemClickListener mListener;
    /**
     * Chooses which text showCameraAddress puts up; only setConnectStatus changes it.
     */
    private boolean mConnected;
    private View[] mTabs, mPages;
    private TextView mPhoneWifiTv, mCameraAddressTv;

    public NetWorkDialog(Activity activity) {
        super(activity);
        mNsdManager = NsdServicesManager.getInstance(activity);
        mNetworkUtils = SspWifiNetworkUtils.getInstance(activity);
        // Taken from the application context so the service does not keep the activity alive.
        mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mCameraAdapter = new CameraAdapter(activity);
        mCameraAdapter.setAdapterClickListenter(this);
    }

    /**
     * The listener may stay null; every tap and check-box report is then dropped.
     */
    public void setzCamWifiListUpdateListener(ItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ssp_network);
        // Tabs and pages are parallel arrays: index i of each belongs to the same page, which
        // setPage relies on.
        mTabs = new View[]{findViewById(R.id.ssp_network_tab_wifi), findViewById(R.id.ssp_network_tab_camera)};
        mPages = new View[]{findViewById(R.id.ssp_network_page_wifi), findViewById(R.id.ssp_network_page_camera)};
        for (int i = 0; i < mTabs.length; i++) {
            // Copied into a final local so each anonymous listener keeps its own index rather than
            // the loop variable.
            final int page = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPage(page);
                }
            });
        }
        mPhoneWifiTv = findViewById(R.id.ssp_network_phone_wifi);
        mCameraAddressTv = findViewById(R.id.ssp_network_camera_address);

        ListView wifiList = findViewById(R.id.ssp_network_wifi_list);
        // Rows show only SSIDs; the ScanResult for a row is looked up in mWifis by position.
        mWifiAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        wifiList.setAdapter(mWifiAdapter);
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onWifiClick(mWifis.get(position));
                }
            }
        });

        ListView cameraList = findViewById(R.id.ssp_network_camera_list);
        cameraList.setAdapter(mCameraAdapter);
        cameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A service has a host only once it has been resolved. Otherwise it is resolved
                // first, its row is refreshed and then it is reported. A failed resolve reports
                // nothing.
                NsdServiceInfo info = (NsdServiceInfo) mCameraAdapter.getItem(position);
                if (info.getHost() != null) {
                    selectMainCamera(info);
                } else {
                    mNsdManager.resolve(info, new NsdServicesManager.OnResolveListener() {
                        @Override
                        public void onResolve(boolean resolved, NsdServiceInfo nsdServiceInfo) {
                            if (resolved) {
                                mCameraAdapter.update(nsdServiceInfo);
                                selectMainCamera(nsdServiceInfo);
                            }
                        }
                    });
                }
            }
        });
        // Opens on the Wi-Fi page each time the dialog is created.
        setPage(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passes null when the phone is not connected, which shows the no-Wi-Fi text.
        updateWifiItem(mNetworkUtils.isConnected() ? mNetworkUtils.getCurrentWifiSSID() : null);
        showCameraAddress();
        getContext().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Fills the list from the scan results already held before asking for a fresh scan, whose
        // results arrive through mScanReceiver.
        updateWifiList();
        mWifiManager.startScan();
        // Discovery is posted rather than started here. Because onStop removes the post, closing
        // the dialog within DISCOVERY_DELAY never starts it.
        mHandler.postDelayed(mDiscoveryRunnable, DISCOVERY_DELAY);
    }

    @Override
    protected void onStop() {
        // Each step undoes one made in onStart. The receiver is unregistered here exactly as often
        // as onStart registered it.
        mHandler.removeCallbacks(mDiscoveryRunnable);
        mNsdManager.stopDiscovery();
        getContext().unregisterReceiver(mScanReceiver);
        super.onStop();
    }

    /** 0: the phone's Wi-Fi, 1: the cameras. */
    public void setPage(int page) {
        for (int i = 0; i < mPages.length; i++) {
            // The shown page's tab gets a filled background and the others none. A value outside 0
            // and 1 hides every page. mPages is set in onCreate, so this must not run before it.
            mPages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
            mTabs[i].setBackgroundColor(i == page ? 0xFFDDDDDD : Color.TRANSPARENT);
        }
    }

    private final Runnable mDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {
            doDiscovery();
        }
    };

    /** Looks for cameras on the network the phone is on; each found one joins the list. */
    public void doDiscovery() {
        Log.d(TAG, "do discovery");
        // The listener is set before discovery starts so no early callback is missed.
        mNsdManager.setServicesListener(this);
        mNsdManager.discovery();
    }

    /** ssid: the phone's Wi-Fi network, null or "" when it is on none. */
    public void updateWifiItem(String ssid) {
        // Returns without effect before onCreate has found the text view.
        if (mPhoneWifiTv == null) {
            return;
        }
        if (ssid == null || ssid.isEmpty()) {
            mPhoneWifiTv.setText(R.string.ssp_network_no_wifi);
        } else {
            mPhoneWifiTv.setText(getContext().getString(R.string.ssp_network_phone_wifi, ssid));
        }
    }

    public void setConnectStatus(boolean connected) {
        mConnected = connected;
        // The adapter redraws its rows with the new status, and the address line switches between
        // its connected and plain texts.
        mCameraAdapter.setConnectStatus(connected);
        mCameraAdapter.notifyDataSetChanged();
        showCameraAddress();
    }

    private void showCameraAddress() {
        if (mCameraAddressTv != null) {
            // Both strings are formatted with the same server address; only the wording follows
            // mConnected.
            mCameraAddressTv.setText(getContext().getString(mConnected ? R.string.ssp_network_camera_connected
                    : R.string.ssp_network_camera_address, CameraController.EAGLE_SERVER_ADDR));
        }
    }

    /**
     * info must have a host; both callers check it or resolve first.
     */
    private void selectMainCamera(NsdServiceInfo info) {
        // The adapter marks the main camera by service name, and notifyDataSetChanged then redraws
        // the rows with the mark.
        mCameraAdapter.setMainCamServiceName(info.getServiceName());
        if (mListener != null) {
            mListener.onMainCameraClick(info.getHost().getHostAddress());
        }
        mCameraAdapter.notifyDataSetChanged();
        showCameraAddress();
    }

    /** The cameras' own access points among the networks in reach. */
    private void updateWifiList() {
        // Both lists are cleared and refilled together to keep their positions matched. A null
        // SSID, or one without either prefix, is skipped.
        mWifis.clear();
        mWifiAdapter.clear();
        for (ScanResult sr : mWifiManager.getScanResults()) {
            if (sr.SSID != null && (sr.SSID.startsWith("ZCAM-") || sr.SSID.startsWith("IPMANS-"))) {
                mWifis.add(sr);
                mWifiAdapter.add(sr.SSID);
            }
        }
    }

    /**
     * Every scan-results broadcast rebuilds the list from getScanResults.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWifiList();
        }
    };

    // NsdServicesManager: found services are resolved as they come, so a row gets its address.
    @Override
    public void onStart(boolean success) {
        Log.d(TAG, "discovery started " + success);
    }

    @Override
    public void onStop(boolean success) {
        Log.d(TAG, "discovery stopped " + success);
    }

    @Override
    public void onDiscovery(NsdServiceInfo serviceInfo) {
        // Found services join the list unresolved. A row gets its address from onResolve or from
        // the resolve a tap starts.
        mCameraAdapter.appendService(serviceInfo);
    }

    @Override
    public void onLost(NsdServiceInfo serviceInfo) {
        mCameraAdapter.delete(serviceInfo);
    }

    @Override
    public void onResolve(boolean resolved, NsdServiceInfo nsdServiceInfo) {
        // A failed resolve leaves the row as it was.
        if (resolved) {
            mCameraAdapter.update(nsdServiceInfo);
        }
    }

    // CameraAdapter: only the side camera's check box reports here.
    @Override
    public void ItemSelected(boolean selected, int position, String service) {
    }

    @Override
    public void ItemClicked(boolean selected, int position, String service) {
    }

    @Override
    public void ItemChecked(boolean checked, int position, String service) {
        // Without a listener, check-box changes are not reported.
        if (mListener == null) {
            return;
        }
        // An unchecked box reports "" to take the side camera away, whichever row it came from.
        if (!checked) {
            mListener.onSideCameraClick("");
            return;
        }
        NsdServiceInfo info = (NsdServiceInfo) mCameraAdapter.getItem(position);
        // A checked row whose service has no host yet reports nothing; unlike a tap, it is not
        // resolved here.
        if (info.getHost() != null) {
            mListener.onSideCameraClick(info.getHost().getHostAddress());
        }
    }
}
