/*
 * Hosts a full-screen gallery view whose scan runs again on every resume, with the screen
 * orientation taken from a stored preference. Lifecycle and back or finish events are reported to
 * the AntAgent and AppActiveUtils helpers under this class's tag. Key presses can be intercepted
 * by a registered listener before default handling.
 */
package com.nordevik.eserials.localgallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.EagleSharedReference;
import com.iv.ant.AntAgent;

public class NativeGalleryActivity extends Activity {

    private static final String TAG = "NativeGalleryActivity";
    private CustomGalleryView mGallery;
    private OnKeyEventListener mKeyEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which setUpUI calls, since window features cannot be
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setUpUI();
        EagleSharedReference reference = EagleSharedReference.getSharedReference(this);
        setRequestedOrientation(reference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_ORIENTATION));

    }

    private void setUpUI() {
        mGallery = new CustomGalleryView(this);
        setContentView(mGallery);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
        AppActiveUtils.onActivityResume(TAG);
        // start scanning
        mGallery.scanAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AntAgent.onPause(this);
        AppActiveUtils.onActivityPause(TAG);
    }

    @Override
    protected void onDestroy() {
        // Releases the gallery before the activity is torn down.
        mGallery.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mKeyEventListener != null) {
            // A listener returning true consumes the key; false falls through to the default
            // handling.
            return (mKeyEventListener.onEvent(keyCode) ? true : super.onKeyDown(keyCode, event));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    public void setOnKeyEventListener(OnKeyEventListener eventListener) {
        mKeyEventListener = eventListener;
    }

    public interface OnKeyEventListener {
        boolean onEvent(int keyCode);
    }
}
