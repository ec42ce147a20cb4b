// Stand-in for sherpa-onnx's Android API: no model can be had here; it keeps the audio given for the stand-in OfflineRecognizer.
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public class OfflineStream {
    float[] muestras = new float[0];
    int tasa = 16000;
    String texto = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        int n = muestras.length;
        muestras = Arrays.copyOf(muestras, n + samples.length);
        System.arraycopy(samples, 0, muestras, n, samples.length);
        tasa = sampleRate;
    }

    public void release() {
        muestras = new float[0];
    }
}
