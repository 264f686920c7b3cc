/*
 * Keeps one shared controller for a Bluetooth LE camera link. It builds framed command requests
 * for two request characteristics, one for the MCU and one for the A9, and hands them to a
 * pluggable BleRequestService. It also turns notifications from the matching respond
 * characteristics into BleEventListener callbacks. Every cmd method ends in sendBleRequest, which
 * stamps a sequence number and a timeout on a BleRequest; getData then frames that request as
 * length, command and payload. Static helpers reduce reply bytes to one int code, using MCU or A9
 * rules chosen by UUID. Session state (device, passcode, verified, resume and reconnect flags) is
 * shared across calls, so setBleRequestService and setDeviceAndPasscode must run before
 * resumeSession can reconnect and re-verify.
 */
package com.nordevik.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.nordevik.eserials.EagleSharedReference;

import java.util.UUID;

public class BleController {
    private static final String TAG = "BleController";

    /**
     * Characteristic UUIDs parsed once from GattUtil strings; helpParseCommonSimpleCode compares
     * against EagleUuidRequestMcu to pick the MCU parser, and handleNotifyData compares the raw
     * GattUtil strings instead of these UUID objects.
     */
    public static final UUID EagleUuidService       = UUID.fromString(GattUtil.EAGLE_SERVICE);
    public static final UUID EagleUuidRequestMcu    = UUID.fromString(GattUtil.EAGLE_REQUEST_MCU);
    public static final UUID EagleUuidRespondMcu    = UUID.fromString(GattUtil.EAGLE_RESPOND_MCU);
    public static final UUID EagleUuidRequestA9     = UUID.fromString(GattUtil.EAGLE_REQUEST_A9);
    public static final UUID EagleUuidRespondA9     = UUID.fromString(GattUtil.EAGLE_RESPOND_A9);
    public static final UUID EagleUuidOther5        = UUID.fromString(GattUtil.EAGLE_OTHER5);
    public static final UUID EagleUuidOther6        = UUID.fromString(GattUtil.EAGLE_OTHER6);

    /**a9 command*/
    public static final int BLE_EMULATE_KEY             = 0x01;
    /**
     * A9 command ids, sent as the second byte of a framed request; helpParseA9SimpleCode switches
     * on these same values after masking off bit 7 of the reply's first byte.
     */
    public static final int BLE_SWITCH_TO_REC           = 0x02;
    public static final int BLE_SWITCH_TO_CAP           = 0x03;
    public static final int BLE_SWITCH_TO_PB            = 0x04;
    public static final int BLE_START_REC               = 0x05;
    public static final int BLE_STOP_REC                = 0x06;
    public static final int BLE_CAPTURE                 = 0x07;
    public static final int BLE_CAPTURE_AF              = 0x08;
    public static final int BLE_AF                      = 0x09;
    public static final int BLE_START_PB                = 0x0a;
    public static final int BLE_STOP_PB                 = 0x0b;
    public static final int BLE_PAUSE_PB                = 0x0c;
    public static final int BLE_RESUME_PB               = 0x0d;
    public static final int BLE_SET_CONFIG              = 0x0e;
    public static final int BLE_GET_CONFIG              = 0x0f;
    public static final int BLE_SET_WIFI                = 0x10;
    public static final int BLE_GET_WIFI                = 0x11;
    public static final int BLE_GET_BATTERY             = 0x12;
    public static final int BLE_GET_CARD_STATUS         = 0x13;
    public static final int BLE_GET_MODE                = 0x14;
    public static final int BLE_GET_STATUS              = 0x15;
    public static final int BLE_GET_REC_REMAINING       = 0x16;
    public static final int BLE_GET_STILL_REMAINING     = 0x17;
    public static final int BLE_FORMAT_CARD             = 0x18;
    public static final int BLE_GET_BT_VERSION          = 0x19;

