/*
 * getDialog inflates the live layout with its bitrate field hidden, wires start and stop to the
 * caller's RtmpLiveFunc and shows the dialog before returning it. The two buttons are toggled so
 * that only one is enabled at a time. The int that startRtmp returns is never read, so the buttons
 * change whatever it reports.
 */
package com.nordevik.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.nordevik.eserials.R;

/**
 * A dialog for one RTMP live stream: its server address and stream key, with start and stop. The
 * multi-slot form is CustomLiveListDialog.
 */
public class CustomLiveDialog extends AlertDialog {

    public interface RtmpLiveFunc {
        int startRtmp(String url, String name, boolean start);
    }

    /**
     * Private, so instances come only from getDialog.
     */
    private CustomLiveDialog(Activity activity) {
        super(activity, R.style.AlertDialogCustom);
    }

    /**
     * living: whether the stream runs now, so the dialog opens with stop enabled. Start passes the
     * address and key without spaces; an address without an rtmp://, rtmps:// or srt:// scheme is
     * refused with a toast. Stop passes them again with false and closes the dialog.
     */
    public static CustomLiveDialog getDialog(final Activity activity, boolean living, final RtmpLiveFunc func) {
        final CustomLiveDialog dlg = new CustomLiveDialog(activity);
        View view = View.inflate(activity, R.layout.activity_live_rtmp, null);
        view.findViewById(R.id.live_rtmp_bitrate).setVisibility(View.GONE);
        final AutoCompleteTextView url = view.findViewById(R.id.live_rtmp_url);
        final AutoCompleteTextView key = view.findViewById(R.id.live_rtmp_key);
        final Button start = view.findViewById(R.id.live_rtmp_start);
        final Button stop = view.findViewById(R.id.live_rtmp_stop);
        start.setEnabled(!living);
        stop.setEnabled(living);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replaceAll with " " strips space characters only; an empty address is ignored
                // without any message.
                String address = url.getText().toString().replaceAll(" ", "");
                if (address.isEmpty()) {
                    return;
                }
                if (!CustomLiveListDialog.checkUrl(address)) {
                    Toast.makeText(activity, R.string.live_rtmp_url_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog stays open after a start, so the same instance can stop the stream
                // later.
                func.startRtmp(address, key.getText().toString().replaceAll(" ", ""), true);
                start.setEnabled(false);
                stop.setEnabled(true);
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop sends the fields as they read now, without the scheme check.
                func.startRtmp(url.getText().toString().replaceAll(" ", ""),
                        key.getText().toString().replaceAll(" ", ""), false);
                start.setEnabled(true);
                stop.setEnabled(false);
                dlg.dismiss();
            }
        });
        dlg.setView(view);
        // Shown here, so callers receive a dialog that is already on screen.
        dlg.show();
        return dlg;
    }
}
