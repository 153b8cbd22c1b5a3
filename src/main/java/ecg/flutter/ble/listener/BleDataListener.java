package ecg.flutter.ble.listener;

/**
 * Values come as the device sends them, so one frame may span several calls.
 */
public interface BleDataListener {

    /** The value of one notification. */
    void onBytesReceived(byte[] bytes);
}
