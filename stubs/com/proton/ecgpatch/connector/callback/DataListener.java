// Stands in for the care patch SDK (no registry serves it): what the patch sends once connected.
package com.proton.ecgpatch.connector.callback;

public interface DataListener {

    void receiveEcgRawData(byte[] bytes);

    void receiveBattery(Integer level);

    void receiveFallDown(boolean fallen);
}
