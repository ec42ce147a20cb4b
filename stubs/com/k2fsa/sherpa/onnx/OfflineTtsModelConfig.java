// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of the voice's model settings.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    OfflineTtsSupertonicModelConfig supertonic;
    int numThreads;

    public void setSupertonic(OfflineTtsSupertonicModelConfig v) { supertonic = v; }
    public void setNumThreads(int v) { numThreads = v; }
}
