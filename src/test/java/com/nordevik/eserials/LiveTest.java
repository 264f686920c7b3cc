package com.nordevik.eserials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.live.authorize.AccessTokenKeeper;
import com.nordevik.utils.FileUtils;

import java.io.File;
import java.net.BindException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;
import standin.WeiboStandIn;

/** The live screens, started and clicked as a person does, against the camera and Weibo stand-ins. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS, which the Weibo stand-in serves
public class LiveTest {
    private static WeiboStandIn sWeibo;
    private CameraStandIn mCamera;
    private EagleSharedReference mReference;

    @BeforeClass
    public static void startWeibo() throws Exception {
        sWeibo = new WeiboStandIn("127.0.0.12", 443, "1001", "Tester");
        sWeibo.trustStore();
    }

    @AfterClass
    public static void stopWeibo() {
        sWeibo.stop();
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; mCamera == null; i++) {
            try {
                mCamera = CameraStandIn.start();
            } catch (BindException e) {
                if (i == 30) throw e;
                Thread.sleep(1000);
            }
        }
        Context app = RuntimeEnvironment.getApplication();
        mReference = EagleSharedReference.getSharedReference(app);
        mReference.setAppSharePreferenceString("refer.key.camera.ip", "127.0.0.1");
        mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID, "");
        mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID_DEVELOPER, "");
        AccessTokenKeeper.getInstance(app).clear();
        CameraController.getSharedCameraController().setIp("127.0.0.1");
        mReference.getPrefs().edit().putBoolean(EagleSharedReference.REF_KEY_WEIBO_LIVE_DEVELOPER_MODE, false).commit();
    }

    @After
    public void tearDown() {
        CameraController.getSharedCameraController().closeSession(null);
        idleUntil(() -> false, 200);
        mCamera.stop();
    }

    private static void idleUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the last dialog shown, once it reads text. */
    private static void awaitDialog(String text) {
        idleUntil(() -> text.equals(dialogText(R.id.msgTv)), 15000);
        assertEquals(text, dialogText(R.id.msgTv));
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null || !d.isShowing() ? null : d.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idleUntil(() -> false, 50);
    }

    @Test
    public void developerWeiboLiveShowsItsUrl() {
        Activity a = Robolectric.buildActivity(LiveWbRtmpActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.liveTitle)).setText("Test stream");
        a.findViewById(R.id.rsl720RadioBtn).performClick();
        a.findViewById(R.id.startLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        awaitDialog(a.getString(R.string.live_weibo_start_success));
        String id = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID_DEVELOPER);
        Map<String, String> live = sWeibo.getLive(id);
        assertEquals("1280", live.get("width"));
        assertEquals("720", live.get("height"));
        assertTrue(((EditText) a.findViewById(R.id.liveSummary)).getText().toString().startsWith("rtmp://"));

        clickDialog(R.id.confirmBtn);
        a.findViewById(R.id.stopLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        idleUntil(() -> mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID_DEVELOPER).isEmpty(), 10000);
        assertEquals("3", sWeibo.getLive(id).get("status"));
    }

    @Test
    public void weiboLiveStartsAndStops() {
        mCamera.changeSetting("WIFI_MODE", "sta");
        Activity a = Robolectric.buildActivity(LiveWbActivity.class).setup().get();
        idleUntil(() -> "Aac".equals(mCamera.getSetting("sec_audio")), 10000);
        assertEquals("1080P25", mCamera.getSetting("movfmt"));
        assertEquals("WVGAP30", mCamera.getSetting("sec_resolution"));

        ((EditText) a.findViewById(R.id.liveTitle)).setText("Morning run");
        a.findViewById(R.id.startLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        awaitDialog(a.getString(R.string.live_weibo_start_success));
        String id = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID);
        Map<String, String> live = sWeibo.getLive(id);
        assertEquals("Morning run", live.get("title"));
        assertEquals("848", live.get("width"));
        assertTrue(mCamera.getRtmpUrl().matches("rtmp://api.weibo.com/live/\\d+\\?token=\\w+"));
        assertEquals("VBR", mCamera.getSetting("sec_rate_control"));
        assertFalse(a.findViewById(R.id.startLiveBtn).isEnabled());

        clickDialog(R.id.cancelBtn);
        a.findViewById(R.id.stopLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        idleUntil(() -> a.findViewById(R.id.startLiveBtn).isEnabled(), 10000);
        assertEquals("3", sWeibo.getLive(id).get("status"));
        assertNull(mCamera.getRtmpUrl());
        assertEquals("", mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID));
    }

    @Test
    public void weiboLiveRefusesCameraInApMode() {
        Activity a = Robolectric.buildActivity(LiveWbActivity.class).setup().get();
        awaitDialog(a.getString(R.string.live_weibo_setting_start_wifi_sta_tip));
        clickDialog(R.id.confirmBtn);
        assertTrue(a.isFinishing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a settings row, then the choice shown with the given caption. */
    private static void choose(Activity a, int rowId, String caption) {
        a.findViewById(rowId).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.setingDialogList);
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (caption.equals(((TextView) item.findViewById(R.id.setingTvItemName)).getText().toString())) {
                item.performClick();
                idleUntil(() -> false, 300);
                return;
            }
        }
        throw new AssertionError("no choice " + caption);
    }

    @Test
    public void weiboAccountSignInShowAndRevoke() {
        Activity a = Robolectric.buildActivity(LiveWbSettingActivity.class).setup().get();
        assertEquals(a.getString(R.string.live_weibo_setting_auth_no), text(a, R.id.weiboAuthTv));
        a.findViewById(R.id.weiboAuthContainer).performClick();
        clickDialog(R.id.confirmBtn);
        File avatar = new File(FileUtils.getWbStoragePath(), "Tester.JPG");
        idleUntil(() -> avatar.exists() && "Tester".equals(text(a, R.id.weiboUserNameTv)), 10000);
        assertEquals(a.getString(R.string.live_weibo_setting_auth_finished), text(a, R.id.weiboAuthTv));
        String token = AccessTokenKeeper.getInstance(a).readAccessToken().getToken();
        assertTrue(sWeibo.isTokenValid(token));

        a.findViewById(R.id.setReplayContainer).performClick();
        assertEquals("0", mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_REPLAY));
        a.findViewById(R.id.setPublishContainer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.onlyMeRadioBtn).performClick();
        clickDialog(R.id.confirmBtn);
        assertEquals("1", mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_PUBLISHED));
        assertEquals(a.getString(R.string.live_weibo_setting_published_status_only_me), text(a, R.id.setPublishedTv));

        a.findViewById(R.id.weiboAuthContainer).performClick();
        clickDialog(R.id.confirmBtn);
        idleUntil(() -> !avatar.exists() && text(a, R.id.weiboUserNameTv).equals(a.getString(R.string.live_sign_out)), 10000);
        assertFalse(sWeibo.isTokenValid(token));
        assertFalse(AccessTokenKeeper.getInstance(a).readAccessToken().isSessionValid());
    }

    @Test
    public void weiboQualityPicksResolutionAndBitrate() {
        Activity a = Robolectric.buildActivity(LiveWbSettingActivity.class).setup().get();
        // a 1080P30 sub-stream at a bitrate of no quality is brought to the smooth one
        idleUntil(() -> text(a, R.id.setResolutionTv).length() > 0, 10000);
        assertEquals(a.getString(R.string.live_weibo_setting_resolution_smooth), text(a, R.id.setResolutionTv));
        assertEquals("WVGAP30", mCamera.getSetting("sec_resolution"));
        assertEquals("500000", mCamera.getSetting("sec_bitrate"));

        choose(a, R.id.setResolutionContainer, a.getString(R.string.live_weibo_setting_resolution_uitra_hd));
        assertEquals("720P30", mCamera.getSetting("sec_resolution"));
        assertEquals("1000000", mCamera.getSetting("sec_bitrate"));
        assertEquals(a.getString(R.string.live_weibo_setting_resolution_uitra_hd), text(a, R.id.setResolutionTv));
    }

    @Test
    public void weiboDeveloperSettingsWriteTheSubStream() {
        mReference.getPrefs().edit().putBoolean(EagleSharedReference.REF_KEY_WEIBO_LIVE_DEVELOPER_MODE, true).commit();
        Activity a = Robolectric.buildActivity(LiveWbSettingActivity.class).setup().get();
        idleUntil(() -> text(a, R.id.setGopNTv).length() > 0, 10000);
        choose(a, R.id.setRotationContainer, "90°");
        choose(a, R.id.setRateControlContainer, "VBR");
        choose(a, R.id.setFpsContainer, "30");
        choose(a, R.id.setBitrateContainer, "2.5M");
        choose(a, R.id.setGopNContainer, "120");
        choose(a, R.id.setGopMContainer, "3");
        assertEquals("90", mCamera.getSetting("sec_rotate"));
        assertEquals("VBR", mCamera.getSetting("sec_rate_control"));
        assertEquals("NTSC", mCamera.getSetting("video_system"));
        assertEquals("1080P30", mCamera.getSetting("movfmt"));
        assertEquals("2500000", mCamera.getSetting("sec_bitrate"));
        assertEquals("120", mCamera.getSetting("sec_gop_n"));
        assertEquals("3", mCamera.getSetting("sec_gop_m"));
    }

    @Test
    public void weiboLiveEndsWhenTheCameraCannotStream() {
        mCamera.changeSetting("WIFI_MODE", "sta");
        Activity a = Robolectric.buildActivity(LiveWbActivity.class).setup().get();
        idleUntil(() -> "Aac".equals(mCamera.getSetting("sec_audio")), 10000);
        mCamera.changeSetting("WIFI_MODE", "ap");
        ((EditText) a.findViewById(R.id.liveTitle)).setText("Lost");
        a.findViewById(R.id.startLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        awaitDialog(a.getString(R.string.home_alert_msg_request_failed));
        idleUntil(() -> "3".equals(sWeibo.getLive(sWeibo.lastLiveId()).get("status")), 10000);
        assertEquals("3", sWeibo.getLive(sWeibo.lastLiveId()).get("status"));
        assertEquals("", mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_WEIBO_LIVE_ID));
        assertNull(mCamera.getRtmpUrl());
    }

    @Test
    public void weiboRefusalIsShownInWords() {
        mCamera.changeSetting("WIFI_MODE", "sta");
        Activity a = Robolectric.buildActivity(LiveWbActivity.class).setup().get();
        idleUntil(() -> "Aac".equals(mCamera.getSetting("sec_audio")), 10000);
        a.findViewById(R.id.startLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        awaitDialog(a.getString(R.string.live_msg_create_error));
        assertNull(mCamera.getRtmpUrl());
        assertTrue(a.findViewById(R.id.startLiveBtn).isEnabled());
    }

    @Test
    public void yizhiboLiveUsesTheDefaultOrTheTypedUrl() {
        mCamera.changeSetting("WIFI_MODE", "sta");
        Activity a = Robolectric.buildActivity(LiveYzbActivity.class).setup().get();
        idleUntil(() -> "1080P25".equals(mCamera.getSetting("movfmt")), 10000);
        EditText url = a.findViewById(R.id.rmtpUrlEt);
        url.setText("");
        a.findViewById(R.id.startLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        awaitDialog(a.getString(R.string.live_yizhibo_start_success));
        assertEquals(LiveYzbActivity.YIZHIBO_RTMP_URL, mCamera.getRtmpUrl());
        assertEquals("90", mCamera.getSetting("sec_rotate"));
        assertEquals("Aac", mCamera.getSetting("sec_audio"));

        clickDialog(R.id.confirmBtn);
        a.findViewById(R.id.stopLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        idleUntil(() -> mCamera.getRtmpUrl() == null, 5000);
        assertNull(mCamera.getRtmpUrl());
        url.setText("rtmp://live.example/app/key?auth=1&t=2");
        a.findViewById(R.id.startLiveBtn).performClick();
        clickDialog(R.id.confirmBtn);
        idleUntil(() -> mCamera.getRtmpUrl() != null, 10000);
        assertEquals("rtmp://live.example/app/key?auth=1&t=2", mCamera.getRtmpUrl());
    }

    @Test
    public void yizhiboSettingsKeepGopMBelowN() {
        Activity a = Robolectric.buildActivity(LiveYzbSettingActivity.class).setup().get();
        idleUntil(() -> text(a, R.id.setGopNTv).length() > 0, 10000);
        choose(a, R.id.setFpsContainer, "24");
        assertEquals("NTSC", mCamera.getSetting("video_system"));
        assertEquals("1080P24", mCamera.getSetting("movfmt"));
        assertEquals("24", text(a, R.id.setFpsTv));
        choose(a, R.id.setBitrateContainer, "6.0M");
        assertEquals("6000000", mCamera.getSetting("sec_bitrate"));
        choose(a, R.id.setGopNContainer, "2");
        choose(a, R.id.setGopMContainer, "2");
        assertEquals("2", mCamera.getSetting("sec_gop_n"));
        assertEquals("1", mCamera.getSetting("sec_gop_m"));
        assertEquals(a.getString(R.string.live_weibo_setting_invalid_m_or_n), ShadowToast.getTextOfLatestToast());
    }
}
