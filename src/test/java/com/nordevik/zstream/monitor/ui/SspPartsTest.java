package com.nordevik.zstream.monitor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordevik.custom.CustomLiveDialog;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.NsdServicesManager;
import com.nordevik.zstream.ssp.NsdHelper;
import com.solsara.CameraSettingsUICtrl;

import com.nordevik.eserials.controller.CameraControllerTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

/**
 * The SSP screens' parts: the monitor's camera bar against the camera stand-in, the phone advertised
 * as an SSP source and found by the monitor's network dialog (the test carries what NSD's shadow
 * records between them, as the network would), what the dialog shows, and the live dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SspPartsTest {
    /**
     * Started lazily by getInfo(), so tests that never ask for info run with no camera and
     * tearDown skips stopping it.
     */
    private CameraStandIn mCamera;
    private CameraController mController;
    private Activity mActivity;
    /**
     * Each network dialog pick, as "main <ip>", "side <ip>" or "wifi <ssid>", in the order made.
     */
    private final List<String> mPicked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The controller is shared across tests, so each setUp points it at loopback again and
        // tearDown stops its event monitor.
        mController = CameraController.getSharedCameraController();
        mController.setIp("127.0.0.1");
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty scan list keeps the dialog's Wi-Fi list empty unless a test sets its own
        // results.
        shadowOf(wifi()).setScanResults(new ArrayList<>());
        // NsdServicesManager is made once and keeps the first app it is given; this test's is new
        ReflectionHelpers.setStaticField(NsdServicesManager.class, "mServicesManager", null);
    }

    private WifiManager wifi() {
        return (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        mController.stopEventMonitor();
        if (mCamera != null) {
            mCamera.stop();
        }
    }

    private static void idleUntil(BooleanSupplier done) {
        // Waits with CameraControllerTest's helper, then asserts, so a condition still false at
        // the limit fails the test here rather than in a later, less clear assertion.
        CameraControllerTest.idleUntil(done, 8000);
        assertTrue(done.getAsBoolean());
    }

    /** Starts the camera and asks its info, as the monitor does on connecting. */
    private void getInfo() throws Exception {
        if (mCamera == null) {
            mCamera = CameraStandIn.start();
        }
        // A one-element array lets the lambda set the flag, since locals captured by a lambda must
        // be effectively final.
        boolean[] done = {false};
        // The callback's result is ignored; the test only waits for it to arrive.
        mController.getInfo((e, code, json) -> done[0] = true);
        idleUntil(() -> done[0]);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // A fresh row view from the adapter is passed, and the position is also used as the item
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private NetWorkDialog showDialog() {
        NetWorkDialog dlg = new NetWorkDialog(mActivity);
        // Each callback adds a tagged string, so mPicked shows which kind of item was picked as
        // well as its address or SSID.
        dlg.setzCamWifiListUpdateListener(new NetWorkDialog.ItemClickListener() {
            @Override
            public void onMainCameraClick(String ip) {
                mPicked.add("main " + ip);
            }

            @Override
            public void onSideCameraClick(String ip) {
                mPicked.add("side " + ip);
            }

            @Override
            public void onWifiClick(ScanResult scanResult) {
                mPicked.add("wifi " + scanResult.SSID);
            }
        });
        dlg.show();
        return dlg;
    }

    /** The monitor's top bar, as SspStreamMonitorActivity builds it and refreshes it on getInfo. */
    private CameraControl monitorBar(int id) throws Exception {
        // The layout is set before the bar is built and before getInfo(), and updateSettingBar()
        // runs only after the camera has answered.
        mActivity.setContentView(R.layout.activity_ssp_stream);
        CameraSettingsUICtrl bar = new CameraSettingsUICtrl(mActivity);
        getInfo();
        bar.updateSettingBar();
        CameraControl control = mActivity.findViewById(id);
        // The control may be filled only after posted work runs, so this waits until it is both
        // enabled and showing text.
        idleUntil(() -> control.isEnabled() && control.getText().length() > 0);
        return control;
    }

    private ListView openChoices(CameraControl control) {
        control.performClick();
        // The latest popup the application shadow recorded is the one this click opened.
        PopupWindow popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The choices list lives in the popup's content view, not in the activity's layout.
        return popup.getContentView().findViewById(R.id.popup_config_list);
    }

    @Test
    public void monitorBarShowsCameraSettingsAndSetsOne() throws Exception {
        CameraControl iso = monitorBar(R.id.camera_setting_iso);
        assertEquals("ISOAuto", iso.getText().toString());
        idleUntil(() -> "F2.8".equals(text(mActivity.getWindow().getDecorView(), R.id.camera_setting_aperture)));

        ListView choices = openChoices(iso);
        // Row 3 of the ISO list is read before the click, so the test checks that it is the 400
        // row it means to pick.
        View row = choices.getAdapter().getView(3, null, choices);
        assertEquals("400", text(row, R.id.pop_window_list_item_name));
        click(choices, 3);
        idleUntil(() -> "ISO400".equals(iso.getText().toString()));
        // The camera holds the bare value "400", while the bar shows it with its "ISO" prefix.
        assertEquals("400", mCamera.getSetting("iso"));
    }

    @Test
    public void evRowSendsTheCameraStepAndTheCurrentRowSendsNothing() throws Exception {
        CameraControl ev = monitorBar(R.id.camera_setting_exposure);
        assertEquals("EV0.0", ev.getText().toString());

        ListView choices = openChoices(ev);
        click(choices, 9); // 0.0, the current value
        // Picking the current value sends nothing, and the popup stays open.
        assertTrue(shadowOf(mActivity.getApplication()).getLatestPopupWindow().isShowing());
        click(choices, 13);
        idleUntil(() -> "EV1.3".equals(ev.getText().toString()));
        // The camera receives "42" while the bar shows EV1.3, so what is sent is the camera's own
        // value for that row, not the label.
        assertEquals("42", mCamera.getSetting("ev"));
        // A pick that changes the value closes the popup.
        assertFalse(shadowOf(mActivity.getApplication()).getLatestPopupWindow().isShowing());
    }

    private static NsdServiceInfo service(String name, String host, int port) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(NsdServicesManager.TYPE_SERVICES);
        // With a null host, host and port stay unset, as in a service that discovery has found but
        // not resolved.
        if (host != null) {
            info.setHost(InetAddress.getByName(host));
            info.setPort(port);
        }
        return info;
    }

    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) mActivity.getSystemService(Context.NSD_SERVICE));
    }

    /** The network: hands the dialog's discovery a service, which the dialog then resolves. */
    private NsdServiceInfo found(String name) throws Exception {
        // Advancing the main looper clock by two seconds lets the dialog's discovery start,
        // however it was posted, before its listener is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<NsdManager.DiscoveryListener> discovery = nsd().getDiscoveryListeners(NsdServicesManager.TYPE_SERVICES);
        // Exactly one discovery listener for the SSP type must be active, so the dialog started
        // discovery once.
        assertEquals(1, discovery.size());
        // The service is handed out unresolved; any later resolve is looked up in the shadow by
        // this same info object.
        NsdServiceInfo info = service(name, null, 0);
        discovery.get(0).onServiceFound(info);
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    @Test
    public void sspSourceRegisteredIsFoundAndPickedInTheNetworkDialog() throws Exception {
        NsdHelper helper = new NsdHelper(mActivity);
        helper.initializeNsd();
        helper.registerService(9999);
        // The shadow finds the helper's registration by this key, which has the device model as
        // its name and the SSP type.
        NsdServiceInfo key = service(Build.MODEL, null, 0);
        // What the helper advertised is read back from the shadow, and its name is fed to the
        // dialog's discovery below, as the network would carry it.
        NsdServiceInfo advertised = nsd().getRegisteredServiceInfo(nsd().getRegistrationListener(key));
        assertEquals(9999, advertised.getPort());

        NetWorkDialog dlg = showDialog();
        // Page 1 holds the camera list.
        dlg.setPage(1);
        NsdServiceInfo info = found(advertised.getServiceName());
        // The first resolve listener started for the found service gets a loopback address on the
        // advertised port 9999.
        nsd().getResolveListeners(info).get(0).onServiceResolved(service(Build.MODEL, "127.0.0.1", 9999));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dlg.findViewById(R.id.ssp_network_camera_list);
        assertEquals(Build.MODEL, text(list.getAdapter().getView(0, null, list), R.id.serviceNameTv));
        click(list, 0);
        // A tap on a resolved row picks it as the main camera, with the address it resolved to.
        assertEquals(Arrays.asList("main 127.0.0.1"), mPicked);

        helper.unregisterService();
        // Unregistering removes the registration from the shadow.
        assertNull(nsd().getRegistrationListener(key));
        dlg.dismiss();
    }

    @Test
    public void unresolvedCameraIsResolvedWhenTappedAndALostOneLeaves() throws Exception {
        NetWorkDialog dlg = showDialog();
        NsdServiceInfo cam = found("cam-a");
        ListView list = dlg.findViewById(R.id.ssp_network_camera_list);
        // The same row is tapped twice: the first tap's resolve fails, and the second tap starts a
        // new resolve that succeeds.
        for (boolean resolved : new boolean[]{false, true}) {
            click(list, 0);
            List<NsdManager.ResolveListener> resolves = nsd().getResolveListeners(cam);
            // The newest resolve listener is the one this tap started.
            NsdManager.ResolveListener last = resolves.get(resolves.size() - 1);
            if (resolved) {
                last.onServiceResolved(service("cam-a", "127.0.0.2", 9999));
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                last.onResolveFailed(cam, NsdManager.FAILURE_INTERNAL_ERROR);
                shadowOf(Looper.getMainLooper()).idle();
                // A failed resolve picks nothing.
                assertTrue(mPicked.isEmpty());
            }
        }
        // Only the successful resolve made a pick, with the address it resolved to.
        assertEquals(Arrays.asList("main 127.0.0.2"), mPicked);

        // When discovery loses the service, its row leaves the list.
        nsd().getDiscoveryListeners(NsdServicesManager.TYPE_SERVICES).get(0).onServiceLost(cam);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        dlg.dismiss();
        List<NsdManager.DiscoveryListener> left = nsd().getDiscoveryListeners(NsdServicesManager.TYPE_SERVICES);
        assertTrue(left == null || left.isEmpty()); // closing the dialog stops the discovery
    }

    @Test
    public void networkDialogShowsThePhoneWifiAndTheCameraAddress() throws Exception {
        WifiManager wifi = wifi();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("ZCAM-0001");
        shadowOf(wifi).setConnectionInfo(info);
        // The phone is set up as joined to ZCAM-0001 both through the Wi-Fi connection info and
        // through an active, connected Wi-Fi network.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        List<ScanResult> scan = new ArrayList<>();
        for (String ssid : new String[]{"HomeNet", "ZCAM-0002", "IPMANS-12345"}) {
            ScanResult sr = new ScanResult();
            sr.SSID = ssid;
            scan.add(sr);
        }
        shadowOf(wifi).setScanResults(scan);

        NetWorkDialog dlg = showDialog();
        dlg.setPage(0);
        View root = dlg.getWindow().getDecorView();
        assertEquals("Phone on Wi-Fi: ZCAM-0001", text(root, R.id.ssp_network_phone_wifi));
        ListView wifis = dlg.findViewById(R.id.ssp_network_wifi_list);
        // Of the three scanned networks the list shows two, and its second row is IPMANS-12345,
        // the third scan result.
        assertEquals(2, wifis.getAdapter().getCount());
        click(wifis, 1);
        assertEquals(Arrays.asList("wifi IPMANS-12345"), mPicked);

        dlg.setPage(1);
        // Before getInfo(), the page shows only the address setUp gave the controller.
        assertEquals("Camera address: 127.0.0.1", text(root, R.id.ssp_network_camera_address));
        getInfo();
        // The status comes from what the camera reported to getInfo(), and the address line then
        // gains "(connected)".
        dlg.setConnectStatus(CameraController.cameraInfo.isProductCamera());
        assertEquals("Camera address: 127.0.0.1 (connected)", text(root, R.id.ssp_network_camera_address));
        dlg.dismiss();
    }

    @Test
    public void liveDialogStartsOnlyAnRtmpAddressAndStopCloses() {
        List<String> calls = new ArrayList<>();
        // The callback gets the address, the key and a flag that is true on start and false on
        // stop.
        CustomLiveDialog dlg = CustomLiveDialog.getDialog(mActivity, false,
                (url, name, start) -> {
                    calls.add(url + " " + name + " " + start);
                    return 0;
                });
        TextView url = dlg.findViewById(R.id.live_rtmp_url);
        url.setText("http://example.org/live");
        dlg.findViewById(R.id.live_rtmp_start).performClick();
        // An http address never reaches the callback; a toast with the invalid-address string is
        // shown instead.
        assertTrue(calls.isEmpty());
        assertEquals(mActivity.getString(R.string.live_rtmp_url_invalid), ShadowToast.getTextOfLatestToast());

        url.setText("rtmp://127.0.0.1/ live");
        ((TextView) dlg.findViewById(R.id.live_rtmp_key)).setText("k 1");
        dlg.findViewById(R.id.live_rtmp_start).performClick();
        // After starting, the start button is disabled.
        assertFalse(dlg.findViewById(R.id.live_rtmp_start).isEnabled());
        dlg.findViewById(R.id.live_rtmp_stop).performClick();
        assertEquals(Arrays.asList("rtmp://127.0.0.1/live k1 true", "rtmp://127.0.0.1/live k1 false"), calls);
        // Stop calls back with false and closes the dialog.
        assertFalse(dlg.isShowing());
    }

    @Test
    public void nsdHelperAdvertisesOnceAndWithdrawsOnlyWhatItAdvertised() throws Exception {
        NsdHelper helper = new NsdHelper(mActivity);
        helper.initializeNsd();
        helper.unregisterService(); // as the screens' pause does when nothing is advertised
        NsdServiceInfo key = service(Build.MODEL, null, 0);
        helper.registerService(9999);
        NsdManager.RegistrationListener first = nsd().getRegistrationListener(key);
        helper.registerService(9999);
        // A second register while one registration is active keeps the same listener instead of
        // advertising again.
        assertEquals(first, nsd().getRegistrationListener(key));
        helper.unregisterService();
        helper.unregisterService();
        // The second unregister finds nothing left and does not throw, and the registration is
        // gone from the shadow.
        assertNull(nsd().getRegistrationListener(key));

        helper.registerService(9999);
        NsdManager.RegistrationListener second = nsd().getRegistrationListener(key);
        // The failure is delivered by hand, as the system would report it.
        second.onRegistrationFailed(key, NsdManager.FAILURE_INTERNAL_ERROR);
        helper.registerService(9999); // a failed registration is not kept: a new one is asked
        assertNotSame(second, nsd().getRegistrationListener(key));
    }
}
