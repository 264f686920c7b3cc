package com.nordevik.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.nordevik.eserials.R;

/**
 * One RTMP channel: the address and stream key, and buttons to go live and to stop. Only one of
 * the two buttons can be used at a time.
 */
public class CustomLiveDialog extends Dialog {

    public interface RtmpLiveFunc {
        int startRtmp(String url, String name, boolean start);
    }

    private CustomLiveDialog(Activity activity) {
        super(activity, R.style.AlertDialogCustom);
    }

    /**
     * Shows the dialog; living tells whether the channel is live now.
     */
    public static CustomLiveDialog getDialog(Activity activity, boolean living, final RtmpLiveFunc func) {
        final CustomLiveDialog dialog = new CustomLiveDialog(activity);
        dialog.setContentView(R.layout.activity_live_rtmp);
        dialog.findViewById(R.id.live_rtmp_bitrate).setVisibility(View.GONE);
        dialog.findViewById(R.id.layout_live_rtmp_rotation).setVisibility(View.GONE);
        final TextView url = dialog.findViewById(R.id.live_rtmp_url);
        final TextView key = dialog.findViewById(R.id.live_rtmp_key);
        final View start = dialog.findViewById(R.id.live_rtmp_start);
        final View stop = dialog.findViewById(R.id.live_rtmp_stop);
        start.setEnabled(!living);
        stop.setEnabled(living);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean go = v == start;
                if (go && url.getText().length() == 0) {
                    return;
                }
                func.startRtmp(url.getText().toString().trim(), key.getText().toString().trim(), go);
                start.setEnabled(!go);
                stop.setEnabled(go);
            }
        };
        start.setOnClickListener(click);
        stop.setOnClickListener(click);
        dialog.show();
        return dialog;
    }
}
