/*
 * Client for the remote live-broadcast and user-info HTTP API. Each public method builds its
 * request on the caller's thread, as form parameters for the POST endpoints or as a query string
 * for the two user lookups. It then starts a new Thread that runs reqPost or reqGet. Those helpers
 * execute the request with a fresh DefaultHttpClient and end by calling the listener on that
 * background thread with one of three shapes: the parsed JSON body on status 200, an object
 * holding only msg with the status line for other statuses, or an empty object when an exception
 * is caught.
 */
package com.nordevik.live.controller;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveController {

    private static final String TAG = LiveController.class.getName();

    /**
     * All of these endpoints except LIVE_SHOW_USER_INFO are sent as form POSTs through reqPost,
     * while LIVE_SHOW_USER_INFO is fetched with GET through reqGet.
     */
    private static final String LIVE_CREATE = "https://api.weibo.com/2/proxy/live/create";
    private static final String LIVE_UPDATE = "https://api.weibo.com/2/proxy/live/update";
    private static final String LIVE_SHOW_INFO = "https://api.weibo.com/2/proxy/live/show";
    private static final String LIVE_UP_INTERACT = "https://api.weibo.com/2/proxy/live/chatroom/r_msg";
    private static final String LIVE_DOWN_INTERACT = "https://api.weibo.com/2/proxy/live/chatroom/r_sync";
    private static final String LIVE_DELETE = "https://api.weibo.com/2/proxy/live/delete";

    private static final String LIVE_REVOKE_AUTH2 = "https://api.weibo.com/oauth2/revokeoauth2";

    private static final String LIVE_SHOW_USER_INFO = "https://api.weibo.com/2/users/show.json";

    /**
     * Lazily created shared instance; the class keeps no per-request fields, so every request
     * carries its data in its own parameter list and thread.
     */
    private static LiveController controller;

    private LiveController() {

    }

    public static LiveController getInstance() {
        if (controller == null) {
            controller = new LiveController();
        }
        return controller;
    }

    /**
     * 创建直播
     *
     * @param token
     *            用户授权时生成的access_token
     * @param title
     *            直播标题
     * @param width
     *            推流视频的宽度
     * @param height
     *            推流视频的高度
     * @param summary
     *            发布到微博上的文字摘要
     * @param published
     *            //是否发布微博
     * @param image
     *            //直播封面
     * @param replay
     *            //是否开启录播
     * @param listener
     *            //结果回调
     */
    public void createLive(String token, String title, String width, String height, String summary,
            String published, String image, String replay, OnLiveEventListener listener) {

        // Parameters are collected before the thread starts and captured as a final list, so the
        // background thread sends exactly these eight fields in this order.
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", token));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("width", width));
        params.add(new BasicNameValuePair("height", height));
        params.add(new BasicNameValuePair("summary", summary));
        params.add(new BasicNameValuePair("published", published));
        params.add(new BasicNameValuePair("image", image));
        params.add(new BasicNameValuePair("replay", replay));

        // The request runs on a new thread so network I/O stays off the caller's thread; the
        // method returns at once and the outcome arrives only through listener, on that background
        // thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                reqPost(LIVE_CREATE, params, listener);
            }

        }.start();

    }

    /**
     * 更新直播
     *
     * @param token
     *            //用户授权时生成的access_token
     * @param id
     *            //直播id
     * @param title
     *            //直播标题
     * @param summary
     *            //发布到微博上的文字摘要
     * @param published
     *            //是否发布微博
     * @param image
     *            //直播封面
     * @param stop
     *            //是否停止推流
     * @param replayUrl
     *            //录播地址，为 null 时不发送
     * @param listener
     *            //结果回调
     */
    public void updateLive(String token, String id, String title, String summary, String published,
            String image, String stop, String replayUrl, OnLiveEventListener listener) {

        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("access_token", token));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("summary", summary));
        params.add(new BasicNameValuePair("published", published));
        params.add(new BasicNameValuePair("image", image));
        params.add(new BasicNameValuePair("stop", stop));

        // replay_url is optional: a null replayUrl leaves the key out of the form entirely, while
        // the seven other fields are added unconditionally.
        if (replayUrl != null) {
            params.add(new BasicNameValuePair("replay_url", replayUrl));
        }

        new Thread() {

            @Override
            public void run() {
                super.run();
                reqPost(LIVE_UPDATE, params, listener);
            }

        }.start();

    }

    /**
     * 删除直播
     *
     * @param token
     *            //用户授权时生成的access_token
     * @param id
     *            //直播id
     * @param listener
     *            //结果回调
     */
    public void deleteLive(String token, String id, OnLiveEventListener listener) {
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("access_token", token));
        params.add(new BasicNameValuePair("id", id));

        // Delete sends only the token and live id, and reports back through listener with the same
        // three result shapes as the other POST calls.
        new Thread() {
            @Override
            public void run() {
                super.run();
                reqPost(LIVE_DELETE, params, listener);
            }

        }.start();
    }

    /**
     * 查询直播 查询某个直播信息
     *
     * @param token
     *            //用户授权时生成的access_token
     * @param id
     *            //直播id
     * @param detail
     *            //直播detail
     * @param listener
     *            //结果回调
     */
    public void showInfoLive(String token, String id, String detail, OnLiveEventListener listener) {
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", token));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("detail", detail));

        new Thread() {
            @Override
            public void run() {
                super.run();
                // Although this only reads live info, it goes through the same form POST path as
                // create and delete.
                reqPost(LIVE_SHOW_INFO, params, listener);
            }

        }.start();
    }

    /**
     * 上行互动
     *
     * @param token
     *            用户授权时生成的access_token
     * @param id
     *            直播id
     * @param type
     *            互动类型
     * @param content
     *            互动信息内容
     * @param listener
     *            结果回调
     */
    public void interactUpLive(String token, String id, int type, String content,
            OnLiveEventListener listener) {

        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("access_token", token));
        params.add(new BasicNameValuePair("id", id));
        // The numeric interaction type is sent as its decimal text, e.g. type 1 becomes "1",
        // because form values are strings.
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        params.add(new BasicNameValuePair("content", content));

        new Thread() {

            @Override
            public void run() {
                super.run();
                reqPost(LIVE_UP_INTERACT, params, listener);
            }

        }.start();

    }

    /**
     * 下行互动
     *
     * @param token
     *            用户授权时生成的access_token
     * @param id
     *            直播id
     * @param listener
     *            结果回调
     */
    public void interactDownLive(String token, String id, OnLiveEventListener listener) {
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("access_token", token));
        params.add(new BasicNameValuePair("id", id));

        new Thread() {
            @Override
            public void run() {
                super.run();
                reqPost(LIVE_DOWN_INTERACT, params, listener);
            }
        }.start();
    }

    /**
     * 根据uid查询用户信息
     *
     * @param token
     *            用户授权时生成的access_token
     * @param uid
     *            用户的UID
     * @param listener
     *            结果回调
     */
    public void getUserInfoByUid(String token, String uid, OnLiveEventListener listener) {

        // Unlike getUserInfoByName, token and uid are concatenated without URL encoding, so they
        // must already be valid in a query string; e.g. token abc and uid 123 give a query of
        // access_token=abc&uid=123.
        final String url = LIVE_SHOW_USER_INFO + "?access_token=" + token + "&uid=" + uid;

        new Thread() {
            @Override
            public void run() {
                super.run();
                reqGet(url, listener);
            }
        }.start();
    }

    /**
     * 根据用户昵称查询用户信息
     *
     * @param token
     *            用户授权时生成的access_token
     * @param screenName
     *            用户的昵称
     * @param listener
     *            结果回调
     */
    public void getUserInfoByName(String token, String screenName, OnLiveEventListener listener) {

        // the nickname is free text, so it must be encoded before going into the query
        String name = screenName;
        // URLEncoder uses form encoding, so a nickname like "a b" becomes "a+b" and non-ASCII
        // characters become UTF-8 percent escapes, e.g. é becomes %C3%A9; if the encoding step
        // throws, the exception is only printed and the raw nickname is used.
        if (name != null) {
            try {
                name = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        final String url = LIVE_SHOW_USER_INFO + "?access_token=" + token + "&screen_name="
                + name;

        new Thread() {
            @Override
            public void run() {
                super.run();
                reqGet(url, listener);
            }
        }.start();
    }

    /**
     * 取消授权
     *
     * @param token
     *            用户授权时生成的access_token
     * @param listener
     *            结果回调
     */
    public void revokeAuth(String token, OnLiveEventListener listener) {
        // Revocation is a form POST carrying just the token; this method does not touch any
        // locally stored token, so callers clear their own copy separately.
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("access_token", token));
        new Thread() {
            @Override
            public void run() {
                super.run();
                reqPost(LIVE_REVOKE_AUTH2, params, listener);
            }
        }.start();
    }

    /**
     * http post 请求
     *
     * @param url
     * @param params
     * @param listener
     */
    private void reqPost(String url, ArrayList<NameValuePair> params, OnLiveEventListener listener) {

        Log.i(TAG, "reqPost url:" + url);
        HttpPost httpRequest = new HttpPost(url);
        try {
            // Encodes params as a form body in UTF-8; the UrlEncodedFormEntity constructor is what
            // can throw UnsupportedEncodingException here.
            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // A new DefaultHttpClient is built for every request, so no connections or cookies
            // carry over between calls.
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

            // Only status 200 counts as success; the body is read as text and parsed as a JSON
            // object, so a body that is not a JSON object throws JSONException and ends in the
            // empty-object callback.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                String rsp = EntityUtils.toString(httpResponse.getEntity());
                Log.i(TAG, "reqPost>>rsp" + rsp);
                listener.onResponse(new JSONObject(rsp));

            } else {
                // For any other status the listener gets an object whose msg is the status line,
                // e.g. something like "HTTP/1.1 401 Unauthorized", which callers can tell apart
                // from a parsed body.
                JSONObject o = new JSONObject();
                o.put("msg", httpResponse.getStatusLine().toString());
                listener.onResponse(o);
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException and UnsupportedEncodingException both extend IOException, so
            // their catches must come before the IOException one or the code would not compile;
            // all four catches end in the same empty JSONObject, which callers should read as a
            // failed request.
            Log.i(TAG, "reqPost>>rsp>>exception:" + e.getMessage());
            e.printStackTrace();
            listener.onResponse(new JSONObject());
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "reqPost>>rsp>>exception::" + e.getMessage());
            e.printStackTrace();
            listener.onResponse(new JSONObject());
        } catch (IOException e) {
            Log.i(TAG, "reqPost>>rsp>>exception::" + e.getMessage());
            e.printStackTrace();
            listener.onResponse(new JSONObject());
        } catch (JSONException e) {
            Log.i(TAG, "reqPost>>rsp>>exception::" + e.getMessage());
            e.printStackTrace();
            listener.onResponse(new JSONObject());
        }
    }

    /**
     * http get 请求
     *
     * @param url
     * @param listener
     */
    private void reqGet(String url, OnLiveEventListener listener) {

        // the query carries the access token, so only the part before it is logged
        int queryStart = url.indexOf('?');
        // indexOf returns -1 when the URL has no '?', and in that case the whole URL is logged.
        Log.i(TAG, "reqGet url:" + (queryStart < 0 ? url : url.substring(0, queryStart)));
        HttpGet httpGet = new HttpGet(url);

        String result = "";
        try {
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
            // Same result shapes as reqPost: the parsed body on 200, an object holding msg with
            // the status line otherwise, and an empty object from every catch below.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(httpResponse.getEntity());
                Log.i(TAG, "reqGet>>rsp" + result);
                listener.onResponse(new JSONObject(result));
            } else {
                Log.i(TAG, "reqGet>>rsp" + httpResponse.getStatusLine().toString());
                JSONObject o = new JSONObject();
                o.put("msg", httpResponse.getStatusLine().toString());
                listener.onResponse(o);
            }
        } catch (ClientProtocolException e) {
            // As in reqPost, the two IOException subclasses are caught ahead of IOException
            // itself, which the compiler requires.
            Log.i(TAG, "reqGet>>rsp>>exception:" + e.getMessage());
            e.printStackTrace();
            listener.onResponse(new JSONObject());
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "reqGet>>rsp>>exception::" + e.getMessage());
            e.printStackTrace();
            listener.onResponse(new JSONObject());
        } catch (IOException e) {
            Log.i(TAG, "reqGet>>rsp>>exception::" + e.getMessage());
            e.printStackTrace();
            listener.onResponse(new JSONObject());
        } catch (JSONException e) {
            Log.i(TAG, "reqGet>>rsp>>exception::" + e.getMessage());
            e.printStackTrace();
            listener.onResponse(new JSONObject());
        }

    }

    /**
     * Single callback for both success and failure; it runs on the request's background thread, so
     * implementations that update UI must post back to the main thread themselves.
     */
    public interface OnLiveEventListener {
        void onResponse(JSONObject data);
    }

}
