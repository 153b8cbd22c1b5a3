// Stands in for the care patch SDK's BLE library (no registry serves it): the connect callback.
package com.wms.ble.c;

import com.wms.ble.b.a_2;

public abstract class b {

    public abstract void onDeviceNeedUpdate();

    public abstract void onConnectSuccess(a_2 device);

    public abstract void onConnectSuccess();

    /** isActive: the link was ended by disConnect, not lost. */
    public abstract void onDisconnect(boolean isActive);

    public abstract void onConnectFaild();
}
