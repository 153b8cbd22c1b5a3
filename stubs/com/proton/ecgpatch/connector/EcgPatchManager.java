// Stands in for the care patch SDK's connector, which no registry serves: a small working
// replacement over Android's Bluetooth LE API, written from EcgPatchPlugin's calls. The patch's
// own service and characteristic UUIDs are this stand-in's choice.
package com.proton.ecgpatch.connector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.proton.ecgpatch.connector.callback.DataListener;
import com.wms.ble.b.a_2;
import com.wms.ble.c.b;
import com.wms.ble.c.d;

import java.util.UUID;

public class EcgPatchManager {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID ECG_UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    public static final UUID FALL_UUID = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final long SCAN_MILLIS = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static Context context;

    private final String mac;
    private DataListener dataListener;
    private b connectListener;
    private BluetoothGatt gatt;
    private boolean connected;
    private boolean activeDisconnect;

    private EcgPatchManager(String mac) {
        this.mac = mac;
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    /** Scans for patches for SCAN_MILLIS, then stops on the main looper. */
    public static void scanDevice(d callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback scan =
                (device, rssi, record) -> callback.onDeviceFound(new a_2(device, device.getAddress(), rssi));
        callback.onScanStart();
        adapter.startLeScan(new UUID[]{SERVICE_UUID}, scan);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            adapter.stopLeScan(scan);
            callback.onScanStopped();
        }, SCAN_MILLIS);
    }

    public static EcgPatchManager getInstance(String mac) {
        return new EcgPatchManager(mac);
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public void setConnectListener(b listener) {
        connectListener = listener;
    }

    public void connectEcgPatch(b listener) {
        connectListener = listener;
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            listener.onConnectFaild();
            return;
        }
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    /** Reads the battery level; the answer goes to receiveBattery. */
    public void getBattery() {
        if (connected) {
            gatt.readCharacteristic(gatt.getService(BATTERY_SERVICE_UUID).getCharacteristic(BATTERY_LEVEL_UUID));
        }
    }

    public void disConnect() {
        disConnect(false);
    }

    /** Ends the link; with close, the GATT is closed too. */
    public void disConnect(boolean close) {
        if (gatt == null) {
            return;
        }
        activeDisconnect = true;
        gatt.disconnect();
        if (close) {
            gatt.close();
            gatt = null;
        }
    }

    private void enableNotification(BluetoothGatt g, UUID uuid) {
        BluetoothGattCharacteristic characteristic = g.getService(SERVICE_UUID).getCharacteristic(uuid);
        g.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(config);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
                return;
            }
            boolean wasConnected = connected;
            connected = false;
            if (connectListener == null) {
                return;
            }
            if (wasConnected) {
                connectListener.onDisconnect(activeDisconnect);
            } else {
                connectListener.onConnectFaild();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            enableNotification(g, ECG_UUID);
        }

        /** One GATT operation at a time: the fall notifications are enabled after the ECG ones. */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (ECG_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                enableNotification(g, FALL_UUID);
                return;
            }
            connected = true;
            if (connectListener != null) {
                connectListener.onConnectSuccess();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (dataListener == null) {
                return;
            }
            if (ECG_UUID.equals(characteristic.getUuid())) {
                dataListener.receiveEcgRawData(characteristic.getValue());
            } else if (FALL_UUID.equals(characteristic.getUuid())) {
                dataListener.receiveFallDown(characteristic.getValue()[0] != 0);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (dataListener != null && BATTERY_LEVEL_UUID.equals(characteristic.getUuid())) {
                dataListener.receiveBattery(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            }
        }
    };
}
