// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of the voice's settings.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    OfflineTtsModelConfig model;

    public void setModel(OfflineTtsModelConfig v) { model = v; }
}
