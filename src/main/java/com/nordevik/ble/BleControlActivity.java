/*
 * Remote-control screen for a camera reached over Bluetooth LE: it connects to the device chosen
 * in the shared BleController, verifies its passcode, reads the camera's state and turns button
 * presses into controller commands. On resume it starts and binds BLeService; onServiceConnected
 * hands the service to the controller and calls checkBleConnect, which either asks the service to
 * connect (continuing in finishBleCameraConnection when the connected broadcast arrives) or goes
 * straight to doBleCameraInit. Command callbacks and the BleEventListener events both write the
 * same fields (mode, status, power, card, Wi-Fi, timings), and each ends by calling updateUi.
 * updateUi draws icons and texts from those fields, then updateEnable and updateVisibility decide
 * which controls work and show. mBleNetworkRequesting is the shared busy flag: commands set it
 * before sending and their callbacks clear it, and while it is true every button is disabled.
 */
package com.nordevik.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.custom.CustomDialogBuilder;
import com.nordevik.eserials.AppActiveUtils;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraConfig;
import com.nordevik.eserials.controller.CameraHelper;
import com.nordevik.httplib.HttpError;
import com.iv.ant.AntAgent;

import java.lang.reflect.Field;

/**
 * Registers itself in onCreate as the shared controller's event listener, so the camera events at
 * the bottom of the class arrive here, alongside the replies to the commands this screen sends.
 */
public class BleControlActivity extends Activity implements BleController.BleEventListener {

    private final static String TAG = "BleControlActivity";

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Process-wide controller from BleController.getSharedInstance; it supplies the chosen device
     * and passcode, sends every camera command, and also records whether the link is connected and
     * verified.
     */
    BleController mBleController;

    /**
     * Becomes true on the first successful camera status reply in doBleCameraInit and is not set
     * back to false here; until then updateVisibility hides the info texts, battery and side
     * buttons.
     */
    private boolean mEagleCommunicationReady = false;
    private boolean mCameraIsOn;
    /**
     * Booting and shutting-down flags are set by a successful power command or by camera events;
     * updateUi shows their text in place of any mode-specific main info.
     */
    private boolean mCameraBooting;
    private boolean mCameraShutdowning;
    private boolean mCameraWifiOn;
    private boolean mHasCard;
    /**
     * True between onPause and onResume, and also set by AlertBleDisconnectedDialog; while true,
     * the shutdown and disconnect dialogs return without showing.
     */
    private boolean mPause;
    /**
     * Busy flag: true disables all six buttons in updateEnable, so a second command cannot be sent
     * before the reply to the first clears it.
     */
    private boolean mBleNetworkRequesting;
    /**
     * Battery percentage as last reported; updateBatteryBackground clamps it to 0..100 before it
     * is used.
     */
    private int mBattery;
    private String mDeviceName;
    private String mDeviceAddress;

    private ImageView mImgBleMode;
    private TextView mTvCameraName;
    private TextView mTvMovieFormat;
    private ImageView mBtnActionMain;
    private ImageView mBtnSwitchMode;
    private ImageView mBtnPowerOnOff;
    private ImageView mBtnActionLeft;
    private ImageView mBtnActionRight;
    private ImageView mBtnCameraWifi;
    private ImageView mImgBattery;
    private TextView mTvIso;
    private TextView mTvRemaining;
    private TextView mTvMainInfo;
    private View mRequestingProgressBar;

    /**
     * Cached values for the info texts, each filled by a config or remaining-count reply or by a
     * camera event, and picked by updateUi according to the current mode.
     */
    private String mMovieFormat;
    private String mIso;
    private String mCaptureFocusMethod;
    private String mPhotoSize;
    private String mPlaybackTiming;
    private String mCaptureRemaining;
    /**
     * Set when the remaining count or remaining time reads zero; the flag for the current mode
     * disables the main action button.
     */
    private boolean mCaptureCardFull;
    private String mRecordTiming;
    private String mRecordRemaining;
    private boolean mRecordCardFull;

    /**
     * mMode and mStatus hold BleController mode and status constants; BleUtil groups modes into
     * capture, record and playback, and most branches test those groups rather than single modes.
     */
    private int mMode;
    private int mStatus;

    /**
     * mBurstBtnPressing follows the finger on the main button in burst mode, while mBursting is
     * set by the still-capture start and done events, so a burst can outlast the press.
     */
    private boolean mBurstBtnPressing;
    private boolean mBursting;

    /**
     * Remembers whether the last record mode seen was video time-lapse, so switching back to
     * record and the record-started event pick the same record mode again.
     */
    private boolean mRecordTimeLapse;

    /**
     * The one dialog this screen shows at a time; each alert dismisses the previous one before
     * building its own.
     */
    private AlertDialog mAlertDialog;

