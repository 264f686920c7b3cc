/*
 * Lists network services found through NSD discovery, lets the user pick one or type a name and IP
 * by hand, and points the shared CameraController at the chosen IP. The chosen IP and name are
 * saved to preferences, and the screen closes once the camera answers a getInfo request. onResume
 * clears the list and posts a discovery one second later; doDiscovery starts a scan and schedules
 * its stop five seconds on. The NsdServicesManager callbacks (onStart, onDiscovery, onResolve,
 * onLost, onStop) feed ServicesAdapter. mConnectedServiceName and isConnected are shared between
 * the connect paths and getView, which uses them to mark the connected row.
 */
package com.nordevik.eserials;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraController.CameraRequestListener;
import com.nordevik.utils.NsdServicesManager;
import com.nordevik.utils.NsdServicesManager.OnNsdServicesChangeListener;
import com.nordevik.utils.NsdServicesManager.OnResolveListener;
import com.nordevik.utils.Utils;
import com.iv.ant.AntAgent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Registers itself as the NSD services listener, the list's item click listener and the refresh
 * listener of both swipe layouts, so every user or network event lands in this one object.
 */
public class DiscoveryServicesActivity extends Activity implements OnNsdServicesChangeListener, OnItemClickListener, OnRefreshListener {

    /**
     * Holds the activity itself; used for toasts, colors and the preference store.
     */
    private Context mContext;
    private static final String TAG = DiscoveryServicesActivity.class.getName();
    private LayoutInflater mInflater;

    private SwipeRefreshLayout mSwipeLayout;
    private SwipeRefreshLayout mListEmptySwipeView;
    private ListView mServicesLv;
    private ServicesAdapter mServicesAdapter;
    private ProgressBar mProgressBar;

    private TextView mProgressTv;

    private NsdServicesManager mNsdManager;
    /**
     * Created while the activity is constructed, so its posted runnables (the delayed start and
     * the timed stop of discovery) run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private String mCurrentIp;

    /**
     * Compared with each row's service name in getView; together with isConnected it decides which
     * row shows the checked icon.
     */
    private String mConnectedServiceName;
    /**
     * The service the user last connected to by tapping a row; onStart re-adds it after clearing
     * the list, so it stays visible even if the new scan has not found it yet.
     */
    private NsdServiceInfo mConnectedNsdInfo;
    /**
     * Holds whichever dialog was shown last; the buttons of both dialogs dismiss through this
     * field, so each new dialog replaces the reference.
     */
    private AlertDialog mAlertDialog;
    private EagleSharedReference mReference;
    private CameraController mCameraController;
    /**
     * Set only by getInfo callbacks: true when the response has id 0, result 200 and non-null
     * data, false otherwise.
     */
    private boolean isConnected;

    /**
     * True from onPause until the next onResume; both dialog methods return early while it is set.
     */
    private boolean mActivityPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        ActionBar mActionBar = getActionBar();
        // hide action bar icon
        mActionBar.setDisplayShowHomeEnabled(false);

        mInflater = getLayoutInflater();

        // A single manager instance is shared; registering here routes its discovery callbacks to
        // the methods below.
        mNsdManager = NsdServicesManager.getInstance(this);
        mNsdManager.setServicesListener(this);

        // The adapter must exist before setUpUI, which attaches it to the list.
        mServicesAdapter = new ServicesAdapter();

        mReference = EagleSharedReference.getSharedReference(mContext);
        mCameraController = CameraController.getSharedCameraController();

        setUpUI();

