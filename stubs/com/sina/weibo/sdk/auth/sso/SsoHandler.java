// Stand-in for the Weibo SDK's sign-in handler (com.sina.weibo.sdk), which is not served here.
// There is no Weibo client to sign in with, so authorize asks the sign-in service itself: a GET of
// its oauth2/authorize with the app key, redirect URL and scope, on a thread of its own. The service
// answers with a redirect to the redirect URL carrying the token fields (or an error), which are
// handed to the listener on the main thread: onComplete with them, onCancel when the person denied
// the request, onWeiboException for any other error or a failed request. Nothing is granted here.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SsoHandler {
    private static final String AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize";

    private final WeiboAuth mAuth;

    public SsoHandler(Activity activity, WeiboAuth auth) {
        mAuth = auth;
    }

    public void authorize(final WeiboAuthListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle values;
                String failure = null;
                try {
                    values = request();
                } catch (IOException | GeneralSecurityException e) {
                    values = null;
                    failure = String.valueOf(e.getMessage());
                }
                final Bundle result = values;
                final String error = values == null ? failure : values.getString("error_description",
                        values.getString("error"));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            listener.onComplete(result);
                        } else if (result != null && "access_denied".equals(result.getString("error"))) {
                            listener.onCancel();
                        } else {
                            listener.onWeiboException(new WeiboException(error));
                        }
                    }
                });
            }
        }, "weibo-sso").start();
    }

    /** The fields of the redirect that ends the sign-in, from its fragment and query. */
    private Bundle request() throws IOException, GeneralSecurityException {
        String url = Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", mAuth.getAppKey())
                .appendQueryParameter("redirect_uri", mAuth.getRedirectUrl())
                .appendQueryParameter("scope", mAuth.getScope())
                .appendQueryParameter("response_type", "token").build().toString();
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        // the platform's trusted certificates as they are now
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, null, null);
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        try {
            String location = c.getHeaderField("Location");
            if (c.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP || location == null
                    || !location.startsWith(mAuth.getRedirectUrl())) {
                throw new IOException("sign-in answered " + c.getResponseCode());
            }
            Bundle values = new Bundle();
            Uri uri = Uri.parse(location);
            for (String part : new String[]{uri.getEncodedQuery(), uri.getEncodedFragment()}) {
                if (part == null) continue;
                Uri fields = Uri.parse("?" + part);
                for (String name : fields.getQueryParameterNames()) {
                    values.putString(name, fields.getQueryParameter(name));
                }
            }
            return values;
        } finally {
            c.disconnect();
        }
    }

    /** authorize opens no sign-in screen, so there is no activity result to take here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
