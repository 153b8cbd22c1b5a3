package ecg.flutter.util;

/**
 * One event for Flutter: the event code, the device, a message and the event's data.
 */
public class ResultMessage {

    /**
     * There are no getters: Gson reads these fields by reflection, so their names are the JSON
     * keys Flutter gets.
     */
    private final int code;
    private final String device;
    private final String message;
    private final Object data;

    private ResultMessage(int code, String device, String message, Object data) {
        this.code = code;
        this.device = device;
        this.message = message;
        this.data = data;
    }

    public static ResultMessage create(int code, String device, String message, Object data) {
        return new ResultMessage(code, device, message, data);
    }
}
