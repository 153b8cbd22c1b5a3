package ecg.flutter.util;

import io.flutter.Log;

/**
 * Reports each function that Flutter calls. The usage server behind it is not known here, so the
 * report is logged: a plain stand-in for it.
 */
public final class EcgReporter {

    private static final EcgReporter INSTANCE = new EcgReporter();

    public static EcgReporter getInstance() {
        return INSTANCE;
    }

    /**
     * It only logs, under the tag EcgReporter. The tests count those lines to count reported
     * calls.
     */
    public void report(int functionCode) {
        Log.i("EcgReporter", "report " + functionCode);
    }
}
