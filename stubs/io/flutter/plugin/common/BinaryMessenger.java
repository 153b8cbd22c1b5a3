// Stands in for Flutter's engine and its BinaryMessenger: channels register their handlers here by
// name, and the Dart side (the example, the tests) invokes methods and listens to events through it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /**
     * Invokes a method as Dart would and returns what Dart's future gives: the result, "error CODE",
     * or "not implemented", also when no handler is registered; "unanswered" when no answer comes.
     */
    public Object invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            return "not implemented";
        }
        Object[] answer = {"unanswered"};
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                answer[0] = "not implemented";
            }
        });
        // Only a reply given within onMethodCall counts; Flutter also takes later replies.
        return answer[0];
    }

    /** Listens to an event channel as Dart would; false when no handler is registered on it. */
    public boolean listen(String channel, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        // Listen arguments are always null here, unlike Flutter's.
        handler.onListen(null, sink);
        return true;
    }

    /** Cancels the listening to an event channel as Dart would. */
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
