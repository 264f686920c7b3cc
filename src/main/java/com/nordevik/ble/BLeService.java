/*
 * Runs an Android bound service that opens a GATT connection to one BLE device, sends queued
 * requests one at a time, and splits incoming notification data into response packets and
 * unsolicited notifications. sendBleRequest puts a request in a FIFO list, and only the head is
 * written to a request characteristic. Writes wait until the A9 respond characteristic's
 * notification descriptor has been written. Connection setup runs in a fixed order: connectGatt,
 * then service discovery, then after 500 ms the MCU notification is enabled, and its
 * descriptor-write callback enables the A9 notification, which opens the gate and flushes the
 * queue. Responses are matched to the head by command id, listener results are posted to mHandler,
 * a one-second poll fails expired heads, and state changes and errors go out as broadcast intents.
 */
package com.nordevik.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.nordevik.ble.BleController.BleRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/*
 * A service that interacts with the BLE device via the Android BLE API.
 */
public class BLeService extends Service implements BleController.BleRequestService {

    /**
     * Intent actions this service broadcasts; ERROR_INFORMATIOM carries the error code as a String
     * extra named "code".
     */
    public final static String ACTION_GATT_CONNECTED = "BLE.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "BLE.ACTION_GATT_DISCONNECTED";
    public final static String ERROR_INFORMATIOM = "BLE.ERROR_INFORMATIOM";


    private static final String TAG = "BLeService";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothDevice mCurrentDevice;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mEagleService;

    /**
     * The characteristic written, the one the stack reports as written, and the one that carried
     * the response; checkOneRequestFinish compares all three, and sendOneRequest resets them to
     * null for each new request.
     */
    private BluetoothGattCharacteristic mPrepareWriteCharacter;
    private BluetoothGattCharacteristic mWriteCallbackCharacter;
    private BluetoothGattCharacteristic mResponseCharacter;


    private BleController mBleController;

    /**
     * FIFO of pending requests whose element 0 is the one in flight; every access is synchronized
     * on the list itself.
     */
    private ArrayList<BleRequest> mBleRequestList = new ArrayList<BleRequest>();

    /**
     * Set during reconnect so connection-state callbacks from the GATT being torn down are dropped
     * until the new connectGatt is issued.
     */
    private boolean mIgnoreGattCallback;
    /**
     * True after reconnect: it suppresses the connected broadcast after discovery, and the first
     * response or a timeout then clears it and broadcasts connected or disconnected.
     */
    private boolean mReconnectFlag;
    /**
     * Gate for sending: it becomes true only when the A9 respond notification descriptor write
     * succeeds, and until then sendOneRequest leaves requests queued.
     */
    private boolean mA9NotifyEnabled;

    private Handler mHandler;
    private boolean mTimeoutRunning;
    /**
     * Poll period in ms, so a request is failed up to about one interval after its own timeout
     * expires.
     */
    private int TIMEOUT_INTERVAL = 1000;
    /**
     * Only the most recently scheduled delayed finish check is kept; scheduling a new one cancels
     * the previous one.
     */
    private DelayCheckFinishOneReq mDelayCheckFinishOneReq;

    private static final int DELAY_CHECK_ONE_REQ_FINISH_MS = 30;

    /**
     * Sentinel seq that makes dequeueRequest remove the head without comparing sequence numbers.
     */
    private static final int REQ_SEQ_ANY = -999;

    /**
     * Reassembly state: mPacketContinue means the buffer ends in an incomplete packet, and
     * mPositionToRead is the index of that packet's length byte.
     */
    private boolean mPacketContinue;
    private int mPositionToRead;
    private ByteBuffer mNotifyByteBuff = ByteBuffer.allocate(128);

    private final IBinder mBinder = new LocalBinder();

    public static final UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString(GattUtil.HEART_RATE_MEASUREMENT);


    private static final int CODE_BASE = 1000;

