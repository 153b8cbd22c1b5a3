/*
 * Drives one BLE link through the Android GATT API. connect opens a connection whose callback
 * discovers services, turns on the notify characteristic's notifications and only then makes
 * writes possible. Notifications fan out to every registered data listener. The outcome of a write
 * goes to the listener of the latest write call. The gatt and writeCharacteristic fields are the
 * shared state: disconnect clears them, and callbacks from an ended connection are then ignored.
 */
package ecg.flutter.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ecg.flutter.ble.listener.BleConnectionListener;
import ecg.flutter.ble.listener.BleDataListener;
import ecg.flutter.ble.listener.BleScanListener;
import ecg.flutter.ble.listener.BleSendListener;

/**
 * One Bluetooth LE device at a time: scans, connects, receives the notify characteristic's
 * notifications and writes to the write characteristic.
 */
public class BleManager {

    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it is what makes the device send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final UUID serviceUuid;
    private final UUID notifyUuid;
    private final UUID writeUuid;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by tag, so registering again under a tag replaces that listener instead of adding a
     * second one.
     */
    private final Map<String, BleDataListener> dataListeners = new HashMap<>();

    /**
     * Null before connect and after disconnect; the callbacks compare against it to drop events
     * from an old connection.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic; // set once the device is ready
    private BleConnectionListener connectionListener;
    private BleSendListener sendListener;

    public BleManager(Context context, String serviceUuid, String notifyUuid, String writeUuid) {
        this.context = context;
        this.serviceUuid = UUID.fromString(serviceUuid);
        this.notifyUuid = UUID.fromString(notifyUuid);
        this.writeUuid = UUID.fromString(writeUuid);
    }

    public void registerDataListener(String tag, BleDataListener listener) {
        dataListeners.put(tag, listener);
    }

    /**
     * Scans for millis, with serviceOnly just for devices that advertise the service, then calls
     * onSuccess on the main looper.
     */
    public void startScan(long millis, boolean serviceOnly, BleScanListener listener) {
        // Held in a local so the same callback object reaches stopLeScan, which stops only the
        // scan it was started with.
        BluetoothAdapter.LeScanCallback callback = listener::onDeviceFound;
        if (serviceOnly) {
            adapter.startLeScan(new UUID[]{serviceUuid}, callback);
        } else {
            adapter.startLeScan(callback);
        }
        // Each call arms its own timer, so onSuccess comes once per startScan, on the main looper,
        // while onDeviceFound may come once per advertisement.
        mainHandler.postDelayed(() -> {
            adapter.stopLeScan(callback);
            listener.onSuccess();
        }, millis);
    }

    public void connect(String mac, BleConnectionListener listener) {
        connectionListener = listener;
        // An invalid address is reported synchronously through the same onConnectionLost as a
        // dropped link, and gatt is left as it was.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            listener.onConnectionLost();
            return;
        }
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    public void write(byte[] data, BleSendListener listener) {
        // Only one write is tracked: a write issued before the previous one completes takes over
        // that earlier write's outcome too.
        sendListener = listener;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        // Null until services are discovered and again after disconnect, so a write then fails at
        // once with GATT_FAILURE.
        if (characteristic == null) {
            listener.onSendFailed(BluetoothGatt.GATT_FAILURE);
            return;
        }
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    public void disconnect() {
        BluetoothGatt current = gatt;
        // Fields are cleared before closing, so a callback still delivered for the old connection
        // fails the g != gatt check and reports nothing.
        gatt = null;
        writeCharacteristic = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return; // a connection that disconnect() already ended
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                // Runs before the listener, so a reconnect made inside onConnectionLost sets a new
                // gatt that this call does not clear.
                disconnect();
                connectionListener.onConnectionLost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(serviceUuid);
            BluetoothGattCharacteristic notify = service.getCharacteristic(notifyUuid);
            // This only turns on local delivery; the descriptor write below asks the device itself
            // to send notifications.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(config);
            // Set only here, which is what makes write() usable; onConnected comes after it, so
            // the listener may write at once.
            writeCharacteristic = service.getCharacteristic(writeUuid);
            connectionListener.onConnected();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Other characteristics are ignored; this callback may run off the main looper, and
            // listeners are called on that same thread.
            if (notifyUuid.equals(characteristic.getUuid())) {
                for (BleDataListener listener : dataListeners.values()) {
                    listener.onBytesReceived(characteristic.getValue());
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendListener.onSuccess();
            } else {
                sendListener.onSendFailed(status);
            }
        }
    };
}
