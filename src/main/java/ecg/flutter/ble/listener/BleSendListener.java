/*
 * The result of one BleManager write: success, or the failing GATT status.
 */
package ecg.flutter.ble.listener;

public interface BleSendListener {

    void onSuccess();

    void onSendFailed(int error);
}
