/*
 * Shows a dialog that cannot be cancelled, with a title string resource and the UTF-8 text of a
 * raw resource, and reports the user's choice to an IListener. Callers set both ids with
 * setTitleAndText and the listener with setListener before showing it. onCreate restores the ids
 * after recreation and reads the text once. onCreateView shows that text and wires the buttons.
 */
package com.nordevik.custom;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nordevik.eserials.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

public class UserPrivacyProtocolDialog extends DialogFragment {

    private static final String TAG = UserPrivacyProtocolDialog.class.getSimpleName();
    /**
     * Only this id and title are saved across recreation, so the listener must be set again after
     * a restore.
     */
    private int rawTextId;
    private int title;
    private String content;
    private IListener listener;

    public void setTitleAndText(int title, int rawTextId) {
        this.title = title;
        this.rawTextId = rawTextId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before read() runs below, because read() opens the resource named by
            // rawTextId.
            title = savedInstanceState.getInt("title", title);
            rawTextId = savedInstanceState.getInt("rawTextId", rawTextId);
        }
        content = read();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("title", title);
        outState.putInt("rawTextId", rawTextId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_privacy_protocol, container);
        TextView tv = view.findViewById(R.id.tv);
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
        // Height is one third of the screen width, for example 360 px on a 1080 px wide screen;
        // the text scrolls within it.
        layoutParams.height = 1 * screenWidth / 3;
        tv.setLayoutParams(layoutParams);
        if (content == null) {
            tv.setText(read());
        } else {
            tv.setText(content);
        }
        // With no listener set, the tap does nothing and the dialog stays open.
        view.findViewById(R.id.btn_agree).setOnClickListener(v -> {
            if (listener != null) {
                listener.agree();
                Objects.requireNonNull(getDialog()).dismiss();
            }
        });
        // Only notifies the listener; back presses and outside touches are disabled below, so the
        // dialog stays open.
        view.findViewById(R.id.btn_reject).setOnClickListener(v -> {
            if (listener != null) {
                listener.reject();
            }
        });
        ((TextView) view.findViewById(R.id.tv_title0)).setText(title);
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        return view;
    }

    private String read() {
        StringBuilder mRecord = new StringBuilder();
        // On an IOException, the text read so far is returned, possibly empty. A separator follows
        // every line, the last included.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getResources().openRawResource(rawTextId), "utf-8"))) {
            String line = null;
            mRecord = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                mRecord.append(line);
                mRecord.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mRecord.toString();
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public interface IListener {
        void agree();

        void reject();
    }
}
