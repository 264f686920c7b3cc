/*
 * Opens the first still-image USB device the app already has permission for and lists its photos
 * in onCreate. A background task imports them, each under its base name, and onDestroy closes the
 * device.
 */
package com.solsara.pip.usb.mtp;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.eserials.R;
import com.nordevik.utils.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports the photos of the still camera on the USB bus over MTP: it lists the JPEGs on the
 * camera's storages, and Import copies them to DCIM/Zcamera.
 */
public class IngestActivity extends Activity {

    private static final String TAG = "IngestActivity";

    private MtpDevice mDevice;
    /**
     * Filled once in onCreate and only read afterwards, including by the import task's background
     * thread.
     */
    private final List<MtpObjectInfo> mPhotos = new ArrayList<>();
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingest);
        mStatus = findViewById(R.id.ingest_status);
        findViewById(R.id.ingest_import).setOnClickListener(v -> importPhotos());
        // With no usable camera, the list stays empty and Import does nothing, because
        // importPhotos checks mDevice.
        mDevice = open();
        if (mDevice == null) {
            mStatus.setText(R.string.ingest_no_camera);
            return;
        }
        List<String> names = new ArrayList<>();
        int[] storages = mDevice.getStorageIds();
        // Null storage or handle arrays are treated as empty; the format argument asks only for
        // EXIF JPEG objects.
        for (int storage : storages == null ? new int[0] : storages) {
            int[] handles = mDevice.getObjectHandles(storage, MtpConstants.FORMAT_EXIF_JPEG, 0);
            for (int handle : handles == null ? new int[0] : handles) {
                MtpObjectInfo info = mDevice.getObjectInfo(handle);
                // Objects whose info can't be read are skipped in both lists, so mPhotos and names
                // stay index-aligned.
                if (info != null) {
                    mPhotos.add(info);
                    names.add(info.getName());
                }
            }
        }
        mStatus.setText(getString(R.string.ingest_photos, mPhotos.size()));
        ((ListView) findViewById(R.id.ingest_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private MtpDevice open() {
        UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                // A device qualifies when any of its interfaces is still-image class and
                // permission was already granted; no permission is requested here.
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE
                        && usb.hasPermission(device)) {
                    UsbDeviceConnection connection = usb.openDevice(device);
                    MtpDevice mtp = new MtpDevice(device);
                    // If openDevice returns null or the MTP open fails, the search goes on to the
                    // next interface and device.
                    if (connection != null && mtp.open(connection)) {
                        return mtp;
                    }
                }
            }
        }
        return null;
    }

    private void importPhotos() {
        if (mDevice == null || mPhotos.isEmpty()) {
            return;
        }
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Zcamera");
        // mkdirs does nothing when the folder exists; if it can't be created, each importFile
        // fails and is logged.
        dir.mkdirs();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int done = 0;
                for (MtpObjectInfo info : mPhotos) {
                    // Only the last path element of the camera's name is kept, and empty, . and ..
                    // names are refused. A name like a/../b.jpg is therefore written as dir/b.jpg.
                    String name = new File(info.getName()).getName();
                    if (!name.isEmpty() && !name.equals(".") && !name.equals("..")
                            && mDevice.importFile(info.getObjectHandle(), new File(dir, name).getPath())) {
                        done++;
                    } else {
                        Log.e(TAG, "not imported: " + info.getName());
                    }
                }
                return done;
            }

            @Override
            protected void onPostExecute(Integer done) {
                // Runs on the main thread after the task and shows how many files were imported
                // and the folder they went to.
                mStatus.setText(getString(R.string.ingest_imported, done, dir.getPath()));
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDevice != null) {
            mDevice.close();
        }
    }
}
