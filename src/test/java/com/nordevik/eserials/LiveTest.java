/*
 * Drives the live-streaming screens under Robolectric from end to end. Each test builds an
 * activity, taps its buttons and dialog choices, and then checks what reached the local camera
 * server (settings, RTMP URL, request log) and the Weibo server (live records, tokens), along with
 * the stored preferences. The Weibo server is shared by the whole class: it starts once in
 * startWeibo and stops in stopWeibo. Each test gets its own camera server, and setUp resets the
 * preferences, the token store and the SsoHandler decline flag. Helpers wait by pumping the main
 * looper through idleUntil, so asynchronous camera and network answers reach the UI before any
 * assertion reads it.
 */
package com.nordevik.eserials;

import static com.nordevik.eserials.EagleSharedReference.REF_KEY_WEIBO_LIVE_ID;
import static com.nordevik.eserials.EagleSharedReference.REF_KEY_WEIBO_LIVE_ID_DEVELOPER;
import static com.nordevik.eserials.R.id.*;
import static com.nordevik.eserials.controller.CameraControllerTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.live.authorize.AccessTokenKeeper;
import com.nordevik.utils.FileUtils;
import com.nordevik.zstream.streamer.VideoView;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.File;
import java.net.BindException;
import java.util.Map;

import standin.CameraStandIn;
import standin.WeiboStandIn;

