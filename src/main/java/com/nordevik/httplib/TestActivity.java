/*
 * Provides buttons that send requests to a camera server at a fixed address on port 8080 through
 * an HttpRequestQueue, and logs each callback's error code, status code and data. The queue is
 * created in onResume and destroyed in onPause, so every request helper here depends on the
 * mHttpController that the latest onResume built. A self-reposting Runnable repeats the info
 * request every second while the timer flag is set, and resuming restarts it if it was running.
 */
package com.nordevik.httplib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;

public class TestActivity extends Activity {
    private static final String TAG = "TestActivity";
    private Button mBtnAweomeInfo;
    private Button mBtnAweomeCtrlGet;
    private Button mBtnAweomeCtrlGetN;
    private Button mBtnAweomeCancel;
    private Button mBtnAweomeTimer;
    private Button mBtnAweomeLargeFileTimeout;

    private boolean mTimerOn = false;
    /**
     * Reposts itself 1000 ms later only if mTimerOn is still true when it finishes, so clearing
     * the flag ends the loop after one more run at most, while removeCallbacks cancels the pending
     * run at once.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            awesome_camera_test_info();
            if(mTimerOn) {
                mBtnAweomeTimer.postDelayed(mTimerRunnable, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_http);

        mBtnAweomeInfo = (Button) findViewById(R.id.awesome_info);
        mBtnAweomeCtrlGet = (Button) findViewById(R.id.awesome_ctrl_1);
        mBtnAweomeCtrlGetN = (Button) findViewById(R.id.awesome_ctrl_n);
        mBtnAweomeCancel = (Button) findViewById(R.id.awesome_cancel);
        mBtnAweomeTimer = (Button) findViewById(R.id.awesome_timer);
        mBtnAweomeLargeFileTimeout = (Button) findViewById(R.id.awesome_large_file);

        mBtnAweomeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "UI>> info");
                awesome_camera_test_info();
                Log.d(TAG, "UI>> info return");
            }
        });

        mBtnAweomeCtrlGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "UI>> Ctrl Get 1");
                awesome_camera_ctrl_get("one");
                Log.d(TAG, "UI>> Ctrl Get 1 return");
            }
        });

        // Sends ten ctrl requests with a /DCIM/ listing after the fifth, back to back from one
        // click, so they interleave in the one shared queue.
        mBtnAweomeCtrlGetN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "UI>> Ctrl Get N");
                awesome_camera_ctrl_get("1");
                awesome_camera_ctrl_get("2");
                awesome_camera_ctrl_get("3");
                awesome_camera_ctrl_get("4");
                awesome_camera_ctrl_get("5");
                awesome_camera_dcim();
                awesome_camera_ctrl_get("6");
                awesome_camera_ctrl_get("7");
                awesome_camera_ctrl_get("8");
                awesome_camera_ctrl_get("9");
                awesome_camera_ctrl_get("10");
                Log.d(TAG, "UI>> Ctrl Get N return");
            }
        });

        mBtnAweomeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "UI>> Cancel");
                mHttpController.cancelAll();
                Log.d(TAG, "UI>> Cancel Return");
            }
        });

        mBtnAweomeTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View.post runs the Runnable later on the UI thread, after this handler has set
                // mTimerOn to true, so the first run already sees the flag on and reschedules
                // itself.
                if(mTimerOn) {
                    mBtnAweomeTimer.removeCallbacks(mTimerRunnable);
                } else {
                    Log.d(TAG, "UI>> Start Timer");
                    mBtnAweomeTimer.post(mTimerRunnable);
                }
                mTimerOn = !mTimerOn;
            }
        });

        mBtnAweomeLargeFileTimeout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                awesome_camera_dcim_super_large_file();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The queue is destroyed here and rebuilt in onResume. Removing the timer callbacks keeps
        // the paused activity from issuing requests, and mTimerOn stays set so onResume can
        // restart the loop.
        mHttpController.destroy();
        mBtnAweomeTimer.removeCallbacks(mTimerRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new queue is needed on each resume because onPause destroyed the previous one.
        mHttpController = new HttpRequestQueue();
        mHttpController.initWithIp(CameraController.EAGLE_SERVER_ADDR, 8080);

        awesome_camera_test_info();
        awesome_camera_ctrl_get("none");
        awesome_camera_test_info();
        // onPause removed the pending timer run but left the flag set, so the loop is restarted
        // here.
        if(mTimerOn) {
            mBtnAweomeTimer.post(mTimerRunnable);
        }
    }

    /**
     * Replaced on every onResume. The helpers below read it when they are called, so they always
     * use the current queue.
     */
    HttpRequestQueue mHttpController;

    private void awesome_camera_test_info() {
        mHttpController.request("/info?name=kim space", 0, new HttpRequestQueue.RequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                // Concatenating the byte[] logs the array's type-and-hash form, not the response
                // body.
                Log.d(TAG, "error:"+error+" statusCode:"+statusCode+" >>"+data);
            }
        });
    }

    private void awesome_camera_ctrl_get(String param) {
        // param is appended to the query string without encoding.
        mHttpController.request("/ctrl/get?k=movfmt&number="+param, 0,new HttpRequestQueue.RequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                Log.d(TAG, "error:"+error+" statusCode:"+statusCode+" >>"+data);
            }
        });
    }

    private void awesome_camera_dcim() {
        mHttpController.request("/DCIM/", 0, new HttpRequestQueue.RequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                Log.d(TAG, "error:"+error+" statusCode:"+statusCode+" >>"+data);
            }
        });
    }
    private void awesome_camera_dcim_super_large_file() {
        // This is the only request given a nonzero second argument (2000). It is wired to the
        // button whose id names a large file.
        mHttpController.request("/DCIM/100MEDIA/20m.rar", 2000, new HttpRequestQueue.RequestListener() {
            @Override
            public void OnRequestFinish(int error, int statusCode, byte[] data) {
                Log.d(TAG, "error:"+error+" statusCode:"+statusCode+" >>"+data);
            }
        });
    }
}
