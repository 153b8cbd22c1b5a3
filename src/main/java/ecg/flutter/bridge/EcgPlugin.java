/*
 * Bridges a BLE ECG patch to Flutter through a BleManager built with three fixed UUIDs. Calls on
 * method channel "ecg_100" become scans, connects and EcgProtocol commands written to the device,
 * and results come back as JSON ResultMessage events on "ecg.to.flutter". ReceiveCallback queues
 * incoming bytes, drainQueue reassembles them into frames that begin with the protocol header, and
 * handleFrame turns each complete frame into an event chosen by its first byte. Scan hits collect
 * in foundDevices and are sent once the scan succeeds. sendEvent posts every event to the main
 * thread, and close() disconnects and removes both channel handlers.
 */
package ecg.flutter.bridge;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import ecg.json.codec.JsonCodec;
import ecg.flutter.ble.BleManager;
import ecg.flutter.ble.listener.BleConnectionListener;
import ecg.flutter.ble.listener.BleDataListener;
import ecg.flutter.ble.listener.BleScanListener;
import ecg.flutter.ble.listener.BleSendListener;
import ecg.flutter.util.ArrayJoiner;
import ecg.flutter.util.EcgProtocol;
import ecg.flutter.util.EcgReporter;
import ecg.flutter.util.ResultMessage;

public class EcgPlugin {

    private static final String TAG = "h.d.c.c";

    private EventChannel ecgChannel; // 监听数据变化
    private MethodChannel methodChannel;
    /**
     * Assigned by onListen and cleared by onCancel; sendEvent reads it only on the main thread.
     */
    private EventChannel.EventSink eventSink;
    private EcgMethodHandler methodHandler;
    private EcgStreamHandler streamHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each callback is created once in the constructor and reused for every scan, connect, write
     * and receive.
     */
    private ScanCallback scanCallback;
    private ConnectCallback connectCallback;
    private SendCallback sendCallback;
    private ReceiveCallback receiveCallback;

    private BleManager bleManager;
    /**
     * Bytes that have been received but not yet examined. ReceiveCallback fills it while holding
     * the queue's lock, and drainQueue empties it.
     */
    private Queue<Byte> byteQueue; // 数据暂存
    /**
     * The frame being assembled. It is either empty or starts with a header byte, and it is
     * cleared after a complete frame or once it grows past 20 bytes.
     */
    private List<Byte> pendingBytes = new ArrayList<>(); // 数据暂存

    /**
     * Keyed by address, so a device seen many times in one scan appears once. It is cleared at
     * each scanEcg.
     */
    Map<String, BluetoothDevice> foundDevices = new HashMap<>();

    public EcgPlugin(BinaryMessenger messenger, Context context) {
        ecgChannel = new EventChannel(messenger, "ecg.to.flutter");
        methodChannel = new MethodChannel(messenger, "ecg_100");
        methodHandler = new EcgMethodHandler();
        streamHandler = new EcgStreamHandler();
        methodChannel.setMethodCallHandler(methodHandler);
        ecgChannel.setStreamHandler(streamHandler);

        scanCallback = new ScanCallback();
        connectCallback = new ConnectCallback();
        sendCallback = new SendCallback();
        receiveCallback = new ReceiveCallback();
        byteQueue = new LinkedList<>();

        bleManager = new BleManager(
                context,
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff1-0000-1000-8000-00805f9b34fb",
                "0000fff2-0000-1000-8000-00805f9b34fb"
        );
        // Incoming device bytes are delivered to receiveCallback under the TAG key.
        bleManager.registerDataListener(TAG, receiveCallback);
    }

    private void sendBytes(byte[] data) {
        // Every command goes through this write. The outcome reaches only sendCallback, which logs
        // failures, so the method call has already answered Flutter.
        bleManager.write(data, sendCallback);
    }

    /**
     * Flutter takes events on the main thread only, and only while it listens.
     */
    private void sendEvent(Object event) {
        mainHandler.post(() -> {
            if (eventSink != null) {
                eventSink.success(event);
            }
        });
    }


