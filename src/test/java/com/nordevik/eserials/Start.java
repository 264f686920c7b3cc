/*
 * Brings up the app with everything it reaches outside itself supplied inside the test process,
 * then starts one screen and records what it shows. Order matters. The camera runs and the
 * controller has its address and its /info answer before the activity is built. The BLE link,
 * storage, permissions, media store and Wi-Fi scan are also set before then, since the screen may
 * use them while it starts. After three seconds of looper time, the decor view, and any showing
 * dialog over it, are drawn into one bitmap and their texts are printed.
 */
package com.nordevik.eserials;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.nordevik.ble.BleController;
import com.nordevik.eserials.controller.CameraController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import standin.BleCameraPeer;
import standin.BleLink;
import standin.CameraStandIn;
import standin.MediaStoreStandIn;

/**
 * The start, not a test: runs the app under Robolectric, the Android host. It starts the camera
 * stand-in on 127.0.0.1 and points the app's camera-address setting at it; Robolectric creates the
 * manifest's Application; this starts the launcher activity (or the one named by -Dactivity=CLASS),
 * saves the screen to target/screen.png and prints the texts it shows. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CameraStandIn camera = CameraStandIn.start();
        // commit rather than apply, so the address is written before the next line reads it back.
        app.getSharedPreferences("refer.key.eagle.share", Context.MODE_PRIVATE).edit()
                .putString("refer.key.camera.ip", "127.0.0.1").commit();
        CameraController.getSharedCameraController().setIp(app.getSharedPreferences("refer.key.eagle.share",
                Context.MODE_PRIVATE).getString("refer.key.camera.ip", null));
        // the camera's /info, as HomeActivity asks it before it opens a control screen
        boolean[] info = {false};
        CameraController.getSharedCameraController().getInfo((reason, status, result) -> info[0] = true);
        // Each of at most 300 rounds runs 10 ms of looper time and sleeps 10 ms, so the wait lasts
        // about 3 s or more. The start goes on even if no answer comes.
        for (int i = 0; i < 300 && !info[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // the BLE remote's camera, handed over as a caller of setDeviceAndPasscode would
        BleController.getSharedInstance().setDeviceAndPasscode(
                BleLink.connect(RuntimeEnvironment.getApplication(), new BleCameraPeer("1234"), "BLE camera"), "1234");
        // the phone's storage and its media store, which the local gallery scans
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // the person at the phone has granted what the app asks for, all-files access included
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.getCurrentPerms());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Queries to MediaStore.AUTHORITY now reach MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // no Wi-Fi network in range
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        String name = System.getProperty("activity");
        // An empty -Dactivity counts as not given, so the launcher activity starts.
        Intent intent = name != null && !name.isEmpty() ? new Intent().setClassName(app, name)
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // -Dextras=key=value,... as the screen's caller puts them (whole numbers as ints)
        for (String extra : System.getProperty("extras", "").split(",")) {
            // Splitting at the first = only lets a value hold = signs; for example, title=a=b
            // gives title "a=b". Items without = are skipped, which covers the empty string from
            // an unset -Dextras.
            String[] kv = extra.split("=", 2);
            if (kv.length == 2) {
                // A whole number such as pages=2 goes in as int 2; anything else goes in as a
                // String.
                if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                else intent.putExtra(kv[0], kv[1]);
            }
        }
        // Only explicit intents work, since the class is taken from the component name.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Three seconds of looper time let the screen's posted and delayed work run before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size, which the w360dp-h640dp-xhdpi qualifiers
        // determine.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        System.out.println("== " + cls.getName());
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            // A black layer at alpha 128 of 255 dims the screen. The canvas then shifts so the
            // dialog's decor view is drawn centred on it.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            System.out.println("== dialog");
            print(dv);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
        camera.stop();
    }

    private static void print(View v) {
        // A hidden view and everything under it print nothing. Empty texts are skipped; the rest
        // print one per line, depth first.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
