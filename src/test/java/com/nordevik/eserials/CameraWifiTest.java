/*
 * Exercises how the app finds the camera and manages its Wi-Fi: discovery over NSD or by a typed
 * IP, the camera's switch between access point and station mode, the saved history of networks it
 * joined, and the phone's own network picker. Each test connects a camera with connectCamera and
 * checks results in two places, the camera's settings and the app's shared preferences through
 * EagleSharedReference. discovery() clears NsdServicesManager's static fields and the stored IP
 * before starting the screen, and announce() then plays the platform's part by calling the
 * discovery and resolve listeners the screen registered with the shadow NsdManager. The dialog
 * helpers always act on the newest dialog, so each must run after the dialog it targets has
 * opened.
 */
package com.nordevik.eserials;

import static com.nordevik.eserials.EagleSharedReference.*;
import static com.nordevik.eserials.ModelsActivityTest.idleUntil;
import static com.nordevik.eserials.SettingsTest.click;
import static com.nordevik.eserials.SettingsTest.next;
import static com.nordevik.eserials.SettingsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.gallery.DownloadListTest;
import com.nordevik.eserials.gallery.custom.SlideMenuListView;
import com.nordevik.utils.NsdServicesManager;
import com.nordevik.wifi.WifiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;

import standin.CameraStandIn;

