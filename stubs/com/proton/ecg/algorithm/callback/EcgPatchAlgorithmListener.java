// Stands in for the care patch's ECG algorithm (no registry serves it): what the algorithm reports.
package com.proton.ecg.algorithm.callback;

public interface EcgPatchAlgorithmListener {

    void receiverHeartRate(int heartRate);

    void signalInterference(int interference);

    void receiveEcgFilterData(byte[] bytes);
}
