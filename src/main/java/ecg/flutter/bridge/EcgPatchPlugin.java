/*
 * Bridges an ECG patch to Flutter over two channels. Calls on "ecg_patch_method_channel" start
 * scans, connect to a patch by MAC, request the battery level and disconnect. Results come back on
 * "ecg_patch_event_channel" as JSON-encoded ResultMessage values with numeric codes. Raw ECG bytes
 * from the connected patch go through the shared algorithm object, whose listener turns heart
 * rate, interference and filtered samples into events. Every event, from whatever thread, passes
 * through sendEvent, which posts it to the main looper. EcgPatchManager is initialised in the
 * constructor, before any handler is installed, so it is ready by the time a call can scan or
 * connect.
 */
package ecg.flutter.bridge;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.proton.ecg.algorithm.callback.EcgPatchAlgorithmListener;
import com.proton.ecg.algorithm.interfaces.IEcgAlgorithm;
import com.proton.ecg.algorithm.interfaces.impl.EcgPatchAlgorithm;
import com.proton.ecgpatch.connector.EcgPatchManager;
import com.proton.ecgpatch.connector.callback.DataListener;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ecg.json.codec.JsonCodec;
import ecg.flutter.util.EcgReporter;
import ecg.flutter.util.ResultMessage;

/**
 * Holds at most one patch manager at a time: connectPatch replaces it and the "disconnect" method
 * clears it.
 */
public class EcgPatchPlugin {
    private static final String TAG = "h.d.c.d";

    private EventChannel eventChannel; // 监听数据变化
    private MethodChannel methodChannel;
    /**
     * Assigned and cleared by PatchStreamHandler, and read only inside the tasks that sendEvent
     * posts to the main looper.
     */
    private EventChannel.EventSink eventSink;
    /**
     * The current patch connection. It is null before the first start_connect and after
     * disconnect, and getBattery and disconnect do nothing while it is null.
     */
    private EcgPatchManager patchManager;
    /**
     * Bound to the main looper, so posted tasks run on Android's main thread whatever thread the
     * SDK callbacks arrive on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One algorithm instance serves every connection: the data listener in connectPatch feeds it
     * raw bytes, and the no-argument onConnectSuccess resets it.
     */
    IEcgAlgorithm algorithm = new EcgPatchAlgorithm(new EcgPatchAlgorithmListener() {

        @Override
        public void receiverHeartRate(int heartRate) {
            // Code 4008 carries the heart rate as an int payload.
            sendEvent(
                    JsonCodec.toJson(
                            ResultMessage.create(
                                    4008,
                                    "ECG_CARE_PATCH",
                                    "接收到心率",
                                    heartRate))
            );
        }

        @Override
        public void signalInterference(int interference) {
            // Code 4009 carries the interference value as an int payload.
            sendEvent(
                    JsonCodec.toJson(
                            ResultMessage.create(
                                    4009,
                                    "ECG_CARE_PATCH",
                                    "接收信号强度",
                                    interference))
            );
        }

        @Override
        public void receiveEcgFilterData(byte[] bytes) {
            Log.e("xx", "心电数据本数据:" + Arrays.toString(bytes));
            Log.e("xx", "心电数据本数据大小:" + bytes.length);
            // Samples are sent as the text of Arrays.toString, so bytes {1, -2} become the string
            // "[1, -2]", and the receiver must parse that bracketed list.
            sendEvent(
                    JsonCodec.toJson(
                            ResultMessage.create(
                                    4005,
                                    "ECG_CARE_PATCH",
                                    "接收到心电数据",
                                    Arrays.toString(bytes)
                            )
                    )
            );
        }
    });


