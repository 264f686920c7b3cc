/*
 * Builds and shows a dialog for starting and stopping up to three RTMP-style live streams, one tab
 * per stream slot. Static fields hold the slot list, the selected slot index and the open dialog,
 * so they survive from one call of getDialog to the next until clear drops the list. Start and
 * stop go through the caller's RtmpLiveFunc, bitrate changes go through VideoEncoderFunc, and
 * bitrate and rotation are saved in EagleSharedReference. Slot data and the URL and key histories
 * shown in the dropdowns are saved and restored through CustomLiveItemManager.
 */
package com.nordevik.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;

import java.util.ArrayList;

public class CustomLiveListDialog {
    /**
     * One stream slot: url and key are what the last start used, while editUrl and editKey hold
     * the text typed in the fields, so that a tab switch can restore them.
     */
    public static class LiveItem{
        String title;
        String editUrl;
        String editKey;
        String url;
        String key;
        int liveID;
        boolean isLiving;
        public LiveItem(){
            title = "LIVE";
            editUrl = "";
            editKey = "";
            url = "rtmp://";
            key = "";
            liveID = 0;
            isLiving = false;
        }
    }
    public interface RtmpLiveFunc{
        int startRtmp(int liveId, String url, String key, boolean isStart, int rotation);
    }
    public interface VideoEncoderFunc{
        int setVideoEncoderBitRate(int bitrate);
    }

    /**
     * Number of slots and tabs; slot ids run from 0 to RTMP_LIVE_COUNT - 1.
     */
    public static final int RTMP_LIVE_COUNT = 3;
    static ArrayList<LiveItem> mLiveItemList;
    static AlertDialog dlg;
    static final String TAG = "CustomLiveListDialog";
    /**
     * Index of the selected slot in mLiveItemList; it also picks the tab that is selected when the
     * dialog is rebuilt.
     */
    static int curLiveID = 0;
    /**
     * Largest number of entries kept in a URL or key history string before the oldest entry is
     * dropped.
     */
    static final int MAX_AUTO_LENGTH = 8;
    static String mUrl = "rtmp://";
    static String mKey = "";