    /**a9 to ble notify*/
    public static final int A9_TO_BLE_NOTIFY_CAMERA_APP_ON      = 0x00;
    /**
     * A9 notification ids, matched against the first byte of a value on the A9 respond
     * characteristic in handleNotifyData.
     */
    public static final int A9_TO_BLE_NOTIFY_BATTERY_LEVEL      = 0x01;
    public static final int A9_TO_BLE_NOTIFY_MODE_CHANGED       = 0x02;
    public static final int A9_TO_BLE_NOTIFY_RECORD_STARTED     = 0x03;
    public static final int A9_TO_BLE_NOTIFY_RECORD_STOPED      = 0x04;
    public static final int A9_TO_BLE_NOTIFY_CONFIG_CHANGED     = 0x05;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_RECORD_INFO = 0x06;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_RECORD_REMAINING  = 0x07;
    public static final int A9_TO_BLE_NOTIFY_SDCARD_EVENT       = 0x08;
    public static final int A9_TO_BLE_NOTIFY_THROUGHPUT_DATA    = 0x09;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_PB_INFO     = 0x0a;
    public static final int A9_TO_BLE_NOTIFY_PB_STARTED         = 0x0b;
    public static final int A9_TO_BLE_NOTIFY_PB_STOPED          = 0x0c;
    public static final int A9_TO_BLE_NOTIFY_PB_PAUSED          = 0x0d;
    public static final int A9_TO_BLE_NOTIFY_PB_RESUMED         = 0x0e;
    public static final int A9_TO_BLE_NOTIFY_STILL_CAPTURE_DONE         = 0x0f;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_STILL_REMAINING     = 0x10;
    public static final int A9_TO_BLE_NOTIFY_UPDATE_PHOTO_TIMELAPSE_DURATION = 17;
    public static final int A9_TO_BLE_NOTIFY_CLEAR_SETTING= 0x12;
    public static final int A9_TO_BLE_NOTIFY_STILL_CAPTURE_START =0x13;
    public static final int A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STARTED=20;
    public static final int A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STOPED=21;


    /**mcu command*/
    public static final int BLE_CMD_NONE                = 0x00;
    /**
     * MCU command ids, sent on EagleUuidRequestMcu and matched in helpParseMcuSimpleCode after bit
     * 7 of the reply's first byte is cleared.
     */
    public static final int BLE_CMU_CMD_SET_ONOFF_CAMERA   = 0x01;
    public static final int BLE_CMU_CMD_GET_STATUS         = 0x02;
    public static final int BLE_CMU_CMD_GET_MODEL          = 0x03;

    /**mcu cmd mask*/
    public static final int BLE_CMU_CMD_MASK            = 0x80;
    public static final int BLE_CMU_CMD_UNMASK          = 0x7F;
    public static final int BLE_CMU_CMD_VERIFY_PASSCODE = 0x04;


    /**mcu to ble*/
    public static final int MCU_TO_BLE_NOTIFY_CAMERA_ON           = 0x00;
    /**
     * MCU notification ids, matched in handleNotifyData against the first byte of a value on the
     * MCU respond characteristic.
     */
    public static final int MCU_TO_BLE_NOTIFY_CAMERA_OFF          = 0x01;
    public static final int MCU_TO_BLE_NOTIFY_CAMERA_ONLINE       = 0x02;

    /**camera mode to ble*/
    public static final int BLE_CAMERA_MODE_STILL_CAPTURE = 0x00;
    public static final int BLE_CAMERA_MODE_MOVIE_RECORD  = 0x01;
    public static final int BLE_CAMERA_MODE_VIDEO_TUNING  = 0x02;
    public static final int BLE_CAMERA_MODE_PLAYBACK      = 0x03;
    public static final int BLE_CAMERA_MODE_TRANSCODE     = 0x04;
    public static final int BLE_CAMERA_MODE_UNKNOWN       = 0x05;

    /**emulate key */
    public static final int RC_CODE_F1          = 0x00;
    public static final int RC_CODE_RETURN      = 0x01;
    public static final int RC_CODE_UP          = 0x02;
    public static final int RC_CODE_DOWN        = 0x03;
    public static final int RC_CODE_ESC         = 0x04;
    public static final int RC_CODE_F1_RELEASE      = 0x05;
    public static final int RC_CODE_RETURN_RELEASE  = 0x06;
    public static final int RC_CODE_UP_RELEASE      = 0x07;
    public static final int RC_CODE_DOWN_RELEASE    = 0x08;
    public static final int RC_CODE_ESC_RELEASE     = 0x09;

    /**camera status*/
    public static final int BLE_CAMERA_STATUS_UNKNOWN     = 0x00;
    /**
     * Status values fall into groups by high nibble: 0x1x for record, 0x2x for playback and 0x4x
     * for still capture, with the low nibble marking the sub-state.
     */
    public static final int BLE_CAMERA_STATUS_RECORDING   = 0x11;
    public static final int BLE_CAMERA_STATUS_REC_MODE    = 0x10;
    public static final int BLE_CAMERA_STATUS_PLAYING     = 0x21;
    public static final int BLE_CAMERA_STATUS_PB_PAUSED   = 0x22;
    public static final int BLE_CAMERA_STATUS_PB_MODE     = 0x20;
    public static final int BLE_CAMERA_STATUS_STILL_MODE  = 0x40;
    public static final int BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE = 0x41;
    public static final int BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING = 0x42;

