/*
 * Runs both bridges end to end in one Robolectric test. It plays Flutter through the messenger and
 * the devices through Devices, printing each call with its answer and each event as it arrives.
 */
package ecg.flutter.bridge;

import static ecg.flutter.bridge.Devices.ECG_MAC;
import static ecg.flutter.bridge.Devices.ECG_NOTIFY;
import static ecg.flutter.bridge.Devices.ECG_SERVICE;
import static ecg.flutter.bridge.Devices.PATCH_MAC;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.proton.ecgpatch.connector.EcgPatchManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example, started by `mvn test -Dtest=BridgeExample`: plays Flutter's part and the two
 * devices' part, and prints every call, its answer and every event.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

    private final BinaryMessenger messenger = new BinaryMessenger();

    private void call(String channel, String method, Map<String, String> arguments) {
        // The main looper is drained before each call, so events posted by earlier steps print
        // ahead of this call's line.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(channel + " -> " + method + " " + arguments + ": " + messenger.invokeMethod(channel, method, arguments));
    }

    @Test
    public void run() {
        new EcgBridgePlugin().onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        messenger.listen("ecg.to.flutter", event -> System.out.println("ecg.to.flutter <- " + event));
        messenger.listen("ecg_patch_event_channel", event -> System.out.println("ecg_patch_event_channel <- " + event));
        BluetoothDevice ecg = Devices.device(ECG_MAC, "ECG-PATCH");
        BluetoothDevice patch = Devices.device(PATCH_MAC, "ECG care patch");

        call("ecg_100", "scanEcg", Map.of());
        Devices.advertise(ecg, -55);
        Devices.advertise(patch, -60);
        // Advancing five seconds fires the delayed stop of the ECG scan, which posts its result
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        call("ecg_100", "connEcg", Map.of("mac", ECG_MAC));
        // The device accepts the connection just made by connEcg and offers its service, so the
        // bridge can write the bind frame that follows.
        BluetoothGatt ecgGatt = Devices.acceptEcg();
        call("ecg_100", "requestBindings", Map.of("code", "123456"));
        // A bind answer whose checksum is 27+1+0 = 28.
        Devices.notify(ecgGatt, ECG_SERVICE, ECG_NOTIFY, (byte) 27, (byte) 1, (byte) 0, (byte) 28);
        call("ecg_100", "getBattery", Map.of());
        // Battery 85: 3+1+85 = 89.
        Devices.notify(ecgGatt, ECG_SERVICE, ECG_NOTIFY, (byte) 3, (byte) 1, (byte) 85, (byte) 89);
        // Heart rate 72: 6+1+72 = 79.
        Devices.notify(ecgGatt, ECG_SERVICE, ECG_NOTIFY, (byte) 6, (byte) 1, (byte) 72, (byte) 79);
        // Six payload bytes give three 16-bit samples: 0,12 → 12; 0xFF,0xF9 → -7; 1,44 → 256+44 =
        // 300. The checksum is 10+6+0+12-1-7+1+44 = 65.
        Devices.notify(ecgGatt, ECG_SERVICE, ECG_NOTIFY, (byte) 10, (byte) 6, (byte) 0, (byte) 12, (byte) -1,
                (byte) -7, (byte) 1, (byte) 44, (byte) 65);

        call("ecg_patch_method_channel", "start_scan", Map.of());
        Devices.advertise(patch, -60);
        // Idling for the patch's scan time ends that scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EcgPatchManager.SCAN_MILLIS));
        call("ecg_patch_method_channel", "start_connect", Map.of("mac", PATCH_MAC));
        BluetoothGatt patchGatt = Devices.acceptPatch();
        // A raw notification on the patch's ECG characteristic, handed to the patch bridge as
        // received.
        Devices.notify(patchGatt, EcgPatchManager.SERVICE_UUID, EcgPatchManager.ECG_UUID,
                (byte) 0, (byte) 30, (byte) 90, (byte) 30, (byte) 0, (byte) -5);
        call("ecg_patch_method_channel", "getBattery", Map.of());
        BluetoothGattCharacteristic level = patchGatt.getService(EcgPatchManager.BATTERY_SERVICE_UUID)
                .getCharacteristic(EcgPatchManager.BATTERY_LEVEL_UUID);
        // The battery value travels as the result of a read, not as a notification; the final idle
        // flushes the event it posts.
        level.setValue(new byte[]{90});
        shadowOf(patchGatt).readIncomingCharacteristic(level);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
