// Stands in for Flutter's engine and its BinaryMessenger: channels register their handlers here by
// name, and the Dart side (the example, the tests) invokes methods and listens to events through it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Invokes a method as Dart would; false when no handler is registered on the channel. */
    public boolean invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(new MethodCall(method, arguments), null);
        return true;
    }

    /** Listens to an event channel as Dart would; false when no handler is registered on it. */
    public boolean listen(String channel, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(null, sink);
        return true;
    }
}
