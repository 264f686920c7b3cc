/*
 * Backs an Android list of camera settings menus. The field mData holds the rows on screen, and
 * navigation methods swap it for one of the row tables or for a choice list built from a camera
 * config. Rows tied to the camera are requested one by one through CameraController; each reply
 * lands in mValues and triggers a refresh. Rows stored on the phone live in shared preferences,
 * and their choice arrays sit in mLocalValues, which the constructor fills. The static mCurrentKey
 * records which setting a choice list belongs to, so setListChoice knows whether to write a
 * preference or send a camera request. getView inflates one of three row layouts by item type and
 * builds a NumberPicker for integer-range settings.
 */
package com.nordevik.custom;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomSettingListViewAdapter extends BaseAdapter {
    /**
     * Log tag used by every Log call in the adapter.
     */
    public final String TAG = "SettingLstAdpter";
    /**
     * Group names are matched case-insensitively by setListByGroup, and action keys appear as keys
     * of TYPE_ACTION rows; renaming one means updating both the tables and that matcher.
     */
    public static final String TIME_CODE_GROUP = "TimeCode";
    public static final String TIME_CODE_VALUE_GROUP = "TimeCode Value";
    public static final String PROFILE_GROUP = "Profile";
    public static final String IMPORT_PROFILE_ACTION = "import_profile";
    public static final String EXPORT_PROFILE_ACTION = "export_profile";
    public static final String WHITE_BALANCE_GROUP = "White Balance";
    public static final String EXPOSURE_GROUP = "Exposure";
    public static final String FILE_NAME_GROUP = "File";
    public static final String TIME_CODE_ACTION_RESET = "tc_reset";
    public static final String TIME_CODE_ACTION_MAUNAL_INPUT = "tc_manual_input";
    public static final String TIME_CODE_ACTION_CURRENT_TIME = "tc_current_time";
    public static final String OTHERS_CONTROL_PANEL_GROUP = "Controls Others";
    public static final String REMOVE_LUT_ACTION = "remove_ext_lut";
    public static final String OTHER_PHONE_SETTING_GROUP = "Other Phone Setting";
    public static final String SINGLE_COLOR_GROUP = "Single color";
    public static final String MANAGE_LUT_ACTION = "manage_lut";
    public static final String SYNC_TIME_ACTION = "sync_time";
    public static final String FORMAT_CARD_ACTION = "format_card";
    public static final String CAMERA_RESET_ALL_ACTION = "reset_call_setting";
    public static final String FRAME_LINE_GROUP = "Frame Line";
    public static final String CENTER_MASK_GROUP = "Center Mask";
    public static final String PEAK_GROUP = "Peak";


    /**
     * Static, so it is shared by every adapter instance. setListByItem sets it to the tapped row's
     * key, and setListChoice and the number picker listener read it to know which setting a choice
     * or value applies to.
     */
    private static String mCurrentKey;

    private CameraController mCameraController;
    EagleSharedReference mSharedPrefrence;
    /**
     * Told the index of the selected choice after a choice array is applied, so the host can
     * position the list on it.
     */
    AdapterChangedPoslListener mPosListener;

    /**
     * Package-private setter; without a listener the position callbacks are skipped.
     */
    void setmPosListener(AdapterChangedPoslListener posListener) {
        mPosListener = posListener;
    }

    /**
     * Called from setListByCameraItemKey and setChoiceForLocalItem, and only with a position of
     * zero or more.
     */
    public interface AdapterChangedPoslListener {
        void onNewAdapterArrayApplied(int position);
    }


    /**
     * Returns the cached camera config for the key, or null until a reply for that key has
     * arrived.
     */
    public CameraConfig getValue(String mKey) {
        return mValues.get(mKey);
    }


    /**
     * Top-level menu: a few camera shortcuts, then a separator row with an empty key (so no camera
     * request is made for it), then group rows whose keys are the names setListByGroup recognizes.
     */
    public ItemData[] SETTINGS_ARRAY = new ItemData[]{
            new ItemData("resolution", R.string.config_key_resolution, TYPE_ITEM),
            new ItemData("project_fps", R.string.config_key_fps, TYPE_ITEM),
            new ItemData("movvfr", R.string.config_key_vfr, TYPE_ITEM),
            new ItemData("video_encoder", R.string.config_key_video_encoder, TYPE_ITEM),
            new ItemData("rec_proxy_file", R.string.config_key_proxy_file, TYPE_ITEM),
            new ItemData("lut", R.string.config_key_lut, TYPE_ITEM),
            new ItemData("sharpness", R.string.eagle_config_k_sharpness, TYPE_ITEM),
            new ItemData("", R.string.general, TYPE_SEPARATOR),

            new ItemData("Image", R.string.setting_type_image, TYPE_GROUP),
            new ItemData("Record", R.string.config_group_record, TYPE_GROUP),
            new ItemData("Video", R.string.config_group_video, TYPE_GROUP),
            new ItemData("Audio", R.string.config_group_audio, TYPE_GROUP),
            new ItemData("Focus", R.string.config_group_focus, TYPE_GROUP),
            new ItemData("General", R.string.general, TYPE_GROUP),

            new ItemData("", R.string.others, TYPE_SEPARATOR),
            new ItemData("Looks", R.string.config_group_looks, TYPE_GROUP),
            new ItemData("Scope", R.string.config_group_oscilloscope, TYPE_GROUP),
            new ItemData("Assist", R.string.config_group_auxilary_tool, TYPE_GROUP),

            new ItemData(OTHER_PHONE_SETTING_GROUP, R.string.others, TYPE_GROUP),
            new ItemData(PROFILE_GROUP, R.string.profile, TYPE_GROUP),


    };


    /**
     * Same rows as SETTINGS_ARRAY without the trailing Others section; disableSettingsModule
     * substitutes it.
     */
    public ItemData[] SETTINGS_WITHOUT_SETTING_ARRAY = new ItemData[]{
            new ItemData("resolution", R.string.config_key_resolution, TYPE_ITEM),
            new ItemData("project_fps", R.string.config_key_fps, TYPE_ITEM),
            new ItemData("movvfr", R.string.config_key_vfr, TYPE_ITEM),
            new ItemData("video_encoder", R.string.config_key_video_encoder, TYPE_ITEM),
            new ItemData("rec_proxy_file", R.string.config_key_proxy_file, TYPE_ITEM),
            new ItemData("lut", R.string.config_key_lut, TYPE_ITEM),
            new ItemData("sharpness", R.string.eagle_config_k_sharpness, TYPE_ITEM),
            new ItemData("", R.string.general, TYPE_SEPARATOR),

            new ItemData("Image", R.string.setting_type_image, TYPE_GROUP),
            new ItemData("Record", R.string.config_group_record, TYPE_GROUP),
            new ItemData("Video", R.string.config_group_video, TYPE_GROUP),
            new ItemData("Audio", R.string.config_group_audio, TYPE_GROUP),
            new ItemData("Focus", R.string.config_group_focus, TYPE_GROUP),
            new ItemData("General", R.string.general, TYPE_GROUP),


    };

    /**
     * Rows stored in preferences on the phone; their choice arrays are registered in
     * initLocalItems under the same keys.
     */
    public ItemData[] OTHER_IN_PHONE_SETTING_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_VOLUMNE_KEY_RECORD_OR_CAPTURE, R.string.volumn_key_mapping, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_SHUTTER_SOUND, R.string.shutter_sound, TYPE_LOCAL_ITEM),

    };
    /**
     * Action rows: getView shows only the label, and getConfigValuesFromCamera skips them because
     * they are neither items nor number ranges.
     */
    public ItemData[] PROFILE_ACTION_ARRAY = new ItemData[]{
            new ItemData(IMPORT_PROFILE_ACTION, R.string.import_action, TYPE_ACTION),
            new ItemData(EXPORT_PROFILE_ACTION, R.string.export_action, TYPE_ACTION),

    };

    /**
     * Row 0 is the Looks type item; setupLooksArray sets its enabled flag from the camera's lut
     * value, and getView greys the row out when the flag is false.
     */
    public ItemData[] LOOKS_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_LOOKS_TYPE, R.string.config_group_looks, TYPE_LOCAL_ITEM),
            new ItemData(MANAGE_LUT_ACTION, R.string.manage_looks, TYPE_ACTION),
            new ItemData(REMOVE_LUT_ACTION, R.string.remove_looks, TYPE_ACTION),
    };
    /**
     * Mixes local items with nested groups (Peak, Center Mask, Frame Line) that setListByGroup
     * maps to their own arrays.
     */
    public ItemData[] Assit_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_ASSIST_TOOL_TYPE, R.string.tools, TYPE_LOCAL_ITEM),
            new ItemData(PEAK_GROUP, R.string.tools_peak, TYPE_GROUP),
            new ItemData(EagleSharedReference.REF_KEY_SINGLECOLOR_MODE, R.string.tools_single_color, TYPE_LOCAL_ITEM),
            new ItemData(CENTER_MASK_GROUP, R.string.tools_center_mask, TYPE_GROUP),
            new ItemData(FRAME_LINE_GROUP, R.string.tools_frame_lines, TYPE_GROUP),
            new ItemData(EagleSharedReference.REF_KEY_GRIDS_ON, R.string.tools_grids, TYPE_LOCAL_ITEM),
    };
    /**
     * The first key maps to BEAUTY_TYPES; the four level keys get 0 to 100 choice arrays from
     * initBeautyChoices.
     */
    public ItemData[] BEAUTY_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_BEAUTY_TYPE, R.string.face_beauty, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_BEAUTY_EYE, R.string.face_beauty_eye, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_BEAUTY_CHEEK, R.string.face_beauty_cheek, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_BEAUTY_WHITE, R.string.face_beauty_white, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_BEAUTY_SMOOTH, R.string.face_beauty_smooth, TYPE_LOCAL_ITEM),
    };

    public ItemData[] Scope_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_SCOPE_TOOL_TYPE, R.string.scope_type, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_SCOPE_TOOL_WORK_ON, R.string.scope_data, TYPE_LOCAL_ITEM),
    };

    public ItemData[] ZEBRA_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_SCOPE_TOOL_TYPE, R.string.scope_type, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_SCOPE_TOOL_WORK_ON, R.string.scope_data, TYPE_LOCAL_ITEM),
    };


    /**
     * Peak tool settings, each resolved through mLocalValues when tapped.
     */
    public ItemData[] PEAK_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_PEAK_MODE, R.string.peak_mode, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_PEAK_COLOR, R.string.peak_color, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_PEAK_SENSITIVITY, R.string.peak_sensitivity, TYPE_LOCAL_ITEM),
    };

    /**
     * Center mask switch and color, both saved as integer preferences.
     */
    public ItemData[] CENTER_MASK_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_CENTER_MASK_ON, R.string.tools_center_mask, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_CENTER_MASK_COLOR, R.string.color, TYPE_LOCAL_ITEM),
    };

    /**
     * Frame line scale and color, both saved as integer preferences.
     */
    public ItemData[] FRAME_LINES_ARRAY = new ItemData[]{
            new ItemData(EagleSharedReference.REF_KEY_FRAME_LINE_TYPE, R.string.scale, TYPE_LOCAL_ITEM),
            new ItemData(EagleSharedReference.REF_KEY_FRAME_LINE_COLOR, R.string.color, TYPE_LOCAL_ITEM),
    };


    /**
     * Rows shown for Type.WHITE_BALANCE; each key is fetched from the camera.
     */
    public ItemData[] WHITE_BALANCE_ARRAY = new ItemData[]{
            new ItemData("wb", R.string.eagle_config_k_white_balance, TYPE_ITEM),
            new ItemData("mwb", R.string.config_key_mwb, TYPE_ITEM),
            new ItemData("tint", R.string.eagle_config_k_tint, TYPE_ITEM),
            new ItemData("wb_priority", R.string.config_key_wb_priority, TYPE_ITEM),
            new ItemData("lock_awb_in_rec", R.string.config_key_lock_record_awb, TYPE_ITEM),

    };
    /**
     * Positions in EXPOSURE_ARRAY of the "shutter_spd" row (index 2) and the
     * "max_exp_shutter_time" row (index 9); syncCameraShutterStatus overwrites these two slots, so
     * adding or removing rows before them requires changing these values.
     */
    int SHUTTER_TYPE = 2;
    int MAX_SHUTTER_TYPE = 9;
    /**
     * Changed in place by syncCameraShutterStatus, so the shutter rows it holds depend on the last
     * shutter-mode reply.
     */
    public ItemData[] EXPOSURE_ARRAY = new ItemData[]{
            new ItemData("flicker", R.string.eagle_config_k_flicker, TYPE_ITEM),
            new ItemData("ev", R.string.eagle_config_k_ev, TYPE_ITEM),
            new ItemData("shutter_spd", R.string.eagle_config_k_shutter_speed, TYPE_ITEM),
            new ItemData("iris", R.string.eagle_config_k_iris, TYPE_ITEM),
            new ItemData("iso", R.string.eagle_config_k_iso, TYPE_ITEM),
            new ItemData("eND", R.string.eagle_config_k_end, TYPE_ITEM),
            new ItemData("max_iso", R.string.config_key_max_iso, TYPE_ITEM),
            new ItemData("min_iso", R.string.config_key_min_iso, TYPE_ITEM),
            new ItemData("dual_iso", R.string.config_key_dual_iso, TYPE_ITEM),
            new ItemData("max_exp_shutter_time", R.string.config_key_max_shutter_time, TYPE_ITEM),
            new ItemData("meter_mode", R.string.eagle_config_k_metering, TYPE_ITEM),
            new ItemData("sht_operation", R.string.config_key_shutter_operation, TYPE_ITEM),
            new ItemData("iso_ctrl", R.string.config_key_iso_control, TYPE_ITEM),
            new ItemData("ae_speed", R.string.config_key_ae_speed, TYPE_ITEM),
            new ItemData("lock_ae_in_rec", R.string.config_key_lock_record_ae, TYPE_ITEM)

    };

    /**
     * Record group: camera items plus nested File and TimeCode groups.
     */
    public ItemData[] RECORD_ARRAY = new ItemData[]{
            new ItemData("resolution", R.string.config_key_resolution, TYPE_ITEM),
            new ItemData("record_mode", R.string.config_key_record_mode, TYPE_ITEM),
            new ItemData("project_fps", R.string.config_key_fps, TYPE_ITEM),
            new ItemData("video_tl_interval", R.string.timelapse_interval, TYPE_ITEM),
            new ItemData("record_file_format", R.string.config_key_file_format, TYPE_ITEM),
            new ItemData("split_duration", R.string.eagle_config_k_split_duration, TYPE_ITEM),
            new ItemData("rec_fps", R.string.config_key_record_fps, TYPE_ITEM),
            new ItemData("preroll", R.string.config_key_preroll, TYPE_ITEM),
            new ItemData("preroll_duration", R.string.config_key_preroll_duration, TYPE_ITEM),
            new ItemData(FILE_NAME_GROUP, R.string.file_name_setting, TYPE_GROUP),
            new ItemData(TIME_CODE_GROUP, R.string.setting_time_code, TYPE_GROUP),

    };


    /**
     * Video group rows, selected by setListByGroup for "Video".
     */
    public ItemData[] VEDIO_ARRAY = new ItemData[]{
            new ItemData("movvfr", R.string.config_key_vfr, TYPE_ITEM),
            new ItemData("video_encoder", R.string.config_key_video_encoder, TYPE_ITEM),
            new ItemData("rec_proxy_file", R.string.config_key_proxy_file, TYPE_ITEM),
            new ItemData("bitrate_level", R.string.config_key_bitrate_level, TYPE_ITEM),
            new ItemData("rotation", R.string.eagle_config_k_rotation, TYPE_ITEM),
            new ItemData("compose_mode", R.string.config_key_wdr, TYPE_ITEM),
            new ItemData("vfr_ctrl", R.string.config_key_vfr_control, TYPE_ITEM),
            new ItemData("crop_sensor", R.string.config_key_crop_sensor, TYPE_ITEM),
            new ItemData("low_jello", R.string.config_key_low_jello, TYPE_ITEM),
            new ItemData("photo_q", R.string.config_key_photo_quality, TYPE_ITEM),
    };


    /**
     * Audio group rows, selected for "Audio".
     */
    public ItemData[] AUDIO_ARRAY = new ItemData[]{
            new ItemData("primary_audio", R.string.config_key_audio_encoder, TYPE_ITEM),
            new ItemData("audio_channel", R.string.config_key_audio_input, TYPE_ITEM),
            new ItemData("audio_input_gain", R.string.config_key_audio_input_gain, TYPE_ITEM),
            new ItemData("audio_output_gain", R.string.config_key_audio_output_gain, TYPE_ITEM),
            new ItemData("audio_phantom_power", R.string.config_key_audio_phatom, TYPE_ITEM),
    };


    /**
     * Image group rows, selected for "Image".
     */
    public ItemData[] IMAGE_ARRAY = new ItemData[]{
            new ItemData("lut", R.string.config_key_lut, TYPE_ITEM),
            new ItemData("sharpness", R.string.eagle_config_k_sharpness, TYPE_ITEM),
            new ItemData("noise_reduction", R.string.eagle_config_k_noise_reduction, TYPE_ITEM),
            new ItemData("brightness", R.string.eagle_config_k_brightness, TYPE_ITEM),
            new ItemData("saturation", R.string.eagle_config_k_saturation, TYPE_ITEM),
            new ItemData("contrast", R.string.eagle_config_k_contrast, TYPE_ITEM),
            new ItemData("luma_level", R.string.config_key_luma_level, TYPE_ITEM),
            new ItemData("vignette", R.string.eagle_config_k_vignette_correction, TYPE_ITEM),
            new ItemData("ois_mode", R.string.config_key_ois_mode, TYPE_ITEM),
    };


    /**
     * Focus group rows, selected for "Focus".
     */
    public ItemData[] FOCUS_ARRAY = new ItemData[]{
            new ItemData("focus", R.string.eagle_config_k_method, TYPE_ITEM),
            new ItemData("af_mode", R.string.eagle_config_k_af_mode, TYPE_ITEM),
            new ItemData("af_area", R.string.config_k_af_area, TYPE_ITEM),
            new ItemData("lens_focus_spd", R.string.focus_speed, TYPE_ITEM),
            new ItemData("caf", R.string.eagle_config_k_continue_af, TYPE_ITEM),
            new ItemData("live_caf", R.string.config_key_live_caf, TYPE_ITEM),
            new ItemData("caf_sens", R.string.eagle_caf_sensitivity, TYPE_ITEM),
            new ItemData("caf_range", R.string.eagle_caf_range, TYPE_ITEM),

    };

    /**
     * Rows under the File group: camera id and reel name.
     */
    public ItemData[] FILE_NAME_ARRAY = new ItemData[]{
            new ItemData("camera_id", R.string.camera_id, TYPE_ITEM),
            new ItemData("reelname", R.string.reel_id, TYPE_ITEM),

    };
    /**
     * Row 0 is a nested group that opens TIME_CODE_VALUE_ARRAY; the rest are camera items.
     */
    public ItemData[] TIME_CODE_ARRAY = new ItemData[]{
            new ItemData(TIME_CODE_VALUE_GROUP, R.string.time_code_value, TYPE_GROUP),
            new ItemData("tc_count_up", R.string.time_code_countup, TYPE_ITEM),
            new ItemData("tc_drop_frame", R.string.time_code_mode, TYPE_ITEM),
            new ItemData("tc_hdmi_dispaly", R.string.time_code_hdmi, TYPE_ITEM),

    };

    /**
     * Timecode actions; being TYPE_ACTION, none of them is fetched from the camera.
     */
    public ItemData[] TIME_CODE_VALUE_ARRAY = new ItemData[]{
            new ItemData(TIME_CODE_ACTION_RESET, R.string.time_code_reset, TYPE_ACTION),
            new ItemData(TIME_CODE_ACTION_MAUNAL_INPUT, R.string.time_code_manual_input, TYPE_ACTION),
            new ItemData(TIME_CODE_ACTION_CURRENT_TIME, R.string.time_code_current_time, TYPE_ACTION),

    };
    /**
     * Shown for the "General" group; only its TYPE_ITEM rows are fetched, and the actions are
     * shown as plain labels.
     */
    public ItemData[] OTHERS_ARRAY = new ItemData[]{
            new ItemData(CAMERA_RESET_ALL_ACTION, R.string.reset_all_settings, TYPE_ACTION),
            new ItemData(FORMAT_CARD_ACTION, R.string.eagle_config_ap_format_card, TYPE_ACTION),
            new ItemData("hdmi_osd", R.string.eagle_config_k_hdmi_osd, TYPE_ITEM),
            new ItemData("hdmi_fmt", R.string.eagle_config_k_hdmi_fmt, TYPE_ITEM),
            new ItemData("use_edid", R.string.config_key_use_edid, TYPE_ITEM),
            new ItemData("led", R.string.config_key_led, TYPE_ITEM),
            new ItemData("desqueeze", R.string.desqueeze_display, TYPE_ITEM),
            new ItemData(SYNC_TIME_ACTION, R.string.eagle_config_ap_sync_time, TYPE_ACTION),

    };
    /**
     * Like WHITE_BALANCE_ARRAY without wb_priority; used both for Type.CONTROL_WHITE_BALANCE and
     * for WHITE_BALANCE_GROUP in setListByGroup.
     */
    public ItemData[] WHITE_BALANCE_CONTROL_PANEL_ARRAY = new ItemData[]{

            new ItemData("wb", R.string.eagle_config_k_white_balance, TYPE_ITEM),
            new ItemData("mwb", R.string.config_key_mwb, TYPE_ITEM),
            new ItemData("tint", R.string.eagle_config_k_tint, TYPE_ITEM),
            new ItemData("lock_awb_in_rec", R.string.config_key_lock_record_awb, TYPE_ITEM),

    };


    /**
     * Minimal panel with resolution and frame rate, for Type.CONTROL_MOVFMT.
     */
    public ItemData[] MOVFMT_CONTROL_PANEL_ARRAY = new ItemData[]{
            new ItemData("resolution", R.string.config_key_resolution, TYPE_ITEM),
            new ItemData("project_fps", R.string.config_key_fps, TYPE_ITEM),

    };
    /**
     * Same rows as OTHERS_ARRAY; chosen for OTHERS_CONTROL_PANEL_GROUP.
     */
    public ItemData[] OTHER_CONTROL_PANEL_ARRAY = new ItemData[]{
            new ItemData(CAMERA_RESET_ALL_ACTION, R.string.reset_all_settings, TYPE_ACTION),
            new ItemData(FORMAT_CARD_ACTION, R.string.eagle_config_ap_format_card, TYPE_ACTION),
            new ItemData("hdmi_osd", R.string.eagle_config_k_hdmi_osd, TYPE_ITEM),
            new ItemData("hdmi_fmt", R.string.eagle_config_k_hdmi_fmt, TYPE_ITEM),
            new ItemData("use_edid", R.string.config_key_use_edid, TYPE_ITEM),
            new ItemData("led", R.string.config_key_led, TYPE_ITEM),
            new ItemData("desqueeze", R.string.desqueeze_display, TYPE_ITEM),
            new ItemData(SYNC_TIME_ACTION, R.string.eagle_config_ap_sync_time, TYPE_ACTION),

    };
    /**
     * Single flat list of the Record, Video, Audio and Focus rows under separators, followed by
     * group rows for the remaining sections; chosen for Type.CONTROL_PANAL_ALL.
     */
    public ItemData[] ALLCONTROL_PANEL_ARRAY = new ItemData[]{
            new ItemData("", R.string.config_group_record, TYPE_SEPARATOR),

            new ItemData("resolution", R.string.config_key_resolution, TYPE_ITEM),
            new ItemData("record_mode", R.string.config_key_record_mode, TYPE_ITEM),
            new ItemData("project_fps", R.string.config_key_fps, TYPE_ITEM),
            new ItemData("video_tl_interval", R.string.timelapse_interval, TYPE_ITEM),
            new ItemData("record_file_format", R.string.config_key_file_format, TYPE_ITEM),
            new ItemData("split_duration", R.string.eagle_config_k_split_duration, TYPE_ITEM),
            new ItemData("rec_fps", R.string.config_key_record_fps, TYPE_ITEM),
            new ItemData("preroll", R.string.config_key_preroll, TYPE_ITEM),
            new ItemData("preroll_duration", R.string.config_key_preroll_duration, TYPE_ITEM),
            new ItemData(FILE_NAME_GROUP, R.string.file_name_setting, TYPE_GROUP),
            new ItemData(TIME_CODE_GROUP, R.string.setting_time_code, TYPE_GROUP),

            new ItemData("", R.string.config_group_video, TYPE_SEPARATOR),

            new ItemData("movvfr", R.string.config_key_vfr, TYPE_ITEM),
            new ItemData("video_encoder", R.string.config_key_video_encoder, TYPE_ITEM),
            new ItemData("rec_proxy_file", R.string.config_key_proxy_file, TYPE_ITEM),
            new ItemData("bitrate_level", R.string.config_key_bitrate_level, TYPE_ITEM),
            new ItemData("rotation", R.string.eagle_config_k_rotation, TYPE_ITEM),
            new ItemData("compose_mode", R.string.config_key_wdr, TYPE_ITEM),
            new ItemData("vfr_ctrl", R.string.config_key_vfr_control, TYPE_ITEM),
            new ItemData("crop_sensor", R.string.config_key_crop_sensor, TYPE_ITEM),
            new ItemData("low_jello", R.string.config_key_low_jello, TYPE_ITEM),
            new ItemData("photo_q", R.string.config_key_photo_quality, TYPE_ITEM),

            new ItemData("", R.string.config_group_audio, TYPE_SEPARATOR),
            new ItemData("primary_audio", R.string.config_key_audio_encoder, TYPE_ITEM),
            new ItemData("audio_channel", R.string.config_key_audio_input, TYPE_ITEM),
            new ItemData("audio_input_gain", R.string.config_key_audio_input_gain, TYPE_ITEM),
            new ItemData("audio_output_gain", R.string.config_key_audio_output_gain, TYPE_ITEM),
            new ItemData("audio_phantom_power", R.string.config_key_audio_phatom, TYPE_ITEM),

            new ItemData("", R.string.config_group_focus, TYPE_SEPARATOR),
            new ItemData("focus", R.string.eagle_config_k_method, TYPE_ITEM),
            new ItemData("af_mode", R.string.eagle_config_k_af_mode, TYPE_ITEM),
            new ItemData("af_area", R.string.config_k_af_area, TYPE_ITEM),
            new ItemData("lens_focus_spd", R.string.focus_speed, TYPE_ITEM),
            new ItemData("caf", R.string.eagle_config_k_continue_af, TYPE_ITEM),
            new ItemData("live_caf", R.string.config_key_live_caf, TYPE_ITEM),
            new ItemData("caf_sens", R.string.eagle_caf_sensitivity, TYPE_ITEM),
            new ItemData("caf_range", R.string.eagle_caf_range, TYPE_ITEM),

            new ItemData("", R.string.others, TYPE_SEPARATOR),
            new ItemData("Image", R.string.gallery_tag_title_image, TYPE_GROUP),
            new ItemData("Exposure", R.string.image_edit_tune_image_exposure, TYPE_GROUP),
            new ItemData(WHITE_BALANCE_GROUP, R.string.eagle_config_k_white_balance, TYPE_GROUP),
            new ItemData(OTHERS_CONTROL_PANEL_GROUP, R.string.others, TYPE_GROUP),


    };



    /**
     * Choice rows with empty keys and non-zero display ids: setListChoice saves the chosen row's
     * string resource id as an int preference, and setChoiceForLocalItem checks the row whose
     * display_id equals the saved int.
     */
    public ItemData[] ASSIT_TYPES = new ItemData[]{
            new ItemData("", R.string.setting_switch_off, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.tools_false_color, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.tools_zebra, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.tools_peak, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.tools_single_color, TYPE_LOCAL_CHOICE),
    };

    /**
     * Off and On choices for the beauty type preference.
     */
    public ItemData[] BEAUTY_TYPES = new ItemData[]{
            new ItemData("", R.string.setting_switch_off, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.setting_switch_on, TYPE_LOCAL_CHOICE),
    };

    /**
     * Scope type choices, matched by resource id.
     */
    public ItemData[] SCOPE_TYPES = new ItemData[]{
            new ItemData("", R.string.setting_switch_off, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.scope_histogram, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.scope_component, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.scope_waveform, TYPE_LOCAL_CHOICE),
    };
    /**
     * Whether the scope reads the image before or after the LUT.
     */
    public ItemData[] SCOPE_WORK_ON = new ItemData[]{
            new ItemData("", R.string.before_lut, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.after_lut, TYPE_LOCAL_CHOICE),
    };
    /**
     * Peak mode choices, matched by resource id.
     */
    public ItemData[] PEAK_MODE = new ItemData[]{
            new ItemData("", R.string.peak_normal, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.peak_grey, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.peak_black, TYPE_LOCAL_CHOICE),
    };
    /**
     * Peak color choices, matched by resource id.
     */
    public ItemData[] PEAK_COLOR = new ItemData[]{
            new ItemData("", R.string.color_red, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_green, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_blue, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_orange, TYPE_LOCAL_CHOICE),
    };
    /**
     * Peak sensitivity choices, matched by resource id.
     */
    public ItemData[] PEAK_SENSITIVITY = new ItemData[]{
            new ItemData("", R.string.eagle_config_caf_sensitivity_high, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.eagle_config_caf_sensitivity_middle, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.eagle_config_caf_sensitivity_low, TYPE_LOCAL_CHOICE),
    };
    /**
     * Center mask on and off, matched by resource id.
     */
    public ItemData[] CENTER_MASK = new ItemData[]{
            new ItemData("", R.string.setting_switch_on, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.setting_switch_off, TYPE_LOCAL_CHOICE),
    };
    /**
     * Center mask color choices, matched by resource id.
     */
    public ItemData[] CENTER_MASK_COLOR = new ItemData[]{
            new ItemData("", R.string.color_white, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_red, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_green, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_blue, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_orange, TYPE_LOCAL_CHOICE),
    };
    /**
     * Frame line scale choices, matched by resource id.
     */
    public ItemData[] FRAME_LINE_SCALE = new ItemData[]{
            new ItemData("", R.string.setting_switch_off, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.scale_241, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.scale_2351, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.scale_191, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.scale_43, TYPE_LOCAL_CHOICE),
    };
    /**
     * Frame line color choices, matched by resource id.
     */
    public ItemData[] FRAME_LINE_COLOR = new ItemData[]{
            new ItemData("", R.string.color_white, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_red, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_green, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_blue, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_orange, TYPE_LOCAL_CHOICE),
    };
    /**
     * Single color mode choices, matched by resource id.
     */
    public ItemData[] SINGLE_COLOR = new ItemData[]{
            new ItemData("", R.string.color_grey, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_red, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_green, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.color_blue, TYPE_LOCAL_CHOICE),
    };
    /**
     * Grid on and off, matched by resource id.
     */
    public ItemData[] GRIDS_ON = new ItemData[]{
            new ItemData("", R.string.setting_switch_on, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.setting_switch_off, TYPE_LOCAL_CHOICE),
    };


    /**
     * Choices with display_id 0 are labelled by their key, saved as that key string by
     * setListChoice, and matched by key in setChoiceForLocalItem under REF_KEY_DESQUEEZE_RATIO.
     */
    public ItemData[] DESQUEEZE = new ItemData[]{
            new ItemData("1x", 0, TYPE_LOCAL_CHOICE),
            new ItemData("1.33x", 0, TYPE_LOCAL_CHOICE),
            new ItemData("1.5x", 0, TYPE_LOCAL_CHOICE),
            new ItemData("1.8x", 0, TYPE_LOCAL_CHOICE),
            new ItemData("2x", 0, TYPE_LOCAL_CHOICE),
    };

    /**
     * Shutter sound on and off; the next array lists the volume key actions, all matched by
     * resource id.
     */
    public ItemData[] SHUTTER_SOUND = new ItemData[]{
            new ItemData("", R.string.setting_switch_on, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.setting_switch_off, TYPE_LOCAL_CHOICE),
    };public ItemData[] VOLUMN_KEY_CAPTURE = new ItemData[]{
            new ItemData("", R.string.capture_still, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.capture_movie, TYPE_LOCAL_CHOICE),
            new ItemData("", R.string.setting_switch_off, TYPE_LOCAL_CHOICE),
    };
    /**
     * Rows on screen. It is swapped by reference, not copied, so enabled flags set on it change
     * the shared tables and persist across visits.
     */
    private ItemData[] mData;
    /**
     * Camera configs by key, filled asynchronously from replies and from updateValues; entries are
     * only added or replaced.
     */
    private Map<String, CameraConfig> mValues = new HashMap<String, CameraConfig>();
    /**
     * Preference key to its choice rows; setListByItem and setListChoice treat a key found here as
     * a local setting.
     */
    private Map<String, ItemData[]> mLocalValues = new HashMap<String, ItemData[]>();


    private Type mType;

    /**
     * Obtained in the constructor and used by getView to inflate rows.
     */
    private LayoutInflater mInflater;

    /**
     * Kept for string lookups, the LUT directory and localizing camera values.
     */
    private Context mContext;

    /**
     * For EXPOSURE the rows are assigned later in the shutter-mode callback, so the fetch here is
     * skipped. For any other type the camera is queried right away. An unmatched type leaves mData
     * unchanged but still refetches it.
     */
    public void setListType(Type mType) {
        boolean update_from_camera = true;
        if (mType == Type.SETTINGS) {
            this.mData = SETTINGS_ARRAY;
            update_from_camera = true;
        } else if (mType == Type.EXPOSURE) {
            // the exposure list is refreshed once the shutter mode is known
            update_from_camera = false;
            syncCameraShutterStatus();
        } else if (mType == Type.WHITE_BALANCE) {
            this.mData = WHITE_BALANCE_ARRAY;
        } else if (mType == Type.CONTROL_WHITE_BALANCE) {
            this.mData = WHITE_BALANCE_CONTROL_PANEL_ARRAY;
        } else if (mType == Type.CONTROL_MOVFMT) {
            this.mData = MOVFMT_CONTROL_PANEL_ARRAY;
        } else if (mType == Type.CONTROL_PANAL_ALL) {
            this.mData = ALLCONTROL_PANEL_ARRAY;
        }

        // Camera values are requested only when no camera info is known yet or when it reports a
        // product camera.
        if (CameraController.cameraInfo == null || CameraController.cameraInfo.isProductCamera())
        {
            if (update_from_camera) {
                getConfigValuesFromCamera(mData);
                this.notifyDataSetChanged();
            }

        }
    }

    /**
     * Stores the tapped row's key first, because setListChoice and the number picker later read
     * it. Camera items open their choices through setListByCameraItemKey, and local items swap in
     * their registered choices and mark the saved one. Other row types only update mCurrentKey.
     */
    public void setListByItem(int position) {
        ItemData i = mData[position];
        mCurrentKey = i.key;
        if (i.type == TYPE_ITEM) {
            String key = i.key;
            Log.d(TAG, "setListByItem " + key);
            setListByCameraItemKey(key);
        } else if (i.type == TYPE_LOCAL_ITEM) {
            Log.d(TAG, "set local item " + mCurrentKey);
            mData = mLocalValues.get(i.key);
            setChoiceForLocalItem(i.key, mData);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Config type 1 becomes one TYPE_CHOICE row per choice string, with the current value checked
     * by a case-insensitive compare. Type 2 becomes a single number-range row that getView turns
     * into a picker. For example, choices ["Auto","Manual"] with current "manual" check row 1, but
     * indexOf is case-sensitive, so pos is -1 and the listener is not called. Any other config
     * type leaves mData as it was.
     */
    public void setListByCameraItemKey(String key) {


        CameraConfig config = mValues.get(key);
        if (config != null)
        {
            // 1: list of string choices
            if (config.mType == 1)
            {
                mData = new ItemData[config.mChoices.size()];

                int index = 0;
                for (String c : config.mChoices) {
                    ItemData itm = new ItemData(c, -1, TYPE_CHOICE);
                    itm.enabled = c.equalsIgnoreCase(config.mCurrentValue);
                    mData[index++] = itm;
                }
                this.notifyDataSetChanged();
                int pos = config.mChoices.indexOf(config.mCurrentValue);
                if (mPosListener != null && (pos >= 0))
                    mPosListener.onNewAdapterArrayApplied(pos);
            }
            // 2: integer range
            else if (config.mType == 2)
            {

                mData = new ItemData[1];
                ItemData itm = new ItemData(config.mKey, -1, TYPE_ITEM_NUMBER_RNAGE);
                mData[0] = itm;
            }
        }
        else
        {
            // With nothing cached, only the config is requested; the reply fills mValues, so a
            // later call for the same key finds it.
            getConfigValuesFromCamera(new ItemData[]{new ItemData(mCurrentKey, TYPE_ITEM, TYPE_ITEM_NUMBER_RNAGE)});
        }

        mCurrentKey = key;
        this.notifyDataSetChanged();
    }

    /**
     * Tapping the row already marked enabled does nothing. For local keys the choice is saved at
     * once; for camera keys the check mark moves only after the camera accepts the value.
     */
    public void setListChoice(int position) {
        if (mData[position].enabled)
            return;

        final String key = mData[position].key;
        Log.d(TAG, "setListChoince " + position);
        // A key present in mLocalValues is a phone-side setting; every other key is sent to the
        // camera.
        if (mLocalValues.keySet().contains(mCurrentKey)) {
            Log.d(TAG, "set local key " + mCurrentKey + "pos " + position);
            // Rows with a resource id save that id as an int, which getView later shows via
            // setText(int); id-less rows such as beauty levels save their key, so picking row "57"
            // stores the string "57".
            if (mData[position].display_id != 0) {
                mSharedPrefrence.setAppSharePreference(mCurrentKey, mData[position].display_id);
            }
            else {
                mSharedPrefrence.setAppSharePreferenceString(mCurrentKey, mData[position].key);
            }
            setChoiceForLocalItem(mCurrentKey, mData);

            this.notifyDataSetChanged();
        } else {
            Log.d(TAG, "Set config  : key " + mCurrentKey + " value " + key);
            String value = key;
            // EV rows are not sent as their label text; the row position is converted to the
            // camera's value by CameraConfig.getActualEvByIndex.
            if (mCurrentKey.equalsIgnoreCase("ev"))
            {
                value = CameraConfig.getActualEvByIndex(position);
            }

            mCameraController.setConfig(mCurrentKey, value, new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int callBackID, int state, Object response) {
                    // Success needs callback id 0, status 200 and a response; then exactly one
                    // row, the tapped one, ends up enabled.
                    if ((callBackID == 0) && (state == 200) && response != null) {
                        Log.d(TAG, "Set config  : key " + mCurrentKey + response);
                        for (ItemData it : mData) {
                            it.enabled = false;
                        }

                        mData[position].enabled = true;
                        CustomSettingListViewAdapter.this.notifyDataSetChanged();

                    } else {
                        Log.d(TAG, "Set config error : " + mCurrentKey);
                    }

                     // Changing shutter operation switches between time and angle rows, so the
                     // mode is reread; that call then replaces mData with EXPOSURE_ARRAY.
                     if (mCurrentKey.equalsIgnoreCase("sht_operation"))
                    {
                        // the shutter mode is different
                        syncCameraShutterStatus();

                    }

                }
            });
        }


        // Refreshes immediately; for camera keys the visible check mark still changes only when
        // the reply arrives.
        this.notifyDataSetChanged();
    }

    /**
     * A null name returns at once. An unknown name leaves mData unchanged but still refetches and
     * refreshes it. "General" opens OTHERS_ARRAY.
     */
    public void setListByGroup(String groupName) {
        Log.d(TAG, "setListByGroup " + groupName);

        if (groupName == null) {
            return;
        }

        if (groupName.equalsIgnoreCase("Video")) {
            mData = VEDIO_ARRAY;

        } else if (groupName.equalsIgnoreCase("Audio")) {
            mData = AUDIO_ARRAY;

        } else if (groupName.equalsIgnoreCase("Image")) {
            mData = IMAGE_ARRAY;

        } else if (groupName.equalsIgnoreCase("Record")) {
            mData = RECORD_ARRAY;
        } else if (groupName.equalsIgnoreCase("Focus")) {
            mData = FOCUS_ARRAY;
        } else if (groupName.equalsIgnoreCase("Scope")) {
            mData = Scope_ARRAY;
        } else if (groupName.equalsIgnoreCase("Assist")) {
            mData = Assit_ARRAY;

        } else if (groupName.equalsIgnoreCase("Beautify")) {
            mData = BEAUTY_ARRAY;
        } else if (groupName.equalsIgnoreCase("Looks")) {
            // Looks rows are assigned inside the lut request's callback, so the fetch below still
            // runs on the previous mData.
            setupLooksArray();

        } else if (groupName.equalsIgnoreCase("Peak")) {
            mData = PEAK_ARRAY;
        } else if (groupName.equalsIgnoreCase(CENTER_MASK_GROUP)) {
            mData = CENTER_MASK_ARRAY;
        } else if (groupName.equalsIgnoreCase(FRAME_LINE_GROUP)) {
            mData = FRAME_LINES_ARRAY;
        } else if (groupName.equalsIgnoreCase("General")) {
            mData = OTHERS_ARRAY;
        } else if (groupName.equalsIgnoreCase(FILE_NAME_GROUP)) {
            mData = FILE_NAME_ARRAY;
        } else if (groupName.equalsIgnoreCase(TIME_CODE_GROUP)) {
            mData = TIME_CODE_ARRAY;
        } else if (groupName.equalsIgnoreCase(TIME_CODE_VALUE_GROUP)) {
            mData = TIME_CODE_VALUE_ARRAY;
        } else if (groupName.equalsIgnoreCase(WHITE_BALANCE_GROUP)) {
            mData = WHITE_BALANCE_CONTROL_PANEL_ARRAY;
        } else if (groupName.equalsIgnoreCase(EXPOSURE_GROUP)) {
            mData = EXPOSURE_ARRAY;
        } else if (groupName.equalsIgnoreCase(OTHERS_CONTROL_PANEL_GROUP)) {
            mData = OTHER_CONTROL_PANEL_ARRAY;
        } else if (groupName.equalsIgnoreCase(OTHER_PHONE_SETTING_GROUP)) {
            mData = OTHER_IN_PHONE_SETTING_ARRAY;
        } else if (groupName.equalsIgnoreCase(PROFILE_GROUP)) {
            mData = PROFILE_ACTION_ARRAY;
        }




        // Only TYPE_ITEM and number-range rows with non-empty keys produce camera requests.
        getConfigValuesFromCamera(mData);


        this.notifyDataSetChanged();


    }

    /**
     * mData switches to LOOKS_ARRAY only when the camera answers. Row 0 is enabled only when the
     * lut value equals "Z-Log2" exactly (case-sensitive). Because LOOKS_ARRAY is shared, the flag
     * stays set until the next reply.
     */
    private void setupLooksArray() {
        this.mCameraController.getConfig("lut", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int callBackID, int state, Object response) {
                if ((callBackID == 0) && (state == 200) && (response != null)) {
                    mData = LOOKS_ARRAY;

                    CameraConfig config = (CameraConfig) response;
                    if (config != null) {
                        Log.d(TAG, "LUT VALUE : " + config.mCurrentValue);
                        if (config.mCurrentValue.equals("Z-Log2")) {
                            mData[0].enabled = true;
                        } else {
                            mData[0].enabled = false;
                        }
                    }
                    CustomSettingListViewAdapter.this.notifyDataSetChanged();

                } else {
                    Log.d(TAG, "get Lut error");
                }

            }
        });

    }

    /**
     * Both replaceable slots are first reset to the time-based rows, so a failed request or any
     * mode other than "Angle" (compared case-insensitively) shows shutter time. The array is then
     * shown and fetched whether or not the request succeeded.
     */
    private void syncCameraShutterStatus() {
        this.mCameraController.getConfig("sht_operation", new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int callBackID, int state, Object response) {


                EXPOSURE_ARRAY[SHUTTER_TYPE] = new ItemData("shutter_time", R.string.eagle_config_k_shutter_speed, TYPE_ITEM);
                EXPOSURE_ARRAY[MAX_SHUTTER_TYPE] = new ItemData("max_exp_shutter_time", R.string.config_key_max_shutter_time, TYPE_ITEM);

                if ((callBackID == 0) && (state == 200) && (response != null)) {
                    CameraConfig config = (CameraConfig) response;
                    if ((config != null) && (config.mCurrentValue.equalsIgnoreCase("Angle"))) {
                        EXPOSURE_ARRAY[SHUTTER_TYPE] = new ItemData("shutter_angle", R.string.config_key_shutter_angle, TYPE_ITEM);
                        EXPOSURE_ARRAY[MAX_SHUTTER_TYPE] = new ItemData("max_exp_shutter_angle", R.string.config_key_max_shutter_angle, TYPE_ITEM);
                    }
                }

                mData = EXPOSURE_ARRAY;

                getConfigValuesFromCamera(mData);
                CustomSettingListViewAdapter.this.notifyDataSetChanged();

            }
        });

    }

    /**
     * Caches a config supplied from outside without refreshing; getView uses it on the next
     * redraw.
     */
    public void updateValues(String key, CameraConfig config) {
        mValues.put(key, config);
    }


    /**
     * Tagged on each row view; type records which layout the view was inflated for, so getView
     * reuses it only for rows of the same type.
     */
    public static class ViewHolder {
        public int type;
        public TextView mName;
        public TextView mValue;
        public ImageView mIcon;
    }

    /**
     * Values stored in ItemData.type; getView's inflate switch groups them into three layouts.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_CHOICE = 3; //just choice
    public static final int TYPE_ITEM_NUMBER_RNAGE = 4;
    public static final int TYPE_LOCAL_ITEM = 5;
    public static final int TYPE_LOCAL_ITEM_GROUP = 6;
    public static final int TYPE_LOCAL_CHOICE = 7;
    public static final int TYPE_LOCAL_ITEM_STR = 8;
    public static final int TYPE_ACTION = 9;
    public static final int TYPE_LOCAL_ACTION = 10;

    /**
     * Every local item key must be registered here, or tapping it leaves no choice array. The
     * Looks and beauty arrays are built by code. initLooksChoices needs mContext, so the
     * constructor sets it before calling this.
     */
    void initLocalItems() {
        mLocalValues.put(EagleSharedReference.REF_KEY_GRIDS_ON, GRIDS_ON);
        mLocalValues.put(EagleSharedReference.REF_KEY_FRAME_LINE_COLOR, FRAME_LINE_COLOR);
        mLocalValues.put(EagleSharedReference.REF_KEY_FRAME_LINE_TYPE, FRAME_LINE_SCALE);
        mLocalValues.put(EagleSharedReference.REF_KEY_CENTER_MASK_COLOR, CENTER_MASK_COLOR);
        mLocalValues.put(EagleSharedReference.REF_KEY_CENTER_MASK_ON, CENTER_MASK);
        mLocalValues.put(EagleSharedReference.REF_KEY_SINGLECOLOR_MODE, SINGLE_COLOR);
        mLocalValues.put(EagleSharedReference.REF_KEY_PEAK_SENSITIVITY, PEAK_SENSITIVITY);
        mLocalValues.put(EagleSharedReference.REF_KEY_PEAK_COLOR, PEAK_COLOR);
        mLocalValues.put(EagleSharedReference.REF_KEY_PEAK_MODE, PEAK_MODE);
        mLocalValues.put(EagleSharedReference.REF_KEY_ASSIST_TOOL_TYPE, ASSIT_TYPES);
        mLocalValues.put(EagleSharedReference.REF_KEY_SCOPE_TOOL_TYPE, SCOPE_TYPES);
        mLocalValues.put(EagleSharedReference.REF_KEY_SCOPE_TOOL_WORK_ON, SCOPE_WORK_ON);
        mLocalValues.put(EagleSharedReference.REF_KEY_BEAUTY_TYPE, BEAUTY_TYPES);
        mLocalValues.put(EagleSharedReference.REF_KEY_VOLUMNE_KEY_RECORD_OR_CAPTURE, VOLUMN_KEY_CAPTURE);
        mLocalValues.put(EagleSharedReference.REF_KEY_SHUTTER_SOUND, SHUTTER_SOUND);


        initLooksChoices();
        initBeautyChoices();
    }

    /**
     * Sends one asynchronous request per eligible row. Each reply is stored under the key the
     * reply reports and triggers a full refresh, so the list fills in as answers arrive. Failures
     * are only logged, and those rows stay without a value.
     */
    private void getConfigValuesFromCamera(ItemData[] data) {


        for (int i = 0; i < Array.getLength(data); i++) {
            ItemData e = data[i];
            if (e.key.length() > 0) {
                if (e.type != TYPE_ITEM && e.type != TYPE_ITEM_NUMBER_RNAGE) {
                    continue;
                }
                mCameraController.getConfig(e.key, new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int callBackID, int state, Object response) {
                        if ((callBackID == 0) && (state == 200) && (response != null)) {
                            CameraConfig config = (CameraConfig) response;
                            mValues.put(config.mKey, config);

                            CustomSettingListViewAdapter.this.notifyDataSetChanged();

                        } else {
                            Log.d(TAG, "Get config error : ");
                        }

                    }
                });
            }
            int groupType = e.type;

        }


    }

    /**
     * Swaps the field only; mData keeps the old table until setListType(SETTINGS) or updateUI
     * assigns SETTINGS_ARRAY again.
     */
    public void disableSettingsModule() {
        SETTINGS_ARRAY = SETTINGS_WITHOUT_SETTING_ARRAY;
    }

    /**
     * Resets to the top-level menu and refetches it. The refresh is posted to the main looper,
     * although the assignment and requests run on the calling thread.
     */
    public void updateUI() {

        mData = SETTINGS_ARRAY;
        getConfigValuesFromCamera(mData);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CustomSettingListViewAdapter.this.notifyDataSetChanged();
            }
        });

    }


    /**
     * Selects the starting rows in setListType.
     */
    public enum Type {
        SETTINGS, WHITE_BALANCE, EXPOSURE, CONTROL_WHITE_BALANCE, CONTROL_MOVFMT, CONTROL_PANAL_ALL
    }

    /**
     * mData stays null until setListType, setListByGroup or updateUI assigns it, and getCount's
     * Array.getLength throws on null, so one of those must run before the list asks for rows.
     */
    public CustomSettingListViewAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCameraController = CameraController.getSharedCameraController();
        mSharedPrefrence = EagleSharedReference.getSharedReference(context);
        mContext = context;

        initLocalItems();
    }

    @Override
    public int getCount() {
        // Row count is the length of whichever array is currently shown.
        return Array.getLength(mData);
    }

    @Override
    public Object getItem(int position) {
        // Returns the ItemData itself, so callers can read its key, type and enabled flag.
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids; ids are not stable once mData is swapped.
        return position;
    }

    /**
     * Inner class, so each row holds a reference to its adapter. key is a camera key, preference
     * key, group name or choice value; display_id is a string resource id, with 0 meaning the key
     * is the label and -1 used for camera choices; enabled marks the current choice or a usable
     * row, depending on type.
     */
    public class ItemData {
        public String key;
        public int display_id;
        public int type;
        public boolean enabled;

        public ItemData(String key, int display_id, int type) {
            this.key = key;
            this.display_id = display_id;
            this.type = type;

            // Camera items and camera choices start disabled until a reply or the current value
            // marks them; every other type starts enabled.
            if (type == TYPE_ITEM || type == TYPE_CHOICE) {
                enabled = false;
            } else {
                enabled = true;
            }

        }

    }

    /**
     * A recycled view is reused only if it was built for the same type; number-range rows are
     * always rebuilt because their picker is bound to one config.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean needInflater = false;
        ItemData data = mData[position];
        ViewHolder holder = null;
        View rootView = convertView;

        if (convertView != null)
        {
            // Relies on every view returned here carrying a ViewHolder tag, which the inflate
            // branch sets.
            holder = (ViewHolder)convertView.getTag();
            if (holder.type != data.type || data.type == TYPE_ITEM_NUMBER_RNAGE) {
                needInflater = true;
            }
        }
        else
        {
            needInflater = true;
        }




        if (needInflater == true)
        {
            holder = new ViewHolder();
            // Seven types share the general row layout; separators and number ranges have their
            // own layouts.
            switch (data.type) {
                case TYPE_ITEM:
                case TYPE_GROUP:
                case TYPE_CHOICE:
                case TYPE_LOCAL_ITEM:
                case TYPE_LOCAL_ITEM_GROUP:
                case TYPE_LOCAL_CHOICE:
                case TYPE_ACTION:
                    rootView = mInflater.inflate(R.layout.all_setting_list_item, null);
                    holder.mName = rootView.findViewById(R.id.all_setting_list_item_name);
                    holder.mValue = rootView.findViewById(R.id.all_setting_list_item_value);
                    holder.mIcon = rootView.findViewById(R.id.all_setting_list_item_arrow);
                    break;

                case TYPE_SEPARATOR:
                    rootView = mInflater.inflate(R.layout.all_setting_list_item_group_seperator, null);
                    holder.mName = rootView.findViewById(R.id.all_setting_list_item_group_seperator_text);
                    break;
                case TYPE_ITEM_NUMBER_RNAGE:
                    rootView = mInflater.inflate(R.layout.all_setting_list_number_range, null);
                    TextView tv = rootView.findViewById(R.id.all_setting_list_number_range_tv);
                    NumberPicker np =  rootView.findViewById(R.id.all_setting_list_number_range_np);

                    // Needs the config already cached, which setListByCameraItemKey ensures before
                    // creating this row.
                    CameraConfig conf = mValues.get(data.key);
                    final int mmin = conf.mMin;
                    final int ds = conf.mStep;

                    // picker index i maps to value i * step + min
                    int count = (conf.mMax - conf.mMin)/conf.mStep + 1;
                    // Picker index i shows i * step + min. For min 100, max 400 and step 50: count
                    // = 300 / 50 + 1 = 7, indexes run 0 to 6, index 3 shows 250, and a current
                    // value of 250 starts at (250 - 100) / 50 = 3.
                    np.setFormatter(new NumberPicker.Formatter() {
                        @Override
                        public String format(int i) {
                            return Integer.toString(i * ds + mmin);
                        }
                    });
                    np.setMaxValue(count - 1);
                    np.setMinValue(0);
                    // Blocking descendant focus keeps the picker's text field from taking input,
                    // so values change only through the wheel.
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // Without wrapping, scrolling past the last value does not jump back to the
                    // first.
                    np.setWrapSelectorWheel(false);

                    np. setValue((conf.mIntValue - conf.mMin) / conf.mStep);
                    np.invalidate();

                    // The label shows the camera's own text for the value rather than the picker
                    // number.
                    tv.setText(conf.mCurrentValue);


                    np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
                    {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int i,int j)
                        {
                            // Each wheel step sends its own request, using mCurrentKey as it
                            // stands when the step happens.
                            int selectValue = j * ds + mmin;
                            Log.d(TAG, "set number value " + selectValue);

                            mCameraController.setConfig(mCurrentKey, String.valueOf(selectValue), new CameraController.CameraRequestListener() {
                                @Override
                                public void OnRequestFinish(int callBackID, int state, Object response) {
                                    if ((callBackID == 0) && (state == 200) && (response != null)) {
                                        CustomSettingListViewAdapter.ItemData[] data = new CustomSettingListViewAdapter.ItemData[]{new CustomSettingListViewAdapter.ItemData(mCurrentKey, TYPE_ITEM, TYPE_ITEM_NUMBER_RNAGE)};
                                        Log.d(TAG, "setting success, request key " + mCurrentKey);
                                        // Refetching replaces the cached config and refreshes the
                                        // list, which rebuilds this picker from the new value.
                                        getConfigValuesFromCamera(data);
                                    } else {
                                        Log.d(TAG, "Set config error : ");
                                    }

                                }
                            });


                        }

                    });

                    break;

                default:
                    break;
            }
            // Records the layout's type so the reuse check above can compare it.
            holder.type = data.type;
            rootView.setTag(holder);
        }





        // With a fetched config, the row shows the localized current value and is disabled when
        // the config is read-only. Before the reply arrives, the value is hidden and the row is
        // disabled.
        if (data.type == TYPE_ITEM) {

            holder.mIcon.setVisibility(View.VISIBLE);

            holder.mName.setText(data.display_id);
            if (mValues.containsKey(data.key)) {
                CameraConfig config = mValues.get(data.key);

                if (holder.mValue == null) {
                    Log.d(TAG, " shall not happen here " + data.key);
                } else {
                    holder.mValue.setText(Utils.getLocaleStringForNetwork(mContext, config.mCurrentValue));
                }




                if (config.mIsReadOnly) {
                    Log.d(TAG, "menu is readonly : " + config.mKey);
                }
                holder.mValue.setVisibility(View.VISIBLE);
                rootView.setEnabled(!config.mIsReadOnly);
                holder.mValue.setEnabled(!config.mIsReadOnly);
                holder.mName.setEnabled(!config.mIsReadOnly);

                // Writes the read-only state back into the shared row so code that reads enabled
                // sees it.
                mData[position].enabled = !config.mIsReadOnly;
                holder.mIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);
            } else {
                holder.mValue.setVisibility(View.INVISIBLE);
                rootView.setEnabled(false);
                holder.mName.setEnabled(false);
            }
        } else if (data.type == TYPE_CHOICE)
        {
            // Choice labels are the camera's strings passed through the locale lookup; a check
            // icon marks the current one.
            holder.mName.setText(Utils.getLocaleStringForNetwork(mContext, data.key));
            holder.mValue.setVisibility(View.GONE);
            if (data.enabled) {
                holder.mIcon.setVisibility(View.VISIBLE);
                holder.mIcon.setImageResource(R.drawable.ic_check_red_500_24dp);
            } else {
                holder.mIcon.setVisibility(View.INVISIBLE);
            }


        } else if (data.type == TYPE_GROUP)
        {
            // Group rows show only a label and an arrow.
            holder.mName.setText(data.display_id);
            holder.mValue.setText("");
            holder.mValue.setVisibility(View.GONE);
            holder.mIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp);


        } else if (data.type == TYPE_SEPARATOR)
        {
            // show seperator
            holder.mName.setText(data.display_id);

        } else if (data.type == TYPE_LOCAL_ITEM)
        {
            // Local items all have non-zero display ids in the tables here.
            holder.mIcon.setVisibility(View.VISIBLE);
            if (data.display_id != 0) {
                holder.mName.setText(data.display_id);

                if (EagleSharedReference.REF_KEY_LOOKS_TYPE.equals(data.key) || EagleSharedReference.REF_KEY_DESQUEEZE_RATIO.equals(data.key) || EagleSharedReference.REF_KEY_BEAUTY_EYE.equals(data.key) ||EagleSharedReference.REF_KEY_BEAUTY_CHEEK.equals(data.key) ||EagleSharedReference.REF_KEY_BEAUTY_WHITE.equals(data.key) ||EagleSharedReference.REF_KEY_BEAUTY_SMOOTH.equals(data.key))
                {
                    // stored as string in the shared preference
                    holder.mValue.setText(mSharedPrefrence.getAppSharePreferenceString(data.key));
                }
                else
                {
                    // setText(int) treats the number as a string resource id; setListChoice saves
                    // the chosen label's id, so the label of the saved choice appears.
                    holder.mValue.setText(mSharedPrefrence.getAppSharePreferenceInt(data.key));
                }

                if (!data.enabled)
                {
                    Log.d(TAG, "set local item disabled " + holder.mName.getText());

                }
                // The enabled flag comes from the tables, such as row 0 of LOOKS_ARRAY as set by
                // setupLooksArray.
                rootView.setEnabled(data.enabled);
                holder.mName.setEnabled(data.enabled);
                holder.mValue.setEnabled(data.enabled);

            }

        } else if (data.type == TYPE_LOCAL_CHOICE)
        {
            // Id-less choices (desqueeze, Looks, beauty levels) show their key as the label.
            if (data.display_id != 0) {
                holder.mName.setText(data.display_id);
            }
            else {
                holder.mName.setText(data.key);
            }

            holder.mValue.setVisibility(View.GONE);
            if (data.enabled)
            {
                holder.mIcon.setVisibility(View.VISIBLE);
                holder.mIcon.setImageResource(R.drawable.ic_check_red_500_24dp);
            }
            else
            {
                holder.mIcon.setVisibility(View.INVISIBLE);
            }
        }
        else if (data.type == TYPE_ACTION)
        {
            // Actions show just their label, with no value and no icon.
            holder.mName.setText(data.display_id);
            holder.mValue.setText("");
            holder.mValue.setVisibility(View.GONE);
            holder.mIcon.setVisibility(View.GONE);
        }
        return rootView;

    }

    /**
     * Marks the saved choice in one of three ways that must match how setListChoice saved it:
     * string match for Looks and desqueeze, string match plus position reporting for beauty
     * levels, and resource-id match for all other keys.
     */
    private void setChoiceForLocalItem(String key, ItemData[] data) {
        // Looks keys are built-in names or .cube file names, so the saved string is compared with
        // each row's key.
        if (EagleSharedReference.REF_KEY_LOOKS_TYPE.equals(key) || EagleSharedReference.REF_KEY_DESQUEEZE_RATIO.equals(key))
        {
            // stored in shared preference, string type
            String savedValueString = mSharedPrefrence.getAppSharePreferenceString(key);
            for (ItemData nm : data) {
                if (nm.key.equals(savedValueString)) {
                    nm.enabled = true;
                }
                else {
                    nm.enabled = false;
                }
            }
        }
        else if (EagleSharedReference.REF_KEY_BEAUTY_EYE.equals(key) || EagleSharedReference.REF_KEY_BEAUTY_CHEEK.equals(key) || EagleSharedReference.REF_KEY_BEAUTY_WHITE.equals(key) || EagleSharedReference.REF_KEY_BEAUTY_SMOOTH.equals(key))

        {
            // stored in shared preference, string type
            String savedValueString = mSharedPrefrence.getAppSharePreferenceString(key);
            for (ItemData nm : data) {
                if (nm.key.equals(savedValueString)) {
                    nm.enabled = true;
                }
                else {
                    nm.enabled = false;
                }
            }
            // Beauty rows are keyed "0" to "100" in index order, so a saved "57" checks row 57 and
            // also reports position 57. parseInt needs decimal text and throws
            // NumberFormatException otherwise.
            this.notifyDataSetChanged();
            // the saved value is also the index of the choice
            int pos = Integer.parseInt(savedValueString);
            if (mPosListener != null && pos >= 0)
                mPosListener.onNewAdapterArrayApplied(pos);

        }
        else
        {
            // int type.
            int savedValueInt = mSharedPrefrence.getAppSharePreferenceInt( key);
            Log.d(TAG, "setChoiceForLocalItem " + savedValueInt);

            // If the saved id matches no row, for instance an unset value, no row is checked.
            for (ItemData nm : data) {
                if (nm.display_id == savedValueInt) {
                    nm.enabled = true;
                }
                else {
                    nm.enabled = false;
                }
            }
        }


    }

    /**
     * Lists 13 built-in looks followed by each regular file in the LUT directory whose name ends
     * with ".cube" (case-sensitive), keeping the full file name as the key; two such files give 15
     * choices. The first key is the localized off text, so the saved string for off depends on the
     * device language.
     */
    public void initLooksChoices() {
        ItemData[] disabledItem = new ItemData[]{
                new ItemData(mContext.getString(R.string.setting_switch_off), 0, TYPE_LOCAL_CHOICE),
                new ItemData("Rec709", 0, TYPE_LOCAL_CHOICE),
                new ItemData("Rec2020", 0, TYPE_LOCAL_CHOICE),
                new ItemData("HLG", 0, TYPE_LOCAL_CHOICE),
                new ItemData("LC709A", 0, TYPE_LOCAL_CHOICE),
                new ItemData("zRGB-ar", 0, TYPE_LOCAL_CHOICE),
                new ItemData("zRGB-ax2", 0, TYPE_LOCAL_CHOICE),
                new ItemData("v709", 0, TYPE_LOCAL_CHOICE),
                new ItemData("sRGB", 0, TYPE_LOCAL_CHOICE),
                new ItemData("sCine709", 0, TYPE_LOCAL_CHOICE),
                new ItemData("P3D60", 0, TYPE_LOCAL_CHOICE),
                new ItemData("P3D65", 0, TYPE_LOCAL_CHOICE),
                new ItemData("F709 Film Look", 0, TYPE_LOCAL_CHOICE),
        };

        ArrayList<ItemData> validLuts = new ArrayList<>();

        File f = new File(Utils.getLutFileDir(mContext));
        if (f.exists()) {
            File[] files = f.listFiles();
            // listFiles returns null when the path cannot be listed, which the loop condition
            // handles; it guarantees no file order.
            for (int i = 0; files != null && i < files.length; i++) {
            /* Skip folders */
                if (!files[i].isDirectory()) {
                    String name = files[i].getName();
                    Log.e(TAG, "Iterate file name" + name);
                    if (name.endsWith(".cube")) {
                        validLuts.add(new CustomSettingListViewAdapter.ItemData(name, 0, TYPE_LOCAL_CHOICE));
                    }
                }
            }
        }



        // Copies the file rows into an array so they can be appended after the built-ins.
        CustomSettingListViewAdapter.ItemData[] externalLUTChoices = new CustomSettingListViewAdapter.ItemData[validLuts.size()];
        validLuts.toArray(externalLUTChoices);

        CustomSettingListViewAdapter.ItemData[] finalLutChoices = new CustomSettingListViewAdapter.ItemData[disabledItem.length + externalLUTChoices.length];
        System.arraycopy(disabledItem, 0, finalLutChoices, 0, disabledItem.length);
        System.arraycopy(externalLUTChoices, 0, finalLutChoices, disabledItem.length,externalLUTChoices.length);

        // Replaces any earlier array, so calling this again picks up newly added LUT files.
        mLocalValues.put(EagleSharedReference.REF_KEY_LOOKS_TYPE, finalLutChoices);
    }


    /**
     * Builds Looks choices from the "luts" assets folder instead: an off entry, then each asset
     * name with its last five characters removed, so "Warm.cube" becomes "Warm". A listing failure
     * is printed and the existing choices stay in place.
     */
    private void initLooksChoicesWithAssets() {
        AssetManager assetManager = mContext.getAssets();

        Log.d(TAG, "initLooksChoices");
        String[] files = null;
        try {
            files = assetManager.list("luts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (files != null) {
            ItemData[] choices = new ItemData[files.length + 1];
            choices[0] = new ItemData(mContext.getString(R.string.setting_switch_off), 0, TYPE_LOCAL_CHOICE);


            Log.d(TAG, " get vals for lut : " + files.length);
            int index = 1;
            for (String filename : files) {
                Log.d(TAG, "get lut " + filename);
                String lable = filename.substring(0, filename.length() - 5);

                choices[index++] = new CustomSettingListViewAdapter.ItemData(lable, 0, TYPE_LOCAL_CHOICE);
            }
            mLocalValues.put(EagleSharedReference.REF_KEY_LOOKS_TYPE, choices);
        } else {
            Log.e(TAG, "No luts available");
        }

    }

    /**
     * Four separate 101-row arrays keyed "0" to "100". Each row's index equals its number, which
     * setChoiceForLocalItem relies on. Separate arrays are needed because enabled flags live on
     * the row objects, and shared rows would mix the check marks of different sliders.
     */
    private void initBeautyChoices() {
        CustomSettingListViewAdapter.ItemData[] eye = new CustomSettingListViewAdapter.ItemData[100 + 1];
        for (int i = 0; i <= 100; i++) {
            eye[i] = new CustomSettingListViewAdapter.ItemData(Integer.toString(i), 0, TYPE_LOCAL_CHOICE);

        }

        CustomSettingListViewAdapter.ItemData[] cheek = new CustomSettingListViewAdapter.ItemData[100 + 1];
        for (int i = 0; i <= 100; i++) {
            cheek[i] = new CustomSettingListViewAdapter.ItemData(Integer.toString(i), 0, TYPE_LOCAL_CHOICE);

        }
        CustomSettingListViewAdapter.ItemData[] white = new CustomSettingListViewAdapter.ItemData[100 + 1];
        for (int i = 0; i <= 100; i++) {
            white[i] = new CustomSettingListViewAdapter.ItemData(Integer.toString(i), 0, TYPE_LOCAL_CHOICE);

        }
        CustomSettingListViewAdapter.ItemData[] smooth = new CustomSettingListViewAdapter.ItemData[100 + 1];
        for (int i = 0; i <= 100; i++) {
            smooth[i] = new CustomSettingListViewAdapter.ItemData(Integer.toString(i), 0, TYPE_LOCAL_CHOICE);

        }

        mLocalValues.put(EagleSharedReference.REF_KEY_BEAUTY_EYE, eye);
        mLocalValues.put(EagleSharedReference.REF_KEY_BEAUTY_CHEEK, cheek);
        mLocalValues.put(EagleSharedReference.REF_KEY_BEAUTY_WHITE, white);
        mLocalValues.put(EagleSharedReference.REF_KEY_BEAUTY_SMOOTH, smooth);

    }

}
