package ecg.flutter.ble.listener;

public interface BleConnectionListener {

    /**
     * Called once services are found and notifications are requested. write() works from here on.
     */
    void onConnected();

    /** The link dropped, or the connection failed. */
    void onConnectionLost();
}