    /**
     * Error codes 1001 to 1007, sent to listeners and in ERROR_INFORMATIOM broadcasts.
     */
    public static final int CODE_NO_EAGLE_SERVICE = CODE_BASE + 1;
    public static final int CODE_NOT_CONNECTED = CODE_BASE + 2;
    public static final int CODE_INVALID_UUID = CODE_BASE + 3;
    public static final int CODE_DISCONNECTED = CODE_BASE + 4;
    public static final int CODE_READ_FAIL = CODE_BASE + 5;
    public static final int CODE_WRITE_FAIL = CODE_BASE + 6;
    public static final int CODE_TIMEOUT = CODE_BASE + 7;

    /**
     * Runs on mHandler and reschedules itself while mTimeoutRunning is set; it checks only the
     * queue head, because only the head has been written.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "mTimeoutRunnable...");
            if (!mTimeoutRunning) {
                return;
            }

            long timeNow = System.currentTimeMillis();

            BleRequest reqPeek = peekQueuedRequest();

            // Polling stops once the queue is empty; queueRequest starts it again.
            if (null == reqPeek) {
                mTimeoutRunning = false;
                return;
            }

            // startTime is in ms, so a request stamped at 10000 with timeout 3000 expires at the
            // first poll at or after 13000.
            if ((timeNow - reqPeek.startTime) >= reqPeek.timeout) {
                //timeout!!

                BleRequest request = dequeueRequest(reqPeek.seq);
                if (null != request) {
                    Log.w(TAG, "BleRequest Timeout!" + reqPeek.seq);

                    //send out request failed (due to timeout)

                    handleBleRequestFailed(request, CODE_TIMEOUT);
                    checkAndSendNextRequest();
                    // A timeout while reconnecting means the device never answered, so the
                    // reconnect is reported as a disconnect.
                    if (mReconnectFlag) {
                        broadcastAction(BLeService.ACTION_GATT_DISCONNECTED);
                        mReconnectFlag = false;
                    }

                }
            }


            // disConnect clears mTimeoutRunning, which ends this loop at the next run.
            if (mTimeoutRunning) {
                mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_INTERVAL);
            }
        }
    };


    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (mIgnoreGattCallback) {
                Log.d(TAG, "mIgnoreGattCallback");
                return;
            }
            // Events are handled only for the device from the last connect and only while a GATT
            // handle is held.
            if (gatt.getDevice().equals(mCurrentDevice)
                    && null != mBluetoothGatt) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected to GATT server.");
                    boolean result = mBluetoothGatt.discoverServices();
                    // A failed discovery start is reported to listeners as a disconnect.
                    if (!result) {
                        Log.i(TAG, "Attempting to start service discovery:" + result);
                        //TODO check discover services failed??
                        broadcastAction(BLeService.ACTION_GATT_DISCONNECTED);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server.");
                    broadcastAction(ACTION_GATT_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered status" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mEagleService = gatt.getService(
                        UUID.fromString(GattUtil.EAGLE_SERVICE));
                if (null != mEagleService) {
                    Log.i(TAG, "enable notification delay");
                    // must enable manually for sometimes
                    mHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!mReconnectFlag) {
                                        broadcastAction(BLeService.ACTION_GATT_CONNECTED);
                                    }
                                    Log.i(TAG, "enable notification");
                                    enableBleCharacteristicNotification(
                                            BleController.EagleUuidRespondMcu, true);
                                    mA9NotifyEnabled = false;
                                }
                            }, 500);

                    return;
                }
            }

            // Reached on a failed discovery status or when the service is missing.
            broadcastError(ERROR_INFORMATIOM,
                    CODE_NO_EAGLE_SERVICE);
            broadcastAction(ACTION_GATT_DISCONNECTED);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            // The result of getUuid is discarded, so reads have no effect.
            characteristic.getUuid();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Records the written characteristic so checkOneRequestFinish can compare it. On a
            // failed write, the head is failed with CODE_NOT_CONNECTED and the next request is
            // tried.
            mWriteCallbackCharacter = characteristic;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "mA9NotifyEnabled" + mA9NotifyEnabled + "next req");
                BleRequest request = dequeueRequest();
                handleBleRequestFailed(request, CODE_NOT_CONNECTED);
                checkAndSendNextRequest();
            }
        }

        // The notification stream is a sequence of packets, each a one-byte length L followed by L
        // bytes whose first byte is the command byte. For example, chunk [03 81 00 05] yields
        // packet [81 00 05]. Chunk [05 81 00] is incomplete, with length 5 and only 2 bytes left,
        // so it is kept and completed by a following [05 06 07].
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();

            byte[] tempbytes = characteristic.getValue();
            if (tempbytes == null || tempbytes.length == 0) {
                return;
            }

            // When appending would overflow the 128-byte buffer, compact drops the bytes before
            // the pending packet, and flip leaves only the pending bytes in 0..limit. If it still
            // cannot fit, the pending packet is discarded and the new chunk is parsed on its own.
            if (mPacketContinue
                    && mNotifyByteBuff.limit() + tempbytes.length > mNotifyByteBuff.capacity()) {
                // move the unread part of the pending packet to the start of the buffer
                mNotifyByteBuff.position(mPositionToRead);
                mNotifyByteBuff.compact();
                mNotifyByteBuff.flip();
                mPositionToRead = 0;
                if (mNotifyByteBuff.limit() + tempbytes.length > mNotifyByteBuff.capacity()) {
                    Log.w(TAG, "pending packet too long, dropped");
                    mPacketContinue = false;
                }
            }

            // A single chunk larger than the buffer cannot be stored and is dropped.
            if (!mPacketContinue && tempbytes.length > mNotifyByteBuff.capacity()) {
                Log.w(TAG, "notify data too long, dropped: " + tempbytes.length);
                mPositionToRead = 0;
                return;
            }

            // Appends at the old limit, then moves the position back to the pending packet's
            // length byte so parsing restarts from it.
            if (mPacketContinue) {
                int limitPrev = mNotifyByteBuff.limit();
                mNotifyByteBuff.limit(limitPrev + tempbytes.length);
                mNotifyByteBuff.position(limitPrev);
                mNotifyByteBuff.put(tempbytes);
                mNotifyByteBuff.position(mPositionToRead);
            } else {
                mNotifyByteBuff.limit(tempbytes.length);
                mNotifyByteBuff.rewind();
                mNotifyByteBuff.put(tempbytes);
                mNotifyByteBuff.rewind();
            }

            // The length is a signed byte, so 0 or any value above 0x7F ends parsing of this chunk
            // at the loop test.
            int length = (int) mNotifyByteBuff.get();

            if (length > mNotifyByteBuff.remaining()) {
                // The position is just past the length byte, so subtracting one saves the length
                // byte's index for the next chunk.
                mPositionToRead = mNotifyByteBuff.position() - 1;
                mPacketContinue = true;
                return;
            } else {
                mPacketContinue = false;
                mPositionToRead = 0;
            }

            while (length >= 1) {
                byte[] eagleDataRead = new byte[length];

                mNotifyByteBuff.get(eagleDataRead, 0, length);

                // A high bit in the command byte marks a response; for example, 0x85 answers the
                // request whose cmd is 5 (see dequeueRequestByAck).
                int what = eagleDataRead[0] & 0xff;

                if ((what & 0x80) == 0x80) {
                    mResponseCharacter = characteristic;
                    // Peeks without removing, so the head stays in place until the finish check
                    // decides.
                    BleRequest request = dequeueRequestByAck(what, false);

                    if (null != request) {
                        handleBleRequestRespond(request, 0, eagleDataRead);
                    } else {
                        Log.w(TAG, "no relative request found! what:" + what);
                    }
                    if (mReconnectFlag) {
                        mReconnectFlag = false;
                        broadcastAction(BLeService.ACTION_GATT_CONNECTED);
                    }
                    // The request finishes when the write callback reported the same
                    // characteristic and value that was written, and the response came on the
                    // matching respond characteristic.
                    if (checkOneRequestFinish()) {
                        //normal case
                        dequeueRequestByAck(what, true); //remove request
                        checkAndSendNextRequest();
                    } else {
                        // in some cases, write success callback will happen after respond is got
                        if (mDelayCheckFinishOneReq != null) {
                            mHandler.removeCallbacks(mDelayCheckFinishOneReq);
                        }

                        mDelayCheckFinishOneReq = new DelayCheckFinishOneReq(what);
                        mHandler.postDelayed(mDelayCheckFinishOneReq, DELAY_CHECK_ONE_REQ_FINISH_MS);
                    }

                } else {
                    // Packets without the high bit go to BleController as notifications.
                    handleBleNotify(uuid, eagleDataRead);
                }

                // A chunk may hold several packets; an incomplete trailing packet is saved just as
                // at the top of the loop.
                if (mNotifyByteBuff.remaining() > 0) {
                    length = (int) mNotifyByteBuff.get();

                    if (length > mNotifyByteBuff.remaining()) {
                        mPositionToRead = mNotifyByteBuff.position() - 1;
                        mPacketContinue = true;
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor read is only broadcast as an error; nothing else changes.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcastError(BLeService.ERROR_INFORMATIOM,
                        CODE_READ_FAIL);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed notification-descriptor write aborts setup as a disconnect.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "enable MCU notify failed??");
                broadcastError(BLeService.ERROR_INFORMATIOM,
                        CODE_WRITE_FAIL);
                broadcastAction(ACTION_GATT_DISCONNECTED);
                return;
            } else {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                // The A9 step is the last one in setup, so requests queued during connection are
                // sent from here.
                if (uuid.equals(BleController.EagleUuidRespondA9)) {
                    Log.d(TAG, "enable A9 notify ok");
                    mA9NotifyEnabled = true;
                    checkAndSendNextRequest();
                } else if (uuid.equals(BleController.EagleUuidRespondMcu)) {
                    Log.d(TAG, "enable MCU notify ok");
                    // The MCU step chains the A9 enable; only one descriptor write is started at a
                    // time.
                    if (!mA9NotifyEnabled) {
                        // A9 notification not enabled yet, enable it explicitly
                        enableBleCharacteristicNotification(BleController.EagleUuidRespondA9, true);
                    }

                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnBind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disConnect();
        Log.d(TAG, "onDestroy");
    }

    /**
     * getService is package-private, so only same-package code can reach the service object
     * through this binder.
     */
    public class LocalBinder extends Binder {
        BLeService getService() {
            return BLeService.this;
        }
    }

