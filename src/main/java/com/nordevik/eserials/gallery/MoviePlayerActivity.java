/*
 * Shows one video full screen. onCreate hides the status and action bars, builds a black frame
 * holding a centred VideoView, attaches the platform's playback controls and hands the view the
 * intent's URI. onResume starts playback and onPause pauses it, so leaving the screen stops the
 * sound and coming back continues.
 */
package com.nordevik.eserials.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the intent's data: a camera file's http URL (streamed) or the path of a file
 * on the phone (with or without a file: scheme), with the platform's playback controls.
 */
public class MoviePlayerActivity extends Activity {
    private static final String TAG = "MoviePlayerActivity";

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Uri uri = getIntent().getData();
        Log.d(TAG, "play " + uri + " type:" + getIntent().getType());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        // Wrap-content and centred gravity let the video keep its own proportions, with the black
        // frame filling the rest of the screen.
        root.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setVideoURI(uri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate has set the URI, and again after each return to the screen.
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }
}
