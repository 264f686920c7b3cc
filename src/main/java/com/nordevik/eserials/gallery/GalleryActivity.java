/*
 * Hosts the full-screen media gallery. onCreate applies the saved orientation and maps the
 * camera-mode extra to "image" or "video". It then takes the shared media lists, disk cache and
 * camera controller, adds an ImageGridFragment once under its tag, swaps the default typefaces for
 * a bundled font and asks for permissions if they are missing. Lifecycle, back, finish and
 * startActivity hooks forward to AntAgent and AppActiveUtils. onDestroy clears the detail,
 * thumbnail and media-info caches.
 */
package com.nordevik.eserials.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.HomeActivity;
import com.nordevik.eserials.MainStatus;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraMediaItem;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class GalleryActivity extends FragmentActivity implements ImageGridFragment.OnItemClickDelegate, EasyPermissions.PermissionCallbacks  {
    private static final String TAG = "GalleryActivity";
    /**
     * Request code passed to HomeActivity.requestPermission from onCreate.
     */
    public static final int PERMISSION_GALLERY = 196;
    FragmentManager mFragManager;
    ImageGridFragment mGridviewFragment;
    public static final String INTENT_KEY_CAMERA_MODE = "intent.key.camera.mode";
    public static final String INTENT_START_ORIENTATION = "intent.key.orientation";

    public static final int INTENT_VALUE_CAMERA_MODE_STILL = 100;		//start with still image
    public static final int INTENT_VALUE_CAMERA_MODE_VIDEO = 200;		//start with video

    ArrayList<CameraMediaItem> mList, mVideoList, mImageList, mRawList;
    private DetailImageDiskCache mDetailImageDiskCache;
    BitmapCache mThumbnailCache;

    private CameraController mCameraController;
    int mSlot;
    String mContent;
    String mFolder;
    String mBaseUri;
    private boolean mClearCache;

// -----------------------------------------------------

    final CharSequence[] resolutions = { "low", "high" };

// -----------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
        AntAgent.onPause(this);
        // Records that the activity is in the background; onResume clears it again.
        mActivityPause = true;
        AppActiveUtils.onActivityPause(TAG);
    }

    private boolean mActivityPause;

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
        mActivityPause = false;
        AppActiveUtils.onActivityResume(TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        // The orientation comes from the app's stored preference, not from the intent extra.
        setRequestedOrientation(EagleSharedReference.getSharedReference(this).getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION));

        // getActionBar returns the platform action bar, which can be null under themes without
        // one.
        getActionBar().setDisplayShowHomeEnabled(false);
        //hide the status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        mSlot = 0;
        mFolder = "";
        // Always true as set here, so onDestroy clears the detail disk cache.
        mClearCache = true;

        // A missing or unrecognised mode leaves mContent null.
        int mode = intent.getIntExtra(INTENT_KEY_CAMERA_MODE, 0);

        if( mode == INTENT_VALUE_CAMERA_MODE_STILL )
            mContent = "image";
        else if( mode == INTENT_VALUE_CAMERA_MODE_VIDEO )
            mContent = "video";

        mCameraController = CameraController.getSharedCameraController();


        // media lists by type: all, video, image, raw
        mList = MediaList.getMediaList(MediaList.TYPE_FILES);
        mVideoList = MediaList.getMediaList(MediaList.TYPE_VIDEO);
        mImageList = MediaList.getMediaList(MediaList.TYPE_IMAGE);
        mRawList = MediaList.getMediaList(MediaList.TYPE_RAW);

        mDetailImageDiskCache = DetailImageDiskCache.getDetailImageDiskCache();

        mFragManager = getSupportFragmentManager();

        //Set up GridView Adapter for pick up images
        mGridviewFragment = new ImageGridFragment();
        // Checking the tag first stops a second grid fragment from being stacked when the activity
        // is recreated with its fragments restored.
        if (mFragManager.findFragmentByTag(TAG) == null) {
            FragmentTransaction ft = mFragManager.beginTransaction();
            ft.add(android.R.id.content, mGridviewFragment, TAG);
            ft.commit();
        }
        mGridviewFragment.setOnItemClickDelegate(this);
        setDefaultFont();

        if( !HomeActivity.checkPermissions(this) ){
            HomeActivity.requestPermission(this, PERMISSION_GALLERY);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (mClearCache) {
            mDetailImageDiskCache.clearCache();
        }
        // The thumbnail cache is fetched here only so it can be cleared with the other caches
        // before super.onDestroy.
        mThumbnailCache = BitmapCache.getBitmapCache(this);
        mThumbnailCache.clearCaches();
        CacheMediaInfo.clearCaches();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Reapplies the fullscreen flag after rotation or other configuration changes.
        updateSystemWindowStatus();
        super.onConfigurationChanged(newConfig);

    }

    private void updateSystemWindowStatus()
    {
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onItemClick(CameraMediaItem info, int idx) {
        // Clicks only log the media type; no viewer is opened from here.
        if(info.getType() == CameraMediaItem.MEDIA_TYPE_VIDEO) {
            Log.d(TAG, "video onclick");
        }else if (info.getType() == CameraMediaItem.MEDIA_TYPE_IMAGE) {
            Log.d(TAG, "image onclick");
        }
    }

    /**
     * Opens a session on the shared controller; the listener ignores the outcome.
     */
    private void ensureCameraConnected() {
        mCameraController.openSession(new CameraController.CameraRequestListener() {

            @Override
            public void OnRequestFinish(int taskId, int result, Object arg) {
            }
        });

    }

    /**
     * Uses reflection to replace the static DEFAULT and MONOSPACE typefaces, so views that use
     * them draw the bundled Helvetica. Any failure, including a missing asset, is caught and
     * printed. A failure before MONOSPACE leaves the later steps undone.
     */
    private void setDefaultFont() {

        try {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Helvetica.ttf");

            Field DEFAULT = Typeface.class.getDeclaredField("DEFAULT");
            DEFAULT.setAccessible(true);
            DEFAULT.set(null, font);

            //cache new font for later
            MainStatus.setCachedTypeface(font);

            Field MONOSPACE = Typeface.class.getDeclaredField("MONOSPACE");
            MONOSPACE.setAccessible(true);
            MONOSPACE.set(null, font);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Throwable t) {

            t.printStackTrace();
        }

    }

    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        AppActiveUtils.onBackKeyPress(TAG);
        super.onBackPressed();
    }

    @Override
    public void startActivity(Intent intent) {
        // Tells AppActiveUtils about the navigation with null arguments before the platform
        // launches the intent.
        AppActiveUtils.startActivity(null, null);
        super.startActivity(intent);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