/** Finding the camera, its Wi-Fi mode and the networks it joined, and the phone's Wi-Fi picker. */
@RunWith(RobolectricTestRunner.class)
public class CameraWifiTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private CameraStandIn mCamera;
    private EagleSharedReference mRef;

    @Before
    public void setUp() throws Exception {
        mCamera = ControlPanelActivityTest.connectCamera();
        // Preferences wrapper for the application context; tests seed it and read back the current
        // IP, the service name and the Wi-Fi history.
        mRef = EagleSharedReference.getSharedReference(mApp);
    }

    @After
    public void tearDown() {
        // The condition never holds, so this spends the full 200 ms wait before stopping the
        // camera.
        idleUntil(() -> false, 200);
        mCamera.stop();
    }

    private static View dialogView() {
        // The newest dialog's window; every lookup by id inside a dialog goes through here.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void type(int id, String text) {
        ((EditText) dialogView().findViewById(id)).setText(text);
    }

    private static void tapInDialog(int id) {
        dialogView().findViewById(id).performClick();
        // The 50 ms idle lets work the click posted run before the caller checks the result.
        idleUntil(() -> false, 50);
    }

    private DiscoveryServicesActivity discovery() throws Exception {
        for (String name : new String[]{"mServicesManager", "mManager"}) {   // it keeps the first app it is given
            Field f = NsdServicesManager.class.getDeclaredField(name);
            f.setAccessible(true);
            // Both fields are static, hence the null target; clearing them makes the manager be
            // built again for this test's application.
            f.set(null, null);
        }
        // An empty stored IP is the baseline the manual-add test checks stays unchanged after each
        // refused address.
        mRef.setAppSharePreferenceString(REF_KEY_CAMERA_CURRENT_IP, "");
        return start(DiscoveryServicesActivity.class, null);
    }

    /** The camera announces itself over NSD; the screen's manager resolves it to host. */
    private static ListView announce(DiscoveryServicesActivity screen, String host) throws Exception {
        ShadowNsdManager nsd = shadowOf(screen.getSystemService(NsdManager.class));
        idleUntil(() -> nsd.getDiscoveryListeners("_eagle._tcp") != null, 3000);   // it scans a second after it shows
        // The first listener registered for the service type, the screen's own scan.
        NsdManager.DiscoveryListener scan = nsd.getDiscoveryListeners("_eagle._tcp").get(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("E2 bench");
        found.setServiceType("_eagle._tcp");
        // Started before found, in the order the platform calls them.
        scan.onDiscoveryStarted("_eagle._tcp");
        scan.onServiceFound(found);
        // Gives the screen time to handle the found service and ask to resolve it, which registers
        // the resolve listener read below.
        idleUntil(() -> false, 50);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("E2 bench");
        resolved.setHost(InetAddress.getByName(host));
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        idleUntil(() -> false, 50);
        ListView list = screen.findViewById(R.id.servicesLv);
        // Exactly one row, for the single service announced.
        assertEquals(1, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void discoveryFindsACameraAnnouncedOverNsdAndConnectsToIt() throws Exception {
        DiscoveryServicesActivity screen = discovery();
        ListView list = announce(screen, "127.0.0.1");
        // Taps row 0 with a real row view taken from the adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleUntil(screen::isFinishing, 5000);
        assertTrue(screen.isFinishing());   // it closes once the camera answered /info
        assertEquals("127.0.0.1", mRef.getAppSharePreferenceString(REF_KEY_CAMERA_CURRENT_IP));
        assertEquals("E2 bench", mRef.getAppSharePreferenceString(REF_KEY_EAGLE_SERVICE_NAME));
        // The controller's static server address also switches to the chosen camera.
        assertEquals("127.0.0.1", CameraController.EAGLE_SERVER_ADDR);
    }

    @Test
    public void aCameraThatDoesNotAnswerLeavesTheListReadyToScanAgain() throws Exception {
        DiscoveryServicesActivity screen = discovery();
        SwipeRefreshLayout pull = screen.findViewById(R.id.swipeLayout);
        ListView list = announce(screen, "127.0.0.2");   // nothing listens there
        pull.setRefreshing(true);   // the person pulled to scan again
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The failed connection must turn the spinner off, within 5 s.
        idleUntil(() -> !pull.isRefreshing(), 5000);
        assertFalse(screen.isFinishing());
        assertFalse(pull.isRefreshing());
        // The pull gesture stays enabled and the progress bar hidden, so the person can scan
        // again.
        assertTrue(pull.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.servicesPb).getVisibility());
    }

    @Test
    public void aCameraAddedByHandNeedsAValidIpv4() throws Exception {
        DiscoveryServicesActivity screen = discovery();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        type(R.id.serviceNameEt, "Bench");
        // Refused in turn: an octet above 255, only three octets, and a host name instead of
        // digits.
        for (String bad : new String[]{"300.1.2.3", "127.0.0", "camera.local"}) {
            type(R.id.serviceIpEt, bad);
            tapInDialog(R.id.connBtn);
            // The tip line shows the invalid-IP text for each, with the bad input as the failure
            // message.
            assertEquals(bad, screen.getString(R.string.discovery_services_manual_add_ip_invalid),
                    ((TextView) dialogView().findViewById(R.id.serviceTipTv)).getText().toString());
            assertEquals("", mRef.getAppSharePreferenceString(REF_KEY_CAMERA_CURRENT_IP));
        }
        type(R.id.serviceIpEt, "127.0.0.1");
        tapInDialog(R.id.connBtn);
        tapInDialog(R.id.confirmBtn);   // "connect to it?"
        // Checked right after confirming: the screen closes and has stored both the address and
        // the typed name.
        assertTrue(screen.isFinishing());
        assertEquals("127.0.0.1", mRef.getAppSharePreferenceString(REF_KEY_CAMERA_CURRENT_IP));
        assertEquals("Bench", mRef.getAppSharePreferenceString(REF_KEY_EAGLE_SERVICE_NAME));
    }

    @SuppressWarnings("unchecked")
    private ActivityController<WiFiHistoryActivity> wifiHistory() throws Exception {
        SettingActivity hub = start(SettingActivity.class, null);
        click(hub, R.id.settingCameraWifi);
        // SettingsTest.launch returns the controller for the activity the hub started; the cast
        // names its type.
        ActivityController<WiFiHistoryActivity> c = (ActivityController<WiFiHistoryActivity>) SettingsTest.launch(hub);
        // Ready once the mode label has text, within 5 s.
        idleUntil(() -> ((TextView) c.get().findViewById(R.id.setWifiModeTv)).length() > 0, 5000);
        return c;
    }

    private static String mode(WiFiHistoryActivity screen) {
        return ((TextView) screen.findViewById(R.id.setWifiModeTv)).getText().toString();
    }

    @Test
    public void theCameraJoinsANetworkAndTheHistoryKeepsIt() throws Exception {
        ActivityController<WiFiHistoryActivity> c = wifiHistory();
        WiFiHistoryActivity screen = c.get();
        // A freshly connected camera reports access point mode.
        assertEquals(screen.getString(R.string.wifi_mode_ap), mode(screen));
        click(screen, R.id.setWifiModeContainer);
        View confirm = dialogView().findViewById(R.id.confirmBtn);
        // Each pair is refused: a 7-character password, a 64-character one (64 'k's built from a
        // zeroed char array), an empty name, a name with a non-ASCII letter, and a 34-character
        // name.
        String[][] refused = {{"Studio", "1234567"}, {"Studio", new String(new char[64]).replace('\0', 'k')},
                {"", "studio-pass"}, {"Studi\u00f6", "studio-pass"}, {"0123456789012345678901234567890123", "studio-pass"}};
        for (String[] input : refused) {
            type(R.id.wifiModeSsidEt, input[0]);
            type(R.id.wifiModePwdEt, input[1]);
            // The name is the failure message; the confirm button stays off and the tip shows for
            // every pair.
            assertFalse(input[0], confirm.isEnabled());
            assertEquals(View.VISIBLE, dialogView().findViewById(R.id.wifiModeTipTv).getVisibility());
        }
        type(R.id.wifiModeSsidEt, "Studio");
        type(R.id.wifiModePwdEt, "studio-pass");
        // "Studio" with the 11-character "studio-pass" passes, which turns confirm on.
        assertTrue(confirm.isEnabled());
        tapInDialog(R.id.confirmBtn);
        tapInDialog(R.id.confirmBtn);   // "join this network?"
        // The camera receives the name, the key and station mode; wait up to 5 s for the mode to
        // change.
        idleUntil(() -> "sta".equals(mCamera.getSetting("WIFI_MODE")), 5000);
        assertEquals("Studio", mCamera.getSetting("sta_ssid"));
        assertEquals("studio-pass", mCamera.getSetting("sta_key"));
        assertEquals("sta", mCamera.getSetting("WIFI_MODE"));
        // After the switch the dialog becomes the reconnect prompt.
        assertEquals(screen.getString(R.string.wifi_mode_reconnection_title),
                ((TextView) dialogView().findViewById(R.id.titleTv)).getText().toString());
        tapInDialog(R.id.confirmBtn);   // reconnect: the phone's Wi-Fi picker
        assertEquals(WifiActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        c.pause();   // the person leaves it
        // One "name=password" entry closed by a tab, saved once the screen pauses.
        assertEquals("Studio=studio-pass\t", mRef.getAppSharePreferenceString(REF_KEY_CONNECTED_WIFI_HISTORY));

        // the next visit lists it, and the camera reports the new mode
        WiFiHistoryActivity again = wifiHistory().get();
        assertEquals(again.getString(R.string.wifi_mode_sta), mode(again));
        // The camera now reports station mode and the history lists one row.
        assertEquals(1, ((ListView) again.findViewById(R.id.wifiHistoryList)).getAdapter().getCount());
    }

    @Test
    public void theCameraGoesBackToItsAccessPoint() throws Exception {
        // The camera starts in station mode, so tapping the container offers the switch back.
        mCamera.changeSetting("WIFI_MODE", "sta");
        ActivityController<WiFiHistoryActivity> c = wifiHistory();
        WiFiHistoryActivity screen = c.get();
        assertEquals(screen.getString(R.string.wifi_mode_sta), mode(screen));
        click(screen, R.id.setWifiModeContainer);
        assertEquals(screen.getString(R.string.wifi_mode_switch_to_ap),
                ((TextView) dialogView().findViewById(R.id.msgTv)).getText().toString());
        tapInDialog(R.id.confirmBtn);
        idleUntil(() -> "ap".equals(mCamera.getSetting("WIFI_MODE")), 5000);
        assertEquals("ap", mCamera.getSetting("WIFI_MODE"));
        tapInDialog(R.id.cancelBtn);   // "back" from the reconnect dialog leaves the screen
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aHistoryRowIsEditedAndAnotherDeleted() throws Exception {
        // Two entries in the stored form, each "name=password" followed by a tab.
        mRef.setAppSharePreferenceString(REF_KEY_CONNECTED_WIFI_HISTORY,
                "Studio=studio-pass\tOffice=office-pass\t");
        ActivityController<WiFiHistoryActivity> c = wifiHistory();
        WiFiHistoryActivity screen = c.get();
        SlideMenuListView list = screen.findViewById(R.id.wifiHistoryList);
        // Rows are laid out asynchronously; wait for both.
        idleUntil(() -> list.getChildCount() == 2, 2000);
        assertEquals("Studio", ((TextView) list.getChildAt(0).findViewById(R.id.wifiTitleTv)).getText().toString());

        // the swipe menu's first button edits the row: a new password, confirmed
        DownloadListTest.menu(list, 0, 0);
        // The edit dialog opens with the row's name already filled in.
        assertEquals("Studio", ((EditText) dialogView().findViewById(R.id.wifiModeSsidEt)).getText().toString());
        type(R.id.wifiModePwdEt, "new-studio-pass");
        tapInDialog(R.id.confirmBtn);
        // Confirming the new password leads to a second confirmation carrying the modify-password
        // message.
        assertEquals(screen.getString(R.string.wifi_mode_switch_to_sta_modify_pwd),
                ((TextView) dialogView().findViewById(R.id.msgTv)).getText().toString());
        tapInDialog(R.id.confirmBtn);
        // its second button deletes the other row
        idleUntil(() -> false, 100);
        // The Office row is found by its title rather than assumed to sit at a fixed position
        // after the edit.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Office".equals(((TextView) list.getChildAt(i).findViewById(R.id.wifiTitleTv)).getText().toString())) {
                DownloadListTest.menu(list, i, 1);
            }
        }
        idleUntil(() -> false, 100);
        assertEquals(1, list.getAdapter().getCount());
        c.pause();   // the person leaves it
        // Only Studio is left, with its new password.
        assertEquals("Studio=new-studio-pass\t", mRef.getAppSharePreferenceString(REF_KEY_CONNECTED_WIFI_HISTORY));
    }

    @Test
    public void thePickerListsTheNetworksAndJoinsOne() throws Exception {
        WifiManager wifi = mApp.getSystemService(WifiManager.class);
        // Four scan results: Studio twice (2412 MHz at -70 dBm and 5180 MHz at -40 dBm), a
        // nameless open network at -30 dBm, and one whose name comes wrapped in quotes.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Studio", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -70, 2412),
                ShadowScanResult.newInstance("Studio", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 5180),
                ShadowScanResult.newInstance("", "02:00:00:00:00:03", "[ESS]", -30, 2412),
                ShadowScanResult.newInstance("\"Cafe\"", "02:00:00:00:00:04", "[ESS]", -60, 2437)));
        SettingActivity hub = start(SettingActivity.class, null);
        click(hub, R.id.settingCameraIp);
        IPAddrSettingActivity ip = (IPAddrSettingActivity) next(hub);
        click(ip, R.id.wifi_ip_network_container);
        WifiActivity picker = (WifiActivity) next(ip);
        ListView list = picker.findViewById(R.id.wifiLv);
        // one row a named network, the strongest first
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Studio", list.getAdapter().getItem(0).toString());
        assertEquals("Cafe", list.getAdapter().getItem(1).toString());

        // Row 0 is Studio; no row view is needed for the item click to open the password dialog.
        list.performItemClick(null, 0, 0);
        ((EditText) SettingsTest.find(dialogView(), EditText.class)).setText("short");
        ControlPanelActivityTest.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(picker.getString(R.string.wifi_password_invalid), ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // Callbacks already registered, so the check below counts only the one this join adds.
        int requests = shadowOf(cm).getNetworkCallbacks().size();

        list.performItemClick(null, 0, 0);
        ((EditText) SettingsTest.find(dialogView(), EditText.class)).setText("studio-pass");
        ControlPanelActivityTest.press(AlertDialog.BUTTON_POSITIVE);
        // the platform asks the person and joins: the app's network request is met
        assertEquals(requests + 1, shadowOf(cm).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback request : shadowOf(cm).getNetworkCallbacks()) {
            // Every registered callback gets onAvailable, including the one the picker added.
            request.onAvailable(ShadowNetwork.newInstance(7));
        }
        idleUntil(picker::isFinishing, 2000);
        // The toast names the joined network, and the picker closes.
        assertEquals(picker.getString(R.string.wifi_connected_to, "Studio"), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }
}
