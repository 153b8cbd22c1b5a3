/*
 * Simulates the two devices on Robolectric's Bluetooth shadows. A device is named, advertised to
 * the running scans, accepts the latest connection with a set of services, and then pushes
 * notifications straight into that connection's GATT callback. accept must come before notify on
 * the same gatt, because notify looks up a service that accept added.
 */
package ecg.flutter.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.proton.ecgpatch.connector.EcgPatchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the two devices over Robolectric's Bluetooth shadows, for the tests and the example.
 */
class Devices {

    static final String ECG_MAC = "00:11:22:33:44:55";
    static final String PATCH_MAC = "66:77:88:99:AA:BB";
    /**
     * The ECG service and its notify and write characteristics, which the bridge under test is
     * expected to be configured with.
     */
    static final UUID ECG_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID ECG_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID ECG_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor that BleManager writes to enable notifications; each characteristic built
     * here carries one.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // Set on the shadow, so code that reads the device's name during a scan sees it.
        shadowOf(device).setName(name);
        return device;
    }

    /** The device is seen by every LE scan that is running. */
    static void advertise(BluetoothDevice device, int rssi) {
        // Iterates over a copy, so a scan callback that stops or starts a scan does not change the
        // list during the loop.
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : characteristics) {
            // Every characteristic can be read, written and notified, so the same builder serves
            // for notify, write and battery characteristics alike.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Without this descriptor, BleManager's getDescriptor(CLIENT_CONFIG) would find none
            // when enabling notifications.
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The device accepts the latest connection to it, offering these services; Flutter hears of it. */
    static BluetoothGatt accept(String mac, BluetoothGattService... services) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        // The last entry is the connection made by the most recent connectGatt to this address.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        for (BluetoothGattService service : services) {
            // Services are added before the connection is reported, so the discovery it triggers
            // finds them.
            shadowOf(gatt).addDiscoverableService(service);
        }
        // Reports the connected state to the GATT callback, which starts service discovery.
        shadowOf(gatt).notifyConnection(mac);
        // Drains events the bridge posted to the main looper during connection.
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    static BluetoothGatt acceptEcg() {
        return accept(ECG_MAC, service(ECG_SERVICE, ECG_NOTIFY, ECG_WRITE));
    }

    static BluetoothGatt acceptPatch() {
        // The patch offers two services: one for ECG and fall data, and a separate battery
        // service.
        return accept(PATCH_MAC, service(EcgPatchManager.SERVICE_UUID, EcgPatchManager.ECG_UUID, EcgPatchManager.FALL_UUID),
                service(EcgPatchManager.BATTERY_SERVICE_UUID, EcgPatchManager.BATTERY_LEVEL_UUID));
    }

    /** The device notifies a value of one of its characteristics. */
    static void notify(BluetoothGatt gatt, UUID service, UUID characteristic, byte... value) {
        // Fails if the service or characteristic was not offered through accept.
        BluetoothGattCharacteristic target = gatt.getService(service).getCharacteristic(characteristic);
        target.setValue(value);
        // Calls the GATT callback directly on the caller's thread, as a notification from the
        // device would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, target);
    }
}