        // The stored int is passed straight to setRequestedOrientation, so it must hold one of the
        // ActivityInfo orientation constants.
        int camera_orientation_id = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION);
        setRequestedOrientation(camera_orientation_id);
    }

    private void setUpUI() {
        setContentView(R.layout.activity_nsd_service);

        mProgressBar = (ProgressBar) findViewById(R.id.servicesPb);
        mProgressTv = (TextView) findViewById(R.id.progressTv);

        // The empty view is itself a swipe layout, so pull to refresh still works when no service
        // has been found.
        mListEmptySwipeView = (SwipeRefreshLayout) findViewById(R.id.emptyView);
        initSwipeRefresh(mListEmptySwipeView, false);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        initSwipeRefresh(mSwipeLayout, false);

        mServicesLv = (ListView) findViewById(R.id.servicesLv);
        mServicesLv.setOnItemClickListener(this);
        // The list swaps to the empty view whenever the adapter's count is zero.
        mServicesLv.setEmptyView(mListEmptySwipeView);
        mServicesLv.setAdapter(mServicesAdapter);
    }

    // 不使用默认的刷新样式，自定义刷新样式
    private void initSwipeRefresh(SwipeRefreshLayout swipeLayout, boolean offsetDown) {
        // Both callers pass false, so the -200 end offset applies and the spinner's resting
        // position lies 200 pixels above the top edge.
        swipeLayout.setRefreshing(false);
        if (offsetDown) {
            swipeLayout.setProgressViewOffset(true, 0, 200);
        } else {
            swipeLayout.setProgressViewOffset(true, 0, -200);
        }

        swipeLayout.setColorSchemeColors(ContextCompat.getColor(mContext, android.R.color.holo_blue_light), ContextCompat.getColor(mContext, android.R.color.holo_orange_light), ContextCompat.getColor(mContext, android.R.color.holo_green_light), ContextCompat.getColor(mContext, android.R.color.holo_red_light));
        // A pull on either layout calls onRefresh, which restarts discovery.
        swipeLayout.setOnRefreshListener(this);
    }

    private void showConnServiceDialog() {
        if (mActivityPause) {
            return;
        }

        // The old dialog is dismissed before the field is overwritten; otherwise it would stay on
        // screen with no reference left to close it.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogCustom);

        // Inflated without a parent because the dialog provides the window it is placed in.
        View mView = mInflater.inflate(R.layout.dialog_service_manual_conn, null);
        final EditText nameEt = (EditText) mView.findViewById(R.id.serviceNameEt);
        final EditText ipEt = (EditText) mView.findViewById(R.id.serviceIpEt);
        final TextView tipTv = (TextView) mView.findViewById(R.id.serviceTipTv);
        tipTv.setVisibility(View.INVISIBLE);

        View cancelBtn = mView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses through the field, which still refers to this dialog because a new one
                // is only built after this one is dismissed.
                mAlertDialog.dismiss();
            }
        });

        Button connBtn = (Button) mView.findViewById(R.id.connBtn);
        connBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String serviceName = nameEt.getText().toString().trim();
                String serviceIp = ipEt.getText().toString().trim();
                // The trimmed name must be 1 to 31 characters; a 32-character name or an empty one
                // shows the name error and stops here.
                if (serviceName.length() >= 32 || serviceName.length() == 0) {
                    tipTv.setText(R.string.discovery_services_manual_add_name_invalid);
                    tipTv.setVisibility(View.VISIBLE);
                    return;
                }

                // Only an address that passes Utils.isIp leads on to the confirmation dialog; the
                // input dialog is closed first so mAlertDialog can take the new dialog.
                if (!Utils.isIp(serviceIp)) {
                    tipTv.setText(R.string.discovery_services_manual_add_ip_invalid);
                    tipTv.setVisibility(View.VISIBLE);
                } else {
                    tipTv.setVisibility(View.INVISIBLE);
                    mAlertDialog.dismiss();
                    showConnectTipDialog(serviceIp, serviceName);
                }
            }
        });

        // Checks the raw, untrimmed text on every keystroke. Two spaces therefore count as length
        // 2 and hide the tip, while the connect button trims them to length 0 and rejects the
        // name.
        nameEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = nameEt.getText().toString();
                // Shows a toast on each keystroke while the name is 32 or more characters long.
                if (content.length() >= 32) {
                    showToast(R.string.setting_input_too_long);
                }

                if (content.length() <= 0 || content.length() >= 32) {
                    tipTv.setText(R.string.discovery_services_manual_add_name_invalid);
                    tipTv.setVisibility(View.VISIBLE);
                } else {
                    tipTv.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Both watchers write the same tip view, so the message reflects whichever field was
        // edited last.
        ipEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Utils.isIp(ipEt.getText().toString())) {
                    tipTv.setText(R.string.discovery_services_manual_add_ip_invalid);
                    tipTv.setVisibility(View.VISIBLE);
                } else {
                    tipTv.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        builder.setView(mView);
        mAlertDialog = builder.create();
        // The full-screen flag hides the status bar while the dialog is up.
        mAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAlertDialog.show();
    }

    /**
     * Asks the user to confirm a manually entered service. On confirm it stores the IP through
     * setIp and closes the activity at once, without waiting for the getInfo response.
     */
    private void showConnectTipDialog(final String ip, final String serviceName) {
        if (mActivityPause) {
            return;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogCustom);

        View mView = mInflater.inflate(R.layout.dialog_alert_two_button, null);
        TextView titleTv = (TextView) mView.findViewById(R.id.titleTv);
        titleTv.setText(R.string.common_tip);

        TextView msgTv = (TextView) mView.findViewById(R.id.msgTv);
        msgTv.setText(R.string.discovery_services_manual_add_connect_tip);

        builder.setView(mView);

        View cancelBtn = mView.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
            }
        });

        Button confirmBtn = (Button) mView.findViewById(R.id.confirmBtn);
        // Relabels the confirm button of the shared two-button layout.
        confirmBtn.setText(R.string.dialog_confirm_ok);

        confirmBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.dismiss();
                setIp(ip, serviceName);
                finish();
            }
        });

        mAlertDialog = builder.create();
        Window window = mAlertDialog.getWindow();
        // when dialog show, hide action bar, the function is the same as the full screen
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAlertDialog.show();
    }


    @Override
    public void onRefresh() {
        // Pull to refresh restarts the timed discovery window.
        doDiscovery();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shows the connecting progress, then connects directly when the row already has a host,
        // or resolves the service first to get one.
        NsdServiceInfo info = (NsdServiceInfo) mServicesAdapter.getItem(position);

        InetAddress addr = info.getHost();

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressTv.setVisibility(View.VISIBLE);
        mProgressTv.setText(R.string.discovery_services_connecting);

        if (addr != null) {
            // 已有地址时直接设置ip并获取相关数据，失败再解析服务
            boolean mSetIpRet = setIp(addr.getHostAddress(), info.getServiceName());

            // setIp returns false only when the host string fails Utils.isIp; a getInfo request
            // that fails later does not fall back to resolving.
            if (!mSetIpRet) {
                resolveService(info);
            } else {
                // Remembered so onStart puts this service back at the top of a freshly cleared
                // list.
                mConnectedNsdInfo = info;
            }

        } else {
            resolveService(info);
        }

    }

    /**
     * Asks the manager for the host of a service that has none, or whose address did not validate.
     * Failure hides the progress and ends any refresh; success connects to the resolved host.
     */
    private void resolveService(NsdServiceInfo info) {
        mNsdManager.resolve(info, new OnResolveListener() {

            @Override
            public void onResolve(boolean mResolveState, NsdServiceInfo mResolveInfo) {
                if (!mResolveState) {
                    showToast(R.string.discovery_services_cannot_resolve);
                    mProgressBar.setVisibility(View.GONE);
                    mProgressTv.setVisibility(View.GONE);

                    if (mSwipeLayout.isRefreshing()) {
                        mSwipeLayout.setRefreshing(false);
                    }
                } else {
                    InetAddress host = mResolveInfo.getHost();
                    String addr = host.getHostAddress();

                    boolean mSetIpRet = setIp(addr, mResolveInfo.getServiceName());
                    if (mSetIpRet) {
                        // update swaps in the resolved info by service name, so the row now
                        // carries a host and a later tap takes the direct path.
                        mServicesAdapter.update(mResolveInfo);
                    }
                }
            }
        });

    }

    // 设置ip信息
    private boolean setIp(final String ip, final String serviceName) {
        // Validates the IP, points the camera controller at it and saves it under the current
        // camera IP key and the service IP key, with the name under the service name key. It then
        // starts an asynchronous getInfo request. Returning true means the request was sent, not
        // that the camera answered.
        if (Utils.isIp(ip)) {
            mCameraController.setIp(ip);

            mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP, ip);

            mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_NAME, serviceName);
            mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_IP, ip);

            mCurrentIp = ip;
            mConnectedServiceName = serviceName;


            mCameraController.getInfo(new CameraRequestListener() {

                @Override
                public void OnRequestFinish(int id, int result, Object data) {
                    // Only an id of 0, HTTP status 200 and non-null data count as connected, and
                    // only then does the activity close.
                    if (id == 0 && result == 200 && data != null) {
                        isConnected = true;

                        finish();// 成功后退出界面
                    } else {
                        isConnected = false;
                    }
                    // Progress and the refresh spinner are cleared whatever the outcome, so a
                    // failed request leaves the list usable.
                    mProgressBar.setVisibility(View.GONE);
                    mProgressTv.setVisibility(View.GONE);

                    if (mSwipeLayout.isRefreshing()) {
                        mSwipeLayout.setRefreshing(false);
                    }

                    // Redraws the rows so the checked indicator follows the new isConnected value.
                    mServicesAdapter.notifyDataSetChanged();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Short toast for literal text.
     */
    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Short toast for a string resource id.
     */
    private void showToast(int msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu/scan; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_camera_menu, menu);
        return true;
    }

    /**
     * A discovery scan runs for 5000 ms before the posted stop ends it.
     */
    private static final int MNSD_DISCOVER_SERVICE_LONG_TIME = 5 * 1000;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mItemId = item.getItemId();
        // The scan item restarts discovery and the add item opens the manual entry dialog; any
        // other item goes to the default handling.
        switch (mItemId) {
            case R.id.scan:
                doDiscovery();
                return true;
            case R.id.add:
                showConnServiceDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDiscovery(NsdServiceInfo info) {
        Log.i(TAG, "->[NsdService]discovery info:" + info.toString());
        // appendService drops entries already present, so repeated reports of the same service add
        // only one row.
        mServicesAdapter.appendService(info);
    }

    @Override
    public void onStart(boolean success) {
        Log.i(TAG, "->[NsdService]start state:" + success);

        // A successful start clears the list and re-adds the last connected service; appendService
        // ignores null, so nothing is re-added before any row has been connected.
        if (success) {
            mServicesAdapter.clear();
            mServicesAdapter.notifyDataSetChanged();

            // 将当前已连接的设备添加进列表
            mServicesAdapter.appendService(mConnectedNsdInfo);

            mProgressBar.setVisibility(View.VISIBLE);
            mProgressTv.setVisibility(View.VISIBLE);
            mProgressTv.setText(R.string.discovery_services_scanning);
        } else {
            // A failed start hides the progress and ends any pull-to-refresh animation.
            mProgressBar.setVisibility(View.GONE);
            mProgressTv.setVisibility(View.GONE);

            if (mSwipeLayout.isRefreshing()) {
                mSwipeLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onResolve(boolean success, NsdServiceInfo info) {
        // Called through the manager's services listener; a successful result replaces the row
        // with the same name.
        Log.i(TAG, "->[NsdService]resolve state:" + success + ">>info:" + info.toString());
        if (success) {
            mServicesAdapter.update(info);
        }
    }

    @Override
    public void onLost(NsdServiceInfo info) {
        Log.i(TAG, "->[NsdService]lost info:" + info.toString());
        // Removes the first row whose service name matches the lost service.
        mServicesAdapter.delete(info);
    }

    @Override
    public void onStop(boolean success) {
        Log.i(TAG, "->[NsdService]stop state:" + success);
        // A failed stop leaves the scanning progress showing, since discovery may still be
        // running.
        if (success) {
            mProgressBar.setVisibility(View.GONE);
            mProgressTv.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressTv.setVisibility(View.VISIBLE);
            mProgressTv.setText(R.string.discovery_services_scanning);
        }

        if (mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }
    }


    /**
     * Kept as one instance so doDiscovery can cancel a pending stop before posting a new one.
     */
    private Runnable mStopDiscoveryRunnable = new Runnable() {

        @Override
        public void run() {
            stopDiscovery();
        }
    };

    private void doDiscovery() {
        Log.d(TAG, "do discovery");

        mNsdManager.discovery();
        // Removing before posting restarts the 5 s window. For example, refreshing at 0 s and
        // again at 3 s stops discovery at 8 s, not at 5 s.
        mHandler.removeCallbacks(mStopDiscoveryRunnable);
        mHandler.postDelayed(mStopDiscoveryRunnable, MNSD_DISCOVER_SERVICE_LONG_TIME);
    }

    private void stopDiscovery() {
        Log.d(TAG, "stop discovery");
        // Also runs from onPause, so a scan never continues while the screen is hidden.
        mNsdManager.stopDiscovery();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts from the controller's default address constant rather than the last
        // IP set.
        mCurrentIp = CameraController.EAGLE_SERVER_ADDR;
        mActivityPause = false;

        // The list is emptied on every resume; the first scan is posted one second later and
        // refills it.
        mServicesAdapter.clear();
        mServicesAdapter.notifyDataSetChanged();
        // Lifecycle calls are mirrored to AntAgent and AppActiveUtils under this activity's tag.
        AntAgent.onResume(this);

        AppActiveUtils.onActivityResume(TAG);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                doDiscovery();
            }
        }, 1000L);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports the back key to AppActiveUtils after the default back handling.
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public void finish() {
        // Reports the close before the activity finishes; every close path, including the ones
        // after a successful connect, passes through here.
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    /**
     * Asks the camera for its info. On success, if the controller's default address equals the
     * stored service IP, it rebuilds the connected service from the stored name and adds it to the
     * list. Otherwise it clears the connected name and info.
     */
    private void isConnected() {
        mCameraController.getInfo(new CameraRequestListener() {

            @Override
            public void OnRequestFinish(int id, int result, Object data) {
                if (id == 0 && result == 200 && data != null) {
                    isConnected = true;
                    mCurrentIp = CameraController.EAGLE_SERVER_ADDR;

                    String mConnectedIp = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_IP);
                    // A match means the stored service is the one now answering; mCurrentIp holds
                    // the controller address assigned just above.
                    if (mCurrentIp.equals(mConnectedIp)) {
                        mConnectedServiceName = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_NAME);

                        mConnectedNsdInfo = generateNsdInfo(mConnectedIp, mConnectedServiceName);
                        mServicesAdapter.appendService(mConnectedNsdInfo);
                    } else {
                        // 重置对应字段数据信息
                        mConnectedServiceName = "";
                        mConnectedNsdInfo = null;
                    }

                } else {
                    isConnected = false;
                }
                // Refreshes the rows so the indicator shows the new connection state.
                mServicesAdapter.notifyDataSetChanged();
            }
        });
    }

    // 根据传入的数据生成 NsdServiceInfo 对象
    private NsdServiceInfo generateNsdInfo(String ip, String serviceName) {
        // Returns null for a missing or invalid IP or an empty name; appendService ignores null,
        // so callers can pass the result straight on.
        if (ip == null || !Utils.isIp(ip) || serviceName == null || serviceName.length() < 1) {
            return null;
        }

        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(serviceName);

        try {
            // For a numeric IP literal, InetAddress.getByName only parses the string and does no
            // name lookup.
            InetAddress mHostAddr = InetAddress.getByName(ip);
            info.setHost(mHostAddr);
            // Every generated entry gets the fixed service type "_eagle._tcp".
            info.setServiceType("_eagle._tcp");
            return info;
        } catch (UnknownHostException mUnknownHostException) {
            mUnknownHostException.printStackTrace();
            return null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scan before the pause flag is set, so no dialog can open after this point.
        stopDiscovery();
        AntAgent.onPause(this);

        AppActiveUtils.onActivityPause(TAG);
        mActivityPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the visible services in arrival order. Rows are added through a duplicate check, and
     * are replaced and removed by service name.
     */
    private class ServicesAdapter extends BaseAdapter {
        ArrayList<NsdServiceInfo> services;

        public ServicesAdapter() {
            services = new ArrayList<>();
        }

        public void appendService(NsdServiceInfo info) {
            if (info == null) {
                return;
            }
            if (add(info)) {
                services.add(info);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns whether the service is new. When both entries have a host, the host addresses
         * are compared; if either lacks one, the service names are compared. A new entry with the
         * same host but another name is rejected, and one without a host is rejected only when its
         * name already exists.
         */
        private boolean add(NsdServiceInfo info) {
            InetAddress addr = info.getHost();
            for (int i = 0; i < services.size(); ++i) {
                NsdServiceInfo savedInfo = services.get(i);
                InetAddress savedAddr = savedInfo.getHost();
                if (savedAddr != null && addr != null) {
                    String savedHost = savedAddr.getHostAddress();
                    String host = addr.getHostAddress();
                    if (host.equals(savedHost)) {
                        return false;
                    }
                } else // 缺少ip地址时按服务名比较
                {
                    if (savedInfo.getServiceName().equals(info.getServiceName())) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Removes only the first row with a matching name and notifies the list; a name that is
         * not present changes nothing.
         */
        public void delete(NsdServiceInfo info) {
            if (info == null) {
                return;
            }
            for (int i = 0; i < services.size(); ++i) {
                NsdServiceInfo savedInfo = services.get(i);
                if (savedInfo.getServiceName().equals(info.getServiceName())) {
                    services.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        /**
         * Keeps the row's position by removing it and inserting the new info at the same index. A
         * name that is not in the list is ignored, so update never adds rows.
         */
        public void update(NsdServiceInfo info) {
            if (info == null) {
                return;
            }
            for (int i = 0; i < services.size(); ++i) {
                NsdServiceInfo savedInfo = services.get(i);
                if (info.getServiceName().equals(savedInfo.getServiceName())) {
                    services.remove(i);
                    services.add(i, info);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        /**
         * Does not notify; every caller calls notifyDataSetChanged itself.
         */
        public void clear() {
            services.clear();
        }

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when rows are removed.
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and its cached holder so findViewById runs only when a row is
            // first inflated.
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.service_item, parent, false);

                holder = new ViewHolder();
                holder.indicatorIv = (ImageView) view.findViewById(R.id.serviceIndicatorIv);
                holder.nameTv = (TextView) view.findViewById(R.id.serviceNameTv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            NsdServiceInfo info = services.get(position);
            holder.nameTv.setText(info.getServiceName());

            // A row is checked only when its name equals the connected name and the last getInfo
            // succeeded; rows with different hosts but the same name would all be checked.
            if (mConnectedServiceName != null && mConnectedServiceName.equals(info.getServiceName())
                    && isConnected) {
                holder.indicatorIv.setImageResource(R.drawable.wifi_item_checked);
            } else {
                holder.indicatorIv.setImageResource(R.drawable.wifi_item_uncheck);
            }


            return view;
        }

        /**
         * Caches a row's two child views and is stored as that row's tag.
         */
        private class ViewHolder {
            ImageView indicatorIv;
            TextView nameTv;
        }
    }

}
