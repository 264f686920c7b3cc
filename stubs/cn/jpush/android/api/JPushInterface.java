// Stand-in for the push cloud SDK's JPushInterface (cn.jpush.android.api), which is not served
// here: the broadcast actions and extras that the app's receiver reads. No push service runs
// here, so nothing sends them.
package cn.jpush.android.api;

public class JPushInterface {
    private static final String ACTION = "cn.jpush.android.intent.";
    private static final String EXTRA = "cn.jpush.android.";

    public static final String ACTION_REGISTRATION_ID = ACTION + "REGISTRATION_ID";
    public static final String ACTION_MESSAGE_RECEIVED = ACTION + "MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = ACTION + "NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = ACTION + "NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = ACTION + "RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = ACTION + "CONNECTION_CHANGE";

    public static final String EXTRA_REGISTRATION_ID = EXTRA + "REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = EXTRA + "MESSAGE";
    public static final String EXTRA_EXTRA = EXTRA + "EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = EXTRA + "NOTIFICATION_ID";
    public static final String EXTRA_CONNECTION_CHANGE = EXTRA + "CONNECTION_CHANGE";
}
