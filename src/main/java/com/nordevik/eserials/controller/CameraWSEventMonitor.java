/*
 * Opens a WebSocket to the given URL and turns each JSON text message from the camera into a call
 * on a CameraController.CameraEventListener. It also reports the socket closing through that same
 * listener. All listener calls are posted through a Handler made in the constructor, so they run
 * on that thread's Looper and not on the socket's thread. Events that arrive before
 * setEventListener is called are dropped.
 */
package com.nordevik.eserials.controller;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public final class CameraWSEventMonitor
{
    public final String TAG = "CameraWSEventMonitor";
    private CameraController.CameraEventListener mListener;
    private String mUrl;
    private OkHttpClient client;
    boolean needUpdate = true;
    Handler mHandler;
    private WebSocket webSocket;

    public CameraWSEventMonitor(String Url) {
        mUrl = Url;
        // new Handler() binds to the calling thread's Looper, so the monitor has to be constructed
        // on a thread that has one.
        mHandler = new Handler();
        client = new OkHttpClient.Builder().readTimeout(3, TimeUnit.SECONDS).build();
    }

    public void startMonitor() {

        // Each call opens a new socket and replaces the stored reference, so stopMonitor closes
        // only the latest one.
        Request request = new Request.Builder().url(mUrl).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(final WebSocket webSocket, Response response) {
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Blank or whitespace-only frames are ignored. Text that is not valid JSON throws,
                // is only printed, and leaves the socket open.
                if (text.trim().length() == 0) {
                    return;
                }
                try {
                    JSONObject msg = new JSONObject(text);
                    handleMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Only a completed close is reported, on the handler thread; onFailure and binary
                // frames produce no callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.localEventMonitorStoped();
                    }
                });

            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            }
        });
    }

    public void stopMonitor() {
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code. onClosed, and with it
            // localEventMonitorStoped, follows once the close handshake completes.
            webSocket.close(1000, "normal shutdown");
        }
    }

    public void setEventListener(CameraController.CameraEventListener listener) {
        mListener = listener;
    }

    private void handleMessage(final JSONObject msg) {

        // This check runs on the socket thread before posting. The dispatch runs later on the
        // handler thread and picks the listener method by the "what" field.
        if (mListener == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing or mistyped field throws a JSONException, which is caught below,
                    // so that message produces no callback.
                    String  what = msg.getString("what");
                    if (what.equals("RecStarted")) {
                        mListener.asyncRecordStarted();
                    } else if (what.equals("RecStoped")) {
                        mListener.asyncRecordStoped(0);
                    } else if (what.equals("RecUpdateDur")) {
                        int index = msg.getInt("index");
                        // Only index 1 is forwarded: {"what":"RecUpdateDur","index":1,"value":42}
                        // calls asyncUpdateRecordDuration(42), while the same message with index 2
                        // is ignored.
                        if (index == 1) {
                            int duration = msg.getInt("value");
                            mListener.asyncUpdateRecordDuration(duration);
                        }
                    } else if (what.equals("RecUpdateRemain")) {
                        int rl = msg.getInt("value");
                        mListener.asyncUpdateRecordRemaining(rl);
                    } else if (what.equals("TempUpdate")) {
                        mListener.asyncTemparetureChanged(msg.getInt("value"));
                    }
                    else if (what.equals("BatUpdate")) {
                        mListener.asyncUpdateBatteryLevel(msg.getInt("value"));
                    } else if (what.equals("ModeChanged")) {
                        Log.d(TAG, "ModeChanged" + msg);
                    } else if (what.equals("ConfigChanged")) {
                        // Config values are passed on as strings. A few keys have their own
                        // callbacks, with both "live_ae_fno" and "iris" going to the f-number
                        // update, and every other key reaches asyncConfigKeyUpdate along with its
                        // name.
                        String key = msg.getString("key");
                        String value = msg.getString("value");
                        if (key.equals("ev")) {
                            mListener.asyncLiveEvUpdate(value);
                        } else if (key.equals("mwb")) {
                            mListener.asyncMwbUpdate(value);
                        } else if (key.equals("live_ae_fno") || key.equals("iris")) {
                            Log.d(TAG, "Config changed " + msg);
                            mListener.asyncLiveFnoUpdate(value);
                        } else if (key.equals("live_ae_iso")) {
                            mListener.asyncLiveIsoUpdate(value);
                        } else if (key.equals("live_ae_shutter")) {
                            mListener.asyncShutterUpdate(value);
                        } else if (key.equals("resolution")) {
                            mListener.asyncResolutionUpdate(value);
                            Log.d(TAG, "Config changed " + msg);
                        }  else if (key.equals("movvfr")) {
                            mListener.asyncVfrUpdate(value);
                            Log.d(TAG, "Config changed " + msg);
                        }  else if (key.equals("project_fps")) {
                            mListener.asyncFpsUpdate(value);
                            Log.d(TAG, "Config changed " + msg);
                        } else {
                            mListener.asyncConfigKeyUpdate(key, value);
                            Log.d(TAG, "Config changed " + msg);
                        }
                    } else if (what.equals("CardMounted")) {
                        mListener.asyncCardMounted();
                    }  else if (what.equals("CardUnmounted")) {
                        mListener.asyncCardEjected();
                    } else if (what.equals("UpdateAfArea")) {
                        mListener.asyncUpdateAfArea();
                    } else if (what.equals("AfDone")) {
                        String value = msg.getString("value");
                        mListener.asyncUpdateAfDone(value);
                    } else if (what.equals("RecordingFile")) {
                        Log.d(TAG, "RecordingFile " + msg);
                        String file = msg.getString("value");
                        mListener.asyncNewFileCreated(file);
                    } else {
                        // Unrecognised event names, like ModeChanged above, are only logged.
                        Log.d(TAG, "What we got here .. " + msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
