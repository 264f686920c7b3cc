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

import com.nordevik.eserials.controller.CameraController;
import com.nordevik.live.authorize.AccessTokenKeeper;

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
        sWeibo.setApproveSignIn(true);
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
}
