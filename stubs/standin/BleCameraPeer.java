/*
 * Stand-in for the camera's end of the BLE remote link (a device, not a rebuild of its firmware):
 * its GATT service, with a request and a notify characteristic for the power controller ("MCU") and
 * for the camera proper ("A9"), and a camera that answers in the frames com.nordevik.ble writes and
 * parses: a request is [len, cmd, payload...], a reply is [len, cmd|0x80, status, result...] on the
 * matching notify characteristic, and camera events are [len, id, data...] there too. The frames a
 * request gives rise to go out together, cut into notifications of at most mtu bytes (the radio
 * may lose one). It keeps power, passcode, mode, recording, playback, Wi-Fi, battery, card and a
 * few settings in memory.
 * The host hands it each GATT connection the phone opens (link) and passes it the platform's GATT
 * callbacks; it delivers everything to the app's callback later on the main thread, as the
 * platform does.
 */
package standin;

import static com.nordevik.ble.BleController.EagleUuidRequestA9;
import static com.nordevik.ble.BleController.EagleUuidRequestMcu;
import static com.nordevik.ble.BleController.EagleUuidRespondA9;
import static com.nordevik.ble.BleController.EagleUuidRespondMcu;
import static com.nordevik.ble.BleController.EagleUuidService;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.nordevik.ble.GattUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleCameraPeer {
    private static final UUID CCCD = UUID.fromString(GattUtil.CLIENT_NOTIFICATION_DESCRIPTOR_UUID);

    private static final int OK = 0, NOT_READY = 1, FAILED = 0xFF;
    private static final int BOOT_MS = 2000, SHUTDOWN_MS = 1000, FILE_SECONDS = 10;
    public static final int MODE_CAPTURE = 0, MODE_RECORD = 1, MODE_PLAYBACK = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService mService;
    private final String mPasscode;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private final Set<UUID> mNotifying = new HashSet<>();
    private int mMtu = 20;
    private final Map<UUID, ByteArrayOutputStream> mOut = new HashMap<>();
    private boolean mHolding, mLoseNext;

    private boolean mPowerOn = true, mBooting, mWifiOn, mCard = true, mRecording, mPlaying;
    private int mBattery = 80, mMode = MODE_RECORD, mStill = 240, mRecRemainMin = 125;
    private int mRecSeconds, mPlaySeconds, mFiles = 3, mFile;
    /** Setting id -> value index: 0 movie format, 1 photo size, 3 ISO, 22 focus method. */
    private final Map<Integer, Integer> mSettings = new HashMap<>();
    private final Runnable mTick = this::tick;

    public BleCameraPeer(String passcode) {
        mPasscode = passcode;
        mSettings.put(0, 0x08);
        mSettings.put(1, 0x01);
        mSettings.put(3, 7);
        mSettings.put(22, 1);
        mService = new BluetoothGattService(EagleUuidService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(EagleUuidRequestMcu, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(EagleUuidRespondMcu, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(EagleUuidRequestA9, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(EagleUuidRespondA9, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    private void addCharacteristic(UUID uuid, int property) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        mService.addCharacteristic(c);
        mOut.put(uuid, new ByteArrayOutputStream());
    }

    public BluetoothGattService getService() {
        return mService;
    }

    /**
     * The phone opened a GATT connection to the camera: it comes up shortly. Returns the callback
     * through which the platform reports the phone's GATT operations to the camera.
     */
    public BluetoothGattCallback link(final BluetoothGatt gatt, BluetoothGattCallback app) {
        mGatt = gatt;
        mApp = app;
        mNotifying.clear();
        deliver(gatt, () -> mApp.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
        return new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver(g, () -> mApp.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                UUID uuid = d.getCharacteristic().getUuid();
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    mNotifying.add(uuid);
                } else {
                    mNotifying.remove(uuid);
                }
                deliver(g, () -> mApp.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                deliver(g, () -> mApp.onCharacteristicWrite(g, c, status));
                if (g == mGatt) {
                    request(c.getUuid(), frame);
                }
            }
        };
    }

    /** The camera goes out of range: the phone hears the link drop. */
    public void dropLink() {
        final BluetoothGatt gatt = mGatt;
        deliver(gatt, () -> mApp.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED));
        mHandler.post(() -> mGatt = null);
    }

    /** Runs r on the main thread later, unless that connection is gone by then. */
    private void deliver(final BluetoothGatt gatt, final Runnable r) {
        mHandler.post(() -> {
            if (gatt != null && gatt == mGatt) r.run();
        });
    }

    private void request(UUID uuid, byte[] frame) {
        if (frame.length < 2 || (frame[0] & 0xFF) != frame.length - 1) {
            return;
        }
        int cmd = frame[1] & 0xFF;
        byte[] payload = Arrays.copyOfRange(frame, 2, frame.length);
        mHolding = true;
        if (uuid.equals(EagleUuidRequestMcu)) {
            mcu(cmd, payload);
        } else if (uuid.equals(EagleUuidRequestA9)) {
            a9(cmd, payload);
        }
        mHolding = false;
        flush(EagleUuidRespondMcu);
        flush(EagleUuidRespondA9);
    }

    private void mcu(int cmd, byte[] p) {
        switch (cmd) {
            case 0x01: // power on/off
                reply(EagleUuidRespondMcu, cmd, OK);
                if (p.length > 0 && p[0] == 1 && !mPowerOn) {
                    mPowerOn = true;
                    mBooting = true;
                    send(EagleUuidRespondMcu, new byte[]{0x00});
                    mHandler.postDelayed(() -> {
                        mBooting = false;
                        send(EagleUuidRespondMcu, new byte[]{0x02});
                    }, BOOT_MS);
                } else if (p.length > 0 && p[0] == 0 && mPowerOn) {
                    mPowerOn = false;
                    mRecording = mPlaying = false;
                    mHandler.postDelayed(() -> send(EagleUuidRespondMcu, new byte[]{0x01}), SHUTDOWN_MS);
                }
                break;
            case 0x02: // status: bit 1 powered, bit 0 ready
                reply(EagleUuidRespondMcu, cmd, OK, (mPowerOn ? 2 : 0) | (mPowerOn && !mBooting ? 1 : 0));
                break;
            case 0x04: // passcode: four ASCII characters and a zero
                String code = p.length >= 4 ? new String(p, 0, 4) : "";
                reply(EagleUuidRespondMcu, cmd, OK, code.equals(mPasscode) ? 0 : 1);
                break;
            default:
                reply(EagleUuidRespondMcu, cmd, FAILED);
        }
    }

    private void a9(int cmd, byte[] p) {
        if (!mPowerOn || mBooting) {
            reply(EagleUuidRespondA9, cmd, NOT_READY);
            return;
        }
        switch (cmd) {
            case 0x01: // key
                key(p.length > 0 ? p[0] : -1);
                break;
            case 0x02:
                switchMode(cmd, MODE_RECORD);
                break;
            case 0x03:
                switchMode(cmd, MODE_CAPTURE);
                break;
            case 0x04:
                switchMode(cmd, MODE_PLAYBACK);
                break;
            case 0x05: // start recording
                if (mMode != MODE_RECORD || mRecording || !mCard || mRecRemainMin == 0) {
                    reply(EagleUuidRespondA9, cmd, FAILED);
                    break;
                }
                mRecording = true;
                mRecSeconds = 0;
                reply(EagleUuidRespondA9, cmd, OK, 0);
                send(EagleUuidRespondA9, new byte[]{0x03});
                startTicks();
                break;
            case 0x06: // stop recording
                if (!mRecording) {
                    reply(EagleUuidRespondA9, cmd, FAILED);
                    break;
                }
                mRecording = false;
                mFiles++;
                reply(EagleUuidRespondA9, cmd, OK, 0);
                send(EagleUuidRespondA9, new byte[]{0x04});
                break;
            case 0x07: // capture
                if (mMode != MODE_CAPTURE || !mCard || mStill == 0) {
                    reply(EagleUuidRespondA9, cmd, FAILED);
                    break;
                }
                mStill--;
                mFiles++;
                reply(EagleUuidRespondA9, cmd, OK, 0);
                send(EagleUuidRespondA9, new byte[]{0x13}, new byte[]{0x0f}, withInt(0x10, mStill));
                break;
            case 0x0f: // setting
                Integer v = p.length > 0 ? mSettings.get(p[0] & 0xFF) : null;
                if (v == null) {
                    reply(EagleUuidRespondA9, cmd, FAILED);
                } else {
                    reply(EagleUuidRespondA9, cmd, OK, p[0] & 0xFF, v);
                }
                break;
            case 0x10: // Wi-Fi on/off
                mWifiOn = p.length > 0 && p[0] == 1;
                reply(EagleUuidRespondA9, cmd, OK, 0);
                break;
            case 0x11:
                reply(EagleUuidRespondA9, cmd, OK, mWifiOn ? 1 : 0);
                break;
            case 0x12:
                reply(EagleUuidRespondA9, cmd, OK, mBattery);
                break;
            case 0x13:
                reply(EagleUuidRespondA9, cmd, OK, mCard ? 1 : 0);
                break;
            case 0x14:
                reply(EagleUuidRespondA9, cmd, OK, mMode);
                break;
            case 0x15:
                reply(EagleUuidRespondA9, cmd, OK, status());
                break;
            case 0x16:
                send(EagleUuidRespondA9, withInt(cmd | 0x80, OK, mRecRemainMin));
                break;
            case 0x17:
                send(EagleUuidRespondA9, withInt(cmd | 0x80, OK, mStill));
                break;
            default:
                reply(EagleUuidRespondA9, cmd, FAILED);
        }
    }

    private int status() {
        if (mMode == MODE_RECORD) return mRecording ? 0x11 : 0x10;
        if (mMode == MODE_PLAYBACK) return mPlaying ? 0x21 : 0x20;
        return 0x40;
    }

    private void switchMode(int cmd, int mode) {
        if (mRecording || mPlaying) {
            reply(EagleUuidRespondA9, cmd, FAILED);
            return;
        }
        mMode = mode;
        reply(EagleUuidRespondA9, cmd, OK, 0);
        send(EagleUuidRespondA9, new byte[]{0x02, (byte) mode});
    }

    /** Keys act in playback: RETURN plays or stops the file, UP and DOWN pick the next or previous. */
    private void key(int key) {
        if (mMode == MODE_PLAYBACK && key == 1) {
            mPlaying = !mPlaying;
            mPlaySeconds = 0;
            reply(EagleUuidRespondA9, 0x01, OK, 0);
            send(EagleUuidRespondA9, new byte[]{(byte) (mPlaying ? 0x0b : 0x0c)});
            if (mPlaying) startTicks();
        } else if (mMode == MODE_PLAYBACK && !mPlaying && (key == 2 || key == 3)) {
            mFile = (mFile + (key == 2 ? 1 : mFiles - 1)) % mFiles;
            reply(EagleUuidRespondA9, 0x01, OK, 0);
        } else if (key >= 0 && key <= 9) {
            reply(EagleUuidRespondA9, 0x01, OK, 0);
        } else {
            reply(EagleUuidRespondA9, 0x01, FAILED);
        }
    }

    private void startTicks() {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, 1000);
    }

    /** One second of recording or playback passes. */
    private void tick() {
        if (mRecording) {
            mRecSeconds++;
            send(EagleUuidRespondA9, withInt(0x06, mRecSeconds));
            if (mRecSeconds % 60 == 0 && mRecRemainMin > 0) {
                send(EagleUuidRespondA9, withInt(0x07, --mRecRemainMin));
            }
        } else if (mPlaying) {
            if (++mPlaySeconds >= FILE_SECONDS) {
                mPlaying = false;
                send(EagleUuidRespondA9, new byte[]{0x0c});
                return;
            }
            send(EagleUuidRespondA9, withInt(0x0a, mPlaySeconds));
        } else {
            return;
        }
        mHandler.postDelayed(mTick, 1000);
    }

    /** The mode is changed on the camera itself. */
    public void setMode(int mode) {
        mMode = mode;
        send(EagleUuidRespondA9, new byte[]{0x02, (byte) mode});
    }

    /** A setting is changed on the camera itself. */
    public void changeSetting(int id, int value) {
        mSettings.put(id, value);
        send(EagleUuidRespondA9, withInt(0x05, id, value));
    }

    public void setBattery(int percent) {
        mBattery = percent;
        send(EagleUuidRespondA9, new byte[]{0x01, (byte) percent});
    }

    /** The radio loses the next notification the camera sends. */
    public void loseNextNotification() {
        mLoseNext = true;
    }

    /** The largest notification the link carries; longer frame runs are cut. */
    public void setMtu(int mtu) {
        mMtu = mtu;
    }

    public boolean isNotifying(UUID uuid) {
        return mNotifying.contains(uuid);
    }

    public boolean isPowerOn() {
        return mPowerOn;
    }

    public int getMode() {
        return mMode;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isWifiOn() {
        return mWifiOn;
    }

    public int getFile() {
        return mFile;
    }

    public int getStillRemaining() {
        return mStill;
    }

    private void reply(UUID uuid, int cmd, int status, int... result) {
        byte[] data = new byte[2 + result.length];
        data[0] = (byte) (cmd | 0x80);
        data[1] = (byte) status;
        for (int i = 0; i < result.length; i++) data[2 + i] = (byte) result[i];
        send(uuid, data);
    }

    /** head bytes followed by value as a big-endian int32. */
    private static byte[] withInt(int... headAndValue) {
        int n = headAndValue.length - 1, v = headAndValue[n];
        byte[] data = new byte[n + 4];
        for (int i = 0; i < n; i++) data[i] = (byte) headAndValue[i];
        data[n] = (byte) (v >> 24);
        data[n + 1] = (byte) (v >> 16);
        data[n + 2] = (byte) (v >> 8);
        data[n + 3] = (byte) v;
        return data;
    }

    /** Frames the data for uuid; it goes out at once, or with the rest of a request's answer. */
    private void send(UUID uuid, byte[]... frames) {
        ByteArrayOutputStream out = mOut.get(uuid);
        for (byte[] f : frames) {
            out.write(f.length);
            out.write(f, 0, f.length);
        }
        if (!mHolding) flush(uuid);
    }

    /** Notifies what is held for uuid, if the phone enabled that characteristic. */
    private void flush(UUID uuid) {
        final BluetoothGatt gatt = mGatt;
        byte[] all = mOut.get(uuid).toByteArray();
        mOut.get(uuid).reset();
        if (gatt == null || !mNotifying.contains(uuid) || all.length == 0) {
            return;
        }
        if (mLoseNext) {
            mLoseNext = false;
            return;
        }
        final BluetoothGattCharacteristic c = mService.getCharacteristic(uuid);
        for (int i = 0; i < all.length; i += mMtu) {
            final byte[] chunk = Arrays.copyOfRange(all, i, Math.min(all.length, i + mMtu));
            deliver(gatt, () -> {
                c.setValue(chunk);
                mApp.onCharacteristicChanged(gatt, c, chunk);
            });
        }
    }
}
