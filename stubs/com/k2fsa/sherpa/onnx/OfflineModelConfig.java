// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of the recognizer's model settings.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    String tokens, modelType;
    int numThreads;
    OfflineTransducerModelConfig transducer;
    OfflineCanaryModelConfig canary;

    public void setTokens(String v) { tokens = v; }
    public void setNumThreads(int v) { numThreads = v; }
    public void setModelType(String v) { modelType = v; }
    public void setTransducer(OfflineTransducerModelConfig v) { transducer = v; }
    public void setCanary(OfflineCanaryModelConfig v) { canary = v; }
}
