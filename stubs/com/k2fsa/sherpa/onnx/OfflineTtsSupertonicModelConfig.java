// Stand-in for sherpa-onnx's Android API: no model can be had here; a plain holder of a Supertonic voice's file names.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsSupertonicModelConfig {
    String durationPredictor, textEncoder, vectorEstimator, vocoder, ttsJson, unicodeIndexer, voiceStyle;

    public void setDurationPredictor(String v) { durationPredictor = v; }
    public void setTextEncoder(String v) { textEncoder = v; }
    public void setVectorEstimator(String v) { vectorEstimator = v; }
    public void setVocoder(String v) { vocoder = v; }
    public void setTtsJson(String v) { ttsJson = v; }
    public void setUnicodeIndexer(String v) { unicodeIndexer = v; }
    public void setVoiceStyle(String v) { voiceStyle = v; }
}
