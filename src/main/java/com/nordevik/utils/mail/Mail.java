/*
 * Holds the settings for one feedback email and fills them from built-in defaults in the
 * constructor. Callers adjust the public fields, register an OnSendListener and call send, which
 * hands this object to a SendTask running the SMTP exchange on a background thread. The listener
 * gets start before the work and finish with a result code after it, and also on cancel.
 * getResultMsg turns those codes into text through the Context kept in a static field, so every
 * instance shares whichever Context the latest constructor stored.
 */
package com.nordevik.utils.mail;

import android.content.Context;

import com.nordevik.eserials.R;
import com.nordevik.utils.AsyncTask;

import java.util.ArrayList;

public class Mail {

    private static final boolean USE_SERIAL_EXECUTOR = false;
    /**
     * Static and overwritten by each constructor, so getResultMsg needs at least one Mail to have
     * been built first.
     */
    private static Context mContext;
    private static final String TAG = Mail.class.getName();
    
    
    public static final String MAIL_SMTP_SERVER = "smtp.exmail.qq.com";
    public static final int MAIL_SMTP_SERVER_PORT = 465;
    public static final String MAIL_FROM_MAIL_ADDRESS = "feedback@mail.example"; 
    public static final String MAIL_ACCOUNT_PASSWORD = "YOUR_MAIL_PASSWORD";
    public static final String[] MAIL_TO_MAIL_ADDRESS={"feedback@mail.example"};
    public static final String[] MAIL_TO_CC_ADDRESS={};
    public static final String[] MAIL_TO_BCC_ADDRESS={};
    
    /**
     * Codes passed to OnSendListener.finish; SendMailTask can also return -1, which
     * getResultMsgRes treats as unknown.
     */
    public static final int CODE_MAIL_OK = 800;
    public static final int CODE_MAIL_CANCENL = 801;
    public static final int CODE_MAIL_ERROR = 802;
    
    public String[] toMail;//recipients
    public String fromMail;//from whom
    public String smtpServer;//Use which smtp
    public String content;//content
    public String fwInfo;//fwInfo
    public int apVersionCode;
    public String apVersionName;
    public String subject;
    public String password;
    public String[] ccs;
    public String[] bccs;
    public ArrayList<String> attachment;
    public boolean haveAttachment;
    public int port;
    public String priority;
    
    private OnSendListener mListener;
    private SendTask mSendWorker;
    
    /**
     * toMail, ccs and bccs start out pointing at the shared static arrays, so assign a new array
     * rather than writing into their elements, or the defaults change for every instance.
     */
    public Mail(Context context){
        mContext = context;
        //default info
        toMail=MAIL_TO_MAIL_ADDRESS;
        fromMail=MAIL_FROM_MAIL_ADDRESS;
        
        smtpServer=MAIL_SMTP_SERVER;
        ccs=MAIL_TO_CC_ADDRESS;
        bccs=MAIL_TO_BCC_ADDRESS;
        
        port=MAIL_SMTP_SERVER_PORT;
        password=MAIL_ACCOUNT_PASSWORD;
        priority=SendMailTask.HIGH_PRIORITY;
        haveAttachment=true;
    }
    
    /**
     * The task reads this object's fields on its worker thread, so fields should not change after
     * this call. Each call creates a new task, and mSendWorker keeps only the latest; with
     * USE_SERIAL_EXECUTOR false, several sends can run at once.
     */
    public void send(String content, String subject) {
        this.content=content;
        this.subject=subject;
        mSendWorker = new SendTask();
        if (!USE_SERIAL_EXECUTOR) {
            mSendWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            mSendWorker.execute(this);
        }
    }
    
    /**
     * Any code not listed, including -1, keeps the unknown-error string.
     */
    public static int getResultMsgRes(int result) {
        int resId = R.string.down_unknown_error;
        switch (result) {
        case CODE_MAIL_OK:
            resId = R.string.feedback_send_mail_ok;
            break;
        case CODE_MAIL_CANCENL:
            resId = R.string.feedback_send_mail_cancel;
            break;
        case CODE_MAIL_ERROR:
            resId = R.string.feedback_send_mail_error;
            break;
        }
        return resId;
    }
    
    public static String getResultMsg(int result) {
        return mContext.getResources().getString(getResultMsgRes(result));
    }
    
    public void setOnSendListener(OnSendListener listener) {
        mListener = listener;
    }
    
    /**
     * Each callback calls super first, then forwards to mListener as it stands at callback time; a
     * cancel always reports CODE_MAIL_CANCENL.
     */
    class SendTask extends SendMailTask {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.start();
            }
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mListener != null) {
                mListener.finish(CODE_MAIL_CANCENL);
            }
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mListener != null) {
                mListener.finish(result);
            }
        }
    }
    
    public interface OnSendListener {
        void start();
        void finish(int result);
    }
}
