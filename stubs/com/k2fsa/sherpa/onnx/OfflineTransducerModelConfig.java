// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of the transducer's file names.
package com.k2fsa.sherpa.onnx;

public class OfflineTransducerModelConfig {
    String encoder, decoder, joiner;

    public void setEncoder(String v) { encoder = v; }
    public void setDecoder(String v) { decoder = v; }
    public void setJoiner(String v) { joiner = v; }
}
