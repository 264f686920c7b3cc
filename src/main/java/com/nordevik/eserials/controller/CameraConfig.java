/*
 * Describes one camera setting received as a JSON item, and holds the shared constants used to
 * talk to the camera: mode codes, config ids, setting keys and value strings. parseJsonConfig
 * builds an instance from one JSON item. It reads a choice list or a min/max/step range depending
 * on the item's type, then rewrites the ev, mwb and tint items into choice lists of display
 * strings. valueOf, intValueOf and getUiValue convert between a range item's raw integer and a UI
 * number using the {max, min, step, scale} tables, while the two EV tables map between actual
 * units and one-decimal EV values by nearest match. parseResponseStringToStreamInfo separately
 * reads a UTF-8 JSON stream description into a StreamInfo.
 */
package com.nordevik.eserials.controller;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instances are plain mutable holders with public fields that parseJsonConfig fills; every static
 * member works without an instance.
 */
public class CameraConfig {
    /**
     * Modes come in two forms. Short strings such as "rec", "pb" and "cap" name a mode, while int
     * codes use the 0xF0 nibble for the family and the low nibble for the state within it, e.g.
     * kCameraModeRecording 0x11 is family 0x10, state 1.
     */
    public static final String kCameraModeRecord = "rec";
    public static final int kCameraModeRecIdle = 0x10;
    public static final int kCameraModeRecording = 0x11;
    public static final String kCameraModePlayback = "pb";
    public static final int kCameraModePlaybackIdle = 0x20;
    public static final int kCameraModePlaybacking = 0x21;
    public static final int kCameraModePlaybackPaused = 0x22;
    public static final String kCameraModeCapture_ = "cap";
    public static final int kCameraModeCaptureIdle = 0x40;
    public static final int kCameraModeCaptureTimelapseIdle = 0x41;
    public static final int kCameraModeCaptureTimelapsing = 0x42;
    public static final int kCameraModeCaptureBurst = 0x43;
    /**
     * These two self-timer codes use bits above the low byte: 0x4500 & CAMERA_MODE_MODE_MASK and
     * 0x4400 & CAMERA_MODE_MODE_MASK are both 0, so masking them does not give
     * CAMERA_MODE_STILL_MASK the way 0x40 to 0x43 do.
     */
    public static final int kCameraModeCaptureSelfTimering = 0x4500;
    public static final int kCameraModeCaptureSelfTimer = 0x4400;
    /**
     * Under the 0xF0 mask, busy (0x80) forms its own family, and unknown (0) matches none of the
     * family masks.
     */
    public static final int kCameraModeBusy = 0x80;
    public static final int kCameraModeUnknown = 0x00;

    /**
     * Playback control strings: a direction, a speed that doubles at each step from "1x" to "64x",
     * and a stop option of either "bg" or "pic".
     */
    public static final String kCameraPbDirectionForward = "fw";
    public static final String kCameraPbDirectionBackward = "bw";
    public static final String kCameraPbSpeed1x = "1x";
    public static final String kCameraPbSpeed2x = "2x";
    public static final String kCameraPbSpeed4x = "4x";
    public static final String kCameraPbSpeed8x = "8x";
    public static final String kCameraPbSpeed16x = "16x";
    public static final String kCameraPbSpeed32x = "32x";
    public static final String kCameraPbSpeed64x = "64x";
    public static final String kCameraPbStopOptBackground = "bg";
    public static final String kCameraPbStopOptLastFrame  = "pic";

    /**
     * File type codes, one for video (1) and one for photo (2).
     */
    public static final int kCameraFileTypeVideo = 1;
    public static final int kCameraFileTypePhoto = 2;

    /**
     * A family is tested by masking first, e.g. (0x21 & CAMERA_MODE_MODE_MASK) ==
     * CAMERA_MODE_PLAYBACK_MASK holds for all three playback codes 0x20, 0x21 and 0x22.
     */
    public static final int CAMERA_MODE_MODE_MASK               = 0xF0;
    public static final int CAMERA_MODE_REC_MASK                = 0x10;
    public static final int CAMERA_MODE_PLAYBACK_MASK           = 0x20;
    public static final int CAMERA_MODE_STILL_MASK              = 0x40;