    /**
     * Null until onServiceConnected; checkBleConnect uses it and runs only from that callback.
     */
    private BLeService mBleService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, "BLE onServiceConnected");
            // The cast to LocalBinder works because BLeService is started from this process and
            // hands back its local binder.
            mBleService = ((BLeService.LocalBinder) service).getService();
            // The controller gets the service before checkBleConnect so that the connect call and
            // every later command have a transport.
            mBleController.setBleRequestService(mBleService);
            checkBleConnect();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nothing is cleared here; mBleService and the controller keep their reference to the
            // service.
            Log.d(TAG, "BLE onServiceDisconnected");

        }
    };

    // Handles events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    private final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The two action strings must match those in getBleBroadcastIntentFilter, or the
            // receiver would never see them.
            if ("BLE.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast ACTION_GATT_CONNECTED");
                // A fresh GATT connection is not usable until the passcode has been verified, so
                // the camera is not queried yet.
                finishBleCameraConnection();
            } else if ("BLE.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "Broadcast ACTION_GATT_DISCONNECTED");
                // Clearing the verified flag makes the next checkBleConnect reconnect and verify
                // instead of going straight to doBleCameraInit.
                mBleController.setConnectedAndVerified(false);
                AlertBleDisconnectedDialog();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupUi hides the action bar entirely afterwards; this only drops the home icon first.
        getActionBar().setDisplayShowHomeEnabled(false);

        setupUi();

        // The listener is set before the service is bound in onResume, so no camera event can
        // arrive before this screen is registered.
        mBleController = BleController.getSharedInstance();
        mBleController.setBleEventListener(this);

       // The device must already be chosen in the shared controller; its name titles the screen
       // and its address is what checkBleConnect connects to.
       BluetoothDevice bleDevice = mBleController.getDevice();

        mDeviceName = bleDevice.getName();
        mDeviceAddress = bleDevice.getAddress();

        mTvCameraName.setText(mDeviceName);

        Log.d(TAG, "to device:"+mDeviceName + " address:"+mDeviceAddress);

    }

    private void setupUi(){
        // Runs before setContentView, so the layout is inflated after the default typefaces are
        // swapped.
        setDefaultFont();
        getActionBar().hide();
        setContentView(R.layout.activity_blue_tooth);
        mBtnPowerOnOff = (ImageView) findViewById(R.id.blePowerOnOff);
        mBtnPowerOnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the camera off asks for confirmation first; turning it on sends the
                // power command at once.
                if (mCameraIsOn) {
                    AlertShutDownDialog();
                } else {
                    cameraDoPowerOnOff();
                }
            }
        });
        mBtnActionMain = (ImageView)findViewById(R.id.bleActionMain);
        mBtnActionMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraStartModeAction();
            }
        });
        mBtnActionMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction();
                // Returning true for a press or release in burst or photo time-lapse mode consumes the touch, so
                // the click listener never fires in those modes and the press/release pair alone
                // drives the camera. In every other mode the touch is passed on and the click
                // listener runs cameraStartModeAction.
                switch (eventAction) {
                    case MotionEvent.ACTION_UP:
                        if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
                            // The pressing flag is cleared before updateUi so the burst icon
                            // reverts and the buttons it disabled can enable again.
                            mBurstBtnPressing = false;
                            doBurstStop();
                            updateUi();
                            return true;
                        } else if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE) {
                            doTimelapseBtnRelease();
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_DOWN:
                        if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
                            mBurstBtnPressing = true;
                            doBurstStart();
                            updateUi();
                            return true;
                        } else if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE) {
                            doTimelapseBtnPress();
                            return true;
                        }
                        return false;
                }
                // Other touch actions, such as moves, are passed on unconsumed in every mode.
                return false;
            }
        });

        mBtnSwitchMode = (ImageView) findViewById(R.id.bleSwitchMode);
        mBtnSwitchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraDoSwitchMode();
            }
        });
        mBtnActionLeft = (ImageView) findViewById(R.id.bleActionLeft);
        mBtnActionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionLeft();
            }
        });
        mBtnActionRight = (ImageView) findViewById(R.id.bleActionRight);
        mBtnActionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActionRight();
            }
        });

        mBtnCameraWifi = (ImageView) findViewById(R.id.bleWifi);
        mBtnCameraWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSetWifiOnOff();
            }
        });
        mImgBleMode = (ImageView) findViewById(R.id.bleInfoCameraMode);
        mImgBattery = (ImageView) findViewById(R.id.bleBattery);

        mTvMovieFormat = (TextView) findViewById(R.id.bleInfoFormat);
        // Info texts start hidden and empty; updateVisibility reveals them only once the camera
        // has answered.
        mTvMovieFormat.setVisibility(View.INVISIBLE);

        mTvIso = (TextView) findViewById(R.id.bleInfoIso);
        mTvIso.setText(null);
        mTvIso.setVisibility(View.INVISIBLE);

        mTvCameraName = (TextView) findViewById(R.id.bleCameraName);
        mTvCameraName.setText(null);

        mTvRemaining = (TextView) findViewById(R.id.bleInfoTimeTiming);
        mTvRemaining.setVisibility(View.INVISIBLE);
        mTvRemaining.setText(null);

        mTvMainInfo = (TextView) findViewById(R.id.bleInfoMain);

        mRequestingProgressBar = findViewById(R.id.bleProgressBar);
        mRequestingProgressBar.setVisibility(View.INVISIBLE);

        // Default camera state is drawn at once, so the screen has a consistent layout before any
        // reply arrives.
        initCameraDefaultStatus();
        updateUi();
    }

    /**
     * Asks before powering off; OK calls cameraDoPowerOnOff, which sends the opposite of
     * mCameraIsOn and, with the camera on, therefore requests power off.
     */
    private void AlertShutDownDialog() {
        if (mPause) {
            return;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        final CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.ctrl_info_shutdown);
        builder.setMessage(R.string.dialog_msg_ensure_shut_down);
        mAlertDialog = builder.setPositiveButton(R.string.dialog_confirm_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        cameraDoPowerOnOff();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }).setCancelable(true).show();
    }

    @Override
    protected void onPause() { super.onPause();
        // The AntAgent and AppActiveUtils pause calls mirror the resume calls in onResume.
        AntAgent.onPause(this);
        mPause = true;
        AppActiveUtils.onActivityPause(TAG);

        // Unbinding and unregistering here pair with the bind and register in onResume, so each
        // resume adds exactly one binding and one receiver.
        unbindService(mServiceConnection);
        unregisterReceiver(mBleBroadcastReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        AntAgent.onResume(this);
        mPause = false;
        // Buttons stay disabled from resume until the status replies of the new session clear the
        // busy flag.
        mBleNetworkRequesting = true;
        AppActiveUtils.onActivityResume(TAG);
        // State is reset on every resume, so values from before the pause are replaced by the
        // fresh queries that follow the bind.
        initCameraDefaultStatus();
        updateUi();

        Intent gattServiceIntent = new Intent(this, BLeService.class);
        // Starting the service as well as binding keeps it running after onPause unbinds, so the
        // connection can outlive this screen's pauses.
        startService(gattServiceIntent);
        bindService(gattServiceIntent, mServiceConnection,
                    BIND_AUTO_CREATE);
        // Connection broadcasts are received only while the screen is resumed.
        registerReceiver(mBleBroadcastReceiver, getBleBroadcastIntentFilter());

    }

    /**
     * Defaults shown until the camera reports: camera on, card present, Wi-Fi off, record
     * time-lapse off, movie record mode with the record-idle status, and both timings reset.
     */
    private void initCameraDefaultStatus() {
        mHasCard = true;
        mCameraBooting = false;
        mCameraIsOn = true;
        mCameraWifiOn = false;
        mRecordTimeLapse = false;
        mMode = BleController.BLE_CAMERA_MODE_MOVIE_RECORD;
        mStatus = BleController.BLE_CAMERA_STATUS_REC_MODE;
        mPlaybackTiming = CameraHelper.formatRecordingTiming(null);
        mRecordTiming = CameraHelper.formatRecordingTiming(null);
    }

    /**
     * Lists the two action strings that mBleBroadcastReceiver tests for.
     */
    private static IntentFilter getBleBroadcastIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE.ACTION_GATT_CONNECTED");
        intentFilter.addAction("BLE.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Replaces the static DEFAULT and MONOSPACE typefaces of the Typeface class through
     * reflection, which changes them for the whole process; any failure is printed and ignored,
     * leaving the previous typefaces in place.
     */
    private void setDefaultFont() {
        try {
            final Typeface defaultTypeface = Typeface.createFromAsset(getAssets(),
                    "fonts/Helvetica.ttf");

            final Field defaultField = Typeface.class.getDeclaredField("DEFAULT");
            defaultField.setAccessible(true);
            defaultField.set(null, defaultTypeface);

            final Field defaultMonospaceField = Typeface.class.getDeclaredField("MONOSPACE");
            defaultMonospaceField.setAccessible(true);
            defaultMonospaceField.set(null, defaultTypeface);
        } catch (final NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
        } catch (final IllegalAccessException iae) {
            iae.printStackTrace();
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    private void checkBleConnect() {

        // Not verified: ask the service to connect to the cached address, and continue only when
        // the receiver gets the connected broadcast. Already verified: the link is usable, so read
        // the camera state now.
        if (!mBleController.isConnectedAndVerified()) {
            boolean result = mBleService.connect(mDeviceAddress);
            if (!result) {
                // A false result from connect means no connected broadcast is to be waited for, so
                // the user is told at once.
                AlertBleDisconnectedDialog();
            }
        } else {
            doBleCameraInit();
        }
    }

    private void finishBleCameraConnection(){
        Log.i(TAG, "finishBleCameraConnection");
        String passwordCode = mBleController.getPasscode();
        // Without a stored passcode the link cannot be verified, so the screen closes.
        if (passwordCode == null) {
            finish();
            return;
        }
        // The reply carries an Integer where 0 means the passcode was accepted; any other value,
        // or a failed request, marks the link unverified and closes the screen.
        mBleController.cmdMcuVerifyPassword(passwordCode, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0 && object != null) {
                    Integer resultCode = (Integer) object;
                    if (resultCode != 0) {
                        Log.w(TAG, "Eagle verify password failed!");
                        mBleController.setConnectedAndVerified(false);
                        finish();
                    } else {
                        Log.w(TAG, "Eagle verify password OK!");
                        mBleController.setConnectedAndVerified(true);
                        doBleCameraInit();
                    }
                } else {
                    Log.w(TAG, "Eagle not connected!");
                    mBleController.setConnectedAndVerified(false);
                    finish();
                }
            }
        });
    }

    /**
     * First query after verification: BleUtil reads the power state from the returned bytes, and
     * only a powered camera gets the full status sync. If it is off, the busy flag is cleared
     * here, since no later reply would clear it.
     */
    private void doBleCameraInit() {
        Log.i(TAG, "finishBleCameraConnection");
        mBleNetworkRequesting = true;
        mBleController.cmdMcuGetCameraStatus(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0 && object != null) {
                    byte[] data = (byte[])object;
                    mCameraIsOn = BleUtil.helpCameraStatusIsPowerOn(data);
                    Log.i(TAG, "Camera is ON/OFF:"+mCameraIsOn);
                    // Set before updateUi runs in either branch, so the first redraw already shows
                    // the real views.
                    mEagleCommunicationReady = true;
                    if (mCameraIsOn) {
                        cameraDoUpdateAllCameraStatus();
                    }else {
                        mBleNetworkRequesting = false;
                        updateUi();
                    }
                }else {
                    Log.e(TAG, "getCameraStatus failed:" + errorCode+statusCode);
                    // A failed first query is treated as a lost link.
                    AlertBleDisconnectedDialog();
                }
            }
        });
    }

    /**
     * Sends the mode query, the status query and the common queries back to back without waiting
     * for replies. The mode reply changes mRecordTimeLapse only for the two record modes, so a
     * capture or playback mode keeps the earlier choice.
     */
    private void cameraDoUpdateAllCameraStatus(){
        //get mode
        mBleNetworkRequesting = true;
        mBleController.cmdA9GetMode(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0 && object != null) {
                    mMode = (Integer)object;
                    if (mMode == BleController.BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE){
                        mRecordTimeLapse = true;
                    } else if (mMode == BleController.BLE_CAMERA_MODE_MOVIE_RECORD) {
                        mRecordTimeLapse = false;
                    }
                    updateUi();
                    Log.i(TAG, "Camera is Mode:" + mMode);
                } else
                    Log.i(TAG, "cmdA9GetMode failed"+(errorCode+" statusCode" + statusCode));
            }
        });
        //get current status
        mBleController.cmdA9GetCameraStatus(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0 && object != null) {
                    mStatus = (Integer)object;
                    Log.i(TAG, "Camera is mStatus:"+mStatus);
                }else
                    Log.i(TAG, "cmdA9GetCameraStatus failed"+(errorCode+" statusCode" + statusCode));
                // cameraDoSyncModeStatus branches on whatever mMode holds when the status reply
                // arrives: the camera's mode if the mode reply was handled first, otherwise the
                // earlier value.
                cameraDoSyncModeStatus();
            }
        });
        // Battery, card and Wi-Fi do not depend on the mode, so they are requested straight away.
        cameraDoSyncCommonStatus();



    }

    /**
     * Three independent queries, each writing its own field and redrawing; one failing leaves the
     * others' results in place.
     */
    private void cameraDoSyncCommonStatus(){
        //Get Battery Status
        mBleController.cmdA9GetBattery(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0 && object != null) {
                    mBattery = (Integer)object;
                    updateBatteryBackground();
                }else {
                    Log.e(TAG, "get battery failed");
                }
            }
        });
        //Get Card Status
        mBleController.cmdA9GetCardStatus(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0 && object != null) {
                    int status = (Integer)object;
                    // Any positive count means a card is present; for example 0 sets mHasCard
                    // false, which shows the no-card text and disables the main and side buttons.
                    mHasCard = status > 0 ? true : false;
                    updateUi();
                }else {
                    Log.e(TAG, "get card failed");
                }
            }
        });
        //Get Wifi Status
        mBleController.cmdA9GetWifi(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0 && object != null) {
                    int status = (Integer)object;
                    mCameraWifiOn = status > 0 ? true : false;
                    updateUi();
                }else {
                    Log.e(TAG, "get card failed");
                }
            }
        });
    }

    /**
     * Reads the settings shown for the current mode group. In capture and record mode the busy
     * flag is cleared by the success branch of the remaining reply; in playback it is cleared by
     * the status reply whatever that reply says.
     */
    private void cameraDoSyncModeStatus() {
        if(BleUtil.isCaptureMode(mMode)){
            //Get Photo Size
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_PHOTO_SIZE, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if(errorCode == 0 && statusCode == 0 && object != null) {
                        byte[] data = (byte[])object;

                        // The parser returns null when the data does not yield a value for this
                        // config; that case falls through to the log below.
                        CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_PHOTO_SIZE, data);
                        if (config != null) {
                            mPhotoSize =  config.mCurrentValue;
                            updateUi();
                            return;
                        }
                    }
                    Log.i(TAG, "failed to get PhotoSize");
                }
            });

            //Get ISO
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_ISO, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if(errorCode == 0 && statusCode == 0 && object != null) {
                        byte[] data = (byte[])object;

                        CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_ISO, data);
                        if (config != null) {
                            // Stored with an "ISO" prefix because the texts show it as is.
                            mIso = "ISO" + config.mCurrentValue;
                            updateUi();
                            return;
                        }else {
                            mIso = null;
                        }
                    }
                    Log.i(TAG, "failed to get iso");
                }
            });

            //Get Focus Method
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_FOCUS_METHOD, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if(errorCode == 0 && statusCode == 0 && object != null) {
                        byte[] data = (byte[])object;

                        CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_FOCUS_METHOD, data);
                        if (config != null) {
                            mCaptureFocusMethod = config.mCurrentValue;
                            return;
                        }else {
                            mIso = null;
                        }
                    }
                    Log.i(TAG, "failed to get focusMethod");
                }
            });
            //Get Capture Card Remaining
            mBleController.cmdA9StillRemaining(new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if(errorCode == 0 && statusCode == 0 && object != null) {
                        int remaining = (Integer)object;
                        // The count is shown as a plain number in the main info text.
                        mCaptureRemaining = String.valueOf(remaining);
                        mBleNetworkRequesting = false;
                        // Zero shots left marks the card full, which disables the main action
                        // while in capture mode.
                        if(remaining == 0)
                            mCaptureCardFull = true;
                        else
                            mCaptureCardFull = false;
                    }else {
                        Log.i(TAG, "failed to get iso");
                    }
                    updateUi();
                }
            });
        }else if (BleUtil.isRecordMode(mMode)) {
            //Get Movie Format
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if (errorCode == 0 && statusCode == 0 && object != null) {
                        byte[] data = (byte[]) object;

                        CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT, data);
                        if (config != null) {
                            // The raw format name is mapped to its display text by
                            // formatLocalMovieFmt.
                            mMovieFormat = formatLocalMovieFmt(config.mCurrentValue);
                            updateUi();
                            return;
                        }
                    }
                    Log.d(TAG, "failed to get movie format");
                }
            });
            //Get ISO
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_ISO, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if(errorCode == 0 && statusCode == 0 && object != null) {
                        byte[] data = (byte[])object;

                        CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_ISO, data);
                        if (config != null) {
                            mIso = "ISO" + config.mCurrentValue;
                            updateUi();
                            return;
                        }
                    }
                    Log.d(TAG, "failed to get iso");
                }
            });
            //Get Record Card Remaining
            mBleController.cmdA9RecordRemaining(new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if (errorCode == 0 && statusCode == 0 && object != null) {
                        int remaining = (Integer) object;
                        // A remaining time of 0 marks the card full, which disables the main
                        // action while in record mode.
                        mRecordRemaining = CameraHelper.formatRecordingRemain(remaining);
                        mBleNetworkRequesting = false;
                        if (remaining == 0)
                            mRecordCardFull = true;
                        else
                            mRecordCardFull = false;
                    } else {
                        Log.i(TAG, "failed to get remaining");
                    }
                    updateUi();
                }
            });
        }else if (BleUtil.isPlaybackMode(mMode)){
            // Playback shows no extra settings; the reply content is ignored and only serves to
            // end the busy period.
            mBleController.cmdA9GetStatus(new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    mBleNetworkRequesting = false;
                    updateUi();
                }
            });
        } else {
            Log.e(TAG, "invalid mState!!");
        }
    }

    private void AlertBleErrorDialog(final int errCode, final int replyStatus) {
        if (mPause) {
            return;
        }

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        if (errCode != 0) {
            Log.d(TAG, "alert error>>" +  HttpError.getMsg(errCode));
        }

        final CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        if (errCode != 0) {
            if (errCode == 2) {
                builder.setMessage(HttpError.getMsgResId(errCode));
            } else {
                builder.setMessage(HttpError.getMsgResId(errCode));
            }
        } else {
            switch (replyStatus) {
                case 200:
                    builder.setMessage(R.string.home_alert_msg_request_failed);
                    break;

                case 409:
                    builder.setMessage(R.string.dialog_msg_camera_is_occupied);
                    break;

                default:
                    builder.setMessage(R.string.home_alert_msg_request_failed);
                    break;
            }
        }
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        mBleController.setConnectedAndVerified(false);
                        mBleController.closeGattConnection(false);
                        finish();
                    }
                }).setCancelable(false).show();
    }


    /**
     * Setting mPause makes later calls return early, so several disconnect signals (a broadcast, a
     * failed connect, a failed status query) produce a single dialog. The dialog cannot be
     * cancelled, and OK closes the GATT link and the screen.
     */
    private void AlertBleDisconnectedDialog() {
        if (mPause) {
            return;
        }
        mPause = true;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        final CustomDialogBuilder builder = new CustomDialogBuilder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.home_alert_title_error);
        builder.setMessage(R.string.ble_alert_disconnected);
        mAlertDialog = builder.setPositiveButton(getString(R.string.dialog_confirm_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        mBleController.setConnectedAndVerified(false);
                        mBleController.closeGattConnection(false);
                        finish();
                    }
                }).setCancelable(false).create();
        mAlertDialog.show();
    }


    /**
     * Cycles capture to record to playback to capture. For example, from record it sends
     * BLE_SWITCH_TO_PB and expects playback; from capture it expects video time-lapse if
     * mRecordTimeLapse is set, otherwise movie record.
     */
    private void cameraDoSwitchMode(){

        if(mBleController == null)
            return;

        int nextMode = BleController.BLE_CAMERA_MODE_PLAYBACK;
        int nextDialMode;
        if (BleUtil.isCaptureMode(mMode)) {
            // Returning to record picks video time-lapse if the last record mode seen was it, so the
            // time-lapse recording choice survives a trip through capture and playback.
            if (mRecordTimeLapse) {
                nextMode = BleController.BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE;
            }else {
                nextMode = BleController.BLE_CAMERA_MODE_MOVIE_RECORD;
            }
            nextDialMode = BleController.BLE_SWITCH_TO_REC;
        }
        else if (BleUtil.isRecordMode(mMode)) {
            nextMode = BleController.BLE_CAMERA_MODE_PLAYBACK;
            nextDialMode = BleController.BLE_SWITCH_TO_PB;
        } else if (BleUtil.isPlaybackMode(mMode)) {
            // Leaving playback resets its timing, so a later return does not show the old
            // position.
            mPlaybackTiming = CameraHelper.formatRecordingTiming(null);
            nextMode = BleController.BLE_CAMERA_MODE_STILL_CAPTURE;
            nextDialMode = BleController.BLE_SWITCH_TO_CAP;
        } else {
            Log.e(TAG, "invaild mode!!!" + mMode);
            nextMode = BleController.BLE_CAMERA_MODE_STILL_CAPTURE;
            // An unrecognised mode sends BLE_CMD_NONE but still predicts still capture.
            nextDialMode = BleController.BLE_CMD_NONE;
        }
        mBleNetworkRequesting = true;
        updateUi();
        {
            // A final copy lets the callback use the mode computed here.
            final int fNextMode = nextMode;
            mBleController.cmdA9SwitchMode(nextDialMode, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if (errorCode == 0 && statusCode == 0) {
                        // mMode takes the predicted mode only after the camera accepts the switch,
                        // and the new mode's settings are then read again.
                        mMode = fNextMode;

                        mBleNetworkRequesting = false;
                        updateUi();
                        cameraDoSyncModeStatus();
                    } else {
                        Log.e(TAG, "Switch Mode Failed!!!");
                        mBleNetworkRequesting = false;
                        updateUi();
                    }

                }
            });
        }
    }

    /**
     * Requests the opposite of mCameraIsOn; success changes only the booting and shutting-down
     * flags. mCameraIsOn itself changes through OnCameraOn, OnCameraOnline and OnCameraOffline, so
     * the main text shows booting or shut down until the camera reports.
     */
    private void cameraDoPowerOnOff(){
        mBleNetworkRequesting = true;
        updateUi();
        mBleController.cmdMcuPowerOnOFf(!mCameraIsOn, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0) {
                    if (!mCameraIsOn) {
                        mCameraBooting = true;
                        mCameraShutdowning = false;
                    } else {
                        mCameraBooting = false;
                        mCameraShutdowning = true;
                    }
                }else {
                    Log.d(TAG, "request failed!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * Capture mode takes one photo; record and playback toggle between start and stop according to
     * mStatus.
     */
    private void cameraStartModeAction(){
        if(BleUtil.isCaptureMode(mMode)){
            cameraDoCapture();
        } else if (BleUtil.isRecordMode(mMode)) {
            if (mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
                cameraDoStopRecord();
            }else {
                cameraDoStartRecord();
            }
        }else if (BleUtil.isPlaybackMode(mMode)){
            if(mStatus == BleController.BLE_CAMERA_STATUS_PLAYING){
                cameraDoStopPlayback();
            }else {
                cameraDoStartPlayback();
            }
        }
    }

    private void cameraDoCapture(){
        mBleNetworkRequesting = true;
        updateUi();
        mBleController.cmdA9Capture(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                // Status changes only in self-timer mode; other capture modes keep their status
                // after a shot.
                if (errorCode == 0 && statusCode == 0) {
                    // In self-timer mode a successful capture flips status between time-lapse idle and running, the same
                    // values the time-lapse start and stop events set, which swaps the start and
                    // stop icons.
                    if(mMode == BleController.BLE_CAMERA_MODE_APP_SELF_TIMER){
                        if(mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING)
                            mStatus = BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE;
                        else if(mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE)
                            mStatus = BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING;
                    }
                }else {
                    Log.e(TAG, "Capture Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    private void cameraDoStartRecord(){

        mBleNetworkRequesting = true;
        updateUi();

        mBleController.cmdA9StartRecord(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                mBleNetworkRequesting = false;
                if(errorCode == 0 && statusCode == 0) {
                    // Recording status makes updateUi show the stop icon and makes updateEnable
                    // disable mode switching and the side buttons until recording stops.
                    mStatus = BleController.BLE_CAMERA_STATUS_RECORDING;
                }else {

                    Log.e(TAG, "Start Record Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    private void cameraDoStopRecord(){

        mBleNetworkRequesting = true;

        updateUi();

        mBleController.cmdA9StopRecord(new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0) {
                    // Back to record idle with the timing reset; OnCameraRecordInfo ignores ticks
                    // from now on because the status is no longer recording.
                    mStatus = BleController.BLE_CAMERA_STATUS_REC_MODE;
                    mRecordTiming = CameraHelper.formatRecordingTiming(null);
                }else {
                    Log.e(TAG, "Stop Record Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    private void cameraDoStopPlayback(){
        mBleNetworkRequesting = true;
        updateUi();
        // Stopping and starting playback send the same key. Only the status recorded on success
        // differs: playback idle after a stop, playing after a start.
        mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0) {
                    mStatus = BleController.BLE_CAMERA_STATUS_PB_MODE;
                }else {
                    Log.e(TAG, "Playback request failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    private void cameraDoStartPlayback(){
        mBleNetworkRequesting = true;
        updateUi();
        mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode == 0 && statusCode == 0) {
                    mStatus = BleController.BLE_CAMERA_STATUS_PLAYING;
                }else {
                    Log.e(TAG, "Playback request failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * In playback the down key is sent to step through files; in record mode the call goes to
     * cameraDoSnapCapture.
     */
    private void doActionLeft(){
        if(BleUtil.isPlaybackMode(mMode)){
            mBleNetworkRequesting = true;
            updateUi();
            mBleController.cmdA9EmulateKey(BleController.RC_CODE_DOWN, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if(errorCode != 0 || statusCode != 0) {
                        Log.e(TAG, "Play Last Failed!!!");
                    }
                    mBleNetworkRequesting = false;
                    updateUi();
                }
            });
        } else if (BleUtil.isRecordMode(mMode)) {
            cameraDoSnapCapture();
        }
    }

    private void doActionRight() {
        mBleNetworkRequesting = true;
        updateUi();
        if (BleUtil.isPlaybackMode(mMode)) {
            // In playback the up key is sent, the counterpart of the left button's down key.
            mBleController.cmdA9EmulateKey(BleController.RC_CODE_UP, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if (errorCode != 0 || statusCode != 0) {
                        Log.e(TAG, "Play Next Failed!!!");
                    }
                    mBleNetworkRequesting = false;
                    updateUi();
                }
            });
        }
    }

    private void doTimelapseBtnPress(){

        mBleNetworkRequesting = true;
        // Press sends the return key and release its release code, the same pair burst uses. The release path
        // does not set the busy flag but does clear it.
        updateUi();

        mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode != 0 || statusCode != 0) {
                    Log.e(TAG, "Play Next Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    private void doTimelapseBtnRelease(){

        mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN_RELEASE, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if(errorCode != 0 || statusCode != 0) {
                    Log.e(TAG, "Play Next Failed!!!");
                }
                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }

    /**
     * Burst press and release send the return key press and release only in capture mode and leave the busy flag
     * alone. The main button therefore stays enabled, and its touch listener still receives the
     * release.
     */
    private void doBurstStart() {
        if (BleUtil.isCaptureMode(mMode)) {
            mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if (errorCode != 0 || statusCode != 0) {
                        Log.e(TAG, "Burst Start Failed!!!");
                    }
                }
            });
        }
    }

    private void doBurstStop(){
        if (BleUtil.isCaptureMode(mMode)){
            mBleController.cmdA9EmulateKey(BleController.RC_CODE_RETURN_RELEASE, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if(errorCode != 0 || statusCode != 0) {
                        Log.e(TAG, "Burst Stop Failed!!!");
                    }
                }
            });
        }
    }

    private void doSetWifiOnOff() {
        mBleNetworkRequesting = true;
        updateUi();

        // The state at the moment of sending is captured, so the callback sets the opposite of it;
        // for example off when pressed becomes on once the camera accepts.
        final boolean wifiOn = mCameraWifiOn;
        mBleController.cmdA9SetWifi(!wifiOn, new BleController.BleRequestListener() {
            @Override
            public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                if (errorCode == 0 && statusCode == 0) {
                    mCameraWifiOn = !wifiOn;
                }else {
                    Log.e(TAG, "Set WiFi on failed");
                }

                mBleNetworkRequesting = false;
                updateUi();
            }
        });
    }


    private void cameraDoSnapCapture() {
        Log.d(TAG, "not implement");
    }

    /**
     * Redraws everything from the fields: mode-specific icons and texts first, then Wi-Fi, then
     * power-state texts, then enable and visibility. Every callback and event above ends by
     * calling it, so changing a field without calling it leaves the screen stale.
     */
    private void updateUi() {

        if (BleUtil.isCaptureMode(mMode)) {
            // Within capture mode, self-timer and photo time-lapse show a start/stop button driven by status
            // time-lapse idle/running, and burst mode shows the burst icon only while the button is held.
            if (mMode == BleController.BLE_CAMERA_MODE_APP_SELF_TIMER || mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE){
                if(mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING)
                    mBtnActionMain.setImageResource(R.drawable.ble_action_record_stop_state_list);
                else if(mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE)
                    mBtnActionMain.setImageResource(R.drawable.ble_action_record_start_state_list);
                else{
                    mBtnActionMain.setImageResource(R.drawable.ble_action_record_start_state_list);
                }

            } else if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
                if (mBurstBtnPressing) {
                    mBtnActionMain.setImageResource(R.drawable.ble_action_capture_burst_state_list);
                } else {
                    mBtnActionMain.setImageResource(R.drawable.ble_action_capture_state_list);
                }
            } else {
                mBtnActionMain.setImageResource(R.drawable.ble_action_capture_state_list);
            }
            mBtnSwitchMode.setImageResource(R.drawable.ble_mode_record_state_list);
            if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST) {
                mImgBleMode.setImageResource(R.drawable.ble_mode_capture_burst_state_list);
            } else if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_TIMELAPSE) {
                mImgBleMode.setImageResource(R.drawable.ble_mode_capture_timelapse_state_list);
            } else if (mMode == BleController.BLE_CAMERA_MODE_APP_SELF_TIMER) {
                mImgBleMode.setImageResource(R.drawable.ic_ble_mode_self_timer);
            } else if (mMode == BleController.BLE_CAMERA_MODE_STILL_CAPTURE) {
                mImgBleMode.setImageResource(R.drawable.ic_ble_mode_capture);
            }

            // In capture mode the format text shows the photo size and the main text the remaining
            // shot count.
            mTvMovieFormat.setText(mPhotoSize);
            mTvIso.setText(mIso);
            mTvRemaining.setText(null);
            mTvMainInfo.setText(mCaptureRemaining);

        } else if (BleUtil.isRecordMode(mMode)) {
            if (mMode == BleController.BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE) {
                mImgBleMode.setImageResource(R.drawable.ic_ble_mode_record_time_lapse);
            } else {
                mImgBleMode.setImageResource(R.drawable.ic_ble_mode_record);
            }
            if (mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
                mBtnActionMain.setImageResource(R.drawable.ble_action_record_stop_state_list);
            }else {
                mBtnActionMain.setImageResource(R.drawable.ble_action_record_start_state_list);
            }
            mBtnSwitchMode.setImageResource(R.drawable.ble_mode_playback_state_list);
            mTvMovieFormat.setText(mMovieFormat);
            mTvIso.setText(mIso);
            // Record mode shows the remaining record time in its own text and the running timing
            // in the main text.
            mTvRemaining.setText(mRecordRemaining);
            mTvMainInfo.setText(mRecordTiming);
            mBtnActionLeft.setImageResource(R.drawable.ctrl_snap_state_list);

        } else if (BleUtil.isPlaybackMode(mMode)) {
            mImgBleMode.setImageResource(R.drawable.ic_ble_mode_playback);
            if(mStatus == BleController.BLE_CAMERA_STATUS_PLAYING){
                mBtnActionMain.setImageResource(R.drawable.ble_action_playback_stop_state_list);
            }else{
                mBtnActionMain.setImageResource(R.drawable.ble_action_playback_start_state_list);
            }

            mBtnSwitchMode.setImageResource(R.drawable.ble_mode_capture_state_list);
            mBtnActionLeft.setImageResource(R.drawable.ble_prev_state_list);
            mBtnActionRight.setImageResource(R.drawable.ble_next_state_list);
            // Playback uses the main text for its timing and leaves the other texts as last set,
            // hidden by updateVisibility.
            mTvMainInfo.setText(mPlaybackTiming);
        }

        if (mCameraWifiOn) {
            mBtnCameraWifi.setImageResource(R.drawable.ble_wifi_on_state_list);
        } else {
            mBtnCameraWifi.setImageResource(R.drawable.ble_wifi_off_state_list);
        }

        // These checks run after the mode branches, so booting, shutdown, power-off or no-card
        // text replaces the mode's main info, in that order of priority.
        if (mCameraBooting) {
            mTvMainInfo.setText(R.string.ctrl_info_booting);
        } else if (mCameraShutdowning) {
            mTvMainInfo.setText(R.string.ctrl_info_shutdown);
        }else {
            if (!mCameraIsOn) {
                mTvMainInfo.setText(R.string.ctrl_info_power_off);
            } else if (mCameraIsOn && !mHasCard) {
                mTvMainInfo.setText(R.string.ctrl_info_no_card);
            }
        }

        updateEnable();
        updateVisibility();
    }

    /**
     * Busy disables everything; otherwise each button starts enabled and is switched off by its
     * own conditions. For example, while recording with a card present, mode switching and the
     * side buttons are off but the main button stays on so recording can be stopped.
     */
    private void updateEnable(){
        if(mBleNetworkRequesting){
            mBtnSwitchMode.setEnabled(false);
            mBtnActionLeft.setEnabled(false);
            mBtnActionRight.setEnabled(false);
            mBtnCameraWifi.setEnabled(false);
            mBtnPowerOnOff.setEnabled(false);
            mBtnActionMain.setEnabled(false);
        }else {
            mBtnSwitchMode.setEnabled(true);
            mBtnActionLeft.setEnabled(true);
            mBtnActionRight.setEnabled(true);
            mBtnCameraWifi.setEnabled(true);
            mBtnPowerOnOff.setEnabled(true);
            mBtnActionMain.setEnabled(true);
            // These three statuses are the ones updateUi draws with a stop icon. While any of
            // them holds, switching mode and the side buttons stay disabled.
            if (!mCameraIsOn || mBurstBtnPressing || mBursting || mStatus == BleController.BLE_CAMERA_STATUS_PLAYING || mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING || mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
                mBtnSwitchMode.setEnabled(false);
            }
            if (!mCameraIsOn || mBurstBtnPressing || !mHasCard || mBursting || mStatus == BleController.BLE_CAMERA_STATUS_PLAYING || mStatus == BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING || mStatus == BleController.BLE_CAMERA_STATUS_RECORDING) {
                mBtnActionLeft.setEnabled(false);
                mBtnActionRight.setEnabled(false);
            }
            // Wi-Fi can still be toggled without a card, but not while the camera is off or a
            // burst is running.
            if (!mCameraIsOn || mBursting){
                mBtnCameraWifi.setEnabled(false);
            }
            if (mBursting || mCameraShutdowning)
                mBtnPowerOnOff.setEnabled(false);
            // The main button is off when the current mode's card is full, when a burst is still
            // running after release, with no card, with the camera off, or while shutting down.
            if ((BleUtil.isRecordMode(mMode) && mRecordCardFull) || (BleUtil.isCaptureMode(mMode) && mCaptureCardFull)
                    || (mBursting && !mBurstBtnPressing) || !mHasCard || !mCameraIsOn || mCameraShutdowning){
                mBtnActionMain.setEnabled(false);
            }
        }
    }

    /**
     * Controls only the side buttons, info texts, battery and Wi-Fi; the main, mode and power
     * buttons are not hidden here. Before the first status reply everything it manages is hidden;
     * with the camera off only the main text remains.
     */
    private void updateVisibility() {
        if(!mEagleCommunicationReady) {
            mBtnActionLeft.setVisibility(View.INVISIBLE);
            mBtnActionRight.setVisibility(View.INVISIBLE);
            mTvMainInfo.setVisibility(View.INVISIBLE);
            mTvMovieFormat.setVisibility(View.INVISIBLE);
            mTvIso.setVisibility(View.INVISIBLE);
            mTvRemaining.setVisibility(View.INVISIBLE);
            mImgBattery.setVisibility(View.INVISIBLE);
            return;
        }

        if (!mCameraIsOn) {
            mBtnActionLeft.setVisibility(View.INVISIBLE);
            mBtnActionRight.setVisibility(View.INVISIBLE);
            mTvMainInfo.setVisibility(View.VISIBLE);
            mTvMovieFormat.setVisibility(View.INVISIBLE);
            mTvIso.setVisibility(View.INVISIBLE);
            mTvRemaining.setVisibility(View.INVISIBLE);
            mImgBattery.setVisibility(View.INVISIBLE);
            mBtnCameraWifi.setVisibility(View.INVISIBLE);
        } else {
            mTvMainInfo.setVisibility(View.VISIBLE);
            mImgBattery.setVisibility(View.VISIBLE);
            // Wi-Fi cannot be toggled while the camera is changing power state, so its button is
            // hidden then.
            if(mCameraBooting || mCameraShutdowning)
                mBtnCameraWifi.setVisibility(View.INVISIBLE);
            else
                mBtnCameraWifi.setVisibility(View.VISIBLE);

            if (BleUtil.isCaptureMode(mMode)) {
                mBtnActionLeft.setVisibility(View.INVISIBLE);
                mBtnActionRight.setVisibility(View.INVISIBLE);
                mTvMovieFormat.setVisibility(View.VISIBLE);
                mTvIso.setVisibility(View.VISIBLE);
                mTvRemaining.setVisibility(View.INVISIBLE);
            }else if (BleUtil.isRecordMode(mMode)) {
                mBtnActionLeft.setVisibility(View.INVISIBLE);
                mBtnActionRight.setVisibility(View.INVISIBLE);
                mTvMovieFormat.setVisibility(View.VISIBLE);
                mTvIso.setVisibility(View.VISIBLE);
                mTvRemaining.setVisibility(View.VISIBLE);
            }else if (BleUtil.isPlaybackMode(mMode)) {
                mBtnActionLeft.setVisibility(View.VISIBLE);
                mBtnActionRight.setVisibility(View.VISIBLE);
                mTvMovieFormat.setVisibility(View.INVISIBLE);
                mTvIso.setVisibility(View.INVISIBLE);
                mTvRemaining.setVisibility(View.INVISIBLE);
            } else {
                mBtnActionLeft.setVisibility(View.INVISIBLE);
                mBtnActionRight.setVisibility(View.INVISIBLE);
                mTvMovieFormat.setVisibility(View.INVISIBLE);
                mTvIso.setVisibility(View.INVISIBLE);
                mTvRemaining.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // AppActiveUtils is told about the back key after the default handling, which calls finish
        // below.
        AppActiveUtils.onBackKeyPress(TAG);
    }

    @Override
    public void finish() {
        // Every close path, including the dialogs and failed verification, goes through here, so
        // AppActiveUtils hears of each.
        AppActiveUtils.finish(TAG);
        super.finish();
    }

    //BleEventListener
    @Override
    public void OnCameraOn() {
        Log.i(TAG, "Powering ON!!!");
        // The camera counts as off while it boots, so the off layout stays and the main text reads
        // booting until OnCameraOnline.
        mCameraIsOn = false;
        mCameraShutdowning = false;
        mCameraBooting = true;
        updateUi();
    }

    @Override
    public void OnCameraOnline() {
        // Transitional flags are always cleared; the full status sync runs only when the camera
        // was counted off, so a repeated online event does not query again.
        mCameraBooting = false;
        mCameraShutdowning = false;
        if (mCameraIsOn)
            return;
        mCameraIsOn = true;
        updateUi();
        cameraDoUpdateAllCameraStatus();
    }

    @Override
    public void OnCameraAppReady(boolean ready) {

    }

    /**
     * Clamps the percentage to 0..100 and maps it to image levels 0..5 in steps of 20; for example
     * 57 gives level 2, 19 gives 0 and 100 gives 5.
     */
    private void updateBatteryBackground() {
        if (mBattery >= 100)
            mBattery = 100;
        if (mBattery <= 0)
            mBattery = 0;

        int imgLevel = mBattery / 20;
        mImgBattery.setImageLevel(imgLevel);
        mImgBattery.setVisibility(View.VISIBLE);
    }


    @Override
    public void OnCameraOffline() {
        mCameraIsOn = false;
        mCameraBooting = false;
        mCameraShutdowning = false;
        // Clearing the busy flag here lets the power button work again even if a pending command's
        // reply never comes.
        mBleNetworkRequesting = false;
        updateUi();
    }

    @Override
    public void OnCameraCardEvent(boolean existing) {
        // The card flag drives the no-card text and disables the main and side buttons when false.
        mHasCard = existing;
        updateUi();
    }

    @Override
    public void OnCameraUpdateRSSI(int rssi) {
        Log.d(TAG, "OnCameraNotifyOnOff"+rssi);
    }

    @Override
    public void OnCameraNotifyOnOff(boolean turnOn) {
        //not imp
        Log.d(TAG, "OnCameraNotifyOnOff"+turnOn);
    }

    @Override
    public void OnCameraWiFiOnOff(boolean turnOn) {
        //not imp
        Log.d(TAG, "OnCameraWiFiOnOff"+turnOn);
    }

    @Override
    public void OnCameraBatteryChanged(int percentage) {
        // Event values outside 0..100 are clamped by updateBatteryBackground.
        mBattery = percentage;
        updateBatteryBackground();
    }

    @Override
    public void OnCameraModeChanged(int mode) {
        // Only the mode is replaced; the format, ISO and remaining values stay as last read until
        // a later query or event updates them.
        mMode = mode;
        mPlaybackTiming = CameraHelper.formatRecordingTiming(null);
        updateUi();
    }

    @Override
    public void OnCameraRecordInfo(int time) {
        // Timing ticks are applied only while recording, so a tick arriving after a stop cannot
        // overwrite the reset timing.
        if (mStatus == BleController.BLE_CAMERA_STATUS_RECORDING)
            mRecordTiming = CameraHelper.formatRecordingTiming(time);
        updateUi();
    }

    @Override
    public void OnCameraPlaybackInfo(int time){
        mPlaybackTiming = CameraHelper.formatRecordingTiming(time);
        updateUi();
    }

    @Override
    public void OnCameraRecordRemain(int msTime) {
        // Zero remaining time marks the card full, as the record remaining reply does.
        mRecordRemaining = CameraHelper.formatRecordingRemain(msTime);
        if(msTime == 0)
            mRecordCardFull = true;
        else
            mRecordCardFull = false;

        updateUi();
    }

    @Override
    public void OnCameraStillRemaining(int count) {
        // Same zero-means-full rule as the still-remaining reply.
        mCaptureRemaining = String.valueOf(count);
        if(count == 0)
            mCaptureCardFull = true;
        else
            mCaptureCardFull = false;

        updateUi();
    }

    @Override
    public void onCameraStillCaptureStart(boolean errorImage) {
        // mBursting is tracked only in burst mode; captures in other modes leave it alone.
        if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST)
            mBursting = true;

        updateUi();
    }

    @Override
    public void OnCameraStillCaptureDone(boolean errorImage) {
        // Clearing mBursting lets updateEnable turn the main, power, Wi-Fi and other buttons back
        // on after a burst.
        if (mMode == BleController.BLE_CAMERA_MODE_APP_PHOTO_BURST)
            mBursting = false;

        updateUi();
    }

    @Override
    public void onCameraTimeLapseStarted() {
        // Running status gives the self-timer and photo time-lapse modes their stop icon and
        // disables mode switching and the side buttons.
        mStatus = BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_ING;
        updateUi();
    }

    @Override
    public void onCameraTimeLapseStoped() {
        mStatus = BleController.BLE_CAMERA_STATUS_STILL_TIMELAPSE_IDLE;
        updateUi();
    }

    /**
     * Called when the camera reports a config change: format and photo size are re-read only while
     * their own mode group is current, and the focus method is taken straight from value without a
     * query.
     */
    @Override
    public void OnCameraConfigChanged(int configId, int value) {
        if (BleUtil.isRecordMode(mMode)) {
            if (configId == CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT) {
                mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT, new BleController.BleRequestListener() {
                    @Override
                    public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                        if (errorCode == 0 && statusCode == 0 && object != null) {
                            byte[] data = (byte[]) object;

                            CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_MOVIE_FORMAT, data);
                            if (config != null) {
                                mMovieFormat = formatLocalMovieFmt(config.mCurrentValue);
                                updateUi();
                                return;
                            }
                        }
                        Log.d(TAG, "failed to get movie format");
                    }
                });
            }
        }

        if (BleUtil.isCaptureMode(mMode)) {
            if (configId == CameraConfig.CAMERA_CONFIG_PHOTO_SIZE) {
                mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_PHOTO_SIZE, new BleController.BleRequestListener() {
                    @Override
                    public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                        if (errorCode == 0 && statusCode == 0 && object != null) {
                            byte[] data = (byte[]) object;

                            CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_PHOTO_SIZE, data);
                            if (config != null) {
                                mPhotoSize = config.mCurrentValue;
                                updateUi();
                                return;
                            }
                        }
                        Log.i(TAG, "failed to get PhotoSize");
                    }
                });
            }
            if (configId == CameraConfig.CAMERA_CONFIG_FOCUS_METHOD) {
                // Value 0 is stored as "MF" and any other value as "AF".
                mCaptureFocusMethod = value == 0 ? "MF" : "AF";
            }
        }
        // ISO is re-read in every mode, unlike format and photo size, which are re-read
        // only while their mode is current.
        if (configId == CameraConfig.CAMERA_CONFIG_ISO) {
            mBleController.cmdA9GetConfig(CameraConfig.CAMERA_CONFIG_ISO, new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if (errorCode == 0 && statusCode == 0 && object != null) {
                        byte[] data = (byte[]) object;

                        CameraConfig config = BleUtil.helpParseBleConfigData(CameraConfig.CAMERA_CONFIG_ISO, data);
                        if (config != null) {
                            mIso = "ISO" + config.mCurrentValue;
                            updateUi();
                            return;
                        } else {
                            mIso = null;
                        }
                    }
                    Log.i(TAG, "failed to get iso");
                }
            });
        } else if (configId == CameraConfig.CAMERA_CONFIG_WIFI_ONOFF) {
            // A change of this config re-reads the Wi-Fi state rather than a config value.
            mBleController.cmdA9GetWifi(new BleController.BleRequestListener() {
                @Override
                public void OnBleRequestFinish(int errorCode, int statusCode, Object object) {
                    if (errorCode == 0 && statusCode == 0 && object != null) {
                        int status = (Integer) object;
                        mCameraWifiOn = status > 0 ? true : false;
                        updateUi();
                    } else {
                        Log.e(TAG, "get card failed");
                    }
                }
            });
        }
    }

    /**
     * Maps a camera format name to display text: null or empty gives the unknown string, "WVGA" in
     * any letter case gives its localised name, and any other name is returned unchanged.
     */
    private String formatLocalMovieFmt(String movieFormat) {
        String locaFmt = movieFormat;
        if (locaFmt == null || locaFmt.equals(""))
            locaFmt = getString(R.string.common_unknwon);
        else if (locaFmt.equalsIgnoreCase("WVGA"))
            locaFmt = getString(R.string.eagle_config_movie_format_wvga_p30);

        return locaFmt;
    }

    @Override
    public void OnCameraRecordStarted(boolean success) {
        // The record-started event sets the record mode from mRecordTimeLapse, so it also moves a
        // screen that was showing another mode into record.
        if (mRecordTimeLapse)
            mMode = BleController.BLE_CAMERA_MODE_APP_VIDEO_TIMELAPSE;
        else
            mMode = BleController.BLE_CAMERA_MODE_MOVIE_RECORD;

        // A failed start leaves the record-idle status and resets the timing shown.
        mStatus = success?BleController.BLE_CAMERA_STATUS_RECORDING:BleController.BLE_CAMERA_STATUS_REC_MODE;
        if (!success) {
            mRecordTiming = CameraHelper.formatRecordingTiming(null);
        }
        updateUi();
    }

    @Override
    public void OnCameraPlaybackStarted(boolean fileEmpty) {
        // Any playback event forces playback mode, so the screen switches layout even without a
        // mode-change event.
        mMode = BleController.BLE_CAMERA_MODE_PLAYBACK;
        mStatus = fileEmpty?BleController.BLE_CAMERA_STATUS_PLAYING:BleController.BLE_CAMERA_STATUS_PB_MODE;
        if (!fileEmpty) {
            mPlaybackTiming = CameraHelper.formatRecordingTiming(null);
        }

        updateUi();
    }

    @Override
    public void OnCameraPlaybackPaused(boolean playing) {
        mMode = BleController.BLE_CAMERA_MODE_PLAYBACK;
        // The flag picks the status; the paused status is not one of the three that disable
        // switching, so updateEnable turns the mode and side buttons back on, and updateUi shows
        // the playback start icon.
        mStatus = playing? BleController.BLE_CAMERA_STATUS_PB_PAUSED:BleController.BLE_CAMERA_STATUS_PLAYING;
        updateUi();
    }
}