    /**photo mode */

    public static final int BLE_CAMERA_STILL_NORMAIL=0x00;
    public static final int BLE_CAMERA_STILL_SELF_TIMER=0x03;

    /**app-side camera modes**/
    public static final int BLE_CAMERA_MODE_APP_PHOTO_BURST = 0x40;
    public static final int BLE_CAMERA_MODE_APP_SELF_TIMER = 0x20;


    public static final int BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE = 0x80;

    public static final int BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE = 0x81;





    public static final int BLE_CAMERA_MODE_MASK = 0xF;

    /**
     * Result codes; sendBleRequest passes BLE_CODE_HOST_NOT_READY as the first listener argument
     * when no service is set.
     */
    public static final int BLE_CODE_OK                 = 0;
    public static final int BLE_CODE_HOST_NOT_READY     = 1;
    public static final int BLE_CODE_ERROR_GENERIC      = 0xFF;

    /**simple response codes */
    public static final int SIMPLE_CODE_ERROR           = -99999;
    public static final int SIMPLE_CODE_DATA_MISSING    = -1;

    /**
     * Completion callback for one request. In this class the no-service path passes
     * BLE_CODE_HOST_NOT_READY, 0 and null, and resumeSession reads the first argument as a status,
     * the second as a code and the third as an Integer result.
     */
    public static interface BleRequestListener {
        public void OnBleRequestFinish(int seq, int code, Object result);
    }

    /**
     * Transport that actually performs GATT work; this controller only queues requests through it
     * and asks it to disconnect, reconnect or stop.
     */
    public static interface BleRequestService {
        public void sendBleRequest(BleRequest bleRequest);
        public void disconnectGatt();
        public void reconnectGatt();
        public void stopService();
    }

    /**
     * Receiver for decoded camera notifications; handleNotifyData picks the method from the notify
     * id and returns early if no listener is set, so notifications are dropped until
     * setBleEventListener is called.
     */
    public static interface BleEventListener {
        public void OnCameraNotifyOnOff(boolean on);
        public void OnCameraWiFiOnOff(boolean on);
        public void OnCameraUpdateRSSI(int rssi);

        public void OnCameraAppReady(boolean ready);
        public void OnCameraBatteryChanged(int level);
        public void OnCameraModeChanged(int mode);
        public void OnCameraRecordStarted(boolean started);
        public void OnCameraConfigChanged(int key, int value);
        public void OnCameraRecordInfo(int recInfo);

        public void OnCameraRecordRemain(int recRemain);
        public void OnCameraCardEvent(boolean inserted);
        public void OnCameraPlaybackInfo(int pbInfo);
        public void OnCameraPlaybackStarted(boolean started);
        public void OnCameraPlaybackPaused(boolean paused);

        public void OnCameraStillCaptureDone(boolean done);
        public void OnCameraStillRemaining(int stillRemain);

        public void OnCameraOn();
        public void OnCameraOffline();
        public void OnCameraOnline();

        public void onCameraStillCaptureStart(boolean capureEnd);

        public void onCameraTimeLapseStoped();

        public void onCameraTimeLapseStarted();
    }

    /**
     * Lazily created singleton returned by getSharedInstance.
     */
    private static BleController sSharedBleController = null;

    private BluetoothDevice mDevice;
    /**
     * Four-character passcode kept so resumeSession can re-send it after a reconnect.
     */
    private String  mPasscode;

    private BleEventListener mBleEventListener;

    private BleRequestService mBleService;
    /**
     * Lock object guarding mBleServiceSeq so concurrent senders get distinct sequence numbers.
     */
    private Object  mBleServiceSeqSync = new Object();
    private int     mBleServiceSeq = 0;

    /**
     * True once the passcode was accepted; resumeSession does nothing while it is set.
     */
    private boolean mCameraConnectedAndVerifyed = false;

    /**
     * Set by closeSession from the verified flag and cleared when resumeSession starts, so each
     * close allows at most one automatic resume attempt.
     */
    private boolean mResumeSession;
    /**
     * True from the start of a resume reconnect until its verify callback runs.
     */
    private boolean mIsReconnecting;

    private BleController() {
    }

    /**
     * Creates the controller on first call and returns that same instance afterwards.
     */
    public static BleController getSharedInstance() {
        if (sSharedBleController == null) {
            sSharedBleController = new BleController();
        }
        return sSharedBleController;
    }