    /**
     * 处理一个完整的命令
     */
    private void handleFrame(Byte[] bytes) {

        try {
            // The type is the same first byte that drainQueue matched against the header. Any
            // exception while parsing is caught below, so one bad frame does not stop the drain
            // loop.
            switch (bytes[0]) {
                case 7:
                    boolean leadNormal = EcgProtocol.isLeadNormal(bytes);
                    // Code 102 means the leads are normal and 103 means they failed.
                    sendEvent(
                            JsonCodec.toJson(ResultMessage.create(
                                    leadNormal ? 102 : 103,
                                    "ECG-PATCH",
                                    "实施导联状态",
                                    leadNormal ? "normal" : "fail"
                            ))
                    );
                    break;
                case 27:
                    // Binding succeeds only when the whole frame equals BIND_SUCCESS byte for
                    // byte. Any other type-27 frame gives 106.
                    boolean bindResult = Arrays.equals(bytes, EcgProtocol.BIND_SUCCESS);
                    sendEvent(
                            JsonCodec.toJson(ResultMessage.create(
                                    bindResult ? 105 : 106,
                                    "ECG-PATCH",
                                    bindResult ? "绑定心电数据成功" : "绑定心电数据失败",
                                    bindResult ? "success" : "fail"
                            ))
                    );
                    break;
                case 10:
                    // Code 101 carries the parsed wave samples as a single string joined with ",".
                    sendEvent(
                            JsonCodec.toJson(ResultMessage.create(
                                    101,
                                    "ECG-PATCH",
                                    "实时心电数据",
                                    ArrayJoiner.join(EcgProtocol.parseWaveData(bytes), ",")
                            ))
                    );
                    break;
                case 6:
                    sendEvent(
                            JsonCodec.toJson(ResultMessage.create(
                                    104,
                                    "ECG-PATCH",
                                    "实时心率数据",
                                    EcgProtocol.parseHeartRate(bytes)
                            ))
                    );
                    break;
                case 3:
                    sendEvent(
                            JsonCodec.toJson(ResultMessage.create(
                                    111,
                                    "ECG-PATCH",
                                    "心电电量",
                                    EcgProtocol.parseBattery(bytes)
                            ))
                    );
                    break;
                default:
                    // Frames of an unlisted type are only logged; no event is sent.
                    Log.i(TAG, "心电接收到未知数据: " + Arrays.toString(bytes));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works one byte at a time. A byte is kept only if it starts a frame or extends one already
     * started, and after each kept byte the buffer is tested as a whole frame. For queued bytes x,
     * H, a, b, where only H matches the header and H a b completes a frame: x is dropped, H starts
     * the buffer, and after b the frame is handled and the buffer is cleared.
     */
    private void drainQueue() {
        while (!byteQueue.isEmpty()) {
            byte data = byteQueue.poll();
            if (pendingBytes.size() == 0) {
                if (EcgProtocol.matches(EcgProtocol.HEADER, data)) {
                    pendingBytes.add(data);
                }
            } else {
                pendingBytes.add(data);
            }
            // Reached only when the leading byte was not a header: that byte is dropped, and the
            // loop goes on with the next one.
            if (pendingBytes.isEmpty()) {
                continue;
            }
            Byte[] bytes = new Byte[pendingBytes.size()];
            pendingBytes.toArray(bytes);
            if (EcgProtocol.matches(EcgProtocol.HEADER, bytes[0])) {
                if (EcgProtocol.isCompleteFrame(bytes)) {
                    // 格式正确，移除缓存数据
                    handleFrame(bytes);
                    pendingBytes.clear();
                }
            }
            // A buffer that passes 20 bytes without completing is discarded whole. For example, a
            // header followed by 20 bytes that never form a frame reaches 21 and is cleared, and
            // assembly resumes at the next header byte.
            if (pendingBytes.size() > 20) {
                Log.i(TAG, pendingBytes.size() + "个字节因为过长被扔掉");
                pendingBytes.clear();
            }
        }
    }

    /**
     * 心电数据接收回调
     */
    private class ReceiveCallback implements BleDataListener {

        @Override
        public void onBytesReceived(byte[] bytes) {
            synchronized (byteQueue) {
                // Bytes are queued in arrival order, so a frame split across several BLE packets
                // is joined again by drainQueue.
                for (byte b : bytes) {
                    byteQueue.offer(b);
                }
            }
            // Runs on the BLE callback thread; sendEvent hands the events to the main thread.
            drainQueue();
        }
    }

    /**
     * 心电发送数据回调
     */
    private class SendCallback implements BleSendListener {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onSendFailed(int error) {
            // A failed write is only logged, and Flutter receives no event for it.
            Log.i(TAG, "发送指令失败: " + error);
        }
    }

    /**
     * 心电连接设备回调
     */
    private class ConnectCallback implements BleConnectionListener {

        @Override
        public void onConnectionLost() {
            // Code -2 reports a lost or failed connection, and code 2 below reports success.
            sendEvent(
                    JsonCodec.toJson(
                            ResultMessage.create(
                                    -2,
                                    "ECG-PATCH",
                                    "失去设备ECG-PATCH的连接",
                                    "连接失败或断开连接"))
            );
        }

        @Override
        public void onConnected() {
            sendEvent(
                    JsonCodec.toJson(
                            ResultMessage.create(
                                    2,
                                    "ECG-PATCH",
                                    "连接设备ECG-PATCH成功",
                                    ""))
            );
        }
    }

    /**
     * 心电扫描设备
     */
    private class ScanCallback implements BleScanListener {
        @Override
        public void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Only devices named exactly "ECG-PATCH" are kept. Devices with no name are skipped
            // before equals is called.
            if (bluetoothDevice.getName() != null) {
                if (bluetoothDevice.getName().equals("ECG-PATCH")) {
                    foundDevices.put(bluetoothDevice.getAddress(), bluetoothDevice);
                }
            }
        }

        @Override
        public void onSuccess() {
            // Sends only the addresses, as an array of map keys whose order follows the HashMap,
            // not the order of discovery.
            sendEvent(
                    JsonCodec.toJson(
                            ResultMessage.create(
                                    1,
                                    "ECG-PATCH",
                                    "扫描ECG-PATCH设备列表成功",
                                    foundDevices.keySet().toArray()))
            );
        }
    }

    private class EcgMethodHandler implements MethodChannel.MethodCallHandler {

        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            // Every method except endMeasureEcg is reported before it is handled.
            if (!"endMeasureEcg".equals(call.method)) {
                EcgReporter.getInstance().report(596);
            }
            String method = call.method;
            // Each case that reads arguments supplies its own default when a key is missing.
            Map<String, String> arguments = (Map<String, String>) call.arguments;
            switch (method) {
                case "scanEcg":
                    // The list is cleared first so that the success event names only devices from
                    // this scan.
                    foundDevices.clear();
                    bleManager.startScan(5000, true, scanCallback);
                    break;
                case "connEcg":
                    // Any current link is dropped before connecting to the given "mac".
                    bleManager.disconnect();
                    bleManager.connect(arguments.get("mac"), connectCallback);
                    break;
                case "requestBindings":
                    String code = arguments.get("code");
                    // A missing "code" falls back to "123456"; requestRemoveBindings uses the same
                    // default.
                    if (code == null) {
                        code = "123456";
                    }
                    try {
                        byte[] message = EcgProtocol.buildBindCommand(code);
                        Log.i(TAG, Arrays.toString(message));
                        sendBytes(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A bind command that throws is reported as an error whose code is the
                        // method name, and the return skips the success reply.
                        result.error(method, e.getMessage(), null);
                        return;
                    }
                    break;
                case "setInformation":
                    String sex = arguments.get("sex");
                    String height = arguments.get("height");
                    String weight = arguments.get("weight");
                    if (sex == null) {
                        sex = "male";
                    }
                    // "height" defaults to 175 and "weight" to 70. Non-numeric text throws
                    // NumberFormatException here, outside the try block.
                    int bodyHeight = Integer.parseInt(height == null ? "175" : height);
                    int bodyWeight = Integer.parseInt(weight == null ? "70" : weight);
                    try {
                        sendBytes(EcgProtocol.buildUserInfoCommand(
                                "male".equals(sex) ? 1 : 0,
                                bodyHeight,
                                bodyWeight
                        ));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "startMeasureEcg":
                    try {
                        // The current time is passed in milliseconds.
                        sendBytes(EcgProtocol.buildStartMeasureCommand(Calendar.getInstance().getTimeInMillis()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "startOrEndSendRealTimeDataType":
                    String type = arguments.get("type");
                    // A missing "type" defaults to 0, and the first argument is always true here.
                    // Non-numeric text throws while parsing, before the try block.
                    int dataType = Integer.parseInt(type == null ? "0" : type);
                    try {
                        sendBytes(EcgProtocol.buildRealTimeDataCommand(true, dataType));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "endMeasureEcg":
                    try {
                        sendBytes(EcgProtocol.buildEndMeasureCommand());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "getBattery":
                    try {
                        sendBytes(EcgProtocol.buildBatteryCommand());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "requestRemoveBindings":
                    String deviceCode = arguments.get("code");
                    if (deviceCode == null) {
                        deviceCode = "123456";
                    }
                    try {
                        sendBytes(EcgProtocol.buildUnbindCommand(deviceCode));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // As with binding, a failure becomes result.error, and the method returns
                        // before the success reply.
                        result.error(method, e.getMessage(), null);
                        return;
                    }
                    break;
                default:
                    Log.i(TAG, "Ecg UNKNOWN METHOD" + method);
                    // Unknown methods get notImplemented and return before the shared success
                    // reply.
                    result.notImplemented();
                    return;
            }
            // Every handled case reaches this point, including those whose command threw and was
            // only logged.
            result.success(null);
        }
    }

    /**
     * 注册消息channel通道
     */
    private class EcgStreamHandler implements EventChannel.StreamHandler {

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            eventSink = events;
        }

        @Override
        public void onCancel(Object arguments) {
            eventSink = null;
        }
    }

    /**
     * Drops the BLE link and removes both channel handlers, so no further method calls or listen
     * requests reach this object.
     */
    public void close() {
        bleManager.disconnect();
        ecgChannel.setStreamHandler(null);
        methodChannel.setMethodCallHandler(null);
    }

}
