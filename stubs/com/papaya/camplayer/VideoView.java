// Stand-in for the native camera player SDK's live view (com.papaya.camplayer), which is not
// served here. Without its decoder it shows a plain frame naming the stream it was given, reports
// that frame's size, and reports the stream unavailable when the URL names no host.
package com.papaya.camplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View {

    public interface OnStreamEventListener {
        void onEos();

        void onResourceUnavailable();
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnStreamEventListener mStreamListener;
    private OnVideoSizeChangedListener mSizeListener;
    private String mUrl;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setOnStreamEventListener(OnStreamEventListener listener) {
        mStreamListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mSizeListener = listener;
    }

    /** url: "fetch_h264://" followed by the camera's address. */
    public void startLiveView(final String url) {
        final boolean hasHost = url != null && Uri.parse(url).getHost() != null;
        mUrl = hasHost ? url : null;
        invalidate();
        post(new Runnable() {
            @Override
            public void run() {
                if (!hasHost) {
                    if (mStreamListener != null) {
                        mStreamListener.onResourceUnavailable();
                    }
                } else if (mSizeListener != null) {
                    mSizeListener.onVideoSizeChanged(getWidth(), getHeight());
                }
            }
        });
    }

    public void stopLiveView() {
        mUrl = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF202020);
        if (mUrl != null) {
            canvas.drawText("Live view: " + mUrl, 16, getHeight() / 2f, mTextPaint);
        }
    }
}