    // config ids
    public static final int CAMERA_CONFIG_MOVIE_FORMAT              = 0;
    /**
     * Numeric config ids run without gaps from CAMERA_CONFIG_MOVIE_FORMAT (0) up to
     * CAMERA_CONFIG_LENS_FOCUS_SPEED (53).
     */
    public static final int CAMERA_CONFIG_PHOTO_SIZE                = 1;
    public static final int CAMERA_CONFIG_WB                        = 2;
    public static final int CAMERA_CONFIG_ISO                       = 3;
    public static final int CAMERA_CONFIG_SHARPNESS                 = 4;
    public static final int CAMERA_CONFIG_CONTRAST                  = 5;
    public static final int CAMERA_CONFIG_AE_METER_MODE             = 6;
    public static final int CAMERA_CONFIG_SCENCE                    = 7;
    public static final int CAMERA_CONFIG_DIGITAL_EFFECT            = 8;
    public static final int CAMERA_CONFIG_FLICKER_REDUCTION         = 9;
    public static final int CAMERA_CONFIG_VIDEO_SYSTEM              = 10;
    public static final int CAMERA_CONFIG_WIFI_ONOFF                = 11;
    public static final int CAMERA_CONFIG_EV_BIAS                   = 12;
    public static final int CAMERA_CONFIG_BATTERY                   = 13;
    public static final int CAMERA_CONFIG_SATURATION                = 14;
    public static final int CAMERA_CONFIG_BRIGHTNESS                = 15;
    public static final int CAMERA_CONFIG_NOISE_REDUCTION           = 16;
    public static final int CAMERA_CONFIG_PHOTO_QUALITY             = 17;
    public static final int CAMERA_CONFIG_LCD_ONOFF                 = 18;
    public static final int CAMERA_CONFIG_ROTATION                  = 19;
    public static final int CAMERA_CONFIG_VERSION                   = 20;
    public static final int CAMERA_CONFIG_IRIS                      = 21;
    public static final int CAMERA_CONFIG_FOCUS_METHOD              = 22;
    public static final int CAMERA_CONFIG_AF_AREA                   = 23;
    public static final int CAMERA_CONFIG_MAGNIFY_POSITION          = 24;
    public static final int CAMERA_CONFIG_NEW_FW                    = 25;
    public static final int CAMERA_CONFIG_HW_VERSION                = 26;
    public static final int CAMERA_CONFIG_DO_AF                     = 27;
    public static final int CAMERA_CONFIG_CAF_ONOFF                 = 28;
    public static final int CAMERA_CONFIG_LENS_ATTACHED             = 29;
    public static final int CAMERA_CONFIG_LED_ENABLE                = 30;
    public static final int CAMERA_CONFIG_BEEPER_ENABLE             = 31;
    public static final int CAMERA_CONFIG_AF_MODE                   = 32;
    public static final int CAMERA_CONFIG_MF_DRIVE                  = 33;
    public static final int CAMERA_CONFIG_MODEL_NAME                = 34;
    public static final int CAMERA_CONFIG_LCD_BACKLIGHT_LEVEL       = 35;
    public static final int CAMERA_CONFIG_PHOTO_BURST               = 36;
    public static final int CAMERA_CONFIG_RTC_TIME                  = 37;
    public static final int CAMERA_CONFIG_BT_MAC                    = 38;
    public static final int CAMERA_CONFIG_MAX_SHUTTER_TIME          = 39;
    public static final int CAMERA_CONFIG_PC_CONNECTED              = 40;
    public static final int CAMERA_CONFIG_USB_CABLE_STATUS          = 41;
    public static final int CAMERA_CONFIG_OLED_ONOFF_ENABLE         = 42;
    public static final int CAMERA_CONFIG_SHUTTER_ANGLE             = 43;
    public static final int CAMERA_CONFIG_DCF_REACH_MAX_NUMBER      = 44;
    public static final int CAMERA_CONFIG_MANUAL_WB                 = 45;
    public static final int CAMERA_CONFIG_HDMI_OSD_ONOFF            = 46;
    public static final int CAMERA_CONFIG_STILL_SHUTTER_SPEED       = 47;
    public static final int CAMERA_CONFIG_LENS_ZOOM                 = 48;
    public static final int CAMERA_CONFIG_DCF_FILE_NUMBERING        = 49;
    public static final int CAMERA_CONFIG_CVBS_VIDEO_SYSTEM         = 50;
    public static final int CAMERA_CONFIG_CVBS_OUTPUT_ENABLE        = 51;
    public static final int CAMERA_CONFIG_LENS_FOCUS_POSITION       = 52;
    public static final int CAMERA_CONFIG_LENS_FOCUS_SPEED          = 53;
    /**
     * CAMERA_CONFIG_NONE closes the contiguous run at 54, and CAMERA_CONFIG_CAMERA_ROT sits beyond
     * it at 63, so ids 55 to 62 are not assigned in this class.
     */
    public static final int CAMERA_CONFIG_NONE                      = 54;
    public static final int CAMERA_CONFIG_CAMERA_ROT                = 63;

    // preference change types
    public static final int PREF_CHANGED_TYPE_FN                            = 0;
    /**
     * Preference change types are numbered contiguously from 0 to 13.
     */
    public static final int PREF_CHANGED_TYPE_LANGUAGE                      = 1;
    public static final int PREF_CHANGED_TYPE_AUTO_OFF                      = 2;
    public static final int PREF_CHANGED_TYPE_PHOTO_TIMELAPSE_INTERVAL      = 3;
    public static final int PREF_CHANGED_TYPE_PHOTO_TIMELAPSE_NUM           = 4;
    public static final int PREF_CHANGED_TYPE_PHOTO_SELF                    = 5;
    public static final int PREF_CHANGED_TYPE_PHOTO_SELF_TIMER_INTERVAL     = 6;
    public static final int PREF_CHANGED_TYPE_CAF                           = 7;
    public static final int PREF_CHANGED_TYPE_OSD                           = 8;
    public static final int PREF_CHANGED_TYPE_F2                            = 9;
    public static final int PREF_CHANGED_TYPE_AUTO_OFF_LCD                  = 10;
    public static final int PREF_CHANGED_TYPE_ROTATION_MOVIE_SQUARE_FORMAT  = 11;
    public static final int PREF_CHANGED_TYPE_RECORDING_TIMELAPSE_INTERVAL  = 12;
    public static final int PREF_CHANGED_TYPE_GRID_DISPLAY_ON               = 13;

    /**
     * These are the values of the "type" field in a config JSON item. parseJsonConfig reads "opts"
     * only for type 1 (choice) and max/min/step only for type 2 (range); type 3 (string) items get
     * neither, and toString prints no extra part for them.
     */
    public static final int kCameraconfigTypeString = 3;
    public static final int kCameraConfigTypeChoice = 1;
    public static final int kCameraConfigTypeRange  = 2;

    /**
     * Frame rate values, kept as strings rather than numbers.
     */
    public static final String kCameraConfigFps25         = "25";
    public static final String kCameraConfigFps24         = "24";
    public static final String kCameraConfigFps30         = "30";

