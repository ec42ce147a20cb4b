// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of the Silero VAD's settings.
package com.k2fsa.sherpa.onnx;

public class SileroVadModelConfig {
    String model;
    float threshold, minSilenceDuration, minSpeechDuration, maxSpeechDuration;
    int windowSize;

    public void setModel(String v) { model = v; }
    public void setThreshold(float v) { threshold = v; }
    public void setMinSilenceDuration(float v) { minSilenceDuration = v; }
    public void setMinSpeechDuration(float v) { minSpeechDuration = v; }
    public void setMaxSpeechDuration(float v) { maxSpeechDuration = v; }
    public void setWindowSize(int v) { windowSize = v; }
}
