/*
 * Drives the ECG bridge through the ecg_100 method channel, decodes the frames it writes and feeds
 * it device frames, then checks the events on ecg.to.flutter. The device frames cover whole
 * frames, split frames, joined frames, frames with leading junk and frames with bad checksums.
 * Both last() and codes() drain the main looper before reading, because events are posted there.
 */
package ecg.flutter.bridge;

import static ecg.flutter.bridge.Devices.ECG_MAC;
import static ecg.flutter.bridge.Devices.ECG_NOTIFY;
import static ecg.flutter.bridge.Devices.ECG_SERVICE;
import static ecg.flutter.bridge.Devices.PATCH_MAC;
import static ecg.flutter.bridge.Devices.advertise;
import static ecg.flutter.bridge.Devices.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EcgPluginTest {

    private final BinaryMessenger messenger = new BinaryMessenger();
    private final EcgBridgePlugin plugin = new EcgBridgePlugin();
    private final List<JsonObject> events = new ArrayList<>();
    /**
     * Kept so the detach test can pass the same binding back to the plugin.
     */
    private FlutterPluginBinding binding;

    @Before
    public void attach() {
        binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        plugin.onAttachedToEngine(binding);
        messenger.listen("ecg.to.flutter", event -> events.add(JsonParser.parseString((String) event).getAsJsonObject()));
    }

    /**
     * Arguments are given as key, value pairs; a call with no pairs sends an empty map.
     */
    private Object call(String method, String... keysAndValues) {
        Map<String, String> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return messenger.invokeMethod("ecg_100", method, arguments);
    }

    private BluetoothGatt connect() {
        device(ECG_MAC, "ECG-PATCH");
        call("connEcg", "mac", ECG_MAC);
        return Devices.acceptEcg();
    }

    /**
     * Takes ints so values such as 0xFF can be written plainly; each is cut to its low 8 bits.
     */
    private static void receive(BluetoothGatt gatt, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        Devices.notify(gatt, ECG_SERVICE, ECG_NOTIFY, value);
    }

    private List<Integer> codes() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> codes = new ArrayList<>();
        events.forEach(event -> codes.add(event.get("code").getAsInt()));
        return codes;
    }

    private JsonObject last() {
        shadowOf(Looper.getMainLooper()).idle();
        return events.get(events.size() - 1);
    }

    @Test
    public void scanReportsTheMacsOfEcgPatchDevicesAfterFiveSeconds() {
        call("scanEcg");
        advertise(device(ECG_MAC, "ECG-PATCH"), -50);
        advertise(device(ECG_MAC, "ECG-PATCH"), -40);
        advertise(device(PATCH_MAC, "ECG care patch"), -60);
        // Nothing arrives before the five seconds are up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, last().get("code").getAsInt());
        assertEquals("ECG-PATCH", last().get("device").getAsString());
        // The ECG device is listed once despite two advertisements, and the device named "ECG care
        // patch" is left out.
        assertEquals("[\"" + ECG_MAC + "\"]", last().get("data").toString());
    }

    @Test
    public void connectReportsTheLinkAndItsLoss() {
        BluetoothGatt gatt = connect();
        assertEquals(List.of(2), codes());
        shadowOf(gatt).notifyDisconnection(ECG_MAC);
        // A dropped link closes the connection and gives -2.
        assertTrue(shadowOf(gatt).isClosed());
        // An invalid address gives a second -2 without any connection attempt.
        call("connEcg", "mac", "not a mac");
        assertEquals(List.of(2, -2, -2), codes());
        // once Flutter cancels, events are dropped
        messenger.cancel("ecg.to.flutter");
        call("connEcg", "mac", "not a mac");
        assertEquals(List.of(2, -2, -2), codes());
    }

    @Test
    public void callsWriteTheirFramesAndAreReported() {
        BluetoothGatt gatt = connect();
        call("requestBindings", "code", "654321");
        // The checksum is 27+6+(6+5+4+3+2+1) = 54.
        assertArrayEquals(new byte[]{27, 6, 6, 5, 4, 3, 2, 1, 54}, shadowOf(gatt).getLatestWrittenBytes());
        // Without a code, the bind uses 123456: 27+6+21 = 54.
        call("requestBindings");
        assertArrayEquals(new byte[]{27, 6, 1, 2, 3, 4, 5, 6, 54}, shadowOf(gatt).getLatestWrittenBytes());
        call("requestRemoveBindings", "code", "123456");
        // The unbind has the same digits under type 28: 28+6+21 = 55.
        assertArrayEquals(new byte[]{28, 6, 1, 2, 3, 4, 5, 6, 55}, shadowOf(gatt).getLatestWrittenBytes());
        call("setInformation", "sex", "female", "height", "160", "weight", "50");
        // "female" is sent as 0; the sum 4+3+0+160+50 = 217 fits in one byte.
        assertArrayEquals(new byte[]{4, 3, 0, (byte) 160, 50, (byte) 217}, shadowOf(gatt).getLatestWrittenBytes());
        call("startOrEndSendRealTimeDataType", "type", "2");
        // Start flag 1 and type 2: 5+2+1+2 = 10.
        assertArrayEquals(new byte[]{5, 2, 1, 2, 10}, shadowOf(gatt).getLatestWrittenBytes());
        call("endMeasureEcg");
        assertArrayEquals(new byte[]{2, 0, 2}, shadowOf(gatt).getLatestWrittenBytes());
        assertNull(call("getBattery"));
        assertArrayEquals(new byte[]{3, 0, 3}, shadowOf(gatt).getLatestWrittenBytes());

        long before = System.currentTimeMillis() / 1000;
        call("startMeasureEcg");
        long after = System.currentTimeMillis() / 1000;
        byte[] start = shadowOf(gatt).getLatestWrittenBytes();
        assertArrayEquals(new byte[]{1, 4}, new byte[]{start[0], start[1]});
        // The four payload bytes are read as unsigned big-endian epoch seconds.
        long stamp = ByteBuffer.wrap(start, 2, 4).getInt() & 0xFFFFFFFFL;
        // The stamp must fall between the seconds taken before and after the call.
        assertTrue(stamp >= before && stamp <= after);

        // every call but endMeasureEcg: connEcg and seven others
        assertEquals(8, ShadowLog.getLogsForTag("EcgReporter").size());
        assertEquals("not implemented", call("stopMeasureEcg"));
    }

    @Test
    public void deviceFramesBecomeEvents() throws InterruptedException {
        BluetoothGatt gatt = connect();
        events.clear();
        // Wave frame: 0,12 → 12, 0xFF,0xF9 → -7 and 1,44 → 300, sent joined by commas.
        receive(gatt, 10, 6, 0, 12, 0xFF, 0xF9, 1, 44, 65);
        assertEquals("12,-7,300", last().get("data").getAsString());
        receive(gatt, 6, 1, 72, 79);
        assertEquals("72", last().get("data").getAsString());
        // Lead byte 0 and then 1 give 102 and 103; the checksums are 8 and 9.
        receive(gatt, 7, 1, 0, 8);
        receive(gatt, 7, 1, 1, 9);
        // Bind answers 0 and 1 give 105 and 106.
        receive(gatt, 27, 1, 0, 28);
        receive(gatt, 27, 1, 1, 29);
        receive(gatt, 3, 1, 85, 89);
        assertEquals("85", last().get("data").getAsString());
        // Wave 101, heart rate 104, lead 102 and 103, bind 105 and 106, battery 111.
        assertEquals(List.of(101, 104, 102, 103, 105, 106, 111), codes());
        // a frame from the BLE callback thread reaches Flutter on the main thread
        List<Thread> threads = new ArrayList<>();
        messenger.listen("ecg.to.flutter", event -> threads.add(Thread.currentThread()));
        Thread device = new Thread(() -> receive(gatt, 6, 1, 72, 79));
        device.start();
        device.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The frame was received on another thread, yet the listener ran exactly once, on the test
        // thread that drains the main looper.
        assertEquals(List.of(Thread.currentThread()), threads);
    }

    @Test
    public void framesAreRebuiltFromAnyCut() {
        BluetoothGatt gatt = connect();
        events.clear();
        // A frame cut in two is joined once its second half arrives.
        receive(gatt, 6, 1);
        receive(gatt, 72, 79);
        // Two frames in one notification give two events.
        receive(gatt, 6, 1, 72, 79, 3, 1, 85, 89);
        // The leading 0 and 99 match no frame type and are skipped.
        receive(gatt, 0, 99, 6, 1, 72, 79);
        assertEquals(List.of(104, 104, 111, 104), codes());
        // a bad checksum: the frame is dropped once 21 bytes are held, and the next one is read
        receive(gatt, 6, 1, 72, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        receive(gatt, 3, 1, 85, 89);
        assertEquals(List.of(104, 104, 111, 104, 111), codes());
    }

    @Test
    public void aBindCodeThatIsNotSixDigitsSendsNothing() {
        BluetoothGatt gatt = connect();
        byte[] before = shadowOf(gatt).getLatestWrittenBytes();
        // Five digits and a non-digit both fail the six-digit rule, so no frame is written.
        call("requestBindings", "code", "12345");
        call("requestRemoveBindings", "code", "12a456");
        // The latest written bytes are still those from before the two calls.
        assertArrayEquals(before, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void detachingEndsTheLinkAndUnregistersBothHandlers() {
        BluetoothGatt gatt = connect();
        plugin.onDetachedFromEngine(binding);
        // Detaching closes the connection, and no -2 follows it.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(List.of(2), codes());
        // The method channel no longer has a handler.
        assertEquals("not implemented", messenger.invokeMethod("ecg_100", "getBattery", null));
        // listen now returns false on the event channel, which the test reads as its handler being
        // removed.
        assertFalse(messenger.listen("ecg.to.flutter", event -> { }));
    }
}
