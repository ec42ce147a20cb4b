// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of a Canary model's files and languages.
package com.k2fsa.sherpa.onnx;

public class OfflineCanaryModelConfig {
    String encoder, decoder, srcLang, tgtLang;
    boolean usePnc;

    public void setEncoder(String v) { encoder = v; }
    public void setDecoder(String v) { decoder = v; }
    public void setSrcLang(String v) { srcLang = v; }
    public void setTgtLang(String v) { tgtLang = v; }
    public void setUsePnc(boolean v) { usePnc = v; }
}