/** The live screens, started and clicked as a person does, against the camera and Weibo stand-ins. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS, which the Weibo stand-in serves
public class LiveTest {
    /**
     * Static, so live records pile up across tests; tests therefore look a live up by its stored
     * id or by lastLiveId rather than counting records.
     */
    private static WeiboStandIn sWeibo;
    /**
     * Started fresh in setUp and stopped in tearDown, so settings changed by one test never reach
     * the next.
     */
    private CameraStandIn mCamera;
    private EagleSharedReference mReference;

    @BeforeClass
    public static void startWeibo() throws Exception {
        sWeibo = new WeiboStandIn("127.0.0.12", 443, "Tester");
    }

    @AfterClass
    public static void stopWeibo() {
        sWeibo.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Loops until a camera server is bound, retrying every second on BindException. With i
        // running 0 to 29 it sleeps, and the 31st failure (i == 30) rethrows, so it waits about 30
        // seconds at most.
        for (int i = 0; mCamera == null; i++) {
            try {
                mCamera = CameraStandIn.start();
            } catch (BindException e) { // another developer's run
                if (i == 30) throw e;
                Thread.sleep(1000);
            }
        }
        mReference = EagleSharedReference.getSharedReference(RuntimeEnvironment.getApplication());
        // Points the camera at loopback, empties both live ids and turns developer mode off, so no
        // live from an earlier test looks active. commit() writes synchronously, so the values are
        // in place before any activity reads them.
        mReference.getPrefs().edit().putString("refer.key.camera.ip", "127.0.0.1").putString(REF_KEY_WEIBO_LIVE_ID, "")
                .putString(REF_KEY_WEIBO_LIVE_ID_DEVELOPER, "")
                .putBoolean(EagleSharedReference.REF_KEY_WEIBO_LIVE_DEVELOPER_MODE, false).commit();
        // Clears the stored Weibo token so every test starts signed out.
        AccessTokenKeeper.getInstance(RuntimeEnvironment.getApplication()).clear();
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        // The decline flag is static and weiboAccountSignInShowAndRevoke sets it to true, so it
        // must be reset here or later sign-ins would be refused.
        SsoHandler.setDecline(false);
    }

    @After
    public void tearDown() {
        // Closes the camera session before stopping its server. The always-false condition makes
        // idleUntil run the full 200 ms, letting queued callbacks settle first.
        CameraController.getSharedCameraController().closeSession(null);
        idleUntil(() -> false, 200);
        mCamera.stop();
    }

    private String pref(String key) {
        return mReference.getAppSharePreferenceString(key);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the last dialog shown to read text. */
    private static void awaitDialog(Activity a, int text) {
        // Polls for up to 15 s; the assertEquals afterwards turns a timeout into a failure that
        // shows the expected and actual text.
        idleUntil(() -> a.getString(text).equals(dialogMessage()), 15000);
        assertEquals(a.getString(text), dialogMessage());
    }

    /**
     * Returns null when there is no dialog, when it is hidden, or when it has no TextView under
     * msgTv, so awaitDialog keeps polling instead of throwing.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null || !d.isShowing() ? null : d.findViewById(msgTv);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Expects a latest dialog that holds the id, or it throws a NullPointerException. The 50 ms
     * pause lets work posted by the click handler run.
     */
    private static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idleUntil(() -> false, 50);
    }

    /** Taps a button, then the confirming one of the dialog it opens. */
    private static void confirm(Activity a, int button) {
        a.findViewById(button).performClick();
        clickDialog(confirmBtn);
    }

    /** Taps a settings row, then the choice shown with the given caption. */
    private static void choose(Activity a, int row, String caption) {
        a.findViewById(row).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ListView list = options.findViewById(setingDialogList);
        // Builds each row through the adapter and clicks the built view itself, not through
        // ListView's item listener, so the choice depends on the row view having its own click
        // handler.
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (caption.equals(((TextView) item.findViewById(setingTvItemName)).getText().toString())) {
                item.performClick();
                // Waits up to 3 s for the dialog to close; if it stays open, the method still
                // returns without failing.
                idleUntil(() -> !options.isShowing(), 3000); // closed once the camera took the value
                return;
            }
        }
        // Reached only when no row caption matched, for example when the caption is misspelled.
        throw new AssertionError("no choice " + caption);
    }

    /** The Weibo live screen once its checks have set the camera up. */
    private Activity weiboScreen(String title) {
        // The camera has to be in sta mode; otherwise the screen shows the Wi-Fi tip and finishes,
        // as weiboLiveRefusesCameraInApMode shows.
        mCamera.changeSetting("WIFI_MODE", "sta");
        Activity a = Robolectric.buildActivity(LiveWbActivity.class).setup().get();
        // Ready means the screen's checks have written the Aac audio and the WVGAP30 sub-stream
        // into the camera.
        idleUntil(() -> "Aac".equals(mCamera.getSetting("sec_audio"))
                && "WVGAP30".equals(mCamera.getSetting("sec_resolution")), 10000);
        idleUntil(() -> false, 300); // the camera's last answer reaches the screen
        ((TextView) a.findViewById(liveTitle)).setText(title);
        return a;
    }

    @Test
    public void weiboLiveStartsAndStops() {
        Activity a = weiboScreen("Morning run");
        // The main stream format the screen leaves on the camera after its setup.
        assertEquals("1080P25", mCamera.getSetting("movfmt"));
        confirm(a, startLiveBtn);
        awaitDialog(a, R.string.live_weibo_start_success);
        String id = pref(REF_KEY_WEIBO_LIVE_ID);
        Map<String, String> live = sWeibo.getLive(id);
        assertEquals("Morning run", live.get("title"));
        // The width the Weibo server recorded for the live created by the start.
        assertEquals("848", live.get("width"));
        // The camera received the Weibo push URL: a numeric live id followed by a token of word
        // characters.
        assertTrue(mCamera.getRtmpUrl().matches("rtmp://api.weibo.com/live/\\d+\\?token=\\w+"));
        assertEquals("VBR", mCamera.getSetting("sec_rate_control"));
        assertFalse(a.findViewById(startLiveBtn).isEnabled());

        // Dismisses the success dialog with its cancel button so the stop button can be tapped.
        clickDialog(cancelBtn);
        confirm(a, stopLiveBtn);
        idleUntil(() -> a.findViewById(startLiveBtn).isEnabled(), 10000);
        // The live's record changes to status "3" once stopped, and both the camera URL and the
        // stored id are cleared.
        assertEquals("3", sWeibo.getLive(id).get("status"));
        assertNull(mCamera.getRtmpUrl());
        assertEquals("", pref(REF_KEY_WEIBO_LIVE_ID));
    }

    @Test
    public void weiboLiveRefusesCameraInApMode() {
        // WIFI_MODE is left as the camera server starts it, without switching it to sta.
        Activity a = Robolectric.buildActivity(LiveWbActivity.class).setup().get();
        awaitDialog(a, R.string.live_weibo_setting_start_wifi_sta_tip);
        clickDialog(confirmBtn);
        // Confirming the Wi-Fi tip closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void weiboLiveEndsWhenTheCameraCannotStream() {
        Activity a = weiboScreen("Lost");
        // Changed after the screen is ready, so the start is created at Weibo but then fails at
        // the camera.
        mCamera.changeSetting("WIFI_MODE", "ap");
        confirm(a, startLiveBtn);
        awaitDialog(a, R.string.home_alert_msg_request_failed);
        // The live already created at Weibo is ended (status "3") even though the stream never
        // started.
        idleUntil(() -> "3".equals(sWeibo.getLive(sWeibo.lastLiveId()).get("status")), 10000);
        assertEquals("3", sWeibo.getLive(sWeibo.lastLiveId()).get("status"));
        assertEquals("", pref(REF_KEY_WEIBO_LIVE_ID));
        assertNull(mCamera.getRtmpUrl());
    }

    @Test
    public void weiboLiveRefusedOnAnotherVideoSystem() {
        // neither NTSC nor PAL: the screen sets up no sub-stream, so a start stops with an error
        mCamera.setChoices("video_system", "PAL,NTSC,Cine");
        mCamera.changeSetting("video_system", "Cine");
        mCamera.changeSetting("WIFI_MODE", "sta");
        Activity a = Robolectric.buildActivity(LiveWbActivity.class).setup().get();
        // No sub-stream settings are written here, so the test waits only for the video_system
        // query to appear in the camera's request log.
        idleUntil(() -> mCamera.requests().stream().anyMatch(r -> r.startsWith("/ctrl/get?k=video_system")), 10000);
        ((TextView) a.findViewById(liveTitle)).setText("Evening");
        confirm(a, startLiveBtn);
        awaitDialog(a, R.string.live_weibo_setting_init_error);
        assertNull(mCamera.getRtmpUrl());
    }

    @Test
    public void weiboRefusalIsShownInWords() {
        Activity a = weiboScreen(""); // the service wants a title
        confirm(a, startLiveBtn);
        // An empty title makes the Weibo server refuse the create, and the refusal is shown as the
        // create-error text.
        awaitDialog(a, R.string.live_msg_create_error);
        assertNull(mCamera.getRtmpUrl());
        // The start button is enabled again after the refusal, so the user can retry.
        assertTrue(a.findViewById(startLiveBtn).isEnabled());
    }

    @Test
    public void weiboAccountSignInShowAndRevoke() {
        Activity a = Robolectric.buildActivity(LiveWbSettingActivity.class).setup().get();
        // A declined sign-in shows the "Cancel Authorized!" toast and leaves the not-authorized
        // label.
        SsoHandler.setDecline(true);
        confirm(a, weiboAuthContainer);
        idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Cancel Authorized!", ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.live_weibo_setting_auth_no), text(a, weiboAuthTv));
        SsoHandler.setDecline(false);
        confirm(a, weiboAuthContainer);
        // The avatar is saved under the Weibo storage path, named after the user with a .JPG
        // extension.
        File avatar = new File(FileUtils.getWbStoragePath(), "Tester.JPG");
        idleUntil(() -> avatar.exists() && "Tester".equals(text(a, weiboUserNameTv)), 10000);
        assertEquals(a.getString(R.string.live_weibo_setting_auth_finished), text(a, weiboAuthTv));
        String token = AccessTokenKeeper.getInstance(a).readAccessToken().getToken();
        // The token kept on the phone is the one the Weibo server issued.
        assertTrue(sWeibo.isTokenValid(token));

        // One tap on the replay row stores "0".
        a.findViewById(setReplayContainer).performClick();
        assertEquals("0", pref(EagleSharedReference.REF_KEY_WEIBO_LIVE_REPLAY));
        a.findViewById(setPublishContainer).performClick();
        // Picking only-me and confirming stores "1" and updates the row's label.
        ShadowDialog.getLatestDialog().findViewById(onlyMeRadioBtn).performClick();
        clickDialog(confirmBtn);
        assertEquals("1", pref(EagleSharedReference.REF_KEY_WEIBO_LIVE_PUBLISHED));
        assertEquals(a.getString(R.string.live_weibo_setting_published_status_only_me), text(a, setPublishedTv));

        // Tapping the signed-in account row and confirming signs out; the avatar file is deleted
        // and the token is revoked at the server as well as locally.
        confirm(a, weiboAuthContainer);
        idleUntil(() -> !avatar.exists() && text(a, weiboUserNameTv).equals(a.getString(R.string.live_sign_out)), 10000);
        assertFalse(sWeibo.isTokenValid(token));
        assertFalse(AccessTokenKeeper.getInstance(a).readAccessToken().isSessionValid());
    }

    @Test
    public void weiboQualityPicksResolutionAndBitrate() {
        Activity a = Robolectric.buildActivity(LiveWbSettingActivity.class).setup().get();
        // a 1080P30 sub-stream at a bitrate of no quality is brought to the smooth one
        idleUntil(() -> text(a, setResolutionTv).length() > 0, 10000);
        assertEquals(a.getString(R.string.live_weibo_setting_resolution_smooth), text(a, setResolutionTv));
        assertEquals("WVGAP30", mCamera.getSetting("sec_resolution"));
        assertEquals("500000", mCamera.getSetting("sec_bitrate"));

        // Ultra HD switches the sub-stream to 720P30 at 1000000, up from 500000 for the smooth
        // choice.
        choose(a, setResolutionContainer, a.getString(R.string.live_weibo_setting_resolution_uitra_hd));
        assertEquals("720P30", mCamera.getSetting("sec_resolution"));
        assertEquals("1000000", mCamera.getSetting("sec_bitrate"));
        assertEquals(a.getString(R.string.live_weibo_setting_resolution_uitra_hd), text(a, setResolutionTv));
    }

    @Test
    public void weiboDeveloperSettingsWriteTheSubStream() {
        // Developer mode has to be stored before the screen is built, since the screen reads it at
        // start; in this mode it also shows the GOP rows waited on below.
        mReference.getPrefs().edit().putBoolean(EagleSharedReference.REF_KEY_WEIBO_LIVE_DEVELOPER_MODE, true).commit();
        Activity a = Robolectric.buildActivity(LiveWbSettingActivity.class).setup().get();
        // A non-empty GOP N label means the camera's settings have been read into the screen.
        idleUntil(() -> text(a, setGopNTv).length() > 0, 10000);
        choose(a, setRotationContainer, "90°");
        choose(a, setRateControlContainer, "VBR");
        // Choosing 30 fps also sets the camera's video_system to NTSC and movfmt to 1080P30, as
        // asserted below.
        choose(a, setFpsContainer, "30");
        // The caption "2.5M" is written to the camera as 2500000.
        choose(a, setBitrateContainer, "2.5M");
        choose(a, setGopNContainer, "120"); // the range's maximum
        choose(a, setGopMContainer, "3");
        assertEquals("90", mCamera.getSetting("sec_rotate"));
        assertEquals("VBR", mCamera.getSetting("sec_rate_control"));
        assertEquals("NTSC", mCamera.getSetting("video_system"));
        assertEquals("1080P30", mCamera.getSetting("movfmt"));
        assertEquals("2500000", mCamera.getSetting("sec_bitrate"));
        assertEquals("120", mCamera.getSetting("sec_gop_n"));
        assertEquals("3", mCamera.getSetting("sec_gop_m"));
    }

    @Test
    public void developerWeiboLiveShowsItsUrl() {
        Activity a = Robolectric.buildActivity(LiveWbRtmpActivity.class).setup().get();
        ((TextView) a.findViewById(liveTitle)).setText("Test stream");
        // The 720 choice reaches Weibo as a live height of 720.
        a.findViewById(rsl720RadioBtn).performClick();
        confirm(a, startLiveBtn);
        awaitDialog(a, R.string.live_weibo_start_success);
        // This screen keeps its live id under the developer key, not the regular one.
        Map<String, String> live = sWeibo.getLive(pref(REF_KEY_WEIBO_LIVE_ID_DEVELOPER));
        assertEquals("720", live.get("height"));
        // This screen shows the push URL in its summary text.
        assertTrue(text(a, liveSummary).startsWith("rtmp://api.weibo.com/live/"));

        clickDialog(confirmBtn);
        confirm(a, stopLiveBtn);
        // Stopping clears the developer live id, and the server marks the live with status "3".
        idleUntil(() -> pref(REF_KEY_WEIBO_LIVE_ID_DEVELOPER).isEmpty(), 10000);
        assertEquals("3", sWeibo.getLive(sWeibo.lastLiveId()).get("status"));
    }

    @Test
    public void yizhiboLiveUsesTheDefaultOrTheTypedUrl() {
        mCamera.changeSetting("WIFI_MODE", "sta");
        Activity a = Robolectric.buildActivity(LiveYzbActivity.class).setup().get();
        // Waiting for movfmt 1080P25 shows that the screen has finished setting the camera up.
        idleUntil(() -> "1080P25".equals(mCamera.getSetting("movfmt")), 10000);
        TextView url = a.findViewById(rmtpUrlEt);
        // An empty URL field makes the start use LiveYzbActivity.YIZHIBO_RTMP_URL.
        url.setText("");
        confirm(a, startLiveBtn);
        awaitDialog(a, R.string.live_yizhibo_start_success);
        assertEquals(LiveYzbActivity.YIZHIBO_RTMP_URL, mCamera.getRtmpUrl());
        // A start also sets the sub-stream rotation to 90.
        assertEquals("90", mCamera.getSetting("sec_rotate"));

        clickDialog(confirmBtn);
        confirm(a, stopLiveBtn);
        idleUntil(() -> mCamera.getRtmpUrl() == null, 5000);
        // A typed URL with a query string reaches the camera unchanged, including its '&' and '='.
        url.setText("rtmp://live.example/app/key?auth=1&t=2");
        confirm(a, startLiveBtn);
        idleUntil(() -> mCamera.getRtmpUrl() != null, 10000);
        assertEquals("rtmp://live.example/app/key?auth=1&t=2", mCamera.getRtmpUrl());
    }

    @Test
    public void yizhiboSettingsKeepGopMBelowN() {
        Activity a = Robolectric.buildActivity(LiveYzbSettingActivity.class).setup().get();
        idleUntil(() -> text(a, setGopNTv).length() > 0, 10000);
        // Choosing 24 fps sets NTSC and movfmt 1080P24 on the camera.
        choose(a, setFpsContainer, "24");
        assertEquals("NTSC", mCamera.getSetting("video_system"));
        assertEquals("1080P24", mCamera.getSetting("movfmt"));
        // The caption "6.0M" is written as 6000000.
        choose(a, setBitrateContainer, "6.0M");
        assertEquals("6000000", mCamera.getSetting("sec_bitrate"));
        // With N at 2, choosing M = 2 is refused: the camera's M is left at "1" and the
        // invalid-M-or-N toast is shown.
        choose(a, setGopNContainer, "2");
        choose(a, setGopMContainer, "2");
        assertEquals("1", mCamera.getSetting("sec_gop_m"));
        assertEquals(a.getString(R.string.live_weibo_setting_invalid_m_or_n), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rtmpSettingsFollowTheViewersState() {
        ActivityController<LiveRtmpSettingActivity> c = Robolectric.buildActivity(LiveRtmpSettingActivity.class).setup();
        // Without a viewer set through setSspVideoViewer, the start button stays disabled.
        assertFalse(c.get().findViewById(live_rtmp_start).isEnabled()); // no viewer handed to it
        LiveRtmpSettingActivity.setSspVideoViewer(new VideoView(c.get()));
        try {
            // Pausing and resuming makes the screen read the viewer's state again.
            c.pause().resume();
            assertTrue(c.get().findViewById(live_rtmp_start).isEnabled());
            assertFalse(c.get().findViewById(live_rtmp_stop).isEnabled());
        } finally {
            // The viewer is static, so it is cleared even when an assertion fails, keeping it from
            // reaching other tests.
            LiveRtmpSettingActivity.setSspVideoViewer(null);
        }
    }
}
