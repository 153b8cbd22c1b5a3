// Stands in for the care patch SDK's BLE library (no registry serves it): a device found by a scan.
package com.wms.ble.b;

import android.bluetooth.BluetoothDevice;

public class a_2 {
    private final BluetoothDevice device;
    private final String mac;
    private final int rssi;

    public a_2(BluetoothDevice device, String mac, int rssi) {
        this.device = device;
        this.mac = mac;
        this.rssi = rssi;
    }

    public BluetoothDevice a() {
        return device;
    }

    public String b() {
        return mac;
    }

    public int c() {
        return rssi;
    }
}
