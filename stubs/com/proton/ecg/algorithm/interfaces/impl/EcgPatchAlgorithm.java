// A plain stand-in for the care patch's ECG algorithm, which no registry serves: each byte is a
// signed sample at 256 Hz; it hands on a 3-point moving average, the count of samples at the byte's
// limits, and the heart rate from the spacing of the last two peaks.
package com.proton.ecg.algorithm.interfaces.impl;

import com.proton.ecg.algorithm.callback.EcgPatchAlgorithmListener;
import com.proton.ecg.algorithm.interfaces.IEcgAlgorithm;

public class EcgPatchAlgorithm implements IEcgAlgorithm {

    static final int SAMPLE_RATE = 256;
    /** A sample crossing this upward is a peak. */
    static final int PEAK_THRESHOLD = 64;

    private final EcgPatchAlgorithmListener listener;
    private int previous;
    private int beforePrevious;
    private long sampleCount;
    private long lastPeak = -1;
    private int heartRate;

    public EcgPatchAlgorithm(EcgPatchAlgorithmListener listener) {
        this.listener = listener;
    }

    @Override
    public void processEcgData(byte[] data) {
        byte[] filtered = new byte[data.length];
        int interference = 0;
        for (int i = 0; i < data.length; i++) {
            int sample = data[i];
            if (sample == Byte.MAX_VALUE || sample == Byte.MIN_VALUE) {
                interference++;
            }
            filtered[i] = (byte) ((sample + previous + beforePrevious) / Math.min(sampleCount + 1, 3));
            if (previous < PEAK_THRESHOLD && sample >= PEAK_THRESHOLD) {
                if (lastPeak >= 0) {
                    heartRate = (int) (60 * SAMPLE_RATE / (sampleCount - lastPeak));
                }
                lastPeak = sampleCount;
            }
            beforePrevious = previous;
            previous = sample;
            sampleCount++;
        }
        listener.receiveEcgFilterData(filtered);
        listener.signalInterference(interference);
        if (heartRate > 0) {
            listener.receiverHeartRate(heartRate);
        }
    }

    @Override
    public void reset() {
        previous = 0;
        beforePrevious = 0;
        sampleCount = 0;
        lastPeak = -1;
        heartRate = 0;
    }
}