    /**
     * History strings hold entries each preceded by ":::", for example ":::a:::b". A value is
     * appended only if the history does not already contain it, even as part of a longer entry.
     * Splitting on ":::" yields an empty first element, so length - 1 is the entry count. With
     * nine entries, ":::a:::b:::…:::i", the count 9 exceeds 8, indexOf(":::", 1) finds the
     * separator before b, and the result ":::b:::…:::i" keeps the leading separator. A null value
     * leaves the history unchanged.
     */
    private static String addSharePreferenceString(String sharePrefernece, String addStr){
        if (addStr == null || addStr == ""){
            return sharePrefernece;
        }
        if (!sharePrefernece.contains(addStr))
            sharePrefernece = sharePrefernece+":::"+addStr;
        String[] strs = sharePrefernece.split(":::");
        if (strs != null && strs.length-1 > MAX_AUTO_LENGTH){
            int mfirstIndex = sharePrefernece.indexOf(":::", 1);
            sharePrefernece = sharePrefernece.substring(mfirstIndex);

        }
        return  sharePrefernece;
    }
    /**
     * Fills the field's dropdown from a history string, leaving the field without an adapter when
     * the history is null or empty.
     */
    private static void initTextView(Context context, AutoCompleteTextView trans_address, String sharePrefernece){
        String[] addressStrings;
        if (sharePrefernece != null && sharePrefernece != "") {
            if (sharePrefernece.length() > 3) {
                sharePrefernece = sharePrefernece.substring(3); //remove the leading separator
            }
            addressStrings = sharePrefernece.split(":::");
            if (addressStrings != null && addressStrings.length > 0) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_dropdown_item_1line, addressStrings);

                trans_address.setAdapter(adapter);
                // Shows the whole history as soon as the field gains focus, without waiting for
                // typed text.
                trans_address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        AutoCompleteTextView view = (AutoCompleteTextView) v;
                        if (hasFocus) {
                            view.showDropDown();
                        }
                    }
                });
                // Touching an unfocused field sets TYPE_NULL, so the first touch only focuses it
                // and opens the dropdown, and typing is enabled only on a later touch. Returning
                // false lets the field handle the touch as usual.
                trans_address.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final AutoCompleteTextView view = (AutoCompleteTextView) v;
                        if (view.hasFocus()) {
                            view.setInputType(InputType.TYPE_CLASS_TEXT);
                        } else {
                            view.setInputType(InputType.TYPE_NULL);  //disable soft Keyboard
                        }
                        return false;
                    }
                });
            }
        }
    }
    /**
     * Opens a rename dialog for a slot's tab. It is only reached by reselecting the tab that is
     * already selected, so curLiveID is that tab's position.
     */
    private static void EditTabName(Context context, final TabLayout.Tab tab, final CustomLiveItemManager liveItemManager){
        {
            final EditText editName = new EditText(context);
            editName.setText(tab.getText());
            AlertDialog.Builder inputDialog = new AlertDialog.Builder(context);
            inputDialog.setTitle(R.string.live_name_input_hint).setView(editName)
                    .setNegativeButton(R.string.live_name_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            inputDialog.setPositiveButton(R.string.live_name_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String str = editName.getText().toString();
                            tab.setText(str);
                            // The new title is written to the slot and the list is saved with the
                            // histories unchanged; a failed save is only printed.
                            LiveItem item = mLiveItemList.get(curLiveID);
                            item.title = str;
                            try {
                                liveItemManager.savaLiveList(mLiveItemList,
                                        liveItemManager.getUrlPrefence(), liveItemManager.getKeyPrefence());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
        }
    }
    /**
     * Loads the selected slot's edited URL and key into the fields and enables exactly one of
     * start and stop, based on whether that slot is marked as streaming.
     */
    static void updateUI(AutoCompleteTextView url, AutoCompleteTextView key, Button button_start, Button button_stop){
        LiveItem item = mLiveItemList.get(curLiveID);
        url.setText(item.editUrl);
        key.setText(item.editKey);
        // Dropping focus resets both fields to the state where the first touch only focuses them.
        url.clearFocus();
        key.clearFocus();

        if(item.isLiving){
            button_start.setEnabled(false);
            button_stop.setEnabled(true);
        }else{
            button_start.setEnabled(true);
            button_stop.setEnabled(false);
        }
    }
    /**
     * Discards every slot, so the next getDialog builds a fresh list titled "1" to "3" with
     * nothing streaming.
     */
    public static void clear() {
        if(mLiveItemList != null) {
            mLiveItemList.clear();
            mLiveItemList = null;
        }
    }
    /**
     * Same as the five-argument form with the rotation choice hidden.
     */
    public static AlertDialog getDialog(Context context, boolean visible, final RtmpLiveFunc livefunc, final VideoEncoderFunc encoderFunc){
        return getDialog(context, visible, livefunc, encoderFunc, false);
    }
    public static AlertDialog getDialog(final Context context, boolean visible, final RtmpLiveFunc livefunc, final VideoEncoderFunc encoderFunc, boolean showRotation){

        // Only one instance is kept on screen; the previous one is closed before a new one is
        // built.
        if(dlg != null){
            dlg.dismiss();
        }
        if (mLiveItemList == null) {
            mLiveItemList = new ArrayList<>();
            // Creates the slots with ids 0, 1 and 2 and titles "1", "2" and "3".
            for(int i =0; i<+RTMP_LIVE_COUNT; i++){
                LiveItem item = new LiveItem();
                item.title = ""+(i+1);
                item.liveID = i;
                item.isLiving = false;
                mLiveItemList.add(item);
            }
        }
        View dialogView = View.inflate(context, R.layout.activity_live_rtmp,null);

        LinearLayout rototion_layout = (LinearLayout)dialogView.findViewById(R.id.layout_live_rtmp_rotation);
        RadioGroup rototion_radiogroup = (RadioGroup)dialogView.findViewById(R.id.live_rtmp_rotation);

        // When showRotation is false the rotation row keeps the visibility set in the layout.
        if(showRotation){
            rototion_layout.setVisibility(View.VISIBLE);
        }
        final AutoCompleteTextView trans_address = (AutoCompleteTextView)dialogView.findViewById(R.id.live_rtmp_url);
        final AutoCompleteTextView trans_key = (AutoCompleteTextView)dialogView.findViewById(R.id.live_rtmp_key);
        final EditText trans_bitrate = (EditText)dialogView.findViewById(R.id.live_rtmp_bitrate);
        final Button rtmp_start = (Button)dialogView.findViewById(R.id.live_rtmp_start);
        final Button rtmp_stop = (Button)dialogView.findViewById(R.id.live_rtmp_stop);
        final EagleSharedReference mReference = EagleSharedReference.getSharedReference(context);
        final CustomLiveItemManager liveItemManager = new CustomLiveItemManager(context);
        // The bitrate field is in megabits per second. A value of 4 to 20 is saved and applied as
        // bits per second, so 8 becomes 8,000,000. Text that does not parse is caught and ignored.
        trans_bitrate.addTextChangedListener(new TextWatcher() {
                                                 @Override
                                                 public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                                 }

                                                 @Override
                                                 public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                                 }

                                                 @Override
                                                 public void afterTextChanged(Editable editable) {
                                                     if (encoderFunc != null && editable.toString() != "") {
                                                         try{
                                                             int bitRate = Integer.parseInt(trans_bitrate.getText().toString());
                                                             if(bitRate > 3 && bitRate < 21){//bitrate is between 4m and 20m
                                                                 mReference.setAppSharePreference(
                                                                         EagleSharedReference.REF_KEY_RTMP_BITRATE,
                                                                         bitRate);
                                                                 encoderFunc.setVideoEncoderBitRate(bitRate*1000*1000);
                                                             }
                                                         }catch (Exception e){
                                                             e.printStackTrace();
                                                         }
                                                     }
                                                 }
                                             }
        );
        // Start first requires a non-empty URL containing one of the accepted schemes, then copies
        // the URL and key into both the live and the edited fields of the selected slot.
        View.OnClickListener mOnStartRTMPClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = trans_address.getText().toString();
                if(url.length() <= 0)
                    return;
                if (!checkUrl(url)) {
                    Toast.makeText(context, "url格式错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                LiveItem item =mLiveItemList.get(curLiveID);
                item.url = url;
                item.editUrl = url;
                String key = trans_key.getText().toString();
                item.editKey = key;
                item.key = key;


                // With a start callback, an empty bitrate field returns before anything is saved.
                // Otherwise the stream starts with spaces removed from the URL and key, using the
                // stored rotation. The slot is marked as streaming whatever startRtmp returns.
                if (livefunc != null) {
                    if(trans_bitrate.getText().toString().isEmpty())
                        return;
                    int bitRate = Integer.parseInt(trans_bitrate.getText().toString());
                    if(bitRate > 3 && bitRate < 21){//bitrate is between 4m and 20m
                        mReference.setAppSharePreference(
                                EagleSharedReference.REF_KEY_RTMP_BITRATE,
                                bitRate);
                        encoderFunc.setVideoEncoderBitRate(bitRate*1000*1000);
                    }
                    int rotation = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_RTMP_ROTATION);
                    Log.d(TAG, "start rtmp url "+url);
                    Log.d(TAG, "rotation:"+rotation);
                    livefunc.startRtmp(curLiveID, trans_address.getText().toString().replaceAll(" ",""), trans_key.getText().toString().replaceAll(" ",""), true, rotation);
                    item.isLiving = true;
                }
                // Saves the slots and adds the URL and key to their histories, then refreshes the
                // buttons so that stop becomes the enabled one.
                try {
                    liveItemManager.savaLiveList(mLiveItemList, addSharePreferenceString(liveItemManager.getUrlPrefence(), item.url), addSharePreferenceString(liveItemManager.getKeyPrefence(), item.key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateUI(trans_address, trans_key, rtmp_start, rtmp_stop);
            }
        };


        rtmp_start.setOnClickListener(mOnStartRTMPClicked);


        // Stop calls the same callback with empty URL and key, false and rotation 0, then marks
        // the slot idle and closes the dialog.
        View.OnClickListener mOnStopRTMPClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mLiveItemList!=null){
                    LiveItem item =mLiveItemList.get(curLiveID);
                    item.isLiving = false;
                    livefunc.startRtmp(curLiveID, "", "", false, 0);
                    updateUI(trans_address, trans_key ,rtmp_start,rtmp_stop);
                    dlg.dismiss();
                }
            }
        };
        rtmp_stop.setOnClickListener(mOnStopRTMPClicked);

        // Maps the three radio buttons to stored rotations: left 90, none 0, right 270.
        rototion_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.left_rotation) {
                    mReference.setAppSharePreference(
                            EagleSharedReference.REF_KEY_RTMP_ROTATION,
                            90);
                } else if (i == R.id.no_rotation) {
                    mReference.setAppSharePreference(
                            EagleSharedReference.REF_KEY_RTMP_ROTATION,
                            0);
                } else if (i == R.id.right_rotation) {
                    mReference.setAppSharePreference(
                            EagleSharedReference.REF_KEY_RTMP_ROTATION,
                            270);
                }
            }
        });
        // Runs before the fields are filled, so updateUI shows whatever the manager leaves in the
        // list; a failure is printed and the in-memory slots are kept.
        try {
            liveItemManager.initLiveList(mLiveItemList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored bitrate outside 4 to 20 leaves the field as the layout sets it.
        int bitRate = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_RTMP_BITRATE);
        if(3 < bitRate && bitRate < 21){//bitrate is between 4m and 20m
            trans_bitrate.setText(Integer.toString(bitRate));
        }

        int rotation = mReference.getAppSharePreferenceInt(EagleSharedReference.REF_KEY_RTMP_ROTATION);
        // Any stored rotation other than 0, 90 or 270 leaves no radio button checked. Because the
        // listener is already attached, checking a button writes the same value back.
        switch (rotation){
            case 0:
                ((RadioButton)dialogView.findViewById(R.id.no_rotation)).setChecked(true);
                break;
            case 90:
                ((RadioButton)dialogView.findViewById(R.id.left_rotation)).setChecked(true);
                break;
            case 270:
                ((RadioButton)dialogView.findViewById(R.id.right_rotation)).setChecked(true);
                break;
        }
        String sharePrefernece = liveItemManager.getUrlPrefence();
        initTextView(context, trans_address, sharePrefernece);
        sharePrefernece = liveItemManager.getKeyPrefence();
        initTextView(context, trans_key, sharePrefernece);
        updateUI(trans_address, trans_key, rtmp_start, rtmp_stop);
        TabLayout mTabLayout = new TabLayout(context);
        // Tabs are added and the current one selected before the listener is attached, so setting
        // them up does not change curLiveID.
        for(int i = 0;i<RTMP_LIVE_COUNT;i++){
            TabLayout.Tab tab = mTabLayout.newTab();
            mTabLayout.addTab(tab.setText(mLiveItemList.get(i).title));
            if(i == curLiveID)
                tab.select();
        }
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                curLiveID = tab.getPosition();
                updateUI(trans_address, trans_key ,rtmp_start,rtmp_stop);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The unselected tab's typed URL and key are kept in its slot, so switching back
                // to it restores them through updateUI.
                LiveItem item = mLiveItemList.get(tab.getPosition());
                item.editUrl = trans_address.getText().toString();
                item.editKey = trans_key.getText().toString();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                EditTabName(context, tab, liveItemManager);
            }
        });

        LinearLayout view =new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(mTabLayout);
        view.addView(dialogView);

        // Tabs sit above the inflated form in one vertical layout; the dialog is kept in dlg so
        // that stop and the next getDialog can dismiss it.
        dlg = new CustomDialogBuilder(context, R.style.AlertDialogCustom)
                .setCancelable(true)
                .setView(view)
                .show();
        return dlg;
    }
    static boolean checkUrl(String url){
        if(true == url.contains("rtmps://") ||true == url.contains("rtmp://") ||true == url.contains("srt://") )  //accepts rtmp, rtmps and srt urls
            return true;
        else
            return false;
    }
}