    // config key
    public static final String kConfigKeyWifiMode      = "WIFI_MODE";
    /**
     * Key strings are compared against an item's "key" field. Four keys get special handling:
     * kConfigKeyEv, kConfigKeyMWb and kConfigKeyTint in parseJsonConfig, and kConfigKeyEv,
     * kConfigKeyTint and kConfigKeyBackLight in the converters.
     */
    public static final String kConfigKeySSID          = "ssid";
    public static final String kConfigKeyApKey         = "ap_key";
    public static final String kConfigKeyStaSSID       = "sta_ssid";
    public static final String kConfigKeyStaKey        = "sta_key";
    public static final String kConfigKeyLcd           = "lcd";
    public static final String kConfigKeyLcdAutoOff    = "auto_off_lcd";
    public static final String kConfigKeyWifi          = "wifi";
    public static final String kConfigKeyEv            = "ev";
    /**
     * kConfigKeyGridDisplay and kConfigKeyDisplayGrid further down hold the same text
     * "grid_display", so either constant matches the same item.
     */
    public static final String kConfigKeyGridDisplay   = "grid_display";
    public static final String kConfigKeyPhotoSize     = "photosize";
    public static final String kConfigKeyMovFormat     = "movfmt";
    public static final String kConfigKeyRecordMode    = "record_mode";
    public static final String kConfigKeyMultipleMode  = "multiple_mode";
    public static final String kConfigKeyRecordTlInterval   = "record_tl_interval";
    public static final String kConfigKeyCameraId      = "camera_id";
    public static final String kConfigKeyProxy         = "rec_proxy_file";
    public static final String kConfigKeyWdr           = "compose_mode";
    public static final String kConfigKeyAutoPowerOff  = "auto_off";
    /**
     * parseJsonConfig turns an item with this key into a choice list of Kelvin strings such as
     * "3200K", built from its min/max/step range.
     */
    public static final String kConfigKeyMWb           = "mwb";
    public static final String kConfigKeyWb            = "wb";
    /**
     * parseJsonConfig turns the tint item into a choice list of plain integers; the converters use
     * tint_map and a separate offset rule for it.
     */
    public static final String kConfigKeyTint          = "tint";
    public static final String kConfigKeyRecordFPs     = "rec_fps";
    public static final String kConfigKeyFileNumber    = "file_number";
    public static final String kConfigKeyBattery       = "battery";
    public static final String kConfigKeyBatteryVoltage= "battery_voltage";
    public static final String kConfigKeyBeep          = "beep";
    public static final String kConfigKeyVideoSystem   = "video_system";
    public static final String kConfigKeyMaxShutterTime = "max_exp_shutter_time";
    public static final String kConfigKeyMaxShutterAngle = "max_exp_shutter_angle";
    public static final String kConfigKeyMaxExposureTime = "max_exp";
    public static final String kConfigKeyMaxIso        = "max_iso";
    public static final String kConfigKeyMinIso        = "min_iso";
    public static final String kConfigKeyShutterAngle  = "shutter_angle";
    public static final String kConfigKeyShutterSpeed  = "shutter_spd";
    public static final String kConfigKeyShutterTime   = "shutter_time";
    public static final String kConfigKeyIso           = "iso";
    public static final String kConfigKeyIsoControl    = "iso_ctrl";
    public static final String kConfigKeySharpness     = "sharpness";
    public static final String kConfigKeyNoiseReduction= "noise_reduction";
    public static final String kConfigKeyBrightness    = "brightness";
    public static final String kConfigKeySaturation    = "saturation";
    public static final String kConfigKeyContrast      = "contrast";
    public static final String kConfigKeyFlicker       = "flicker";
    public static final String kConfigKeyIris          = "iris";
    public static final String kConfigKeyMetering      = "meter_mode";
    public static final String kConfigKeyPrerollDuration      = "preroll_duration";
    public static final String kConfigKeyReelId        = "reelname";
    public static final String kConfigKeyPreroll       = "preroll";
    public static final String kConfigKeyRecordFileFormat = "record_file_format";
    public static final String kConfigKeyFocusMethod   = "focus";
    public static final String kConfigKeyAfMode        = "af_mode";
    public static final String kConfigKeyAeSpeed       = "ae_speed";
    public static final String kConfigKeyFnBtnFun      = "Fn";
    public static final String kConfigKeyPowerBtnFun   = "F2";
    public static final String kConfigKeySplitDuration = "split_duration";
    public static final String kConfigKeyRotation      = "rotation";
    public static final String kConfigKeyDisplayGrid   = "grid_display";
    public static final String kConfigKeyMfDrive       = "mf_drive";
    /**
     * The converters treat this key with back_light_map, which maps the raw range onto levels 1 to
     * 10.
     */
    public static final String kConfigKeyBackLight     = "lcd_backlight";
    public static final String kConfigKeyLed           = "led";
    public static final String kConfigKeyOled          = "oled";
    public static final String kConfigKeyPhotoQuality  = "photo_q";
    public static final String kConfigKeyLensZoom      = "lens_zoom";

    /**
     * Photo drive settings: burst, burst speed, time-lapse count and interval, self-timer interval
     * and drive mode.
     */
    public static final String kConfigKeyPhotoBurst             = "burst";
    public static final String kConfigKeyPhotoBurstSpd          = "burst_spd";
    public static final String kConfigKeyPhotoTimelapse         = "photo_tl";
    public static final String kConfigKeySelfTimerInterval      = "photo_self_interval";
    public static final String kConfigKeyTimelapseNum           = "photo_tl_num";
    public static final String kConfigKeyTimelapseInterval      = "photo_tl_interval";
    public static final String kConfigKeyDriveMode      = "drive_mode";
    public static final String kConfigKeyLockRecordAE   = "lock_ae_in_rec";
    public static final String kConfigKeyLockRecordAWB  = "lock_awb_in_rec";
    public static final String kConfigKeyFps            = "project_fps";
    public static final String  kConfigKeyVideoTimelapseInterval = "video_tl_interval";