    /**
     * Drops the GATT connection through the service and, if asked, also stops the service; it does
     * nothing when no service has been set.
     */
    public void closeGattConnection(boolean stopService) {
        if (mBleService != null) {
            mBleService.disconnectGatt();
            if(stopService)
                mBleService.stopService();
        }
    }
    /**
     * Marks for a later resume only if the session was verified, clears the reconnecting flag and
     * disconnects while keeping the service running. The verified flag is left untouched, so
     * resumeSession returns at once until setConnectedAndVerified(false) is called.
     */
    public void closeSession() {
        if (mCameraConnectedAndVerifyed) {
            mResumeSession = true;
        } else {
            mResumeSession = false;
        }
        mIsReconnecting = false;
        closeGattConnection(false);
    }

    public void setNoAutoResumeSession() {
        mResumeSession = false;
    }

    /**
     * Reconnects and re-verifies the stored passcode, but only when a resume was armed by
     * closeSession and the service, device and passcode are all set. It clears mResumeSession
     * first so a failed attempt does not repeat by itself.
     */
    public void resumeSession() {
        if (mCameraConnectedAndVerifyed) {
            // Already connected and verified;
            return;
        }

        if (mResumeSession && mBleService != null && mDevice != null && mPasscode != null) {
            mResumeSession = false;
            // The flag is raised before reconnecting so isReconnecting reports true while the
            // verify request is pending.
            mIsReconnecting = true;
            mBleService.reconnectGatt();

            // The passcode is captured in a local so the failure branch removes exactly the value
            // that was tried, even if setDeviceAndPasscode changes mPasscode meanwhile.
            final String passcode = mPasscode;
            cmdMcuVerifyPassword(passcode, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int seq, int code, Object result) {
                    mIsReconnecting = false;
                    // Success needs the first argument equal to BLE_CODE_OK, code 0 and a non-null
                    // result; a result of 0 means the passcode was accepted, and any other value
                    // is a rejection.
                    if (seq == BLE_CODE_OK && code == 0 && result != null) {
                        if ((int)result == 0) {
                            Log.w(TAG, "resumeSession verify OK !");
                            setConnectedAndVerified(true);
                        } else {
                            Log.w(TAG, "resumeSession verify FAILED !");
                            // On rejection the link is dropped and the tried passcode is removed
                            // from stored preferences, while the verified flag keeps its current
                            // value.
                            mBleService.disconnectGatt();
                            EagleSharedReference sharedReference = EagleSharedReference.getSharedReference(null);
                            if (sharedReference != null) {
                                sharedReference.removeBluetoothPassword(passcode);
                            }
                        }
                    } else {
                        // Transport-level failure or a missing result: the session is marked
                        // unverified and disconnected.
                        Log.w(TAG, "Eagle not connected!");
                        setConnectedAndVerified(false);
                        mBleService.disconnectGatt();
                    }
                }
            });
        }
    }

    /**
     * Sets the transport all requests go through; until it is set, every request immediately
     * reports BLE_CODE_HOST_NOT_READY.
     */
    public void setBleRequestService(BleRequestService bleService) {
        mBleService = bleService;
    }

    /**mcu**/

    public void cmdMcuGetCameraStatus(BleRequestListener listener) {
         sendBleRequest(EagleUuidRequestMcu, BLE_CMU_CMD_GET_STATUS, null, listener);
    }

    /**
     * Accepts only a 4-character code; anything else is logged and the listener is never called.
     * Each char is narrowed to a byte and a zero byte is appended, so "1234" becomes 0x31 0x32
     * 0x33 0x34 0x00. It is sent with a 10000 ms timeout, the same value as VERIFY_TIMEOUT_MS.
     */
    public void cmdMcuVerifyPassword(String code, BleRequestListener listener) {
        if (code != null && code.length() == 4) {
            char[] ch = code.toCharArray();
            byte[] d = new byte[]{0x30, 0x30, 0x30, 0x30, 0x0};
            for (int i=0; i<ch.length; i++) {
                d[i] = (byte)ch[i];
            }
            sendBleRequest(EagleUuidRequestMcu, BLE_CMU_CMD_VERIFY_PASSCODE, d, 10*1000, listener);
        } else {
            Log.e(TAG, "invaid code length!");
        }
    }

    /**mcu response**/

    public static int helpParseCommonSimpleCode(UUID uuid, byte[] data) {
        if (uuid.equals(BleController.EagleUuidRequestMcu)) {
            return helpParseMcuSimpleCode(data);
        } else {
            return helpParseA9SimpleCode(data);
        }
    }

    /**
     * Reads the command id from the first byte with bit 7 cleared. Remaining-count replies return
     * a big-endian int from bytes 2 to 5, config replies always return SIMPLE_CODE_ERROR, and the
     * listed getters plus any other command of at least 3 bytes return the unsigned third byte.
     */
    private static int helpParseA9SimpleCode(byte[] data) {
        int id = data[0] & 0x7F;
        int code = SIMPLE_CODE_ERROR;
        switch(id) {
            case BLE_GET_STILL_REMAINING:
            case BLE_GET_REC_REMAINING: {
                // getInt at offset 2 reads up to index 5, so a 6-byte reply is needed; for example
                // 0x17 0x00 0x00 0x00 0x01 0x2C gives 300, while a 5-byte reply gives
                // SIMPLE_CODE_DATA_MISSING.
                if (data.length <= 5) {
                    code = SIMPLE_CODE_DATA_MISSING;
                } else {
                    code = getInt(data, 2);
                }
            } break;
            case BLE_GET_CONFIG : {
                // config responses are not parsed as a simple code
            } break;
            case BLE_GET_BATTERY:
            case BLE_GET_WIFI :
            case BLE_GET_CARD_STATUS:
            case BLE_GET_MODE:
           case BLE_GET_STATUS:{
                code = helpParseSimpleAckRespond(data);
            } break;
            default: {
                // Replies shorter than 3 bytes fall through with SIMPLE_CODE_ERROR.
                if(data.length >= 3){
                    code = helpParseSimpleAckRespond(data);
                }
            } break;
        }
        return code;
    }

    /**
     * Returns the third byte as 0 to 255, so 0xFF reads as 255 rather than -1; replies of 2 bytes
     * or fewer give SIMPLE_CODE_ERROR.
     */
    private static int helpParseSimpleAckRespond(byte[] data) {
        if (data.length <= 2) {
            Log.e(TAG, "helpParseSimpleAckRespond invalid length");
            Log.e(TAG, "helpParseSimpleAckRespond invalid length");
            Log.e(TAG, "helpParseSimpleAckRespond invalid length");
            return SIMPLE_CODE_ERROR;
        } else {
            return data[2]&0xFF;
        }
    }

    /**
     * MCU rules: the power reply returns its second byte unsigned, status replies always give
     * SIMPLE_CODE_ERROR, model and passcode replies return the third byte, and unknown ids keep
     * 0xFF. resumeSession treats a 0 result from the passcode reply as accepted.
     */
    private static int helpParseMcuSimpleCode(byte[] data) {
        int id = data[0]&0x7F;
        int code = 0xFF;
        switch(id) {
            case BLE_CMU_CMD_SET_ONOFF_CAMERA: {
                code = data[1]&0xFF;
            } break;
            case BLE_CMU_CMD_GET_STATUS: {
                code = SIMPLE_CODE_ERROR;
            } break;
            case BLE_CMU_CMD_GET_MODEL:
            case BLE_CMU_CMD_VERIFY_PASSCODE: {
                code = helpParseSimpleAckRespond(data);
            } break;
            default: {
                Log.e(TAG, "unknown MCU cmd:"+id);
            } break;
        }
        return code;
    }

    /**
     * Sends a one-byte payload, 0x01 for on and 0x00 for off, framed as 0x02 0x01 followed by that
     * byte.
     */
    public void cmdMcuPowerOnOFf(boolean on, BleRequestListener listener) {
        byte[] data;
        if (on) {
            data = new byte[]{0x01};
        } else {
            data = new byte[]{0x00};
        }
        sendBleRequest(EagleUuidRequestMcu, BLE_CMU_CMD_SET_ONOFF_CAMERA, data, listener);
    }

    public void cmdMcuGetModel(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestMcu, BLE_CMU_CMD_GET_MODEL, null, listener);
    }

    /**A9 command**/

    public void cmdA9GetCameraStatus(BleRequestListener listener) {
        final int cmd = BLE_GET_STATUS;
        sendBleRequest(EagleUuidRequestA9, cmd, null, listener);
    }

    /**
     * Forwards only the three switch-mode ids; any other value is logged and the listener is never
     * called.
     */
    public void cmdA9SwitchMode(int cmd, BleRequestListener listener) {
        switch(cmd) {
            case BLE_SWITCH_TO_REC:
            case BLE_SWITCH_TO_CAP:
            case BLE_SWITCH_TO_PB: {
                sendBleRequest(EagleUuidRequestA9, cmd, null, listener);
            } break;
            default: {
                Log.e(TAG, "invalid switch mode cmd");
            } break;
        }
    }

    public void cmdA9StartRecord(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_START_REC, null, listener);
    }

    public void cmdA9StopRecord(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_STOP_REC, null, listener);
    }

    public void cmdA9StartBurstCapture(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_MODE, null, listener);
    }
    public void cmdA9StopBurstCapture(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_MODE, null, listener);
    }

    public void cmdA9Capture(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_CAPTURE, null, listener);
    }

    public void cmdA9StartPlayback(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_START_PB, null, listener);
    }

    public void cmdA9StopPlayback(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_STOP_PB, null, listener);
    }

    public void cmdA9PausePlayback(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_PAUSE_PB, null, listener);
    }

    public void cmdA9ResumePlayback(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_RESUME_PB, null, listener);
    }

    public void cmdA9GetBattery(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_BATTERY, null, listener);
    }

    public void cmdA9GetWifi(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_WIFI, null, listener);
    }

    /**
     * One-byte payload, so the frame is 0x02 0x10 0x01 to turn Wi-Fi on or 0x02 0x10 0x00 to turn
     * it off.
     */
    public void cmdA9SetWifi(boolean on, BleRequestListener listener) {
        byte[] data;
        if (on) {
            data = new byte[]{0x01};
        } else {
            data = new byte[]{0x00};
        }
        sendBleRequest(EagleUuidRequestA9, BLE_SET_WIFI, data, listener);
    }

    public void cmdA9GetCardStatus(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_CARD_STATUS, null, listener);
    }

    public void cmdA9GetMode(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_MODE, null, listener);
    }

    public void cmdA9GetStatus(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_STATUS, null, listener);
    }

    public void cmdA9RecordRemaining(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_REC_REMAINING, null, listener);
    }

    public void cmdA9StillRemaining(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_STILL_REMAINING, null, listener);
    }

    /**
     * The config id is narrowed to one byte, so only its low 8 bits reach the camera; for example
     * id 0x105 is sent as 0x05.
     */
    public void cmdA9GetConfig(int id, BleRequestListener listener) {
        byte[] data = new byte[]{(byte)id};
        sendBleRequest(EagleUuidRequestA9, BLE_GET_CONFIG, data, listener);
    }

    public void cmdA9FormatCard(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_FORMAT_CARD, null, listener);
    }

    public void cmdA9GetBtVersion(BleRequestListener listener) {
        sendBleRequest(EagleUuidRequestA9, BLE_GET_BT_VERSION, null, listener);
    }

    /**
     * Key code narrowed to one byte and framed as 0x02 0x01 code; press and release are separate
     * RC_CODE values, so a full key tap takes two calls.
     */
    public void cmdA9EmulateKey(int code, BleRequestListener listener) {
        byte[] data = new byte[]{(byte)code};
        sendBleRequest(EagleUuidRequestA9, BLE_EMULATE_KEY, data, listener);
    }

    /**send command**/
    private void sendBleRequest(UUID uuid, int cmd, byte[] data, BleRequestListener listener) {
        sendBleRequest(uuid, cmd, data, BleRequest.DEFAULT_TIMEOUT_MS, listener);
    }

    /**
     * Stamps a new sequence number and the timeout, then hands the request to the service. With no
     * service the listener is called at once on the caller's thread, so the listener must not be
     * null on that path.
     */
    private void sendBleRequest(UUID uuid, int cmd, byte[] data, int timeoutMs, BleRequestListener listener) {
        if (mBleService != null) {
            BleRequest r = new BleRequest(uuid, cmd, data, listener);
            r.seq = generateSeq();
            r.timeout = timeoutMs;
            mBleService.sendBleRequest(r);
        } else {
            listener.OnBleRequestFinish(BLE_CODE_HOST_NOT_READY, 0, null);
        }
    }

    /**
     * One queued request: the target characteristic, command id, optional payload and callback,
     * plus the sequence number and timeout stamped by sendBleRequest. The fields are
     * package-private for the service to read, and startTime is not set here.
     */
    public static class BleRequest {
        public static final int DEFAULT_TIMEOUT_MS = 8000;
        public static final int VERIFY_TIMEOUT_MS = 10000;

        UUID uuid;
        int cmd;
        byte[] payload;
        BleRequestListener listener;

        long startTime;
        long timeout;
        int seq;

        public BleRequest(UUID uuid, int cmd, byte[] data, BleRequestListener listener){
            this.uuid = uuid;
            this.cmd = cmd;
            this.payload = data;
            this.listener = listener;
            timeout = DEFAULT_TIMEOUT_MS;
        }

        /**
         * Frames the request as a length byte, the command byte, then the payload, where the
         * length counts the command byte plus the payload. A 5-byte passcode payload gives 0x06
         * 0x04 followed by the five bytes; with no payload the frame is just 0x01 and the command.
         * Payloads of 255 bytes or more wrap the length byte through & 0xFF.
         */
        public byte[] getData() {
            byte[] data;
            if (payload != null) {
                data = new byte[payload.length+2];
                data[0] = (byte)((payload.length + 1) & 0xFF);
                data[1] = (byte)(cmd&0xFF);
                for (int i=0; i<payload.length; i++) {
                    data[i+2] = payload[i];
                }
            } else {
                data = new byte[]{0x01, (byte)(cmd&0xFF)};
            }
            return data;
        }

        /**
         * Builds a log line from the sequence number, a command name looked up by BleUtil, and the
         * hex of the framed bytes.
         */
        public String toSring() {
            String uuidName = BleUtil.getCmdName(uuid, cmd);
            byte[] requestData = getData();
            String hex = BleUtil.getHexString(requestData, requestData.length);

            return String.format("Seq:%d Name:%s Hex:%s", seq, uuidName, hex);
        }
    }

    /**ble notify */
    public void handleNotifyData(String uuid, byte[] value) {
        if (mBleEventListener == null) {
            return;
        }

        int id = value[0];
        if (uuid.equals(GattUtil.EAGLE_RESPOND_MCU)) {

            switch(id) {
                case MCU_TO_BLE_NOTIFY_CAMERA_ON: {
                    mBleEventListener.OnCameraOn();
                }
                break;
                case MCU_TO_BLE_NOTIFY_CAMERA_ONLINE: {
                    mBleEventListener.OnCameraOnline();
                }
                break;
                case MCU_TO_BLE_NOTIFY_CAMERA_OFF: {
                    mBleEventListener.OnCameraOffline();
                }
                break;
                default: {
                    Log.e(TAG, "unkonwn notify status");
                }
                break;
            }
        } else if (uuid.equals(GattUtil.EAGLE_RESPOND_A9)) {
            switch (id) {
                case A9_TO_BLE_NOTIFY_CAMERA_APP_ON: {
                    mBleEventListener.OnCameraAppReady(true);
                }
                break;
                case A9_TO_BLE_NOTIFY_MODE_CHANGED: {
                    // Mode and battery are read unsigned from the second byte; mode is passed on
                    // unmasked, so app-side values such as 0x80 stay intact.
                    int mode = value[1] & 0xFF;
                    mBleEventListener.OnCameraModeChanged(mode);
                }
                break;
                case A9_TO_BLE_NOTIFY_BATTERY_LEVEL: {
                    int battery = value[1] & 0xFF;
                    mBleEventListener.OnCameraBatteryChanged(battery);
                }
                break;
                case A9_TO_BLE_NOTIFY_RECORD_STARTED: {
                    mBleEventListener.OnCameraRecordStarted(true);
                }
                break;
                case A9_TO_BLE_NOTIFY_RECORD_STOPED: {
                    mBleEventListener.OnCameraRecordStarted(false);
                }
                break;
                case A9_TO_BLE_NOTIFY_CONFIG_CHANGED: {
                    // Needs a key byte plus four value bytes: value[1] is the key and bytes 2 to 5
                    // form a big-endian int.
                    if (value.length >= 6) {
                        int key = value[1] & 0xFF;
                        int c = getInt(value, 2);
                        mBleEventListener.OnCameraConfigChanged(key, c);
                    }
                }
                break;
                case A9_TO_BLE_NOTIFY_UPDATE_RECORD_INFO: {
                    // Info and remaining counts are a big-endian int in bytes 1 to 4, so 5 bytes
                    // are required; shorter values are ignored.
                    if (value.length >= 5) {
                        int recInfo = getInt(value, 1);
                        mBleEventListener.OnCameraRecordInfo(recInfo);
                    }
                }
                break;
                case A9_TO_BLE_NOTIFY_UPDATE_RECORD_REMAINING: {
                    if (value.length >= 5) {
                        int recRemain = getInt(value, 1);
                        mBleEventListener.OnCameraRecordRemain(recRemain);
                    }
                }
                break;
                case A9_TO_BLE_NOTIFY_THROUGHPUT_DATA: {
                    // ignored
                }
                break;
                case A9_TO_BLE_NOTIFY_SDCARD_EVENT: {
                    if (value.length >= 5) {
                        // Bytes 1 and 2 form a 16-bit notify id and bytes 3 and 4 a 16-bit state,
                        // both big-endian. Only id 0x0002 is acted on, where state 0x0100 reports
                        // true and any other state reports false.
                        int nofityID = ((value[1]&0xFF)<<8) | (value[2]&0xFF);
                        int sdState = ((value[3]&0xFF)<<8) | (value[4]&0xFF);
                        if (nofityID == 0x0002) {
                            switch(sdState) {
                                case 0x0100: {
                                    mBleEventListener.OnCameraCardEvent(true);
                                }
                                break;
                                default: {
                                    mBleEventListener.OnCameraCardEvent(false);
                                }
                                break;
                            }
                        }
                    }
                }
                break;
                case A9_TO_BLE_NOTIFY_UPDATE_PB_INFO: {
                    if (value.length >= 5) {
                        int pbInfo = getInt(value, 1);
                        mBleEventListener.OnCameraPlaybackInfo(pbInfo);
                    }
                }
                break;
                case A9_TO_BLE_NOTIFY_PB_STARTED: {
                    mBleEventListener.OnCameraPlaybackStarted(true);
                }
                break;
                case A9_TO_BLE_NOTIFY_PB_STOPED: {
                    mBleEventListener.OnCameraPlaybackStarted(false);
                }
                break;
                case A9_TO_BLE_NOTIFY_PB_PAUSED: {
                    mBleEventListener.OnCameraPlaybackPaused(true);
                }
                break;
                case A9_TO_BLE_NOTIFY_PB_RESUMED: {
                    mBleEventListener.OnCameraPlaybackPaused(false);
                }
                break;
                case A9_TO_BLE_NOTIFY_STILL_CAPTURE_DONE: {
                    mBleEventListener.OnCameraStillCaptureDone(true);
                }
                break;
                case A9_TO_BLE_NOTIFY_UPDATE_STILL_REMAINING: {
                    if (value.length >= 5) {
                        int stillRemain = getInt(value, 1);
                        mBleEventListener.OnCameraStillRemaining(stillRemain);
                    }
                }
                break;
                case A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STARTED:{
                    mBleEventListener.onCameraTimeLapseStarted();
                }
                break;
                case A9_TO_BLE_NOTIFY_PHOTO_TIMELAPSE_STOPED:{
                    mBleEventListener.onCameraTimeLapseStoped();
                }
                break;
                case A9_TO_BLE_NOTIFY_STILL_CAPTURE_START:{
                    mBleEventListener.onCameraStillCaptureStart(true);
                }
                break;

                default: {
                    Log.e(TAG, "A9 notify id" + id);
                }
                break;
            }
        } else {
            Log.e(TAG, "unkonwn notify uuid"+uuid);
        }
    }

    /**
     * Increments under the lock and returns the new value, so the first request gets 1; past
     * Integer.MAX_VALUE the int wraps to negative.
     */
    private int generateSeq() {
        synchronized(mBleServiceSeqSync) {
            ++mBleServiceSeq;
            return mBleServiceSeq;
        }
    }

    public void setBleEventListener(BleEventListener listener) {
        mBleEventListener = listener;
    }

    /**
     * Combines four bytes big-endian starting at offset, so 0x00 0x00 0x01 0x2C gives 300 and a
     * first byte of 0x80 or more gives a negative int; callers check that offset + 3 is in range.
     */
    private static int getInt(byte[] data, int offset) {
        final int firstByteIndex = offset;
        final int secondByteIndex = offset + 1;
        final int thirdByteIndex = offset + 2;
        final int forthByteIndex = offset + 3;

        return ((data[firstByteIndex] & 0xFF) << 24) | ((data[secondByteIndex] & 0xFF) << 16) | ((data[thirdByteIndex] & 0xFF) << 8)
                | ((data[forthByteIndex] & 0xFF));
    }

    public boolean isConnectedAndVerified() {
        return mCameraConnectedAndVerifyed;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getPasscode() {
        return mPasscode;
    }

    /**
     * Sets the device and passcode together; resumeSession needs both to be non-null.
     */
    public void setDeviceAndPasscode(BluetoothDevice device, String passcode) {
        mDevice = device;
        mPasscode = passcode;
    }

    /**
     * Only the resume callback and outside callers change this flag; closeSession reads it but
     * does not reset it.
     */
    public void setConnectedAndVerified(boolean verified) {
        mCameraConnectedAndVerifyed = verified;
    }

    public boolean isReconnecting() {
        return mIsReconnecting;
    }
}