    public void cancelConnect() {
        disConnect();
    }

    /**
     * Returns true once connectGatt is issued; the actual outcome arrives later as
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED broadcasts.
     */
    public boolean connect(String address) {
        mA9NotifyEnabled = false;
        mReconnectFlag = false;
        // Re-acquires the adapter, because disConnect drops the reference.
        initBlueTooth();

        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        mCurrentDevice = device;
        mBleController = BleController.getSharedInstance();
        mBluetoothGatt = mCurrentDevice.connectGatt(this.getApplicationContext(),
                false,
                mGattCallback);

        return true;
    }

    /**
     * Requires an earlier connect, since it reuses mCurrentDevice. It clears the queue, then
     * reconnects after 300 ms with callbacks ignored in between.
     */
    private void reconnect() {
        mA9NotifyEnabled = false;
        mIgnoreGattCallback = true;
        mReconnectFlag = true;
        disConnect();
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        mIgnoreGattCallback = false;
                        initBlueTooth();
                        mBluetoothGatt = mCurrentDevice.connectGatt(
                                BLeService.this.getApplicationContext(),
                                false,
                                mGattCallback);
                    }
                }, 300);

    }

    /**
     * Queued requests are dropped without notifying their listeners, and the GATT handle is
     * disconnected and closed.
     */
    private void disConnect() {
        mTimeoutRunning = false;
        clearRequestQueue();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            mBluetoothAdapter = null;
        }

        if (null != mBluetoothGatt) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Enables the notification locally, then writes the client configuration descriptor. The
     * return value only says the write started; completion arrives in onDescriptorWrite.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                  Boolean enable) {
        boolean result = false;
        if (mBluetoothGatt == null) {
            return result;
        }


        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);

        UUID uuid = UUID.fromString(GattUtil.CLIENT_NOTIFICATION_DESCRIPTOR_UUID);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
        result = writeDescriptor(descriptor,
                enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return result;
    }

    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        if (mBluetoothGatt == null) {
            return false;
        }
        characteristic.setValue(bytes);
        // Saved for checkOneRequestFinish, which compares it with the write callback and response.
        mPrepareWriteCharacter = characteristic;
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return mBluetoothGatt.readCharacteristic(characteristic);

    }

    private void readDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readDescriptor(descriptor);

    }

    private boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] data) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        descriptor.setValue(data);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * The expected respond characteristic follows from the written one: an A9 request maps to the
     * A9 respond, and anything else maps to the MCU respond. Values are compared as hex strings.
     */
    private boolean checkOneRequestFinish() {
        if (mPrepareWriteCharacter != null && mWriteCallbackCharacter != null && mResponseCharacter != null) {
            String prepareUUID = mPrepareWriteCharacter.getUuid().toString();
            String prepareValue = BleUtil.getHexString(mPrepareWriteCharacter.getValue());
            String respondUUID = GattUtil.EAGLE_RESPOND_MCU;
            if (prepareUUID.equals(GattUtil.EAGLE_REQUEST_A9)) {
                respondUUID = GattUtil.EAGLE_RESPOND_A9;
            } else if (prepareUUID.equals(GattUtil.EAGLE_REQUEST_MCU)) {
                respondUUID = GattUtil.EAGLE_RESPOND_MCU;
            }

            String writeCallBackUUID = mWriteCallbackCharacter.getUuid().toString();
            String writeCallBackValue = BleUtil.getHexString(mWriteCallbackCharacter.getValue());

            String relativeRespondUUID = mResponseCharacter.getUuid().toString();
            return prepareUUID.equals(writeCallBackUUID)
                    && respondUUID.equals(relativeRespondUUID)
                    && prepareValue.equals(writeCallBackValue);
        }

        return false;
    }

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastError(final String action, int code) {
        final Intent intent = new Intent(action);
        intent.putExtra("code", String.valueOf(code));
        sendBroadcast(intent);
    }

    /**
     * Runs the listener on mHandler. A response shorter than 2 bytes fails with -1, and a 2-byte
     * response [81 07] is widened to [81 00 07], so its realCode is 0.
     */
    private void handleBleRequestRespond(final BleRequest req, final int code, final byte[] rspData) {
        Log.d(TAG, "rsp->req:" + req.toSring() + " RspHex:" + BleUtil.getHexString(rspData));
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (code != 0 || rspData.length < 2) {
                            req.listener.OnBleRequestFinish(code, -1, null);
                            return;
                        }

                        byte[] hexData = rspData;
                        if (rspData.length == 2) {
                            hexData = new byte[]{hexData[0], 0, hexData[1]}; // back compatible
                        }

                        int realCode = hexData[1] & 0xFF;
                        int parsed = BleController.helpParseCommonSimpleCode(
                                req.uuid, hexData);
                        // -1 means parsing failed; -99999 means no simple code applies, so the raw
                        // bytes are passed instead.
                        if (parsed == -1) {
                            req.listener.OnBleRequestFinish(code, -1, null);
                        } else if (parsed == -99999) {
                            req.listener.OnBleRequestFinish(code, realCode, hexData);
                        } else {
                            req.listener.OnBleRequestFinish(code, realCode, parsed);
                        }
                    }
                }
        );
    }

    private void handleBleNotify(final UUID uuid, final byte[] rspData) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Null until connect has set mBleController, so notifications before that
                        // are dropped.
                        if (null != mBleController) {
                            mBleController.handleNotifyData(uuid.toString(), rspData);
                        }
                    }
                }
        );
    }

    private void handleBleRequestFailed(final BleRequest req, final int code) {
        // Tolerates null because dequeue methods return null when the head did not match.
        if (null == req) {
            return;
        }

        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        req.listener.OnBleRequestFinish(code, -1, null);
                    }
                }
        );

    }

    private class DelayCheckFinishOneReq implements Runnable {
        int ack;

        DelayCheckFinishOneReq(int ack) {
            this.ack = ack;
        }

        @Override
        public void run() {
            // Pops by ack without rechecking checkOneRequestFinish.
            dequeueRequestByAck(ack, true);
            checkAndSendNextRequest();
        }
    }


    @Override
    public void sendBleRequest(BleRequest request) {
        if (!isValidRequestUuid(request.uuid)) {
            Log.w(TAG, "EAGLE uuid: invalid!!!");
            handleBleRequestFailed(request, CODE_INVALID_UUID);
            return;
        }

        request.startTime = System.currentTimeMillis();

        // If the immediate write cannot start, the request is failed and the next queued request
        // is tried.
        if (queueRequest(request) && !sendOneRequest(request)) {
            dequeueRequest(request.seq);
            handleBleRequestFailed(request, CODE_NOT_CONNECTED);
            checkAndSendNextRequest();
        }

    }

    /**
     * Enqueue a request whichever queue is empty or not
     *
     * @param request the request to enqueue
     * @return true if the request is the only one in the queue
     */
    private boolean queueRequest(BleRequest request) {
        Log.d(TAG, "BLE>>" + request.toSring());

        int size;
        synchronized (mBleRequestList) {
            mBleRequestList.add(request);

            size = mBleRequestList.size();
        }

        // Starts the one-second timeout poll when it is not already running.
        if (mTimeoutRunning == false) {
            mTimeoutRunning = true;
            mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_INTERVAL);
        }

        return size == 1;
    }

    private BleRequest peekQueuedRequest() {
        synchronized (mBleRequestList) {
            if (mBleRequestList.size() == 0) {
                return null;
            }

            return mBleRequestList.get(0);
        }
    }

    private BleRequest dequeueRequest() {
        return dequeueRequest(REQ_SEQ_ANY);
    }

    /**
     * Removes only the head, and only when its seq matches or seq is REQ_SEQ_ANY; otherwise the
     * queue is unchanged and null is returned.
     */
    private BleRequest dequeueRequest(int seq) {
        synchronized (mBleRequestList) {
            if (mBleRequestList.size() == 0) {
                return null;
            }

            if (seq == REQ_SEQ_ANY) {
                return mBleRequestList.remove(0);
            }

            if (mBleRequestList.get(0).seq == seq) {
                return mBleRequestList.remove(0);
            }
        }

        return null;
    }

    private void clearRequestQueue() {
        Log.d(TAG, "clearRequestQueue");
        synchronized (mBleRequestList) {
            mBleRequestList.clear();
        }
    }

    /**
     * Returns the head request of the queue and, if pop is true, removes it.
     *
     * @param ack   command id of  respond from  Eagle
     * @param isPop If true, remove from the queue
     */
    private BleRequest dequeueRequestByAck(int ack, boolean isPop) {
        // Drops the response bit, so ack 0x81 matches cmd 1, and only the head is compared.
        int what = ack & 0x7f;
        synchronized (mBleRequestList) {
            if (mBleRequestList.size() == 0) {
                return null;
            }

            BleRequest request = mBleRequestList.get(0);
            if (request.cmd == what) {
                if (isPop) {
                    return mBleRequestList.remove(0);
                } else {
                    return request;
                }
            }
        }

        return null;
    }

    private boolean isValidRequestUuid(UUID uuid) {
        return (uuid.equals(BleController.EagleUuidRequestMcu)
                || uuid.equals(BleController.EagleUuidRequestA9));
    }

    /**
     * Returning true while the A9 gate is closed leaves the request queued as if it had been sent.
     * It returns false when the characteristic is missing or the write could not start.
     */
    private boolean sendOneRequest(final BleRequest req) {
        mPrepareWriteCharacter = null;
        mWriteCallbackCharacter = null;
        mResponseCharacter = null;
        if (!mA9NotifyEnabled) {
            Log.i(TAG, "send no request before A9 notification enable");
            return true;
        }

        BluetoothGattCharacteristic characteristic = getEagleCharacteristic(req.uuid);
        if (null != characteristic) {
            return writeCharacteristic(characteristic, req.getData());
        }

        return false;
    }

    /**
     * Fails and removes each head that cannot be sent, stopping at the first one sent or held.
     */
    private void checkAndSendNextRequest() {
        BleRequest reqPeek = peekQueuedRequest();
        while (null != reqPeek) {

            if (sendOneRequest(reqPeek)) {
                break;
            }
            dequeueRequest(reqPeek.seq);
            handleBleRequestFailed(reqPeek, CODE_NOT_CONNECTED);
            reqPeek = peekQueuedRequest();
        }
    }

    /**
     * Any failure, whether a missing characteristic, no notify property, or a failed descriptor
     * write, is broadcast as a missing service plus a disconnect.
     */
    private void enableBleCharacteristicNotification(final UUID uuid, final boolean enabled) {
        BluetoothGattCharacteristic eagleNotifyChara = getEagleCharacteristic(uuid);
        if (null != eagleNotifyChara) {
            if ((eagleNotifyChara.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                if (setCharacteristicNotification(eagleNotifyChara,
                        enabled)) {
                    return;
                } else {
                    Log.e(TAG, "Characteristic:" + uuid.toString()
                            + "setCharacteristicNotification failed!!");
                }
            } else {
                Log.e(TAG, "Characteristic:" + uuid.toString()
                        + " not support notify!!");
            }
        } else {
            Log.e(TAG, "Characteristic null!!!");
        }

        broadcastError(ERROR_INFORMATIOM, CODE_NO_EAGLE_SERVICE);
        broadcastAction(ACTION_GATT_DISCONNECTED);

    }


    private BluetoothGattCharacteristic getEagleCharacteristic(UUID uuid) {
        if (null == mEagleService) {
            Log.e(TAG, "mEagleService not found yet!!!");
            return null;
        }

        return mEagleService.getCharacteristic(uuid);
    }


    /**
     * Maps a respond UUID to its request UUID, and returns null for any other UUID.
     */
    private UUID getRelativedRequestUuid(final UUID responseUuid) {
        if (responseUuid.equals(BleController.EagleUuidRespondMcu)) {
            return BleController.EagleUuidRequestMcu;
        } else if (responseUuid.equals(BleController.EagleUuidRespondA9)) {
            return BleController.EagleUuidRequestA9;
        }
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so listener callbacks and timeouts run on the service's main
        // thread.
        mHandler = new Handler();
        Log.d(TAG, "onCreate");
        initBlueTooth();

    }

    /**
     * Each lookup runs only when its field is null, so repeated calls after disConnect just
     * restore the adapter.
     */
    private void initBlueTooth() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            }
        }
    }

    @Override
    public void stopService() {
        disConnect();
        stopSelf();
    }

    @Override
    public void reconnectGatt() {
        reconnect();
    }

    @Override
    public void disconnectGatt() {
        disConnect();
    }

    private void checkEagleServiceAndGattCharacteristic() {
    }
}