    // audio setting
    public static final String kConfigKeyAudioInput      = "audio_channel";
    public static final String kConfigKeyAudioEncoder    = "primary_audio";
    public static final String kConfigKeySecAudio        = "sec_audio";
    public static final String kConfigKeyAudioInputGain  = "audio_input_gain";
    public static final String kConfigKeyAudioOutputGain = "audio_output_gain";
    public static final String kConfigKeyAudioPhatom     = "audio_phantom_power";
    public static final String kConfigKeyAfArea          = "af_area";
    public static final String kConfigKeyShutterOperation      = "sht_operation";

    public static final String kConfigKeyLiveFn        = "live_ae_fno";
    public static final String kConfigKeyLiveShutter   = "live_ae_shutter";
    public static final String kConfigKeyLiveIso       = "live_ae_iso";
    public static final String kConfigKeyLiveCAF       = "live_caf";

    public static final String kConfigKeySecResolution    = "sec_resolution";
    public static final String kConfigKeySecRateControl   = "sec_rate_control";
    public static final String kConfigKeySecGopM          = "sec_gop_m";
    public static final String kConfigKeySecGopN          = "sec_gop_n";
    public static final String kConfigKeySecBitrate       = "sec_bitrate";
    public static final String kConfigKeySecStreamRotation   = "sec_rotate";

    public static final String kConfigkeyRtmping          = "rtmp_ing";
    public static final String kConfigkeyRtmpIdle         = "idle";

    public static final String kConfigKeyTcCountUp   = "tc_count_up";
    public static final String kConfigKeyTcHdmi      = "tc_hdmi_dispaly";
    public static final String kConfigKeyTcDropFrame = "tc_drop_frame";

    public static final String kConfigKeyVfr          = "movvfr";
    public static final String kConfigKeyVfrControl   = "vfr_ctrl";

    // wb priority
    public static final String kConfigKeyWbPriority = "wb_priority";

    //HDMI
    public static final String kConfigKeyHDMIOsd          = "hdmi_osd";
    public static final String kConfigKeyHDMIEdid         = "use_edid";
    public static final String kConfigKeyHDMIFmt          = "hdmi_fmt";
    public static final String kConfigKeyLUT              = "lut";
    public static final String kConfigKeyCAF              = "caf";
    public static final String kConfigKeyCAFRange         = "caf_range";
    public static final String kConfigKeyCAFSensitivity  = "caf_sens";
    public static final String kConfigKeyDesqueeze        = "desqueeze";
    public static final String kConfigKeyDistortion       = "dewarp";
    public static final String kConfigKeySendStream       = "send_stream";

    public static final String kConfigKeyOisMode          = "ois_mode";

    public static final String kConfigKeyLowJello           = "low_jello";
    public static final String kConfigKeyLumaLevel           = "luma_level";
    public static final String kConfigKeyFocusSpd           = "lens_focus_spd";
    public static final String kConfigKeyFocusPos           = "lens_focus_pos";
    public static final String kConfigKeyCameraRot          = "camera_rot";
    public static final String kConfigKeyCropSensor         = "crop_sensor";

    public static final String kConfigKeyDualIso            = "dual_iso";
    public static final String kConfigKeyEnd              = "eND";
    public static final String kConfigKeyResolution       = "resolution";
    public static final String kConfigKeyVignette         = "vignette";
    public static final String kConfigKeyVideoEncoder     = "video_encoder";
    public static final String kConfigKeyVideoOutput      = "video_output";
    public static final String kConfigKeyBitrateLevel     = "bitrate_level";

    // common
    public static final String kConfigNDF             = "NDF";
    /**
     * Values are matched as exact text, and some are shared across settings. "Normal" is the value
     * of the AE speed, AF mode, CAF range, rotation and record mode constants, so a value alone
     * does not tell which setting it belongs to.
     */
    public static final String kConfigDF              = "DF";
    public static final String kConfigSmall             = "Small";
    public static final String kConfigMedium            = "Medium";
    public static final String kConfigLarge             = "Large";
    /**
     * Some settings use "On"/"Off" and others take the numeric pair
     * kConfigCommonEnable/kConfigCommonDisable ("1"/"0"); as strings the two pairs never compare
     * equal.
     */
    public static final String kConfigEnable            = "On";
    public static final String kConfigDisable           = "Off";
    public static final String kConfigEDIDEnable        = "Enable";
    public static final String kConfigEDIDDisable       = "Disable";
    public static final String kConfigLimited           = "Limited";
    public static final String kConfigFull              = "Full";
    public static final String kConfigAverage           = "Average";
    public static final String kConfigSpot              = "Spot";
    public static final String kConfigCenter            = "Center";
    public static final String kConfigFlexZone          = "Flexible Zone";
    public static final String kConfigHumanTrack        = "Human Track";
    public static final String kConfigDefault           = "Default";
    public static final String kConfigNone              = "None";
    public static final String kConfigAeSpeedNormal     = "Normal";
    public static final String kConfigAeSpeedFast       = "Fast";
    public static final String kConfigAeSpeedSlow       = "Slow";

    public static final String kConfigCommonEnable     = "1";
    public static final String kConfigCommonDisable    = "0";

    public static final String kConfigAfModeNormal      = "Normal";
    public static final String kConfigAfModeFace        = "Face";
    public static final String kConfigAfModeSelection   = "Selection";

    public static final String kConfigBurstHeight       = "H";
    public static final String kConfigBurstMiddle       = "M";
    public static final String kConfigBurstLow          = "L";
    public static final String kConfigBurstLow1         = "L1";

