// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of the VAD's settings.
package com.k2fsa.sherpa.onnx;

public class VadModelConfig {
    SileroVadModelConfig sileroVadModelConfig;
    int sampleRate, numThreads;

    public void setSileroVadModelConfig(SileroVadModelConfig v) { sileroVadModelConfig = v; }
    public void setSampleRate(int v) { sampleRate = v; }
    public void setNumThreads(int v) { numThreads = v; }
}
