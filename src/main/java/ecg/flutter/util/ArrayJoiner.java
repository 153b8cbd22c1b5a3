package ecg.flutter.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class ArrayJoiner {

    /** The values joined by the separator, as "12,-7,300". */
    public static String join(int[] values, String separator) {
        // Collectors.joining puts the separator only between values, never before the first or
        // after the last.
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(separator));
    }
}