    public static final String kConfigCafRangeNormal    = "Normal";
    public static final String kConfigCafRangeNear      = "Near";
    public static final String kConfigCafRangeFar       = "Far";

    public static final String kConfigCafSensitivityHigh    = "High";
    public static final String kConfigCafSensitivityMiddle  = "Middle";
    public static final String kConfigCafSensitivityLow     = "Low";

    public static final String kConfigFileNumAutoReset  = "Auto reset";
    public static final String kConfigFileNumContinuous = "Continuous";

    /**
     * The Fn and power button value sets overlap, with "magnify" in both.
     */
    public static final String kConfigFnBtnFunEv        = "ev";
    public static final String kConfigFnBtnFunFocus     = "focus";
    public static final String kConfigFnBtnFunGrid      = "grid";
    public static final String kConfigFnBtnFunIris      = "iris";
    public static final String kConfigFnBtnFunMagnify   = "magnify";
    public static final String kConfigFnBtnFunSetting   = "setting";
    public static final String kConfigFnBtnFunWifi      = "wifi";

    public static final String kConfigPowerBtnFunMagnify    = "magnify";
    public static final String kConfigPowerBtnFunNone       = "none";
    public static final String kConfigPowerBtnFunOnOffLcd   = "onoff_lcd";
    public static final String kConfigPowerBtnFunSwitchMode = "switch_mode";

    public static final String kConfigFreeRun           = "Free Run";
    public static final String kConfigRecRun            = "Rec Run";

    /**
     * Grid display values reuse the text "0" and "1", the same as kConfigCommonDisable and
     * kConfigCommonEnable.
     */
    public static final String kConfigGridDisplayOff    = "0";
    public static final String kConfigGridDisplay3x3    = "1";

    public static final String kConfigIsoControlFine    = "Fine";
    public static final String kConfigIsoControlNative  = "Native ISO";

    public static final String kConfigMovieFormatWVGA   = "WVGA";

    public static final String kConfigPriorityWhite     = "White";
    public static final String kConfigPirorityAmbiance  = "Ambiance";

    public static final String kConfigRateControlCBR    = "CBR";
    public static final String kConfigRateControlVBR    = "VBR";

    public static final String kConfigRotationNormal     = "Normal";
    public static final String kConfigRotationUpsideDown = "Upside Down";

    public static final String kConfigSecAudioAac        = "Aac";
    public static final String kConfigSecResolutionHD      = "720P30";
    public static final String kConfigSecResolutionUitraHD = "1080P30";
    public static final String kConfigSecResolutionWVGA    = "WVGAP30";

    public static final String kConfigSharpnessNormalNoise = "NormalNoise";
    public static final String kConfigSharpnessStrong      = "Strong";
    public static final String kConfigSharpnessWeak        = "Weak";

    public static final String kConfigShutterAngle      = "Angle";
    public static final String kConfigShutterSpeed      = "Speed";

    public static final String kConfigVfrControlCoarse  = "Coarse";

    public static final String kConfigWhiteBalanceAuto    = "Auto";
    public static final String kConfigWhiteBalanceManual  = "Manual";
    public static final String kconfigWhiteBalanceCloudy       = "Cloudy";
    public static final String kconfigWhiteBalanceDaylight     = "Daylight";
    public static final String kconfigWhiteBalanceFluorescent  = "Fluorescent";
    public static final String kconfigWhiteBalanceIncandescent = "Incandescent";
    public static final String kconfigWhiteBalanceShade        = "Shade";
    public static final String kconfigWhiteBalanceSunny        = "Sunny";

    public static final String kConfigWiFiModeAP        = "ap";
    public static final String kConfigWiFiModeSTA       = "sta";

    public static final String kSendStream0             = "Stream0";
    public static final String kSendStream1             = "Stream1";

    // value-FW
    public static final String kConfigVFR                    = "VFR";
    public static final String kConfigFPS                    = "FPS";

    public static final String kConfigLUTLog                 = "Z-LOG";
    public static final String kConfigLUTRgb                 = "sRGB";
    public static final String kConfigZLOG2                  = "Z-Log2";

    public static final String kConfigKeyTemperature    = "temperature";
    // value-FW
    public static final String kConfigLensZoomIn       = "in";
    public static final String kConfigLensZoomOut      = "out";
    public static final String kConfigLensZoomStop     = "stop";
    //
    public static final String kConfigMicrophone       = "Microphone";

    // value - FW
    public static final String kConfigVideoSystemPal     = "PAL";
    public static final String kConfigVideoSystemNtsc    = "NTSC";

    public static final String kConfigRecordModeNormal      = "Normal";
    public static final String kConfigRecordModeTimeLapse   = "Timelapse";

    public static final String kConfigMultipleModeMaster = "master";
    public static final String kConfigMultipleModeSlave  = "slave";
    public static final String kConfigMultipleModeNone   = "none";

    public static final String kConfigPhotoQualityFine     = "Fine";
    public static final String kConfigPhotoQualitySFine    = "S.Fine";
    public static final String kConfigPhotoQualityBasic    = "Basic";
    public static final String kConfigPhotoQualityJPEGRAW    = "JPEG + RAW";

    // {max, min, step, scale}
    static float[] default_map = {100.0f, 0.0f, 1.0f, 1.0f};
    /**
     * The step count of each map is (max - min) / step: ae_map gives 60 steps of 0.1 EV from -3.0
     * to 3.0, tint_map 200 steps, default_map 100 steps and back_light_map 9 steps from level 1 to
     * 10.
     */
    static float[] ae_map = {3.0f, -3.0f, 0.1f, 1.0f};
    static float[] tint_map = {100.0f, -100.0f, 1.0f, 1.0f};
    static float[] back_light_map = {10.0f, 1.0f, 1.0f, 10.0f};

