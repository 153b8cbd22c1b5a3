package ecg.json.codec;

import com.google.gson.Gson;

/**
 * Turns the events sent to Flutter into JSON text.
 */
public final class JsonCodec {

    /**
     * One Gson is shared by all calls, and Gson can be used from several threads at once.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
