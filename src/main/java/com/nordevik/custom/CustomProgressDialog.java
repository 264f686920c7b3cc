/*
 * Adds two conveniences to ProgressDialog: a message given by resource id and resolved through the
 * dialog's context, and a null-checked way to enable or disable a button.
 */
package com.nordevik.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Button;

/**
 * A ProgressDialog that takes its message as a string resource too and can enable or disable one
 * of its buttons while it shows.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setMessage(int messageResId) {
        // Resolves the id to text and passes it to the CharSequence setMessage.
        setMessage(getContext().getString(messageResId));
    }

    /**
     * whichButton is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. A button
     * that is not there yet (the dialog has not been shown) is left alone.
     */
    public void setButtonEnable(int whichButton, boolean enable) {
        Button button = getButton(whichButton);
        if (button != null) {
            button.setEnabled(enable);
        }
    }
}
