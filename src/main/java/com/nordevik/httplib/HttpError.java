/*
 * Maps the numeric HTTP error codes defined here to messages. A static block fills one table with
 * fixed English strings and another with string resource ids, both for the same ten codes. getMsg
 * and getMsgResId look a code up directly. getErrorMsg uses the English table message for a non-OK
 * error and otherwise a localized resource string chosen from the HTTP status, which needs a
 * Context.
 */
package com.nordevik.httplib;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.nordevik.eserials.R;

public class HttpError {
    /**
     * Codes are sparse (0 to 7, then 10, 11, 21 and 22), which suits the SparseArray tables below,
     * and OK has no entry in either table.
     */
    public static final int OK                      = 0;
    public static final int INVALID_URL             = 1;
    public static final int CONNECT_TIMEOUT         = 2;
    public static final int READ_TIMEOUT            = 3;
    public static final int INVALID_RESPOND_HEADER  = 4;
    public static final int MAX_HTTP_BODY_LENGTH    = 5;
    public static final int HTTP_REQUEST_TIMEOUT    = 6;
    public static final int CONNECTION_CLOSED       = 7;
    public static final int NO_ROUTE_TO_HOST        = 10;
    public static final int SERVER_REFUSED          = 11;
    public static final int UNKNOWN_ERROR           = 21;
    public static final int PERMISSION_DENIED       = 22;
    public static final String MSG_INVALID_URL       = "Invalid Request URL";
    public static final String MSG_CONNECT_TIMEOUT   = "Connect Timeout";
    public static final String MSG_READ_TIMEOUT      = "Read Timeout";
    public static final String MSG_MAX_HTTP_BODY_LENGTH = "Max Http body length";
    public static final String MSG_HTTP_REQUEST_TIMEOUT = "HTTP Request Timeout";
    public static final String MSG_INVALID_RESPOND_HEADER = "Invalid Respond Header";
    public static final String MSG_INVALID_RESPOND_CONTENT_LENGTH = "Invalid Respond Content-Length";
    public static final String MSG_NO_ROUTE_TO_HOST = "no route to host!";
    public static final String MSG_SERVER_REFUSED   = "server refused!";
    public static final String MSG_UNKONWN_ERROR    = "unkonwn error";
    public static final String MSG_PERMISSION_DENIED = "Permission denied";

    /**
     * Filled once in the static block and only read afterwards; holds the English text returned by
     * getMsg and getErrorMsg.
     */
    private static SparseArray<String> sErrorMsg = new SparseArray<String>();
    private static SparseIntArray sErrorMsgResID = null;
    static {
        sErrorMsg.put(INVALID_URL, MSG_INVALID_URL);
        sErrorMsg.put(CONNECT_TIMEOUT, MSG_CONNECT_TIMEOUT);
        sErrorMsg.put(READ_TIMEOUT, MSG_READ_TIMEOUT);
        sErrorMsg.put(INVALID_RESPOND_HEADER, MSG_INVALID_RESPOND_HEADER);
        sErrorMsg.put(MAX_HTTP_BODY_LENGTH, MSG_MAX_HTTP_BODY_LENGTH);
        sErrorMsg.put(HTTP_REQUEST_TIMEOUT, MSG_HTTP_REQUEST_TIMEOUT);
        sErrorMsg.put(NO_ROUTE_TO_HOST, MSG_NO_ROUTE_TO_HOST);
        sErrorMsg.put(SERVER_REFUSED, MSG_SERVER_REFUSED);
        sErrorMsg.put(UNKNOWN_ERROR, MSG_UNKONWN_ERROR);
        sErrorMsg.put(PERMISSION_DENIED, MSG_PERMISSION_DENIED);

        // Resource ids for the same codes as sErrorMsg, so callers can show a localized message
        // instead of the English text.
        sErrorMsgResID = new SparseIntArray();
        sErrorMsgResID.put(INVALID_URL, R.string.http_msg_invalid_url);
        sErrorMsgResID.put(CONNECT_TIMEOUT, R.string.http_msg_connect_timeout);
        sErrorMsgResID.put(READ_TIMEOUT, R.string.http_msg_read_timeout);
        sErrorMsgResID.put(INVALID_RESPOND_HEADER, R.string.http_msg_invalid_rsp_header);
        sErrorMsgResID.put(MAX_HTTP_BODY_LENGTH, R.string.http_msg_max_http_body_len);
        sErrorMsgResID.put(HTTP_REQUEST_TIMEOUT, R.string.http_msg_request_timeout);
        sErrorMsgResID.put(NO_ROUTE_TO_HOST, R.string.http_msg_no_route_to_host);
        sErrorMsgResID.put(SERVER_REFUSED, R.string.http_msg_server_refused);
        sErrorMsgResID.put(UNKNOWN_ERROR, R.string.http_msg_unknown_error);
        sErrorMsgResID.put(PERMISSION_DENIED, R.string.http_msg_permission_denied);
    }

    public static String getMsg(int code) {
        // Returns null for a code with no entry, such as OK.
        return sErrorMsg.get(code);
    }

    public static int getMsgResId(int code) {
        // Returns 0 for a code with no entry, such as OK.
        return sErrorMsgResID.get(code);
    }
    /**
     * A non-OK error wins over the status: error 2 gives "Connect Timeout" whatever the status and
     * needs no Context. With error OK the message comes from resources, so a null Context throws
     * IllegalArgumentException.
     */
    public static String getErrorMsg(Context context, int error, int statusCode) {
        String msg;
        if (error != OK) {
            msg = getMsg(error);
        } else if (statusCode != 200) {
            // Error 0 with status 409 yields the camera-occupied text, and with status 500 the
            // generic request-failed text.
            if (context != null) {
                switch (statusCode) {
                    case 409:
                        msg = context.getResources().getString(R.string
                                .dialog_msg_camera_is_occupied);
                        break;
                    default:
                        msg = context.getResources().getString(R.string.home_alert_msg_request_failed);
                        break;
                }
            } else {
                throw new IllegalArgumentException("Context is null");
            }
        } else {
            // Error OK with status 200 still yields the generic request-failed text.
            if (context != null) {
                msg = context.getResources().getString(R.string.home_alert_msg_request_failed);
            } else {
                throw new IllegalArgumentException("Context is null" );
            }
        }
        return msg;
    }
}
