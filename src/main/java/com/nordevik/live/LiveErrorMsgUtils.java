/*
 * Turns a server error code string into a localized message. A static table, built once when the
 * class loads, maps each known code to a string resource. getMsg looks the code up and resolves it
 * through the caller's Context, and falls back to a fixed English text when it cannot.
 */
package com.nordevik.live;

import android.content.Context;
import android.util.Log;

import com.nordevik.eserials.R;

import java.util.HashMap;
import java.util.Map;

public class LiveErrorMsgUtils {

    private static final String TAG = LiveErrorMsgUtils.class.getName();

    /**
     * Keyed by the code as text, so callers must pass "20009" rather than a number; both 21315 and
     * 21327 resolve to the same token-expired message.
     */
    private static Map<String, Integer> msgMap = new HashMap<String, Integer>();

    static {
        msgMap.put("20001", R.string.live_msg_create_error);
        msgMap.put("20002", R.string.live_msg_update_weibo_error);
        msgMap.put("20003", R.string.live_msg_post_error);
        msgMap.put("20004", R.string.live_msg_get_error);
        msgMap.put("20005", R.string.live_msg_delete_error);
        msgMap.put("20006", R.string.live_msg_update_error);
        msgMap.put("20007", R.string.live_msg_send_msg_error);
        msgMap.put("20008", R.string.live_msg_rsync_msg_error);
        msgMap.put("20009", R.string.live_msg_live_id_unexist);
        msgMap.put("20010", R.string.live_msg_weibo_content_more_error);
        msgMap.put("20011", R.string.live_msg_comment_content_error);
        msgMap.put("20012", R.string.live_msg_comment_text_type_error);
        msgMap.put("20013", R.string.live_msg_auth_not_allow);
        msgMap.put("20014", R.string.live_msg_user_not_allow);

        msgMap.put("21315", R.string.live_msg_token_expired_error);
        msgMap.put("21319", R.string.live_msg_accessor_revoked);
        msgMap.put("21327", R.string.live_msg_token_expired_error);
        msgMap.put("21316", R.string.live_msg_token_revoked);
        msgMap.put("21317", R.string.live_msg_token_rejected);
    }

    public static String getMsg(Context context, String errorCode) {
        Log.i(TAG, "getMsg: " + msgMap);
        String msg;
        // A missing Context, a null or empty code, or a code outside the table all yield "Unknown
        // error" instead of a resource lookup.
        if (context == null || errorCode == null || errorCode.length() <= 0
                || !msgMap.containsKey(errorCode)) {
            msg = "Unknown error";
        } else {
            int id = msgMap.get(errorCode);
            msg = context.getResources().getString(id);
        }
        return msg;
    }
}
