/*
 * Drives the patch bridge through its method channel and checks the JSON events that reach its
 * event channel. Each event is parsed and kept in order, and codes() drains the main looper first,
 * so an event posted by any earlier step is included.
 */
package ecg.flutter.bridge;

import static com.proton.ecgpatch.connector.EcgPatchManager.BATTERY_LEVEL_UUID;
import static com.proton.ecgpatch.connector.EcgPatchManager.BATTERY_SERVICE_UUID;
import static com.proton.ecgpatch.connector.EcgPatchManager.ECG_UUID;
import static com.proton.ecgpatch.connector.EcgPatchManager.FALL_UUID;
import static com.proton.ecgpatch.connector.EcgPatchManager.SERVICE_UUID;
import static ecg.flutter.bridge.Devices.PATCH_MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.proton.ecgpatch.connector.EcgPatchManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EcgPatchPluginTest {

    private final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Every event parsed as JSON in arrival order; the data(index) helper reads the data field of
     * one of them.
     */
    private final List<JsonObject> events = new ArrayList<>();

    @Before
    public void attach() {
        new EcgBridgePlugin().onAttachedToEngine(new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        // Registered after the plugin attaches, so each event the bridge sends from then on is
        // recorded.
        messenger.listen("ecg_patch_event_channel", event -> events.add(JsonParser.parseString((String) event).getAsJsonObject()));
    }

    private Object call(String method, Map<String, Object> arguments) {
        return messenger.invokeMethod("ecg_patch_method_channel", method, arguments);
    }

    private BluetoothGatt connect() {
        // The device must be named before connecting, as the bridge may read the name.
        Devices.device(PATCH_MAC, "ECG care patch");
        call("start_connect", Map.of("mac", PATCH_MAC));
        return Devices.acceptPatch();
    }

    private List<Integer> codes() {
        // Drains posted events before reading, so events sent from callbacks are included.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> codes = new ArrayList<>();
        events.forEach(event -> codes.add(event.get("code").getAsInt()));
        return codes;
    }

    private String data(int index) {
        return events.get(index).get("data").toString();
    }

    @Test
    public void scanReportsEachPatchOnceForTheLatestScan() {
        // Two scans run at once; each advertisement reaches both of them.
        call("start_scan", Map.of());
        call("start_scan", Map.of());
        Devices.advertise(Devices.device(PATCH_MAC, "ECG care patch"), -50);
        Devices.advertise(Devices.device(PATCH_MAC, "ECG care patch"), -40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EcgPatchManager.SCAN_MILLIS));
        // Each start_scan yields 4000, but only one 4001 result follows.
        assertEquals(List.of(4000, 4000, 4001), codes());
        // The patch is listed once, with the RSSI of its first advertisement (-50), not the later
        // -40.
        assertEquals(JsonParser.parseString("[{\"address\":\"" + PATCH_MAC + "\",\"name\":\"ECG care patch\","
                + "\"macaddress\":\"" + PATCH_MAC + "\",\"rssi\":-50}]"), events.get(2).get("data"));
    }

    @Test
    public void connectReportsSuccessOrFailure() {
        connect();
        call("start_connect", Map.of());
        // A connected patch gives 4003, and start_connect without a mac gives 4002.
        assertEquals(List.of(4003, 4002), codes());
        // once Flutter cancels, events are dropped
        messenger.cancel("ecg_patch_event_channel");
        call("start_connect", Map.of());
        assertEquals(List.of(4003, 4002), codes());
    }

    @Test
    public void ecgPacketsPassThroughTheAlgorithm() {
        BluetoothGatt gatt = connect();
        events.clear();
        Devices.notify(gatt, SERVICE_UUID, ECG_UUID, (byte) 0, (byte) 30, (byte) 90, (byte) 30, (byte) 0);
        // One packet yields 4005 with the processed samples, then 4009 with "0".
        assertEquals(List.of(4005, 4009), codes());
        assertEquals("\"[0, 15, 40, 50, 40]\"", data(0));
        assertEquals("0", data(1));
        // the next peak comes 256 samples (one second) after the first: 60 per minute
        byte[] packet = new byte[254];
        // Only indices 0, 1 and 253 are non-zero; the rest of the 254 bytes stay zero.
        packet[0] = Byte.MIN_VALUE;
        packet[1] = Byte.MAX_VALUE;
        packet[253] = 100;
        Devices.notify(gatt, SERVICE_UUID, ECG_UUID, packet);
        // The second packet adds 4005 and 4009, and then 4008 with the rate.
        assertEquals(List.of(4005, 4009, 4005, 4009, 4008), codes());
        assertEquals("2", data(3));
        assertEquals("60", data(4));
    }

    @Test
    public void fallNoticesAndBatteryAreReported() {
        BluetoothGatt gatt = connect();
        events.clear();
        // Fall values 1 and 0 arrive as "true" and "false" under 4007.
        Devices.notify(gatt, SERVICE_UUID, FALL_UUID, (byte) 1);
        Devices.notify(gatt, SERVICE_UUID, FALL_UUID, (byte) 0);
        call("getBattery", Map.of());
        BluetoothGattCharacteristic level = gatt.getService(BATTERY_SERVICE_UUID).getCharacteristic(BATTERY_LEVEL_UUID);
        // The battery level comes back as a read result, reported as 4006 with the value 77.
        level.setValue(new byte[]{77});
        shadowOf(gatt).readIncomingCharacteristic(level);
        assertEquals(List.of(4007, 4007, 4006), codes());
        assertEquals(List.of("true", "false", "77"), List.of(data(0), data(1), data(2)));
    }

    @Test
    public void aDroppedLinkIsReportedButDisconnectStaysSilent() {
        BluetoothGatt dropped = connect();
        // A link that drops on its own is reported as 4004.
        shadowOf(dropped).notifyDisconnection(PATCH_MAC);
        BluetoothGatt ended = connect();
        // disconnect answers null and sends no event.
        assertNull(call("disconnect", Map.of()));
        assertEquals("not implemented", call("stop_scan", Map.of()));
        // The connection ended by disconnect is closed, yet only the first connection's 4003, 4004
        // and the second's 4003 appear.
        assertTrue(shadowOf(ended).isClosed());
        assertEquals(List.of(4003, 4004, 4003), codes());
        // start_connect twice; disconnect is not reported
        assertEquals(2, ShadowLog.getLogsForTag("EcgReporter").size());
    }
}