    /**
     * EcgPatchManager.init runs before the handlers are set, so no method call can reach
     * scanDevice or getInstance ahead of it.
     */
    public EcgPatchPlugin(BinaryMessenger messenger, Context context) {
        EcgPatchManager.init(context);
        eventChannel = new EventChannel(messenger, "ecg_patch_event_channel");
        methodChannel = new MethodChannel(messenger, "ecg_patch_method_channel");
        eventChannel.setStreamHandler(new PatchStreamHandler());
        methodChannel.setMethodCallHandler(new PatchMethodHandler());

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
     * 注册扫描回调
     */
    private class PatchScanCallback extends com.wms.ble.c.d {

        /**
         * Devices seen during this one scan, unique by address and kept in order of first
         * sighting.
         */
        List<Map<String, Object>> devices = new ArrayList<>();
        /**
         * Set by startScan when a newer scan replaces this one, so a late stop or cancel from the
         * old scan sends no stale list.
         */
        boolean superseded = false;

        @Override
        public void onScanStart() {
            sendEvent(
                    JsonCodec.toJson(
                            ResultMessage.create(
                                    4000,
                                    "ECG_CARE_PATCH",
                                    "开始扫描", "")
                    )
            );
        }


        @Override
        public void onDeviceFound(com.wms.ble.b.a_2 device) {
            // This map is the per-device payload; its "address" value is also the key used for the
            // duplicate check below.
            Map<String, Object> map = new HashMap<>();
            map.put("address", device.a().getAddress());
            map.put("name", device.a().getName());
            map.put("macaddress", device.b());
            map.put("rssi", device.c());
            boolean contained = false;
            // Linear search by address. A device reported twice keeps its first entry, including
            // that first "rssi", and later sightings are ignored.
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).get("address").equals(device.a().getAddress())) {
                    contained = true;
                    break;
                }
            }
            if (!contained) {
                devices.add(map);
            }
        }

        @Override
        public void onScanStopped() {
            // Stop and cancel both report the list, so Flutter gets one 4001 event whichever way
            // the scan ends.
            reportDevices();
        }

        @Override
        public void onScanCanceled() {
            reportDevices();
        }

        /**
         * Sends the whole collected list as one 4001 event. An empty list is still sent when
         * nothing was found, unless this scan has been superseded.
         */
        private void reportDevices() {
            if (!superseded) {
                sendEvent(
                        JsonCodec.toJson(
                                ResultMessage.create(
                                        4001,
                                        "ECG_CARE_PATCH",
                                        "发现设备",
                                        devices))
                );
            }
        }
    }

    private class PatchMethodHandler implements MethodChannel.MethodCallHandler {

        /**
         * The most recent scan callback. Older ones are only marked superseded here, not stopped.
         */
        PatchScanCallback currentScan;

        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            String method = call.method;
            // Of all the cases, only start_connect reads the arguments.
            Map<String, Object> arguments = (Map<String, Object>) call.arguments;
            Log.i(TAG, "Ecg PATCH METHOD" + method);
            Log.i(TAG, "Ecg PATCH arguments" + call.arguments);
            // Every case except disconnect calls the reporter before it acts.
            switch (method) {
                case "start_scan":
                    EcgReporter.getInstance().report(596);
                    startScan();
                    break;
                case "start_connect":
                    EcgReporter.getInstance().report(596);
                    Object mac = arguments.get("mac");
                    // A missing "mac" is turned into the empty string rather than null before it
                    // is passed on.
                    connectPatch((mac == null ? "" : mac).toString());
                    break;
                case "getBattery":
                    EcgReporter.getInstance().report(596);
                    if (patchManager != null) {
                        patchManager.getBattery();
                    }
                    break;
                case "disconnect":
                    if (patchManager != null) {
                        patchManager.disConnect();
                        patchManager.disConnect(true);
                        // Clearing the field makes later getBattery and disconnect calls no-ops
                        // until the next start_connect.
                        patchManager = null;
                    }
                    break;
                default:
                    Log.i(TAG, "Ecg PATCH METHOD" + method);
                    result.notImplemented();
                    return;
            }
            // Success only means the request was issued. The battery level, scan results and
            // connection state arrive later as events, not in this reply.
            result.success(null);
        }

        void startScan() {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!defaultAdapter.isEnabled()) {
                defaultAdapter.enable();
            }
            // The previous callback is flagged so that its end-of-scan report is suppressed. Each
            // scan collects into its own list, so results from two scans never mix.
            if (currentScan != null) {
                currentScan.superseded = true;
                currentScan = null;
            }
            currentScan = new PatchScanCallback();
            EcgPatchManager.scanDevice(currentScan);
        }

        void connectPatch(final String macAddress) {
            // Listeners are cleared before the old manager disconnects and is dropped, so starting
            // a new connection first tears down the current one.
            if (patchManager != null) {
                patchManager.setDataListener(null);
                patchManager.setConnectListener(null);
                patchManager.disConnect(true);
                patchManager = null;
            }
            // The manager is looked up by the MAC given to start_connect.
            patchManager = EcgPatchManager.getInstance(macAddress);
            // Raw ECG goes to the algorithm, which emits the 4005, 4008 and 4009 events. Battery
            // and fall-down reports are sent directly, as 4006 and 4007.
            patchManager.setDataListener(new DataListener() {
                @Override
                public void receiveEcgRawData(byte[] bytes) {
                    // 通过算法将原始数据进行处理
                    algorithm.processEcgData(bytes);
                }

                @Override
                public void receiveBattery(Integer level) {
                    sendEvent(
                            JsonCodec.toJson(
                                    ResultMessage.create(
                                            4006,
                                            "ECG_CARE_PATCH",
                                            "接收到电量数据",
                                            level))
                    );
                }

                @Override
                public void receiveFallDown(boolean fallen) {
                    sendEvent(
                            JsonCodec.toJson(
                                    ResultMessage.create(
                                            4007,
                                            "ECG_CARE_PATCH",
                                            "接收到跌倒信息",
                                            fallen))
                    );
                }
            });
            // The connection callbacks map to codes 4003 for success, 4004 for disconnect and 4002
            // for failure.
            patchManager.connectEcgPatch(new com.wms.ble.c.b() {
                @Override
                public void onDeviceNeedUpdate() {
                    // Uses code 4000, the same code as scan start; only the message text
                    // "onDeviceNeedUpdate" tells the two apart.
                    sendEvent(
                            JsonCodec.toJson(
                                    ResultMessage.create(
                                            4000,
                                            "ECG_CARE_PATCH",
                                            "onDeviceNeedUpdate",
                                            ""))
                    );
                }

                @Override
                public void onConnectSuccess(com.wms.ble.b.a_2 bleDevice) {
                    // This overload sends 4003 but does not reset the algorithm; only the
                    // no-argument overload below does.
                    sendEvent(
                            JsonCodec.toJson(
                                    ResultMessage.create(
                                            4003,
                                            "ECG_CARE_PATCH",
                                            "连接成功",
                                            ""))
                    );
                }

                @Override
                public void onConnectSuccess() {
                    sendEvent(
                            JsonCodec.toJson(
                                    ResultMessage.create(
                                            4003,
                                            "ECG_CARE_PATCH",
                                            "连接成功",
                                            ""))
                    );
                    // The reset runs after the success event has been queued, and before raw data
                    // from the new link is fed in through the data listener.
                    algorithm.reset();
                }

                @Override
                public void onDisconnect(boolean isActive) {
                    // Only a disconnect with isActive false is reported as 4004; when isActive is
                    // true, nothing is sent.
                    if (!isActive) {
                        sendEvent(
                                JsonCodec.toJson(
                                        ResultMessage.create(
                                                4004,
                                                "ECG_CARE_PATCH",
                                                "连接断开",
                                                ""))
                        );
                    }
                }

                @Override
                public void onConnectFaild() {
                    // Code 4002 is sent with an empty payload.
                    sendEvent(
                            JsonCodec.toJson(
                                    ResultMessage.create(
                                            4002,
                                            "ECG_CARE_PATCH",
                                            "连接失败",
                                            "")));
                }
            });
        }


    }

    /**
     * 注册消息channel通道
     */
    private class PatchStreamHandler implements EventChannel.StreamHandler {

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            // Every event is sent through this sink. It is null until Flutter listens or after it
            // cancels, and sendEvent drops the events that come then.
            eventSink = events;
        }

        @Override
        public void onCancel(Object arguments) {
            // Tasks that sendEvent has already posted then find null and drop their event.
            eventSink = null;
        }
    }
}
