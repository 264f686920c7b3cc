// Stand-in for the Weibo SDK's sign-in handler (com.sina.weibo.sdk), which is not served here.
// There is no Weibo client or sign-in service here, so a sign-in always ends in onWeiboException
// and never hands out a token.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    private final Activity mActivity;
    private final WeiboAuth mAuth;

    public SsoHandler(Activity activity, WeiboAuth auth) {
        mActivity = activity;
        mAuth = auth;
    }

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onWeiboException(new WeiboException("Weibo sign-in is not available"));
            }
        });
    }

    /** authorize starts no sign-in screen, so there is no result to take here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
