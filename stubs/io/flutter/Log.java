// Stands in for Flutter's embedding (io.flutter.Log), which no registry serves: passes to android.util.Log.
package io.flutter;

public final class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
