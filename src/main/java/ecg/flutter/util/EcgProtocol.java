package ecg.flutter.util;

/**
 * The ECG-PATCH's frames, either way: [type][length][payload: length bytes][checksum], the
 * checksum being the low 8 bits of the sum of all the bytes before it. The longest is 20 bytes.
 */
public final class EcgProtocol {

    /** The types of the frames that the device sends: battery, heart rate, lead, wave, bind. */
    public static final byte[] HEADER = {3, 6, 7, 10, 27};

    /** The device's answer to a bind that succeeded. */
    public static final Byte[] BIND_SUCCESS = {27, 1, 0, 28};

    public static boolean matches(byte[] types, byte b) {
        for (byte type : types) {
            if (type == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only if frame[1], read unsigned, accounts for every byte and the checksum holds. For
     * {6, 1, 72, 79}: 1 + 3 = 4 bytes, and 6 + 1 + 72 = 79.
     */
    public static boolean isCompleteFrame(Byte[] frame) {
        if (frame.length < 2 || frame.length != (frame[1] & 0xFF) + 3) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            // The bytes add as signed values, but the low 8 bits still match the unsigned sum. In
            // {10, 6, 0, 12, -1, -7, 1, 44, 65} both sums give 65.
            sum += frame[i];
        }
        return (byte) sum == frame[frame.length - 1];
    }

    public static boolean isLeadNormal(Byte[] frame) {
        // The lead counts as normal only when the first payload byte is 0.
        return frame[2] == 0;
    }

    /** The samples, 16-bit big-endian signed. */
    public static int[] parseWaveData(Byte[] frame) {
        // Two bytes per sample, so a 6-byte payload gives 3 samples.
        int[] samples = new int[frame[1] / 2];
        for (int i = 0; i < samples.length; i++) {
            // The low byte is masked so its sign can't set high bits, and the short cast restores
            // the sign: 0xFF 0xF9 reads as -7 and 0x00 0x0C as 12.
            samples[i] = (short) ((frame[2 + 2 * i] << 8) | (frame[3 + 2 * i] & 0xFF));
        }
        return samples;
    }

    public static String parseHeartRate(Byte[] frame) {
        return String.valueOf(frame[2] & 0xFF);
    }

    public static String parseBattery(Byte[] frame) {
        return String.valueOf(frame[2] & 0xFF);
    }

    /** Starts measuring, stamped with the time in epoch seconds. */
    public static byte[] buildStartMeasureCommand(long epochMillis) {
        long seconds = epochMillis / 1000;
        // The seconds go as four big-endian bytes. frame() keeps the low 8 bits of each, so
        // 0x01020304 is sent as 1, 2, 3, 4.
        return frame(1, (int) (seconds >> 24), (int) (seconds >> 16), (int) (seconds >> 8), (int) seconds);
    }

    public static byte[] buildEndMeasureCommand() {
        return frame(2);
    }

    public static byte[] buildBatteryCommand() {
        return frame(3);
    }

    public static byte[] buildUserInfoCommand(int sex, int height, int weight) {
        return frame(4, sex, height, weight);
    }

    public static byte[] buildRealTimeDataCommand(boolean start, int dataType) {
        return frame(5, start ? 1 : 0, dataType);
    }

    public static byte[] buildBindCommand(String code) {
        return frame(27, digits(code));
    }

    public static byte[] buildUnbindCommand(String code) {
        return frame(28, digits(code));
    }

    /** The six digits of a bind code; anything else is refused. */
    private static int[] digits(String code) {
        // Only ASCII digits pass, so signs and spaces are refused. A null code throws
        // NullPointerException.
        if (!code.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("the code must be six digits: " + code);
        }
        // Each character becomes its digit: "654321" gives {6, 5, 4, 3, 2, 1}.
        return code.chars().map(c -> c - '0').toArray();
    }

    /**
     * Payload values are cut to their low 8 bits. For example, frame(3) is {3, 0, 3}.
     */
    private static byte[] frame(int type, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
