/*
 * Declares what a stream view must offer. It covers choosing the stream type and URL, starting and
 * stopping live view with or without audio, pause and resume, look, assist, face, zoom and squeeze
 * settings, recording to a path and pushing to RTMP.
 */
package com.nordevik.zstream.streamer;

/**
 * A view that shows a camera's SSP stream and passes the screen's live view, look, assist, zoom,
 * recording and RTMP requests to the player behind it.
 */
public interface SspVideoView {
    void setStreamType(int type);

    int getViewWidth();

    int getViewHeight();

    void setUrl(String url);

    void enableAudio(boolean enable);

    boolean startLiveView(boolean withAudio);

    void stopLiveView();

    void setLookStatus(int enable, String url);

    void setAssistStatus(int type, int[] param);

    void onPause();

    void onResume();

    void setBeautyFace(boolean enable, float level, float tone, float pinky, float contour);

    int setZoomStatus(boolean enable, float squareLeft, float squareTop);

    int onZoomScroll(float offsetX, float offsetY);

    int setSqueeze(boolean enable, float ratio);

    int startRecording(String path, boolean withAudio);

    boolean getRtmpStarted();

    int startRtmp(String path, String token, boolean withAudio);
}
