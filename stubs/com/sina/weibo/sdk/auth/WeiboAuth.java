// Stand-in for the Weibo SDK's sign-in settings (com.sina.weibo.sdk), which is not served here:
// the app key, redirect URL and scope of a sign-in, which the sign-in stand-in has no use for.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