    // common - END

    // value - Focus mode
    public static final String kConfigFocusMethodAF  = "AF";
    public static final String kConfigFocusMethodMF  = "MF";



    public static final String kConfigDriveModeTimelapse = "time_lapse";
    public static final String kConfigDriveModeContinuous = "continuous";
    public static final String kConfigDriveModeSingle    = "single";
    public static final String kConfigDriveModeSelfTimer  = "self_timer";

    /**
     * Raw integer value; parseJsonConfig fills it only for range items, so for any other type it
     * keeps the default 0.
     */
    public int mIntValue;
    /**
     * Setting key from the JSON "key" field. It must be non-null before valueOf, intValueOf or
     * getUiValue is called, since each calls equalsIgnoreCase on it.
     */
    public String mKey;
    /**
     * Text value; for ev, mwb and tint items parseJsonConfig replaces it with the matching display
     * string when the raw value hits an entry exactly.
     */
    public String mCurrentValue;
    /**
     * True when the JSON "ro" field is greater than 0.
     */
    public boolean mIsReadOnly;
    public int mType;
    /**
     * mMin, mMax and mStep are read only for range items and otherwise stay 0; the converters
     * divide by a step width derived from mMax - mMin.
     */
    public int mMin;
    public int mMax;
    public int mStep;
    /**
     * Display choices. parseJsonConfig always creates this list before reading anything, so it is
     * non-null on every instance that method returns, even after a parse failure.
     */
    public ArrayList<String> mChoices;

    /**
     * Result codes for camera commands, 0 to 3.
     */
    public static final int kCommandSuccess = 0;
    public static final int kCommandFailed = 1;
    public static final int kCommandBusy = 2;
    public static final int kCommandTimedOut = 3;


    //error code
    public static final int EVENT_CODE_START_RECORD_ERROR_BY_CARD_FULL      = -4;
    public static final int EVENT_CODE_START_RECORD_ERROR_BY_LIVE           = -8;
    public static final int EVENT_CODE_STOP_RECORD_BY_FILE_NUMBER_MAX       = -3;

    public static final int EVENT_CODE_STOP_RECORD_BY_TEMPERATURE           = -7;


