package ecg.flutter.ble.listener;

import android.bluetooth.BluetoothDevice;

public interface BleScanListener {

    /**
     * Called for each advertisement seen, so one device can come more than once.
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /** The scan's time is up. */
    void onSuccess();
}
