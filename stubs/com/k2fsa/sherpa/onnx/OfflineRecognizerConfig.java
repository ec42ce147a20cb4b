// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of the recognizer's settings.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    OfflineModelConfig modelConfig;
    String decodingMethod;

    public void setModelConfig(OfflineModelConfig v) { modelConfig = v; }
    public void setDecodingMethod(String v) { decodingMethod = v; }
}
