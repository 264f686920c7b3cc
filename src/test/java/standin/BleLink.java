/*
 * Test helper that wires a BleCameraPeer into Robolectric's Bluetooth shadows so that the app's
 * GATT code talks to the peer. connect() names the remote device and installs an interceptor that
 * runs on every GATT connection. It also creates a BLeService and registers its binder for
 * bindService calls. It has to be called before the code under test connects or binds.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.nordevik.ble.BLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The Android host's side of the BLE camera: through Robolectric's Bluetooth shadows, each GATT
 * connection the app opens to the device reaches the peer, which offers its service there. As the
 * system would on startService, it creates BLeService, and lets activities bind it.
 */
public final class BleLink {
    public static final String ADDRESS = "00:11:22:33:44:55";

    private BleLink() {
    }

    /** The camera's device, named name, with peer at its other end. */
    public static BluetoothDevice connect(Application app, BleCameraPeer peer, String name) {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        // This runs for each GATT connection the app opens: the peer's service is added so
        // discovery finds it, notifications are allowed on every characteristic, and the app's
        // callback is wrapped by peer.link so the peer sees the traffic and answers it.
        shadow.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            g.addDiscoverableService(peer.getService());
            for (BluetoothGattCharacteristic c : peer.getService().getCharacteristics()) {
                g.allowCharacteristicNotification(c);
            }
            // The original callback is passed in so the peer can still deliver results to the app.
            g.setGattCallback(peer.link(gatt, g.getGattCallback()));
        });
        BLeService service = Robolectric.buildService(BLeService.class).create().get();
        // Binding to BLeService then hands out the binder from this one instance instead of
        // starting the service again.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLeService.class),
                service.onBind(new Intent(app, BLeService.class)));
        return device;
    }
}
