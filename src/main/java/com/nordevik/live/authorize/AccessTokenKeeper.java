/*
 * Persists an OAuth2 access token in the app's shared preferences and rebuilds it later.
 * writeAccessToken stores uid, access token, refresh token and expiry time under four fixed keys,
 * and readAccessToken builds a new token object from those same keys. clear overwrites the four
 * keys with blank values. One process-wide instance is created lazily from the first non-null
 * Context and keeps that Context and preference reference for all later calls.
 */
package com.nordevik.live.authorize;

import android.content.Context;

import com.nordevik.eserials.EagleSharedReference;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class AccessTokenKeeper {

    private Context mContext;
    private static AccessTokenKeeper mKeeper;
    private EagleSharedReference mReference;

    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";

    private AccessTokenKeeper(Context context) {
        mContext = context;
        mReference = EagleSharedReference.getSharedReference(mContext);
    }

    /**
     * If the first call passes a null Context this returns null; once the instance exists, the
     * Context passed to later calls is ignored.
     */
    public static AccessTokenKeeper getInstance(Context context) {
        if (mKeeper == null && context != null) {
            mKeeper = new AccessTokenKeeper(context);
        }
        return mKeeper;
    }

    /**
     * 保存 Token 对象到 SharedPreferences。
     */
    public void writeAccessToken(Oauth2AccessToken token) {
        if (token == null || mReference == null) {
            return;
        }

        mReference.setAppSharePreferenceString(KEY_UID, token.getUid());
        mReference.setAppSharePreferenceString(KEY_ACCESS_TOKEN, token.getToken());
        mReference.setAppSharePreferenceString(KEY_REFRESH_TOKEN, token.getRefreshToken());
        // The expiry time is stored as a long under the expires_in key and read back with the
        // matching long getter in readAccessToken.
        mReference.setAppSharePreferenceLong(KEY_EXPIRES_IN, token.getExpiresTime());
    }

    /**
     * 从 SharedPreferences 读取 Token 信息。
     */
    public Oauth2AccessToken readAccessToken() {
        if (mReference == null) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(mReference.getAppSharePreferenceString(KEY_UID));
        token.setToken(mReference.getAppSharePreferenceString(KEY_ACCESS_TOKEN));
        token.setRefreshToken(mReference.getAppSharePreferenceString(KEY_REFRESH_TOKEN));
        token.setExpiresTime(mReference.getAppSharePreferenceLong(KEY_EXPIRES_IN));
        return token;
    }

    /**
     * 清空 SharedPreferences 中 Token信息。
     */
    public void clear() {
        if(mReference == null) {
            mReference = EagleSharedReference.getSharedReference(mContext);
        }
        // If the constructor got no reference, it is fetched again first; keys are then
        // overwritten with empty strings and 0 rather than removed.
        mReference.setAppSharePreferenceString(KEY_UID, "");
        mReference.setAppSharePreferenceString(KEY_ACCESS_TOKEN, "");
        mReference.setAppSharePreferenceString(KEY_REFRESH_TOKEN, "");
        mReference.setAppSharePreferenceLong(KEY_EXPIRES_IN, 0L);
    }
}
