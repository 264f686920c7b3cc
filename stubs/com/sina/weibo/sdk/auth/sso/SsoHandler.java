// Stand-in for the Weibo SDK's sign-in handler (com.sina.weibo.sdk), which is not served here (a
// plain stand-in, not a rebuild). There is no Weibo client to sign in with and no server is asked:
// authorize hands the listener, on the main thread, a new token for the one account the Weibo
// stand-in holds (UID), valid for 30 days, or calls onCancel when the person declines (setDecline).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SsoHandler {
    /** The account a sign-in hands a token for. */
    public static final String UID = "1001";
    private static final long TOKEN_SECONDS = 30 * 24 * 3600;

    private static final Set<String> sTokens = new HashSet<>();
    private static boolean sDecline;

    public SsoHandler(Activity activity, WeiboAuth auth) {
    }

    /** Whether the person declines the app's sign-in request (they approve unless told otherwise). */
    public static synchronized void setDecline(boolean decline) {
        sDecline = decline;
    }

    /** Whether a sign-in handed out this token. */
    public static synchronized boolean handedOut(String token) {
        return sTokens.contains(token);
    }

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = signIn();
                if (values == null) {
                    listener.onCancel();
                } else {
                    listener.onComplete(values);
                }
            }
        });
    }

    /** The token fields of a sign-in, or null when the person declines. */
    private static synchronized Bundle signIn() {
        if (sDecline) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sTokens.add(token);
        Bundle values = new Bundle();
        values.putString("uid", UID);
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf(TOKEN_SECONDS));
        return values;
    }

    /** authorize opens no sign-in screen, so there is no activity result to take here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