    /**
     * Builds a one-line debug form such as "{ key:iso type:2 ro:false value:400 max:6400 min:100
     * step:100}". A choice item instead ends in " choice:[a,b,c]" with commas and no spaces; this
     * part reads mChoices, so it needs that list to be non-null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("{");
        builder.append(" key:");
        builder.append(mKey);
        builder.append(" type:");
        builder.append(mType);
        builder.append(" ro:");
        builder.append(mIsReadOnly);
        builder.append(" value:");
        builder.append(mCurrentValue);
        switch (mType) {
            case kCameraConfigTypeChoice: {
                builder.append(" choice:[");
                // The last choice is appended without a trailing comma, and an empty list prints
                // "[]".
                for (int i = 0; i < mChoices.size(); i++) {
                    if (i == mChoices.size() - 1)  builder.append(mChoices.get(i));
                    else {
                        builder.append(mChoices.get(i));
                        builder.append(",");
                    }
                }
                builder.append("]");
            }
            break;

            case kCameraConfigTypeRange: {
                builder.append(" max:");
                builder.append(mMax);
                builder.append(" min:");
                builder.append(mMin);
                builder.append(" step:");
                builder.append(mStep);
            }
            break;

            // String items (type 3) and any unknown type print only the common fields.
            default: {}
            break;
        }
        builder.append("}");

        return builder.toString();
    }

    /**
     * Maps a range item's raw value to a UI label. The item's range is split into as many equal
     * bins as the chosen map has steps, and the label is the map's minimum plus whole bins times
     * the map's step. The map is ae_map for ev, tint_map for tint, back_light_map for
     * lcd_backlight and default_map otherwise, with keys compared case-insensitively.
     */
    public static String valueOf(CameraConfig currentConfig, int value) {
        float[] bin = default_map;
        if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyEv)) bin = ae_map;
        else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyTint)) bin = tint_map;
        else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyBackLight)) bin = back_light_map;

        // Width of one bin in raw units, e.g. ev with mMin -96 and mMax 96 gives 192 / 60 = 3.2;
        // default_map with range 0 to 200 gives 200 / 100 = 2.
        float bin_num = (currentConfig.mMax - currentConfig.mMin)/(((bin[0] - bin[1])/bin[2]));
        // Counts whole bins from mMin; the division is in float and the cast truncates toward
        // zero. For ev, value 32 gives (32 + 96) / 3.2 = 40, and a value just under a bin boundary
        // falls to the lower bin.
        int index = (int)((value - currentConfig.mMin)/bin_num);
        if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyEv)) {
            // The ev label keeps one decimal, e.g. index 40 gives -3.0 + 4.0 = "1.0".
            // String.format here uses the default locale, which decides the decimal separator.
            return String.format("%.1f", bin[1] + index * bin[2]);
        } else {
            // Other keys print a whole number, e.g. default range 0 to 200 with value 50 gives
            // index 25 and "25"; a back-light range 0 to 90 with value 45 gives index 4 and "5".
            return String.format("%d", (int)(bin[1] + index * bin[2]));
        }
    }

    /**
     * Shares valueOf's bin selection and index, but returns an int, with a different rule for tint
     * and back-light.
     */
    public static int intValueOf(CameraConfig currentConfig, int value) {
        float[] bin = default_map;
        if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyEv)) bin = ae_map;
        else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyTint)) bin = tint_map;
        else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyBackLight)) bin = back_light_map;

        float bin_num = (currentConfig.mMax - currentConfig.mMin)/(((bin[0] - bin[1])/bin[2]));
        int index = (int)((value - currentConfig.mMin)/bin_num);
        if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyEv)) {
            // The EV level is truncated toward zero, so index 45 (1.5 EV) returns 1, and every
            // fractional EV level between -1 and 1 returns 0.
            return (int)(bin[1] + index * bin[2]);
        } else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyTint)) {
            // For tint, no binning is applied: the result is the distance from mMin, e.g. mMin
            // -100 and value -40 return 60.
            return Math.abs(value - currentConfig.mMin);
        } else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyBackLight)) {
            // For back-light, the result is one lower than valueOf's label: with range 0 to 90,
            // value 45 gives index 4 and returns 1 + 3 = 4.
            return (int)(bin[1] + (index - 1)* bin[2]);
        }else {
            return (int)(bin[1] + index * bin[2]);
        }
    }

    /**
     * Goes the other way, from a UI number to a raw value. Back-light and tint use fixed formulas,
     * and everything else uses the bin width of valueOf multiplied by the whole number of map
     * steps in the UI value.
     */
    public static int getUiValue(CameraConfig currentConfig, float value) {
        float[] bin = default_map;
        if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyEv)) bin = ae_map;
        else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyTint)) bin = tint_map;
        else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyBackLight)) bin = back_light_map;

        if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyBackLight)) {
            // Back-light level to raw value, e.g. 4 gives 4 * 10 + 10 = 50.
            return (int)(value*10 + 10);
        }else if (currentConfig.mKey.equalsIgnoreCase(kConfigKeyTint)) {
            // For tint, 60 gives -40; with mMin -100 this undoes intValueOf's tint branch.
            return (int)value - 100;
        } else {
            // Only this branch reads bin, so it uses ae_map for ev and default_map for other keys.
            // For ev, 0.0 is (0 + 3) / 0.1 = 30 steps, and with range -96 to 96 the result is -96
            // + 3.2 * 30 = 0; the default map with range 0 to 200 maps 25 to 50.
            int bin_num = (int)((value - bin[1])/bin[2]);
            return (int)(currentConfig.mMin + ((currentConfig.mMax - currentConfig.mMin)/(((bin[0] - bin[1])/bin[2])))*bin_num);
        }
    }



    /**
     * Pairs an int actual value with a float ui value.
     */
    static class EvItem {
        int actual;
        float ui;
    }


    /* Maps actual EV values to UI EV values;
    /  1 EV equals 32 actual units
    */
    private static int[] EvMapActualItem = {-96,-86,-74,-64,-54,-42,-32,-22,-10,
                                             0,  10, 22, 32, 42, 54, 64, 74, 86, 96};

    /**
     * Parallel to EvMapActualItem: the same index in both arrays is the same EV step, 19 entries
     * from -3.0 to 3.0 in thirds rounded to one decimal. The converters and parseJsonConfig need
     * both arrays to keep the same length and order.
     */
    private static float[] EvMapUiItem = {-3.0f,-2.7f,-2.3f,-2.0f,-1.7f,-1.3f,-1.0f,-0.7f,-0.3f,
                                           0.0f,    0.3f, 0.7f,1.0f,1.3f,1.7f,2.0f,2.3f,2.7f,3.0f};

    /**
     * Returns the actual-unit EV at a table index as text, e.g. 0 gives "-96" and 9 gives "0"; an
     * index outside 0 to 18 returns null.
     */
    public static String getActualEvByIndex(int index){
        if(index>= 0 && index <EvMapActualItem.length ){
            return String.valueOf(EvMapActualItem[index]);
        }

        return null;
    }

    /**
     * Returns the UI EV at a table index as text, or null outside 0 to 18. String.valueOf always
     * uses a dot, e.g. index 10 gives "0.3", while the choice strings in parseJsonConfig come from
     * String.format with the default locale.
     */
    public static String getUIEvByIndex(int index){
        if(index>= 0 && index <EvMapUiItem.length ){
            return String.valueOf(EvMapUiItem[index]);
        }

        return null;
    }


    /**
     * Nearest-match lookup: scans all 19 actual values and returns the UI value whose actual value
     * is closest. Inputs beyond ±96 clamp to ±3.0.
     */
    static float convertEvIntToFloat(int actualEv) {
        float result = 0;
        int resoltion = 999999;
        int result_int = 0;
        for (int i = 0; i < EvMapActualItem.length; i++) {
            // The two branches take the absolute difference without calling Math.abs.
            if (actualEv > EvMapActualItem[i]) {
                result_int = actualEv - EvMapActualItem[i];
            } else {
                result_int = EvMapActualItem[i] - actualEv;
            }
            // Strict less-than keeps the first, lower entry on a tie, e.g. 16 is 6 away from both
            // 10 and 22, and the result is 0.3.
            if (result_int < resoltion) {
                resoltion = result_int;
                result = EvMapUiItem[i];
            }
        }
        return result;
    }


    /**
     * The reverse lookup returns the actual value whose UI value is nearest, e.g. 1.1 gives 32 and
     * 5.0 clamps to 96; a tie keeps the earlier entry.
     */
    static int convertEvFloatToEv(float uiValue) {
        int result = 0;
        float resoltion = 99999f;
        float result_float = 0;

        for (int i = 0; i < EvMapUiItem.length; i++) {
            if (uiValue > EvMapUiItem[i]) {
                result_float = uiValue - EvMapUiItem[i];
            } else {
                result_float = EvMapUiItem[i] - uiValue;
            }

            if (result_float < resoltion) {
                resoltion = result_float;
                result = EvMapActualItem[i];
            }
        }

        return result;

    }




    /**
     * Builds one setting from a JSON item holding "key", "type", "ro" and "value", plus "opts" for
     * choice items or "max"/"min"/"step" for range items. The ev, mwb and tint keys (matched
     * case-sensitively here) are then turned into choice items.
     */
    static CameraConfig parseJsonConfig(JSONObject configItem) {
        CameraConfig config = new CameraConfig();
        // Created before the try so the list exists even if parsing stops early.
        config.mChoices = new ArrayList<>();
        try {
            config.mKey = configItem.getString("key");
            config.mType = configItem.getInt("type");
            config.mIsReadOnly = configItem.getInt("ro") > 0;
            config.mCurrentValue = configItem.getString("value");

            switch (config.mType) {
                case CameraConfig.kCameraConfigTypeChoice:
                    // Each option is read as a string in array order.
                    JSONArray choices = configItem.getJSONArray("opts");
                    for (int index = 0;  index < choices.length(); index++) {
                        String value = choices.getString(index);
                        config.mChoices.add(value);
                    }
                    break;
                case CameraConfig.kCameraConfigTypeRange:
                    config.mMax = configItem.getInt("max");
                    config.mMin = configItem.getInt("min");
                    config.mStep = configItem.getInt("step");
                    // Integer.valueOf throws for non-integer text; the generic catch below takes
                    // it, and parsing stops there.
                    config.mIntValue = Integer.valueOf(config.mCurrentValue);
                    break;
            }

            // Turns ev into a choice item of 19 one-decimal strings from -3.0 to 3.0. The strings
            // are appended, so any "opts" already read stay in front of them.
            if (config.mKey.equals(CameraConfig.kConfigKeyEv)) {
                config.mType = CameraConfig.kCameraConfigTypeChoice;
                for (int i = 0; i < EvMapActualItem.length; i++) {
                    config.mChoices.add(String.format("%.1f", EvMapUiItem[i])); // eg. 0.7
                    // Only an exact table hit replaces the value: raw 22 becomes "0.7", but raw 20
                    // keeps the firmware text. A non-range ev item keeps mIntValue 0, which
                    // matches entry 9.
                    if (config.mIntValue == EvMapActualItem[i]) {
                        config.mCurrentValue = String.format("%.1f", EvMapUiItem[i]); // eg. 0.7
                    }
                }
            }

            // Rebuilds mwb as Kelvin choices across its range, e.g. min 2800, max 3000, step 100
            // gives "2800K", "2900K" and "3000K", marking the raw value's entry as current.
            if (config.mKey.equals(CameraConfig.kConfigKeyMWb)) {
                config.mType = CameraConfig.kCameraConfigTypeChoice;
                for (int i = config.mMin ;i <= config.mMax ; i+= config.mStep) {
                    config.mChoices.add(String.format(Locale.getDefault(), "%dK",i));
                    if (config.mIntValue == i) {
                        config.mCurrentValue= String.format(Locale.getDefault(), "%dK",i);
                    }
                }
            }
            // Tint gets the same treatment with plain numbers, e.g. -100 to 100 by 1 gives 201
            // choices.
            if (config.mKey.equals(CameraConfig.kConfigKeyTint)) {
                config.mType = CameraConfig.kCameraConfigTypeChoice;
                for (int i = config.mMin ;i <= config.mMax ; i+= config.mStep) {
                    config.mChoices.add(String.format(Locale.getDefault(), "%d",i));
                    if (config.mIntValue == i) {
                        config.mCurrentValue= String.format(Locale.getDefault(), "%d",i);
                    }
                }
            }
        } catch (JSONException e) {
            // Errors are only printed, and the config is still returned with whatever fields were
            // set before the failure, so callers cannot tell a partial parse from the result
            // alone.
            e.printStackTrace();
        } catch (Exception e ) {
            e.printStackTrace();
        }

        return config;
    }


    /**
     * Stream description whose fields are all kept as strings, exactly as returned by
     * JSONObject.getString.
     */
    public static class StreamInfo {
        public String index;
        public String encoder;
        public String bitWidth;
        public String width;
        public String height;
        public String fps;
        public String bitrate;
        public String gop;
        public String splitDuration;
        public String rotation;
        public String status;
    }

    /**
     * Decodes a UTF-8 JSON object response into a StreamInfo, filling the eleven fields in the
     * order listed.
     */
    static StreamInfo parseResponseStringToStreamInfo(byte[] data) {
        StreamInfo info = new StreamInfo();
        String string = new String(data, Charset.forName("UTF-8"));
        // The whole response is logged at info level under the tag "CameraConfig".
        Log.i("CameraConfig", string);
        try {
            JSONTokener tokener = new JSONTokener(string);
            // A top-level value that is not an object fails this cast; the ClassCastException is
            // caught by the generic catch below.
            JSONObject jsonObject = (JSONObject)tokener.nextValue();

            info.index          = jsonObject.getString("streamIndex");
            info.encoder        = jsonObject.getString("encoderType");
            info.bitWidth       = jsonObject.getString("bitwidth");
            info.width          = jsonObject.getString("width");
            info.height         = jsonObject.getString("height");
            info.fps            = jsonObject.getString("fps");
            info.bitrate        = jsonObject.getString("bitrate");
            // The gop field is taken from "gop_n".
            info.gop            = jsonObject.getString("gop_n");
            info.splitDuration  = jsonObject.getString("splitDuration");
            info.rotation       = jsonObject.getString("rotation");
            info.status         = jsonObject.getString("status");
        } catch (JSONException e) {
            // On the first missing key, the fields read so far stay set and the rest remain null.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns an instance, never null, even when nothing could be parsed.
        return info;
    }
}
