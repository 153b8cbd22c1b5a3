// Stands in for the care patch SDK's BLE library (no registry serves it): the scan callback.
package com.wms.ble.c;

import com.wms.ble.b.a_2;

public abstract class d {

    public abstract void onScanStart();

    public abstract void onDeviceFound(a_2 device);

    public abstract void onScanStopped();

    public abstract void onScanCanceled();
}
