// Stands in for the care patch's ECG algorithm (no registry serves it).
package com.proton.ecg.algorithm.interfaces;

public interface IEcgAlgorithm {

    void processEcgData(byte[] data);

    void reset();
}
